package com.selmetix.pnote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.TextView;

import com.selmetix.pnote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demoScreenOpensWithItsButtonsAndLog() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = controller.setup().get();
            assertNotNull(activity.<TextView>findViewById(R.id.logText));
            Button connect = activity.findViewById(R.id.connectBtn);
            assertEquals("Connect", connect.getText().toString());
            assertNotNull(activity.findViewById(R.id.sendOtaFile));
            assertNotNull(activity.findViewById(R.id.getVersionBtn));
        }
    }
}
