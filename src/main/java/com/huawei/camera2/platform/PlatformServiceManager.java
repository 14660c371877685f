/*
 * Acts as a registry that maps a service interface class to the one object serving it. The
 * constructor fills the registry with a default implementation for each known service. Callers may
 * later replace an entry through bindService, drop it through unbindService, or look it up through
 * getService. bindExecutor and unbindExecutor find a service by its class and pass an executor to
 * it, but only when that service implements ExecutorBinder.
 */
package com.huawei.camera2.platform;

import android.util.ArrayMap;

import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.BeautyMeCommandService;
import com.huawei.camera2.api.platform.service.BlackScreenService;
import com.huawei.camera2.api.platform.service.CameraDeviceService;
import com.huawei.camera2.api.platform.service.ColorEffectService;
import com.huawei.camera2.api.platform.service.CountDownService;
import com.huawei.camera2.api.platform.service.ExecutorBinder;
import com.huawei.camera2.api.platform.service.FaceRectService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.FullScreenPageService;
import com.huawei.camera2.api.platform.service.JpegProcessService;
import com.huawei.camera2.api.platform.service.LocationService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.MeteringService;
import com.huawei.camera2.api.platform.service.ProFunctionService;
import com.huawei.camera2.api.platform.service.ProMenuService;
import com.huawei.camera2.api.platform.service.RawService;
import com.huawei.camera2.api.platform.service.ResolutionService;
import com.huawei.camera2.api.platform.service.SmileFaceService;
import com.huawei.camera2.api.platform.service.ThumbnailService;
import com.huawei.camera2.api.platform.service.TouchEventService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.utils.Log;

/**
 * The default implementation of camera service management.
 */
public class PlatformServiceManager implements PlatformService {
    /**
     * Keyed by the interface class rather than the implementation class, so a lookup uses the same
     * class literal that was bound. Each key holds one service.
     */
    private ArrayMap<Class, Object> services = new ArrayMap<>();

    public PlatformServiceManager() {
        Log.begin("PlatformServiceManager", "PlatformServiceManager");
        // Every default is bound once here. A later bindService call with the same class replaces
        // the default.
        bindService(FullScreenPageService.class, new FullScreenPageServiceImpl());
        bindService(FocusService.class, new DefaultFocusService());
        bindService(BlackScreenService.class, new DefaultBlackScreenService());
        bindService(ResolutionService.class, new DefaultResolutionService());
        bindService(MeteringService.class, new DefaultMeteringService());
        bindService(MenuConfigurationService.class, new DefaultMenuConfigurationService());
        bindService(ProFunctionService.class, new DefaultProFunctionService());
        bindService(ProMenuService.class, new DefaultProMenuService());
        bindService(RawService.class, new DefaultRawService());
        bindService(SmileFaceService.class, new DefaultSmileFaceService());
        bindService(TouchEventService.class, new DefaultTouchEventService());
        bindService(ColorEffectService.class, new DefaultColorEffectService());
        bindService(CameraDeviceService.class, new DefaultCameraDeviceService());
        bindService(StorageService.class, new DefaultStorageLocationService());
        bindService(TipsPlatformService.class, new DefaultTipsPlatformService());
        bindService(FaceRectService.class, new DefaultFaceRectService());
        bindService(CountDownService.class, new DefaultCountDownService());
        bindService(BeautyMeCommandService.class, new DefaultBeautyMeCommandService());
        bindService(UserActionService.class, new DefaultUserActionService());
        bindService(ThumbnailService.class, new DefaultThumbnailService());
        bindService(JpegProcessService.class, new DefaultJpegProcessService());
        bindService(LocationService.class, new DefaultLocationService());
        Log.end("PlatformServiceManager", "PlatformServiceManager");
    }

    @Override
    public <T> void bindExecutor(Class<T> clazz, Object executor) {
        // A class that was never bound makes getService log a warning and return null. The
        // instanceof check then skips it, so the executor is quietly dropped.
        Object service = getService(clazz);
        if (service != null && service instanceof ExecutorBinder) {
            ((ExecutorBinder) service).bindExecutor(executor);
        }
    }

    @Override
    public <T> void bindService(Class<T> clazz, T objService) {
        // put overwrites any earlier binding for the class. Binding a null object keeps the key,
        // so getService returns null for it without logging.
        services.put(clazz, objService);
    }

    @Override
    public <T> T getService(Class<T> clazz) {
        // containsKey is checked instead of testing get for null, so a key bound to null is told
        // apart from a key never bound. Only the unbound case logs.
        if (services.containsKey(clazz)) {
            // bindService ties each key to an object of type T, so this unchecked cast matches as
            // long as entries go in through that method.
            return (T) services.get(clazz);
        } else {
            // A null class is not logged, because clazz.getSimpleName would throw on it.
            if (clazz != null) {
                Log.w("PlatformServiceManager", "getService null : " +
                        clazz.getSimpleName());
            }
            return null;
        }
    }

    @Override
    public void unbindExecutor(Class clazz) {
        // Mirrors bindExecutor: a service that is missing or does not implement ExecutorBinder is
        // skipped without notice.
        Object service = getService(clazz);
        if (service != null && service instanceof ExecutorBinder) {
            ((ExecutorBinder) service).unbindExecutor();
        }
    }

    @Override
    public void unbindService(Class clazz) {
        // After removal, getService for this class logs a warning and returns null until the class
        // is bound again.
        services.remove(clazz);
    }
}
