/*
 * Checks OggOpusPageWriter against the page splitter and bitwise CRC defined here, which
 * LatuAudioCapturePluginTest also uses on recorded files. Each test creates a writer on a
 * temporary file, adds packets built around a TOC byte, calls finish (once after flush) and splits
 * the file back into pages. It then checks flags, serials, sequence numbers, lacing, granule
 * positions and checksums. The Companion's packet-length helper is checked on its own for several
 * TOC codes.
 */
package com.sydemex.audio_capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OggOpusPageWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A CELT 20 ms mono packet: TOC config 31, one frame. */
    private static byte[] packet(int size) {
        byte[] packet = new byte[size];
        // Config 31 sits in the top five bits and frame code 0 in the low two; all other bytes
        // stay zero.
        packet[0] = (byte) (31 << 3);
        return packet;
    }

    /** Bitwise Ogg CRC-32 (polynomial 0x04C11DB7, MSB first), independent of the writer's table. */
    static int oggCrc(byte[] page) {
        int crc = 0;
        for (int i = 0; i < page.length; i++) {
            // The checksum field at bytes 22 to 25 counts as zero while the sum is worked out.
            int b = (i >= 22 && i < 26) ? 0 : page[i] & 0xFF;
            // Each byte enters at the top of the register; the start value is 0 and there is no
            // final XOR.
            crc ^= b << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    static List<byte[]> pages(File file) throws Exception {
        byte[] all = Files.readAllBytes(file.toPath());
        List<byte[]> pages = new ArrayList<>();
        int at = 0;
        while (at < all.length) {
            // Every page must begin with OggS, or the parse stops with an assertion.
            assertArrayEquals("OggS".getBytes(), Arrays.copyOfRange(all, at, at + 4));
            int segments = all[at + 26] & 0xFF;
            // Page length is the 27-byte header, one lacing byte per segment and the sum of the
            // lacing values.
            int size = 27 + segments;
            for (int i = 0; i < segments; i++) {
                size += all[at + 27 + i] & 0xFF;
            }
            pages.add(Arrays.copyOfRange(all, at, at + size));
            at += size;
        }
        return pages;
    }

    private static ByteBuffer le(byte[] page) {
        return ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void writesHeaderPagesThenAudioPagesWithLacingAndCrc() throws Exception {
        File file = folder.newFile("a.ogg");
        // 312 comes back as the OpusHead pre-skip and 7 as every page's serial.
        OggOpusPageWriter writer = new OggOpusPageWriter(file, 312, 16000, 2, 7);
        writer.add(packet(300));
        writer.add(packet(510));
        writer.add(packet(40));
        writer.finish(100_000, 16000);

        List<byte[]> pages = pages(file);
        assertEquals(4, pages.size());
        assertEquals(OggOpusPageWriter.BOS, pages.get(0)[5]);
        assertEquals("OpusHead", new String(pages.get(0), 28, 8));
        assertEquals(312, le(pages.get(0)).getShort(28 + 10));
        assertEquals("OpusTags", new String(pages.get(1), 28, 8));
        for (int i = 0; i < pages.size(); i++) {
            assertEquals(7, le(pages.get(i)).getInt(14));
            // Sequence numbers count up from 0 with no gaps, header pages included.
            assertEquals(i, le(pages.get(i)).getInt(18));
            assertEquals(oggCrc(pages.get(i)), le(pages.get(i)).getInt(22));
        }
        byte[] audio = pages.get(2);
        assertEquals(5, audio[26]);
        // 300 is laced as 255 and 45, and 510 as 255, 255 and 0, where the trailing 0 ends a
        // packet whose length is a multiple of 255.
        assertArrayEquals(new byte[]{(byte) 255, 45, (byte) 255, (byte) 255, 0}, Arrays.copyOfRange(audio, 27, 32));
        // Two 20 ms packets are 2 × 960 = 1920 at 48 kHz, so the first audio page closed after two
        // packets.
        assertEquals(1920, le(audio).getLong(6));
        // The last page holds the queued packet and the end-of-stream flag.
        assertEquals(OggOpusPageWriter.EOS, pages.get(3)[5]);
        // 2880 is the three packets' 3 × 960, well below 312 plus 100000 samples scaled to 48 kHz.
        assertEquals(2880, le(pages.get(3)).getLong(6));
    }

    @Test
    public void finishReflagsTheFlushedLastPageAndClampsItsGranule() throws Exception {
        File file = folder.newFile("b.ogg");
        OggOpusPageWriter writer = new OggOpusPageWriter(file, 312, 16000, 50, 9);
        writer.add(packet(40));
        writer.add(packet(40));
        writer.flush();
        long before = file.length();
        // 16000 samples at 16 kHz are one second; the two packets declare only 1920 samples.
        writer.finish(320, 16000);

        // finish adds no bytes: the page already flushed is rewritten in place with the end flag.
        assertEquals(before, file.length());
        List<byte[]> pages = pages(file);
        assertEquals(3, pages.size());
        byte[] last = pages.get(2);
        assertEquals(OggOpusPageWriter.EOS, last[5]);
        // 320 samples at 16 kHz are 960 at 48 kHz; with pre-skip that is 1272, below 312 plus the
        // packets' 1920, so 1272 is kept.
        assertEquals(312 + 960, le(last).getLong(6));
        // The checksum must be recomputed after the flag and granule change.
        assertEquals(oggCrc(last), le(last).getInt(22));
    }

    @Test
    public void finishWithoutAudioWritesABareEndPage() throws Exception {
        File file = folder.newFile("c.ogg");
        new OggOpusPageWriter(file, 0, 48000, 50, 1).finish(0, 48000);
        List<byte[]> pages = pages(file);
        assertEquals(3, pages.size());
        assertEquals(OggOpusPageWriter.EOS, pages.get(2)[5]);
        // Zero lacing values: the end page carries no packet.
        assertEquals(0, pages.get(2)[26]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAnInvalidPacket() throws Exception {
        // An empty packet has no TOC byte and is rejected.
        new OggOpusPageWriter(folder.newFile("d.ogg"), 0, 16000, 50, 1).add(new byte[0]);
    }

    @Test
    public void packetDurationFollowsTocAndFrameCount() {
        // Config 31 with code 0 is one 20 ms frame, 960 samples at 48 kHz.
        assertEquals(Integer.valueOf(960), OggOpusPageWriter.Companion.opusPacketSamples48k(packet(40)));
        // SILK 60 ms, two frames.
        assertEquals(Integer.valueOf(5760), OggOpusPageWriter.Companion.opusPacketSamples48k(new byte[]{(byte) (3 << 3 | 1)}));
        // Code 3 with seven 20 ms frames lasts 140 ms, past the limit.
        assertNull(OggOpusPageWriter.Companion.opusPacketSamples48k(new byte[]{(byte) (31 << 3 | 3), 7}));
        // A code 3 packet without its frame-count byte also gives null.
        assertNull(OggOpusPageWriter.Companion.opusPacketSamples48k(new byte[]{(byte) (31 << 3 | 3)}));
    }
}
