/*
 * Declares what the document recognition helpers read from their host mode: the views they share,
 * the services, the latest preview sizes, location and orientation, and the auto-detect state. It
 * also lets them show or hide the bottom scanning tip.
 */
package com.huawei.camera2.mode.documentrecognition;

import android.location.Location;
import android.util.Size;
import android.widget.RelativeLayout;

import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.ThumbnailService;
import com.huawei.camera2.api.plugin.core.Mode;

public interface IDocumentRecognitionContext {
    boolean getAutoDetecor();

    DRBackground getDRBackground();

    DRComponent getDRComponent();

    DRDetector getDRDetector();

    DRResultView getDRResultView();

    DRShutterButtonAction getDRShutterButtonAction();

    RelativeLayout getDialogView();

    int getDisplayOrientation();

    /**
     * True while a full-screen page is being shown.
     */
    boolean getFullScreenPageOn();

    Location getGpsLocation();

    Mode getMode();

    Size getPreviewLayoutSize();

    Size getPreviewSize();

    StorageService getStorageService();

    ThumbnailService getThumbnailService();

    UIController getUIController();

    void hideScanningStateTextView();

    /**
     * True between active and deactive.
     */
    boolean isActive();

    void showScanningStateTextView();
}
