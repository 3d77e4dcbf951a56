/*
 * Checks how OpusCodecConfig.INSTANCE.preSkip48k reads a pre-skip from codec setup bytes, given
 * either as a bare Opus ID header or as a run of marked blocks. The helpers build those inputs:
 * head makes the header, block puts an 8-byte marker and an 8-byte little-endian length before a
 * payload, and concat joins blocks in order. Input that can't be read must give null rather than
 * throw.
 */
package com.sydemex.audio_capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class OpusCodecConfigTest {

    /**
     * 19 bytes: magic, version 1, one channel, the pre-skip as a little-endian short at offset 10,
     * 16000 as the input rate, zero gain and mapping family 0.
     */
    private static byte[] head(int preSkip) {
        return ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
                .put("OpusHead".getBytes()).put((byte) 1).put((byte) 1).putShort((short) preSkip)
                .putInt(16000).putShort((short) 0).put((byte) 0).array();
    }

    private static byte[] block(String marker, byte[] payload) {
        return ByteBuffer.allocate(16 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(marker.getBytes()).putLong(payload.length).put(payload).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer buffer = ByteBuffer.allocate(java.util.Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) {
            buffer.put(part);
        }
        return buffer.array();
    }

    private static byte[] nanos(long value) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
    }

    @Test
    public void readsABareHeadUnsigned() {
        assertEquals(Integer.valueOf(312), OpusCodecConfig.INSTANCE.preSkip48k(head(312)));
        // putShort stores 0xFFFF as -1, so getting 65535 back shows the field is read unsigned.
        assertEquals(Integer.valueOf(0xFFFF), OpusCodecConfig.INSTANCE.preSkip48k(head(0xFFFF)));
    }

    @Test
    public void aHeaderBlockWinsOverAnEarlierDelay() {
        byte[] csd = concat(block("AOPUSDLY", nanos(6_500_000)), block("AOPUSHDR", head(120)));
        assertEquals(Integer.valueOf(120), OpusCodecConfig.INSTANCE.preSkip48k(csd));
    }

    @Test
    public void aDelayBlockAloneGivesItsSamplesAt48k() {
        byte[] csd = concat(block("AOPUSDLY", nanos(6_500_000)), block("AOPUSPRL", nanos(80_000_000)));
        // 6,500,000 ns at 48 kHz is 0.0065 × 48000 = 312 samples, and the AOPUSPRL block's value
        // doesn't change the result.
        assertEquals(Integer.valueOf(312), OpusCodecConfig.INSTANCE.preSkip48k(csd));
    }

    @Test
    public void truncatedOrUnknownDataGivesNothing() {
        assertNull(OpusCodecConfig.INSTANCE.preSkip48k(new byte[]{1, 2, 3}));
        byte[] overrun = block("AOPUSHDR", head(5));
        // Byte 8 is the low byte of the length, so the block claims 100 payload bytes while only
        // 19 follow.
        overrun[8] = 100;
        assertNull(OpusCodecConfig.INSTANCE.preSkip48k(overrun));
        assertNull(OpusCodecConfig.INSTANCE.preSkip48k(block("AOPUSHDR", new byte[4])));
    }
}
