/*
 * Drives a rapid-capture camera session as a small state machine fed by command intents.
 * parseCommand maps the intent's "command" extra to a command method. That method checks screen,
 * keyguard, mode and call state, picks a camera helper for mManager and calls changeState.
 * changeState stores the new State and runs its handle with mManager; handlers call changeState
 * again on success or failure, so one command can pass through several states. CameraOpenedState
 * and AllDoneState do nothing and only mark progress for later instanceof checks. The context is
 * cast to Service in several places, so it must be one.
 */
package com.huawei.rapidcapture;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

class RapidStateManager extends PhoneStateListener implements AbstractCameraHelper.Listener {
    private static final String TAG = "RapidCaptureService";

    private static final String ACTION_HWCAMERA_FLIP = "flip";
    private static final String ACTION_HWCAMERA_GLOBAL = "global";
    private static final String ACTION_START_CONSONANCE_CAMERA = "start_by_membrane_touch";
    private static final String ACTION_START_WAKEUP = "wakeup";
    private static final String ACTION_START_RAPID_CAPTURE = "start";

    private Context mContext;
    private AbstractCameraHelper mManager = null;
    private RapidOrientation mOrientationMan;
    private State mCurState;

    public RapidStateManager(Context context) {
        mContext = context;
        mOrientationMan = new RapidOrientation(mContext);
        // Starts as IdleState without running its handler, so the first command sees idle without
        // mManager being touched.
        mCurState = new IdleState();
    }

    /**
     * handle does a state's work on entry and may itself call changeState. It receives mManager,
     * which must be non-null for every state except the two marker states.
     */
    public interface State {
        public void handle(AbstractCameraHelper manager);
    }

    public class IdleState implements State {

        public IdleState() {
        }

        @Override
        public void handle(AbstractCameraHelper manager) {
            // Undoes what the start states set up: phone listening, the orientation listener and
            // the helper itself.
            listenToPhone(false);
            mOrientationMan.pause();
            manager.onDestroy();
        }

    }

    /**
     * Reached only from WakeupState after the camera opened without preview. commandStart and
     * commandGlobal react to it by starting only the preview instead of a full start.
     */
    public static class CameraOpenedState implements State {
        public CameraOpenedState() {
        }

        @Override
        public void handle(AbstractCameraHelper manager) {
        }
    }

    public class ConsonanceState implements State {
        public ConsonanceState() {
        }

        @Override
        public void handle(AbstractCameraHelper manager) {
            // Unlike FullScheduleState it does not listen to the phone, and it vibrates only after
            // startCamera succeeds.
            Util.recordStartTime();
            RapidPower.push();
            mOrientationMan.resume();
            RapidUtil.wakeLockForAWhile(mContext);
            manager.setAutoStartPreview(true);
            manager.setAutoTakePicture(true);
            boolean ret = manager.startCamera();
            if (!ret) {
                Log.i(TAG, "FullScheduleState startCamera failed");
                changeState(new IdleState());
                return;
            }
            RapidPrompt.prompt(mContext);
            changeState(new AllDoneState());
        }
    }

    /**
     * End marker once capture has started. Commands that see it fall into their fault-state logs,
     * and only destroy or a ringing call bring the manager back to IdleState.
     */
    public static class AllDoneState implements State {
        public AllDoneState() {
        }

        @Override
        public void handle(AbstractCameraHelper manager) {
        }
    }

    public class WakeupState implements State {
        public WakeupState() {
        }

        @Override
        public void handle(AbstractCameraHelper manager) {
            Util.recordStartTime();
            listenToPhone(true);
            mOrientationMan.resume();
            RapidUtil.wakeLockForAWhile(mContext);
            // Opens the camera without preview or auto capture, so a later start command only
            // needs startPreview; success leads to CameraOpenedState.
            manager.setAutoStartPreview(false);
            boolean ret = manager.startCamera();
            if (!ret) {
                Log.i(TAG, "WakeUpState startCamera failed");
                changeState(new IdleState());
                return;
            }
            changeState(new CameraOpenedState());
        }
    }

    public class FullScheduleState implements State {
        public FullScheduleState() {
        }

