/*
 * Runs keyword detection through the ivwzk interface on 16 kHz byte audio and fires a capture when
 * it reports a match. prepareVoiceCaptureService loads the model asset into memory. Then, on the
 * UI thread, it creates the engine, applies three thresholds and registers a callback that calls
 * handleVoiceCapture. Buffers reach the engine only once mIsInitIvwzk is set. The class-wide lock
 * keeps initialization, processing and destroy from overlapping.
 */
package com.huawei.camera2.function.voicecapture;

import com.huawei.camera2.function.voicecapture.iflytek.wakeup.ivwzk;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;

public class VoiceRecognitionCaptureService extends AbstractVoiceCaptureService {

    /**
     * Guarded by the class lock; set only after the engine is created and configured, and cleared
     * first in destroy.
     */
    private boolean mIsInitIvwzk;
    private ivwzk.IvwzkCallBack mIvwzkCallBack;
    private byte[] buffer;

    /**
     * Reads a comma-separated list from custom configuration and returns the entry at index. An
     * empty setting, a missing index, a non-number or a literal -1 each give 38; for example,
     * "40,35" yields 35 for index 1 and 38 for index 2.
     */
    private int getThresholdValue(int index) {
        String value = CustomConfigurationUtil.getVoiceRecognitionThreshold();
        if (StringUtil.isEmptyString(value)) {
            return 38;
        }
        int result = -1;
        try {
            String[] thresholds = value.split(",");
            result = Integer.parseInt(thresholds[index]);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        if (result == -1) {
            result = 38;
        }
        Log.v(TAG, "getThresholdValue index:" + index + " value:" + result);
        return result;
    }

    private int processRecordBuffer(byte[] recordBuffer, int size) {
        synchronized (VoiceRecognitionCaptureService.class) {
            int ret = 0;
            // Before initialization finishes or after destroy, buffers are dropped and 0 is
            // returned, which the caller treats as no result.
            if (mIsInitIvwzk) {
                // processAudioData, get ivwzk result
                ret = ivwzk.ivwProcessAudioData(recordBuffer, size);
                return ret;
            } else {
                return ret;
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Shares the processing lock, so the engine is not released while a buffer is inside
        // ivwProcessAudioData.
        synchronized (VoiceRecognitionCaptureService.class) {
            mIsInitIvwzk = false;
            ivwzk.setIvwkCallBack(null);
            ivwzk.ivwDestory();
            Log.v(TAG, "ivwzk.IvwDestory");
        }

    }

    @Override
    public void doProcessRecordBuffer(short[] recordBuffer, int size) {
        // do nothing
    }

    @Override
    public void doProcessRecordBuffer(byte[] recordBuffer, int size) {
        int ret = 0;
        ret = processRecordBuffer(recordBuffer, size);
        Log.d(TAG, "doProcessRecordBuffer recordBuffer.s=" + recordBuffer.length + "ret = " + ret);

        if (ret == 0) {
            return;
        } else {
            // non-zero result: pause briefly before processing more audio
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getSimpleRate() {
        return 16000;
    }

    @Override
    public boolean prepareVoiceCaptureService(final PrepareVoiceCaptureServiceCallback callback) {
        Log.v(TAG, "ivwzk.IvwCreate");
        if (callback == null) {
            return false;
        }
        InputStream is = null;
        try {
            is = mContext.getAssets().open("ivModel.irf");
            int length = is.available();
            buffer = new byte[length];
            if (is.read(buffer) != length) {
                Log.v(TAG, "ivwzk.IvwCreate length!=size");
            }
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "ivwzk open ivModel_snap.jet error!");
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
            }
            return false;
        }
        mIvwzkCallBack = new ivwzk.IvwzkCallBack() {

            @Override
            public void onVoiceRecognized() {
                handleVoiceCapture("voiceRecognition");
            }
        };

        // Setup runs on the UI thread, so its outcome arrives later through callback.onResult, not
        // through this method's return value.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // If anything in setup throws, it is only logged and callback.onResult is not
                // reached.
                try {
                    boolean isInitSuccess = false;
                    // A return of -1 means creation failed; any other value goes on to set
                    // parameter 101 with the configured thresholds for slots 0, 1 and 2.
                    int result = ivwzk.ivwCreate(buffer, buffer.length);
                    if (-1 != result) {
                        ivwzk.ivwSetParam(101,
                                getThresholdValue(0), 0);
                        ivwzk.ivwSetParam(101,
                                getThresholdValue(1), 1);
                        ivwzk.ivwSetParam(101,
                                getThresholdValue(2), 2);
                        ivwzk.setIvwkCallBack(mIvwzkCallBack);
                        synchronized (VoiceRecognitionCaptureService.class) {
                            mIsInitIvwzk = true;
                        }
                        isInitSuccess = true;
                    } else {
                        Log.d(TAG, "IvwCreate failure");
                        isInitSuccess = false;
                    }
                    callback.onResult(isInitSuccess);

                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });

        // true only means setup was scheduled; false comes solely from a null callback or a failed
        // asset read.
        return true;
    }
}
