/*
 * Rotates a dialog's content view and reshapes its window to follow the screen orientation.
 * setDialog captures the window's portrait gravity, hides the window if the stored orientation is
 * landscape, and posts mInitRunnable. That runnable waits for a measured decor view, records the
 * portrait sizes and the view to rotate, then calls setOrientation. setOrientation normalises and
 * throttles requests, queues one while a turn is in progress, makes the window transparent and
 * posts mRotateRunnable, which sets the view's rotation until it reaches the target.
 * transitionalForPostion then resizes the window and starts fadeInAnimRunnable, which lays out the
 * view, fades the window in, clears the busy flag and replays any queued target.
 */
package com.huawei.camera2.ui.element;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.UIUtil;

public class DialogRotate implements Rotatable {
    private static final String TAG = DialogRotate.class.getSimpleName();
    /**
     * Portrait window gravity, captured in setDialog and restored at 0 and 180 degrees.
     */
    private int adaptePortraitGravity;
    /**
     * Measured decor-view size in portrait, recorded by mInitRunnable; the 90 and 270 layouts use
     * the width as window height and the height plus 46 as window width.
     */
    private int adaptePortraitHeight;
    private int adaptePortraitWidth;
    /**
     * Degree the rotate view currently shows, set by mRotateRunnable; the switches in
     * adaptePostion and transitionalForPostion act on it.
     */
    private int mCurrentDegree = 0;
    private Dialog mDialog;
    private Interpolator mInterpolator;
    private int mStartDegree = 0;
    private int mTargetDegree = 0;
    /**
     * Measured portrait size of the rotate view; every case in adaptePostion gives the view this
     * size and moves it by translation instead.
     */
    private int rotateViewPortraitHeight;
    private int rotateViewPortraitWidth;
    private boolean mClockwise = false;
    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;
    private boolean isStartRotateRunnable;
    /**
     * Guards isStartRotateRunnable, which is true from the start of a turn until the fade-in ends
     * and makes setOrientation queue requests meanwhile.
     */
    private Object mStartRotateRunnableLock = new Object();
    /**
     * Newest request received while busy, or -1 for none; fadeInAnimRunnable replays it.
     */
    private int mTempTargetDegree = -1;
    private View mRotateView;
    private int mScreenOrientation = 0;
    /**
     * True from setDialog until mInitRunnable has measured the window; setOrientation ignores
     * requests while it is set.
     */
    private boolean isInit;
    private Interpolator fadeInInterpolator = new AccelerateInterpolator();
    private long fadeInAnimStartTime;
    private Runnable fadeInAnimRunnable;
    /**
     * Throttle window in ms: a request within 300 ms of the previous one is deferred to
     * frequencyRunable.
     */
    private int frequencyRecevieDegree = 300;
    private long mPreDegreeTime;
    private Runnable frequencyRunable;
    /**
     * One-shot flag set by transitionalForPostion so that the next fadeInAnimRunnable run calls
     * adaptePostion before fading.
     */
    private boolean needAdapte = false;
    private boolean isRTL = false;
    private Runnable mRotateRunnable;
    private Runnable mInitRunnable;

    /**
     * Makes the window fully transparent while the view turns; fadeInAnimRunnable later brings
     * alpha back to 1.
     */
    private void adapteLayoutParams(int degree) {
        if (this.mDialog == null) {
            Log.w(TAG, "adapteLayoutParams mDialog == null");
            return;
        }
        WindowManager.LayoutParams attributes = this.mDialog.getWindow().getAttributes();
        attributes.alpha = 0.0f;
        this.mDialog.getWindow().setAttributes(attributes);
    }

    /**
     * Maps fade progress f in 0..1 to alpha from 0.1 to 1.0; AccelerateInterpolator squares f, so
     * f = 0.5 gives 0.1 + 0.9 * 0.25 = 0.325.
     */
    private void draw(float f) {
        float interpolation = this.fadeInInterpolator.getInterpolation(f);
        WindowManager.LayoutParams attributes = this.mDialog.getWindow().getAttributes();
        attributes.alpha = 0.1f + (0.9f * interpolation);
        this.mDialog.getWindow().setAttributes(attributes);
    }

