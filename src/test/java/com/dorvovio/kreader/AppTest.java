package com.dorvovio.kreader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.dorvovio.kreader.stubs.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Runs each test in the app as the manifest joins it, against the store server stand-in, once the start's catalogue load has ended. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @BeforeClass
    public static void startStoreServer() throws Exception {
        Device.startStoreServer();
    }

    @Before
    public void awaitCatalogue() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        Device.awaitCatalogue();
    }

    protected static List<String> titles(List<JSONObject> books) {
        List<String> titles = new ArrayList<String>();
        for (JSONObject book : books) titles.add(book.optString("title"));
        return titles;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch() throws ClassNotFoundException {
        return (T) Device.launch(app);
    }

    /** Opens the Store screen from the launcher's Bookshelf by its Store button. */
    protected StoreActivity store() throws Exception {
        StoreActivity shelf = launch();
        shelf.findViewById(R.id.btn_list).performClick();
        assertTrue(shelf.isFinishing());
        return next(shelf);
    }

    /** Starts the activity that the given one asked for last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        return (T) Device.start(Shadows.shadowOf(from).getNextStartedActivity());
    }

    /** Runs the main looper until the condition holds, as the app's background work ends. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
