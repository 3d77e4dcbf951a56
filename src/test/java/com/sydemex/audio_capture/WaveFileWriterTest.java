/*
 * Checks WaveFileWriter, which streams PCM to a file and fills in the 44-byte WAVE header from the
 * byte count at finalizeFile. Calls go: construct, append any number of times, then finalizeFile
 * (which may repeat) or abandon. An append after finalizeFile throws IllegalStateException.
 */
package com.sydemex.audio_capture;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveFileWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void headerMatchesTheDataWritten() throws Exception {
        // The test never makes the sub folder, so the writer has to create it.
        File file = new File(folder.getRoot(), "sub/a.wav");
        WaveFileWriter writer = new WaveFileWriter(file, 16000, 1);
        writer.append(new byte[]{1, 2, 3, 4});
        writer.append(new byte[]{5, 6});
        writer.flush();
        writer.finalizeFile();
        // A second finalizeFile must leave the file exactly as the first one wrote it.
        writer.finalizeFile();

        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(44 + 6, bytes.length);
        assertEquals(6, writer.getPcmBytes());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4));
        assertEquals(36 + 6, header.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        // The byte rate is 16000 × 1 channel × 2 bytes = 32000, and the block align is 1 × 2 = 2.
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(bytes, 36, 4));
        assertEquals(6, header.getInt(40));
        // Offset 48 is the fifth PCM byte, the first one from the second append, so the appends
        // land in order.
        assertEquals(5, bytes[48]);
    }

    @Test(expected = IllegalStateException.class)
    public void appendAfterFinalizeIsRefused() {
        WaveFileWriter writer = new WaveFileWriter(new File(folder.getRoot(), "b.wav"), 48000, 2);
        writer.finalizeFile();
        writer.append(new byte[2]);
    }

    @Test
    public void abandonLeavesTheHeaderEmpty() throws Exception {
        File file = new File(folder.getRoot(), "c.wav");
        WaveFileWriter writer = new WaveFileWriter(file, 16000, 1);
        writer.append(new byte[10]);
        writer.abandon();
        writer.finalizeFile();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The 10 PCM bytes still follow 44 header bytes, but byte 0 stays zero: after abandon,
        // finalizeFile writes no header.
        assertEquals(54, bytes.length);
        assertEquals(0, bytes[0]);
    }
}
