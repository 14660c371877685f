/*
 * Shows one light-painting choice as an image with a title and message, all filled from the
 * LightPaintingSupport given to setSupport. setOrientation discards the child views and inflates a
 * portrait or landscape layout, turning the landscape content by 90 or 270 degrees. The image and
 * text views are replaced then, so setSupport has to be called again afterwards to refill them.
 */
package com.huawei.camera2.mode.lightpainting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;

/**
 * A light painting menu item in light painting menu.<br>
 * Show the item's name with light painting submode name and detail.
 */
public class LightPaintingMenuItem extends RelativeLayout {

    private ImageView image;
    private TextView title;
    private TextView message;
    private Context context;
    /**
     * Read once in the constructor; it flips the sign of the landscape horizontal shift.
     */
    private boolean isRTL;
    private int orientation;

    private LightPaintingSupport support;

    /**
     * Constructor.
     *
     * @param context Context
     */
    public LightPaintingMenuItem(Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public LightPaintingMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        isRTL = UIUtil.isLayoutDirectionRTL(context);
        LayoutInflater.from(this.context).inflate(R.layout.light_painting_menu_item, this);
        image = (ImageView) findViewById(R.id.lp_menu_item_image);
        title = (TextView) findViewById(R.id.lp_menu_item_title);
        message = (TextView) findViewById(R.id.lp_menu_item_message);
        Util.setLKTypeFace(context, title,message);
    }

    /**
     * Get light painting menu item support.
     *
     * @return LightPaintingSupport
     */
    public LightPaintingSupport getSupport() {
        // Null until setSupport runs; LightPaintingMenu reads the mode from every item's support,
        // so setSupport must be called first.
        return support;
    }

    /**
     * Set drawable when select this item.
     *
     * @param drawable Drawable
     */
    public void setImageDrawable(Drawable drawable) {
        // Sets the foreground over the background picture, so passing null removes only the
        // selection mark.
        image.setImageDrawable(drawable);
    }

    /**
     * Set current main orientation.
     *
     * @param orientation int
     * @param animation boolean
     */
    public void setOrientation(int orientation, boolean animation) {
        this.orientation = orientation;
        // The old children are dropped, so any text set before is lost and the view fields are
        // looked up again at the end.
        removeAllViews();
        if (this.orientation % 180 == 0) {
            LayoutInflater.from(this.context).inflate(R.layout.light_painting_menu_item, this);
        } else {
            LayoutInflater.from(this.context).inflate(R.layout.light_painting_menu_item_land, this);
            View rotateLayoutAll = findViewById(R.id.lp_menu_item_rotate);
            // Half the gap between landscape width and height: width 300 and height 100 give 100,
            // applied as translation (100, -100), or (-100, -100) in right-to-left layouts.
            float translateX = Math.abs(AppUtil.getDimensionPixelSize(R.dimen.lp_menu_item_width_land) - AppUtil.
                    getDimensionPixelSize(R.dimen.lp_menu_item_height_land)) / 2.0f;
            float translateY = -((float)Math.abs(AppUtil.getDimensionPixelSize(R.dimen.lp_menu_item_width_land) - AppUtil.
                    getDimensionPixelSize(R.dimen.lp_menu_item_height_land))) / 2.0f;
            rotateLayoutAll.setTranslationX(isRTL ? -translateX : translateX);
            rotateLayoutAll.setTranslationY(translateY);
            // An orientation of 90 turns the content by 270, and any other landscape angle such as
            // 270 turns it by 90; the % 360 makes 450 behave like 90.
            rotateLayoutAll.setRotation(this.orientation % 360 == 90 ? 270 : 90);
        }

        image = (ImageView) findViewById(R.id.lp_menu_item_image);
        title = (TextView) findViewById(R.id.lp_menu_item_title);
        message = (TextView) findViewById(R.id.lp_menu_item_message);
    }

    /**
     * Set light painting support.
     *
     * @param support LightPaintingSupport
     */
    public void setSupport(LightPaintingSupport support) {
        this.support = support;
        // The picture goes to the background so that setImageDrawable can place the selection mark
        // on top without replacing it.
        image.setBackground(support.getImage());
        title.setText(support.getTitle());
        message.setText(support.getMessage());
    }
}
