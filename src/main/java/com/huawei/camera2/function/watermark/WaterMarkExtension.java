/*
 * Draws the user's chosen watermark onto each captured JPEG and manages the watermark overlay
 * shown on the camera preview, which is driven by a WatermarkDelegate. At pre-capture time the
 * handler snapshots the delegate's current watermarks, frame size and orientation into a
 * WaterMarkAsynProcessor and adds it to a FIFO queue. When the JPEG callback fires, it polls the
 * oldest processor, which decodes, rotates, stamps, re-encodes and re-tags the photo. Lifecycle
 * order is init (inflate views, fetch services), then attach (register listeners and handlers,
 * then start initWaterMark now or after the GPS dialog closes), then detach (pause the delegate
 * and unregister), then destroy. The shared counter mProcessorNum, the queue, and the reusable
 * decode bitmap mRealPictureBitmap tie capture, processing and detach together.
 */
package com.huawei.camera2.function.watermark;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.FullScreenView.MainUiAears;
import com.huawei.camera2.api.platform.service.JpegProcessService;
import com.huawei.camera2.api.platform.service.JpegProcessService.JpegProcessCallback;
import com.huawei.camera2.api.platform.service.LocationService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService.MenuConfigurationListener;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.platform.service.UserActionService.UserAction;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Mode.CaptureFlow.PreCaptureHandler;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.GlobalChangeEvent.OrientationChanged;
import com.huawei.camera2.event.GlobalChangeEvent.PreviewLayoutSizeChanged;
import com.huawei.camera2.function.watermark.wm.CameraWMCategoryListView;
import com.huawei.camera2.function.watermark.wm.CameraWMDotListView;
import com.huawei.camera2.function.watermark.wm.CameraWMLocalLibBaseView;
import com.huawei.camera2.function.watermark.wm.CameraWMLocalLibPager;
import com.huawei.camera2.function.watermark.wm.CameraWMShowWMLocalLibButton;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.ui.element.DialogRotate;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.BitmapUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.WaterMarkUtil;
import com.huawei.camera2.utils.exif.Exif;
import com.huawei.camera2.utils.exif.ExifInterface;
import com.huawei.watermark.WatermarkDelegate;
import com.huawei.watermark.WatermarkDelegate.CurrentWMAvailableCallBack;
import com.huawei.watermark.WatermarkDelegate.DialogCallback;
import com.huawei.watermark.WatermarkDelegate.WaterMarkHolder;
import com.huawei.watermark.WatermarkDelegate.WatermarkLocalLibPageShowStatusCallBack;
import com.huawei.watermark.ui.WMComponent;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.osgi.framework.BundleContext;

/**
 * Camera function plugin that owns the watermark overlay view, the full-screen local library page,
 * and the per-photo watermark pipeline; every listener it registers is built once in the
 * constructor and added or removed in attach and detach.
 */
public class WaterMarkExtension extends FunctionBase {
    /**
     * Message code handled by the main-looper handler, which calls initWaterMark; it is sent from
     * attach and from the GPS-dialog-disappear callback.
     */
    protected static final int HANDLER_MESSAGE_INITIALIZE_WATERMARK = 1;
    /**
     * Upper bound on processors created but not yet finished: sleepWhenTooMuchProcessor rejects a
     * capture only when mProcessorNum is above this, so with 11 outstanding the next capture
     * sleeps 25 ms and is cancelled.
     */
    private static final int MAX_PROCESS_NUM = 10;
    private static final String TAG = WaterMarkExtension.class.getSimpleName();
    private UserActionService.Callback connectNetActionCallback;
    private DialogCallback dialogCallback;
    /**
     * Copy of the ACTION_DOWN event, used to measure drag distance on later ACTION_MOVE events; it
     * is recycled and cleared on ACTION_UP.
     */
    private MotionEvent downEvent;
    private MenuConfigurationListener gpsChangeListener;
    private Handler handler;
    /**
     * Set when resumeWatermarkDelegate has run and cleared by pauseWatermarkDelegate; detach
     * pauses the delegate only when this is true.
     */
    private boolean hasResumeWatermark;
    private boolean isSecureCamera;
    private boolean isWatermarkMoving = false;
    private JpegProcessCallback jpegProcessCallback;
    private JpegProcessService jpegProcessService;
    private LayoutInflater layoutInflater;
    private FullScreenView localLibBasePage;
    private LocationService locationService;
    /**
     * Capture gate checked by the pre-capture handler; getTakePhotoLockIfNeed clears it when the
     * delegate cannot build a watermark picture, and releaseTakePhotoLock sets it again.
     */
    private boolean mCurrentWMAvailable = true;
    private CurrentWMAvailableCallBack mCurrentWMAvailableCallBack;
    private DialogRotate mDialogRotate;
    /**
     * Preview frame size, 1080 by 1440 until a PreviewLayoutSizeChanged event arrives; it feeds
     * the watermark layout and each new processor's scale ratio.
     */
    private int mFrameHeight;
    private int mFrameWidth = 1080;
    /**
     * True between detach and the next attach; initWaterMark, the local library page callback and
     * onProcess cleanup all check it.
     */
    private boolean mIsPaused;
    /**
     * True while onProcess runs, so detach leaves mRealPictureBitmap alone and onProcess recycles
     * it afterwards instead.
     */
    private boolean mIsProcess;
    private boolean mIsWatermarkDelegateResumed;
    /**
     * Incremented in each processor's constructor and decremented at the end of its onProcess, so
     * it counts queued plus running processors.
     */
    private int mProcessorNum;
    /**
     * Decode target kept across shots and reused when BitmapUtil.canReuse accepts the next JPEG's
     * bounds.
     */
    private Bitmap mRealPictureBitmap;
    private WatermarkLocalLibPageShowStatusCallBack mWatermarkLocalLibPageShowStatusCallBack;
    /**
     * Last valid device orientation from OrientationChanged events; each processor copies it at
     * capture time.
     */
    private int orientation;
    private UserActionService.Callback processEffectBarActionCallback;
    private UserActionService.Callback userActionCallback;
    private UserActionService userActionService;
    /**
     * FIFO of per-capture processors: the pre-capture handler adds and the JPEG callback polls, so
     * each JPEG is matched to its capture only if JPEGs arrive in capture order.
     */
    private Queue<WaterMarkAsynProcessor> waterMarkAsynQueue;
    private OnTouchListener waterMarkTouchListener;
    private WatermarkDelegate watermarkDelegate;
    private WMComponent wmComponent;
    private RelativeLayout wmLocalLibBaseView;
    private PreCaptureHandler wmPreCaptureHandler;

