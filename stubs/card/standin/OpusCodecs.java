// Stand-in of the platform's audio/opus codecs on Robolectric: a decoder and an encoder registered
// with ShadowMediaCodec (the encoder also listed in ShadowMediaCodecList), doing the work with the
// pure-Java Opus package concentus. Like the phone's decoder it puts out 48 kHz PCM; like the
// phone's encoder its output format carries an OpusHead with the pre-skip as csd-0.
// Robolectric shares one codec object between all codecs of a type, so a decoder's state is kept
// per thread (each OpusPcmDecoder runs its codec on its own thread) and the encoder's state is
// the last configured one (the capture plug-in records one capture at a time).
package standin;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class OpusCodecs {
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_OPUS;
    private static final int DECODED_RATE = 48000;
    /** 120 ms, the longest Opus packet, at 48 kHz. */
    private static final int MAX_SAMPLES = 5760;
    /** At most one 20 ms frame at 8 kHz, so no input ever holds more than one frame to encode. */
    private static final int ENCODER_INPUT_BYTES = 320;

    private OpusCodecs() {
    }

    /** Registers the decoder, and the encoder when there is to be one. */
    public static void register(boolean withEncoder) {
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(1276, MAX_SAMPLES * 2, new Decoder()));
        if (withEncoder) {
            ShadowMediaCodec.addEncoder(MIME, new ShadowMediaCodec.CodecConfig(ENCODER_INPUT_BYTES, 1276, new Encoder()));
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MIME);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName("standin.opus.encoder")
                    .setIsEncoder(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(format).setIsEncoder(true).build())
                    .build());
        }
    }

    private static final class Decoder implements ShadowMediaCodec.CodecConfig.Codec {
        private final ThreadLocal<OpusDecoder> decoders = new ThreadLocal<>();
        private final ThreadLocal<Integer> channels = new ThreadLocal<>();

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            int count = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            try {
                decoders.set(new OpusDecoder(DECODED_RATE, count));
            } catch (OpusException e) {
                throw new IllegalArgumentException(e);
            }
            channels.set(count);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, DECODED_RATE);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            byte[] packet = new byte[in.remaining()];
            in.get(packet);
            if (packet.length == 0) {
                return;
            }
            short[] pcm = new short[MAX_SAMPLES * channels.get()];
            try {
                // Nothing here reads a pre-skip, so every decoded sample is put out from the first
                // packet on. Android's Opus decoder drops the pre-skip samples at the start.
                int samples = decoders.get().decode(packet, 0, packet.length, pcm, 0, MAX_SAMPLES, false);
                for (int i = 0; i < samples * channels.get(); i++) {
                    out.putShort(pcm[i]);
                }
            } catch (OpusException e) {
                throw new IllegalStateException("Opus packet not decodable: " + e.getMessage());
            }
        }
    }

    private static final class Encoder implements ShadowMediaCodec.CodecConfig.Codec {
        private OpusEncoder encoder;
        private int frameBytes;
        private final ByteArrayOutputStream held = new ByteArrayOutputStream();

        @Override
        public synchronized void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            try {
                // The encoder is always mono because the format's channel count is never read,
                // whereas Android's Opus encoder also takes stereo.
                encoder = new OpusEncoder(rate, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
            } catch (OpusException e) {
                throw new IllegalArgumentException(e);
            }
            if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                encoder.setBitrate(format.getInteger(MediaFormat.KEY_BIT_RATE));
            }
            frameBytes = rate / 50 * 2;
            held.reset();
            ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
            head.put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 1)
                    .putShort((short) (encoder.getLookahead() * DECODED_RATE / rate)).putInt(rate)
                    .putShort((short) 0).put((byte) 0);
            head.flip();
            format.setByteBuffer("csd-0", head);
        }

        /** Encodes each whole 20 ms frame; an empty input ends the stream with the rest, padded. */
        @Override
        public synchronized void process(ByteBuffer in, ByteBuffer out) {
            boolean end = !in.hasRemaining();
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            held.write(bytes, 0, bytes.length);
            int size = frameBytes;
            if (end) {
                // The last packet also covers the encoder's look-ahead, with a 40 ms frame when needed.
                size = held.size() + encoder.getLookahead() * 2 <= frameBytes ? frameBytes : 2 * frameBytes;
            } else if (held.size() < frameBytes) {
                return;
            }
            byte[] all = held.toByteArray();
            byte[] frame = Arrays.copyOf(all, size);
            held.reset();
            if (all.length > size) {
                held.write(all, size, all.length - size);
            }
            short[] pcm = new short[size / 2];
            ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            byte[] packet = new byte[out.remaining()];
            try {
                int length = encoder.encode(pcm, 0, pcm.length, packet, 0, packet.length);
                out.put(packet, 0, length);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