    /**
     * Clears per-dialog animation and layout state; mScreenOrientation is kept, so a new dialog is
     * turned toward the last known orientation.
     */
    private void reset() {
        this.mCurrentDegree = 0;
        this.mStartDegree = 0;
        this.mTargetDegree = 0;
        this.mClockwise = false;
        this.mAnimationStartTime = 0;
        this.mAnimationEndTime = 0;
        this.mRotateView = null;
        this.adaptePortraitGravity = 0;
        synchronized (this.mStartRotateRunnableLock) {
            this.isStartRotateRunnable = false;
        }
        this.mTempTargetDegree = -1;
        this.adaptePortraitHeight = 0;
        this.adaptePortraitWidth = 0;
        this.isInit = false;
        this.fadeInAnimStartTime = 0;
        this.mPreDegreeTime = 0;
    }

    /**
     * Gives the rotate view its layout for mCurrentDegree once the window has its new size; relies
     * on mRotateView having been set by mInitRunnable. Degrees other than 0, 90, 180 and 270 leave
     * everything unchanged.
     */
    public void adaptePostion() {
        int sign = -1;
        if (this.mDialog == null) {
            Log.w(TAG, "adaptePostion mDialog == null.");
            return;
        }
        WindowManager.LayoutParams attributes = this.mDialog.getWindow().getAttributes();
        ViewGroup.LayoutParams layoutParams = this.mRotateView.getLayoutParams();
        switch (this.mCurrentDegree) {
            case 0:
            case 180:
                attributes.gravity = this.adaptePortraitGravity;
                attributes.height = this.adaptePortraitHeight;
                attributes.width = this.adaptePortraitWidth;
                this.mDialog.getWindow().setAttributes(attributes);
                layoutParams.width = this.rotateViewPortraitWidth;
                layoutParams.height = this.rotateViewPortraitHeight;
                this.mRotateView.setLayoutParams(layoutParams);
                this.mRotateView.setTranslationX(0.0f);
                this.mRotateView.setTranslationY(0.0f);
                return;
            case 90:
                // A captured Gravity.CENTER is kept; any other is pushed to one side for landscape.
                if (this.adaptePortraitGravity != Gravity.CENTER) {
                    attributes.gravity = Gravity.RIGHT;
                }
                attributes.height = this.adaptePortraitWidth;
                attributes.width = this.adaptePortraitHeight + 46;
                this.mDialog.getWindow().setAttributes(attributes);
                layoutParams.width = this.rotateViewPortraitWidth;
                layoutParams.height = this.rotateViewPortraitHeight;
                this.mRotateView.setLayoutParams(layoutParams);
                // The view keeps its portrait size, so it is shifted back by half the size
                // difference; an 800x400 view gives offset -200, so translationX is -200 in
                // left-to-right layouts and +200 in right-to-left ones.
                int offset = -Math.abs((this.rotateViewPortraitWidth - this.rotateViewPortraitHeight) / 2);
                if (!this.isRTL) {
                    sign = 1;
                }
                this.mRotateView.setTranslationX((float) (sign * offset));
                // Shifts the view down by half the gap between the new window height
                // (adaptePortraitWidth) and the view height; 1000 and 400 give 300.
                this.mRotateView.setTranslationY((float) Math.abs((this.adaptePortraitWidth - this.rotateViewPortraitHeight) / 2));
                return;
            case 270:
                // Same layout as at 90 degrees, but a dialog whose gravity is not centred is
                // anchored to the left edge.
                if (this.adaptePortraitGravity != Gravity.CENTER) {
                    attributes.gravity = Gravity.LEFT;
                }
                attributes.height = this.adaptePortraitWidth;
                attributes.width = this.adaptePortraitHeight + 46;
                this.mDialog.getWindow().setAttributes(attributes);
                layoutParams.width = this.rotateViewPortraitWidth;
                layoutParams.height = this.rotateViewPortraitHeight;
                this.mRotateView.setLayoutParams(layoutParams);
                int offset2 = -Math.abs((this.rotateViewPortraitWidth - this.rotateViewPortraitHeight) / 2);
                if (!this.isRTL) {
                    sign = 1;
                }
                this.mRotateView.setTranslationX((float) (sign * offset2));
                this.mRotateView.setTranslationY((float) Math.abs((this.adaptePortraitWidth - this.rotateViewPortraitHeight) / 2));
                return;
            default:
                return;
        }
    }

