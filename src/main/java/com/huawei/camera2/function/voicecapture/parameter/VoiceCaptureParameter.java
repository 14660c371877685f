/*
 * Stores voice capture settings in shared preferences and tells registered listeners when the
 * on/off value or the mode is written. The on/off value is kept per camera group, chosen from the
 * current camera id, so setCameraId must come before reads and writes for the right camera. A
 * separate one-shot flag in an exit-scoped store decides whether the start-failure toast is shown.
 */
package com.huawei.camera2.function.voicecapture.parameter;

import android.content.SharedPreferences;

import com.huawei.camera2.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class VoiceCaptureParameter {
    private SharedPreferences preferences;

    private List<ParameterChangedListener> mParameterListener;

    private int mCameraId;

    private OnCameraIdChanged mCameraIdChangedListener;

    public interface OnCameraIdChanged {
        void onCameraIdChanged(int cameraId);
    }

    public VoiceCaptureParameter(SharedPreferences preferences) {
        mParameterListener = new ArrayList<>();
        mCameraId = 0;
        this.preferences = preferences;
    }

    /**
     * Listeners are called synchronously on the writer's thread, in registration order. Null
     * entries are skipped.
     */
    private void notify(String key, String value) {
        for (ParameterChangedListener listener : mParameterListener) {
            if (listener != null) {
                listener.onParameterChanged(key, value);
            }
        }
    }

    public void addParameterChangedListener(ParameterChangedListener listener) {
        // Duplicates are not added, so each listener hears a given write once.
        if (!mParameterListener.contains(listener)) {
            mParameterListener.add(listener);
        }
    }

    public String readModeValue(String defValue) {
        return PreferencesUtil.readString(preferences, "persist_forever", "voice_capture_mode_key", 3, 63, defValue);
    }

    public boolean readShowStartFailureToastValue() {
        // The first read after arming returns true and stores "false". Later reads return false
        // until writeShowStartFailureToastValue stores "true" again.
        String readShowStartFailureToastValue = PreferencesUtil.readString("persist_till_exit", "need_show_start_failure_toast", "true");
        if ("true".equals(readShowStartFailureToastValue)) {
            PreferencesUtil.writeString("persist_till_exit", "need_show_start_failure_toast", "false");
        }
        return "true".equals(readShowStartFailureToastValue);
    }

    public String readValue() {
        // Camera id 0 maps to group 2 and any other id to group 1. The result is "off" when
        // nothing is stored.
        int groupType = (mCameraId == 0) ? 2 : 1;
        return PreferencesUtil.readString(preferences, "persist_forever", "voice_capture_key", groupType, 63, "off");
    }

    public void removeParameterChangedListener(ParameterChangedListener listener) {
        mParameterListener.remove(listener);
    }

    public void setCameraId(int cameraId) {
        this.mCameraId = cameraId;
        // The listener fires on every call, even when the id is unchanged.
        if(mCameraIdChangedListener != null){
            mCameraIdChangedListener.onCameraIdChanged(cameraId);
        }
    }

    public void setCameraIdChangedListener(OnCameraIdChanged mCameraIdChanged) {
        this.mCameraIdChangedListener = mCameraIdChanged;
    }

    public void writeModeValue(String value) {
        PreferencesUtil.writeString(preferences, "persist_forever", "voice_capture_mode_key", value);
        notify("voice_capture_mode_key", value);
    }

    public void writeShowStartFailureToastValue(String value) {
        // Re-arms the one-shot flag so the next readShowStartFailureToastValue returns true.
        PreferencesUtil.writeString("persist_till_exit", "need_show_start_failure_toast", "true");
    }

    public void writeValue(String value) {
        int groupType = (mCameraId == 0) ? 2 : 1;
        // The group comes from the current camera id, and listeners receive only the key and
        // value, not the group.
        PreferencesUtil.writeString(preferences, "persist_forever", "voice_capture_key", groupType, 63, value);
        notify("voice_capture_key", value);
    }
}
