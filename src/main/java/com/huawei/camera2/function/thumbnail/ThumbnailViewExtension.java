/*
 * Shows the newest picture in a tappable thumbnail on the camera control bar and refreshes it
 * after captures. init inflates the layout and registers the lifecycle callback. getUiElements
 * needs init first because it looks up the child views of that layout. attach registers for bus
 * events, hooks mCaptureHandler into the mode's capture flow, loads the latest stored picture in
 * the background and binds thumbnailExecutor for ThumbnailService. Bitmaps from the capture
 * handler or the executor go into thumbnailBitmap and are shown on the main thread by
 * doThumbnailRunnable. Tapping a loaded thumbnail opens the gallery at the latest picture.
 */
package com.huawei.camera2.function.thumbnail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.api.internal.BurstFlowImpl;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.ThumbnailExecutor;
import com.huawei.camera2.api.platform.service.ThumbnailService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.function.thumbnail.util.ThumbnailUtils;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.storageservice.MediaSaveManager;
import com.huawei.camera2.ui.element.DefaultThumbnail;
import com.huawei.camera2.ui.element.RotateRelativeLayout;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.QuickThumbnailUtil;
import com.huawei.camera2.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;

public class ThumbnailViewExtension extends FunctionBase {
    private static final String TAG = "ThumbnailViewExtension";
    private ActivityLifeCycleService activityLifeCycleService;
    private DefaultThumbnail mDefaultThumbnail;
    /**
     * Set when the gallery is launched, and cleared 500 ms later or by prepareThumbnail; while it
     * is true, taps are ignored.
     */
    private boolean mHasStartGalley = false;
    /**
     * Bound to the main looper. Besides running posted refreshes, it holds message 1 as a timer
     * marker for the last refresh.
     */
    protected Handler handler;
    protected Runnable doThumbnailRunnable;
    /**
     * When false, captures that carry image data leave the thumbnail unchanged. Captures without
     * image data and executor pushes still update it.
     */
    protected boolean mUpdateThumbnailFromCapturedata = true;
    private RotateRelativeLayout mThumbnailBackgroundLayout;
    protected int mOrientation = 0;
    private PlatformService platformService;
    private RotateRelativeLayout mThumbnailBorder;
    private ThumbnailView mThumbnail;
    private RotateRelativeLayout thumbnailLayout;
    private ThumbnailBackground mThumbnailBackground;
    private RotateRelativeLayout mThumbnailLayout;
    private Size previewSize;
    private UserActionService.Callback userActionCallback;
    /**
     * Bound to ThumbnailService in attach and unbound in detach. Callers push finished bitmaps
     * through it.
     */
    private ThumbnailExecutor thumbnailExecutor = new RealThumbnailExecutor();

    /**
     * Applied to the current mode by prepareThumbnail. The base class builds it once and reuses it
     * for every later mode.
     */
    protected Mode.Request mThumbnailRequest;

    /**
     * Latest bitmap waiting to be shown. The capture handler and the executor write it, and
     * doThumbnailRunnable reads it on the main thread.
     */
    protected Bitmap thumbnailBitmap;

