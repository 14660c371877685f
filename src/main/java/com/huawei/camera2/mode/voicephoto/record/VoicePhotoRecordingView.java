/*
 * Hosts the voice-photo recording indicator, made of a remaining-seconds text view and a circle
 * image view that are found after inflation. Callers hand it an animated drawable and a
 * background, then call startVoiceRecordingView to put the animation on the circle. Window focus
 * changes are passed on to an optional listener.
 */
package com.huawei.camera2.mode.voicephoto.record;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.Util;

public class VoicePhotoRecordingView extends RelativeLayout {
    private ImageView mCircleImageView;
    private OnWindowFocusStatusListener mWindowFocusStatusListener;
    private VoiceRecordingDrawableAnimation mVoiceRecordingDrawable;
    private TextView mRemainingSecondsView;

    public interface OnWindowFocusStatusListener {
        public void onWindowFocusChanged(boolean hasFocus);
    }

    public VoicePhotoRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mVoiceRecordingDrawable = null;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views are looked up only here, so they are null until inflation finishes, which is
        // why every setter below checks them before use.
        this.mRemainingSecondsView = (TextView) findViewById(R.id.remaining_seconds);
        Context context = getContext();
        TextView[] textViews = new TextView[1];
        textViews[0] = this.mRemainingSecondsView;
        Util.setLKTypeFace(context, textViews);
        this.mCircleImageView = (ImageView) findViewById(R.id.count_down_circle);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.mWindowFocusStatusListener != null) {
            this.mWindowFocusStatusListener.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * A non-null drawable is only stored here and reaches the circle when startVoiceRecordingView
     * runs; null clears the circle's background at once.
     */
    public void setVoiceRecordingAnimationDrawable(VoiceRecordingDrawableAnimation voiceRecordingDrawable) {
        this.mVoiceRecordingDrawable = voiceRecordingDrawable;
        if (this.mVoiceRecordingDrawable == null && this.mCircleImageView != null) {
            this.mCircleImageView.setBackground(null);
        }
    }

    public void setVoiceRecordingBackgroundDrawable(Drawable voiceRecordingBgDrawable) {
        if (this.mRemainingSecondsView != null) {
            this.mRemainingSecondsView.setBackground(voiceRecordingBgDrawable);
        }
    }

    public void setWindowFocusStatusListener(OnWindowFocusStatusListener listener) {
        this.mWindowFocusStatusListener = listener;
    }

    /**
     * After the visibility change, the circle gets the stored animation and the stop-capture
     * accessibility description only when both the animation and the circle exist; otherwise
     * nothing else changes.
     */
    public void startVoiceRecordingView() {
        setVisibility(0);
        if (this.mVoiceRecordingDrawable != null && this.mCircleImageView != null) {
            this.mCircleImageView.setBackground(this.mVoiceRecordingDrawable);
            this.mCircleImageView.setContentDescription(getContext().getString(R.string.accessibility_capture_stop));
        }
    }
}
