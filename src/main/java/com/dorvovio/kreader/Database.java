package com.dorvovio.kreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Database {
    // API params
    private static final String API_URL = System.getProperty("kreader.api_url", "https://api.example/_api/request/");
    private static final String PDFSTORE_BUSINESS_ID = "1";
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String API_VER = "2.0.2";

    private static final String STORE_COMMAND = "books.onshelf";

    private static String mDeviceID;
    public static String status;
    public static String log = "";


    // Book List definitions
    public static ArrayList<JSONObject> bookstore;                  // List of all books in bookstore
    public static ArrayList<JSONObject> bookshelf;                  // List owned books
    public static ArrayList<JSONObject> bookstoreFilteredByLocale;  // List books filtered by locale
    public static final String ALL_LOCALES = "*";

    /* BILLING */
    // Zohar EN SET In-App Product ID
    private static final String ZOHAR_SET_INAPP_KEY = "com.dorvovio.reader.englishzoharset.69";

    private static IInAppBillingService mService; // Billing service variable

    public static void init( Context context) {
        log("init");

        loadSettings(context);
    }


// Device setup and store list

    private static void loadSettings(Context context) {
        log("loadSettings");

        // Access the storage
        SharedPreferences db_data = context.getSharedPreferences("KreaderDB", 0);

        // Load device UUID
        mDeviceID = db_data.getString("deviceID", "");
        if (mDeviceID.length() == 0) {
            // Generate and save UUID
            mDeviceID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = db_data.edit();

            editor.putString("deviceID", mDeviceID);
            editor.apply();
        }

        // Store settings loaded
        loadBookstore(context);
    }

    /**
     * Read saved or retrieve from server the list of books available for sale
     * @param context
     */
    private static void loadBookstore(Context context) {
        log("loadBookstore");
        bookstore = new ArrayList<JSONObject>();
        bookshelf = new ArrayList<JSONObject>();

        // Load Bookstore data
        apiCommand(context, STORE_COMMAND);
    }

    /**
     * @brief Bookstore list update upon new data from server (or the cached copy when none arrived)
     */
    private static void updateBookList(Context context, String command, JSONObject list) {
        SharedPreferences db_data = context.getSharedPreferences("KreaderDB", 0);
        if (list == null) {
            // Load data
            String sdata = db_data.getString(command, "");
            if (sdata.length() == 0) {
                log("Error loading bookstore");
                return;
            }
            try {
                // parse list
                list = new JSONObject(sdata);
                log("load list: " + list.length());
            } catch (JSONException e) {
                log("Error: " + e.getMessage());
                return;
            }
        }
        else {
            // Data loaded, save (as a cache mainly)
            log("save list: " + list.length());
            SharedPreferences.Editor storeData = db_data.edit();
            storeData.putString(command, list.toString());
            storeData.apply();
        }

        // parse list
        Iterator<String> keys = list.keys();
        log("list: " + list.length());

        while(keys.hasNext()) {
            String key = keys.next();
            try {
                JSONObject book = list.getJSONObject(key);
                bookstore.add(book);
            } catch (JSONException e) {
                continue;
            }
        }

        // Sort bookstore catalog
        Collections.sort(bookstore, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                try {
                    return a.getString("title").compareToIgnoreCase(b.getString("title"));
                }catch(JSONException e){
                    return 0;
                }
            }
        });

        log("Ready: Books loaded");
    }

    /**
     * Issue a command to the Store server.
     *
     * Call and process the API result all-in-one from another thread.
     *
     * @param context
     * @param command
     */
    private static void apiCommand(final Context context, final String command) {
        log("apiCommand: " + command);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(API_URL);
                JSONObject json = null;

                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("cmd", command));
                nameValuePairs.add(new BasicNameValuePair("busid", PDFSTORE_BUSINESS_ID));
                nameValuePairs.add(new BasicNameValuePair("apikey", API_KEY));
                nameValuePairs.add(new BasicNameValuePair("apiver", API_VER));
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    nameValuePairs.add(new BasicNameValuePair("appver", pInfo.versionName));
                } catch(Exception e) {
                }
                nameValuePairs.add(new BasicNameValuePair("deviceuid", mDeviceID));

                // Execute HTTP Post Request
                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpclient.execute(httpPost);

                    // Read the response JSON
                    String jsonText = EntityUtils.toString(response.getEntity());

                    // Create a JSONObject
                    json = new JSONObject(jsonText);

                } catch (Exception e) {
                }

                // check JSON to update local structures
                try {
                    JSONObject result = null;
                    if (json != null) {
                        try {
                            result = json.getJSONObject("result");
                        } catch (JSONException e) {
                        }
                    }
                    updateBookList(context, command, result);

                } catch (Exception e) {
                    log("Error: " + e.getMessage());
                    return;
                }
            }
        }).start();
    }


    // Return the saved bookmarks of a book as display strings
    public static ArrayList<String> getBookmarks(Context context, String bookId) {
        ArrayList<String> bookmarks = new ArrayList<String>();
        // Access the storage to read saved bookmarks
        SharedPreferences db_data = context.getSharedPreferences("KreaderDB", 0);

        try {
            String key = "bookmarks-" + bookId;
            JSONObject jbookmarks = new JSONObject(db_data.getString(key, ""));
            JSONArray arr = jbookmarks.getJSONArray("bookmarks");

            for (int i = 0; i < arr.length(); i++) {
                JSONObject bookmark = arr.getJSONObject(i);
                String bookmarkText = bookmark.getString("text") + " (page " + bookmark.getInt("page") + ")";
                bookmarks.add(bookmarkText);
            }
        } catch (JSONException e) {
        }

        return bookmarks;
    }

    // Save (add or update) a bookmark
    static void setBookmark(Context context, String bookId, String bookmarkText, int bookmarkPageIndex) {
        String jsonBookmarks = "{\"bookmarks\":[";
        boolean foundPage = false;

        // Access the storage
        String key = "bookmarks-" + bookId;
        SharedPreferences db_data = context.getSharedPreferences("KreaderDB", 0);

        // Load existing bookmarks
        int count = 0; // number of bookmarks written so far
        try {
            JSONObject jbookmarks = new JSONObject(db_data.getString(key, ""));
            JSONArray arr = jbookmarks.getJSONArray("bookmarks");

            // Loop through bookmarks, returning results sorted by page number (smallest first)
            for (int i = 0; i < arr.length(); i++) {
                JSONObject bookmark = arr.getJSONObject(i);
                String text = bookmark.getString("text");
                int page = bookmark.getInt("page");

                if (page == bookmarkPageIndex) {
                    // Update bookmark
                    foundPage = true;
                    text = bookmarkText;
                }
                else if (page > bookmarkPageIndex && !foundPage) {
                    // Save page in correct position
                    if (count > 0)
                        jsonBookmarks += ",";
                    jsonBookmarks += "{\"page\": "+bookmarkPageIndex+", \"text\": "+JSONObject.quote(bookmarkText)+"}";
                    foundPage = true;
                    count++;
                }

                if (count > 0)
                    jsonBookmarks += ",";
                jsonBookmarks += "{\"page\": "+page+", \"text\": "+JSONObject.quote(text)+"}";
                count++;
            }
        } catch (JSONException e) {
        }

        if (!foundPage) {
            if (count > 0)
                jsonBookmarks += ",";
            jsonBookmarks += "{\"page\": "+bookmarkPageIndex+", \"text\": "+JSONObject.quote(bookmarkText)+"}";
        }
        jsonBookmarks += "]}";
        Log.d("setBookmark", key + ": " + jsonBookmarks);
        SharedPreferences.Editor editor = db_data.edit();
        editor.putString(key, jsonBookmarks);
        editor.apply();
    }

    // Delete the bookmark of the given page
    static void deleteBookmark(Context context, String bookId, int bookmarkPageIndex) {
        String jsonBookmarks = "{\"bookmarks\":[";
        // Access the storage
        String key = "bookmarks-" + bookId;
        SharedPreferences db_data = context.getSharedPreferences("KreaderDB", 0);

        // Load existing bookmarks
        int count = 0; // number of bookmarks written so far
        try {
            JSONObject jbookmarks = new JSONObject(db_data.getString(key, ""));
            JSONArray arr = jbookmarks.getJSONArray("bookmarks");

            // Copy all bookmarks except the one of the deleted page
            for (int i = 0; i < arr.length(); i++) {
                JSONObject bookmark = arr.getJSONObject(i);
                String bookmarkText = bookmark.getString("text");
                int bookmarkPage = bookmark.getInt("page");

                if (bookmarkPage == bookmarkPageIndex)
                    continue;

                if (count > 0)
                    jsonBookmarks += ",";
                jsonBookmarks += "{\"page\": " + bookmarkPage + ", \"text\": " + JSONObject.quote(bookmarkText) + "}";
                count++;
            }
        } catch (JSONException e) {
        }
        jsonBookmarks += "]}";
        Log.d("setBookmark", key + ": " + jsonBookmarks);
        SharedPreferences.Editor editor = db_data.edit();
        editor.putString(key, jsonBookmarks);
        editor.apply();
    }

    // Read the saved current page (defaults to 1)
    static int getCurrentPage(Context context, String bookId) {
        String key = "current-page-" + bookId;
        SharedPreferences db_data = context.getSharedPreferences("KreaderDB", 0);
        return db_data.getInt(key, 1);
    }

    // Save the current page
    static void setCurrentPage(Context context, String bookId, int currentPage) {
        String key = "current-page-" + bookId;
        SharedPreferences db_data = context.getSharedPreferences("KreaderDB", 0);
        SharedPreferences.Editor editor = db_data.edit();
        editor.putInt(key, currentPage);
        editor.apply();
    }

    /* Manage Bookstore */
    // Return bookstore filtered by locale
    static ArrayList<JSONObject> bookstoreFilteredByLocale( String localeLanguageWithoutCountry) {
        if (localeLanguageWithoutCountry == null)
            localeLanguageWithoutCountry = "en";

        if (bookstoreFilteredByLocale == null)
            bookstoreFilteredByLocale = new ArrayList<JSONObject>();
        else
            bookstoreFilteredByLocale.clear();

        String bookLocale; // Locale of the book, must match the requested locale (or the wildcard)
        for (int i = 0, s = bookstore.size(); i < s; i++) {
            bookLocale = bookstore.get(i).optString("locale");

            // Add to filtered books
            if (localeLanguageWithoutCountry.equals(ALL_LOCALES) || localeLanguageWithoutCountry.equals(bookLocale))
                bookstoreFilteredByLocale.add(bookstore.get(i));
        }

        return bookstoreFilteredByLocale;
    }

