/*
 * Stand-in for the buffer queue behind android.media.ImageReader (native code in Android; under
 * Robolectric nothing ever fills a reader). Each reader's Surface is known to the camera device
 * stand-in, which queues frames into it with queueFrame(); the reader then reports
 * onImageAvailable and hands the frames out as Images whose planes hold the bytes
 * (a JPEG for JPEG readers, YUV planes for YUV_420_888 readers: a Y plane and U and V planes
 * interleaved in one buffer, as a phone's camera delivers them). Frames of a capture sequence that
 * the camera stopped are dropped: those still waiting and any made after the stop never reach the
 * app's listener. As on a phone, a frame that takes the place of one still waiting brings no call
 * of its own: onImageAvailable runs only while a frame waits in the reader.
 */
package com.huawei.camera.host;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Keeps a queue of frames for each reader, which the camera device code fills through the static
 * queue methods; the reader is found by its Surface in a weak map. It feeds those frames to the
 * Images that ImageReader's own Java code acquires through nativeImageSetup. On a phone the bytes
 * come from the sensor. Here HardwareFrames makes every frame's bytes from the camera id and the
 * reader size, plus the JPEG orientation and location for JPEG readers, and never from the
 * timestamp. So successive frames of a stream hold the same content.
 */
@Implements(value = ImageReader.class, isInAndroidSdk = false)
public class ShadowHardwareImageReader {
    private static final Map<Surface, ImageReader> READERS = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader realReader;

    private final Deque<Frame> queued = new ArrayDeque<>();
    // The capture sequences whose frames the camera stopped.
    private final Set<Object> stoppedSources = Collections.newSetFromMap(new WeakHashMap<>());
    private Surface surface;
    private int acquired;
    private boolean closed;

    /** One buffer as the producer filled it. */
    static final class Frame {
        final int width;
        final int height;
        final long timestamp;
        final ByteBuffer[] planes;
        final int[] rowStrides;
        final int[] pixelStrides;
        // The capture sequence that made the frame.
        Object source;

