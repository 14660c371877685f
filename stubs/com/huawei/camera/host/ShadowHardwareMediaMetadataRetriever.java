/*
 * Stand-in for the phone's media retriever, the native part of android.media.MediaMetadataRetriever
 * (Robolectric's ShadowMediaMetadataRetriever answers only what a test registered with it).
 * MediaMetadataRetriever's own Java code runs and hands the file over as a descriptor; this retriever
 * reads the MPEG-4 files that the host's recorder (ShadowHardwareMediaRecorder) writes: the frames,
 * JPEGs one after the other in the mdat box, and the time recorded, the duration in the movie header
 * (mvhd) of the moov box. It answers the duration, the video's width and height (its frames' size)
 * and the frame at a time (the frames spread evenly over the duration; a negative time gives the
 * first), scaled to fit the size asked for. A file it cannot read gives no metadata and no frame.
 */
package com.huawei.camera.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the bytes once in _setDataSource into a frame table and a duration, and every later call
 * answers from those fields.
 */
@Implements(value = MediaMetadataRetriever.class)
public class ShadowHardwareMediaMetadataRetriever {
    private byte[] data = new byte[0];
    /** Each frame's offset and length in data. */
    private final List<int[]> frames = new ArrayList<>();
    private long durationMs = -1;
    private final BitmapFactory.Options size = new BitmapFactory.Options();

    /** Reads the file (the descriptor is closed once this returns) and finds its frames and duration. */
    @Implementation
    protected void _setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        FileChannel file = new FileInputStream(fd).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) Math.min(length, file.size() - offset));
        while (bytes.hasRemaining() && file.read(bytes, offset + bytes.position()) > 0) {
        }
        data = bytes.array();
        ByteBuffer boxes = ByteBuffer.wrap(data);
        for (int box = 0, end; box + 8 <= data.length && boxes.getInt(box) >= 8; box = end) {
            end = (int) Math.min(data.length, (long) box + boxes.getInt(box));
            if (type(box).equals("mdat")) {
                for (int frame = box + 8, next; frame < end; frame = next) {
                    next = jpegEnd(frame, end);
                    frames.add(new int[] {frame, next - frame});
                }
            } else if (type(box).equals("moov")) {
                for (int child = box + 8; child + 28 <= end && boxes.getInt(child) >= 8; child += boxes.getInt(child)) {
                    if (type(child).equals("mvhd")) {
                        // Version 0: the time scale (units a second) and the duration follow the two times.
                        durationMs = boxes.getInt(child + 24) * 1000L / boxes.getInt(child + 20);
                    }
                }
            }
        }
        size.inJustDecodeBounds = true;
        if (!frames.isEmpty()) {
            BitmapFactory.decodeByteArray(data, frames.get(0)[0], frames.get(0)[1], size);
        }
    }

    /**
     * Only duration, width and height are answered; every other key, such as the MIME type or
     * rotation, gives null, where a phone's retriever reports them.
     */
    @Implementation
    protected String nativeExtractMetadata(int keyCode) {
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return durationMs < 0 ? null : String.valueOf(durationMs);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return frames.isEmpty() ? null : String.valueOf(size.outWidth);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return frames.isEmpty() ? null : String.valueOf(size.outHeight);
            default:
                return null;
        }
    }

    /** The frame at timeUs, scaled to fit dstWidth x dstHeight when they are given (not -1). */
    @Implementation
    protected Bitmap _getFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        if (frames.isEmpty()) {
            return null;
        }
        int index = timeUs < 0 || durationMs <= 0 ? 0
                : (int) Math.min(frames.size() - 1, timeUs * frames.size() / (durationMs * 1000));
        Bitmap frame = BitmapFactory.decodeByteArray(data, frames.get(index)[0], frames.get(index)[1]);
        if (frame == null || dstWidth <= 0 || dstHeight <= 0) {
            return frame;
        }
        float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                Math.round(frame.getHeight() * scale), true);
    }

    private String type(int box) {
        return new String(data, box + 4, 4, StandardCharsets.US_ASCII);
    }

    /**
     * The end of the JPEG at start: its marker segments by their lengths, a scan's data up to the next
     * marker (in it 0xff is followed by 0 or a restart marker), up to the end-of-image marker.
     */
    private int jpegEnd(int start, int end) {
        int at = start + 2;
        while (at + 4 <= end && data[at] == (byte) 0xff) {
            int marker = data[at + 1] & 0xff;
            if (marker == 0xd9) {
                return at + 2;
            }
            at += 2 + ((data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff);
            while (marker == 0xda && at + 1 < end && (data[at] != (byte) 0xff || data[at + 1] == 0
                    || (data[at + 1] & 0xf8) == 0xd0)) {
                at++;
            }
        }
        return end;
    }
}
