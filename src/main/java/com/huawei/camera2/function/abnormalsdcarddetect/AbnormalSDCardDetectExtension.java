/*
 * Asks the user to move camera storage to internal memory when the SD card misbehaves. init
 * fetches platform services, binds a PreferStorageService whose listeners collect in a list, and
 * creates the callbacks that attach later registers. attach hooks into the event bus, the
 * broadcast controller and Storage, then checks whether a cid stored while detached matches the
 * current card; detach undoes these hooks. Errors can arrive from that stored cid, from the
 * controller callback, or from a failed external write, and each path goes through
 * handleSDCardError. That method shows a non-cancelable dialog only when the preferred path is on
 * an SD card and the shown flag is clear; confirming notifies every listener with false.
 */
package com.huawei.camera2.function.abnormalsdcarddetect;

import android.app.Activity;
import android.app.AlertDialog;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.PreferStorageService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.storageservice.Storage;
import com.huawei.camera2.ui.element.DialogRotate;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.DialogUtil;
import com.huawei.camera2.utils.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.osgi.framework.BundleContext;

public class AbnormalSDCardDetectExtension extends FunctionBase {
    private static final String TAG = ("osgi NCAM_" + AbnormalSDCardDetectExtension.class.getSimpleName());
    private AbnormalSDCardBroadcastController.AbnormalSDCardNotifyCallback abnormalSDCardNotifyCallback;
    private ActivityLifeCycleService activityLifeCycleService;
    private AlertDialog confirmDialog;
    /**
     * Clearing the shown flag on pause lets the dialog appear again later. While the flag is set,
     * handleSDCardError returns at once.
     */
    private ActivityLifeCycleService.LifeCycleCallback lifeCycleListener = new ActivityLifeCycleService.LifeCycleCallback() {
        public void onPause() {
            AbnormalSDCardUtil.setStorageChangeConfirmDialogShownState(false);
        }

        public void onDestroy() {
        }

        public void onWindowFocusChanged(boolean hasFocus) {
        }

        public void onResume() {
        }
    };
    private DialogRotate mDialogRotate;
    /**
     * Filled through the bound service by other code. A callback added twice is notified twice.
     */
    private List<PreferStorageService.PreferStorageChangedCallback> preferStorageChangedCallbacks = new ArrayList();
    private PreferStorageService preferStorageService = new PreferStorageService() {
        public void addCallback(PreferStorageService.PreferStorageChangedCallback callback) {
            AbnormalSDCardDetectExtension.this.preferStorageChangedCallbacks.add(callback);
        }

        public void removeCallback(PreferStorageService.PreferStorageChangedCallback callback) {
            AbnormalSDCardDetectExtension.this.preferStorageChangedCallbacks.remove(callback);
        }
    };
    private StorageService storageService;
    private Storage.StorageWriteFileCallback storageWriteFileCallback;
    private TipsPlatformService tipService;

    class ShowConfirmDialogRunnable implements Runnable {

        class PositiveRunnable implements Runnable {
            PositiveRunnable() {
            }

            public void run() {
                Log.d(AbnormalSDCardDetectExtension.TAG, "positiveRunnable");
                AbnormalSDCardDetectExtension.this.changePreferStorageToInternal();
            }
        }

        ShowConfirmDialogRunnable() {
        }

        /**
         * An already showing dialog is reused instead of stacking a second one. The shown flag is
         * set either way, so further errors are ignored until pause clears it.
         */
        public void run() {
            if (AbnormalSDCardDetectExtension.this.confirmDialog == null || !AbnormalSDCardDetectExtension.this.confirmDialog.isShowing()) {
                // The positive action switches storage. No negative action is passed.
                AbnormalSDCardDetectExtension.this.confirmDialog = DialogUtil.initDialogNotCancelable(AbnormalSDCardDetectExtension.this.context, 0, R.string.sdcard_notice_change_storage_position, 0, new PositiveRunnable(), null, null, null);
                AbnormalSDCardDetectExtension.this.mDialogRotate.setDialog(AbnormalSDCardDetectExtension.this.confirmDialog);
                AbnormalSDCardDetectExtension.this.mDialogRotate.setOrientation(AbnormalSDCardDetectExtension.this.mDialogRotate.getScreenOrientation(), true);
            }
            AbnormalSDCardUtil.setStorageChangeConfirmDialogShownState(true);
        }
    }

