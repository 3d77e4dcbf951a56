/*
 * Checks Cmd's framing: the CRC, the exact frame bytes, the index every command shares and wraps
 * at 256, little-endian offsets in file requests, and the two-byte length.
 */
package com.selmetix.pnote.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CmdTest {

    @Test
    public void crcIsXmodem() {
        // 0x31C3 for the nine ASCII digits, and 0 for no input.
        assertEquals(0x31C3, Cmd.CRC16_XMODEM("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0, Cmd.CRC16_XMODEM(new byte[0]));
    }

    @Test
    public void frameCarriesHeaderIndexCrcLengthAndBody() {
        // Called only for its index; the next test shows it carries 0, so getBattery takes 1.
        Cmd.checkTime();
        byte[] frame = Cmd.getBattery().getData();
        int crc = Cmd.CRC16_XMODEM(new byte[]{2, 0, 0, 3});
        // The CRC sits at bytes 2 and 3, low byte first, and covers bytes 4 onward, here {2, 0, 0,
        // 3}.
        assertArrayEquals(new byte[]{0x5A, 1, (byte) crc, (byte) (crc >> 8), 2, 0, 0, 3}, frame);
    }

    @Test
    public void indexIsSharedByEveryCommandAndWraps() {
        assertEquals(0, Cmd.checkTime().getData()[1]);
        assertEquals(1, Cmd.getSn().getData()[1]);
        assertEquals(2, Cmd.stopRecord().getData()[1]);
        // 253 getSize calls use indexes 3 to 255, so the next command wraps to 0.
        for (int i = 3; i < 256; i++) {
            Cmd.getSize();
        }
        assertEquals(0, Cmd.getVersion().getData()[1]);
    }

    @Test
    public void fileRequestsPutOffsetsLittleEndianBeforeTheName() {
        byte[] name = "a.opus".getBytes(StandardCharsets.UTF_8);
        // The offset arrives as the text "258" and is written as {2, 1, 0, 0}, since 258 = 1 * 256
        // + 2.
        byte[] body = Arrays.copyOfRange(Cmd.getFileData(name, "258").getData(), 6, 18);
        assertArrayEquals(new byte[]{2, 2, 2, 1, 0, 0, 'a', '.', 'o', 'p', 'u', 's'}, body);

        byte[] ranged = Cmd.getFileDataByFromToEnd(name, "1", "65536").getData();
        // 6 header bytes, 2 leading body bytes, two 4-byte offsets, then the name: 22 bytes.
        assertEquals(6 + 10 + name.length, ranged.length);
        assertArrayEquals(new byte[]{2, 12, 1, 0, 0, 0, 0, 0, 1, 0}, Arrays.copyOfRange(ranged, 6, 16));
        assertEquals(16, ranged[4]);
    }

    @Test
    public void longBodiesUseBothLengthBytes() {
        byte[] frame = Cmd.sendOtaFileData(new byte[300]).getData();
        // The body is 300 data bytes plus 2 leading bytes: 302 = 0x12E, so byte 4 holds 0x2E and
        // byte 5 holds 1, and 6 + 302 = 308.
        assertEquals(302 & 0xFF, frame[4] & 0xFF);
        assertEquals(1, frame[5]);
        assertEquals(308, frame.length);
    }
}
