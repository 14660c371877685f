/*
 * Provides the camera's storage location function: a settings toggle for preferring the SD card,
 * plus a StorageExecutor that answers space and path queries for the platform. init builds the
 * option, the tip, the StoragePathManager, the StorageStrategyManager, the executor and a media
 * broadcast receiver. attach binds the executor and adds listeners, detach removes the listeners,
 * and destroy releases the managers and the receiver. Changes arrive from the toggle listener, the
 * platform's prefer-storage callback and mount or removal broadcasts, and each is forwarded to the
 * strategy manager or to the option.
 */
package com.huawei.camera2.function.storagelocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.StorageExecutor;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.PreferStorageService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.storageservice.MediaSaveManager;
import com.huawei.camera2.storageservice.StorageQuickThumbnailManager;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.HwCameraCustUtils;
import com.huawei.camera2.utils.HwCustCustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.constant.UiRankConstant;

import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;

public class StorageLocationExtension extends FunctionBase implements MediaSaveManager.MediaSaveFinishedListener {
    /**
     * Created in registerStorageReceiver during init and unregistered in destroy.
     */
    private StorageDeviceStateChangedReceiver mBroadcastReciever;
    /**
     * Set from the noOption constructor argument. When true, hasPhysicalSdcard reports no card,
     * and the mount and removal callbacks below leave the option's visibility untouched.
     */
    private boolean mHasSDcardSettingItem = false;
    /**
     * Called by the broadcast receiver on mount and on eject to show or hide the option. It does
     * nothing when the option is missing or noOption was set.
     */
    final StorageService.StorageDeviceStatusChangedCallback mStorageDeviceStatusChangedCallback = new StorageService.StorageDeviceStatusChangedCallback() {
        @Override
        public void onStorageDeviceMounted(String action) {
            Log.d("StorageLocationExtension", "storage device mounted");
            if (StorageLocationExtension.this.optionConfiguration != null &&
                    !StorageLocationExtension.this.mHasSDcardSettingItem) {
                StorageLocationExtension.this.optionConfiguration.setVisible(true);
                StorageLocationExtension.this.optionConfiguration.update();
            }
        }

        @Override
        public void onStorageDeviceRemoved(String action) {
            Log.d("StorageLocationExtension", "storage device removed");
            if (StorageLocationExtension.this.optionConfiguration != null &&
                    !StorageLocationExtension.this.mHasSDcardSettingItem) {
                StorageLocationExtension.this.optionConfiguration.setVisible(false);
                StorageLocationExtension.this.optionConfiguration.update();
            }
        }
    };
    private StoragePathManager mStoragePathManager;
    /**
     * Passed to StoragePathManager.updateStorageSpace. When the preferred device fills up, it asks
     * the strategy manager to choose storage again using the current toggle value. The null check
     * matters because destroy clears mStorageStrategyManager.
     */
    private final StorageStrategyManager.OnStorageFullCallback mStorageFullCallback = new StorageStrategyManager.OnStorageFullCallback() {
        @Override
        public void onStorageFull() {
            Log.d("StorageLocationExtension", "prefer storage device is full");
            if (StorageLocationExtension.this.mStorageStrategyManager != null) {
                StorageLocationExtension.this.mStorageStrategyManager.updateStorageStrategy(isSdcardPrefer());
            }
        }
    };
    private StorageExecutor mStorageService;
    private StorageStrategyManager mStorageStrategyManager;
    private StoragePrivateToastInfo storagePrivateToastInfo;
    /**
     * Looked up in attach and kept so that detach can remove the same listener.
     */
    private PreferStorageService mPreferStorageService = null;
    /**
     * Mirrors a prefer-storage change reported by the platform onto the toggle: true becomes "on"
     * and false becomes "off".
     */
    private PreferStorageService.PreferStorageChangedCallback mPreferStorageListener = new PreferStorageService.PreferStorageChangedCallback() {
        @Override
        public void onPreferStorageChanged(boolean prefer) {
            Log.d("StorageLocationExtension", "onPreferStorageChanged is sdcard prefer:" + prefer);
            if (optionConfiguration != null) {
                optionConfiguration.changeValue(prefer ? "on" : "off");
                optionConfiguration.update();
            } else {
                Log.e("StorageLocationExtension", "StorageLocationExtension can't change prefer storage( " + prefer + " )  for optionConfiguration is NULL");
            }
        }
    };

    /**
     * noOption 表示是不是不显示物理设备的 option 菜单
     */
    public StorageLocationExtension(BundleContext bundleContext, FunctionConfiguration configuration, boolean noOption, StoragePrivateToastInfo privateToastInfo) {
        super(bundleContext, configuration);
        this.mHasSDcardSettingItem = noOption;
        this.storagePrivateToastInfo = privateToastInfo;
    }

