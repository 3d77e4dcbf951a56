// Stand-in for the recording card, a BLE + WiFi device: it plays the card over Robolectric's own
// Bluetooth shadows and a TCP server on this machine, so that the SDK's real code runs unchanged.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import com.selmetix.pnote.bluetooth.Cmd;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Advertises service 0xAE20, accepts the GATT connection, reads each command frame the app
 * writes and answers with the frame the SDK parses; streams live Opus audio, sends its recordings,
 * takes OTA images over BLE or its WiFi port. Its state comes from card.properties, overridden by
 * system properties named card.KEY.
 */
public class StandInCard {
    static final UUID SERVICE = uuid(0xAE20);
    static final UUID WRITE = uuid(0xAE21);
    static final UUID REPLY = uuid(0xAE22);
    static final UUID AUDIO = uuid(0xAE23);
    static final UUID OTA = uuid(0xAE24);
    static final UUID CCCD = uuid(0x2902);

    static final int SAMPLE_RATE = 16000;
    static final int PACKET_SAMPLES = 320;
    static final int PACKET_BYTES = 40;
    static final int CHUNK_BYTES = 200;

    public final String mac;
    public final String name;
    final int productType;
    final int battery;
    final String serialNumber;
    final String version;
    final String versionCode;
    final int freeSpace;
    final int totalSpace;
    final String wifiName;
    final int wifiPort;
    final String sound;
    volatile int gain;
    volatile int lowPower;

    /** What the card holds and what it has been told. */
    public final List<Recording> recordings = new CopyOnWriteArrayList<>();
    public volatile byte[] clock;
    public volatile int appState = -1;
    public final ByteArrayOutputStream otaImage = new ByteArrayOutputStream();
    /** 0 stopped, 1 recording, 2 paused. */
    public volatile int recordState;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timers = Executors.newScheduledThreadPool(2);
    private int index;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private ServerSocket wifi;
    private final List<Socket> wifiClients = new CopyOnWriteArrayList<>();
    private Recording current;
    private OpusEncoder encoder;
    private long heardSamples;
    private ScheduledFuture<?> live;
    private volatile boolean stopTransfer;

    public static class Recording {
        public final String name;
        public final int time;
        public final ByteArrayOutputStream content = new ByteArrayOutputStream();

        Recording(String name, int time) {
            this.name = name;
            this.time = time;
        }
    }

    public StandInCard(Properties settings) {
        mac = settings.getProperty("mac");
        name = settings.getProperty("name");
        productType = Integer.parseInt(settings.getProperty("productType"));
        battery = Integer.parseInt(settings.getProperty("battery"));
        serialNumber = settings.getProperty("sn");
        version = settings.getProperty("version");
        versionCode = settings.getProperty("versionCode");
        freeSpace = Integer.parseInt(settings.getProperty("freeSpace"));
        totalSpace = Integer.parseInt(settings.getProperty("totalSpace"));
        gain = Integer.parseInt(settings.getProperty("gain"));
        lowPower = Integer.parseInt(settings.getProperty("lowPower"));
        wifiName = settings.getProperty("wifiName");
        wifiPort = Integer.parseInt(settings.getProperty("wifiPort"));
        sound = settings.getProperty("sound");
        // name:time:seconds, separated by commas; the content is the sound heard for that long.
        for (String entry : settings.getProperty("recordings", "").split(",")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            String[] parts = entry.trim().split(":");
            Recording recording = new Recording(parts[0], Integer.parseInt(parts[1]));
            startEncoder();
            for (int i = 0; i < Integer.parseInt(parts[2]) * SAMPLE_RATE / PACKET_SAMPLES; i++) {
                recording.content.write(nextPacket(), 0, PACKET_BYTES);
            }
            recordings.add(recording);
        }
    }

    /** card.properties beside this class, with system properties card.KEY on top. */
    public static Properties settings() {
        Properties settings = new Properties();
        try (InputStream in = StandInCard.class.getResourceAsStream("/card.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("card.")) {
                settings.setProperty(key.substring(5), System.getProperty(key));
            }
        }
        return settings;
    }

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    // ------------------------------------------------------------------ BLE

