/*
 * Turns a tap that lands three or more steps from the touch-start progress into a step-by-step
 * scroll. The bar is first put back at its start, then Handler messages with code 1 move it one
 * step roughly every millisecond until it reaches the tapped progress. Each progress change first
 * passes the two-section controller, which can send the bar back to its mid progress.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.SeekBar;

public class HwSmoothSeekBar extends HwFadeSeekBar implements OnTouchListener {
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    HwSmoothSeekBar.this.smoothScroll();
                    return;
                default:
                    return;
            }
        }
    };
    private SeekAction seekAction;
    private int smoothScrollToProgress;
    private int startTouchProgress;

    private enum SeekAction {
        CLICK,
        DRAG
    }

    public HwSmoothSeekBar(Context context) {
        super(context);
        this.seekBar.setOnTouchListener(this);
    }

    private void cancelSmoothScroll() {
        if (this.handler.hasMessages(1)) {
            this.handler.removeMessages(1);
        }
    }

    // Moves one step towards the target progress and reschedules itself until it is reached.
    private void smoothScroll() {
        int currentProgress = this.seekBar.getProgress();
        if (currentProgress != this.smoothScrollToProgress) {
            // Each step goes through setValueByStep, so it is clamped and rounded and also
            // restarts the fade; the progress change it causes runs cancelSmoothScroll before the
            // next message is queued.
            setValueByStep(currentProgress < this.smoothScrollToProgress ? 1 : -1);
            this.handler.sendEmptyMessageDelayed(1, 1);
        }
    }

    private void smoothScrollTo(int progress) {
        this.smoothScrollToProgress = progress;
        this.handler.sendEmptyMessage(1);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // If the controller rejects the change, the bar is set to the controller's mid progress
        // instead.
        if (this.twoSectionController == null || this.twoSectionController.onProgressChanged(progress, fromUser)) {
            cancelSmoothScroll();
            // Example: a touch starts at progress 5 and a tap reports 12 while seekAction is
            // CLICK; the gap is 7, so the bar returns to 5 and scrolls to 12. A drag, or a gap
            // under 3, is applied at once.
            if (fromUser && this.seekAction == SeekAction.CLICK && Math.abs(progress - this.startTouchProgress) >= 3) {
                seekBar.setProgress(this.startTouchProgress);
                smoothScrollTo(progress);
                return;
            }
            super.onProgressChanged(seekBar, progress, fromUser);
            return;
        }
        seekBar.setProgress(this.twoSectionController.getMidProgress());
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        super.onStartTrackingTouch(seekBar);
        this.startTouchProgress = seekBar.getProgress();
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (v != this.seekBar) {
            return false;
        }
        switch (event.getAction() & event.getActionMasked()) {
            // ACTION_DOWN marks a drag and ACTION_UP a click; returning false lets the SeekBar
            // still handle the event.
            case 0:
                this.seekAction = SeekAction.DRAG;
                break;
            case 1:
                this.seekAction = SeekAction.CLICK;
                break;
        }
        return false;
    }

    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Leaving VISIBLE during a fade cancels it, and its end callback, already detached,
        // neither hides the bar nor reports.
        if (visibility != 0 && isFadeAnimationOn()) {
            stopFadeAnimation();
            setNeedShow(false);
        }
    }
}