    /**
     * Returns false outright when noOption was set. Otherwise it asks the manager, using the
     * private-user variant of the check when the current user is a private user.
     */
    private boolean hasPhysicalSdcard() {
        if (this.mHasSDcardSettingItem) {
            Log.w("StorageLocationExtension", "mNoOption is true!!");
            return false;
        }
        return AppUtil.isPrivateUser() ?
                this.mStoragePathManager.hasPrivateUserPhysicalSdcard() : this.mStoragePathManager.hasPhysicalSdcard();
    }

    /**
     * True when the option is not built yet or its value is "on". So before init, and for the
     * default value "on", the SD card counts as preferred.
     */
    private boolean isSdcardPrefer() {
        return this.optionConfiguration == null || "on".equals(this.optionConfiguration.getValue());
    }

    /**
     * Covers mount, removal, unmount, scan-finished, eject, bad-removal and battery actions. The
     * file scheme matches the file URI that media broadcasts carry as their data.
     */
    private void registerStorageReceiver() {
        this.mBroadcastReciever = new StorageDeviceStateChangedReceiver();
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
        intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
        intentFilter.addAction("android.intent.action.MEDIA_EJECT");
        intentFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
        intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        intentFilter.addDataScheme("file");
        // Registered once per init; destroy unregisters this same instance.
        this.context.registerReceiver(this.mBroadcastReciever, intentFilter);
    }

    /**
     * Shows the toggle only when hasPhysicalSdcard is true, disables it for private users, then
     * pushes the change with update. Runs on each camera open.
     */
    private void updateConfiguration() {
        Log.d("StorageLocationExtension", "pdate visibility of prefer storage location menu");
        if (this.optionConfiguration != null) {
            if (hasPhysicalSdcard()) {
                this.optionConfiguration.setVisible(true);
            } else {
                this.optionConfiguration.setVisible(false);
            }

            if (AppUtil.isPrivateUser()) {
                this.optionConfiguration.setEnable(false, true);
            }
            this.optionConfiguration.update();
        }
    }

    /**
     * Called from the toggle listener, where true means the user chose the SD card.
     */
    private void updatePreferStorageConfiguration(boolean isSdcardPrefer) {
        Log.d("StorageLocationExtension", "Priority stored in SD card is  " + isSdcardPrefer);
        this.mStorageStrategyManager.onPreferStorageConfigurationChanged(isSdcardPrefer);
    }

    @Override
    public void attach(Mode requester) {
        super.attach(requester);
        Log.d("StorageLocationExtension", "StorageLocationExtension attach");
        Log.d("StorageLocationExtension", "Priority stored in SD card is  " + isSdcardPrefer());
        if (this.platformService != null) {
            // Binds the executor created in init, so platform storage queries reach
            // StorageLocationService.
            this.platformService.bindExecutor(StorageService.class, this.mStorageService);
            //storage prefer service
            mPreferStorageService = this.platformService.getService(PreferStorageService.class);
            if (mPreferStorageService != null) {
                mPreferStorageService.addCallback(mPreferStorageListener);
            } else {
                Log.w("StorageLocationExtension", "get PreferStorageService fail");
            }
        }
        // Both managers are resumed on every attach, the strategy manager with the current toggle
        // value. The media-save listener added here is removed in detach.
        this.mStoragePathManager.resume();
        this.mStorageStrategyManager.resume(isSdcardPrefer());
        MediaSaveManager.instance().addMediaSaveFinishedListener(this);
    }

    @Override
    public void destroy() {
        Log.d("StorageLocationExtension", "StorageLocationExtension destory");
        // After the fields below are nulled, any call still reaching StorageLocationService
        // returns false, -1, an empty string or an empty set through its null checks.
        this.platformService.unbindExecutor(StorageService.class);
        this.mStoragePathManager.destory();
        this.mStorageStrategyManager.destory();
        this.context.unregisterReceiver(this.mBroadcastReciever);
        this.mStoragePathManager = null;
        this.mStorageStrategyManager = null;
        this.mStorageService = null;
        super.destroy();
    }

