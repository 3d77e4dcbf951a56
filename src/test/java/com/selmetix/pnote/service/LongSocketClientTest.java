package com.selmetix.pnote.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selmetix.pnote.bluetooth.Cmd;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LongSocketClientTest {

    private final List<byte[]> received = new CopyOnWriteArrayList<>();
    private final List<String> states = new CopyOnWriteArrayList<>();

    private final LongSocketClient.SocketCallback callback = new LongSocketClient.SocketCallback() {
        @Override
        public void onConnectSuccess() {
            states.add("connected");
        }

        @Override
        public void onReceiveBytes(byte[] data) {
            received.add(data);
        }

        @Override
        public void onSendSuccess(byte[] data) {
        }

        @Override
        public void onError(String errorMsg) {
        }

        @Override
        public void onDisconnect() {
            states.add("disconnected");
        }

        @Override
        public void onProgress(String progress) {
        }
    };

    private void waitFor(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (received.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void reassemblesFramesSplitOrJoinedAcrossReads() throws Exception {
        byte[] first = Cmd.sendOtaFileData(new byte[100]).getData();
        byte[] second = Cmd.getBattery().getData();
        byte[] third = Cmd.getSn().getData();
        try (ServerSocket server = new ServerSocket(0)) {
            LongSocketClient client = LongSocketClient.getInstance();
            client.init("127.0.0.1", server.getLocalPort(), callback);
            client.connect();
            try (Socket card = server.accept()) {
                OutputStream out = card.getOutputStream();
                out.write(0x33);
                out.flush();
                waitFor(1);
                out.write(Arrays.copyOf(first, 40));
                out.flush();
                Thread.sleep(200);
                byte[] rest = new byte[first.length - 40 + second.length + third.length];
                System.arraycopy(first, 40, rest, 0, first.length - 40);
                System.arraycopy(second, 0, rest, first.length - 40, second.length);
                System.arraycopy(third, 0, rest, first.length - 40 + second.length, third.length);
                out.write(rest);
                out.flush();
                waitFor(4);

                client.sendBytes(new byte[]{1, 2, 3});
                byte[] echo = new byte[3];
                assertEquals(3, card.getInputStream().read(echo));
                assertArrayEquals(new byte[]{1, 2, 3}, echo);
            } finally {
                client.disconnect();
            }
        }
        assertTrue(states.contains("connected"));
        assertEquals(4, received.size());
        assertArrayEquals(new byte[]{0x33}, received.get(0));
        assertArrayEquals(first, received.get(1));
        assertArrayEquals(second, received.get(2));
        assertArrayEquals(third, received.get(3));
    }
}
