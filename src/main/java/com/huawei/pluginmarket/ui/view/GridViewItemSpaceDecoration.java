/*
 * Gives every row at an adapter position above 0 a left offset, so there is a gap between
 * neighbours and none before the first. With space 16 and three pictures, there are two 16-pixel
 * gaps. A view whose adapter position is unknown (-1) also gets no gap.
 */
package com.huawei.pluginmarket.ui.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Space between the pictures of a plugin's detail page, which scroll horizontally: every
 * picture but the first is moved away from the one before it.
 */
public class GridViewItemSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    /**
     * @param space space in pixels
     */
    public GridViewItemSpaceDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = space;
        }
    }
}
