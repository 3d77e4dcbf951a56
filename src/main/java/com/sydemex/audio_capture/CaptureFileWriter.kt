/*
 * PCM is appended in pieces, flush persists what has arrived so far, and the file ends with either
 * finalizeFile or abandon.
 */
package com.sydemex.audio_capture

import java.io.File

/**
 * A recording file that takes 16-bit PCM as it is captured.
 */
interface CaptureFileWriter {
    val file: File

    /** PCM bytes appended so far. */
    val pcmBytes: Long

    fun append(bytes: ByteArray)

    /** Lands everything appended so far in the file. */
    fun flush()

    /** Closes the file without sealing it. */
    fun abandon()

    /** Seals and closes the file. */
    fun finalizeFile()
}
