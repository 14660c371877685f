/*
 * Passes the context and orientation straight to the support library's DividerItemDecoration,
 * which takes the divider drawable from the theme, so the plugin list can use it under this
 * package's name.
 */
package com.huawei.pluginmarket.ui.view;

import android.content.Context;

/**
 * Divider between the rows of the plugin list, drawn with the theme's list divider.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    /**
     * @param context context whose theme gives the divider
     * @param orientation 0 horizontal, 1 vertical, as in LinearLayoutManager
     */
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
