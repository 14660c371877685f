/*
 * Shows a titled slider with begin, middle and end labels and reports the chosen value to an
 * OnValueChangeListener. The SeekBar counts progress in hundredths of a value, measured from
 * valueBegin, and currentValue keeps that step-rounded offset rather than the absolute value. init
 * must run after construction to set range, step and listener. Dragging updates currentValue, and
 * releasing the thumb snaps it to a step and notifies the listener with doOperate true.
 * setCurrentValue moves the bar from code and notifies with doOperate false.
 */
package com.huawei.camera2.ui.menu.item;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2.utils.Util;

public class SeekBarMenuItem extends LinearLayout {
    private static final String TAG = SeekBarMenuItem.class.getSimpleName();

    private final LayoutInflater inflater;
    private SeekBar seekBar;
    private TextView tvValueBeginText;
    private TextView tvValueMiddleText;
    private TextView tvValueEndText;
    private TextView tvTitle;
    private OnValueChangeListener listener;
    private float valueStep;
    /**
     * Step-rounded offset from valueBegin, not the absolute value; valueBegin is added back before
     * it is reported or announced.
     */
    private float currentValue;
    private int valueBegin;
    private LinearLayout layoutMenuItem;
    private ViewGroup seekBarLayout;

    public SeekBarMenuItem(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        setOrientation(LinearLayout.VERTICAL);
        initViews();
    }

    /**
     * Rounds progress to the nearest multiple of valueStep. With step 0.5, progress 137 gives 1.37
     * / 0.5 + 0.5 = 3.24, which truncates to 3 and yields 1.5. Adding 0.5 before the int cast
     * rounds half up for non-negative progress.
     */
    private float progress2Value(int progress) {
        return valueStep * (int) ((float) progress / 100f / valueStep + 0.5);
    }

    private String getSeekBarContentDescription(float currentValue) {
        // The int cast drops the fraction, so 2.7 is announced as level 2.
        int value = (int) currentValue;
        return tvTitle.getText() + " " + getContext().getString(R.string.accessibility_level) + " "
                + value;
    }

    private void initViews() {
        layoutMenuItem = (LinearLayout) inflater.inflate(R.layout.menu_item_seekbar, this);
        tvTitle = (TextView) layoutMenuItem.findViewById(R.id.menu_seekbar_item_title);
        tvValueBeginText = (TextView) layoutMenuItem.findViewById(R.id.menu_seekbar_item_value_begin);
        tvValueMiddleText = (TextView) layoutMenuItem.findViewById(R.id.menu_seekbar_item_value_middle);
        tvValueEndText = (TextView) layoutMenuItem.findViewById(R.id.menu_seekbar_item_value_end);
        if (CustomConfigurationUtil.isDMSupported()) {
            Util.setLKTypeFace(getContext(), tvTitle, tvValueBeginText, tvValueMiddleText, tvValueEndText);
        }
        seekBar = (SeekBar) layoutMenuItem.findViewById(R.id.menu_seekbar_item_seekbar);
        seekBarLayout = (ViewGroup) layoutMenuItem.findViewById(R.id.menu_seekbar_layout);
        // On touch-down the parent is told not to intercept, so a scrolling container cannot take
        // over a horizontal drag; touch-up hands interception back. Returning false lets the
        // SeekBar handle every event itself.
        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    Log.d(TAG, "seekBar ACTION_DOWN");
                    seekBar.requestFocus();
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    Log.d(TAG, "seekBar ACTION_UP");
                    seekBar.clearFocus();
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                return false;
            }
        });
    }

    public void init(String title, int valueBegin, int valueEnd, float valueStep, float curValue,
            final OnValueChangeListener l) {
        this.listener = l;
        tvTitle.setText(title);
        tvValueBeginText.setText(LocalizeUtil.getLocalizeNumber(valueBegin));
        // Integer division: begin 0 and end 5 label the middle as 2.
        tvValueMiddleText.setText(LocalizeUtil.getLocalizeNumber((valueBegin + valueEnd) / 2));
        tvValueEndText.setText(LocalizeUtil.getLocalizeNumber(valueEnd));
        this.valueStep = valueStep;
        this.valueBegin = valueBegin;
        // Max is set before progress so the initial progress is not clamped to the previous
        // maximum; a range of 1 to 10 gives max 900.
        seekBar.setMax(value2Progress(valueEnd - valueBegin));
        seekBar.setProgress(value2Progress(curValue - valueBegin));
        // The change listener is attached only below, so the setProgress above does not reach
        // onProgressChanged; currentValue is derived here from the progress the bar actually
        // accepted.
        currentValue = progress2Value(seekBar.getProgress());
        layoutMenuItem.setContentDescription(title);
        // Uses the absolute curValue, while later updates add valueBegin to the stored offset.
        seekBarLayout.setContentDescription(getSeekBarContentDescription(curValue));
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // During a drag this only records the rounded offset; the thumb position and the
                // listener are updated when tracking stops.
                currentValue = progress2Value(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStartTrackingTouch");
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch value: " + currentValue + " progress: "
                        + value2Progress(currentValue));
                // Moves the thumb onto the nearest step: with step 0.5, progress 137 is set back
                // to 150.
                seekBar.setProgress(value2Progress(currentValue));
                seekBarLayout.setContentDescription(getSeekBarContentDescription(currentValue + valueBegin));
                if (listener != null) {
                    listener.onValueChanged(currentValue + valueBegin, true);
                }
            }
        });
    }

    /**
     * Offset to progress in hundredths, truncated toward zero: 2.5 gives 250.
     */
    private int value2Progress(float value) {
        return (int) (value * 100f);
    }

    public void setCurrentValue(float value) {
        // The value is absolute, so valueBegin is subtracted to get progress. If the progress
        // changes, onProgressChanged updates currentValue once init has attached it, but the
        // content description stays as it was.
        seekBar.setProgress(value2Progress(value - this.valueBegin));
        if (this.listener != null) {
            // Passes the absolute value unchanged with doOperate false, so listeners can tell it
            // apart from a finished drag.
            this.listener.onValueChanged(value, false);
        }
    }

    /**
     * Receives absolute values; doOperate is true after a finished drag and false after
     * setCurrentValue.
     */
    public interface OnValueChangeListener {
        public void onValueChanged(float value, boolean doOperate);
    }
}
