/*
 * Drives the capture plug-in through its control channel and watches its event stream inside a
 * Robolectric run. setUp builds a two-second 440 Hz WAV, hands it to Microphone, sets up
 * MainActivity and opens a session whose events all land in one shared list. Tests send handshake
 * before other requests, because start without one answers NOT_INITIALIZED. await takes matching
 * events out of that list, so each event is matched only once. Replies are checked as strings that
 * begin with success or with error and a code, and written files are read back to check headers,
 * lengths, granules and the tone's zero crossings.
 */
package com.sydemex.audio_capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioRecord;

import com.sydemex.latu_cloud.MainActivity;
import com.sydemex.pnote.LatuPNotePluginTest;

import io.flutter.plugin.common.BinaryMessenger;
import io.github.jaredmdobson.concentus.OpusDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import standin.AppStart;
import standin.Host;
import standin.Microphone;
import standin.StandInCard;

/** The capture plug-in's jobs through its channels, from the phone app's start, with a 440 Hz tone at the microphone. */
@RunWith(RobolectricTestRunner.class)
public class LatuAudioCapturePluginTest {
    /**
     * Method channel for handshake, start, pause, resume, stop and the other requests; call()
     * sends every test request here.
     */
    private static final String CONTROL = "com.sydemex.cloud/audio_control.v1";
    /**
     * Event channel whose stream handler session() listens on; each event is a map with a type and
     * a payload map.
     */
    private static final String EVENTS = "com.sydemex.cloud/audio_events.v1";
    /**
     * JSON members without braces, which the tests wrap in {} themselves; they ask for background
     * execution and give the title and body pairs that notice() later reads back as title|body.
     */
    private static final String NOTICES = "\"requestBackgroundExecution\":true,"
            + "\"foregroundNotice\":{\"title\":\"Recording\",\"body\":\"Listening\"},"
            + "\"interruptionNotice\":{\"interruptedTitle\":\"Interrupted\",\"interruptedBody\":\"Mic taken\"},"
            + "\"finishingNotice\":{\"title\":\"Saving\",\"body\":\"Finishing\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;
    private ActivityController<MainActivity> app;
    private BinaryMessenger messenger;
    private AppStart.DartSide dart;
    /**
     * Filled by the event stream's callback and emptied by await on the test thread; the
     * copy-on-write list lets await remove entries while events keep arriving.
     */
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = Host.start(true, StandInCard.settings());
        // Microphone is attached before the activity is built, so capture reads the tone file from
        // its first read.
        Microphone.attach(tone().getPath());
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // The messenger comes from the activity's engine, so session() can only run after setup().
        messenger = app.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        dart = session();
    }

    @After
    public void tearDown() {
        // The activity is taken down before the Host is stopped.
        app.pause().stop().destroy();
        host.stop();
    }

    /** Two seconds of a 440 Hz tone as a 16 kHz mono WAV file. */
    private File tone() throws Exception {
        // 44 header bytes plus 32000 16-bit samples, which is 64000 data bytes; RIFF is
        // little-endian, so the byte order is set before any putInt.
        ByteBuffer wav = ByteBuffer.allocate(44 + 64000).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size 36 plus data, fmt chunk size 16, PCM format 1, one
        // channel, 16000 Hz, byte rate 16000 × 2 = 32000, block align 2, 16 bits, then the data
        // chunk size.
        wav.put("RIFF".getBytes()).putInt(36 + 64000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(64000);
        for (int i = 0; i < 32000; i++) {
            // An amplitude of 8000 gives 20·log10(8000/32768) ≈ -12.2 dBFS; 440 Hz at 16000 Hz is
            // about 36.4 samples per cycle.
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        File file = folder.newFile("tone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    private AppStart.DartSide session() {
        AppStart.DartSide side = new AppStart.DartSide(messenger, line -> { });
        // Listening starts directly on the handler registered for EVENTS, with null arguments;
        // each emitted object is cast to a map and appended to events. Tests that call session()
        // again listen on that handler once more.
        messenger.streamHandlers.get(EVENTS).onListen(null, event -> events.add((Map<String, Object>) event));
        return side;
    }

    private String call(String method, String payload) {
        return dart.call(CONTROL, method, payload);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> payload(Map<String, Object> event) {
        return (Map<String, Object>) event.get("payload");
    }

    /** Waits for an event of the type whose payload shows every fragment. */
    private Map<String, Object> await(String type, String... fragments) {
        // A one-element array lets the lambda hand the match out, because a local captured by a
        // lambda must be effectively final.
        Object[] found = new Object[1];
        // Polls through Host.waitFor for up to 5000 ms; a failed wait fails the test with the type
        // and fragments in the message.
        assertTrue("no " + type + " event with " + Arrays.toString(fragments), Host.waitFor(() -> {
            for (Map<String, Object> event : events) {
                // Fragments are matched against the payload map's toString form, so they are
                // written as key=value, for example state=recording, not as JSON.
                if (type.equals(event.get("type"))
                        && Arrays.stream(fragments).allMatch(String.valueOf(payload(event))::contains)) {
                    found[0] = event;
                    // Removing the match makes a later await for the same type wait for a new
                    // event instead of finding this one again.
                    events.remove(event);
                    return true;
                }
            }
            return false;
        }, 5000));
        @SuppressWarnings("unchecked")
        Map<String, Object> event = (Map<String, Object>) found[0];
        return event;
    }

    private String start(String payload) {
        // Handshake comes first, because start answers NOT_INITIALIZED without a session.
        assertTrue(call("handshake", "{}").startsWith("success"));
        String reply = call("start", payload);
        assertTrue(reply, reply.startsWith("success"));
        // Waiting for recording makes the following calls see that state.
        await("stateChanged", "state=recording");
        // Pulls filePath out of the JSON reply with a regex; a reply without filePath comes back
        // unchanged.
        return reply.replaceAll(".*\"filePath\":\"([^\"]+)\".*", "$1");
    }

    /** The shown foreground notice as "title|text", or null. */
    private String notice() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first posted notification is inspected, and an empty list returns null.
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        if (shown.isEmpty()) {
            return null;
        }
        Notification notification = shown.get(0);
        // Every shown notice must use the ic_stat_latu small icon, or the assertion fails inside
        // notice() and so inside shows() too.
        assertEquals("ic_stat_latu", host.app.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
        return notification.extras.getString(Notification.EXTRA_TITLE) + "|" + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Whether the shown notice runs a clock, as a recording's does. */
    private boolean timed() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the first notification's chronometer flag; with no notification shown, get(0)
        // throws, so call this only after shows() has succeeded.
        return shadowOf(manager).getAllNotifications().get(0).extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER);
    }

    private boolean shows(String notice) {
        // Polls for up to 3000 ms because the notice is posted later; calling equals on the
        // expected string copes with a null notice().
        return Host.waitFor(() -> notice.equals(notice()), 3000);
    }

    @Test
    public void handshakeKeepsARepeatedSessionAndRefusesAnotherWhileCapturing() {
        // With the default codec setup both containers are offered, wav first.
        assertTrue(call("handshake", "{}").contains("\"supportedContainers\":[\"wav\",\"ogg\"]"));
        start("{}");
        assertTrue(call("getCapabilities", "{}").startsWith("success"));
        assertTrue(call("getState", "{}").contains("\"state\":\"recording\""));
        dart = session();
        // A fresh session is refused with INVALID_STATE while a capture is running, unlike after a
        // finished capture.
        assertTrue(call("handshake", "{}").startsWith("error INVALID_STATE"));
    }

    @Test
    public void withoutAnEncoderOnlyWavIsOfferedAndOggAnswersUnavailable() {
        // Emptying the shadow codec lists before handshake leaves no encoder, so capabilities are
        // worked out without Opus.
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        assertTrue(call("handshake", "{}").contains("\"supportedContainers\":[\"wav\"]"));
        File file = new File(folder.getRoot(), "a.ogg");
        assertTrue(call("start", "{\"outputContainer\":\"ogg\",\"outputFilePath\":\"" + file + "\"}")
                .startsWith("error OPUS_ENCODER_UNAVAILABLE"));
        // A refused start still emits a stateChanged to idle and creates no file.
        await("stateChanged", "state=idle");
        assertFalse(file.exists());
    }

    @Test
    public void recordsWavWithPcmAndLevelEventsPausesAndStops() throws Exception {
        File file = new File(folder.getRoot(), "a.wav");
        start("{\"outputFilePath\":\"" + file + "\"}");
        // 640 bytes are 320 samples of 2 bytes, which is 20 ms of 16 kHz mono.
        assertEquals(640, ((byte[]) payload(await("pcm")).get("data")).length);
        // The tone's peak 8000 is -12 dBFS.
        double peak = (Double) payload(await("amplitude")).get("peakDbfs");
        // The bounds allow a little slack around the computed -12.2 dBFS.
        assertTrue("peak " + peak, peak > -12.5 && peak < -11);
        // At 32000 bytes a second, half a second writes about 16000 data bytes, well past the 8000
        // checked at pause.
        Host.settle(500);
        assertTrue(call("pause", "{}").contains("\"state\":\"paused\""));
        long atPause = file.length();
        assertTrue("at pause " + atPause, atPause > 44 + 8000);
        Host.settle(300);
        // The length must not change over 300 ms of pause, so pausing stops writes to the file.
        assertEquals(atPause, file.length());
        call("resume", "{}");
        Host.settle(500);
        String reply = call("stop", "{}");

        byte[] wav = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size at offset 4 must be the length minus 8 and data size at offset 40 the length
        // minus 44, so stop rewrites the header's sizes.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(wav.length - 44, header.getInt(40));
        assertTrue(reply, reply.contains("\"pcmBytes\":" + (wav.length - 44) + ","));
        // 16 kHz 16-bit mono is 32 bytes per millisecond; for example 48000 data bytes give 1500
        // ms, and integer division drops any remainder.
        assertTrue(reply, reply.contains("\"durationMs\":" + (wav.length - 44) / 32 + ","));
        // Half a second of the 440 Hz tone crosses zero about 440 times.
        int crossings = LatuPNotePluginTest.crossings(wav, 44, 16000);
        assertTrue("crossings " + crossings, crossings >= 425 && crossings <= 455);
    }

    @Test
    public void recordsOggOpusIntoTheCacheFolder() throws Exception {
        // Without outputFilePath the reply's path points into the app cache directory; PCM events
        // are turned off for this capture.
        File file = new File(start("{\"outputContainer\":\"ogg\",\"emitPcmEvents\":false}"));
        assertEquals(host.app.getCacheDir(), file.getParentFile());
        Host.settle(1500);
        call("pause", "{}");
        // After 1500 ms and a pause, the file must already hold audio pages beyond the two header
        // pages.
        assertTrue(OggOpusPageWriterTest.pages(file).size() > 2);
        call("resume", "{}");
        String reply = call("stop", "{}");

        List<byte[]> pages = OggOpusPageWriterTest.pages(file);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        OpusDecoder decoder = new OpusDecoder(16000, 1);
        short[] samples = new short[1920];
        // Walks each page's lacing table: a 255 continues a packet and a value below 255 ends it,
        // so length builds up until one packet is complete.
        for (int p = 0; p < pages.size(); p++) {
            byte[] page = pages.get(p);
            ByteBuffer fields = ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN);
            // Each page's checksum at offset 22 is checked against the separately computed oggCrc.
            assertEquals(OggOpusPageWriterTest.oggCrc(page), fields.getInt(22));
            // Bit 4 of header byte 5 is the end-of-stream flag, which must be set on the last page
            // only.
            assertEquals(p == pages.size() - 1, (page[5] & 4) != 0);
            int segments = page[26] & 0xFF;
            int at = 27 + segments;
            int length = 0;
            for (int s = 0; s < segments; s++) {
                length += page[27 + s] & 0xFF;
                if ((page[27 + s] & 0xFF) < 255) {
                    // Pages 0 and 1 hold OpusHead and OpusTags, so only pages from index 2 on are
                    // decoded.
                    if (p >= 2) {
                        // The 1920-sample buffer holds up to 120 ms at 16 kHz, the largest packet
                        // allowed.
                        int count = decoder.decode(page, at, length, samples, 0, 1920, false);
                        for (int i = 0; i < count; i++) {
                            // Writes little-endian 16-bit samples: write(int) keeps only the low 8
                            // bits of each value.
                            pcm.write(samples[i]);
                            pcm.write(samples[i] >> 8);
                        }
                    }
                    at += length;
                    length = 0;
                }
            }
        }
        // The last granule is the pre-skip plus the captured samples at 48 kHz.
        long pcmBytes = Long.parseLong(reply.replaceAll(".*\"pcmBytes\":(\\d+).*", "$1"));
        // Pre-skip is the 16-bit field 10 bytes into OpusHead, which starts at 28 on a page with
        // one lacing byte.
        int preSkip = ByteBuffer.wrap(pages.get(0)).order(ByteOrder.LITTLE_ENDIAN).getShort(38);
        byte[] last = pages.get(pages.size() - 1);
        // pcmBytes / 2 samples at 16 kHz, times 3 for 48 kHz; for example 64000 bytes are 32000
        // samples and 96000 granule units, plus the pre-skip, read from the 64-bit granule field
        // at offset 6.
        assertEquals(preSkip + pcmBytes / 2 * 3, ByteBuffer.wrap(last).order(ByteOrder.LITTLE_ENDIAN).getLong(6));
        // The count starts 3200 bytes, or 100 ms, into the decoded audio.
        int crossings = LatuPNotePluginTest.crossings(pcm.toByteArray(), 3200, 16000);
        assertTrue("crossings " + crossings, crossings >= 425 && crossings <= 455);
    }

    /**
     * Builds a raw request with a fixed request ID, so the very same map can be sent twice.
     */
    private static Map<String, Object> envelope(String sessionId, String requestId, String method) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("schemaVersion", 1);
        envelope.put("requestId", requestId);
        envelope.put("sessionId", sessionId);
        envelope.put("method", method);
        envelope.put("payload", Map.of());
        return envelope;
    }

    @Test
    public void aRetriedStartOrStopReplaysItsAnswer() {
        // The session ID is taken from the handshake reply so that raw envelopes can address this
        // session.
        String session = call("handshake", "{}").replaceAll(".*\"sessionId\":\"([^\"]+)\".*", "$1");
        Map<String, Object> start = envelope(session, "start-1", "start");
        String first = dart.send(CONTROL, "start", start);
        assertTrue(first.startsWith("success"));
        Host.settle(300);
        // Resending the same requestId after a delay must return the identical reply string rather
        // than starting a second capture.
        assertEquals(first, dart.send(CONTROL, "start", start));
        Map<String, Object> stop = envelope(session, "stop-1", "stop");
        String stopped = dart.send(CONTROL, "stop", stop);
        assertTrue(stopped.contains("\"state\":\"completed\""));
        Host.settle(300);
        assertEquals(stopped, dart.send(CONTROL, "stop", stop));
        // A stop under a new requestId after completion answers the same outcome.
        String again = call("stop", "{}");
        // Only the text from "payload" on is compared, because the earlier parts belong to each
        // request and can differ, such as its requestId.
        assertEquals(stopped.substring(stopped.indexOf("\"payload\"")), again.substring(again.indexOf("\"payload\"")));
    }

    @Test
    public void aNewSessionReplacesAFinishedOne() {
        start("{}");
        call("stop", "{}");
        AppStart.DartSide old = dart;
        dart = session();
        assertTrue(call("handshake", "{}").startsWith("success"));
        assertTrue(call("getState", "{}").contains("\"state\":\"idle\""));
        // The replaced session's requests now answer UNSUPPORTED_SCHEMA.
        assertTrue(old.call(CONTROL, "getState", "{}").startsWith("error UNSUPPORTED_SCHEMA"));
    }

    @Test
    public void aNewSessionReleasesTheRecorderOfAFailedCapture() {
        List<AudioRecord> records = new CopyOnWriteArrayList<>();
        // Every AudioRecord created is kept in records and given a source whose reads all return
        // ERROR_INVALID_OPERATION.
        ShadowAudioRecord.setSourceProvider(record -> {
            records.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
            };
        });
        assertTrue(call("handshake", "{}").startsWith("success"));
        assertTrue(call("start", "{}").startsWith("success"));
        // The failed read shows up as an error event with ENCODER_FAILURE.
        await("error", "code=ENCODER_FAILURE");
        dart = session();
        assertTrue(call("handshake", "{}").startsWith("success"));
        call("start", "{}");
        // Once the second start has answered, the first recorder must report STATE_UNINITIALIZED,
        // the state AudioRecord takes after release.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, records.get(0).getState());
    }

    @Test
    public void getStateBackgroundExecutionAndDispose() {
        start("{}");
        // On a running capture, enabling background execution is refused, while an empty request
        // just answers the current state.
        assertTrue(call("configureBackgroundExecution", "{\"enabled\":true}").startsWith("error UNSUPPORTED_CAPABILITY"));
        assertTrue(call("configureBackgroundExecution", "{}").contains("\"state\":\"recording\""));
        assertTrue(call("dispose", "{}").contains("\"state\":\"disposed\""));
        assertTrue(call("getState", "{}").contains("\"state\":\"disposed\""));
        // After dispose, start is refused with INVALID_STATE even though the session is unchanged.
        assertTrue(call("start", "{}").startsWith("error INVALID_STATE"));
    }

    @Test
    public void errorsAnswerTheirCodes() {
        assertTrue(call("start", "{}").startsWith("error NOT_INITIALIZED"));
        // An unknown method answers notImplemented, not an error code.
        assertEquals("notImplemented", call("record", "{}"));
        // A handshake envelope holding only schemaVersion is refused as UNSUPPORTED_SCHEMA.
        assertTrue(dart.send(CONTROL, "handshake", Map.of("schemaVersion", 1)).startsWith("error UNSUPPORTED_SCHEMA"));
        assertTrue(call("handshake", "{}").startsWith("success"));
        // Each map breaks one setting: the rate, the channel count, the chunk length, the
        // container or a blank path.
        for (String bad : new String[]{"{\"sampleRateHz\":7999}", "{\"channelCount\":2}", "{\"chunkDurationMs\":201}",
            "{\"outputContainer\":\"mp3\"}", "{\"outputFilePath\":\" \"}"}) {
            assertTrue(bad, call("start", bad).startsWith("error INVALID_CONFIGURATION"));
        }
        // With nothing started, pause, resume and stop are all refused.
        assertTrue(call("pause", "{}").startsWith("error INVALID_STATE"));
        assertTrue(call("resume", "{}").startsWith("error INVALID_STATE"));
        assertTrue(call("stop", "{}").startsWith("error INVALID_STATE"));
        // A denied permission fails start, also emits an error event and leaves the state failed.
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(call("start", "{}").startsWith("error PERMISSION_DENIED"));
        await("error", "code=PERMISSION_DENIED");
        assertTrue(call("getState", "{}").contains("\"state\":\"failed\""));
    }

    @Test
    public void silencingInterruptsAndResumesWithItsNotice() {
        start("{" + NOTICES + "}");
        assertTrue(shows("Recording|Listening"));
        // Silencing moves the capture to interrupted and swaps the notice to the interruptedTitle
        // and interruptedBody pair.
        Microphone.silence(host.app, true);
        await("interruption", "began=true");
        assertTrue(call("getState", "{}").contains("\"state\":\"interrupted\""));
        assertTrue(shows("Interrupted|Mic taken"));
        Microphone.silence(host.app, false);
        // The end of the interruption reports resumed=true and carries a gapMs field.
        assertTrue(String.valueOf(await("interruption", "began=false", "resumed=true").get("payload")).contains("gapMs"));
        assertTrue(shows("Recording|Listening"));

        // Silenced while paused, the capture goes back to paused.
        call("pause", "{}");
        Microphone.silence(host.app, true);
        await("stateChanged", "state=interrupted");
        Microphone.silence(host.app, false);
        // resumed=false: the capture goes back to paused and does not start recording.
        await("interruption", "began=false", "resumed=false");
        assertTrue(call("getState", "{}").contains("\"state\":\"paused\""));
    }

    @Test
    public void theForegroundNoticeShowsWhileRecordingAndTheFinishingNoticeAfter() {
        start("{" + NOTICES + "}");
        assertTrue(shows("Recording|Listening"));
        // The recording notice runs a chronometer; the finishing notice shown after stop does not.
        assertTrue(timed());
        call("stop", "{}");
        assertTrue(shows("Saving|Finishing"));
        assertFalse(timed());
    }

    @Test
    public void uploadKeepAliveHoldsAndReleasesTheService() {
        // A separate channel; with nothing recording, hold shows its own title and body with no
        // clock.
        String channel = "com.sydemex.cloud/upload_keepalive.v1";
        assertTrue(dart.call(channel, "hold", "{\"title\":\"Uploading\",\"body\":\"1 file\"}").contains("\"held\":true"));
        assertTrue(shows("Uploading|1 file"));
        assertFalse(timed());
        assertEquals("success null", dart.call(channel, "release", "{}"));
        // Release removes the notice within 3000 ms.
        assertTrue(Host.waitFor(() -> notice() == null, 3000));

        // While recording, a hold rides on the recording's service and a release leaves it.
        start("{" + NOTICES + "}");
        assertTrue(dart.call(channel, "hold", "{\"title\":\"Uploading\",\"body\":\"1 file\"}").contains("\"held\":true"));
        dart.call(channel, "release", "{}");
        Host.settle(300);
        // The recording notice is still the one shown after the hold is released.
        assertEquals("Recording|Listening", notice());
    }
}
