/*
 * Drives the book detail screen reached from a row of the Store or the Bookshelf: buying through
 * the billing service, downloading into app storage and opening the reader. Helpers tap a row and
 * start the activity that the row asked for. A bare local ServerSocket serves the cut-off download
 * case, and reflection reaches the screen's progress thread.
 */
package com.dorvovio.kreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.ListView;

import com.dorvovio.kreader.stubs.BillingStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BookScreenTest extends AppTest {
    /** Taps a row of the Store screen, or of the Bookshelf, the launcher's screen. */
    private BookActivity tap(boolean store, int position) throws Exception {
        StoreActivity screen = store ? store() : (StoreActivity) launch();
        ((ListView) screen.findViewById(R.id.listViewBooks)).performItemClick(null, position, position);
        return next(screen);
    }

    private BookActivity downloadedVolume1() throws Exception {
        // Owning this SKU puts the volume on the Bookshelf as row 0 and lets its screen offer
        // Download rather than Buy.
        new BillingStandIn(app).owned.add("com.dorvovio.reader.englishzoharvolume1");
        final BookActivity book = tap(false, 0);
        // until idles the main looper between checks, so the button text that the background work
        // posts becomes visible.
        until(() -> text(book, R.id.btn_action).equals("Download"));
        book.findViewById(R.id.btn_action).performClick();
        until(() -> text(book, R.id.btn_action).equals("Open"));
        return book;
    }

    @Test
    public void anUnownedBookShowsItsPriceAndBuyStartsTheBuyIntent() throws Exception {
        new BillingStandIn(app);
        // Store row 3 is Psalms, the last of the four rows the Store shows.
        BookActivity book = tap(true, 3);
        assertEquals("Psalms, King James Version", text(book, R.id.title));
        assertEquals("The Book of Psalms in English.", text(book, R.id.description));
        assertEquals("$1.99", text(book, R.id.price));
        assertEquals("Buy", text(book, R.id.btn_action));

        book.findViewById(R.id.btn_action).performClick();
        IntentSenderRequest buy = shadowOf(book).getLastIntentSenderRequest();
        assertEquals(10001, buy.requestCode);

        // Returns an OK result for the request code 10001 seen above, and the screen must then
        // treat the book as bought: Download on the button and an empty price.
        shadowOf(book).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{}"));
        assertEquals("Download", text(book, R.id.btn_action));
        assertEquals("", text(book, R.id.price));
    }

    @Test
    public void buyWithNoBillingServiceShowsTheErrorToast() throws Exception {
        // No BillingStandIn is made here, so nothing answers the billing bind; Buy must end in the
        // error toast and leave the button enabled.
        BookActivity book = tap(true, 3);
        book.findViewById(R.id.btn_action).performClick();
        assertEquals("An unexpected error occurred. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertTrue(book.findViewById(R.id.btn_action).isEnabled());
    }

    @Test
    public void downloadFetchesTheBookIntoAppStorage() throws Exception {
        downloadedVolume1();
        // The downloaded copy must equal the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/store/books/102/book.pdf")),
                Files.readAllBytes(new File(app.getFilesDir(), "books-102-book.pdf").toPath()));
    }

    @Test
    public void aDownloadCutOffMidwayLeavesNoFileSoTheNextOneStartsAgain() throws Exception {
        // Port 0 lets the system pick a free port.
        final ServerSocket server = new ServerSocket(0);
        Thread drops = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[1024]);
                    // Each reply promises 1000 bytes but sends only the five of "%PDF-".
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n%PDF-".getBytes());
                    // The pause lets the client start reading the body; closing with linger 0 then
                    // resets the connection rather than ending it cleanly.
                    Thread.sleep(200);
                    socket.setSoLinger(true, 0); // the connection drops
                } catch (Exception e) {
                    // Closing the server makes accept throw, which ends this thread.
                    return;
                }
            }
        });
        drops.setDaemon(true);
        drops.start();
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/books/9/book.pdf";
        FileManager files = new FileManager(app);
        // Both calls must give null, and the second shows that the cut-off first call left no
        // partial file behind.
        assertNull(files.getLocalFile(url, true));
        assertNull(files.getLocalFile(url, false));
        server.close();
    }

    @Test
    public void aBookScreenPausedAndResumedStopsWatchingAFileItDoesNotHave() throws Exception {
        BookActivity book = tap(true, 3);
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(book);
        instrumentation.callActivityOnResume(book);
        // progressThread is private, hence the reflection; the join waits ten seconds at most.
        Thread progress = ReflectionHelpers.getField(book, "progressThread");
        progress.join(10000);
        assertFalse(progress.isAlive());
    }

    @Test
    public void aBookTheServerLacksFailsToDownload() throws Exception {
        new BillingStandIn(app).owned.add("com.dorvovio.reader.englishzoharset.69");
        // Store row 0 is the English Zohar Set, owned here, whose file the StoreServer does not
        // serve.
        final BookActivity set = tap(true, 0);
        until(() -> text(set, R.id.btn_action).equals("Download"));
        set.findViewById(R.id.btn_action).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download Failed. Please try again with a stable internet connection.", ShadowToast.getTextOfLatestToast());
        // After the failure, Download is offered again.
        assertEquals("Download", text(set, R.id.btn_action));
    }

    @Test
    public void openReadsTheDownloadedBook() throws Exception {
        BookActivity book = downloadedVolume1();
        book.findViewById(R.id.btn_action).performClick();
        PDFReaderAct reader = next(book);
        // The served book has three pages, and the reader opens on page 1.
        assertEquals("1 / 3", text(reader, R.id.page_number));
    }
}
