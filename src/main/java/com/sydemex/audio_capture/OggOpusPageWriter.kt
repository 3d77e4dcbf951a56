package com.sydemex.audio_capture

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import kotlin.random.Random
import kotlin.text.Charsets

/**
 * Frames Opus packets into an Ogg [RFC 3533] container [RFC 7845].
 *
 * Audio lands on disk page by page, and the header pages are synced as soon as they are written.
 *
 * The granule position — the only way an Ogg file knows how long it is — is always expressed in the
 * 48 kHz timebase of RFC 7845, whatever rate we captured at.
 *
 * Not thread-safe. Drive it from one thread.
 *
 * @param file               The output. Overwritten. Parent directories are created.
 * @param preSkip            Encoder delay to declare in `OpusHead`, at 48 kHz.
 * @param inputSampleRateHz  The capture rate. Recorded for the metadata only.
 * @param packetsPerPage     Audio packets to accumulate before flushing to disk.
 * @param serial             The Ogg stream serial number. Random by default.
 */
class OggOpusPageWriter @Throws(IOException::class) constructor(
    val file: File,
    private val preSkip: Int,
    inputSampleRateHz: Int,
    private val packetsPerPage: Int = 50,
    private val serial: Int = Random.nextInt(1, Int.MAX_VALUE),
) {
    /**
     * The "rw" mode creates the file if needed but keeps any old contents; the init block
     * truncates it.
     */
    private val output = run {
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw")
    }

    /**
     * Page sequence number. The OpusHead page is 0 and OpusTags is 1. It is bumped per written
     * page, but not when finish patches a page in place.
     */
    private var sequence = 0

    /** Granule position so far, in 48 kHz samples. */
    var granule: Long = 0
        private set

    /**
     * Audio packets queued for the next page, with the number of lacing values they need in
     * pendingSegments.
     */
    private val pending = mutableListOf<ByteArray>()
    private var pendingSegments = 0
    /**
     * Stays -1 until the first audio page is flushed; finish only seeks here when lastPage is
     * non-null.
     */
    private var lastPageOffset = -1L

    /** The most recently written page, kept verbatim: `finish` re-flags it instead of duplicating it. */
    private var lastPage: ByteArray? = null

    private var finished = false

    init {
        // Without this, a shorter new stream would leave stale bytes of an older file behind it.
        output.setLength(0)
        // RFC 7845 requires OpusHead alone on the BOS page, followed by OpusTags on its own page.
        writePage(listOf(opusHead(preSkip, inputSampleRateHz)), headerType = BOS, granulePosition = 0)
        writePage(listOf(opusTags()), headerType = 0, granulePosition = 0)
        // Without the headers the file cannot be decoded, so they go to disk right away.
        output.fd.sync()
    }

    /**
     * Appends one audio packet.
     *
     * [granule] advances by the duration of each packet, in 48 kHz samples.
     *
     * @throws IllegalStateException    after [finish].
     * @throws IllegalArgumentException if the packet is not a valid Opus packet.
     */
    @Throws(IOException::class)
    fun add(packet: ByteArray) {
        check(!finished) { "The Ogg file has already been finalized." }

        val samples = opusPacketSamples48k(packet)
            ?: throw IllegalArgumentException("Not a valid Opus packet.")

        // Lacing values the packet needs, matching writePage. For example, 300 bytes needs 2 (255,
        // 45), and 510 bytes needs 3 (255, 255, 0).
        val segments = packet.size / 255 + 1
        // A page cannot hold more than 255 lacing values, so a full one is flushed before it would
        // overflow.
        if (pendingSegments + segments > MAX_SEGMENTS) flush()

        pending += packet
        pendingSegments += segments
        // Counted at queue time, so a flushed page carries the granule at the end of its last
        // packet, as Ogg requires.
        granule += samples

        if (pending.size >= packetsPerPage) flush()
    }

    /** Writes the pending packets as one page. */
    @Throws(IOException::class)
    fun flush() {
        // Never writes an empty page.
        if (finished || pending.isEmpty()) return

        // Taken before the write so finish can seek back to this page's first byte.
        lastPageOffset = output.filePointer
        lastPage = writePage(pending, headerType = 0, granulePosition = granule)
        pending.clear()
        pendingSegments = 0
    }

    /**
     * Seals the stream: the final granule is clamped to the duration of the input samples and the
     * end-of-stream page carries it.
     *
     * @param inputSamples     PCM frames you fed to the encoder.
     * @param inputSampleRateHz Their rate.
     */
    @Throws(IOException::class)
    fun finish(inputSamples: Long, inputSampleRateHz: Int) {
        if (finished) return

        // The duration the packets advertise versus the duration the input samples account for;
        // the shorter one wins.
        val declared = granule
        // Multiplying before dividing keeps precision. For example, preSkip 312 and 16000 frames
        // at 16000 Hz give 312 + 48000 = 48312. A rate of zero throws ArithmeticException.
        val measured = (preSkip + inputSamples * 48000L / inputSampleRateHz)
        // Trimming to the measured length lets decoders drop the encoder's padding in the last
        // packet.
        val endGranule = min(declared, measured)

        val patched = lastPage

        // Queued packets become the final page directly, already flagged EOS.
        if (pending.isNotEmpty()) {
            writePage(pending, headerType = EOS, granulePosition = endGranule)
            pending.clear()
        } else if (patched != null) {
            // Patch the already-flushed final page in place instead of appending an empty one.
            val finalPage = patched.copyOf()
            // OR keeps any other header_type bits that are already set.
            finalPage[5] = (finalPage[5].toInt() or EOS).toByte() // header_type
            // granule_position occupies bytes 6 to 13.
            ByteBuffer.wrap(finalPage).order(ByteOrder.LITTLE_ENDIAN).putLong(6, endGranule)
            // Recomputed after both edits, because the CRC covers them.
            putCrc(finalPage)

            // The page keeps its length, so overwriting it in place shifts nothing after it.
            output.seek(lastPageOffset)
            output.write(finalPage)
        } else {
            // Nothing but headers on disk: write a bare end-of-stream page.
            writePage(emptyList(), headerType = EOS, granulePosition = 0)
        }

        // Syncing before close makes the EOS page durable with the rest.
        output.fd.sync()
        output.close()

        finished = true
    }

    /** Closes the file without sealing the stream. */
    fun abandon() {
        if (finished) return
        // Setting this first makes later add calls throw and flush or finish do nothing. Close
        // errors are swallowed.
        finished = true
        runCatching { output.close() }
    }

    /** Lays [packets] out as one page, computes its CRC, writes it, and returns it. */
    @Throws(IOException::class)
    private fun writePage(packets: List<ByteArray>, headerType: Int, granulePosition: Long): ByteArray {
        val lacing = ArrayList<Int>()
        for (packet in packets) {
            var remaining = packet.size
            // RFC 3533 §5: a value of 255 means "continued"; the first lower value terminates it. A
            // packet whose size is an exact multiple of 255 closes with a 0.
            while (remaining >= 255) {
                lacing += 255
                remaining -= 255
            }
            // Always appended, so a packet whose size is a multiple of 255, or an empty one, ends
            // with 0.
            lacing += remaining
        }
        require(lacing.size <= MAX_SEGMENTS) { "An Ogg page cannot hold more than $MAX_SEGMENTS segments." }

        val dataBytes = packets.sumOf { it.size }
        // For example, one 300-byte packet gives 27 + 2 + 300 = 329 bytes.
        val page = ByteArray(HEADER_BYTES + lacing.size + dataBytes)
        val bytes = ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN)
        bytes.put(CAPTURE_PATTERN)
        bytes.put(0) // stream_structure_version
        bytes.put(headerType.toByte())
        // Layout: granule at 6, serial at 14, sequence at 18, CRC at 22, segment count at 26.
        bytes.putLong(granulePosition)
        bytes.putInt(serial)
        bytes.putInt(sequence)
        bytes.putInt(0) // checksum, patched below, once every byte it covers is in place
        // toByte keeps the low 8 bits, so 255 is stored as 0xFF.
        bytes.put(lacing.size.toByte())
        lacing.forEach { bytes.put(it.toByte()) }
        packets.forEach { bytes.put(it) }

        putCrc(page)
        output.write(page)

        // Incremented only after the write returns, so a failed write does not consume a number.
        sequence++
        return page
    }

    companion object {
        /** "OggS" */
        private val CAPTURE_PATTERN = "OggS".toByteArray(Charsets.US_ASCII)

        const val HEADER_BYTES = 27

        private const val MAX_SEGMENTS = 255

        /** header_type: start of stream. */
        const val BOS = 0x02

        /** header_type: end of stream. */
        const val EOS = 0x04

        /**
         * CRC-32 as Ogg defines it: polynomial 0x04C11DB7, no bit reflection, no final XOR.
         *
         * Standard `zlib.crc32` computes a different (reflected) variant and will NOT match.
         */
        private val CRC_TABLE = IntArray(256) { index ->
            var crc = index shl 24
            // MSB-first: the top bit decides whether the polynomial is XORed in.
            repeat(8) {
                crc = if (crc and 0x80000000.toInt() != 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1
            }
            crc
        }

        /** CRC-32 of a complete page, with its own CRC field read as zero (RFC 3533 §6). */
        fun crc32(page: ByteArray): Int {
            var crc = 0
            // Byte 22 opens the 4-byte checksum field: it is summed as if it held zeros.
            for (i in page.indices) {
                // Zeroing bytes 22 to 25 gives the same result whether or not the field is already
                // filled.
                val byte = if (i in 22..25) 0 else page[i].toInt() and 0xFF
                crc = (crc shl 8) xor CRC_TABLE[((crc ushr 24) xor byte) and 0xFF]
            }
            return crc
        }

        private fun putCrc(page: ByteArray) {
            val crc = crc32(page)
            ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN).putInt(22, crc)
        }

        /**
         * Length of an Opus packet, in 48 kHz samples (RFC 6716 §3.1).
         */
        fun opusPacketSamples48k(packet: ByteArray): Int? {
            if (packet.isEmpty()) return null

            val toc = packet[0].toInt() and 0xFF
            // The top 5 bits of the TOC byte give configs 0 to 31.
            val config = toc ushr 3

            val perFrame48k = when {
                // SILK configs 0 to 11 are three bandwidths of four sizes; the low 2 bits pick the
                // size.
                config < 12 -> intArrayOf(480, 960, 1920, 2880)[config and 3] // SILK: 10/20/40/60 ms
                // Hybrid configs 12 to 15: even means 10 ms, odd means 20 ms.
                config < 16 -> if (config and 1 == 0) 480 else 960            // Hybrid: 10/20 ms
                else -> intArrayOf(120, 240, 480, 960)[config and 3]          // CELT: 2.5/5/10/20 ms
            }

            val frames = when (toc and 3) {
                0 -> 1
                1, 2 -> 2
                else -> {
                    if (packet.size < 2) return null
                    // A count of 0 yields 0 samples, which the range check rejects.
                    packet[1].toInt() and 0x3F // code 3: the count byte, low 6 bits
                }
            }

            // For example, 6 CELT frames of 960 make 5760 and are accepted, while 7 make 6720 and
            // return null.
            val samples = perFrame48k * frames
            // RFC 6716 §3.4: a packet never lasts more than 120 ms (5760 samples at 48 kHz).
            return samples.takeIf { it in 1..5760 }
        }

        /**
         * `OpusHead`, RFC 7845 §5.1.
         *
         * Channel mapping family 0: mono or stereo only, one stream.
         */
        private fun opusHead(preSkip: Int, inputSampleRateHz: Int): ByteArray {
            // 19 bytes: magic 8, version 1, channels 1, pre-skip 2, rate 4, gain 2, family 1.
            val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            head.put("OpusHead".toByteArray(Charsets.US_ASCII))
            head.put(1)                                  // version
            head.put(1)                                  // channel count: mono
            // Stored as 16 bits, so values above 65535 keep only their low bits.
            head.putShort(preSkip.toShort())             // 48 kHz samples the decoder throws away
            head.putInt(inputSampleRateHz)               // original rate: informational
            head.putShort(0)                             // output gain in dB, Q7.8: none
            head.put(0)                                  // mapping family 0: no mapping table follows
            return head.array()
        }

        /** `OpusTags`, RFC 7845 §5.2. The comment count is mandatory even if zero. */
        private fun opusTags(): ByteArray {
            val vendor = "latu_audio_capture".toByteArray(Charsets.US_ASCII)
            // The 16 covers the magic (8), the vendor length (4) and the comment count (4).
            val tags = ByteBuffer.allocate(16 + vendor.size).order(ByteOrder.LITTLE_ENDIAN)
            tags.put("OpusTags".toByteArray(Charsets.US_ASCII))
            tags.putInt(vendor.size)
            tags.put(vendor)
            tags.putInt(0)                               // zero user comments
            return tags.array()
        }
    }
}
