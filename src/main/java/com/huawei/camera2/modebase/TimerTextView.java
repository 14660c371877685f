/*
 * Shows a running clock in a TextView, counting up from zero or down from a given duration in
 * milliseconds. Each tick is a Runnable that reposts itself on the view's message queue roughly
 * once per second. Elapsed time is elapsedRealtime() minus mStartTime minus the time spent paused,
 * which pause() and resume() track. Call start() or countDown() first. Only the START state
 * reschedules ticks, and stop() hides the view.
 */
package com.huawei.camera2.modebase;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.huawei.camera2.utils.Util;

public class TimerTextView extends TextView {
    /**
     * elapsedRealtime() at the last start; every tick measures elapsed time from here.
     */
    protected long mStartTime = 0;
    /**
     * When the current pause began, or 0 when not paused; run() treats 0 as not paused.
     */
    protected long mPauseTime = 0;
    /**
     * Total milliseconds spent paused since the last start, subtracted from elapsed time.
     */
    protected long mPauseTotalDuration = 0;
    /**
     * Null until a start, pause or stop; only START lets a tick schedule the next one.
     */
    protected State mState;
    private long mCountDownDuration;
    private boolean mIsCountDown;

    public TimerTextView(Context context) {
        super(context);
        Util.setLKTypeFace(getContext(), this);
    }

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Util.setLKTypeFace(getContext(), this);
    }

    public TimerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Util.setLKTypeFace(getContext(), this);
    }

    /**
     * <br> 功能简述:倒计时
     * <br> 功能详细描述:
     * <br> 注意:
     *
     * @param duration 倒计时的时间
     */
    public void countDown(long duration) {
        // The mode flag is set before _start() so the first tick computes remaining time rather
        // than elapsed time.
        mIsCountDown = true;
        mCountDownDuration = duration;
        _start(duration);
    }

    /**
     * pause the timer.
     */
    public void pause() {
        // A tick already queued still runs once, but seeing PAUSE it schedules no further tick.
        mPauseTime = SystemClock.elapsedRealtime();
        mState = State.PAUSE;
    }

    public void preDisplayTimer() {
        setText(DateUtils.formatElapsedTime(0));
        setVisibility(View.VISIBLE);
    }

    /**
     * resume the timer
     */
    public void resume() {
        // Expects pause() to have run first. Paused at 10000 ms and resumed at 13000 ms, this adds
        // 3000 ms to the total.
        mPauseTotalDuration += SystemClock.elapsedRealtime() - mPauseTime;
        mPauseTime = 0;
        mState = State.START;
        // Dropping any queued tick keeps a single chain running; post() without delay refreshes
        // the text at once.
        removeCallbacks(mTimerRunnable);
        post(mTimerRunnable);
    }

    /**
     * start the timer.
     */
    public void start() {
        mIsCountDown = false;
        _start(0);
    }

    /**
     * stop the timer.
     */
    public void stop() {
        // A queued tick may still run once, but STOP keeps it from rescheduling.
        mState = State.STOP;
        mPauseTime = 0;
        mPauseTotalDuration = 0;
        setVisibility(View.GONE);
    }

    /**
     * time is in milliseconds and is divided by 1000 for the initial text, because
     * formatElapsedTime takes seconds.
     */
    private void _start(long time) {
        mState = State.START;
        this.mStartTime = SystemClock.elapsedRealtime();
        mPauseTime = 0;
        mPauseTotalDuration = 0;
        setText(DateUtils.formatElapsedTime(time / 1000));
        // The first tick comes a full second after start, so the text set above stays up for that
        // second. A tick still queued from before is dropped, so only one chain of ticks runs.
        removeCallbacks(mTimerRunnable);
        postDelayed(mTimerRunnable, 1000);
        setVisibility(View.VISIBLE);
    }

    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            long elapsedTime = SystemClock.elapsedRealtime() - mStartTime - mPauseTotalDuration;
            // While paused, the pause in progress is also subtracted, so the shown time stays
            // frozen.
            if (mPauseTime != 0) {
                elapsedTime -= (SystemClock.elapsedRealtime() - mPauseTime);
            }

            if (mIsCountDown) {
                long remainTime = mCountDownDuration - elapsedTime;
                // With a duration of 3000 ms and 3200 ms elapsed, remainTime is -200, so the timer
                // stops and hides itself.
                if (remainTime < 0) {
                    stop();
                    return;
                }
                // Rounds to the nearest second: 2499 ms shows 2 s and 2500 ms shows 3 s.
                setText(DateUtils.formatElapsedTime((long) Math.round(remainTime / 1000f)));
            } else {
                setText(DateUtils.formatElapsedTime((long) Math.round(elapsedTime / 1000f)));
            }
            if (mState == State.START) {
                // Aligns the next tick to the next whole second of elapsed time: at 2300 ms the
                // delay is 700 ms.
                postDelayed(mTimerRunnable, 1000 - (elapsedTime % 1000));
            }
        }
    };

    protected enum State {
        START,
        PAUSE,
        STOP
    }
}
