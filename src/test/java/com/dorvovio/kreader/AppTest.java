package com.dorvovio.kreader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test in the app as the manifest joins it, once the start's catalogue load has ended. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void awaitCatalogue() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 200 && !catalogueDone(); i++) Thread.sleep(50);
    }

    static boolean catalogueDone() {
        return Database.status.equals("Ready: Books loaded") || Database.status.startsWith("Error");
    }

    /** Starts the activity that the launcher's intent names, as a user's tap on the app's icon does. */
    protected <T extends Activity> T launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }
}
