/*
 * Runs a panorama photo mode for both the front and back cameras, choosing each step by the type
 * of capture flow the mode holds. capture() filters out shutter presses, registers this object as
 * the flow's pre-capture callback and defers to the base class. onPreCaptureHandlersFinished then
 * takes the front or back path, which hands off to the current AbstractPanoramaState and shows a
 * full-screen capture view. The stopped, finished and canceled callbacks swap that view for a
 * saving bar or remove it, toggle the CAF focus indicator, track saveImageState and notify the
 * state. UI work is posted to the activity's UI thread.
 */
package com.huawei.camera2.mode.panorama;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Size;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.api.internal.Key;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.FullScreenPageService;
import com.huawei.camera2.api.platform.service.ThumbnailService;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.mode.panorama.front.FrontPanoramaHelpState;
import com.huawei.camera2.mode.panorama.front.FrontPanoramaParameter;
import com.huawei.camera2.mode.panorama.mode.BackPanoramaCaptureFlowImpl;
import com.huawei.camera2.mode.panorama.mode.FrontPanoramaCaptureFlowImpl;
import com.huawei.camera2.mode.panorama.mode.PanoramaCaptureFlowImpl;
import com.huawei.camera2.mode.panorama.state.AbstractPanoramaState;
import com.huawei.camera2.mode.panorama.state.PanoramaCapturingState;
import com.huawei.camera2.mode.panorama.state.PanoramaStateFactory;
import com.huawei.camera2.mode.panorama.ui.PanoramaCaptureView;
import com.huawei.camera2.mode.panorama.ui.back.BackPanoramaGuideBar;
import com.huawei.camera2.mode.panorama.ui.front.FrontPanoramaGuideBar;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.storageservice.MediaSaveManager;
import com.huawei.camera2.ui.element.SavingBar;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PluginContext;
import com.huawei.camera2.utils.radar.CameraBusinessRadar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;

public class PanoramaMode extends AbstractPhotoMode implements IPanoramaEventListener, IPanoramaModeContext, PanoramaCaptureFlowImpl.PreCaptureHandlersFinishedCallback, PanoramaCaptureFlowImpl.ShowCaptureCallback {
    private static final String TAG = ("osgi NCAM_" + PanoramaMode.class.getSimpleName());
    protected Location currentLocation;
    protected FrontPanoramaParameter frontPanoramaParameter;
    protected BackPanoramaGuideBar mBackPanoramaGuideBar;
    protected IPanoramaModeContext mContext;
    protected int mCurrentOrientation = -1;
    protected AbstractPanoramaState mCurrentState;
    protected FocusService mFocusExecutor;
    protected FrontPanoramaGuideBar mFrontPanoramaGuideBar;
    protected boolean mFullScreenPageOn = false;
    protected FullScreenPageService mFullScreenPageService;
    protected boolean mIsPostProcessSupported = false;
    /**
     * Read by getOrientation and isScreenPortrait; the starting value 0 counts as portrait.
     */
    protected int mOrientation = 0;
    protected IPanoramaInterface mPanoramaInterface;
    protected PanoramaShutterButtonAction mPanoramaShutterButtonAction;
    protected PanoramaStateFactory mPanoramaStateFactory;
    protected Size mPostPictureSize;
    protected Size mPreviewLayoutSize;
    protected Size mPreviewSize;
    protected StorageService mStorageService;
    protected ThumbnailService mThumbnailService;
    protected TipsPlatformService mTipService;
    protected PanoramaCaptureView panoramaCaptureView;
    /**
     * Set to true by onPanoramaStopped and set back to false by onPanoramaFinished or
     * onPanoramaCanceled, so it is true only while a stopped panorama is being saved.
     */
    protected boolean saveImageState = false;
    protected SavingBar savingBar;

    public PanoramaMode(BundleContext bundleContext) {
        super(bundleContext);
    }

