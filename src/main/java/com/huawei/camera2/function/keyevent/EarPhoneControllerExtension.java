/*
 * Turns Bluetooth media-button presses into shutter events. It also shows a one-time hint toast
 * when a wired headset is plugged in or a Bluetooth A2DP device connects. init wires in the
 * platform, tip and activity-lifecycle services; attach registers three broadcast receivers and
 * detach unregisters them, so attach and detach must alternate. A button press posts shutter
 * events only while the window has focus and no user-action barrier of type All is set. Whether
 * the hint has been shown is kept in a persistent preference, which is set when the hint appears
 * and reset to false when the activity is destroyed.
 */
package com.huawei.camera2.function.keyevent;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.UserActionBarrier;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.event.CameraKeyEvent;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.PreferencesUtil;

import org.osgi.framework.BundleContext;

/**
 * This Extension is used for listening the click event from ear phone <br>
 * When an ear phone is plugged in or a bluetooth headset connects, a hint toast is shown once.
 */

public class EarPhoneControllerExtension extends FunctionBase {
    private static final String TAG = "osgi NCAM_" + EarPhoneControllerExtension.class.getSimpleName();
    private IntentFilter mHeadsetPlugFilter;
    private BroadcastReceiver mHeadsetPlugReceiver;
    private IntentFilter mBlueToothMediaButtonFilter = new IntentFilter("android.intent.action.BLUETOOTH_BUTTON_COMMAND");
    private IntentFilter mBlueToothConnectionStateFilter;
    private BroadcastReceiver mBlueToothMediaButtonReceiver;
    private BroadcastReceiver mBlueToothConnectionStateReceiver;
    /**
     * Starts true, so button presses are accepted before the first focus callback arrives;
     * lifeCycleListener updates it.
     */
    private boolean hasWindowFocus = true;
    private TipsPlatformService mTipService;
    private PlatformService mPlatformService;
    private ActivityLifeCycleService mActivityLifeCycleService = null;
    /**
     * Reloaded from preferences on each attach and set once the toast is shown; onHeadSetPlugIn
     * checks it to keep the hint to one showing.
     */
    private boolean mIsHeadSetPlugOrBlueToothHintShown = false;

