/*
 * Prepares image URIs ahead of capture on one background thread, through Storage.newImage, so a
 * capture can take a ready URI. prepareUri records one pending request and wakes the thread. run
 * turns that request into a StorageUri and adds it to mQuickUriQueue. getUri waits for any pending
 * request, then polls the queue head if its burst flag suits the caller. All shared fields are
 * guarded by the instance monitor. A ten-second timer, rearmed when the thread goes idle and after
 * each hand-out, passes every unclaimed URI to the cleanup listener.
 */
package com.huawei.camera2.storageservice;

import android.content.ContentResolver;
import android.location.Location;
import android.net.Uri;

import com.huawei.camera2.utils.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Prepare background thread generate this uri
 */
public class UriPrepareThread extends Thread {
    private static final String TAG = "osgi NCAM_" + UriPrepareThread.class.getSimpleName();
    private boolean mStop;
    private ContentResolver mResolver;
    private String mTitle;
    private String mSavePath;
    private int mWidth;
    private int mHeight;
    private Queue<StorageUri> mQuickUriQueue = new LinkedList<StorageUri>();
    private Timer mUriCleanUpTimer;
    /**
     * Set when a timer is cancelled, which makes a running cleanupUri stop between entries. The
     * timer task clears it again just before it cleans.
     */
    private boolean mCancelTimer;
    private UriCleanUpListener mListener;
    private long mDataTaken;
    private boolean mIsBurst;
    private String mBurstPhotoTag;
    private Location mLocation;
    /**
     * True from prepareUri until run, or the next prepareUri, has turned the stored fields into a
     * queued URI; getUri waits while it is set.
     */
    private boolean mRequestPending;

    /**
     * UriCleanUpListener: delete uri listener
     */
    public interface UriCleanUpListener {
        void deleteUri(Uri uri);
    }

    /**
     * The holder idiom creates the instance, and therefore starts the thread, on the first call to
     * instance().
     */
    private static class UriPrepareThreadHolder {
        private static UriPrepareThread instance = new UriPrepareThread();
    }

    /**
     * UriPrepareThread: name and start the thread
     */
    private UriPrepareThread() {
        setName("UriPrepareThread");
        // The thread starts inside the constructor, so it is already running when instance() first
        // returns.
        start();
    }

    /**
     * Cancel Timer
     */
    private void cancelTimer() {
        if (mUriCleanUpTimer != null) {
            mCancelTimer = true;
            mUriCleanUpTimer.cancel();
            mUriCleanUpTimer = null;
        }
    }

    /**
     * cleanup Up queue Uri
     *
     */
    private void cleanupUri() {
        // Takes entries from the head of the queue and gives each URI to the listener. When no
        // listener is set, the entries are simply dropped from the queue.
        synchronized (this) {
            Log.i(TAG, "cleanupUri");
            //while the queue is not empty and not cancel timer , remove all uri
            while (!mQuickUriQueue.isEmpty() && !mCancelTimer) {
                StorageUri uriElement = mQuickUriQueue.poll();
                if (uriElement != null) {
                    if (mListener != null) {
                        mListener.deleteUri(uriElement.getUri());
                    }
                    Log.i(TAG, "remove uri: " + uriElement.toString());
                } else {
                    //if uri Element is null, return
                    return;
                }
            }
        }
    }

    /**
     * Reads the request fields and changes the queue, so it runs while holding the monitor; both
     * callers, prepareUri and run, do. With a non-positive width or height nothing is inserted and
     * uri stays null. A single capture with a null uri is dropped. A burst still queues an entry
     * with a null uri, which isUriQueueElementValid later removes.
     */
    private void generateUri() {
        Uri uri = null;
        StorageUri storageUri = null;
        //If the width and height > 0, insert content resolver and get a uri
        if (isImageSizeValid()) {
            uri = Storage.newImage(mResolver, mTitle, mSavePath, mDataTaken, mWidth, mHeight);
        }
        try {
            storageUri = new StorageUri(uri, mIsBurst, mBurstPhotoTag, mLocation);
            Log.d(TAG, "newImage: " + storageUri);
        } catch (Exception e) {
            Log.e(TAG, "create storage uri error:" + e);
        }

        //if not burst photo and uri is null return
        if (null == uri) {
            if (!mIsBurst) {
                Log.d(TAG, "single capture generateUri failed");
                return;
            } else {
                Log.d(TAG, "generateUri failed, " +
                        "burst insert mQuickUriQueue storageUri's uri null.");
            }
        }
        mQuickUriQueue.add(storageUri);
    }

    public static UriPrepareThread instance() {
        return UriPrepareThreadHolder.instance;
    }

    private boolean isImageSizeValid() {
        return (mWidth > 0 && mHeight > 0);
    }

    /**
     * judge Storage Uri is or not match
     * @param isBurst isBurstPhoto
     * @return true for matching
     */
    private boolean isStorageUriMatching(boolean isBurst) {
        StorageUri storageUri = mQuickUriQueue.peek();
        if (isBurst) {
            if (null == storageUri) {
                Log.d(TAG, "Top object of mQuickUriQueue is null !");
                return false;
            }

            if (!isUriQueueElementValid(storageUri)) {
                return false;
            }

            if (!storageUri.isBurstPhoto()) {
                Log.d(TAG, "Do not let burst capture photo use single capture photo storage uri");
                startTimer();
                return false;
            }
        } else {
            if (null != storageUri && storageUri.isBurstPhoto()) {
                Log.d(TAG, "Do not let single capture photo use burst capture photo storage uri");
                startTimer();
                return false;
            }
        }
        return true;
    }

