package com.huawei.camera2.mode.panorama;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Size;

import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.ThumbnailService;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.mode.panorama.front.FrontPanoramaParameter;
import com.huawei.camera2.mode.panorama.state.AbstractPanoramaState;
import com.huawei.camera2.mode.panorama.ui.back.BackPanoramaGuideBar;
import com.huawei.camera2.mode.panorama.ui.front.FrontPanoramaGuideBar;
import com.huawei.camera2.utils.PluginContext;

/**
 * Panorama mode context
 */
public interface IPanoramaModeContext {

    /**
     * @return Mode
     */
    Mode getMode();

    /**
     * @return plugin context
     */
    PluginContext getPluginContext();

    /**
     * @return context
     */
    Context getContext();

    /**
     * @return front parameter
     */
    FrontPanoramaParameter getFrontPanoramaParameter();

    /**
     * @return preview size
     */
    Size getPreviewSize();

    /**
     * @return picture size
     */
    Size getPostPictureSize();

    /**
     * @return preview layout size
     */
    Size getPreviewLayoutSize();

    /**
     * @return ui controller
     */
    UIController getUIController();

    /**
     * @return front guide bar
     */
    FrontPanoramaGuideBar getFrontPanoramaGuideBar();

    /**
     * @return back guide bar
     */
    BackPanoramaGuideBar getBackPanoramaGuideBar();

    /**
     * @return the thumbnail service
     */
    ThumbnailService getThumbnailService();

    /**
     * @return the storage service
     */
    StorageService getStorageService();

    /**
     * @return the tip service
     */
    TipsPlatformService getTipService();

    /**
     * @return the gps location
     */
    Location getGpsLocation();

    /**
     * @return the current orientation
     */
    int getOrientation();

    /**
     * @return the shared preferences
     */
    SharedPreferences getPreferences();

    /**
     * @return current state
     */
    AbstractPanoramaState getCurrentState();
}
