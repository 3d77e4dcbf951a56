/*
 * Pins BaseInstruct's layout on frames that Cmd builds: byte 0 is the header, 1 the index, 2 and 3
 * the CRC, 4 and 5 the length, 6 the type, and data starts at byte 7. It also rebuilds a frame
 * from its fields and checks FileListResponseInstruct on list frames from fileList, whose payload
 * starts at byte 8.
 */
package com.selmetix.pnote.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.selmetix.pnote.bluetooth.response.FileListResponseInstruct;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BaseInstructTest {

    @Test
    public void parsesTheFieldsOfACommandFrame() {
        // This frame is {0x5A, index, CRC low, CRC high, 2, 0, 3, 25}: length 2 counts the type
        // byte and one data byte.
        byte[] frame = Cmd.getCurDeviceGain().getData();
        BaseInstruct instruct = new BaseInstruct(frame);
        assertEquals(0x5A, instruct.getHeader());
        assertEquals(2, instruct.getLen());
        assertEquals(3, instruct.getDataType());
        assertArrayEquals(new byte[]{25}, instruct.getData());
        // The CRC covers the length bytes and the body, and both sides are cast to short so their
        // signs match.
        assertEquals((short) Cmd.CRC16_XMODEM(new byte[]{2, 0, 3, 25}), (short) instruct.getCrcCheck());
        assertSame(frame, instruct.getBuffer());
    }

    @Test
    public void aFrameBuiltFromItsFieldsHasTheCommandLayout() {
        byte[] frame = Cmd.getCurDeviceGain().getData();
        BaseInstruct parsed = new BaseInstruct(frame);
        // The header is never set here, so BaseInstruct must supply 0x5A itself for the arrays to
        // match.
        BaseInstruct built = new BaseInstruct();
        built.setIndex(parsed.getIndex());
        built.setCrcCheck(parsed.getCrcCheck());
        built.setLen(parsed.getLen());
        built.setDataType(parsed.getDataType());
        built.setData(parsed.getData());
        assertArrayEquals(frame, built.getBuffer());
    }

    @Test
    public void payloadIsClippedToLengthAndToWhatArrived() {
        // The data length is min(length - 1, frame length - 7): 5 gives 4, 0 gives 0 rather than
        // -1, and 100 in a 20-byte frame gives 13.
        byte[] frame = new byte[20];
        frame[4] = 5;
        assertEquals(4, new BaseInstruct(frame).getData().length);
        frame[4] = 0;
        assertEquals(0, new BaseInstruct(frame).getData().length);
        frame[4] = 100;
        assertEquals(13, new BaseInstruct(frame).getData().length);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void aFrameShorterThanItsFixedFieldsIsRejected() {
        new BaseInstruct(new byte[6]);
    }

    private static byte[] fileList(int count, int nameLength, String... names) {
        // 12 bytes of header and count, plus 8 + nameLength per entry, so two 20-byte names make
        // 68 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(12 + names.length * (8 + nameLength)).order(ByteOrder.BIG_ENDIAN);
        buffer.put(new byte[]{0x5A, 0, 0, 0, 0, 0, 2, 1});
        // The count is written apart from the entries, so a test can claim more or fewer than it
        // supplies.
        buffer.putInt(count);
        for (int i = 0; i < names.length; i++) {
            // Times are 1000 + i and storage is 40 * (i + 1), so the second entry has 1001 and 80.
            buffer.putInt(1000 + i).putInt(40 * (i + 1));
            byte[] name = new byte[nameLength];
            byte[] text = names[i].getBytes(StandardCharsets.UTF_8);
            // The text lands at the start of a zero-filled slot, so a short name ends in NUL
            // padding.
            System.arraycopy(text, 0, name, 0, text.length);
            buffer.put(name);
        }
        return buffer.array();
    }

    @Test
    public void fileListReadsTimeSizeAndName() {
        FileListResponseInstruct list = new FileListResponseInstruct(fileList(2, 20, "20260101-101010.opus", "b"));
        assertEquals(2, list.getPenFileInfoList().size());
        assertEquals(1000, list.getPenFileInfoList().get(0).time);
        assertEquals(80, list.getPenFileInfoList().get(1).storage);
        assertEquals("20260101-101010.opus", list.getPenFileInfoList().get(0).name);
        // A name without the extension gets it appended after its padding.
        assertEquals("b" + new String(new byte[19]) + "opus", list.getPenFileInfoList().get(1).name);
    }

    @Test
    public void fileListWidensNamesToFillTheFrame() {
        // One entry with a 24-byte slot makes a 44-byte frame, and the name still comes back
        // whole.
        FileListResponseInstruct list = new FileListResponseInstruct(fileList(1, 24, "call20260111-152146.opus"));
        assertEquals("call20260111-152146.opus", list.getPenFileInfoList().get(0).name);
    }

    @Test
    public void fileListIgnoresACountTheFrameCannotHold() {
        // A count of 3 with two entries, a negative count, and a frame that ends before the count
        // all give an empty list rather than a partial one.
        assertEquals(0, new FileListResponseInstruct(fileList(3, 20, "a", "b")).getPenFileInfoList().size());
        assertEquals(0, new FileListResponseInstruct(fileList(-1, 20, "a")).getPenFileInfoList().size());
        assertEquals(0, new FileListResponseInstruct(new byte[]{0x5A, 0, 0, 0, 0, 0, 2, 1}).getPenFileInfoList().size());
    }
}
