/*
 * Builds one watermark from its parsed elements. The constructor gives each element its view and
 * the location service, and stacks the views in a vertical LinearLayout. resume() and pause() pass
 * on to every element, and createBitmap() copies each element's last drawn bitmap into one picture
 * in the same order.
 */
package com.huawei.watermark.manager.parse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.huawei.watermark.manager.parse.util.WMLocationService;

import java.util.List;

/**
 * One watermark: its elements stacked top to bottom, left aligned. getView() shows them on the
 * preview and createBitmap() draws the same picture into a bitmap for the photo.
 */
public class WMWatermark {
    private final String mName;
    private final List<WMTextShowWithImageBaseLayout> mElements;
    private final LinearLayout mView;

    public WMWatermark(Context context, String name, List<WMTextShowWithImageBaseLayout> elements,
            WMLocationService locationService) {
        mName = name;
        mElements = elements;
        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.VERTICAL);
        for (WMTextShowWithImageBaseLayout element : elements) {
            // initView() must come before the view is added, as it creates element.mBaseview and
            // draws the first mContentBitmap.
            element.initView(context, locationService);
            mView.addView(element.mBaseview, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public String getName() {
        return mName;
    }

    public View getView() {
        return mView;
    }

    public void resume() {
        for (WMTextShowWithImageBaseLayout element : mElements) {
            element.refreshNumValue();
        }
    }

    public void pause() {
        for (WMTextShowWithImageBaseLayout element : mElements) {
            element.pause();
        }
    }

    /**
     * A new bitmap on every call, so the caller may recycle it.
     */
    public Bitmap createBitmap() {
        // Width starts at 1 and height is floored at 1 below, so an empty element list still gives
        // a valid 1 x 1 bitmap.
        int width = 1;
        int height = 0;
        for (WMTextShowWithImageBaseLayout element : mElements) {
            width = Math.max(width, element.mContentBitmap.getWidth());
            height += element.mContentBitmap.getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
        bitmap.setDensity(mView.getResources().getDisplayMetrics().densityDpi);
        Canvas canvas = new Canvas(bitmap);
        int top = 0;
        for (WMTextShowWithImageBaseLayout element : mElements) {
            // Each line is drawn at x = 0, left aligned like the layout; with lines of 120 x 40
            // and 90 x 40 px the bitmap is 120 x 80 and the second line starts at top 40.
            canvas.drawBitmap(element.mContentBitmap, 0, top, null);
            top += element.mContentBitmap.getHeight();
        }
        return bitmap;
    }
}
