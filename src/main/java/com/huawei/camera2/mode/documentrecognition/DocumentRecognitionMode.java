/*
 * Runs a hidden single-capture document scanning camera mode and acts as the shared context that
 * the document helpers read from. The mode must be set up in a set order. init sets the mode
 * attributes, looks up platform services and inflates the layouts. getUiElements binds the helper
 * views, applies the saved auto-detect setting and wires the toggle icon. active registers on the
 * event bus and starts the trimming helper. It also adds a pre-capture handler that reports
 * whether auto shooting is on. Bus events keep the location, orientation and preview sizes
 * current, and helpers read them through the getters. deactive undoes active and calls the
 * component view found in getUiElements, so getUiElements must run before it.
 */
package com.huawei.camera2.mode.documentrecognition;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.FullScreenPageService;
import com.huawei.camera2.api.platform.service.ThumbnailService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.CameraEvent.PreviewSizeChanged;
import com.huawei.camera2.event.GlobalChangeEvent.GpsLocationChanged;
import com.huawei.camera2.event.GlobalChangeEvent.OrientationChanged;
import com.huawei.camera2.event.GlobalChangeEvent.PreviewLayoutSizeChanged;
import com.huawei.camera2.mode.documentrecognition.mode.DocumentRecognitionModeImp;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.modebase.CameraMoreLayout;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.storageservice.MediaSaveManager;
import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.DREngine;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;

public class DocumentRecognitionMode extends AbstractPhotoMode implements IDocumentRecognitionContext {
    private static final String TAG = ("osgi NCAM_" + DocumentRecognitionMode.class.getSimpleName());
    /**
     * Effect-bar row that holds the auto-detect toggle icon; it is built and shown in init and
     * returned as a UI element.
     */
    private CameraMoreLayout autioLayout;
    /**
     * Latest GPS location from the bus; stays null until the first non-null event arrives.
     */
    private Location currentLocation;
    private DRComponent mDRComponent;
    private DRBackground mDRBackground;
    private DRDetector mDetector;
    private DRShutterButtonAction mDRShutterButtonAction;
    private DRTrim mTrim;
    /**
     * Starts at 90 until onCameraOpened works it out from the camera characteristics.
     */
    private int mDisplayOrientation;
    private RelativeLayout mDialog;
    private RotateImageView mAutioImageView;
    private ImageView mResultImageView;
    private DRResultView mDRResultView;
    private StorageService mStorageService;
    private ThumbnailService mThumbnailService;
    private TipsPlatformService mTipService;
    private RelativeLayout mDocumentRecognitionLayout;
    private RelativeLayout mDRResultLayout;
    /**
     * Whether auto shooting is on. It is kept in step with the saved preference and the detector,
     * and the pre-capture handler reads it on each capture.
     */
    private boolean mAutoDetecor;
    /**
     * Filled in by isAvailable from the camera characteristics; capture reads it to decide whether
     * to reset post-processing.
     */
    private boolean mIsPostProcessSupported;
    private boolean isActive;
    private Size mPreviewSize;
    private Size mPreviewLayoutSize;
    /**
     * Bound to the main looper so tip updates posted from any thread run on the UI thread.
     */
    private Handler handler;
    /**
     * One-shot guard for the post-process reset in capture. Nothing shown clears it, so the reset
     * happens once per instance.
     */
    private boolean hasCloseImagePostProcess;
    /**
     * Flipped by fullScreenPageCallBack as a full-screen page shows or hides; helpers read it
     * through getFullScreenPageOn.
     */
    private boolean mFullScreenPageOn;
    private UserActionService.Callback userActionCallback;
    private FullScreenPageService mFullScreenPageService;
    private FullScreenPageService.FullScreenPageCallBack fullScreenPageCallBack;

    /**
     * Sets defaults, including auto-detect on. The full-screen callback is created once here so
     * that active always registers the same instance.
     */
    public DocumentRecognitionMode(BundleContext bundleContext) {
        super(bundleContext);
        this.mDetector = null;
        this.mDisplayOrientation = 90;
        this.mAutoDetecor = true;
        this.mIsPostProcessSupported = false;
        this.isActive = false;
        this.handler = new Handler(Looper.getMainLooper());
        this.hasCloseImagePostProcess = false;
        this.mFullScreenPageOn = false;
        this.fullScreenPageCallBack = new FullScreenPageService.FullScreenPageCallBack() {
            @Override
            public void onShow(FullScreenView view) {
                DocumentRecognitionMode.this.mFullScreenPageOn = true;
            }

            @Override
            public void onHide() {
                DocumentRecognitionMode.this.mFullScreenPageOn = false;
            }
        };
    }

