/*
 * Switches voice capture on and off in response to parameter changes and lifecycle calls, and
 * keeps at most one capture service alive at a time. onParameterChanged and resume read the stored
 * on/off value and mode, then call startVoiceCapture. That method reuses the running service when
 * its type already matches the mode. Otherwise it replaces the service, and when starting from
 * none it also asks the user action callback to mute music and FM. stopVoiceCapture tears the
 * service down and sends the matching unmute. The manager is also the listener handed to each
 * service, relaying start, failure and stop events to registered listeners on the UI thread.
 */
package com.huawei.camera2.function.voicecapture;

import android.app.Activity;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.function.voicecapture.parameter.ParameterChangedListener;
import com.huawei.camera2.function.voicecapture.parameter.VoiceCaptureModeParameter;
import com.huawei.camera2.function.voicecapture.parameter.VoiceCaptureParameter;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class VoiceCaptureManager implements ParameterChangedListener, OnVoiceCaptureStateChangedListener {
    private static final String TAG = "osgi NCAM_" + VoiceCaptureManager.class.getSimpleName();

    /**
     * Cleared by destroy and set again by resume; while false, turning the feature on through
     * onParameterChanged is ignored. It is read and written outside the instance lock.
     */
    private boolean mResumed = true;

    private VoiceCaptureParameter mVoiceCaptureParam;
    private VoiceCaptureModeParameter mVoiceCaptureModeParam;
    /**
     * The single live service, or null when capture is stopped; startVoiceCapture tells the
     * current mode from this object's runtime class, not from a stored string.
     */
    private IVoiceCaptureService mVoiceCaptureService;

    private Activity mActivity;
    private UserActionService.Callback userActionCallback;
    /**
     * Listeners notified for each start, failure and stop event; the manager only ever adds to
     * this list.
     */
    private List<OnVoiceCaptureStateChangedListener> mStateChangedListenerList;
    /**
     * Kept so that a service created later still receives the action set by initialize, whichever
     * of the two calls comes first.
     */
    private ShutterButtonAction mShutterButtonAction;

    /**
     * constructor.
     * @param activity current activity
     * @param voiceCaptureParam voice capture param
     * @param voiceCaptureModeParam voice capture mode param
     * @param userActionCallback user action callback
     */
    public VoiceCaptureManager(Activity activity, VoiceCaptureParameter voiceCaptureParam,
            VoiceCaptureModeParameter voiceCaptureModeParam, UserActionService.Callback userActionCallback) {
        mActivity = activity;
        mVoiceCaptureParam = voiceCaptureParam;
        mVoiceCaptureModeParam = voiceCaptureModeParam;
        this.userActionCallback = userActionCallback;
        mStateChangedListenerList = new ArrayList<>();
    }

    /**
     * Only the recognition string selects VoiceRecognitionCaptureService; any other mode,
     * including the volume string or an unknown value, falls back to VoiceLoudCaptureService. mode
     * must not be null.
     */
    private IVoiceCaptureService getVoiceCaptureService(String mode) {
        if (mode.equals(AppUtil.getString(R.string.voice_capture_recognition))) {
            return new VoiceRecognitionCaptureService();
        } else {
            return new VoiceLoudCaptureService();
        }
    }

    /**
     * add a OnVoiceCaptureStateChangedListener.
     * @param listener the OnVoiceCaptureStateChangedListener to add
     */
    public void addStateChangedListener(OnVoiceCaptureStateChangedListener listener) {
        mStateChangedListenerList.add(listener);
    }

    /**
     * destroy service.
     */
    public void destroy() {
        // The flag is cleared before taking the lock, so a parameter change that arrives meanwhile
        // is already refused.
        mResumed = false;
        synchronized (this) {
            if (null != mVoiceCaptureService) {
                // The service is paused first, then stopVoiceCapture destroys it, nulls the field
                // and sends the unmute action; with no service, nothing is paused and no unmute is
                // sent.
                mVoiceCaptureService.onPause();
                stopVoiceCapture();
            }
        }
    }

    /**
     * In order to initialize the voicecapture service.
     * @param shutterButtonAction the shutter button action to set
     */
    public void initialize(ShutterButtonAction shutterButtonAction) {
        synchronized (this) {
            mShutterButtonAction = shutterButtonAction;
            if (null != mVoiceCaptureService) {
                // Pushes the action into a service that was started before initialize; services
                // created afterwards get it through their own initialize call.
                mVoiceCaptureService.setShutterButtonAction(mShutterButtonAction);
            }
        }
    }

    @Override
    public void onParameterChanged(String key, String value) {
        if (key.equals("voice_capture_key")) {
            // Any value other than the literal on, including null, stops capture.
            if ("on".equals(value)) {
                // open voice capture
                if (!mResumed) {
                    Log.e(TAG, "VoiceCaptureMannager is destoryed ,return !");
                    return;
                }
                // The first supported mode is the fallback when no mode has been stored, so the
                // supported list must not be empty.
                String defaultMode = mVoiceCaptureModeParam.getSupportedValues().get(0);
                String mode = mVoiceCaptureParam.readModeValue(defaultMode);
                startVoiceCapture(mode);
            } else {
                // stop voice capture
                stopVoiceCapture();
            }
        }
        // A mode change restarts capture only while the feature is on, and startVoiceCapture swaps
        // the service only if its class differs from the new mode.
        if (key.equals("voice_capture_mode_key")) {
            if ("on".equals(mVoiceCaptureParam.readValue())) {
                String defaultMode = mVoiceCaptureModeParam.getSupportedValues().get(0);
                String mode = mVoiceCaptureParam.readModeValue(defaultMode);
                startVoiceCapture(mode);
            }
        }
    }

    @Override
    public void onVoiceCaptureStart() {
        Log.d(TAG, "voice capture started");
        // The fan-out is posted to the UI thread, so listeners run there whichever thread raised
        // the event, and the list is read when the runnable executes, not when it is posted.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnVoiceCaptureStateChangedListener listener : mStateChangedListenerList) {
                    listener.onVoiceCaptureStart();
                }
            }
        });
    }

    @Override
    public void onVoiceCaptureStartFailure() {
        Log.d(TAG, "voice capture start failure");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnVoiceCaptureStateChangedListener listener : mStateChangedListenerList) {
                    listener.onVoiceCaptureStartFailure();
                }
            }
        });
    }

    @Override
    public void onVoiceCaptureStop() {
        Log.d(TAG, "voice capture stopped");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnVoiceCaptureStateChangedListener listener : mStateChangedListenerList) {
                    listener.onVoiceCaptureStop();
                }
            }
        });
    }

    /**
     * resume.
     */
    public void resume() {
        // Restores state from the stored parameter: on restarts in the stored mode, and anything
        // else stops any running service.
        mResumed = true;
        if ("on".equals(mVoiceCaptureParam.readValue())) {
            String defaultMode = mVoiceCaptureModeParam.getSupportedValues().get(0);
            String mode = mVoiceCaptureParam.readModeValue(defaultMode);
            startVoiceCapture(mode);
        } else {
            stopVoiceCapture();
        }
    }

    /**
     * start voice capture.
     * @param mode voice capture mode
     */
    public void startVoiceCapture(String mode) {
        synchronized (this) {
            Log.d(TAG, "start voice capture");
            // During a call or while audio is taken, no service is created; the failure goes
            // through this manager's own listener path, which posts to the UI thread.
            if (AppUtil.isCalling() || AppUtil.isAudioOccupied()) {
                onVoiceCaptureStartFailure();
                return;
            }
            if (mode != null) {
                // For example, mode equal to the volume string while a VoiceLoudCaptureService
                // runs returns below unchanged, whereas the recognition string would replace that
                // service.
                boolean isSameVolumeMode = mode.equals(AppUtil.getString(R.string.voice_capture_volume))
                        && mVoiceCaptureService instanceof VoiceLoudCaptureService;
                boolean isSameRecognitionMode = mode.equals(AppUtil.getString(R.string.voice_capture_recognition))
                        && mVoiceCaptureService instanceof VoiceRecognitionCaptureService;
                if (isSameVolumeMode || isSameRecognitionMode) {
                    // the same voice capture mode, no need to create voice
                    // capture service.
                    Log.d(TAG, "same voice capture mode, do not switch. mode = " + mode);
                    return;
                } else {
                    // mode changed: release the old service, or mute music and fm
                    // when no service was running yet
                    if (mVoiceCaptureService == null) {
                        Log.d(TAG, "mute music and fm start.");
                        if (userActionCallback != null) {
                            userActionCallback.onAction(UserActionService.UserAction.ACTION_MUTE_MUSIC_AND_FM_START,
                                    null);
                        }
                    } else {
                        mVoiceCaptureService.destroy();
                    }
                }
                // The new service gets this manager as its state listener plus the current shutter
                // action, which is still null if initialize has not run yet.
                mVoiceCaptureService = getVoiceCaptureService(mode);
                mVoiceCaptureService.initialize(this, mActivity, mShutterButtonAction);
            } else {
                // A null mode leaves any running service untouched.
                Log.w(TAG, "startVoiceCapture mode = null");
            }
        }
    }

    /**
     * stop voice capture.
     */
    public void stopVoiceCapture() {
        synchronized (this) {
            // Stopping when nothing runs does nothing, so the unmute is sent only when a service
            // existed, matching the mute sent at first start.
            if (mVoiceCaptureService != null) {
                Log.d(TAG, "stop VoiceCaptureManager");
                mVoiceCaptureService.destroy();
                mVoiceCaptureService = null;

                if (userActionCallback != null) {
                    Log.d(TAG, "mute music and fm stop.");
                    userActionCallback.onAction(UserActionService.UserAction.ACTION_MUTE_MUSIC_AND_FM_STOP, null);
                }
            }
        }
    }
}
