/*
 * Parses one built-in XML description with a pull parser, once for the index and again for each
 * watermark it builds. The private constructor runs once, through the synchronized getInstance,
 * and walks the start tags to fill two parallel lists: the category names and, at the same
 * positions, the watermark names of each category. createWatermark opens a fresh parser on each
 * call and turns every tag inside the named watermark into an element through createElement, so
 * each watermark gets its own element objects.
 */
package com.huawei.watermark.wmdata;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.huawei.watermark.manager.parse.WMLocationImage;
import com.huawei.watermark.manager.parse.WMLongiImage;
import com.huawei.watermark.manager.parse.WMTextShowWithImageBaseLayout;
import com.huawei.watermark.manager.parse.WMTimeImage;
import com.huawei.watermark.manager.parse.WMWatermark;
import com.huawei.watermark.manager.parse.util.WMLocationService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the watermark description: categories (type names), each holding watermarks, each a
 * column of elements. An element's tag names its kind and its attributes are read by the element.
 */
public class WMFileProcessor {
    private static final String TAG = WMFileProcessor.class.getSimpleName();
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_WATERMARK = "watermark";
    private static final String ATTR_NAME = "name";
    /**
     * Categories wrap watermarks, and watermarks wrap self-closing element tags; both passes rely
     * on this nesting.
     */
    private static final String WATERMARK_DESCRIPTION = "<watermarks>"
            + "<category name=\"Time\">"
            + "<watermark name=\"time\">"
            + "<time format=\"HH:mm\" textsize=\"40\"/>"
            + "<time format=\"yyyy-MM-dd EEEE\" textsize=\"16\"/>"
            + "</watermark>"
            + "</category>"
            + "<category name=\"Location\">"
            + "<watermark name=\"location\">"
            + "<location text=\"Locating...\" textsize=\"20\"/>"
            + "<time format=\"yyyy-MM-dd HH:mm\" textsize=\"14\"/>"
            + "</watermark>"
            + "<watermark name=\"longitude\">"
            + "<text text=\"Longitude\" textsize=\"14\"/>"
            + "<longitude text=\"--\" textsize=\"32\"/>"
            + "</watermark>"
            + "</category>"
            + "</watermarks>";
    private static WMFileProcessor sInstance;
    private final List<String> mTypeNameList = new ArrayList<>();
    private final List<List<String>> mWatermarkNameLists = new ArrayList<>();

    private WMFileProcessor() {
        try {
            XmlPullParser parser = newParser();
            // Null until the first category, so a watermark tag outside any category is skipped.
            List<String> watermarkNames = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (TAG_CATEGORY.equals(parser.getName())) {
                    // Adding the name and its list together keeps both lists the same length: this
                    // description gives [Time, Location] and [[time], [location, longitude]].
                    mTypeNameList.add(parser.getAttributeValue(null, ATTR_NAME));
                    watermarkNames = new ArrayList<>();
                    mWatermarkNameLists.add(watermarkNames);
                } else if (TAG_WATERMARK.equals(parser.getName()) && watermarkNames != null) {
                    watermarkNames.add(parser.getAttributeValue(null, ATTR_NAME));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error leaves whatever was read before it, so the lists may be partial or
            // empty.
            Log.e(TAG, "read watermark description failed", e);
        }
    }

    public static synchronized WMFileProcessor getInstance() {
        if (sInstance == null) {
            sInstance = new WMFileProcessor();
        }
        return sInstance;
    }

    public int getTypeNameListCount() {
        return mTypeNameList.size();
    }

    public List<String> getTypeNameList() {
        return mTypeNameList;
    }

    public List<String> getWatermarkNameList(int typeIndex) {
        // typeIndex must be below getTypeNameListCount(), or List.get throws.
        return mWatermarkNameLists.get(typeIndex);
    }

    /**
     * Builds a new instance of the named watermark with fresh elements, or null for an unknown name.
     */
    public WMWatermark createWatermark(Context context, String name, WMLocationService locationService) {
        try {
            XmlPullParser parser = newParser();
            boolean isInWatermark = false;
            List<WMTextShowWithImageBaseLayout> elements = new ArrayList<>();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if (TAG_WATERMARK.equals(parser.getName())) {
                        // Evaluated again at every watermark tag, so only the named watermark
                        // collects elements.
                        isInWatermark = name.equals(parser.getAttributeValue(null, ATTR_NAME));
                    } else if (isInWatermark) {
                        // Called while the parser sits on the element's start tag, which is where
                        // the element reads its attributes; calling it after parser.next() would
                        // hand it the wrong tag.
                        elements.add(createElement(parser));
                    }
                } else if (event == XmlPullParser.END_TAG && isInWatermark && TAG_WATERMARK.equals(parser.getName())) {
                    // For "longitude" the walk skips "time" and "location", builds a text element
                    // and a WMLongiImage, and returns at the closing tag; an unknown name runs to
                    // END_DOCUMENT and yields null.
                    return new WMWatermark(context, name, elements, locationService);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "read watermark " + name + " failed", e);
        }
        return null;
    }

    private static WMTextShowWithImageBaseLayout createElement(XmlPullParser parser) {
        // Any tag not listed here, such as text, becomes a plain WMTextShowWithImageBaseLayout.
        switch (parser.getName()) {
            case "time":
                return new WMTimeImage(parser);
            case "location":
                return new WMLocationImage(parser);
            case "longitude":
                return new WMLongiImage(parser);
            default:
                return new WMTextShowWithImageBaseLayout(parser);
        }
    }

    private static XmlPullParser newParser() throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(WATERMARK_DESCRIPTION));
        return parser;
    }
}
