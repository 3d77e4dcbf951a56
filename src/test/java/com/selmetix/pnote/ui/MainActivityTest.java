/*
 * Builds MainActivity under Robolectric and checks the demo screen: its buttons exist, and a
 * refused permission prints the failure text in logText. Granted Bluetooth permissions mean no
 * request is made. Buttons drive the card that Host runs, and each answer appears as JSON in
 * logText.
 */
package com.selmetix.pnote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import com.selmetix.pnote.R;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.StandInCard;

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

    @Test
    public void aRefusedPermissionIsShown() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = controller.setup().get();
            // setup() has already asked for permissions, and the test answers that same list.
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            int[] denied = new int[asked.length];
            // One denied result per requested permission.
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            // Clears the activity's own record of an open request, since the answer below comes by
            // a direct call and not from the platform.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
            activity.onRequestPermissionsResult(Permission.REQUEST_CODE, asked, denied);
            // The refusal leaves logText holding the failure text and nothing else.
            assertEquals("获取权限失败", activity.<TextView>findViewById(R.id.logText).getText().toString());
            // Asking again while a request is open is answered at once; that answer asks no more.
            activity.findViewById(R.id.checkBtn).performClick();
            activity.findViewById(R.id.checkBtn).performClick();
            // After both clicks logText still holds only the failure text.
            assertEquals("获取权限失败", activity.<TextView>findViewById(R.id.logText).getText().toString());
        }
    }

    @Test
    public void theBluetoothPermissionsAloneAreEnoughFromApi33() {
        // Granted before setup, so the activity finds nothing to ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            // Null means setup made no permission request.
            assertNull(shadowOf(controller.setup().get()).getLastRequestedPermission());
        }
    }

    @Test
    public void buttonsDriveTheCardAndTheLogShowsItsAnswers() {
        // The card starts with gain 0, so a later gain of 2 shows the set command took effect.
        Properties card = StandInCard.settings();
        card.setProperty("gain", "0");
        Host host = Host.start(true, card);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = controller.setup().get();
            TextView log = activity.findViewById(R.id.logText);
            activity.findViewById(R.id.startSreachBtn).performClick();
            // Each step waits up to 8 seconds for its JSON answer to show in logText.
            assertTrue(Host.waitFor(() -> log.getText().toString().contains("\"productType\":\"2\""), 8000));
            activity.findViewById(R.id.connectBtn).performClick();
            assertTrue(Host.waitFor(() -> log.getText().toString().contains("\"connect_state\":\"true\""), 8000));
            activity.findViewById(R.id.settingGainBtn2).performClick();
            activity.findViewById(R.id.getGainBtn).performClick();
            assertTrue(Host.waitFor(() -> log.getText().toString().contains("\"gain\":\"2\""), 8000));
            activity.findViewById(R.id.transferBtn).performClick();
            assertTrue(Host.waitFor(() -> log.getText().toString().contains("\"record_file_state\":\"1\""), 8000));
            String text = log.getText().toString();
            // 6000 bytes in 200-byte chunks, each shown beside the name and end events.
            assertEquals(30, text.split("200  ", -1).length - 1);
            // The event with state 4 is in the log as well.
            assertTrue(text.contains("\"record_file_state\":\"4\""));
        } finally {
            // Stops in finally so the card shuts down even when a wait fails.
            host.stop();
        }
    }
}
