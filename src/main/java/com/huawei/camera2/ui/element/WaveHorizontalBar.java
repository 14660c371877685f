/*
 * Horizontal seek bar built around a ScaleBar with plus and minus images. Each scale value is
 * forwarded to a RangeConfiguration as a string, and the bar hides itself after a fade. A press on
 * the layout or on an image cancels any running fade, and a release starts a new 4000 ms fade. The
 * ScaleBar's touch callbacks do the same through isTrackingTouch, so a fade that ends while a
 * finger is still on the bar does not hide it. Plus and minus move the value by
 * valuePlusMinusStepDiff steps of valueStep through setValueByStep, setValueBy and setValueTo.
 * Fading, its callbacks and the step size all use what init stores.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;

/**
 * Wave seekBar layout class, provide wave background layout.
 */
public class WaveHorizontalBar extends ConflictableRelativeLayout implements OnClickListener, ScaleBar.MovingListener, SeekBarController, ScaleBar.ScaleValueChangedListener {
    protected RotateImageView minusImage;
    protected RotateImageView plusImage;
    protected RelativeLayout waveSeekBar;
    protected ScaleBar scaleBar;
    /**
     * Fades from fully opaque to transparent; fade reuses this one instance every time and resets
     * its duration and listener on each call.
     */
    protected Animation alphaAnimation = new AlphaAnimation(1, 0);
    /**
     * Set by init; when false, fade and cancelFade do nothing, so the bar is never hidden by a
     * finished fade.
     */
    protected boolean fadeAbility = true;
    protected float valueMin;
    protected float valueMax;
    protected float valueStep;
    /**
     * Number of valueStep steps that one plus or minus press moves the value.
     */
    protected int valuePlusMinusStepDiff;
    // true while the user is touching the scale bar
    protected boolean isTrackingTouch;
    protected RangeConfiguration rangeConfiguration;
    /**
     * Returned by getPriority; setValueTo lowers it to 0 only while it shows and fades the bar,
     * then restores 1.
     */
    protected int priority = 1;
    private int rank;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public WaveHorizontalBar(Context context) {
        super(context);
        initView(context);
    }

    @Override
    public boolean isHandleEvent(MotionEvent ev) {
        return true;
    }

    /**
     * When either the image or its drawable is null the image is left as inflated, so it gets
     * neither the click and touch listeners nor the content description.
     */
    private void initPlusImgAndMinImg(ImageView imageView, Drawable drawable, String contentDescription) {
        if (drawable == null || imageView == null) {
            return;
        }
        imageView.setImageDrawable(drawable);
        imageView.setOnClickListener(this);
        imageView.setContentDescription(contentDescription);
        setOnTouchEvent(imageView);
    }

    /**
     * Cancel fade animation.
     */
    public void cancelFade() {
        if (!fadeAbility) {
            return;
        } else {
            // The listener is detached before cancelling, so an end callback that cancel may
            // deliver neither reports to rangeConfiguration nor hides the bar.
            alphaAnimation.setAnimationListener(null);
            alphaAnimation.cancel();
            clearAnimation();
        }
    }

    public void changed(MenuConfiguration configuration) {
        // The ScaleBar receives the configuration first; visibility then follows
        // configuration.isVisible().
        scaleBar.changed(configuration);
        if (configuration.isVisible()) {
            show();
        } else {
            hide();
        }
    }

