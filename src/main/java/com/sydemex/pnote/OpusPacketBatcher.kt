/*
 * Cuts a byte stream into packets of frameBytes and passes them to onBatch in groups of
 * batchPackets, together with the stream-wide index of each group's first packet. Bytes that don't
 * fill a packet wait for the next feed. flush emits a partial group but keeps that unfilled
 * packet.
 */
package com.sydemex.pnote

import java.io.ByteArrayOutputStream

class OpusPacketBatcher(
    private val frameBytes: Int,
    private val batchPackets: Int,
    private val onBatch: (ByteArray, Long) -> Unit,
) {
    init {
        require(frameBytes > 0 && batchPackets > 0)
    }

    private val lock = Any()
    private val batch = ByteArrayOutputStream(frameBytes * batchPackets)
    private var remainder = ByteArray(0)
    /**
     * Counts packets over the whole stream, so indices keep growing across batches.
     */
    private var nextPacket = 0L
    private var batchFirstPacket = 0L

    fun feed(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        val completed = mutableListOf<Pair<ByteArray, Long>>()
        synchronized(lock) {
            val input = if (remainder.isEmpty()) {
                bytes
            } else {
                remainder + bytes
            }
            var offset = 0
            // Example: with frameBytes 4, batchPackets 2, 3 leftover bytes and a feed of 6, input
            // holds 9 bytes, so two packets fill a batch and 1 byte remains.
            while (input.size - offset >= frameBytes) {
                if (batch.size() == 0) {
                    batchFirstPacket = nextPacket
                }
                batch.write(input, offset, frameBytes)
                offset += frameBytes
                nextPacket += 1
                if (batch.size() >= frameBytes * batchPackets) {
                    completed += takeBatch()
                }
            }
            remainder = input.copyOfRange(offset, input.size)
        }
        // Callbacks run after the lock is released, so a slow onBatch doesn't block other feed or
        // flush calls.
        completed.forEach { (bytes, first) ->
            onBatch(bytes, first)
        }
    }

    fun flush() {
        val completed = synchronized(lock) {
            if (batch.size() == 0) {
                null
            } else {
                takeBatch()
            }
        }
        completed?.let { (bytes, first) ->
            onBatch(bytes, first)
        }
    }

    private fun takeBatch(): Pair<ByteArray, Long> {
        val bytes = batch.toByteArray()
        batch.reset()
        return bytes to batchFirstPacket
    }
}
