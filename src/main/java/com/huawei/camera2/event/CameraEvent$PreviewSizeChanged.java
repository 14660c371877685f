package com.huawei.camera2.event;

import android.util.Size;

/**
 * Event carrying the new preview size as given by the sender.
 */
public class CameraEvent$PreviewSizeChanged
{
    public Size size;
    
    public CameraEvent$PreviewSizeChanged(Size previeSize)
    {
        super();
        this.size = previeSize;
    }
}
