/*
 * Vertical seek bar built around a ScaleBar with plus and minus images, working with a
 * ZoomVerticalBar that must be set as movingListener through setScaleMovingListener before any
 * fade, show or hide. Scale values go to a RangeConfiguration as strings. Touch start, touch stop
 * and movement are forwarded to movingListener, and a -1 position is replaced by the bar's
 * position in this layout. Fading runs one 4000 ms alpha animation on this view and on the
 * ZoomVerticalBar's direction switcher and zoom ratio view together; the ZoomVerticalBar itself
 * does the showing and hiding. Plus and minus change the value by valuePlusMinusStepDiff steps of
 * valueStep.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;

/**
 * Wave seekBar layout class, provide wave background layout.
 */
public class WaveVerticalBar extends RelativeLayout implements OnClickListener, ScaleBar.MovingListener, ScaleBar.ScaleValueChangedListener {
    private RotateImageView minusImage;
    private RotateImageView plusImage;
    private RelativeLayout waveSeekBar;
    private ScaleBar scaleBar;

    protected boolean fadeAbility = true;
    /**
     * Shared by this view, the direction switcher and the zoom ratio view so that they fade in
     * step; its listener is replaced on every fade.
     */
    private Animation alphaAnimation = new AlphaAnimation(1, 0);
    /**
     * True between onStartTouching and onStopTouching; a fade that ends in that window does not
     * hide the bar.
     */
    private boolean isTrackingTouch;
    /**
     * Must be a ZoomVerticalBar, because cancelFade, fade, hide and show cast it. It must also be
     * set before the ScaleBar reports, since moving, onStartTouching and onStopTouching call it.
     */
    private ScaleBar.MovingListener movingListener;
    protected float valueMin;
    protected float valueMax;
    protected float valueStep;
    protected int valuePlusMinusStepDiff;

    protected RangeConfiguration rangeConfiguration;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public WaveVerticalBar(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs   The attributeSet.
     */
    public WaveVerticalBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Constructor.
     *
     * @param context  The context.
     * @param attrs    The attributeSet.
     * @param defStyle The resource id of Style.
     */
    public WaveVerticalBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * All three constructors end here. The background layout gets its fade-only touch listener at
     * once; the images get theirs in init.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.wave_vertical_bar, this, true);
        waveSeekBar = (RelativeLayout) findViewById(R.id.wave_seek_bar_layout);
        scaleBar = (ScaleBar) findViewById(R.id.vertical_bar);
        minusImage = (RotateImageView) findViewById(R.id.wave_seek_bar_minus_image);
        plusImage = (RotateImageView) findViewById(R.id.wave_seek_bar_plus_image);

