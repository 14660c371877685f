/*
 * Stand-in for the voice command engine's native library (libJniVoiceCapture, behind the native
 * methods of ivwzk; no registry serves it), which spots the spoken keyword in the microphone's
 * samples. The vendor's trained recogniser is not rebuilt; this plain spotter hears the keyword
 * of every locale, "Cheese" (word id 2; ids 0 and 1 are Simplified Chinese words, not spotted):
 * - jniProcessData takes the recorded samples (16-bit little-endian mono at 16000 Hz, as the app
 *   records for it) and cuts them into 30 ms frames, keeping the rest for the next call. A frame
 *   is quiet, voiced (a pitch of 80 to 400 Hz by autocorrelation, few zero crossings), a hiss
 *   (many zero crossings, no pitch) or neither;
 * - a word is what lies between quiet pauses of 60 ms or more (a word longer than 1.5 s is none).
 *   "Cheese" is a hiss of 60 to 240 ms ("ch"), a voiced "ee" of 150 to 600 ms and a hiss of 60
 *   to 300 ms ("se"). Its score is the share in percent of the "ee" frames whose pitch stays
 *   within 10% of the vowel's and whose spectrum is that of "ee" (Goertzel: the harmonic near its
 *   second formant, 2300 Hz, well above the one near 1100 Hz); it is spotted when the score
 *   reaches the word's threshold (jniSetParam parameter 101, 38 by default). Silence, noise and
 *   a steady sound make no such word;
 * - a spotted word goes to the app through ivwzk.onCallMessage(2, its end in ms since jniCreate),
 *   and jniProcessData returns 1 (0 otherwise).
 * jniCreate takes the keyword model that the app reads from its assets (ivModel.irf, a stand-in
 * file that names the word) and fails (-1) on an empty one. Robolectric instruments ivwzk for
 * this shadow, and there its System.loadLibrary call is a no-op: the library counts as loaded.
 */
package com.huawei.camera.host;

import android.util.Log;

import com.huawei.camera2.function.voicecapture.iflytek.wakeup.ivwzk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = ivwzk.class)
public class ShadowHardwareVoiceWakeup {
    private static final String TAG = "ivwzk";
    private static final int RATE = 16000;
    private static final int FRAME = RATE * 30 / 1000;
    private static final int FRAME_MS = 30;
    private static final int CHEESE = 2;
    private static final int PARAM_THRESHOLD = 101;
    private static final int DEFAULT_THRESHOLD = 38;
    private static final int QUIET = 0;
    private static final int VOICED = 1;
    private static final int HISS = 2;
    private static final int OTHER = 3;

    private static boolean created;
    private static final Map<Integer, Integer> thresholds = new HashMap<>();
    private static final double[] frame = new double[FRAME];
    private static int filled;
    private static long frames;
    // The word being heard: its sounds (kind and length in frames), the pitch and "ee" flag of its voiced frames.
    private static final List<int[]> sounds = new ArrayList<>();
    private static final List<Double> pitches = new ArrayList<>();
    private static final List<Boolean> ees = new ArrayList<>();
    private static int wordFrames;
    private static int quietFrames;

    @Implementation
    protected static synchronized int jniCreate(byte[] recvBuffer, int volField) {
        if (recvBuffer == null || volField <= 0) {
            return -1;
        }
        created = true;
        thresholds.clear();
        filled = 0;
        frames = 0;
        forget();
        Log.i(TAG, "create, model of " + volField + " bytes");
        return 0;
    }

    @Implementation
    protected static synchronized int jniDestroy() {
        created = false;
        return 0;
    }

    /** Parameter 101 sets the threshold (key) of the word with id value. */
    @Implementation
    protected static synchronized int jniSetParam(int wordId, int key, int value) {
        if (!created || wordId != PARAM_THRESHOLD) {
            return -1;
        }
        thresholds.put(value, key);
        return 0;
    }

    @Implementation
    protected static synchronized int jniProcessData(byte[] processBuffer, int currentPosition) {
        if (!created) {
            return -1;
        }
        int found = 0;
        for (int i = 0; i + 1 < currentPosition; i += 2) {
            frame[filled++] = (short) ((processBuffer[i] & 0xff) | (processBuffer[i + 1] << 8));
            if (filled == FRAME) {
                filled = 0;
                frames++;
                if (hear(frame)) {
                    Log.i(TAG, "keyword " + CHEESE + " at " + frames * FRAME_MS + " ms");
                    ivwzk.onCallMessage(CHEESE, (int) (frames * FRAME_MS));
                    found = 1;
                }
            }
        }
        return found;
    }