    @Override
    public void detach() {
        // Removes the listener added in attach. The field stays null when attach found no service.
        if (mPreferStorageService != null) {
            mPreferStorageService.removeCallback(mPreferStorageListener);
        }

        Log.d("StorageLocationExtension", "StorageLocationExtension detach");
        MediaSaveManager.instance().removeMediaSaveFinishedListener(this);
        super.detach();
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        Log.d("StorageLocationExtension", "StorageLocationExtension init");
        // The option and tip must exist before the managers are built, since the tip goes into
        // both and isSdcardPrefer reads the option.
        this.optionConfiguration = initOptionConfiguration();
        this.tipConfiguration = initTipConfiguration();
        TipsPlatformService tipsPlatformService = this.platformService.getService(TipsPlatformService.class);
        // The same StorageService lookup is done twice and cast to two callback interfaces: one
        // for device status, passed here, and one for path changes, passed in the next call.
        StorageService.StorageDeviceStatusChangedCallback deviceStatusChangedCallback = (StorageService.StorageDeviceStatusChangedCallback) this.platformService.getService(StorageService.class);
        this.mStoragePathManager = new StoragePathManager(this.context);
        this.mStoragePathManager.onInit(this.tipConfiguration, tipsPlatformService, deviceStatusChangedCallback, (StorageService.CameraStoragePathChangedCallback) this.platformService.getService(StorageService.class));
        // The strategy manager receives the current preference, the shared tip and the toast info
        // from the activator.
        this.mStorageStrategyManager = new StorageStrategyManager(this.mStoragePathManager, isSdcardPrefer(), this.context, this.tipConfiguration, tipsPlatformService, this.storagePrivateToastInfo);
        // The calls that follow query the executor at once to seed the thumbnail manager with the
        // internal and preferred paths. They rely on mStoragePathManager having been set just
        // above, otherwise they would get empty strings.
        this.mStorageService = new StorageLocationService();
        registerStorageReceiver();
        StorageQuickThumbnailManager.getInstance().setInternalPath(this.mStorageService.getCameraInternalStoragePath());
        StorageQuickThumbnailManager.getInstance().onCameraPreferStoragePathChanged(this.mStorageService.getCameraPreferStoragePath());
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        // The default starts as "on" (SD card preferred). It becomes "off" when the customization
        // utility says the default location is the phone, or when the user is a private user.
        String defaultPrefer = "on";
        HwCustCustomConfigurationUtil custUtil = (HwCustCustomConfigurationUtil) HwCameraCustUtils.createObj(HwCustCustomConfigurationUtil.class, new Object[0]);
        if (custUtil != null && custUtil.isDefaultStorageLocOnPhone(this.context)) {
            defaultPrefer = "off";
        }

        if (AppUtil.isPrivateUser()) {
            defaultPrefer = "off";   // set the option default disable
        }
        // The listener turns the toggle string into a boolean, "on" to true and anything else to
        // false, and forwards it to the strategy manager.
        OptionConfigurationBuilder optionConfigurationBuilder = getBaseOptionConfigurationBuilder().rank(UiRankConstant.SettingsMenu.PREFER_STORAGE_PATH.ordinal()).icon(this.pluginContext.getDrawable(R.drawable.ic_camera_setting_sd_card)).title(this.context.getString(R.string.prefer_storage_title)).defaultValue(defaultPrefer).optionChangeListener(new MenuConfiguration.ValueChangedListener() {
            @Override
            public void onValueChanged(String strValue) {
                Log.d("StorageLocationExtension", "onOptionChanged,change value is " + strValue);
                StorageLocationExtension.this.updatePreferStorageConfiguration("on".equals(strValue));
            }
        });
        // Private users get a described toggle with a remark about internal storage; everyone else
        // gets a plain toggle in the settings menu.
        if (AppUtil.isPrivateUser()) {
            optionConfigurationBuilder.remark(this.context.getString(R.string.privacy_saved_in_internal_storage));
            return optionConfigurationBuilder.describedToggle(Location.SETTINGS_MENU);
        }
        return optionConfigurationBuilder.toggle(Location.SETTINGS_MENU);
    }

    protected TipConfiguration initTipConfiguration() {
        // Shown as a toast with show type tip_show_always; init hands it to both managers.
        return getBaseTipConfigurationBuilder().tipShowType("tip_show_always").tipToast();
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics silentCameraCharacteristics) {
        super.onCameraOpened(silentCameraCharacteristics);
        // Recomputes the option's visibility and enablement each time a camera opens.
        updateConfiguration();
    }

    @Override
    public void onMediaSaveFinished(Uri uri) {
        // After each saved media file, free space is refreshed with no done-listener.
        // mStorageService is null after destroy.
        if (this.mStorageService != null) {
            this.mStorageService.updateStorageSpace(null);
        }
    }

