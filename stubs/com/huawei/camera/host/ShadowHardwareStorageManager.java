/*
 * Stand-in for the phone's volume daemon behind android.os.storage.StorageManager (vold, absent
 * under Robolectric), beside Robolectric's list of storage volumes: findVolumeByUuid finds a
 * removable volume of that list by its file-system UUID as a volume on an SD card disk, which is
 * what CameraHardware.insertSdCard plugs in.
 */
package com.huawei.camera.host;

import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(value = StorageManager.class)
public class ShadowHardwareStorageManager extends ShadowStorageManager {

    @Implementation
    protected VolumeInfo findVolumeByUuid(String fsUuid) {
        for (StorageVolume volume : getVolumeList()) {
            // Only removable volumes of Robolectric's list match, each rebuilt on every call as a
            // public volume on an SD disk, whereas StorageManager can also find the phone's other
            // volumes by their UUID.
            if (volume.isRemovable() && fsUuid != null && fsUuid.equals(volume.getUuid())) {
                VolumeInfo info = new VolumeInfo("public:" + fsUuid, VolumeInfo.TYPE_PUBLIC,
                        new DiskInfo("disk:" + fsUuid, DiskInfo.FLAG_SD), null);
                info.fsUuid = fsUuid;
                return info;
            }
        }
        return null;
    }
}
