/*
 * Image view that shows the latest capture thumbnail. update converts the incoming bitmap and, if
 * the result is non-null and not recycled, plays SnapShotAnimation on it. Otherwise it clears the
 * image and reports the end of the update directly. In both cases it then reports shot-to-see end
 * to the performance radar. The animation calls onThumbnailUpdateStart and onThumbnailUpdateEnd,
 * which forward to an optional listener, and it drives setScale through the "scale" property.
 */
package com.huawei.camera2.function.thumbnail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.BitmapUtil;
import com.huawei.camera2.utils.CameraPerformanceRadar;
import com.huawei.camera2.utils.HwCameraCustUtils;
import com.huawei.camera2.utils.HwCustCustomConfigurationUtil;

/**
 * Thumbnail view.<br>
 * 
 */
public class ThumbnailView extends ImageView {
    public interface ThumbnailUpdateListener {
        void onThumbnailUpdateStart();

        void onThumbnailUpdateEnd();
    }

    /**
     * Set to null if creating it through HwCameraCustUtils throws, so any reader must handle null.
     */
    HwCustCustomConfigurationUtil cust;
    private static final String TAG = "osgi NCAM_" + ThumbnailView.class.getSimpleName();
    private Context context;

    private ThumbnailUpdateListener mTumbnailUpdateListener;

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        try {
            cust = (HwCustCustomConfigurationUtil) HwCameraCustUtils.createObj(HwCustCustomConfigurationUtil.class);
        } catch (Exception e) {
            cust = null;
        }
    }

    @Override
    public void clearAnimation() {
        // Requires the constructor context to be an Activity; otherwise the cast throws
        // ClassCastException.
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                ThumbnailView.super.clearAnimation();
            }
        });
    }

    public void onThumbnailUpdateEnd() {
        if (mTumbnailUpdateListener != null) {
            mTumbnailUpdateListener.onThumbnailUpdateEnd();
        }
    }

    public void onThumbnailUpdateStart() {
        if (mTumbnailUpdateListener != null) {
            mTumbnailUpdateListener.onThumbnailUpdateStart();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing window focus clears any running view animation before the default focus handling
        // runs.
        if (!hasWindowFocus) {
            clearAnimation();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    public void setTumbnailUpdateListener(ThumbnailUpdateListener listener) {
        this.mTumbnailUpdateListener = listener;
    }

    public void update(Bitmap thumbnailBitmap, boolean animation, int animationDuration) {
        Bitmap thumbnail = BitmapUtil.toTumbnailBitmap(thumbnailBitmap);

        if (thumbnail != null && !thumbnail.isRecycled()) {
            SnapShotAnimation.startAnimation(this, thumbnail, animationDuration);
        } else {
            // Failure path: the end is reported without a matching start, so listeners must accept
            // an end on its own.
            setImageBitmap(null);
            onThumbnailUpdateEnd();
        }
        // Reported on both the animated path and the failure path.
        CameraPerformanceRadar.reportShot2SeeEnd();
    }
}
