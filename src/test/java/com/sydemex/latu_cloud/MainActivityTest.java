package com.sydemex.latu_cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AppStart;
import standin.Host;
import standin.StandInCard;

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
        controller.pause().stop().destroy();
        assertTrue(messenger.methodHandlers.isEmpty());
        assertTrue(messenger.streamHandlers.isEmpty());
    }

    @Test
    public void theCardPluginHandsTheCardsAnswersToDart() {
        Host host = Host.start(true, StandInCard.settings());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> out = new ArrayList<>();
        AppStart.DartSide dart = new AppStart.DartSide(
                controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger(), out::add);
        try {
            String channel = "com.sydemex.cloud/pnote_control.v1";
            assertTrue(dart.call(channel, "startScan", "{}").startsWith("error NOT_INITIALIZED"));
            assertTrue(dart.call(channel, "getCapabilities", "{}").contains("\"liveOpusPackets\":true"));
            assertTrue(dart.call(channel, "startScan", "{}").startsWith("success"));
            assertTrue(Host.waitFor(() -> out.stream().anyMatch(l -> l.contains("deviceMessage")
                    && l.contains("productType")), 8000));
            assertEquals("notImplemented", dart.call(channel, "nonsense", "{}"));
        } finally {
            controller.pause().stop().destroy();
            host.stop();
        }
    }
}