    /**
     * Asks the current state to start capturing and shows the capture view only if the state
     * accepts. It returns true even when there is no state or the state declines, so the back path
     * always reports the press as handled.
     */
    private boolean backPanoramRealDoCapture() {
        Log.d(TAG, "mCurrentState != null before");
        boolean onCapture = false;
        if (this.mCurrentState != null) {
            Log.d(TAG, "mCurrentState != null");
            onCapture = this.mCurrentState.onCapture();
        }
        Log.d(TAG, "BackPanoramaCaptureFlowImpl showCaptureView ret == " + onCapture);
        if (onCapture) {
            showCaptureView();
        }
        return true;
    }

    /**
     * In portrait it registers this object with the flow so the view appears later through
     * onShowCapture, starts the state's capture and returns true. In landscape it hides the
     * landscape prompt, clears the store-image interceptor and takes a normal capture, and it
     * returns false in every landscape case.
     */
    private boolean frontPanoramRealDoCapture() {
        if (this.mFrontPanoramaGuideBar != null) {
            Log.d(TAG, "capture setVisibility(View.VISIBLE)");
            ActivityUtil.runOnUiThread((Activity) this.mContext.getContext(), new Runnable() {
                @Override
                public void run() {
                    PanoramaMode.this.mFrontPanoramaGuideBar.show();
                }
            });
        }
        if (isScreenPortrait()) {
            Log.d(TAG, "isScreenPortrait showCaptureView");
            ((PanoramaCaptureFlowImpl) this.mode.getCaptureFlow()).setShowCaptureViewCallback(this);
            AbstractPanoramaState abstractPanoramaState = this.mCurrentState;
            if (abstractPanoramaState != null) {
                abstractPanoramaState.onCapture();
            }
            return true;
        }
        Log.d(TAG, "do not showCaptureView");
        this.mTipService.hideHint(this.mContext.getPluginContext().getString(R.string.Toast_FrontCameraPanorama_LandscapePrompt));
        // Clears the interceptor that algoStart sets, because this path takes an ordinary capture
        // instead of a panorama.
        MediaSaveManager.instance().setStoreImageInterceptor(false);
        // With no post-picture size yet, or a flow that is not a PanoramaCaptureFlowImpl, nothing
        // is captured.
        if (!(this.mode.getCaptureFlow() instanceof PanoramaCaptureFlowImpl) || this.mPostPictureSize == null) {
            return false;
        }
        ((PanoramaCaptureFlowImpl) this.mode.getCaptureFlow()).doNormalCapture();
        return false;
    }

    private void hideFullScreenView() {
        ActivityUtil.runOnUiThread((Activity) this.mContext.getContext(), new Runnable() {
            @Override
            public void run() {
                PanoramaMode.this.uiController.hideFullScreenView();
            }
        });
    }

    /**
     * Orientations 0 and 180 count as portrait; 90, 270 or any other value counts as landscape.
     */
    private boolean isScreenPortrait() {
        return getOrientation() == 0 || getOrientation() == 180;
    }

    /**
     * Only negative values are reported. For example, -1 is reported but 0 is not, so a low but
     * non-negative free-space reading in capture() shows the toast without a radar report.
     */
    private void reportInternalStorageErr(long j, String str) {
        if (j < 0) {
            CameraBusinessRadar.saveInternalStorageErrRadar(j, str);
        }
    }

    /**
     * The view keeps the preview visible, hides the main UI area, disables flash and is hidden on
     * pause. A back press goes to the current state's onInterrupt(true), and its result decides
     * whether the press is consumed.
     */
    private void showCaptureView() {
        ActivityUtil.runOnUiThread((Activity) this.context, new Runnable() {
            @Override
            public void run() {
                PanoramaMode.this.uiController.showFullScreenView(new FullScreenView() {
                    @Override
                    public boolean canAcceptEvent() {
                        return true;
                    }

                    @Override
                    public View getView() {
                        return PanoramaMode.this.panoramaCaptureView;
                    }

                    @Override
                    public boolean hasPreview() {
                        return true;
                    }

                    @Override
                    public boolean isHideOnPause() {
                        return true;
                    }

                    @Override
                    public boolean isNeedDisableFlash() {
                        return true;
                    }

                    @Override
                    public List<FullScreenView.MainUiAears> needHideAreas() {
                        return new ArrayList(Collections.singletonList(FullScreenView.MainUiAears.MAIN_UI_AEARS));
                    }

                    @Override
                    public boolean onBackPressed() {
                        Log.d(PanoramaMode.TAG, "showCaptureView onBackPressed");
                        return PanoramaMode.this.mCurrentState.onInterrupt(true);
                    }

                    @Override
                    public void onVisibilityChanged(int i) {
                    }
                });
            }
        });
    }

