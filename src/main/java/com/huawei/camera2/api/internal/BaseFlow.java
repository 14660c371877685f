package com.huawei.camera2.api.internal;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * class description: base class of flow
 */
public abstract class BaseFlow implements Mode.CaptureFlow {
    private static final String TAG = "osgi NCAM_" + BaseFlow.class.getSimpleName();
    protected CameraService cameraService;
    /**
     * Shared by every flow instance: the threads and handlers are static, created lazily on first
     * request, and nothing in this class quits them.
     */
    static private Handler backgroundHandler = null;
    static private HandlerThread captureThread = null;
    static private Handler captureHandler = null;
    /**
     * Copy-on-write lists let callbacks be iterated on one thread while another adds or removes
     * them; each loop sees a snapshot.
     */
    protected final List<CameraCaptureSession.CaptureCallback> captureCallbacks = new CopyOnWriteArrayList<>();
    protected final List<Mode.CaptureFlow.CaptureCountStatisticsCallback> captureCountStatisticsCallbacks = new CopyOnWriteArrayList<>();
    protected final List<Mode.CaptureFlow.CaptureProcessCallback> captureProcessCallbacks = new CopyOnWriteArrayList<>();
    protected final List<Mode.CaptureFlow.PreviewStateCallback> previewStateCallbacks = new CopyOnWriteArrayList<>();
    /**
     * The add methods keep pre and post capture handlers sorted by ascending rank; equal ranks
     * keep insertion order.
     */
    protected List<Mode.CaptureFlow.PreCaptureHandler> preCaptureHandlers = new CopyOnWriteArrayList<>();
    protected List<Mode.CaptureFlow.PostCaptureHandler> postCaptureHandlers = new CopyOnWriteArrayList<>();
    protected List<Mode.CaptureFlow.PreRestartHandler> preRestartHandlers = new CopyOnWriteArrayList<>();
    protected List<ImageReader> externalImageReaders = new CopyOnWriteArrayList<>();
    protected CaptureParameter captureParameter = null;
    protected boolean isFlowActive;
    protected CaptureRequestBuilder request;
    protected TotalCaptureResult totalCaptureResult = null;
    private static HandlerThread backgroundThread = null;

    /**
     * get handler for capture callback
     *
     * @return the handler used by capture callback
     */
    public static Handler getCaptureCallbackHandler() {
        // The class lock makes check-and-create atomic, so concurrent first callers get one thread
        // and one handler.
        synchronized (BaseFlow.class) {
            if (null == captureThread) {
                captureThread = new HandlerThread("CaptureCallbackThread");
                captureThread.start();
                captureHandler = new Handler(captureThread.getLooper());
            }
            return captureHandler;
        }
    }

    /**
     * get handler for image callback
     *
     * @return the handler used by image callback
     */
    public static Handler getImageCallbackHandler() {
        // Same lazy creation as the capture handler, but on a separate thread, so image callbacks
        // do not queue behind capture callbacks.
        synchronized (BaseFlow.class) {
            if (null == backgroundThread) {
                backgroundThread = new HandlerThread("ImageCallbackThread");
                backgroundThread.start();
                backgroundHandler = new Handler(backgroundThread.getLooper());
            }
            return backgroundHandler;
        }
    }

    @Override
    public void doCapture() {
    }

	 @Override
    public void blockSetRepeatingRequest(boolean active) {
    }
    /**
     * This function adds the specified capture callback.
     *
     * @param callback
     * Specifies the capture callback to add.
     */
    @Override
    public void addCaptureCallback(CameraCaptureSession.CaptureCallback callback) {
        captureCallbacks.add(callback);
    }
 
    /**
     * This function closes the image of the capture data.
     *
     * @param captureData
     * capture data
     */
    protected void closeImage(CaptureData captureData){
    
    }
 