        scaleBar.setMovingListener(this);
        setOnTouchEvent(waveSeekBar);

    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SF_SWITCH_FALLTHROUGH")
    private void setOnTouchEvent(View touchView) {
        // Consumes every event by returning true. A press cancels the fade; a release applies the
        // plus or minus step when the view is one of the images, then restarts the fade.
        touchView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cancelFade();
                        break;
                    case MotionEvent.ACTION_UP:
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
                    // A cancel restarts the fade and falls through to default, which only breaks.
                    case MotionEvent.ACTION_CANCEL:
                        fade();
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Cancel fade animation.
     */
    public void cancelFade() {
        if (!fadeAbility) {
            return;
        } else {
            // The listener goes first so that cancelling cannot trigger the end callback that
            // hides the bar; the two ZoomVerticalBar views then drop the same animation.
            alphaAnimation.setAnimationListener(null);
            alphaAnimation.cancel();
            clearAnimation();
            ((ZoomVerticalBar) movingListener).getDirectionSwitcher().clearAnimation();
            ((ZoomVerticalBar) movingListener).getZoomRatioView().clearAnimation();
        }
    }


    public void changed(MenuConfiguration configuration) {
        scaleBar.changed(configuration);
        if (configuration.isVisible()) {
            show();
        } else {
            hide();
        }
    }

    /**
     * Fade the WaveVerticalBar.
     */
    public void fade() {
        if (!fadeAbility) {
            return;
        } else {
            // Setting the listener again on each call means only the newest fade reports 0 at
            // start, 1 on repeat and 2 at end to rangeConfiguration.
            alphaAnimation.setDuration(4000);
            alphaAnimation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animae) {
                    rangeConfiguration.onSeekBarAnimationChanged(2);
                    // At the end the ZoomVerticalBar hides everything unless a finger is still on
                    // the scale bar; in that case the later onStopTouching restarts the fade.
                    if (!isTrackingTouch) {
                        WaveVerticalBar.this.hide();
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
            // One Animation object is started on three views, so all of them reach transparency at
            // the same moment.
            startAnimation(alphaAnimation);
            ((ZoomVerticalBar) movingListener).getDirectionSwitcher().startAnimation(alphaAnimation);
            ((ZoomVerticalBar) movingListener).getZoomRatioView().startAnimation(alphaAnimation);
        }
    }

    public float getCurrentValue() {
        return scaleBar.getCurrentValue();
    }

    public ScaleBar getScaleBar() {
        return scaleBar;
    }

    public RelativeLayout getWaveSeekBar() {
        return waveSeekBar;
    }

    /**
     * Get scale bar position in raw layout.
     *
     * @return The position of scale bar.
     */
    public int getRawYPosition() {
        // Adds scaleBar.getPosition() to the tops of waveSeekBar and scaleBar, each relative to
        // its parent, and casts the sum to int; position 120, layout top 40 and scaleBar top 10
        // give 170.
        return (int) (scaleBar.getPosition() + waveSeekBar.getTop() + scaleBar.getTop());
    }

    /**
     * Hide WaveVerticalBar.
     */
    public void hide() {
        ((ZoomVerticalBar)movingListener).hide();
    }

    /**
     * Init WaveVerticalBar parameters.
     *
     * @param valueOffset         the offset of current value to save
     * @param valuePlusMinusStepDiff the number of steps applied by the plus and minus buttons
     * @param thumbDrawable       reserve for compatible use
     */
    public void init(float valueMin, float value, float valueMax, String minusImageContentDescription,
                     String plusImageContentDescription, String scaleBarContentDescription, int swipeModel,
                     float valueOffset, float valueStep, int valuePlusMinusStepDiff, Drawable backgroundSource,
                     Drawable minusImageDrawable, Drawable plusImageDrawable, Drawable thumbDrawable,
                     String description, int stepUnit, boolean returnToPointZero, boolean displayState,
                     boolean fadeAbility, RangeConfiguration rangeConfiguration) {
        this.rangeConfiguration = rangeConfiguration;
        this.fadeAbility = fadeAbility;
        this.valueMin = valueMin;
        this.valueMax = valueMax;
        this.valueStep = valueStep;
        this.valuePlusMinusStepDiff = valuePlusMinusStepDiff;
        // This bar is passed as the ScaleBar's value listener, so value changes come back through
        // onScaleValueChanged; the first argument is fixed at 0 and the stretch setting comes from
        // rangeConfiguration.
        scaleBar.init(0, rangeConfiguration.getStretchByWidth(), this.valueMin, value, this.valueMax,
                this.valueStep, valueOffset, this.valuePlusMinusStepDiff, scaleBarContentDescription, this, swipeModel);

        // A null drawable only leaves that image as inflated; the listeners and descriptions below
        // are still set for every image found in the layout.
        if (minusImageDrawable != null && minusImage != null) {
            minusImage.setImageDrawable(minusImageDrawable);
        }
        if (plusImageDrawable != null && plusImage != null) {
            plusImage.setImageDrawable(plusImageDrawable);
        }
        if (minusImage != null) {
            minusImage.setOnClickListener(this);
            minusImage.setContentDescription(minusImageContentDescription);
            // Each image gets the touch listener that applies the step on release and restarts the
            // fade.
            setOnTouchEvent(minusImage);
        }
        if (plusImage != null) {
            plusImage.setOnClickListener(this);
            plusImage.setContentDescription(plusImageContentDescription);
            setOnTouchEvent(plusImage);
        }
        scaleBar.setMovingListener(this);
    }

    /**
     * handle event or not
     *
     * @param event event
     * @return boolean
     */
    @Override
    public boolean isHandleEvent(MotionEvent event) {
        // Rejects any event while the bar is not visible, and a null event.
        if (this.getVisibility() != View.VISIBLE || event == null) {
            return false;
        }
        // A move with more than one pointer, such as a pinch, is not handled here; every other
        // event, single-finger moves included, is.
        if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() > 1) {
            return false;
        }
        return true;
    }

    @Override
    public void moving(ScaleBar scaleBar, float position) {
        // A -1 from the ScaleBar is replaced by getRawYPosition, so movingListener gets a position
        // in this layout; with the getRawYPosition example, -1 becomes 170. Any other position is
        // passed on unchanged.
        if (position == -1) {
            movingListener.moving(scaleBar, getRawYPosition());
        } else {
            movingListener.moving(scaleBar, position);
        }
    }

    @Override
    public void onClick(View view) {
        // Wrapping the step between setOneActionStart and setOneActionStop marks it to the
        // ScaleBar as one action.
        scaleBar.setOneActionStart();
        if (view == minusImage) {
            // decrease valuePlusMinusStepDiff
            setValueByStep(-valuePlusMinusStepDiff);
        } else if (view == plusImage) {
            // increase valuePlusMinusStepDiff
            setValueByStep(valuePlusMinusStepDiff);
        }
        scaleBar.setOneActionStop();
    }

    @Override
    public void onScaleValueChanged(float value, int b, int c, boolean moving) {
        // Only the value reaches rangeConfiguration, in its String form; 1.5f is sent as "1.5".
        if (null != rangeConfiguration) {
            rangeConfiguration.changeValue(String.valueOf(value));
        }
    }

    @Override
    public void onStartMoving(ScaleBar scaleBar) {

    }

    @Override
    public void onStartTouching(ScaleBar scaleBar) {
        isTrackingTouch = true;
        // movingListener hears of the touch before the fade is stopped.
        movingListener.onStartTouching(scaleBar);
        cancelFade();
    }

    @Override
    public void onStopTouching(ScaleBar scaleBar) {
        isTrackingTouch = false;
        movingListener.onStopTouching(scaleBar);
        // After movingListener is told, the 4000 ms fade restarts and hides the bar when it ends.
        fade();
    }

    /**
     * Send start Action.
     */
    public void setOneActionStart() {
        scaleBar.setOneActionStart();
    }

    /**
     * Send stop Action.
     */
    public void setOneActionStop() {
        scaleBar.setOneActionStop();
    }

    /**
     * Set moving listener.
     *
     * @param movingListener The listener to set.
     */
    public void setScaleMovingListener(ScaleBar.MovingListener movingListener) {
        // Has to be called with the ZoomVerticalBar before fading, showing, hiding or any ScaleBar
        // callback; see the field.
        this.movingListener = movingListener;
    }

    /**
     * Set value by increased value.
     *
     * @param value Increased value.
     */
    public void setValueBy(float value) {
        setValueTo(getCurrentValue() + value);
    }

    /**
     * Set the value by step model.
     *
     * @param step The number of steps to move.
     * @see WaveVerticalBar#setValueBy(float)
     */
    public void setValueByStep(int step) {
        // Step count times valueStep: with valueStep 0.1 and valuePlusMinusStepDiff 5, a minus
        // press subtracts 0.5, so 2.0 becomes 1.5.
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
        // The ScaleBar takes the value first; with needAnimator set, a non-visible bar is shown
        // through the ZoomVerticalBar and the fade restarts.
        scaleBar.setValueTo(value);
        if (needAnimator) {
            if (getVisibility() != VISIBLE) {
                show();
            }
            fade();
        }

    }

    /**
     * Show wave vertical bar.
     */
    public void show() {
        ((ZoomVerticalBar)movingListener).show();
    }

    /**
     * Update the direction of the scale bar.
     *
     * @param direction The direction to set.
     */
    public void updateDirection(boolean direction) {
        scaleBar.setDirection(direction);
    }
}
