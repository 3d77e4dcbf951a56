/*
 * Decodes a stream of fixed-size Opus packets to mono 16-bit PCM at sampleRateHz through an
 * Android MediaCodec and passes it to onPcm in chunks. Each public call only posts to a private
 * HandlerThread, so codec, remainder and batch are used by that one thread without locks, in call
 * order. Packets are queued one by one, with output drained after each. Dropping samples brings a
 * faster codec rate down to sampleRateHz. The first error sets failed, reports onError and stops
 * decoding.
 */
package com.sydemex.pnote

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class OpusPcmDecoder(
    private val sampleRateHz: Int,
    private val frameBytes: Int,
    private val batchBytes: Int,
    private val onPcm: (ByteArray) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val thread = HandlerThread("latu-pnote-opus").also { it.start() }
    private val handler = Handler(thread.looper)
    private val info = MediaCodec.BufferInfo()
    private val batch = ByteArrayOutputStream(batchBytes * 2)
    private var codec: MediaCodec? = null
    private var remainder = ByteArray(0)
    /**
     * Ratio of the codec's output rate to sampleRateHz, set by configureOutput; it stays 1 until
     * the codec reports its format.
     */
    private var decimation = 1
    private var failed = false
    private var released = false

    fun feed(bytes: ByteArray) {
        handler.post { decodeChunk(bytes) }
    }

    fun flush() {
        flush {}
    }

    /**
     * onComplete runs on the decoder thread after every earlier feed has been decoded and emitted:
     * full frames still held in remainder are queued, and end of stream drains the codec.
     */
    fun flush(onComplete: () -> Unit) {
        handler.post {
            // Full frames stay in remainder only when queueFrame gave up, so an empty chunk gives
            // them another try.
            if (remainder.size >= frameBytes) decodeChunk(ByteArray(0))
            codec?.takeIf { !failed }?.let { endOfStream(it) }
            emitBatch()
            onComplete()
        }
    }

    fun release() {
        handler.post {
            // This is set inside the posted task, so feeds posted before release still decode and
            // those after it return early; once the thread quits, later posts are not run.
            released = true
            codec?.runCatching { stop() }
            codec?.runCatching { release() }
            codec = null
            batch.reset()
            thread.quitSafely()
        }
    }

    private fun decodeChunk(bytes: ByteArray) {
        if (failed || released) return
        try {
            val decoder = ensureCodec()
            val input = if (remainder.isEmpty()) {
                bytes
            } else {
                remainder + bytes
            }
            var offset = 0
            while (input.size - offset >= frameBytes) {
                // If no input buffer frees up, the rest of input stays in remainder for a later
                // feed or flush.
                if (!queueFrame(decoder, input, offset)) break
                offset += frameBytes
                drain(decoder)
            }
            remainder = input.copyOfRange(offset, input.size)
        } catch (error: Throwable) {
            failed = true
            onError(error.message ?: error.javaClass.simpleName)
        }
    }

    private fun queueFrame(
        decoder: MediaCodec,
        input: ByteArray,
        offset: Int,
    ): Boolean {
        // Waits up to 20 times 10 ms, about 200 ms, draining output between tries, since unread
        // output can keep input buffers from coming back.
        repeat(MAX_INPUT_RETRIES) {
            val index = decoder.dequeueInputBuffer(INPUT_TIMEOUT_US)
            if (index >= 0) {
                val buffer = decoder.getInputBuffer(index) ?: return false
                buffer.clear()
                buffer.put(input, offset, frameBytes)
                decoder.queueInputBuffer(index, 0, frameBytes, 0, 0)
                return true
            }
            drain(decoder)
        }
        return false
    }

    /**
     * Waits for the codec's last output, then flushes the codec so that it takes input again.
     */
    private fun endOfStream(decoder: MediaCodec) {
        try {
            // Returns quietly, without flushing, if no input buffer frees up within 200 ms.
            val index = decoder.dequeueInputBuffer(INPUT_TIMEOUT_US * MAX_INPUT_RETRIES)
            if (index < 0) return
            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            // Cleared because info keeps the flags of the last returned buffer, and an
            // end-of-stream flag left from an earlier flush must not end this one.
            info.flags = 0
            repeat(MAX_INPUT_RETRIES) {
                drain(decoder, INPUT_TIMEOUT_US)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    // MediaCodec takes no input after end of stream until it is flushed, so this
                    // lets the next feed reuse the same codec.
                    decoder.flush()
                    return
                }
            }
        } catch (error: Throwable) {
            failed = true
            onError(error.message ?: error.javaClass.simpleName)
        }
    }

    private fun drain(decoder: MediaCodec, timeoutUs: Long = 0L) {
        while (true) {
            val index = decoder.dequeueOutputBuffer(info, timeoutUs)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    configureOutput(decoder.outputFormat)
                }
                // Any other negative code, such as try-again-later, ends the drain; with the
                // default zero timeout it never waits.
                index < 0 -> return
                else -> {
                    val buffer = decoder.getOutputBuffer(index)
                    if (buffer != null && info.size > 0) {
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        append(buffer)
                    }
                    decoder.releaseOutputBuffer(index, false)
                }
            }
        }
    }

    private fun configureOutput(format: MediaFormat) {
        val actualRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val actualChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // Example: 48000 Hz mono output with sampleRateHz 16000 gives decimation 3, while 24000 Hz
        // fails because 24000 % 16000 is 8000.
        if (
            actualChannels != 1 ||
            actualRate < sampleRateHz ||
            actualRate % sampleRateHz != 0
        ) {
            error("Unsupported Opus decoder output: ${actualRate}Hz x$actualChannels")
        }
        decimation = actualRate / sampleRateHz
    }

    private fun append(buffer: ByteBuffer) {
        if (decimation == 1) {
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            batch.write(bytes)
        } else {
            // Keep only every decimation-th 16-bit sample to reach the requested rate.
            val stride = decimation * 2
            // With decimation 3 the stride is 6 bytes, so bytes 0-1, 6-7, 12-13 and so on are
            // kept; the loop runs only while both bytes of a sample remain.
            var index = buffer.position()
            val end = buffer.limit()
            while (index + 1 < end) {
                batch.write(buffer.get(index).toInt())
                batch.write(buffer.get(index + 1).toInt())
                index += stride
            }
        }
        if (batch.size() >= batchBytes) {
            emitBatch()
        }
    }

    private fun emitBatch() {
        if (batch.size() == 0) return
        val bytes = batch.toByteArray()
        batch.reset()
        onPcm(bytes)
    }

    private fun ensureCodec(): MediaCodec {
        codec?.let { return it }
        // Created on the first decoded chunk as mono at sampleRateHz; csd-1 and csd-2 give the
        // codec delay and seek preroll in nanoseconds, 0 and 80 ms.
        val format = MediaFormat.createAudioFormat(MIME, sampleRateHz, 1)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(opusHead()))
        format.setByteBuffer("csd-1", littleEndianLong(0))
        format.setByteBuffer("csd-2", littleEndianLong(SEEK_PREROLL_NS))
        // Kept before configure and start, so that release() frees it even when they throw.
        return MediaCodec.createDecoderByType(MIME).also {
            codec = it
            it.configure(format, null, null, 0)
            it.start()
        }
    }

    private fun opusHead(): ByteArray {
        // A 19-byte Opus identification header: magic, version 1, one channel, pre-skip 0, input
        // rate, gain 0 and mapping family 0.
        val buffer = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("OpusHead".toByteArray(Charsets.US_ASCII))
        buffer.put(1)
        buffer.put(1)
        buffer.putShort(0)
        buffer.putInt(sampleRateHz)
        buffer.putShort(0)
        buffer.put(0)
        return buffer.array()
    }

    private fun littleEndianLong(value: Long): ByteBuffer {
        // flip sets position 0 and limit 8 so the codec reads all eight bytes.
        return ByteBuffer.allocate(Long.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putLong(value)
            .apply { flip() }
    }

    companion object {
        private const val MIME = "audio/opus"
        private const val INPUT_TIMEOUT_US = 10_000L
        private const val MAX_INPUT_RETRIES = 20
        private const val SEEK_PREROLL_NS = 80_000_000L
    }
}
