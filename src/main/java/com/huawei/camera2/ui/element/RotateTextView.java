/*
 * Keeps a TextView's text upright by turning the whole view opposite to each orientation it gets.
 * The turn happens at once or as an animation whose length grows with the angle.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;

/**
 * Text view that turns as a whole, about its centre, against the device orientation, so the text
 * stays upright.
 */
public class RotateTextView extends TextView implements Rotatable {
    // angular velocity of the turn, as in OrientationLinearLayout
    private static final float DEGREES_PER_SECOND = 214.28572f;

    /**
     * The normalized orientation last accepted; a repeat of it returns early without touching the
     * view.
     */
    private int mTargetDegree = 0;

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        // -1 is the unknown orientation and leaves the view as it is.
        if (degree == -1) {
            return;
        }
        // Folds any input into a positive degree; for example, 450 becomes 90 and -90 becomes 270.
        degree = degree >= 0 ? degree % 360 : 360 + degree % 360;
        if (degree == mTargetDegree) {
            return;
        }
        mTargetDegree = degree;
        // Stops a running turn, so getRotation below reads where that turn stopped and the new
        // turn starts from there.
        animate().cancel();
        float current = getRotation();
        // The view turns opposite to the degree, the shorter way round, so diff is in [-180, 180).
        float diff = ((-degree - current) % 360 + 540) % 360 - 180;
        if (animation) {
            // E.g. from rotation 0 to degree 90, diff is -90, so the view turns to -90 over 1000 *
            // 90 / 214.28572, about 420 ms.
            animate().rotation(current + diff)
                    .setDuration((long) (1000.0f * Math.abs(diff) / DEGREES_PER_SECOND))
                    .setInterpolator(AppUtil.getInterpolator(R.anim.cubic_bezier_interpolator_type_a));
        } else {
            setRotation(current + diff);
        }
    }
}