    public Dialog getDialog() {
        return this.mDialog;
    }

    /**
     * Returns the last degree passed to setOrientation, as given and not normalised.
     */
    public int getScreenOrientation() {
        return this.mScreenOrientation;
    }

    /**
     * Switching dialogs clears the earlier state first; a null dialog only clears it.
     */
    public void setDialog(Dialog dialog) {
        this.mDialog = dialog;
        reset();
        if (this.mDialog != null) {
            this.isRTL = UIUtil.isLayoutDirectionRTL(dialog.getContext());
            WindowManager.LayoutParams attributes = this.mDialog.getWindow().getAttributes();
            this.adaptePortraitGravity = attributes.gravity;
            this.isInit = true;
            // Odd multiples of 90, such as 90 or 270, keep the window hidden until the rotation
            // and fade-in have applied the landscape layout.
            if (this.mScreenOrientation % 180 != 0) {
                attributes.alpha = 0.0f;
                this.mDialog.getWindow().setAttributes(attributes);
            }
            // Sizes are only known after layout, so the rest of setup is posted to the decor view.
            this.mDialog.getWindow().getDecorView().post(this.mInitRunnable);
        }
    }

    public DialogRotate() {
        this.mScreenOrientation = 0;
        this.fadeInInterpolator = new AccelerateInterpolator();
        this.frequencyRecevieDegree = 300;
        this.needAdapte = false;
        this.isRTL = false;
        // Replays the newest stored orientation once a throttled burst of requests has ended.
        this.frequencyRunable = new Runnable() {
            public void run() {
                DialogRotate.this.setOrientation(DialogRotate.this.mScreenOrientation, true);
            }
        };
        // Runs on the rotate view's queue and reposts itself until mCurrentDegree reaches
        // mTargetDegree, then hands over to transitionalForPostion and stops.
        this.mRotateRunnable = new Runnable() {
            public void run() {
                if (DialogRotate.this.mCurrentDegree == DialogRotate.this.mTargetDegree) {
                    DialogRotate.this.transitionalForPostion();
                    return;
                }
                long currentTime = AnimationUtils.currentAnimationTimeMillis();
                // setOrientation leaves mAnimationEndTime at 0, so there this branch is skipped
                // and the view is set straight to the target; the stepping below runs only while
                // the end time lies ahead.
                if (currentTime < DialogRotate.this.mAnimationEndTime) {
                    long elapsed = currentTime - DialogRotate.this.mAnimationStartTime;
                    long duration = DialogRotate.this.mAnimationEndTime - DialogRotate.this.mAnimationStartTime;
                    // Eases the elapsed time through mInterpolator; an eased 420 ms turns the view
                    // by 214.28572 * 420 / 1000 = 90 degrees.
                    float interpolatedElapsed = ((float) duration) * DialogRotate.this.mInterpolator.getInterpolation(1.0f * ((((float) elapsed) * 1.0f) / ((float) duration)));
                    int degree = DialogRotate.this.mStartDegree;
                    if (!DialogRotate.this.mClockwise) {
                        interpolatedElapsed = -interpolatedElapsed;
                    }
                    // 214.28572 degrees per second
                    degree += (int) (214.28572f * interpolatedElapsed / 1000.0f);
                    // Wraps the degree into range; -90 becomes (-90 % 360) + 360 = 270 and 450
                    // becomes 90.
                    if (degree >= 0) {
                        degree %= 360;
                    } else {
                        degree = (degree % 360) + 360;
                    }
                    DialogRotate.this.mCurrentDegree = degree;
                } else {
                    DialogRotate.this.mCurrentDegree = DialogRotate.this.mTargetDegree;
                }
                // Negative sign: a degree of 90 sets the view's rotation to -90.
                DialogRotate.this.mRotateView.setRotation((float) (-DialogRotate.this.mCurrentDegree));
                DialogRotate.this.mRotateView.post(DialogRotate.this.mRotateRunnable);
            }
        };
        this.mInitRunnable = new Runnable() {
            public void run() {
                if (DialogRotate.this.mDialog == null) {
                    Log.w(DialogRotate.TAG, "mInitRunnable mDialog == null.");
                    return;
                }
                View decorView = DialogRotate.this.mDialog.getWindow().getDecorView();
                DialogRotate.this.adaptePortraitWidth = decorView.getMeasuredWidth();
                DialogRotate.this.adaptePortraitHeight = decorView.getMeasuredHeight();
                // Retries every 10 ms until the decor view has a measured size.
                if (DialogRotate.this.adaptePortraitWidth == 0 || DialogRotate.this.adaptePortraitHeight == 0) {
                    decorView.postDelayed(DialogRotate.this.mInitRunnable, 10);
                    return;
                }
                DialogRotate.this.isInit = false;
                // The parent of the content frame is the view that gets rotated and resized.
                FrameLayout frameLayout = (FrameLayout) DialogRotate.this.mDialog.getWindow().getDecorView().findViewById(android.R.id.content);
                DialogRotate.this.mRotateView = (View) frameLayout.getParent();
                DialogRotate.this.rotateViewPortraitWidth = DialogRotate.this.mRotateView.getMeasuredWidth();
                DialogRotate.this.rotateViewPortraitHeight = DialogRotate.this.mRotateView.getMeasuredHeight();
                // Starts a turn only if the view does not already show the stored orientation;
                // isInit is already false, so setOrientation accepts the call.
                if (((int) DialogRotate.this.mRotateView.getRotation()) != DialogRotate.this.mScreenOrientation) {
                    DialogRotate.this.setOrientation(DialogRotate.this.mScreenOrientation, false);
                }
            }
        };
        // Reposts itself while working: first it lays out the view after transitionalForPostion,
        // then it fades in over 100 ms counted from fadeInAnimStartTime, then it finishes the
        // turn.
        this.fadeInAnimRunnable = new Runnable() {
            public void run() {
                if (DialogRotate.this.mDialog == null) {
                    Log.w(DialogRotate.TAG, "fadeInAnimRunnable mDialog == null.");
                    return;
                }
                if (DialogRotate.this.mDialog.getWindow() != null) {
                    // fadeInAnimStartTime is set before the two 20 ms delays, so elapsed is at
                    // least 40 ms at the first draw and the visible fade covers the rest of the
                    // 100 ms.
                    long elapsed = SystemClock.uptimeMillis() - DialogRotate.this.fadeInAnimStartTime;
                    if (DialogRotate.this.needAdapte) {
                        DialogRotate.this.adaptePostion();
                        DialogRotate.this.needAdapte = false;
                        DialogRotate.this.mRotateView.postDelayed(DialogRotate.this.fadeInAnimRunnable, 20);
                    } else if (elapsed <= 100) {
                        DialogRotate.this.draw(((float) elapsed) / 100.0f);
                        DialogRotate.this.mRotateView.postDelayed(DialogRotate.this.fadeInAnimRunnable, 2);
                    } else {
                        WindowManager.LayoutParams attributes = DialogRotate.this.mDialog.getWindow().getAttributes();
                        attributes.alpha = 1.0f;
                        DialogRotate.this.mDialog.getWindow().setAttributes(attributes);
                        // Clearing the busy flag only here keeps setOrientation queuing requests
                        // through the whole turn and fade.
                        synchronized (DialogRotate.this.mStartRotateRunnableLock) {
                            DialogRotate.this.isStartRotateRunnable = false;
                        }
                        // Replays a request that arrived during the turn, unless it matches the
                        // degree now shown.
                        if (DialogRotate.this.mTempTargetDegree != -1 && DialogRotate.this.mCurrentDegree != DialogRotate.this.mTempTargetDegree) {
                            DialogRotate.this.setOrientation(DialogRotate.this.mTempTargetDegree, true);
                        }
                    }
                }
            }
        };
        this.mInterpolator = AppUtil.getInterpolator(R.anim.cubic_bezier_interpolator_type_a);
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        boolean clockwise = true;
        // Stored before any check, so ignored, throttled and queued requests still update what
        // mInitRunnable and frequencyRunable apply later.
        this.mScreenOrientation = degree;
        // A dialog that is no longer showing is dropped; later calls only store the degree until
        // setDialog is called again.
        if (this.mDialog == null || !this.mDialog.isShowing()) {
            this.mDialog = null;
        } else if (this.isInit || degree == -1) {
        } else {
            if (degree >= 0) {
                degree %= 360;
            } else {
                degree = (degree % 360) + 360;
            }
            // 180 is ignored, so a device turned upside down keeps its current layout.
            if (degree == 180) {
                return;
            }
            long uptimeMillis = SystemClock.uptimeMillis();
            // Calls at 0, 100 and 250 ms: the first goes through, the later two push
            // frequencyRunable back to 551 ms, where 551 - 250 = 301 is not below 300 and the
            // stored orientation is applied.
            if (uptimeMillis - this.mPreDegreeTime < ((long) this.frequencyRecevieDegree)) {
                Log.d(TAG, "frequency receive.");
                this.mPreDegreeTime = uptimeMillis;
                this.mRotateView.removeCallbacks(this.frequencyRunable);
                this.mRotateView.postDelayed(this.frequencyRunable, (long) (this.frequencyRecevieDegree + 1));
                return;
            }
            this.mPreDegreeTime = uptimeMillis;
            // Only the newest request made while busy is kept.
            this.mTempTargetDegree = -1;
            synchronized (this.mStartRotateRunnableLock) {
                if (this.isStartRotateRunnable) {
                    this.mTempTargetDegree = degree;
                    return;
                }
            }
            if (degree != this.mTargetDegree) {
                this.mTargetDegree = degree;
                this.mStartDegree = this.mCurrentDegree;
                this.mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
                // Takes the shorter way round: from 270 to 0 gives -270 + 360 = 90, clockwise;
                // from 0 to 270 gives 270 - 360 = -90, counter-clockwise.
                int difference = this.mTargetDegree - this.mCurrentDegree;
                if (difference < 0) {
                    difference += 360;
                }
                if (difference > 180) {
                    difference -= 360;
                }
                adapteLayoutParams(degree);
                if (difference < 0) {
                    clockwise = false;
                }
                this.mClockwise = clockwise;
                this.mAnimationEndTime = 0;
                synchronized (this.mStartRotateRunnableLock) {
                    this.isStartRotateRunnable = true;
                }
                this.mRotateView.postDelayed(this.mRotateRunnable, 50);
            }
        }
    }

