// The phone's microphone on Robolectric (the host's part): every AudioRecord reads the sound file
// named by -Dmicrophone (a 16-bit mono WAV, looped, taken at the recording's rate), or silence
// when none is named, at the pace a microphone gives it. silence() has AudioManager report the
// latest recording's client silenced or not, as Android does when another app takes the
// microphone.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

public final class Microphone {
    private static volatile AudioRecord latest;

    private Microphone() {
    }

    /** Feeds every AudioRecord from the file, or from silence when the file is null. */
    public static void attach(String file) {
        short[] sound = {0};
        int rate = 16000;
        if (file != null) {
            ByteBuffer wav = read(file);
            int channels = 0;
            int bits = 0;
            for (int at = 12; at + 8 <= wav.limit(); at += 8 + wav.getInt(at + 4)) {
                String id = new String(new byte[]{wav.get(at), wav.get(at + 1), wav.get(at + 2), wav.get(at + 3)});
                if (id.equals("fmt ")) {
                    channels = wav.getShort(at + 10);
                    rate = wav.getInt(at + 12);
                    bits = wav.getShort(at + 22);
                } else if (id.equals("data")) {
                    sound = new short[Math.min(wav.getInt(at + 4), wav.limit() - at - 8) / 2];
                    wav.position(at + 8);
                    wav.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sound);
                }
            }
            if (channels != 1 || bits != 16 || sound.length == 0) {
                throw new IllegalArgumentException(file + " is not a 16-bit mono WAV file");
            }
        }
        short[] samples = sound;
        int fileRate = rate;
        ShadowAudioRecord.setSourceProvider(record -> {
            latest = record;
            return new Source(samples, fileRate, record.getSampleRate());
        });
    }

    private static ByteBuffer read(String file) {
        try {
            return ByteBuffer.wrap(Files.readAllBytes(Paths.get(file))).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** AudioManager reports the latest recording's client silenced, or no longer silenced. */
    public static void silence(Context context, boolean silenced) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioRecordingConfiguration config = shadowOf(manager).createActiveRecordingConfiguration(
                latest.getAudioSessionId(), MediaRecorder.AudioSource.MIC, context.getPackageName());
        // Only the reported configuration changes: the source keeps feeding the file's sound,
        // whereas Android gives a silenced client zeros.
        ReflectionHelpers.setField(config, "mClientSilenced", silenced);
        shadowOf(manager).setActiveRecordingConfigurations(Collections.singletonList(config), true);
    }

    private static final class Source implements ShadowAudioRecord.AudioRecordSource {
        private final short[] sound;
        private final int fileRate;
        private final int recordRate;
        private long position;
        private long startNanos;

        Source(short[] sound, int fileRate, int recordRate) {
            this.sound = sound;
            this.fileRate = fileRate;
            this.recordRate = recordRate;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            if (position == 0) {
                startNanos = System.nanoTime();
            }
            int count = size / 2;
            for (int i = 0; i < count; i++) {
                // Each AudioRecord starts at the file's beginning, and the rate is converted by
                // taking the nearest earlier sample, with no filtering.
                short sample = sound[(int) ((position + i) * fileRate / recordRate % sound.length)];
                data[offset + 2 * i] = (byte) sample;
                data[offset + 2 * i + 1] = (byte) (sample >> 8);
            }
            position += count;
            long sleep = startNanos + position * 1_000_000_000L / recordRate - System.nanoTime();
            // A non-blocking read is filled in full at once. Android's AudioRecord in non-blocking
            // mode returns only the samples already captured, possibly none.
            if (isBlocking && sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return count * 2;
        }
    }
}