/* BILLING */
    /** @brief Save the billing service (used for validating)
     *
     * @param s the billing service
     */
    public static void restorePurchases(Context context, IInAppBillingService s) {
        mService = s;

        // Restore purchases to determine available books (bookshelf)
        validateInventory( context );
    }

    /** @brief handle response from Bill to process actitivy results
     *
     * @param context
     * @param requestCode
     * @param resultCode
     * @param data
     * @return true if handled the event
     */
    public static Boolean handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_REQUEST) {
            data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == Activity.RESULT_OK) {
                // purchase completed succesfully
                return true;
            }
        }
        return false;
    }

    public static final int RC_REQUEST = 10001; // request code for tracking purchase requests

    /**
     * @brief Validate in app items purchased and populate bookshelf
     *
     * @param context used to query the purchases
     */
    private static void validateInventory( Context context ) {
        log("validateInventory");

        try {
            Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != 0) {
                log("Error getPurchases: " + response);
                return;
            }

            ArrayList<String> ownedSkus =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

            log ("Total purchases: "+ownedSkus.size());

            bookshelf.clear(); // Rebuild catalog

            // Verify whether the user onws a complete Zohar set
            boolean hasCompleteZoharSet = false;
            for (int i=0; i < ownedSkus.size(); i++) {
                if (ZOHAR_SET_INAPP_KEY.equals(ownedSkus.get(i))) {
                    hasCompleteZoharSet = true;
                }
            }

            // Loop through products and set "owned" purchase property accordingly
            for (int i = 0, s = bookstore.size(); i < s; i++) {
                String bookInappId = bookstore.get(i).getString("inapp_key");

                boolean isPurchased = false;
                if (hasCompleteZoharSet && bookInappId.startsWith("com.dorvovio.reader.englishzoharvolume"))
                    isPurchased = true;

                for (int k = 0; k < ownedSkus.size(); k++) {
                    if (bookInappId.equals(ownedSkus.get(k)))
                        isPurchased = true;
                }

                if (isPurchased) {
                    bookstore.get(i).put("customer_owned", "yes");

                    if (!ZOHAR_SET_INAPP_KEY.equals(bookInappId))
                        bookshelf.add(bookstore.get(i));  // add individual purchases to app bookshelf
               }
            }
        }
        catch(Exception e) {
            log("Error: " + e.getMessage());
        }
    }

    private static void log(String text) {
        status = text;
        log += text + "\r\n";
        Log.d("Kreader", text);
    }
}