    /**
     * Runs on the main thread, because the controller calls it from its main-looper handler.
     */
    public class AbnormalSDCardNotifyCallback implements com.huawei.camera2.function.abnormalsdcarddetect.AbnormalSDCardBroadcastController.AbnormalSDCardNotifyCallback {
        AbnormalSDCardNotifyCallback() {
        }

        public void onAbnormalSDCardNotify() {
            AbnormalSDCardDetectExtension.this.handleSDCardError();
        }
    }

    private class WriteFileCallback implements Storage.StorageWriteFileCallback {
        private WriteFileCallback() {
        }

        /**
         * Storage saved the file internally after the external write failed, so the user is told
         * where it went.
         */
        public void onResaveToInternalSuccess() {
            Log.d(AbnormalSDCardDetectExtension.TAG, "file resave  to internal");
            AbnormalSDCardDetectExtension.this.showAbnormalInfoToast(R.string.sdcard_notice_save_internal_storage);
        }

        /**
         * A failed write is handled the same way as an abnormal-card broadcast.
         */
        public void onWriteFileToExternalFail() {
            Log.d(AbnormalSDCardDetectExtension.TAG, "file write to external fail");
            AbnormalSDCardDetectExtension.this.handleSDCardError();
        }
    }

    public AbnormalSDCardDetectExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    /**
     * Undoes the binding and lifecycle callback made in init. Each step is guarded because init
     * may not have obtained the services.
     */
    public void destroy() {
        super.destroy();
        if (this.platformService != null) {
            this.platformService.unbindService(PreferStorageService.class);
        }
        if (this.activityLifeCycleService != null) {
            this.activityLifeCycleService.removeCallback(this.lifeCycleListener);
        }
    }

    public void detach() {
        super.detach();
        // mDialogRotate is null from here until the next attach, which is why onOrientationChanged
        // checks it.
        this.mDialogRotate.setDialog(null);
        this.mDialogRotate = null;
        this.bus.unregister(this);
        Storage.setFileWriteCallback(null);
        // From now on, broadcasts store the cid instead of calling this extension.
        AbnormalSDCardBroadcastController.detach();
    }

