/*
 * Preview surface whose only change from its base class is the aspect ratio: the long side of the
 * real display divided by the short side, so the ratio is always at least 1. A 1080x2340 display
 * gives 2340 / 1080, about 2.17. On wide-screen tablets the ratio is fixed at 16/9 regardless of
 * the display size.
 */
package com.huawei.rapidcapture;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.WindowManager;

import com.huawei.camera2.utils.AppUtil;

public class RapidCameraSurfaceView extends AbstractCameraSurfaceView {
    public RapidCameraSurfaceView(Context context) {
        super(context);
    }

    public RapidCameraSurfaceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RapidCameraSurfaceView(
            final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected double getRatio() {
        double ratio;
        Point displaySize = getRealDisplaySize();
        if (displaySize.x >= displaySize.y) {
            ratio = (double) displaySize.x / displaySize.y;
        } else {
            ratio = (double) displaySize.y / displaySize.x;
        }
        if (AppUtil.isTabletProduct() && AppUtil.isWideScreenTablet()) {
            ratio = 16.0 / 9.0;
        }
        return ratio;
    }

    /**
     * Get the screen's real display size, including system decorations
     */
    @TargetApi(17)
    @SuppressWarnings("deprecation")
    public Point getRealDisplaySize() {
        // getRealSize reports the full display including system decorations, not just the app
        // area.
        Point displaySize = new Point();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealSize(displaySize);
        return displaySize;
    }
}