    /**
     * Splits broadcasts into removal-type actions and mount. Any other action, such as
     * scan-finished or battery changes, falls through and does nothing.
     */
    class StorageDeviceStateChangedReceiver extends BroadcastReceiver {
        StorageDeviceStateChangedReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // All four removal actions update the path manager, but only eject also hides the
            // option and tells the strategy manager the device was "removed".
            if (action.equals("android.intent.action.MEDIA_REMOVED") || action.equals("android.intent.action.MEDIA_UNMOUNTED") || action.equals("android.intent.action.MEDIA_EJECT") || action.equals("android.intent.action.MEDIA_BAD_REMOVAL")) {
                Log.d("StorageLocationExtension", "media removed,action = " + action);
                StorageLocationExtension.this.mStoragePathManager.onStorageDeviceStatusChanged(action);
                if ("android.intent.action.MEDIA_EJECT".equals(action)) {
                    if (StorageLocationExtension.this.mStorageDeviceStatusChangedCallback != null) {
                        StorageLocationExtension.this.mStorageDeviceStatusChangedCallback.onStorageDeviceRemoved(action);
                    }
                    // Hands the strategy manager the current path manager, then passes the toggle
                    // value as a boolean: "on" is true and anything else is false.
                    StorageLocationExtension.this.mStorageStrategyManager.updateStoragePathManager(StorageLocationExtension.this.mStoragePathManager);
                    StorageLocationExtension.this.mStorageStrategyManager.onStorageDeviceStatusChanged("removed", "on".equals(StorageLocationExtension.this.optionConfiguration.getValue()));
                }
            } else if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
                Log.d("StorageLocationExtension", "media mounted,action = " + action);
                // Mount follows the same sequence as eject: update the path state, show the
                // option, then notify the strategy manager with "mounted".
                StorageLocationExtension.this.mStoragePathManager.onStorageDeviceStatusChanged(action);
                if (StorageLocationExtension.this.mStorageDeviceStatusChangedCallback != null) {
                    StorageLocationExtension.this.mStorageDeviceStatusChangedCallback.onStorageDeviceMounted(action);
                }
                StorageLocationExtension.this.mStorageStrategyManager.updateStoragePathManager(StorageLocationExtension.this.mStoragePathManager);
                StorageLocationExtension.this.mStorageStrategyManager.onStorageDeviceStatusChanged("mounted", "on".equals(StorageLocationExtension.this.optionConfiguration.getValue()));
            }
        }
    }

    /**
     * The executor bound to the platform in attach. Each method first checks mStoragePathManager,
     * so calls after destroy return false, -1, an empty string or an empty set.
     */
    class StorageLocationService implements StorageExecutor {
        StorageLocationService() {
        }

        @Override
        public boolean hasEnoughStorageSpace() {
            if (StorageLocationExtension.this.mStoragePathManager == null) {
                return false;
            }
            // Asks the path manager first. Only when it reports too little space does the strategy
            // manager decide, given the current preference.
            if (StorageLocationExtension.this.mStoragePathManager.hasEnoughStorageSpace()) {
                return true;
            }
            if (StorageLocationExtension.this.mStorageStrategyManager == null) {
                return false;
            }
            return StorageLocationExtension.this.mStorageStrategyManager.hasEnoughStorageSpace(isSdcardPrefer());
        }

        @Override
        public long getRemainingStorageSpaceSize() {
            if (StorageLocationExtension.this.mStoragePathManager == null) {
                // -1 signals that there is no manager, distinct from a real size of 0 bytes.
                return -1;
            }
            return StorageLocationExtension.this.mStoragePathManager.getmRemainingStorageSpaceSize();
        }

        @Override
        public long getAvailableSpace(String path) {
            if (StorageLocationExtension.this.mStoragePathManager == null) {
                return -1;
            }
            return StorageLocationExtension.this.mStoragePathManager.getAvailableSpace(path);
        }

        @Override
        public void updateStorageSpace(StorageExecutor.OnStorageUpdateDoneListener listener) {
            if (StorageLocationExtension.this.mStoragePathManager == null) {
                return;
            }
            // Passes mStorageFullCallback, so a full preferred device triggers a strategy update.
            StorageLocationExtension.this.mStoragePathManager.updateStorageSpace(listener, StorageLocationExtension.this.mStorageFullCallback);
        }

        @Override
        public String getCameraPreferStoragePath() {
            if (StorageLocationExtension.this.mStoragePathManager == null) {
                return "";
            }
            // Private users always get the internal camera path, which matches the
            // internal-storage remark shown on their toggle.
            return AppUtil.isPrivateUser()
                    ? getCameraInternalStoragePath()
                    : StorageLocationExtension.this.mStoragePathManager.getCameraPreferStoragePath();
        }

        @Override
        public String getCameraInternalStoragePath() {
            if (StorageLocationExtension.this.mStoragePathManager == null) {
                return "";
            }
            return StorageLocationExtension.this.mStoragePathManager.getCameraInternalStoragePath();
        }

        @Override
        public String getInternalStoragePath() {
            if (StorageLocationExtension.this.mStoragePathManager == null) {
                return "";
            }
            return StorageLocationExtension.this.mStoragePathManager.getInternalStoragePath();
        }

        @Override
        public Set<String> getCameraSdcardStoragePathSet() {
            if (StorageLocationExtension.this.mStoragePathManager == null) {
                // Returns a new empty set rather than null, so callers can iterate without a
                // check.
                return new HashSet<>();
            }
            return StorageLocationExtension.this.mStoragePathManager.getCameraSdcardStoragePathSet();
        }
    }
}
