/*
 * Converts positions between camera sensor (driver) coordinates, the on-screen preview view (the
 * screen nail), the preview stream and picture pixels. Camera characteristics, preview layout size
 * and preview stream size arrive as event-bus messages, and display rotation comes from the
 * constructor or a direct call. Each of these four inputs sets one bit of a condition mask. Once
 * all four bits are set, setMatrix builds a driver-to-UI matrix from the sensor region, zoom crop,
 * mirroring and orientation, inverts it for the reverse direction and notifies the state
 * listeners. After that, every further input, including a zoom crop change, rebuilds both
 * matrices.
 */
package com.huawei.camera2.utils;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CoordinateCalculator implements Coordinate {
    private static final String TAG = "osgi NCAM_" + CoordinateCalculator.class.getSimpleName();
    /**
     * After the first matrix build, listeners get onInitialized, and after later builds they get
     * onDriverUiMatrixChanged; the same listener may be added more than once.
     */
    private final List<StateChangeListener> stateListeners;
    private SilentCameraCharacteristics mCharacteristics;
    /**
     * Inverse of mMatrix2Ui, used by uiToDriver; Matrix.invert leaves it unchanged when mMatrix2Ui
     * is singular, so it then keeps the previous mapping.
     */
    private Matrix mMatrix2Driver;
    /**
     * Maps sensor-array coordinates to screen-nail pixels; a new Matrix is identity, so this
     * mapping is identity until the first setMatrix.
     */
    private Matrix mMatrix2Ui;
    private int mScreenNailWidth;
    private int mScreenNailHeight;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Zoom crop in sensor coordinates; null means no crop, and setMatrix replaces null with the
     * whole sensor region.
     */
    private Rect mCropRegion;
    private boolean mMirror;
    private int mDisplayRotation;
    /**
     * Sensor orientation minus display rotation in degrees, -1 until first computed.
     */
    private int mDisplayOrientation;
    private boolean mInitialized;
    private Bus bus;
    /**
     * Bit mask of the inputs reported so far; bits are only ever ORed in, never cleared.
     */
    private int mCurrentCondition;
    /**
     * Each condition uses its own hex digit, and together they make NECESSARY_CONDITION: 1 + 16 +
     * 256 + 4096 = 4369 (0x1111), the literal that updateMatrix compares against.
     */
    private final int CONDITION_PREVIEW_LAYOUT;
    private final int CONDITION_DISPLAY_ROTATION;
    private final int CONDITION_CAMERA_CHARACTER;
    private final int CONDITION_PREVIEW_SIZE;
    private final int NECESSARY_CONDITION;

    public CoordinateCalculator(Bus bus, int displayRotation) {
        this.mScreenNailWidth = 0;
        this.mScreenNailHeight = 0;
        this.mPreviewWidth = 0;
        this.mPreviewHeight = 0;
        this.mMirror = false;
        this.mDisplayRotation = 0;
        this.mDisplayOrientation = -1;
        this.mInitialized = false;
        this.stateListeners = new ArrayList<>();
        this.mCurrentCondition = 0;
        this.CONDITION_PREVIEW_LAYOUT = 1;
        this.CONDITION_DISPLAY_ROTATION = 16;
        this.CONDITION_CAMERA_CHARACTER = 256;
        this.CONDITION_PREVIEW_SIZE = 4096;
        this.NECESSARY_CONDITION = 4369;
        this.mMatrix2Driver = new Matrix();
        this.mMatrix2Ui = new Matrix();
        this.bus = bus;
        // Registers before any event can be delivered; destroy is the matching unregister.
        this.bus.register(this);
        initDisplayRotation(displayRotation);
    }

    /**
     * Adding 360 keeps the result non-negative for inputs in 0..359, so sensor 90 with rotation
     * 270 gives (90 - 270 + 360) % 360 = 180.
     */
    private int getDisplayOrientation(int sensorOrientation) {
        return ((sensorOrientation - this.mDisplayRotation) + 360) % 360;
    }

    private void initDisplayRotation(int displayRotation) {
        this.mDisplayRotation = displayRotation;
        updateMatrix(16);
    }

    /**
     * Post-concatenates the steps in sensor space: aspect correction around the crop centre, a
     * shift of the crop centre onto the sensor centre, a scale from crop size up to sensor size, a
     * rotation, then a scale to the screen nail with width and height swapped, so sensor height
     * maps onto screen-nail width.
     */
    private void initMatrix2Ui(Matrix m, boolean mirror, int displayOrientation, int screenNailWidth, int screenNailHeight, int driverWidth, int driverHeight, Rect rect, Rect cropRegion) {
        float driverDesiredRatio = ((float) driverWidth) / ((float) driverHeight);
        float su = 1.0f;
        float sv = 1.0f;
        // With neither region, m stays as the caller left it, which is identity after the reset in
        // setMatrix.
        if (cropRegion == null && rect == null) {
            return;
        }
        Rect uiRect = cropRegion;
        if (uiRect == null) {
            uiRect = rect;
        }
        float sensorInUiRatio = ((float) uiRect.width()) / ((float) uiRect.height());
        // Stretches the axis the preview cuts short, so a 1920x1080 preview (1.78) over a
        // 4000x3000 crop (1.33) gives sv = 1.78 / 1.33 ≈ 1.33 and su = 1.
        if (driverDesiredRatio > sensorInUiRatio) {
            sv = driverDesiredRatio / sensorInUiRatio;
        } else {
            su = sensorInUiRatio / driverDesiredRatio;
        }
        m.postScale(su, sv, (float) uiRect.centerX(), (float) uiRect.centerY());
        // Aligns an off-centre crop with the sensor centre before the zoom scale is applied about
        // that centre.
        int dx = rect.centerX() - uiRect.centerX();
        m.postTranslate((float) dx, (float) (rect.centerY() - uiRect.centerY()));
        // Mirroring flips the vertical axis before the rotation is applied
        m.postScale(((float) rect.width()) / ((float) uiRect.width()), ((float) ((mirror ? -1 : 1) * rect.height())) / ((float) uiRect.height()), (float) rect.centerX(), (float) rect.centerY());
        // The rotation is about the origin, so 90 degrees maps (x, y) to (-y, x) and moves the
        // sensor rectangle into negative x.
        m.postRotate((float) displayOrientation);
        m.postScale(((float) screenNailWidth) / ((float) rect.height()), ((float) screenNailHeight) / ((float) rect.width()));
        // Shifts the rotated image back into view: after 90 degrees x lies in [-screenNailWidth,
        // 0], after 270 degrees y is negative, after 180 degrees both are, and 0 needs no shift.
        if (displayOrientation == 270) {
            m.postTranslate(0.0f, (float) screenNailHeight);
        } else if (displayOrientation == 90) {
            m.postTranslate((float) screenNailWidth, 0.0f);
        } else if (displayOrientation == 180) {
            m.postTranslate((float) screenNailWidth, (float) screenNailHeight);
        }
    }

    /**
     * Divides x by the screen-nail height and y by its width for the current orientation. At 90
     * degrees, with a 1080x1440 nail and a 4000x3000 picture, (540, 720) gives dx = 720*4000/1440
     * = 2000 and dy = 3000 - 540*3000/1080 = 1500, the picture centre. Orientations other than 0,
     * 90 and 180 use the last formula.
     */
    private Point screenToPicture(Point point, int pictureWidth, int pictureHeight) {
        int dx = 0;
        int dy = 0;
        int x = point.x;
        int y = point.y;
        switch (this.mDisplayOrientation) {
            case 0:
                dx = (int) (1.0d * (x * pictureWidth) / this.mScreenNailHeight);
                dy = (int) (1.0d * (y * pictureHeight) / this.mScreenNailWidth);
                break;
            case 90:
                dx = (int) (1.0d * (y * pictureWidth) / this.mScreenNailHeight);
                dy = (int) (pictureHeight - 1.0d * (x * pictureHeight) / this.mScreenNailWidth);
                break;
            case 180:
                dx = pictureWidth - ((int) (1.0d * (x * pictureWidth) / this.mScreenNailHeight));
                dy = pictureHeight - ((int) (1.0d * (y * pictureHeight) / this.mScreenNailWidth));
                break;
            default:
                dx = (int) (pictureWidth - 1.0d * (y * pictureWidth) / this.mScreenNailHeight);
                dy = (int) (1.0d * (x * pictureHeight) / this.mScreenNailWidth);
                break;
        }
        return new Point(dx, dy);
    }

    private void setMatrix() {
        Rect sensorRegion;
        // The reset is needed because initMatrix2Ui only post-concatenates onto the matrix.
        this.mMatrix2Ui.reset();
        // Shares the lock with the writer in onCameraCharacteristicsChanged, so the
        // characteristics reference read here is not replaced midway.
        synchronized (this) {
            if (Util.isUsingSecondarySensorOnly()) {
                int[] sensorSize = this.mCharacteristics.get(CameraCharacteristicsEx.HUAWEI_SENCONDARY_SENSOR_PIXEL_ARRAY_SIZE);
                Log.d(TAG, "Get " + CameraCharacteristicsEx.HUAWEI_SENCONDARY_SENSOR_PIXEL_ARRAY_SIZE.getName() + " : " + Arrays.toString(sensorSize));
                // Reads the vendor array as left, top, right, bottom; a missing array or any
                // length other than 4 falls back to the active array size.
                if (sensorSize == null || sensorSize.length != 4) {
                    sensorRegion = null;
                    Log.w(TAG, "Error translating " + CameraCharacteristicsEx.HUAWEI_SENCONDARY_SENSOR_PIXEL_ARRAY_SIZE.getName() + " : " + Arrays.toString(sensorSize));
                } else {
                    sensorRegion = new Rect(sensorSize[0], sensorSize[1], sensorSize[2], sensorSize[3]);
                }
            } else {
                sensorRegion = null;
            }
            if (sensorRegion == null) {
                sensorRegion = this.mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            }
        }
        assert sensorRegion != null;
        // A crop cleared by a camera change becomes the whole sensor region, which means no zoom.
        if (this.mCropRegion == null) {
            this.mCropRegion = sensorRegion;
        }
        this.mDisplayOrientation = getDisplayOrientation(((Integer) this.mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)).intValue());
        initMatrix2Ui(this.mMatrix2Ui, this.mMirror, this.mDisplayOrientation, this.mScreenNailWidth, this.mScreenNailHeight, this.mPreviewWidth, this.mPreviewHeight, sensorRegion, this.mCropRegion);
        Log.d(TAG, "mMatrix2Ui" + this.mMatrix2Ui.toString());
        this.mMatrix2Ui.invert(this.mMatrix2Driver);
        Iterator it;
        // The first build reports onInitialized and returns, so listeners never get both callbacks
        // for the same build.
        if (!this.mInitialized) {
            this.mInitialized = true;
            it = this.stateListeners.iterator();
            while (it.hasNext()) {
                ((StateChangeListener) it.next()).onInitialized();
            }
            return;
        }
        it = this.stateListeners.iterator();
        while (it.hasNext()) {
            ((StateChangeListener) it.next()).onDriverUiMatrixChanged();
        }
    }

    // The matrix is only built once every required condition bit has been reported
    private void updateMatrix(int condition) {
        // Passing 0 adds no bit. For example, 16 then 256 gives 272, and adding 1 and 4096 reaches
        // 4369 and triggers the build; every later call then rebuilds.
        this.mCurrentCondition |= condition;
        if (this.mCurrentCondition == 4369) {
            setMatrix();
        }
    }

    @Override
    public void addStateListener(StateChangeListener listener) {
        this.stateListeners.add(listener);
        // A listener added after initialization is notified at once instead of waiting for the
        // next change.
        if (this.mInitialized) {
            listener.onInitialized();
        }
    }

    public void destroy() {
        // After this, no bus events reach the calculator, though onDisplayRotationChanged can
        // still be called directly.
        this.bus.unregister(this);
    }

    @Override
    public Rect driverToUi(Rect driver) {
        RectF rectF = new RectF();
        // mapRect stores the bounding box of the mapped corners, so rotation or mirroring still
        // gives a sorted rect.
        this.mMatrix2Ui.mapRect(rectF, new RectF(driver));
        Rect out = new Rect();
        Util.rectFToRect(rectF, out);
        return out;
    }

    public Point getRefocuPoint(MeteringRectangle rectangle, int pictureWidth, int pictureHeight) {
        Point resultPoint = new Point();
        // MeteringRectangle equality includes the weight, so only null or an all-zero rect with
        // weight 0 selects the centre; for a 4000x3000 picture that is (2000, 1500).
        if (rectangle == null || rectangle.equals(new MeteringRectangle(0, 0, 0, 0, 0))) {
            resultPoint.x = pictureWidth / 2;
            resultPoint.y = pictureHeight / 2;
        } else {
            // Turns x, y, width and height into a driver Rect, maps it into screen-nail space and
            // converts the centre of the result to picture pixels.
            Rect rectUpdate = driverToUi(new Rect(rectangle.getX(), rectangle.getY(), rectangle.getX() + rectangle.getWidth(), rectangle.getY() + rectangle.getHeight()));
            resultPoint.x = rectUpdate.centerX();
            resultPoint.y = rectUpdate.centerY();
            resultPoint = screenToPicture(resultPoint, pictureWidth, pictureHeight);
        }
        return resultPoint;
    }

    @Subscribe
    public void onCameraCharacteristicsChanged(CameraEvent.CameraCharacteristicsChanged event) {
        if (event != null) {
            synchronized (this) {
                this.mCharacteristics = event.characteristics;
            }
            // LENS_FACING value 0 is LENS_FACING_FRONT, so front-camera previews are mirrored.
            this.mMirror = ((Integer) this.mCharacteristics.get(CameraCharacteristics.LENS_FACING)).intValue() == 0;
            // The old crop belongs to the previous sensor; clearing it lets setMatrix use the new
            // sensor region.
            this.mCropRegion = null;
            updateMatrix(256);
        }
    }

    @Subscribe
    public void onCropRegionChanged(GlobalChangeEvent.ZoomRatioChanged event) {
        if (event != null) {
            this.mCropRegion = event.cropRegion;
            // Stores the crop but rebuilds only if all four conditions have already been reported.
            updateMatrix(0);
        }
    }

    /**
     * This is not a bus subscriber, so callers must invoke it; once the matrices are built, it
     * rebuilds them on each call.
     */
    public void onDisplayRotationChanged(int orientation) {
        initDisplayRotation(orientation);
    }

    @Subscribe
    public void onPreviewLayoutChanged(GlobalChangeEvent.PreviewLayoutSizeChanged event) {
        if (event != null) {
            this.mScreenNailWidth = event.size.getWidth();
            this.mScreenNailHeight = event.size.getHeight();
            updateMatrix(1);
        }
    }

    @Subscribe
    public void onPreviewSizeChanged(CameraEvent.PreviewSizeChanged event) {
        if (event != null) {
            this.mPreviewWidth = event.size.getWidth();
            this.mPreviewHeight = event.size.getHeight();
            updateMatrix(4096);
        }
    }

    @Override
    public Point pictureToPreview(Point picture) {
        // Needs a characteristics event first, because the orientation is recomputed from the
        // current characteristics.
        this.mDisplayOrientation = getDisplayOrientation(((Integer) this.mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)).intValue());
        // Derives the screen nail's long side from the preview aspect applied to the screen-nail
        // width; mScreenNailHeight is not read. A width of 1080 with a 1920x1080 preview gives
        // tempWidth 1920, so the real size is 1920 by 1080.
        int tempWidth = (int) (1.0f * this.mScreenNailWidth * this.mPreviewWidth / this.mPreviewHeight);
        int realScreenNailWidth = tempWidth > this.mScreenNailWidth ? tempWidth : this.mScreenNailWidth;
        int realScreenNailHeight = tempWidth < this.mScreenNailWidth ? tempWidth : this.mScreenNailWidth;
        int dx = 0;
        int dy = 0;
        int x = picture.x;
        int y = picture.y;
        // At 90 degrees with those sizes, (540, 960) gives dx = 960*1920/1920 = 960 and dy = 1080
        // - 540*1080/1080 = 540.
        switch (this.mDisplayOrientation) {
            case 0:
                dx = (int) (1.0d * (x * this.mPreviewWidth) / realScreenNailWidth);
                dy = (int) (1.0d * (y * this.mPreviewHeight) / realScreenNailHeight);
                break;
            case 90:
                dx = (int) (1.0d * (y * this.mPreviewWidth) / realScreenNailWidth);
                dy = (int) (this.mPreviewHeight - 1.0d * (x * this.mPreviewHeight) / realScreenNailHeight);
                break;
            case 180:
                dx = this.mPreviewWidth - ((int) (1.0d * (x * this.mPreviewWidth) / realScreenNailWidth));
                dy = this.mPreviewHeight - ((int) (1.0d * (y * this.mPreviewHeight) / realScreenNailHeight));
                break;
            default:
                dx = (int) (this.mPreviewWidth - 1.0d * (y * this.mPreviewWidth) / realScreenNailWidth);
                dy = (int) (1.0d * (x * this.mPreviewHeight) / realScreenNailHeight);
                break;
        }
        return new Point(dx, dy);
    }

    /**
     * Scales a point measured against the preview size onto the screen nail, using the same real
     * screen-nail size as pictureToPreview. At 90 degrees with a 1920x1080 preview and real size,
     * (960, 540) gives dx = (1080 - 540)*1080/1080 = 540 and dy = 960*1920/1920 = 960.
     */
    @Override
    public Point pictureToScreen(Point picture) {
        this.mDisplayOrientation = getDisplayOrientation(((Integer) this.mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)).intValue());
        int tempWidth = (int) (1.0f * this.mScreenNailWidth * this.mPreviewWidth / this.mPreviewHeight);
        int realScreenNailWidth = tempWidth > this.mScreenNailWidth ? tempWidth : this.mScreenNailWidth;
        int realScreenNailHeight = tempWidth < this.mScreenNailWidth ? tempWidth : this.mScreenNailWidth;
        int dx = 0;
        int dy = 0;
        int x = picture.x;
        int y = picture.y;
        switch (this.mDisplayOrientation) {
            case 0:
                dx = (int) (1.0d * x * realScreenNailWidth / this.mPreviewWidth);
                dy = (int) (1.0d * y * realScreenNailHeight / this.mPreviewHeight);
                break;
            case 90:
                dx = (int) (1.0d * (this.mPreviewHeight - y) * realScreenNailHeight / this.mPreviewHeight);
                dy = (int) (1.0d * x * realScreenNailWidth / this.mPreviewWidth);
                break;
            case 180:
                dx = (int) (1.0d * (this.mPreviewWidth - x) * realScreenNailWidth / this.mPreviewWidth);
                dy = (int) (1.0d * (this.mPreviewHeight - y) * realScreenNailHeight / this.mPreviewHeight);
                break;
            default:
                dx = (int) (1.0d * y * realScreenNailHeight / this.mPreviewHeight);
                dy = (int) (1.0d * (this.mPreviewWidth - x) * realScreenNailWidth / this.mPreviewWidth);
                break;
        }
        return new Point(dx, dy);
    }

    /**
     * ArrayList.remove drops only the first occurrence, so a listener added twice stays registered
     * once.
     */
    @Override
    public void removeStateListener(StateChangeListener listener) {
        this.stateListeners.remove(listener);
    }

    /**
     * Uses the inverse matrix, and the result is the bounding box in sensor coordinates.
     */
    @Override
    public Rect uiToDriver(Rect ui) {
        RectF rectF = new RectF();
        this.mMatrix2Driver.mapRect(rectF, new RectF(ui));
        Rect out = new Rect();
        Util.rectFToRect(rectF, out);
        return out;
    }
}
