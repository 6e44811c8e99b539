/*
 * Keeps book files in app-private storage and gives callers a local file name for a book URL.
 * getLocalFile derives the name from the URL and, when that file is missing and auto-download is
 * requested, has downloadFile stream the URL into it. It returns null when the file is absent and
 * not fetched, or when the fetch fails.
 */
package com.dorvovio.kreader;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileManager {
    private Context appContext = null;

    FileManager(Context context) {
        appContext = context;
    }

    public String getLocalFile(String bookURL, Boolean bAutoDownload) {
        String[] urlParts = bookURL.split("/");
        int l = urlParts.length;
        // Joins the last three path segments, so ".../books/en/vol1.pdf" becomes
        // "books-en-vol1.pdf"; a URL with fewer than three "/"-separated parts makes the index
        // negative and throws.
        String fileName = urlParts[l-3] + "-" + urlParts[l-2] + "-" + urlParts[l-1];
        File file = appContext.getFileStreamPath( fileName );
        if (!file.exists()) {
            if (bAutoDownload) {
                if (!downloadFile(bookURL, fileName))
                    return null;
            } else {
                return null;
            }
        }

        // The name, not a path, is returned; callers resolve it against the app's file directory.
        return fileName;
    }

    private Boolean downloadFile(String bookURL, String fileName) {
        // LOAD from WEB and save into cache file
        DataInputStream stream = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(bookURL);
            URLConnection connection =  url.openConnection();

            // Download the file to local storage
            stream = new DataInputStream(connection.getInputStream());

            byte buffer[] = new byte[8*1024];
            int bytesRead;

            // Write the file to local storage
            fos = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);

            // Copies in 8 KB chunks until read signals end of stream.
            while ((bytesRead = stream.read(buffer, 0, buffer.length)) > 0) {
                fos.write(buffer, 0, bytesRead);
            }
            stream.close();
            fos.close();
        } catch (Exception e) {
            // A download cut off midway is not kept, so the next call fetches the whole file again
            try {
                if (stream != null) stream.close();
                if (fos != null) fos.close();
            } catch (Exception closeFailed) {}
            appContext.deleteFile(fileName);
            return false;
        }

        return true;
    }
}
