/*
 * Builds the voice capture modes the device supports as two parallel lists, with display strings
 * and enum values at matching indexes. queryCapability must run before the getters return
 * anything. It rebuilds both lists, adds recognition only when the native wake-word library loads,
 * and always adds volume last. The getters return the live lists, not copies.
 */
package com.huawei.camera2.function.voicecapture.parameter;

import com.bumptech.glide.R;
import com.huawei.camera2.function.voicecapture.iflytek.wakeup.ivwzk;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.PluginContext;

import java.util.ArrayList;
import java.util.List;

public class VoiceCaptureModeParameter {

    public enum VoiceCaptureMode {
        /**
         * Each constant holds a string resource id, and getModeValue resolves it to text through
         * the plugin context.
         */
        RECOGNITION(R.string.voice_capture_recognition),
        VOLUME(R.string.voice_capture_volume);

        private int mMode;

        VoiceCaptureMode(int mode) {
            this.mMode = mode;
        }

        public int getMode() {
            return mMode;
        }
    }

    private List<String> mDeviceSupports;
    private List<VoiceCaptureMode> mModeSupports;

    public VoiceCaptureModeParameter() {
        mDeviceSupports = new ArrayList<>();
        mModeSupports = new ArrayList<>();
    }

    public static String getModeValue(PluginContext context, VoiceCaptureMode mode) {
        return context.getString(mode.getMode());
    }

    public List<VoiceCaptureMode> getSupportMode() {
        return mModeSupports;
    }

    public List<String> getSupportedValues() {
        return mDeviceSupports;
    }

    public void queryCapability() {
        mDeviceSupports.clear();
        mModeSupports.clear();

        // If the native library fails to load, both lists hold only the volume entry.
        if (ivwzk.isVoiceRecognitionSupported()) {
            mDeviceSupports.add(AppUtil.getString(R.string.voice_capture_recognition));
            mModeSupports.add(VoiceCaptureMode.RECOGNITION);
        }

        mDeviceSupports.add(AppUtil.getString(R.string.voice_capture_volume));
        mModeSupports.add(VoiceCaptureMode.VOLUME);
    }
}
