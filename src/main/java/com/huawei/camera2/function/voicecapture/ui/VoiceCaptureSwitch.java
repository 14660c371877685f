/*
 * A toggle menu item used as the voice capture switch on the settings sub-page. Its constructors
 * chain down to the four-argument super constructor, and every layout pass resets the title's
 * layout params.
 */
package com.huawei.camera2.function.voicecapture.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.huawei.camera2.ui.menu.item.ToggleButtonMenuItem;
import com.huawei.camera2.utils.Util;

public class VoiceCaptureSwitch extends ToggleButtonMenuItem {

    public VoiceCaptureSwitch(Context context) {
        this(context, null);
    }

    public VoiceCaptureSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceCaptureSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VoiceCaptureSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // -2 is WRAP_CONTENT for width and height; weight 1 lets the title fill the row's spare
        // width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2, 1.0f);
        // A 4 dp left margin, turned into pixels for the current display.
        lp.setMargins(Util.dpToPixel(4.0f, getContext()), 0, 0, 0);
        tvTitle.setLayoutParams(lp);
    }
}
