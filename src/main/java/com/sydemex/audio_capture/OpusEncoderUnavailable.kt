package com.sydemex.audio_capture

/**
 * Thrown when no Opus encoder is available.
 */
class OpusEncoderUnavailable(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
