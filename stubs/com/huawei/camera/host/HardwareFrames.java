/*
 * Stand-in for the camera sensor and its image signal processor (no camera hardware exists under
 * Robolectric): the pixels each frame carries. Every frame shows the same scene, a sky over a
 * meadow with a sun, coloured apart for the back and the front camera (while the scene moves,
 * CameraHardware.sceneMoves, the sun glides to and fro), and is handed out as JPEG bytes
 * (Bitmap.compress), YUV_420_888 planes or NV21 bytes, as the stream asks (the YUV ones as the
 * sensor, mounted turned against the screen, reads the scene that the screen shows upright);
 * a still's JPEG carries the EXIF its camera writes.
 */
package com.huawei.camera.host;

import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Draws one synthetic picture in scene() and derives every frame format from it: jpeg() compresses
 * it, falling back to ImageIO when Bitmap.compress yields no JPEG header, and the five-argument
 * jpeg() swaps width and height for a quarter turn before adding EXIF through a temporary file
 * that ExifInterface rewrites. yuv420() and nv21() start from sensorScene(), which turns the
 * picture by the SENSOR_ORIENTATION and LENS_FACING read from CameraHardware.characteristics. The
 * sun's place comes from CameraHardware.sceneMoving and sceneMovingSince, so while the scene moves
 * each call draws afresh and the YUV cache is neither read nor filled. contrastTable() measures
 * the same picture on a grid 16 blocks wide.
 */
final class HardwareFrames {
    private static final int JPEG_QUALITY = 95;
    private static final Map<String, byte[]> YUV_CACHE = new HashMap<>();

    private HardwareFrames() {
    }

    /** The scene as ARGB pixels, one int a pixel, row after row. */
    static int[] scene(String cameraId, int width, int height) {
        boolean front = "1".equals(cameraId);
        int[] pixels = new int[width * height];
        int horizon = height * 3 / 5;
        int sunX = (front ? width / 4 : width * 3 / 4) - (int) (width * sunShift());
        int sunY = height / 4;
        int sunRadius = Math.max(2, Math.min(width, height) / 10);
        long sunRadius2 = (long) sunRadius * sunRadius;
        for (int y = 0; y < height; y++) {
            int rowColor;
            if (y < horizon) {
                int t = y * 255 / Math.max(1, horizon);
                rowColor = front ? rgb(250 - t / 4, 170 + t / 4, 120 + t / 2) : rgb(70 + t / 2, 140 + t / 3, 235);
            } else {
                int t = (y - horizon) * 255 / Math.max(1, height - horizon);
                rowColor = front ? rgb(150 - t / 3, 110 - t / 4, 60) : rgb(60, 170 - t / 3, 60);
            }
            int row = y * width;
            long dy = y - sunY;
            for (int x = 0; x < width; x++) {
                long dx = x - sunX;
                pixels[row + x] = dx * dx + dy * dy <= sunRadius2 ? rgb(255, 230, 90) : rowColor;
            }
        }
        return pixels;
    }

    /**
     * How far the sun has moved to the left of its place, as a fraction of the frame's width: none
     * while the scene stands still; while it moves, in each 8 s the sun stays 2 s, glides a fifth
     * of the width to the left in 2 s, stays there 2 s and glides back in 2 s.
     */
    private static double sunShift() {
        if (!CameraHardware.sceneMoving) {
            return 0;
        }
        long phase = (System.nanoTime() - CameraHardware.sceneMovingSince) / 1000000L % 8000L;
        double glide = phase < 2000 ? 0 : phase < 4000 ? (phase - 2000) / 2000.0 : phase < 6000 ? 1
                : (8000 - phase) / 2000.0;
        return glide / 5;
    }

    /** A JPEG of the scene, compressed by the graphics library as the ISP's encoder would. */
    static byte[] jpeg(String cameraId, int width, int height) {
        return encode(scene(cameraId, width, height), width, height);
    }

    private static byte[] encode(int[] pixels, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        bitmap.recycle();
        byte[] bytes = out.toByteArray();
        if (bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            return bytes;
        }
        // Robolectric's legacy graphics mode has no codec behind Bitmap.compress (it writes a text
        // description), so the host's own JPEG encoder makes the bytes instead.
        return hostJpeg(pixels, width, height);
    }

    /**
     * A JPEG as the sensor, mounted turned against the screen, takes the scene that the screen shows
     * upright, and the camera's encoder turns its pixels by degrees (the request's JPEG_ORIENTATION)
     * so that the picture stands upright: a quarter turn gives a picture of height x width. Without
     * degrees, the scene as jpeg() makes it. Its EXIF holds the picture's width, height and date,
     * and the request's GPS location if it has one.
     */
    static byte[] jpeg(String cameraId, int width, int height, Integer degrees, Location gps) {
        boolean sideways = degrees != null && (degrees % 360 + 360) % 180 != 0;
        return sideways ? exif(jpeg(cameraId, height, width), height, width, gps)
                : exif(jpeg(cameraId, width, height), width, height, gps);
    }

