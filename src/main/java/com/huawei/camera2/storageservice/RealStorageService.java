/*
 * Runs as a bound Android service that saves camera output on background AsyncTasks: JPEG images
 * go into storage or the media store, raw captures are written as DNG files and then
 * media-scanned, and videos are inserted into the media store. Clients bind, get the instance from
 * LocalBinder, optionally register a Listener, then submit save tasks. Only JPEG saves are counted
 * in mRemainTasks. That count goes up on submission and down in ImageSaveTask.onPostExecute, and
 * the Listener is told when it crosses the limit of 100. Burst frames write into URIs prepared by
 * UriPrepareThread and share one orientation per burst tag through mJpegOrientationMap.
 */
package com.huawei.camera2.storageservice;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.camera2.DngCreator;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Size;

import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.plugin.core.CaptureImage;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.exif.Exif;
import com.huawei.camera2.utils.radar.CameraBusinessMonitor;
import com.huawei.camera2.utils.radar.CameraBusinessRadar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.WeakHashMap;

public class RealStorageService extends Service {
    /**
     * The tag is built from the StorageService interface's simple name, not this class's, so log
     * filters must match that name.
     */
    private static final String TAG = "osgi NCAM_" + StorageService.class.getSimpleName();
    /**
     * Limit on JPEG save tasks that are pending at the same time; raw and video tasks are never
     * counted against it.
     */
    private static final int MAX_REMAIN_TASKS_COUNT = 100;
    private final IBinder mBinder = new LocalBinder();
    private Listener mListener;
    /**
     * Number of ImageSaveTasks submitted but not yet through onPostExecute; addImageSaveTask
     * increments it and ImageSaveTask.onPostExecute decrements it.
     */
    private int mRemainTasks;
    /**
     * Set when a VideoSaveTask is constructed and cleared to null once that task's media-store
     * insertion returns, whether or not it succeeded.
     */
    private String mTempVideoFilePath;
    /**
     * Maps a burst tag to the EXIF orientation read from that burst's first saved frame. Accessed
     * only while holding the service's lock, and keys are weak so entries can go once the tag
     * strings are unreferenced. It is null until onCreate runs.
     */
    private volatile WeakHashMap<String, Integer> mJpegOrientationMap;

    private void onQueueAvailable() {
        if (mListener != null) {
            mListener.onQueueStatus(false);
        }
    }

    private void onQueueFull() {
        if (mListener != null) {
            mListener.onQueueStatus(true);
        }
    }

    /**
     * A request made while full is only logged and dropped, so its PictureSavedCallback never
     * fires. With 99 pending, this call raises the count to 100, the listener receives
     * onQueueStatus(true), and the next call is rejected.
     */
    public void addImageSaveTask(ImageSaveRequest request) {
        Log.d(TAG, "addImageSaveTask mRemainTasks = " + mRemainTasks);
        if (isQueueFull()) {
            Log.e(TAG, "Cannot add image when the queue is full");
            return;
        }

        ImageSaveTask task = new ImageSaveTask(request);
        mRemainTasks++;
        if (isQueueFull()) {
            onQueueFull();
        }
        task.execute();
    }


    /**
     * Executes immediately with no queue check and does not touch mRemainTasks.
     */
    public void addRawImageSaveTask(String path, String title, DngCreator dngCreator, CaptureImage raw, ImageSavedCallback callback) {
        new RawImageSaveTask(path, title, dngCreator, raw, callback).execute();
    }

    /**
     * The task's constructor records path in mTempVideoFilePath before execution starts.
     */
    public void addVideoSaveTask(String path, long duration, ContentValues values, ContentResolver resolver) {
        new VideoSaveTask(path, duration, values, resolver).execute();
    }

    public int getRemainSaveTaskCount() {
        return mRemainTasks;
    }

    public String getTempVideoFilePath() {
        return mTempVideoFilePath;
    }

    /**
     * Uses >= so the queue still reads as full if the count ever passes the limit.
     */
    public boolean isQueueFull() {
        return mRemainTasks >= MAX_REMAIN_TASKS_COUNT;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }


    @Override
    public void onCreate() {
        Log.v(TAG, "StorageService : onCreate");
        mJpegOrientationMap = new WeakHashMap<>();
        mRemainTasks = 0;
    }


    @Override
    public void onDestroy() {
        // Releases UriPrepareThread's resources along with the service.
        UriPrepareThread.instance().onDestory();
        Log.v(TAG, "StorageService : onDestroy");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Reports the current queue state at once, so a newly attached listener knows whether it may
     * submit without waiting for the next transition; passing null just detaches.
     */
    public void setListener(Listener listener) {
        mListener = listener;
        if (listener == null) {
            return;
        }
        listener.onQueueStatus(isQueueFull());
    }

    /**
     * Holds one JPEG save. Its fields are package-private and ImageSaveTask overwrites width,
     * height, orientation and location while saving.
     */
    public static class ImageSaveRequest {
        ContentResolver cr;

        PictureSavedCallback pictureSavedCallback;
        String title;
        long date;
        Location location;
        int width;
        int height;

        int orientation;
        byte[] jpeg;
        String savePath;
        boolean isHdr;
        boolean hasDepthInfo;
        boolean isAddToMediaStore;

        /**
         * The constructor keeps the caller's jpeg array reference rather than a copy, so the
         * caller must not modify it until the save finishes.
         */
        @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP2")
        public ImageSaveRequest(ContentResolver cr, String title, String savePath, long date, Location location, int orientation, boolean isHdr, boolean hasDepthInfo,
                byte[] jpeg, int width, int height, boolean isAddToMediaStore, PictureSavedCallback pictureSavedCallback) {
            super();
            this.cr = cr;
            this.title = title;
            this.savePath = savePath;
            this.date = date;
            this.location = location;
            this.orientation = orientation;
            this.jpeg = jpeg;
            this.width = width;
            this.height = height;
            this.isHdr = isHdr;
            this.hasDepthInfo = hasDepthInfo;
            this.isAddToMediaStore = isAddToMediaStore;
            this.pictureSavedCallback = pictureSavedCallback;
        }
    }

    /**
     * An interface which can be used to observe the status of
     * StorageService.
     */
    public interface Listener {
        /**
         * Called when a media file has been saved.
         * @param uri  The URI returned by saving this specific media file
         */
        void onMediaSaved(Uri uri);

        /**
         * Called when StorageService changes from accepting new tasks
         * to not accepting new tasks, or vice-versa.
         * @param isQueueFull  Whether the queue of StorageService is
         * full.
         */
        void onQueueStatus(boolean isQueueFull);
    }

    /**
     * An interface which will be used to listen to the picture saved event.
     */
    public interface PictureSavedCallback {
        /**
         * Called when the image is saved.
         * @param pictureUri The path of the picture.
         */
        void onPictureSaved(String pictureUri);
    }

    private class ImageSaveTask extends AsyncTask<Void, Void, Uri> {
        private ImageSaveRequest imageSaveRequest;

        public ImageSaveTask(ImageSaveRequest imageSaveRequest) {
            this.imageSaveRequest = imageSaveRequest;
        }


        @Override
        protected Uri doInBackground(Void... params) {
            long t = System.currentTimeMillis();
            Uri uri = null;
            // When either dimension is unknown, only the JPEG header is decoded
            // (inJustDecodeBounds) to fill width and height without allocating pixels.
            if (imageSaveRequest.width == 0 || imageSaveRequest.height == 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageSaveRequest.jpeg, 0, imageSaveRequest.jpeg.length, options);
                imageSaveRequest.width = options.outWidth;
                imageSaveRequest.height = options.outHeight;
            }
            boolean isBurstDataArray = CameraUtil.isBurstPicture(imageSaveRequest.jpeg);
            // Burst frames take a URI that was reserved in advance; a null result means no slot is
            // available for this frame.
            StorageUri storageUri = UriPrepareThread.instance().getUri(isBurstDataArray);

            if (storageUri != null && storageUri.getUri() != null) {
                String burstPhotoTag = storageUri.getBurstPhotoTag();
                // Every frame with the same burst tag gets one orientation. The first frame reads
                // it from its EXIF and caches it, and later frames reuse it. The lock makes the
                // check-then-put atomic across concurrently running tasks.
                if (storageUri.isBurstPhoto() && burstPhotoTag != null) {
                    int orientation;
                    // read jpeg orientation, when duplicate orientation, just get orientation from mJpegOrientationMap;
                    synchronized (RealStorageService.this) {
                        if (!mJpegOrientationMap.containsKey(burstPhotoTag)) {
                            orientation = Exif.getOrientation(Exif.getExif(imageSaveRequest.jpeg));
                            mJpegOrientationMap.put(burstPhotoTag, orientation);
                            Log.d(TAG, "updateImage: read jpeg orientation = " + orientation);
                        } else {
                            orientation = mJpegOrientationMap.get(burstPhotoTag);
                            Log.d(TAG, "updateImage: get jpeg orientation = " + orientation);
                        }
                    }
                    imageSaveRequest.orientation = orientation;
                }
                Uri currentUri = storageUri.getUri();
                // The prepared URI's location replaces whatever location the request carried, even
                // if it is null.
                imageSaveRequest.location = storageUri.getLocation();
                Log.d(TAG, "storage update image ");
                uri = Storage.updateImage(imageSaveRequest.cr, currentUri, null, imageSaveRequest.savePath,
                        imageSaveRequest.location, imageSaveRequest.orientation, imageSaveRequest.jpeg,
                        imageSaveRequest.width, imageSaveRequest.height,
                        imageSaveRequest.isHdr, imageSaveRequest.hasDepthInfo);
                if (uri == null) {
                    CameraBusinessMonitor.reportSavePictureFailedEvent(imageSaveRequest.title, imageSaveRequest.savePath, 1, null);
                }
                Log.d(TAG, "updateImage: " + uri);
            } else {
                // A burst frame with no reserved URI is discarded. Returning null suppresses both
                // callbacks, but onPostExecute still decrements the pending count.
                if (CameraUtil.isBurstPicture(imageSaveRequest.jpeg)) {
                    Log.d(TAG, "storageUri is null, redundant burst images need not to store. ");
                    return null;
                }
                //parse gps info from jpeg
                if (imageSaveRequest.location == null) {
                    imageSaveRequest.location = CameraUtil.getExifLocation(imageSaveRequest.jpeg);
                    Log.d(TAG, "imageSaveRequest location is null, so read from jpeg success? " + (imageSaveRequest.location != null));
                }
                uri = Storage.addImage(imageSaveRequest.cr, imageSaveRequest.title, imageSaveRequest.savePath,
                        imageSaveRequest.date, imageSaveRequest.location, imageSaveRequest.orientation, imageSaveRequest.jpeg,
                        imageSaveRequest.width, imageSaveRequest.height,
                        imageSaveRequest.isHdr, imageSaveRequest.hasDepthInfo, imageSaveRequest.isAddToMediaStore);
                Log.d(TAG, "addImage: " + uri);
            }

            Log.v(TAG, String.format("[schedule] ImageSaveTask cost: %d", System.currentTimeMillis() - t));
            return uri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            if (mListener != null && uri != null) {
                mListener.onMediaSaved(uri);
            }
            if (imageSaveRequest.pictureSavedCallback != null && uri != null) {
                imageSaveRequest.pictureSavedCallback.onPictureSaved(Util.picUri2Path(imageSaveRequest.cr, uri));
            }
            final boolean wasQueueFull = isQueueFull();
            mRemainTasks--;
            if (isQueueFull() != wasQueueFull) {
                onQueueAvailable();
            }
        }
    }

