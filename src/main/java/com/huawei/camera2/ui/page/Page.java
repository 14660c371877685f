/*
 * Lifecycle, visibility and back-press contract shared by the camera UI's pages.
 */
package com.huawei.camera2.ui.page;

public interface Page {

    boolean onBackPressed();

    void show();

    void hide();
    
    void onResume();

    void onPause();
}
