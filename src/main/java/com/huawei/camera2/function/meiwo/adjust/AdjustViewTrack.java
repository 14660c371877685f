/*
 * Lays out the views of an AdjustViewAdapter in a single horizontal row and rebuilds every child
 * each time an adapter is set.
 */
package com.huawei.camera2.function.meiwo.adjust;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Horizontal row of the adjust views, one per action of its adapter, inside the adjust page's
 * horizontal scroll view.
 */
public class AdjustViewTrack extends LinearLayout {
    public AdjustViewTrack(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Replaces the row with a new view for each of the adapter's actions, in adapter order.
     *
     * @param adapter the adjust view adapter, already filled
     */
    public void setAdapter(AdjustViewAdapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // No view is offered for reuse, because all old children were removed just before.
            addView(adapter.getView(i, null, this));
        }
    }
}
