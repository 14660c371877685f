package com.huawei.camera2.ui.render;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.Util;

/**
 * This class represents a sub view of a PopupButton.
 * It's composed with picture, description, divider.
 */
public class PopupItem extends LinearLayout {

    private ImageView popupImage;
    private TextView popupText;
    private View popupLine;

    /**
     * Create this item.
     * @param context the context.
     */
    public PopupItem(Context context) {
        super(context);
        // Inflates the item layout into this LinearLayout, so the child views below are found
        // inside it.
        inflate(context, R.layout.pop_up_window_item, this);
        popupImage = (ImageView) findViewById(R.id.pop_up_window_item_image);
        popupText = (TextView) findViewById(R.id.pop_up_window_item_text);
        popupLine = findViewById(R.id.pop_up_window_item_line);
        // The custom typeface is optional; when it is null, the layout's default stays.
        Typeface typeface = Util.getLKTypeFace(context);
        if (typeface != null) {
            popupText.setTypeface(typeface);
        }
    }

    /**
     * set picture of this item.
     *
     * @param drawable Drawable item.
     */
    public void setPopupImage(Drawable drawable) {
        popupImage.setImageDrawable(drawable);
    }

    /**
     * make divider gone.
     */
    public void setPopupLineGone() {
        // GONE, not INVISIBLE, so the divider takes no space. PopupButton uses it on the last
        // item.
        popupLine.setVisibility(GONE);
    }

    /**
     * set description.
     *
     * @param text description.
     */
    public void setPopupText(String text) {
        popupText.setText(text);
    }
}
