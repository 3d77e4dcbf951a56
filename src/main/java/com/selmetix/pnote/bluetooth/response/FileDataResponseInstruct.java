/*
 * Keeps a separate copy of every byte from offset 8 onward as one chunk of file data.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

import java.util.Arrays;

public class FileDataResponseInstruct extends BaseInstruct {

    private byte[] audioData;

    public FileDataResponseInstruct(byte[] data) {
        super(data);
        // An 8-byte frame yields an empty array, and later changes to the frame do not reach the
        // copy.
        this.audioData = Arrays.copyOfRange(data, 8, data.length);
    }

    public byte[] getAudioData() {
        return audioData;
    }
}
