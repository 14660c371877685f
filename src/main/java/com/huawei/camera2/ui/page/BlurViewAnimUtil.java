package com.huawei.camera2.ui.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.huawei.camera2.utils.ImageUtils;

/**
 * Blur view animation util.
 */
public class BlurViewAnimUtil {
    /**
     * Duration for the hot boot scene of blur.
     */
    public static final long DURATION_HIDE_BLUR_ON_HOT_BOOT = 25;
    /**
     * Duration for normal scene of blur.
     */
    public static final long DURATION_HIDE_BLUR = 150;

    private String TAG = "BlurUtil";
    private ObjectAnimator mShowBlurAnim;
    private ObjectAnimator mHideBlurAnim;
    private boolean shouldDoHideBlurAnim = false;
    private boolean isPreparingImage = false;
    private RelativeLayout mAnimTarget;
    private ImageView mBlurView;
    private Bitmap mBlurBitmap;
    private Context mContext;

    public BlurViewAnimUtil(Context context, RelativeLayout animTarget, ImageView blurView) {
        mContext = context;
        mAnimTarget = animTarget;
        mBlurView = blurView;
        // Only an end value is given, so each run animates from the current alpha. The target
        // starts fully transparent.
        mShowBlurAnim = ObjectAnimator.ofFloat(mAnimTarget, "alpha", 1.f);
        mAnimTarget.setAlpha(0);
        mShowBlurAnim.setDuration(200);
        mShowBlurAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                mAnimTarget.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A hide requested while the show animation ran is started here, once the show
                // finishes.
                if (shouldDoHideBlurAnim) {
                    mHideBlurAnim.start();
                    shouldDoHideBlurAnim = false;
                }
            }
        });

        // Duration is set per call in hideBlur().
        mHideBlurAnim = ObjectAnimator.ofFloat(mAnimTarget, "alpha", 0.f);
        mHideBlurAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The bitmap handed to showBlur() is recycled here, so the caller must not use it
                // once the hide animation has ended.
                mAnimTarget.setVisibility(View.GONE);
                if (mBlurView != null) {
                    mBlurView.setImageResource(0);
                }
                if (mBlurBitmap != null && !mBlurBitmap.isRecycled()) {
                    mBlurBitmap.recycle();
                    mBlurBitmap = null;
                }
            }
        });
    }

    /**
     * add hide blur anim listener.
     *
     * @param listener animator listener
     */
    public void addHideBlurAnimListener(Animator.AnimatorListener listener) {
        mHideBlurAnim.addListener(listener);
    }

    /**
     * add show blur anim listener.
     *
     * @param listener animator listener
     */
    public void addShowBlurAnimListener(Animator.AnimatorListener listener) {
        mShowBlurAnim.addListener(listener);
    }

    /**
     * hide blur.
     *
     * @param duration for anim
     */
    public void hideBlur(long duration) {
        // A hide requested during show is deferred; a hide while hiding or already hidden is
        // dropped.
        if (isShowingBlur()) {
            Log.w(TAG, "hideBlur: show anim is running");
            shouldDoHideBlurAnim = true;
        } else if (!isHidingBlur() && !isBlurHidden()) {
            shouldDoHideBlurAnim = false;
            mHideBlurAnim.setDuration(duration);
            mHideBlurAnim.start();
        } else {
            Log.w(TAG, "hideBlur: hide anim is running or blur has been hidden");
            shouldDoHideBlurAnim = false;
        }
    }

    /**
     * return if the blur image is hidden.
     *
     * @return blur hidden or not
     */
    public boolean isBlurHidden() {
        // Alpha is compared with a 0.001 tolerance, since an animated float may not land exactly
        // on 0 or 1.
        return Math.abs(mAnimTarget.getAlpha() - 0) < 0.001f;
    }

    /**
     * return if the blur image is shown.
     *
     * @return blur shown or not
     */
    public boolean isBlurShown() {
        return Math.abs(mAnimTarget.getAlpha() - 1) < 0.001f;
    }

    /**
     * return if the blur image is hiding.
     *
     * @return hiding blur or not
     */
    public boolean isHidingBlur() {
        return mHideBlurAnim.isStarted();
    }

    /**
     * return if the blur image is showing.
     *
     * @return showing blur or not
     */
    public boolean isShowingBlur() {
        // isPreparingImage covers the blur step in setBlurImage(), so a hide requested then is
        // deferred as well.
        return mShowBlurAnim.isStarted() || isPreparingImage;
    }

    /**
     * remove hide blur anim listener.
     *
     * @param listener animator listener
     */
    public void removeHideBlurAnimListener(Animator.AnimatorListener listener) {
        mHideBlurAnim.removeListener(listener);
    }

    /**
     * remove show blur anim listener.
     *
     * @param listener animator listener
     */
    public void removeShowBlurAnimListener(Animator.AnimatorListener listener) {
        mShowBlurAnim.removeListener(listener);
    }

    /**
     * set blur image to bitmap.
     *
     * @param bitmap to blur
     */
    public void setBlurImage(Bitmap bitmap) {
        mBlurBitmap = bitmap;
        isPreparingImage = true;
        // The same bitmap is passed for both bitmap arguments; the caller's bitmap is what gets
        // shown and later recycled.
        ImageUtils.blurImage(mContext, mBlurBitmap, mBlurBitmap, 25);
        if (mBlurView != null) {
            mBlurView.setImageBitmap(mBlurBitmap);
        }
        isPreparingImage = false;
    }

    /**
     * show blur image.
     *
     * @param bitmap bitmap
     */
    public void showBlur(Bitmap bitmap) {
        // A show requested while hiding is dropped, not queued.
        if (!isShowingBlur() && !isBlurShown() && !isHidingBlur()) {
            setBlurImage(bitmap);
            mShowBlurAnim.start();
        } else {
            Log.w(TAG, "showBlur: show anim is running or blur has been shown");
        }
    }
}
