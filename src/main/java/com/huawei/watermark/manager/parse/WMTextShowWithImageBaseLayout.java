/*
 * Draws one watermark line. showContent() paints the current text with a Canvas into a fresh ARGB
 * bitmap sized to the text plus padding, hands it to the ImageView and keeps it in mContentBitmap
 * for WMWatermark. initView() must run first, since it sets the density, the view and the location
 * service that subclasses use.
 */
package com.huawei.watermark.manager.parse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;

import com.huawei.watermark.manager.parse.util.WMLocationService;

import org.xmlpull.v1.XmlPullParser;

/**
 * One line of a watermark: its text is drawn with a Canvas into a bitmap, and the bitmap is shown
 * in mBaseview. This base shows the fixed "text" attribute; subclasses change text and call
 * showContent() again.
 */
public class WMTextShowWithImageBaseLayout {
    /**
     * Out of the valid longitude range, so any reading differs from it.
     */
    private static final int INVALID_LONGITUDE = 181;
    private static final float DEFAULT_TEXT_SIZE_DP = 16.0f;
    private static final float PADDING_DP = 4.0f;
    private static final int TEXT_COLOR = Color.WHITE;
    private static final int BACKGROUND_COLOR = 0x66000000;

    protected String text;
    protected int mLongitude = INVALID_LONGITUDE;
    protected WMLocationService mLogicDelegate;
    protected View mBaseview;
    /**
     * The last drawn content, read by WMWatermark to make the whole watermark's bitmap.
     */
    Bitmap mContentBitmap;
    private final float mTextSizeDp;
    /**
     * Stays 1.0 until initView() reads the screen density.
     */
    private float mDensity = 1.0f;

    public WMTextShowWithImageBaseLayout(XmlPullParser attrs) {
        text = attrs.getAttributeValue(null, "text");
        String textSize = attrs.getAttributeValue(null, "textsize");
        // The "textsize" attribute is in dp and is scaled by the screen density when drawing; a
        // value that is not a number makes Float.parseFloat throw.
        mTextSizeDp = textSize == null ? DEFAULT_TEXT_SIZE_DP : Float.parseFloat(textSize);
    }

    /**
     * Creates the view and draws the first content. Called once by WMWatermark before any
     * refreshNumValue().
     */
    void initView(Context context, WMLocationService locationService) {
        mLogicDelegate = locationService;
        mDensity = context.getResources().getDisplayMetrics().density;
        mBaseview = new ImageView(context);
        showContent();
    }

    /**
     * Stops what refreshNumValue() started; a fixed text has nothing running.
     */
    public void pause() {
    }

    /**
     * Brings the shown value up to date; a fixed text is just drawn again.
     */
    public void refreshNumValue() {
        showContent();
    }

    /**
     * Needs initView() to have run, as it reads mBaseview; every call makes a new bitmap rather
     * than drawing over the old one.
     */
    public void showContent() {
        String content = text == null ? "" : text;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(TEXT_COLOR);
        paint.setTextSize(mTextSizeDp * mDensity);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int padding = (int) (PADDING_DP * mDensity);
        // Example at density 2: padding is 8 px, and text measuring 100.3 px gives a width of 101
        // + 16 = 117. The floor of 1 keeps createBitmap from getting a zero size, which it
        // rejects.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(content)) + 2 * padding);
        int height = Math.max(1, (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2 * padding);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Same density as the screen, so the ImageView shows the bitmap one pixel per pixel.
        bitmap.setDensity(mBaseview.getResources().getDisplayMetrics().densityDpi);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND_COLOR);
        // The baseline sits at padding minus the ascent, which is negative, so the tops of the
        // tallest glyphs land just inside the top padding.
        canvas.drawText(content, padding, padding - fontMetrics.ascent, paint);
        mContentBitmap = bitmap;
        ((ImageView) mBaseview).setImageBitmap(bitmap);
        // The drawn text is what screen readers tell of the line.
        mBaseview.setContentDescription(content);
    }
}
