/*
 * Shows a step-by-step first-run guide overlay on top of the camera UI and, at the end, asks about
 * location access. The current step is kept in guideState, and button clicks move it forward or
 * back through switchState. A Handler on the thread that built the view loads and starts the frame
 * animation for each step, and turns the buttons back on 500 ms after each step change. initLayout
 * must run once, after the layout is inflated and before anything else, because it binds every
 * child view that the other methods use. Leaving the guide frees the animation bitmaps, hides the
 * view and stores "user_guidance" as "done".
 */
package com.huawei.camera2.ui.element;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera.controller.CameraActivity;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PermissionUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;

public class UserGuideLayout extends RelativeLayout {

    private static final String TAG = "osgi NCAM_" + UserGuideLayout.class.getSimpleName();
    private ImageView guideView;
    private ImageView guideViewBack;
    private TextView guideText;
    private Button centerButton;
    private Button leftButton;
    private Button rightButton;
    private RelativeLayout normalLayout;
    private RelativeLayout locationLayout;
    private TextView locationTitle;
    private TextView locationDetail;
    /**
     * Guide steps in the order they are normally shown; the up/down step is skipped when
     * CustomConfigurationUtil.isDMSupported() is false.
     */
    private static final int STATE_SLIDE_RIGHT = 1;
    private static final int STATE_SLIDE_LEFT = 2;
    private static final int STATE_SLIDE_UP_DOWN = 3;
    private static final int STATE_TIP_ENABLE_LOCATION = 4;
    /**
     * Handler message codes. They overlap in value with the step constants but are compared only
     * against msg.what, so the two sets never mix.
     */
    private static final int MSG_ENABLE_BUTTON = 7;
    private static final int MSG_SHOW_SLIDE_RIGHT_ANIM = 4;
    private static final int MSG_SHOW_SLIDE_LEFT_ANIM = 5;
    private static final int MSG_SHOW_SLIDE_UP_DOWN_ANIM = 6;
    /**
     * Resource type and package passed to getIdentifier when animation frames are looked up by
     * name.
     */
    private static final String DRAWABLE_TYPE = "drawable";
    private static final String DRAWABLE_BACKGROUND = "com.huawei.camera";
    /**
     * Frame indexes below this value get a leading zero, so frame names always carry two index
     * digits.
     */
    private static final int INDEX_LESS_TEN = 10;
    /**
     * Normal frame duration in milliseconds. The longer value holds the last frame, and the middle
     * frame of the up/down animation, before the next loop.
     */
    private static final int TIME_INTERVAL = 30;
    private static final int TIME_INTERVAL_OF_PRO_MODE = 1030;
    /**
     * Number of frames in each animation, so indexes run from 0 to 34.
     */
    private static final int ANIM_MORE_NUM = 35;
    private AnimationDrawable slideRightAnimationDrawable;
    private AnimationDrawable slideLeftAnimationDrawable;
    private AnimationDrawable slideUpDownAnimationDrawable;
    private int guideState = STATE_SLIDE_RIGHT;
    private UserGuideStateChangedListener userGuideStateChangedListener;
    /**
     * Each animation case builds its drawable lazily and keeps it until stopAnim recycles it and
     * sets the field to null, which makes the next message rebuild it from resources.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_SLIDE_RIGHT_ANIM:
                    Log.d(TAG, "get slide right animation resource");
                    if (null == slideRightAnimationDrawable) {
                        slideRightAnimationDrawable = getAnimationDrawable(STATE_SLIDE_RIGHT);
                    }
                    guideView.setBackground(slideRightAnimationDrawable);
                    slideRightAnimationDrawable.start();
                    Log.d(TAG, "start slide right animation");
                    break;

                case MSG_SHOW_SLIDE_LEFT_ANIM:
                    Log.d(TAG, "get slide left animation resource");
                    if (null == slideLeftAnimationDrawable) {
                        slideLeftAnimationDrawable = getAnimationDrawable(STATE_SLIDE_LEFT);
                    }
                    guideView.setBackground(slideLeftAnimationDrawable);
                    slideLeftAnimationDrawable.start();
                    Log.d(TAG, "start slide left animation");
                    break;

                case MSG_SHOW_SLIDE_UP_DOWN_ANIM:
                    Log.d(TAG, "get slide up_down animation resource");
                    if (null == slideUpDownAnimationDrawable) {
                        slideUpDownAnimationDrawable = getAnimationDrawable(STATE_SLIDE_UP_DOWN);
                    }
                    guideView.setBackground(slideUpDownAnimationDrawable);
                    slideUpDownAnimationDrawable.start();
                    Log.d(TAG, "start slide up_down animation");
                    break;

                case MSG_ENABLE_BUTTON:
                    Log.d(TAG, "enable button");
                    // Arrives 500 ms after a step change, so taps made during the transition are
                    // ignored.
                    setButtonClickable(true);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Called on exit only when the guide ends normally, not when it leaves to ask for the location
     * permission.
     */
    public interface UserGuideStateChangedListener {
        void onUserGuideExit();
    }

