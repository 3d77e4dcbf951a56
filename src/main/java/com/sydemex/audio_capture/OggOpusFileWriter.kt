/*
 * The constructor starts a mono Opus encoder at sampleRateHz and 24 kbps, or throws
 * OpusEncoderUnavailable. append copies PCM into the encoder's input buffers and drains its output
 * after each one. drain passes each packet to an OggOpusPageWriter made on first use and picks up
 * the pre-skip on the way. finalizeFile queues an end-of-stream buffer, drains, then finishes the
 * pages with the sample count. Every public method holds the object's lock, and done makes
 * finalizeFile and abandon act only once.
 */
package com.sydemex.audio_capture

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import java.io.File

/**
 * Encodes the appended 16-bit mono PCM with the platform's Opus encoder and writes the packets to
 * an Ogg Opus file. The pre-skip comes from the encoder's codec-specific data.
 *
 * @throws OpusEncoderUnavailable when the system has no Opus encoder.
 */
class OggOpusFileWriter(
    override val file: File,
    private val sampleRateHz: Int,
) : CaptureFileWriter {
    private val codec: MediaCodec
    private val info = MediaCodec.BufferInfo()
    /**
     * Stays null until the first packet or finalizeFile; its pre-skip is fixed when it is created,
     * so a later change to preSkip never reaches the file.
     */
    private var pages: OggOpusPageWriter? = null
    private var preSkip: Int? = null
    private var done = false

    /**
     * Counts the bytes queued to the encoder; half of this is the sample count used for timestamps
     * and for finish.
     */
    override var pcmBytes: Long = 0
        private set

    init {
        if (!isSupported()) throw OpusEncoderUnavailable("The system has no Opus encoder.")
        codec = try {
            MediaCodec.createEncoderByType(MIME).also {
                val format = MediaFormat.createAudioFormat(MIME, sampleRateHz, 1)
                format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                it.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                it.start()
            }
        } catch (error: Exception) {
            throw OpusEncoderUnavailable(error.message ?: "The Opus encoder did not start.", error)
        }
    }

    @Synchronized
    override fun append(bytes: ByteArray) {
        check(!done) { "The Ogg file has already been finalized." }
        var offset = 0
        while (offset < bytes.size) {
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index < 0) {
                // No input buffer is free, so output is drained to let the encoder take more, and
                // then the same offset is tried again.
                drain(0)
                continue
            }
            val buffer = codec.getInputBuffer(index)!!
            buffer.clear()
            // A chunk bigger than one input buffer takes several turns of the loop.
            val length = minOf(buffer.remaining(), bytes.size - offset)
            buffer.put(bytes, offset, length)
            // The timestamp is taken before pcmBytes grows, so it marks this chunk's first sample:
            // 32000 bytes already queued at 16000 Hz give 1000000 µs.
            codec.queueInputBuffer(index, 0, length, presentationUs(), 0)
            offset += length
            pcmBytes += length
            drain(0)
        }
    }

    @Synchronized
    override fun flush() {
        if (done) return
        drain(0)
        pages?.flush()
    }

    @Synchronized
    override fun abandon() {
        if (done) return
        done = true
        runCatching { codec.stop() }
        runCatching { codec.release() }
        pages?.abandon()
    }

    @Synchronized
    override fun finalizeFile() {
        if (done) return
        done = true
        try {
            var index = codec.dequeueInputBuffer(TIMEOUT_US)
            while (index < 0) {
                drain(0)
                index = codec.dequeueInputBuffer(TIMEOUT_US)
            }
            // An empty buffer flagged as end-of-stream, stamped at the end of all the PCM.
            codec.queueInputBuffer(index, 0, 0, presentationUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            // The last packets come out once the encoder has seen the end of the stream.
            var tries = 0
            // Gives up after 100 drains that end without the end-of-stream buffer, then finishes
            // with the packets already written.
            while (!drain(TIMEOUT_US) && ++tries < MAX_DRAIN_TRIES) Unit
            // pages() opens the file even if no packet came; 64000 bytes of PCM give 32000
            // samples.
            pages().finish(pcmBytes / 2, sampleRateHz)
        } finally {
            runCatching { codec.stop() }
            runCatching { codec.release() }
        }
    }

    /** Hands every finished packet to the page writer; true once the end of the stream is out. */
    private fun drain(timeoutUs: Long): Boolean {
        while (true) {
            val index = codec.dequeueOutputBuffer(info, timeoutUs)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // Only the first pre-skip from the format is kept, and duplicate() reads csd-0
                    // without moving the format's own buffer.
                    codec.outputFormat.getByteBuffer("csd-0")?.let { csd ->
                        preSkip = preSkip ?: OpusCodecConfig.preSkip48k(csd.duplicate().bytes())
                    }
                }
                index < 0 -> return false
                else -> {
                    val buffer = codec.getOutputBuffer(index)
                    val packet = if (buffer != null && info.size > 0) {
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        buffer.bytes()
                    } else {
                        null
                    }
                    val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    if (packet != null) {
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                            // A config buffer's pre-skip replaces the earlier one when it parses;
                            // otherwise the earlier value stays.
                            preSkip = OpusCodecConfig.preSkip48k(packet) ?: preSkip
                        } else {
                            pages().add(packet)
                        }
                    }
                    // Every dequeued buffer is released, config and empty ones included, so the
                    // encoder gets it back.
                    codec.releaseOutputBuffer(index, false)
                    if (end) return true
                }
            }
        }
    }

    /** The Ogg file is opened once the pre-skip is known, or with the first packet. */
    private fun pages(): OggOpusPageWriter =
        pages ?: OggOpusPageWriter(file, preSkip ?: 0, sampleRateHz).also { pages = it }

    /**
     * Multiplies before dividing to keep precision: 3200 bytes at 16000 Hz are 1600 samples, or
     * 100000 µs.
     */
    private fun presentationUs(): Long = pcmBytes / 2 * 1_000_000L / sampleRateHz

    private fun java.nio.ByteBuffer.bytes(): ByteArray = ByteArray(remaining()).also { get(it) }

    companion object {
        private const val MIME = MediaFormat.MIMETYPE_AUDIO_OPUS
        private const val BIT_RATE = 24_000
        private const val TIMEOUT_US = 10_000L
        private const val MAX_DRAIN_TRIES = 100

        /** True when the system lists an Opus encoder. */
        fun isSupported(): Boolean =
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                info.isEncoder && info.supportedTypes.any { it.equals(MIME, ignoreCase = true) }
            }
    }
}
