/*
 * Stand-in for the phone's microphone, the native recorder behind android.media.AudioRecord
 * (Robolectric's ShadowAudioRecord hands each read its samples at once, so a recording loop spins).
 * A microphone delivers its samples at its sample rate: a blocking read returns once the samples it
 * asks for have been recorded, that is after their duration (e.g. 8000 16-bit mono samples at
 * 8000 Hz take one second). It takes the place of Robolectric's ShadowAudioRecord (a final class);
 * what the microphone hears is the source that a test sets through ShadowAudioRecord.setSource
 * (silence when none is set).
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@Implements(value = AudioRecord.class)
public class ShadowHardwareAudioRecord {
    @RealObject
    private AudioRecord audioRecord;

    /** The size of the recorder's buffer: a quarter second of frames. */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        if (audioFormat != AudioFormat.ENCODING_PCM_8BIT && audioFormat != AudioFormat.ENCODING_PCM_16BIT) {
            return AudioRecord.ERROR_BAD_VALUE;
        }
        int frameSize = channelCount * (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
        return frameSize * (sampleRateInHz / 4);
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected boolean native_setInputDevice(int deviceId) {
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

    /** The sound the microphone hears: the source set through ShadowAudioRecord for this recorder. */
    private ShadowAudioRecord.AudioRecordSource source() {
        AtomicReference<ShadowAudioRecord.AudioRecordSourceProvider> provider =
                ReflectionHelpers.getStaticField(ShadowAudioRecord.class, "audioRecordSourceProvider");
        return provider.get().get(audioRecord);
    }

    /** A blocking read returns once its frames have been recorded, counted from when it started. */
    private int recorded(long start, int frames, boolean isBlocking, int read) {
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

    /** The room's sound at the microphone: silence, noise, loud (a shout) or keyword (the spoken keyword). */
    public static void hear(String what) {
        sound = what;
    }

    /** The test's sound source is taken away after each test, as Robolectric's recorder does. */
    @Resetter
    public static void reset() {
        ShadowAudioRecord.clearSource();
    }
}
