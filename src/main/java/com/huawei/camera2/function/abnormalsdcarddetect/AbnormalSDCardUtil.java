/*
 * Reads the SD card's identity from sysfs, persists a reported cid, and holds the dialog-shown
 * flag. getCid lists the mmc1 host directory and reads the first line of the cid file in its
 * single matching entry. The stored cid lives in persistent preferences. The shown flag is a
 * static field shared by the dialog runnable, the pause callback and handleSDCardError.
 */
package com.huawei.camera2.function.abnormalsdcarddetect;

import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;

public class AbnormalSDCardUtil {
    /**
     * Held in memory only, so it starts false in each new process.
     */
    private static boolean isStoragePositionQueryShown = false;
    private static final String TAG = ("osgi NCAM_" + AbnormalSDCardUtil.class.getSimpleName());

    private static final class MyFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // Accepts only names exactly 9 characters long that start with "mmc1:", such as
            // "mmc1:0001".
            if (name.length() == 9) {
                return name.startsWith("mmc1:");
            }
            return false;
        }
    }

    /**
     * Returns "" when there is no path, no listing, or not exactly one match. Returns null when
     * the cid file cannot be read. Callers treat both as no card.
     */
    public static String getCid() {
        String cid = "";
        String SDCardNode = getCidPath();
        if (SDCardNode.length() == 0) {
            return cid;
        }
        File[] cidPath = new File(SDCardNode).listFiles(new MyFilenameFilter());
        // listFiles returns null when the directory is missing or unreadable. More than one match
        // is treated like none.
        if (cidPath != null && cidPath.length == 1) {
            cid = readLine(new File(cidPath[0], "cid"));
        }
        return cid;
    }

    private static String getCidPath() {
        return "/sys/class/mmc_host/mmc1";
    }

    public static String readAbnormalSDCardCid() {
        // Returns "" when nothing was ever written, which checkSDCardErrorInfo treats as no
        // report.
        return PreferencesUtil.readString("persist_forever", "abnormal_sdcard_cid", "");
    }

    public static void writeAbnormalSDCardCid(String cid) {
        PreferencesUtil.writeString("persist_forever", "abnormal_sdcard_cid", cid);
    }

    public static boolean getStorageChangeConfirmDialogShownState() {
        return isStoragePositionQueryShown;
    }

    public static void setStorageChangeConfirmDialogShownState(boolean isShown) {
        isStoragePositionQueryShown = isShown;
        Log.d(TAG, "sd card error notify flag : " + isStoragePositionQueryShown);
    }

    /**
     * Returns null both on IOException and for an empty file. The reader is closed in finally on
     * every path.
     */
    private static String readLine(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            return reader.readLine();
        } catch (IOException e) {
            Log.e(TAG, "read line exception:" + e.getMessage());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException closeIoException) {
                    Log.e(TAG, "reader.close IOException");
                } catch (Exception closeException) {
                    Log.e(TAG, "reader.close Exception");
                }
            }
        }
    }
}
