/*
 * Keeps a time line current. mTimeRunnable formats the present time, redraws only on change and
 * posts itself again on mBaseview a second later, so it loops on the view's thread until pause()
 * removes it.
 */
package com.huawei.watermark.manager.parse;

import org.xmlpull.v1.XmlPullParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the current time in the "format" attribute's pattern, checked every second and drawn
 * again only when the shown text changes.
 */
public class WMTimeImage extends WMTextShowWithImageBaseLayout {
    private static final String DEFAULT_FORMAT = "HH:mm";
    private final SimpleDateFormat mDateFormat;
    private final Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            String now = mDateFormat.format(new Date());
            if (!now.equals(text)) {
                text = now;
                showContent();
            }
            mBaseview.postDelayed(this, 1000);
        }
    };

    public WMTimeImage(XmlPullParser attrs) {
        super(attrs);
        String format = attrs.getAttributeValue(null, "format");
        mDateFormat = new SimpleDateFormat(format == null ? DEFAULT_FORMAT : format, Locale.getDefault());
        // Set here so the first draw in initView() already shows the time rather than the "text"
        // attribute.
        text = mDateFormat.format(new Date());
    }

    @Override
    public void pause() {
        super.pause();
        mBaseview.removeCallbacks(mTimeRunnable);
    }

    @Override
    public void refreshNumValue() {
        // Only one loop runs at a time.
        mBaseview.removeCallbacks(mTimeRunnable);
        // Draws at once and then keeps itself going; mBaseview must exist, so initView() comes
        // first.
        mTimeRunnable.run();
    }
}
