/*
 * Delays a capture by a countdown that the user picks from a settings option. init inflates the
 * countdown view and builds the option, preAttach registers on the event bus, and attach reads the
 * stored value and installs a pre-capture handler. onCameraOpened creates the countdown behavior,
 * which the handler needs before it starts a countdown. When a capture arrives with a nonzero
 * timer, the handler keeps the capture promise, shows the full-screen countdown, and starts the
 * view on the main thread. Finishing calls done on the promise, a touch ends the countdown early
 * with done, and back press, focus loss or detach cancel it.
 */
package com.huawei.camera2.function.timercapture;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.service.CountDownService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.event.GlobalChangeEvent.OrientationChanged;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.constant.UiRankConstant.SettingsMenu;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * take pictures delay photo
 */
public class BackTimerCaptureExtension extends FunctionBase {
    private static final String TAG = BackTimerCaptureExtension.class.getSimpleName();
    /**
     * Inflated in initCountDownView and served as the full-screen view by provider. It is set to
     * null in destroy, and most callers check for null first.
     */
    private CountDownView mCountDownView;
    private ICountDownBehavior mCountDownBehavior;
    /**
     * Prevents a second countdown from starting while one is running. It is cleared on finish, on
     * cancel and in detach.
     */
    private boolean mTimerStaring = false;
    /**
     * Fixed at four labels, and initMenuData writes one label per entry of the resource int array.
     * That array must therefore have at most four entries, or an ArrayIndexOutOfBoundsException
     * follows.
     */
    private String[] supporterTimer = new String[4];
    private int[] supportTimerValue;
    /**
     * Bound to the main looper, so the view work posted from the capture handler and from
     * prepareCountDown runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The selected option value. It is passed to the view's startCountDown and to the "timer"
     * capture parameter, and 0 means the capture proceeds at once.
     */
    private int mCurrentTimer = 0;
    private String defaultValue = "0";
    /**
     * The pending pre-capture promise: done lets the capture continue, cancel aborts it. Only the
     * finish listener and detach set it back to null.
     */
    public Promise timerHandlerPromise;
    private int mOrientation;
    /**
     * Fetched from the platform service in init and stays null when that service is absent. Every
     * notification checks it first.
     */
    private CountDownService.CountDownCallback countDownCallback;
    /**
     * Describes the countdown overlay to uiController: it hides the main UI areas, keeps the
     * preview and is hidden on pause. canAcceptEvent returns false.
     */
    private FullScreenView provider = new FullScreenView() {
        @Override
        public View getView() {
            return mCountDownView;
        }

        @Override
        public boolean canAcceptEvent() {
            return false;
        }

        @Override
        public List<MainUiAears> needHideAreas() {
            List<MainUiAears> areas = new ArrayList<>();
            areas.add(MainUiAears.MAIN_UI_AEARS);
            return areas;
        }

        @Override
        public void onVisibilityChanged(int visibility) {

        }

        @Override
        public boolean hasPreview() {
            return true;
        }

        @Override
        public boolean isNeedDisableFlash() {
            return false;
        }

        @Override
        public boolean isHideOnPause() {
            return true;
        }

        // Returning true consumes the back press, so a running countdown is cancelled instead of
        // leaving the screen.
        @Override
        public boolean onBackPressed() {
            // If the countdown is going on, cancel the countdown timer, and not exit the application.
            if (mCountDownView != null && mCountDownView.isCountingDown()) {
                cancelCountDown(false);
                return true;
            }
            return false;
        }
    };

