/*
 * Keeps one TCP connection to a configured host and port, and delivers received bytes and
 * connection events to one SocketCallback and to any status listeners, mostly by posting them to
 * the Android main thread. connect() opens a fresh socket on a small thread pool while holding
 * connectLock, then starts a receive loop on the same pool. The receive loop splits the stream
 * into frames that begin with 0x5A and carry a little-endian payload length at offsets 4 and 5 of
 * a 6-byte header. Bytes outside frames are delivered as they arrive. Partial frames wait in
 * halfPacketBuffer until they are complete, until the loop's force conditions fire, or until the
 * loop ends. init() must come before connect(), and after destroy() the pool takes no new work.
 */
package com.selmetix.pnote.service;

import android.os.Handler;
import android.os.Looper;

import com.selmetix.pnote.util.PNoteLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide singleton, so every caller shares one socket, one callback, one listener list and
 * one executor.
 */
public class LongSocketClient {
    private static final String TAG = "LongSocketClient";

    // ====================== 配置参数 ======================
    // 连接超时时间（默认5秒）
    private int connectTimeout = 5000;
    // 读取超时时间（默认10分钟）
    private int readTimeout = 10 * 60 * 1000;
    // 重连间隔（默认3秒）
    private int reconnectInterval = 3000;
    // 最大重连次数（默认5次）
    private int maxReconnectCount = 5;
    // 当前重连次数
    private int currentReconnectCount = 0;
    // 消息分隔符（默认换行符）
    private byte[] msgDelimiter = DEFAULT_MSG_DELIMITER;
    // 缓冲区大小（默认10240字节）
    private int bufferSize = DEFAULT_BUFFER_SIZE;
    // 调试日志开关（默认关闭）
    private boolean debugLogEnable = false;
    // 心跳间隔（默认30秒）
    private long heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
    // 心跳数据（默认0x01）
    private byte[] heartbeatData = DEFAULT_HEARTBEAT_DATA;
    // 最大临时缓冲区大小
    private int maxTempBufferSize = DEFAULT_MAX_TEMP_BUFFER_SIZE;

    // ====================== 核心状态字段 ======================
    private String serverIp;
    private int serverPort;
    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private SocketCallback callback;
    /**
     * Connect attempts, their timeout watchers, the receive loop and heartbeat writes all run
     * here. Under standard ThreadPoolExecutor rules, threads beyond the single core thread are
     * only created once the 50-slot queue is full. When the pool is saturated, the oldest queued
     * task is dropped to make room.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            DEFAULT_CORE_THREAD,
            DEFAULT_MAX_THREAD,
            THREAD_KEEP_ALIVE_TIME,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(50),
            r -> new Thread(r, "LongSocketClient-Thread"),
            new ThreadPoolExecutor.DiscardOldestPolicy()
    );
    /**
     * Held for the whole of a connect attempt, so disconnect() waits for an attempt in progress
     * before it resets the flags.
     */
    private final ReentrantLock connectLock = new ReentrantLock();
    /**
     * Guards against a second receive loop. The loop's finally block clears it so that a later
     * connect can start a new one.
     */
    private volatile boolean isReceiving = false;
    /**
     * True from the start of a connect attempt until it succeeds or fails. It also keeps the
     * timeout watcher loop alive.
     */
    private volatile boolean isReconnecting = false;
    private volatile boolean isHeartbeatRunning = false;
    /**
     * Listener, callback and received-data notifications are posted here, so they reach the app on
     * the main thread in the order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance is needed so that removeCallbacks() can cancel every pending heartbeat
     * post.
     */
    private final Runnable heartbeatRunnable = this::sendHeartbeat;
    /**
     * Plain list; notifyStatusChanged iterates a copy, so a listener may remove itself during a
     * notification.
     */
    private final List<ConnectionStatusListener> statusListeners = new ArrayList<>();
    /**
     * Polling period in milliseconds of the watcher that enforces connectTimeout.
     */
    private static final int CONNECT_TIMEOUT_CHECK_INTERVAL = 100;

    // ====================== 固定头+动态长度的标记常量 ======================
    private static final int MIN_PACKET_LENGTH = 6;
    private static final byte PACKET_MARK = 0x5A;
    /**
     * Little-endian length offsets. For example, byte[4]=0x10 and byte[5]=0x01 give a payload of
     * 0x0110 = 272, so the frame totals 278 bytes.
     */
    private static final int LENGTH_FIELD_INDEX_1 = 4;
    private static final int LENGTH_FIELD_INDEX_2 = 5;
    /**
     * A length field of 0 is treated as invalid, and the buffered bytes are discarded.
     */
    private static final int MIN_DYNAMIC_LENGTH = 1;

