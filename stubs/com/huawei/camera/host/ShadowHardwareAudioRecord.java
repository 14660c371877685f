/*
 * Stand-in for the phone's microphone, the native recorder behind android.media.AudioRecord
 * (Robolectric's ShadowAudioRecord hands each read its samples at once, so a recording loop spins).
 * A microphone delivers its samples at its sample rate: a blocking read returns once the samples it
 * asks for have been recorded, that is after their duration (e.g. 8000 16-bit mono samples at
 * 8000 Hz take one second). It takes the place of Robolectric's ShadowAudioRecord (a final class);
 * what the microphone hears is the source that a test sets through ShadowAudioRecord.setSource.
 * When none is set it hears the room's sound, which the host sets through hear():
 * - silence: zero samples;
 * - noise: white noise (up to 5000 either way, about the level of a voice);
 * - loud: a loud sound (samples of 20000, alternating in sign);
 * - keyword: someone says the voice command's keyword, "Cheese", once: a hiss for the "ch"
 *   (100 ms), the voiced vowel "ee" (300 ms) at a 150 Hz pitch, its harmonics shaped by the
 *   vowel's formants (280, 2250 and 3000 Hz), and a hiss for the "se" (150 ms); silence follows.
 *   A recorder that is recording hears the word from its next samples on; one that starts
 *   recording later does not hear it.
 */
package com.huawei.camera.host;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@Implements(value = AudioRecord.class)
public class ShadowHardwareAudioRecord {
    @RealObject
    private AudioRecord audioRecord;

    private final Room room = new Room();

