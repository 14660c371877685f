/*
 * Stand-in for the native object tracker (the library TargetTracking behind the native methods of
 * TargetTrackingExtension; no registry serves it). The tracker of the library is not rebuilt; this
 * plain one follows what the user picked by its look:
 * - nativeProcessFrame gets the luma (Y) plane of each preview frame (width bytes a row) and the
 *   tapped point in the frame. For a new point (or a new frame size) it picks the target: the square
 *   around the point, a fifth of the frame's short side, whose luma it keeps as the template. In each
 *   later frame it looks for the template near the target's last place (as far as half the square
 *   in each direction; the sum of absolute luma differences, on every fourth pixel, then refined
 *   pixel by pixel) and moves the target there. It returns the target's top-left corner and size in
 *   the frame, or an empty rectangle while the best match differs by more than LOST_DIFFERENCE on
 *   average (the target is lost; it is looked for again near its last place).
 * - nativeStop and nativeDestroy forget the target.
 * Robolectric instruments TargetTrackingExtension for this shadow, and there its System.loadLibrary
 * call is a no-op: the library counts as loaded, as on a phone that carries it.
 */
package com.huawei.camera.host;

import android.util.Log;

import com.huawei.camera2.function.targettracking.TargetInfo;
import com.huawei.camera2.function.targettracking.TargetTrackingExtension;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(value = TargetTrackingExtension.class)
public class ShadowHardwareTargetTracking {
    private static final String TAG = "TargetTracking";
    private static final int STEP = 4;
    /** Mean absolute luma difference of the best match above which the target counts as lost. */
    private static final int LOST_DIFFERENCE = 24;

    private int frameWidth;
    private int frameHeight;
    private int pickedX = -1;
    private int pickedY = -1;
    private byte[] template;
    private int side;
    private int targetX;
    private int targetY;

    @Implementation
    protected synchronized void nativeInit() {
        template = null;
        Log.i(TAG, "init");
    }

    @Implementation
    protected synchronized TargetInfo nativeProcessFrame(ByteBuffer yBuffer, int pointX, int pointY, int height,
            int width) {
        if (yBuffer == null || width <= 0 || height <= 0 || yBuffer.limit() < width * height) {
            return new TargetInfo(0, 0, 0, 0);
        }
        byte[] luma = new byte[width * height];
        ByteBuffer plane = yBuffer.duplicate();
        plane.position(0);
        plane.get(luma);
        if (template == null || pointX != pickedX || pointY != pickedY || width != frameWidth
                || height != frameHeight) {
            pick(luma, width, height, pointX, pointY);
            return new TargetInfo(targetX, targetY, side, side);
        }
        int reach = side / 2;
        int bestX = targetX;
        int bestY = targetY;
        long best = difference(luma, targetX, targetY, STEP, Long.MAX_VALUE);
        // Every fourth place around the last one, then the places around the best of them.
        for (int dy = -reach; dy <= reach; dy += STEP) {
            for (int dx = -reach; dx <= reach; dx += STEP) {
                int x = targetX + dx;
                int y = targetY + dy;
                if (inside(x, y)) {
                    long sum = difference(luma, x, y, STEP, best);
                    if (sum < best) {
                        best = sum;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
        }
        int coarseX = bestX;
        int coarseY = bestY;
        for (int y = coarseY - STEP + 1; y < coarseY + STEP; y++) {
            for (int x = coarseX - STEP + 1; x < coarseX + STEP; x++) {
                if (inside(x, y) && (x != coarseX || y != coarseY)) {
                    long sum = difference(luma, x, y, STEP, best);
                    if (sum < best) {
                        best = sum;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
        }
        int samples = ((side + STEP - 1) / STEP) * ((side + STEP - 1) / STEP);
        if (best > (long) LOST_DIFFERENCE * samples) {
            return new TargetInfo(0, 0, 0, 0);
        }
        targetX = bestX;
        targetY = bestY;
        return new TargetInfo(targetX, targetY, side, side);
    }

    @Implementation
    protected synchronized void nativeStop(int height, int width) {
        template = null;
        Log.i(TAG, "stop");
    }

    @Implementation
    protected synchronized void nativeDestroy() {
        template = null;
        Log.i(TAG, "destroy");
    }

    /** Keeps the square around the point (inside the frame, off its first row and column) as the target. */
    private void pick(byte[] luma, int width, int height, int pointX, int pointY) {
        frameWidth = width;
        frameHeight = height;
        pickedX = pointX;
        pickedY = pointY;
        side = Math.max(STEP, Math.min(width, height) / 5);
        targetX = Math.max(1, Math.min(width - side, pointX - side / 2));
        targetY = Math.max(1, Math.min(height - side, pointY - side / 2));
        template = new byte[side * side];
        for (int y = 0; y < side; y++) {
            System.arraycopy(luma, (targetY + y) * width + targetX, template, y * side, side);
        }
        Log.i(TAG, "target picked at " + pointX + "," + pointY + ": " + targetX + "," + targetY + " size " + side);
    }

    private boolean inside(int x, int y) {
        return x >= 1 && y >= 1 && x + side <= frameWidth && y + side <= frameHeight;
    }

    /** The sum of absolute luma differences between the template and the frame's square at (x, y). */
    private long difference(byte[] luma, int x, int y, int step, long limit) {
        long sum = 0;
        for (int ty = 0; ty < side; ty += step) {
            int row = (y + ty) * frameWidth + x;
            int templateRow = ty * side;
            for (int tx = 0; tx < side; tx += step) {
                sum += Math.abs((luma[row + tx] & 0xff) - (template[templateRow + tx] & 0xff));
            }
            if (sum >= limit) {
                return sum;
            }
        }
        return sum;
    }
}
