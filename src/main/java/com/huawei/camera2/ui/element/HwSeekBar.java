/*
 * Maps a float range onto an integer SeekBar and keeps the title, tip, level and plus/minus views
 * in step with it. init turns min, mid, max, current and step into progress units, creates the
 * TwoSectionSeekBarController and lays out the views; it must run before touch or step calls,
 * which use twoSectionController and the stored range. Values set by code are clamped, rounded to
 * a step and applied through the two-section controller. Each new progress, from code or touch, is
 * turned back into a value string for rangeConfiguration.changeValue, and show and hide enable or
 * disable the bar.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

public class HwSeekBar extends ConflictableLayout implements OnClickListener, OnSeekBarChangeListener, SeekBarController {
    /**
     * Screen width, read once when the class loads; the level and tip offsets treat it as the full
     * bar length in pixels.
     */
    private static final int BAR_LENGTH = AppUtil.getScreenWidth();
    private static final String TAG = ("osgi NCAM_" + HwSeekBar.class.getSimpleName());
    private Context context;
    protected boolean fadeAbility;
    private boolean isTipExist = true;
    private TextView levelTextView;
    /**
     * Last progress passed to rangeConfiguration; starting at -1 lets the first progress, even 0,
     * be reported.
     */
    private int oldProgress = -1;
    /**
     * Returned by getPriority; it starts at 1, and HwFadeSeekBar sets it to 0 for the length of a
     * value change made from code.
     */
    private int priority;
    protected RangeConfiguration rangeConfiguration;
    protected XSeekBar seekBar;
    private RelativeLayout seekBarLayout;
    private String seekMinusDescription;
    private String seekPlusDescription;
    /**
     * Steps between min and max, used as the SeekBar maximum and as the divisor in the level and
     * tip offsets.
     */
    private int stepCount;
    private RelativeLayout tipLayout;
    private TextView tipTextView;
    protected RelativeLayout titleLayout;
    protected TextView titleTextView;
    protected TwoSectionSeekBarController twoSectionController;
    /**
     * Value last set from code or at the end of a drag; setValueBy steps from here, not from the
     * live progress.
     */
    private float valueCurrent;
    private String valueDescription;
    private int valueDescriptionType;
    private float valueMax;
    private float valueMid;
    private float valueMin;
    private RotateImageView valueMinusImage;
    private TextView valueMinusText;
    private RotateImageView valuePlusImage;
    /**
     * Number of steps one tap on the plus or minus image moves.
     */
    private int valuePlusMinusStepDiff;
    private TextView valuePlusText;
    private float valueStep;

    public HwSeekBar(Context context) {
        super(context);
        this.priority = 1;
        this.fadeAbility = true;
        this.context = context;
        bindViews(context);
    }

    private void initMinMaxUiElements(int type, Drawable minDrawable, Drawable maxDrawable, int minValue, int maxValue) {
        // Type 0 hides all four end views. Type 1 hides the texts and sets both images only when
        // both drawables are non-null. Type 2 hides the images and shows min and max, already
        // truncated to int. Other types are logged and change nothing.
        switch (type) {
            case 0:
                this.valueMinusText.setVisibility(8);
                this.valuePlusText.setVisibility(8);
                this.valueMinusImage.setVisibility(8);
                this.valuePlusImage.setVisibility(8);
                return;
            case 1:
                this.valueMinusText.setVisibility(8);
                this.valuePlusText.setVisibility(8);
                if (minDrawable != null && maxDrawable != null) {
                    this.valueMinusImage.setImageDrawable(minDrawable);
                    this.valuePlusImage.setImageDrawable(maxDrawable);
                    return;
                }
                return;
            case 2:
                this.valueMinusImage.setVisibility(8);
                this.valuePlusImage.setVisibility(8);
                this.valueMinusText.setText(LocalizeUtil.getLocalizeNumber(minValue));
                this.valuePlusText.setText(LocalizeUtil.getLocalizeNumber(maxValue));
                return;
            default:
                Log.d(TAG, "wrong min max display ui type");
                return;
        }
    }

    private void initSeekBarLayoutParams() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.seekBarLayout.getLayoutParams();
        // On the tab bar, the layout drops horizontal centring, is centred vertically at a fixed
        // width (scaled by toBaseDimension on tablets), and the inner bar loses its margins and
        // padding; elsewhere the layout is aligned to the bottom of its parent.
        if (Location.TAB_BAR == this.rangeConfiguration.getLocation()) {
            layoutParams.removeRule(14);
            layoutParams.addRule(15);
            layoutParams.width = AppUtil.getDimensionPixelSize(R.dimen.effect_level_seek_bar_length);
            if (AppUtil.isTabletProduct()) {
                layoutParams.width = AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.effect_level_seek_bar_length));
            }
            layoutParams.setMarginEnd(this.context.getResources().getInteger(R.integer.seek_bar_margin_end));
            RelativeLayout.LayoutParams seekBarParams = (RelativeLayout.LayoutParams) this.seekBar.getLayoutParams();
            seekBarParams.setMarginStart(0);
            seekBarParams.setMarginEnd(0);
            this.seekBar.setLayoutParams(seekBarParams);
            this.seekBar.setPadding(0, 0, 0, 0);
        } else {
            layoutParams.addRule(12);
        }
        this.seekBarLayout.setLayoutParams(layoutParams);
    }

    private void initSeekBarUiElements(float minValue, float midValue, float maxValue, float currentValue, float stepValue, Drawable progressDrawable, Drawable thumbDrawable) {
        // Example: min 0, mid 5, max 10 and step 0.5 give stepCount 20, a mid progress of 10 and,
        // for current 3, a start progress of 6. Casts truncate, so a range of 10 with step 3 gives
        // 3 steps.
        this.stepCount = (int) ((maxValue - minValue) / stepValue);
        this.twoSectionController = new TwoSectionSeekBarController((int) (((midValue - minValue) / (maxValue - minValue)) * ((float) this.stepCount)), this.stepCount);
        this.seekBar.setTwoSectionController(this.twoSectionController);
        this.seekBar.setMax(this.stepCount);
        this.seekBar.setProgress((int) ((currentValue - minValue) / stepValue));
        this.seekBar.setProgressDrawable(progressDrawable);
        Rect bounds = this.seekBar.getProgressDrawable().getBounds();
        this.seekBar.getProgressDrawable().setBounds(bounds);
        if (thumbDrawable != null) {
            this.seekBar.setThumb(thumbDrawable);
            this.seekBar.setThumbOffset(0);
        }
    }

    private void initTipAndLevelUiElements(boolean tipExist, boolean levelExist) {
        // The tip starts GONE, and only onStartTrackingTouch shows it when isTipExist is set; a
        // level view hidden here stays hidden because onProgressChanged skips a GONE level view.
        this.isTipExist = tipExist;
        this.tipLayout.setVisibility(8);
        if (!levelExist) {
            this.levelTextView.setVisibility(8);
        }
    }

    private void initTitleUiElements(String title) {
        // A null title hides the whole title layout, which also makes the subclass skip its title
        // fade-out.
        if (title != null) {
            this.titleTextView.setText(title);
            this.titleLayout.setVisibility(0);
            return;
        }
        this.titleLayout.setVisibility(8);
    }

    protected void bindViews(Context context) {
        // Inflating with attachToRoot true makes this view the parent, so the lookups below must
        // come after it.
        LayoutInflater.from(context).inflate(R.layout.seek_bar_layout, this, true);
        this.titleLayout = (RelativeLayout) findViewById(R.id.seek_bar_title_layout);
        this.titleTextView = (TextView) findViewById(R.id.seek_bar_title);
        this.tipLayout = (RelativeLayout) findViewById(R.id.seek_bar_tip_layout);
        this.tipTextView = (TextView) findViewById(R.id.seek_bar_tip);
        this.seekBarLayout = (RelativeLayout) findViewById(R.id.seek_bar_layout);
        this.valueMinusText = (TextView) findViewById(R.id.seek_bar_minus_text);
        this.valuePlusText = (TextView) findViewById(R.id.seek_bar_plus_text);
        this.valueMinusImage = (RotateImageView) findViewById(R.id.seek_bar_minus_image);
        this.valuePlusImage = (RotateImageView) findViewById(R.id.seek_bar_plus_image);
        this.seekBar = (XSeekBar) findViewById(R.id.seek_bar);
        this.levelTextView = (TextView) findViewById(R.id.seek_bar_level);
        Util.setLKTypeFace(getContext(), this.titleTextView, this.tipTextView, this.valueMinusText, this.valuePlusText, this.levelTextView);
        // This object takes both the bar's progress events and the clicks on the plus and minus
        // images.
        this.seekBar.setOnSeekBarChangeListener(this);
        this.valuePlusImage.setOnClickListener(this);
        this.valueMinusImage.setOnClickListener(this);
    }

    public void changed(MenuConfiguration configuration) {
        if (configuration.isVisible()) {
            show();
        } else {
            hide();
        }
    }

    public int getPriority() {
        return this.priority;
    }

    public void hide() {
        super.hide();
        // A disabled SeekBar ignores touches, so a hidden bar cannot be dragged.
        this.seekBar.setEnabled(false);
    }

    public void init(float minValue, float midValue, float maxValue, String minusDescription, String plusDescription, String valueDescription, int valueDescriptionType, float currentValue, float stepValue, int valuePlusMinusStepDiff, Drawable progressDrawable, Drawable minDrawable, Drawable maxDrawable, Drawable thumbDrawable, String title, int minMaxUiElementsType, boolean tipExist, boolean levelExist, boolean fadeAbility, RangeConfiguration rangeConfiguration) {
        // Bad arguments are only logged; init still goes on with the given values.
        if (minValue >= maxValue) {
            Log.e(TAG, "maxValue must greater than minValue");
        }
        if (currentValue < minValue || currentValue > maxValue) {
            Log.e(TAG, "currentValue must less than maxValue and greater than minValue");
        }
        if (stepValue <= 0.0f) {
            Log.e(TAG, "stepValue must be greater than zero");
        }
        // rangeConfiguration is set before initSeekBarLayoutParams, which reads its location.
        this.rangeConfiguration = rangeConfiguration;
        this.fadeAbility = fadeAbility;
        this.valueMin = minValue;
        this.valueMid = midValue;
        this.valueMax = maxValue;
        this.seekMinusDescription = minusDescription;
        this.seekPlusDescription = plusDescription;
        this.valueDescription = valueDescription;
        this.valueDescriptionType = valueDescriptionType;
        this.valueCurrent = currentValue;
        this.valueStep = stepValue;
        this.valuePlusMinusStepDiff = valuePlusMinusStepDiff;
        this.valueMinusImage.setContentDescription(minusDescription);
        this.valuePlusImage.setContentDescription(plusDescription);
        initSeekBarUiElements(minValue, midValue, maxValue, currentValue, stepValue, progressDrawable, thumbDrawable);
        initSeekBarLayoutParams();
        initMinMaxUiElements(minMaxUiElementsType, minDrawable, maxDrawable, (int) minValue, (int) maxValue);
        initTitleUiElements(title);
        initTipAndLevelUiElements(tipExist, levelExist);
    }

    public void onClick(View view) {
        // Each tap moves by valuePlusMinusStepDiff steps and goes through setValueTo, so the
        // result is clamped to the range.
        if (view == this.valueMinusImage) {
            setValueByStep(-this.valuePlusMinusStepDiff);
        } else if (view == this.valuePlusImage) {
            setValueByStep(this.valuePlusMinusStepDiff);
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The level text is refreshed while it is not GONE, and the tip only when init enabled it;
        // each update method then acts only if its view is VISIBLE.
        if (this.levelTextView.getVisibility() != 8) {
            updateLevelTextView(progress);
        }
        if (this.isTipExist) {
            updateLevelTipTextView(progress);
        }
        // Example: min 0, step 0.5 and progress 7 send "3.5"; the same progress repeated sends
        // nothing.
        if (progress != this.oldProgress) {
            this.oldProgress = progress;
            if (this.rangeConfiguration != null) {
                this.rangeConfiguration.changeValue(String.valueOf(this.valueMin + (this.valueStep * ((float) progress))));
            }
        }
        // Changes from the user, and any change on a bar that can fade, stop here; other changes
        // show the bar.
        if (fromUser || this.fadeAbility) {
            return;
        }
        show();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // Starts a single action on the controller and swaps the title for the tip while the
        // finger is down.
        this.twoSectionController.setOneActionStart();
        if (this.isTipExist) {
            this.tipLayout.setVisibility(0);
        }
        this.titleLayout.setVisibility(8);
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        this.twoSectionController.setOneActionStop();
        // valueCurrent is recomputed from where the drag ended, so later plus and minus steps
        // start from there.
        this.valueCurrent = this.valueMin + (this.valueStep * ((float) seekBar.getProgress()));
        updateContentDescription();
        this.tipLayout.setVisibility(8);
        if (this.seekBarLayout == null) {
            return;
        }
        // Focus and an accessibility-focused event go to the bar layout once its content
        // description holds the new value.
        this.seekBarLayout.requestFocus();
        this.seekBarLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
    }

    public void setEnable(boolean enable) {
    }

    public void setOneActionStart() {
        this.twoSectionController.setOneActionStart();
    }

    public void setOneActionStop() {
        this.twoSectionController.setOneActionStop();
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setValueBy(float deltaValue) {
        setValueTo(this.valueCurrent + deltaValue);
    }

    public void setValueByStep(int stepCount) {
        // Steps become a value here: 2 steps of 0.5 add 1.0 to valueCurrent before setValueTo
        // clamps it.
        setValueBy(this.valueStep * ((float) stepCount));
    }

    public void setValueTo(float value) {
        // Example: min 0, max 10, step 0.5 and value 3.3 give 6.6, and adding 0.5 before
        // truncation rounds this to progress 7. Out-of-range values are clamped first.
        if (value < this.valueMin) {
            value = this.valueMin;
        }
        if (value > this.valueMax) {
            value = this.valueMax;
        }
        // valueCurrent keeps the requested value only when setTwoSectionProgress returns true, so
        // it can hold 3.3 while the bar shows 3.5.
        if (this.seekBar.setTwoSectionProgress((int) (0.5d + ((double) ((value - this.valueMin) / this.valueStep))))) {
            this.valueCurrent = value;
        }
    }

    public void setVisibleListener(SeekBarController.VisibleListener listener) {
    }

    public void show() {
        super.show();
        // The description is refreshed before the bar is enabled again.
        updateContentDescription();
        this.seekBar.setEnabled(true);
    }

    protected void updateContentDescription() {
        try {
            if (this.valueDescription == null) {
                return;
            }
            // The type selects how the current value is passed to the description format.
            switch (this.valueDescriptionType) {
                // For a current value of 3.7, type 1 passes "3", type 2 the integer 3, type 3 the
                // float 3.7 and any other type "3.7", so the format must take the matching
                // argument.
                case 1: {
                    RelativeLayout layout = this.seekBarLayout;
                    String format = this.valueDescription;
                    Object[] args = new Object[1];
                    args[0] = String.valueOf((int) this.valueCurrent);
                    layout.setContentDescription(String.format(format, args));
                    break;
                }
                case 2: {
                    RelativeLayout layout = this.seekBarLayout;
                    String format = this.valueDescription;
                    Object[] args = new Object[1];
                    args[0] = Integer.valueOf((int) this.valueCurrent);
                    layout.setContentDescription(String.format(format, args));
                    break;
                }
                case 3: {
                    RelativeLayout layout = this.seekBarLayout;
                    String format = this.valueDescription;
                    Object[] args = new Object[1];
                    args[0] = Float.valueOf(this.valueCurrent);
                    layout.setContentDescription(String.format(format, args));
                    break;
                }
                default: {
                    RelativeLayout layout = this.seekBarLayout;
                    String format = this.valueDescription;
                    Object[] args = new Object[1];
                    args[0] = String.valueOf(this.valueCurrent);
                    layout.setContentDescription(String.format(format, args));
                    break;
                }
            }
        } catch (Exception e) {
            // A format that does not fit its argument, such as %d given the String of type 1,
            // throws and ends up here, and the previous description stays.
            Log.e(TAG, "illegale string format:" + e.getMessage());
        }
    }

    protected void updateLevelTextView(int progress) {
        if (this.levelTextView.getVisibility() == 0) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.levelTextView.getLayoutParams();
            layoutParams.removeRule(5);
            layoutParams.removeRule(18);
            layoutParams.addRule(18);
            // The offset is margin + padding + progress × track / stepCount + half of 8 dp, where
            // track is the screen width less both margins, both paddings and 28 dp. Multiplying
            // before dividing keeps integer precision, and stepCount must be non-zero. Example:
            // width 1080, margin 40, padding 10, 28 dp = 84 px and 8 dp = 24 px give a track of
            // 896, so progress 10 of 20 gives 50 + 448 + 12 = 510.
            layoutParams.setMarginStart(AppUtil.getDimensionPixelSize(R.dimen.seek_bar_plus_seekbar_margin) + AppUtil.getDimensionPixelSize(R.dimen.seek_bar_plus_seekbar_padding) + ((progress * (((BAR_LENGTH - (2 * AppUtil.getDimensionPixelSize(R.dimen.seek_bar_plus_seekbar_margin))) - (2 * AppUtil.getDimensionPixelSize(R.dimen.seek_bar_plus_seekbar_padding))) - Util.dpToPixel(28.0f, this.context))) / this.stepCount) + (Util.dpToPixel(8.0f, this.context) / 2));
            this.levelTextView.setLayoutParams(layoutParams);
            this.levelTextView.setText(LocalizeUtil.getLocalizeNumber(progress));
        }
    }

    protected void updateLevelTipTextView(int progress) {
        if (this.tipLayout.getVisibility() == 0) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.tipTextView.getLayoutParams();
            layoutParams.removeRule(9);
            layoutParams.removeRule(20);
            layoutParams.addRule(20);
            // This uses the same track position as the level text, but subtracts half of 14 dp
            // instead of adding half of 8 dp; with 14 dp = 42 px the example above gives 498 - 21
            // = 477.
            layoutParams.setMarginStart(((AppUtil.getDimensionPixelSize(R.dimen.seek_bar_plus_seekbar_margin) + AppUtil.getDimensionPixelSize(R.dimen.seek_bar_plus_seekbar_padding)) + ((progress * (((BAR_LENGTH - (2 * AppUtil.getDimensionPixelSize(R.dimen.seek_bar_plus_seekbar_margin))) - (2 * AppUtil.getDimensionPixelSize(R.dimen.seek_bar_plus_seekbar_padding))) - Util.dpToPixel(28.0f, this.context))) / this.stepCount)) - (Util.dpToPixel(14.0f, this.context) / 2));
            this.tipTextView.setLayoutParams(layoutParams);
            this.tipTextView.setText(LocalizeUtil.getLocalizeNumber(progress));
        }
    }
}
