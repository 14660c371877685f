/*
 * Declares the gated log calls and paired begin/end trace markers.
 */
package com.huawei.camera2.utils;

public interface LogInterface {
    int v(String tag, String msg);

    int d(String tag, String msg);

    int i(String tag, String msg);

    void begin(String tag, String msg);

    void end(String tag, String msg);
}
