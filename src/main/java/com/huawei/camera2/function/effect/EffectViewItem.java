/*
 * Shows one color-effect thumbnail: it receives reference-counted RGB frames from EffectViewGroup,
 * applies its named effect into one of two private bitmaps, and posts a runnable that displays the
 * result. The bitmap written next is always the one not last displayed, and the displayed index is
 * recorded under the item's lock. Every BitmapWrap passed in carries one reference, which this
 * class releases either after applying the effect or at once when the item is hidden.
 */
package com.huawei.camera2.function.effect;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.huawei.camera2.utils.Log;

public class EffectViewItem extends ImageView {

    private static final String TAG = "osgi NCAM_" + EffectViewItem.class.getSimpleName();
    private boolean mShown = false;
    /**
     * Set by onShow and cleared after the recent frame has been drawn once, so each showing of the
     * menu starts from the latest frame.
     */
    private boolean mShowRecent = true;
    private EffectViewGroup mEffectGroup;
    private String mEffectName;
    private Bitmap[] mBitmap;
    private Bitmap mCurrentBitmap;
    /**
     * mBitmapIndex is the buffer written most recently; mBitmapInUse is the buffer the view last
     * displayed.
     */
    private int mBitmapIndex;
    private int mBitmapInUse;
    /**
     * Runs on the view's thread through post. The lock keeps the displayed bitmap and the recorded
     * index consistent with applyEffectAndPost.
     */
    private Runnable mUpdateImage = new Runnable() {
        private long lastDrawTime = 0;

        @Override
        public void run() {
            long drawTime = System.currentTimeMillis();
            if (lastDrawTime != 0) {
                Log.d(EffectViewItem.TAG, String.format("UpdateImage(%s) frame interval is %d ms", mEffectName,
                        drawTime - lastDrawTime));
            }
            lastDrawTime = drawTime;
            synchronized (EffectViewItem.this) {
                setImageBitmap(mCurrentBitmap);
                mBitmapInUse = mBitmapIndex;
            }
            invalidate();
            Log.d(EffectViewItem.TAG, String.format("UpdateImage(%s) cost time: %d ms", mEffectName,
                    System.currentTimeMillis() - drawTime));
        }
    };

    private ColorEffects mColorEffects;

    public EffectViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Two buffers, created lazily at the source size on first use.
        mBitmap = new Bitmap[2];
    }

    public void setEffectInfo(EffectViewGroup EffectGroup, String effectName) {
        synchronized (this) {
            mEffectName = effectName;
            mEffectGroup = EffectGroup;
            // Relies on the group's init having already set its ColorEffects.
            mColorEffects = mEffectGroup.getColorEffects();
        }
    }

    public void setShownStatus(boolean isShown) {
        if (isShown) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
        }
        mShown = isShown;
        // If the group or its recent frame is missing, mShowRecent stays true, so the next call
        // tries again.
        if (mShowRecent) {
            BitmapPool.BitmapWrap bitmapWrap;
            synchronized (this) {
                if (mEffectGroup == null) {
                    Log.e(TAG, "mEffectGroup is null.");
                    return;
                }
                bitmapWrap = mEffectGroup.getRecentBitmapWrap();
                if (bitmapWrap == null) {
                    Log.e(TAG, "Recent BitmapWrap is null.");
                    return;
                }
            }
            applyEffectAndPost(bitmapWrap);
            mShowRecent = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onHide() {
        mShown = false;
        setImageBitmap(null);
        setVisibility(View.INVISIBLE);
    }

    public void onShow() {
        mShowRecent = true;
    }

    public void onPreviewFrame(BitmapPool.BitmapWrap bitmapWrap) {
        if (!mShown) {
            // Releases the reference the group took for this item, even though nothing is drawn.
            bitmapWrap.decRef();
            return;
        }
        applyEffectAndPost(bitmapWrap);
    }

    public String getEffectName() {
        return mEffectName;
    }

    private void applyEffectAndPost(BitmapPool.BitmapWrap bitmapWrap) {
        long startTime = System.currentTimeMillis();
        Bitmap bitmap = bitmapWrap.getBitmap();
        synchronized (this) {
            // Writes into the buffer the view is not showing: with buffer 0 in use, index 1 is
            // written.
            mBitmapIndex = mBitmapInUse == 0 ? 1 : 0;
            if (mBitmap[mBitmapIndex] == null) {
                mBitmap[mBitmapIndex] = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                        Config.ARGB_8888);
            }
            mCurrentBitmap = mBitmap[mBitmapIndex];
            if ("none".equalsIgnoreCase(mEffectName)) {
                // The "none" effect shows the pool bitmap itself, without copying it.
                mCurrentBitmap = bitmap;
            } else {
                int effectLevel;
                // Applies a fixed level of 16 using the group's phone rotation; a nonzero result
                // is only logged, and the bitmap is still posted.
                effectLevel = 16;
                int retCode = mColorEffects.nativeApply(bitmap, mCurrentBitmap, mEffectName,
                        mEffectGroup.getPhoneRotation(), effectLevel);
                if (retCode != 0) {
                    Log.w(TAG, "nativeApply mEffectName:" + mEffectName + "  effectLevel=" + effectLevel + "  return:" + retCode);
                }
            }
            // apply finish, decrease reference count.
            bitmapWrap.decRef();
            Log.d(TAG, String.format("applyEffectAndPost(%s) cost time: %d ms", mEffectName,
                    System.currentTimeMillis() - startTime));
        }
        // Display is deferred to the view's thread; the bitmap is already fully written when the
        // runnable picks it up.
        post(mUpdateImage);
    }

    @Override
    public String toString() {
        return String.format("(%s,%s)", mEffectName, mShown);
    }

}
