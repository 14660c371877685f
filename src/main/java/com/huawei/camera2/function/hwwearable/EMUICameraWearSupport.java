/*
 * Bridges the phone camera and a paired watch. Preview frames are throttled, cropped to a centred
 * square and JPEG-compressed on a background handler thread, then sent to the watch. Paths
 * received from the watch are dispatched to the snap, focus, exit, direction and connection
 * callbacks of ICameraWearSupport. tryToConnected must run before processPreviewData, since frames
 * are dropped until it creates the decode thread and its handler, and disConnect tears both down.
 * A DropHelper shared between the caller and the decode thread counts pending requests, and
 * mSendPreviewCount counts frames sent without a preview_received reply.
 */
package com.huawei.camera2.function.hwwearable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Scanner;

public class EMUICameraWearSupport implements TransHelper.DataChangedListener {

    /**
     * Callbacks into the camera side; every caller shown here ignores the int results.
     */
    public interface ICameraWearSupport {
        public int do_snap();

        public int do_focus(float x, float y, float width, float height);

        public int exit();

        public void getCameraDirection();

        void onConnectedStateChanged(boolean isConnected,boolean isWatchState);
    }

    private static final String TAG = "EMUICameraWearSupport";
    /**
     * Message code for a decode request, also used to purge pending requests.
     */
    private static final int MSG_DECODE_REQUEST = 1001;
    private ICameraWearSupport mSupport = null;
    private TransHelper mTransHelper = null;
    /**
     * Budget of preview frames that may go out without a preview_received reply; it is reset to 30
     * on each reply and after a stop is reported.
     */
    private int mSendPreviewCount = 30;
    /**
     * Frame number put into each preview payload; it counts up to 100000, then the next frame sets
     * it back to 0.
     */
    private int mPreviewFrameCounter = 0;
    /**
     * Milliseconds between a frame's send time and its acknowledgement, taken from the latest
     * reply.
     */
    private long mFrameTransSpend = 0;
    private DropHelper mDropHelper = new DropHelper();
    private HandlerThread mDecodeAndsendThread = null;
    private DecodeAndSendImgHandler mDecodeAndSendHandler = null;
    private StaticHelper mHelper = new StaticHelper();

