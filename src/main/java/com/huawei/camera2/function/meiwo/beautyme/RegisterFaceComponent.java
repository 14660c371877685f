/*
 * Custom layout that guides the user through registering three face poses (front, half side, look
 * down), one shutter press per pose. A shutter click or camera key press disables the button and
 * asks RegisterFaceService to register the pose at mCurrentFaceIndex. The service reports back
 * through mRegisterFaceCallback, which posts the handling to this view. A failure flashes an error
 * text. A success advances the index and refreshes the tip; after all three poses it sends
 * SetMeiwoParameter and sets state 2. setContext must run before resume, pause or a click, because
 * it creates the service those use.
 */
package com.huawei.camera2.function.meiwo.beautyme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera.model.capture.beautyme.BeautyMeImpl;
import com.huawei.camera2.function.meiwo.IMeiwoContext;
import com.huawei.camera2.function.meiwo.IMeiwoEventCallback;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class RegisterFaceComponent extends RelativeLayout implements IMeiwoEventCallback {

    private static final String TAG = RegisterFaceComponent.class.getSimpleName();
    /**
     * The static block fills this tip table. Indexes 0 to 2 match the values of mCurrentFaceIndex,
     * and the completion check fires at 3.
     */
    private static final List<RegisterFaceTip> sRegisterFaceTips = new ArrayList<RegisterFaceTip>(3);
    private ObjectAnimator mRegisterFaceFailedAnimator;
    private ImageView mRegisterFaceImageTip;
    private ImageView mRegisterFaceShutterButton;
    private TextView mRegisterFaceTextTip;
    private View mRegisterFaceTipsLayout;
    private TranslateAnimation mTranslationAnimationB;
    private IMeiwoContext mMeiwoContext;
    /**
     * Pose being registered, 0 to 2 while registration runs; reaching 3 ends the sequence, and
     * resume resets it to 0.
     */
    private int mCurrentFaceIndex = 0;
    private RegisterFaceService mRegisterFaceService;
    private RegisterFaceService.RegisterFaceCallback mRegisterFaceCallback = new RegisterFaceService.RegisterFaceCallback() {
        @Override
        public void onRegisterFace(final boolean success) {
            // All view and state changes are posted to this view, so they run on its UI thread
            // whatever thread delivers the result.
            RegisterFaceComponent.this.post(new Runnable() {
                @Override
			    public void run() {
                    // The button is re-enabled on both outcomes, so the user can retry a failed
                    // pose or capture the next one.
                    RegisterFaceComponent.this.mRegisterFaceShutterButton.setEnabled(true);
                    boolean isRegisterSuccess = success;
                    if (!isRegisterSuccess) {
                        RegisterFaceComponent.this.mRegisterFaceFailedAnimator.start();
                        return;
                    }
                    // Only the first successful pose sets state 1, switches the mode on and resets
                    // the face parameter, and this happens before the index advances.
                    if (RegisterFaceComponent.this.mCurrentFaceIndex == 0) {
                        mMeiwoContext.getStateParameter().setBeautyMeState(1);
                        mMeiwoContext.getSwitchParameter().set("on");
                        BeautyMeImpl.instance().resetFaceParameter(1);
                    }
                    RegisterFaceComponent.this.mCurrentFaceIndex = RegisterFaceComponent.this.mCurrentFaceIndex + 1;
                    // Example: a success at index 2 raises the index to 3. That sends
                    // SetMeiwoParameter, keeps the switch on and sets state 2 without refreshing
                    // the tips.
                    if (RegisterFaceComponent.this.mCurrentFaceIndex >= 3) {
                        mMeiwoContext.getCommander().sendCommand("SetMeiwoParameter");
                        mMeiwoContext.getSwitchParameter().set("on");
                        mMeiwoContext.getStateParameter().setBeautyMeState(2);
                        return;
                    }
                    RegisterFaceComponent.this.initializeTips();
                }
            });
        }
    };

    public RegisterFaceComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void doCaptureAnimation() {
        SoundUtil.playSound(mMeiwoContext.getContext(), 8);
    }

    private void initRegisterFaceFailedAnimator() {
        // Alpha keyframes over 2000 ms with a linear interpolator. At 0, 200, 400, 600, 800 and
        // 1000 ms the text goes off, on, off, on, off, on. It then stays fully visible until 1800
        // ms and fades to 0 at 2000 ms.
        PropertyValuesHolder toupBeilv = PropertyValuesHolder.ofKeyframe("alpha", new Keyframe[]{Keyframe.ofFloat(0.0f, 0.0f), Keyframe.ofFloat(0.1f, 1.0f), Keyframe.ofFloat(0.2f, 0.0f), Keyframe.ofFloat(0.3f, 1.0f), Keyframe.ofFloat(0.4f, 0.0f), Keyframe.ofFloat(0.5f, 1.0f), Keyframe.ofFloat(0.9f, 1.0f), Keyframe.ofFloat(1.0f, 0.0f)});
        this.mRegisterFaceFailedAnimator = ObjectAnimator.ofPropertyValuesHolder(this.mRegisterFaceTextTip, new PropertyValuesHolder[]{toupBeilv});
        this.mRegisterFaceFailedAnimator.setDuration(2000);
        this.mRegisterFaceFailedAnimator.setInterpolator(new LinearInterpolator());
        this.mRegisterFaceFailedAnimator.addListener(new AnimatorListenerAdapter() {
            // Restores full alpha and white text, so a cancelled flash leaves the tip readable.
            public void onAnimationCancel(Animator animation) {
                mRegisterFaceTextTip.setAlpha(1.0f);
                RegisterFaceComponent.this.mRegisterFaceTextTip.setTextColor(
                        mMeiwoContext.getPluginContext().getColor(android.R.color.white));
            }

            public void onAnimationEnd(Animator animation) {
                // The end reuses the cancel reset and then puts back the current pose's tip text;
                // the range check skips that when the index is outside the table.
                onAnimationCancel(animation);
                if (mCurrentFaceIndex >= 0 && mCurrentFaceIndex < 3) {
                    mRegisterFaceTextTip.setText(sRegisterFaceTips.get(mCurrentFaceIndex).getTextTipResId());
                }
            }

            public void onAnimationStart(Animator animation) {
                // The failure text and colour are set as the flash starts; onAnimationCancel and
                // onAnimationEnd undo them.
                mRegisterFaceTextTip.setText(R.string.beauty_me_register_face_failed_tips);
                RegisterFaceComponent.this.mRegisterFaceTextTip.setTextColor(
                        mMeiwoContext.getPluginContext().getColor(R.color.register_face_failed_tip_color));
            }
        });
    }

    private void initialize() {
        this.mRegisterFaceTipsLayout = findViewById(R.id.register_face_tips_layout);
        this.mRegisterFaceImageTip = (ImageView) findViewById(R.id.register_face_image_tip);
        this.mRegisterFaceTextTip = (TextView) findViewById(R.id.register_face_text_tip);
        this.mRegisterFaceShutterButton = (ImageView) findViewById(R.id.register_face_shutter_button);
        // The shutter image stacks two drawables with the background first, so the camera layer
        // draws on top.
        Drawable[] layers = new Drawable[2];
        layers[0] = getContext().getDrawable(R.drawable.bg_camera_shutterbutton_background_dr);
        layers[1] = getContext().getDrawable(R.drawable.bg_camera_shutterbutton_camera_dr);
        LayerDrawable shutterBtnLayerDrawable =new LayerDrawable(layers);
        Util.setLKTypeFace(getContext(),this.mRegisterFaceTextTip);
        // Layer type 2 is View.LAYER_TYPE_HARDWARE.
        this.mRegisterFaceShutterButton.setLayerType(2, null);
        this.mRegisterFaceShutterButton.setImageDrawable(shutterBtnLayerDrawable);
        this.mRegisterFaceShutterButton.setContentDescription(getContext().getString(R.string.accessibility_take_photo));
        this.mRegisterFaceShutterButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // A running failure flash is cancelled first, which restores the text colour and
                // alpha through onAnimationCancel.
                if (RegisterFaceComponent.this.mRegisterFaceFailedAnimator != null && RegisterFaceComponent.this.mRegisterFaceFailedAnimator.isRunning()) {
                    RegisterFaceComponent.this.mRegisterFaceFailedAnimator.cancel();
                }
                doCaptureAnimation();
                RegisterFaceComponent.this.mRegisterFaceTipsLayout.clearAnimation();
                // The button stays disabled until the callback posts a result, which blocks a
                // second request for the same pose.
                RegisterFaceComponent.this.mRegisterFaceShutterButton.setEnabled(false);
                RegisterFaceComponent.this.mRegisterFaceService.registerFace(RegisterFaceComponent.this.mCurrentFaceIndex, RegisterFaceComponent.this.mRegisterFaceCallback);
            }
        });
    }

    private void initializeAnimation() {
        initRegisterFaceFailedAnimator();
        // Slides the tips in from the right screen edge to their resting place over 500 ms; it is
        // used when moving to the next pose.
        this.mTranslationAnimationB = UIUtil.translateAnimation((float) AppUtil.getScreenWidth(), 0.0f, 0.0f, 0.0f, 500, R.anim.cubic_bezier_interpolator_type_a);
    }

    private void initializeTips() {
        // Indexes outside 0 to 2, such as 3 after completion, leave the tips unchanged. Only poses
        // after the first slide in.
        if (this.mCurrentFaceIndex >= 0 && this.mCurrentFaceIndex < 3) {
            if (this.mCurrentFaceIndex > 0) {
                this.mRegisterFaceTipsLayout.startAnimation(this.mTranslationAnimationB);
            }
            this.mRegisterFaceImageTip.setBackgroundResource(((RegisterFaceTip) sRegisterFaceTips.get(this.mCurrentFaceIndex)).getImageTipResId());
            this.mRegisterFaceTextTip.setText(((RegisterFaceTip) sRegisterFaceTips.get(this.mCurrentFaceIndex)).getTextTipResId());
        }
    }

    private void onCameraKeyDown(KeyEvent event) {
        switch (event.getKeyCode()) {
            // 27 is KeyEvent.KEYCODE_CAMERA. The key acts as the shutter only while the button is
            // enabled, so it also waits for a pending result.
            case 27:
                Log.d(TAG, "register face received KEYCODE_CAMERA");
                if (this.mRegisterFaceShutterButton.isEnabled()) {
                    this.mRegisterFaceShutterButton.callOnClick();
                }
                return;
            default:
                return;
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are looked up before the animations are built, because the failure animator
        // targets mRegisterFaceTextTip.
        initialize();
        initializeAnimation();
    }

    public void onHide() {
        // 8 is View.GONE.
        setVisibility(8);
    }

    public void onKeyEvent(KeyEvent event) {
        onCameraKeyDown(event);
    }

    public void onShow() {
        // 0 is View.VISIBLE.
        setVisibility(0);
    }

    public void pause() {
        // The event callback is detached from the context before the service is paused. The
        // shutter is re-enabled in case a request was still pending.
        this.mMeiwoContext.setEventCallback(null);
        this.mRegisterFaceService.pause();
        this.mRegisterFaceShutterButton.setEnabled(true);
    }

    public void resume() {
        // The service resumes first, then the index resets to 0 and the first tip shows; the event
        // callback is registered last.
        this.mRegisterFaceService.resume();
        this.mCurrentFaceIndex = 0;
        initializeTips();
        this.mMeiwoContext.setEventCallback(this);
    }

    public void setContext(IMeiwoContext context) {
        this.mMeiwoContext = context;
        this.mRegisterFaceService = new RegisterFaceService(context);
    }

    static {
        sRegisterFaceTips.add(0, new RegisterFaceTip(R.drawable.pic_beauty_me_intro_face_front, R.string.beauty_me_register_face_tips_front, 0));
        sRegisterFaceTips.add(1, new RegisterFaceTip(R.drawable.pic_beauty_me_intro_face_half_side, R.string.beauty_me_register_face_tips_half_side, 0));
        sRegisterFaceTips.add(2, new RegisterFaceTip(R.drawable.pic_beauty_me_intro_face_lookdown, R.string.beauty_me_register_face_tips_look_down, 0));
    }

    private static class RegisterFaceTip {

        private int mFailTextResId;
        private int mImageTipResId;
        private int mTextTipResId;

        public RegisterFaceTip(int imageTipResId, int textTipResId, int failTextResId) {
            this.mImageTipResId = imageTipResId;
            this.mTextTipResId = textTipResId;
            this.mFailTextResId = failTextResId;
        }

        public int getImageTipResId() {
            return this.mImageTipResId;
        }

        public int getTextTipResId() {
            return this.mTextTipResId;
        }
    }
}