    /**
     * Capture-time snapshot of one WaterMarkHolder's position and bitmap, so moving the watermark
     * after the shutter does not change a photo still in the queue.
     */
    public static class WaterMarkConfig {
        private WaterMarkHolder mHolder;
        private Bitmap mWaterMarkBitmap;
        /**
         * Negative means no position was captured; the getters then ask the holder for its current
         * value.
         */
        private float mX = -1.0f;
        private float mY = -1.0f;

        public WaterMarkConfig(WaterMarkHolder holder) {
            this.mHolder = holder;
            this.mX = this.mHolder.getX();
            this.mY = this.mHolder.getY();
            this.mWaterMarkBitmap = this.mHolder.getWaterMarkBitmap();
        }

        /**
         * Releases the holder and drops the bitmap reference; onProcess calls it only after all
         * drawing is done, since getWaterMarkName and the fallback getters read the holder.
         */
        private void release() {
            if (this.mHolder != null) {
                this.mHolder.release();
                this.mHolder = null;
            }
            this.mWaterMarkBitmap = null;
        }

        /**
         * Prefers the snapshot bitmap and falls back to the holder's current bitmap only when the
         * snapshot was null.
         */
        public Bitmap getWaterMarkBitmap() {
            if (this.mWaterMarkBitmap == null) {
                return this.mHolder.getWaterMarkBitmap();
            }
            return this.mWaterMarkBitmap;
        }

        public String getWaterMarkName() {
            return this.mHolder.getWaterMarkName();
        }

        /**
         * For example, mX of -1 (no snapshot) returns holder.getX(), while mX of 120 returns 120
         * even if the holder has moved since.
         */
        public float getX() {
            if (this.mX < 0.0f) {
                return this.mHolder.getX();
            }
            return this.mX;
        }

        public float getY() {
            if (this.mY < 0.0f) {
                return this.mHolder.getY();
            }
            return this.mY;
        }
    }

    /**
     * One instance per capture: it holds the frame size, orientation and watermark configs in
     * force when the shutter was pressed and applies them to the matching JPEG in onProcess.
     */
    private class WaterMarkAsynProcessor {
        private int mFrameHeight;
        private int mFrameWidth;
        private int mOrientation;
        private ArrayList<WaterMarkConfig> waterMarkConfigList;

        /**
         * Runs inside the pre-capture handler, so the count rises as soon as a capture is queued,
         * not when processing starts.
         */
        private WaterMarkAsynProcessor(int frameWidth, int frameHeight, ArrayList<WaterMarkConfig> configList, int orientation) {
            WaterMarkExtension.this.mProcessorNum = WaterMarkExtension.this.mProcessorNum + 1;
            Log.d(WaterMarkExtension.TAG, "current process num in new WaterMarkAsynProcessor = " + WaterMarkExtension.this.mProcessorNum);
            this.waterMarkConfigList = configList;
            this.mOrientation = orientation;
            this.mFrameWidth = frameWidth;
            this.mFrameHeight = frameHeight;
        }

        /**
         * Decodes the JPEG in two passes: a bounds-only pass reads the dimensions so the retained
         * bitmap can be recycled when it cannot be reused, then a full decode uses options built
         * from that retained bitmap. With EXIF orientation 0 it returns mRealPictureBitmap itself;
         * otherwise it returns a new rotated copy, so a 4000x3000 image tagged 90 becomes a
         * 3000x4000 bitmap.
         */
        private Bitmap convertJepgToBitmap(byte[] data) {
            Options options = BitmapUtil.newOptions();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (!BitmapUtil.canReuse(WaterMarkExtension.this.mRealPictureBitmap, options)) {
                Log.v(WaterMarkExtension.TAG, "cannot reuse mRealPictureBitmap");
                BitmapUtil.recycleBitmap(WaterMarkExtension.this.mRealPictureBitmap);
                WaterMarkExtension.this.mRealPictureBitmap = null;
            }
            WaterMarkExtension.this.mRealPictureBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, BitmapUtil.newOptions(WaterMarkExtension.this.mRealPictureBitmap));
            int orientation = Exif.getOrientation(data);
            if (orientation == 0) {
                return WaterMarkExtension.this.mRealPictureBitmap;
            }
            // Rotates the pixels by the EXIF angle so the watermark is drawn on an upright image;
            // writeExif then resets the orientation tag to match.
            Matrix matrix = new Matrix();
            matrix.reset();
            matrix.postRotate((float) orientation);
            Log.d(WaterMarkExtension.TAG, "create bitmap size : " + WaterMarkExtension.this.mRealPictureBitmap.getWidth() + ", " + WaterMarkExtension.this.mRealPictureBitmap.getHeight());
            return Bitmap.createBitmap(WaterMarkExtension.this.mRealPictureBitmap, 0, 0, WaterMarkExtension.this.mRealPictureBitmap.getWidth(), WaterMarkExtension.this.mRealPictureBitmap.getHeight(), matrix, true);
        }

        /**
         * Reads EXIF from the original bytes before they are re-encoded and drops the embedded
         * thumbnail; on any failure it logs and still returns the interface so stamping continues.
         */
        private ExifInterface readExif(byte[] data) {
            ExifInterface exif = new ExifInterface();
            try {
                exif.readExif(data);
                exif.removeCompressedThumbnail();
            } catch (Exception e) {
                Log.e(WaterMarkExtension.TAG, "readExif got a exception", e);
            }
            return exif;
        }

        /**
         * Maps a watermark's top-left corner from preview coordinates into the frame as seen at
         * the device orientation; the call site passes mOrientation as degrees. Values of -1 or a
         * multiple of 360 pass through unchanged, and orientations other than 90, 180 and 270 also
         * leave the point unchanged. Example at 270: frameWidth 1080, x 100, y 50, bitmapHeight
         * 200 gives newX 50 and newY 1080 - 100 - 200 = 780.
         */
        private PointF translateCoordinate(int degrees, float x, float y, int bitmapWidth, int bitmapHeight) {
            if (degrees == -1 || degrees % 360 == 0) {
                return new PointF(x, y);
            }
            float newX = x;
            float newY = y;
            if (this.mOrientation == 270) {
                newX = y;
                newY = ((float) this.mFrameWidth) - x;
                newY -= (float) bitmapHeight;
            } else if (this.mOrientation == 90) {
                newX = ((float) this.mFrameHeight) - y;
                newX -= (float) bitmapWidth;
                newY = x;
            } else if (this.mOrientation == 180) {
                newX = ((float) this.mFrameWidth) - x;
                newX -= (float) bitmapWidth;
                newY = ((float) this.mFrameHeight) - y;
                newY -= (float) bitmapHeight;
            }
            return new PointF(newX, newY);
        }