    /**
     * Saves the flag as the text "true" or "false" in the persist_forever scope under the
     * document_recognition_auto_detecor key.
     */
    private void writeAutoDetecorValue(boolean bVal) {
        String strVal = "false";
        if (bVal) {
            strVal = "true";
        }
        PreferencesUtil.writeString(this.preferences, "persist_forever", "document_recognition_auto_detecor", strVal);
    }

    /**
     * The default is "true", so auto detection starts on when nothing is saved. Any stored value
     * other than exactly "true" reads as false.
     */
    private boolean readAutoDetecorValue() {
        String strVal = PreferencesUtil.readString("persist_forever", "document_recognition_auto_detecor", "true");
        if ("true".equals(strVal)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the detector and trimmer only on first use and keeps them across later activations;
     * both get this class as their context.
     */
    private void initDetectorAndTrim(Mode mMode) {
        if (this.mDetector == null) {
            this.mDetector = new DRDetector(this.context, this);
        }
        if (this.mTrim == null) {
            this.mTrim = new DRTrim(this.context, this);
        }
    }

    private void startTrim() {
        this.mTrim.onStart(this.mode);
    }

    private void stopTrim() {
        this.mTrim.onStop(this.mode);
    }

    /**
     * Writes 0 to the post-process parameter on both the preview and capture flows. It then sends
     * a preview capture(null) so the preview request picks up the new value.
     */
    public static void closeImagePostProcess(Mode mMode) {
        Log.d(TAG, "closeImagePostProcess");
        mMode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_IMAGE_POST_PROCESS_MODE, (byte) 0);
        mMode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_IMAGE_POST_PROCESS_MODE, (byte) 0);
        mMode.getPreviewFlow().capture(null);
    }