    // ====================== 半包缓存与整包重组 ======================
    private static final int FORCE_CALLBACK_THRESHOLD = 20480;
    private static final long FORCE_CALLBACK_TIMEOUT = 10000;
    /**
     * Kept in write mode between calls, so position() is the number of buffered bytes.
     */
    private ByteBuffer halfPacketBuffer = ByteBuffer.allocate(FORCE_CALLBACK_THRESHOLD);
    /**
     * True while halfPacketBuffer holds the start of a frame, from its 0x5A marker onward.
     */
    private volatile boolean hasUncompletedPacket = false;

    // ====================== 默认配置常量 ======================
    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;
    private static final int DEFAULT_READ_TIMEOUT = 10 * 60 * 1000;
    private static final int DEFAULT_RECONNECT_INTERVAL = 3000;
    private static final int DEFAULT_MAX_RECONNECT_COUNT = 5;
    private static final byte[] DEFAULT_MSG_DELIMITER = "\n".getBytes(StandardCharsets.UTF_8);
    private static final int DEFAULT_BUFFER_SIZE = 10240;
    private static final int DEFAULT_CORE_THREAD = 1;
    private static final int DEFAULT_MAX_THREAD = 5;
    private static final long THREAD_KEEP_ALIVE_TIME = 60L;
    private static final long DEFAULT_HEARTBEAT_INTERVAL = 30 * 1000;
    private static final byte[] DEFAULT_HEARTBEAT_DATA = new byte[]{0x01};
    private static final int DEFAULT_MAX_TEMP_BUFFER_SIZE = 20480;

    // ====================== 监听接口与枚举 ======================
    public interface ConnectionStatusListener {
        void onStatusChanged(ConnectionStatus status);
    }

    public enum ConnectionStatus {
        CONNECTED, DISCONNECTED, RECONNECTING, FAILED
    }

    // ====================== 单例实现 ======================
    private static class SingletonHolder {
        /**
         * Created on the first getInstance() call; JVM class initialisation makes that creation
         * happen once even under concurrent callers.
         */
        private static final LongSocketClient INSTANCE = new LongSocketClient();
    }

    public static LongSocketClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private LongSocketClient() {
    }

    // ====================== 初始化配置方法 ======================
    public void init(String ip, int port, SocketCallback callback) {
        this.serverIp = ip;
        this.serverPort = port;
        this.callback = callback;
        logD("初始化：IP=" + ip + ", Port=" + port);
    }

    public LongSocketClient setDebugLogEnable(boolean enable) {
        this.debugLogEnable = enable;
        logD("调试日志：" + (enable ? "开启" : "关闭"));
        return this;
    }

    /**
     * A non-positive interval or a null or empty payload falls back to the defaults (30 s, a
     * single 0x01 byte).
     */
    public LongSocketClient setHeartbeatConfig(long interval, byte[] data) {
        this.heartbeatInterval = interval <= 0 ? DEFAULT_HEARTBEAT_INTERVAL : interval;
        this.heartbeatData = (data == null || data.length <= 0) ? DEFAULT_HEARTBEAT_DATA : data;
        logD("心跳配置：间隔=" + heartbeatInterval + "ms，数据=" + java.util.Arrays.toString(heartbeatData));
        return this;
    }

    /**
     * Allocates a new buffer, so any partial frame buffered at that moment is lost. Call this
     * before connecting.
     */
    public LongSocketClient setMaxTempBufferSize(int size) {
        this.maxTempBufferSize = size <= 0 ? DEFAULT_MAX_TEMP_BUFFER_SIZE : size;
        this.halfPacketBuffer = ByteBuffer.allocate(maxTempBufferSize);
        logD("缓冲区最大容量：" + maxTempBufferSize + "字节");
        return this;
    }

    /**
     * The delimiter is written only after heartbeat data; sendBytes and sendMessage write payloads
     * without it.
     */
    public LongSocketClient setMsgDelimiter(byte[] delimiter) {
        this.msgDelimiter = (delimiter == null || delimiter.length <= 0) ? DEFAULT_MSG_DELIMITER : delimiter;
        return this;
    }

