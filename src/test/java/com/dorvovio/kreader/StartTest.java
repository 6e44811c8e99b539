/*
 * Checks what the start leaves behind: the custom Application class, a stored device id and the
 * launcher's shelf screen. It also checks a sorted catalogue that falls back to its cached copy
 * when the server is gone.
 */
package com.dorvovio.kreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.dorvovio.kreader.stubs.Device;
import com.dorvovio.kreader.stubs.StoreServer;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launcherOpensTheBookshelfAfterTheStartClassRan() throws Exception {
        assertTrue(app instanceof KreaderApplication);
        String deviceId = app.getSharedPreferences("KreaderDB", 0).getString("deviceID", "");
        // The start must store a 36-character deviceID in the KreaderDB preferences.
        assertEquals(36, deviceId.length());

        StoreActivity activity = launch();

        assertEquals("Store", text(activity, R.id.btn_list));
        // In shelf mode the language filter is hidden, and the title image is the bookshelf one.
        assertEquals(View.GONE, activity.findViewById(R.id.filterLayout).getVisibility());
        ImageView title = (ImageView) activity.findViewById(R.id.imageViewTitle);
        assertEquals(R.drawable.title_bookshelf, shadowOf(title.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void catalogueComesSortedFromTheServerElseFromItsCache() throws Exception {
        List<String> sorted = Arrays.asList("English Zohar Set", "English Zohar Volume 1", "English Zohar Volume 2",
                "Psalms, King James Version", "Tehillim, Hebrew Edition", "Zohar, Hebrew Edition");
        assertEquals("Ready: Books loaded", Database.status);
        assertEquals(sorted, titles(Database.bookstore));

        int port = Device.server.port();
        Device.server.stop();
        try {
            // Rerunning init with the server stopped must still give the same sorted list, now
            // from the cache.
            Database.init(app);
            Device.awaitCatalogue();
            assertEquals(sorted, titles(Database.bookstore));

            SharedPreferences db = app.getSharedPreferences("KreaderDB", 0);
            // Without the books.onshelf entry the cache no longer serves, so loading ends in the
            // error status with an empty store.
            db.edit().remove("books.onshelf").commit();
            Database.init(app);
            Device.awaitCatalogue();
            assertEquals("Error loading bookstore", Database.status);
            assertEquals(0, Database.bookstore.size());
        } finally {
            // A new StoreServer on the old port restores the server for the tests that follow.
            Device.server = new StoreServer(port, Paths.get("stubs/store"));
        }
    }
}
