/*
 * Shows a toast that rapid capture can be turned off when a mode is attached after a rapid launch,
 * at most three times over the app's stored history. init casts the context to an Activity, builds
 * a toast tip configuration and fetches the tips service; attach depends on all three, so init
 * must run first. The check reads the launch intent, persists a counter, and then strips the rapid
 * extras from the intent so later attaches see a normal launch.
 */
package com.huawei.camera2.function.rapidsupport;

import android.app.Activity;
import android.content.Intent;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;

import org.osgi.framework.BundleContext;

public class RapidToastExtension extends FunctionBase {
    private Activity activity = null;
    private TipsPlatformService tipService;

    private static final String TAG = "osgi NCAM_" + RapidToastExtension.class.getSimpleName();

    public RapidToastExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        activity = (Activity) context;
        tipConfiguration = initTipConfiguration();
        tipService = platformService.getService(TipsPlatformService.class);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        // When Util.isStartFromGlobal() is true, no toast check runs and the counter is left
        // unchanged.
        if (!Util.isStartFromGlobal()) {
            showRapidCanOffToastIfNeeded();
        }
    }

    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder()
                .tipShowType("tip_show_always")
                .tipToast();
    }

    private void showRapidCanOffToastIfNeeded() {
        Log.begin(TAG, "showRapidCanOffToastIfNeeded");
        Intent intent = activity.getIntent();
        // The counter is stored as a string with "0" as the default; Integer.valueOf throws
        // NumberFormatException if the stored text is not a number.
        Integer rapidCloseToastCount = Integer.valueOf(PreferencesUtil.readString("persist_forever"
                , "prompt_close_rapid", 2
                , 48, String.valueOf(0)));
        int promptCloseRapidCount = rapidCloseToastCount != null ? rapidCloseToastCount : 0;
        Log.i(TAG, "rapid close toast count : " + promptCloseRapidCount);
        // A missing "elapsed" extra reads as 0, which the check below treats as a normal launch.
        double elapsedMillis = intent.getDoubleExtra("elapsed", 0f);
        int orientation = intent.getIntExtra("orientation", -1);
        Log.i(TAG, "showRapidToast: " + elapsedMillis + " orientation:" + orientation);
        // Elapsed values below 0.1 return before the counter or intent is touched; for example
        // 0.05 returns, while 350.0 continues.
        if (elapsedMillis - 0f < 0.1) {
            Log.end(TAG, "showRapidCanOffToastIfNeeded");
            return;
        }
        // Stored counts 0, 1 and 2 show the toast for 5000 ms; from 3 on no toast appears.
        if (promptCloseRapidCount < 3) {
            tipService.show(tipConfiguration, pluginContext.getResources().getString(R.string.toast_rapid_prompt_close), 5000);
        }
        // The counter grows on every rapid launch, even after the toast has stopped showing.
        PreferencesUtil.writeString("persist_forever"
                , "prompt_close_rapid", 2
                , 48, String.valueOf(promptCloseRapidCount + 1));
        // Removing the extras and writing the intent back means a later attach reads elapsed as 0
        // and returns early, so one launch gives at most one toast.
        intent.removeExtra("elapsed");
        intent.removeExtra("startFromRapid");
        activity.setIntent(intent);
        Util.setStartingFromRapid(false);
        Log.end(TAG, "showRapidCanOffToastIfNeeded");
    }
}
