/*
 * Turns a system broadcast about an abnormal SD card into an action on the main thread. The
 * receiver filters by action and by a volume-state range, then posts message 1001 to a handler on
 * the main looper. If a plugin is attached, the handler calls the registered callback. Otherwise
 * it stores the current card's cid in preferences so it can be checked later. The attach flag and
 * the callback are static, shared, and set separately, so an attached controller with a null
 * callback drops the event.
 */
package com.huawei.camera2.function.abnormalsdcarddetect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.camera2.utils.Log;

public class AbnormalSDCardBroadcastController {
    /**
     * Bound to the main looper, so the callback and the cid write run on the main thread whatever
     * thread posts the message.
     */
    private static final Handler mHandler;
    /**
     * Read only inside handleMessage, and only while isPluginAttached is true.
     */
    private static AbnormalSDCardNotifyCallback mAbnormalSDCardNotifyCb = null;
    private static boolean isPluginAttached = false;
    private static final String TAG = ("osgi NCAM_" + AbnormalSDCardBroadcastController.class.getSimpleName());

    public static class AbnormalSDCardBroadcastReceiver extends BroadcastReceiver {
        private final String TAG;

        public AbnormalSDCardBroadcastReceiver() {
            this.TAG = "osgi NCAM_" + AbnormalSDCardBroadcastReceiver.class.getSimpleName();
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(this.TAG, "onReceive intent=" + intent + " action=" + action);
            // Any other action is only logged.
            if ("android.intent.action.MEDIA_ABNORMAL_SD".equals(action)) {
                // A missing extra yields 0, which is outside 21..26, so nothing is posted.
                int sdcardState = intent.getIntExtra("android.os.storage.extra.VOLUME_NEW_STATE", 0);
                // The range is inclusive: 21 and 26 post the message, 20 and 27 do not.
                if (sdcardState >= 21 && sdcardState <= 26) {
                    Log.d(this.TAG, "send MSG_SD_ABNORMAL");
                    AbnormalSDCardBroadcastController.mHandler.sendEmptyMessage(1001);
                }
            }
        }
    }

    public interface AbnormalSDCardNotifyCallback {
        void onAbnormalSDCardNotify();
    }

    static {
        mHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1001:
                        Log.d(AbnormalSDCardBroadcastController.TAG, "handleMessage: MSG_SD_ABNORMAL   isPluginAttached=" + AbnormalSDCardBroadcastController.isPluginAttached);
                        // While attached, the callback alone handles the event; with no callback
                        // set, the event is dropped and no cid is stored.
                        if (AbnormalSDCardBroadcastController.isPluginAttached) {
                            if (AbnormalSDCardBroadcastController.mAbnormalSDCardNotifyCb != null) {
                                AbnormalSDCardBroadcastController.mAbnormalSDCardNotifyCb.onAbnormalSDCardNotify();
                                return;
                            }
                            return;
                        }
                        // While detached, the card's cid is persisted so the extension can compare
                        // it on its next attach. A null or empty cid writes nothing, so any
                        // earlier stored value stays.
                        String cid = AbnormalSDCardUtil.getCid();
                        if (cid != null && cid.length() != 0) {
                            AbnormalSDCardUtil.writeAbnormalSDCardCid(cid);
                            return;
                        }
                        return;
                    default:
                        Log.v(AbnormalSDCardBroadcastController.TAG, "Unhandled message: " + msg.what);
                        return;
                }
            }
        };
    }

    /**
     * Passing null clears the callback; the attach flag is left unchanged.
     */
    public static void setAbnormalSDCardNotifyCallback(AbnormalSDCardNotifyCallback abnormalSDCardNotifyCallback) {
        mAbnormalSDCardNotifyCb = abnormalSDCardNotifyCallback;
    }

    /**
     * This flag alone picks between the live callback path and the stored-cid path in
     * handleMessage.
     */
    public static void attach() {
        isPluginAttached = true;
    }

    public static void detach() {
        isPluginAttached = false;
    }
}