    public void init(CameraEnvironment environment) {
        super.init(environment);
        // Built here so showAbnormalInfoToast has a configuration. That method skips the toast if
        // the configuration is null.
        this.tipConfiguration = initTipConfiguration();
        if (this.platformService != null) {
            this.tipService = this.platformService.getService(TipsPlatformService.class);
            this.storageService = this.platformService.getService(StorageService.class);
            this.platformService.bindService(PreferStorageService.class, this.preferStorageService);
            this.activityLifeCycleService = this.platformService.getService(ActivityLifeCycleService.class);
            if (this.activityLifeCycleService != null) {
                this.activityLifeCycleService.addCallback(this.lifeCycleListener);
            } else {
                Log.e(TAG, "get activityLifeCycleService fail");
            }
        } else {
            Log.e(TAG, "get platformService fail");
        }
        // Created once here, but only handed to Storage and the controller in attach.
        this.storageWriteFileCallback = new WriteFileCallback();
        this.abnormalSDCardNotifyCallback = new AbnormalSDCardNotifyCallback();
    }

    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder().name("AbnormalSDCardDetectExtesion").tipShowType("tip_show_always").tipToast();
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        if (CustomConfigurationUtil.isSupportRotation()) {
            // A null event or an orientation of -1 is ignored.
            if (event == null || event.orientationChanged == -1) {
                return;
            }
            if (this.mDialogRotate != null) {
                this.mDialogRotate.setOrientation(event.orientationChanged, true);
            }
        }
    }

    public void attach(Mode mode) {
        super.attach(mode);
        this.mDialogRotate = new DialogRotate();
        this.bus.register(this);
        // The controller is attached and given the callback before the stored cid is checked.
        // Later broadcasts then reach this extension instead of being saved.
        AbnormalSDCardBroadcastController.attach();
        AbnormalSDCardBroadcastController.setAbnormalSDCardNotifyCallback(this.abnormalSDCardNotifyCallback);
        Storage.setFileWriteCallback(this.storageWriteFileCallback);
        // A report stored while detached is acted on only if the same card is still inserted.
        if (checkSDCardErrorInfo()) {
            handleSDCardError();
        }
    }

    /**
     * Returns true only when a non-empty stored cid equals the current one. For example, stored
     * "A" with current "A" gives true, while current "B" or "" gives false. The stored value is
     * cleared in every case, so each report is acted on at most once.
     */
    private boolean checkSDCardErrorInfo() {
        String errorCid = AbnormalSDCardUtil.readAbnormalSDCardCid();
        Log.d(TAG, "abnormal sdcard cid in pref=" + errorCid);
        boolean isEqualSDCard = false;
        if (!(errorCid == null || errorCid.length() == 0)) {
            String currentCid = AbnormalSDCardUtil.getCid();
            Log.d(TAG, " cid in current sdcard=" + currentCid);
            isEqualSDCard = errorCid.equals(currentCid);
        }
        AbnormalSDCardUtil.writeAbnormalSDCardCid("");
        return isEqualSDCard;
    }

    private void handleSDCardError() {
        // Prevents repeated dialogs while one is already shown.
        if (AbnormalSDCardUtil.getStorageChangeConfirmDialogShownState()) {
            return;
        }
        if (isSDCardStoragePrefer()) {
            showStorageChangeConfirmDialog();
        }
    }

    /**
     * Returns false when the preferred path is null, or when the SD path set is null or empty.
     * Otherwise it returns whether the preferred path is in the set.
     */
    private boolean isSDCardStoragePrefer() {
        String preferStoragePath = this.storageService.getCameraPreferStoragePath();
        Set<String> sdcardPathSet = this.storageService.getCameraSdcardStoragePathSet();
        Log.d(TAG, "preferStoragePath = " + preferStoragePath + " sdcardStoragePathSet = " + sdcardPathSet);
        if (preferStoragePath == null || sdcardPathSet == null || sdcardPathSet.size() == 0) {
            return false;
        }
        boolean isPreferSdCard = sdcardPathSet.contains(preferStoragePath);
        Log.d(TAG, "prefer storage is sd card :" + isPreferSdCard);
        return isPreferSdCard;
    }

    private void changePreferStorageToInternal() {
        // Each listener receives false.
        for (PreferStorageService.PreferStorageChangedCallback callback : this.preferStorageChangedCallbacks) {
            callback.onPreferStorageChanged(false);
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings({"SIC_INNER_SHOULD_BE_STATIC_ANON"})
    private void showStorageChangeConfirmDialog() {
        Log.d(TAG, "showStorageChangeConfirmDialog");
        ((Activity) this.context).runOnUiThread(new ShowConfirmDialogRunnable());
    }

    /**
     * Shows the string for 2000 ms on the UI thread. It skips silently if either the tip
     * configuration or the tip service is null.
     */
    public void showAbnormalInfoToast(int id) {
        ((Activity) this.context).runOnUiThread(new Runnable() {
            public void run() {
                if (AbnormalSDCardDetectExtension.this.tipConfiguration != null && AbnormalSDCardDetectExtension.this.tipService != null) {
                    AbnormalSDCardDetectExtension.this.tipService.show(AbnormalSDCardDetectExtension.this.tipConfiguration, AbnormalSDCardDetectExtension.this.context.getResources().getString(id), 2000);
                }
            }
        });
    }
}
