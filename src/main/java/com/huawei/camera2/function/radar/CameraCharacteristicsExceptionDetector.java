package com.huawei.camera2.function.radar;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.radar.CameraBusinessMonitor;
import com.huawei.camera2.utils.radar.CameraBusinessRadar;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import java.util.ArrayList;
import java.util.List;

/**
 * <br> ClassName   : CameraCharacteristicsExceptionDetector <br>
 * <br> Description : <br>
 * Camera Characteristics Exception Detector. <br>
 *
 */
public class CameraCharacteristicsExceptionDetector {

    private static final String TAG = "CameraCharacteristicsExceptionDetector";
    /**
     * the object of CameraCharacteristics
     */
    SilentCameraCharacteristics mCameraCharacteristics = null;
    /**
     * Camera Characteristics Keys
     */
    public List<CameraCharacteristics.Key<?>> mDetectKeys = new ArrayList<>();


    /**
     * <br> Description : Camera Characteristics Exception Detector constructor. <br>
     *
     * @param mCameraCharacteristics The object of CameraCharacteristics.
     */
    public CameraCharacteristicsExceptionDetector(
            SilentCameraCharacteristics mCameraCharacteristics) {
        // initDetectKeys() runs here, so mDetectKeys is filled before any detection call.
        this.mCameraCharacteristics = mCameraCharacteristics;
        initDetectKeys();
    }

    /**
     * <br> Description : Detect a camera characteristic for compatibility. <br>
     *
     * @param key The characteristic key.
     */
    private void detectCameraCharacteristics(CameraCharacteristics.Key key) {
        if (key == null) {
            Log.e(TAG, "can not get key!");
            return;
        }
        Log.d(TAG, "detectCameraCharacteristicsException  key=" + key);
        String characteristicsValueOfCameraQuery = null;
        // A null mCameraCharacteristics throws here and leaves the query value null. A null result
        // from get() becomes the non-empty string "null", which is stored and compared like any
        // other value.
        try {
            characteristicsValueOfCameraQuery =
                    String.valueOf((Object) mCameraCharacteristics.get(key));
        } catch (NullPointerException e) {
            Log.e(TAG, "Can't get cameraCharacteristics or characteristicsValueOfCameraQuery", e);
        }
        // Values live in persist_forever under the key's string form, so the first value seen
        // survives restarts and becomes the baseline. An unset entry reads as "".
        String characteristicsValueOfPreference =
                PreferencesUtil.readString("persist_forever", String.valueOf(key), "");
        // Only a first valid query value is stored; any other case is compared with the stored one.
        if ((characteristicsValueOfPreference == null
                || characteristicsValueOfPreference.length() == 0)
                && characteristicsValueOfCameraQuery != null
                && characteristicsValueOfCameraQuery.length() != 0) {
            Log.d(TAG, "write CameraCharacteristics key=" + key + "  ability="
                    + characteristicsValueOfCameraQuery);
            PreferencesUtil.writeString("persist_forever", String.valueOf(key),
                    characteristicsValueOfCameraQuery);
        } else {
            // A mismatch, or a failed query, is reported. This includes a failed query on a first
            // run with nothing stored yet.
            if (characteristicsValueOfCameraQuery != null
                    && characteristicsValueOfCameraQuery.equals(characteristicsValueOfPreference)) {
                return;
            }
            processCameraCharacteristicsValueException(characteristicsValueOfCameraQuery,
                    characteristicsValueOfPreference, key);
        }

    }

    /**
     * <br> Description : The characteristics that need paying our attention. <br>
     */
    private void initDetectKeys() {
        mDetectKeys.add(CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_SUPPORTED);
    }

    /**
     * <br> Description : Process an exception, that the value from Camera query is different from the value in preference.  <br>
     *
     * @param characteristicsValueOfCameraQuery      The value from Camera query.
     * @param characteristicsValueOfPreference       The value in preference.
     * @param characteristicsKey The characteristics key.
     */
    private void processCameraCharacteristicsValueException(
            String characteristicsValueOfCameraQuery, String characteristicsValueOfPreference,
            CameraCharacteristics.Key characteristicsKey) {
        // Reporting failures are swallowed, so one bad report does not stop the remaining keys
        // from being checked.
        try {
            Log.e(TAG, characteristicsKey + " ability error : characteristicsValueOfCameraQuery="
                    + characteristicsValueOfCameraQuery + "  characteristicsValueOfPreference="
                    + characteristicsValueOfPreference);
            CameraBusinessMonitor.reportCameraErrorEvent(0,
                    1002, characteristicsKey
                            + " ability error: value from query:" + characteristicsValueOfCameraQuery + " value in preference:"
                            + characteristicsValueOfPreference);
            CameraBusinessRadar.saveRadarWithLog("100", "1104",
                    65,
                    characteristicsKey + " ability error: characteristicsValueOfCameraQuery: " + characteristicsValueOfCameraQuery
                            + "; characteristicsValueOfPreference: "
                            + characteristicsValueOfPreference);
        } catch (Exception e) {
            Log.e(TAG, "report camera business radar fail");
        }
    }

    /**
     * <br> Description : Detect the characteristics that need to pay attention. <br>
     */
    public void detectCaringCameraCharacteristics() {
        // Keys are checked in list order. HUAWEI_BIG_APERTURE_SUPPORTED is currently the only one.
        if (mDetectKeys != null) {
            for (int i = 0; i < mDetectKeys.size(); i++) {
                detectCameraCharacteristics(mDetectKeys.get(i));
            }
        }
    }
}
