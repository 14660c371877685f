/*
 * Throttles reports per case to one per 86,400,000 ms (24 hours). The last allowed time and a
 * count of blocked calls are kept in a private shared-preferences file.
 */
package com.huawei.camera2.utils.radar;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class RadarFrequencyController {
    // Returns the number of ignored requests when the case may be reported again, or -1 while it is throttled.
    public static int checkRadarReadyByCase(Context context, String caseID) {
        if (context == null || TextUtils.isEmpty(caseID)) {
            return -1;
        }
        String prefsFileName = "radar_controller_sp";
        String lastTimePrefName = "date_time_" + caseID;
        String timeTimesPrefName = "occur_times" + caseID;
        long IntervalTime = 86400000;
        SharedPreferences sp = context.getSharedPreferences(prefsFileName, 0);
        if (sp == null) {
            return -1;
        }
        long currentTime = System.currentTimeMillis();
        // A case never seen before reads lastTime 0, so its first call passes and returns 1.
        long lastTime = sp.getLong(lastTimePrefName, 0);
        int dailyTimes = 1 + sp.getInt(timeTimesPrefName, 0);
        // Inside the window, the incremented count is stored and -1 returned. E.g. three blocked
        // calls leave 3, so the next allowed call returns 4 and resets the count to 0.
        if (currentTime - lastTime < IntervalTime) {
            sp.edit().putInt(timeTimesPrefName, dailyTimes).commit();
            return -1;
        }
        sp.edit().putLong(lastTimePrefName, currentTime).commit();
        sp.edit().putInt(timeTimesPrefName, 0).commit();
        return dailyTimes;
    }
}
