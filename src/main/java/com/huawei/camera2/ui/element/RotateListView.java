/*
 * Rotates the whole list view through its own rotation property. setOrientation normalizes the
 * degree, tells the listener the target and cancels any running turn. It then animates, or sets,
 * the rotation the shorter way towards -degree, and reports the target again once the turn ends.
 * The rotation property is not kept in [0, 360): each turn adds its diff to the current value,
 * which stays equal to -degree only modulo 360.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.widget.ListView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;

/**
 * List view that turns as a whole, about its centre, against the device orientation. The
 * listener hears the target degree before the turn starts, so it can resize the list for the new
 * orientation, and again when the turn has ended.
 */
public class RotateListView extends ListView implements Rotatable {
    // angular velocity of the turn, as in OrientationLinearLayout
    private static final float DEGREES_PER_SECOND = 214.28572f;

    /**
     * Normalized target of the latest call, used to skip repeated calls.
     */
    private int mTargetDegree = 0;

    private RotationChangedListener mRotationChangedListener;

    /**
     * listener when rotation changed
     */
    public interface RotationChangedListener {

        /**
         * called before the rotation start
         *
         * @param targetDegree target rotation degree
         */
        void onBeforeRotationChanged(int targetDegree);

        /**
         * called when the rotation end
         *
         * @param displayOrientation degree currently
         */
        void onAfterRotationChanged(int displayOrientation);
    }

    public RotateListView(Context context) {
        super(context);
    }

    /**
     * set rotate listener.
     *
     * @param listener listener
     */
    public void setRotationChangedListener(RotationChangedListener listener) {
        mRotationChangedListener = listener;
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        // -1 is the unknown orientation and leaves the view as it is.
        if (degree == -1) {
            return;
        }
        degree = degree >= 0 ? degree % 360 : 360 + degree % 360;
        if (degree == mTargetDegree) {
            return;
        }
        mTargetDegree = degree;
        if (mRotationChangedListener != null) {
            mRotationChangedListener.onBeforeRotationChanged(degree);
        }
        // Cancelling first makes getRotation below read the angle where the running turn stopped,
        // so the new turn starts from there.
        animate().cancel();
        float current = getRotation();
        // The view turns opposite to the degree, the shorter way round, so diff is in [-180, 180).
        float diff = ((-degree - current) % 360 + 540) % 360 - 180;
        final int targetDegree = degree;
        Runnable endAction = new Runnable() {
            @Override
            public void run() {
                if (mRotationChangedListener != null) {
                    mRotationChangedListener.onAfterRotationChanged(targetDegree);
                }
            }
        };
        if (animation) {
            // The duration grows with the angle, so 90 degrees take 1000 * 90 / 214.28572 ≈ 420
            // ms.
            animate().rotation(current + diff)
                    .setDuration((long) (1000.0f * Math.abs(diff) / DEGREES_PER_SECOND))
                    .setInterpolator(AppUtil.getInterpolator(R.anim.cubic_bezier_interpolator_type_a))
                    .withEndAction(endAction);
        } else {
            setRotation(current + diff);
            // Without animation the listener hears both calls within this one.
            endAction.run();
        }
    }
}
