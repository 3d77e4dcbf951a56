/*
 * Copies every byte after the 8-byte prefix into an array of its own, holding one chunk of live
 * audio.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

import java.util.Arrays;

public class RealTimeResponseInstruct extends BaseInstruct {

    private byte[] audioData;

    /**
     * getAudioData returns that same array on every call, and an 8-byte frame leaves it empty.
     */
    public RealTimeResponseInstruct(byte[] data) {
        super(data);
        // 实时录音的 Opus 数据
        this.audioData = Arrays.copyOfRange(data, 8, data.length);
    }

    public byte[] getAudioData() {
        return audioData;
    }
}