        /**
         * Re-encodes the stamped bitmap as JPEG at quality 90, then writes the saved EXIF into it;
         * any EXIF failure is rethrown as IllegalStateException, which onProcess catches so that
         * it returns the original bytes.
         */
        private byte[] writeExif(ExifInterface exif, Bitmap output) {
            long start = System.currentTimeMillis();
            ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
            output.compress(CompressFormat.JPEG, 90, jpegOut);
            byte[] jpegData = jpegOut.toByteArray();
            FileUtil.closeSilently(jpegOut);
            Log.v("", "compress jpeg cost:" + (System.currentTimeMillis() - start));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Orientation 1 because convertJepgToBitmap has already rotated the pixels;
                // keeping the old tag would rotate the photo a second time in viewers.
                exif.setTagValue(ExifInterface.TAG_ORIENTATION, Short.valueOf((short) 1));
                exif.writeExif(jpegData, out);
            } catch (Exception e) {
                Log.e(WaterMarkExtension.TAG, "writeExif got a exception", e);
                throw new IllegalStateException("writeExif got a exception", e);
            }
            byte[] ret = out.toByteArray();
            FileUtil.closeSilently(out);
            return ret;
        }

        /**
         * Stamps every configured watermark onto the JPEG and returns the new bytes; on any
         * failure it logs and returns the input unchanged, because data is reassigned only after
         * writeExif succeeds. Cleanup and the counter decrement run on both paths.
         */
        public byte[] onProcess(byte[] data) {
            Log.d(WaterMarkExtension.TAG, "WaterMarkAsynProcessor onProcess");
            WaterMarkExtension.this.mIsProcess = true;
            Bitmap bitmap = null;
            Bitmap scaleBmp = null;
            Bitmap jepgBmp = null;
            try {
                // A processor queued with no configs still consumes its JPEG here and returns it
                // untouched, which keeps the queue aligned with the JPEG stream.
                if (this.waterMarkConfigList == null || this.waterMarkConfigList.isEmpty() || data == null) {
                    throw new Exception("waterMarkConfig is null or data is null");
                }
                ExifInterface exif = readExif(data);
                jepgBmp = convertJepgToBitmap(data);
                if (jepgBmp == null) {
                    throw new Exception("jepgBmp is null ");
                }
                Canvas canvas = new Canvas(jepgBmp);
                // Scales preview pixels to photo pixels using the photo's short side over the
                // preview frame width: a 3000x4000 photo with mFrameWidth 1080 gives a ratio of
                // about 2.78, so a 200-pixel-wide watermark is drawn about 555 pixels wide.
                float ratio = 1.0f * (jepgBmp.getWidth() > jepgBmp.getHeight() ? jepgBmp.getHeight() : jepgBmp.getWidth()) / this.mFrameWidth;
                // Watermarks are drawn in holder order, so later ones paint over earlier ones
                // where they overlap.
                for (WaterMarkConfig config : this.waterMarkConfigList) {
                    bitmap = config.getWaterMarkBitmap();
                    if (bitmap == null) {
                        throw new Exception("originWMBmp is null ");
                    }
                    PointF point = translateCoordinate(this.mOrientation, config.getX(), config.getY(), bitmap.getWidth(), bitmap.getHeight());
                    float x = point.x;
                    float y = point.y;
                    scaleBmp = Bitmap.createScaledBitmap(bitmap, (int) (((float) bitmap.getWidth()) * ratio), (int) (((float) bitmap.getHeight()) * ratio), true);
                    if (scaleBmp == null) {
                        throw new Exception("scaledBitmap is null ");
                    }
                    x *= ratio;
                    y *= ratio;
                    // Clamps the scaled watermark inside the photo: a negative offset becomes 0,
                    // and one that would overflow is pulled back, e.g. photo width 3000, scaled
                    // width 555, x 2600 becomes 2445.
                    if (x < 0.0f) {
                        x = 0.0f;
                    }
                    if (y < 0.0f) {
                        y = 0.0f;
                    }
                    if (((float) scaleBmp.getWidth()) + x > ((float) jepgBmp.getWidth())) {
                        x = (float) (jepgBmp.getWidth() - scaleBmp.getWidth());
                    }
                    if (((float) scaleBmp.getHeight()) + y > ((float) jepgBmp.getHeight())) {
                        y = (float) (jepgBmp.getHeight() - scaleBmp.getHeight());
                    }
                    canvas.drawBitmap(scaleBmp, x, y, null);
                }
                data = writeExif(exif, jepgBmp);
            } catch (Exception e) {
                Log.e(WaterMarkExtension.TAG, "watermark process got an exception", e);
            }
            // The locals hold only the bitmaps from the last loop iteration, which are the ones
            // recycled here.
            BitmapUtil.recycleBitmap(scaleBmp);
            BitmapUtil.recycleBitmap(bitmap);
            // The shared decode bitmap is kept for the next shot; only a rotated copy made by
            // convertJepgToBitmap is recycled.
            if (WaterMarkExtension.this.mRealPictureBitmap != jepgBmp) {
                BitmapUtil.recycleBitmap(jepgBmp);
            }
            WaterMarkExtension.this.mIsProcess = false;
            // If detach ran while this photo was processing, it skipped the shared bitmap because
            // mIsProcess was set, so it is freed here instead.
            if (WaterMarkExtension.this.mIsPaused && WaterMarkExtension.this.mRealPictureBitmap != null) {
                BitmapUtil.recycleBitmap(WaterMarkExtension.this.mRealPictureBitmap);
                WaterMarkExtension.this.mRealPictureBitmap = null;
            }
            // Configs are single-use; releasing them frees each holder once its watermark is on
            // the photo.
            if (!(this.waterMarkConfigList == null || this.waterMarkConfigList.isEmpty())) {
                for (WaterMarkConfig config2 : this.waterMarkConfigList) {
                    if (config2 != null) {
                        config2.release();
                    }
                }
            }
            // Pairs with the increment in the constructor, so detach can see when no processor is
            // outstanding.
            WaterMarkExtension.this.mProcessorNum = WaterMarkExtension.this.mProcessorNum - 1;
            Log.d(WaterMarkExtension.TAG, "current process num in WaterMarkAsynProcessor on process = " + WaterMarkExtension.this.mProcessorNum);
            return data;
        }
    }

    /**
     * Builds every callback and the delegate up front; services are not fetched until init, so
     * nothing here touches platform services.
     */
    public WaterMarkExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
        this.mFrameHeight = 1440;
        // Bound to the main looper so initWaterMark always runs on the UI thread, whichever thread
        // sends the message.
        this.handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WaterMarkExtension.HANDLER_MESSAGE_INITIALIZE_WATERMARK:
                        WaterMarkExtension.this.initWaterMark();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        this.orientation = 0;
        // Forwards preview touches to the watermark view so the user can drag or tap the
        // watermark, and reports a drag to the user action service when the finger lifts.
        this.waterMarkTouchListener = new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (WaterMarkExtension.this.watermarkDelegate == null || view == null) {
                    return false;
                }
                WMComponent wmComponent = WaterMarkExtension.this.watermarkDelegate.getWatermarkBaseView();
                if (wmComponent == null) {
                    return false;
                }
                // 0 is View.VISIBLE; touches pass through to other preview listeners while the
                // watermark is hidden.
                if (wmComponent.getVisibility() != 0) {
                    return false;
                }
                // While the delegate is ignoring user operations the touch is consumed, so it
                // neither reaches the watermark nor falls through to the preview.
                if (WaterMarkExtension.this.watermarkDelegate.getIgnoreUserOperateEventStatus()) {
                    return true;
                }
                int[] viewLocationOnScreen = new int[2];
                view.getLocationOnScreen(viewLocationOnScreen);
                int viewLocationOnScreenX = viewLocationOnScreen[0];
                int viewLocationOnScreenY = viewLocationOnScreen[1];
                int[] wmLocationOnScreen = WaterMarkExtension.this.watermarkDelegate.getWMLocation();
                // Without a watermark location the offset cannot be computed, so the event is
                // consumed without being forwarded.
                if (CollectionUtil.isEmptyCollection(wmLocationOnScreen)) {
                    return true;
                }
                int wmLocationOnScreenX = wmLocationOnScreen[0];
                int wmLocationOnScreenY = wmLocationOnScreen[1];
                // Shift the event from the preview's coordinates into the watermark view's coordinates.
                int realWidth = viewLocationOnScreenX - wmLocationOnScreenX;
                int realHeight = viewLocationOnScreenY - wmLocationOnScreenY;
                // Forwards a copy so the original event keeps preview coordinates for processEvent
                // and drag tracking. Example: preview at screen y 200, watermark at y 300, touch
                // at preview y 350 gives 350 + (200 - 300) = 250 inside the watermark.
                MotionEvent newEventTemp = MotionEvent.obtain(event);
                newEventTemp.setLocation(newEventTemp.getX() + ((float) realWidth), newEventTemp.getY() + ((float) realHeight));
                WaterMarkExtension.this.watermarkDelegate.superDispatchTouchEvent(newEventTemp);
                newEventTemp.recycle();
                // Handled before processEvent so the drag report and reset happen even when the
                // delegate declines the up event.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (WaterMarkExtension.this.isWatermarkMoving && WaterMarkExtension.this.userActionService != null) {
                        ((UserActionService.Callback) WaterMarkExtension.this.userActionService).onAction(UserAction.ACTION_WATERMARK_MOVED, null);
                    }
                    WaterMarkExtension.this.isWatermarkMoving = false;
                    if (WaterMarkExtension.this.downEvent != null) {
                        WaterMarkExtension.this.downEvent.recycle();
                        WaterMarkExtension.this.downEvent = null;
                    }
                }
                // Returning false when the delegate does not claim the event leaves it for other
                // preview touch listeners.
                if (!WaterMarkExtension.this.watermarkDelegate.processEvent(event)) {
                    return false;
                }
                // 0 is ACTION_DOWN; the copy is the origin for the drag threshold below.
                if (event.getActionMasked() == 0) {
                    WaterMarkExtension.this.downEvent = MotionEvent.obtain(event);
                }
                // A move more than 10 pixels from the down point marks the gesture as a drag,
                // which ACTION_UP then reports as ACTION_WATERMARK_MOVED.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && WaterMarkExtension.this.downEvent != null && Util.distance(WaterMarkExtension.this.downEvent.getX(), WaterMarkExtension.this.downEvent.getY(), event.getX(), event.getY()) > 10.0f) {
                    WaterMarkExtension.this.isWatermarkMoving = true;
                }
                return true;
            }
        };
        this.hasResumeWatermark = false;
        // Full-screen host for the watermark library page: it hides the main UI areas, shows no
        // preview, accepts no camera events, hides on pause, disables flash and forwards back
        // presses to the delegate without consuming them.
        this.localLibBasePage = new FullScreenView() {
            public List<MainUiAears> needHideAreas() {
                List<MainUiAears> list = new ArrayList<>();
                list.add(MainUiAears.MAIN_UI_AEARS);
                return list;
            }

            public View getView() {
                return WaterMarkExtension.this.wmLocalLibBaseView;
            }

            public void onVisibilityChanged(int visibility) {
            }

            public boolean onBackPressed() {
                Log.d(WaterMarkExtension.TAG, "local lib page back pressed.");
                if (WaterMarkExtension.this.watermarkDelegate != null) {
                    WaterMarkExtension.this.watermarkDelegate.onBackPressed();
                }
                return false;
            }

            public boolean hasPreview() {
                return false;
            }

            public boolean canAcceptEvent() {
                return false;
            }

            public boolean isHideOnPause() {
                return true;
            }

            public boolean isNeedDisableFlash() {
                return true;
            }
        };
        // Passes changes of the location setting to the delegate only when the value actually
        // flips; the stored state starts false, so an initial "off" sends nothing.
        // watermarkDelegate is assigned in the constructor and never cleared in this class.
        this.gpsChangeListener = new MenuConfigurationListener() {
            boolean isGpsOn;

            public void onConfigurationChanged(int module, String key, String value) {
                if ("location_extension".equals(key)) {
                    boolean curIsGpsOn = "on".equals(value);
                    if (this.isGpsOn != curIsGpsOn) {
                        this.isGpsOn = curIsGpsOn;
                        WaterMarkExtension.this.watermarkDelegate.locationSettingStatusChanged(this.isGpsOn);
                    }
                }
            }
        };
        // Remembers the effect-bar and curve-bar visibility and hides the watermark while either
        // is visible. Every action re-evaluates, so showing the effect bar hides it, and it
        // reappears only once both bars report hidden.
        this.processEffectBarActionCallback = new UserActionService.Callback() {
            public boolean isCurveBarVisible;
            public boolean isEffectBarVisible;

            public void onAction(UserAction action, Object value) {
                if (UserAction.ACTION_EFFECT_BAR_VISIBILITY_CHANGED == action) {
                    Log.d(WaterMarkExtension.TAG, "UserAction.ACTION_EFFECT_BAR effect water mark visibility.");
                    if (value != null) {
                        this.isEffectBarVisible = ((Boolean) value).booleanValue();
                    }
                } else if (UserAction.ACTION_CURVE_BAR_VISIBILITY_CHANGED == action) {
                    Log.d(WaterMarkExtension.TAG, "UserAction.ACTION_CURVE_BAR_VISIBILITY_CHANGED effect water mark visibility.");
                    if (value != null) {
                        this.isCurveBarVisible = ((Boolean) value).booleanValue();
                    }
                }
                if (this.isEffectBarVisible || this.isCurveBarVisible) {
                    if (WaterMarkExtension.this.watermarkDelegate != null) {
                        WaterMarkExtension.this.watermarkDelegate.hide();
                    }
                } else if (WaterMarkExtension.this.watermarkDelegate != null) {
                    WaterMarkExtension.this.watermarkDelegate.show();
                }
            }

            public void onKeyEvent(KeyEvent event) {
            }
        };
        // Lets a capture proceed only when the watermark is available, resources are ready and the
        // processor count is within bounds; sleepWhenTooMuchProcessor is evaluated last, so it
        // sleeps only when the first two checks pass. On success it queues a processor for this
        // shot and completes the promise; otherwise it cancels the promise.
        this.wmPreCaptureHandler = new PreCaptureHandler() {
            public int getRank() {
                return 95;
            }

            public void handle(CaptureParameter param, Promise promise) {
                if (WaterMarkExtension.this.mCurrentWMAvailable && WaterMarkExtension.this.isResourceReady() && !WaterMarkExtension.this.sleepWhenTooMuchProcessor()) {
                    // A null config list still queues a processor, so this shot's JPEG is paired
                    // with it and passed through unchanged.
                    ArrayList<WaterMarkConfig> waterMarkConfigList = WaterMarkExtension.this.coverViewToWMConfig();
                    if (!(waterMarkConfigList == null || waterMarkConfigList.isEmpty())) {
                        // Only the first watermark's name is attached to the capture parameters
                        // under "wm".
                        param.addParameter("wm", ((WaterMarkConfig) waterMarkConfigList.get(0)).getWaterMarkName());
                    }
                    Size screenPixel = AppUtil.getScreenPixel();
                    int[] waterMarkLayout = WaterMarkUtil.setWaterMarkLayout(WaterMarkExtension.this.mFrameWidth, WaterMarkExtension.this.mFrameHeight, screenPixel.getWidth(), screenPixel.getHeight());
                    // Entries 4 and 5 of the layout array become the processor's frame width and
                    // height; orientation is copied now so later rotation does not affect this
                    // shot.
                    WaterMarkExtension.this.waterMarkAsynQueue.add(new WaterMarkAsynProcessor(waterMarkLayout[4], waterMarkLayout[5], waterMarkConfigList, WaterMarkExtension.this.orientation));
                    Log.d(WaterMarkExtension.TAG, "[watermark] add watermark queue element.");
                    promise.done();
                    return;
                }
                Log.d(WaterMarkExtension.TAG, "capture unavaiable mCurrentWMAvailable is " + WaterMarkExtension.this.mCurrentWMAvailable + " and resource ready is " + WaterMarkExtension.this.isResourceReady());
                promise.cancel();
            }
        };
        this.mProcessorNum = 0;
        this.waterMarkAsynQueue = new LinkedList<>();
        this.isSecureCamera = false;
        this.mIsWatermarkDelegateResumed = false;
        // Deferred start path: when attach asked for the GPS dialog instead of initializing,
        // closing the dialog posts the initialize message.
        this.connectNetActionCallback = new UserActionService.Callback() {
            public void onKeyEvent(KeyEvent event) {
            }

            public void onAction(UserAction action, Object value) {
                if (UserAction.ACTION_GPS_DIALOG_DISAPPEAR.equals(action)) {
                    Log.d(WaterMarkExtension.TAG, "UserActionService UserAction ACTION_GPS_DIALOG_DISAPPEAR cause watermark connect net dialog");
                    WaterMarkExtension.this.handler.sendEmptyMessage(WaterMarkExtension.HANDLER_MESSAGE_INITIALIZE_WATERMARK);
                }
            }
        };
        // Hands each dialog the delegate shows to DialogRotate and turns it to the current screen
        // orientation; after detach mDialogRotate is null and the dialog is not tracked.
        this.dialogCallback = new DialogCallback() {
            public void onShow(Dialog dialog) {
                Log.d(WaterMarkExtension.TAG, "mDialogRotate.setDialog = " + dialog);
                if (WaterMarkExtension.this.mDialogRotate != null) {
                    WaterMarkExtension.this.mDialogRotate.setDialog(dialog);
                    WaterMarkExtension.this.setOrientation(WaterMarkExtension.this.mDialogRotate.getScreenOrientation(), true);
                }
            }
        };
        // Reopens the capture gate when the delegate reports the current watermark usable; the
        // unavailable case needs nothing, because getTakePhotoLockIfNeed already closed the gate.
        this.mCurrentWMAvailableCallBack = new CurrentWMAvailableCallBack() {
            public void currentWMAvailable() {
                WaterMarkExtension.this.releaseTakePhotoLock();
            }

            public void currentWMUnAvailable() {
            }
        };
        // Ignored while paused. Showing the library reports ACTION_CAMERA_MORE with "watermark",
        // opens the full-screen page and gives the delegate its menu view; hiding closes the
        // full-screen view.
        this.mWatermarkLocalLibPageShowStatusCallBack = new WatermarkLocalLibPageShowStatusCallBack() {
            public void setLocalLibPageShowStatus(boolean isShow) {
                Log.d(WaterMarkExtension.TAG, "setLocalLibPageShowStatus mIsPaused = " + WaterMarkExtension.this.mIsPaused);
                if (!WaterMarkExtension.this.mIsPaused) {
                    if (isShow) {
                        if (WaterMarkExtension.this.userActionCallback != null) {
                            WaterMarkExtension.this.userActionCallback.onAction(UserAction.ACTION_CAMERA_MORE, "watermark");
                        }
                        WaterMarkExtension.this.uiController.showFullScreenView(WaterMarkExtension.this.localLibBasePage);
                        if (WaterMarkExtension.this.watermarkDelegate != null) {
                            WaterMarkExtension.this.watermarkDelegate.setWMLocalLibMenuBaseView(WaterMarkExtension.this.wmLocalLibBaseView);
                            WaterMarkExtension.this.wmLocalLibBaseView.setVisibility(View.VISIBLE);
                            return;
                        }
                        return;
                    }
                    WaterMarkExtension.this.uiController.hideFullScreenView();
                }
            }
        };
        // A single delegate serves the whole lifetime of this extension; attach and detach only
        // resume and pause it.
        this.watermarkDelegate = new WatermarkDelegate();
        this.watermarkDelegate.setAppIDInHealthPlatform(4);
        this.mIsWatermarkDelegateResumed = false;
    }

    /**
     * Converts the delegate's current holders into capture-time snapshots, one per holder in list
     * order; it returns null when there is no delegate or no holder.
     */
    private ArrayList<WaterMarkConfig> coverViewToWMConfig() {
        if (this.watermarkDelegate == null) {
            Log.d(TAG, "coverViewToWMConfig watermarkDelegate = null");
            return null;
        }
        ArrayList<WaterMarkHolder> holderList = this.watermarkDelegate.getCurrentWaterMarkHolderList();
        ArrayList<WaterMarkConfig> arrayList = new ArrayList<>();
        if (holderList == null || holderList.isEmpty()) {
            Log.d(TAG, "coverViewToWMConfig holderList = null");
            return null;
        }
        Iterator it = holderList.iterator();
        while (it.hasNext()) {
            arrayList.add(new WaterMarkConfig((WaterMarkHolder) it.next()));
        }
        return arrayList;
    }

    /**
     * Runs from the handler; a message that arrives after detach is dropped because mIsPaused is
     * set. It pushes the persisted location setting (default "off") and DM support to the delegate
     * before resuming it.
     */
    private void initWaterMark() {
        if (this.mIsPaused) {
            Log.d(TAG, "init watermark failed, may be paused.");
            return;
        }
        String gpsOn = PreferencesUtil.readString("persist_forever", "location_extension", "off");
        Log.d(TAG, "initWaterMark PreferencesUtil read string gpsOn in init wm = " + gpsOn);
        if (this.watermarkDelegate != null) {
            this.watermarkDelegate.locationSettingStatusChanged("on".equals(gpsOn));
            this.watermarkDelegate.setIsDMSupported(CustomConfigurationUtil.isDMSupported());
        }
        resumeWatermarkDelegate();
    }

    /**
     * Treats a missing delegate as not ready, which makes the pre-capture handler cancel.
     */
    private boolean isResourceReady() {
        if (this.watermarkDelegate == null) {
            return false;
        }
        return this.watermarkDelegate.isResourceReady();
    }

    /**
     * Clears the resumed flag before anything else so the next resumeWatermarkDelegate runs its
     * full setup; the rest runs only with a context.
     */
    private void pauseWatermarkDelegate() {
        this.mIsWatermarkDelegateResumed = false;
        if (this.context != null) {
            this.watermarkDelegate.pause();
            releaseCallBackFromWaterMark();
            // Resets the capture gate so a lock taken in this session does not block captures
            // after the next attach.
            releaseTakePhotoLock();
            this.hasResumeWatermark = false;
        }
    }

    /**
     * Detaches the preview touch listener and both delegate callbacks, so no delegate event
     * reaches this instance while paused.
     */
    private void releaseCallBackFromWaterMark() {
        Log.d(TAG, "release CallBack From WaterMark");
        setUseTouchEventDelegate(null);
        this.watermarkDelegate.setWatermarkLocalLibPageShowStatusCallBack(null);
        this.watermarkDelegate.setCurrentWMAvailableCallBack(null);
    }

    /**
     * Runs its setup once per resume cycle, guarded by mIsWatermarkDelegateResumed. The base view
     * must be set first because setCustomizeView posts to it and checks it for null; the layout is
     * computed from the current frame and screen size.
     */
    private void resumeWatermarkDelegate() {
        if (!this.mIsWatermarkDelegateResumed) {
            this.mIsWatermarkDelegateResumed = true;
            this.watermarkDelegate.setWatermarkBaseView(this.wmComponent);
            getTakePhotoLockIfNeed();
            setCustomizeView();
            setCallBackToWaterMark();
            this.watermarkDelegate.setCanShowWatermarkData(true);
            this.watermarkDelegate.setCanShowWhenLocked(this.isSecureCamera);
            Size screenPixel = AppUtil.getScreenPixel();
            Log.d(TAG, "AppUtil screen pixel width = " + screenPixel.getWidth() + "  pixel height = " + screenPixel.getHeight());
            int[] waterMarkLayout = WaterMarkUtil.setWaterMarkLayout(this.mFrameWidth, this.mFrameHeight, screenPixel.getWidth(), screenPixel.getHeight());
            this.watermarkDelegate.setAbsoluteLayout(waterMarkLayout, true);
            this.hasResumeWatermark = true;
            this.watermarkDelegate.setDialogCallback(this.dialogCallback);
            String gpsOn = PreferencesUtil.readString("persist_forever", "location_extension", "off");
            Log.d(TAG, "PreferencesUtil read string gpsOn = " + gpsOn);
            this.watermarkDelegate.locationSettingStatusChanged("on".equals(gpsOn));
        }
    }

    private void setCallBackToWaterMark() {
        this.watermarkDelegate.setCurrentWMAvailableCallBack(this.mCurrentWMAvailableCallBack);
        this.watermarkDelegate.setWatermarkLocalLibPageShowStatusCallBack(this.mWatermarkLocalLibPageShowStatusCallBack);
        setUseTouchEventDelegate(this.waterMarkTouchListener);
    }

    /**
     * Posts to the watermark base view so the work runs on its UI queue; it creates only the
     * camera-specific subviews the delegate does not have yet, then sets orientation and resumes
     * the delegate. With no base view nothing is posted and the delegate is not resumed here.
     */
    private void setCustomizeView() {
        if (this.watermarkDelegate.getWatermarkBaseView() != null) {
            this.watermarkDelegate.getWatermarkBaseView().post(new Runnable() {
                public void run() {
                    if (WaterMarkExtension.this.watermarkDelegate.getWMShowWMLocalLibButton() == null) {
                        WaterMarkExtension.this.watermarkDelegate.setWMShowWMLocalLibButton(new CameraWMShowWMLocalLibButton(WaterMarkExtension.this.context, WaterMarkExtension.this.uiController));
                    }
                    if (WaterMarkExtension.this.watermarkDelegate.getWMLocalLibBaseView() == null) {
                        WaterMarkExtension.this.watermarkDelegate.setWMLocalLibBaseView(new CameraWMLocalLibBaseView(WaterMarkExtension.this.context));
                    }
                    if (WaterMarkExtension.this.watermarkDelegate.getWMCategoryListView() == null) {
                        WaterMarkExtension.this.watermarkDelegate.setWMCategoryListView(new CameraWMCategoryListView(WaterMarkExtension.this.context));
                    }
                    if (WaterMarkExtension.this.watermarkDelegate.getWMDotListView() == null) {
                        WaterMarkExtension.this.watermarkDelegate.setWMDotListView(new CameraWMDotListView(WaterMarkExtension.this.context));
                    }
                    if (WaterMarkExtension.this.watermarkDelegate.getWMLocalLibPager() == null) {
                        WaterMarkExtension.this.watermarkDelegate.setWMLocalLibPager(new CameraWMLocalLibPager(WaterMarkExtension.this.context));
                    }
                    WaterMarkExtension.this.watermarkDelegate.initWatermarkOrientationStatus(WaterMarkExtension.this.orientation, 17);
                    WaterMarkExtension.this.watermarkDelegate.resume();
                }
            });
        }
    }

    /**
     * A null argument removes the stored waterMarkTouchListener rather than the argument and turns
     * off the delegate's touch delegation; any other listener turns delegation on and is added to
     * the preview.
     */
    private void setUseTouchEventDelegate(OnTouchListener touchListener) {
        String str = TAG;
        StringBuilder append = new StringBuilder();
        String str2 = touchListener == null ? "remove" : "add";
        Log.d(str, append.append(str2).append("use touch event delegate.").toString());
        if (touchListener == null) {
            this.uiController.removePreviewTouchListener(this.waterMarkTouchListener);
            this.watermarkDelegate.setUseTouchEventDelegateStatus(false);
            return;
        }
        this.watermarkDelegate.setUseTouchEventDelegateStatus(true);
        this.uiController.addPreviewTouchListener(touchListener);
    }

    /**
     * Blocks the calling thread for 25 ms; an interruption is only logged.
     */
    private void sleep() {
        try {
            Thread.sleep(25);
        } catch (Exception e) {
            Log.d(TAG, "sleep exception=" + e);
        }
        Log.d(TAG, "WaterMark sleep mProcessorNum=" + this.mProcessorNum);
    }

    /**
     * Returns true, after sleeping, when more than MAX_PROCESS_NUM processors are outstanding,
     * which makes the pre-capture handler cancel that capture.
     */
    private boolean sleepWhenTooMuchProcessor() {
        Log.d(TAG, "[watermark] queue elements size = " + this.waterMarkAsynQueue.size());
        if (this.mProcessorNum <= MAX_PROCESS_NUM) {
            return false;
        }
        sleep();
        return true;
    }

    /**
     * Registers on the event bus and with every service, then starts the watermark: immediately
     * via the handler when the GPS dialog has been shown before or this is a secure camera,
     * otherwise by requesting the GPS dialog and location, leaving initialization to the
     * dialog-disappear callback.
     */
    public void attach(Mode pipe) {
        super.attach(pipe);
        this.mIsPaused = false;
        this.mDialogRotate = new DialogRotate();
        this.bus.register(this);
        Log.d(TAG, "current process num in attach = " + this.mProcessorNum);
        // The service is null unless init found a platform service.
        if (this.jpegProcessService != null) {
            this.jpegProcessService.addJpegProcessCallback(this.jpegProcessCallback);
        }
        if (this.menuConfigurationService != null) {
            this.menuConfigurationService.addMenuConfigurationListener(this.gpsChangeListener, "location_extension");
        }
        if (this.userActionService != null) {
            this.userActionService.addCallback(this.processEffectBarActionCallback);
            this.userActionService.addCallback(this.connectNetActionCallback);
        }
        pipe.getCaptureFlow().addPreCaptureHandler(this.wmPreCaptureHandler);
        // The persisted flag defaults to "off", so the first launch takes the GPS dialog path.
        boolean hasGpsDialogShow = "on".equals(PreferencesUtil.readString("persist_forever", "location_gps_dialog_has_show_status", "off"));
        Log.d(TAG, "Location GPS Dialog has show = " + hasGpsDialogShow);
        if (hasGpsDialogShow || this.isSecureCamera) {
            this.handler.sendEmptyMessage(HANDLER_MESSAGE_INITIALIZE_WATERMARK);
            return;
        }
        if (this.userActionService != null) {
            ((UserActionService.Callback) this.userActionService).onAction(UserAction.ACTION_REQUEST_GPS_DIALOG, null);
        }
        if (this.locationService != null) {
            this.locationService.addRequest();
        }
    }

    /**
     * Removes the JPEG callback unconditionally, including when detach kept it for outstanding
     * processors, and drops processors that never received a JPEG.
     */
    public void destroy() {
        Log.d(TAG, "current process num in destroy = " + this.mProcessorNum);
        if (this.jpegProcessService != null) {
            Log.d(TAG, "removeJpegProcessCallback on destroy.");
            this.jpegProcessService.removeJpegProcessCallback(this.jpegProcessCallback);
        }
        this.waterMarkAsynQueue.clear();
        super.destroy();
    }

    /**
     * Marks the extension paused first so in-flight processors and any late initWaterMark see it,
     * then removes pending initialize messages.
     */
    public void detach() {
        this.mIsPaused = true;
        if (this.handler != null) {
            Log.d(TAG, "detach remove callback and messages all.");
            this.handler.removeCallbacksAndMessages(null);
        }
        // mDialogRotate is created in attach, so detach expects attach to have run first.
        this.mDialogRotate.setDialog(null);
        this.mDialogRotate = null;
        Log.d(TAG, "detach pause watermark delegate hasResumeWatermark = " + this.hasResumeWatermark);
        if (this.hasResumeWatermark) {
            pauseWatermarkDelegate();
        }
        // The shared decode bitmap is freed here only when no photo is processing; otherwise
        // onProcess frees it when it finishes.
        if (!this.mIsProcess) {
            Bitmap bitmap = this.mRealPictureBitmap;
            this.mRealPictureBitmap = null;
            BitmapUtil.recycleBitmap(bitmap);
        }
        // While processors are outstanding the JPEG callback stays registered so queued photos
        // still get their watermark; destroy removes it later.
        if (this.jpegProcessService != null && this.mProcessorNum == 0) {
            this.jpegProcessService.removeJpegProcessCallback(this.jpegProcessCallback);
        }
        Log.d(TAG, "current process num in detach = " + this.mProcessorNum);
        if (this.menuConfigurationService != null) {
            this.menuConfigurationService.removeMenuConfigurationListener(this.gpsChangeListener, "location_extension");
        }
        if (this.userActionService != null) {
            this.userActionService.removeCallback(this.processEffectBarActionCallback);
            this.userActionService.removeCallback(this.connectNetActionCallback);
        }
        if (this.locationService != null) {
            this.locationService.removeRequest();
        }
        this.mode.getCaptureFlow().removePreCaptureHandler(this.wmPreCaptureHandler);
        this.bus.unregister(this);
        super.detach();
    }

    /**
     * Only closes the capture gate; it opens again through the availability callback,
     * releaseTakePhotoLock or pauseWatermarkDelegate.
     */
    public void getTakePhotoLockIfNeed() {
        if (this.watermarkDelegate != null && this.context != null) {
            if (!this.watermarkDelegate.canConsWatermarkPic()) {
                this.mCurrentWMAvailable = false;
            }
        }
    }

    /**
     * Places the watermark component over the full center area and a fully transparent ImageView
     * in the effect bar.
     */
    public List<UiElement> getUiElements() {
        View placeHolderEffectBarView = new ImageView(this.context);
        placeHolderEffectBarView.setAlpha(0.0f);
        return Arrays.asList(new UiElement[]{new UiElementImpl(0, Location.FULL_CENTER_AREA, this.wmComponent, null, null), new UiElementImpl(10, Location.EFFECT_BAR, placeHolderEffectBarView, null, null)});
    }

    /**
     * Must run before attach and getUiElements, which use the inflated watermark component and
     * library page; the JPEG callback created here polls the queue and passes data through
     * untouched when it is empty.
     */
    public void init(CameraEnvironment environment) {
        super.init(environment);
        this.layoutInflater = LayoutInflater.from(this.context);
        this.wmComponent = (WMComponent) this.layoutInflater.inflate(R.layout.wm_jar_page, null);
        this.wmLocalLibBaseView = (RelativeLayout) this.layoutInflater.inflate(R.layout.watermark_menu_page, null);
        this.jpegProcessCallback = new JpegProcessCallback() {
            public byte[] onJpegProcessed(byte[] data) {
                if (WaterMarkExtension.this.waterMarkAsynQueue.isEmpty()) {
                    Log.d(WaterMarkExtension.TAG, "[watermark] has not process watermark queue element.");
                    return data;
                }
                Log.d(WaterMarkExtension.TAG, "[watermark] process watermark queue element.");
                return ((WaterMarkAsynProcessor) WaterMarkExtension.this.waterMarkAsynQueue.poll()).onProcess(data);
            }
        };
        if (this.platformService != null) {
            // Callback and service come from the same UserActionService lookup.
            this.userActionCallback = (UserActionService.Callback) this.platformService.getService(UserActionService.class);
            this.jpegProcessService = this.platformService.getService(JpegProcessService.class);
            this.userActionService = this.platformService.getService(UserActionService.class);
            this.locationService = this.platformService.getService(LocationService.class);
        }
        // Read once here; it decides in attach whether initialization skips the GPS dialog and
        // controls whether the watermark shows when locked.
        this.isSecureCamera = this.extraInfoCarrierBundle.getBoolean("is-secure-camera", false);
    }

    public void onCameraOpened(SilentCameraCharacteristics currCameraChara) {
        super.onCameraOpened(currCameraChara);
    }

    /**
     * An orientation of -1 is ignored. The raw value is stored for processors, the delegate
     * receives it rounded, and any open dialog is rotated to it.
     */
    @Subscribe
    public void onOrientationChanged(OrientationChanged event) {
        if (event != null && event.orientationChanged != -1) {
            this.orientation = event.orientationChanged;
            if (this.watermarkDelegate != null) {
                this.watermarkDelegate.setOrientation(Util.roundOrientation(this.orientation), 17);
            }
            setOrientation(this.orientation, true);
        }
    }

    /**
     * Updates the frame size used by later captures and immediately lays out the overlay again;
     * processors already queued keep their own sizes.
     */
    @Subscribe
    public void onPreviewLayoutSizeChanged(PreviewLayoutSizeChanged event) {
        if (event != null) {
            this.mFrameWidth = event.size.getWidth();
            this.mFrameHeight = event.size.getHeight();
            Log.d(TAG, "mFrameWidth = " + this.mFrameWidth + " mFrameHeight = " + this.mFrameHeight);
            Size screenPixel = AppUtil.getScreenPixel();
            int[] waterMarkLayout = WaterMarkUtil.setWaterMarkLayout(this.mFrameWidth, this.mFrameHeight, screenPixel.getWidth(), screenPixel.getHeight());
            this.watermarkDelegate.setAbsoluteLayout(waterMarkLayout, true);
        }
    }

    /**
     * Reopens the capture gate, but only when a context exists.
     */
    public void releaseTakePhotoLock() {
        if (this.context != null) {
            this.mCurrentWMAvailable = true;
        }
    }

    /**
     * Forwards to DialogRotate only while attached, since detach clears it.
     */
    public void setOrientation(int orientation, boolean animation) {
        if (this.mDialogRotate != null) {
            this.mDialogRotate.setOrientation(orientation, animation);
        }
    }
}
