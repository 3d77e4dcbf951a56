/*
 * Streams 16-bit PCM into a WAV file. A zeroed 44-byte header is reserved when the file opens,
 * sample bytes are appended as they arrive, and finalizeFile overwrites the header once the data
 * length is known. Either finalizeFile or abandon ends the writer, and any later append fails its
 * check.
 */
package com.sydemex.audio_capture

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WaveFileWriter(
    override val file: File,
    private val sampleRateHz: Int,
    private val channelCount: Int,
) : CaptureFileWriter {
    private val output: RandomAccessFile
    private var finalized = false

    override var pcmBytes: Long = 0
        private set

    init {
        file.parentFile?.mkdirs()
        output = RandomAccessFile(file, "rw")
        output.setLength(0)
        // Reserve room for the header; it is filled in by finalizeFile().
        output.write(ByteArray(WAV_HEADER_BYTES))
    }

    @Synchronized
    override fun append(bytes: ByteArray) {
        check(!finalized) { "The WAV file has already been finalized." }
        // The WAV size fields are unsigned 32-bit, so the data length is capped at UInt.MAX_VALUE
        // bytes.
        check(pcmBytes + bytes.size <= UInt.MAX_VALUE.toLong()) {
            "WAV files larger than 4 GiB are not supported."
        }
        output.write(bytes)
        pcmBytes += bytes.size
    }

    override fun flush() = Unit

    @Synchronized
    override fun abandon() {
        if (finalized) return
        // The reserved header is left as zeros, since only finalizeFile writes it.
        finalized = true
        runCatching { output.close() }
    }

    @Synchronized
    override fun finalizeFile() {
        if (finalized) return

        // For 2 channels at 48000 Hz, blockAlign is 2 * 16 / 8 = 4 bytes per frame and byteRate is
        // 192000 bytes per second.
        val blockAlign = channelCount * BITS_PER_SAMPLE / 8
        val byteRate = sampleRateHz * blockAlign
        val header = ByteBuffer.allocate(WAV_HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size counts everything after this field: the 36 remaining header bytes plus the
        // data.
        header.putInt((36 + pcmBytes).toInt())
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16)
        header.putShort(1)
        header.putShort(channelCount.toShort())
        header.putInt(sampleRateHz)
        header.putInt(byteRate)
        header.putShort(blockAlign.toShort())
        header.putShort(BITS_PER_SAMPLE.toShort())
        header.put("data".toByteArray(Charsets.US_ASCII))
        // toInt keeps the low 32 bits, so the field holds the unsigned size even above
        // Int.MAX_VALUE.
        header.putInt(pcmBytes.toInt())

        output.seek(0)
        output.write(header.array())
        output.fd.sync()
        output.close()
        finalized = true
    }

    private companion object {
        const val WAV_HEADER_BYTES = 44
        const val BITS_PER_SAMPLE = 16
    }
}
