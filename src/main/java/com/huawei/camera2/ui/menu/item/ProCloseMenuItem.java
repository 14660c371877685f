/*
 * An icon-only option view whose image is set once at construction from the option's icon. It
 * keeps no configuration and ignores every OptionView call afterwards.
 */
package com.huawei.camera2.ui.menu.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;

/**
 * Close menu.
 */
public class ProCloseMenuItem extends LinearLayout implements OptionView {
    /**
     *  Constructor.
     *
     * @param context dependent context
     * @param option for choice context
     */
    public ProCloseMenuItem(Context context, OptionConfiguration.Option option) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.pro_menu_item_close, this);
        ImageView singleImage = root.findViewById(R.id.pro_simgle_image);
        // The lookup result is checked for null, so a layout without pro_simgle_image shows no
        // icon instead of throwing.
        if (singleImage != null) {
            singleImage.setImageDrawable(option.getIcon());
        }
    }

    /**
     * initView, the listener setter, setChooseState and update are all empty. So this item never
     * reflects later value or selection changes and never notifies its container through a
     * visibility listener.
     */
    @Override
    public void initView(MenuConfiguration level1Configuration, MenuConfiguration configuration) {
        // do Nothing
    }

    @Override
    public void setOnLevel2ConfigurationVisibilityChangeListener(VisibilityChangeListener listener) {
        // do Nothing
    }

    @Override
    public void setChooseState(boolean chooseState) {
        // do Nothing
    }

    @Override
    public void update() {
        // do Nothing
    }
}
