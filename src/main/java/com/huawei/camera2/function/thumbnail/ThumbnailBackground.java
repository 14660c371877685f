/*
 * Image view behind the thumbnail that tracks whether it currently shows a bitmap and dims while
 * pressed. Touch down sets its alpha, and that of an optional border, to 0.5. Up, cancel, or a
 * move outside its bounds restores 1. Every event is still passed to ImageView's own touch
 * handling. hasThumbnail is true after a non-null bitmap is set, and false after a null bitmap or
 * any resource image.
 */
package com.huawei.camera2.function.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.huawei.camera2.ui.element.RotateRelativeLayout;

/**
 * Default is a ImageView.
 * 
 */
public class ThumbnailBackground extends ImageView {

    private RotateRelativeLayout mBorder;
    private boolean mHasThumbnail = false;

    public ThumbnailBackground(Context context) {
        super(context);
    }

    public ThumbnailBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isTouchOutside(int x, int y) {
        // Bounds are inclusive and relative to the view: with a width of 100, x = 100 is inside
        // and x = 101 is outside.
        return !(x >= 0 && x <= getWidth()
                && y >= 0 && y <= getHeight());
    }

    private void setBoderAlpha(float alpha) {
        // The border is optional; without setThumbnailBorder only this view's alpha changes.
        if (mBorder != null) {
            mBorder.setAlpha(alpha);
        }
    }

    public boolean hasThumbnail() {
        return mHasThumbnail;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setAlpha(0.5f);
                setBoderAlpha(0.5f);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setAlpha(1f);
                setBoderAlpha(1f);
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Moving back inside does not dim the view again; only a new ACTION_DOWN does.
                if (isTouchOutside(x, y)) {
                    setAlpha(1f);
                    setBoderAlpha(1f);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        mHasThumbnail = bm != null;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // A resource image is treated as a placeholder, not a thumbnail.
        mHasThumbnail = false;
    }

    public void setThumbnailBorder(RotateRelativeLayout border) {
        mBorder = border;
    }
}
