/*
 * Implements a multi-capture burst mode whose capture work is delegated to BurstModeImpl, created
 * in init with this object as its BurstCountListener. active activates that Mode, attaches a
 * process callback that starts the burst sound and shows the count views, and builds the
 * center-button and counter views that getUiElements hands out. updateBurstNum posts one reusable
 * runnable to the UI thread that bumps burstCount, rotates the circular button element in
 * proportion to maxBurstCountSupported and shows the formatted count. isAvailable both gates the
 * mode and caches maxBurstCountSupported, which the counter logic divides by.
 */
package com.huawei.camera2.mode.burst;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.BurstFlowImpl;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.storageservice.MediaSaveManager;
import com.huawei.camera2.ui.element.CircleDrawableElement;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;

@edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@TargetApi(21)
public class BurstMode extends AbstractPhotoMode implements BurstFlowImpl.BurstCountListener
{
    private static final String TAG = BurstMode.class.getSimpleName();

    /**
     * Registered on the capture flow in active. Resetting burstCount at process start makes each
     * burst count from 0, so the text and rotation in updateBurstNum start fresh for every burst.
     */
    private final Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback = new CameraCaptureProcessCallback()
    {
        @Override
        public void onCaptureProcessStarted(Mode.UserEventType userEventtype)
        {
            super.onCaptureProcessStarted(userEventtype);
            SoundUtil.playBrustSound(pluginContext, true);
            Log.d(TAG, "[burstshot] start play Burst Sound");
            showBurstElement();
            isBursting = true;
            burstCount = 0;
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter params, TotalCaptureResult result)
        {
            super.onCaptureProcessCompleted(params, result);
            // Completion and failure both stop the burst sound, so the sound ends whichever way
            // the process finishes.
            SoundUtil.playBrustSound(pluginContext, false);
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure result)
        {
            super.onCaptureProcessFailed(result);
            SoundUtil.playBrustSound(pluginContext, false);
        }
    };
    /**
     * Per-frame camera2 callback, also added in active; each frame start only leads to a log line
     * through refreshBurstElement.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback()
    {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp,
                long frameNumber)
        {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
            refreshBurstElement();
        }
    };

    /**
     * Frames counted in the current burst; volatile so that readers such as getBurstCount and
     * capture see the latest value written by burstCountRunnable on the UI thread.
     */
    private volatile int burstCount;
    /**
     * Upper bound cached by isAvailable. updateBurstNum stops counting past it and the rotation
     * divides by it, so it must be positive before counting begins.
     */
    private int maxBurstCountSupported;
    private RelativeLayout countIndicatorLayout;
    private TextView burstCountText;
    private DecimalFormat decimalFormat;
    /**
     * Set when a capture process starts and cleared only in deactive; capture combines it with
     * burstCount to decide when to stop the sound.
     */
    private boolean isBursting = false;
    private CircleDrawableElement centerButtonElement;
    private ImageView centerButtonView;

    private TipsPlatformService tipService;

    private Animation mTextAnim;
    /**
     * Created once on the first update and reused for every later one, so each post runs the same
     * increment logic.
     */
    private Runnable burstCountRunnable;

    /**
     * Constructs an instance of BurstMode.
     * @param context bundleContext
     */
    public BurstMode(BundleContext context)
    {
        super(context);
    }

    private void initBurstElement()
    {
        centerButtonElement = new CircleDrawableElement(pluginContext);
        centerButtonView = new ImageView(pluginContext);
        burstCount = 0;
        // Setting the drawable is posted to the UI thread; context is cast to Activity, so the
        // mode needs an Activity context here.
        ActivityUtil.runOnUiThread((Activity)this.context, new Runnable() {
            @Override
            public void run() {
                centerButtonView.setImageDrawable(centerButtonElement);
            }
        });

        // The count text format comes from a string resource used as a DecimalFormat pattern.
        decimalFormat = new DecimalFormat(pluginContext.getString(R.string.burst_prompt_count));
        burstCountText = new TextView(pluginContext);
        burstCountText.setTextColor(Color.WHITE);
        burstCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        Util.setLKTypeFace(context, burstCountText);

        countIndicatorLayout = new RelativeLayout(pluginContext);
        // The count text is centered inside its own layout, and that layout is what getUiElements
        // places in the indicator bar.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        countIndicatorLayout.addView(burstCountText, layoutParams);

        // Both views start hidden; showBurstElement makes them visible when a capture process
        // starts.
        ActivityUtil.runOnUiThread((Activity)this.context, new Runnable() {
            @Override
            public void run() {
                centerButtonView.setVisibility(View.GONE);
                burstCountText.setVisibility(View.GONE);
            }
        });
    }

