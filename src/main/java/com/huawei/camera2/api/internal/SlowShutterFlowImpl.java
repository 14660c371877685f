/*
 * Runs a slow-shutter still capture in two steps. When the pre-capture handlers finish, it
 * attaches the image listener to the capture reader, tells every registered callback that capture
 * has started with swiping disabled, blocks key events other than the shutter, and stores the
 * request builder. doCapture then lifts that barrier and submits the stored builder. Both steps
 * lock this instance, so doCapture uses the builder handed over by the earlier step.
 */
package com.huawei.camera2.api.internal;

import android.content.Context;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.UserActionBarrier;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.utils.Log;

import java.util.Iterator;

public class SlowShutterFlowImpl extends CaptureFlowImpl {
    private static final String TAG = "osgi NCAM_" + SlowShutterFlowImpl.class.getSimpleName();
    /**
     * Set only when onPreCaptureHandlersFinished finds a capture image reader, and doCapture
     * builds from it, so doCapture depends on that call having succeeded first.
     */
    private CaptureRequestBuilder builder;
    private UserActionBarrier barrierKeyEventExceptShutter;
    private UserActionService userActionService;

    public SlowShutterFlowImpl(Context context, CameraService cameraService, CameraEnvironment environment) {
        super(context, cameraService);
        // A single barrier instance is created here so that the object inserted before capture is
        // the same one removed in doCapture.
        this.barrierKeyEventExceptShutter = new UserActionBarrier(UserActionBarrier.Type.KeyEventExceptShutter);
        this.userActionService = environment.get(PlatformService.class).getService(UserActionService.class);
    }

    @Override
    public void doCapture() {
        synchronized (this) {
            Log.begin(TAG, "CaptureSession.capture");
            if (this.userActionService != null) {
                // The barrier is lifted before submitting, whether or not the capture then
                // succeeds, so key events are never left blocked by a failed submit.
                this.userActionService.removeBarrier(this.barrierKeyEventExceptShutter);
            }
            // A return of -1 is treated as a failed submission: each callback gets
            // onCaptureProcessFailed with null, and the processing flag is cleared so another
            // capture can start.
            if (this.cameraService.capture(this.builder.build(), this.captureCallback) == -1) {
                Log.w(TAG, "capture image method returns wrong state.");
                Iterator it = this.captureProcessCallbacks.iterator();
                while (it.hasNext()) {
                    ((Mode.CaptureFlow.CaptureProcessCallback) it.next()).onCaptureProcessFailed(null);
                }
                this.isInCaptureProcessing = false;
            }
            Log.end(TAG, "CaptureSession.capture");
            Log.i(TAG, "doCapture end");
        }
    }

    @Override
    protected void onPreCaptureHandlersFinished(CaptureRequestBuilder builder) {
        synchronized (this) {
            if (this.cameraService.getCaptureImageReader() != null) {
                this.cameraService.getCaptureImageReader().setOnImageAvailableListener(this.imageAvailableListener, getCaptureCallbackHandler());
                Iterator it = this.captureProcessCallbacks.iterator();
                while (it.hasNext()) {
                    ((Mode.CaptureFlow.CaptureProcessCallback) it.next()).onCaptureProcessStarted(Mode.UserEventType.DisableSwipe);
                }
                if (this.userActionService != null) {
                    this.userActionService.insertBarrier(this.barrierKeyEventExceptShutter);
                }
                this.builder = builder;
            }
        }
    }
}
