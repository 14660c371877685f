/*
 * Abstract container that the library page's parts are added to; subclasses supply its layout
 * params, its background colour and its response to orientation changes.
 */
package com.huawei.watermark.ui.watermarklib;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Backdrop of the local watermark library page; the category list, the pager and the dot list are
 * placed on it. The app decides its look and place.
 */
public abstract class WMLocalLibBaseView extends RelativeLayout {
    public WMLocalLibBaseView(Context context) {
        super(context);
    }

    public abstract void setLayoutParams();

    public abstract void setBackgroundColor();

    public abstract void onOrientationChanged(int orientation);
}
