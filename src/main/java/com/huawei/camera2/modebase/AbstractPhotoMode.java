/*
 * Provides the shared base for single-shot photo modes. Init builds the capture mode object and
 * the shutter drawable, active starts the mode and hooks up the event bus, and bus events then
 * install a pre-capture handler that sets the JPEG orientation and GPS time for each shot. Capture
 * passes its parameters to the capture flow and reports failure when the flow returns -1. Init
 * must come before active, capture and the camera-available event, since all three use the mode
 * created there.
 */
package com.huawei.camera2.modebase;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.ModeImpl;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.ui.animation.CaptureAnimation;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;

import org.osgi.framework.BundleContext;

@edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
public abstract class AbstractPhotoMode extends CaptureMode {

    /**
     * Created in init and null until then; only deactive checks for null.
     */
    protected Mode mode;
    /**
     * Subclasses may clear these flags to skip the sound, the preview animation, or JPEG rotation
     * (which then sends 0).
     */
    protected boolean needPlaySound = true;
    protected boolean needShowPreviewAnimation = true;
    protected boolean needJepgRotation = true;
    /**
     * Holds the last orientation from the bus, read by the pre-capture handler.
     */
    protected int orientation;
    private static CaptureRequest.Key gpsTimestampKey;
    private static final String TAG = "AbstractPhotoMode";
    private AbstractPhotoModeEventReceiver eventReceiver = new AbstractPhotoModeEventReceiver(this);
    private Mode.CaptureFlow.PreCaptureHandler mPreCaptureHandler = new Mode.CaptureFlow.PreCaptureHandler() {
        @Override
        public int getRank() {
            return 5;
        }

        @Override
        public void handle(CaptureParameter captureParameter, Promise promise) {
            CaptureRequestBuilder previewRequestBuilder = captureParameter.getRequestBuilder();
            // Uses the orientation stored by the most recent OrientationChanged event, so before
            // any such event it is the field's default of 0.
            int jpegOrientation = needJepgRotation ? CameraUtil.getJpegRotation(orientation, cameraService.getCameraCharacteristics()) : 0;
            previewRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
            Log.i(TAG, "getJpegRotation orientation:" + orientation + " jpegOrientation:" + jpegOrientation);

            setGPSTimeStamp();
            promise.done();
        }
    };

    // JPEG_GPS_TIMESTAMP is looked up by reflection; it stays null when unavailable
    static {
        try {
            gpsTimestampKey = (CaptureRequest.Key) Class.forName("android.hardware.camera2.CaptureRequest").getDeclaredField("JPEG_GPS_TIMESTAMP").get(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public AbstractPhotoMode(BundleContext ctx) {
        super(ctx);
    }

    private void setGPSTimeStamp() {
        // Converts milliseconds to whole seconds by integer division; for example, 5999 ms becomes
        // 5.
        setGpsTimestampParameter(System.currentTimeMillis() / 1000);
        Log.i(TAG, "System.currentTimeMillis() = " + System.currentTimeMillis() / 1000);
    }

    private void setGpsTimestampParameter(final long absolutePhotoTaken) {
        // If the reflective lookup failed, the timestamp is skipped without any error.
        if (gpsTimestampKey != null) {
            mode.getCaptureFlow().setParameter(gpsTimestampKey, absolutePhotoTaken);
        }
    }

    @Override
    public void active() {
        super.active();
        mode.active();
        // A new capture callback is added on each activation; at capture start it shows the
        // preview animation and plays a sound, each depending on its flag.
        mode.getCaptureFlow().addCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                super.onCaptureStarted(session, request, timestamp, frameNumber);
                if (needShowPreviewAnimation) {
                    uiController.showPreviewAnimation(new CaptureAnimation());
                }
                if (needPlaySound) {
                    SoundUtil.playSound(context, 8);
                }
            }
        });
        // Events reach this mode only after registration here, so without a bus no
        // camera-available or orientation events are handled.
        if (bus != null) {
            eventReceiver.init(bus);
        }
    }

    @Override
    public boolean capture(CaptureParameter captureParameter) {
        Log.begin(TAG, "[schedule] start take picture");
        int captureId = mode.getCaptureFlow().capture(captureParameter);
        Log.end(TAG, "[schedule] start take picture");
        // The capture flow returns -1 as its failure id; any other id counts as success.
        boolean captureSuccess = (captureId != -1);
        return captureSuccess;
    }

    @Override
    public void deactive() {
        // The receiver is unregistered before the mode deactivates, so no bus event reaches a
        // stopped mode.
        if (bus != null) {
            eventReceiver.destroy(bus);
        }
        if (mode != null) {
            mode.deactive();
        }
        super.deactive();
    }

    @Override
    public void destroy() {
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController controller) {
        super.init(environment, controller);
        mode = new ModeImpl(context, this.cameraService);
        // The background is a one-layer LayerDrawable that wraps the shutter background drawable,
        // paired with a separate foreground drawable.
        Drawable[] background = new Drawable[1];
        background[0] = context.getDrawable(R.drawable.bg_camera_shutterbutton_background_dr);
        LayerDrawable bgDrawable = new LayerDrawable(background);

        Drawable foreDrawable = context.getDrawable(R.drawable.bg_camera_shutterbutton_camera_dr);
        attributes.shutterButtonPreviewDrawable = new ModeConfiguration.ShutterButtonDrawable(bgDrawable, foreDrawable, true);
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics cameraCharacteristics) {
        // Always available here; the white-black mode overrides this with hardware checks.
        return true;
    }

    public void onCameraAvailable(CameraEvent.CameraServiceAvailable event) {
        // Events that report the camera as unavailable are ignored.
        if (!event.isAvailable) {
            return;
        }
        // A CONTROL_MODE value of 1 is CONTROL_MODE_AUTO in camera2; the handler is added again on
        // every event that passes the check.
        mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_MODE, 1);
        mode.getCaptureFlow().addPreCaptureHandler(mPreCaptureHandler);
    }

    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        this.orientation = event.orientationChanged;
    }
}
