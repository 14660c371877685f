/*
 * Writes one fixed capture-request key and value to the preview flow, the capture flow or both,
 * optionally gated on a camera characteristic. With no query key the executor is always available.
 * With a query key and an expected value, the characteristic must equal that value. With a query
 * key alone, the characteristic must contain or equal the value being applied. Init,
 * onCameraOpened, attach and detach do nothing, and no option configuration is offered.
 */
package com.huawei.camera2.function.simpleparameter;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PluginContext;

public class SettingExecutor<K, V> implements FunctionExecutor {

    private static final String TAG = SettingExecutor.class.getSimpleName();

    /**
     * A null query key makes the setting unconditional. A null query value means the
     * characteristic is matched against valueToApply instead.
     */
    private final CameraCharacteristics.Key<K> keyForQuery;
    private final K valueForQuery;
    private final CaptureRequest.Key keyToApply;
    private final V valueToApply;
    private final boolean applyToPreview;
    private final boolean applyToCapture;

    /**
     * No query key, so isAvailable always returns true.
     */
    public SettingExecutor(final CaptureRequest.Key keyToApply, final V valueToApply, final boolean applyToPreview, final boolean applyToCapture){
        this.keyForQuery = null;
        this.keyToApply = keyToApply;
        this.valueToApply = valueToApply;
        this.valueForQuery = null;
        this.applyToPreview = applyToPreview;
        this.applyToCapture = applyToCapture;
    }

    /**
     * Available only when the characteristic equals valueForQuery under equals.
     */
    public SettingExecutor(CameraCharacteristics.Key<K> keyForQuery, final K valueForQuery,
                           final CaptureRequest.Key keyToApply, final V valueToApply,
                           final boolean applyToPreview, final boolean applyToCapture){
        this.keyForQuery = keyForQuery;
        this.valueForQuery = valueForQuery;
        this.keyToApply = keyToApply;
        this.valueToApply = valueToApply;
        this.applyToPreview = applyToPreview;
        this.applyToCapture = applyToCapture;
    }

    /**
     * Available only when the characteristic contains or equals valueToApply.
     */
    public SettingExecutor(CameraCharacteristics.Key<K> keyForQuery,
                           final CaptureRequest.Key keyToApply, final V valueToApply,
                           final boolean applyToPreview, final boolean applyToCapture){
        this.keyForQuery = keyForQuery;
        this.keyToApply = keyToApply;
        this.valueToApply = valueToApply;
        this.valueForQuery = null;
        this.applyToPreview = applyToPreview;
        this.applyToCapture = applyToCapture;
    }

    @Override
    public void init(Context context, PluginContext envContext, SharedPreferences preferences, OptionConfigurationBuilder optionConfigurationBuilder) {
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics info) {
        boolean isAvailable = true;
        if(keyForQuery != null){
            K value = info.get(keyForQuery);
            if(valueForQuery != null) {
                // A missing characteristic makes the setting unavailable in both branches.
                if (value == null || !value.equals(valueForQuery)) {
                    isAvailable = false;
                }
            }else {
                if(value == null || !isValueSupported(value, valueToApply)){
                    isAvailable = false;
                }
            }
        }
        return isAvailable;
    }

    /**
     * For an int[] characteristic, elements are compared numerically with a Byte or Integer value.
     * For example, {0, 1, 2} matches both Integer 1 and Byte 1, while any other value type never
     * matches. A byte[] is compared against the value's byte. Any other Comparable must compare
     * equal to it, and every remaining type yields false.
     */
    private boolean isValueSupported(K value, V setValue) {
        if(value instanceof  int[]) {
            for(int iValue : (int[]) value) {
                if(setValue instanceof  Byte) {
                    if(iValue == (Byte) setValue) {
                        return true;
                    }
                } else if(setValue instanceof  Integer) {
                    if(iValue == (Integer) setValue) {
                        return true;
                    }
                }
            }
        } else if (value instanceof byte []) {
            for(byte iValue : (byte []) value) {
                if(iValue == ((Byte) setValue).byteValue()){
                    return true;
                }
            }
        } else if (value instanceof Comparable) {
            if(((Comparable) value).compareTo(setValue) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics info) {
    }

    @Override
    public void apply(Mode mode) {
        // The preview parameter is followed by a preview capture. The capture flow only stores its
        // parameter for later captures.
        if (applyToPreview) {
            mode.getPreviewFlow().setParameter(keyToApply, valueToApply);
            mode.getPreviewFlow().capture(null);
            Log.d(TAG, "PreviewFlow setParameter key=" + keyToApply + " value=" + valueToApply);
        }
        if (applyToCapture) {
            mode.getCaptureFlow().setParameter(keyToApply, valueToApply);
            Log.d(TAG, "CaptureFlow setParameter key=" + keyToApply + " value=" + valueToApply);
        }
    }

    @Override
    public OptionConfiguration getOptionConfiguration() {
        return null;
    }

    @Override
    public void attach(FunctionExecutor self, Mode mode, OptionConfiguration baseOption, PlatformService optionService) {

    }

    @Override
    public void detach() {

    }
}
