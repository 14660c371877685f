/*
 * Builds one TextView per MODES entry in a horizontal row. Every user switch goes through
 * switchTo, which checks the range, the current mode and the enableMode lock, recolours the
 * labels, and calls the hosting Context if it is a ModeChangeListener. enableMode moves the
 * selection silently. mCurrentIndex and mEnabledMode are the whole state, and updateModeViews must
 * run after either changes.
 */
package com.huawei.cardreader.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.Log;

/**
 * Mode switcher of the card reader: "single" takes one card and returns at once, "multiple" takes
 * several cards with a review after each. The modes sit side by side; a tap on one, or a slide,
 * selects it and tells the activity, which is the ModeChangeListener.
 */
public class CardSwitcher extends LinearLayout {
    private static final String TAG = "osgi NCAM_" + CardSwitcher.class.getSimpleName();

    /**
     * Parallel to MODE_TITLES; index 0 is the starting mode, and these strings are what
     * onModeChange receives.
     */
    private static final String[] MODES = {"single", "multiple"};
    private static final int[] MODE_TITLES = {R.string.card_mode_single, R.string.card_mode_multiple};
    private static final int MODE_PADDING_DP = 12;

    private TextView[] mModeViews = new TextView[MODES.length];
    private int mCurrentIndex = 0;
    /**
     * The only mode that may still be selected once enableMode was called; null allows every
     * mode.
     */
    private String mEnabledMode = null;

    public CardSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        // 12 dp in pixels for the screen's density, for example 36 at density 3.0; the cast
        // truncates.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MODE_PADDING_DP,
                getResources().getDisplayMetrics());
        for (int i = 0; i < MODES.length; i++) {
            final int index = i;
            TextView modeView = new TextView(context);
            modeView.setText(MODE_TITLES[i]);
            modeView.setGravity(Gravity.CENTER);
            modeView.setPadding(padding, padding, padding, padding);
            modeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchTo(index);
                }
            });
            mModeViews[i] = modeView;
            addView(modeView);
        }
        updateModeViews();
    }

    /**
     * A slide to the left brings the mode on the right, as on a strip moved by the finger.
     */
    public boolean slideLeft() {
        return switchTo(mCurrentIndex + 1);
    }

    public boolean slideRight() {
        return switchTo(mCurrentIndex - 1);
    }

    /**
     * Selects the mode and keeps the switcher on it; the listener is not told, since the caller
     * is already in that mode.
     */
    public void enableMode(String mode) {
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(mode)) {
                // An unknown mode changes nothing and keeps an earlier lock; nothing in this class
                // sets the lock back to null.
                mEnabledMode = mode;
                mCurrentIndex = i;
                updateModeViews();
                return;
            }
        }
    }

    /**
     * Returns false, changing nothing, for a mode out of range, the current one or a disabled one.
     */
    private boolean switchTo(int index) {
        // A slide past either end, or a tap on the selected label, returns false here; for
        // example, slideLeft on "multiple" asks for index 2.
        if (index < 0 || index >= MODES.length || index == mCurrentIndex) {
            return false;
        }
        // Once locked, the locked mode is also the current one, so from then on every switch is
        // refused.
        if (mEnabledMode != null && !mEnabledMode.equals(MODES[index])) {
            return false;
        }
        mCurrentIndex = index;
        updateModeViews();
        Log.i(TAG, "switch to " + MODES[index]);
        // A Context that is not a ModeChangeListener still sees the labels change but gets no
        // callback.
        if (getContext() instanceof ModeChangeListener) {
            ((ModeChangeListener) getContext()).onModeChange(MODES[index]);
        }
        return true;
    }

    private void updateModeViews() {
        for (int i = 0; i < MODES.length; i++) {
            mModeViews[i].setTextColor(i == mCurrentIndex ? getContext().getColor(R.color.selected_text_color)
                    : Color.WHITE);
            // A disabled label ignores taps, so the lock stops clicks before they reach switchTo.
            mModeViews[i].setEnabled(mEnabledMode == null || mEnabledMode.equals(MODES[i]));
        }
    }
}