    /**
     * Runs handler i, and continues only when its Promise calls done(); cancel() ends the chain.
     * Handlers may finish asynchronously, so the next step runs on whichever thread calls done().
     */
    private void handlePostCapture(final List<PostCaptureHandler> postCaptureHandlers, final int i
                                    , final CaptureData captureData) {
        // Checked at every step, so a deactivation in the middle of a chain takes effect at the
        // next done().
        if (!isFlowActive) {
            // flow inactive: only run the saving handler, then release the image
            for (int index = i; index < postCaptureHandlers.size(); index++) {
                PostCaptureHandler handler = postCaptureHandlers.get(index);
                // Only the first handler at or after index i with rank 35 runs. It gets a null
                // promise, so it cannot continue the chain. The image is closed afterwards,
                // whether or not such a handler was found.
                if (handler.getRank() == 35) {
                    Log.i(TAG, "handlePostCapture save image");
                    handler.handle(captureData,null);
                    break;
                }
            }
            closeImage(captureData);
            return;
        }
        final int next = i + 1;
        // An index past the last handler means every handler called done(). Completion is reported
        // here. A cancelled chain reports cancellation instead.
        if (i < postCaptureHandlers.size()) {
            postCaptureHandlers.get(i).handle(captureData, new Promise() {
                @Override
                public void done() {
                    handlePostCapture(postCaptureHandlers, next, captureData);
                }

                @Override
                public void cancel() {
                    onPostCaptureHandlerCancelled(captureData);
                }
            });
        } else {
            onPostCaptureHandlerCompleted(captureData);
        }
    }
    /**
     * Same promise chain as the post-capture one. An inactive flow or a null list drops the
     * capture without reporting cancel or finish.
     */
    private void handlePreCapture(final List<PreCaptureHandler> preCaptureHandlers, final int i,
                                  final CaptureParameter captureParameter) {
        if (!isFlowActive) {
            return;
        }
        if (preCaptureHandlers == null)
            return;
        final int next = i + 1;
        if (i < preCaptureHandlers.size()) {
            Log.d(TAG, getClass().getSimpleName() + " handling pre: [" + i
                    + " ," + preCaptureHandlers.get(i) + "] total:" + preCaptureHandlers.size());
            preCaptureHandlers.get(i).handle(captureParameter, new Promise() {
                @Override
                public void done() {
                    handlePreCapture(preCaptureHandlers, next, captureParameter);
                }

                @Override
                public void cancel() {
                    onPreCaptureHandlerCancelled();
                }
            });

        } else if (i == preCaptureHandlers.size()) {
            Log.d(TAG, getClass().getSimpleName() + " all pre handlers done");
            // captureParameter must be non-null here; its request builder is handed to the
            // subclass.
            onPreCaptureHandlersFinished(captureParameter.getRequestBuilder());
        }
    }

    @Override
    public void abortCaptures() {
    }
    /**
     * This function activates the flow.
     * @return boolean
     */
    @Override
    public boolean active() {
        Log.d(TAG, getClass().getSimpleName() + " active");
        // Always reports success, so BaseMode applies this flow unless a subclass overrides
        // active().
        isFlowActive = true;
        return true;
    }
    /**
     * This function adds the capture countstatistics callback.
     *
     * @param callback
     * capture countstatistics callback
     */
    @Override
    public void addCaptureCountStatisticsCallback(Mode.CaptureFlow.CaptureCountStatisticsCallback callback) {
        // Duplicates, as judged by equals, are ignored.
        if (captureCountStatisticsCallbacks.contains(callback)) {
            return;
        }
        captureCountStatisticsCallbacks.add(callback);

    }

    /**
     * This function adds the specified capture process callback.
     *
     * @param callback Specifies the capture process callback to add.
     */
    @Override
    public void addCaptureProcessCallback(Mode.CaptureFlow.CaptureProcessCallback callback) {
        if (captureProcessCallbacks.contains(callback)) {
            return;
        }

        captureProcessCallbacks.add(callback);
    }

    /**
     * This function adds the specified image reader.
     *
     * @param reader
     * Specifies the image reader.
     */

    @Override
    public boolean addImageReader(boolean isHighSpeed, final ImageReader reader, CameraCaptureSession.StateCallback callBack) {
        return doAddImageReader(isHighSpeed, cameraService, reader, callBack);
    }
    /**
     * This function adds the specified post capture handler, ordered by rank.
     *
     * @param postCaptureHandler
     * Specifies the post capture handler.
     */

    @Override
    public void addPostCaptureHandler(Mode.CaptureFlow.PostCaptureHandler postCaptureHandler) {
        if (postCaptureHandlers.contains(postCaptureHandler)) {
            return;
        }

        // Inserts before the first handler with a strictly larger rank. With ranks [10, 35, 35], a
        // new 20 goes to index 1 and a new 35 goes to the end. If no larger rank exists, the loop
        // leaves i equal to size and the handler is appended.
        final int rankValue = postCaptureHandler.getRank();

        int i = 0;
        for (i = 0; i < postCaptureHandlers.size(); i++) {
            if (rankValue < postCaptureHandlers.get(i).getRank()) {
                postCaptureHandlers.add(i, postCaptureHandler);
                break;
            }
        }

        if (i == postCaptureHandlers.size()) {
            postCaptureHandlers.add(postCaptureHandler);
        }
    }

