/*
 * Drives the shutter button and the extra views of the center button area in the footer bar, and
 * rebinds them whenever the plugin manager reports a new current mode. On each mode change, the
 * shutter button's listener, capture process callbacks and a pre-capture handler are attached to
 * the new mode, and the footer views are synced to the mode's UI elements sorted by rank. Pressing
 * the shutter locks focus and may send a pre-capture signal, a click captures in the bound mode,
 * and a long press in an eligible mode switches to burst mode. The burst switch runs through a
 * main-looper message that copies the live request settings, and the mode that was active is
 * restored when the burst completes. The flags isFocused, isLongPressed and isInCapturing are
 * shared by the focus callback, the shutter listener and the capture callbacks, so that a burst
 * starts only after both focus and the long press have happened, and focus stays locked during a
 * capture.
 */
package com.huawei.camera2.ui.container;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera.controller.CameraActivity;
import com.huawei.camera2.api.cameraservice.CameraController;
import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiControllerUtil;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.CameraEvent.PreviewSizeChanged;
import com.huawei.camera2.event.GlobalChangeEvent.OrientationChanged;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.postprocess.PostCamera2;
import com.huawei.camera2.ui.element.ShutterButton;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CenterButtonArea implements PluginManager.CurrentModeChangedListener
{
    /**
     * Orders UI elements by descending rank, because it subtracts the first rank from the second:
     * for ranks 5 and 2, compare gives 2 - 5 = -3, so the rank-5 element sorts first.
     */
    private static class SortComparator implements Comparator<UiElement>, Serializable
    {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(UiElement element1, UiElement element2)
        {
            return element2.getRank() - element1.getRank();
        }
    }

    private static final String TAG = "osgi NCAM_" + CenterButtonArea.class.getSimpleName();
    private final CameraController cameraController;
    private final Context context;
    private final FocusService focusService;
    /**
     * Views this class has put into the footer bar. It is the baseline for the add and remove
     * diffs in refreshViews, so views added to the footer bar by other code are never touched
     * here.
     */
    private List<View> addedViews = new ArrayList<View>();
    /**
     * Set by startBurst and cleared when burst mode is exited or a capture fails. While it is
     * non-null, onInterrupted treats the release as the end of a burst.
     */
    private ModePluginWrap burstMode;
    /**
     * Registered on each shutter touch down, and removed on click, on interruption, or by itself
     * once focus is reported. Only onFocused does any work.
     */
    private FocusService.FocusStateCallback focusStateCallback = new FocusService.FocusStateCallback()
    {
        @Override
        public void onEnterMeteringSeparate(boolean inMeteringSeparate)
        {
            // Do nothing.
        }

        @Override
        public void onFocusModeChanged(FocusService.FocusMode mode)
        {
            // Do nothing.
        }

        @Override
        public boolean onFocused(boolean focused, boolean isFaceInfoInvalid)
        {
            // Records that focus finished and unregisters at once, so each touch down gets at most
            // one focus notification.
            CenterButtonArea.this.isFocused = true;
            focusService.removeStateCallback(this);
            // A long press that arrived before focus finished is waiting here. The burst starts
            // now and both flags are reset, so a later touch starts from a clean state. The method
            // returns true only in this case.
            if (CenterButtonArea.this.isLongPressed)
            {
                Log.d(CenterButtonArea.TAG, "[burstshot] start burst from focused");
                CenterButtonArea.this.startBurst();
                CenterButtonArea.this.isFocused = false;
                CenterButtonArea.this.isLongPressed = false;
                return true;
            }
            return false;
        }

        @Override
        public void onManualFocusDistanceChanged(float distance)
        {
            // Do nothing.
        }

        @Override
        public void onStart(Point point, boolean cancelMeteringSeparate)
        {
            // Do nothing.
        }

        @Override
        public void onUnLocked()
        {
            // Do nothing.
        }
    };
    /**
     * True once focus has been reported after the latest touch down. onLongClick uses it to decide
     * whether to start the burst itself or leave it to onFocused.
     */
    private boolean isFocused = false;
    /**
     * True between onCaptureProcessPrepare and the end of the capture (completed, failed,
     * cancelled) or onPause. While it is set, startBurst refuses to start and unlockFocus does
     * nothing.
     */
    private boolean isInCapturing;
    /**
     * Marks a long press that is still waiting to become a burst. It is cleared on touch down, on
     * release, when the preference is "focus", and when the burst starts.
     */
    private boolean isLongPressed = false;
    /**
     * Built by startBurst. The same object is passed to the burst plugin's capture twice: once in
     * message 1 to start the burst, and again in onInterrupted on release.
     */
    private CaptureParameter burstCaptureParameter = null;
    /**
     * Trigger of the long press that started the burst. It is copied into burstCaptureParameter,
     * and a null trigger becomes "shutterButton".
     */
    private String burstTrigger;
    private FooterBar footerBar;
    /**
     * Mode whose UI was last applied. It is replaced only at the end of the onCurrentModeChanged
     * runnable, so updateShutterButton still receives the previous mode through it.
     */
    private ModePluginWrap currentMode;
    /**
     * Runs on the main looper. Message 1, sent by startBurst, performs the actual switch to burst
     * mode. Its runnables also update the shutter button's appearance.
     */
    private Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    // realMode was set by startBurst just before the message was sent, so this
                    // builder holds the settings of the mode the user was in.
                    CaptureRequestBuilder captureRequestBuilder = realMode.plugin.getMode().getCaptureFlow().getRequestBuilder();
                    if (captureRequestBuilder == null)
                    {
                        Log.d(CenterButtonArea.TAG, "[burstshot] can not get request builder.");
                        return;
                    }
                    // The request settings are read before setCurrentMode, because the switch
                    // moves capture to the burst mode's flow and the user's focus, exposure,
                    // flash, crop and beauty values would otherwise be left behind.
                    int controlAfMode = captureRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
                    float lensFocusDistance = captureRequestBuilder.get(CaptureRequest.LENS_FOCUS_DISTANCE);
                    float exposure = captureRequestBuilder.get(CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE);
                    MeteringRectangle[] meteringRectangles = captureRequestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS);
                    int controlAeMode = captureRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE);
                    int flashMode = captureRequestBuilder.get(CaptureRequest.FLASH_MODE);
                    Size jpegSize = captureRequestBuilder.get(CaptureRequest.JPEG_THUMBNAIL_SIZE);
                    Rect cropRegion = captureRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
                    byte hwBeautyMode = captureRequestBuilder.get(CaptureRequestEx.HUAWEI_FACE_BEAUTY_MODE);
                    Integer hwBeautyLevel = captureRequestBuilder.get(CaptureRequestEx.HUAWEI_FACE_BEAUTY_LEVEL);
                    // The burst plugin is looked up by its fully qualified mode name, the same
                    // name used elsewhere in this class to recognise burst mode.
                    ModePluginWrap burstModeWrap = pluginManager.getModePlugin("com.huawei.camera2.mode.burst.BurstMode");
                    Log.d(CenterButtonArea.TAG, "[burstshot] msg start burst compensation value = " + exposure);
                    pluginManager.setCurrentMode(burstModeWrap);
                    Mode.CaptureFlow captureFlow = burstModeWrap.plugin.getMode().getCaptureFlow();
                    if (captureFlow == null)
                    {
                        Log.d(CenterButtonArea.TAG, "[burstshot] can not get capture flow.");
                        return;
                    }
                    // Copying each setting into the burst flow keeps the burst frames consistent
                    // with what the preview showed in the previous mode.
                    captureFlow.setParameter(CaptureRequest.CONTROL_AF_MODE, controlAfMode);
                    captureFlow.setParameter(CaptureRequest.LENS_FOCUS_DISTANCE, lensFocusDistance);
                    captureFlow.setParameter(CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE, exposure);
                    captureFlow.setParameter(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);
                    captureFlow.setParameter(CaptureRequest.CONTROL_AE_MODE, controlAeMode);
                    captureFlow.setParameter(CaptureRequest.FLASH_MODE, flashMode);
                    captureFlow.setParameter(CaptureRequest.JPEG_THUMBNAIL_SIZE, jpegSize);
                    captureFlow.setParameter(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                    captureFlow.setParameter(CaptureRequestEx.HUAWEI_FACE_BEAUTY_MODE, hwBeautyMode);
                    captureFlow.setParameter(CaptureRequestEx.HUAWEI_FACE_BEAUTY_LEVEL, hwBeautyLevel);
                    // The preview restarts so the copied parameters take effect, and then the
                    // first capture with burstCaptureParameter starts the burst.
                    burstModeWrap.plugin.getMode().getPreviewFlow().restart();
                    burstModeWrap.plugin.capture(CenterButtonArea.this.burstCaptureParameter);
                    Log.d(CenterButtonArea.TAG, "[burstshot] msg start burst.");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Orientation in degrees from the bus. Values where orientation % 180 == 0 are sent as
     * "portrait" and all others as "landscape": 0 and 180 give portrait, 90 and 270 give
     * landscape.
     */
    private int orientation;
    /**
     * Mode that was current when the burst was requested. exitBurstMode makes it current again
     * once the burst completes.
     */
    private ModePluginWrap realMode;

    private PluginManager pluginManager;

    private ShutterButton shutterButton;

    private ShutterButtonListener shutterButtonListener = new ShutterButtonListener();

    private Size previewSize;
    /**
     * Width divided by height of the latest preview size. updateShutterButtonBackground compares
     * it to a fixed ratio.
     */
    private double curRatio;

    /**
     * Turns shutter button state changes into focus, pre-capture and capture calls on the mode
     * bound through init. updateShutterButton rebinds it on every mode change.
     */
    private class ShutterButtonListener implements ShutterButton.OnStateChangedListener
    {
        private ModePluginWrap modePluginWrap;

        public ShutterButtonListener()
        {
        }

        /**
         * Runs on the UI thread of the activity, so the context must be a CameraActivity. Only a
         * bound burst mode restores realMode, but burstMode is cleared in every case.
         */
        private void exitBurstMode()
        {
            ActivityUtil.runOnUiThread((Activity) context, ((CameraActivity)context).getUIUpdateHandler(), new Runnable()
            {
                @Override
                public void run()
                {
                    if ("com.huawei.camera2.mode.burst.BurstMode".equals(modePluginWrap.getModeConfiguration().modeName))
                    {
                        Log.d(CenterButtonArea.TAG, "burst mode set current mode to real mode");
                        pluginManager.setCurrentMode(realMode);
                    }
                    burstMode = null;
                }
            });
        }

        public void init(ModePluginWrap modePluginWrap)
        {
            this.modePluginWrap = modePluginWrap;
        }

        @Override
        public void onCancelled()
        {
            Log.d(CenterButtonArea.TAG, "[schedule] shutterButton on Cancelled");
            if(isFastNotifySupported(currentMode.getModeConfiguration().modeType))
            {
                PostCamera2.onPreCaptureCancel();
            }
            else if (isPrepareCaptureSupported(this.modePluginWrap.getModeConfiguration().modeType))
            {
                this.modePluginWrap.plugin.getMode().getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PREPARE_CAPTURE_FLAG, (byte)2);
                this.modePluginWrap.plugin.getMode().getPreviewFlow().capture(null);
            }
            CenterButtonArea.this.unlockFocus(false);
        }

        @Override
        public void onClick(String trigger)
        {
            // init has not run yet, so there is no mode to capture with.
            if (this.modePluginWrap == null)
            {
                Log.d(CenterButtonArea.TAG, "onClick failed!");
                return;
            }
            // Burst mode ends through onInterrupted when the button is released, so a click while
            // it is bound is ignored.
            if ("com.huawei.camera2.mode.burst.BurstMode".equals(modePluginWrap.getModeConfiguration().modeName))
            {
                Log.d(CenterButtonArea.TAG, "[burstshot] BurstMode should not answer OnClick event");
                return;
            }
            // Dropping the focus callback means a late focus report cannot start a burst after a
            // plain click.
            focusService.removeStateCallback(focusStateCallback);
            int cameraType = CameraUtil.getCurrentCameraType(((CameraService) cameraController).getCameraCharacteristics());
            CaptureParameter captureParameter = new CaptureParameter(cameraType, this.modePluginWrap.getModeConfiguration().modeType);
            if (null == trigger)
            {
                captureParameter.addParameter("trigger", "shutterButton");
            }
            else
            {
                captureParameter.addParameter("trigger", trigger);
            }
            // The orientation string follows the rule explained at the orientation field.
            captureParameter.addParameter("orientation", (orientation % 180 == 0) ? "portrait" : "landscape");
            // When capture returns false, focus is unlocked at once with justClickNoneLocking set
            // to true, so the button's pressed state does not keep focus locked.
            boolean isNormalCapture = modePluginWrap.plugin.capture(captureParameter);
            if (!isNormalCapture)
            {
                unlockFocus(true);
            }
        }

        @Override
        public void onInterrupted()
        {
            // Called when the press ends. There are three cases: if a burst is running, a second
            // capture with burstCaptureParameter is sent to the burst plugin; if the burst switch
            // is still queued, or a long press is still waiting for focus, the pending switch is
            // dropped and a single shot is taken instead; otherwise nothing is captured.
            focusService.removeStateCallback(focusStateCallback);
            Log.d(CenterButtonArea.TAG, "[schedule] shutterButton on Interrupted, " + (burstMode == null));
            if (this.modePluginWrap != null && burstMode != null && "com.huawei.camera2.mode.burst.BurstMode".equals(this.modePluginWrap.getModeConfiguration().modeName))
            {
                Log.d(CenterButtonArea.TAG, "[burstshot] stop burst onInterrupted, mode name = " + this.modePluginWrap
                        .getModeConfiguration().modeName);
                modePluginWrap.plugin.capture(burstCaptureParameter);
            }
            else if (handler.hasMessages(1) || (!isFocused && isLongPressed))
            {
                handler.removeMessages(1);
                Log.d(CenterButtonArea.TAG, "[burstshot] Interrupting burst capture causes single capture.");
                onClick(null);
            }
            // Reset in every branch so the next press starts without a stale long press.
            CenterButtonArea.this.isLongPressed = false;
        }

        @Override
        public boolean onLongClick(String trigger, View view)
        {
            // Serialises long-click handling on this listener instance.
            synchronized (this)
            {
                // A persisted camera id of "1" disables burst, and the long press is not consumed.
                String value = PreferencesUtil.readPersistCameraId(ActivityUtil.getCameraEntryType((Activity) context),
                        "0");
                if ("1".equals(value))
                {
                    return false;
                }
                if (!burstAvailableChecker())
                {
                    return false;
                }
                // The long press is marked first and then unmarked if the "long_press_extension"
                // preference (default "burst") is "focus". In that case false is returned and the
                // press is not consumed.
                CenterButtonArea.this.isLongPressed = true;
                String s = PreferencesUtil.readString("persist_forever",
                        "long_press_extension", 2, 48, "burst");
                Log.d(CenterButtonArea.TAG, "long press shutter button value = " + s);
                if ("focus".equals(s))
                {
                    CenterButtonArea.this.isLongPressed = false;
                    return false;
                }
                if (null == trigger)
                {
                    burstTrigger = "shutterButton";
                }
                else
                {
                    burstTrigger = trigger;
                }
                // If focus already finished, the burst starts now. If not, true is returned and
                // onFocused starts the burst when focus arrives, because isLongPressed stays set.
                if (isFocused)
                {
                    CenterButtonArea.this.isLongPressed = false;
                    Log.d(CenterButtonArea.TAG, "[burstshot] start burst from long click");
                    return startBurst();
                }
                else
                {
                    return true;
                }
            }
        }

        @Override
        public void onPressed(boolean showIndicator)
        {
            // Forwards the pressed state to each added footer view that itself implements the
            // shutter state listener.
            Iterator<View> itr = CenterButtonArea.this.addedViews.iterator();
            while (itr.hasNext())
            {
                View view = itr.next();
                if (view instanceof ShutterButton.OnStateChangedListener)
                {
                    ((ShutterButton.OnStateChangedListener) view).onPressed(showIndicator);
                }
            }
        }

        @Override
        public void onTouchDown()
        {
            // Fast notify is checked first and the prepare-capture flag (value 1) only when fast
            // notify is not supported. Only the flag path needs an extra preview capture later.
            boolean needPrepareCapture = false;
            Log.begin(CenterButtonArea.TAG, "PreCaptureSent");
            if (isFastNotifySupported(currentMode.getModeConfiguration().modeType))
            {
                PostCamera2.onPreCaptureStart();
            }
            else if (isPrepareCaptureSupported(modePluginWrap.getModeConfiguration().modeType))
            {
                Log.d(CenterButtonArea.TAG, "set prepare capture flag start");
                modePluginWrap.plugin.getMode().getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PREPARE_CAPTURE_FLAG, (byte)1);
                needPrepareCapture = true;
            }
            // Flags are reset and the focus callback is registered before lockFocus, so a focus
            // report cannot arrive before the callback is in place.
            CenterButtonArea.this.isFocused = false;
            CenterButtonArea.this.isLongPressed = false;
            focusService.addStateCallback(focusStateCallback);
            Log.end(CenterButtonArea.TAG, "PreCaptureSent");
            // When lockFocus reports false and the flag was set, a single preview capture is sent
            // so the request that carries the flag still goes out.
            if (!focusService.lockFocus() && needPrepareCapture)
            {
                modePluginWrap.plugin.getMode().getPreviewFlow().capture(null);
            }
        }
    }

    public CenterButtonArea(Context context, Bus bus, FooterBar footerBar, PluginManager pluginManager, CameraController cameraController,
            PlatformService platformService)
    {
        this.context = context;
        this.pluginManager = pluginManager;
        this.footerBar = footerBar;
        this.cameraController = cameraController;
        focusService = platformService.getService(FocusService.class);
        bus.register(this);
        shutterButton = (ShutterButton) ((Activity) context).findViewById(R.id.shutter_button);
    }

    /**
     * Only views not already in addedViews are added. Each one uses WRAP_CONTENT (-2) on both
     * sides and the CENTER_IN_PARENT rule (13) of RelativeLayout.
     */
    private void addNewViews(List<View> newViews)
    {
        List<View> toAddViews = CollectionUtil.subtraction(newViews, addedViews);
        for (View view : toAddViews)
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
            params.addRule(13);
            this.footerBar.addView(view, params);
        }
        addedViews.addAll(toAddViews);
    }

    /**
     * Only a completed capture in burst mode leads back to realMode, and it also releases the
     * button's pressed state.
     */
    private void backToRealMode(ModeConfiguration modeConfiguration, ModePluginWrap modePluginWrap)
    {
        if ("com.huawei.camera2.mode.burst.BurstMode".equals(modePluginWrap.getModeConfiguration().modeName))
        {
            shutterButtonListener.exitBurstMode();
            shutterButton.setPressed(false);
            Log.d(CenterButtonArea.TAG, "burst mode CameraCaptureStateCallback onCaptureCompleted");
        }
    }

    /**
     * Burst is allowed only when the current mode is the photo, white-black or beauty mode,
     * compared by name. With no current mode the answer is false.
     */
    private boolean burstAvailableChecker()
    {
        ModePluginWrap currentMode = pluginManager.getCurrentMode();
        if (currentMode == null)
        {
            return false;
        }
        if (!currentMode.getModeConfiguration().modeName.equals("com.huawei.camera2.mode.photo.PhotoMode")
                && !currentMode.getModeConfiguration().modeName.equals("com.huawei.camera2.mode.whiteblack.WhiteBlackMode")
                && !currentMode.getModeConfiguration().modeName.equals("com.huawei.camera2.mode.beauty.BeautyMode"))
        {
            return false;
        }
        return true;
    }

    /**
     * Only SINGLE_CAPTURE modes qualify, and only when the camera characteristic equals 1. A
     * missing characteristic counts as unsupported.
     */
    private boolean isFastNotifySupported(ModeType modeType)
    {
        if (modeType == ModeType.SINGLE_CAPTURE)
        {
            Byte fastNotifySupport = ((CameraService) cameraController).getCameraCharacteristics()
                    .get(CameraCharacteristicsEx.HUAWEI_FAST_NOTIFY_SUPPORTED);
            if (null == fastNotifySupport)
            {
                return false;
            }
            return fastNotifySupport == 1;
        }
        return false;
    }

    /**
     * Same rule as isFastNotifySupported, but with the pre-capture characteristic.
     */
    private boolean isPrepareCaptureSupported(ModeType modeType)
    {
        if (modeType == ModeType.SINGLE_CAPTURE)
        {
            Byte preCaptureSupport = ((CameraService) cameraController).getCameraCharacteristics()
                    .get(CameraCharacteristicsEx.HUAWEI_PRE_CAPTURE_SUPPORTED);
            if (null == preCaptureSupport)
            {
                return false;
            }
            return preCaptureSupport == 1;
        }
        return false;
    }

    /**
     * Old views are removed before new ones are added, so a view present in both lists stays in
     * place instead of being added twice.
     */
    private void refreshViews(List<UiElement> newUiElementList)
    {
        List<View> newViews = UiControllerUtil.getViewsFromUiElements(newUiElementList);
        removeOldViews(newViews);
        addNewViews(newViews);
    }

    /**
     * Removes from the footer bar, and from addedViews, each tracked view that is missing from
     * newViews.
     */
    private void removeOldViews(List<View> newViews)
    {
        List<View> toRemoveViews = CollectionUtil.subtraction(this.addedViews, newViews);
        for (View view : toRemoveViews)
        {
            this.footerBar.removeView(view);
        }
        this.addedViews.removeAll(toRemoveViews);
    }

    /**
     * Returns true whenever the long press is consumed, even if no burst starts because a capture
     * is running or the burst plugin reports it is unavailable. It returns false only when the
     * burst plugin is missing or the current mode is not eligible. The mode switch itself happens
     * later, when handler processes message 1.
     */
    private boolean startBurst()
    {
        if (isInCapturing)
        {
            Log.d(CenterButtonArea.TAG, "[burstshot] Can not start burst, because in single capturing.");
            return true;
        }
        ModePluginWrap burstModewrap = pluginManager.getModePlugin("com.huawei.camera2.mode.burst.BurstMode");
        if (burstModewrap != null && burstAvailableChecker())
        {
            boolean isAvailable = burstModewrap.plugin.isAvailable(null);
            if (!isAvailable)
            {
                return true;
            }
            Log.d(CenterButtonArea.TAG, "[burstshot] switch to burst mode.");
            // Saved before the switch so that both message 1 and exitBurstMode know which mode to
            // return to.
            realMode = pluginManager.getCurrentMode();
            int cameraType = CameraUtil.getCurrentCameraType(((CameraService) cameraController).getCameraCharacteristics());
            burstCaptureParameter = new CaptureParameter(cameraType, ModeType.MULTI_CAPTURE);
            burstCaptureParameter.addParameter("trigger", this.burstTrigger);
            burstCaptureParameter.addParameter("orientation", (orientation % 180 == 0) ? "portrait" : "landscape");
            handler.sendEmptyMessage(1);
            // Set after the message is queued. onInterrupted checks it to tell a running burst
            // from one that is still queued.
            burstMode = burstModewrap;
            Log.d(CenterButtonArea.TAG, "[burstshot] burst mode set plugin wrap.");
            return true;
        }
        return false;
    }

    /**
     * While a capture is running, focus is never unlocked. Otherwise a button that is still held
     * keeps focus locked, unless the caller passes true after a click whose capture did not go
     * ahead.
     */
    private void unlockFocus(boolean justClickNoneLocking)
    {
        if (this.isInCapturing || (!justClickNoneLocking && shutterButton.isPressed()))
        {
            return;
        }
        this.focusService.unlockFocus(500L);
    }

    /**
     * Binds the shutter button and its listener to currentMode and adds capture callbacks and a
     * pre-capture handler to that mode's capture flow. It returns the button, or null when the
     * layout has none, before any of this happens.
     */
    private View updateShutterButton(ModePluginWrap lastMode, ModePluginWrap currentMode)
    {
        final ModeConfiguration modeConfiguration = currentMode.getModeConfiguration();
        if (this.shutterButton == null)
        {
            Log.d(CenterButtonArea.TAG, "the shutter button is null");
            return null;
        }
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateShutterButtonBackground();
                CenterButtonArea.this.shutterButton.setContentDescription(modeConfiguration.shutterButtonPreviewDescription);
                boolean doSwitchAnim = false;
                boolean isVideo = false;
                if (lastMode != null)
                {
                    // The switch animation plays only when both drawables allow it and exactly one
                    // of the two modes is video. For example, photo to video with both flags true
                    // animates, while photo to photo just swaps the drawable.
                    doSwitchAnim = lastMode.getModeConfiguration().shutterButtonPreviewDrawable.doSwitchAnimation
                            && modeConfiguration.shutterButtonPreviewDrawable.doSwitchAnimation;
                    isVideo = lastMode.isVideo() != currentMode.isVideo();
                    if (doSwitchAnim && isVideo)
                    {
                        CenterButtonArea.this.shutterButton.animateSwitchMode(modeConfiguration.shutterButtonPreviewDrawable);
                        return;
                    }
                    CenterButtonArea.this.shutterButton.setDrawable(modeConfiguration.shutterButtonPreviewDrawable);
                    return;
                }
                CenterButtonArea.this.shutterButton.setDrawable(modeConfiguration.shutterButtonPreviewDrawable);
            }
        });
        // Rebinding the listener means clicks, long presses and releases act on the new mode from
        // now on.
        this.shutterButtonListener.init(currentMode);
        this.shutterButton.setOnStateChangedListener(this.shutterButtonListener);
        currentMode.plugin.getMode().getCaptureFlow().addCaptureProcessCallback(new CameraCaptureProcessCallback()
        {
            @Override
            public void onCaptureProcessCanceled()
            {
                CenterButtonArea.this.isInCapturing = false;
                if (shutterButton.isPressed())
                {
                    CenterButtonArea.this.unlockFocus(false);
                    return;
                }
                if(isFastNotifySupported(currentMode.getModeConfiguration().modeType))
                {
                    PostCamera2.onPreCaptureCancel();
                }
                else if(isPrepareCaptureSupported(currentMode.getModeConfiguration().modeType))
                {
                    currentMode.plugin.getMode().getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PREPARE_CAPTURE_FLAG, (byte)2);
                    currentMode.plugin.getMode().getPreviewFlow().capture(null);
                }
                CenterButtonArea.this.unlockFocus(false);
            }

            @Override
            public void onCaptureProcessCompleted(CaptureParameter parameter, TotalCaptureResult result)
            {
                // UI restoration is posted to the main looper. backToRealMode leaves burst mode
                // when the finished capture was a burst, and clearing isInCapturing before
                // unlockFocus lets the unlock go through.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        shutterButton.animateCaptureEnd(modeConfiguration.shutterButtonPreviewDrawable);
                        updateShutterButtonBackground();
                        shutterButton.setContentDescription(modeConfiguration.shutterButtonPreviewDescription);
                    }
                });
                backToRealMode(modeConfiguration, currentMode);
                CenterButtonArea.this.isInCapturing = false;
                CenterButtonArea.this.unlockFocus(false);
            }

            @Override
            public void onCaptureProcessFailed(CaptureFailure captureFailure)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        shutterButton.animateCaptureEnd(modeConfiguration.shutterButtonPreviewDrawable);
                        shutterButton.setContentDescription(modeConfiguration.shutterButtonPreviewDescription);
                    }
                });
                // Clearing burstMode stops a later release from sending the stop capture to the
                // burst plugin.
                CenterButtonArea.this.burstMode = null;
                CenterButtonArea.this.isInCapturing = false;
                CenterButtonArea.this.unlockFocus(false);
            }

            @Override
            public void onCaptureProcessPrepare()
            {
                // From here until completion, failure or cancellation, burst starts and focus
                // unlocks are blocked.
                CenterButtonArea.this.isInCapturing = true;
            }

            @Override
            public void onCaptureProcessPrepareFailed()
            {
                // The pre-capture signal is undone only if no capture has started, because once
                // isInCapturing is set the capture itself consumes the signal.
                if(isFastNotifySupported(currentMode.getModeConfiguration().modeType) && !isInCapturing)
                {
                    PostCamera2.onPreCaptureCancel();
                }
                else if(isPrepareCaptureSupported(currentMode.getModeConfiguration().modeType) && !isInCapturing)
                {
                    currentMode.plugin.getMode().getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PREPARE_CAPTURE_FLAG, (byte)2);
                    currentMode.plugin.getMode().getPreviewFlow().capture(null);
                }
            }

            @Override
            public void onCaptureProcessStarted(Mode.UserEventType userEventType)
            {
                // Modes without a capturing drawable keep the preview look for the whole capture.
                if (modeConfiguration.shutterButtonCapturingDrawable != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateShutterButtonBackground();
                            shutterButton.setContentDescription(modeConfiguration.shutterButtonCapturingDescription);
                            shutterButton.animateCaptureStart(modeConfiguration.shutterButtonCapturingDrawable);
                        }
                    });
                }
            }
        });

        currentMode.plugin.getMode().getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler()
        {
            @Override
            public int getRank()
            {
                // Rank 31 is what the capture flow receives for ordering this handler among its
                // pre-capture handlers.
                return 31;
            }

            @Override
            public void handle(CaptureParameter captureParameter, Promise promise)
            {
                // Calls PostCamera2.onStartCapture when fast notify is supported, then calls
                // promise.done on every path so the capture flow can proceed.
                if (isFastNotifySupported(currentMode.getModeConfiguration().modeType))
                {
                    PostCamera2.onStartCapture();
                }
                promise.done();
            }
        });

        return this.shutterButton;
    }

    private void updateShutterButtonBackground()
    {
        // The background is left as it is when isDMSupported returns true.
        if (CustomConfigurationUtil.isDMSupported())
        {
            return;
        }
        if (shutterButton == null)
        {
            return;
        }
        // The background is set only when curRatio is within 0.005 of the constant and cleared
        // otherwise. For example, a 4000x3000 preview gives 1.333, which is far outside, so the
        // background becomes null.
        if (Math.abs(curRatio - 1.7777777910232544d) < 0.005d)
        {
            shutterButton.setBackgroundResource(R.drawable.bg_camera_shutterbutton_background_1_dr);
        }
        else
        {
            shutterButton.setBackground(null);
        }
    }

    @Override
    public void onCurrentModeChanged(final ModePluginWrap newMode)
    {
        // Runs on the UI thread because it changes views. The shutter button is updated while
        // currentMode still holds the previous mode, and only then is currentMode replaced.
        ActivityUtil.runOnUiThread((Activity) context, new Runnable()
        {
            @Override
            public void run()
            {
                List<UiElement> newUiElementList = newMode.getUiElements(Location.CENTER_BUTTON_AREA);
                updateShutterButton(currentMode, newMode);
                if (CollectionUtil.isEmptyCollection(newUiElementList))
                {
                    CenterButtonArea.this.removeOldViews(null);
                }
                else
                {
                    // Sorted by descending rank, so views are added to the footer bar in rank
                    // order.
                    Collections.sort(newUiElementList, new SortComparator());
                    CenterButtonArea.this.refreshViews(newUiElementList);
                }
                currentMode = newMode;
            }
        });
    }

    @Subscribe
    public void onOrientationChanged(OrientationChanged event)
    {
        if (event == null)
        {
            return;
        }
        // Stored for later captures only, and read when building the next capture parameter.
        orientation = event.orientationChanged;
    }

    public void onPause()
    {
        if (handler != null)
        {
            // Drops a queued burst switch and any posted UI updates, and clears isInCapturing so
            // the next session can start bursts and unlock focus.
            handler.removeCallbacksAndMessages(null);
        }
        this.isInCapturing = false;
    }

    @Subscribe
    public void onPreviewSizeChanged(PreviewSizeChanged event)
    {
        if (event == null)
        {
            return;
        }
        previewSize = event.size;
        // The ratio is computed at once, while the background update is posted to the main looper
        // because it touches the view.
        curRatio = ((double) previewSize.getWidth()) / ((double) previewSize.getHeight());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateShutterButtonBackground();
            }
        });
    }
}
