/*
 * Hooks into the activity lifecycle rather than into capture requests. init creates a daemon
 * service controller from the application context and registers a lifecycle callback, and it does
 * this only when a platform service exists. On pause, the callback forwards to the controller and,
 * if the camera supports post-processing, saves the latest quick thumbnail to the internal storage
 * path. The other lifecycle callbacks do nothing.
 */
package com.huawei.camera2.function.storage;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.function.storage.Utils.PostProcessUtil;
import com.huawei.camera2.function.storage.postprocess.DaemonServiceController;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.storageservice.StorageQuickThumbnailManager;
import com.huawei.camera2.utils.Log;

import org.osgi.framework.BundleContext;

public class StorageExtension extends FunctionBase {
    private DaemonServiceController mDaemonServiceController;
    private ActivityLifeCycleService mActivityLifeCycleService;
    private StorageService mStorageService;
    protected CameraService mCameraService;

    public StorageExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        Log.d("StorageExtension", "StorageExtension init");
        if (this.platformService != null) {
            mDaemonServiceController = new DaemonServiceController(this.context.getApplicationContext(), this.platformService);
            mActivityLifeCycleService = this.platformService.getService(ActivityLifeCycleService.class);
            mStorageService = this.platformService.getService(StorageService.class);
            if (null != mActivityLifeCycleService) {
                mActivityLifeCycleService.addCallback(mLifeCycleListener);
            }
        }
        // Copied after super.init so that onPause can read the camera characteristics.
        mCameraService = this.cameraService;
    }

    /**
     * A field initializer, so the listener already exists when init registers it.
     */
    private ActivityLifeCycleService.LifeCycleCallback mLifeCycleListener = new ActivityLifeCycleService.LifeCycleCallback() {
        @Override
        public void onDestroy() {
        }

        @Override
        public void onPause() {
            if (null != mDaemonServiceController) {
                mDaemonServiceController.onPause();
            }
            // The support check runs again on each pause.
            if (PostProcessUtil.isPostProcessSupported(mCameraService.getCameraCharacteristics())) {
                StorageQuickThumbnailManager manager = StorageQuickThumbnailManager.getInstance();
                String savePath = mStorageService.getCameraInternalStoragePath();
                manager.saveLatestThumbnail(savePath);
            }
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
        }
    };
}
