package com.huawei.camera2.api.platform;

import android.view.View;

import java.util.List;

/**
 * Every one who want to show a full-screen view, must implement this interface.
 * 1. View: the content like a dialog or a top class
 * 2. Area: the areas that need to hidden while full-screen view is visible
 * 3. Behavior: whether it accepts events, shows preview, disables flash and handles back press
 * 4. Lifetime Callback: let the front view know that is showing or hiding;
 */
public interface FullScreenView {
    // The areas that need to be hidden while full-screen view is visible.
    enum MainUiAears {
        /**
         * These are the areas a full-screen view can ask to hide through needHideAreas(). The
         * spelling AEARS is part of the constant names, and Enum.valueOf matches names exactly, so
         * renaming any value breaks every reference and every lookup by name.
         */
        NONE, EFFECT_BAR, MAIN_UI_AEARS, PREVIEW_AEARS, HEAD_FOOT_BACKGROUND, LEFT_RIGHT_BACKGROUND
    }

    // Get the view to be shown when this view in shown.
    View getView();

    // Get the areas to be hidden when this view is shown.
    List<MainUiAears> needHideAreas();

    // Whether this view should be hidden on pause.
    boolean isHideOnPause();

    // Whether this view can handle touch screen or key event.
    boolean canAcceptEvent();

    // Whether this view show camera preview as background.
    boolean hasPreview();

    // Whether need To disable FlashMode.
    boolean isNeedDisableFlash();

    // Handle event when back pressed.
    boolean onBackPressed();

    // Called when the visibility of this view changes.
    void onVisibilityChanged(int visibility);
}
