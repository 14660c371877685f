/*
 * A conflictable layout that inflates the timer indicator layout into itself and reports priority
 * 1.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.view.LayoutInflater;

import com.bumptech.glide.R;

/**
 * This layout contains the timer indicator.
 */
public class TimerIndicatorLayout extends ConflictableLayout {
    public TimerIndicatorLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.timer_indicator_layout,this);
    }

    @Override
    public int getPriority() {
        return 1;
    }

}
