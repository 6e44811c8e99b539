/*
 * Stands in for the device: starts the app under Robolectric as a phone would, with the store
 * server stand-in on this machine (unless -Dkreader.api_url names another store server) and the
 * billing stand-in bound, then prints the texts on the launcher's screen.
 *
 * Run: mvn -B test -Dtest=Device [-Dkreader.api_url=http://HOST:PORT/_api/request/]
 */
package com.dorvovio.kreader.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvovio.kreader.Database;

import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Device {
    public static StoreServer server;

    @BeforeClass
    public static void startStoreServer() throws Exception {
        if (System.getProperty("kreader.api_url") == null) {
            server = new StoreServer(0, Paths.get("stubs/store"));
            System.setProperty("kreader.api_url", "http://127.0.0.1:" + server.port() + "/_api/request/");
        }
    }

    /** Waits until the catalogue that the start asked for has loaded or failed. */
    public static void awaitCatalogue() throws InterruptedException {
        for (int i = 0; i < 200 && !Database.status.equals("Ready: Books loaded") && !Database.status.startsWith("Error"); i++) {
            Thread.sleep(50);
        }
    }

    /** Starts the activity that the launcher's intent names, as a tap on the app's icon does. */
    public static Activity launch(Application app) throws ClassNotFoundException {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity that an intent names and brings it to the screen. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new BillingStandIn(app);
        awaitCatalogue();
        System.out.println("Store server: " + System.getProperty("kreader.api_url"));
        System.out.println("Catalogue: " + Database.status + ", " + Database.bookstore.size() + " books");

        Activity activity = launch(app);
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