        @Override
        public void handle(AbstractCameraHelper manager) {
            Util.recordStartTime();
            RapidPower.push();
            RapidPrompt.prompt(mContext);
            listenToPhone(true);
            mOrientationMan.resume();
            RapidUtil.wakeLockForAWhile(mContext);

            // Sets the start time read by RapidTimeUtils.stopTrace and getElapsed. WakeupState
            // skips this because commandWakeup has already started the trace.
            RapidTimeUtils.startTrace();

            manager.setAutoStartPreview(true);
            manager.setAutoTakePicture(true);
            boolean ret = manager.startCamera();
            if (!ret) {
                Log.i(TAG, "FullScheduleState startCamera failed");
                changeState(new IdleState());
                return;
            }
            changeState(new AllDoneState());
        }
    }

    /**
     * Hands off to the full camera app through launcherHwCamera and does not move on. mCurState
     * stays StartHwCamera until destroy or a ringing call resets it.
     */
    public class StartHwCamera implements State {

        public StartHwCamera() {
        }

        @Override
        public void handle(AbstractCameraHelper manager) {
            Util.recordStartTime();
            RapidUtil.wakeLockForAWhile(mContext);
            RapidPrompt.prompt(mContext);
            manager.launcherHwCamera();
        }

    }

    public class StartPreviewAndTakePictureState implements State {

        public StartPreviewAndTakePictureState() {
        }

        @Override
        public void handle(AbstractCameraHelper manager) {
            Util.recordStartTime();
            RapidPower.push();
            RapidPrompt.prompt(mContext);
            // The camera is already open from WakeupState, so only auto capture is switched on and
            // the preview started.
            manager.setAutoTakePicture(true);
            boolean ret = manager.startPreview();
            if (!ret) {
                Log.i(TAG, "StartPreviewAndTakePictureState startPreview failed");
                changeState(new IdleState());
                return;
            }
            changeState(new AllDoneState());
        }
    }

    /**
     * Assigns before calling handle, so a nested changeState inside handle wins: after
     * ConsonanceState succeeds, mCurState ends as AllDoneState, not ConsonanceState.
     */
    public void changeState(State state) {
        mCurState = state;
        mCurState.handle(mManager);
    }

    /**
     * Delegates binding to the current helper; mManager must already be set, or this throws
     * NullPointerException.
     */
    public IBinder onBind(Intent intent) {
        return mManager.onBind(intent);
    }

