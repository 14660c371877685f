/*
 * Adds a self-timer step to a mode's capture flow: a pre-capture handler keeps the capture promise
 * and, when the timer value is above zero, runs a countdown on a prompt view before the promise is
 * resolved. The timer value comes from a settings-menu option whose labels are built from resource
 * arrays during init. On attach, a 10-second countdown with a prompt may start instead, if several
 * stored preferences allow it. Starting and stopping go through a behavior object that shows or
 * hides a full-screen view and notifies a countdown service callback. Back press, loss of window
 * focus, detach, or another full-screen view appearing cancel a running countdown and cancel the
 * held promise.
 */
package com.huawei.camera2.function.timercapture;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.service.BeautyMeCommandService;
import com.huawei.camera2.api.platform.service.CountDownService;
import com.huawei.camera2.api.platform.service.FaceRectService;
import com.huawei.camera2.api.platform.service.FullScreenPageService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.constant.UiRankConstant;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * A capture request handler extension which is before capture request processing.
 */
public class FrontTimerCaptureExtension extends FunctionBase implements JiongJiongView.OnFirstFrameDrawnListener
{
    private static final String TAG = FrontTimerCaptureExtension.class.getSimpleName();
    /**
     * Created in initCountDownBehavior and shared by startPostCountDown, cancelCountDown and the
     * view's finish listener, so init must run before any countdown starts.
     */
    private ICountDownBehavior mCountDownBehavior;
    /**
     * The value of timer.
     */
    private int mCurrentTimer = 0;

    /**
     * Whether to prepare to count down.
     */
    private boolean mTimerStaring = false;

    /**
     * Jiongjiong Prompt View
     */
    private JiongJiongPromptView mJiongJiongPromptView;

    /**
     * JiongJiong View.
     */
    private JiongJiongView jiongJiongView;

    /**
     * Full screen view provider showing the prompt view while counting down.
     */
    private FullScreenView jiongJiongViewProvider;

    /**
     * Front Timer Down supporter.
     */
    private int[] supportTimerValue;

    /**
     * Front Timer Down supporter.
     */
    private String[] supporterTimer = new String[4];

    /**
     * Promise for feather capture.
     */
    public Promise timerHandlerPromise;

    /**
     * Set on attach from needShowJiongJiongPrompt. While true, ticks play no sound, and finishing
     * the countdown hides the prompt and restores the timer from the option value.
     */
    private boolean bShowJiongJiongPrompt = false;

    /**
     * The CountDownService object is cast to this callback in init; it is told start and stop with
     * the argument 1.
     */
    private CountDownService.CountDownCallback countDownCallback;

    // when another full screen view is showing, need exit JiongjiongView
    private FullScreenPageService.FullScreenPageCallBack fullScreenPageCallBack;
    private FullScreenPageService fullScreenPageService;
    /**
     * Starts as "None" and is replaced by the beauty command callback; any other non-null value
     * blocks the prompt countdown.
     */
    private String beautyMeCommand = "None";
    private BeautyMeCommandService.BeautyMeCommandCallback beautyMeCommandCallback;
    private BeautyMeCommandService beautyMeCommandService;

    /**
     * Only builds the callbacks and the view provider here; the services they attach to are looked
     * up in init and registered in attach.
     */
    public FrontTimerCaptureExtension(BundleContext bundleContext, FunctionConfiguration configuration)
    {
        super(bundleContext, configuration);
        this.fullScreenPageCallBack = new FullScreenPageService.FullScreenPageCallBack()
        {

            @Override
            public void onShow(FullScreenView fullScreenView)
            {
                // Ignores the show of its own prompt view, because otherwise showing the prompt
                // would cancel the very countdown it belongs to.
                if (fullScreenView == jiongJiongViewProvider)
                {
                    return;
                }
                // Another page is covering the screen, so a running countdown is cancelled and the
                // held capture promise is cancelled rather than completed.
                if (jiongJiongView != null && jiongJiongView.isCountingDown())
                {
                    cancelCountDown(false);
                }
            }

            @Override
            public void onHide()
            {
                // do nothing
            }
        };
        this.beautyMeCommandCallback = new BeautyMeCommandService.BeautyMeCommandCallback()
        {
            @Override
            public void onBeautyMeCommandChanged(String beautyMeCommand)
            {
                FrontTimerCaptureExtension.this.beautyMeCommand = beautyMeCommand;
            }
        };
        // getView reads the field at call time, so it returns the prompt view inflated later in
        // initCountDownView.
        this.jiongJiongViewProvider = new FullScreenView()
        {
            @Override
            public boolean canAcceptEvent()
            {
                return false;
            }

            @Override
            public View getView()
            {
                return mJiongJiongPromptView;
            }

            @Override
            public boolean hasPreview()
            {
                return true;
            }

            @Override
            public boolean isHideOnPause()
            {
                return true;
            }

            @Override
            public boolean isNeedDisableFlash()
            {
                return false;
            }

            @Override
            public List<FullScreenView.MainUiAears> needHideAreas()
            {
                // A new list on each call, asking the host to hide the main UI areas while the
                // prompt is shown.
                List<FullScreenView.MainUiAears> hideAreas = new ArrayList<>();
                hideAreas.add(FullScreenView.MainUiAears.MAIN_UI_AEARS);
                return hideAreas;
            }

            @Override
            public boolean onBackPressed()
            {
                // Back during a countdown cancels it and consumes the event; otherwise false lets
                // normal back handling continue.
                if (jiongJiongView != null && jiongJiongView.isCountingDown())
                {
                    cancelCountDown(false);
                    return true;
                }
                return false;
            }

            @Override
            public void onVisibilityChanged(int visibility)
            {
                // do nothing
            }
        };
    }

