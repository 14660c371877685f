/*
 * Adds no behaviour to the camera's recognizer; it only gives the card reader its own class, built
 * from a Context.
 */
package com.huawei.cardreader.ui;

import android.content.Context;

/**
 * The camera's gesture recognizer, used by the card reader for its slides only: a quick
 * horizontal swipe is reported to the OnSlideListener set through setOnSlideListener.
 */
public class GestureRecognizer extends com.huawei.camera2.ui.gesture.GestureRecognizer {
    public GestureRecognizer(Context context) {
        super(context);
    }
}