    /** The size of the recorder's buffer: a quarter second of frames. */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        // This stub gives ERROR_BAD_VALUE for ENCODING_PCM_FLOAT, which a phone's recorder also
        // takes. It always gives a quarter second of frames rather than a size the hardware
        // reports: 16000 Hz stereo 16-bit gives 4 bytes × 4000 = 16000 bytes.
        if (audioFormat != AudioFormat.ENCODING_PCM_8BIT && audioFormat != AudioFormat.ENCODING_PCM_16BIT) {
            return AudioRecord.ERROR_BAD_VALUE;
        }
        int frameSize = channelCount * (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
        return frameSize * (sampleRateInHz / 4);
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        // Start always succeeds here and ignores the sync event and session id, where a phone's
        // recorder can fail to start. The start time decides whether the room's keyword is heard.
        room.startedAt = System.nanoTime();
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected boolean native_setInputDevice(int deviceId) {
        // Any device id is accepted here, while a phone's recorder can refuse a device it cannot
        // route to.
        return true;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        long start = System.nanoTime();
        int read = source().readInByteArray(audioData, offsetInBytes, sizeInBytes, isBlocking);
        return recorded(start, sizeInBytes / audioRecord.getFormat().getFrameSizeInBytes(), isBlocking, read);
    }

    @Implementation
    protected int native_read_in_short_array(short[] audioData, int offsetInShorts, int sizeInShorts,
            boolean isBlocking) {
        long start = System.nanoTime();
        int read = source().readInShortArray(audioData, offsetInShorts, sizeInShorts, isBlocking);
        return recorded(start, sizeInShorts / audioRecord.getChannelCount(), isBlocking, read);
    }

    @Implementation
    protected int native_read_in_float_array(float[] audioData, int offsetInFloats, int sizeInFloats,
            boolean isBlocking) {
        long start = System.nanoTime();
        int read = source().readInFloatArray(audioData, offsetInFloats, sizeInFloats, isBlocking);
        return recorded(start, sizeInFloats / audioRecord.getChannelCount(), isBlocking, read);
    }

    @Implementation
    protected int native_read_in_direct_buffer(Object jBuffer, int sizeInBytes, boolean isBlocking) {
        long start = System.nanoTime();
        int read = source().readInDirectBuffer(((ByteBuffer) jBuffer).duplicate(), sizeInBytes, isBlocking);
        return recorded(start, sizeInBytes / audioRecord.getFormat().getFrameSizeInBytes(), isBlocking, read);
    }

    /** The sound the microphone hears: the source set through ShadowAudioRecord for this recorder, or the room's. */
    private ShadowAudioRecord.AudioRecordSource source() {
        AtomicReference<ShadowAudioRecord.AudioRecordSourceProvider> provider =
                ReflectionHelpers.getStaticField(ShadowAudioRecord.class, "audioRecordSourceProvider");
        ShadowAudioRecord.AudioRecordSource source = provider.get().get(audioRecord);
        return source == ReflectionHelpers.getStaticField(ShadowAudioRecord.class, "DEFAULT_SOURCE") ? room : source;
    }

    /** A blocking read returns once its frames have been recorded, counted from when it started. */
    private int recorded(long start, int frames, boolean isBlocking, int read) {
        // Only blocking reads wait. A non-blocking read here gets every sample it asks for at
        // once, whereas a phone's recorder returns only what has been recorded so far, possibly
        // nothing. The wait counts from the read's start: 4000 frames at 16000 Hz end 250 ms after
        // it.
        if (isBlocking && read > 0) {
            long end = start + TimeUnit.SECONDS.toNanos(frames) / audioRecord.getSampleRate();
            try {
                long left = end - System.nanoTime();
                if (left > 0) {
                    TimeUnit.NANOSECONDS.sleep(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return read;
    }

    // What the microphone hears when no test source is set: silence, noise, loud or keyword.
    static volatile String sound = "silence";
    // When the keyword was last said (System.nanoTime()), 0 before.
    private static volatile long spokenAt;

    /** The room's sound at the microphone: silence, noise, loud (a shout) or keyword (the spoken keyword). */
    public static void hear(String what) {
        if ("keyword".equals(what)) {
            spokenAt = System.nanoTime();
        }
        sound = what;
    }

    /** The test's sound source is taken away after each test, as Robolectric's recorder does. */
    @Resetter
    public static void reset() {
        ShadowAudioRecord.clearSource();
        sound = "silence";
        spokenAt = 0;
    }

    // The spoken keyword: the lengths of its sounds in ms, the pitch and the formants of its vowel.
    private static final int PAUSE_MS = 200;
    private static final int CH_MS = 100;
    private static final int EE_MS = 300;
    private static final int SE_MS = 150;
    private static final double PITCH = 150;
    private static final double[] FORMANTS = {280, 2250, 3000};
    private static final double[] BANDWIDTHS = {80, 120, 150};
    private static final double[] FORMANT_LEVELS = {1, 0.2, 0.1};
    // The vowel's harmonics up to 4000 Hz, each as loud as the formants make it, with peaks of 9000 at most.
    private static final double[] HARMONICS = new double[(int) (4000 / PITCH)];

    static {
        double sum = 0;
        for (int k = 1; k <= HARMONICS.length; k++) {
            for (int i = 0; i < FORMANTS.length; i++) {
                double off = (k * PITCH - FORMANTS[i]) / BANDWIDTHS[i];
                HARMONICS[k - 1] += FORMANT_LEVELS[i] / (1 + off * off);
            }
            sum += HARMONICS[k - 1];
        }
        for (int k = 0; k < HARMONICS.length; k++) {
            HARMONICS[k] *= 9000 / sum;
        }
    }

    /** The room's sound as this recorder records it, sample by sample at its sample rate. */
    private class Room implements ShadowAudioRecord.AudioRecordSource {
        private final Random random = new Random();
        private long startedAt;
        private long count;
        // The word this recorder last heard said, and where it is in it (in samples; -1 when not in a word).
        private long heard;
        private int inWord = -1;

        private double next() {
            int rate = audioRecord.getSampleRate();
            long said = spokenAt;
            if (said != heard) {
                heard = said;
                inWord = said > startedAt ? 0 : -1;
            }
            count++;
            if (inWord >= 0) {
                // The room falls quiet for a moment before the word.
                double t = (double) inWord++ / rate - PAUSE_MS / 1000.0;
                if (t < 0) {
                    return 0;
                }
                double ch = CH_MS / 1000.0;
                double ee = ch + EE_MS / 1000.0;
                double end = ee + SE_MS / 1000.0;
                if (t >= end) {
                    inWord = -1;
                } else if (t < ch) {
                    return ramp(t, 0, ch) * 3000 * (2 * random.nextDouble() - 1);
                } else if (t < ee) {
                    double vowel = 0;
                    for (int k = 1; k <= HARMONICS.length; k++) {
                        vowel += HARMONICS[k - 1] * Math.sin(2 * Math.PI * k * PITCH * (t - ch));
                    }
                    return ramp(t, ch, ee) * vowel;
                } else {
                    return ramp(t, ee, end) * 2000 * (2 * random.nextDouble() - 1);
                }
            }
            switch (sound) {
                case "noise":
                    return 5000 * (2 * random.nextDouble() - 1);
                case "loud":
                    return count % 2 == 0 ? 20000 : -20000;
                default:
                    return 0;
            }
        }

        /** A sound from a to b fades in and out over 20 ms. */
        private double ramp(double t, double a, double b) {
            return Math.max(0, Math.min(1, Math.min(t - a, b - t) / 0.02));
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            int channels = audioRecord.getChannelCount();
            for (int i = 0; i + channels <= sizeInShorts; i += channels) {
                short sample = (short) Math.round(next());
                for (int c = 0; c < channels; c++) {
                    audioData[offsetInShorts + i + c] = sample;
                }
            }
            return sizeInShorts;
        }

        @Override
        public int readInFloatArray(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
            int channels = audioRecord.getChannelCount();
            for (int i = 0; i + channels <= sizeInFloats; i += channels) {
                float sample = (float) (next() / 32768);
                for (int c = 0; c < channels; c++) {
                    audioData[offsetInFloats + i + c] = sample;
                }
            }
            return sizeInFloats;
        }

        /** 16-bit samples little-endian, 8-bit ones unsigned. */
        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            int channels = audioRecord.getChannelCount();
            boolean wide = audioRecord.getAudioFormat() != AudioFormat.ENCODING_PCM_8BIT;
            int frameSize = channels * (wide ? 2 : 1);
            for (int i = 0; i + frameSize <= sizeInBytes; i += frameSize) {
                int sample = (int) Math.round(next());
                for (int c = 0; c < channels; c++) {
                    int at = offsetInBytes + i + c * (wide ? 2 : 1);
                    if (wide) {
                        audioData[at] = (byte) sample;
                        audioData[at + 1] = (byte) (sample >> 8);
                    } else {
                        audioData[at] = (byte) ((sample >> 8) + 128);
                    }
                }
            }
            return sizeInBytes;
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
            byte[] bytes = new byte[Math.min(sizeInBytes, buffer.remaining())];
            readInByteArray(bytes, 0, bytes.length, isBlocking);
            buffer.put(bytes);
            return bytes.length;
        }
    }
}