    /**
     * An interface which will be used to inform callers of RealStorageService
     * that the image is saved.
     */
    public interface ImageSavedCallback {
        /**
         * Will be called when one image is saved.
         */
        void onImageSaved();
    }

    public class LocalBinder extends Binder {
        /**
         * Gets the StorageService instance pointer which can then be used
         * to manipulate the service object.
         * @return StorageService instance.
         */
        public RealStorageService getService() {
            return RealStorageService.this;
        }
    }

    /**
     * Writes one raw capture as a DNG file through DngCreator, then asks the media scanner to
     * index it.
     */
    public class RawImageSaveTask extends AsyncTask<Void, Void, File> {

        private String path;
        private String title;
        private DngCreator dngCreator;
        private ImageSavedCallback imageSavedCallback;
        private CaptureImage raw;
        /**
         * Set when writing throws, so onPostExecute skips the media scan; the callback still runs.
         */
        private boolean writeFailed;

        public RawImageSaveTask(String path, String title, DngCreator dngCreator, CaptureImage raw, ImageSavedCallback imageSavedCallback) {
            this.path = path;
            this.title = title;
            this.dngCreator = dngCreator;
            this.imageSavedCallback = imageSavedCallback;
            this.raw = raw;
        }

        @Override
        protected File doInBackground(Void... params) {

            // A null or empty capture returns null, so onPostExecute neither calls the callback
            // nor scans, and raw is not released on this path.
            if (null == raw || 0 == raw.getData().length) {
                return null;
            }

            // The file is <path>/<title>.dng, and FileOutputStream replaces any existing file with
            // that name.
            File file = new File(path, title + ".dng");
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(file);
                dngCreator.writeByteBuffer(output, new Size(raw.getWidth(), raw.getHeight()), ByteBuffer.wrap(raw.getData()), 0);
            } catch (IOException e) {
                Log.e(TAG, "doInBackground writeByteBuffer exception:" + e.getMessage());
                writeFailed = true;
                CameraBusinessMonitor.reportSavePictureFailedEvent(title, path, 2, null);
                CameraBusinessRadar.saveRadarWithLog("103", "1101",
                        "SS2013", 65,
                        "save raw failed path(" + path + "),title(" + title + ")");

            } finally {
                // Releases the capture buffer and closes the stream whatever the outcome. The File
                // is still returned after a failed write, so onPostExecute sees a non-null result.
                raw.release();
                raw = null;
                closeOutput(output);
            }
            return file;
        }


