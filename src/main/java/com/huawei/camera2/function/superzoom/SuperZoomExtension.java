/*
 * Links the zoom_extension menu setting to the HUAWEI_SCOPE_MODE capture parameter of the preview
 * flow. attach registers one listener for that key after the base attach, and detach removes the
 * same listener instance under the same key after the base detach.
 */
package com.huawei.camera2.function.superzoom;

import android.hardware.camera2.CaptureRequest;

import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2ex.CaptureRequestEx;

import org.osgi.framework.BundleContext;

/**
 * super zoom extension
 */
public class SuperZoomExtension extends FunctionBase {
    
    private final static String TAG = SuperZoomExtension.class.getSimpleName();

    /**
     * Maps the value "on" to 1 and any other value, null included, to 0. It then calls
     * capture(null) so the new parameter reaches the preview; it reads mode, so mode must be
     * non-null whenever a change arrives.
     */
    private MenuConfigurationService.MenuConfigurationListener superZoomListener = new MenuConfigurationService.MenuConfigurationListener() {
        @Override
        public void onConfigurationChanged(int cameraId, String key, String value) {
            // Changes to any other key are ignored.
            if ("zoom_extension".equals(key)) {
                Log.d(TAG, "SET HUAWEI SCOPE MODE");
                CaptureRequest.Key scopeModeKey = CaptureRequestEx.HUAWEI_SCOPE_MODE;
                mode.getPreviewFlow().setParameter(scopeModeKey,
                        "on".equals(value) ? (byte) 1 : (byte) 0);
                mode.getPreviewFlow().capture(null);
            }
        }
    };

    public SuperZoomExtension(BundleContext bdContext, FunctionConfiguration configuration) {
        super(bdContext, configuration);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        // With no menu service the listener is never registered, so changes to the setting have no
        // effect.
        if(menuConfigurationService != null) {
            menuConfigurationService.addMenuConfigurationListener(superZoomListener, "zoom_extension");
        }
    }

    @Override
    public void detach() {
        super.detach();
        if(menuConfigurationService != null) {
            menuConfigurationService.removeMenuConfigurationListener(superZoomListener, "zoom_extension");
        }
    }
}