    /** The JPEG with the EXIF a phone's camera writes, by ExifInterface through a file. */
    private static byte[] exif(byte[] jpeg, int width, int height, Location gps) {
        File file = null;
        try {
            file = File.createTempFile("frame", ".jpg");
            Files.write(file.toPath(), jpeg);
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, String.valueOf(width));
            exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, String.valueOf(height));
            exif.setAttribute(ExifInterface.TAG_DATETIME,
                    new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date()));
            if (gps != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, rational(gps.getLatitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, gps.getLatitude() >= 0 ? "N" : "S");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, rational(gps.getLongitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, gps.getLongitude() >= 0 ? "E" : "W");
            }
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("EXIF writing failed", e);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /** Degrees, minutes and seconds as EXIF rationals: 48.8584 gives "48/1,51/1,30240/1000". */
    private static String rational(double coordinate) {
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        return degrees + "/1," + minutes + "/1," + Math.round((value - minutes) * 60000) + "/1000";
    }

    /**
     * The focus contrast table of an all-focus burst, as the ISP sends it after the burst's JPEGs:
     * the marker "%%%%", then big-endian ints: the number of frames, the columns and rows of the
     * block grid, and for each frame the contrast of each block (the sum of the luma steps between
     * neighbouring pixels), row after row. The lens of the stand-in stays where it is, so every
     * frame measures the same scene.
     */
    static byte[] contrastTable(String cameraId, int width, int height, int frames) {
        int columns = 16;
        int rows = Math.max(1, columns * height / Math.max(1, width));
        int block = 8;
        int gridWidth = columns * block;
        int gridHeight = rows * block;
        int[] pixels = scene(cameraId, gridWidth, gridHeight);
        int[] contrasts = new int[columns * rows];
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                int luma = luma(pixels[y * gridWidth + x]);
                int step = (x + 1 < gridWidth ? Math.abs(luma(pixels[y * gridWidth + x + 1]) - luma) : 0)
                        + (y + 1 < gridHeight ? Math.abs(luma(pixels[(y + 1) * gridWidth + x]) - luma) : 0);
                contrasts[(y / block) * columns + x / block] += step;
            }
        }
        java.nio.ByteBuffer table = java.nio.ByteBuffer.allocate(4 + 12 + 4 * frames * contrasts.length);
        table.put(new byte[] {'%', '%', '%', '%'}).putInt(frames).putInt(columns).putInt(rows);
        for (int i = 0; i < frames; i++) {
            for (int contrast : contrasts) {
                table.putInt(contrast);
            }
        }
        return table.array();
    }

    private static int luma(int color) {
        return (77 * ((color >> 16) & 0xff) + 150 * ((color >> 8) & 0xff) + 29 * (color & 0xff)) >> 8;
    }

    private static byte[] hostJpeg(int[] pixels, int width, int height) {
        java.awt.image.BufferedImage image =
                new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "jpeg", out);
        } catch (IOException e) {
            throw new IllegalStateException("JPEG encoding failed", e);
        }
        return out.toByteArray();
    }

    /**
     * The scene as the sensor, mounted at SENSOR_ORIENTATION, reads it into a width x height
     * buffer: the display turns the buffer clockwise by the orientation to show the scene upright
     * (the front camera's buffer mirrored first and turned the other way, as its preview shows a
     * mirror), so the buffer holds the upright scene turned back.
     */
    private static int[] sensorScene(String cameraId, int width, int height) {
        android.hardware.camera2.CameraCharacteristics characteristics = CameraHardware.characteristics(cameraId);
        int orientation = characteristics.get(android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION);
        boolean front = characteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING)
                == android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
        int turn = front ? (360 - orientation) % 360 : orientation;
        int sceneWidth = turn % 180 == 0 ? width : height;
        int[] upright = scene(cameraId, sceneWidth, width * height / sceneWidth);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int bx = front ? width - 1 - x : x;
                int index;
                switch (turn) {
                    case 90:
                        index = bx * sceneWidth + height - 1 - y;
                        break;
                    case 180:
                        index = (height - 1 - y) * sceneWidth + width - 1 - bx;
                        break;
                    case 270:
                        index = (width - 1 - bx) * sceneWidth + y;
                        break;
                    default:
                        index = y * sceneWidth + bx;
                        break;
                }
                pixels[y * width + x] = upright[index];
            }
        }
        return pixels;
    }

    /**
     * The scene as the sensor reads it (sensorScene) in planar YUV 4:2:0 (I420): the Y plane, then
     * U, then V, each chroma plane a quarter of the Y plane. Kept per camera and size while the
     * scene stands still.
     */
    static synchronized byte[] yuv420(String cameraId, int width, int height) {
        String key = cameraId + ":" + width + "x" + height;
        // A moving scene is drawn afresh for each frame.
        byte[] cached = CameraHardware.sceneMoving ? null : YUV_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        int[] pixels = sensorScene(cameraId, width, height);
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int ySize = width * height;
        int cSize = chromaWidth * chromaHeight;
        byte[] yuv = new byte[ySize + 2 * cSize];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                yuv[y * width + x] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int ci = (y / 2) * chromaWidth + x / 2;
                    yuv[ySize + ci] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                    yuv[ySize + cSize + ci] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                }
            }
        }
        if (!CameraHardware.sceneMoving) {
            YUV_CACHE.put(key, yuv);
        }
        return yuv;
    }

    /** The scene as NV21 (Y plane, then interleaved V and U), the old camera API's preview format. */
    static byte[] nv21(String cameraId, int width, int height) {
        byte[] i420 = yuv420(cameraId, width, height);
        int ySize = width * height;
        int cSize = ((width + 1) / 2) * ((height + 1) / 2);
        byte[] nv21 = new byte[ySize + 2 * cSize];
        System.arraycopy(i420, 0, nv21, 0, ySize);
        for (int i = 0; i < cSize; i++) {
            nv21[ySize + 2 * i] = i420[ySize + cSize + i];
            nv21[ySize + 2 * i + 1] = i420[ySize + i];
        }
        return nv21;
    }

    private static int rgb(int r, int g, int b) {
        return 0xff000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
