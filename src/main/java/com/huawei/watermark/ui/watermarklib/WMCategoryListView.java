/*
 * Builds a horizontal row of clickable text items, one per name, inside a single LinearLayout
 * child, and marks the chosen item by its opacity. setCategories discards the row and builds it
 * again, sizing each item by mShowType, which subclasses set through setShowType; the type must be
 * set before the row is built for it to apply. setSelectedCategory only changes alpha, so it can
 * follow each click without a rebuild, while a click itself only reports its index to the
 * listener.
 */
package com.huawei.watermark.ui.watermarklib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * One row with a name per watermark category; the chosen category is shown fully opaque.
 */
public abstract class WMCategoryListView extends RelativeLayout {
    /**
     * Each name takes the width of its text.
     */
    public static final int SHOW_TYPE_WRAP_CONTENT = 0;
    /**
     * The names share the row's width equally.
     */
    public static final int SHOW_TYPE_EQUAL_WIDTH = 1;
    private static final float UNSELECTED_ALPHA = 0.5f;

    public interface OnCategoryClickListener {
        void onCategoryClick(int index);
    }

    protected int mShowType = SHOW_TYPE_WRAP_CONTENT;
    private final LinearLayout mItemLayout;

    public WMCategoryListView(Context context) {
        super(context);
        mItemLayout = new LinearLayout(context);
        mItemLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mItemLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public abstract void setLayoutParams();

    public abstract void setShowType();

    public void setCategories(List<String> names, int selectedIndex, final OnCategoryClickListener listener) {
        mItemLayout.removeAllViews();
        for (int i = 0; i < names.size(); i++) {
            // A copy made for each pass of the loop, so each item's click reports its own
            // position.
            final int index = i;
            TextView item = new TextView(getContext());
            item.setText(names.get(i));
            item.setTextColor(Color.WHITE);
            item.setGravity(Gravity.CENTER);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCategoryClick(index);
                }
            });
            // Width 0 with weight 1 splits the row evenly: three names on a 360 px row get 120 px
            // each, whatever the length of their text.
            LinearLayout.LayoutParams params = mShowType == SHOW_TYPE_EQUAL_WIDTH
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mItemLayout.addView(item, params);
        }
        setSelectedCategory(selectedIndex);
    }

    /**
     * Matches by child position; an index outside the range, such as -1, leaves every item at half
     * opacity.
     */
    public void setSelectedCategory(int index) {
        for (int i = 0; i < mItemLayout.getChildCount(); i++) {
            mItemLayout.getChildAt(i).setAlpha(i == index ? 1.0f : UNSELECTED_ALPHA);
        }
    }
}
