/*
 * Drives the static PNote API against the card that Host runs, with a fresh Host for every test.
 * The listener records each JSON event and appends live and file audio to two byte streams. await
 * waits up to 8 seconds for an event that holds every given fragment and removes it, so each
 * answer is matched once. The tests cover scanning, connecting, queries and settings, recording,
 * listing, transfer, deletion, the card's WiFi, OTA by two routes, log gating and a short frame.
 */
package com.selmetix.pnote.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.StandInCard;

/** The SDK's jobs through PNote, against the stand-in card. */
@RunWith(RobolectricTestRunner.class)
public class PNoteTest {

    private Host host;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream live = new ByteArrayOutputStream();
    private final ByteArrayOutputStream file = new ByteArrayOutputStream();

    private final DeviceDataListener listener = new DeviceDataListener() {
        @Override
        public void onDeviceDataEvent(String content) {
            events.add(content);
        }

        @Override
        public void onDeviceRecordData(byte[] data) {
            // Locks the stream while writing, since the test thread reads its size while audio is
            // still arriving.
            synchronized (live) {
                live.write(data, 0, data.length);
            }
        }

        @Override
        public void onDeviceFileData(byte[] data) {
            synchronized (file) {
                file.write(data, 0, data.length);
            }
        }
    };

    @Before
    public void setUp() {
        // Each test starts from the card's default settings; stopsATransfer restarts with its own.
        start(StandInCard.settings());
    }

    private void start(Properties card) {
        host = Host.start(true, card);
        // Turned on for every test; the log test toggles it and leaves it off, and the next setUp
        // turns it back on.
        PNote.setShowLog(true);
        PNote.init(host.app, listener);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Waits for an event holding every fragment, and returns it. */
    private String await(String... fragments) {
        // A one-slot array lets the lambda hand the match back.
        String[] found = new String[1];
        // The failure message lists the fragments and every event seen, to show what came instead.
        assertTrue("no event with " + Arrays.toString(fragments) + " in " + events, Host.waitFor(() -> {
            for (String event : events) {
                if (Arrays.stream(fragments).allMatch(event::contains)) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        }, 8000));
        // Removing the match means a second await for the same fragments needs a new event.
        events.remove(found[0]);
        return found[0];
    }

    private void connect() {
        PNote.startSearch();
        await("\"cmd\":\"1\"");
        // An empty name; the card is picked by host.card.mac.
        PNote.connectDevice("", host.card.mac);
        await("\"connect_state\":\"true\"");
        // Clears the scan and connect events so the test sees only its own answers.
        events.clear();
    }

    @Test
    public void scanFindsTheCardWithItsProductTypeAndStops() {
        PNote.startSearch();
        // The scan event carries the product type, address and name together.
        await("\"cmd\":\"1\"", "\"productType\":\"2\"", "\"address\":\"97:30:19:6B:92:98\"", "\"name\":\"PNote-6b9298\"");
        PNote.stopSearch();
        // stopSearch must leave no active LE scan within 3 seconds.
        assertTrue(Host.waitFor(() -> shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().isEmpty(), 3000));
    }

    @Test
    public void connectsAsksAndDisconnects() {
        connect();
        // Asking again yields a fresh connect_state event, since connect() cleared the first one.
        PNote.isDeviceConnected();
        await("\"connect_state\":\"true\"");
        PNote.closeConnect();
        await("\"connect_state\":\"false\"", "\"address\":\"97:30:19:6B:92:98\"");
    }

    @Test
    public void anUnknownMacAnswersDisconnectedWithThatMac() {
        PNote.startSearch();
        await("\"cmd\":\"1\"");
        PNote.connectDevice("", "11:22:33:44:55:66");
        // An address no card has gives connect_state false, echoing that same address.
        await("\"connect_state\":\"false\"", "\"address\":\"11:22:33:44:55:66\"");
    }

    @Test
    public void queriesAnswerWithTheCardsState() {
        connect();
        PNote.getCBC();
        // The capacity values come from SizeResponseInstruct's two little-endian ints.
        await("\"cbc\":\"87\"");
        PNote.getDeviceVersion();
        await("\"version\":\"V1.2.7\"");
        PNote.getSn();
        await("\"sn\":\"PN2025120100017\"");
        PNote.getDeviceCapacity();
        await("\"residueSpace\":\"3100000\"", "\"totalSpace\":\"3900000\"");
        PNote.getDeviceGain();
        await("\"gain\":\"2\"");
        PNote.getDeviceLowPowerRecordMode();
        // cmd 22 tells this query apart from the setting's answer, which is cmd 23.
        await("\"cmd\":\"22\"", "\"low_power_state\":\"0\"");
        PNote.getRecordState();
        await("\"recordState\":\"0\"");
    }

    @Test
    public void settingsReachTheCard() {
        connect();
        PNote.setDeviceGain(3);
        // gain_state 1 answers the set, and getDeviceGain returning 3 below shows it reached the
        // card.
        await("\"gain_state\":\"1\"");
        PNote.setDeviceLowPowerRecordMode(1);
        await("\"cmd\":\"23\"", "\"low_power_state\":\"1\"");
        PNote.getDeviceGain();
        await("\"gain\":\"3\"");
        PNote.sendAppShowState(1);
        PNote.syncTime();
        // syncTime is checked on the card itself, which keeps the clock bytes it received.
        assertTrue(Host.waitFor(() -> host.card.clock != null, 3000));
        // The year is two bytes, low byte first: bytes 5 and 1 would give 5 + 256 = 261.
        int year = (host.card.clock[0] & 0xFF) + (host.card.clock[1] & 0xFF) * 256;
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), year);
        assertEquals(1, host.card.appState);
    }

