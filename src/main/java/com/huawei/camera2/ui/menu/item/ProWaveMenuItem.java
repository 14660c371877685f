/*
 * Shows a horizontal scale bar for picking a number within a configured range, and keeps it in
 * sync with a MenuConfiguration in both directions. initView reads the range, step, starting value
 * and the minus and plus labels or icons, then sets up the ScaleBar. Changes from the
 * configuration arrive through changed. Changes made on the bar come back through
 * onScaleValueChanged, which writes the value into the configuration. In text-label mode it also
 * shows a floating value label above the touched scale line, and that label fades out. The plus
 * and minus icons move the value by a fixed number of steps, wrapped in a one-action start/stop
 * pair on the ScaleBar.
 */
package com.huawei.camera2.ui.menu.item;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.internal.RangeConfigurationImpl;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.ui.element.ScaleBar;
import com.huawei.camera2.ui.element.SeekBarController;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;

public class ProWaveMenuItem extends RelativeLayout implements ConfigurationView, MenuConfiguration.MenuConfigurationChangeListener,
        ScaleBar.MovingListener, SeekBarController, View.OnClickListener, ScaleBar.ScaleValueChangedListener {
    private static final String TAG = "osgi NCAM_" + ProWaveMenuItem.class.getSimpleName();
    private RelativeLayout waveSeekBar;
    protected TextView valueText;
    protected TextView minText;
    protected TextView maxText;
    /**
     * Set by initView. It is true only when both minus and plus label strings exist, and it gates
     * the floating value label in onScaleValueChanged.
     */
    private boolean needShowSeekBarValue = false;
    private AnimatorSet valueFadeOutAnim;

    private ScaleBar scaleBar;
    /**
     * Value of one scale step, from the configuration's step value (defaults to 1). setValueByStep
     * multiplies its argument by this.
     */
    protected float valueStep;
    /**
     * Number of steps one plus or minus press moves. It is the configured diff value truncated to
     * int, so "2.7" gives 2.
     */
    protected int valuePlusMinusStepDiff;
    /**
     * Stays null until changed() runs, and until then onScaleValueChanged skips writing values
     * back.
     */
    private MenuConfiguration menuConfiguration;
    private RotateImageView minusImage;
    private RotateImageView plusImage;

    public ProWaveMenuItem(Context context) {
        this(context, null);
    }

    public ProWaveMenuItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProWaveMenuItem(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ProWaveMenuItem(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // Attaches the layout to this view, so every findViewById below searches that inflated
        // layout.
        LayoutInflater.from(context).inflate(R.layout.pro_wave_horizontal_bar,this,true);
        waveSeekBar = (RelativeLayout)findViewById(R.id.wave_seek_bar_layout);
        scaleBar = (ScaleBar)findViewById(R.id.scale_bar);
        valueText = (TextView)findViewById(R.id.pro_seekbar_value);
        minText = (TextView)findViewById(R.id.pro_seekbar_value_begin);
        maxText = (TextView)findViewById(R.id.pro_seekbar_value_end);
        minusImage = (RotateImageView)findViewById(R.id.wave_seek_bar_minus_image);
        plusImage = (RotateImageView)findViewById(R.id.wave_seek_bar_plus_image);

        scaleBar.setToVerticalLayout(false);
        scaleBar.setMovingListener(this);
        setOnTouchEvent(waveSeekBar);
        setOnTouchEvent(minusImage);
        setOnTouchEvent(plusImage);
        initValueFadeOutAnimation();
    }

    /**
     * Clamps a start margin so the value label stays on screen: first to at least 0, then to at
     * most screen width minus label width. The upper bound is applied last, so a label wider than
     * the screen gives a negative result.
     */
    private int checkValueInvalid(int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > AppUtil.getScreenWidth() - valueText.getWidth()) {
            value = AppUtil.getScreenWidth() - valueText.getWidth();
        }
        return value;
    }

    /**
     * The fade-out runs on this whole view. Its listener makes the value label visible when it
     * starts and GONE when it ends, so the label disappears after each fade.
     */
    private void initValueFadeOutAnimation() {
        valueFadeOutAnim = AppUtil.getAnimatorSetWithInterpolate(R.anim.mwb_value_fade_out_animation, R.anim.cubic_bezier_interpolator_type_a);
        valueFadeOutAnim.setTarget(ProWaveMenuItem.this);
        valueFadeOutAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                valueText.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                valueText.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SF_SWITCH_FALLTHROUGH")
    private void setOnTouchEvent(View view) {
        view.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP :
                    scaleBar.setOneActionStart();
                    if (view == minusImage) {
                        setValueByStep(-valuePlusMinusStepDiff);
                    } else if (view == plusImage) {
                        setValueByStep(valuePlusMinusStepDiff);
                    }
                    scaleBar.setOneActionStop();
                    break;
                default :
                    break;
                }
                return true;
            }
        });
    }

    /**
     * Restarts the fade for each new value. Cancelling a running AnimatorSet also delivers
     * onAnimationEnd, which hides the label, so visibility is set again after the cancel. Alpha
     * stays 0 while the label has no measured width, so it doesn't flash at a stale position.
     * updateSeekBarValueLayout raises it to 1 once the label is measured.
     */
    private void showSeekBarValue() {
        updateContentDescription();

        if (valueFadeOutAnim != null && valueFadeOutAnim.isRunning()) {
            valueFadeOutAnim.cancel();
        }
        valueText.setVisibility(VISIBLE);
        valueText.setAlpha(valueText.getMeasuredWidth() == 0 ? 0 : 1);
        if (valueFadeOutAnim != null) {
            valueFadeOutAnim.start();
        }
    }
    /**
     * Reposts itself each frame until the label has a measured width, then centres the label over
     * scale line index + 1. For example, with a line space of 10 px, a measured width of 40 px, an
     * edge margin of 20 px and index 4, the margin is 50 - 20 + 20 = 50.
     */
    private void updateSeekBarValueLayout(final int lineNum, final int index) {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // wait for text width valid
        if (valueText.getMeasuredWidth() == 0) {
            Log.d(TAG, "to wait text width valid");
            post(new Runnable() {
                @Override
                public void run() {
                    updateSeekBarValueLayout(lineNum, index);
                }
            });
            return;
        }
        valueText.setAlpha(1);
        layoutParams.setMarginStart(
                checkValueInvalid(((index + 1) * AppUtil.getDimensionPixelSize(R.dimen.scale_line_space)) - (valueText.getMeasuredWidth() / 2)
                        + AppUtil.getDimensionPixelSize(R.dimen.pro_bar_start_end_margin)));
        valueText.setLayoutParams(layoutParams);
    }

    @Override
    public void changed(final MenuConfiguration menuConfiguration) {
        scaleBar.changed(menuConfiguration);
        this.menuConfiguration = menuConfiguration;
        post(new Runnable() {
            @Override
            public void run() {
                setOneActionStart();
                scaleBar.setValueTo(Float.parseFloat(menuConfiguration.getValue()));
                setOneActionStop();
            }
        });
    }

    /**
     * @return current seek bar current value
     */
    public float getCurrentValue() {
        return scaleBar.getCurrentValue();
    }

    @Override
    public void hide() {
    }

    @Override
    public void hideMoreView(ConfigurationView configurationView) {
    }

    @Override
    public void initView(ConfigurationView parent, OptionView optionView, MenuConfiguration menuConfiguration) {
        if (!(menuConfiguration instanceof RangeConfiguration)) {
            return;
        }
        RangeConfigurationImpl rangeConfiguration = (RangeConfigurationImpl) menuConfiguration;
        String minText = rangeConfiguration.getMinusString();
        String maxText = rangeConfiguration.getPlusString();

        if (minText != null && maxText != null) {
            this.minText.setText(rangeConfiguration.getMinusString());
            this.maxText.setText(rangeConfiguration.getPlusString());
            minusImage.setVisibility(View.GONE);
            plusImage.setVisibility(View.GONE);
            needShowSeekBarValue = true;
        } else {
            this.minText.setVisibility(View.GONE);
            this.maxText.setVisibility(View.GONE);
            valueText.setVisibility(View.GONE);
            needShowSeekBarValue = false;
            minusImage.setImageDrawable(rangeConfiguration.getMinusDrawable());
            plusImage.setImageDrawable(rangeConfiguration.getPlusDrawable());
        }

        float seekBarMinSize = (rangeConfiguration.getSeekBarMinSize() == null) ? 0 : Float.parseFloat(rangeConfiguration
                .getSeekBarMinSize());
        float seekBarMaxSize = (rangeConfiguration.getSeekBarMaxSize() == null) ? 0 : Float.parseFloat(rangeConfiguration
                .getSeekBarMaxSize());
        float seekBarStep = (rangeConfiguration.getSeekBarStepValue() == null) ? 1 : Float.parseFloat(rangeConfiguration
                .getSeekBarStepValue());
        valueStep = seekBarStep;
        float initValue = (rangeConfiguration.getValue() == null) ? 0 : Float.parseFloat(rangeConfiguration.getValue());
        float seekBarDiffValue = (rangeConfiguration.getSeekBarDiffValue() == null) ? 1 : Float.parseFloat(rangeConfiguration
                .getSeekBarDiffValue());
        valuePlusMinusStepDiff = (int) seekBarDiffValue;
        // The minimum size is passed twice and the diff value is passed as a float. This view is
        // passed as the listener for value changes.
        scaleBar.init(1, rangeConfiguration.getStretchByWidth(), seekBarMinSize, seekBarMinSize, seekBarMaxSize,
                seekBarStep, initValue, seekBarDiffValue, rangeConfiguration.getValueDescription(), this,
                rangeConfiguration.getValueDescriptionType());
        scaleBar.setNeedDoMirrorInRTLLanguage(false);
    }

    @Override
    public boolean isHandleEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void moving(ScaleBar scaleBar, float diff) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scaleBar.setOneActionStart();
        scaleBar.setOneActionStop();
    }

    @Override
    public void onClick(View view) {
        scaleBar.setOneActionStart();
        if (view == minusImage) {
            setValueByStep(-valuePlusMinusStepDiff);
        } else if (view == plusImage) {
            setValueByStep(valuePlusMinusStepDiff);
        }
        scaleBar.setOneActionStop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the fade and hides the value label so it doesn't reappear when the view is
        // attached again.
        super.onDetachedFromWindow();
        if (valueFadeOutAnim != null) {
            valueFadeOutAnim.cancel();
        }
        valueText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onScaleValueChanged(float value, final int lineNum, final int index, boolean isTypical) {
        if (menuConfiguration != null) {
            menuConfiguration.changeValue(String.valueOf(value));
        }
        if (needShowSeekBarValue && isTypical) {
            Log.d(TAG, "MWB: " + value);
            valueText.setText(String.format("%dK", 100 * ((int)value / 100) + (((int)value % 100 >= 50) ? 100 : 0)));
            showSeekBarValue();
            updateSeekBarValueLayout(lineNum, index);
        }
    }

    @Override
    public void onStartMoving(ScaleBar scaleBar) {
    }

    @Override
    public void onStartTouching(ScaleBar verticalBar) {
    }

    @Override
    public void onStopTouching(ScaleBar verticalBar) {
    }

    @Override
    public void setEnable(boolean enable) {
    }

    @Override
    public void setOneActionStart() {
        scaleBar.setOneActionStart();
    }

    @Override
    public void setOneActionStop() {
        scaleBar.setOneActionStop();
    }

    public void setSeekBarAlpha(float alpha) {
        // Ignored until the label has been measured, the same rule showSeekBarValue uses for
        // alpha.
        if (valueText.getMeasuredWidth() == 0) {
            return;
        }
        valueText.setAlpha(alpha);
    }

    @Override
    public void setValueBy(float diff) {
        setValueTo(diff + getCurrentValue());
    }

    /**
     * set value by Step
     * @param step +/-
     */
    public void setValueByStep(int step) {
        // For example, a step of 100 and a press of 2 steps move the value by 200.
        setValueBy(valueStep * step);
    }

    public void setValueTo(float value) {
        scaleBar.setValueTo(value);
    }

    @Override
    public void setVisibleListener(VisibleListener l) {
    }

    @Override
    public void showMoreView(ConfigurationView configurationView) {
    }

    protected void updateContentDescription() {
        // Copies the shown value text into both views' content descriptions so accessibility
        // services read the current value.
        if (waveSeekBar == null || scaleBar == null || valueText == null) {
            return;
        }
        waveSeekBar.setContentDescription(valueText.getText());
        scaleBar.setContentDescription(valueText.getText());
    }

}