    /**
     * Sets the window's gravity and size for mCurrentDegree by the same rules as adaptePostion,
     * then arms needAdapte and posts the fade-in 20 ms later so that the view layout follows the
     * window change.
     */
    public void transitionalForPostion() {
        if (this.mDialog == null) {
            Log.w(TAG, "transitionalForPostion mDialog == null.");
            return;
        }
        WindowManager.LayoutParams attributes = this.mDialog.getWindow().getAttributes();
        Log.d(TAG, "transitionalForPostion mCurrentDegree:" + this.mCurrentDegree + ";adaptePortraitWidth:" + this.adaptePortraitWidth + ";adaptePortraitHeight:" + this.adaptePortraitHeight);
        switch (this.mCurrentDegree) {
            case 0:
            case 180:
                attributes.gravity = this.adaptePortraitGravity;
                attributes.height = this.adaptePortraitHeight;
                attributes.width = this.adaptePortraitWidth;
                this.mDialog.getWindow().setAttributes(attributes);
                break;
            case 90:
                if (this.adaptePortraitGravity != Gravity.CENTER) {
                    attributes.gravity = Gravity.RIGHT;
                }
                attributes.height = this.adaptePortraitWidth;
                attributes.width = this.adaptePortraitHeight + 46;
                this.mDialog.getWindow().setAttributes(attributes);
                break;
            case 270:
                if (this.adaptePortraitGravity != Gravity.CENTER) {
                    attributes.gravity = Gravity.LEFT;
                }
                attributes.height = this.adaptePortraitWidth;
                attributes.width = this.adaptePortraitHeight + 46;
                this.mDialog.getWindow().setAttributes(attributes);
                break;
        }
        this.fadeInAnimStartTime = SystemClock.uptimeMillis();
        this.needAdapte = true;
        this.mDialog.getWindow().getDecorView().postDelayed(this.fadeInAnimRunnable, 20);
    }
}