    /**
     * callRingFlag records that a ring or off-hook came first, so IDLE reports a hang-up only
     * after a real call. RINGING then IDLE calls onHangup once, while a lone IDLE does nothing.
     * Exceptions are printed and swallowed, so this callback never throws.
     */
    public void onCallStateChanged(int state, String incomingNumber) {
        try {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    callRingFlag = true;
                    onCallRing();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callRingFlag = true;
                    onCallHook();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (callRingFlag) {
                        onHangup();
                    }
                    callRingFlag = false;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean callRingFlag = false;

    /**
     * Flip and global are handled before the rapid-capture support check, so they run even where
     * that feature is off, and each sets its start flag after running. Every other command first
     * clears both flags. Matching ignores case; a missing command matches nothing and, where rapid
     * capture is supported, is logged as strange.
     */
    public void parseCommand(Intent intent) {
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        String command = extras.getString("command");
        if (ACTION_HWCAMERA_FLIP.equalsIgnoreCase(command)) {
            commandFlip();
            Util.setStartingFromFlip(true);
            return;
        } else if (ACTION_HWCAMERA_GLOBAL.equalsIgnoreCase(command)) {
            commandGlobal();
            Util.setStartFromGlobal(true);
            return;
        }
        if (!CustomConfigurationUtil.isSupportedRapidCapture()) {
            return;
        }
        Util.setStartingFromFlip(false);
        Util.setStartFromGlobal(false);
        if (ACTION_START_CONSONANCE_CAMERA.equalsIgnoreCase(command)) {
            commandConsonance();
        } else if (ACTION_START_WAKEUP.equalsIgnoreCase(command)) {
            commandWakeup();
        } else if (ACTION_START_RAPID_CAPTURE.equalsIgnoreCase(command)) {
            commandStart();
        } else {
            Log.e(TAG, "parseCommand strange command:" + command);
        }
    }

    private void commandConsonance() {

        // Consonance goes ahead only while the screen is on, the camera app is not on top and the
        // manager is idle.
        if(!RapidUtil.isScreenOn(mContext)) {
             Log.e(TAG, "commandWakeup when isScreenOn(), no need wakeup");
             return;
        }
        if (RapidUtil.isHwCameraOrMmiTestForeground(mContext)) {
            Log.e(TAG,"commandConsonance hwcamera is just on top stack, no need Consonance!");
            return;
        }
        if (mCurState != null && !(mCurState instanceof IdleState)) {
            Log.e(TAG, "commandWakeup when camera was not in idle state");
            return;
        }

        // On tablets the service is moved to the foreground before the camera starts; destroy
        // stops it again.
        if (AppUtil.isTabletProduct()) {
            ((Service) mContext).startForeground(-1, new Notification());
        }
        // Always builds a fresh ConsonanceCameraHelper, whereas flip, global and start reuse an
        // existing helper.
        mManager = new ConsonanceCameraHelper(mContext, this);
        mManager.refreshBomb(1000);
        changeState(new ConsonanceState());
    }

    private void commandFlip() {
        // Skips only when the camera is already in front of a lit screen; with the screen off the
        // flip goes ahead even if the camera app is on top.
        if(RapidUtil.isScreenOn(mContext) && RapidUtil.isHwCameraOrMmiTestForeground(mContext)) {
            Log.d(TAG, "commandFlip when isScreenOn() && isHwCameraOrMmiTestForeground()");
            return;
        }
        Log.d(TAG, "commandFlip , receive flip camera.");

        SharedPreferences flipPrefer = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The setting defaults to "on", so flip launching works unless the user switched it off; a
        // busy camera also blocks it.
        String flipkey = flipPrefer.getString("menu_flip_camera_open_key", "on");
        if (!"on".equalsIgnoreCase(flipkey) || CameraUtil.isCameraBusy()) {
            Log.d(TAG, "commandFlip , flip camera is "+flipkey+ "or camera is busy ");
            return;
        }
        if (mManager == null) {
            mManager = new RapidCameraHelper(mContext, this);
        }
        changeState(new StartHwCamera());
    }

    private void commandGlobal() {
        if (RapidUtil.isDisableByMMITest(mContext)
                || RapidUtil.isFactoryVersion()) {
            Log.w(TAG, "is MMI test or factory version, no response to command global");
            return;
        }
        if (Util.isPhoneRingingCompat(mContext)) {
            Log.w(TAG, "is ringing, no response to command global");
            return;
        }
        Log.d(TAG, "commandGlobal, start rapid capture.");
        if (mManager == null) {
            mManager = new RapidCameraHelper(mContext, this);
        }
        // CameraOpenedState, reached after a wakeup, only needs preview and capture; IdleState
        // needs a full start; any other state is logged and ignored.
        if (mCurState != null && mCurState instanceof CameraOpenedState) {
            changeState(new StartPreviewAndTakePictureState());
        } else if (mCurState instanceof IdleState) {
            changeState(new FullScheduleState());
        } else if (mCurState != null) {
            Log.e(TAG, "commandGlobal called in fault state :" + mCurState.toString());
        }
    }

    private void commandStart() {
        if (RapidUtil.isDisableByMMITest(mContext)
                || RapidUtil.isFactoryVersion()) {
            return;
        }
        if (Util.isPhoneRingingCompat(mContext)) {
            Log.w(TAG, "is ringing , no response to it");
            return;
        }
        if (RapidMode.rapidOff(mContext)) {
            Log.i(TAG, "commandStart just return when rapid off");
            return;
        }
        // Start serves the screen-off or locked case, so a lit, unlocked screen returns here. With
        // a lit screen behind a secure keyguard, it also returns when the secure camera is already
        // in front.
        if (RapidUtil.isScreenOn(mContext) && !RapidUtil.isKeyguard(mContext)) {
            Log.e(TAG, "commandStart when isScreenOn() && !isKeyguard()");
            return;
        }
        if (RapidUtil.isScreenOn(mContext) && RapidUtil.isKeyguardSecure(mContext)
                && RapidUtil.isSecureCameraForeground(mContext)) {
            Log.e(TAG, "commandStart when isScreenOn() && isKeyguard() && isHwCameraOrMmiTestForeground()");
            return;
        }

        if (AppUtil.isTabletProduct()) {
            ((Service) mContext).startForeground(-1, new Notification());
        }
        if (mManager == null) {
            mManager = new RapidCameraHelper(mContext, this);
        }
        // In start-only mode the full camera app is launched instead of capturing. This check
        // comes after the helper is created because StartHwCamera calls into it.
        if (RapidMode.startOnly(mContext)) {
            Log.i(TAG, "commandStart hwcamera mode is start only");
            changeState(new StartHwCamera());
            return;
        }
        if (mCurState != null && mCurState instanceof CameraOpenedState) {
            changeState(new StartPreviewAndTakePictureState());
        } else if (mCurState instanceof IdleState) {
            changeState(new FullScheduleState());
        } else if (mCurState != null) {
            Log.e(TAG, "commandStart called in fault state :" + mCurState.toString());
        }
    }

    private void commandWakeup() {
        if (RapidUtil.isDisableByMMITest(mContext)
                || RapidUtil.isFactoryVersion()) {
            return;
        }
        if (Util.isPhoneRingingCompat(mContext)) {
            Log.w(TAG, "is ringing , no response to it");
            return;
        }

        if(RapidUtil.isScreenOn(mContext)) {
             Log.e(TAG, "commandWakeup when isScreenOn(), no need wakeup");
             return;
        }
        if(!RapidMode.rapidWithStart(mContext)) {
            Log.i(TAG, "commandWakeup not rapid capture, no need wakeup");
            return;
        }
        if (RapidUtil.isHwCameraOrMmiTestForeground(mContext)) {
            Log.e(TAG, "commandWakeup hwcamera is just on top stack, no need wakeup");
            return;
        }
        // When the manager is busy, the trace start is still refreshed before returning, so timing
        // counts from this latest wakeup.
        if (mCurState != null && !(mCurState instanceof IdleState)) {
            Log.e(TAG, "commandWakeup when camera was not in idle state");
            RapidTimeUtils.startTrace();
            return;
        }

        RapidTimeUtils.startTrace();
        // Always a new RapidCameraHelper, replacing any earlier helper.
        mManager = new RapidCameraHelper(mContext, this);
        mManager.refreshBomb(1000);
        changeState(new WakeupState());
    }

    private void listenToPhone(boolean enable) {
        if (enable) {
            registerPhoneStateChangedLisener();
        } else {
            unRegisterPhoneStateChangedLisener();
        }
    }

    private void onCallRing() {
        Log.i(TAG, "onCallRing");
        // A ringing call ends any active session: the helper's view is removed, the placeholder
        // activity is finished if alive, and IdleState releases the rest.
        if (mCurState != null && !(mCurState instanceof IdleState)) {
            mManager.removeView();
            if (RapidPlaceHolderActivity.getActivity() != null) {
                RapidPlaceHolderActivity.getActivity().finish();
            }
            changeState(new IdleState());
        }
    }

    private void onCallHook() {
        Log.i(TAG, "onCallHook");
    }

    private void onHangup() {
        Log.i(TAG, "onhangup");
    }

    private void registerPhoneStateChangedLisener() {
        TelephonyManager telManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Registers this object for call-state callbacks; LISTEN_NONE in the method below removes
        // them.
        telManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unRegisterPhoneStateChangedLisener() {
        TelephonyManager telManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void destroy() {
        // Called by the helper through AbstractCameraHelper.Listener. Teardown runs through
        // IdleState before stopSelf, so the helper's onDestroy runs while the service is still
        // alive.
        if (AppUtil.isTabletProduct()) {
            ((Service) mContext).stopForeground(true);
        }
        changeState(new IdleState());
        ((Service) mContext).stopSelf();
    }
}
