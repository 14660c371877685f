/*
 * Builds the static state-list background for the recording button, using the same state images as
 * the animated drawable but without the rings. When isDMSupported is true, each state gets a
 * single image. Otherwise each state stacks an audio-control layer under the note image, and both
 * layer sets share one note drawable instance. A negative state entry applies when that state is
 * absent, and a positive one when it is present.
 */
package com.huawei.camera2.mode.voicephoto.record;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.PluginContext;

public class VoiceRecordingDrawableBackground extends StateListDrawable {
    public VoiceRecordingDrawableBackground(PluginContext pluginContext) {
        if (CustomConfigurationUtil.isDMSupported()) {
            addState(new int[]{-16842919}, pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_audionote));
            addState(new int[]{16842919}, pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_audionote_pressed));
            return;
        }
        Drawable audioControlDrawable = pluginContext.getDrawable(R.drawable.bg_camera_audio_control);
        Drawable audioNoteDrawable = pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_audionote);
        Drawable notPressedBgDrawable = new LayerDrawable(new Drawable[]{audioControlDrawable, audioNoteDrawable});
        Drawable pressedBgDrawable = new LayerDrawable(new Drawable[]{pluginContext.getDrawable(R.drawable.bg_camera_audio_control), audioNoteDrawable});
        addState(new int[]{-16842919}, notPressedBgDrawable);
        addState(new int[]{16842919}, pressedBgDrawable);
    }
}
