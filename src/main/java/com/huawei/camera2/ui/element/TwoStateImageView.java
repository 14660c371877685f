package com.huawei.camera2.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TwoStateImageView extends ImageView {

    /**
     * This field is never changed in this class, so setEnabled always applies the alpha.
     */
    private boolean mFilterEnabled = true;

    /**
     * @param context which is using(Activity)
     */
    public TwoStateImageView(Context context) {
        this(context, null);
    }

    /**
     * @param context which is using(Activity)
     * @param attrs which is xml view
     */
    public TwoStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context which is using(Activity)
     * @param attrs which is xml view
     * @param defStyle default style attribute
     */
    public TwoStateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param context which is using(Activity)
     * @param attrs which is xml view
     * @param defStyleAttr default style attribute
     * @param defStyleRes default style res
     */
    public TwoStateImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mFilterEnabled) {
            // ImageView.setAlpha(int) takes 0 to 255. 102 dims a disabled view, and 255 shows an
            // enabled one fully opaque.
            setAlpha(102);
            if (!enabled) {
                setAlpha(102);
            } else {
                setAlpha(255);
            }
        }
    }
}
