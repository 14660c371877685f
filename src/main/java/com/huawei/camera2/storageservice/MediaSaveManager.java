/*
 * A process-wide singleton that binds to RealStorageService and forwards image, raw image and
 * video save requests to it. Requests are dropped while the service is not connected. The service
 * reports back through one listener built in the constructor. Each saved Uri is broadcast as a new
 * picture or video by its MIME type and then passed to save-finished listeners. Queue-full changes
 * are cached and passed to queue listeners. bindMediaSaveService comes first, but the service
 * field is set only when onServiceConnected arrives, so store calls made before that return early.
 * An interceptor flag can hold one image request until storeImageAfterInterceptor queues it.
 */
package com.huawei.camera2.storageservice;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.camera2.DngCreator;
import android.location.Location;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.huawei.camera2.api.plugin.core.CaptureImage;
import com.huawei.camera2.utils.MediaNameUtil;
import com.huawei.camera2.utils.StringUtil;
import com.huawei.camera2.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class MediaSaveManager {
    private static final String TAG = "HwCamera2" + MediaSaveManager.class.getSimpleName();

    private static MediaSaveManager instance;
    private RealStorageService mMediaSaveService;

    /**
     * When true, storeImageAync keeps the request in voicePhotoimageSaveRequest instead of queuing
     * it, and a newer held request replaces an older one.
     */
    private boolean mStoreImageInterceptor = false;
    private RealStorageService.ImageSaveRequest voicePhotoimageSaveRequest;
    /**
     * The last status reported by the service, replayed to each queue listener as it is added.
     */
    private boolean mIsQueueFull = false;

    /**
     * Created lazily under the class lock, so concurrent first calls share one object.
     */
    public static MediaSaveManager instance() {
        synchronized (MediaSaveManager.class) {
            if (instance == null) {
                instance = new MediaSaveManager();
            }
            return instance;
        }
    }

    public interface OnQueueFullListener {
        void onnQueueFullStatus(boolean isFull);
    }

    public interface MediaSaveFinishedListener {
        void onMediaSaveFinished(Uri uri);
    }

    private List<OnQueueFullListener> mListeners;
    private List<MediaSaveFinishedListener> mMediaSaveFinishedListeners;
    private Context mContext;

    private MediaSaveManager() {
        mOnMediaSaveServiceListener = new RealStorageService.Listener() {
            @Override
            public void onMediaSaved(Uri uri) {
                // mContext is null after unbinding, so late callbacks are dropped here.
                if (mContext == null || uri == null) {
                    return;
                }

                // The type comes from the content resolver. If there is none, neither a broadcast
                // nor the save-finished listeners run.
                String mimeType = mContext.getContentResolver().getType(uri);
                if (StringUtil.isEmptyString(mimeType)) {
                    return;
                }

                final boolean isVideoMimeType = mimeType.startsWith("video/");
                if (isVideoMimeType) {
                    Util.broadcastNewVideo(mContext, uri);
                } else if (mimeType.startsWith("image/")) {
                    Util.broadcastNewPicture(mContext, uri);
                } else {
                    Log.e(TAG, String.format("Unknown new media with MIME type: %s, uri: %s", mimeType, uri.getPath()));
                }
                if (mMediaSaveFinishedListeners!=null) {
                    // A copy: a listener may remove itself when it hears of the saved media.
                    for (MediaSaveFinishedListener l
                            : new ArrayList<MediaSaveFinishedListener>(mMediaSaveFinishedListeners)) {
                        l.onMediaSaveFinished(uri);
                    }
                }
                Log.d(TAG, "CaptureEvent: onMediaSaved.");
            }

            @Override
            public void onQueueStatus(boolean full) {
                Log.d(TAG, "CaptureEvent onQueueStatus callback, full = " + full);
                mIsQueueFull = full;
                if (mListeners == null) {
                    return;
                }
                for (OnQueueFullListener la : mListeners) {
                    la.onnQueueFullStatus(full);
                }
            }
        };
    }

    private RealStorageService.Listener mOnMediaSaveServiceListener;

    /**
     * Keeps the context for resolver access and broadcasts. BIND_AUTO_CREATE starts the service
     * when needed, but the service is usable only after mConnection reports it.
     */
    public void bindMediaSaveService(Context context) {
        Log.v(TAG, "bindMediaSaveService");
        mContext = context;
        Intent intent = new Intent(context, RealStorageService.class);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Detaches the listener before unbinding, so no callback reaches this manager afterwards.
     * Clearing mContext makes the store methods return early until the next bind.
     */
    public void unbindMediaSaveService() {
        Log.v(TAG, "unbindMediaSaveService");
        if (mMediaSaveService != null) {
            mMediaSaveService.setListener(null);
            mMediaSaveService = null;
        }
        if (mConnection != null && mContext != null) {
            mContext.unbindService(mConnection);
        }

        mContext = null;
    }

    public void setStoreImageInterceptor(boolean storeImageInterceptor) {
        mStoreImageInterceptor = storeImageInterceptor;
    }

    /**
     * Attaches the callback to the held request and queues it. When no request is held, this does
     * nothing.
     */
    public void storeImageAfterInterceptor(RealStorageService.PictureSavedCallback cb) {
        if (voicePhotoimageSaveRequest != null) {
            voicePhotoimageSaveRequest.pictureSavedCallback = cb;
            mMediaSaveService.addImageSaveTask(voicePhotoimageSaveRequest);
        }
    }

    public void storeImageAync(byte[] imgData, long time, String title, String folder, int width, int height, boolean mirror,
            boolean isPreviewSize, Location loc, int orientation, boolean isDarkMirror, RealStorageService.PictureSavedCallback cb) {
        if (mContext == null || mMediaSaveService == null) {
            return;
        }

        // A zero time stands for now, and an empty title is built from that time. Callers may
        // therefore pass 0 and an empty title.
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        if (StringUtil.isEmptyString(title)) {
            title = MediaNameUtil.createJpegName(time);
        }
        Log.d(TAG, "storage image title is " + title);
        Log.d(TAG, "storage image savePath is " + folder);

        if (!mStoreImageInterceptor) {
            mMediaSaveService.addImageSaveTask(new RealStorageService.ImageSaveRequest(mContext.getContentResolver(), title, folder, time, loc, orientation, mirror, isPreviewSize, imgData, width, height, isDarkMirror, cb));
        } else {
            voicePhotoimageSaveRequest = new RealStorageService.ImageSaveRequest(mContext.getContentResolver(), title, folder, time, loc, orientation, mirror, isPreviewSize, imgData, width, height, isDarkMirror, cb);
        }
    }

    public void storeRawImageAync(String title, String savePath, DngCreator dngCreator, CaptureImage image,
            RealStorageService.ImageSavedCallback imageSavedCallback) {
        if (mContext == null || mMediaSaveService == null) {
            return ;
        }
        mMediaSaveService.addRawImageSaveTask(title, savePath, dngCreator, image, imageSavedCallback);

    }

    /**
     * Returns null until the service is connected.
     */
    public String getTempVideoFilePath() {
        if (mMediaSaveService == null)
            return null;
        return mMediaSaveService.getTempVideoFilePath();
    }

    public void storeVideo(String filePath, ContentValues contentValues, long duration) {
        if (mContext == null || mMediaSaveService == null) {
            return ;
        }
        Log.i(TAG, "recording duration = " + duration);
        mMediaSaveService.addVideoSaveTask(filePath, duration, contentValues, mContext.getContentResolver());
    }

    /**
     * Null listeners are ignored, and a new listener hears the cached status at once. Duplicates
     * are not filtered here, so a listener added twice is notified twice.
     */
    public void addQueueFullListener(OnQueueFullListener l) {
        if (l == null) {
            return;
        }
        if (mListeners == null) {
            mListeners = new ArrayList<OnQueueFullListener>();
        }
        mListeners.add(l);
        l.onnQueueFullStatus(mIsQueueFull);
    }

    public void removeQueueFullListener(OnQueueFullListener l) {
        if (mListeners == null) {
            return;
        }
        mListeners.remove(l);
    }

    /**
     * A listener is kept only once, however often it is added.
     */
    public void addMediaSaveFinishedListener(MediaSaveFinishedListener l) {
        if (l == null) {
            return;
        }
        if (mMediaSaveFinishedListeners == null) {
            mMediaSaveFinishedListeners = new ArrayList<MediaSaveFinishedListener>();
        }
        if (!mMediaSaveFinishedListeners.contains(l)) {
            mMediaSaveFinishedListeners.add(l);
        }
    }

    public void removeMediaSaveFinishedListener(MediaSaveFinishedListener l) {
        if (mMediaSaveFinishedListeners == null) {
            return;
        }
        mMediaSaveFinishedListeners.remove(l);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Log.v(TAG, "ServiceConnection : onServiceConnected");
            // Only a LocalBinder is accepted. The service and its listener are set together, so
            // callbacks flow as soon as it connects.
            if (service instanceof RealStorageService.LocalBinder) {
                RealStorageService.LocalBinder binder = (RealStorageService.LocalBinder) service;

                mMediaSaveService = binder.getService();
                mMediaSaveService.setListener(mOnMediaSaveServiceListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(TAG, "ServiceConnection : onServiceDisconnected");
            if (mMediaSaveService != null) {
                mMediaSaveService.setListener(null);
                mMediaSaveService = null;
            }
        }
    };

    /**
     * Returns zero while the service is not connected.
     */
    public int getRemainSaveTaskCount() {
        if (mMediaSaveService == null)
            return 0;
        return mMediaSaveService.getRemainSaveTaskCount();
    }
}