    /**
     * Fade the WaveHorizontalBar.
     */
    public void fade() {
        if (!fadeAbility) {
            return;
        } else {
            alphaAnimation.setDuration(4000);
            // A new listener replaces any earlier one on each call, so only the latest fade
            // reports 0 at start, 1 on repeat and 2 at end to rangeConfiguration.
            alphaAnimation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animae) {
                    rangeConfiguration.onSeekBarAnimationChanged(2);
                    // The bar hides at the end only if no finger is on the scale bar; in that case
                    // the later onStopTouching restarts the fade.
                    if (!isTrackingTouch) {
                        WaveHorizontalBar.this.hide();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    rangeConfiguration.onSeekBarAnimationChanged(1);
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    rangeConfiguration.onSeekBarAnimationChanged(0);
                }
            });
            startAnimation(alphaAnimation);
        }
    }

    public float getCurrentValue() {
        return scaleBar.getCurrentValue();
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void hide() {
        // Stopping the fade first means a fade still running cannot call back into
        // rangeConfiguration after the bar is hidden.
        cancelFade();
        super.hide();
    }

    /**
     * Init WaveHorizontalBar parameters.
     *
     * @param valueOffset         the offset of current value to save
     * @param valuePlusMinusStepDiff the number of steps applied by the plus and minus buttons
     * @param thumbDrawable       reserve for compatible use
     */
    public void init(int rank, float valueMin, float value, float valueMax, String minusImageContentDescription,
                     String plusImageContentDescription, String scaleBarContentDescription, int swipeModel,
                     float valueOffset, float valueStep, int valuePlusMinusStepDiff, Drawable backgroundSource,
                     Drawable minusImageDrawable, Drawable plusImageDrawable, Drawable thumbDrawable,
                     String description, int stepUnit, boolean returnToPointZero, boolean displayState,
                     boolean fadeAbility, RangeConfiguration rangeConfiguration) {
        this.rank = rank;
        this.rangeConfiguration = rangeConfiguration;
        this.fadeAbility = fadeAbility;
        this.valueMin = valueMin;
        this.valueMax = valueMax;
        this.valueStep = valueStep;
        this.valuePlusMinusStepDiff = valuePlusMinusStepDiff;
        // This bar is passed as the ScaleBar's value listener, so every value change comes back
        // through onScaleValueChanged; the first argument is fixed at 0 and the stretch setting
        // comes from rangeConfiguration.
        scaleBar.init(0, rangeConfiguration.getStretchByWidth(), this.valueMin, value,
                this.valueMax, this.valueStep, valueOffset, this.valuePlusMinusStepDiff, scaleBarContentDescription,
                this, swipeModel);
        initPlusImgAndMinImg(plusImage, plusImageDrawable, plusImageContentDescription);
        initPlusImgAndMinImg(minusImage, minusImageDrawable, minusImageContentDescription);
        scaleBar.setMovingListener(this);
    }

    protected void initView(Context context) {
        // Children are inflated straight into this layout, so the lookups below search this view's
        // own tree.
        LayoutInflater.from(context).inflate(R.layout.wave_horizontal_bar, this, true);
        waveSeekBar = (RelativeLayout) findViewById(R.id.wave_seek_bar_layout);
        scaleBar = (ScaleBar) findViewById(R.id.vertical_bar);
        minusImage = (RotateImageView) findViewById(R.id.wave_seek_bar_minus_image);
        plusImage = (RotateImageView) findViewById(R.id.wave_seek_bar_plus_image);
        scaleBar.setToVerticalLayout(false);
        scaleBar.setMovingListener(this);
        // The background layout is neither image, so touching it only cancels the fade on press
        // and restarts it on release.
        setOnTouchEvent(waveSeekBar);
    }

    @Override
    public void moving(ScaleBar scaleBar, float position) {

    }

    @Override
    public void onClick(View view) {
        // Wrapping the step between setOneActionStart and setOneActionStop marks it to the
        // ScaleBar as one action.
        scaleBar.setOneActionStart();
        if (view == plusImage) {
            // increase valuePlusMinusStepDiff
            setValueByStep(valuePlusMinusStepDiff);
        } else if (view == minusImage) {
            // decrease valuePlusMinusStepDiff
            setValueByStep(-valuePlusMinusStepDiff);
        }
        scaleBar.setOneActionStop();
    }

    @Override
    public void onScaleValueChanged(float value, int b, int c, boolean moving) {
        if (null != rangeConfiguration) {
            // Only the value reaches rangeConfiguration, in its String form; 2.5f is sent as
            // "2.5".
            rangeConfiguration.changeValue(String.valueOf(value));
        }
    }

    @Override
    public void onStartMoving(ScaleBar scaleBar) {

    }

    @Override
    public void onStartTouching(ScaleBar scaleBar) {
        // While this is set, a fade that finishes does not hide the bar.
        isTrackingTouch = true;
        cancelFade();
    }

    @Override
    public void onStopTouching(ScaleBar scaleBar) {
        isTrackingTouch = false;
        // Releasing the scale bar restarts the 4000 ms fade, which hides the bar when it ends.
        fade();
    }

    @Override
    public void setEnable(boolean enable) {

    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SF_SWITCH_FALLTHROUGH")
    protected void setOnTouchEvent(View touchView) {
        // Every event returns true, so this listener consumes the touch and the view's own
        // onTouchEvent, which normally produces clicks, is not called for it.
        touchView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cancelFade();
                        break;
                    case MotionEvent.ACTION_UP:
                        // The plus or minus step is applied on release; on the background layout
                        // neither branch matches and only the fade restarts.
                        scaleBar.setOneActionStart();
                        if (v == minusImage) {
                            // decrease valuePlusMinusStepDiff
                            setValueByStep(-valuePlusMinusStepDiff);
                        } else if (v == plusImage) {
                            // increase valuePlusMinusStepDiff
                            setValueByStep(valuePlusMinusStepDiff);
                        }
                        fade();
                        scaleBar.setOneActionStop();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture only restarts the fade, then falls into default,
                        // which just breaks.
                        fade();
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Send start Action.
     */
    @Override
    public void setOneActionStart() {
        scaleBar.setOneActionStart();
    }

    /**
     * Send stop Action.
     */
    @Override
    public void setOneActionStop() {
        scaleBar.setOneActionStop();
    }

    /**
     * Set value by increased value.
     *
     * @param value Increased value.
     */
    @Override
    public void setValueBy(float value) {
        setValueTo(getCurrentValue() + value);
    }

    /**
     * Set the value by step model.
     *
     * @param step The number of steps to move.
     * @see WaveHorizontalBar#setValueBy(float)
     */
    public void setValueByStep(int step) {
        // Step count times valueStep: with valueStep 0.5 and valuePlusMinusStepDiff 2, a plus
        // press adds 1.0, so 3.0 becomes 4.0.
        setValueBy(step * valueStep);
    }

    /**
     * Set to value.
     *
     * @param value The value to set.
     */
    public void setValueTo(float value) {
        setValueTo(value, true);
    }

    /**
     * Set to value.
     *
     * @param value        The value to set.
     * @param needAnimator if false, bar will NOT be rendered by animator.
     */
    public void setValueTo(float value, boolean needAnimator) {
        // The ScaleBar takes the value first; with needAnimator set, a hidden bar is shown and the
        // fade restarts, so the bar hides again after 4000 ms.
        scaleBar.setValueTo(value);
        if (needAnimator) {
            // Priority is 0 only while show and fade run here; getPriority returns 1 again
            // afterwards.
            priority = 0;
            if (getVisibility() != VISIBLE) {
                show();
            }
            fade();
            priority = 1;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Any non-visible state, including one set from outside this class, stops the fade and
        // calls setNeedShow(false).
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            cancelFade();
            setNeedShow(false);
        }
    }

    @Override
    public void setVisibleListener(VisibleListener listener) {

    }
}