    /** Makes the card reachable: accepts GATT connections and advertises to scans now and later. */
    public void attach(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            BluetoothGattService service = service();
            shadowOf(newGatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(newGatt).allowCharacteristicNotification(characteristic);
            }
            synchronized (this) {
                gatt = newGatt;
                app = shadowOf(newGatt).getGattCallback();
            }
            shadowOf(newGatt).setGattCallback(new Relay(app));
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            timers.schedule(() -> shadowOf(newGatt).notifyConnection(mac), 50, TimeUnit.MILLISECONDS);
        });

        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer advert = ByteBuffer.allocate(14 + nameBytes.length);
        advert.put(new byte[]{2, 1, 6, 3, 3, 0x20, (byte) 0xAE, 4, (byte) 0xFF, (byte) (productType ^ 0x35), 0, 1});
        advert.put((byte) (nameBytes.length + 1)).put((byte) 9).put(nameBytes);
        // The RSSI is fixed at -50 and the timestamp is taken once. A real advertiser's RSSI and
        // timestamp change with each advertisement.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert.array()), -50,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, write, permissions));
        for (UUID id : new UUID[]{REPLY, AUDIO, OTA}) {
            BluetoothGattCharacteristic characteristic =
                    new BluetoothGattCharacteristic(id, id == OTA ? write | notify : notify, permissions);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, permissions));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** Hands every GATT event on to the app's callback; shows the card each write. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        Relay(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linkLost();
            }
            target.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            target.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            target.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            UUID id = c.getUuid();
            worker.execute(() -> received(id, value));
            target.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            target.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            target.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            target.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            target.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            target.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            target.onPhyRead(g, txPhy, rxPhy, status);
        }
    }

    /** Sends one notification on the given characteristic, as a fresh characteristic of its UUID. */
    private void notifyApp(UUID id, byte[] value) {
        BluetoothGatt target;
        BluetoothGattCallback callback;
        synchronized (this) {
            target = gatt;
            callback = app;
        }
        if (target == null) {
            return;
        }
        // Android hands onCharacteristicChanged the characteristic object from the service the app
        // discovered. Here each notification gets a new object with no descriptors, so only its
        // UUID and value match.
        BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(value);
        callback.onCharacteristicChanged(target, characteristic);
    }

    private synchronized void linkLost() {
        gatt = null;
        app = null;
        stopLive();
        stopTransfer = true;
    }

    /** The record button: starts a recording when idle, stops it otherwise. */
    public void press() {
        worker.execute(() -> reply(3, recordState == 0 ? 1 : 3, new byte[0]));
    }

    // ------------------------------------------------------------------ frames

    private void reply(int type, int sub, byte[] payload) {
        notifyApp(type == 4 ? OTA : REPLY, frame(type, sub, payload));
    }

    /** 0x5A, index, CRC-16/XMODEM of length and body, body length, then type, number, payload. */
    byte[] frame(int type, int sub, byte[] payload) {
        byte[] body = new byte[payload.length + 2];
        body[0] = (byte) type;
        body[1] = (byte) sub;
        System.arraycopy(payload, 0, body, 2, payload.length);
        byte[] crcInput = new byte[body.length + 2];
        crcInput[0] = (byte) body.length;
        crcInput[1] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, crcInput, 2, body.length);
        int crc = Cmd.CRC16_XMODEM(crcInput);
        ByteBuffer frame = ByteBuffer.allocate(body.length + 6).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 0x5A).put((byte) index++).putShort((short) crc).putShort((short) body.length).put(body);
        return frame.array();
    }

    /** The body of a well-formed frame, or null. */
    static byte[] body(byte[] bytes) {
        if (bytes.length < 8 || bytes[0] != 0x5A) {
            return null;
        }
        int length = (bytes[4] & 0xFF) | (bytes[5] & 0xFF) << 8;
        if (length + 6 != bytes.length) {
            return null;
        }
        int crc = Cmd.CRC16_XMODEM(Arrays.copyOfRange(bytes, 4, bytes.length));
        if ((bytes[2] & 0xFF) != (crc & 0xFF) || (bytes[3] & 0xFF) != crc >> 8) {
            return null;
        }
        return Arrays.copyOfRange(bytes, 6, bytes.length);
    }

    private void received(UUID id, byte[] bytes) {
        byte[] body = body(bytes);
        if (body == null) {
            // Anything but a frame on the OTA characteristic is image data.
            if (OTA.equals(id)) {
                otaImage.write(bytes, 0, bytes.length);
            }
            return;
        }
        try {
            handle(body[0], body[1], body);
        } catch (IOException | OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(int type, int sub, byte[] body) throws IOException, OpusException {
        switch (type << 8 | sub) {
            case 0x0000:
                clock = Arrays.copyOfRange(body, 2, body.length);
                break;
            case 0x0001:
                reply(0, 2, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(freeSpace).putInt(totalSpace).array());
                break;
            case 0x0003:
                reply(0, 4, new byte[]{(byte) battery});
                break;
            case 0x000A:
                reply(0, 11, version.getBytes(StandardCharsets.UTF_8));
                break;
            case 0x000C:
                reply(0, 13, serialNumber.getBytes(StandardCharsets.UTF_8));
                break;
            case 0x0012:
                appState = body[2];
                break;
            case 0x0013:
                openWiFi();
                reply(0, 20, concat(new byte[]{0}, wifiName.getBytes(StandardCharsets.UTF_8)));
                break;
            case 0x0015:
                closeWiFi();
                reply(0, 22, new byte[0]);
                break;
            case 0x0018:
                reply(0, 23, new byte[]{(byte) (wifi != null ? 1 : 0)});
                break;
            case 0x0019:
                reply(0, 26, new byte[]{(byte) lowPower});
                break;
            case 0x001B:
                lowPower = body[2];
                reply(0, 28, new byte[]{(byte) lowPower});
                break;
            case 0x0100:
                startRecording();
                reply(1, 0, current.name.getBytes(StandardCharsets.UTF_8));
                break;
            case 0x0102:
            case 0x0304:
                stopRecording();
                break;
            case 0x0103:
                pauseRecording(body[2] == 1);
                break;
            case 0x0302:
                startRecording();
                break;
            case 0x0306:
                pauseRecording(true);
                break;
            case 0x0308:
                pauseRecording(false);
                break;
            case 0x0200:
                reply(2, 1, fileList());
                break;
            case 0x0202:
                transfer(text(body, 6), littleEndian(body, 2), Integer.MAX_VALUE);
                break;
            case 0x020C:
                transfer(text(body, 10), littleEndian(body, 2), littleEndian(body, 6));
                break;
            case 0x0207:
                stopTransfer = true;
                break;
            case 0x0208:
                String doomed = text(body, 6);
                reply(2, 10, new byte[]{(byte) (recordings.removeIf(r -> r.name.equals(doomed)) ? 1 : 0)});
                break;
            case 0x0209:
                recordings.clear();
                reply(2, 13, new byte[]{1});
                break;
            case 0x0313:
                reply(3, 20, new byte[]{(byte) recordState});
                break;
            case 0x0315:
                int bytes = current == null ? 0 : current.content.size();
                int seconds = bytes / PACKET_BYTES * PACKET_SAMPLES / SAMPLE_RATE;
                reply(3, 22, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort((short) seconds).putInt(bytes).array());
                break;
            case 0x0317:
                reply(3, 24, (current == null ? "" : current.name).getBytes(StandardCharsets.UTF_8));
                break;
            case 0x0319:
                reply(3, 26, new byte[]{(byte) gain});
                break;
            case 0x031B:
                gain = body[2];
                reply(3, 28, new byte[]{1});
                break;
            case 0x0400:
                reply(4, 1, versionCode.getBytes(StandardCharsets.UTF_8));
                break;
            case 0x0402:
                otaImage.reset();
                reply(4, 3, new byte[]{1});
                break;
            case 0x0405:
                reply(4, 6, new byte[]{(byte) (littleEndian(body, 2) == otaImage.size() ? 1 : 0)});
                break;
            default:
                break;
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static String text(byte[] body, int from) {
        return new String(body, from, body.length - from, StandardCharsets.UTF_8).trim();
    }

    private static int littleEndian(byte[] body, int at) {
        return ByteBuffer.wrap(body, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Count, then time, size and a 20-byte name slot, big-endian: a longer name is cut to the slot
     * (the SDK puts "opus" back), a shorter one padded with zeros.
     */
    private byte[] fileList() {
        List<Recording> list = new ArrayList<>(recordings);
        ByteBuffer buffer = ByteBuffer.allocate(4 + list.size() * 28);
        buffer.putInt(list.size());
        for (Recording recording : list) {
            byte[] slot = Arrays.copyOf(recording.name.getBytes(StandardCharsets.UTF_8), 20);
            buffer.putInt(recording.time).putInt(recording.content.size()).put(slot);
        }
        return buffer.array();
    }

    // ------------------------------------------------------------------ audio

    private void startEncoder() {
        try {
            encoder = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
        encoder.setUseVBR(false);
        encoder.setBitrate(PACKET_BYTES * 8 * SAMPLE_RATE / PACKET_SAMPLES);
    }

    /** The next 20 ms of what the card hears, as one Opus packet. */
    private byte[] nextPacket() {
        short[] pcm = heard(heardSamples, PACKET_SAMPLES);
        heardSamples += PACKET_SAMPLES;
        byte[] packet = new byte[PACKET_BYTES];
        try {
            int length = encoder.encode(pcm, 0, PACKET_SAMPLES, packet, 0, PACKET_BYTES);
            return Arrays.copyOf(packet, length);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    private short[] pcmFile;

    /**
     * The sound: "tone:HZ" for a sine, or the path of a 16 kHz mono 16-bit WAV file, looped.
     */
    short[] heard(long from, int count) {
        short[] out = new short[count];
        if (sound.startsWith("tone:")) {
            double hz = Double.parseDouble(sound.substring(5));
            for (int i = 0; i < count; i++) {
                out[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (from + i) / SAMPLE_RATE));
            }
            return out;
        }
        if (pcmFile == null) {
            try {
                byte[] wav = Files.readAllBytes(Paths.get(sound));
                ByteBuffer data = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
                pcmFile = new short[data.remaining() / 2];
                data.asShortBuffer().get(pcmFile);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = 0; i < count; i++) {
            out[i] = pcmFile[(int) ((from + i) % pcmFile.length)];
        }
        return out;
    }

    private void startRecording() {
        if (recordState != 0) {
            return;
        }
        current = new Recording(new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".opus",
                (int) (System.currentTimeMillis() / 1000));
        startEncoder();
        recordState = 1;
        live = timers.scheduleAtFixedRate(() -> worker.execute(this::livePacket), 20, 20, TimeUnit.MILLISECONDS);
    }

    private void livePacket() {
        if (recordState != 1 || current == null) {
            return;
        }
        byte[] packet = nextPacket();
        current.content.write(packet, 0, packet.length);
        notifyApp(AUDIO, frame(1, 1, packet));
    }

    private void pauseRecording(boolean pause) {
        if (recordState != 0) {
            recordState = pause ? 2 : 1;
        }
    }

    private void stopRecording() {
        stopLive();
        if (current != null) {
            recordings.add(current);
            current = null;
        }
        recordState = 0;
    }

    private void stopLive() {
        if (live != null) {
            live.cancel(false);
            live = null;
        }
    }

    /** Name, then the bytes from 'from' up to 'to' in chunks, then the end state (1 done, 2 stopped, 0 no such file). */
    private void transfer(String fileName, int from, int to) {
        Recording recording = null;
        for (Recording candidate : recordings) {
            if (candidate.name.equals(fileName)) {
                recording = candidate;
            }
        }
        if (recording == null) {
            reply(2, 5, new byte[]{0});
            return;
        }
        byte[] content = recording.content.toByteArray();
        int end = Math.min(to, content.length);
        stopTransfer = false;
        timers.execute(() -> {
            reply(2, 3, fileName.getBytes(StandardCharsets.UTF_8));
            for (int at = Math.max(0, from); at < end; at += CHUNK_BYTES) {
                if (stopTransfer) {
                    reply(2, 5, new byte[]{2});
                    return;
                }
                reply(2, 4, Arrays.copyOfRange(content, at, Math.min(end, at + CHUNK_BYTES)));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            reply(2, 5, new byte[]{1});
        });
    }

    // ------------------------------------------------------------------ WiFi

    private void openWiFi() throws IOException {
        if (wifi != null) {
            return;
        }
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), wifiPort));
        wifi = server;
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    wifiClients.add(client);
                    Thread reader = new Thread(() -> readWiFi(client), "card-wifi-reader");
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException closed) {
                // The card closed its WiFi.
            }
        }, "card-wifi");
        accept.setDaemon(true);
        accept.start();
    }

    /** What the app sends to the card's port is taken as it would be on the OTA characteristic. */
    private void readWiFi(Socket client) {
        byte[] buffer = new byte[4096];
        try (InputStream in = client.getInputStream()) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                byte[] bytes = Arrays.copyOf(buffer, read);
                worker.execute(() -> received(OTA, bytes));
            }
        } catch (IOException closed) {
            // The socket was closed.
        }
    }

    private void closeWiFi() throws IOException {
        if (wifi != null) {
            wifi.close();
            wifi = null;
        }
        for (Socket client : wifiClients) {
            client.close();
        }
        wifiClients.clear();
    }

    /** Turns the card off. */
    public void shutdown() {
        worker.execute(() -> {
            try {
                closeWiFi();
            } catch (IOException e) {
                // Already closed.
            }
        });
        worker.shutdown();
        timers.shutdownNow();
        try {
            worker.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
