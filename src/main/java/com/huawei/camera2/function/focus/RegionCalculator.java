/*
 * Converts between tap points in the preview layout and camera metering rectangles in driver
 * coordinates. All state is static: setPreviewLayoutSize and setCoordinateCalculator must be
 * called before the calculations, which read the layout size and use the Coordinate instance for
 * the ui-to-driver and driver-to-ui mapping. An all-zero MeteringRectangle stands for no region in
 * both directions.
 */
package com.huawei.camera2.function.focus;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;

import com.huawei.camera2.utils.Coordinate;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

public class RegionCalculator {
    /**
     * Side of the square AF region as a fraction of the larger layout side.
     */
    private static final float AF_REGION_RATIO = 0.125f;
    private static final String TAG = RegionCalculator.class.getSimpleName();
    private static Coordinate sCoordinateCalculator;
    private static int sPreviewLayoutHeight;
    private static int sPreviewLayoutWidth;

    /**
     * Example: a 1080x2340 layout gives (int)(0.125 * 2340) = 292 pixels.
     */
    public static int getAFRegionLength() {
        int to;
        if (sPreviewLayoutWidth > sPreviewLayoutHeight) {
            to = sPreviewLayoutWidth;
        } else {
            to = sPreviewLayoutHeight;
        }
        return (int) (AF_REGION_RATIO * ((float) to));
    }

    public static void setCoordinateCalculator(Coordinate coordinateCalculator) {
        sCoordinateCalculator = coordinateCalculator;
    }

    public static void setPreviewLayoutSize(int previewLayoutWidth, int previewLayoutHeight) {
        sPreviewLayoutWidth = previewLayoutWidth;
        sPreviewLayoutHeight = previewLayoutHeight;
    }

    public static Point calculateTapPoint(MeteringRectangle rect) {
        Point pressPoint = new Point();
        // A null or all-zero rectangle maps to the layout centre; otherwise the centre of the
        // region is taken after converting it to UI coordinates.
        if (rect == null || rect.equals(new MeteringRectangle(0, 0, 0, 0, 0))) {
            pressPoint.x = sPreviewLayoutWidth / 2;
            pressPoint.y = sPreviewLayoutHeight / 2;
            return pressPoint;
        }
        Rect uiRect = sCoordinateCalculator.driverToUi(new Rect(rect.getX(), rect.getY(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight()));
        pressPoint.x = uiRect.centerX();
        pressPoint.y = uiRect.centerY();
        return pressPoint;
    }

    public static MeteringRectangle calculateTapRegion(Point tapPoint, float scale) {
        MeteringRectangle meteringRectangle;
        if (tapPoint == null) {
            meteringRectangle = new MeteringRectangle(0, 0, 0, 0, 0);
        } else {
            // Square side scaled by the caller's factor; left and top are clamped so the square
            // stays inside the layout, e.g. width 1080 and side 292 limit left to 0..788, so a tap
            // at x 1000 gives left 788.
            int regionLength = (int) (((float) getAFRegionLength()) * scale);
            Rect uiRect = new Rect();
            uiRect.left = Util.clamp(tapPoint.x - (regionLength / 2), 0, sPreviewLayoutWidth - regionLength);
            uiRect.top = Util.clamp(tapPoint.y - (regionLength / 2), 0, sPreviewLayoutHeight - regionLength);
            uiRect.right = uiRect.left + regionLength;
            uiRect.bottom = uiRect.top + regionLength;
            Rect driverRect = sCoordinateCalculator.uiToDriver(uiRect);
            // Any negative edge or size after mapping is logged and replaced by the empty region.
            if (driverRect.left < 0 || driverRect.top < 0 || driverRect.right < 0 || driverRect.width() < 0 || driverRect.height() < 0) {
                Log.e(TAG, "calculateTapRegion error, tapPoint " + tapPoint + "ui[" + uiRect.left + "," + uiRect.top + "-" + uiRect.width() + "," + uiRect.height() + "]" + "==>driver[" + driverRect.left + "," + driverRect.top + "-" + driverRect.width() + "," + driverRect.height() + "]" + " layout " + sPreviewLayoutWidth + ", " + sPreviewLayoutHeight + " regionLength " + regionLength);
                meteringRectangle = new MeteringRectangle(0, 0, 0, 0, 0);
            } else {
                meteringRectangle = rectToMeteringRectangles(driverRect);
            }
        }
        return meteringRectangle;
    }

    public static MeteringRectangle rectToMeteringRectangles(Rect rect) {
        // Weight 1000 is MeteringRectangle.METERING_WEIGHT_MAX.
        return new MeteringRectangle(rect.left, rect.top, rect.width(), rect.height(), 1000);
    }
}
