/*
 * Runs LongSocketClient against a ServerSocket on the loopback address. The first test writes a
 * lone byte, then a frame split across two writes, then frames joined with two stray bytes between
 * them. It expects each frame whole and each run of stray bytes as a chunk of its own, and it
 * checks sending in the other direction. The second test checks that a peer close is reported and
 * that a stale disconnect report from an earlier receive loop leaves a newer connection up.
 */
package com.selmetix.pnote.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.function.BooleanSupplier;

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

    /** Runs the main looper too when asked, since the client reports there. */
    private static boolean waitFor(BooleanSupplier condition, boolean runMainLooper) throws InterruptedException {
        // Polls every 10 ms for up to 5 seconds, then returns the condition's last value so the
        // caller can assert on it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (runMainLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private void waitFor(int count) throws InterruptedException {
        // Counts the chunks delivered so far, running the main looper so that queued reports
        // arrive.
        waitFor(() -> received.size() >= count, true);
    }

    @Test
    public void reassemblesFramesSplitOrJoinedAcrossReads() throws Exception {
        // A 100-byte OTA body makes a 108-byte frame, longer than the 40 bytes sent first.
        byte[] first = Cmd.sendOtaFileData(new byte[100]).getData();
        byte[] second = Cmd.getBattery().getData();
        byte[] third = Cmd.getSn().getData();
        try (ServerSocket server = new ServerSocket(0)) {
            // getInstance gives the one client; init binds it to this server's port and to this
            // test's callback.
            LongSocketClient client = LongSocketClient.getInstance();
            client.init("127.0.0.1", server.getLocalPort(), callback);
            client.connect();
            try (Socket card = server.accept()) {
                OutputStream out = card.getOutputStream();
                // A single byte that is not the 0x5A header, which the test expects delivered
                // alone.
                out.write(0x33);
                out.flush();
                // Waiting here keeps the lone byte from joining the next write.
                waitFor(1);
                out.write(Arrays.copyOf(first, 40));
                out.flush();
                // The pause lets the client read the 40 partial bytes on their own, so it must
                // hold them until the rest comes.
                Thread.sleep(200);
                // The rest of the first frame, the second, two bytes outside any frame and the third.
                byte[] rest = new byte[first.length - 40 + second.length + 2 + third.length];
                System.arraycopy(first, 40, rest, 0, first.length - 40);
                System.arraycopy(second, 0, rest, first.length - 40, second.length);
                rest[first.length - 40 + second.length] = 0x11;
                rest[first.length - 40 + second.length + 1] = 0x22;
                System.arraycopy(third, 0, rest, first.length - 40 + second.length + 2, third.length);
                out.write(rest);
                out.flush();
                // Five chunks: the lone byte, the three frames and the two stray bytes.
                waitFor(5);

                // Sent bytes reach the peer exactly as given, three in and three out.
                client.sendBytes(new byte[]{1, 2, 3});
                byte[] echo = new byte[3];
                assertEquals(3, card.getInputStream().read(echo));
                assertArrayEquals(new byte[]{1, 2, 3}, echo);
            } finally {
                // Disconnects in finally so that a failed assertion still closes the client before
                // the server socket closes.
                client.disconnect();
            }
        }
        assertTrue(states.contains("connected"));
        assertEquals(5, received.size());
        assertArrayEquals(new byte[]{0x33}, received.get(0));
        assertArrayEquals(first, received.get(1));
        assertArrayEquals(second, received.get(2));
        assertArrayEquals(new byte[]{0x11, 0x22}, received.get(3));
        assertArrayEquals(third, received.get(4));
    }

    @Test
    public void aClosedConnectionIsReportedAndALaterOneOutlivesTheOldReport() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // accept gives up after 5 seconds rather than hanging if the client never connects.
            server.setSoTimeout(5000);
            LongSocketClient client = LongSocketClient.getInstance();
            client.init("127.0.0.1", server.getLocalPort(), callback);
            try {
                client.connect();
                // Accepting and closing at once makes the client see the peer close.
                server.accept().close();
                assertTrue(waitFor(() -> states.contains("disconnected"), true));
                assertFalse(client.isConnected());

                client.connect();
                try (Socket second = server.accept()) {
                    assertTrue(waitFor(client::isConnected, true));
                    // The main looper is not run during this pause, so nothing posted so far has
                    // been handled.
                    Thread.sleep(200);
                    // The old receive loop's DISCONNECTED is still waiting on the main looper when
                    // the new connection is made.
                    client.disconnect();
                    client.connect();
                    try (Socket third = server.accept()) {
                        // Waits without running the looper, so the stale report stays queued.
                        assertTrue(waitFor(client::isConnected, false));
                        // The stale report runs now, and the client must still count itself
                        // connected.
                        shadowOf(Looper.getMainLooper()).idle();
                        assertTrue(client.isConnected());
                    }
                }
            } finally {
                client.disconnect();
            }
        }
    }
}
