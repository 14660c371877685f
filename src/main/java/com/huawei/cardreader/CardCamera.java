/*
 * Runs a card-capture camera screen. A background thread opens the camera and waits until onResume
 * opens a condition variable. It then applies preview, picture, focus and flash settings and
 * starts the preview on the TextureView's surface. A shutter tap runs snapShot, then autoFocus,
 * then takePicture, and JpegPictureCallback restarts the preview and hands the JPEG to the current
 * UI state. The integer mCameraState gates shutter presses and preview stop and start, while
 * lazily created UI states are swapped through changeState. Orientation readings rotate Rotatable
 * views and any registered dialog, and the activity lifecycle drives the controllers and the
 * camera.
 */
package com.huawei.cardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.ui.element.DialogRotate;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.cardreader.control.CardCameraScreenController;
import com.huawei.cardreader.control.OrientationController;
import com.huawei.cardreader.device.CardCameraManager;
import com.huawei.cardreader.state.CardMultipleIdleState;
import com.huawei.cardreader.state.CardMultipleReviewState;
import com.huawei.cardreader.state.CardSingleIdleState;
import com.huawei.cardreader.state.ICardStateChanger;
import com.huawei.cardreader.state.ICardUIState;
import com.huawei.cardreader.ui.CardFlash;
import com.huawei.cardreader.ui.CardSwitcher;
import com.huawei.cardreader.ui.GestureRecognizer;
import com.huawei.cardreader.ui.ModeChangeListener;
import com.huawei.cardreader.ui.OnSlideListener;
import com.huawei.cardreader.ui.PreviewFrameLayout;
import com.huawei.cardreader.ui.Rotatable;
import com.huawei.cardreader.util.CardUtil;
import com.huawei.cardreader.util.Toast;

import java.util.List;

