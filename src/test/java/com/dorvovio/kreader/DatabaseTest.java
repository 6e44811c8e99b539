/*
 * Checks Database's bookmark store and how restoring purchases fills the bookshelf, calling its
 * static methods directly with a BillingStandIn.
 */
package com.dorvovio.kreader;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.dorvovio.kreader.stubs.BillingStandIn;

import java.util.Arrays;

import org.junit.Test;

public class DatabaseTest extends AppTest {
    @Test
    public void bookmarksStayInPageOrderAndAreReplacedOrDeletedByPage() {
        Database.setBookmark(app, "b.pdf", "ten", 10);
        Database.setBookmark(app, "b.pdf", "two", 2);
        Database.setBookmark(app, "b.pdf", "five", 5);
        // A second bookmark on page 5 replaces the first one instead of adding another.
        Database.setBookmark(app, "b.pdf", "FIVE", 5);
        // The order follows the page numbers, not the insertion order, and each entry reads as its
        // text plus " (page N)".
        assertEquals(Arrays.asList("two (page 2)", "FIVE (page 5)", "ten (page 10)"), Database.getBookmarks(app, "b.pdf"));

        Database.deleteBookmark(app, "b.pdf", 5);
        assertEquals(Arrays.asList("two (page 2)", "ten (page 10)"), Database.getBookmarks(app, "b.pdf"));
        // A book id with no bookmarks gives an empty list.
        assertEquals(0, Database.getBookmarks(app, "other.pdf").size());
    }

    @Test
    public void theCompleteSetGrantsEveryVolumeButStaysOffTheShelf() {
        BillingStandIn billing = new BillingStandIn(app);
        billing.owned.add("com.dorvovio.reader.englishzoharset.69");
        Database.restorePurchases(app, billing);
        // Owning only the set SKU puts both volumes on the shelf, but not the set's own title.
        assertEquals(Arrays.asList("English Zohar Volume 1", "English Zohar Volume 2"), titles(Database.bookshelf));
    }

    @Test
    public void anErrorResponseLeavesTheShelfAsItWas() {
        BillingStandIn billing = new BillingStandIn(app);
        billing.owned.add("com.dorvovio.reader.psalms");
        Database.restorePurchases(app, billing);

        Database.restorePurchases(app, new BillingStandIn(app) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle error = super.getPurchases(apiVersion, packageName, type, continuationToken);
                // A non-zero response code marks the reply as an error, and the shelf from the
                // first restore must survive it.
                error.putInt("RESPONSE_CODE", 6);
                return error;
            }
        });
        assertEquals(Arrays.asList("Psalms, King James Version"), titles(Database.bookshelf));
    }
}
