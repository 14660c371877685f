/*
 * Adds auto-hide to the seek bar: showing the bar, setting a value from code or ending a drag
 * starts a four-second alpha animation from opaque to transparent, and the bar is hidden when it
 * ends. Starting a drag cancels the animation and sets isTrackingTouch, which also stops the end
 * callback from hiding the bar. Animation start, repeat and end are reported to the range
 * configuration as codes 0, 1 and 2. When fadeAbility is false, fade and cancelFade do nothing, so
 * the bar never fades.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;

import com.bumptech.glide.R;

public class HwFadeSeekBar extends HwSeekBar {
    private boolean isTrackingTouch;
    private Animation mAlphaAnim;
    /**
     * Fade duration in milliseconds, applied to mAlphaAnim each time a fade starts.
     */
    private int seekBarFadeTime = 4000;
    private Animation titleFadeOutAnimation;

    public HwFadeSeekBar(Context context) {
        super(context);
        this.mAlphaAnim = new AlphaAnimation(1.0f, 0.0f);
        // This calls the overridden hide, so the bar starts hidden; mAlphaAnim must exist before
        // this call because hide checks whether it is running.
        hide();
    }

    private void cancelFade() {
        if (this.fadeAbility) {
            // The listener is cleared before cancel because cancelling a running animation fires
            // its end callback, which would report code 2 and hide the bar.
            this.mAlphaAnim.setAnimationListener(null);
            this.mAlphaAnim.cancel();
            clearAnimation();
        }
    }

    private void fade() {
        if (this.fadeAbility) {
            this.mAlphaAnim.setDuration((long) this.seekBarFadeTime);
            this.mAlphaAnim.setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation anim) {
                    HwFadeSeekBar.this.rangeConfiguration.onSeekBarAnimationChanged(0);
                }

                public void onAnimationRepeat(Animation anim) {
                    HwFadeSeekBar.this.rangeConfiguration.onSeekBarAnimationChanged(1);
                }

                public void onAnimationEnd(Animation anim) {
                    HwFadeSeekBar.this.rangeConfiguration.onSeekBarAnimationChanged(2);
                    if (!HwFadeSeekBar.this.isTrackingTouch) {
                        HwFadeSeekBar.this.hide();
                    }
                }
            });
            startAnimation(this.mAlphaAnim);
        }
    }

    private void fadeOutTitle() {
        if (this.titleLayout.getVisibility() != 8) {
            // The animation is loaded again on each show, and the title text is made visible so
            // the fade-out can play over it; a GONE title layout skips this.
            this.titleFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.beauty_bar_title_fade_out_anim);
            this.titleTextView.setVisibility(0);
            this.titleTextView.startAnimation(this.titleFadeOutAnimation);
        }
    }

    public void hide() {
        if (isFadeAnimationOn()) {
            stopFadeAnimation();
        }
        super.hide();
    }

    public boolean isFadeAnimationOn() {
        return this.mAlphaAnim.hasStarted() && !this.mAlphaAnim.hasEnded();
    }

    public void notifyHide(boolean notifyChange) {
        if (notifyChange) {
            this.rangeConfiguration.onSeekBarAnimationChanged(2);
        }
        hide();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        super.onStartTrackingTouch(seekBar);
        this.isTrackingTouch = true;
        cancelFade();
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        this.isTrackingTouch = false;
        fade();
    }

    public void setValueTo(float value) {
        setValueTo(value, true);
    }

    public void setValueTo(float value, boolean noFadeNeeded) {
        super.setValueTo(value);
        if (noFadeNeeded) {
            // Priority is 0 only while the bar is shown and its fade restarts, then it returns to
            // 1.
            setPriority(0);
            if (getVisibility() != 0) {
                show();
            }
            fade();
            setPriority(1);
        }
    }

    public void show() {
        super.show();
        fade();
        fadeOutTitle();
    }

    public void stopFadeAnimation() {
        cancelFade();
    }
}
