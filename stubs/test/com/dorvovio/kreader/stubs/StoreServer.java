/*
 * Stands in for the Kreader store server, on the JDK's HTTP server. POST /_api/request/ answers
 * cmd=books.onshelf with {"result": catalogue} from stubs/store/catalogue.json, each thumb on the
 * host and port it was reached on; any other cmd gets JSON without "result". GET /books/<id>/...
 * serves stubs/store/books/<id>/tmb.png and book.pdf with Content-Length and Last-Modified.
 *
 * Run: java stubs/test/com/dorvovio/kreader/stubs/StoreServer.java PORT [STORE_DIR]
 */
package com.dorvovio.kreader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class StoreServer {
    private final HttpServer server;
    private final Path store;

    public StoreServer(int port, Path store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/_api/request/", this::request);
        server.createContext("/books/", this::file);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void request(HttpExchange exchange) throws IOException {
        String command = null;
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("cmd=")) command = URLDecoder.decode(field.substring(4), StandardCharsets.UTF_8);
        }

        String json = "{\"error\": \"unknown command\"}";
        if ("books.onshelf".equals(command)) {
            String catalogue = Files.readString(store.resolve("catalogue.json"));
            json = "{\"result\": " + catalogue.replace("{host}", exchange.getRequestHeaders().getFirst("Host")) + "}";
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = store.resolve(exchange.getRequestURI().getPath().substring(1));
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Files.getLastModifiedTime(file).toInstant().atOffset(ZoneOffset.UTC)));
        send(exchange, 200, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StoreServer server = new StoreServer(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/store"));
        System.out.println("Store server: http://127.0.0.1:" + server.port() + "/_api/request/");
    }
}
