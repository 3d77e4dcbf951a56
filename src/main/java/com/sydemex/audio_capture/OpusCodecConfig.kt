package com.sydemex.audio_capture

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * Reads the Opus pre-skip out of a codec-specific-data buffer: either a bare `OpusHead` or a
 * sequence of marker-tagged blocks carrying an `OpusHead` or the encoder delay in nanoseconds.
 */
object OpusCodecConfig {
    private val OPUS_HEAD = "OpusHead".toByteArray(Charsets.US_ASCII)
    private val HEADER_MARKER = "AOPUSHDR".toByteArray(Charsets.US_ASCII)
    private val DELAY_MARKER = "AOPUSDLY".toByteArray(Charsets.US_ASCII)

    /**
     * @return the number of 48 kHz samples a decoder must discard.
     */
    fun preSkip48k(csd: ByteArray): Int? {
        // A bare `OpusHead`.
        if (csd.startsWith(OPUS_HEAD, 0)) return preSkipOfHead(csd, 0)

        var pos = 0
        var delay: Int? = null
        // Each block is an 8-byte marker, an 8-byte little-endian length, then the payload.
        while (pos + 16 <= csd.size) {
            val length = ByteBuffer.wrap(csd, pos + 8, 8)
                .order(ByteOrder.LITTLE_ENDIAN).getLong()
            val payload = pos + 16
            // A negative or overrunning length ends the scan, returning any delay found so far.
            if (length < 0 || payload + length > csd.size) break

            when {
                // A header block wins at once, even over a delay block seen earlier.
                csd.startsWith(HEADER_MARKER, pos) -> return preSkipOfHead(csd, payload)
                // Delay blocks under 8 bytes are skipped, and a later delay replaces an earlier
                // one.
                csd.startsWith(DELAY_MARKER, pos) && length >= 8 ->
                    delay = fromDelayNs(
                        ByteBuffer.wrap(csd, payload, 8).order(ByteOrder.LITTLE_ENDIAN).getLong()
                    )
            }

            // The fit check above bounds length by csd.size, so toInt cannot overflow.
            pos = payload + length.toInt()
        }
        return delay
    }

    /** Converts a delay in nanoseconds to 48 kHz samples. */
    fun fromDelayNs(nanoseconds: Long): Int =
        (nanoseconds * 48000L / 1_000_000_000L).toInt()

    /** An offset may lie anywhere, so every read stays inside the buffer. */
    private fun preSkipOfHead(bytes: ByteArray, at: Int): Int? {
        // Pre-skip sits at offset 10, after the magic, version and channel count, and ends at byte
        // 12.
        if (at + 12 > bytes.size || !bytes.startsWith(OPUS_HEAD, at)) return null
        // Read as unsigned 16 bits.
        return ByteBuffer.wrap(bytes, at + 10, 2).order(ByteOrder.LITTLE_ENDIAN)
            .getShort().toInt() and 0xFFFF
    }

    /**
     * The bounds test runs first, so a short buffer yields false instead of throwing.
     */
    private fun ByteArray.startsWith(prefix: ByteArray, at: Int): Boolean =
        at + prefix.size <= size && prefix.indices.all { this[at + it] == prefix[it] }
}
