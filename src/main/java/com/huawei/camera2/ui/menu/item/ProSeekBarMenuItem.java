/*
 * Shows a ranged setting as a seek bar whose progress is the setting's value minus its minimum.
 * initView reads the range, the step and either end labels or end icons from a RangeConfiguration,
 * places the thumb at the current value, and installs a listener that writes each snapped value
 * back to that configuration. update and changed push an outside value onto the bar on the UI
 * thread. When both end strings are present, user drags also show a floating value label that sits
 * over the thumb and then fades out.
 */
package com.huawei.camera2.ui.menu.item;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

@edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class ProSeekBarMenuItem extends RelativeLayout implements ConfigurationView, MenuConfiguration.MenuConfigurationChangeListener {
    private static final String TAG = "osgi NCAM_" + ProSeekBarMenuItem.class.getSimpleName();
    protected TextView minText;
    protected TextView maxText;
    protected final LayoutInflater inflater;
    protected SeekBar seekBar;
    protected ImageView minView;
    protected ImageView maxView;
    protected int maxValue;
    protected int minValue;
    /**
     * Step used to snap progress in the listener; it stays 1 until initView parses the configured
     * step.
     */
    protected int stepValue = 1;
    protected RangeConfiguration optionConfiguration;
    protected TextView mValueText;
    private AnimatorSet mValueFadeOutAnim;
    /**
     * True only when the configuration supplies both end strings; it gates the floating value
     * label.
     */
    protected boolean needShowSeekBarValue = false;
    RelativeLayout seekBarLayout;

    public ProSeekBarMenuItem(Context context) {
        this(context, null);
    }

    public ProSeekBarMenuItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProSeekBarMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ProSeekBarMenuItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflater = LayoutInflater.from(context);
        createView();
    }

    /**
     * Clamps a left margin for the value label to between 0 and the screen width minus the label's
     * width, so the label stays on screen; a negative margin becomes 0.
     */
    private int checkValueInvalid(int mvalue) {
        int tmpValue = mvalue;
        if (tmpValue < 0) {
            tmpValue = 0;
        }
        if (tmpValue > AppUtil.getScreenWidth() - mValueText.getWidth()) {
            tmpValue = AppUtil.getScreenWidth() - mValueText.getWidth();
        }
        return tmpValue;
    }

    private void createView() {
        RelativeLayout parent = (RelativeLayout) inflater.inflate(R.layout.pro_menu_item_seekbar, this);
        seekBarLayout = (RelativeLayout) parent.findViewById(R.id.pro_seekbar_background_menu_layout);
        minText = (TextView) parent.findViewById(R.id.pro_seekbar_value_begin);
        maxText = (TextView) parent.findViewById(R.id.pro_seekbar_value_end);
        mValueText = (TextView) parent.findViewById(R.id.pro_seekbar_value);
        seekBar = (SeekBar) parent.findViewById(R.id.pro_menu_seekbar);
        minView = (ImageView) parent.findViewById(R.id.pro_seekbar_image_start);
        maxView = (ImageView) parent.findViewById(R.id.pro_seekbar_image_end);
        initValueFadeOutAnimation();
    }

    private void initValueFadeOutAnimation() {
        mValueFadeOutAnim = AppUtil.getAnimatorSetWithInterpolate(R.anim.mwb_value_fade_out_animation,
                R.anim.cubic_bezier_interpolator_type_a);
        mValueFadeOutAnim.setTarget(this);
        mValueFadeOutAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mValueText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mValueText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
    }

    private void setLKTypeFace() {
        Typeface typeface = Util.getProLKTypeFace(getContext());
        if (typeface != null) {
            minText.setTypeface(typeface);
            maxText.setTypeface(typeface);
        }
    }

    private void setShowingMaxValue(String text) {
        maxText.setText(text);
    }

    private void setShowingMinValue(String text) {
        minText.setText(text);
    }

    private void showSeekBarValue() {
        updateContentDescription();
        // A running fade is cancelled first; cancelling an Animator also fires onAnimationEnd,
        // which hides the label, so visibility and full alpha are restored afterwards before the
        // fade restarts.
        if (mValueFadeOutAnim != null && mValueFadeOutAnim.isRunning()) {
            mValueFadeOutAnim.cancel();
        }
        mValueText.setVisibility(View.VISIBLE);
        mValueText.setAlpha(1f);
        if (mValueFadeOutAnim != null) {
            mValueFadeOutAnim.start();
        }
    }

    private void updateSeekBarValueLayout(int progress) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The margin is the fraction progress/(max-min) of the screen width less fixed dp insets,
        // shifted by further fixed dp offsets and then clamped. Progress 0 places the label at the
        // offsets alone, and progress equal to max-min places it at the far end. max > min holds
        // here because the listener that calls this is installed only after that check.
        params.setMarginStart(checkValueInvalid((progress * (AppUtil.getScreenWidth() - 2 * AppUtil.dpToPixel(16) - AppUtil.dpToPixel(10)) /
                (maxValue - minValue)) + AppUtil.dpToPixel(16) + AppUtil.dpToPixel(10) / 2 - AppUtil.dpToPixel(42) / 2));
        mValueText.setLayoutParams(params);
    }

    @Override
    public void changed(final MenuConfiguration menuConfiguration) {
        // The context must be an Activity. The value becomes progress by subtracting minValue; a
        // non-integer value is only logged and the bar stays put. If the progress changes, the
        // listener fires and writes the snapped value back to the configuration.
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                if (seekBar != null) {
                    try {
                        seekBar.setProgress(Integer.parseInt(menuConfiguration.getValue()) - minValue);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "update value is not right");
                    }
                }
            }
        });
    }

    @Override
    public void hideMoreView(ConfigurationView view) {
    }

    @Override
    public void initView(ConfigurationView view, OptionView optionView, final MenuConfiguration currentConfiguration) {
        // Any other configuration type leaves the item unconfigured.
        if (!(currentConfiguration instanceof RangeConfiguration)) {
            return;
        }
        optionConfiguration = (RangeConfiguration) currentConfiguration;
        String minusString = optionConfiguration.getMinusString();
        String plusString = optionConfiguration.getPlusString();
        // Text ends need both strings; if either is null, the icons are used and the value label
        // is hidden and disabled.
        if (minusString != null && plusString != null) {
            minView.setVisibility(GONE);
            maxView.setVisibility(GONE);
            minText.setVisibility(VISIBLE);
            maxText.setVisibility(VISIBLE);
            needShowSeekBarValue = true;
            setShowingMinValue(minusString);
            setShowingMaxValue(plusString);
        } else { // show icon instead of text
            minText.setVisibility(GONE);
            maxText.setVisibility(GONE);
            mValueText.setVisibility(GONE);
            needShowSeekBarValue = false;
            minView.setVisibility(VISIBLE);
            maxView.setVisibility(VISIBLE);
            minView.setImageDrawable(optionConfiguration.getMinusDrawable());
            maxView.setImageDrawable(optionConfiguration.getPlusDrawable());
        }
        try {
            this.minValue = Integer.parseInt(optionConfiguration.getSeekBarMinSize());
            this.maxValue = Integer.parseInt(optionConfiguration.getSeekBarMaxSize());
            this.stepValue = Integer.parseInt(optionConfiguration.getSeekBarStepValue());
            // Progress runs from 0 to max-min. For example, min 2000 and max 8000 give a bar max
            // of 6000, and a current value of 5000 becomes progress 3000. An empty or inverted
            // range returns before the listener is set.
            int i = this.maxValue - this.minValue;
            if (i <= 0) {
                Log.e(TAG, "max value of seekbar is smaller than min");
                return;
            }
            seekBar.setMax(i);
            setLKTypeFace();
            // This is set before the listener is attached, so on a first call the initial position
            // does not write back to the configuration.
            seekBar.setProgress(Integer.parseInt(currentConfiguration.getValue()) - this.minValue);
        } catch (NumberFormatException e) {
            Log.e(TAG, "min ,max or default value of seekbar is not int value");
            return;
        }
        updateContentDescription();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is snapped to a multiple of stepValue and shifted back by minValue;
                // with min 2000 and step 5, progress 10 gives 2010. This also runs for
                // programmatic changes, so update and changed write into the configuration too.
                int res = minValue + Util.roundFloatToInt(progress / (float) stepValue) * stepValue;

                currentConfiguration.changeValue(String.valueOf(res));
                if (needShowSeekBarValue) {
                    // Only user drags show and move the value label.
                    if (fromUser) {
                        mValueText.setText(res + "K");
                        showSeekBarValue();
                        updateSeekBarValueLayout(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Refreshes the spoken value once dragging stops.
                updateContentDescription();
            }
        });
    }

    public void setSeekBarAlpha(float alpha) {
        // Only the value label's alpha changes, not the bar's.
        mValueText.setAlpha(alpha);
    }

    @Override
    public void showMoreView(ConfigurationView view) {
    }

    /**
     * Works like changed but takes a raw string; the context must be an Activity.
     */
    public void update(final String value) {
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                if (seekBar != null) {
                    try {
                        seekBar.setProgress(Integer.parseInt(value) - minValue);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "update value is not right");
                    }
                }
            }
        });
    }

    protected void updateContentDescription() {
        // Both the layout and the bar announce the value label's text, which is the last value
        // shown by a user drag, or the label's inflated text before any drag.
        if (seekBarLayout != null && seekBar != null && mValueText != null) {
            seekBarLayout.setContentDescription(mValueText.getText());
            seekBar.setContentDescription(mValueText.getText());
        }
    }
}
