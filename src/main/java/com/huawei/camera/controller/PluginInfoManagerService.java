/*
 * A bound service that answers plugin-market queries through an IPluginService binder. Each binder
 * method forwards to a private helper. The helpers map a mode class name to localized strings,
 * look up the version of an installed plugin's OSGi bundle, check camera hardware support, or read
 * a visibility preference. onCreate stores the CameraManager and the camera id list, and the
 * hardware check walks those ids. Unrecognized mode names give null strings and count as
 * supported.
 */
package com.huawei.camera.controller;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.controller.CameraApplication;
import com.huawei.camera2.plugin.CameraExternalPluginInfo;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.pluginmarket.IPluginService;

import org.osgi.framework.Bundle;

/**
 * [Setting,Dependency] Package Management Service.<br>
 */
public class PluginInfoManagerService extends Service {
    private static final String TAG = "PluginInfoManagerService";
    /**
     * Stays null if getCameraIdList failed in onCreate; checkCameraSupported then reports false.
     */
    private String[] cameraIds;
    private CameraManager cameraManager;

    /**
     * Calls from another process run on binder pool threads, not the main thread, so the helpers
     * below may run concurrently.
     */
    private final IPluginService.Stub mBinder = new IPluginService.Stub() {
        @Override
        public String getPluginBrief(String packageName) {
            return getModeBrief(packageName);
        }

        @Override
        public String getPluginDescription(String packageName) {
            return getModeDescription(packageName);
        }

        @Override
        public String getPluginDeveloper() {
            return getModeDeveloper();
        }

        @Override
        public String getPluginTitle(String packageName) {
            return getModeTitle(packageName);
        }

        @Override
        public String getPluginVersion(String packageName, String actionSymbolicName) throws RemoteException {
            // The helper itself throws nothing; the throws clause only matches the interface.
            return getInstalledPluginVersion(packageName, actionSymbolicName);
        }

        @Override
        public boolean isPluginSupported(String pkgName) {
            return isModeSupported(pkgName);
        }

        @Override
        public boolean isPluginModeVisible(String packageName) {
            return isModeVisible(packageName);
        }

        @Override
        public boolean isDmSupport() {
            return CustomConfigurationUtil.isDMSupported();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder instance.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraIds = cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            // On failure cameraIds stays null and the service keeps running.
            Log.e(TAG, "Get camera id list failed. " + e.getMessage());
        }
    }

    /**
     * Checks whether the camera supports the key.<br>
     * @param key the characteristics.
     * @return true if supported, otherwise false
     */
    private boolean checkCameraSupported(CameraCharacteristics.Key<Byte> key) {
        if (cameraIds == null || cameraManager == null) {
            return false;
        }
        // Returns true as soon as any one camera reports support, so one capable camera among
        // several is enough.
        for (String cameraId : cameraIds) {
            try {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                // The key holds a byte flag: a value of 1 means supported; null or any other value
                // moves on to the next camera.
                Byte supported = new SilentCameraCharacteristics(characteristics).get(key);
                if (supported != null && supported.byteValue() == 1) {
                    return true;
                }
            } catch (CameraAccessException e) {
                Log.e(TAG, "Get camera characteristics " + cameraId + " failed. " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Tries the package name first and then the bundle symbolic name. It returns "" when the
     * application context is absent, neither lookup finds a plugin, or the plugin has no bundle.
     */
    private String getInstalledPluginVersion(String pkgName, String actionSymbolicName) {
        String version = "";
        CameraApplication app = (CameraApplication) getApplicationContext();
        if (app == null) {
            Log.d(TAG, "CameraApplication is null");
            return version;
        }
        CameraExternalPluginInfo pluginInfo = app.getPluginInfo(pkgName);
        if (pluginInfo != null) {
            return getVersion(pluginInfo);
        }
        pluginInfo = app.getPluginInfoBySymbolicName(actionSymbolicName);
        if (pluginInfo != null) {
            return getVersion(pluginInfo);
        }
        return version;
    }

    /**
     * packageName must be non-null, since equals is called on it; only these four exact mode class
     * names return text.
     */
    private String getModeBrief(String packageName) {
        if (packageName.equals("com.huawei.camera2.mode.watermark.WaterMarkMode")) {
            return AppUtil.getContext().getString(R.string.mode_watermark_brief);
        } else if (packageName.equals("com.huawei.camera2.mode.voicephoto.VoicePhotoMode")) {
            return AppUtil.getContext().getString(R.string.mode_voicephoto_brief);
        } else if (packageName.equals("com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode")) {
            return AppUtil.getContext().getString(R.string.mode_documentrecognition_brief);
        } else if (packageName.equals("com.huawei.camera2.mode.makeup.MakeUpMode")) {
            return AppUtil.getContext().getString(R.string.mode_makeup_brief);
        }
        return null;
    }

    private String getModeDescription(String packageName) {
        if (packageName.equals("com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode")) {
            return AppUtil.getContext().getString(R.string.mode_desc_document_recognition);
        } else if (packageName.equals("com.huawei.camera2.mode.voicephoto.VoicePhotoMode")) {
            String  temp = AppUtil.getContext().getString(R.string.mode_desc_voice_photo);
            // LocalizeUtil fills the value 10 into the localized text as its format argument.
            return LocalizeUtil.getLocalizeString(temp, new Object[] {10});
        } else if (packageName.equals("com.huawei.camera2.mode.watermark.WaterMarkMode")) {
            return AppUtil.getContext().getString(R.string.mode_desc_watermark);
        } else if (packageName.endsWith("com.huawei.camera2.mode.makeup.MakeUpMode")) {
            return AppUtil.getContext().getString(R.string.mode_desc_makeup_photo);
        }
        return null;
    }

    private String getModeDeveloper() {
        return AppUtil.getContext().getString(R.string.capture_mode_developer);
    }

    private String getModeTitle(String packageName) {
        if (packageName.equals("com.huawei.camera2.mode.watermark.WaterMarkMode")) {
            return AppUtil.getContext().getString(R.string.water_mark_attention_dialog_title);
        } else if (packageName.equals("com.huawei.camera2.mode.voicephoto.VoicePhotoMode")) {
            return AppUtil.getContext().getString(R.string.capture_mode_voice_capture);
        } else if (packageName.equals("com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode")) {
            return AppUtil.getContext().getString(R.string.capture_mode_document_scan);
        } else if (packageName.endsWith("com.huawei.camera2.mode.makeup.MakeUpMode")) {
            return AppUtil.getContext().getString(R.string.capture_mode_makeup);
        }
        return null;
    }

    private String getVersion(CameraExternalPluginInfo cameraExternalPluginInfo) {
        Bundle bundle = cameraExternalPluginInfo.getBundle();
        if (bundle != null) {
            Log.d(TAG, "plugin version is " + bundle.getVersion());
            // The OSGi Version is turned into its dotted text form, for example "1.0.0".
            return String.valueOf(bundle.getVersion());
        }
        return "";
    }

    private boolean isModeSupported(String pkgName) {
        // Only the makeup mode depends on hardware support; every other name is reported as
        // supported.
        if (pkgName.equals("com.huawei.camera2.mode.makeup.MakeUpMode")) {
            return checkCameraSupported(CameraCharacteristicsEx.HUAWEI_MAKEUP_SUPPORTED);
        }
        return true;
    }

    private boolean isModeVisible(String packageName) {
        // A null or empty name is never visible.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        // Reads the "persist_never_restore" preferences with the package name as key. An absent
        // value defaults to "visible", and any other stored value hides the mode.
        return PreferencesUtil.readString("persist_never_restore",
                packageName, "visible").equals("visible");
    }
}
