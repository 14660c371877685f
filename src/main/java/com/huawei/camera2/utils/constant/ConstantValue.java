/*
 * Layout values that several screens share; the value here is looked up once, at class
 * initialization, and is never refreshed afterwards, even if resources change later.
 */
package com.huawei.camera2.utils.constant;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;

/**
 * Layout values shared by several parts of the UI.
 */
public class ConstantValue {
    /**
     * Top margin of a 4:3 preview, which starts below the tab bar, in pixels. Read when first
     * used, after the application has initialized AppUtil.
     */
    public static final int PREVIEW_MARGIN_TOP = AppUtil.getDimensionPixelSize(R.dimen.tab_bar_item_height);

    private ConstantValue() {
    }
}
