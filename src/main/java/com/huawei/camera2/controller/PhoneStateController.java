/*
 * Turns telephony call-state updates into ring, off-hook and hang-up notifications for registered
 * listeners. onResume subscribes this listener to call-state changes and onPause stops it. Each
 * state then fans out to every listener in a copy-on-write list. A hang-up is reported only when
 * idle follows a ring or an off-hook.
 */
package com.huawei.camera2.controller;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneStateController extends PhoneStateListener {
    private List<OnPhoneStateChangedListener> mPhoneStateChangeListener = new CopyOnWriteArrayList<OnPhoneStateChangedListener>();
    private TelephonyManager mTelephonyManager;
    /**
     * True once a ring or off-hook has been seen and reset on idle; an idle report with neither
     * before it produces no onHangup.
     */
    private boolean flag = false;

    public interface OnPhoneStateChangedListener {
        void onCallHook();
        void onCallRing();
        void onHangup();
    }

    public void addPhoneStateListener(OnPhoneStateChangedListener listener) {
        mPhoneStateChangeListener.add(listener);
    }

    public void onCallStateChanged(int state, String incomingNumber) {
        // Exceptions from listeners are caught and logged so they do not escape into the telephony
        // callback; listeners after the failing one in that notification are skipped.
        try {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if(flag) {
                    notifyPhoneHangup();
                }
                flag = false;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                flag = true;
                notifyPhoneCallRing();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                flag = true;
                notifyPhoneCallHook();
                break;
            default:
                break;
            }
        } catch (Exception e) {
            Log.e("PhoneStateController",
                    "get throw exception: "+e.getMessage());
        }
    }

    private void notifyPhoneCallHook() {
        Iterator<OnPhoneStateChangedListener> iterator = mPhoneStateChangeListener
                .iterator();
        while (iterator.hasNext()) {
            iterator.next().onCallHook();
        }
    }

    private void notifyPhoneCallRing() {
        Iterator<OnPhoneStateChangedListener> iterator = mPhoneStateChangeListener
                .iterator();
        while (iterator.hasNext()) {
            iterator.next().onCallRing();
        }
    }

    private void notifyPhoneHangup() {
        Iterator<OnPhoneStateChangedListener> iterator = mPhoneStateChangeListener
                .iterator();
        while (iterator.hasNext()) {
            iterator.next().onHangup();
        }
    }

    /**
     * Clears the listener list and drops the manager; onPause and onResume use the manager, so
     * they belong before this call.
     */
    void onDestroy() {
        mTelephonyManager = null;
        mPhoneStateChangeListener.clear();
    }

    void onPause() {
        mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    void onResume() {
        mTelephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void removePhoneStateListener(OnPhoneStateChangedListener listener) {
        mPhoneStateChangeListener.remove(listener);
    }

    /**
     * The manager fetched here is the one onResume and onPause subscribe and unsubscribe with.
     */
    public PhoneStateController(Activity activity) {
        mTelephonyManager = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
    }
}