    private void refreshBurstElement()
    {
        Log.d(TAG, "[burstshot] start burst number refresh.");
    }

    private void showBurstElement()
    {
        // Skipped before initBurstElement has run; once centerButtonView exists, burstCountText
        // exists too, because both are created in that method.
        if (centerButtonView != null)
        {
            ActivityUtil.runOnUiThread((Activity)context, new Runnable()
            {
                @Override
                public void run()
                {
                    centerButtonView.setVisibility(View.VISIBLE);
                    burstCountText.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void active()
    {
        // Does not call super.active(); it registers on the bus and activates BurstModeImpl
        // directly. BurstModeImpl.getCaptureFlow returns null until its active() has picked the
        // burst or the empty flow, so mode.active() must come before the callbacks are added.
        this.bus.register(this);
        this.mode.active();
        this.mode.getCaptureFlow().addCaptureProcessCallback(this.captureProcessCallback);
        this.mode.getCaptureFlow().addCaptureCallback(this.captureCallback);

        // updateBurstNum does nothing while mTextAnim is null; the loaded animation's duration is
        // overridden to 50 ms.
        mTextAnim = AnimationUtils.loadAnimation(pluginContext, R.anim.burst_text_anim);
        mTextAnim.setDuration(50);
        initBurstElement();
        Log.d(TAG, "BurstMode active.");
    }

    @Override
    public boolean capture(CaptureParameter params)
    {
        // Once a burst has counted more than three frames, a further capture call stops the burst
        // sound; for example, at burstCount 4 the sound is stopped before the parameters are
        // handed on.
        if (isBursting && burstCount > 3)
        {
            Log.d(TAG, "[burstshot] stop play Burst Sound");
            SoundUtil.playBrustSound(pluginContext, false);
        }
        // Bypasses the base class capture and passes the parameters straight to the flow
        // BurstModeImpl chose; a result of -1 from the flow is reported as false.
        return this.mode.getCaptureFlow().capture(params) != -1;
    }

    @Override
    public void deactive()
    {
        // Deactivates the applied flow through BurstModeImpl, stops any playing sound and clears
        // isBursting, so a later capture call does not act on a finished burst.
        this.mode.deactive();
        SoundUtil.playBrustSound(pluginContext, false);
        bus.unregister(this);
        isBursting = false;
        Log.d(TAG, "BurstMode deactive.");
    }

    @Override
    public int getBurstCount()
    {
        return this.burstCount;
    }

    @Override
    public Configuration getConfiguration()
    {
        Configuration configuration = super.getConfiguration();
        configuration.add(attributes);
        return configuration;
    }

    @Override
    public Mode getMode()
    {
        return this.mode;
    }

    @Override
    public List<UiElement> getUiElements()
    {
        // Returns the two views built in initBurstElement, so before active has run both entries
        // carry null views. The button view goes to the center button area and the count layout to
        // the indicator bar.
        return Arrays.asList(new UiElement[] {
                new UiElementImpl(Integer.MAX_VALUE, Location.CENTER_BUTTON_AREA, this.centerButtonView, null, null),
                new UiElementImpl(0, Location.INDICATOR_BAR, this.countIndicatorLayout, null, null) });
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController controller)
    {
        super.init(environment, controller);
        // The tip configuration is built before BurstModeImpl, which receives it, and isAvailable
        // reuses it for the save-queue prompt.
        this.tipConfiguration = this.initTipConfiguration();
        // tipService stays null when there is no platform service; isAvailable then skips the
        // prompt but still refuses the mode.
        if (this.platformService != null)
        {
            this.tipService = this.platformService.getService(TipsPlatformService.class);
        }
        // Passing this as the BurstCountListener lets the burst flow report back to this mode.
        this.mode = new BurstModeImpl(pluginContext, this.cameraService, this.bus, this.tipConfiguration, environment,
                this);
        attributes.modeName = "com.huawei.camera2.mode.burst.BurstMode";
        attributes.modeType = ModeType.MULTI_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 2;
        attributes.showModeIndicator = false;
        attributes.showInModeMenu = false;
        attributes.shutterButtonPreviewDescription = pluginContext.getString(R.string.click_to_capture);
        attributes.backToModeName = null;
    }

    protected TipConfiguration initTipConfiguration()
    {
        return getBaseTipConfigurationBuilder().tipShowType("tip_show_always").tipToast();
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics)
    {
        // With null characteristics only the pending save queue is checked; with characteristics
        // only the burst count limit is checked.
        if (characteristics == null)
        {
            int remainTask = MediaSaveManager.instance().getRemainSaveTaskCount();
            // More than 40 pending save tasks refuses the mode: 41 refuses and 40 passes. A prompt
            // is shown only when init found the tip service.
            if (remainTask > 40)
            {
                if (this.tipService != null)
                {
                    String prompt = AppUtil.getContext().getResources()
                            .getString(R.string.saving_picture_please_try_again_later);
                    this.tipService.show(tipConfiguration, prompt, 2000);
                }
                return false;
            }
        }
        else
        {
            // Reads the device-reported burst limit. A missing key or a value of 0 or less makes
            // the mode unavailable, and a positive value is cached for updateBurstNum.
            Integer maxCount = characteristics.get(CameraCharacteristicsEx.HUAWEI_BURST_COUNT_SUPPORTED);
            if (maxCount == null)
            {
                return false;
            }
            this.maxBurstCountSupported = maxCount.intValue();
            if (this.maxBurstCountSupported <= 0)
            {
                Log.e(TAG, "maxBurstCountSupported is smaller than zero. Burst mode is not active");
                return false;
            }
        }
        return true;
    }

    @Override
    public void stopAnimation()
    {
        // Does nothing before active has loaded the animation.
        if (mTextAnim != null)
        {
            mTextAnim.cancel();
        }
    }

    @Override
    public void updateBurstNum()
    {
        if (mTextAnim == null)
        {
            return;
        }

        // Once the count has passed the limit, no more updates are posted. Example with
        // maxBurstCountSupported 3: at count 3 the check passes, and the runnable raises the count
        // to 4, skips the rotation and text, and only replays the animation; the next call returns
        // here.
        if (burstCount > maxBurstCountSupported)
        {
            return;
        }

        Log.d(TAG, "updateBurstNum burstCount = " + burstCount);
        
        if(burstCountRunnable == null){
            burstCountRunnable = new Runnable() {
                @Override
                public void run() {
                    // The increment happens inside the posted runnable on the UI thread, not when
                    // updateBurstNum is called, so the limit check above can read a count that
                    // does not yet include posts still in the queue.
                    burstCount++;
                    if (mTextAnim != null)
                    {
                        mTextAnim.cancel();
                    }

                    if (burstCount <= maxBurstCountSupported)
                    {
                        // The rotation grows linearly to a full turn at the limit. With limit 100
                        // and count 25, 360 * 25 / 100 = 90 degrees; the float literal keeps the
                        // division from truncating.
                        centerButtonElement.setRotateDegree(360f * burstCount / maxBurstCountSupported);
                        burstCountText.setText(decimalFormat.format(burstCount));
                    }
                    // The previous run was cancelled above, so each increment restarts the
                    // animation on the count text from the beginning.
                    burstCountText.startAnimation(mTextAnim);
                    Log.d(TAG, "RunOnUiThread burstCount: " + burstCount);
                }
            };
        }
        
        ActivityUtil.runOnUiThread((Activity)context, burstCountRunnable);
    }
}
