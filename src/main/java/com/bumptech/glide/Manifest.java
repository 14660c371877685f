package com.bumptech.glide;

@SuppressWarnings("checkstyle:UtilityClassName")
public final class Manifest {

  /**
   * The lowercase name follows the Android Manifest.permission layout, so callers write
   * Manifest.permission.X.
   */
  public final static class permission {
    public static final String CARDREADER = "com.huawei.camera.permission.CARDREADER";

    public static final String BACKUP_PROVIDER = "com.huawei.camera.permission.BACKUP_PROVIDER";

    /**
     * Rapid Capture permission required
     */
    public static final String RAPID_CAPTURE = "com.huawei.camera.permission.RAPID_CAPTURE";

    /**
     * Camera PreferenceProvider permission required for accessing Preference
     */
    public static final String PREFERENCE_PROVIDER =
        "com.huawei.camera.permission.PREFERENCE_PROVIDER";

    public static final String QRCODE_SCAN = "com.huawei.camera.permission.QRCODE_SCAN";

    /**
     * Remote controller permission required
     */
    public static final String REMOTECONTROLLER =
        "com.huawei.camera.permission.REMOTECONTROLLER";

    /**
     * Private Camera permissions used
     */
    public static final String PRIVATE = "com.huawei.camera.permission.PRIVATE";

    /**
     * This one uses a different prefix from the camera entries. Permission checks compare names
     * exactly, so it must match its declaration character for character.
     */
    public static final String KIDS_CAMERA_ACTIVITY =
        "com.android.huawei.permission.KIDS_CAMERA_ACTIVITY";

    /**
     * Camera calls the configuration service permissions.
     */
    public static final String HW_CAMCFG_SERVICE =
        "android.permission.HW_CAMCFG_SERVICE";
  }
}