public class CardCamera extends Activity implements TextureView.SurfaceTextureListener, ModeChangeListener,
        ICardStateChanger, OnSlideListener {

    private static final String TAG = "QCamera";

    /**
     * Smallest shortest-path angle, in degrees, between a new reading and mRotation that counts as
     * a rotation in isOrientationChanged.
     */
    private static final int ROTATION_50_DEGREE = 50;
    private static final int FULL_ANGLE = 360;
    /**
     * Offset added to every sensor reading when the activity is locked to landscape, before the
     * change test and rounding.
     */
    private static final int POSITIVE_SIDE_BONUS = 90;
    private static final double FOUR_THIRD_SCALE = 4.0 / 3.0;
    /**
     * Aspect ratio shared by the preview frame layout, the preview-size choice and the
     * picture-size fallback; it is static, so every instance sees the same value.
     */
    private static double sPreviewRatio = FOUR_THIRD_SCALE;

    /**
     * Values of mCameraState. STATE_NEED_OPEN_CAMERA is also set by stopPreview, so it means the
     * preview is not running, not only that the camera is closed.
     */
    private static final int STATE_NEED_OPEN_CAMERA = 0;
    private static final int STATE_IDLE = 1;
    private static final int STATE_FOCUSING = 2;
    private static final int STATE_PREPARE_SNAPSHOT = 3;

    private int mCameraId = 0;
    private String mPath;
    private int mCameraState = STATE_NEED_OPEN_CAMERA;

    /**
     * Last applied UI rotation in degrees. A value of -1 makes isOrientationChanged accept any
     * reading.
     */
    private int mRotation = 0;

    /**
     * Read once in onCreate from the current configuration and used to lock the requested
     * orientation.
     */
    private boolean mIslandscape = true;

    AlertDialog mErrorDialog;

    private CameraStartUpThread mCameraStartUpThread;
    /**
     * Starts closed. The startup thread blocks on it after opening the camera, so parameters and
     * preview wait until onResume opens it; nothing here closes it again, so later startups pass
     * straight through.
     */
    private ConditionVariable mStartPreviewPrerequisiteReady = new ConditionVariable();

    private ICardUIState mCurrentState;
    private CardSingleIdleState mSingleIdleState;
    private CardMultipleIdleState mMultipleIdleState;
    private CardMultipleReviewState mReviewState;

    private CardSwitcher mSwitcher;

    private GestureRecognizer mGestureRecognizer;
    private OrientationController mOrientationController;
    private OrientationController.OrientationChangedLisenter mOrientationChangedLisenter =
            new OrientationController.OrientationChangedLisenter() {
        private ViewGroup mControlLayout;

        @Override
        public void onOrientationChanged(int orientation) {
            // Example: in landscape, a reading of 30 becomes 120 before it is compared with
            // mRotation.
            if (mIslandscape) {
                orientation += POSITIVE_SIDE_BONUS;
            }
            // Hysteresis with wraparound. With mRotation 90, a reading of 130 differs by 40 and is
            // ignored, while 150 differs by 60 and passes. With mRotation 0, a reading of 330
            // gives min(330, 30) = 30 and is ignored.
            if (!isOrientationChanged(orientation)) {
                return;
            }
            // Rounding can land back on the current rotation, so the value is compared again
            // before any views are touched.
            orientation = CardUtil.roundOrientation(orientation);
            if (orientation == mRotation) {
                return;
            }
            mRotation = orientation;
            // The layout is looked up on the first applied rotation and cached in the listener for
            // later calls.
            if (mControlLayout == null) {
                mControlLayout = (ViewGroup) findViewById(R.id.main_layout);
            }
            // Rotates every Rotatable view under the main layout, then passes the same angle to
            // the rotating error dialog.
            rotateViews(mRotation, mControlLayout);
            setOrientation(mRotation, true);
        }
    };
    private CardCameraScreenController mScreenController;
    private DialogRotate mDialogRotate;

    private Parameters mParameters;
    private SurfaceTexture mSurfaceTexture;
    private CardCameraManager mQCameraManager;

    private View.OnClickListener mPickGalleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Returns RESULT_OK with the string "view" through CardUtil instead of capturing a
            // picture.
            CardUtil.setActivityResult(CardCamera.this, RESULT_OK, "view");
        }
    };

    private View.OnClickListener mSnapShotListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            snapShot();
        }
    };

    /**
     * The focus result flag is ignored, so a picture is taken whether focusing succeeded or
     * failed.
     */
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean b, Camera camera) {
            takePicture();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate enter");

        // Reads the current configuration and locks the activity to it before super.onCreate runs.
        setRequestedOrientation();
        mDialogRotate = new DialogRotate();

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // Camera opening starts before the layout is inflated, so it overlaps UI setup. The thread
        // still blocks before touching parameters until onResume opens the condition variable.
        mCameraStartUpThread = new CameraStartUpThread();
        mCameraStartUpThread.start();

        setContentView(R.layout.card_camera);

        initControllers();
        initUIItems();
        decodeIntent();

        // The screen always starts in the single-card idle state, id 0.
        changeState(0);

        Log.i(TAG, "onCreate exit");
    }


    @Override
    protected void onResume() {
        Log.i(TAG, "onResume enter");
        super.onResume();

        resumeControllers();

        // A new thread is started only when onPause has already waited out and cleared the old
        // one, and the camera still needs opening.
        if (mCameraState == STATE_NEED_OPEN_CAMERA && mCameraStartUpThread == null) {
            mCameraStartUpThread = new CameraStartUpThread();
            mCameraStartUpThread.start();
        }

        // Releases the startup thread, which is blocked after openCamera, so it can configure the
        // camera and start the preview.
        mStartPreviewPrerequisiteReady.open();
        mToast.show(R.string.card_prompt);

        Log.i(TAG, "onResume exit");
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause enter");
        super.onPause();

        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }

        // The startup thread is cancelled and joined first, so it cannot touch the camera while
        // the preview is stopped and the camera is released below.
        waitCameraStartUpThread();
        stopPreview();
        closeCamera();

        pauseControllers();

        Log.i(TAG, "onPause exit");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches any dialog from the rotation helper before the reference is dropped.
        if (mDialogRotate != null) {
            mDialogRotate.setDialog(null);
        }
        mDialogRotate = null;
        destroyControllers();
    }

    @Override
    public void changeState(int stateId) {
        if (mCurrentState != null) {
            mCurrentState.onPause();
        }
        ICardUIState newState = getState(stateId);
        if (newState == null) {
            Log.e(TAG, "newState is null");
            return;
        }
        Log.i(TAG, "changeState from : " + mCurrentState + " to : " + newState);
        mCurrentState = newState;
        mCurrentState.onResume();
    }

    /**
     * Each state is created on first request and cached, so re-entering a state reuses the same
     * instance. Id 0 is single idle, 1 is multiple idle, 2 is multiple review, and any other id
     * yields null.
     */
    private ICardUIState getState(int stateId) {
        switch (stateId) {
            case 0: { // single card, idle
                if (mSingleIdleState == null) {
                    mSingleIdleState = new CardSingleIdleState(this);
                }
                return mSingleIdleState;
            }
            case 1: { // multiple cards, idle
                if (mMultipleIdleState == null) {
                    mMultipleIdleState = new CardMultipleIdleState(this);
                }
                return mMultipleIdleState;
            }
            case 2: { // multiple cards, review
                if (mReviewState == null) {
                    mReviewState = new CardMultipleReviewState(this);
                }
                return mReviewState;
            }
            default: {
                return null;
            }
        }
    }

    public CardCameraManager getDevice() {
        return mQCameraManager;
    }

    public Parameters getParameters() {
        return mParameters;
    }

    /**
     * Returns true for every value of the style string resource except "general".
     */
    public boolean isDMSupported() {
        String style = getResources().getString(R.string.hwcamera_style);
        if ("general".equals(style)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Controllers must exist before onResume, because resumeControllers and pauseControllers
     * dereference them without null checks. Slides detected by the recognizer come back to
     * onSlide.
     */
    private void initControllers() {
        mOrientationController = new OrientationController(this);
        mScreenController = new CardCameraScreenController(this);

        mOrientationController.addOrientationLisenter(mOrientationChangedLisenter);

        mGestureRecognizer = new GestureRecognizer(this);
        mGestureRecognizer.setOnSlideListener(this);
    }

    private void resumeControllers() {
        mOrientationController.onResume();
        mScreenController.onResume();
    }

    private void pauseControllers() {
        mOrientationController.onPause();
        mScreenController.onPause();
    }

    private void destroyControllers() {
        mOrientationController.onDestroy();
        mScreenController.onDestroy();
    }

    /**
     * mPath stays null when the intent or the "output_path" extra is missing. It is later used for
     * the free-space check and passed to showThumb.
     */
    private void decodeIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mPath = bundle.getString("output_path");
            }
        }
        Log.i(TAG, "dump intent : " + mPath);
    }

    private Toast mToast;

    /**
     * Wires the shutter, the gallery thumbnail, the toast label and the card switcher. It also
     * registers this activity as the preview TextureView's surface listener, which drives
     * onSurfaceTextureAvailable and onSurfaceTextureDestroyed.
     */
    private void initUIItems() {
        View shutterButton = findViewById(R.id.shutter_button);
        shutterButton.setOnClickListener(mSnapShotListener);

        PreviewFrameLayout previewFrameLayout = (PreviewFrameLayout) findViewById(R.id.camera_preview_frame_layout);
        previewFrameLayout.setAspectRatio(sPreviewRatio);
        TextureView previewSurfaceTexture = (TextureView) findViewById(R.id.camera_preview);
        previewSurfaceTexture.setSurfaceTextureListener(this);

        // Clears the thumbnail border background when isDMSupported is false.
        if (!isDMSupported()) {
            findViewById(R.id.thumbnail_border_old).setBackground(null);
        }

        View thumbnail = findViewById(R.id.card_camera_pick_gallery);
        thumbnail.setOnClickListener(mPickGalleryListener);
        mToast = new Toast((TextView) findViewById(R.id.card_tips));
        mSwitcher = (CardSwitcher) findViewById(R.id.card_switcher);

        // On wide-screen tablets the shutter bar height and the shutter's bottom margin are each
        // picked by reparamsMarginOfDPI from big, normal and small dimension resources. The -1
        // arguments are passed for the other three margins.
        if (AppUtil.isTabletProduct() && AppUtil.isWideScreenTablet()) {
            UIUtil.reparamsHeight((RelativeLayout) findViewById(R.id.shutter_button_layout),
                    UIUtil.reparamsMarginOfDPI(
                            AppUtil.getDimensionPixelSize(R.dimen.card_camera_height_big),
                            AppUtil.getDimensionPixelSize(R.dimen.card_camera_height),
                            AppUtil.getDimensionPixelSize(R.dimen.card_camera_height_small)));

            UIUtil.reparamsMarginForRelativeLayout(shutterButton, -1, -1, -1,
                    UIUtil.reparamsMarginOfDPI(
                            AppUtil.getDimensionPixelSize(R.dimen.card_camera_shutter_button_margin_bottom_big),
                            AppUtil.getDimensionPixelSize(R.dimen.card_camera_shutter_button_margin_bottom),
                            AppUtil.getDimensionPixelSize(R.dimen.card_camera_shutter_button_margin_bottom_small)));
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    private void setCameraState(int state) {
        mCameraState = state;
    }

    private void setRequestedOrientation() {
        mIslandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        Log.i(TAG, "setRequestedOrientation :" + mIslandscape);
        setRequestedOrientation(mIslandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private boolean isIdleState() {
        return mCameraState == STATE_IDLE;
    }

    /**
     * Uses the shorter way round the circle, so 10 and 350 are 20 degrees apart, not 340.
     */
    private boolean isOrientationChanged(int orientation) {
        if (mRotation == -1) {
            return true;
        }
        int diff = Math.abs(orientation - mRotation);
        diff = Math.min(diff, FULL_ANGLE - diff);
        return diff >= ROTATION_50_DEGREE;
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it shows a non-cancelable dialog
     * whose single button finishes the activity, with an icon resolved from the theme's
     * alertDialogIcon attribute. The dialog is handed to DialogRotate so that it follows later
     * orientation changes.
     */
    public void showErrorAndFinish(int messageId) {
        if (isFinishing()) {
            Log.w(TAG, "showErrorAndFinish return because activity.isFinishing");
            return;
        }

        // Only logs here; the new dialog still replaces the reference below.
        if (mErrorDialog != null) {
            Log.e(TAG, "maybe leak input channel fd");
        }

        TypedValue out = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.alertDialogIcon, out, true);
        mErrorDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.camera_error_title)
                .setMessage(messageId)
                .setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setIcon(out.resourceId)
                .show();
        if (mDialogRotate != null) {
            mDialogRotate.setDialog(mErrorDialog);
            setOrientation(mDialogRotate.getScreenOrientation(), true);
        }
    }

    /**
     * Walks the tree depth-first. A Rotatable view is rotated as a whole and its children are not
     * visited, while any other ViewGroup is searched recursively.
     */
    protected void rotateViews(int rotation, ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof Rotatable) {
                ((Rotatable) v).setOrientation(rotation, true);
            } else if (v instanceof ViewGroup) {
                rotateViews(rotation, (ViewGroup) v);
            }
        }
    }

    public void setOrientation(int degree, boolean animation) {
        if (mDialogRotate != null) {
            mDialogRotate.setOrientation(degree, animation);
        }
    }

    /**
     * Touches views, so it must run on the UI thread; startPreview posts it there. It does nothing
     * until parameters have been read from the camera.
     */
    private void refreshFlash() {
        if (mParameters == null) {
            return;
        }
        List<String> supportedFlash = mParameters.getSupportedFlashModes();

        CardFlash flashIndicator = (CardFlash) findViewById(R.id.card_flash_layout);
        if (flashIndicator != null) {
            flashIndicator.refreshFlash(supportedFlash);
        }
    }

    /**
     * The state is reset only when there was a camera to release. The reference is cleared in
     * either case, so later null checks see the camera as closed.
     */
    private void closeCamera() {
        if (mQCameraManager != null) {
            mQCameraManager.release();
            setCameraState(STATE_NEED_OPEN_CAMERA);
        }
        mQCameraManager = null;
    }

    /**
     * Called from the startup thread, so the dialog is posted to the UI thread.
     */
    private void showCameraError() {
        runOnUiThread(new Runnable() {
            public void run() {
                showErrorAndFinish(R.string.Dialog_StartCamera_DialogContent);
            }
        });
    }

    private class CameraStartUpThread extends Thread {

        /**
         * Volatile so that cancel(), called on the UI thread, is seen by the worker between its
         * steps.
         */
        private volatile boolean mCancelled;

        /**
         * Cancellation is checked before opening and around the slow steps. Once startPreview
         * begins, it runs to completion.
         */
        private void _run() {
            if (mCancelled) {
                return;
            }

            Log.i(TAG, "CameraStartUpThread enter");
            try {
                // A RuntimeException from opening the camera shows the error dialog, which
                // finishes the activity, and the thread ends with no camera.
                mQCameraManager = CardCameraManager.openCamera(mCameraId);
            } catch (RuntimeException e) {
                Log.e(TAG, "Fail to connect to camera service");
                showCameraError();
                return;
            }

            mParameters = mQCameraManager.getParameters();

            // Waits here until onResume has opened the condition variable.
            mStartPreviewPrerequisiteReady.block();

            if (mCancelled) {
                return;
            }

            updateCameraParametersPreference();

            if (mCancelled) {
                return;
            }

            // Returns early without starting anything if the surface is not available yet.
            // onSurfaceTextureAvailable then starts the preview once this thread has cleared its
            // field.
            startPreview();
            Log.i(TAG, "CameraStartUpThread exit");
        }

        public void cancel() {
            mCancelled = true;
            interrupt();
        }

        @Override
        public void run() {
            _run();
            // Clearing the field lets onResume start a fresh thread and tells
            // onSurfaceTextureAvailable that startup is over.
            mCameraStartUpThread = null;
        }
    }

    /**
     * Cancels and joins the startup thread. If the join is interrupted, the field and the camera
     * state are left unchanged.
     */
    void waitCameraStartUpThread() {
        try {
            CameraStartUpThread startUpThread = mCameraStartUpThread;
            if (startUpThread != null) {
                startUpThread.cancel();
                startUpThread.join();
                mCameraStartUpThread = null;
                // Marking the camera idle makes the stopPreview that follows in onPause actually
                // call the camera's stopPreview.
                setCameraState(STATE_IDLE);
            }
        } catch (InterruptedException e) {
            return;
        }
    }

    /**
     * Requires both a camera and a surface, and returns quietly otherwise. A running preview is
     * stopped first, then the display orientation and texture are set before starting. Callers are
     * the startup thread, the picture callback and the surface callback.
     */
    private void startPreview() {
        Log.i(TAG, "startPreview enter");
        if (mQCameraManager == null || mSurfaceTexture == null) {
            Log.w(TAG, "startPreview return because of mQCameraManager : " + mQCameraManager + " , mSurfaceTexture : " + mSurfaceTexture);
            return;
        }

        if (mCameraState != STATE_NEED_OPEN_CAMERA) {
            stopPreview();
        }

        mQCameraManager.setDisplayOrientation(CardUtil.getCameraDisplayOrientation(this, mCameraId));
        mQCameraManager.setPreviewTexture(mSurfaceTexture);

        mQCameraManager.startPreview();
        setCameraState(STATE_IDLE);

        runOnUiThread(new Runnable() {
            public void run() {
                refreshFlash();
            }
        });

        Log.i(TAG, "startPreview exit");
    }

    private void stopPreview() {
        // Only calls the camera when a preview may be running, but always resets the state to
        // STATE_NEED_OPEN_CAMERA.
        if (mQCameraManager != null && mCameraState != STATE_NEED_OPEN_CAMERA) {
            Log.i(TAG, "stopPreview");
            mQCameraManager.stopPreview();
        }
        setCameraState(STATE_NEED_OPEN_CAMERA);
    }

    /**
     * Mutates the cached mParameters, pushes them to the camera in one call, then reads them back.
     * This runs on the startup thread before the first preview.
     */
    private void updateCameraParametersPreference() {
        Size optimalPreviewSizewSize = CardUtil.getOptimalPreviewSize(this,
                mParameters.getSupportedPreviewSizes(),
                sPreviewRatio);
        Size originalPreviewSize = mParameters.getPreviewSize();
        // The preview size is changed only when the camera reports a current size that differs
        // from the optimal one; a null current size leaves it untouched.
        if (originalPreviewSize != null && !originalPreviewSize.equals(optimalPreviewSizewSize)) {
            mParameters.setPreviewSize(optimalPreviewSizewSize.width, optimalPreviewSizewSize.height);
        }

        setPictureSize();
        List<String> supported = mParameters.getSupportedFocusModes();
        if (supported != null && supported.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        supported = mParameters.getSupportedFlashModes();
        if (supported != null && supported.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }

        Context context = getApplicationContext();
        // Sets the "camera_sound_state" parameter to "0" when SoundUtil says the shutter should be
        // muted.
        if (SoundUtil.shouldMute(context)) {
            mParameters.set("camera_sound_state", "0");
        }

        mQCameraManager.setParameters(mParameters);

        // Reads the parameters back, so mParameters reflects what the camera actually accepted.
        mParameters = mQCameraManager.getParameters();
    }

    /**
     * Prefers a size chosen by get2MPictureSize, then the smallest size above it that matches
     * sPreviewRatio. If neither exists, the camera keeps its own picture size.
     */
    private void setPictureSize() {
        List<Size> pictureSizeList = mParameters.getSupportedPictureSizes();
        Size pictureSize = null;
        if (pictureSizeList != null) {
            pictureSize = CardUtil.get2MPictureSize(pictureSizeList);
        }
        if (pictureSize == null && pictureSizeList != null) {
            pictureSize = CardUtil.getMinimalPictureSizeBiggerThan2M(pictureSizeList, sPreviewRatio);
        }

        if (pictureSize == null) {
            return;
        }
        mParameters.setPictureSize(pictureSize.width, pictureSize.height);
        Log.v(TAG, String.format("setPictureSize  pictureSize:h:%d , w:%d", pictureSize.height, pictureSize.width));
    }

    /**
     * STATE_FOCUSING marks a capture in progress, so repeated calls are dropped until the picture
     * callback restarts the preview. The JPEG rotation is derived from the last applied UI
     * rotation.
     */
    private void takePicture() {
        if (mCameraState == STATE_FOCUSING) {
            return;
        }
        setCameraState(STATE_FOCUSING);
        int orientation = CardUtil.getJpegRotation(mRotation, mCameraId);
        mParameters.setRotation(orientation);
        mQCameraManager.setParameters(mParameters);

        mQCameraManager.takePicture(new JpegPictureCallback());
    }

    private final class JpegPictureCallback implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] jpegData, Camera camera) {

            // Restarts the preview first. Since the state is not STATE_NEED_OPEN_CAMERA,
            // startPreview stops and restarts it and sets STATE_IDLE, which re-enables the
            // shutter.
            startPreview();
            // If onPause released the camera meanwhile, startPreview returned early and the
            // reference is null here.
            if (mQCameraManager == null) {
                Log.e(TAG, "Camera has released before onPictureTaken.");
                return;
            }

            mQCameraManager.cancelAutoFocus();

            Size pictureSize = camera.getParameters().getPictureSize();

            if (pictureSize != null) {
                Log.i(TAG, String.format("onPictureTaken  pictureSize:h:%d , w:%d", pictureSize.height, pictureSize.width));
            } else {
                Log.i(TAG, "onPictureTaken  pictureSize is null!");
            }

            Log.i(TAG, "onPictureTaken  length:" + jpegData.length);

            // Only data longer than 8 bytes reaches the review, with the size that was requested
            // in mParameters.
            if (jpegData.length > 8) {
                Size size = mParameters.getPictureSize();
                showReview(jpegData, size);
            }
        }

    }

    /**
     * In multiple-card idle the screen first switches to the review state, id 2, so that state
     * receives the thumbnail. Other states handle it themselves.
     */
    private void showReview(byte[] data, Size pictureSize) {
        if (mCurrentState == null) {
            Log.e(TAG, "showReview mCurrentState == null");
            return;
        }
        if (mCurrentState instanceof CardMultipleIdleState) {
            changeState(2);
        }
        mCurrentState.showThumb(this, mPath, data, pictureSize);
    }

    /**
     * Accepted only from STATE_IDLE and only when CardUtil reports enough space for mPath. It then
     * moves to STATE_PREPARE_SNAPSHOT and starts autofocus, whose callback takes the picture.
     */
    private final void snapShot() {
        Log.i(TAG, "snapShot");
        if (!isIdleState()) {
            return;
        }
        if (!CardUtil.getAvailableSpace(mPath)) {
            mToast.show(R.string.toast_phone_not_enough_space);
            return;
        }

        setCameraState(STATE_PREPARE_SNAPSHOT);

        mQCameraManager.autoFocus(mAutoFocusCallback);
    }


    @Override
    public void onModeChange(String mode) {
        if (mCurrentState == null) {
            Log.e(TAG, "onModeChange mCurrentState == null");
            return;
        }
        mCurrentState.onModeChange(mode);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (mScreenController != null) {
            mScreenController.onUserInteraction();
        }
    }


    @Override
    public void onBackPressed() {
        // A state that handles back itself returns true, and the activity is not closed.
        if (mCurrentState != null && mCurrentState.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureRecognizer != null) {
            mGestureRecognizer.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onSlide(float dx, float dy) {
        if (mSwitcher == null) {
            return false;
        }

        if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx > 0) {
                return mSwitcher.slideRight();
            } else {
                return mSwitcher.slideLeft();
            }
        } else {
            return false;
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Returning true tells TextureView to release the texture. The preview is stopped, and
     * mSurfaceTexture is cleared first so startPreview will not reuse it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.i(TAG, "onSurfaceTextureDestroyed: " + surfaceTexture);
        mSurfaceTexture = null;
        stopPreview();
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        Log.i(TAG, "onSurfaceTextureAvailable enter: " + surfaceTexture);
        mSurfaceTexture = surfaceTexture;
        if (mQCameraManager == null) {
            return;
        }
        mQCameraManager.setPreviewTexture(surfaceTexture);

        if (mCameraStartUpThread != null) {
            return;
        }

        if (mCameraState == STATE_NEED_OPEN_CAMERA) {
            startPreview();
        }
        Log.i(TAG, "onSurfaceTextureAvailable exit");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
        Log.i(TAG, "onSurfaceTextureSizeChanged:" + surfaceTexture + " i=" + i + ". i1=" + i1);
    }
}
