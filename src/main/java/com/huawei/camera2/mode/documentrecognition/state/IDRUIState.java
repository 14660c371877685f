/*
 * Contract for the UI states: back handling, pause and resume.
 */
package com.huawei.camera2.mode.documentrecognition.state;

public interface IDRUIState {
    boolean onBackPressed();

    void onPause();

    void onResume();
}
