/*
 * Stand-in for the phone's media scanner behind android.media.MediaScannerConnection (Robolectric's
 * ShadowMediaScannerConnection only records the paths). It takes Robolectric's shadow away, so that
 * MediaScannerConnection's own code runs as on a phone: on a background thread it asks the media
 * store to scan each file (MediaStore.scanFile), which PhoneMediaStore answers by inserting the
 * file's row, and hands the row's uri to the client's onScanCompleted.
 */
package com.huawei.camera.host;

import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implements;

@Implements(value = MediaScannerConnection.class)
public class ShadowHardwareMediaScanner {
}