    /**
     * Runs on the th_wear thread, so JPEG compression and the send call stay off the thread that
     * delivers preview frames.
     */
    private class DecodeAndSendImgHandler extends Handler {
        public DecodeAndSendImgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                case MSG_DECODE_REQUEST: // decode YuvImage
                    decodeAndSendImage((YuvImage) msg.obj, msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The construction.
     */
    public EMUICameraWearSupport(Context ctx, ICameraWearSupport cameraSupport) {
        mSupport = cameraSupport;
        mTransHelper = new TransHelper(ctx);
        // Registers this object so the transport's connection and message callbacks reach
        // onConnectStateChanged and onDataReceived.
        mTransHelper.setDataChangedListener(this);
        mPreviewFrameCounter = 0;
    }

    /**
     * Compresses the centred square at JPEG quality 70, then releases one pending-request count so
     * that needClearMessageQueue no longer counts this frame.
     */
    private void decodeAndSendImage(YuvImage yuvImage, int orienttion) {
        if (null == yuvImage) {
            return;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(getSmallCompressRect(yuvImage.getWidth(), yuvImage.getHeight()),
                70, os);
        transPreviewImage(os, mPreviewFrameCounter, orienttion);
        mDropHelper.removeMessageCount();
    }

    private void focusMessage(DataMap dataMap) {
        float focusPositionX = dataMap.getFloat("watch_X");
        float focusPositionY = dataMap.getFloat("watch_Y");
        float wearableWidth = dataMap.getFloat("watch_width");
        float wearableHeight = dataMap.getFloat("watch_height");
        Log.d(TAG, "focusMessage() focusPositionX:" + focusPositionX + "focusPositionY:"
                + focusPositionY);
        Log.d(TAG,
                "focusMessage() wearableWidth;" + wearableWidth + "wearableHeight:"
                        + wearableHeight);
        // The raw watch coordinates and dimensions are passed unchanged; the caller has already
        // checked that mSupport is set.
        mSupport.do_focus(focusPositionX, focusPositionY, wearableWidth, wearableHeight);
    }

    /**
     * Takes the largest centred square: for 1920x1080 the offset is (1920-1080)/2 = 420, giving
     * Rect(420, 0, 1500, 1080), while a square input yields the whole frame.
     */
    private Rect getSmallCompressRect(int w, int h) {
        Log.d(TAG, "getSmallCompressRect w : " + w + " h: " + h);
        if (w > h) {
            int offset = (w - h) / 2;
            return new Rect(offset, 0, offset + h, h);
        } else {
            int offset = (h - w) / 2;
            return new Rect(0, offset, w, offset + w);
        }
    }

    private void notifyExtensionStop(boolean isWatchState) {
        Log.d(TAG, "notifyExtensionStop() + mSupport :" + mSupport + " isWatchState :"
                + isWatchState);
        if (mSupport != null) {
            mSupport.onConnectedStateChanged(false,isWatchState);
        }
    }

    private void notifyExtensionWork(boolean isWatchState) {
        Log.d(TAG, "notifyExtensionWork() + mSupport :" + mSupport + " isWatchState :"
                + isWatchState);
        if (mSupport != null) {
            mSupport.onConnectedStateChanged(true,isWatchState);
        }
    }

    /**
     * Called once per queued frame. Starting from 30, the 31st call without a reply brings the
     * budget to -1, and the next call reports a stop, resets the transport's wait count and
     * restores the budget.
     */
    private void previewCountHandler() {
        Log.v(TAG, "previewCountHandler() begin mSendPreviewCount = "
                + mSendPreviewCount + ", getWaitSendCount:" + mTransHelper.getWaitSendCount());
        if (mSendPreviewCount < 0) {
            Log.w(TAG, "previewCountHandler() no wear feedback ! stop working !");
            // The budget is only reset when a listener exists; otherwise it stays negative and
            // every later frame returns here.
            if (null != mSupport) {
                notifyExtensionStop(false);
                mTransHelper.resetWaitSendCount();
                mSendPreviewCount = 30;
            }
            return;
        }
        mSendPreviewCount--;
        Log.v(TAG, "previewCountHandler() end mSendPreviewCount = " + mSendPreviewCount
                + ", getWaitSendCount:" + mTransHelper.getWaitSendCount());
        return;
    }

    /**
     * Handles the watch's acknowledgement of a frame. Transfer time is now minus the echoed send
     * time, both from elapsedRealtime, and speed is bytes per millisecond: 20000 bytes in 100 ms
     * gives 200. Because the division is in float, a zero interval gives Infinity rather than
     * throwing.
     */
    private void receivedRecord(DataMap m) {
        Log.v(TAG, "receivedRecord()");
        long sendTime = m.getLong("current_time");
        long frameSize = m.getLong("frame_size");
        long frameId = m.getLong("frame_num");
        long nowTime = SystemClock.elapsedRealtime();
        mFrameTransSpend = nowTime - sendTime;
        float speed = (float) frameSize / mFrameTransSpend;
        mHelper.addNumber(speed);
        // Each reply lowers the wait count, restores the budget and reports the link as working,
        // with isWatchState false.
        mTransHelper.decreaseWaitSendCount();
        mSendPreviewCount = 30;
        Log.v(TAG, "receivedRecord() mSendPreviewCount = 30," + "getWaitSendCount:"
                + mTransHelper.getWaitSendCount());
        notifyExtensionWork(false);
        Log.v(TAG,
                "receivedRecord() " + String.format("ID:(%d) size: [%d]  trans [%d] ms", frameId,
                        frameSize, mFrameTransSpend) + " speed " + speed + " when " + sendTime
                        + " now " + nowTime);
    }

    /**
     * Packs the JPEG with its send time, size, frame number and orientation; receivedRecord reads
     * current_time, frame_size and frame_num back from the reply.
     */
    private void transPreviewImage(ByteArrayOutputStream os, int frameNumber, int orientation) {
        if (null == os) {
            return;
        }

        if (null != mTransHelper) {
            DataMap dataMap = new DataMap();
            dataMap.putLong("current_time", SystemClock.elapsedRealtime());
            dataMap.putLong("frame_size", os.toByteArray().length);
            dataMap.putLong("frame_num", frameNumber);
            dataMap.putInt("preview_orientation", orientation);
            dataMap.putByteArray("preview_data", os.toByteArray());

            mTransHelper.sendToWearableBlocked("preview", dataMap.toByteArray());
        }
    }

    /**
     * Only the state "available" reports the watch as working; any other value is ignored.
     */
    private void watchStateHandler(MessageEvent m) {
        Log.d(TAG, "watchStateHandler() m :" + m);
        DataMap dataMap = DataMap.fromByteArray(m.getData());
        String cameraState = dataMap.getString("camera_state");
        Log.d(TAG, "watchStateHandler() state :" + cameraState);
        if ("available".equals(cameraState)) {
            notifyExtensionWork(true);
        }
    }

    /**
     * Pending decode requests are discarded before the thread quits. Nulling the handler makes
     * processPreviewData drop frames until tryToConnected runs again.
     */
    public void disConnect() {
        if (null != mTransHelper) {
            mTransHelper.disConnect();
        }
        if (null != mDecodeAndSendHandler) {
            mDecodeAndSendHandler.removeMessages(MSG_DECODE_REQUEST);
            mDecodeAndSendHandler = null;
        }
        if (null != mDecodeAndsendThread) {
            mDecodeAndsendThread.quit();
            mDecodeAndsendThread = null;
        }
    }

    public boolean isNodeConnected() {
        if (null != mTransHelper) {
            return mTransHelper.isNodeConnected();
        }
        return false;
    }

    public void notifyModeChangedToWatch(boolean supportedPhoneMode) {
        DataMap dataMap = new DataMap();
        // The watch is told whether the current phone mode is supported, as mode_state available
        // or unavailable.
        if (supportedPhoneMode) {
            dataMap.putString("mode_state", "available");
        } else {
            dataMap.putString("mode_state", "unavailable");
        }
        Log.v(TAG, "notifyModeChangedToWatch data: " + dataMap);
        if (null != mTransHelper) {
            mTransHelper.sendToWearable("information_from_phone", dataMap.toByteArray(),
                    null);
        }
    }

    @Override
    public void onConnectStateChanged(boolean connected) {
        // Without a listener nothing is sent or reported. On connect, the watch is asked for its
        // state and told the camera is running; on disconnect, a stop is reported with
        // isWatchState true.
        Log.d(TAG, "onConnectStateChanged() " + connected + " mSupport " + mSupport);
        if (null == mSupport) {
            return;
        }
        if (connected) {
            DataMap dataMap = new DataMap();
            dataMap.putString("camera_state", "running");
            mTransHelper.sendToWearable("check_watch_state", null, null);
            mTransHelper.sendToWearable("information_from_phone", dataMap.toByteArray(),
                    null);
        } else {
            notifyExtensionStop(true);
        }

    }

    @Override
    public void onDataReceived(MessageEvent m) {
        // Only the first whitespace-separated token of the path selects the action, and an empty
        // path makes next() throw NoSuchElementException.
        Scanner path = new Scanner(m.getPath());
        String message = path.next();
        Log.v(TAG, "onDataReceived() : event " + m);
        if ("snap".equals(message)) {
            if (null != mSupport) {
                mSupport.do_snap();
            }
        } else if ("preview_received".equals(message)) {
            DataMap dataMap = DataMap.fromByteArray(m.getData());
            receivedRecord(dataMap);
        } else if ("stop".equals(message)) {
            if (null != mSupport) {
                mSupport.exit();
            }
        } else if ("get_camera_direction".equals(message)) {
            if (null != mSupport) {
                mSupport.getCameraDirection();
            }
        } else if ("position".equals(message)) {
            if (null != mSupport) {
                DataMap dataMap = DataMap.fromByteArray(m.getData());
                focusMessage(dataMap);
            }
        } else if ("state_from_watch".equals(message)) {

            watchStateHandler(m);
        } else if ("start".equals(message)) {
            // "start" reports the link as working with isWatchState true, while "available" below
            // passes false and also requests the camera direction.
            notifyExtensionWork(true);
        } else if ("available".equals(message)) {
            if (null != mSupport) {
                mSupport.getCameraDirection();
            }
            notifyExtensionWork(false);

        } else if ("unavailable".equals(message)) {
            notifyExtensionStop(false);
            return;
        }
    }

    /**
     * Called for each preview frame. Frames inside the 160 ms window, and frames that arrive
     * before tryToConnected has created the handler, are dropped. dropFrame runs first, so it
     * advances its timestamp even when the handler is null.
     */
    public void processPreviewData(Image image, int width, int height, int frameOrientation,
            int format) {
        long nowTimeStamp = SystemClock.elapsedRealtime();

        if (!mDropHelper.dropFrame(nowTimeStamp) && mDecodeAndSendHandler != null) {
            if (mPreviewFrameCounter < 100000) {
                mPreviewFrameCounter = mPreviewFrameCounter + 1;
            } else {
                mPreviewFrameCounter = 0;
            }

            // If an earlier request is still queued, it is discarded so only the newest frame
            // waits. removeMessageCount never goes below zero, so a decode already running when
            // the count is cleared cannot make it negative.
            if (mDropHelper.needClearMessageQueue()) {
                Log.v(TAG, "processPreviewData too fast drop old");
                mDecodeAndSendHandler.removeMessages(MSG_DECODE_REQUEST);
                mDropHelper.clearOver();
            }

            // Pixel data is read out on the caller's thread and wrapped as NV21 with no strides;
            // only the compression is deferred to th_wear.
            byte[] captureData = CameraUtil.getDataFromImage(image);
            YuvImage yuvImage = new YuvImage(captureData, ImageFormat.NV21, width, height, null);

            Message msg = mDecodeAndSendHandler
                    .obtainMessage(MSG_DECODE_REQUEST);
            // The orientation travels in arg1 and is written into the payload as
            // preview_orientation.
            msg.arg1 = frameOrientation;
            msg.obj = yuvImage;

            mDecodeAndSendHandler.sendMessage(msg);
            mDropHelper.addMessageCount();
            previewCountHandler();
        } else {
            Log.v(TAG, "processPreviewData not ready drop... mDecodeAndSendHandler = "
                    + mDecodeAndSendHandler);
        }
    }

    public int sendMessageToWatch(String pathTitle, byte[] data) {
        if (null != mTransHelper) {
            mTransHelper.sendToWearable(pathTitle, data, null);
        }
        // Returns 0 whether or not a transport exists.
        return 0;

    }

    /**
     * Encodes the photo as WEBP at quality 80, tagged with result success; the stream is closed
     * after the send.
     */
    public int sendPhotoToWatch(Bitmap snapPhoto) {
        Log.d(TAG, "sendPhotoToWatch");

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        snapPhoto.compress(Bitmap.CompressFormat.WEBP, 80, os);

        DataMap dataMap = new DataMap();
        dataMap.putString("result", "success");
        dataMap.putByteArray("data", os.toByteArray());

        if (null != mTransHelper) {
            mTransHelper.sendToWearable("snap_result", dataMap.toByteArray(), null);
        }

        try {
            os.close();
        } catch (IOException e) {
            Log.e(TAG, "sendPhotoToWatch IOException ! ");
        }

        return 0;
    }

    public void tryToConnected() {
        if (null != mTransHelper) {
            mTransHelper.tryToConnected();
        }
        // The th_wear thread is created only once, so repeat calls reuse it.
        if (mDecodeAndsendThread == null) {
            mDecodeAndsendThread = new HandlerThread("th_wear");
            mDecodeAndsendThread.start();
            // getLooper() is called after start(), because it returns null for a thread that is
            // not yet running.
            mDecodeAndSendHandler = new DecodeAndSendImgHandler(mDecodeAndsendThread.getLooper());
        }
    }
}
