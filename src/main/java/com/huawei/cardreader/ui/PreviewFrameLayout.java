/*
 * Fits the largest box of the set ratio into the space the parent offers, then measures the
 * children at exactly that size.
 */
package com.huawei.cardreader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the preview at a fixed aspect ratio. The ratio is long side over short side, so 4/3 gives
 * 1440x1080 on a landscape space of 1920x1080 and 1080x1440 on a portrait one; the frame shrinks
 * whichever side is too long and is centred by its layout gravity.
 */
public class PreviewFrameLayout extends FrameLayout {
    private double mAspectRatio = 4.0 / 3.0;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double ratio) {
        // Compared exactly: only a changed value asks for a new layout pass.
        if (mAspectRatio != ratio) {
            mAspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Without a bounded space on both sides there is nothing to fit the ratio into.
        if (width == 0 || height == 0 || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // For example, at 4/3 on 1200x1080, 1200 is not above 1440, so the height becomes 1200 /
        // (4/3) = 900 instead.
        if (width >= height) {
            if (width > height * mAspectRatio) {
                // Adding 0.5 before the cast rounds these positive sizes to the nearest pixel.
                width = (int) (height * mAspectRatio + 0.5);
            } else {
                height = (int) (width / mAspectRatio + 0.5);
            }
        } else {
            if (height > width * mAspectRatio) {
                height = (int) (width * mAspectRatio + 0.5);
            } else {
                width = (int) (height / mAspectRatio + 0.5);
            }
        }
        // EXACTLY makes the frame take the fitted size and hands that size on to the children.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