        Frame(int width, int height, long timestamp, ByteBuffer[] planes, int[] rowStrides, int[] pixelStrides) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            this.planes = planes;
            this.rowStrides = rowStrides;
            this.pixelStrides = pixelStrides;
        }
    }

    /** The reader whose Surface this is, or null for any other Surface. */
    static ImageReader readerOf(Surface target) {
        return READERS.get(target);
    }

    /**
     * What the camera writes into the reader behind target for one frame (a JPEG as turned by the
     * request's JPEG orientation, with its GPS location in the EXIF) of the capture sequence source.
     * Returns false when the target is no reader's Surface.
     */
    static boolean queueFrame(Surface target, String cameraId, long timestamp, Integer jpegOrientation,
            android.location.Location gps, Object source) {
        ImageReader reader = READERS.get(target);
        if (reader == null) {
            return false;
        }
        Frame frame = makeFrame(cameraId, reader.getImageFormat(), reader.getWidth(), reader.getHeight(), timestamp,
                jpegOrientation, gps);
        frame.source = source;
        queue(reader, frame);
        return true;
    }

    /**
     * The camera stopped the capture sequence source: its frames still waiting in the reader behind
     * target are dropped, and later ones are not queued.
     */
    static void stopFrames(Surface target, Object source) {
        ImageReader reader = READERS.get(target);
        if (reader == null) {
            return;
        }
        ShadowHardwareImageReader shadow = Shadow.extract(reader);
        synchronized (shadow) {
            shadow.stoppedSources.add(source);
            for (Iterator<Frame> frames = shadow.queued.iterator(); frames.hasNext(); ) {
                Frame frame = frames.next();
                if (frame.source == source) {
                    frames.remove();
                }
            }
        }
    }

    /**
     * Other bytes the camera sends through the JPEG (BLOB) stream behind target, such as the focus
     * contrast table of an all-focus burst. Returns false when the target is no reader's Surface.
     */
    static boolean queueBlob(Surface target, byte[] data, long timestamp) {
        ImageReader reader = READERS.get(target);
        if (reader == null) {
            return false;
        }
        queue(reader, new Frame(reader.getWidth(), reader.getHeight(), timestamp,
                new ByteBuffer[] {ByteBuffer.wrap(data)}, new int[] {0}, new int[] {0}));
        return true;
    }

    private static void queue(ImageReader reader, Frame frame) {
        ShadowHardwareImageReader shadow = Shadow.extract(reader);
        synchronized (shadow) {
            if (shadow.closed || (frame.source != null && shadow.stoppedSources.contains(frame.source))) {
                return;
            }
            // The queue holds as many buffers as the reader allows; a consumer that falls behind
            // loses the oldest frames, as with a real camera stream.
            while (shadow.queued.size() >= reader.getMaxImages()) {
                shadow.queued.pollFirst();
            }
            shadow.queued.addLast(frame);
        }
        announce(reader, shadow);
    }

    /**
     * Tells the reader's listener of the frame on its executor, as the reader's native side does
     * (ImageReader.postEventFromNative), unless no frame waits when the listener runs: a newer frame
     * took the place of an older one, whose call it already had, or the camera dropped it.
     */
    private static void announce(ImageReader reader, ShadowHardwareImageReader shadow) {
        Executor executor;
        ImageReader.OnImageAvailableListener listener;
        synchronized (ReflectionHelpers.getField(reader, "mListenerLock")) {
            executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
            listener = ReflectionHelpers.getField(reader, "mListener");
        }
        boolean valid;
        synchronized (ReflectionHelpers.getField(reader, "mCloseLock")) {
            valid = ReflectionHelpers.getField(reader, "mIsReaderValid");
        }
        if (executor != null && listener != null && valid) {
            executor.execute(() -> {
                boolean waiting;
                synchronized (shadow) {
                    waiting = !shadow.queued.isEmpty();
                }
                if (waiting) {
                    listener.onImageAvailable(reader);
                }
            });
        }
    }

    /**
     * A post-processing camera's quick thumbnail of one frame into the JPEG reader behind target:
     * a 16-byte header whose first two little-endian ints are the width and height, the pixels
     * (R, G, B, A), then the frame number (little-endian int).
     */
    static void queueQuickThumbnail(Surface target, String cameraId, long timestamp, long frameNumber) {
        ImageReader reader = READERS.get(target);
        int width = reader.getWidth();
        int height = reader.getHeight();
        int[] pixels = HardwareFrames.scene(cameraId, width, height);
        ByteBuffer data = ByteBuffer.allocate(16 + 4 * pixels.length + 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        data.putInt(width).putInt(height).putLong(0L);
        for (int pixel : pixels) {
            data.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel).put((byte) (pixel >>> 24));
        }
        data.putInt((int) frameNumber);
        queueBlob(target, data.array(), timestamp);
    }

    private static Frame makeFrame(String cameraId, int format, int width, int height, long timestamp,
            Integer jpegOrientation, android.location.Location gps) {
        switch (format) {
            case ImageFormat.JPEG: {
                byte[] jpeg = HardwareFrames.jpeg(cameraId, width, height, jpegOrientation, gps);
                return new Frame(width, height, timestamp, new ByteBuffer[] {ByteBuffer.wrap(jpeg)},
                        new int[] {0}, new int[] {0});
            }
            case ImageFormat.YUV_420_888: {
                // As a phone's camera fills it: the Y plane, then one buffer of interleaved V and U
                // (NV21); the U and V planes are views of it two bytes a sample apart.
                byte[] yuv = HardwareFrames.nv21(cameraId, width, height);
                int chromaWidth = (width + 1) / 2;
                int ySize = width * height;
                int cSize = chromaWidth * ((height + 1) / 2);
                return new Frame(width, height, timestamp, new ByteBuffer[] {
                    ByteBuffer.wrap(yuv, 0, ySize).slice(),
                    ByteBuffer.wrap(yuv, ySize + 1, 2 * cSize - 1).slice(),
                    ByteBuffer.wrap(yuv, ySize, 2 * cSize - 1).slice()},
                        new int[] {width, 2 * chromaWidth, 2 * chromaWidth}, new int[] {1, 2, 2});
            }
            case ImageFormat.PRIVATE:
                return new Frame(width, height, timestamp, new ByteBuffer[0], new int[0], new int[0]);
            // Formats other than JPEG, YUV_420_888 and PRIVATE get one plane of zero bytes. Its
            // bytes per pixel are the format's bits divided by 8, rounded down and raised to at
            // least 1. RAW10 (10 bits) gives 1 byte a pixel, so width*height bytes with a row
            // stride of width. A phone's RAW10 plane instead packs four pixels into five bytes and
            // holds sensor data.
            default: {
                int bytesPerPixel = Math.max(1, ImageFormat.getBitsPerPixel(format) / 8);
                return new Frame(width, height, timestamp,
                        new ByteBuffer[] {ByteBuffer.wrap(new byte[width * height * bytesPerPixel])},
                        new int[] {width * bytesPerPixel}, new int[] {bytesPerPixel});
            }
        }
    }

    @Implementation
    protected Surface nativeGetSurface() {
        if (surface == null) {
            surface = new Surface();
            READERS.put(surface, realReader);
        }
        return surface;
    }

    @Implementation
    protected synchronized int nativeImageSetup(Image image) {
        if (acquired >= realReader.getMaxImages()) {
            return 2; // ACQUIRE_MAX_IMAGES
        }
        Frame frame = queued.pollFirst();
        if (frame == null) {
            return 1; // ACQUIRE_NO_BUFS
        }
        acquired++;
        ShadowHardwareSurfaceImage shadowImage = Shadow.extract(image);
        shadowImage.frame = frame;
        ReflectionHelpers.setField(image, "mTimestamp", frame.timestamp);
        return 0; // ACQUIRE_SUCCESS
    }

    @Implementation
    protected synchronized void nativeReleaseImage(Image image) {
        if (acquired > 0) {
            acquired--;
        }
    }

    @Implementation
    protected synchronized void nativeClose() {
        closed = true;
        queued.clear();
        if (surface != null) {
            READERS.remove(surface);
        }
    }

    /** The Images the reader hands out: their size and planes come from the frame they hold. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowHardwareSurfaceImage {
        @RealObject
        private Object realImage;

        private Frame frame;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
            try {
                Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
                Constructor<?> constructor = planeClass.getDeclaredConstructor(realImage.getClass(),
                        int.class, int.class, ByteBuffer.class);
                constructor.setAccessible(true);
                int count = Math.min(numPlanes, frame.planes.length);
                Object planes = Array.newInstance(planeClass, count);
                for (int i = 0; i < count; i++) {
                    Array.set(planes, i, constructor.newInstance(realImage, frame.rowStrides[i],
                            frame.pixelStrides[i], frame.planes[i].duplicate()));
                }
                return planes;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected int nativeGetWidth() {
            return frame.width;
        }

        @Implementation
        protected int nativeGetHeight() {
            return frame.height;
        }

        @Implementation
        protected int nativeGetFormat(int readerFormat) {
            return readerFormat;
        }

        @Implementation
        protected int nativeGetFenceFd() {
            return -1;
        }
    }
}