    /**
     * Size of each read chunk. The receive loop reads the value once when it starts, so a change
     * applies to the next connection.
     */
    public LongSocketClient setBufferSize(int size) {
        this.bufferSize = size <= 0 ? DEFAULT_BUFFER_SIZE : size;
        return this;
    }

    public LongSocketClient setConnectTimeout(int timeout) {
        this.connectTimeout = timeout <= 0 ? DEFAULT_CONNECT_TIMEOUT : timeout;
        return this;
    }

    /**
     * Set as SO_TIMEOUT on the next socket. A read that blocks longer throws, which ends the
     * receive loop and reports an error and DISCONNECTED.
     */
    public LongSocketClient setReadTimeout(int timeout) {
        this.readTimeout = timeout <= 0 ? DEFAULT_READ_TIMEOUT : timeout;
        return this;
    }

    public LongSocketClient setReconnectInterval(int interval) {
        this.reconnectInterval = interval <= 0 ? DEFAULT_RECONNECT_INTERVAL : interval;
        return this;
    }

    /**
     * Unlike the other setters, this one accepts 0; only negative values fall back to the default.
     */
    public LongSocketClient setMaxReconnectCount(int count) {
        this.maxReconnectCount = count < 0 ? DEFAULT_MAX_RECONNECT_COUNT : count;
        return this;
    }

    // ====================== 监听管理方法 ======================
    public void addConnectionStatusListener(ConnectionStatusListener listener) {
        // Duplicates are detected with equals(), so adding the same listener twice has no effect.
        if (listener != null && !statusListeners.contains(listener)) {
            statusListeners.add(listener);
            logD("添加监听器：" + listener.getClass().getSimpleName());
        }
    }

    public void removeConnectionStatusListener(ConnectionStatusListener listener) {
        if (listener != null) {
            statusListeners.remove(listener);
            logD("移除监听器：" + listener.getClass().getSimpleName());
        }
    }

    public void clearConnectionStatusListeners() {
        statusListeners.clear();
        logD("清空所有监听器");
    }

    /**
     * Listener exceptions are caught, so one failing listener does not stop the others; exceptions
     * from the callback are not caught. RECONNECTING is forwarded to the callback as an onProgress
     * message.
     */
    private void notifyStatusChanged(ConnectionStatus status) {
        logD("状态变化：" + status.name());
        // The socket is captured now, before posting, so the DISCONNECTED branch can tell whether
        // a later connect has already replaced it.
        final Socket reported = socket;
        mainHandler.post(() -> {
            for (ConnectionStatusListener listener : new ArrayList<>(statusListeners)) {
                try {
                    listener.onStatusChanged(status);
                } catch (Exception e) {
                    logE("监听器通知异常：" + e.getMessage());
                }
            }
            if (callback != null) {
                switch (status) {
                    case CONNECTED:
                        callback.onConnectSuccess();
                        break;
                    case DISCONNECTED:
                        // Cleared on the main thread, which makes isConnected() return false from
                        // then on, unless a new connection has replaced the socket meanwhile.
                        if (socket == reported) socket = null;
                        callback.onDisconnect();
                        break;
                    case FAILED:
                        callback.onError("连接失败");
                        break;
                    default:
                        callback.onProgress("状态：" + status.name());
                        break;
                }
            }
        });
    }

