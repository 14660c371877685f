package com.huawei.camera2.mode.voicephoto.record;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;

import java.io.File;

/**
 * The logic of recording voice.
 *
 */

public class VoiceRecordingState {

    private static final String TAG = "osgi NCAM_" + VoiceRecordingState.class.getSimpleName();

    /**
     * Needs to implement a listener to start a thread and receive the result.
     */
    public interface Lisenter {
        /** Callback function used to deal with the voice file when the recording is completed.
         *
         * @param filepath the voice filePath
         */
        void onVoiceRecordFinished(String filepath);

        /** Callback function used to deal with the failure of the recording.
         *
         */
        void onVoiceRecordFailed();
    }

    private VoiceRecorder mVoiceRecorder;
    private Lisenter mLisenter;
    private final UserActionService mUserActionService;
    private Context mContext;
    private String mVoiceFilePath;
    private String mVoiceFilename;

    /**
     * Sends ACTION_VOICE_PHOTO_STOP first on every stop, success or not, and only then tells the
     * listener. mUserActionService must also implement UserActionService.Callback, or the cast
     * throws.
     */
    private VoiceRecorder.Callback mCallback = new VoiceRecorder.Callback() {
        @Override
        public void onVoiceRecordStoped(boolean bRet) {
            Log.d(TAG, "onVoiceRecordStoped :" + bRet);
            ((UserActionService.Callback) mUserActionService).onAction(UserActionService.UserAction.ACTION_VOICE_PHOTO_STOP, null);
            if (bRet) {
                if (null != mLisenter) {
                    // The path is joined the same way as the directory and name given to the
                    // recorder in onStart, so it names the file that was just written.
                    mLisenter.onVoiceRecordFinished(mVoiceFilePath+ File.separator+mVoiceFilename);
                }
            } else if (null != mLisenter) {
                mLisenter.onVoiceRecordFailed();
            }
        }
    };

    /** VoiceRecordingState constructor.
     *
     * @param mContext context
     * @param lisenter other objects needed to listen
     * @param storageService store service
     * @param userActionService user action service notified when recording stops
     */
    public VoiceRecordingState(Context mContext, Lisenter lisenter, StorageService storageService, UserActionService userActionService) {
        mLisenter = lisenter;
        mUserActionService = userActionService;
        this.mContext = mContext;
        // Recordings go in the hidden ".voicephoto" folder under internal storage.
        mVoiceFilePath = storageService.getInternalStoragePath() + File.separator + ".voicephoto";
        // The time suffix is fixed when the object is built, so every onStart of one instance
        // reuses the same file name.
        mVoiceFilename = "voice_photo_audio.tmp" + System.currentTimeMillis();
    }

    /** check whether a call is active or the audio is occupied.
     *
     * @param context mContext
     * @return true if a call is active or the audio is occupied
     */
    public static boolean checkCanRecord(Context context) {
        // True means recording is blocked: a call is not idle, or audio is occupied.
        return isPhoneInUse(context) || AppUtil.isAudioOccupied();
    }

    /**
     * A missing telephony service or any exception counts as "not in use", so recording is not
     * blocked by it.
     */
    private static boolean isPhoneInUse(Context context) {
        try {
            TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null == phone) {
                return false;
            } else {
                return TelephonyManager.CALL_STATE_IDLE != phone.getCallState();
            }
        } catch (Exception e) {
            Log.w(TAG, "phone.isIdle() failed", e);
            return false;
        }
    }

    /** start record.
     *
     * @return whether the start is successful.
     */
    public boolean onStart() {
        int maxDuration = 10000;
        long minDuration = 2000L;
        // The limits 10000 and 2000 are passed to VoiceRecorder as they stand; it applies them.
        VoiceRecorder.VoiceRecorderInfo voiceRecorderInfo = new VoiceRecorder.VoiceRecorderInfo(maxDuration, mVoiceFilePath, mVoiceFilename, this.mCallback, minDuration);
        // Each start makes a new recorder, and onStop acts only on the latest one.
        mVoiceRecorder = new VoiceRecorder(voiceRecorderInfo);
        if (!mVoiceRecorder.start()) {
            Log.e(TAG, "mVoiceRecorder.onStart() return false;");
            return false;
        }
        return true;
    }

    /** stop record .
     *
     * @return whether a recorder was stopped
     */
    public boolean onStop() {
        // Null only before the first onStart. After that this returns true on every call.
        if (null != mVoiceRecorder) {
            mVoiceRecorder.stop();
            Log.d(TAG, "mVoiceRecorder.stop() return true;");
            return true;
        } else {
            Log.d(TAG, "mVoiceRecorder.stop() return false;");
            return false;
        }
    }
}
