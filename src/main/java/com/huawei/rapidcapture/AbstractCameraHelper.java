/*
 * Shows a camera preview in a floating window added through WindowManager, driven either by a
 * bound client through a Messenger on mHandler or by direct startCamera calls. onBind or
 * startCamera inflates the layout once, binds the preview view and opens the camera; startPreview
 * then attaches the window and starts frames, optionally taking a picture automatically. Preview
 * callbacks come back here: a failed capture tears down through the Listener, and a success posts
 * a toast message. A delayed self-destroy message works as a timer that refreshBomb rearms and
 * startPreview and onDestroy cancel. Subclasses supply the layout, window parameters, toast and
 * image hand-off.
 */
package com.huawei.rapidcapture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.Log;

public abstract class AbstractCameraHelper implements AbstractCameraSurfaceView.Listener {
    private static final String TAG = "RapidCaptureService";

    // Message ids handled by MainHandler
    private static final int MSG_DESTROY_SELF = 2;
    private static final int MSG_SEND_ADD_IMAGE = 3;
    private static final int MSG_SHOW_TOAST = 4;
    private static final int MSG_DROP_ANIMATION = 5;

    protected Context mContext;
    WindowManager mWindowManager;
    protected AbstractCameraSurfaceView mCameraPreview;
    protected View mContentView;
    /**
     * Bound to the looper of the constructing thread, so every message, including those sent by
     * bound clients, runs on that thread.
     */
    Handler mHandler = new MainHandler(Looper.myLooper());
    /**
     * Guards against adding the content view twice and against removing a view that was never
     * added.
     */
    private boolean mViewAdded;
    private boolean mAutoTake;
    private boolean mAutoStartPreview;
    private Listener mListener;

    public AbstractCameraHelper(Context context, Listener listener) {
        mWindowManager = null;
        mContentView = null;
        mViewAdded = false;
        mContext = context;
        mListener = listener;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public abstract void sendAddImage();
    public abstract void showToast();
    public abstract LayoutParams genWindowParam();
    public void launcherHwCamera() {

    }

    /**
     * The flag is set only after WindowManager.addView and startEmptyActivity return, so if either
     * throws it stays false and startPreview reports failure.
     */
    private void addView(){
        if (mViewAdded || mCameraPreview == null) {
            Log.e(TAG, "critical error , something is not initialized "+
                    "mViewAdded:"+mViewAdded+" mCameraPreview: "+mCameraPreview);
            return ;
        }
        LayoutParams layoutParams = genWindowParam();
        mWindowManager.addView(mContentView, layoutParams);
        startEmptyActivity();
        mViewAdded = true;
        Log.i(TAG,"addView Called");
    }

    protected abstract int getLayout();


    /**
     * Inflates only on the first call; later calls reuse the same view and preview. The layout
     * must hold a view with id preview, or initCameraInfo fails.
     */
    private void initWindow() {
        if (mContentView == null) {
            Log.i(TAG,"mContentView created");
            LayoutInflater inflater =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContentView = inflater.inflate(getLayout(), null);

            mCameraPreview =
                    mContentView.findViewById(R.id.preview);

            mCameraPreview.initCameraInfo();

            mCameraPreview.setListener(this);

            resizePreview();
        }

    }

    protected void resizePreview(){

    }

    public void startEmptyActivity() {
    }

    /**
     * Opens the camera but does not start preview, and ignores the open result; the returned
     * binder lets clients post message ids to mHandler.
     */
    public IBinder onBind(Intent intent){
        Log.i(TAG,"onBind");
        initWindow();
        openCamera();
        Messenger messenger = new Messenger(mHandler);
        return messenger.getBinder();
    };

    /**
     * Returns false as soon as open fails; when auto start is off, true means only that the camera
     * opened.
     */
    public boolean startCamera(){
        initWindow();
        boolean ret = openCamera();
        if (!ret) {
            return ret;
        }
        if (ret && mAutoStartPreview) {
            ret = startPreview();
        }
        return ret;
    }

    private boolean openCamera() {
        Log.i(TAG, "openCamera");
        if (mCameraPreview == null) {
            Log.e(TAG,"openCamera mCameraPreview is null");
            return false;
        }
        return mCameraPreview.open();
    }

    protected void closeCamera() {
        Log.i(TAG,"closeCamera");
        if (mCameraPreview == null) {
            Log.e(TAG,"closeCamera mCameraPreview == null");
            return;
        }
        mCameraPreview.close();
    }

    protected void destroySelf() {
        Log.i(TAG,"stopSelf");
        if (mListener != null) {
            mListener.destroy();
        }
    }

    /**
     * Tears down at once through the Listener, not through the handler.
     */
    @Override
    public void onTakePictureFailure() {
        destroySelf();
    }

    @Override
    public void onFirstFrame() {

    }

    /**
     * The picture bytes are not used here; the toast is posted so showToast runs on the handler's
     * thread.
     */
    @Override
    public void onTakePictureSuccess(final byte[] data) {
        Log.i(TAG, "onCallback called, will close camera and start hwcamera");
        mHandler.sendEmptyMessage(MSG_SHOW_TOAST);
    }

    @Override
    public void onMediaSaved() {

    }

    public void setAutoTakePicture(boolean autoTake){
        mAutoTake = autoTake;
    }

    public void setAutoStartPreview(boolean enable){
        mAutoStartPreview = enable;
    }

    public boolean startPreview() {
        // Cancels any pending self-destroy first, so even a failed start clears the timer.
        mHandler.removeMessages(MSG_DESTROY_SELF);
        Log.i(TAG,"startPreview");
        if (mCameraPreview == null) {
            Log.e(TAG,"startPreview mCameraPreview is null");
            return false;
        }
        try {
            addView();
            mCameraPreview.startPreview(mAutoTake);
        } catch(Exception e) {
            // If addView succeeded but the preview start threw, the window stays attached.
            Log.e(TAG,"fail to start preview", e);
            return false;
        }
        return true;
    }

    protected void doDropAnimation(Bitmap bm){

    };

    class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    showToast();
                    break;
                case MSG_DESTROY_SELF:
                    destroySelf();
                    break;
                case MSG_SEND_ADD_IMAGE:
                    sendAddImage();
                    break;
                case MSG_DROP_ANIMATION:
                    Bundle bundle = msg.getData();
                    // Reads the key bitmap; if it is absent, doDropAnimation receives null.
                    Bitmap bm = bundle.getParcelable("bitmap");
                    doDropAnimation(bm);
                    break;
            }

        }
    }

    /**
     * Does nothing when no view was inflated or none is attached; clearing the flag lets a later
     * startPreview add the view again.
     */
    public void removeView() {
        if (mContentView == null) {
            return ;
        }
        if (mViewAdded ) {
            mWindowManager.removeView(mContentView);
            Log.i(TAG,"removeView Called");
            mViewAdded = false;
        }
    }

    /**
     * Cancels the timer, closes the camera, then detaches the window; the content view is kept, so
     * initWindow will not inflate again.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        mHandler.removeMessages(MSG_DESTROY_SELF);
        closeCamera();
        removeView();
    }

    public interface Listener {
        void destroy();
    }

    /**
     * Removing before sending keeps at most one pending destroy: refreshBomb(3000) followed one
     * second later by refreshBomb(5000) destroys about 6000 ms after the first call.
     */
    public void refreshBomb(int delayMillis) {
        mHandler.removeMessages(MSG_DESTROY_SELF);
        mHandler.sendEmptyMessageDelayed(MSG_DESTROY_SELF, delayMillis);
    }
}