    public ThumbnailViewExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
        // The main looper makes every posted refresh touch the views on the UI thread, whatever
        // thread posts it.
        handler = new Handler(Looper.getMainLooper());
        doThumbnailRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "[ThumbnailUpdate] do refresh");
                // Message 1 is an empty marker that expires one animation duration after the last
                // real refresh. While it is pending, the previous animation was started too
                // recently, so this run re-posts itself instead of animating again.
                if (!handler.hasMessages(1)) {
                    handler.sendEmptyMessageDelayed(1, getAnimationDuration());
                    Log.d(TAG, "[ThumbnailUpdate] do real refresh");
                    Log.begin(TAG, "ThumnailViewUpdate");
                    mThumbnail.update(thumbnailBitmap, true, getAnimationDuration());
                    Log.end(TAG, "ThumnailViewUpdate");
                    // Each real refresh lowers postCount, so it can drop below zero. Each retry
                    // raises it. Once it reaches 5, a run that finds the marker pending is
                    // dropped, and the stored bitmap waits for a later post.
                    postCount--;
                } else if(postCount < 5){
                    // A previous update is still pending; retry a limited number of times.
                    postCount++;
                    Log.d(TAG, "[ThumbnailUpdate] handler post");
                    handler.post(this);
                }
            }
        };
    }

    ActivityLifeCycleService.LifeCycleCallback lf;

    /**
     * Gives 100 ms by default and 80 ms when the mode uses a burst capture flow. This duration is
     * both the animation length and the gap between refreshes.
     */
    private int getAnimationDuration() {
        int animationDuration = 100;
        if (null == mode) {
            return animationDuration;
        }
        if (mode.getCaptureFlow() instanceof BurstFlowImpl) {
            animationDuration = 80;
        }
        return animationDuration;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i(TAG, "mThumbnailBackground onClick mHasStartGalley = " + mHasStartGalley);
            Context localContext = context;
            if (mHasStartGalley) {
                Log.i(TAG, "thumb has been triggered, not response");
                return;
            }
            if (localContext == null) {
                return;
            }
            // Opens the gallery only if the layout is enabled and a thumbnail has been loaded.
            // Taps on an empty thumbnail do nothing.
            if (mThumbnailLayout.isEnabled() && mThumbnailBackground.hasThumbnail()) {
                mHasStartGalley = true;
                // The user action is reported before the gallery starts.
                userActionCallback.onAction(UserActionService.UserAction.ACTION_ENTER_GALLERY, null);
                // The URI may be null. goToGallery is still called with it, and only the log line
                // is skipped.
                Uri uri = ThumbnailUtils.getLatestPictureUri(context.getContentResolver(), localContext, extraInfoCarrierBundle);
                if (null != uri) {
                    Log.d(TAG, "uri is " + uri.toString());
                }
                Util.goToGallery(localContext, extraInfoCarrierBundle, uri);
                // Ignore further clicks for 500 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHasStartGalley = false;
                    }
                }, 500);
            }
        }
    };
    private int postCount = 0;

    /**
     * Runs on attach and on every mode change. It hides the default placeholder thumbnail, resets
     * the retry count and the tap latch, then registers the thumbnail request with the current
     * mode.
     */
    private void prepareThumbnail() {
        postCount = 0;
        if (mDefaultThumbnail != null) {
            mDefaultThumbnail.setVisibility(View.GONE);
            mDefaultThumbnail.replaceDefaultThumbnail(true);
        }

         mHasStartGalley = false;

        prepareThumbnailRequest();
        if (null != mThumbnailRequest) {
            mThumbnailRequest.apply(mode);
        }
    }

    protected void prepareThumbnailRequest() {
        // The request is built only while the field is null. This means a subclass can reset the
        // field to null to make this method build the post-capture request again.
        if (mThumbnailRequest == null) {
            mThumbnailRequest = new Mode.Request() {
                @Override
                public void apply(Mode mode) {
                    mode.getCaptureFlow().addPostCaptureHandler(mCaptureHandler);
                }
            };

        }
    }

    /**
     * Picks the 16:9 background when width/height is within 0.005 of 16/9, and the 4:3 background
     * otherwise. For example, 1920x1080 gives 1.7778, which matches, while 1440x1080 gives 1.333,
     * which does not. This is skipped entirely when isDMSupported is true, and it reads
     * previewSize, which the event handler stores first.
     */
    private void previewSizeChanged() {
        if (CustomConfigurationUtil.isDMSupported()){
            return;
        }
        if (Math.abs((double) previewSize.getWidth() / previewSize.getHeight() - 16f / 9f) < 0.005f) {
            mThumbnailBackground.setBackground(context.getDrawable(R.drawable.ic_camera_gallery_16to9_background));
        } else {
            mThumbnailBackground.setBackground(context.getDrawable(R.drawable.ic_camera_gallery_4to3_background));
        }
    }

    /**
     * Registers this object for orientation and preview-size events, attaches the capture handler,
     * starts a background load of the newest stored picture, and lets ThumbnailService push
     * bitmaps through thumbnailExecutor.
     */
    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        this.bus.register(this);
        prepareThumbnail();
         updateLatestThumbnail();
        this.platformService.bindExecutor(ThumbnailService.class, thumbnailExecutor);
    }

    /**
     * Re-applies the thumbnail request to the new mode. The bus registration and the executor
     * binding stay in place.
     */
    @Override
    public void changeMode(Mode mode) {
        super.changeMode(mode);
        prepareThumbnail();
    }

    /**
     * Brings back the default placeholder and drops any pending refresh, retry, marker message or
     * delayed tap-latch reset.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (mDefaultThumbnail != null) {
            mDefaultThumbnail.setVisibility(View.VISIBLE);
            mDefaultThumbnail.replaceDefaultThumbnail(false);
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Undoes attach. The capture handler is removed from the current mode's flow, and all queued
     * refreshes and markers are cleared so nothing runs against the detached views.
     */
    @Override
    public void detach() {
        this.platformService.unbindExecutor(ThumbnailService.class);
        this.bus.unregister(this);
        this.mode.getCaptureFlow().removePostCaptureHandler(mCaptureHandler);
        handler.removeCallbacksAndMessages(null);

        super.detach();
    }

    /**
     * Wires the tap listener and applies the stored orientation, so views built after a rotation
     * start out rotated. It is returned as a single control-bar element.
     */
    @Override
    public List<UiElement> getUiElements() {
        mThumbnailLayout = thumbnailLayout.findViewById(R.id.thumbnail_layout);
        mThumbnailBackground = thumbnailLayout.findViewById(R.id.thumbnail_background_view);
        mThumbnailBackgroundLayout = thumbnailLayout.findViewById(R.id.thumbnail_background_layout);
        mThumbnailBorder = thumbnailLayout.findViewById(R.id.thumbnail_border);
        mThumbnail = thumbnailLayout.findViewById(R.id.thumbnail);
        mThumbnailBackground.setOnClickListener(mOnClickListener);
        mThumbnailBackground.setThumbnailBorder(mThumbnailBorder);
        mThumbnail.clearAnimation();
        mThumbnailLayout.setEnabled(true);
        mThumbnailBackgroundLayout.setOrientation(mOrientation, true);
        if (mThumbnailBorder != null) {
            mThumbnailBorder.setOrientation(mOrientation, true);
        }
        return Collections.<UiElement>singletonList(new UiElementImpl(0, Location.CONTROL_BAR, thumbnailLayout, null, null));
    }

    /**
     * lf already exists here because the instance initializer builds it before the constructor
     * body runs. context is cast to Activity. mDefaultThumbnail may be null, and later code checks
     * for that.
     */
    @Override
    public void init(CameraEnvironment cameraEnvironment) {
        super.init(cameraEnvironment);
        this.platformService = cameraEnvironment.get(PlatformService.class);
        this.userActionCallback = (UserActionService.Callback) this.platformService.getService(UserActionService.class);
        this.activityLifeCycleService = this.platformService.getService(ActivityLifeCycleService.class);


        this.activityLifeCycleService.addCallback(lf);


        thumbnailLayout = (RotateRelativeLayout) LayoutInflater.from(context).inflate(R.layout.thumbnail, null, false);
        mDefaultThumbnail = (DefaultThumbnail) ((Activity)context).findViewById(R.id.default_thumbnail);
    }

    @Subscribe
    @SuppressWarnings("WeakerAccess")
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        // The orientation is stored at once so the capture handler's JPEG rotation uses it. The
        // views are then rotated on the UI thread and skipped if not yet looked up.
        mOrientation = event.orientationChanged;
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                if (mThumbnailBackgroundLayout != null) {
                    mThumbnailBackgroundLayout.setOrientation(mOrientation, true);
                }
                if (mThumbnailBorder != null) {
                    mThumbnailBorder.setOrientation(mOrientation, true);
                }
            }
        });
    }


    @Subscribe
    @SuppressWarnings("WeakerAccess")
    public void onPreviewSizeChanged(CameraEvent.PreviewSizeChanged event) {
        if (event == null) {
            return;
        }
        // previewSize is set before the UI-thread runnable reads it in previewSizeChanged.
        previewSize = event.size;
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                previewSizeChanged();
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void updateLatestThumbnail() {
        if (context == null) {
            return;
        }
        // The query runs on the thread pool. onPostExecute applies the result on the main thread.
        new UpdateLatestThumbnail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context.getContentResolver());
    }

    private class UpdateLatestThumbnail extends AsyncTask<ContentResolver, Void, Bitmap> {
        Context mContext;

        @Override
        protected Bitmap doInBackground(ContentResolver... contentResolvers) {
            mContext = context;
            if (mContext == null) {
                return null;
            }
            return ThumbnailUtils.getLatestThumbnail(contentResolvers[0], mContext, extraInfoCarrierBundle);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Returns early if getUiElements has not looked up the views yet.
            if (mThumbnailBackground == null) {
                return;
            }
            Log.d(TAG, "refresh thumbnail");
            if (bitmap != null) {
                mThumbnailBackground.setImageBitmap(bitmap);
            } else {
                // With no stored picture, the default border image is shown instead.
                mThumbnailBackground.setImageResource(R.drawable.border_last_picture_normal);
            }
        }
    }

    /**
     * Null bitmaps are ignored, which keeps the current thumbnail. Others are queued through the
     * same throttled refresh as captures.
     */
    class RealThumbnailExecutor implements ThumbnailExecutor {

        @Override
        public void updateThumbnail(Bitmap bitmap) {
            Log.begin(TAG, "ThumbnailExecutor updateThumbnail");
            if (bitmap == null) {
                Log.d(TAG, "bitmap is null!");
                return;
            }
            thumbnailBitmap = bitmap;
            handler.post(doThumbnailRunnable);
            Log.end(TAG, "ThumbnailExecutor updateThumbnail");
        }
    }

    /**
     * Rank 30 orders this handler among the post-capture handlers. Captures with no image and a
     * negative duration show nothing. Captures with no image otherwise use a frame of the
     * temporary video file, or the newest stored picture if there is none. Image captures decode a
     * quick thumbnail if the bytes contain one, otherwise the full bytes. When updates are
     * disabled, image captures are skipped, but captures with no image still update. Every path
     * calls promise.done() when a promise is given.
     */
    protected Mode.CaptureFlow.PostCaptureHandler mCaptureHandler = new Mode.CaptureFlow.PostCaptureHandler() {
        @Override
        public void handle(CaptureData data, Promise promise) {
            Log.begin(TAG, "updateThumbnail");
            if (data.getImage() == null) {
                if (data.getDuration() < 0) {
                    if (promise != null) {
                        promise.done();
                    }
                    return;
                }
                Log.begin(TAG, "getLatestThumbnail");
                String videoFilePath = MediaSaveManager.instance().getTempVideoFilePath();
                if (videoFilePath == null) {
                    thumbnailBitmap = ThumbnailUtils.getLatestThumbnail(context.getContentResolver(), context, extraInfoCarrierBundle);
                } else {
                    thumbnailBitmap = Util.getVideoFrame(videoFilePath, null);
                }
                Log.end(TAG, "getLatestThumbnail");
            } else {
                Log.begin(TAG, "createThumnailBitmap");
                byte[] bytesFromImage = CameraUtil.getDataFromImage(data.getImage());
                if (QuickThumbnailUtil.isQuickThumbnail(bytesFromImage) && mUpdateThumbnailFromCapturedata) {
                    // The quick thumbnail is rotated by the JPEG rotation worked out from the
                    // current orientation and the camera characteristics.
                    thumbnailBitmap = QuickThumbnailUtil.createBitmap(bytesFromImage,
                            CameraUtil.getJpegRotation(mOrientation, cameraService.getCameraCharacteristics()));
                } else if (mUpdateThumbnailFromCapturedata) {
                    thumbnailBitmap = ThumbnailUtils.getLatestThumbnail(bytesFromImage, 0);
                } else {
                    if (promise != null) {
                        promise.done();
                    }
                    return;
                }
                Log.end(TAG, "createThumnailBitmap");
            }
            Log.d(TAG, "[ThumbnailUpdate] start refresh");
            // The bitmap is built on the calling thread, and only the view update is posted to the
            // main handler.
            handler.post(doThumbnailRunnable);
            if (promise != null) {
                promise.done();
            }
            Log.end(TAG, "updateThumbnail");
        }

        @Override
        public int getRank() {
            return 30;
        }
    };

    /**
     * Returns true when either the secure-camera flag or the remote-control flag is set in
     * extraInfoCarrierBundle. Without a bundle it returns false.
     */
    private boolean isSecureCamera() {
        boolean isSecure = false;
        boolean isRemote = false;

        if (null == extraInfoCarrierBundle) {
            return false;
        } else {
            isSecure = extraInfoCarrierBundle.getBoolean("is-secure-camera", false);
            isRemote = extraInfoCarrierBundle.getBoolean("is_remote_control", false);
        }
        return isSecure ? true : isRemote;
    }

    {

        // Only onPause acts. In secure or remote sessions it replaces the shown picture with the
        // default border image before the activity pauses.
        lf = new ActivityLifeCycleService.LifeCycleCallback() {
            @Override
            public void onResume() {
            }

            @Override
            public void onPause() {
                if (isSecureCamera()) {
                    if(mThumbnailBackground != null){
                        mThumbnailBackground.setImageResource(R.drawable.border_last_picture_normal);
                    }
                }
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {

            }

            @Override
            public void onDestroy() {

            }
        };
    }
}