    /**
     * Unlike the capture view, the saving bar has no preview, accepts no events and stays up on
     * pause. Its back handler always returns true, so the user cannot back out while the image is
     * saved.
     */
    private void showSaveBar() {
        ActivityUtil.runOnUiThread((Activity) this.mContext.getContext(), new Runnable() {
            @Override
            public void run() {
                PanoramaMode.this.uiController.showFullScreenView(new FullScreenView() {
                    @Override
                    public boolean canAcceptEvent() {
                        return false;
                    }

                    @Override
                    public View getView() {
                        return PanoramaMode.this.savingBar;
                    }

                    @Override
                    public boolean hasPreview() {
                        return false;
                    }

                    @Override
                    public boolean isHideOnPause() {
                        return false;
                    }

                    @Override
                    public boolean isNeedDisableFlash() {
                        return true;
                    }

                    @Override
                    public List<FullScreenView.MainUiAears> needHideAreas() {
                        return new ArrayList(Collections.singletonList(FullScreenView.MainUiAears.MAIN_UI_AEARS));
                    }

                    @Override
                    public boolean onBackPressed() {
                        return true;
                    }

                    @Override
                    public void onVisibilityChanged(int i) {
                    }
                });
            }
        });
    }

    /**
     * Both flow types turn on the store-image interceptor. The front flow also sets image format
     * 35 and, when a post-picture size is known, sets CONTROL_SIZE to it. The algorithm is then
     * started through mPanoramaInterface.onCapture, whose result is returned for any flow type.
     */
    public boolean algoStart() {
        if (this.mode.getCaptureFlow() instanceof FrontPanoramaCaptureFlowImpl) {
            MediaSaveManager.instance().setStoreImageInterceptor(true);
            Log.begin(TAG, "algoStart");
            ((PanoramaCaptureFlowImpl) this.mode.getCaptureFlow()).setImageFormat(35);
            if (this.mPostPictureSize != null) {
                ((PanoramaCaptureFlowImpl) this.mode.getCaptureFlow()).setParameter(Key.CONTROL_SIZE, this.mPostPictureSize);
            }
            Log.end(TAG, "algoStart");
        } else if (this.mode.getCaptureFlow() instanceof BackPanoramaCaptureFlowImpl) {
            MediaSaveManager.instance().setStoreImageInterceptor(true);
            Log.begin(TAG, "algoStart");
            Log.end(TAG, "algoStart");
        }
        return this.mPanoramaInterface.onCapture();
    }

    public void algoStop() {
        this.mPanoramaInterface.closeAlgo();
    }

    /**
     * Returns true without capturing in three cases: the front help state is current, the back
     * flow's guide bar is not shown, or free internal space is at or below 104857600 (100 × 1024 ×
     * 1024). For example, 104857600 is refused and 104857601 proceeds. Otherwise it registers for
     * the pre-capture callback before calling super, so the flow can call back after its handlers.
     */
    @Override
    public boolean capture(CaptureParameter captureParameter) {
        if (this.mCurrentState instanceof FrontPanoramaHelpState) {
            return true;
        }
        if ((this.mode.getCaptureFlow() instanceof BackPanoramaCaptureFlowImpl) && !this.mBackPanoramaGuideBar.isShown()) {
            return true;
        }
        long availableSpace = this.mStorageService.getAvailableSpace(this.mStorageService.getCameraInternalStoragePath());
        if (availableSpace <= 104857600) {
            TipsPlatformService tipsPlatformService = this.mTipService;
            if (tipsPlatformService != null) {
                tipsPlatformService.show(this.tipConfiguration, this.pluginContext.getString(R.string.toast_internal_full), 2000);
            }
            reportInternalStorageErr(availableSpace, "capture raw chk storage fail.");
            return true;
        }
        if (this.mode.getCaptureFlow() instanceof PanoramaCaptureFlowImpl) {
            Log.d(TAG, "capture");
            ((PanoramaCaptureFlowImpl) this.mode.getCaptureFlow()).setPreCaptureHandlersFinishedback(this);
        }
        return super.capture(captureParameter);
    }

