/*
 * Checks OpusPacketBatcher, which cuts fed bytes into packets of frameBytes and passes each run of
 * batchPackets packets to a callback, together with the index of its first packet. flush sends a
 * shorter batch but keeps an incomplete packet for later.
 */
package com.sydemex.pnote;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;

public class OpusPacketBatcherTest {

    private final List<byte[]> batches = new ArrayList<>();
    private final List<Long> firsts = new ArrayList<>();

    private OpusPacketBatcher batcher(int frameBytes, int batchPackets) {
        // The callback is a Kotlin function, so from Java it must return Unit.INSTANCE.
        return new OpusPacketBatcher(frameBytes, batchPackets, (bytes, first) -> {
            batches.add(bytes);
            firsts.add(first);
            return Unit.INSTANCE;
        });
    }

    @Test
    public void cutsPacketsAcrossFeedsAndCountsThemAcrossBatches() {
        OpusPacketBatcher batcher = batcher(4, 2);
        // With 4-byte packets in pairs: 6 bytes make packet 0 plus 2 spare; the next 2 complete
        // packet 1, sending 8 bytes with first 0; 9 bytes make packets 2 and 3, sent with first 2,
        // leaving 1 byte.
        batcher.feed(new byte[6]);
        assertEquals(0, batches.size());
        batcher.feed(new byte[2]);
        batcher.feed(new byte[9]);
        assertEquals(2, batches.size());
        assertEquals(8, batches.get(1).length);
        assertEquals(Long.valueOf(0), firsts.get(0));
        assertEquals(Long.valueOf(2), firsts.get(1));
    }

    @Test
    public void flushEmitsAPartialBatchButNotAPartialPacket() {
        OpusPacketBatcher batcher = batcher(4, 5);
        // 10 bytes make two packets and 2 spare; flush sends the 8, the second flush has nothing
        // to send, and the kept 2 bytes plus 2 more make packet 2.
        batcher.feed(new byte[10]);
        batcher.flush();
        assertEquals(1, batches.size());
        assertEquals(8, batches.get(0).length);
        batcher.flush();
        assertEquals(1, batches.size());
        batcher.feed(new byte[2]);
        batcher.flush();
        assertEquals(Long.valueOf(2), firsts.get(1));
        assertEquals(4, batches.get(1).length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnEmptyFrameSize() {
        batcher(0, 5);
    }
}
