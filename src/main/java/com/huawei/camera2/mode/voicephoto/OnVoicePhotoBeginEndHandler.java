/*
 * Runs the voice-photo step that follows a capture. It decides whether to record, shows a
 * full-screen recording view on the main thread, and when recording ends passes a save callback to
 * MediaSaveManager that refreshes the thumbnail and hands the voice file along.
 * onImageAvailableVoicePhotoBeginHandler starts each round, and stopVoiceRecording ends it from
 * the back key or the view's shutter area. The VoiceRecordingState listener then tears the view
 * down and notifies the caller. The isVoiceRecoding, isCanTouchVoiceRecodingButton,
 * normalCaptureNeedUpdateThumbnail and mVoiceFilePath fields carry state between these paths, and
 * attach and detach register and unregister this object with the MediaSaveManager singleton.
 */
package com.huawei.camera2.mode.voicephoto;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.ThumbnailService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.mode.voicephoto.record.VoicePhotoRecordingView;
import com.huawei.camera2.mode.voicephoto.record.VoicePhotoUtil;
import com.huawei.camera2.mode.voicephoto.record.VoiceRecordingDrawableAnimation;
import com.huawei.camera2.mode.voicephoto.record.VoiceRecordingDrawableBackground;
import com.huawei.camera2.mode.voicephoto.record.VoiceRecordingState;
import com.huawei.camera2.modebase.TimerTextView;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.storageservice.MediaSaveManager;
import com.huawei.camera2.storageservice.RealStorageService;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.BitmapUtil;
import com.huawei.camera2.utils.ExifUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PluginContext;
import com.huawei.camera2.utils.StringUtil;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * onVoicePhotoBeginHandler
 * 
 * 
 */
public class OnVoicePhotoBeginEndHandler implements MediaSaveManager.MediaSaveFinishedListener
{
    private static final String TAG = "osgi NCAM_" + OnVoicePhotoBeginEndHandler.class.getSimpleName();
    private final PluginContext pluginContext;
    /**
     * 显示录音界面
     */
    private Handler mShowRecordingViewHandler = new Handler(Looper.getMainLooper());
    /**
     * 録音界面
     */
    private VoicePhotoRecordingView mVoicePhotoRecordingView;

    private ThumbnailService mThumbnailService;
    private StorageService mStorageService;
    private TipsPlatformService mTipService;
    private UserActionService mUserActionService;

    /**
     * True only after a begin call that skipped recording; then onMediaSaveFinished refreshes the
     * thumbnail from the saved URI, while recorded shots refresh it in their PictureSavedCallback
     * instead.
     */
    private boolean normalCaptureNeedUpdateThumbnail = false;

    /**
     * Window focus of the recording view, updated by its focus listener; hide plays its sound only
     * while this is true. Starts true so the sound plays if no focus event has arrived.
     */
    private boolean mHasFocus = true;

    /**
     * Replaced with a new instance on each recording round in the begin handler; null until the
     * first round, which is why stopVoiceRecording checks it.
     */
    private VoiceRecordingState mVoiceRecordingState;

    /**
     * 录音文件路径
     */
    private String mVoiceFilePath;

    /**
     * 按钮可否被点击
     */
    private boolean isCanTouchVoiceRecodingButton = true;

    /**
     * 录音进行中
     */
    public boolean isVoiceRecoding = false;

    private final UIController uiController;

    private TipConfiguration tipConfigurationHint;
    private TipConfiguration tipConfigurationToast;

    /**
     * Caller's listener from the latest begin call; the record callbacks notify it and skip it
     * while it is null.
     */
    private VoicePhotoRecordingLisenter voicePhotoRecordingLisenter = null;

    /**
     * Looked up in the inflated view; it counts down from 10000 when recording starts and is
     * stopped when the view is hidden.
     */
    private TimerTextView timeIndicator;