    @Override
    public BackPanoramaGuideBar getBackPanoramaGuideBar() {
        return this.mBackPanoramaGuideBar;
    }

    /**
     * Adds the mode attributes and the tip configuration to the base configuration, so
     * tipConfiguration can be used for the storage toast in capture().
     */
    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        configuration.add(new ConfigurationItem[]{this.attributes});
        configuration.add(new ConfigurationItem[]{this.tipConfiguration});
        return configuration;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public AbstractPanoramaState getCurrentState() {
        return this.mCurrentState;
    }

    @Override
    public FrontPanoramaGuideBar getFrontPanoramaGuideBar() {
        return this.mFrontPanoramaGuideBar;
    }

    @Override
    public FrontPanoramaParameter getFrontPanoramaParameter() {
        return this.frontPanoramaParameter;
    }

    @Override
    public Location getGpsLocation() {
        return this.currentLocation;
    }

    @Override
    public Mode getMode() {
        return this.mode;
    }

    @Override
    public int getOrientation() {
        return this.mOrientation;
    }

    @Override
    public PluginContext getPluginContext() {
        return this.pluginContext;
    }

    @Override
    public Size getPostPictureSize() {
        return this.mPostPictureSize;
    }

    @Override
    public SharedPreferences getPreferences() {
        return this.preferences;
    }

    @Override
    public Size getPreviewLayoutSize() {
        return this.mPreviewLayoutSize;
    }

    @Override
    public Size getPreviewSize() {
        return this.mPreviewSize;
    }

    @Override
    public StorageService getStorageService() {
        return this.mStorageService;
    }

    @Override
    public ThumbnailService getThumbnailService() {
        return this.mThumbnailService;
    }

    @Override
    public TipsPlatformService getTipService() {
        return this.mTipService;
    }

    @Override
    public UIController getUIController() {
        return this.uiController;
    }

