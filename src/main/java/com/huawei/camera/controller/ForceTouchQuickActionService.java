/*
 * Supplies the launcher's force-touch quick actions for the camera. On each request it builds a
 * fixed list of four camera modes the first time, then reuses it. For each mode it builds an
 * intent to CameraActivity carrying a marker tag, a camera id string and a mode class name. It
 * wraps that intent in a PendingIntent and exposes its IntentSender as a QuickAction with the
 * mode's title and icon.
 */
package com.huawei.camera.controller;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.bumptech.glide.R;
import com.huawei.android.quickaction.ActionIcon;
import com.huawei.android.quickaction.QuickAction;
import com.huawei.android.quickaction.QuickActionService;
import com.huawei.camera2.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * [3D Touch]
 * The class of 3D Touch.<br>
 */
public class ForceTouchQuickActionService extends QuickActionService {
    private static final String TAG = "osgi NCAM_" + CameraApi2Module.class.getSimpleName();
    /**
     * Null until the first onGetQuickActions call, when initModes fills it once; later calls reuse
     * the same four entries.
     */
    private List<Mode> mModes ;

    @Override
    public List<QuickAction> onGetQuickActions(ComponentName component) {
        Log.begin(TAG, "onGetQuickActions");
        Log.d(TAG, "force touch,onGetQuickActions begin");
        // Must run before the loop, since mModes is still null on the first call.
        initModes();
        ComponentName componentName = new ComponentName(this, CameraActivity.class);

        List<QuickAction> actions = new ArrayList<QuickAction>();
        for(int i =0; i < mModes.size();  i++){
            Intent intent = new Intent();
            Bundle  bundle = new Bundle();
            bundle.putString("force_touch_tag","force_touch_tag");
            // The selfie entry carries "1" and the other three carry "0", as set in initModes.
            bundle.putString("cameraId",mModes.get(i).stringId);
            bundle.putString("mode", mModes.get(i).mode);
            intent.putExtras(bundle);
            intent.setComponent(componentName);
            // NEW_TASK lets the activity start outside an existing activity task. CLEAR_TASK drops
            // whatever was in the camera's task, so the chosen mode opens on a fresh stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code i keeps the four PendingIntents distinct. Intent matching ignores
            // extras, so with one shared code all four would resolve to the same PendingIntent,
            // and with flags 0 the first one's extras would be kept.
            PendingIntent pi = PendingIntent.getActivity(this, i, intent, 0);
            // An entry whose PendingIntent comes back null is skipped, so the returned list can
            // hold fewer than four actions.
            if (pi != null) {
                IntentSender intentSender = pi.getIntentSender();
                QuickAction   action = new QuickAction(mModes.get(i).title,
                    ActionIcon.createWithResource(this, mModes.get(i).iconId),
                        componentName, intentSender);
                actions.add(action);
            }
        }
        Log.d(TAG, "force touch,onGetQuickActions end");
        Log.end(TAG, "onGetQuickActions");
        return actions;
    }

    /**
     * One quick action entry: camera id as a string, the mode class name sent as the "mode" extra,
     * a drawable resource for the icon and an already resolved title.
     */
    private static class Mode{
        private String stringId;
        private String mode;
        private int iconId;
        private String title;
        public Mode(String stringId, String mode, int iconId, String title){
            this.stringId = stringId;
            this.mode = mode;
            this.iconId = iconId;
            this.title = title;
        }
    }


    /**
     * Runs its body only once per service instance, so the titles are resolved from resources at
     * the first call and a later language change is not picked up.
     */
    private void initModes(){
        if(mModes != null){
            return;
        }
        mModes = new ArrayList<Mode>();
        mModes.add(new Mode("1", "com.huawei.camera2.mode" +
                ".beauty.BeautyMode",R.drawable.ic_shutter_camera, getResources()
                .getString(R.string.quick_camera_selfie)));
        mModes.add(new Mode("0", "com.huawei.camera2.mode" +
                ".video.VideoMode",R.drawable.ic_shutter_video, getResources()
                .getString(R.string.capture_mode_video)));
        mModes.add(new Mode("0", "com.huawei.camera2.mode" +
                ".whiteblack.WhiteBlackMode",R.drawable.ic_shutter_monochrom, getResources()
                .getString(R.string.capture_mode_black_white )));
        mModes.add(new Mode("0", "com.huawei.camera2.mode" +
                ".prophoto.ProPhotoMode",R.drawable.ic_shutter_pro, getResources()
                .getString(R.string.capture_mode_professional)));


    }

}
