/*
 * Draws a centred row of white oval dots, one per page, with only the selected dot fully opaque.
 * setDots discards all dots and builds them again on every call, so changing the selection means
 * calling it again with the same count.
 */
package com.huawei.watermark.ui.watermarklib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * One dot per page of the pager; the dot of the shown page is fully opaque.
 */
public abstract class WMDotListView extends RelativeLayout {
    private static final int DOT_SIZE_DP = 6;
    private static final int DOT_MARGIN_DP = 3;
    private static final float UNSELECTED_ALPHA = 0.4f;
    private final LinearLayout mDotLayout;

    public WMDotListView(Context context) {
        super(context);
        mDotLayout = new LinearLayout(context);
        mDotLayout.setOrientation(LinearLayout.HORIZONTAL);
        mDotLayout.setGravity(Gravity.CENTER);
        addView(mDotLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public abstract void setLayoutParams();

    public abstract void onOrientationChanged(int orientation);

    public void setDots(int count, int selectedIndex) {
        mDotLayout.removeAllViews();
        // Sizes are converted from dp with the screen density and truncated: at density 3.0 a dot
        // is 18 px with 9 px on each side, and at 1.5 a dot is 9 px while the 4.5 px margin
        // becomes 4.
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (DOT_SIZE_DP * density);
        int margin = (int) (DOT_MARGIN_DP * density);
        for (int i = 0; i < count; i++) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(Color.WHITE);
            View dot = new View(getContext());
            dot.setBackground(drawable);
            // A selected index outside 0..count-1 leaves every dot dimmed, and a count of 0 leaves
            // the row empty.
            dot.setAlpha(i == selectedIndex ? 1.0f : UNSELECTED_ALPHA);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            mDotLayout.addView(dot, params);
        }
    }
}