    /**
     * Both callbacks end a round: they hide the view, notify the caller's listener and clear
     * isVoiceRecoding and reopen the touch gate, so the next round can start and be stopped.
     */
    private final VoiceRecordingState.Lisenter mOnVoiceRecordLisenter = new VoiceRecordingState.Lisenter()
    {
        @Override
        public void onVoiceRecordFailed()
        {
            Log.begin(TAG, "onVoiceRecordFailed ");
            // Unlike the finished path, no store call is made here.
            hideVoicePhotoRecordingView();
            isCanTouchVoiceRecodingButton = true;
            isVoiceRecoding = false;
            if (voicePhotoRecordingLisenter != null)
            {
                voicePhotoRecordingLisenter.onVoiceRecordFinished();
            }
            Log.end(TAG, "onVoiceRecordFailed ");
        }

        @Override
        public void onVoiceRecordFinished(final String filePath)
        {
            Log.begin(TAG, "onVoiceRecordFinished ");
            hideVoicePhotoRecordingView();
            if (voicePhotoRecordingLisenter != null)
            {
                voicePhotoRecordingLisenter.onVoiceRecordFinished();
            }
            // Written after the caller is notified; the save callback below reads this field when
            // it runs, not the value at this moment, so it copies whichever path the field holds
            // at save time.
            mVoiceFilePath = filePath;
            RealStorageService.PictureSavedCallback pictureSavedCallback = new RealStorageService.PictureSavedCallback()
            {
                @Override
                public void onPictureSaved(String path)
                {
                    // An empty path skips both the thumbnail refresh and the voice copy.
                    if (StringUtil.isEmptyString(path))
                    {
                        return;
                    }
                    updateThumbnailByPath(path);
                    VoicePhotoUtil.copyVoice(pluginContext, path, mVoiceFilePath);
                }
            };
            // Hands the callback to MediaSaveManager to store the image; the gate and flag below
            // are reset only after this call returns.
            MediaSaveManager.instance().storeImageAfterInterceptor(pictureSavedCallback);
            isCanTouchVoiceRecodingButton = true;
            isVoiceRecoding = false;
            Log.end(TAG, "onVoiceRecordFinished ");
        }
    };

    /**
     * 構造器
     *
     * @param pluginContext 模块上下文
     * @param service 平台服务接口
     * @param tipsService tip提示服务
     * @param uiController fullscreenui
     * @param bus eventbus
     * @param tipConfigurationHint tiphint
     * @param tipConfigurationToast tiptoast
     */
    public OnVoicePhotoBeginEndHandler(PluginContext pluginContext, PlatformService service, TipsPlatformService tipsService,
        UIController uiController, Bus bus, TipConfiguration tipConfigurationHint, TipConfiguration tipConfigurationToast)
    {
        this.pluginContext = pluginContext;

        // Services are looked up once here and kept for the handler's lifetime; with a null
        // PlatformService all four stay null.
        if (service != null)
        {
            this.mStorageService = service.getService(StorageService.class);
            this.mTipService = service.getService(TipsPlatformService.class);
            this.mThumbnailService = service.getService(ThumbnailService.class);
            this.mUserActionService = service.getService(UserActionService.class);
        }

        this.uiController = uiController;
        this.tipConfigurationHint = tipConfigurationHint;
        this.tipConfigurationToast = tipConfigurationToast;

        // Inflated during construction so the provider and the show and hide runnables find the
        // view ready before any round begins.
        initVoicePhotoRecordingView();
    }

    /**
     * layer,fullscreenview
     */
    private FullScreenView provider = new FullScreenView()
    {
        @Override
        public View getView()
        {
            return mVoicePhotoRecordingView;
        }

        @Override
        public void onVisibilityChanged(int visibility)
        {
        }

        @Override
        public List<MainUiAears> needHideAreas()
        {
            // Asks the UI controller to hide the main UI area while the recording view covers the
            // screen.
            final List<MainUiAears> hideAreas = new ArrayList<>();
            hideAreas.add(MainUiAears.MAIN_UI_AEARS);
            return hideAreas;
        }

        @Override
        public boolean canAcceptEvent()
        {
            return true;
        }

        @Override
        public boolean hasPreview()
        {
            return true;
        }

        @Override
        public boolean onBackPressed()
        {
            Log.d(TAG, "FullScreenView onBackPressed");
            // Back during recording is routed to stopVoiceRecording, which always returns true, so
            // the key is always reported as handled.
            return stopVoiceRecording();
        }

        @Override
        public boolean isHideOnPause()
        {
            return true;
        }

        @Override
        public boolean isNeedDisableFlash()
        {
            return true;
        }
    };