        private void closeOutput(OutputStream output) {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.e(TAG, "closeOutput exception:" + e.getMessage());
                }
            }
        }
        @Override
        protected void onPostExecute(File file) {
            if (file != null) {
                // Requires a non-null imageSavedCallback whenever a file was returned; it is
                // called even if the write failed.
                imageSavedCallback.onImageSaved();
                // A file whose write failed is not scanned.
                if (writeFailed) {
                    return;
                }
                //update gallery
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[]{file.getPath()}, /* paths */
                        null, /* mimeTypes */
                        new MediaScannerConnection.MediaScannerConnectionClient() {
                            public void onMediaScannerConnected() {
                                // ignore
                            }

                            public void onScanCompleted(String path, Uri uri) {
                                Log.i(TAG, "Scanned " + path + ":");
                                Log.i(TAG, "-> uri=" + uri);
                            }
                        });
            }
        }
    }

    /**
     * Inserts a recorded video into the media store and reports the resulting URI to the Listener.
     */
    public class VideoSaveTask extends AsyncTask<Void, Void, Uri> {

        private String path;
        private ContentValues values;
        private ContentResolver resolver;
        private long duration;

        public VideoSaveTask(String path, long duration, ContentValues values, ContentResolver resolver) {
            this.path = path;
            this.duration = duration;
            // Copies the values so later changes by the caller do not affect the insertion.
            this.values = new ContentValues(values);
            this.resolver = resolver;
            mTempVideoFilePath = this.path;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            // The file's own duration is read only when the caller passed a positive one, and
            // replaces it only if that reading is also positive; otherwise the caller's value is
            // used.
            if (duration > 0) {
                // substitute the duration read from the file, if available.
                int newDuration = Util.getVideDuration(path, null);
                if (newDuration > 0) {
                    duration = newDuration;
                }
            }

            Uri uri = null;
            try {
                // Any exception is logged and leaves uri null.
                uri = Util.storeVideo(resolver, path, values, duration);
            } catch (Exception e) {
                Log.e(TAG, "failed to add video to media store", e);
            }
            // Cleared after success or failure, so a null path means this task's insertion has
            // returned.
            mTempVideoFilePath = null;
            return uri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            // Unlike the image path, the listener is called even when uri is null, so onMediaSaved
            // must accept null here.
            if (mListener != null) {
                mListener.onMediaSaved(uri);
            }
        }

    }
}
