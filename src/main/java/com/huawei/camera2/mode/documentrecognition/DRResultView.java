/*
 * Shows a captured result image in a child ImageView, plays a short zoom-in then fade-out
 * animation on it, and then reports the end through a callback. The host supplies the bitmap with
 * showResult, starts the animation with startAnimation, and learns that it finished through
 * ResultEndCallback. The same callback also fires when back is pressed while the view is shown.
 * The child image view is looked up once after inflation and is shared by the display, both
 * animations and the back handling, so all of them run on the UI thread.
 */
package com.huawei.camera2.mode.documentrecognition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.Log;

public class DRResultView extends RelativeLayout {
    private static final String TAG = "osgi " + "NCAM_" + DRResultView.class.getSimpleName();
    /**
     * Holds the current in-then-out set; it is replaced on each startAnimation and cleared if
     * starting it throws.
     */
    private AnimatorSet mScreenshotAnimation;
    private ImageView mScreenshotViewChild;
    /**
     * Receives onResult when the fade-out finishes or back is pressed; it may be null, in which
     * case hide does nothing.
     */
    private ResultEndCallback mResultEnd;
    private IDocumentRecognitionContext mContext;

    public interface ResultEndCallback {
        void onResult();
    }

    public DRResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Until inflation finishes this stays null, and showResult ignores calls in that state.
        mScreenshotViewChild = (ImageView) this.findViewById(R.id.dr_resultimage);
    }

    public void setContext(IDocumentRecognitionContext context) {
        this.mContext = context;
    }

    public void setResultCallback(ResultEndCallback resultCallback) {
        this.mResultEnd = resultCallback;
    }

    public void showResult(Bitmap bitmap) {
        if (null == mScreenshotViewChild) {
            return;
        }
        // The previous image's bitmap is recycled before it is replaced, so callers must not keep
        // using a bitmap they passed earlier; the cast assumes the child only ever holds a
        // BitmapDrawable.
        if (null != mScreenshotViewChild.getDrawable() && null != ((BitmapDrawable) mScreenshotViewChild.getDrawable()).getBitmap()) {
            ((BitmapDrawable) mScreenshotViewChild.getDrawable()).getBitmap().recycle();
            Log.i(TAG, " showResult != null");
        }
        mScreenshotViewChild.setImageBitmap(bitmap);
        Log.i(TAG, "show result");
    }

    /**
     * start result animation.
     */
    public void startAnimation() {
        Log.i(TAG, " startAnimation");
        // A set that is still running is ended before a new one is built, so two sets never drive
        // the child at once.
        if (mScreenshotAnimation != null) {
            mScreenshotAnimation.end();
        }
        Log.i(TAG, " startAnimation mScreenshotAnimation == null");

        ValueAnimator inAnimation = createInAnimation();
        ValueAnimator outAnimation = createOutAnimation();
        mScreenshotAnimation = new AnimatorSet();
        mScreenshotAnimation.playSequentially(inAnimation, outAnimation);
        // Starting is posted to the view's message queue so it happens on the UI thread; if start
        // throws, the set is dropped and the error logged.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    mScreenshotAnimation.start();
                } catch (Exception e) {
                    mScreenshotAnimation = null;
                    Log.e(TAG, "screen shot animation exception.");
                }
            }
        });
    }

    private ValueAnimator createInAnimation() {
        final AccelerateInterpolator scaleInterpolator = new AccelerateInterpolator();
        // The animated value runs from 0.4 to 1.0 over 230 ms and is squared by the default
        // AccelerateInterpolator, so the scale grows from 0.16 to 1.0; at t = 0.7 the scale is
        // 0.49.
        ValueAnimator animation = ValueAnimator.ofFloat(0.4f, 1.0f);
        animation.setDuration(230L);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation.getAnimatedValue() == null) {
                    return;
                }
                float t = (float) animation.getAnimatedValue();
                float scale = scaleInterpolator.getInterpolation(t) * 1.0f;
                mScreenshotViewChild.setScaleX(scale);
                mScreenshotViewChild.setScaleY(scale);
                // Alpha is reset to fully opaque so an earlier fade-out does not leave the image
                // invisible when a new animation starts.
                mScreenshotViewChild.setAlpha(1.0f);
            }
        });
        return animation;
    }

    private ValueAnimator createOutAnimation() {
        final AccelerateInterpolator alphaInterpolator = new AccelerateInterpolator();
        // Played after the in-animation, this waits 500 ms and then runs from 1.0 to 0.0 over 320
        // ms; squaring gives alpha 0.25 at t = 0.5, so most of the fade happens early in the run.
        ValueAnimator animation = ValueAnimator.ofFloat(1.0f, 0.0f);
        animation.setStartDelay(500L);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Finishing the fade-out reports the result to the callback, so the whole sequence
                // lasts about 230 + 500 + 320 = 1050 ms.
                hide();
            }
        });
        animation.setDuration(320L);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation.getAnimatedValue() == null) {
                    return;
                }
                float t = (float) animation.getAnimatedValue();
                float alpha = alphaInterpolator.getInterpolation(t) * 1.0f;
                mScreenshotViewChild.setAlpha(alpha);
            }
        });
        return animation;
    }

    private void hide() {
        if (mResultEnd != null) {
            mResultEnd.onResult();
        }
    }

    /**
     * response when back press.
     * @return true if shown.
     */
    public boolean onBackPressed() {
        // The back press is consumed only while the view is shown: the animation is cut short and
        // the callback is told that the result is over.
        if (isShown()) {
            if (mScreenshotAnimation != null) {
                mScreenshotAnimation.end();
            }
            hide();
            // Returning true tells the caller the back press was handled here.
            return true;
        }
        return false;
    }
}