    /**
     * Only focus changes and destroy are acted on. onDestroy writes false, so the hint can be
     * shown again after a later attach reloads the flag.
     */
    private ActivityLifeCycleService.LifeCycleCallback lifeCycleListener = new ActivityLifeCycleService.LifeCycleCallback() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Log.d(TAG, "EarPhoneControllerExtension window hasFocus=" + hasFocus);
            hasWindowFocus = hasFocus;
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDestroy() {
            writeHeadsetPluginHintKey(Boolean.toString(false));
        }
    };
    /**
     * constructor
     *
     * @param context       bundle context
     * @param configuration function configuration
     */
    public EarPhoneControllerExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);

        // create intent filters for earphone and bluetooth
        mBlueToothConnectionStateFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        mHeadsetPlugFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

        mBlueToothMediaButtonReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "mBlueToothMediaButtonReceiver receive bluetooth button click");
                // This check uses the base-class platformService field, not the mPlatformService
                // set in init.
                if (platformService.getService(
                        UserActionService.class).hasBarrier(UserActionBarrier.Type.All)) {
                    return;
                }
                if (hasWindowFocus) {
                    // Posts two ShutterEvents tagged "bluetooth", with 0 first and then 1, so one
                    // button press yields the pair in that order.
                    bus.post(new CameraKeyEvent.ShutterEvent(0,
                            "bluetooth"));
                    bus.post(new CameraKeyEvent.ShutterEvent(1,
                            "bluetooth"));
                }
            }
        };

        mBlueToothConnectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives Integer.MIN_VALUE, which never equals STATE_CONNECTED, so
                // such intents are ignored along with every state other than connected.
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, Integer.MIN_VALUE);
                Log.d(TAG, "mBlueToothConnectionStateReceiver state changed :" + state);
                if (state == BluetoothA2dp.STATE_CONNECTED) {
                    onHeadSetPlugIn();
                }
            }
        };
        mHeadsetPlugReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive intent=" + intent);
                // Only state 1 counts as a plug-in; unplug intents (state 0) and intents without a
                // state extra are ignored.
                if (intent.hasExtra("state")) {
                    if (intent.getIntExtra("state", 0) == 1) {
                        onHeadSetPlugIn();
                    }
                }
            }
        };
    }

    /**
     * Returns early once the flag is true. The flag is persisted right after the toast, so a later
     * attach reads true and stays silent until onDestroy resets it.
     */
    private void onHeadSetPlugIn() {
        Log.d(TAG, "onHeadSetPlugIn  mIsHeadSetPlugOrBlueToothHintShown=" + mIsHeadSetPlugOrBlueToothHintShown);
        if (mIsHeadSetPlugOrBlueToothHintShown) {
            return;
        }
        showOnScreenToast(R.string.headset_snap_shot_hint_Toast);
        mIsHeadSetPlugOrBlueToothHintShown = true;
        writeHeadsetPluginHintKey(Boolean.toString(mIsHeadSetPlugOrBlueToothHintShown));
    }

    private boolean readHeadsetPluginHintKey() {
        // A missing preference reads as "false"; Boolean.valueOf treats any string other than
        // "true" (ignoring case) as false.
        String value = PreferencesUtil.readString("persist_forever", "headset_plugin_hint", "false");
        boolean included = Boolean.valueOf(value);
        return included;
    }

    private void writeHeadsetPluginHintKey(String included) {
        PreferencesUtil.writeString("persist_forever", "headset_plugin_hint", included);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        initialize();
    }

    @Override
    public void destroy() {
        // Removes the lifecycle callback added in init; the null check covers the service being
        // absent.
        if (mActivityLifeCycleService != null) {
            mActivityLifeCycleService.removeCallback(lifeCycleListener);
        }
        super.destroy();
    }

    @Override
    public void detach() {
        super.detach();
        release();
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        tipConfiguration = initTipConfiguration();
        mPlatformService = environment.get(PlatformService.class);
        // If the lifecycle service is absent, hasWindowFocus stays true and onDestroy never resets
        // the hint flag.
        mActivityLifeCycleService = mPlatformService.getService(ActivityLifeCycleService.class);
        if (mActivityLifeCycleService != null) {
            mActivityLifeCycleService.addCallback(lifeCycleListener);
        }
        mTipService = mPlatformService.getService(TipsPlatformService.class);
    }

    protected TipConfiguration initTipConfiguration() {
        // The tip itself is set to show every time; the show-once rule is enforced in this class
        // through the preference flag.
        return getBaseTipConfigurationBuilder().name("EarPhoneControllerExtesion").tipShowType("tip_show_always").tipToast();
    }

    public void initialize(){
        context.registerReceiver(mHeadsetPlugReceiver, mHeadsetPlugFilter);
        // Both Bluetooth receivers only accept broadcasts from senders holding the private camera
        // permission; the headset-plug receiver has no such requirement.
        context.registerReceiver(mBlueToothMediaButtonReceiver, mBlueToothMediaButtonFilter,"com.huawei.camera.permission.PRIVATE" , null);
        context.registerReceiver(mBlueToothConnectionStateReceiver, mBlueToothConnectionStateFilter,"com.huawei.camera.permission.PRIVATE" , null);
        // The flag is read on every attach, so a reset written by onDestroy takes effect on the
        // next attach.
        mIsHeadSetPlugOrBlueToothHintShown = readHeadsetPluginHintKey();
        // An already-connected bonded Bluetooth audio device counts as a plug-in, so the hint can
        // appear at attach without any broadcast.
        if(AppUtil.isBlueToothBonded() && AppUtil.isBluetoothA2dpOn()){
            onHeadSetPlugIn();
        }
    }

    /**
     * Must follow initialize: unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public void release() {
        context.unregisterReceiver(mHeadsetPlugReceiver);
        context.unregisterReceiver(mBlueToothMediaButtonReceiver);
        context.unregisterReceiver(mBlueToothConnectionStateReceiver);
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException. The tip shows for
     * 2000 ms and does nothing until init has set the tip configuration and tip service.
     */
    public void showOnScreenToast(final int id){
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tipConfiguration != null && mTipService != null) {
                    mTipService.show(tipConfiguration, context.getResources().getString(id), 2000);
                }
            }
        });
    }
}