    /**
     * Runs during the capture flow, ordered among other pre-capture handlers by getRank. It either
     * holds the promise for the countdown or releases it immediately.
     */
    private final Mode.CaptureFlow.PreCaptureHandler mPreCaptureHandler = new Mode.CaptureFlow.PreCaptureHandler() {
        @Override
        public int getRank() {
            return 3;
        }

        @Override
        public void handle(CaptureParameter captureParam, Promise preCaptureHandlerPromise) {
            // The promise is stored on every call, even with no timer. A request that arrives
            // during a running countdown only replaces the stored promise, and the running
            // countdown later completes that newer one.
            timerHandlerPromise = preCaptureHandlerPromise;
            Log.d(TAG, "handle TimerCapture,timerHandlerPromise is " +timerHandlerPromise);
            // The "timer" parameter is added to every capture, including a value of "0".
            captureParam.addParameter("timer", String.valueOf(mCurrentTimer));
            // For example, mCurrentTimer 0 goes to the else branch and done is called at once,
            // while 3 starts a countdown and leaves the promise pending.
            if (timerHandlerPromise != null && mCurrentTimer > 0) {
                if (!mTimerStaring) {
                    mTimerStaring = true;
                    Log.d(TAG,"begin to countdown");
                    // Show the countdown UI before the countdown starts
                    mCountDownBehavior.prepareCountDown();
                    if(mCountDownView != null) {
                        // Both prepareCountDown and this runnable post to the same main-looper
                        // handler, which runs them in order. The drawables and full-screen view
                        // are therefore set up before startCountDown runs.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "startCountDown");
                                startCountDown();
                            }
                        });
                    }
                    Log.d(TAG, "prepareCountDown end");
                }
            } else {
                if (timerHandlerPromise != null) {
                    // No timer set, continue the capture flow
                    timerHandlerPromise.done();
                }
            }
        }
    };

    /**
     * notifySucess true resolves the promise with done, so the capture goes ahead immediately;
     * false cancels it. Without a view or a running countdown it does nothing, so repeated calls
     * have no further effect.
     */
    private void cancelCountDown(boolean notifySucess) {
        if (mCountDownView == null) {
            return;
        }
        if (!mCountDownView.isCountingDown()) {
            return;
        }
        Log.d(TAG, "cancel count down");
        mCountDownView.cancelCountDown();
        mTimerStaring = false;
        // Tears down the overlay: it notifies the callback, clears the drawables and hides the
        // full-screen view.
        mCountDownBehavior.onCountDownFinished(null);
        if (timerHandlerPromise != null) {
            if (!notifySucess) {
                timerHandlerPromise.cancel();
            } else {
                timerHandlerPromise.done();
            }
        }
    }

    /**
     * Called on every camera open, so each open replaces the countdown behavior with a new
     * instance.
     */
    private void init(SilentCameraCharacteristics info) {
        Log.d(TAG, "init count down behavior");
        initCountDownBehavior();
    }

    /**
     * Assumes mCountDownView is non-null; the capture handler checks this before posting.
     */
    private void startCountDown() {
        mCountDownView.startCountDown(mCurrentTimer);
    }

    public BackTimerCaptureExtension(BundleContext context, FunctionConfiguration configuration,String defaultValue) {
        super(context, configuration);
        this.defaultValue = defaultValue;
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        Log.d(TAG, "BackTimerCaptureExtension attach");
        // Loads the current option value into mCurrentTimer before the handler is added, so the
        // first capture already uses it. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        setTimerValue(Util.convertIntegerToInt(Integer.valueOf(optionConfiguration.getValue())));
        mode.getCaptureFlow().addPreCaptureHandler(mPreCaptureHandler);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Releases the countdown drawable and drops the view; initCountDownView must run again
        // before the view is used.
        mCountDownView.setCountDownDrawable(null);
        mCountDownView.setCountDownDrawable(null);
        mCountDownView = null;
    }

    @Override
    public void detach() {
        Log.d(TAG, "BackTimerCaptureExtension is destory");
        // Pairs with the bus.register in preAttach.
        bus.unregister(this);
        // Remove the pre-capture event
        mode.getCaptureFlow().removePreCaptureHandler(mPreCaptureHandler);
        if(mTimerStaring) {
            mTimerStaring = false;
        }
        // Cancelling here rejects a promise that is still pending, so the capture flow is not left
        // waiting after detach.
        if (mCountDownView != null && mCountDownView.isCountingDown()) {
            cancelCountDown(false);
        }
        if(timerHandlerPromise != null) {
            timerHandlerPromise = null;
        }
        // super.detach runs last because the steps above still use the mode field to remove the
        // handler.
        super.detach();
    }

    @Override
    public void init(CameraEnvironment cameraEnvironment) {
        super.init(cameraEnvironment);
        Log.d(TAG, "BackTimerCaptureExtension init");
        if(platformService!=null) {
            countDownCallback = (CountDownService.CountDownCallback) platformService.getService(CountDownService.class);
        }
        // Order matters: initMenuData fills the arrays that initOptionConfiguration passes to
        // options, and the view must exist before the tablet adjustment below dereferences it.
        initMenuData();
        initCountDownView();
        optionConfiguration = initOptionConfiguration();
        // On tablets, adjust the position of the countdown view
        if (AppUtil.isTabletProduct()) {
            mCountDownView.setCountDownCircleParentButtomForPad();
        }
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        // Registration is needed for the @Subscribe orientation handler to receive events.
        bus.register(this);
    }

    /**
     * Mirrors provider.onBackPressed: a running countdown is cancelled and the press is consumed.
     */
    @Override
    public boolean onBackPressed() {
        if (mCountDownView != null && mCountDownView.isCountingDown()) {
            cancelCountDown(false);
            return true;
        }
        return false;
    }

    @Subscribe
    public void onOrientationChanged(OrientationChanged message) {
        // The value is stored in a field that the posted runnable reads when it runs, so the
        // latest orientation is applied even if several events queue up.
        mOrientation = message.orientationChanged;
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                if (mCountDownView != null) {
                    mCountDownView.setOrientation(mOrientation, false);
                }
            }
        });
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics characteristics) {
        super.onCameraOpened(characteristics);
        init(characteristics);
    }

    public void initCountDownBehavior() {
        mCountDownBehavior = new BackCameraCountDownBehavior();
    }

    public void initCountDownView() {
        Log.d(TAG, "init count down view");
        // Loading countdowns layout
        mCountDownView = (CountDownView) pluginContext.inflateLayout(R.layout.back_count_down_view, null);
        if (mCountDownView != null) {
            // set countdown touch selection listener
            mCountDownView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (mCountDownView == null){
                        return false;
                    }
                    if (mCountDownView.isCountingDown()) {
                        // By simply touching screen countdown ends
                        cancelCountDown(true);
                        return true;
                    }
                    return false;
                }
            });
            // Set window focus changes status monitoring
            mCountDownView.setWindowFocusStatusListener(new CountDownView.OnWindowFocusStatusListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    // Losing window focus cancels the promise, so the pending capture is aborted.
                    if (!hasFocus) {
                        // Cancel the Timers countdown
                        cancelCountDown(false);
                    }
                }
            });
            // Set the countdown status listener
            mCountDownView.setCountDownStatusListener(new CountDownView.OnCountDownStatusListener() {
                @Override
                public void onCountDownFinished() {
                    Log.d(TAG, "count down finished");
                    // Clears the flag, tears down the overlay, then calls done. The promise is set
                    // to null afterwards, so a later cancel does not touch it again.
                    mTimerStaring = false;
                    // Execution count down over business
                    mCountDownBehavior.onCountDownFinished(null);
                    if (timerHandlerPromise != null) {
                        // Countdown state over, continue to complete the follow-up actions
                        timerHandlerPromise.done();
                        timerHandlerPromise = null;
                    }
                }

                @Override
                public void onRemainingSecondsChanged(int remainingSecond) {
                    // Plays a tick sound only while seconds remain above zero, so the final zero
                    // tick is silent.
                    if (remainingSecond > 0) {
                        SoundUtil.playNormalSound(context, 0);
                    }
                }
            });
        }
    }

    public void initMenuData() {
        // Index 0 gets the fixed zero label, and each later index is formatted from the plural
        // resource with quantity 2, so every value uses the same plural form. For example, values
        // 0, 3 and 10 give the zero label and then the formatted strings for 3 and 10.
        supportTimerValue = pluginContext.getResources().getIntArray(R.array.count_down_capture_time_value);
        supporterTimer[0] = pluginContext.getResources().getString(R.string.count_down_capture_time_zero);
        for (int i = 1; i < supportTimerValue.length; i++) {
            supporterTimer[i] = String.format(pluginContext.getResources().getQuantityString(R.plurals.pref_camera_timer, 2), supportTimerValue[i]);
        }
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        // Labels and values are passed as parallel arrays, and a change in the menu updates
        // mCurrentTimer at once through the listener.
        return getBaseOptionConfigurationBuilder().rank(SettingsMenu.TIMER.ordinal())
                .title(pluginContext.getString(R.string.timer_capture_title))
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_timer))
                .defaultValue(defaultValue)
                .options(supporterTimer,supportTimerValue)
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String newValue) {
                        int iValue = Util.convertIntegerToInt(Integer.valueOf(newValue));
                        setTimerValue(iValue);
                    }
                })
                .singleChoice(Location.SETTINGS_MENU);
    }


    public void setTimerValue(int timerValue) {
        mCurrentTimer = timerValue;
    }

    /**
     * Countdown behavior of the back camera
     */
    class BackCameraCountDownBehavior implements ICountDownBehavior {
        /**
         * Runs on whichever thread calls it: the finish listener, or cancelCountDown from back
         * press, touch, focus loss or detach. The notification uses the same argument 2 as
         * onCountDownStart.
         */
        @Override
        public void onCountDownFinished(Promise promise) {
            if (countDownCallback!=null){
                countDownCallback.onCountDownStop(2);
            }
            mCountDownView.setCountDownBackgroundDrawable(null);
            mCountDownView.setCountDownDrawable(null);
            if(uiController != null) {
                uiController.hideFullScreenView();
            }
        }

        @Override
        public void prepareCountDown() {
            // The drawables are created on the calling thread, then set on the view and the
            // overlay shown on the main thread. This posted runnable is queued ahead of the
            // startCountDown runnable from the capture handler.
            if (mCountDownView != null) {
                //Notification timer countdown to start
                if (countDownCallback != null) {
                    countDownCallback.onCountDownStart(2);
                }

                final CountDownBackgroundDrawable countDownBackgroundDrawable = new CountDownBackgroundDrawable(pluginContext);
                final CircleDrawable circleDrawable = new CircleDrawable(context);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "showFullscreen");
                        mCountDownView.setCountDownBackgroundDrawable(countDownBackgroundDrawable);
                        mCountDownView.setCountDownDrawable(circleDrawable);
                        if(uiController != null) {
                            uiController.showFullScreenView(provider);
                        }
                    }
                });
            }
        }

    }
}