    class FrontCameraCountDownBehavior implements ICountDownBehavior
    {
        @Override
        public void prepareCountDown()
        {
            // Notifies the countdown service before any UI change.
            if (FrontTimerCaptureExtension.this.countDownCallback != null)
            {
                countDownCallback.onCountDownStart(1);
            }
            // update the ui that the count down is start
            if (jiongJiongView != null)
            {
                // The context is cast to Activity, so this requires an Activity context; the
                // full-screen view is shown before the view's start animation.
                ActivityUtil.runOnUiThread((Activity) context, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (uiController != null)
                        {
                            uiController.showFullScreenView(jiongJiongViewProvider);
                        }
                        jiongJiongView.onCountDownStart();
                    }
                });
            }
        }

        @Override
        public void onCountDownFinished(Promise timerHandlerPromise)
        {
            // Clears the pending flag so the next startPostCountDown can start a new countdown.
            mTimerStaring = false;
            // The prompt countdown forced 10 seconds, so the user's option value is restored; for
            // example, an option of "3" leaves mCurrentTimer at 3 afterwards.
            if (bShowJiongJiongPrompt)
            {
                bShowJiongJiongPrompt = false;

                if (mJiongJiongPromptView != null)
                {
                    mJiongJiongPromptView.setPromptVisible(View.INVISIBLE);
                }
                if (optionConfiguration != null)
                {
                    String selectedValue = optionConfiguration.getValue();
                    // Skips null or empty values, on which Integer.valueOf would throw.
                    if (selectedValue != null && !selectedValue.isEmpty())
                    {
                        setTimerValue(Util.convertIntegerToInt(Integer.valueOf(selectedValue)));
                    }
                }
            }
            if (countDownCallback != null)
            {
                countDownCallback.onCountDownStop(1);
            }

            if (uiController != null)
            {
                uiController.hideFullScreenView();
            }

            // update the ui that the count down is finished
            if (jiongJiongView != null)
            {
                // The view receives the promise given here, which is null when the countdown was
                // cancelled.
                jiongJiongView.onCountDownStop(timerHandlerPromise);
            }
        }

    }


    /**
     * Get a handler of the operation of pre-capture.
     */
    private final Mode.CaptureFlow.PreCaptureHandler mPreCaptureHandler = new Mode.CaptureFlow.PreCaptureHandler()
    {
        @Override
        public int getRank()
        {
            return 3;
        }

        @Override
        public void handle(CaptureParameter captureParameter, Promise promise)
        {
            // Stored so that a later finish or cancel can resolve this capture.
            timerHandlerPromise = promise;

            Log.d(TAG, "handle TimerCapture,timerHandlerPromise is " + timerHandlerPromise);
            // A timer above zero delays the capture until the countdown ends; a zero timer
            // completes it at once. If a countdown is already pending, startPostCountDown returns
            // without starting another one, and only the stored promise is replaced.
            if (timerHandlerPromise != null && mCurrentTimer > 0)
            {
                startPostCountDown();
            }
            else if (timerHandlerPromise != null)
            {
                timerHandlerPromise.done();
            }
        }
    };

    @Override
    public void attach(Mode mode)
    {
        super.attach(mode);

        if (this.beautyMeCommandService != null)
        {
            this.beautyMeCommandService.addCallback(this.beautyMeCommandCallback);
        }

        // Must run after the option configuration exists, because needShowJiongJiongPrompt parses
        // its value.
        bShowJiongJiongPrompt = needShowJiongJiongPrompt();
        Log.d(TAG, "FrontTimerCaptureExtension attach");

        if (bShowJiongJiongPrompt)
        {
            // Starts a 10-second countdown at once, without any capture request having arrived.
            showJiongJiongPrompt();
        }
        else
        {
            // Integer.valueOf throws if the stored option value is not numeric.
            setTimerValue(Util.convertIntegerToInt(Integer.valueOf(optionConfiguration.getValue())));

        }
        mode.getCaptureFlow().addPreCaptureHandler(mPreCaptureHandler);
        if (fullScreenPageService != null)
        {
            fullScreenPageService.addFullScreenPageCallBack(fullScreenPageCallBack);
        }
    }

    @Override
    public void destroy()
    {
        super.destroy();
        jiongJiongView = null;
    }

    @Override
    public void detach()
    {
        Log.d(TAG, "FrontTimerCaptureExtension is destory");
        // Matches the bus registration in preAttach.
        bus.unregister(this);

        if (this.beautyMeCommandService != null)
        {
            this.beautyMeCommandService.removeCallback(this.beautyMeCommandCallback);
        }
        if (fullScreenPageService != null)
        {
            fullScreenPageService.removeFullScreenPageCallBack(fullScreenPageCallBack);
        }
        mode.getCaptureFlow().removePreCaptureHandler(mPreCaptureHandler);
        if (mTimerStaring)
        {
            mTimerStaring = false;
        }

        // Cancel before the promise field is cleared below, since cancelCountDown cancels whatever
        // promise is still stored; reversing the order would leave the capture unresolved.
        if (jiongJiongView != null && jiongJiongView.isCountingDown())
        {
            cancelCountDown(false);
        }

        if (timerHandlerPromise != null)
        {
            timerHandlerPromise = null;
        }
        if (jiongJiongView != null)
        {
            jiongJiongView.detach();
        }
        // The parent detach runs last, after the view and the handlers are released.
        super.detach();
    }

    @Override
    public void init(CameraEnvironment environment)
    {
        super.init(environment);
        Log.d(TAG, "TimerCaptureExtension init");
        // Order matters: initMenuData fills supportTimerValue, which initOptionConfiguration
        // reads, and initCountDownView creates the prompt view that initCountDownBehavior hands
        // the behavior to.
        initMenuData();
        initCountDownView();
        initCountDownBehavior();
        this.optionConfiguration = initOptionConfiguration();
        if (jiongJiongView != null)
        {
            jiongJiongView.setFaceRectService(platformService.getService(FaceRectService.class));
        }
        // Throws ClassCastException if the returned service does not also implement
        // CountDownCallback.
        countDownCallback = (CountDownService.CountDownCallback) platformService
                .getService(CountDownService.class);
        fullScreenPageService = platformService
                .getService(FullScreenPageService.class);
        this.beautyMeCommandService = this.platformService
                .getService(BeautyMeCommandService.class);
    }

    /**
     * Only logs; onCameraOpened calls it before forwarding the characteristics to the view.
     */
    private void init(SilentCameraCharacteristics cameraCharacteristics)
    {
        Log.d(TAG, "init count down behavior");
    }

    /**
     * Create and set the count down behavior.
     */
    public void initCountDownBehavior()
    {
        mCountDownBehavior = new FrontCameraCountDownBehavior();
        // Requires mJiongJiongPromptView to be non-null, so initCountDownView must have run first.
        mJiongJiongPromptView.setCountDownBehavior(mCountDownBehavior);
    }

    /**
     * Create and set the count down view.
     */
    public void initCountDownView()
    {
        final int promptViewLayoutId;

        Log.d(TAG, "init count down view");

        // A custom configuration flag picks the right-side or left-side prompt layout.
        if (CustomConfigurationUtil.isJiongJiongRightPosition())
        {
            promptViewLayoutId = R.layout.jiong_jiong_prompt_view_right;
        }
        else
        {
            promptViewLayoutId = R.layout.jiong_jiong_prompt_view_left;
        }
        mJiongJiongPromptView = (JiongJiongPromptView) pluginContext.inflateLayout(promptViewLayoutId, null);
        if (mJiongJiongPromptView != null)
        {
            mJiongJiongPromptView.setUiController(uiController);
            // The countdown view is a child of the inflated prompt layout, looked up by id; it
            // stays null if inflation returned null.
            jiongJiongView = (JiongJiongView) mJiongJiongPromptView.findViewById(R.id.front_timer_view);
        }

        if (jiongJiongView != null)
        {
            // This class shows the prompt text once the view draws its first frame.
            jiongJiongView.setOnFirstFrameDrawnListener(this);
            jiongJiongView.setWindowFocusStatusListener(new CountDownView.OnWindowFocusStatusListener()
            {
                @Override
                public void onWindowFocusChanged(boolean hasFocus)
                {
                    if (!hasFocus)
                    {
                        cancelCountDown(false);
                    }
                }
            });
            jiongJiongView.setCountDownStatusListener(new CountDownView.OnCountDownStatusListener()
            {
                @Override
                public void onRemainingSecondsChanged(int remainingSeconds)
                {
                    // The view is nulled in destroy, so late ticks are ignored.
                    if (jiongJiongView == null)
                    {
                        return;
                    }

                    // update the ui that the count down value is changed
                    jiongJiongView.onCountDown(remainingSeconds);
                    // The prompt countdown is silent; only a user-set timer plays ticks.
                    if (bShowJiongJiongPrompt)
                    {
                        return;
                    }
                    // A tick sound plays for every remaining second above zero, and none at zero.
                    if (remainingSeconds > 0)
                    {
                        SoundUtil.playNormalSound(context, 0);
                    }
                }

                @Override
                public void onCountDownFinished()
                {
                    Log.d(TAG, "count down finished");
                    // Passes whatever promise is held now, so a countdown started by the prompt on
                    // attach passes the field's current value, which may be null.
                    mCountDownBehavior.onCountDownFinished(timerHandlerPromise);
                }
            });
        }
    }

    /**
     * This method is to match the timer value with the display text.
     */
    public void initMenuData()
    {
        // Index 0 gets the zero-timer label; each later value gets the plural string formatted
        // with its number, for example 3 becomes that string filled with 3.
        supportTimerValue = pluginContext.getResources().getIntArray(R.array.count_down_capture_time_value);
        supporterTimer[0] = pluginContext.getResources().getString(R.string.count_down_capture_time_zero);
        for (int i = 1; i < supportTimerValue.length; i++)
        {
            supporterTimer[i] = String.format(pluginContext.getResources().getQuantityString(R.plurals.pref_camera_timer, 2), supportTimerValue[i]);
        }
    }

    /**
     * true completes the promise so capture proceeds; false cancels it. Every call shown here
     * passes false.
     */
    private void cancelCountDown(boolean isDoDirectly)
    {
        if (jiongJiongView == null)
        {
            return;
        }

        // Returns early when nothing is running, so repeated cancels from back press, focus loss
        // and detach do no harm.
        if (!jiongJiongView.isCountingDown())
        {
            return;
        }

        Log.d(TAG, "cancel count down");
        jiongJiongView.cancelCountDown();
        // Runs the finish path with a null promise, which hides the UI, resets the flags and gives
        // the view no promise.
        mCountDownBehavior.onCountDownFinished(null);
        mTimerStaring = false;
        if (timerHandlerPromise != null)
        {
            if (!isDoDirectly)
            {
                timerHandlerPromise.cancel();
            }
            else
            {
                timerHandlerPromise.done();
            }
        }
    }

    @Override
    public void onFirstFrameDrawn()
    {
        // The prompt becomes visible only for the prompt countdown, once the view has drawn.
        if (bShowJiongJiongPrompt)
        {
            mJiongJiongPromptView.setPromptVisible(View.VISIBLE);
        }
    }

    /**
     * Build the timer option configuration of the settings menu.
     *
     * @return the option configuration.
     */
    @Override
    protected OptionConfiguration initOptionConfiguration()
    {
        // The custom default applies only if it is one of the supported values; otherwise "0"
        // (timer off) is used, so a configured value missing from the array falls back to 0.
        int defaultTimer = CustomConfigurationUtil.getCustDefaultFrontTimerValue(context);
        String defaultValue = "0";
        for (int index = 0; index < supportTimerValue.length; index++)
        {
            if (supportTimerValue[index] == defaultTimer)
            {
                defaultValue = String.valueOf(defaultTimer);
                break;
            }
        }
        return getBaseOptionConfigurationBuilder()
            .rank(UiRankConstant.SettingsMenu.TIMER.ordinal())
            .title(pluginContext.getString(R.string.pref_camera_timer_front_title_424))
            .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_timer))
            .defaultValue(defaultValue)
            .options(supporterTimer, supportTimerValue)
            .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                @Override
                public void onValueChanged(String value)
                {
                    // Menu values are the numeric strings from supportTimerValue, parsed back to
                    // seconds.
                    int timerSecond = Util.convertIntegerToInt(Integer.valueOf(value));
                    setTimerValue(timerSecond);
                }
            }).singleChoice(Location.SETTINGS_MENU);
    }

    /**
     * Deal with the back pressed event.
     *
     * @return {@code true} if the back event is processed,otherwise {@code false}.
     */
    @Override
    public boolean onBackPressed()
    {
        // Same rule as the full-screen view's back handling: a running countdown is cancelled and
        // the event consumed.
        if (jiongJiongView != null && jiongJiongView.isCountingDown())
        {
            cancelCountDown(false);
            return true;
        }

        return false;
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics cameraCharacteristics)
    {
        super.onCameraOpened(cameraCharacteristics);
        init(cameraCharacteristics);
        jiongJiongView.onCameraOpened(cameraCharacteristics);
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged orientationEvent)
    {
        // Copied to a final local so the UI-thread runnable can use it.
        final int orientation = orientationEvent.orientationChanged;
        ActivityUtil.runOnUiThread((Activity) context, new Runnable()
        {
            @Override
            public void run()
            {
                if (jiongJiongView != null)
                {
                    jiongJiongView.setOrientation(orientation, true);
                }

                // The countdown view always rotates; the prompt layout rotates only when the
                // custom configuration supports rotation.
                if (!CustomConfigurationUtil.isSupportRotation())
                {
                    return;
                }
                if (mJiongJiongPromptView != null)
                {
                    mJiongJiongPromptView.setOrientation(orientation, true);
                }
            }
        });
    }

    @Override
    public void preAttach(Mode mode)
    {
        super.preAttach(mode);
        // Dereferences jiongJiongView without a check, so init must have inflated the view before
        // preAttach.
        jiongJiongView.attach(mode);
        bus.register(this);
    }

    /**
     * Set the current timer second.
     *
     * @param timerSecond the value of timer second
     */
    public void setTimerValue(int timerSecond)
    {
        this.mCurrentTimer = timerSecond;
    }

    private void showJiongJiongPrompt()
    {
        // Fixed at 10 seconds; the user's option value is restored in onCountDownFinished.
        setTimerValue(10);
        startPostCountDown();
    }

    private void startCountDown()
    {
        if (jiongJiongView != null)
        {
            jiongJiongView.startCountDown(mCurrentTimer);
        }
    }

    /**
     * Prepare the count down ui first, then start counting down on the view's message queue.
     */
    private void startPostCountDown()
    {
        // Guards against starting twice while a countdown is pending.
        if (!mTimerStaring)
        {
            mTimerStaring = true;
            Log.d(TAG, "begin to countdown");
            // Shows the full-screen UI first; posting the start to the view's queue runs it later,
            // on the view's thread.
            mCountDownBehavior.prepareCountDown();
            if (jiongJiongView != null)
            {
                jiongJiongView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startCountDown();
                    }
                });
            }

        }
    }

    private boolean needShowJiongJiongPrompt()
    {
        // A timer of zero means the user turned the timer off, so no prompt is shown.
        if (Util.convertIntegerToInt(Integer.valueOf(optionConfiguration.getValue())) == 0)
        {
            return false;
        }

        // Any stored value other than "false" means the prompt must not be shown.
        String hasPromptedValue = PreferencesUtil.readString("persist_forever",
                "not_prompt_jiongjiong_extension", "false");
        if (!"false".equals(hasPromptedValue))
        {
            return false;
        }

        // Only when the last used camera id is "0".
        String lastCameraId = PreferencesUtil.readLastCameraId(ActivityUtil.getCameraEntryType((Activity)context), "0");
        if (!"0".equals(lastCameraId))
        {
            return false;
        }

        // Any active beauty command suppresses the prompt.
        if (this.beautyMeCommand != null && !"None".equals(this.beautyMeCommand))
        {
            return false;
        }

        // If the last mode is the beauty mode and its stored register state is 0, the prompt is
        // skipped; Integer.valueOf throws on a non-numeric state.
        String lastMode = PreferencesUtil.readPersistMode(1, ActivityUtil.getCameraEntryType((Activity)context),
                "com.huawei.camera2.mode.beauty.BeautyMode");
        boolean isBeautyJiongJiongRegister = "com.huawei.camera2.mode.beauty.BeautyMode".equals(lastMode) &&
                0 == Integer.valueOf(this.preferences.getString("persist_forever|beauty_me_register_state", String.valueOf(0)));
        if (isBeautyJiongJiongRegister)
        {
            return false;
        }

        // Every check passed, so attach will run the prompt countdown.
        return true;
    }
}
