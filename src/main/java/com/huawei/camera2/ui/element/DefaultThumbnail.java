/*
 * ImageView carrying a replaced flag that starts false, is set through replaceDefaultThumbnail and
 * read with isReplaced; the flag does not affect drawing here.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DefaultThumbnail extends ImageView {
    private boolean mReplaced = false;

    public DefaultThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultThumbnail(Context context) {
        super(context);
    }

    public boolean isReplaced(){
        return mReplaced;
    }

    public void replaceDefaultThumbnail(boolean replace){
        this.mReplaced = replace;
    }
}
