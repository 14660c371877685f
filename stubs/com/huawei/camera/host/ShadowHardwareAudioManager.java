/*
 * Stand-in for the phone's audio hardware behind android.media.AudioManager.getParameters and
 * setParameters (Robolectric's ShadowAudioManager answers every query with null and refuses
 * "key=value" pairs without a last ';'). The audio HAL answers the query of a capability,
 * "audio_capability=NAME", with "true" for what the phone's audio hardware has: "vdr_ui_support",
 * the directional recording (VDR) of stereo video, on a phone that has it (directionalRecording).
 * It takes "key=value[;key=value...]" with or without the last ';', as a phone does. Everything
 * else stays Robolectric's.
 */
package com.huawei.camera.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowHardwareAudioManager extends ShadowAudioManager {
    // Whether the phone's audio hardware records directionally (VDR).
    private static volatile boolean vdr;

    /** The phone's audio hardware offers the directional recording (VDR) of stereo video (true), or not. */
    public static void directionalRecording(boolean on) {
        vdr = on;
    }

    @Override
    @Implementation
    protected String getParameters(String keys) {
        // Only this exact query is answered here, from the flag set through directionalRecording
        // (false until set); on a phone AudioManager passes every query to the audio hardware.
        if ("audio_capability=vdr_ui_support".equals(keys)) {
            return String.valueOf(vdr);
        }
        return super.getParameters(keys);
    }

    @Override
    @Implementation
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