    // ====================== 核心连接逻辑 ======================
    public void connect() {
        if (isConnected() || isReconnecting) {
            logD("已连接/重连中，无需操作");
            notifyStatusChanged(ConnectionStatus.CONNECTED);
            return;
        }
        if (serverIp == null || serverPort <= 0) {
            String msg = "配置异常：IP/端口未设置";
            logE(msg);
            callbackError(msg);
            notifyStatusChanged(ConnectionStatus.FAILED);
            return;
        }
        // Throws synchronously on the caller's thread, unlike the address check above, which
        // reports through callbacks.
        if (callback == null) {
            throw new IllegalArgumentException("SocketCallback 未初始化");
        }

        executor.execute(() -> {
            connectLock.lock();
            // Set under the lock. It also keeps the watcher loop below running until the attempt
            // resolves.
            isReconnecting = true;
            notifyStatusChanged(ConnectionStatus.RECONNECTING);

            long startTime = System.currentTimeMillis();
            final Thread currentThread = Thread.currentThread();
            // The watcher polls every 100 ms. Once more than connectTimeout ms have passed since
            // startTime, it interrupts the connecting thread and stops. It also stops as soon as
            // isReconnecting turns false.
            executor.execute(() -> {
                try {
                    while (isReconnecting && !currentThread.isInterrupted()) {
                        Thread.sleep(CONNECT_TIMEOUT_CHECK_INTERVAL);
                        if (System.currentTimeMillis() - startTime > connectTimeout) {
                            logE("连接超时（" + connectTimeout + "ms），中断线程");
                            currentThread.interrupt();
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    logD("超时检测线程中断");
                    Thread.currentThread().interrupt();
                }
            });

            try {
                // Drops any previous socket and streams before a new one is assigned.
                closeResources();
                socket = new Socket();
                // Set before connect so that every read on this socket uses the read timeout.
                socket.setSoTimeout(readTimeout);
                socket.connect(new InetSocketAddress(serverIp, serverPort), connectTimeout);

                // socket.connect returns or throws on its own timeout, so the watcher's interrupt
                // is only seen here; a set flag turns a completed connect into a failure.
                if (currentThread.isInterrupted()) {
                    throw new InterruptedException("连接超时中断");
                }

                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                // Clearing this also lets the watcher loop exit.
                isReconnecting = false;
                currentReconnectCount = 0;

                String successMsg = "连接成功：" + serverIp + ":" + serverPort;
                logD(successMsg);
                notifyStatusChanged(ConnectionStatus.CONNECTED);
                callbackProgress("连接成功");

                // Started only after the streams are assigned, because the loop reads inputStream
                // directly.
                startReceiveThread();
            } catch (InterruptedException e) {
                handleConnectError("连接超时：" + e.getMessage(), ConnectionStatus.FAILED);
            } catch (Exception e) {
                handleConnectError("连接失败：" + e.getMessage(), ConnectionStatus.FAILED);
            } finally {
                connectLock.unlock();
            }
        });
    }

    // ====================== 接收线程 ======================
    private void startReceiveThread() {
        // Skips if a loop is already running or the socket is not usable.
        if (isReceiving || !isConnected()) return;

        isReceiving = true;
        logD("接收线程启动（支持0x5A开头+小端长度字段动态组包）");
        executor.execute(() -> {
            byte[] tempBuffer = new byte[bufferSize];
            int readLen;
            long currentWaitStartTime = System.currentTimeMillis();

            try {
                while (!Thread.currentThread().isInterrupted() && isConnected()) {
                    // Checked before each blocking read. A full buffer is delivered as one chunk,
                    // whether or not it forms a complete frame.
                    if (halfPacketBuffer.position() >= FORCE_CALLBACK_THRESHOLD) {
                        logD("半包缓存超限（" + FORCE_CALLBACK_THRESHOLD + "字节），强制回调");
                        postHalfPacketCallback();
                        currentWaitStartTime = System.currentTimeMillis();
                        continue;
                    }

                    // Only checked between reads, so the elapsed time is measured from the last
                    // time data was processed or flushed.
                    if (hasUncompletedPacket) {
                        long waitTime = System.currentTimeMillis() - currentWaitStartTime;
                        if (waitTime > FORCE_CALLBACK_TIMEOUT) {
                            logD("整包重组超时（" + FORCE_CALLBACK_TIMEOUT + "ms），强制回调已接收数据");
                            postHalfPacketCallback();
                            currentWaitStartTime = System.currentTimeMillis();
                            continue;
                        }
                    }

                    // Blocks until data arrives, the stream ends, or readTimeout expires and
                    // throws.
                    readLen = inputStream.read(tempBuffer);
                    // -1 means the peer closed its side. The socket is closed here and
                    // DISCONNECTED is announced, which clears the socket field on the main thread.
                    if (readLen == -1) {
                        logE("服务端关闭连接，read()返回-1");
                        closeResources();
                        notifyStatusChanged(ConnectionStatus.DISCONNECTED);
                        break;
                    } else if (readLen == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    processPacketReassembly(tempBuffer, readLen);
                    // Any processed chunk restarts the wait for the rest of a frame.
                    currentWaitStartTime = System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                logE("接收线程被中断：" + e.getMessage());
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                String msg = "接收异常：" + e.getMessage();
                logE(msg);
                callbackError(msg);
                notifyStatusChanged(ConnectionStatus.DISCONNECTED);
            } finally {
                if (halfPacketBuffer.position() > 0) {
                    postHalfPacketCallback();
                    logD("接收线程结束，兜底回调剩余半包数据");
                }
                halfPacketBuffer.clear();
                hasUncompletedPacket = false;
                isReceiving = false;
                logD("接收线程结束");
            }
        });
    }

    // ====================== 基于 ByteBuffer 的整包重组逻辑 ======================
    private void processPacketReassembly(byte[] readBuffer, int readLen) {
        int startIndex = 0;
        while (startIndex < readLen) {
            if (!hasUncompletedPacket) {
                int markerIndex = -1;
                for (int i = startIndex; i < readLen; i++) {
                    if (readBuffer[i] == PACKET_MARK) {
                        markerIndex = i;
                        break;
                    }
                }

                if (markerIndex == -1) {
                    byte[] tempBytes = new byte[readLen - startIndex];
                    System.arraycopy(readBuffer, startIndex, tempBytes, 0, tempBytes.length);
                    postReceiveCallback(tempBytes);
                    startIndex = readLen;
                    continue;
                }

                if (markerIndex > startIndex) {
                    byte[] tempBytes = new byte[markerIndex - startIndex];
                    System.arraycopy(readBuffer, startIndex, tempBytes, 0, tempBytes.length);
                    postReceiveCallback(tempBytes);
                    startIndex = markerIndex;
                }

                hasUncompletedPacket = true;
                int appendLen = readLen - startIndex;

                // 缓冲区容量不足时丢弃本次剩余数据
                if (halfPacketBuffer.remaining() < appendLen) {
                    logW("半包缓存容量不足，丢弃部分数据");
                    hasUncompletedPacket = false;
                    startIndex = readLen;
                    continue;
                }

                halfPacketBuffer.put(readBuffer, startIndex, appendLen);
                checkCompletePacketByDynamicLength();
                // The whole remainder is consumed in one put, so the outer loop ends; splitting
                // frames inside the buffer is left to the length check.
                startIndex = readLen;
            } else {
                int appendLen = readLen - startIndex;
                // Inside an open frame, overflow discards both the new bytes and everything
                // already buffered.
                if (halfPacketBuffer.remaining() < appendLen) {
                    logW("半包缓存容量不足，丢弃部分数据");
                    hasUncompletedPacket = false;
                    halfPacketBuffer.clear();
                    startIndex = readLen;
                    continue;
                }

                halfPacketBuffer.put(readBuffer, startIndex, appendLen);
                checkCompletePacketByDynamicLength();
                startIndex = readLen;

                for (int i = startIndex; i < readLen; i++) {
                    if (readBuffer[i] == PACKET_MARK) {
                        logD("检测到下一个0x5A标识，先回调当前半包");
                        postHalfPacketCallback();
                        hasUncompletedPacket = false;
                        break;
                    }
                }
            }
        }
    }

    // ====================== 基于 ByteBuffer 的动态长度校验逻辑 ======================
    private void checkCompletePacketByDynamicLength() {
        if (!hasUncompletedPacket) return;

        // 切换到读模式获取实际可读数据
        halfPacketBuffer.flip();
        int actualAvailableLength = halfPacketBuffer.remaining();
        if (actualAvailableLength < MIN_PACKET_LENGTH) {
            logD("实际可读字节数（" + actualAvailableLength + "）不足最小包长度（" + MIN_PACKET_LENGTH + "），继续缓存");
            // 切回写模式继续追加数据
            halfPacketBuffer.compact();
            return;
        }

        // 从 ByteBuffer 中提取实际可读数据到字节数组
        byte[] availableBytes = new byte[actualAvailableLength];
        halfPacketBuffer.get(availableBytes);
        // Puts the position back to the frame start, keeping the limit at the data end. A
        // following compact() then keeps all bytes, and get() reads the frame from its first byte.
        halfPacketBuffer.rewind();

        // 校验首字节是否为 0x5A
        if (availableBytes[0] != PACKET_MARK) {
            logW("缓存首字节非0x5A，丢弃异常数据");
            halfPacketBuffer.clear();
            hasUncompletedPacket = false;
            return;
        }

        // 小端模式动态长度解析（byte[4] 为低字节，byte[5] 为高字节）
        int lowLenByte = availableBytes[LENGTH_FIELD_INDEX_1] & 0xFF;
        int highLenByte = availableBytes[LENGTH_FIELD_INDEX_2] & 0xFF;
        int payloadLen = (highLenByte << 8) | lowLenByte;

        if (payloadLen < MIN_DYNAMIC_LENGTH) {
            logW("动态长度无效（" + payloadLen + " < " + MIN_DYNAMIC_LENGTH + "），丢弃当前半包");
            halfPacketBuffer.clear();
            hasUncompletedPacket = false;
            return;
        }

        // Header plus payload. For example, a payload length of 3 needs 9 bytes; with 14 buffered
        // bytes, 9 are delivered and 5 are left over.
        int targetPacketLen = MIN_PACKET_LENGTH + payloadLen;
        if (actualAvailableLength < targetPacketLen) {
            logD("实际可读字节数（" + actualAvailableLength + "）不足完整包总长度（" + targetPacketLen + "），继续缓存");
            // 切回写模式继续追加数据
            halfPacketBuffer.compact();
            return;
        }

        // 提取完整包数据并回调
        logD("实际可读字节数（" + actualAvailableLength + "）≥ 完整包总长度（" + targetPacketLen + "），回调完整包");
        byte[] completePacketBytes = new byte[targetPacketLen];
        halfPacketBuffer.get(completePacketBytes);
        postReceiveCallback(completePacketBytes);

        // 提取剩余数据并重置缓冲区
        int remainingLen = halfPacketBuffer.remaining();
        byte[] remainingBytes = new byte[remainingLen];
        if (remainingLen > 0) {
            halfPacketBuffer.get(remainingBytes);
        }
        halfPacketBuffer.clear();

        // Leftover bytes that start another frame are parsed here; otherwise they go back through
        // processPacketReassembly, which delivers the bytes before the next 0x5A as-is. The
        // method recurses once per back-to-back frame in the buffer.
        if (remainingLen > 0) {
            if (remainingBytes[0] == PACKET_MARK) {
                halfPacketBuffer.put(remainingBytes);
                hasUncompletedPacket = true;
                checkCompletePacketByDynamicLength();
            } else {
                logW("剩余数据非0x5A开头，直接回调");
                hasUncompletedPacket = false;
                processPacketReassembly(remainingBytes, remainingLen);
            }
        } else {
            hasUncompletedPacket = false;
        }
    }

    // ====================== 兜底回调半包数据 ======================
    private void postHalfPacketCallback() {
        if (halfPacketBuffer.position() == 0) return;
        halfPacketBuffer.flip();
        byte[] halfBytes = new byte[halfPacketBuffer.remaining()];
        halfPacketBuffer.get(halfBytes);
        postReceiveCallback(halfBytes);

        // 重置缓冲区状态
        halfPacketBuffer.clear();
        hasUncompletedPacket = false;
    }

    private void postReceiveCallback(byte[] data) {
        // Empty chunks are not delivered. The callback is read when the post runs, so nothing is
        // delivered once destroy() has cleared it.
        if (data == null || data.length == 0) return;
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onReceiveBytes(data);
            }
        });
    }

    // ====================== 心跳 ======================
    private void startHeartbeat() {
        // Sends one heartbeat right away and schedules the runnable on the main handler.
        if (isHeartbeatRunning || !isConnected()) return;
        isHeartbeatRunning = true;
        logD("启动心跳：间隔=" + heartbeatInterval + "ms");
        sendHeartbeat();
        mainHandler.postDelayed(heartbeatRunnable, heartbeatInterval);
    }

    /**
     * removeCallbacks cancels every pending post of the shared runnable.
     */
    private void stopHeartbeat() {
        if (!isHeartbeatRunning) return;
        isHeartbeatRunning = false;
        mainHandler.removeCallbacks(heartbeatRunnable);
        logD("停止心跳");
    }

    /**
     * Runs on the main thread when scheduled, while the write itself runs on the pool, so the main
     * thread never blocks on the socket. Each run stops the cycle if the connection is gone or the
     * flag was cleared; otherwise it reschedules itself. With the defaults, each heartbeat writes
     * the bytes 0x01 0x0A.
     */
    private void sendHeartbeat() {
        if (!isConnected() || !isHeartbeatRunning) {
            stopHeartbeat();
            return;
        }
        logD("发送心跳：" + java.util.Arrays.toString(heartbeatData));
        executor.execute(() -> {
            try {
                outputStream.write(heartbeatData);
                outputStream.write(msgDelimiter);
                outputStream.flush();
                logD("心跳发送成功");
            } catch (Exception e) {
                String msg = "心跳发送失败：" + e.getMessage();
                logE(msg);
                // A failed write reports DISCONNECTED but does not close the streams itself.
                notifyStatusChanged(ConnectionStatus.DISCONNECTED);
            }
        });
        mainHandler.postDelayed(heartbeatRunnable, heartbeatInterval);
    }

    // ====================== 发送消息 ======================
    public void sendMessage(String msg) {
        if (msg == null || msg.isEmpty()) {
            callbackError("发送消息为空");
            return;
        }
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        sendBytes(data);
    }

    /**
     * Writes synchronously on the calling thread. On success, onSendSuccess and onProgress also
     * run directly on that thread, not through the main handler.
     */
    public void sendBytes(byte[] data) {
        if (data == null || data.length == 0) {
            callbackError("发送数据为空");
            return;
        }
        if (!isConnected()) {
            callbackError("连接未建立，无法发送");
            return;
        }

        try {
            outputStream.write(data);
            outputStream.flush();

            String sendSuccessMsg = "发送数据成功：长度=" + data.length;
            logD(sendSuccessMsg);

            if (callback != null) {
                callback.onSendSuccess(data);
                callback.onProgress("发送成功：长度=" + data.length);
            }
        } catch (Exception e) {
            String msg = "发送失败：" + e.getMessage();
            logE(msg);
            // DISCONNECTED is posted before the error, so listeners hear about the state change
            // first, and the main thread clears the socket field.
            notifyStatusChanged(ConnectionStatus.DISCONNECTED);
            callbackError(msg);
        }
    }

    // ====================== 断开连接与销毁 ======================
    public void disconnect() {
        // 重置状态标记
        connectLock.lock();
        try {
            isReconnecting = false;
            isHeartbeatRunning = false;
            currentReconnectCount = 0;
        } finally {
            connectLock.unlock();
        }

        stopHeartbeat();
        closeResources();
        isReceiving = false;
        logD("主动断开连接");
        callbackProgress("连接已断开");
    }

    /**
     * shutdownNow interrupts the running pool tasks, and the wait lasts at most one second. All
     * pending main-thread posts are removed, so queued callbacks and received data are dropped.
     * The singleton remains, but its pool no longer runs tasks.
     */
    public void destroy() {
        disconnect();
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        mainHandler.removeCallbacksAndMessages(null);
        callback = null;
        clearConnectionStatusListeners();
        logD("客户端已销毁");
    }

    // ====================== 重连逻辑 ======================
    private void autoReconnect() {
    }

    // ====================== 资源清理 ======================
    private void closeResources() {
        try {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
            if (socket != null && !socket.isClosed()) socket.close();
        } catch (IOException e) {
            logE("关闭资源异常：" + e.getMessage());
        }
        inputStream = null;
        outputStream = null;
        socket = null;
    }

    /**
     * Clearing isReconnecting lets later connect() calls start a new attempt and ends the watcher
     * loop.
     */
    private void handleConnectError(String errorMsg, ConnectionStatus status) {
        isReconnecting = false;
        logE(errorMsg);
        callbackError(errorMsg);
        notifyStatusChanged(status);
    }

    // ====================== 工具方法 ======================
    public boolean isConnected() {
        return socket != null && !socket.isClosed() && socket.isConnected() &&
                !socket.isInputShutdown() && !socket.isOutputShutdown();
    }

    public boolean isHeartbeatRunning() {
        return isHeartbeatRunning;
    }

    /**
     * Posted to the main thread; dropped if the callback has been cleared by the time the post
     * runs.
     */
    private void callbackError(String msg) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onError(msg);
            }
        });
    }

    private void callbackProgress(String msg) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onProgress(msg);
            }
        });
    }

    /**
     * Debug and warning messages are both written through PNoteLogger.i.
     */
    private void logD(String msg) {
        PNoteLogger.i(msg);
    }

    private void logE(String msg) {
        PNoteLogger.e(msg);
    }

    private void logW(String msg) {
        PNoteLogger.i(msg);
    }

    // ====================== SocketCallback 接口 ======================
    public interface SocketCallback {
        void onConnectSuccess();

        void onReceiveBytes(byte[] data);

        void onSendSuccess(byte[] data);

        void onError(String errorMsg);

        void onDisconnect();

        void onProgress(String progress);
    }
}
