/*
 * Places the dot list of the local watermark library and turns it against the device orientation.
 * setLayoutParams() computes the portrait top margin, shrinking it so the list fits the screen
 * height, and centres the list horizontally. An orientation change maps the device angle to the
 * opposite view angle. After 200 ms it shifts the list toward a side edge and rotates it.
 */
package com.huawei.camera2.function.watermark.wm;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.watermark.ui.watermarklib.WMDotListView;

public class CameraWMDotListView extends WMDotListView {
    private static final String TAG = CameraWMDotListView.class.getSimpleName();
    private int mDotListViewLandscapeMarginTop;
    /**
     * Portrait top margin in pixels, reused by adjustDotListPosition to work out the vertical
     * shift when the list is turned sideways.
     */
    private int mDotListViewPortraitMarginTop;
    /**
     * View rotation in degrees, only ever 0, 90 or 270; written by setLayoutParams(int) and read
     * when the delayed runnable runs.
     */
    private int orientation = 0;

    public CameraWMDotListView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    private void adjustDotListPosition() {
        int height = getMeasuredHeight();
        Log.d(TAG, "adjustDotListPosition, h:" + height + ";this:" + this);
        // Before the first measure the height is 0, so the root view's measured height is used
        // instead.
        if (height == 0) {
            height = getRootView().getMeasuredHeight();
        }
        Log.d(TAG, "adjustDotListPosition, mTargetDegree: " + orientation);
        float translationX = 0;
        float translationY = 0;
        // The list is centred at screen width / 2; this shift moves its centre to the landscape
        // margin plus half its height, so once rotated its left edge sits at the margin. For
        // example, width 1080, margin 40 and height 60 give -(540 - 40 - 30) = -470.
        if (orientation == 90) {
            translationX = -(AppUtil.getScreenWidth() / 2
                    - this.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.watermark_locallibpage_dotlist_landscape_marginleft)
                    - height / 2);
            // The vertical centre moves to the pager top margin plus half the screen width, which
            // is the middle of the pager, since the pager is as tall as the screen is wide.
            translationY = -(mDotListViewPortraitMarginTop + height / 2
                    - (this.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.watermark_locallibpage_viewpager_margintop)
                            + AppUtil.getScreenWidth() / 2));
        } else if (orientation == 270) {
            // Mirror of the 90 case: the list shifts right by the same amount so it sits the same
            // margin from the right edge, with the same vertical shift.
            translationX = AppUtil.getScreenWidth() / 2
                    - this.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.watermark_locallibpage_dotlist_landscape_marginleft)
                    - height / 2;
            translationY = -(mDotListViewPortraitMarginTop + height / 2
                    - (this.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.watermark_locallibpage_viewpager_margintop)
                            + AppUtil.getScreenWidth() / 2));
        } else {
            // Any other angle clears an earlier shift, returning the list to its laid-out place.
            translationX = 0;
            translationY = 0;
        }
        setTranslationX(translationX);
        setTranslationY(translationY);
        requestLayout();
    }

    @Override
    public void setLayoutParams() {
        mDotListViewPortraitMarginTop =
                AppUtil.toBaseDimension(
                        AppUtil.getDimensionPixelSize(R.dimen
                                .watermark_locallibpage_dotlist_portrait_margintop));
        int dotListHeight = this.getContext().getResources()
                .getDimensionPixelSize(R.dimen.watermark_locallibpage_dotlist_height);
        int baseHeight = AppUtil.getScreenHeight();
        // If the margin plus the list height exceeds the screen height, the margin shrinks so the
        // list bottom meets the screen bottom; for example, screen 2000, list 60 and margin 1980
        // give a margin of 1940.
        if (baseHeight < dotListHeight + mDotListViewPortraitMarginTop) {
            mDotListViewPortraitMarginTop = baseHeight - dotListHeight;
        }
        mDotListViewLandscapeMarginTop = mDotListViewPortraitMarginTop / 2;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.getContext().getResources()
                .getDimensionPixelSize(R.dimen.watermark_locallibpage_dotlist_width),
                this.getContext().getResources().getDimensionPixelSize(R.dimen.watermark_locallibpage_dotlist_height));
        layoutParams.topMargin = mDotListViewPortraitMarginTop;
        layoutParams.bottomMargin =
                this.getContext().getResources()
                        .getDimensionPixelSize(R.dimen.watermark_locallibpage_dotlist_portrait_marginbottom);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        setLayoutParams(layoutParams);

    }

    @Override
    public void onOrientationChanged(int orientation) {
        setLayoutParams(orientation);
    }

    public void setLayoutParams(int orientation) {
        // The view rotates opposite to the device orientation
        int newOrientations = Math.abs(orientation % 360);
        if (newOrientations == 90) {
            this.orientation = 270;
        } else if (newOrientations == 270) {
            this.orientation = 90;
        } else {
            this.orientation = 0;
        }

        // Each call posts its own runnable 200 ms later on the UI thread, and each reads the
        // orientation field when it runs, so the latest value wins.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                adjustDotListPosition();
                setRotation(CameraWMDotListView.this.orientation);
                requestLayout();
            }
        }, 200);
    }
}
