package com.dorvovio.kreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launcherOpensTheBookshelfAfterTheStartClassRan() throws Exception {
        assertTrue(app instanceof KreaderApplication);
        String deviceId = app.getSharedPreferences("KreaderDB", 0).getString("deviceID", "");
        assertEquals(36, deviceId.length());

        StoreActivity activity = launch();

        assertEquals("Store", ((Button) activity.findViewById(R.id.btn_list)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.filterLayout).getVisibility());
        ImageView title = (ImageView) activity.findViewById(R.id.imageViewTitle);
        assertEquals(R.drawable.title_bookshelf, shadowOf(title.getDrawable()).getCreatedFromResId());
    }
}
