/*
 * Shows an empty full-screen activity over the lock screen and publishes the live instance through
 * the static getActivity, so other code can finish it; RapidStateManager does this when a call
 * rings. The activity finishes itself on ACTION_SCREEN_OFF. The receiver is registered in onCreate
 * and unregistered in onDestroy, so each instance holds one registration for its lifetime.
 */
package com.huawei.rapidcapture;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.Log;

/**
 * Empty placeholder activity shown over the lock screen; it finishes itself when the screen turns off.
 *
 */
public class RapidPlaceHolderActivity extends Activity {
    private static final String TAG = "RapidPlaceHolderActivity";

    /**
     * Set in onCreate and cleared in onDestroy. It is null whenever no instance is alive, so
     * callers must check it before use.
     */
    private static Activity sActivity = null;

    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive ACTION_SCREEN_OFF");
            finish();
        }
    };

    public static Activity getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.begin(TAG, "onCreate");
        // The flags go on before super.onCreate, so the window can show over the keyguard and turn
        // the screen on from its first frame.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        // Must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        sActivity = this;
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        Log.end(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        Log.begin(TAG, "onDestroy");
        
        unregisterReceiver(mScreenOffReceiver);

        super.onDestroy();
        
        sActivity = null;
        Log.end(TAG, "onDestroy");
    }
}