    @Test
    public void appRecordingStreamsLiveOpusUntilStopped() throws Exception {
        connect();
        PNote.startRecord();
        // The start answer carries cmd 3, state 1 and the new file's .opus name.
        await("\"cmd\":\"3\"", "\"record_state\":\"1\"", ".opus");
        // Waits for 20 packets of 40 bytes, which the decoding below reads.
        assertTrue(Host.waitFor(() -> live.size() >= 40 * 20, 5000));
        PNote.getTimeOnlyRecording();
        await("\"cmd\":\"10\"", "\"recordTime\"");
        PNote.getFileNameOnlyRecording();
        await("\"cmd\":\"11\"", ".opus");
        PNote.stopRecord();
        await("\"record_state\":\"0\"");
        Host.waitFor(() -> host.card.recordState == 0, 3000);
        // The card starts with two recordings, so three means this recording was kept.
        assertEquals(3, host.card.recordings.size());

        // The live packets are the card's 440 Hz tone.
        OpusDecoder decoder = new OpusDecoder(16000, 1);
        byte[] packets = live.toByteArray();
        // Sized for 320 samples, 20 ms at 16 kHz, and left holding the last packet's audio.
        short[] pcm = new short[320];
        int crossings = 0;
        // All 20 packets are decoded in order so the decoder's state is right for the last one.
        for (int at = 0; at + 40 <= 40 * 20; at += 40) {
            decoder.decode(packets, at, 40, pcm, 0, 320, false);
        }
        for (int i = 1; i < pcm.length; i++) {
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) {
                crossings++;
            }
        }
        // A 440 Hz tone crosses zero 880 times a second, about 17.6 times in 20 ms, and 15 to 20
        // allows for where the window falls.
        assertTrue("zero crossings " + crossings, crossings >= 15 && crossings <= 20);
    }

    @Test
    public void buttonRecordingAndTheCardsButton() {
        connect();
        // press() reports the card's button as cmd 8 with event 1.
        host.card.press();
        await("\"cmd\":\"8\"", "\"event\":\"1\"");
        // A recording started by the button streams live audio as well.
        PNote.startBtnBackRecord();
        assertTrue(Host.waitFor(() -> live.size() > 0, 5000));
        PNote.pauseBtnBackRecord();
        await("\"record_state\":\"2\"");
        // Each answered state is also awaited on the card's own recordState.
        assertTrue(Host.waitFor(() -> host.card.recordState == 2, 3000));
        PNote.continueBtnBackRecord();
        await("\"record_state\":\"1\"");
        assertTrue(Host.waitFor(() -> host.card.recordState == 1, 3000));
        PNote.stopBtnBackRecord();
        await("\"record_state\":\"0\"");
        assertTrue(Host.waitFor(() -> host.card.recordings.size() == 3, 3000));
    }

    @Test
    public void listsTheCardsRecordings() {
        connect();
        PNote.getRecordFileList();
        // The list event carries each entry's size, time and name from the card's defaults.
        await("\"cmd\":\"4\"", "\"size\":\"4000\"", "\"time\":\"1766153868\"", "\"name\":\"call20260111-152146.opus\"");
    }

    private byte[] content(String name) {
        for (StandInCard.Recording recording : host.card.recordings) {
            if (recording.name.equals(name)) {
                return recording.content.toByteArray();
            }
        }
        // An unknown name fails the test with that name.
        throw new AssertionError(name);
    }

    @Test
    public void transfersARecordingWholeFromAnOffsetAndARange() {
        connect();
        byte[] content = content("call20260111-152146.opus");
        PNote.startGetFile("call20260111-152146.opus", 0);
        // State 4 carries the file name; cmd 5 with state 1 closes the transfer, and then the
        // bytes must match.
        await("\"record_file_state\":\"4\"", "call20260111-152146.opus");
        await("\"cmd\":\"5\"", "\"record_file_state\":\"1\"");
        assertArrayEquals(content, file.toByteArray());

        file.reset();
        // From offset 1000, the bytes must be content[1000] onward.
        PNote.startGetFile("call20260111-152146.opus", 1000);
        await("\"record_file_state\":\"1\"");
        assertArrayEquals(Arrays.copyOfRange(content, 1000, content.length), file.toByteArray());

        file.reset();
        // The range is end-exclusive: 600 bytes, content[400] to content[999].
        PNote.startGetFileByFromToEnd("call20260111-152146.opus", 400, 1000);
        await("\"record_file_state\":\"1\"");
        assertArrayEquals(Arrays.copyOfRange(content, 400, 1000), file.toByteArray());
    }

    @Test
    public void stopsATransfer() {
        Properties card = StandInCard.settings();
        // Restarts the card with long.opus in its settings, so there is a transfer to stop midway.
        card.setProperty("recordings", "long.opus:1768116106:30");
        host.stop();
        start(card);
        connect();
        PNote.startGetFile("long.opus", 0);
        // Stopping right after starting gives state 2 and fewer bytes than the file holds.
        PNote.stopGetFile("long.opus");
        await("\"cmd\":\"5\"", "\"record_file_state\":\"2\"");
        assertTrue(file.size() < content("long.opus").length);
    }

    @Test
    public void deletesOneRecordingThenAll() {
        connect();
        PNote.deleteReordFile("20251219-221748.opus");
        await("\"delete_state\":\"1\"");
        // Two recordings at the start, so one remains after the first delete.
        assertEquals(1, host.card.recordings.size());
        PNote.deleteAllReordFile();
        await("\"delete_state\":\"1\"");
        assertTrue(host.card.recordings.isEmpty());
    }

    @Test
    public void cardWiFiAndItsSocket() {
        connect();
        PNote.openWiFi();
        // Opening answers with the card's WiFi name and state 0.
        await("\"wifiName\":\"PNote-6b9298\"", "\"wifi_state\":\"0\"");
        PNote.getWiFiHotspotState();
        // The hotspot state is 4 while open and 5 after closeWiFi.
        await("\"wifi_state\":\"4\"");
        PNote.connectDeviceWiFi();
        await("\"wifi_state\":\"2\"");
        PNote.getDeviceWiFiState();
        await("\"wifi_state\":\"2\"");
        PNote.disconnectDeviceWiFi();
        // The disconnect has no awaited answer; the state query after it shows 3.
        PNote.getDeviceWiFiState();
        await("\"wifi_state\":\"3\"");
        PNote.closeWiFi();
        await("\"wifi_state\":\"1\"");
        PNote.getWiFiHotspotState();
        await("\"wifi_state\":\"5\"");
    }

    private byte[] image(int size) {
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) {
            // i * 7 cast to byte repeats only every 256 bytes, so a chunk shifted by anything but
            // a multiple of 256 shows up: i = 37 gives (byte) 259 = 3.
            image[i] = (byte) (i * 7);
        }
        return image;
    }

    @Test
    public void otaOverBluetooth() {
        connect();
        PNote.getDeviceVersionCode();
        await("\"versionCode\":\"127\"");
        PNote.requestDeviceGotoOtaMode();
        await("\"prepareState\":\"1\"");
        byte[] image = image(5000);
        PNote.sendOtaFile(image);
        // Progress starts at 0 of the 5000-byte total, passes 4640 and ends at 5000.
        await("\"progress\":\"0\"", "\"total\":\"5000\"");
        await("\"progress\":\"4640\"");
        await("\"progress\":\"5000\"");
        await("\"receiveState\":\"1\"");
        // The card must hold the image byte for byte.
        assertArrayEquals(image, host.card.otaImage.toByteArray());
    }

    @Test
    public void otaOverTheCardsWiFi() {
        connect();
        PNote.openWiFi();
        await("\"wifi_state\":\"0\"");
        // The card's WiFi is connected first, so this OTA runs with it up.
        PNote.connectDeviceWiFi();
        await("\"wifi_state\":\"2\"");
        PNote.requestDeviceGotoOtaMode();
        await("\"prepareState\":\"1\"");
        byte[] image = image(40000);
        PNote.sendOtaFile(image);
        await("\"progress\":\"29696\"");
        await("\"receiveState\":\"1\"");
        assertArrayEquals(image, host.card.otaImage.toByteArray());
        // The WiFi is then disconnected and must report state 3.
        PNote.disconnectDeviceWiFi();
        await("\"wifi_state\":\"3\"");
    }

    @Test
    public void logLinesReachTheListenerOnlyWhileShown() {
        List<String> lines = new CopyOnWriteArrayList<>();
        PNote.setLogDataListener(lines::add);
        PNote.setShowLog(false);
        PNote.getCBC();
        // With logging off, the line for the getCBC call never reaches the listener.
        assertTrue(lines.isEmpty());
        PNote.setShowLog(true);
        PNote.getCBC();
        assertTrue(lines.contains("调用 getCBC"));
        // PNoteLogger's listener and flag are shared, so both are restored here.
        PNote.setLogDataListener(null);
        PNote.setShowLog(false);
    }

    @Test
    public void aFrameTooShortForItsBranchIsDroppedAndTheNextOneParsed() {
        connect();
        // A BluetoothEvent of type TESTBUF carries these raw bytes through EventBus.
        BluetoothEvent shortFrame = new BluetoothEvent(BluetoothType.TESTBUF);
        // Length 2 claims a body, but the frame ends before byte 8, where response payloads start.
        shortFrame.setBuffer(new byte[]{0x5A, 0, 0, 0, 2, 0, 0, 4});
        EventBus.getDefault().post(shortFrame);
        PNote.getCBC();
        await("\"cbc\":\"87\"");
        // await removed the real answer, so any other cbc event could only have come from the
        // short frame.
        assertTrue(events.stream().noneMatch(e -> e.contains("\"cbc\"")));
    }
}
