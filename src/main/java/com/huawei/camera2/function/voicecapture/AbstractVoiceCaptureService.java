/*
 * Captures microphone audio on a background thread and turns voice triggers into a shutter press
 * and release. initialize stores the listener, activity and shutter action, then asks the subclass
 * to prepare. A true prepare result starts a RecordThread, which reads PCM into a byte or short
 * buffer and hands each chunk to the subclass's doProcessRecordBuffer. When the subclass detects a
 * trigger it calls handleVoiceCapture, which debounces and posts the shutter action to the UI
 * thread. destroy cancels and joins the thread before reporting stop to the listener.
 */
package com.huawei.camera2.function.voicecapture;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.Log;

public abstract class AbstractVoiceCaptureService implements IVoiceCaptureService {
    protected final static String TAG = "CAMERA3_" + AbstractVoiceCaptureService.class.getSimpleName();

    protected Activity mActivity;
    private OnVoiceCaptureStateChangedListener mStateChangedListener;
    protected Context mContext;

    private RecordThread mRecordThread;

    /**
     * Set at construction, so a trigger within one second of creating the service is also dropped
     * by the debounce in handleVoiceCapture.
     */
    private long mLastSnapShotTime = System.currentTimeMillis();

    /**
     * While this or mIsTiming is true, handleVoiceCapture ignores triggers; onPause clears both.
     */
    private boolean mIsCapturing;
    private boolean mIsTiming;

    protected ShutterButtonAction mShutterButtonAction;

    private boolean mIsSwitching = false;
    private boolean mIsCaptureModeSwitching = false; // switching capture mode
    private boolean mIsCaptureModeSwitchingAnimation = false; // switching capture mode animation

    /**
     * Read by the record loop: while true, a failed read ends recording without reporting an error
     * to the listener.
     */
    private boolean mReTrigger = false;

    /**
     * Recording starts only when the passed callback receives true.
     */
    public abstract boolean prepareVoiceCaptureService(PrepareVoiceCaptureServiceCallback callback);

    // process the recorded audio data
    public abstract void doProcessRecordBuffer(byte[] audioData, int amount);

    public abstract void doProcessRecordBuffer(short[] audioData, int amount);

    public abstract int getSimpleRate();

    public interface PrepareVoiceCaptureServiceCallback {
        void onResult(boolean success);
    }

    /**
     * Runs when preparation finishes and does nothing if no activity was set. A false result never
     * starts recording; it logs only for services that are not VoiceRecognitionCaptureService.
     */
    private PrepareVoiceCaptureServiceCallback mPrepareVoiceCaptureServiceCallback = new PrepareVoiceCaptureServiceCallback() {
        @Override
        public void onResult(boolean success) { // start record sound
            if (mActivity == null) {
                Log.d(TAG, "PrepareVoiceCaptureServiceCallback->onResult: mActivity == null");
                return;
            }
            if (success) {
                mRecordThread = new RecordThread();
                mRecordThread.start();
            } else {
                // VoiceLoudCaptureService should be always success
                if (!(AbstractVoiceCaptureService.this instanceof VoiceRecognitionCaptureService)) {
                    Log.d(TAG, "can not go here, cause prepare VoiceLoudCaptureService always be success");
                    return;
                }
            }
        }
    };


    @Override
    public void initialize(OnVoiceCaptureStateChangedListener listener, Activity activity, ShutterButtonAction shutterButtonAction) {
        Log.d(TAG, "initialize voice capture service");
        mStateChangedListener = listener;
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mShutterButtonAction = shutterButtonAction;
        // Called last so the callback, which may start recording, sees the activity and listener
        // already set.
        prepareVoiceCaptureService(mPrepareVoiceCaptureServiceCallback);
    }

    @Override
    public void destroy() {
        // Blocks until the record thread has left its loop and released the AudioRecord, so
        // onVoiceCaptureStop follows the release.
        waitDone();
        if (mStateChangedListener != null) {
            mStateChangedListener.onVoiceCaptureStop();
        }
    }

    @Override
    public void onPause() {
        // Only resets flags; the record thread keeps running until destroy.
        mIsCapturing = false;
        mIsTiming = false;
        mIsCaptureModeSwitchingAnimation = false;
        mIsCaptureModeSwitching = false;
        mIsSwitching = false;
    }

    @Override
    public void setShutterButtonAction(ShutterButtonAction action) {
        mShutterButtonAction = action;
    }

    // ---------------------------------------------------------voice capture-------------------------------------------------------

    public void doProcessRecordStarted() {
        if (mStateChangedListener != null) {
            mStateChangedListener.onVoiceCaptureStart();
        }
    }

    public void doProcessRecordError() {
        if (mStateChangedListener != null) {
            mStateChangedListener.onVoiceCaptureStartFailure();
        }
    }

    /**
     * Returning false switches the record loop to the short[] read and the short[] overload of
     * doProcessRecordBuffer.
     */
    public boolean isUseByteArray() {
        return true;
    }