    /**
     * Looks up no child views; initLayout must be called before any other method touches the
     * buttons or the guide view.
     */
    public UserGuideLayout(Context context) {
        super(context);
    }

    /**
     * UserGuideLayout
     * @param context context
     * @param attrs attributes
     */
    public UserGuideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * init user guide UI
     * @param listener the listener
     */
    public void initLayout(UserGuideStateChangedListener listener) {
        // Binds views, adjusts tablet sizing, wires the three buttons and starts on the
        // slide-right step.
        Log.d(TAG, "initLayout");
        setVisibility(View.VISIBLE);
        guideView = (ImageView) findViewById(R.id.user_guide_view);
        guideText = (TextView) findViewById(R.id.user_guide_text);
        centerButton = (Button) findViewById(R.id.user_guide_center_button);
        centerButton.setBackgroundResource(R.drawable.ic_camera_button_emui);
        leftButton = (Button) findViewById(R.id.user_guide_left_button);
        leftButton.setBackgroundResource(R.drawable.ic_camera_button_emui);
        rightButton = (Button) findViewById(R.id.user_guide_right_button);
        rightButton.setBackgroundResource(R.drawable.ic_camera_button_emui);
        normalLayout = (RelativeLayout) findViewById(R.id.normal_guide_layout);
        locationLayout = (RelativeLayout) findViewById(R.id.location_guide_layout);
        locationTitle = (TextView) findViewById(R.id.location_guide_title);
        locationDetail = (TextView) findViewById(R.id.location_guide_detail);
        // Devices without SMS capability get the wifi-only wording of the location explanation.
        if (!AppUtil.isSmsCapable(getContext())) {
            locationDetail.setText(R.string.location_guide_detail_wifi_only);
        }
        // On tablets the guide image, its background and the buttons are resized from dimension
        // resources. Only one margin is given in each call; the other positions are passed -1.
        if (AppUtil.isTabletProduct()) {
            guideViewBack = (ImageView) findViewById(R.id.user_guide_view_background);
            UIUtil.reparamsItemSize(guideView, AppUtil.getDimensionPixelSize(R.dimen.user_guide_view_width),
                    AppUtil.getDimensionPixelSize(R.dimen.user_guide_view_height));
            UIUtil.reparamsMarginForRelativeLayout(guideView,
                    -1,
                    UIUtil.reparamsMarginOfDPI(AppUtil.getDimensionPixelSize(R.dimen.user_guide_view_top_big),
                            AppUtil.getDimensionPixelSize(R.dimen.user_guide_view_top),
                            AppUtil.getDimensionPixelSize(R.dimen.user_guide_view_top)),
                    -1,
                    -1);
            UIUtil.reparamsItemSize(guideViewBack, AppUtil.getDimensionPixelSize(R.dimen.user_guide_view_background_width),
                    AppUtil.getDimensionPixelSize(R.dimen.user_guide_view_background_height));
            UIUtil.reparamsMarginForRelativeLayout(guideViewBack,
                    -1,
                    UIUtil.reparamsMarginOfDPI(AppUtil.getDimensionPixelSize(R.dimen.user_guide_view_background_top_big),
                            AppUtil.getDimensionPixelSize(R.dimen.user_guide_view_background_top),
                            AppUtil.getDimensionPixelSize(R.dimen.user_guide_view_background_top)),
                    -1,
                    -1);
            UIUtil.reparamsItemSize(centerButton, RelativeLayout.LayoutParams.MATCH_PARENT,
                    AppUtil.getDimensionPixelSize(R.dimen.user_guide_center_button_height));
            UIUtil.reparamsItemSize(leftButton,
                    UIUtil.reparamsMarginOfDPI(AppUtil.getDimensionPixelSize(R.dimen.user_guide_center_button_width_big),
                    AppUtil.getDimensionPixelSize(R.dimen.user_guide_center_button_width),
                    AppUtil.getDimensionPixelSize(R.dimen.user_guide_center_button_width_small)),
                    AppUtil.getDimensionPixelSize(R.dimen.user_guide_center_button_height));
            UIUtil.reparamsItemSize(rightButton,
                    UIUtil.reparamsMarginOfDPI(AppUtil.getDimensionPixelSize(R.dimen.user_guide_center_button_width_big),
                    AppUtil.getDimensionPixelSize(R.dimen.user_guide_center_button_width),
                    AppUtil.getDimensionPixelSize(R.dimen.user_guide_center_button_width_small)),
                    AppUtil.getDimensionPixelSize(R.dimen.user_guide_center_button_height));
            UIUtil.reparamsMarginForRelativeLayout(leftButton, -1,
                    -1, -1,
                    AppUtil.getDimensionPixelSize(R.dimen.user_guide_center_button_bottom));
            UIUtil.reparamsMarginForRelativeLayout(rightButton, -1,
                    -1, -1,
                    AppUtil.getDimensionPixelSize(R.dimen.user_guide_center_button_bottom));
        }
        setButtonClickable(true);
        setLKTypeFace();
        // The listener is stored before the first step is shown, because any later exit path calls
        // it.
        userGuideStateChangedListener = listener;
        switchToRightState();
        // The center button is visible on the first step, where it moves to slide-left, and on the
        // secure-camera location step, where it ends the guide.
        centerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (STATE_TIP_ENABLE_LOCATION == guideState) {
                    exitUserGuide(true);
                } else {
                    switchState(STATE_SLIDE_LEFT);
                }
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled before the step check; switchState posts the delayed re-enable message.
                setButtonClickable(false);
                if (STATE_TIP_ENABLE_LOCATION == guideState) {
                    exitUserGuide(true);
                } else if (STATE_SLIDE_UP_DOWN == guideState) {
                    switchState(STATE_SLIDE_LEFT);
                } else if (STATE_SLIDE_LEFT == guideState) {
                    switchState(STATE_SLIDE_RIGHT);
                }
            }
        });
        // Moves forward: left goes to up/down (or straight to location when isDMSupported is
        // false), up/down goes to location, and location either ends the guide or asks for the
        // permission.
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (STATE_SLIDE_LEFT == guideState) {
                    if (CustomConfigurationUtil.isDMSupported()) {
                        switchState(STATE_SLIDE_UP_DOWN);
                    } else {
                        switchState(STATE_TIP_ENABLE_LOCATION);
                    }
                } else if (STATE_SLIDE_UP_DOWN == guideState) {
                    switchState(STATE_TIP_ENABLE_LOCATION);
                } else if (STATE_TIP_ENABLE_LOCATION == guideState) {
                    // If the permission is already granted, the location extension setting is
                    // switched on and the guide ends normally.
                    if (hasLocationPermission()) {
                        PreferencesUtil.writeString("persist_forever",
                                "location_extension",
                                "on");
                        exitUserGuide(true);
                    } else {
                        // The guide is closed without notifying the listener, the fine-location
                        // permission is requested with request code 20000, and the fact that a
                        // request was made is stored.
                        exitUserGuide(false);
                        PermissionUtil.requestPermissions((Activity) getContext(),
                                new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                                20000);
                        PreferencesUtil.writeString("persist_forever",
                                "has_request_location_permission", "true");
                    }
                }
            }
        });
    }

    /**
     * Hides the guide for good: it frees the animations, optionally notifies the listener, drops
     * the listener and records that the guide is done so it is not shown again.
     */
    private void exitUserGuide(boolean notifyListener) {
        Log.d(TAG, "exitUserGuide");
        recycleResource();

        if (notifyListener) {
            userGuideStateChangedListener.onUserGuideExit();
        }
        this.setVisibility(View.GONE);
        userGuideStateChangedListener = null;
        PreferencesUtil.writeString("persist_never_restore",
                "user_guidance",
                "done");
    }

    /**
     * Builds a looping animation of 35 frames. Each frame is found by name in the package's
     * drawables, so every name from getResourceName must exist there.
     */
    private AnimationDrawable getAnimationDrawable(int type) {
        AnimationDrawable anim = new AnimationDrawable();
        for (int i = 0; i < ANIM_MORE_NUM; i++) {
            String resourceName = getResourceName(type, i);
            int id = getResources().getIdentifier(resourceName, DRAWABLE_TYPE, DRAWABLE_BACKGROUND);
            Drawable drawable = getResources().getDrawable(id);
            anim.addFrame(drawable, getFrameTime(type, i));
        }
        return anim;
    }

    /**
     * Example: for the up/down step (type 3), index 17 (35 / 2) and index 34 get 1030 ms and the
     * rest get 30 ms, so one pass lasts 33 × 30 + 2 × 1030 = 3050 ms. Other steps last 34 × 30 +
     * 1030 = 2050 ms.
     */
    private int getFrameTime(int type, int index) {
        int interval = TIME_INTERVAL;
        if ((ANIM_MORE_NUM - 1 == index) || (STATE_SLIDE_UP_DOWN == type && index == (ANIM_MORE_NUM / 2))) {
            interval = TIME_INTERVAL_OF_PRO_MODE;
        }
        return interval;
    }

    /**
     * Example: type 2 with index 7 gives "guide_2_00007", and index 12 gives "guide_2_00012".
     * Index 0 matches the static guide_N_00000 drawables that switchState uses as placeholders.
     */
    private String getResourceName(int type, int index) {
        String prefix;
        String indexStr;
        prefix = "guide_" + type;
        if (index < INDEX_LESS_TEN) {
            indexStr = "0" + index;
        } else {
            indexStr = String.valueOf(index);
        }
        return prefix + "_000" + indexStr;
    }

    private boolean hasLocationPermission() {
        return PermissionUtil.hasPermission((Activity) getContext(), "android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Assumes the view's context is a CameraActivity; the answer decides the layout of the
     * location step.
     */
    private boolean isSecureCamera() {
        return ((CameraActivity) getContext()).isSecureCamera();
    }

    /**
     * After this runs, the frames' bitmaps can no longer be drawn, so the drawable must already be
     * detached from guideView and must not be reused.
     */
    private void recycleAnimDrawable(AnimationDrawable animationDrawable) {
        int numberOfFrames = animationDrawable.getNumberOfFrames();
        for (int i = 0; i < numberOfFrames; i++) {
            Drawable drawable = animationDrawable.getFrame(i);
            if (drawable instanceof BitmapDrawable) {
                ((BitmapDrawable) drawable).getBitmap().recycle();
            }
            // Clearing the callbacks unlinks each frame and the animation from the view, so a
            // stopped animation no longer asks it to redraw.
            drawable.setCallback(null);
        }
        animationDrawable.setCallback(null);
    }

    /**
     * All three buttons are switched together, so a click on one during a transition cannot start
     * a second step change.
     */
    private void setButtonClickable(boolean clickable) {
        centerButton.setClickable(clickable);
        rightButton.setClickable(clickable);
        leftButton.setClickable(clickable);
    }

    private void setLKTypeFace() {
        Typeface tf = Util.getLKTypeFace(getContext());
        // When no typeface is available, the views keep their default font.
        if (tf != null) {
            guideText.setTypeface(tf);
            centerButton.setTypeface(tf);
            leftButton.setTypeface(tf);
            rightButton.setTypeface(tf);
            locationTitle.setTypeface(tf);
            locationDetail.setTypeface(tf);
        }
    }

    /**
     * Stops, recycles and forgets each cached animation. Callers first set guideView to a static
     * drawable, so the view never draws a recycled bitmap.
     */
    private void stopAnim() {
        Log.d(TAG, "stopAnim");
        if (null != slideRightAnimationDrawable) {
            if (slideRightAnimationDrawable.isRunning()) {
                slideRightAnimationDrawable.stop();
            }
            recycleAnimDrawable(slideRightAnimationDrawable);
            slideRightAnimationDrawable = null;
        }
        if (null != slideLeftAnimationDrawable) {
            if (slideLeftAnimationDrawable.isRunning()) {
                slideLeftAnimationDrawable.stop();
            }
            recycleAnimDrawable(slideLeftAnimationDrawable);
            slideLeftAnimationDrawable = null;
        }
        if (null != slideUpDownAnimationDrawable) {
            if (slideUpDownAnimationDrawable.isRunning()) {
                slideUpDownAnimationDrawable.stop();
            }
            recycleAnimDrawable(slideUpDownAnimationDrawable);
            slideUpDownAnimationDrawable = null;
        }
    }

    /**
     * Every step change disables the buttons, updates the texts and images, replaces the running
     * animation and re-enables the buttons 500 ms later.
     */
    private void switchState(int state) {
        setButtonClickable(false);
        Log.d(TAG, "switch to state:" + state);
        if (STATE_SLIDE_RIGHT == state) {
            // switchToRightState clears the handler queue and queues the right animation. Because
            // the message runs later, stopAnim has already set the old drawable to null and a
            // fresh one is built.
            switchToRightState();
            stopAnim();
            // Posted after switchToRightState's queue clearing, so this message survives it.
            handler.sendEmptyMessageDelayed(MSG_ENABLE_BUTTON, 500L);
        } else if (STATE_SLIDE_LEFT == state) {
            guideState = STATE_SLIDE_LEFT;
            if (null != normalLayout && View.VISIBLE != normalLayout.getVisibility()) {
                normalLayout.setVisibility(View.VISIBLE);
            }
            if (null != locationLayout && View.INVISIBLE != locationLayout.getVisibility()) {
                locationLayout.setVisibility(View.INVISIBLE);
            }
            centerButton.setVisibility(View.GONE);
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(R.string.user_guide_next);
            String text = getResources().getString(R.string.slide_to_left_operation);
            guideText.setText(text);
            // The static first frame replaces the running animation as background before stopAnim
            // recycles its bitmaps.
            guideView.setBackground(getResources().getDrawable(R.drawable.guide_2_00000));
            stopAnim();
            // Drops pending animation and re-enable messages from the previous step, then queues
            // this step's animation and a new re-enable.
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(MSG_SHOW_SLIDE_LEFT_ANIM);
            handler.sendEmptyMessageDelayed(MSG_ENABLE_BUTTON, 500L);
        } else if (STATE_SLIDE_UP_DOWN == state) {
            guideState = STATE_SLIDE_UP_DOWN;
            if (null != normalLayout && View.VISIBLE != normalLayout.getVisibility()) {
                normalLayout.setVisibility(View.VISIBLE);
            }
            if (null != locationLayout && View.INVISIBLE != locationLayout.getVisibility()) {
                locationLayout.setVisibility(View.INVISIBLE);
            }
            String text = getResources().getString(R.string.switch_between_PRO_and_Normal_mode);
            guideText.setText(text);
            guideView.setBackground(getResources().getDrawable(R.drawable.guide_3_00000));
            stopAnim();
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(MSG_SHOW_SLIDE_UP_DOWN_ANIM);
            handler.sendEmptyMessageDelayed(MSG_ENABLE_BUTTON, 500L);
        } else if (STATE_TIP_ENABLE_LOCATION == state) {
            guideState = STATE_TIP_ENABLE_LOCATION;
            // Cancels queued messages and frees all animations, because this step shows only text.
            recycleResource();
            if (null != normalLayout) {
                normalLayout.setVisibility(View.INVISIBLE);
            }
            if (null != locationLayout) {
                locationLayout.setVisibility(View.VISIBLE);
            }
            // In secure-camera mode only the single start button is shown, so the permission
            // request on the right button cannot be reached.
            if (isSecureCamera()) {
                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
                centerButton.setVisibility(View.VISIBLE);
                centerButton.setText(R.string.user_guide_start);
            } else {
                // Otherwise the left button reads as "enable later", which ends the guide, and the
                // right button reads as "enable", which grants or asks for location.
                leftButton.setText(R.string.gps_attention_dialog_enable_later);
                rightButton.setText(R.string.gps_attention_dialog_enable);
            }
            // Nothing is left to free here after recycleResource, but the queue is cleared again
            // before the re-enable message is posted.
            stopAnim();
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(MSG_ENABLE_BUTTON, 500L);
        }
    }

    /**
     * Sets the first step with only the center button showing. It posts no re-enable message, so
     * callers handle clickability.
     */
    private void switchToRightState() {
        guideState = STATE_SLIDE_RIGHT;
        guideView.setBackground(getResources().getDrawable(R.drawable.guide_1_00000));
        String text = getResources().getString(R.string.slide_to_right_operation);
        guideText.setText(text);
        centerButton.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        // Clearing the queue first keeps an earlier step's animation message from replacing this
        // one.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(MSG_SHOW_SLIDE_RIGHT_ANIM);
    }

    /**
     * release resources
     */
    public void recycleResource() {
        Log.d(TAG, "recycleResource");
        // Pending messages are removed first so a queued animation message cannot rebuild a
        // drawable right after stopAnim frees it.
        handler.removeCallbacksAndMessages(null);
        stopAnim();
    }
}
