/*
 * Background for the countdown view: one drawable in the normal state, another when state_pressed
 * is set. The back-camera countdown behavior creates a new instance for each countdown and sets it
 * on the view.
 */
package com.huawei.camera2.function.timercapture;

import android.graphics.drawable.StateListDrawable;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.PluginContext;

/**
 * countdown shading status list drawable
 */

public class CountDownBackgroundDrawable extends StateListDrawable {
    public CountDownBackgroundDrawable(PluginContext pluginContext){
        addState(new int[] { -android.R.attr.state_pressed }, pluginContext.getDrawable(R.drawable.bg_camera_audio_control));
        addState(new int[] { android.R.attr.state_pressed }, pluginContext.getDrawable(R.drawable.bg_camera_audio_control_pressed));
    }
}
