/*
 * Stand-in for the vendor's audio algorithm client (com.huawei.audioalgo.AudioAlgoClient, part of
 * the phone's system image, not served by any registry): the client of the audio algorithm
 * service that records stereo video. It plays a phone whose service records in the video scene:
 * asked for its supported scenes (RECORD_SUPPORTEDSCENE) it names the video, directional video
 * and off scenes; each "KEY=value" it is given is kept as the key's value and among the last
 * parameters set.
 */
package com.huawei.audioalgo;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps parameters in static collections shared by every instance across the whole JVM, so values
 * set in one test stay visible to later ones; nothing here clears them.
 */
public class AudioAlgoClient {
    private static final String TAG = "AudioAlgoClient";
    private static final String SUPPORTED_SCENES = "video,video-dir,off";
    private static final Map<String, String> PARAMETERS = new HashMap<>();
    private static final List<String> SET = new ArrayList<>();

    public AudioAlgoClient() {
    }

    public void bindService(Context context) {
        Log.d(TAG, "bindService");
    }

    public void unbindService(Context context) {
        Log.d(TAG, "unbindService");
    }

    /** The value of the key: the supported scenes, or the value set last. */
    public String getParameter(String key) {
        if ("RECORD_SUPPORTEDSCENE".equals(key)) {
            return SUPPORTED_SCENES;
        }
        synchronized (PARAMETERS) {
            return PARAMETERS.get(key);
        }
    }

    /** Sets "KEY=value". */
    public void setParameter(String keyValue) {
        Log.d(TAG, "setParameter " + keyValue);
        int split = keyValue.indexOf('=');
        synchronized (PARAMETERS) {
            // A string without '=' is stored as a key with an empty value, for example "MODE"
            // gives MODE mapped to "".
            PARAMETERS.put(split < 0 ? keyValue : keyValue.substring(0, split), split < 0 ? "" : keyValue.substring(split + 1));
            SET.add(keyValue);
        }
    }

    /** The parameters set since the service started, oldest first ("KEY=value"). */
    public static List<String> parametersSet() {
        synchronized (PARAMETERS) {
            return new ArrayList<>(SET);
        }
    }
}
