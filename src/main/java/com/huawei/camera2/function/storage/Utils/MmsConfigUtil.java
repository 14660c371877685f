/*
 * Reads a maximum MMS message size from an mms_config.xml file and turns it into a video recording
 * limit; it also computes a video duration from a byte budget and a camcorder profile's bitrates.
 * getMaxMmsVideoDuration tries three config paths in order through getMmsFileSize. That method
 * first returns any value cached in default shared preferences, and only otherwise parses the file
 * with loadXML. loadXML walks start tags with nextElement and takes the first int element whose
 * first attribute equals maxMessageSize, comparing with isStringEqual. Each lookup yields -1 when
 * nothing is found.
 */
package com.huawei.camera2.function.storage.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.XmlResourceParser;
import android.media.CamcorderProfile;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MmsConfigUtil {
    /**
     * Has no leading separator, so FileInputStream resolves it against the process working
     * directory, unlike SYSTEM_PATH_CFG.
     */
    private static final String CUST_PATH_CFG = "data" + File.separator + "cust" + File.separator + "xml"
            + File.separator + "mms_config.xml";

    private static final String SYSTEM_PATH_CFG = File.separator + "system" + File.separator + "etc" + File.separator
            + "xml" + File.separator + "mms_config.xml";

    private static final String BASE_PATH_CFG = "xml" + File.separator + "mms_config.xml";
    /**
     * Default shared-preferences key whose stored int, when present, is returned by getMmsFileSize
     * instead of reading any file.
     */
    private static String MMS_MAX_FILE_SIZE_KEY = "mms_max_file_size_key";
    private static final String TAG = "MmsConfigUtil";

    public static int getMaxMmsVideoDuration(int defaultDuration, Context context) {
        // Falls through base, then cust, then system path while each returns -1; a stored
        // preference value short-circuits all three, since getMmsFileSize checks it first.
        int mode = getMmsFileSize(BASE_PATH_CFG, context);
        if (mode == -1) {
            mode = getMmsFileSize(CUST_PATH_CFG, context);
        }
        if (mode == -1) {
            mode = getMmsFileSize(SYSTEM_PATH_CFG, context);
        }

        // Example: a maxMessageSize of 300000 gives 270000; any value below 30000, including the
        // -1 of a total miss, goes negative and yields defaultDuration.
        mode -= 30000;
        if (mode < 0) {
            return defaultDuration;
        }

        Log.i(TAG, "mms duration = " + mode);
        return mode;
    }

    public static int getMmsFileSize(String path, Context context) {
        FileInputStream is = null;
        XmlPullParser parser = null;
        int mode = -1;

        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Activity) context);
        int size = prefs.getInt(MMS_MAX_FILE_SIZE_KEY, -1);
        // -1 doubles as the not-found marker, so a stored -1 cannot be told apart from no entry
        // and falls through to the file.
        if (size != -1) {
            Editor commitEditor = prefs.edit();
            commitEditor.putInt(MMS_MAX_FILE_SIZE_KEY, size);
            commitEditor.apply();
            commitEditor.commit();
            return size;
        }
        try {
            is = new FileInputStream(path);
            parser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(is, null);
            mode = loadXML(parser);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "getMmsFileSize FileNotFoundException e =" + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.e(TAG, "getMmsFileSize XmlPullParserException e =" + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "getMmsFileSize IOException e =" + e.getMessage());
                }
            }
            // After the stream is closed, its input is detached from the parser; an
            // XmlResourceParser is left alone.
            if (parser != null && !XmlResourceParser.class.isInstance(parser)) {
                try {
                    parser.setInput(null);
                } catch (XmlPullParserException e) {
                    Log.e(TAG, "getMmsFileSize XmlPullParserException e =" + e.getMessage());
                }
            }
        }

        return mode;
    }

    public static int getVideoDurationLimit(
            CamcorderProfile profile, long limit, Context context, int defaultDuration) {
        int durationLimit = defaultDuration;
        int limitFromCust = 0;
        // A positive customised limit from ActivityUtil replaces defaultDuration; a null context,
        // or a zero or negative value, keeps the default.
        if (context != null) {
            limitFromCust = ActivityUtil.getMaxVideoDurationLimit((Activity) context);
        }

        if (limitFromCust < 0) {
            limitFromCust = 0;
        }
        if (limitFromCust != 0) {
            durationLimit = limitFromCust;
        }

        // Only profiles with quality 2 derive the duration from the size budget; every other
        // quality returns the limit chosen above and ignores limit.
        if (profile.quality != 2) {
            Log.i(TAG, "start video, video duration = " + durationLimit + "; size = " + limit);
            return durationLimit;
        }

        long bitrate = profile.audioBitRate + profile.videoBitRate;
        long effectiveLimit = limit;
        // The byte budget times 8 gives bits, and dividing by the summed bitrates in bits per
        // second gives seconds. For example, 1000000 bytes at 200000 bps gives 8000000 / 200000 =
        // 40.
        effectiveLimit *= 8;
        long duration = effectiveLimit / bitrate;
        Log.i(TAG, "start video, video duration = " + duration + "; size = " + effectiveLimit);
        return (int) duration;
    }

    public static boolean isStringEqual(String first, String second) {
        // Compares lengths first, then characters from last to first; first must be non-null.
        int n = first.length();
        if (n != second.length()) {
            return false;
        }
        for (int i = n - 1; i >= 0; --i) {
            if (first.charAt(i) != second.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static int loadXML(XmlPullParser parser) {
        int attributeIndex = 0;
        String text = null;
        String attributeValue = null;
        int size = -1;
        try {
            nextElement(parser);
            for (String tagName = parser.getName(); tagName != null; tagName = parser.getName()) {
                // Reads the first attribute of the current start tag before next() moves the
                // parser off it.
                attributeValue = parser.getAttributeValue(attributeIndex);
                text = null;
                // text stays null for an empty element, since next() then lands on the end tag.
                if (parser.next() == XmlPullParser.TEXT) {
                    text = parser.getText();
                }
                if ("int".equals(tagName) && isStringEqual("maxMessageSize", attributeValue)) {
                    size = Integer.parseInt(text);
                    Log.i(TAG, "mms maxSize = " + size);
                    return size;
                }
                // Moves to the next start tag; at END_DOCUMENT getName returns null and the loop
                // ends.
                nextElement(parser);
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "loadXML XmlPullParserException e =" + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "loadXML IOException e =" + e.getMessage());
        }
        // Still -1 when no matching element exists or parsing failed.
        return size;
    }

    /**
     * Advances until a start tag or the end of the document; all other events are skipped.
     */
    public static void nextElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        int type;
        while (true) {
            type = parser.next();
            if (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                continue;
            }
            return;
        }
    }
}