    @Override
    public final void addPreCaptureHandler(Mode.CaptureFlow.PreCaptureHandler preCaptureHandler) {
        if (preCaptureHandlers.contains(preCaptureHandler)) {
            return;
        }

        final int rankValue = preCaptureHandler.getRank();

        int i = 0;
        for (i = 0; i < preCaptureHandlers.size(); i++) {
            if (rankValue < preCaptureHandlers.get(i).getRank()) {
                preCaptureHandlers.add(i, preCaptureHandler);
                break;
            }
        }

        if (i == preCaptureHandlers.size()) {
            preCaptureHandlers.add(preCaptureHandler);
        }
    }

    /**
     * This function adds the pre restart handler.
     *
     * @param preRestartHandler
     * pre restart handler
     */
    @Override
    public void addPreRestartHandler(Mode.CaptureFlow.PreRestartHandler preRestartHandler) {
        if (preRestartHandlers.contains(preRestartHandler)) {
            return;
        }

        preRestartHandlers.add(preRestartHandler);
    }

    /**
     * This function adds the specified preview state callback.
     *
     * @param callback Specifies the preview state callback to add.
     */
    @Override
    public void addPreviewStateCallback(Mode.CaptureFlow.PreviewStateCallback callback) {
        // Unlike the other add methods, this one does not check for duplicates; a callback added
        // twice is stored, and notified, twice.
        previewStateCallbacks.add(callback);
    }

    /**
     * This library adds the callback to process raw data post.
     *
     * @param rawCallback raw callback
     * @param postProcessHandler post process handler
     */
    @Override
    public void addRawDataProcessHandler(boolean isHighSpeed, CameraCaptureSession.StateCallback rawCallback, RawDataPostProcessHandler postProcessHandler) {
    }

    /**
     * This function adds the specified surface state callback.
     *
     * @param callback
     * Specifies the surface state callback to add.
     */
    @Override
    public void addSurfaceStateCallback(CameraService.SurfaceStateCallback callback) {
    }


    /**
     * This function deactivates a function.
     */
    @Override
    public void deactive() {
        Log.d(TAG, getClass().getSimpleName() + " deactive");
        isFlowActive = false;
        // Drops everything plugins registered, so a reactivated flow starts with no handlers or
        // callbacks. The image readers and the static handler threads are kept.
        preCaptureHandlers.clear();
        postCaptureHandlers.clear();
        preRestartHandlers.clear();

        captureProcessCallbacks.clear();
        captureCountStatisticsCallbacks.clear();
        captureCallbacks.clear();
        previewStateCallbacks.clear();

    }

    /**
     * Returning true only means reconfiguration was requested. The outcome arrives later through
     * callBack.
     */
    protected boolean doAddImageReader(boolean isHighSpeed, CameraService cameraService, final ImageReader reader, final CameraCaptureSession.StateCallback callBack) {
        if (null == reader || cameraService == null) {
            callBack.onConfigureFailed(null);
            return false;
        }

        final BaseFlow captureFlow = this;

        // A reader already attached is rejected. onCanceled is sent only when callBack is a
        // BaseFlow.StateCallback.
        if (externalImageReaders.contains(reader)) {
            if (callBack instanceof StateCallback) {
                (((StateCallback) callBack)).onCanceled();
            }
            return false;
        }
        // The reader is recorded before the session change starts, so a repeated call during
        // reconfiguration is rejected.
        externalImageReaders.add(reader);
        (cameraService).addSurfaces(Collections.singletonList(reader.getSurface()));
        (cameraService).applySurfacesChange(isHighSpeed,new StateCallback() {
            @Override
            public void onCanceled() {
                if (callBack instanceof BaseFlow.StateCallback) {
                    (((StateCallback) callBack)).onCanceled();
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                // On failure the surface is removed and the reader forgotten, so the same reader
                // can be added again.
                Log.e(TAG, "[BaseFlow] session configure failed, can not start capture, surface removed "
                        + reader.getSurface());
                ((cameraService)).removeSurfaces(Collections.singletonList(reader.getSurface()));
                if (null != callBack) {
                    callBack.onConfigureFailed(cameraCaptureSession);
                }
                externalImageReaders.remove(reader);
            }

            @Override
            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                Log.d(TAG,
                        "[BaseFlow] doAddImageReader onConfigured add surface to request, surface = "
                                + reader.getSurface());
                // The surface joins the request targets only after the session accepts it.
                // PreviewFlowImpl then resubmits via capture(null), so the running request
                // includes the new target.
                request.addTarget(reader.getSurface());
                if (captureFlow instanceof PreviewFlowImpl) {
                    Log.d(TAG, "start capture");
                    captureFlow.capture(null);
                }

                if (null != callBack) {
                    callBack.onConfigured(cameraCaptureSession);
                }
            }
        },false);
        return true;

    }

