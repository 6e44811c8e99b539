/*
 * Exercises StoreActivity in its two modes, the Store and the Bookshelf. It covers the rows each
 * mode lists, row details and thumbnails, the kept language filter, restoring purchases and
 * switching modes. It also covers the options menu's about, share, rate and support actions. rows
 * reads the list adapter's items as title strings, while the local text helper reads a view inside
 * one row.
 */
package com.dorvovio.kreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvovio.kreader.stubs.BillingStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class StoreScreenTest extends AppTest {
    private static List<String> rows(StoreActivity screen) {
        Adapter adapter = ((ListView) screen.findViewById(R.id.listViewBooks)).getAdapter();
        List<String> rows = new ArrayList<String>();
        // Each adapter item must be the row's title string.
        for (int i = 0; i < adapter.getCount(); i++) rows.add((String) adapter.getItem(i));
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void storeRowsShowCleanTitleDescriptionPriceAndTheDownloadedThumbnail() throws Exception {
        StoreActivity store = store();
        assertEquals("Shelf", text(store, R.id.btn_list));
        // The Store shows four of the six catalogue books, and Psalms appears without the rest of
        // its catalogue title.
        assertEquals(Arrays.asList("English Zohar Set", "English Zohar Volume 1", "English Zohar Volume 2", "Psalms"), rows(store));

        ListView list = (ListView) store.findViewById(R.id.listViewBooks);
        // Building row 3 through the adapter gives its views without needing a laid-out list.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("The Book of Psalms in English.", text(row, R.id.description1));
        assertEquals("$1.99", text(row, R.id.price1));
        final ImageView thumb = (ImageView) row.findViewById(R.id.thumb1);
        // The thumbnail arrives in the background, so until waits for the bitmap; the file it
        // leaves is books-104-tmb.png.
        until(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null);
        assertTrue(new File(app.getFilesDir(), "books-104-tmb.png").exists());

        // A second view for the same row must show the bitmap at once, now that the thumbnail is
        // stored.
        View again = list.getAdapter().getView(3, null, list);
        assertNotNull(((BitmapDrawable) ((ImageView) again.findViewById(R.id.thumb1)).getDrawable()).getBitmap());
    }

    @Test
    public void aChosenLanguageFiltersTheStoreAndIsKeptAllShowsEveryBook() throws Exception {
        StoreActivity store = store();
        store.findViewById(R.id.buttonLanguage).performClick();
        ((Spinner) store.findViewById(R.id.spinnerLanguage)).setSelection(1);
        // Idling the looper delivers the selection of index 1, Hebrew, which leaves two rows.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("תהילים", "זוהר"), rows(store));

        // A fresh Store screen must come up with Hebrew still chosen.
        StoreActivity again = store();
        assertEquals(Arrays.asList("תהילים", "זוהר"), rows(again));
        Spinner languages = (Spinner) again.findViewById(R.id.spinnerLanguage);
        assertEquals("Hebrew", languages.getSelectedItem());
        languages.setSelection(2);
        ShadowLooper.idleMainLooper();
        // Index 2 lifts the filter, so all six books are listed.
        assertEquals(6, rows(again).size());
    }

    @Test
    public void shelfListsOwnedBooksRestoresAndSwitchesToTheStore() throws Exception {
        BillingStandIn billing = new BillingStandIn(app);
        billing.owned.add("com.dorvovio.reader.englishzoharvolume2");
        StoreActivity shelf = launch();
        // The Bookshelf lists only what getPurchases reports as owned.
        assertEquals(Arrays.asList("English Zohar Volume 2"), rows(shelf));

        billing.owned.add("com.dorvovio.reader.psalms");
        shadowOf(shelf).clickMenuItem(R.id.menu_restore);
        // Restore reads the purchases again, and the toast counts the two books now owned.
        assertEquals(Arrays.asList("English Zohar Volume 2", "Psalms"), rows(shelf));
        assertEquals("Restoring 2 books...", ShadowToast.getTextOfLatestToast());

        // Each menu switch starts the other mode, which the button text shows: Shelf in the Store
        // and Store on the Bookshelf.
        shadowOf(shelf).clickMenuItem(R.id.menu_store);
        StoreActivity store = next(shelf);
        assertEquals("Shelf", text(store, R.id.btn_list));
        shadowOf(store).clickMenuItem(R.id.menu_bookshelf);
        assertEquals("Store", text(next(store), R.id.btn_list));
    }

    @Test
    public void menuShowsAboutSharesRatesAndMailsSupport() throws Exception {
        StoreActivity shelf = launch();
        shadowOf(shelf).clickMenuItem(R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The About dialog loads its page from the app's assets.
        assertEquals("file:///android_asset/about.html", shadowOf((WebView) about.findViewById(R.id.webView1)).getLastLoadedUrl());

        shadowOf(shelf).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(shelf).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text carries the app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.dorvovio.kreader"));

        shadowOf(shelf).clickMenuItem(R.id.menu_rate);
        // While activity checks are off, rating starts the market: link directly.
        assertEquals("market://details?id=com.dorvovio.kreader", shadowOf(shelf).getNextStartedActivity().getDataString());

        shadowOf(shelf).clickMenuItem(R.id.menu_support);
        // Support goes through a chooser, and the mail intent it wraps carries the app version,
        // Android version and device model in its text.
        Intent mail = shadowOf(shelf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app-help.example", mail.getData().getSchemeSpecificPart());
        String message = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message.contains("App Version:   1.0(1)"));
        assertTrue(message.contains("Android Version:   " + Build.VERSION.RELEASE));
        assertTrue(message.contains("Device Model:   " + shelf.getDeviceName()));

        String web = "http://play.google.com/store/apps/details?id=com.dorvovio.kreader";
        // With checks on, starting an intent that nothing resolves fails; only the web details
        // link is registered here, so rating must fall back to it.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(shelf).clickMenuItem(R.id.menu_rate);
        assertEquals(web, shadowOf(shelf).getNextStartedActivity().getDataString());
    }
}
