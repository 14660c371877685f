/*
 * Shows two kinds of on-screen tips, plus a bottom text line. Type 1 hints go straight to the
 * bound hint view, replacing whatever hint is on screen. Type 0 toasts are queued in mWaitingTips
 * and shown one at a time. showNextToast takes the queue head only while no toast is shown, and
 * each toast's end runnable clears mShownToastTip and calls showNextToast again, which chains
 * through the queue. The shown toast and the queue are handled under the instance lock, and hint
 * and toast views must be bound through bindTipView before they display anything.
 */
package com.huawei.camera2.api.internal;

import android.os.Handler;
import android.widget.TextView;

import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.TipService;
import com.huawei.camera2.api.plugin.core.TipView;
import com.huawei.camera2.ui.element.TipViewImpl;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Util;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TipManager implements TipService {
    private Handler mHandler = new Handler();
    private Tip mShownHintTip;
    private Tip mShownToastTip;
    private Queue<Tip> mWaitingTips = new ConcurrentLinkedQueue();
    private TipViewImpl tipViewHint;
    private TipViewImpl tipViewToast;
    private TextView tipsBottomView;

    public static class Tip {
        /**
         * Default display time in milliseconds, used as the postDelayed delay before the fade-out
         * starts.
         */
        private int mDuration = 2500;
        private String mMessage;
        private int mTipsType;

        public Tip(int type, String message) {
            this.mTipsType = type;
            this.mMessage = message;
        }

        public Tip(int type, String message, int duration) {
            this.mTipsType = type;
            this.mMessage = message;
            this.mDuration = duration;
        }

        public int getDuration() {
            return this.mDuration;
        }

        public String getMessage() {
            return this.mMessage;
        }

        public int getTipsType() {
            return this.mTipsType;
        }

        /**
         * Equality needs type, duration and message to match, with two null messages counting as
         * equal. moveToEnd, by contrast, matches tips by message alone.
         */
        @Override
        public boolean equals(Object that) {
            boolean result = false;
            if (this == that) {
                return true;
            }
            if (that == null || getClass() != that.getClass()) {
                return false;
            }
            Tip tip = (Tip) that;
            if (this.mTipsType != tip.mTipsType) {
                return false;
            }
            if (this.mDuration != tip.mDuration) {
                return false;
            }
            if (this.mMessage != null) {
                result = this.mMessage.equals(tip.mMessage);
            } else if (tip.mMessage == null) {
                result = true;
            }
            return result;
        }

        @Override
        public int hashCode() {
            int result = 31 * this.mTipsType;
            int hashCode = this.mMessage != null ? this.mMessage.hashCode() : 0;
            // Built from the same three fields that equals compares, so equal tips hash alike. For
            // example, type 0, a null message and 2500 ms give (0 + 0) * 31 + 2500 = 2500.
            return (hashCode + result) * 31 + this.mDuration;
        }
    }

    /**
     * Drives one toast through its life. show fades the view in over 400 ms while setting its
     * text; mRunnable fires after mDuration and fades the view out over 400 ms; mEndRunnable then
     * hides the view, frees the shown slot and starts the next queued toast.
     */
    private class Toast {
        private int mDuration;
        private final Runnable mEndRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.this.mToast.hideTip();
                // The slot is cleared under the manager's lock because showTip and showNextToast
                // read it under that same lock. If it were not cleared, the queue would stall.
                synchronized (TipManager.this) {
                    TipManager.this.mShownToastTip = null;
                }
                Toast.this.mToast = null;
                TipManager.this.showNextToast();
            }
        };
        private final Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.this.mToast.animate().withLayer().alpha(0.0f).setDuration(400).withEndAction(Toast.this.mEndRunnable);
            }
        };
        private final Runnable mStartRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.this.mToast.showToast(Toast.this.message, Toast.this.mDuration);
            }
        };
        private TipViewImpl mToast;
        private String message;

        public Toast(TipViewImpl view, String message, int duration) {
            this.mToast = view;
            this.message = message;
            this.mDuration = duration;
        }

        public void show() {
            this.mToast.animate().withLayer().alphaBy(0.0f).alpha(1.0f).setDuration(400).withStartAction(this.mStartRunnable);
            // The delay counts from this call, so the fade-in falls inside it. With the default
            // 2500 ms, the fade-out starts at 2500 ms and ends at about 2900 ms.
            TipManager.this.mHandler.postDelayed(this.mRunnable, (long) this.mDuration);
        }
    }

    private void hideHintTip(String message) {
        // A null message hides whatever hint is showing. Otherwise the hint is hidden only if the
        // view currently shows exactly that message.
        if (this.tipViewHint != null && (message == null || message.equals(this.tipViewHint.getMessage()))) {
            this.tipViewHint.hideTip();
            this.mShownHintTip = null;
        }
    }

    private boolean isNeedDiscard(Tip tip) {
        // A toast repeating the message the toast view holds is dropped, but only while nothing is
        // waiting, so the same text is not queued behind itself.
        return tip == null || (this.tipViewToast != null && this.tipViewToast.getMessage().equals(tip.getMessage()) && this.mWaitingTips.isEmpty());
    }

    private void makeTip(String message, int type) {
        showTip(new Tip(type, message));
    }

    private void makeTip(String message, int duration, int type) {
        showTip(new Tip(type, message, duration));
    }

    /**
     * Removes the first waiting tip with the same message and appends the new one, so a repeated
     * message keeps a single place at the back with its latest duration. For example, a queue of
     * [A, B] with A shown again becomes [B, A].
     */
    private void moveToEnd(Tip tip) {
        synchronized (this) {
            Iterator<Tip> iter = this.mWaitingTips.iterator();
            Tip deleteTip = null;
            while (iter.hasNext()) {
                Tip found = (Tip) iter.next();
                if (found.getMessage() != null && found.getMessage().equals(tip.getMessage())) {
                    deleteTip = found;
                    break;
                }
            }
            if (deleteTip != null) {
                this.mWaitingTips.remove(deleteTip);
            }
            this.mWaitingTips.add(tip);
        }
    }

    private void showHintTip(Tip tip) {
        if (tip != null && this.tipViewHint != null) {
            if (this.mShownHintTip != null) {
                hideHintTip(null);
            }
            this.mShownHintTip = tip;
            this.tipViewHint.showHint(this.mShownHintTip.getMessage());
        }
    }

    private void showNextToast() {
        synchronized (this) {
            // While a toast is on screen this returns early. The running toast's end runnable
            // calls it again once it finishes.
            if (this.mShownToastTip != null || this.mWaitingTips.isEmpty()) {
                return;
            }
            this.mShownToastTip = (Tip) this.mWaitingTips.poll();
            showToastTip(this.mShownToastTip);
        }
    }

    private void showTip(Tip tip) {
        synchronized (this) {
            if (tip.getTipsType() == 0) {
                if (isNeedDiscard(tip)) {
                    return;
                }
                moveToEnd(tip);
                // After moveToEnd the queue holds at least one tip, so next() has an element. A
                // head equal to the toast on screen is removed, so the same toast is not replayed
                // right after itself.
                Tip head = (Tip) this.mWaitingTips.iterator().next();
                if (head != null && head.equals(this.mShownToastTip)) {
                    this.mWaitingTips.remove(head);
                }
                showNextToast();
            } else {
                showHintTip(tip);
            }
        }
    }

    private void showToastTip(Tip tip) {
        if (tip != null && this.tipViewToast != null) {
            new Toast(this.tipViewToast, tip.getMessage(), tip.getDuration()).show();
        }
    }

    @Override
    public void bindBottomTipView(TextView view) {
        this.tipsBottomView = view;
    }

    @Override
    public void bindTipView(TipView view) {
        if (view.getType().equals(TipConfiguration.Type.TIP_HINT)) {
            this.tipViewHint = (TipViewImpl) view;
        } else if (view.getType().equals(TipConfiguration.Type.TIP_TOAST)) {
            this.tipViewToast = (TipViewImpl) view;
        }
    }

    @Override
    public void hideBottomTextTip() {
        if (this.tipsBottomView != null) {
            // 8 is View.GONE, so the text also stops taking layout space.
            this.tipsBottomView.setVisibility(8);
        }
    }

    @Override
    public void hideOnScreenHint(String hintKey) {
        hideHintTip(hintKey);
    }

    @Override
    public void showBottomTextTip(int resId) {
        // -1 is treated as "no resource" and is ignored.
        if (this.tipsBottomView != null && resId != -1) {
            showBottomTextTip(this.tipsBottomView.getResources().getText(resId).toString());
        }
    }

    @Override
    public void showBottomTextTip(String text) {
        if (this.tipsBottomView != null && text != null) {
            this.tipsBottomView.setText(text);
            // 0 is View.VISIBLE. The typeface is set again each time the text changes.
            this.tipsBottomView.setVisibility(0);
            Util.setLKTypeFace(AppUtil.getContext(), new TextView[]{this.tipsBottomView});
        }
    }

    @Override
    public void showOnScreenHint(String message) {
        // Type 1 sends the tip down showTip's hint path, which replaces any hint already on
        // screen.
        makeTip(message, 1);
    }

    @Override
    public void showOnScreenToast(String message, int duration) {
        // Type 0 sends the tip into the toast queue with the caller's duration.
        makeTip(message, duration, 0);
    }
}
