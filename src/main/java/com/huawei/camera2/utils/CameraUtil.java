package com.huawei.camera2.utils;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.location.Location;
import android.media.Image;
import android.media.Image.Plane;
import android.os.Parcel;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.utils.exif.Exif;
import com.huawei.camera2.utils.exif.ExifInterface;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class CameraUtil {
    private static final String TAG = ("osgi NCAM_" + CameraUtil.class.getSimpleName());

    public static float calcZoomRatio(Rect max, Rect crop) {
        if (max == null || crop == null) {
            return -1.0f;
        }
        return ((float) crop.width()) / ((float) max.width());
    }

    public static byte[] convertNV21ToNV12(byte[] nv21, int width, int height) {
        for (int i = width * height; i < nv21.length; i += 2) {
            byte tmp = nv21[i];
            nv21[i] = nv21[i + 1];
            nv21[i + 1] = tmp;
        }
        return nv21;
    }

    public static ByteBuffer getBufferFromImage(Image image) {
        return image.getPlanes()[0].getBuffer();
    }

    public static int getCameraID(SilentCameraCharacteristics characteristics) {
        if (((Integer) characteristics.get(CameraCharacteristics.LENS_FACING)).intValue() == 0) {
            return 1;
        }
        return 0;
    }

    public static int getCameraOrientation(int id) {
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(id, info);
        if (info.facing == 1) {
            return 360 - info.orientation;
        }
        return info.orientation;
    }

    public static int getCurrentCameraType(SilentCameraCharacteristics characteristics) {
        if (characteristics == null || ((Integer) characteristics.get(CameraCharacteristics.LENS_FACING)).intValue() != 0) {
            return 2;
        }
        return 1;
    }

    public static byte[] getDataFromImage(Image image) {
        Rect crop = image.getCropRect();
        int format = image.getFormat();
        int width = crop.width();
        int height = crop.height();
        Plane[] planes = image.getPlanes();
        if (format == 256) {
            // JPEG: copy the compressed bytes unchanged
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.mark();
            buffer.get(data);
            buffer.reset();
            return data;
        }
        int offset = 0;
        int firstChromaOffset = 0;
        int secondChromaOffset = 0;
        byte[] result = new byte[width * height * ImageFormat.getBitsPerPixel(format) / 8];
        byte[] rowData = new byte[planes[0].getRowStride()];
        for (int i = 0; i < planes.length; i++) {
            // chroma planes are subsampled by two in both directions
            int shift;
            if (i == 0) {
                shift = 0;
            } else {
                shift = 1;
            }
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            int shiftedWidth = crop.width() >> shift;
            int shiftedHeight = crop.height() >> shift;
            buffer.position((rowStride * (crop.top >> shift)) + (pixelStride * (crop.left >> shift)));
            for (int row = 0; row < shiftedHeight; row++) {
                int bytesPerPixel = ImageFormat.getBitsPerPixel(format) / 8;
                int length;
                if (pixelStride == bytesPerPixel) {
                    length = shiftedWidth * bytesPerPixel;
                    buffer.get(result, offset, length);
                    offset += length;
                    firstChromaOffset = offset + 1;
                    secondChromaOffset = offset;
                } else {
                    length = bytesPerPixel + (pixelStride * (shiftedWidth - 1));
                    buffer.get(rowData, 0, length);
                    // interleave: plane 1 to odd positions, plane 2 to even positions
                    if (i == 1) {
                        for (int col = 0; col < shiftedWidth; col++) {
                            result[firstChromaOffset] = rowData[col * pixelStride];
                            firstChromaOffset += 2;
                        }
                    }
                    if (i == 2) {
                        for (int col = 0; col < shiftedWidth; col++) {
                            result[secondChromaOffset] = rowData[col * pixelStride];
                            secondChromaOffset += 2;
                        }
                    }
                }
                if (row < shiftedHeight - 1) {
                    buffer.position((rowStride + buffer.position()) - length);
                }
            }
        }
        return result;
    }

    @TargetApi(9)
    public static int getDisplayOrientation(SilentCameraCharacteristics characteristics, int rotation) {
        if (((Integer) characteristics.get(CameraCharacteristics.LENS_FACING)).intValue() == 0) {
            return (360 - ((rotation + ((Integer) characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)).intValue()) % 360)) % 360;
        }
        return (360 + (((Integer) characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)).intValue() - rotation)) % 360;
    }

    @TargetApi(9)
    public static int getDisplayOrientationOld(int rotation, int cameraId) {
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == 1) {
            return (360 - ((rotation + info.orientation) % 360)) % 360;
        }
        return (360 + (info.orientation - rotation)) % 360;
    }

    public static int getExifInterfaceRotation(int degrees, SilentCameraCharacteristics characteristics) {
        switch (getJpegRotation(degrees, characteristics)) {
            case 0:
                return 1;
            case 90:
                return 6;
            case 180:
                return 3;
            case 270:
                return 8;
            default:
                return 0;
        }
    }

    public static Location getExifLocation(byte[] data) {
        Log.i(TAG, "getExifLocation ");
        double[] latLngArray = Exif.getExif(data).getLatLongAsDoubles();
        if (latLngArray == null) {
            return null;
        }
        Location location = new Location("gps");
        location.setLatitude(latLngArray[0]);
        location.setLongitude(latLngArray[1]);
        Log.i(TAG, "getExifLocation latlong != null");
        return location;
    }

    @TargetApi(9)
    public static int getJpegRotation(int degrees, SilentCameraCharacteristics characteristics) {
        if (degrees == -1) {
            degrees = 0;
        }
        if (!isFrontCamera(characteristics)) {
            return (degrees + 90) % 360;
        }
        if (degrees == 0 || degrees == 180) {
            return (degrees + 270) % 360;
        }
        return (degrees + 90) % 360;
    }

    @TargetApi(9)
    public static int getJpegRotationOld(int orientation, int cameraId) {
        if (orientation == -1) {
            return 0;
        }
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing != 1) {
            return (orientation + info.orientation) % 360;
        }
        return (360 + (info.orientation - orientation)) % 360;
    }

    public static boolean hasDepthInfo(byte[] data) {
        byte[] flag = "DepthEn\u0000".getBytes(Charset.forName("UTF-8"));
        if (flag.length > data.length) {
            return false;
        }
        // the marker sits at the very end of the data
        byte[] data_flag = new byte["DepthEn\u0000".length()];
        int i = "DepthEn\u0000".length() - 1;
        int j = data.length - 1;
        for (int k = 0; k < "DepthEn\u0000".length(); k++) {
            data_flag[i - k] = data[j - k];
        }
        return Arrays.equals(data_flag, flag);
    }

    public static boolean isBigApertureZoomSupported(SilentCameraCharacteristics characteristics) {
        if (characteristics == null) {
            return false;
        }
        Byte opticalZoomThreshold = characteristics.get(CameraCharacteristicsEx.HUAWEI_OPTICAL_ZOOM_THRESHOLD);
        Byte bigApertureZoomThreshold = characteristics.get(CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_ZOOM_THRESHOLD);
        if (opticalZoomThreshold == null || opticalZoomThreshold.byteValue() <= (byte) 1 || bigApertureZoomThreshold == null || bigApertureZoomThreshold.byteValue() <= (byte) 1) {
            return false;
        }
        return true;
    }

    public static boolean isBurstPicture(byte[] array) {
        String imageDescription = Exif.getExif(array).getTagStringValue(ExifInterface.TAG_IMAGE_DESCRIPTION);
        Log.i(TAG, "Exif Image Description is " + imageDescription);
        if (imageDescription != null) {
            return imageDescription.contains("burst");
        }
        return false;
    }

    public static boolean isCameraBusy() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int busy = 0;
        try {
            data.writeInterfaceToken("android.hardware.ICameraService");
            reply.readException();
            busy = reply.readInt();
            Log.d(TAG, "Call remote camera busy value : " + busy);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return busy != 0;
    }

    public static boolean isContrastMessage(byte[] data) {
        if (data[0] == 37 && data[1] == 37 && data[2] == 37 && data[3] == 37) {
            return true;
        }
        return false;
    }

    public static boolean isFrontCamera(SilentCameraCharacteristics characteristics) {
        if (((Integer) characteristics.get(CameraCharacteristics.LENS_FACING)).intValue() == 0) {
            return true;
        }
        return false;
    }

    public static boolean isManualFocusSupported(SilentCameraCharacteristics info) {
        if (info == null) {
            return false;
        }
        boolean supported = false;
        try {
            if (((Float) info.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)).floatValue() <= 0.0f) {
                return false;
            }
            if (info.get(CameraCharacteristicsEx.HUAWEI_MANUAL_FOCUS_SUPPORTED).byteValue() == (byte) 1) {
                supported = true;
            }
            return supported;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            return false;
        }
    }

    public static boolean isRefocusPicture(byte[] array) {
        String imageDescription = Exif.getExif(array).getTagStringValue(ExifInterface.TAG_IMAGE_DESCRIPTION);
        Log.i(TAG, "Exif Image Description is " + imageDescription);
        if (imageDescription == null || !imageDescription.contains("All-focus")) {
            return false;
        }
        return true;
    }

    public static boolean isZslON() {
        return true;
    }
}