    /**
     * Keeps the minimum if it already reaches the sample rate, otherwise takes the largest
     * multiple of the minimum not above the rate. For example, 1280 and 16000 give 1280 * (16000 /
     * 1280) = 1280 * 12 = 15360.
     */
    public int getBufferSize(int minBufferSize, int sampleRate) {
        int bufferSize = minBufferSize >= sampleRate ? minBufferSize
                : minBufferSize * (sampleRate / minBufferSize);
        Log.d(TAG, "bufferSize = " + bufferSize);
        return bufferSize;
    }

    private class RecordThread extends Thread {
        private int mBufferSize;
        private byte[] mRecordBuffer;
        private short[] mRecordShortBuffer;
        private boolean mCancel = false;
        private AudioRecord mAudioRecord;

        /**
         * Runs on the caller's thread, so the AudioRecord is created and recording begins before
         * start(); run only reads. The one size serves as the record buffer size in bytes and as
         * the element count of both arrays.
         */
        public RecordThread() {
            int sampleRateInHz = getSimpleRate();
            int pcmFormat = AudioFormat.ENCODING_PCM_16BIT;
            int channelConfigIn = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int minBufferSize = AudioRecord.getMinBufferSize(getSimpleRate(),
                    channelConfigIn, pcmFormat);
            mBufferSize = getBufferSize(minBufferSize, sampleRateInHz);
            mRecordBuffer = new byte[mBufferSize];
            mRecordShortBuffer = new short[mBufferSize];
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    sampleRateInHz, channelConfigIn, pcmFormat, mBufferSize);
            mAudioRecord.startRecording();
        }

        /**
         * Only sets a flag; the loop sees it after the current blocking read returns.
         */
        public void cancel() {
            mCancel = true;
        }


        @Override
        public void run() {

            // isStarted makes the start callback fire once per thread. isStartCheckRetry lets one
            // non-positive read pass before the next one in a row counts as failure.
            boolean isStarted = false;
            boolean isStartCheckRetry = true; // just retry one time

            int readBufferSize = 0;
            while (true) {
                try {
                    if (isUseByteArray()) {
                        readBufferSize = mAudioRecord.read(mRecordBuffer, 0, mBufferSize);
                    } else {
                        readBufferSize = mAudioRecord.read(mRecordShortBuffer, 0, mBufferSize);
                    }

                    if (mCancel) {
                        break;
                    }

                    // Zero or a negative error code: the first is retried, and a second in a row
                    // ends the loop, reporting an error unless cancelled or mReTrigger is set. Any
                    // positive read re-arms the single retry.
                    if (readBufferSize <= 0) {
                        if (isStartCheckRetry) {
                            isStartCheckRetry = false;
                            continue;
                        }
                        if (!mCancel && !mReTrigger) {
                            doProcessRecordError();
                        }
                        break;
                    } else {
                        isStartCheckRetry = true;
                    }

                    // The start callback waits for the first successful read, so listeners hear
                    // onVoiceCaptureStart only once audio actually arrives.
                    if (!isStarted) {
                        isStarted = true;
                        if (mCancel) {
                            break;
                        }
                        doProcessRecordStarted();
                    }

                    if (mCancel) {
                        break;
                    }

                    if (isUseByteArray()) {
                        doProcessRecordBuffer(mRecordBuffer, readBufferSize);
                    } else {
                        doProcessRecordBuffer(mRecordShortBuffer, readBufferSize);
                    }
                } catch (Throwable t) {
                    // An exception from reading or from the subclass is logged, and the loop goes
                    // on to the next read instead of ending recording.
                    Log.e(TAG, "startRecording is Error! " + t);
                }

                if (mCancel) {
                    break;
                }
            }
            Log.d(TAG, "AudioRecord release");
            // Stop and release run on this thread after the loop exits, so waitDone's join returns
            // only after the device is freed.
            mAudioRecord.stop();
            mAudioRecord.release();
        }
    }

    /**
     * Cancels, then joins. If the join throws, the exception is printed and this returns before
     * the thread has finished.
     */
    private void waitDone() {
        try {
            if (mRecordThread != null) {
                mRecordThread.cancel();
            }
            if (mRecordThread != null) {
                mRecordThread.join();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void handleVoiceCapture(final String trigger) {
        Log.d(TAG, "handleVoiceCapture");
        long currentTime = System.currentTimeMillis();
        // Drops the trigger if the last accepted one was under 1000 ms ago or capture or timing is
        // in progress. For example, last at 5000 and now 5800 gives 800, which is ignored, while
        // 6000 gives 1000 and passes.
        if (currentTime - mLastSnapShotTime < 1000 || mIsCapturing || mIsTiming) {
            Log.d(TAG, "interval: " + (currentTime - mLastSnapShotTime) + ", isCapturing: " + mIsCapturing + ", isTiming: " + mIsTiming);
            return;
        }

        if (mStateChangedListener == null) {
            return;
        }
        // Stamped only for accepted triggers, so rejected ones do not extend the quiet window.
        mLastSnapShotTime = currentTime;
        // Press and release run back to back on the UI thread, acting as one tap.
        ActivityUtil.runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                if (mShutterButtonAction != null) {
                    mShutterButtonAction.press(trigger);
                    mShutterButtonAction.release(trigger);
                } else {
                    Log.e(TAG, "ShutterButtonAction not set");
                }
            }
        });
    }
}