    /**
     * 录音完成接口
     * 
     * 
     */
    public interface VoicePhotoRecordingLisenter
    {
        /**
         * 录音结束
         */
        void onVoiceRecordFinished();

        /**
         * 不录音结束
         */
        void onCannotVoiceRecordFinished();
    }

    /**
     * mediaSaveFinishedListener attach
     */
    public void attach()
    {
        // The interceptor flag is later set per shot by the begin handler; registering the
        // listener is what lets onMediaSaveFinished receive save events.
        MediaSaveManager.instance().setStoreImageInterceptor(true);
        MediaSaveManager.instance().addMediaSaveFinishedListener(this);
    }

    /**
     * mediaSaveFinishedListener detach
     */
    public void detach()
    {
        // Resets the interceptor flag and unregisters, undoing both steps of attach.
        MediaSaveManager.instance().setStoreImageInterceptor(false);
        MediaSaveManager.instance().removeMediaSaveFinishedListener(this);
    }

    /**
     * get save path
     *
     * @param uri url
     * @return path
     */
    public String getSaveImageFilePath(Uri uri)
    {
        // Resolves a content URI to the file path in the MediaStore DATA column of its first row;
        // a null URI, a null cursor or any failure in the query or read gives null.
        if (uri == null)
        {
            return null;
        }
        Cursor avc = null;
        String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA };
        try
        {
            avc = pluginContext.getContentResolver().query(uri, projection, null, null, null);
            if (avc == null)
            {
                return null;
            }
            int pos = avc.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            String path = null;
            avc.moveToFirst();
            if (avc.getColumnCount() > 0)
            {
                path = avc.getString(pos);
            }

            return path;
        }
        catch (Throwable e)
        {
            // Throwable is caught, so any failure here only logs and falls through to the null
            // return, while the finally block still closes the cursor.
            Log.e(TAG, String.format("get path fail : %s", e.getMessage()));
        }
        finally
        {
            FileUtil.closeSilently(avc);
        }
        return null;
    }

    /**
     * hide Voice Recording View
     */
    public void hideVoicePhotoRecordingView()
    {
        Log.d(TAG, "hideVoicePhotoRecordingView");
        // Posted to the main looper so the UI changes run on the main thread whatever thread the
        // record callback arrives on; the call returns before the view is actually hidden.
        mShowRecordingViewHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Log.begin(TAG, "hideVoicePhotoRecordingView run");
                mVoicePhotoRecordingView.setVoiceRecordingBackgroundDrawable(null);
                mVoicePhotoRecordingView.setVoiceRecordingAnimationDrawable(null);

                if (uiController != null)
                {
                    uiController.hideFullScreenView();
                }

                if (mHasFocus)
                {
                    SoundUtil.playSound(pluginContext, 2);
                }
                timeIndicator.stop();

                Log.end(TAG, "hideVoicePhotoRecordingView run");
            }
        });
    }

    /**
     * init Voice Photo Recording View
     */
    public void initVoicePhotoRecordingView()
    {
        // Inflated without a parent; on a null result the method returns early, leaving
        // timeIndicator and the touch and focus listeners unset.
        mVoicePhotoRecordingView = (VoicePhotoRecordingView) pluginContext.inflateLayout(R.layout.voice_photo_recording_view,
            null);
        if (mVoicePhotoRecordingView == null)
        {
            return;
        }
        FrameLayout mShuttingParent = (FrameLayout) mVoicePhotoRecordingView.findViewById(R.id.count_down_circle_parent);
        // On tablets only, the bottom margins of the shutter area and of the timer are replaced by
        // one of three dimension values each, chosen by UIUtil.reparamsMarginOfDPI, with -1 passed
        // for the other three margins.
        if (AppUtil.isTabletProduct())
        {
            RelativeLayout timerIndicatorParent = (RelativeLayout) mVoicePhotoRecordingView
                .findViewById(R.id.timeidicator_parent);
            UIUtil.reparamsMarginForRelativeLayout(mShuttingParent, -1, -1, -1, UIUtil.reparamsMarginOfDPI(
                AppUtil.getDimensionPixelSize(R.dimen.shutting_parent_margin_bottom_big),
                AppUtil.getDimensionPixelSize(R.dimen.shutting_parent_margin_bottom),
                AppUtil.getDimensionPixelSize(R.dimen.shutting_parent_margin_bottom_small)));
            UIUtil.reparamsMarginForRelativeLayout(timerIndicatorParent, -1, -1, -1, UIUtil.reparamsMarginOfDPI(
                AppUtil.getDimensionPixelSize(R.dimen.shutting_timer_margin_bottom_big),
                AppUtil.getDimensionPixelSize(R.dimen.shutting_timer_margin_bottom),
                AppUtil.getDimensionPixelSize(R.dimen.shutting_timer_margin_bottom_small)));
        }
        mVoicePhotoRecordingView.setOnTouchListener(new View.OnTouchListener()
        {
            @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                // Returning true marks every touch on the recording view as handled, so touches on
                // it do not reach views beneath it while it is shown.
                return true;
            }
        });
        mShuttingParent.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                // Every touch event on the shutter area, not just a tap, calls stopVoiceRecording;
                // its gate lets only the first successful onStop through until the round ends.
                return stopVoiceRecording();
            }
        });
        mVoicePhotoRecordingView.setWindowFocusStatusListener(new VoicePhotoRecordingView.OnWindowFocusStatusListener()
        {
            @edu.umd.cs.findbugs.annotations.SuppressWarnings("UCF_USELESS_CONTROL_FLOW")
            @Override
            public void onWindowFocusChanged(boolean hasFocus)
            {
                mHasFocus = hasFocus;
            }
        });
        timeIndicator = (TimerTextView) mVoicePhotoRecordingView.findViewById(R.id.timeidicator);
    }

    /**
     * onVoicePhotoBeginHandler
     * @param voicePhotoRecordingLisenter 录音结束处理接口
     */
    public void onImageAvailableVoicePhotoBeginHandler(final VoicePhotoRecordingLisenter voicePhotoRecordingLisenter)
    {
        // Stored before any branch, so the record callbacks report to the latest caller.
        this.voicePhotoRecordingLisenter = voicePhotoRecordingLisenter;

        // A call during an active recording ends at once by reporting finished to the new
        // listener, and the running recording is left as it is.
        if (isVoiceRecoding)
        {
            voicePhotoRecordingLisenter.onVoiceRecordFinished();
            return;
        }

        // When checkCanRecord returns true the round is skipped. The interceptor is turned off for
        // this shot and onMediaSaveFinished is enabled to refresh the thumbnail. A toast is shown
        // with 2000 as its duration argument, and the caller gets onCannotVoiceRecordFinished.
        boolean isNotifiedTalkBackPlugin = VoiceRecordingState.checkCanRecord(pluginContext);
        if (isNotifiedTalkBackPlugin)
        {
            MediaSaveManager.instance().setStoreImageInterceptor(false);
            normalCaptureNeedUpdateThumbnail = true;
            mTipService.show(tipConfigurationToast, pluginContext.getString(R.string.toast_audionote_unusualtips), 2000);
            voicePhotoRecordingLisenter.onCannotVoiceRecordFinished();
            return;
        }
        // Otherwise the interceptor is turned on and the thumbnail refresh is left to the save
        // callback in onVoiceRecordFinished; a new VoiceRecordingState replaces any earlier one
        // before the view is shown.
        MediaSaveManager.instance().setStoreImageInterceptor(true);
        normalCaptureNeedUpdateThumbnail = false;
        mVoiceRecordingState = new VoiceRecordingState(pluginContext, mOnVoiceRecordLisenter, mStorageService, mUserActionService);
        showVoicePhotoRecordingView();
    }

    @Override
    public void onMediaSaveFinished(Uri uri)
    {
        Log.d(TAG, "onMediaSaveFinished uri = " + uri);

        // Ignored unless the last begin call skipped recording.
        if (!normalCaptureNeedUpdateThumbnail)
        {
            return;
        }
        // This lookup only checks that the URI resolves to a non-empty path; updateThumbnailByUri
        // queries the same URI again to get the file it decodes.
        String path = getSaveImageFilePath(uri);
        if (StringUtil.isEmptyString(path))
        {
            return;
        }
        updateThumbnailByUri(uri);
    }

    /**
     * show Voice Recording View
     */
    public void showVoicePhotoRecordingView()
    {
        Log.d(TAG, "showVoicePhotoRecordingView");
        // A view that failed to inflate makes the call a no-op, so isVoiceRecoding stays false.
        if (mVoicePhotoRecordingView == null)
        {
            return;
        }
        Log.d(TAG, "showVoicePhotoRecordingView != null");

        // Drawables are built on the calling thread and applied inside the posted runnable.
        final VoiceRecordingDrawableBackground voiceRecordingDrawableBackground = new VoiceRecordingDrawableBackground(
            pluginContext);
        final VoiceRecordingDrawableAnimation voiceRecordingDrawableAnimation = new VoiceRecordingDrawableAnimation(pluginContext);

        mShowRecordingViewHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "showVoicePhotoRecordingView post");

                // Nothing changes unless onStart returns true, and the state used is whichever one
                // the field holds when the runnable runs.
                if (mVoiceRecordingState.onStart())
                {
                    isVoiceRecoding = true;
                    mVoicePhotoRecordingView.setVoiceRecordingBackgroundDrawable(voiceRecordingDrawableBackground);
                    mVoicePhotoRecordingView.setVoiceRecordingAnimationDrawable(voiceRecordingDrawableAnimation);

                    // Without a UI controller the drawables are set but the view is neither shown
                    // nor started, while the timer still counts down.
                    if (uiController != null)
                    {
                        Log.d(TAG, "showVoicePhotoRecordingView uiController != null");
                        uiController.showFullScreenView(provider);
                        isCanTouchVoiceRecodingButton = true;
                        mVoicePhotoRecordingView.startVoiceRecordingView();
                    }
                    timeIndicator.countDown(10000L);
                }
            }
        });
    }

    /**
     * stop Voice Recording
     * @return isHandled
     */
    public boolean stopVoiceRecording()
    {
        Log.d(TAG, "stopVoiceRecording start");
        // After onStop succeeds the closed gate turns repeated stop requests into no-ops until a
        // record callback reopens it; a failed onStop leaves the gate open so a later request can
        // retry. The result is always true, so callers treat the event as consumed.
        if (mVoiceRecordingState != null && isCanTouchVoiceRecodingButton && mVoiceRecordingState.onStop())
        {
            isCanTouchVoiceRecodingButton = false;
        }
        return true;
    }

    /**
     * update Thumbnail By Path
     * @param path 路径
     */
    public void updateThumbnailByPath(String path)
    {
        // Reads the whole saved file, decodes it with its EXIF orientation through
        // Util.makeBitmap, shrinks it with BitmapUtil.toTumbnailBitmap and pushes the result to
        // the ThumbnailService.
        byte[] data = FileUtil.readBytes(path);
        Bitmap thumb = Util.makeBitmap(data, 540, ExifUtil.getOrientation(data));
        thumb = BitmapUtil.toTumbnailBitmap(thumb);
        mThumbnailService.updateThumbnail(thumb);
    }

    /**
     * update Thumbnail By Uri
     * @param uri 路径
     */
    public void updateThumbnailByUri(Uri uri)
    {
        // Shares the decode path with the recorded-shot case by resolving the URI to a file path
        // first.
        updateThumbnailByPath(getSaveImageFilePath(uri));
    }
}
