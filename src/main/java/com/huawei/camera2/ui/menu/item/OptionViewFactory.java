/*
 * Picks the option view class from whether the option has an icon and a next-level configuration.
 */
package com.huawei.camera2.ui.menu.item;

import android.content.Context;

import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;

/**
 * Create OptionViews by Option's properties
 */
public class OptionViewFactory {
    public static OptionView getOptionView(OptionConfiguration.Option option, Context context) {
        OptionView optionView;
        // An icon with a next level gives a single-image item, and an icon without one gives a
        // close item. No icon gives the double-text item, whether or not a next level exists.
        if (option.getIcon() != null) {
            if (option.getNextLevelConfiguration() != null) {
                optionView = new ProSingleImageMenuItem(context);
            } else {
                optionView = new ProCloseMenuItem(context, option);
            }
        } else {
            optionView = new ProDoubleTextMenuItem(context);
        }
        return optionView;
    }
}
