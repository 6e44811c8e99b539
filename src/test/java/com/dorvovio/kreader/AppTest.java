package com.dorvovio.kreader;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.dorvovio.kreader.stubs.Device;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