    /** Takes in one frame; true when it ends a spoken keyword. */
    private static boolean hear(double[] samples) {
        double energy = 0;
        int crossings = 0;
        for (int i = 0; i < FRAME; i++) {
            energy += samples[i] * samples[i];
            if (i > 0 && (samples[i] >= 0) != (samples[i - 1] >= 0)) {
                crossings++;
            }
        }
        double rms = Math.sqrt(energy / FRAME);
        double zeroCrossings = (double) crossings / FRAME;
        if (rms < 200) {
            if (++quietFrames == 2) {
                boolean spotted = wordFrames > 0 && isKeyword();
                forget();
                return spotted;
            }
            return false;
        }
        quietFrames = 0;
        if (++wordFrames > 1500 / FRAME_MS) {
            // No word is that long: noise or a steady sound.
            sounds.clear();
            return false;
        }
        double pitch = zeroCrossings < 0.3 ? pitch(samples) : 0;
        int kind = pitch > 0 ? VOICED : zeroCrossings >= 0.3 ? HISS : OTHER;
        if (kind == VOICED) {
            pitches.add(pitch);
            ees.add(goertzel(samples, near(2300, pitch)) > 4 * goertzel(samples, near(1100, pitch)));
        }
        if (kind != OTHER) {
            int[] last = sounds.isEmpty() ? null : sounds.get(sounds.size() - 1);
            if (last != null && last[0] == kind) {
                last[1]++;
            } else {
                sounds.add(new int[] {kind, 1});
            }
        }
        return false;
    }

    private static void forget() {
        sounds.clear();
        pitches.clear();
        ees.clear();
        wordFrames = 0;
        quietFrames = 0;
    }

    /** Whether the word heard is "ch" "ee" "se" with a score that reaches the keyword's threshold. */
    private static boolean isKeyword() {
        if (sounds.size() != 3 || sounds.get(0)[0] != HISS || sounds.get(1)[0] != VOICED
                || sounds.get(2)[0] != HISS) {
            return false;
        }
        if (!within(sounds.get(0)[1], 60, 240) || !within(sounds.get(1)[1], 150, 600)
                || !within(sounds.get(2)[1], 60, 300)) {
            return false;
        }
        Double[] sorted = pitches.toArray(new Double[0]);
        Arrays.sort(sorted);
        double median = sorted[sorted.length / 2];
        int matching = 0;
        for (int i = 0; i < pitches.size(); i++) {
            if (Math.abs(pitches.get(i) - median) <= 0.1 * median && ees.get(i)) {
                matching++;
            }
        }
        int score = 100 * matching / pitches.size();
        Log.i(TAG, "word ch-ee-se, pitch " + Math.round(median) + " Hz, score " + score);
        return score >= thresholds.getOrDefault(CHEESE, DEFAULT_THRESHOLD);
    }

    private static boolean within(int frameCount, int minMs, int maxMs) {
        return frameCount * FRAME_MS >= minMs && frameCount * FRAME_MS <= maxMs;
    }

    /** The pitch in Hz by autocorrelation over periods of 2.5 to 12.5 ms, or 0 for a frame without one. */
    private static double pitch(double[] samples) {
        double[] r = new double[RATE / 80 + 1];
        double best = 0;
        for (int lag = RATE / 400; lag < r.length; lag++) {
            double sum = 0;
            double a = 0;
            double b = 0;
            for (int i = 0; i + lag < FRAME; i++) {
                sum += samples[i] * samples[i + lag];
                a += samples[i] * samples[i];
                b += samples[i + lag] * samples[i + lag];
            }
            r[lag] = a > 0 && b > 0 ? sum / Math.sqrt(a * b) : 0;
            best = Math.max(best, r[lag]);
        }
        if (best < 0.7) {
            return 0;
        }
        // The shortest period that repeats about as well as the best one (not its multiples).
        for (int lag = RATE / 400; lag < r.length; lag++) {
            if (r[lag] >= 0.9 * best && r[lag] >= r[lag - 1] && (lag + 1 == r.length || r[lag] >= r[lag + 1])) {
                return (double) RATE / lag;
            }
        }
        return 0;
    }

    /** The harmonic of the pitch nearest to that frequency. */
    private static double near(double frequency, double pitch) {
        return Math.max(1, Math.round(frequency / pitch)) * pitch;
    }

    /** The power of the frame at that frequency (Goertzel). */
    private static double goertzel(double[] samples, double frequency) {
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency / RATE);
        double s1 = 0;
        double s2 = 0;
        for (double sample : samples) {
            double s0 = sample + coefficient * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        return s1 * s1 + s2 * s2 - coefficient * s1 * s2;
    }

    /** The engine goes with the phone at the end of each test. */
    @Resetter
    public static synchronized void reset() {
        created = false;
        thresholds.clear();
        filled = 0;
        frames = 0;
        forget();
    }
}
