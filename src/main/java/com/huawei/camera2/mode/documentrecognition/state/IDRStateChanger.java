/*
 * Switches the UI to the state identified by an integer code.
 */
package com.huawei.camera2.mode.documentrecognition.state;

public interface IDRStateChanger {
    void changeState(int state);
}
