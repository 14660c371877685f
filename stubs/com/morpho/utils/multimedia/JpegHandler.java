/*
 * Stand-in for the panorama engine vendor's JPEG helper (com.morpho.utils.multimedia.JpegHandler, not served by any
 * registry): writes the orientation and GPS location into a saved JPEG's EXIF data with android.media.ExifInterface.
 */
package com.morpho.utils.multimedia;

import android.location.Location;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public final class JpegHandler {
    private static final String TAG = "JpegHandler";

    private JpegHandler() {
    }

    public static void setExifData(String path, Location location, int orientation) {
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(toExifOrientation(orientation)));
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(latitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(longitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
            }
            exif.saveAttributes();
        } catch (IOException e) {
            Log.e(TAG, "setExifData failed for " + path + ": " + e.getMessage());
        }
    }

    private static int toExifOrientation(int degrees) {
        switch ((degrees % 360 + 360) % 360) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Degrees, minutes and seconds as EXIF rationals, e.g. 48.8583 gives "48/1,51/1,29880/1000".
     */
    private static String toRational(double coordinate) {
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        int milliSeconds = (int) Math.round((value - minutes) * 60000);
        return degrees + "/1," + minutes + "/1," + milliSeconds + "/1000";
    }
}
