/*
 * A ViewPager that passes a touch gesture on only when its press starts inside a vertical band.
 * The band runs from the grid top padding to that padding plus the grid height, both read from
 * resources in the constructor. setCanHandleTouch works as a master switch: while it is false,
 * dispatchTouchEvent returns false at once and scrollTo is ignored, so the pager can be moved
 * neither by touch nor by code.
 */
package com.huawei.camera2.function.effect;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;

public class MyViewPager extends ViewPager {
    private static final String TAG = ("osgi NCAM_" + MyViewPager.class.getSimpleName());
    private int columnsNum;
    private int gridHeight;
    private int gridTopPadding;
    private boolean inValidPress = false;
    private boolean mCanHandleTouch = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.columnsNum = context.getResources().getInteger(R.integer.effect_view_columns_num);
        this.gridTopPadding = AppUtil.toBaseDimension(context.getResources().getDimensionPixelSize(R.dimen.effect_view_item_padding_top));
        // The height is columnsNum item heights plus (columnsNum - 1) gaps, converted through
        // AppUtil.toBaseDimension; for example, 3, 100 and 10 give 3*100 + 2*10 = 320 before
        // conversion.
        this.gridHeight = AppUtil.toBaseDimension((this.columnsNum * context.getResources().getDimensionPixelSize(R.dimen.effect_view_item_height)) + ((this.columnsNum - 1) * context.getResources().getDimensionPixelSize(R.dimen.effect_view_item_interval)));
    }

    public int getGridViewTopPadding() {
        return this.gridTopPadding;
    }

    public int getViewColumnsNumber() {
        return this.columnsNum;
    }

    /**
     * Programmatic scrolls are dropped while touch is disabled, so the page offset stays frozen as
     * well.
     */
    public void scrollTo(int x, int y) {
        if (this.mCanHandleTouch) {
            super.scrollTo(x, y);
        }
    }

    /**
     * Action 0 is ACTION_DOWN and action 1 is ACTION_UP; a down outside the band leaves
     * inValidPress false, so that whole gesture never reaches the pager and false is returned.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean flag = false;
        if (this.mCanHandleTouch) {
            boolean ret = false;
            switch (ev.getAction()) {
                case 0:
                    // A press only counts when it starts inside the grid area
                    if (((float) this.gridHeight) + ((float) this.gridTopPadding) >= ev.getY() && ev.getY() >= ((float) this.gridTopPadding)) {
                        this.inValidPress = true;
                        break;
                    }
                    flag = ret;
                    break;
                case 1:
                    flag = true;
                    break;
            }
            // Every event between an accepted down and its up reaches super; an exception from the
            // pager is logged and turned into a false return.
            if (this.inValidPress) {
                try {
                    ret = super.dispatchTouchEvent(ev);
                } catch (Exception e) {
                    Log.e(TAG, "MyViewPager: dispatchTouchEvent error");
                }
            }
            // The reset runs after the up has been dispatched, so the up itself still reaches the
            // pager before the next gesture is judged afresh.
            if (flag) {
                this.inValidPress = false;
            }
            return ret;
        }
        Log.d(TAG, "MyViewPager: do not handle Touch");
        return false;
    }

    public void setCanHandleTouch(boolean canHandleTouch) {
        this.mCanHandleTouch = canHandleTouch;
        Log.d(TAG, "setCanHandleTouch: " + canHandleTouch);
    }
}