    /**
     * While capturing, it first tells the flow to cancel showing the capture view. The current
     * state then gets the first chance to consume the press, and the base class handles it only if
     * the state returns false. mCurrentState must be non-null here.
     */
    @Override
    public boolean onBackPressed() {
        if (this.mCurrentState instanceof PanoramaCapturingState) {
            Log.d(TAG, "onBackPressed PanoramaCapturingState");
            ((PanoramaCaptureFlowImpl) this.mode.getCaptureFlow()).cancelShowCaptureForBackpress(true);
        }
        Log.d(TAG, "onBackPressed");
        boolean onInterrupt = this.mCurrentState.onInterrupt(true);
        Log.d(TAG, "ret == " + onInterrupt);
        if (onInterrupt) {
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCaptureAvailable() {
    }

    public void onInterrupt() {
        this.mPanoramaInterface.onInterrupt();
    }

    public void onOrientationChanged(int i) {
        this.mPanoramaInterface.onOrientationChanged(i);
    }

    /**
     * Reports the cancellation and clears the start-take-picture flag before notifying the state.
     * The view is hidden and the CAF indicator restored after the state has been notified, which
     * is the reverse of the order in onPanoramaFinished.
     */
    @Override
    public void onPanoramaCanceled() {
        if (this.mode.getCaptureFlow() instanceof PanoramaCaptureFlowImpl) {
            ((PanoramaCaptureFlowImpl) this.mode.getCaptureFlow()).reportCaptureProcessCancelled();
            Log.d(TAG, "onPanoramaCanceled reportCaptureProcessCancelled");
            ((PanoramaCaptureFlowImpl) this.mode.getCaptureFlow()).setStartTakePicture(false);
        }
        this.mCurrentState.onPanoramaCanceled();
        hideFullScreenView();
        FocusService focusService = this.mFocusExecutor;
        if (focusService != null) {
            focusService.showCafIndicator(true);
        }
        this.saveImageState = false;
    }

    /**
     * Hides the saving bar and restores the CAF indicator that onPanoramaStopped turned off, and
     * only then tells the state that the panorama is done.
     */
    @Override
    public void onPanoramaFinished() {
        if (this.mode.getCaptureFlow() instanceof PanoramaCaptureFlowImpl) {
            ((PanoramaCaptureFlowImpl) this.mode.getCaptureFlow()).reportCaptureProcessCompleted();
            Log.d(TAG, "onPanoramaFinished reportCaptureProcessCompleted");
            ((PanoramaCaptureFlowImpl) this.mode.getCaptureFlow()).setStartTakePicture(false);
        }
        hideFullScreenView();
        FocusService focusService = this.mFocusExecutor;
        if (focusService != null) {
            focusService.showCafIndicator(true);
        }
        this.mCurrentState.onPanoramaFinished();
        this.saveImageState = false;
    }

    /**
     * Replaces the capture view with the saving bar, hides the back guide bar on the UI thread and
     * hides the CAF indicator. The state is notified last, after the UI has switched.
     */
    @Override
    public void onPanoramaStopped() {
        this.saveImageState = true;
        hideFullScreenView();
        ActivityUtil.runOnUiThread((Activity) this.mContext.getContext(), new Runnable() {
            @Override
            public void run() {
                BackPanoramaGuideBar backPanoramaGuideBar = PanoramaMode.this.mBackPanoramaGuideBar;
                if (backPanoramaGuideBar != null) {
                    backPanoramaGuideBar.setVisibility(4);
                }
            }
        });
        FocusService focusService = this.mFocusExecutor;
        if (focusService != null) {
            focusService.showCafIndicator(false);
        }
        showSaveBar();
        this.mCurrentState.onPanoramaStopped();
    }

    /**
     * Passes false to onInterrupt, where onBackPressed passes true, so the state can tell a pause
     * from a back press.
     */
    public void onPause() {
        AbstractPanoramaState abstractPanoramaState = this.mCurrentState;
        if (abstractPanoramaState != null) {
            abstractPanoramaState.onInterrupt(false);
        }
    }

    /**
     * Runs the front or back capture path first, then opens the front algorithm start condition on
     * the flow whatever the result.
     */
    @Override
    public boolean onPreCaptureHandlersFinished() {
        boolean realDoCapture = realDoCapture();
        if (this.mode.getCaptureFlow() instanceof PanoramaCaptureFlowImpl) {
            ((PanoramaCaptureFlowImpl) this.mode.getCaptureFlow()).setStartFrontPanoramaAlgoConditionOpen();
        }
        return realDoCapture;
    }

    @Override
    public void onShowCapture() {
        showCaptureView();
    }

    /**
     * Forwards to the same onCapture call used to start a capture; nothing happens when no state
     * is set.
     */
    @Override
    public void onStopCapture() {
        AbstractPanoramaState abstractPanoramaState = this.mCurrentState;
        if (abstractPanoramaState != null) {
            abstractPanoramaState.onCapture();
        }
    }

    /**
     * The front flow type is checked before the back one; any other flow returns false and nothing
     * is captured.
     */
    public boolean realDoCapture() {
        if (this.mode.getCaptureFlow() instanceof FrontPanoramaCaptureFlowImpl) {
            return frontPanoramRealDoCapture();
        }
        if (this.mode.getCaptureFlow() instanceof BackPanoramaCaptureFlowImpl) {
            return backPanoramRealDoCapture();
        }
        return false;
    }
}
