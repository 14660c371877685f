/*
 * Overlays a prompt bubble, with a "never prompt again" checkbox, on a countdown view and lets the
 * user dismiss it to cut the countdown short. After inflation it looks up its child views and
 * registers two listeners: a rotation listener that moves the bubble and swaps its background, and
 * a checkbox listener. A touch on the bubble while the box is unchecked, or checking the box,
 * leads to hide(), which cancels the countdown and notifies the registered ICountDownBehavior;
 * only checking the box also stores a flag in preferences. setUiController must be called before
 * setPromptVisible, which plays a preview animation through it.
 */
package com.huawei.camera2.function.timercapture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.ui.element.OrientationLinearLayout;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;

public class JiongJiongPromptView extends RelativeLayout {
    private static final String TAG = "osgi NCAM_" + JiongJiongPromptView.class.getSimpleName();
    private JiongJiongView mJiongJiongView;
    private LinearLayout mJiongJiongPromptLayout;
    private CheckBox mCheckBox;
    /**
     * May stay null; hide() then skips the finish callback.
     */
    private ICountDownBehavior mCountDownBehavior;
    /**
     * setPromptVisible uses this without a null check, so it must be set before any call to that
     * method.
     */
    private UIController uiController;
    private TextView textView;
    private TextView textViewHint;

    public JiongJiongPromptView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onFinishInflate() {
        // Child views exist only after inflation, so the view fields stay null until this runs.
        super.onFinishInflate();
        mJiongJiongView = (JiongJiongView) findViewById(R.id.front_timer_view);
        mJiongJiongPromptLayout = (LinearLayout) findViewById(R.id.jiongjiong_prompt_layout);
        textView = (TextView) findViewById(R.id.jiongjiong_prompt_text);
        textViewHint = (TextView) findViewById(R.id.jiongjiong_prompt_hint);
        Util.setLKTypeFace(getContext(), textView, textViewHint);
        ((OrientationLinearLayout) mJiongJiongPromptLayout).setRotationChangedListener(new OrientationLinearLayout.RotationChangedListener() {
            @Override
            public void onBeforeRotationChanged(int i) {
                // The shift used at 90 and 270 degrees is half the prompt width plus half the
                // countdown view width. For example, widths of 200 px and 100 px give 100 + 50 =
                // 150 px.
                float jiongjiongPromptRadius = (AppUtil.getDimensionPixelSize(R.dimen.jiongjiong_prompt_width)) / 2.0F;
                float jiongjiongWidth = (AppUtil.getDimensionPixelSize(R.dimen.jiongjiong_width_dp)) / 2.0F;
                switch (i) {
                    // At 90 the bg_text_right background is always used. The bubble moves down by
                    // the offset, and sideways by +offset when the countdown view is
                    // right-positioned or by -offset otherwise.
                    case 90:
                        mJiongJiongPromptLayout.setBackgroundResource(R.drawable.bg_text_right);
                        if (CustomConfigurationUtil.isJiongJiongRightPosition()) {
                            mJiongJiongPromptLayout.setTranslationX((jiongjiongWidth + jiongjiongPromptRadius));
                            mJiongJiongPromptLayout.setTranslationY(jiongjiongPromptRadius + jiongjiongWidth);
                        } else {
                            mJiongJiongPromptLayout.setTranslationX(-(jiongjiongWidth + jiongjiongPromptRadius));
                            mJiongJiongPromptLayout.setTranslationY(jiongjiongPromptRadius + jiongjiongWidth);
                        }
                        break;
                    case 180:
                    // At 0 and 180 the shift is cleared, and the background follows the configured
                    // side.
                    case 0:
                        mJiongJiongPromptLayout.setTranslationX(0);
                        mJiongJiongPromptLayout.setTranslationY(0);
                        if (CustomConfigurationUtil.isJiongJiongRightPosition()) {
                            mJiongJiongPromptLayout.setBackgroundResource(R.drawable.bg_text_right);
                        } else {
                            mJiongJiongPromptLayout.setBackgroundResource(R.drawable.bg_text_left);
                        }
                        break;
                    // At 270 the shift is the same as at 90, but the bg_text_left background is
                    // always used.
                    case 270:
                        mJiongJiongPromptLayout.setBackgroundResource(R.drawable.bg_text_left);
                        if (CustomConfigurationUtil.isJiongJiongRightPosition()) {
                            mJiongJiongPromptLayout.setTranslationX((jiongjiongWidth + jiongjiongPromptRadius));
                            mJiongJiongPromptLayout.setTranslationY(jiongjiongWidth + jiongjiongPromptRadius);
                        } else {
                            mJiongJiongPromptLayout.setTranslationX(-(jiongjiongWidth + jiongjiongPromptRadius));
                            mJiongJiongPromptLayout.setTranslationY(jiongjiongWidth + jiongjiongPromptRadius);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onAfterRotationChanged(int i) {

            }
        });
        mCheckBox = (CheckBox) findViewById(R.id.jiongjiong_tips_checker);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Checking the box while the bubble is already hidden does nothing.
                    if(mJiongJiongPromptLayout.getVisibility() == View.INVISIBLE) {return;}
                    // The hide, with the never-prompt flag, runs 300 ms after the box is checked.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide(true);
                        }
                    }, 300);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every branch returns true, so touches never reach views behind this layout.
        if(this.mJiongJiongPromptLayout.getVisibility() == View.INVISIBLE){
            return true;
        } else if (mCheckBox.isChecked()) {
            return true;
        } else {
            // Dismisses the prompt without setting the never-prompt flag.
            hide(false);
            return true;
        }
    }

    private void hide(boolean isNeverPrompt) {
        // Does nothing unless a countdown is in progress.
        if (!mJiongJiongView.isCountingDown()) {
            return;
        }
        setPromptVisible(View.INVISIBLE);
        mJiongJiongView.cancelCountDown();
        if (mCountDownBehavior != null) {
            // Reports the finish with a null argument.
            mCountDownBehavior.onCountDownFinished(null);
        }
        if (isNeverPrompt) {
            // The flag is stored as the string "true" in the "persist_forever" preferences.
            PreferencesUtil.writeString("persist_forever", "not_prompt_jiongjiong_extension", "true");
        }
    }

    public void setCountDownBehavior(ICountDownBehavior jiongJiongBehavior) {
        mCountDownBehavior = jiongJiongBehavior;
    }

    public void setOrientation(int rotation, boolean animated) {
        // A rotation of 180 is ignored, so the bubble keeps its previous orientation.
        if (rotation == 180) {
            return;
        }

        // This guard covers calls made before inflation has finished.
        if (mJiongJiongPromptLayout != null) {
            ((OrientationLinearLayout) mJiongJiongPromptLayout).setOrientation(rotation, animated);
        }
    }

    public void setPromptVisible(int visibility) {
        mJiongJiongPromptLayout.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            // Showing the bubble unchecks the box. Its listener then receives false and does not
            // hide anything.
            mCheckBox.setChecked(false);
        }
        // The countdown view's text is VISIBLE exactly when the bubble is not. GONE and INVISIBLE
        // both count as not visible here.
        mJiongJiongView.findViewById(R.id.jiong_jiong_text).setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        // Any value other than VISIBLE plays the hide animation.
        if(visibility == View.VISIBLE) {
            uiController.showPreviewAnimation(new PromptShowAnimation());
        }
        else {
            uiController.showPreviewAnimation(new PromptHideAnimation());
        }
    }

    public void setUiController(UIController uiController) {
        this.uiController = uiController;
    }
}
