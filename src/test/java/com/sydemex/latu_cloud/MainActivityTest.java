/*
 * Starts MainActivity under Robolectric and checks its Flutter engine's messenger. Setup registers
 * the three method channels named here and two stream handlers, and taking the activity through
 * pause, stop and destroy removes every one of them.
 */
package com.sydemex.latu_cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsRegistersBothPluginsAndDetachesThemWhenDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        assertEquals(3, messenger.methodHandlers.size());
        assertTrue(messenger.methodHandlers.containsKey("com.sydemex.cloud/pnote_control.v1"));
        assertTrue(messenger.methodHandlers.containsKey("com.sydemex.cloud/audio_control.v1"));
        assertTrue(messenger.methodHandlers.containsKey("com.sydemex.cloud/upload_keepalive.v1"));
        assertEquals(2, messenger.streamHandlers.size());
        // Both maps are read from the messenger fetched before destroy, so the handlers were
        // removed from the engine that registered them.
        controller.pause().stop().destroy();
        assertTrue(messenger.methodHandlers.isEmpty());
        assertTrue(messenger.streamHandlers.isEmpty());
    }
}
