/*
 * Drives the card plug-in through its Flutter channels the way Dart would, against the card that
 * Host runs. Each test starts Host with card settings, builds MainActivity and opens a session
 * whose pnote events are collected into events. Calls go through AppStart.DartSide, which wraps
 * each payload in the schema-1 envelope and waits for the reply string. await and data read that
 * shared list, and await removes what it matches. A session must shake hands with getCapabilities
 * before card calls are served.
 */
package com.sydemex.pnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydemex.latu_cloud.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AppStart;
import standin.Host;
import standin.StandInCard;

/** The card plug-in's jobs through its channels, from the phone app's start, against the stand-in card. */
@RunWith(RobolectricTestRunner.class)
public class LatuPNotePluginTest {
    private static final String CONTROL = "com.sydemex.cloud/pnote_control.v1";
    private static final String EVENTS = "com.sydemex.cloud/pnote_events.v1";

    private Host host;
    private ActivityController<MainActivity> app;
    private BinaryMessenger messenger;
    private AppStart.DartSide dart;
    /**
     * A copy-on-write list, so the event sink can add while await or data iterate, and the remove
     * inside await's loop can't break the scan.
     */
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        start(StandInCard.settings());
    }

    /**
     * stopsATransfer also calls this, after its own tearDown, to restart with different card
     * settings.
     */
    private void start(Properties card) {
        host = Host.start(true, card);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = app.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        dart = session();
    }

    /** A new Dart session; the test keeps the event stream. */
    @SuppressWarnings("unchecked")
    private AppStart.DartSide session() {
        AppStart.DartSide side = new AppStart.DartSide(messenger, line -> { });
        // DartSide's own listeners write to the no-op consumer above; this second listen on EVENTS
        // is what fills events, each a map with type and payload and, as later checks read,
        // sequence and sessionId.
        messenger.streamHandlers.get(EVENTS).onListen(null, event -> events.add((Map<String, Object>) event));
        return side;
    }

    @After
    public void tearDown() {
        // stopsATransfer calls this itself, so @After then tears down the second app and the Host
        // it started.
        app.pause().stop().destroy();
        host.stop();
    }

    private String call(String method, String payload) {
        return dart.call(CONTROL, method, payload);
    }

    private static Map<String, Object> payload(Map<String, Object> event) {
        @SuppressWarnings("unchecked")
        Map<String, Object> payload = (Map<String, Object>) event.get("payload");
        return payload;
    }

    /** Waits for a device message holding every fragment, and returns it. */
    private String await(String... fragments) {
        String[] found = new String[1];
        // Polls for up to 8 s and matches fragments as substrings of the json string, in any
        // order. The matched event is removed, so a later await for the same fragments, such as a
        // second record_state 1 or each cmd 5, needs a new message.
        assertTrue("no device message with " + Arrays.toString(fragments), Host.waitFor(() -> {
            for (Map<String, Object> event : events) {
                Object json = payload(event).get("json");
                if ("deviceMessage".equals(event.get("type"))
                        && Arrays.stream(fragments).allMatch(String.valueOf(json)::contains)) {
                    found[0] = (String) json;
                    events.remove(event);
                    return true;
                }
            }
            return false;
        }, 8000));
        return found[0];
    }

    private List<byte[]> data(String type) {
        List<byte[]> chunks = new ArrayList<>();
        // Reads without removing, in arrival order, so totals include everything since the last
        // events.clear.
        for (Map<String, Object> event : events) {
            if (type.equals(event.get("type"))) {
                chunks.add((byte[]) payload(event).get("data"));
            }
        }
        return chunks;
    }

    private int bytes(String type) {
        return data(type).stream().mapToInt(chunk -> chunk.length).sum();
    }

    private void connect() {
        // The handshake opens the session with 16 kHz PCM and 40-byte Opus frames, which the
        // recording arithmetic below relies on.
        assertTrue(call("getCapabilities", "{\"sampleRateHz\":16000,\"opusFrameBytes\":40}").startsWith("success"));
        call("startScan", "{}");
        // The scan is done once a cmd 1 message with productType 2 arrives; connect then uses the
        // name and MAC of the card Host runs.
        await("\"cmd\":\"1\"", "\"productType\":\"2\"");
        call("stopScan", "{}");
        call("connect", "{\"name\":\"" + host.card.name + "\",\"address\":\"" + host.card.mac + "\"}");
        await("\"connect_state\":\"true\"");
    }

    /** Sign changes in 16-bit little-endian PCM. */
    public static int crossings(byte[] pcm, int from, int length) {
        // An odd length drops its last byte. Zero counts as non-negative, so the samples 3, -2, 0,
        // -1 give three crossings.
        short[] samples = new short[length / 2];
        ByteBuffer.wrap(pcm, from, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        int count = 0;
        for (int i = 1; i < samples.length; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void scansConnectsAndDisconnects() {
        connect();
        assertTrue(call("disconnect", "{}").startsWith("success"));
        await("\"connect_state\":\"false\"");
    }

    @Test
    public void queriesOfEveryKindAndTheClock() {
        connect();
        // Each row is a query kind followed by the fragments its device message must hold;
        // fileList expects both recordings from the default card settings.
        String[][] kinds = {
            {"fileList", "\"name\":\"20251219-221748.opus\"", "\"name\":\"call20260111-152146.opus\""}, {"battery", "\"cbc\":\"87\""}, {"version", "\"version\":\"V1.2.7\""},
            {"serialNumber", "\"sn\":\"PN2025120100017\""}, {"capacity", "\"totalSpace\":\"3900000\""},
            {"gain", "\"gain\":\"2\""}, {"lowPowerMode", "\"cmd\":\"22\""}, {"recordState", "\"recordState\":\"0\""},
            {"recordDuration", "\"cmd\":\"10\""}, {"recordingFileName", "\"cmd\":\"11\""},
        };
        for (String[] kind : kinds) {
            assertTrue(call("query", "{\"kind\":\"" + kind[0] + "\"}").startsWith("success"));
            await(Arrays.copyOfRange(kind, 1, kind.length));
        }
        assertTrue(call("query", "{\"kind\":\"weather\"}").startsWith("error INVALID_CONFIGURATION"));
        call("syncTime", "{}");
        assertTrue(Host.waitFor(() -> host.card.clock != null, 3000));
    }

    @Test
    public void transfersWholeFromAnOffsetAndARange() {
        connect();
        String name = "call20260111-152146.opus";
        int size = host.card.recordings.get(1).content.size();
        call("startFileTransfer", "{\"name\":\"" + name + "\"}");
        await("\"cmd\":\"5\"", "\"record_file_state\":\"1\"");
        assertTrue(Host.waitFor(() -> bytes("fileData") == size, 3000));
        // Clearing between transfers keeps each byte total to its own transfer's chunks.
        events.clear();
        call("startFileTransfer", "{\"name\":\"" + name + "\",\"offset\":1000}");
        await("\"cmd\":\"5\"", "\"record_file_state\":\"1\"");
        assertTrue(Host.waitFor(() -> bytes("fileData") == size - 1000, 3000));
        events.clear();
        call("startFileTransfer", "{\"name\":\"" + name + "\",\"offset\":400,\"end\":1000}");
        await("\"cmd\":\"5\"", "\"record_file_state\":\"1\"");
        // end is exclusive: offset 400 to end 1000 gives 1000 − 400 = 600 bytes, just as offset
        // 1000 alone gives size − 1000.
        assertTrue(Host.waitFor(() -> bytes("fileData") == 600, 3000));
    }

    @Test
    public void stopsATransfer() {
        Properties card = StandInCard.settings();
        // This setting gives a single recording, long.opus, so a stop sent right after the start
        // leaves part of it unsent.
        card.setProperty("recordings", "long.opus:1768116106:30");
        // setUp already started a default card, so that one is torn down before starting with
        // these settings.
        tearDown();
        start(card);
        connect();
        call("startFileTransfer", "{\"name\":\"long.opus\"}");
        assertTrue(call("stopFileTransfer", "{\"name\":\"long.opus\"}").startsWith("success"));
        await("\"cmd\":\"5\"", "\"record_file_state\":\"2\"");
        assertTrue(bytes("fileData") < host.card.recordings.get(0).content.size());
    }

    @Test
    public void deletesOneRecordingThenAll() {
        connect();
        call("deleteFile", "{\"name\":\"20251219-221748.opus\"}");
        await("\"delete_state\":\"1\"");
        assertEquals(1, host.card.recordings.size());
        call("deleteAllFiles", "{}");
        await("\"delete_state\":\"1\"");
        assertTrue(host.card.recordings.isEmpty());
    }

    @Test
    public void recordsLiveOpusAndItsPcmAndFlushesBothAtStop() {
        connect();
        call("startRecording", "{}");
        await("\"record_state\":\"1\"");
        assertTrue(Host.waitFor(() -> data("audio").size() >= 3, 5000));
        call("pauseRecording", "{}");
        await("\"record_state\":\"2\"");
        call("resumeRecording", "{}");
        await("\"record_state\":\"1\"");
        // Lets audio from the resumed recording flow before the stop; the settle after stop lets
        // the last batches, flushed at stop, arrive.
        Host.settle(300);
        call("stopRecording", "{}");
        await("\"record_state\":\"0\"");
        Host.settle(300);

        // Every packet the card sent is out, as Opus batches and as 16 kHz PCM (640 bytes a packet).
        assertEquals(bytes("opusAudio") / 40 * 640, bytes("audio"));
        // firstPacket must equal the packets counted in earlier batches, so numbering starts at 0
        // and has no gap across pause and resume; each batch holds its data length / 40 packets.
        long packets = 0;
        for (Map<String, Object> event : events) {
            if ("opusAudio".equals(event.get("type"))) {
                assertEquals(40, payload(event).get("frameBytes"));
                assertEquals(packets, ((Number) payload(event).get("firstPacket")).longValue());
                packets += ((byte[]) payload(event).get("data")).length / 40;
            }
        }
        // A full 200 ms chunk of the card's 440 Hz tone crosses zero about 176 times.
        int crossings = crossings(data("audio").get(1), 0, 6400);
        assertTrue("crossings " + crossings, crossings >= 165 && crossings <= 187);
    }

    @Test
    public void aRateTheDecodersOutputCannotServeGivesOneErrorEventAndNoPcm() {
        connect();
        // getCapabilities is sent again on the open session to switch to 44100 Hz, and its reply
        // isn't checked.
        call("getCapabilities", "{\"sampleRateHz\":44100}");
        call("startRecording", "{}");
        // Opus batches keep coming though no PCM can be made: three batches arrive, yet only one
        // error event is sent and no audio.
        assertTrue(Host.waitFor(() -> data("opusAudio").size() >= 3, 5000));
        List<Object> errors = new ArrayList<>();
        events.stream().filter(event -> "error".equals(event.get("type"))).forEach(event -> errors.add(payload(event)));
        assertEquals(1, errors.size());
        // The payload map's toString is searched, so code and recoverable are matched as key=value
        // text.
        assertTrue(errors.toString(), errors.get(0).toString().contains("code=ENCODER_FAILURE"));
        assertTrue(errors.get(0).toString().contains("recoverable=true"));
        assertTrue(data("audio").isEmpty());
    }

    @Test
    public void settingsReachTheCard() {
        connect();
        call("setGain", "{\"level\":3}");
        await("\"gain_state\":\"1\"");
        assertTrue(call("setGain", "{}").startsWith("error INVALID_CONFIGURATION"));
        call("setLowPowerMode", "{\"enabled\":true}");
        await("\"cmd\":\"23\"", "\"low_power_state\":\"1\"");
        call("setAppForeground", "{\"foreground\":true}");
        assertTrue(Host.waitFor(() -> host.card.appState == 1, 3000));
        // A missing foreground argument is not refused: the card gets app state 2 instead of 1.
        call("setAppForeground", "{}");
        assertTrue(Host.waitFor(() -> host.card.appState == 2, 3000));
    }

    @Test
    public void acknowledgesTheCardsButton() {
        connect();
        host.card.press();
        // The press reaches the phone as a cmd 8 message with event 1, and the acknowledgements
        // below then drive recording on the card.
        await("\"cmd\":\"8\"", "\"event\":\"1\"");
        call("acknowledgeButton", "{\"action\":\"start\"}");
        assertTrue(Host.waitFor(() -> !data("opusAudio").isEmpty(), 5000));
        call("acknowledgeButton", "{\"action\":\"pause\"}");
        assertTrue(Host.waitFor(() -> host.card.recordState == 2, 3000));
        call("acknowledgeButton", "{\"action\":\"resume\"}");
        assertTrue(Host.waitFor(() -> host.card.recordState == 1, 3000));
        call("acknowledgeButton", "{\"action\":\"stop\"}");
        // The recording started by the button is kept on the card when it stops, adding a third to
        // its two.
        assertTrue(Host.waitFor(() -> host.card.recordings.size() == 3, 3000));
        assertTrue(call("acknowledgeButton", "{\"action\":\"hold\"}").startsWith("error INVALID_CONFIGURATION"));
    }

    @Test
    public void decodesTheCardsOpusFileIntoPcm() throws Exception {
        File input = File.createTempFile("card", ".opus");
        File output = File.createTempFile("card", ".pcm");
        // The output file is deleted so that reading it afterward proves decodeOpusFile created
        // it.
        output.delete();
        Files.write(input.toPath(), host.card.recordings.get(0).content.toByteArray());
        // There is no connect here, so decodeOpusFile is served without the getCapabilities
        // handshake.
        String reply = call("decodeOpusFile", "{\"input\":\"" + input + "\",\"output\":\"" + output + "\"}");
        byte[] pcm = Files.readAllBytes(output.toPath());
        assertTrue(reply, reply.contains("\"pcmBytes\":" + pcm.length + "}"));
        // With no sizes in the call, each 40-byte packet still gives 640 bytes, or 320 samples at
        // 16 kHz.
        assertEquals(input.length() / 40 * 640, pcm.length);
        // One second of the card's 440 Hz tone crosses zero about 880 times.
        int crossings = crossings(pcm, 3200, 32000);
        assertTrue("crossings " + crossings, crossings >= 860 && crossings <= 900);
    }

    @Test
    public void disposeEndsTheSessionAndItsEvents() {
        connect();
        call("startRecording", "{}");
        assertTrue(Host.waitFor(() -> !data("audio").isEmpty(), 5000));
        assertTrue(call("dispose", "{}").startsWith("success"));
        // Events queued before dispose are cleared, and none may arrive in the next 500 ms.
        events.clear();
        Host.settle(500);
        assertTrue(events.isEmpty());
        assertTrue(call("query", "{\"kind\":\"battery\"}").startsWith("error NOT_INITIALIZED"));
        // A new handshake after dispose opens a session again, and the card can be reconnected.
        connect();
    }

    /**
     * Builds the envelope by hand, so fields that DartSide.call always sets correctly can be made
     * wrong here.
     */
    private Map<String, Object> envelope(int schemaVersion, String method, Map<?, ?> payload) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("schemaVersion", schemaVersion);
        envelope.put("requestId", "r1");
        envelope.put("sessionId", "s1");
        envelope.put("method", method);
        envelope.put("payload", payload);
        return envelope;
    }

    @Test
    public void envelopeAndConfigurationErrorsAnswerTheirCodes() {
        // Arguments that aren't a map, schemaVersion 2, an envelope method that differs from the
        // called method and a payload with non-string keys all fail as UNSUPPORTED_SCHEMA.
        assertTrue(dart.send(CONTROL, "getCapabilities", "not a map").startsWith("error UNSUPPORTED_SCHEMA"));
        assertTrue(dart.send(CONTROL, "getCapabilities", envelope(2, "getCapabilities", Map.of()))
                .startsWith("error UNSUPPORTED_SCHEMA"));
        assertTrue(dart.send(CONTROL, "getCapabilities", envelope(1, "dispose", Map.of()))
                .startsWith("error UNSUPPORTED_SCHEMA"));
        assertTrue(dart.send(CONTROL, "getCapabilities", envelope(1, "getCapabilities", Map.of(1, 2)))
                .startsWith("error UNSUPPORTED_SCHEMA"));
        // Out-of-range sizes on getCapabilities and decodeOpusFile come back as
        // INVALID_CONFIGURATION, and paths in a missing folder as FILE_IO_FAILURE.
        assertTrue(call("getCapabilities", "{\"sampleRateHz\":7999}").startsWith("error INVALID_CONFIGURATION"));
        assertTrue(call("getCapabilities", "{\"opusFrameBytes\":1276}").startsWith("error INVALID_CONFIGURATION"));
        assertTrue(call("decodeOpusFile", "{\"input\":\"a\",\"output\":\"b\",\"opusFrameBytes\":0}")
                .startsWith("error INVALID_CONFIGURATION"));
        assertTrue(call("decodeOpusFile", "{\"input\":\"/nowhere/a\",\"output\":\"/nowhere/b\"}")
                .startsWith("error FILE_IO_FAILURE"));
    }

    @Test
    public void onlyTheLatestHandshakesSessionIsServedAndGetsEvents() {
        assertTrue(call("startScan", "{}").startsWith("error NOT_INITIALIZED"));
        connect();
        call("startRecording", "{}");
        assertTrue(Host.waitFor(() -> !data("audio").isEmpty(), 5000));
        AppStart.DartSide old = dart;
        // A new DartSide has a new random sessionId, and its getCapabilities makes it the session
        // that is served.
        dart = session();
        String reply = call("getCapabilities", "{}");
        // Pulls the session id out of the reply JSON; if there were none, the whole reply would
        // remain and the final check would fail.
        String session = reply.replaceAll(".*\"sessionId\":\"([^\"]+)\".*", "$1");
        events.clear();
        // The old session is refused, so recording goes on and more audio arrives for the new one.
        assertTrue(old.call(CONTROL, "stopRecording", "{}").startsWith("error NOT_INITIALIZED"));
        assertTrue(Host.waitFor(() -> data("audio").size() >= 2, 5000));
        // Sequence numbers restart at 1 for the new session.
        assertEquals(1L, events.get(0).get("sequence"));
        assertTrue(events.stream().allMatch(event -> session.equals(event.get("sessionId"))));
    }
}