    /**
     * This library removes the image reader.
     *
     * @param cameraService
     * camera service
     * @param reader
     * image reader
     */
    protected boolean doRemoveImageReader(CameraService cameraService, ImageReader reader) {

        // Returns false and changes nothing if the reader was never added here or there is no
        // camera service.
        if (!externalImageReaders.contains(reader) || null == cameraService) {
            return false;
        }

        externalImageReaders.remove(reader);
        Log.d(TAG, "[BaseFlow] doRemoveImageReader, surface = " + reader.getSurface());
        // The target leaves the request before the reader leaves the session. Preview is
        // resubmitted afterwards, so the running request no longer references the surface.
        request.removeTarget(reader.getSurface());
        (cameraService).removeImageReaders(Collections.singletonList(reader));
        if (this instanceof PreviewFlowImpl) {
            capture(null);
        }
        return true;

    }

    /**
     * This library gets the pre capture handler.
     *
     * @return List<PreCaptureHandler>
     * list of PRE CAPTURE HANDLERS
     */
    @Override
    public List<PreCaptureHandler> getPreCaptureHandlers() {
        // Returns the live field, so changes made by the caller affect later captures.
        return preCaptureHandlers;
    }

    /**
     * This function handles the post capture handler.
     *
     * @param captureData
     * capture data
     */

    protected final void handlePostCapture(final CaptureData captureData) {
        handlePostCapture(CollectionUtil.copyArray(postCaptureHandlers), 0, captureData);
    }
    /**
     * This function handles the pre capture handler.
     *
     * @param preCaptureHandlers
     * pre capture handlers
     */   
    protected final void handlePreCapture(final List<PreCaptureHandler> preCaptureHandlers,
                                          final CaptureParameter captureParameter) {
        // Runs the list the caller passes in, not the registered preCaptureHandlers field.
        handlePreCapture(CollectionUtil.copyArray(preCaptureHandlers), 0, captureParameter);
    }

    /**
     * Reached when a post handler cancels. The remaining handlers do not run, and completion is
     * not reported.
     */
    protected void onPostCaptureHandlerCancelled(CaptureData captureData) {
        for (Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback : captureProcessCallbacks) {
            captureProcessCallback.onCapturePostProcessCanceled();
        }
        Log.w(TAG, getClass()
                .getSimpleName() + " cancel to handle postCapture");
    }

    protected void onPostCaptureHandlerCompleted(CaptureData captureData) {
        for (Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback : captureProcessCallbacks) {
            captureProcessCallback.onCapturePostProcessCompleted();
        }
    }

    protected void onPreCaptureHandlerCancelled() {
        for (Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback : captureProcessCallbacks) {
            captureProcessCallback.onCaptureProcessCanceled();
        }
        Log.w(TAG, getClass()
                .getSimpleName() + " cancel to handle preCapture");
    }

    /**
     * This function manages the pre capture handler.
     *
     * @param captureRequestBuilder
     * request for capture
     */
    protected abstract void onPreCaptureHandlersFinished(CaptureRequestBuilder captureRequestBuilder);

    /**
     * Inner class: instances need an enclosing BaseFlow. onCanceled is used when a reader add is
     * rejected, and when the session change is cancelled.
     */
    public abstract class StateCallback extends CameraCaptureSession.StateCallback {
        public abstract void onCanceled();
    }

    /**
     * This function stops the capture.
     *
     */
    @Override
    public void stopCapture(boolean isHighSpeed) {
    }

    /**
     * This function removes the capture processcallback.
     *
     * @param callback
     * capture processcallback
     */
    @Override
    public void removeCaptureProcessCallback(Mode.CaptureFlow.CaptureProcessCallback callback) {
        captureProcessCallbacks.remove(callback);
    }
    /**
     * This function removes the image reader.
     *
     * @param reader Specifies the image reader to remove.
     * @return whether the image reader was removed.
     */
    @Override
    public boolean removeImageReader(ImageReader reader) {
        return doRemoveImageReader(cameraService, reader);
    }

    /**
     * This function removes the specified handler.
     *
     * @param postCaptureHandler Specifies the handler to remove.
     */

    @Override
    public void removePostCaptureHandler(Mode.CaptureFlow.PostCaptureHandler postCaptureHandler) {
        postCaptureHandlers.remove(postCaptureHandler);
    }
    /**
     * This function removes the specified handler.
     *
     * @param preCaptureHandler Specifies the handler to remove.
     */
    @Override
    public final void removePreCaptureHandler(Mode.CaptureFlow.PreCaptureHandler preCaptureHandler) {
        preCaptureHandlers.remove(preCaptureHandler);
    }

    /**
     * This library removes the callback for raw data processes.
     *
     * @param postProcessHandler post process handler
     */
    @Override
    public void removeRawDataProcessHandler(RawDataPostProcessHandler postProcessHandler) {
    }

}