    /**
     * judge Storage Uri element is or not valid
     * @param storageUri storageUri
     * @return  false for not valid
     */
    private boolean isUriQueueElementValid(StorageUri storageUri) {
        if (storageUri.getUri() == null) {
            Log.d(TAG, "remove the top object of mQuickUriQueue");
            try {
                // remove() throws on an empty queue; the catch only logs, and the method still
                // returns false.
                mQuickUriQueue.remove();
            } catch (Exception e) {
                Log.e(TAG, "mQuickUriQueue is empty. " + e.getMessage());
            }
            startTimer();
            return false;
        }
        return true;
    }

    /**
     * Cancels any earlier timer so that only one is armed at a time. The task compares
     * mUriCleanUpTimer with its own timer while holding the lock, so a task that fires just as it
     * is replaced does nothing. Each java.util.Timer runs its own background thread, and cancel
     * ends that thread.
     */
    private void startTimer() {
        cancelTimer();
        final Timer timer = new Timer();
        mUriCleanUpTimer = timer;
        mUriCleanUpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (UriPrepareThread.this) {
                    if (mUriCleanUpTimer != timer) {
                        return;
                    }
                    mCancelTimer = false;
                    cleanupUri();
                }
            }
        }, 10000L);
    }

    /**
     * isBurst whether burst capture photo
     *
     * @param isBurst true for burst
     * @return StorageUri
     */
    public StorageUri getUri(boolean isBurst) {
        // The cleanup timer is cancelled first so the queue is not drained while the caller waits.
        // When the queue is empty, the method waits until run finishes the pending request, then
        // applies the same burst check. An interrupt does not end the wait; the loop checks
        // mRequestPending again. Handing out a URI rearms the timer for whatever remains in the
        // queue.
        synchronized (this) {
            Log.v(TAG, "getUri");
            cancelTimer();

            if (mQuickUriQueue.isEmpty()) {
                while (mRequestPending) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        continue;
                    }
                }
                if (!mQuickUriQueue.isEmpty()) {
                    if (isStorageUriMatching(isBurst)) {
                        StorageUri storageUriFromQueue = mQuickUriQueue.poll();
                        startTimer();
                        return storageUriFromQueue;
                    }
                    return null;
                } else {
                    return null;
                }
            }

            if (isStorageUriMatching(isBurst)) {
                StorageUri storageUriFromQueue = mQuickUriQueue.poll();
                startTimer();
                return storageUriFromQueue;
            }
        }
        return null;
    }

    public void onDestory() {
        synchronized (this) {
            // Cleared under the lock; the next prepareUri supplies a new resolver.
            mResolver = null;
        }
    }

    /**
     * prepare Uri and insert your information <br/>
     *
     * @param resolver    ContentResolver
     * @param title       name
     * @param savePath    image save directory
     * @param dataTaken   capture photo time
     * @param width       image width
     * @param height      image height
     * @param orientation image orientation
     * @param isBurst     whether burst capture photo
     */
    public void prepareUri(ContentResolver resolver, String title,
                           String savePath, long dataTaken, int width, int height, int orientation,
                           boolean isBurst, String burstPhotoTag, Location location) {
        // An orientation that is not a multiple of 180 swaps width and height; for example,
        // 4000x3000 at 90 degrees is stored as 3000x4000. If the previous request has not been
        // used yet, it is generated here on the caller's thread before its fields are overwritten,
        // so that request is not lost. notifyAll then wakes run, and also any getUri waiters,
        // which keep waiting while the flag is set.
        synchronized (this) {
            Log.v(TAG, "prepareUri");
            //if orientation change the width and height
            if ((orientation % 180) != 0) {
                int temp = height;
                height = width;
                width = temp;
            }
            if (mRequestPending) {
                Log.d(TAG, "prepare uri too fast, so use current thread to generate uri!");
                cancelTimer();
                generateUri();
            }
            mRequestPending = true;
            //save variable
            mResolver = resolver;
            mTitle = title;
            mSavePath = savePath;
            mWidth = width;
            mHeight = height;
            mDataTaken = dataTaken;
            mIsBurst = isBurst;
            mBurstPhotoTag = burstPhotoTag;
            mLocation = location;
            notifyAll();
        }
    }

    @Override
    public void run() {
        // Holds the monitor for its whole life and releases it only inside wait(). When idle, it
        // rearms the cleanup timer and waits. When a request is pending, it generates the URI,
        // clears the flag and wakes any getUri callers. After that, the next pass arms the timer
        // again.
        synchronized (this) {
            while (!mStop) {
                if (!mRequestPending) {
                    try {
                        cancelTimer();
                        startTimer();
                        wait();
                    } catch (InterruptedException ex) {
                        // do nothing
                    }
                } else {
                    cancelTimer();
                    generateUri();
                    mRequestPending = false;
                    notifyAll();
                }
            }
        }
    }

    public void setUriCleanUpListener(UriCleanUpListener listener) {
        // cleanupUri reads this listener on the timer thread under the same lock.
        synchronized (this) {
            mListener = listener;
        }
    }
}
