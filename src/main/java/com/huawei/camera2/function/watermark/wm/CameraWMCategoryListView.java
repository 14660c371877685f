/*
 * Sizes and places the horizontal list of watermark category names. Its width grows with the
 * category count from the shared file processor. The width is capped by a resource maximum unless
 * it lies within 20 pixels of it. The list is centred horizontally below a resource top margin.
 */
package com.huawei.camera2.function.watermark.wm;

import android.content.Context;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.watermark.ui.watermarklib.WMCategoryListView;
import com.huawei.watermark.wmdata.WMFileProcessor;

public class CameraWMCategoryListView extends WMCategoryListView {
    public CameraWMCategoryListView(Context context) {
        super(context);
    }

    @Override
    public void setLayoutParams() {
        // The content width is one item width per category plus a 2 dp allowance passed through
        // toBaseDimension; for example, 5 categories at 100 px each give 500 plus that allowance.
        int width = (WMFileProcessor.getInstance().getTypeNameListCount()
                * this.getContext().getResources().getDimensionPixelSize(R.dimen.watermark_category_list_item_width))
                + AppUtil.toBaseDimension(AppUtil.dpToPixel(2));
        int maxWidth = AppUtil.toBaseDimension(AppUtil
                .getDimensionPixelSize(R.dimen.watermark_locallibpage_categorynamelist_width));
        // Keep the full content width when it is close to the maximum width
        if (Math.abs(width - maxWidth) >= 20) {
            // For example, width 504 against a maximum of 480 differs by 24, so it is clamped to
            // 480; against a maximum of 500 the gap is 4, so 504 is kept.
            width = Math.min(width, maxWidth);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,
                this.getContext().getResources()
                        .getDimensionPixelSize(R.dimen.watermark_locallibpage_categorynamelist_height));
        layoutParams.topMargin = AppUtil.toBaseDimension(AppUtil
                .getDimensionPixelSize(R.dimen.watermark_locallibpage_categorynamelist_margintop));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        setLayoutParams(layoutParams);
    }

    @Override
    public void setShowType() {
        mShowType = 1;
    }
}
