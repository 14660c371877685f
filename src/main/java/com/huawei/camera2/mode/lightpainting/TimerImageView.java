package com.huawei.camera2.mode.lightpainting;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.utils.Log;

/**
 * Self timer view.
 */
public class TimerImageView extends RotateImageView {

    /**
     * Listen the status of self timer.
     */
    public interface TimerStatusListener{

        /**
         * Called on each timer tick with the current value in seconds.
         *
         * @param value int
         */
        void onTime(int value);

        /**
         * Self timer finished.
         */
        void onStop();

        /**
         * Self timer started.
         */
        void onStart();

        /**
         * Self timer canceled.
         */
        void onCancel();
    }

    public TimerImageView(Context context) {
        super(context);
    }

    public TimerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One image id per second; index n shows n + 1 seconds.
     */
    private int[] mDrIds;
    protected long mStartTime = 0;
    protected long mPauseTime = 0;
    protected long mPauseTotalDuration = 0;

    private long mCountDownDuration;
    private boolean mIsCountDown;

    private TimerStatusListener mTimerStatusListener;

    /**
     * Resets the state without removing a posted tick; the runnable returns at its next run once
     * it sees STOP, unless a new start removes it first. mStartTime is left unchanged.
     */
    private void stoping(){
        mState = State.STOP;
        mPauseTime = 0;
        mPauseTotalDuration = 0;
    }

    private enum State{
        START,
        PAUSE,
        STOP,
    }

    /**
     * null until the first start or stop.
     */
    private State mState;

    /**
     * Initialize the resource IDs of timer images.
     *
     * @param drIds resource id
     */
    public void initDrIds(int[] drIds){
        if (drIds == null) {
            return;
        }
        // The array is copied, so later changes to the caller's array do not change the images. A
        // null argument keeps any previous ids.
        mDrIds = new int[drIds.length];

        System.arraycopy(drIds, 0, mDrIds, 0, mDrIds.length);
    }

    /**
     * Set the listener for a timer.
     *
     * @param timerStatusListener listener for a timer
     */
    public void setListener(TimerStatusListener timerStatusListener) {
        mTimerStatusListener = timerStatusListener;
    }

    /**
     * Stop the timer.
     */
    public void stop() {
        stoping();
        if (mTimerStatusListener != null) {
            mTimerStatusListener.onStop();
        }
    }

    /**
     * Cancel the timer.
     */
    public void cancel() {
        stoping();
        if (mTimerStatusListener != null) {
            mTimerStatusListener.onCancel();
        }
    }

    private  Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mState == State.STOP){
                return;
            }
            // Elapsed ms minus earlier pauses. While paused (mPauseTime != 0) the current pause is
            // subtracted too, so the value holds still.
            long spent = SystemClock.elapsedRealtime() - mStartTime - mPauseTotalDuration;
            if (mPauseTime != 0){
                spent -= (SystemClock.elapsedRealtime() - mPauseTime);
            }
            if (mIsCountDown) {
                long rest = mCountDownDuration - spent;
                // A rest of 0 to 499 ms rounds to 0, giving index -1. The image then stays
                // unchanged, but onTime(0) is still reported.
                if (rest < 0) {
                    stop();
                    return;
                }
                // Stops when there is no image for the rounded number of seconds.
                if (mDrIds == null || mDrIds.length <= Math.round(rest/1000.0f)) {
                    stop();
                    return;
                }
                setTimerImage(rest);
                if (mTimerStatusListener != null) {
                    mTimerStatusListener.onTime(Math.round(rest/1000.0f));
                }
            } else {
                if (mDrIds == null || mDrIds.length <= Math.round(spent/1000.0f)) {
                    stop();
                    return;
                }
                setTimerImage(spent);
                if (mTimerStatusListener != null) {
                    mTimerStatusListener.onTime(Math.round(spent/1000.0f));
                }
            }
            // Only START reschedules; PAUSE ends the chain. For example, 1030 ms spent gives a
            // delay of 970 ms.
            if (mState == State.START) {
                // Schedule the next tick at the next full second
                postDelayed(mTimerRunnable, 1000 - spent%1000);
            }
        }
    };

    private void setTimerImage(long timeInMillis) {
        if (mDrIds == null) {
            Log.w("TimerImageView", "resource id not initialized");
            return;
        }
        // Rounded seconds minus one: 2600 ms rounds to 3 and shows mDrIds[2].
        int index = Math.round(timeInMillis/1000.0f) -1;
        if (index < 0 || index >= mDrIds.length){
            Log.w("TimerImageView", "index is wrong");
            return;
        }
        Log.d("TimerImageView", "index : "+index);
        setImageResource(mDrIds[index]);
    }

    /**
     * The timer counts down from the specified number.
     *
     * @param duration duration of the timer
     */
    public void countDown(long duration) {
        mIsCountDown = true;
        mCountDownDuration = duration;
        _start(duration);
    }

    private void _start(long duration) {
        // At least one id is needed per whole second; 3500 ms is cast and then divided to 3. A
        // rejected start changes no state and fires no callback.
        if (mDrIds == null || mDrIds.length < (int)duration/1000 || duration < 0){
            return;
        }
        mState = State.START;
        if (mTimerStatusListener != null) {
            mTimerStatusListener.onStart();
        }
        mStartTime = SystemClock.elapsedRealtime();
        mPauseTime = 0;
        mPauseTotalDuration = 0;
        // The first image shows at once, and the first tick runs one second later. A tick still
        // posted from an earlier start is removed, so only one chain of ticks runs.
        setTimerImage(duration);
        removeCallbacks(mTimerRunnable);
        postDelayed(mTimerRunnable, 1000);
    }
}
