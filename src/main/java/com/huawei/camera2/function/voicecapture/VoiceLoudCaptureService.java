/*
 * Detects a loud sound in 16-bit sample buffers and fires a capture when it stands out from recent
 * audio. Each buffer's dB level is compared with a threshold 12 dB above the mean of up to six
 * earlier levels, then added to that rolling history. The byte-array overload does nothing and
 * isUseByteArray returns false.
 */
package com.huawei.camera2.function.voicecapture;

import com.huawei.camera2.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class VoiceLoudCaptureService extends AbstractVoiceCaptureService {

    /**
     * Rolling history of the last six buffer levels, oldest first.
     */
    private List<Float> mDBStatList = new ArrayList<Float>(6);

    private void changeDBStatValue(float dbValue) {
        if (mDBStatList.size() < 6) {
            mDBStatList.add(dbValue);
        } else {
            // With six values held, the oldest is dropped so the window stays at six.
            mDBStatList.remove(0);
            mDBStatList.add(dbValue);
        }
    }

    private float getDBThresHold() {
        if (mDBStatList.size() == 0) {
            return 0.0f;
        }

        int size = mDBStatList.size() < 6 ? mDBStatList.size() : 6;
        float total = 0.0f;
        for(int i = 0; i < size; i++) {
            total += mDBStatList.get(i);
        }

        // Example: levels 30, 32, 34, 30, 32, 34 average 32, giving a threshold of 44.
        return 12 + total / size;
    }

    /**
     * use RMS to detect the audio size.
     * @param buffer recorded samples; every second sample is used
     * @return volume in dB, or 0 for silence
     */
    private float getDBValueFromBuffer(short[] buffer) {
        if (buffer.length == 0) {
            return 0.0f;
        }
        long v = 0;
        // Only even-indexed samples are squared and summed, while the division below uses the full
        // length; samples 100, 7, 100, 7 sum to 20000, and 20000 / 4 = 5000 gives about 37 dB.
        for (int i = 0; i < buffer.length; i += 2) {
            v += Math.abs(buffer[i]) * Math.abs(buffer[i]);
        }
        float volume = 0.0f;
        if (v > 0) {
            float mean = v;
            volume = 10.0f * (float) Math.log10(mean / buffer.length);
        }
        return volume;
    }

    @Override
    public void doProcessRecordBuffer(short[] recordBuffer, int size) {
        float dbValue = getDBValueFromBuffer(recordBuffer);
        Log.d(TAG, "dbValue is " + dbValue + " and thresHole is " + getDBThresHold());
        // The threshold uses only earlier levels, so the first buffer never triggers; a triggering
        // level still joins the history afterwards, raising the next threshold. After a trigger,
        // the calling thread blocks for 200 ms.
        if (dbValue > getDBThresHold() && mDBStatList.size() != 0) {
            handleVoiceCapture("voiceLevel");
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                Log.e(TAG, "Thread sleep exception." + e.getMessage());
            }
        }
        changeDBStatValue(dbValue);
    }

    @Override
    public void doProcessRecordBuffer(byte[] recordBuffer, int size) {
        // do nothing
    }

    @Override
    public int getSimpleRate() {
        return 8000;
    }

    @Override
    public boolean isUseByteArray() {
        return false;
    }

    @Override
    public boolean prepareVoiceCaptureService(PrepareVoiceCaptureServiceCallback callback) {
        if (callback == null) {
            return false;
        }
        callback.onResult(true);
        return true;
    }

}
