/*
 * Lifecycle, back, mode-switch and captured-picture events that each card UI state handles.
 */
package com.huawei.cardreader.state;

import android.app.Activity;
import android.hardware.Camera.Size;

public interface ICardUIState {
    boolean onBackPressed();

    void onModeChange(String mode);

    void onPause();

    void onResume();

    void showThumb(Activity activity, String path, byte[] data, Size size);
}
