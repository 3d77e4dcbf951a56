// The start of the phone app on Robolectric, with the stand-in card, and a short example that
// plays the Dart side: it reads calls from the file named by -Dcalls, one a line
// "CHANNEL METHOD {json payload}" ("wait MS" lets time pass, "press" presses the card's record
// button, "silence" and "unsilence" have Android report the recording silenced or not), wraps
// each in the envelope the plug-ins read, sends it through the engine's messenger, and prints each
// reply, each event (binary data as its length) and each change of the foreground notice.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sydemex.latu_cloud.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    @Test
    public void start() throws Exception {
        Host host = Host.start(!"refuse".equals(System.getProperty("permissions", "grant")), StandInCard.settings());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartSide dart = new DartSide(controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                line -> System.out.println(line));
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")));
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            if (parts[0].equals("wait")) {
                Host.settle(Long.parseLong(parts[1]));
            } else if (parts[0].equals("press")) {
                host.card.press();
            } else if (parts[0].endsWith("silence")) {
                Microphone.silence(host.app, parts[0].equals("silence"));
            } else {
                dart.call(parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
            }
            Host.settle(50);
            notice(host);
        }
        Host.settle(500);
        controller.pause().stop().destroy();
        host.stop();
    }

    private String shown = "";

    /** Prints the foreground notice when it changed: its title, text and icon. */
    private void notice(Host host) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        String now = "none";
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            now = notification.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getString(Notification.EXTRA_TEXT) + " | "
                    + host.app.getResources().getResourceEntryName(notification.getSmallIcon().getResId());
        }
        if (!now.equals(shown)) {
            System.out.println("notice " + now);
            shown = now;
        }
    }

    /** Plays Dart: listens on every event channel, sends enveloped calls and waits for each reply. */
    public static class DartSide {
        private final BinaryMessenger messenger;
        private final java.util.function.Consumer<String> out;
        private final String sessionId = UUID.randomUUID().toString();

        public DartSide(BinaryMessenger messenger, java.util.function.Consumer<String> out) {
            this.messenger = messenger;
            this.out = out;
            messenger.streamHandlers.forEach((channel, handler) ->
                    handler.onListen(null, event -> out.accept("event " + channel + " " + json(event))));
        }

        /** Sends one call in its envelope and returns its reply ("success …", "error …" or "notImplemented"). */
        public String call(String channel, String method, String payload) {
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("schemaVersion", 1);
            envelope.put("requestId", UUID.randomUUID().toString());
            envelope.put("sessionId", sessionId);
            envelope.put("method", method);
            Map<String, Object> arguments = GSON.fromJson(payload, new TypeToken<Map<String, Object>>() { }.getType());
            if (channel.endsWith("/upload_keepalive.v1")) {
                // The upload keep-alive's calls carry plain arguments.
                return send(channel, method, arguments);
            }
            envelope.put("payload", arguments);
            return send(channel, method, envelope);
        }

        public String send(String channel, String method, Object arguments) {
            String[] reply = new String[1];
            AtomicBoolean done = new AtomicBoolean();
            messenger.methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply[0] = "success " + json(result);
                    done.set(true);
                }

                @Override
                public void error(String code, String message, Object details) {
                    reply[0] = "error " + code + " " + message + " " + json(details);
                    done.set(true);
                }

                @Override
                public void notImplemented() {
                    reply[0] = "notImplemented";
                    done.set(true);
                }
            });
            Host.waitFor(done::get, 30000);
            out.accept("reply " + method + " " + reply[0]);
            return reply[0];
        }

        /** JSON with each byte array shown as its length. */
        static String json(Object value) {
            return GSON.toJson(bytesAsLength(value));
        }

        private static Object bytesAsLength(Object value) {
            if (value instanceof byte[]) {
                return "<" + ((byte[]) value).length + " bytes>";
            }
            if (value instanceof Map) {
                Map<Object, Object> copy = new LinkedHashMap<>();
                ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, bytesAsLength(v)));
                return copy;
            }
            return value;
        }
    }
}