    @Override
    public void active() {
        // Runs the base activation before anything else. mode was built in init and must exist
        // before the capture flow is used below.
        super.active();
        // Registers on the bus so the @Subscribe handlers get location, orientation and size
        // events while the mode is active.
        this.bus.register(this);
        this.isActive = true;
        if (this.mFullScreenPageService != null) {
            this.mFullScreenPageService.addFullScreenPageCallBack(this.fullScreenPageCallBack);
        }
        // Turns on the storage interceptor for as long as the mode is active; deactive turns it
        // off.
        MediaSaveManager.instance().setStoreImageInterceptor(true);
        // The detector must exist before startTrim, which calls into mTrim.
        initDetectorAndTrim(this.mode);
        startTrim();
        // Tells the capture whether auto shooting is switched on
        this.mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
            @Override
            public void handle(CaptureParameter parameter, Promise promise) {
                String strVal;
                // The flag is read when each capture happens, so toggling after activation changes
                // what is sent.
                if (DocumentRecognitionMode.this.mAutoDetecor) {
                    strVal = "on";
                } else {
                    strVal = "off";
                }
                parameter.addParameter("autoShooting", strVal);
                // Completes the promise at once so the capture goes on after the parameter is
                // added.
                promise.done();
            }

            @Override
            public int getRank() {
                return 100;
            }
        });
    }

    @Override
    public void deactive() {
        // Each step here undoes one from active: bus registration, the interceptor, the started
        // trim and the bottom tip.
        if (this.bus != null) {
            this.bus.unregister(this);
        }
        MediaSaveManager.instance().setStoreImageInterceptor(false);
        this.mDRComponent.pause();
        stopTrim();
        if (this.mTipService != null) {
            this.mTipService.hideBottomTextTip();
        }
        this.isActive = false;
        super.deactive();
    }

    @Override
    public boolean capture(CaptureParameter info) {
        // Enters only when post-processing is supported and has not been reset yet. For example,
        // supported=true and hasClose=false gives a reset; supported=false gives none.
        if (!(this.hasCloseImagePostProcess || !this.mIsPostProcessSupported)) {
            com.huawei.camera2.utils.Log.d(TAG, "closeImagePostProcess");
            closeImagePostProcess(this.mode);
            this.hasCloseImagePostProcess = true;
        }
        return super.capture(info);
    }

    @Override
    public boolean onBackPressed() {
        // The DR component gets the back press first; the base handling runs only if it returns
        // false.
        if (this.mDRComponent.onBackPressed()) {
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics characteristics) {
        super.onCameraOpened(characteristics);
        // Recomputes the orientation that helpers read through getDisplayOrientation, passing 0 as
        // the second argument.
        this.mDisplayOrientation = CameraUtil.getDisplayOrientation(characteristics, 0);
    }

    @Override
    @Subscribe
    public void onOrientationChanged(OrientationChanged event) {
        this.orientation = event.orientationChanged;
    }

    @Subscribe
    public void onGpsLocationChanged(GpsLocationChanged event) {
        // Null events are ignored, so the previous location is kept.
        if (event != null) {
            this.currentLocation = event.location;
        }
    }

    @Subscribe
    public void onPreviewSizeChanged(PreviewSizeChanged event) {
        if (event != null) {
            this.mPreviewSize = event.size;
        }
    }

    @Subscribe
    public void onPreviewLayoutSizeChanged(PreviewLayoutSizeChanged event) {
        if (event != null) {
            this.mPreviewLayoutSize = event.size;
        }
    }

    protected TipConfiguration initTipConfiguration() {
        // The scanning tip is always shown as a toast; setDetectorCloseStatus and
        // setDetectorOpenStatus pass this configuration.
        return getBaseTipConfigurationBuilder().tipShowType("tip_show_always").tipToast();
    }

    @Override
    public void init(CameraEnvironment env, PluginManagerController controller) {
        super.init(env, controller);
        // Replaces mode with the document-recognition implementation; active, capture and the
        // helpers all use this instance.
        this.mode = new DocumentRecognitionModeImp(this.context, this.cameraService);
        if (this.platformService != null) {
            // Stays null without platformService, and then the toggle click handler does nothing.
            this.userActionCallback = (UserActionService.Callback) this.platformService.getService(UserActionService.class);
        }
        this.attributes.isHidden = true;
        this.attributes.modeName = DocumentRecognitionMode.class.getName();
        this.attributes.modeType = ModeType.SINGLE_CAPTURE;
        this.attributes.supportedEntryType = 48;
        this.attributes.supportedCamera = 2;
        this.attributes.modeTitle = this.pluginContext.getString(R.string.capture_mode_document_scan);
        this.attributes.modeDesc = this.pluginContext.getString(R.string.mode_desc_document_recognition);
        this.attributes.shutterButtonPreviewDescription = this.pluginContext.getString(R.string.click_to_capture);
        this.attributes.modeIcon = this.pluginContext.getDrawable(R.drawable.ic_camera_modes_documentscan);
        this.attributes.frontRank = AppUtil.getInteger(R.integer.front_document_recognize_rank);
        this.attributes.backRank = AppUtil.getInteger(R.integer.back_document_recognize_rank);
        this.attributes.backToModeName = getBackToModeName();
        this.attributes.modeTitleId = R.string.capture_mode_document_recognition;
        this.attributes.modeIconId = R.drawable.ic_camera_modes_documentscan;
        // Must be set before getUiElements, whose status setters pass it to the tip service.
        this.tipConfiguration = initTipConfiguration();
        if (this.platformService != null) {
            this.mStorageService = this.platformService.getService(StorageService.class);
            this.mTipService = this.platformService.getService(TipsPlatformService.class);
            this.mThumbnailService = this.platformService.getService(ThumbnailService.class);
            this.mFullScreenPageService = this.platformService.getService(FullScreenPageService.class);
        }
        // Created with the shared bus and handed to helpers through getDRShutterButtonAction.
        this.mDRShutterButtonAction = new DRShutterButtonAction(this.bus);
        // Both layouts are inflated with no parent; getUiElements later finds the child views in
        // them.
        this.mDocumentRecognitionLayout = (RelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.dr_mode_component_layout, null, false);
        this.mDRResultLayout = (RelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.dr_mode_result_layout, null, false);
        this.autioLayout = new CameraMoreLayout(this.context);
        // MATCH_PARENT width, WRAP_CONTENT height and ALIGN_PARENT_BOTTOM (rule 12), raised by the
        // more-button bottom margin.
        LayoutParams params = new LayoutParams(-1, -2);
        params.addRule(12);
        params.bottomMargin = AppUtil.getDimensionPixelSize(R.dimen.camera_more_button_marginbottom);
        this.autioLayout.setLayoutParams(params);
        this.mAutioImageView = new RotateImageView(this.context);
        // WRAP_CONTENT on both axes and ALIGN_PARENT_END (rule 21), with the more-button end
        // margin.
        LayoutParams params1 = new LayoutParams(-2, -2);
        params1.addRule(21);
        params1.setMarginEnd(this.context.getResources().getDimensionPixelSize(R.dimen.camera_more_button_marginend));
        this.mAutioImageView.setLayoutParams(params1);
        this.mAutioImageView.setLayoutParams(params1);
        this.autioLayout.addView(this.mAutioImageView);
        this.autioLayout.show();
    }

    @Override
    public boolean isActive() {
        return this.isActive;
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics camPara) {
        // Returns false early when the engine is unsupported, on small-memory devices or with
        // high-pixel configuration; only past these checks is mIsPostProcessSupported updated.
        if (!DREngine.isDRSupported()) {
            return false;
        }
        if (Util.isSmallMemoryFeature() || CustomConfigurationUtil.isHighPixels()) {
            return false;
        }
        this.mIsPostProcessSupported = isPostProcessSupported(camPara);
        return super.isAvailable(camPara);
    }

    public boolean isPostProcessSupported(SilentCameraCharacteristics camPara) {
        // Reports true only when the key is present and equals 1. A null value or any other byte
        // reports false.
        Byte postProcessSupport = camPara.get(CameraCharacteristicsEx.HUAWEI_POST_PROCESS_SUPPORTED);
        if (postProcessSupport == null || postProcessSupport.byteValue() != (byte) 1) {
            return false;
        }
        return true;
    }

    @Override
    public List<UiElement> getUiElements() {
        // Finds the helper views in the inflated layouts and gives each one this class as its
        // context before the auto-detect state is applied.
        this.mDRComponent = (DRComponent) this.mDocumentRecognitionLayout.findViewById(R.id.dr_component_layout);
        this.mDRBackground = (DRBackground) this.mDocumentRecognitionLayout.findViewById(R.id.dr_background_layout);
        this.mDRResultView = (DRResultView) this.mDRResultLayout.findViewById(R.id.dr_result_layout);
        this.mResultImageView = (ImageView) this.mDRResultLayout.findViewById(R.id.dr_resultimage);
        this.mDialog = (RelativeLayout) this.mDocumentRecognitionLayout.findViewById(R.id.dr_processdialog);
        this.mDRComponent.setContext(this);
        this.mDRBackground.setContext(this);
        this.mDRResultView.setContext(this);
        // Applying the saved state also shows the matching toast, updates the scanning tip and
        // saves the value again.
        if (readAutoDetecorValue()) {
            setDetectorOpenStatus();
        } else {
            setDetectorCloseStatus();
        }
        this.mAutioImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only when the component exists, is in detecting status and a user-action
                // callback is present; otherwise the click is ignored. Each toggle reports "on" or
                // "off" to the user-action service.
                if (DocumentRecognitionMode.this.mDRComponent != null && DocumentRecognitionMode.this.mDRComponent.getIsDetectoringStatus() && DocumentRecognitionMode.this.userActionCallback != null) {
                    if (DocumentRecognitionMode.this.mAutoDetecor) {
                        DocumentRecognitionMode.this.setDetectorCloseStatus();
                        DocumentRecognitionMode.this.userActionCallback.onAction(UserActionService.UserAction.ACTION_CAMERA_DR_AUTO, "off");
                        return;
                    }
                    DocumentRecognitionMode.this.setDetectorOpenStatus();
                    DocumentRecognitionMode.this.userActionCallback.onAction(UserActionService.UserAction.ACTION_CAMERA_DR_AUTO, "on");
                }
            }
        });
        // Resumes the component here; deactive calls its pause.
        this.mDRComponent.resume();
        // Returns two elements: the DR component in the preview area with 0 and the toggle row in
        // the effect bar with 10.
        return Arrays.asList(new UiElement[]{new UiElementImpl(0, com.huawei.camera2.api.uicontroller.Location.PREVIEW_AREA, this.mDRComponent, null, null), new UiElementImpl(10, com.huawei.camera2.api.uicontroller.Location.EFFECT_BAR, this.autioLayout, null, null)});
    }

    private void setDetectorCloseStatus() {
        // Sets the flag first, so the value saved at the end matches it.
        this.mAutoDetecor = false;
        Drawable autoOffImage = this.context.getDrawable(R.drawable.ic_camera_documentscan_auto_off);
        // Switches to the typeface-specific icon only when both the configuration check and the
        // language check pass.
        if (CustomConfigurationUtil.isDMSupported() && Util.isLKSupportedLanguages(this.context)) {
            autoOffImage = this.context.getDrawable(R.drawable.ic_camera_documentscan_auto_off_lk_typeface);
        }
        this.mAutioImageView.setImageDrawable(autoOffImage);
        // The detector may still be null here if getUiElements runs before active; then only the
        // flag and the icon change.
        if (this.mDetector != null) {
            Log.d(TAG, " setDetectorCloseStatus mDetector != null");
            this.mDetector.setAutoDetectorButtonOpen(false);
        }
        if (this.mTipService != null) {
            this.mTipService.show(this.tipConfiguration, this.pluginContext.getString(R.string.dr_auto_mode_close_toast), 1500);
        }
        // Hides the bottom searching tip, which shows only while auto detection is on.
        hideScanningStateText();
        writeAutoDetecorValue(this.mAutoDetecor);
    }

    private void setDetectorOpenStatus() {
        this.mAutoDetecor = true;
        Drawable autoOnImage = this.context.getDrawable(R.drawable.ic_camera_documentscan_auto_on);
        if (CustomConfigurationUtil.isDMSupported() && Util.isLKSupportedLanguages(this.context)) {
            autoOnImage = this.context.getDrawable(R.drawable.ic_camera_documentscan_auto_on_lk_typeface);
        }
        this.mAutioImageView.setImageDrawable(autoOnImage);
        if (this.mDetector != null) {
            com.huawei.camera2.utils.Log.d(TAG, " setDetectorOpenStatus mDetector != null");
            this.mDetector.setAutoDetectorButtonOpen(true);
        }
        if (this.mTipService != null) {
            this.mTipService.show(this.tipConfiguration, this.pluginContext.getString(R.string.dr_auto_mode_open_toast), 1500);
        }
        // Shows the bottom searching tip while auto detection is on.
        showScanningStateText();
        writeAutoDetecorValue(this.mAutoDetecor);
    }

    private void showScanningStateText() {
        // Posted to the main-looper handler, so the tip changes on the UI thread whatever thread
        // calls this.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                DocumentRecognitionMode.this.mTipService.showBottomTextTip(R.string.dr_auto_mode_search_tip);
            }
        });
    }

    private void hideScanningStateText() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                DocumentRecognitionMode.this.mTipService.hideBottomTextTip();
            }
        });
    }

    @Override
    public ThumbnailService getThumbnailService() {
        return this.mThumbnailService;
    }

    @Override
    public Mode getMode() {
        return this.mode;
    }

    @Override
    public UIController getUIController() {
        return this.uiController;
    }

    @Override
    public boolean getFullScreenPageOn() {
        return this.mFullScreenPageOn;
    }

    @Override
    public DRBackground getDRBackground() {
        return this.mDRBackground;
    }

    @Override
    public DRShutterButtonAction getDRShutterButtonAction() {
        return this.mDRShutterButtonAction;
    }

    @Override
    public DRComponent getDRComponent() {
        return this.mDRComponent;
    }

    @Override
    public DRResultView getDRResultView() {
        return this.mDRResultView;
    }

    @Override
    public boolean getAutoDetecor() {
        return this.mAutoDetecor;
    }

    @Override
    public Location getGpsLocation() {
        return this.currentLocation;
    }

    @Override
    public DRDetector getDRDetector() {
        return this.mDetector;
    }

    @Override
    public int getDisplayOrientation() {
        return this.mDisplayOrientation;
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
    public Configuration getConfiguration() {
        // Adds this mode's attributes to the base configuration.
        Configuration config = super.getConfiguration();
        config.add(new ConfigurationItem[]{this.attributes});
        return config;
    }

    @Override
    public RelativeLayout getDialogView() {
        return this.mDialog;
    }

    @Override
    public void showScanningStateTextView() {
        showScanningStateText();
    }

    @Override
    public void hideScanningStateTextView() {
        hideScanningStateText();
    }
}
