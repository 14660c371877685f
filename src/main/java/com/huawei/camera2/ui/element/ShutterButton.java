/*
 * An image button that turns both finger touches and hardware key events from the Otto bus into
 * press, click, long-click, cancel and interrupt callbacks on a single listener. Key presses and
 * releases are replayed on the UI thread as synthetic ACTION_DOWN/ACTION_UP events at the button's
 * center. They therefore pass through the same onTouchEvent and the platform's click and
 * long-click detection. The flags hasBeenLongClicked and hasCancelled track the current press, and
 * captureTrigger records which key started it. The context must be both a BusController and an
 * Activity. onTouchEvent calls the listener directly, so setOnStateChangedListener has to run
 * before the first touch.
 */
package com.huawei.camera2.ui.element;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.BusController;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.event.CameraKeyEvent;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraPerformanceRadar;
import com.huawei.camera2.utils.Log;
import com.squareup.otto.Subscribe;

public class ShutterButton extends RotateImageView {
    private static final String TAG = "ShutterButton";

    /**
     * Set by setOnStateChangedListener and called from touch, click, long-click, pressed-state and
     * focus handling.
     */
    private OnStateChangedListener listener = null;
    /**
     * Created by the first setDrawable that has both layers, then updated in place.
     */
    private AnimatableShutterButtonDrawable currentDrawable;
    /**
     * Taken from the context, which is cast to BusController.
     */
    private Bus bus;

    /**
     * True while a long click accepted by the listener is running. It blocks clicks and new key
     * presses, and it is cleared on release, a drag outside or focus loss, each of which reports
     * onInterrupted.
     */
    private boolean hasBeenLongClicked;
    /**
     * Makes sure onCancelled is reported at most once per press when the finger leaves the button.
     */
    private boolean hasCancelled;
    /**
     * Trigger of the key event behind the current synthetic press; finger presses leave it null
     * because ACTION_DOWN resets it.
     */
    private String captureTrigger;
    /**
     * Time of the last key press, reused as the down time of both synthetic events and for the
     * 1000 ms debounce.
     */
    private long downTime;
    /**
     * Trigger of the key that pressed; only a release with the same trigger is accepted.
     */
    private String downTrigger = null;

    public interface OnStateChangedListener {
        void onPressed(boolean pressed);

        void onClick(String trigger);

        boolean onLongClick(String trigger, View view);

        void onCancelled();

        void onInterrupted();

        void onTouchDown();
    }

    /**
     * Every constructor fetches the bus at once, so the button can only be built with a
     * BusController context.
     */
    public ShutterButton(Context context) {
        super(context);
        initBus();
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBus();
    }

    public ShutterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBus();
    }

    public ShutterButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initBus();
    }

    /**
     * Edges count as inside: with a width of 200, x = 200 is inside and x = 201 is outside.
     */
    private boolean isTouchOutside(float x, float y) {
        if (x < 0 || x > getWidth() || y < 0 || y > getHeight()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Animate end of capture
     */
    public void animateCaptureEnd(final ModeConfiguration.ShutterButtonDrawable draw){
        // The end animation plays on the current drawable before the new layers are applied; this
        // expects an earlier setDrawable to have created currentDrawable.
        currentDrawable.animateCaptureEnd();
        setDrawable(draw);
    }

    /**
     * Animate start of capture
     */
    public void animateCaptureStart(final ModeConfiguration.ShutterButtonDrawable draw) {
        // Here the order is reversed: the layers change first, then the start animation runs on
        // them.
        setDrawable(draw);
        currentDrawable.animateCaptureStart();
    }

    /**
     * Animate switching mode
     */
    public void animateSwitchMode(final ModeConfiguration.ShutterButtonDrawable draw) {
        currentDrawable.animateSwitchMode(draw);
    }

    /**
     * Init the Otto bus.
     */
    public void initBus() {
        // Keeps the first bus if initBus is called again.
        if (this.bus == null) {
            this.bus = ((BusController) this.getContext()).getBus();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attach and detach, so key events reach the button only while it is
        // in a window.
        bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        bus.unregister(this);
    }

    @Subscribe
    public void onShutterEvent(CameraKeyEvent.ShutterEvent event) {

        // Debounce: within 1000 ms of the last key press, an event from one of
        // "playAnswerKey"/"volumeKey" is dropped when the current capture came from the other. For
        // example, a volumeKey capture followed by playAnswerKey 400 ms later is ignored, while
        // the same event at 1200 ms is handled.
        if (Math.abs(downTime - System.currentTimeMillis()) < 1000L
                && (("playAnswerKey".equals(captureTrigger) && "volumeKey".equals(event.trigger))
                || ("playAnswerKey".equals(event.trigger) && "volumeKey".equals(captureTrigger)))) {
            Log.d(TAG, "shutter event too fast , ignore next event.");
            return;
        }

        // State 0 is a press, state 1 a release, and other states are ignored.
        switch (event.state) {
            case 0:
                // A key cannot start a new press while a long-click capture is running.
                if(hasBeenLongClicked) {
                    Log.d(TAG, "Can not press in long click capturing.");
                    return;
                }
                downTime = System.currentTimeMillis();
                downTrigger = event.trigger;
                // Placed at the center, so isTouchOutside accepts the synthetic down.
                final MotionEvent motionEvent = MotionEvent.obtain(downTime,
                        System.currentTimeMillis(),
                        MotionEvent.ACTION_DOWN,
                        getWidth() / 2.0f, getHeight() / 2.0f, 0);
                // Touch handling must run on the UI thread, so the event is posted through the
                // Activity.
                ActivityUtil.runOnUiThread((Activity) this.getContext(), new Runnable() {
                    @Override
                    public void run() {
                        onTouchEvent(motionEvent);
                        // Set after onTouchEvent because its ACTION_DOWN branch resets
                        // captureTrigger to null; swapping these lines would lose the key's
                        // trigger.
                        captureTrigger = event.trigger;
                    }
                });
                break;
            case 1:
                // A release must come from the trigger that pressed; clearing it makes any second
                // release from the same key ignored.
                if(downTrigger == null || !downTrigger.equals(event.trigger)) {
                    Log.d(TAG, "Can not release from different button, downTrigger = " + downTrigger);
                    return;
                } else {
                    downTrigger = null;
                }
                // Uses the press's downTime so the platform treats the down and up as one gesture.
                final MotionEvent releaseEvent = MotionEvent.obtain(downTime,
                        System.currentTimeMillis(),
                        MotionEvent.ACTION_UP,
                        getWidth() / 2.0f, getHeight() / 2.0f, 0);
                ActivityUtil.runOnUiThread((Activity) this.getContext(), new Runnable() {
                    @Override
                    public void run() {
                        onTouchEvent(releaseEvent);
                    }
                });
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // These hooks run before super.onTouchEvent, which still drives pressed state, clicks and
        // long clicks.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "[schedule] shutterbutton pressed");
                // A down outside the bounds returns without calling super, so no press starts.
                if (isTouchOutside(event.getX(), event.getY())) {
                    return false;
                }
                // A new press resets both flags; for key presses captureTrigger is filled in again
                // afterwards.
                captureTrigger = null;
                listener.onTouchDown();
                hasBeenLongClicked = false;
                hasCancelled = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Only a real release is reported to the performance radar; a cancel is not.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    CameraPerformanceRadar.reportShot2SeeBegin();
                }
                Log.d(TAG, "[schedule] shutterbutton released");
                // Releasing after an accepted long click ends it with onInterrupted; otherwise the
                // platform's click reaches the OnClickListener.
                if (hasBeenLongClicked) {
                    listener.onInterrupted();
                    hasBeenLongClicked = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging out either interrupts an active long click or cancels the press once.
                // setPressed(false) also reports onPressed(false) to the listener.
                if (isTouchOutside(event.getX(), event.getY())) {

                    if (hasBeenLongClicked) {
                        setPressed(false);
                        listener.onInterrupted();
                        hasBeenLongClicked = false;
                    } else if (!hasCancelled) {
                        hasCancelled = true;
                        setPressed(false);
                        listener.onCancelled();
                    }

                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
      super.onWindowFocusChanged(hasWindowFocus);
      // Losing window focus during a long click stops it the same way a release would.
      if(!hasWindowFocus && hasBeenLongClicked){
        Log.d(TAG, "[schedule] shutterbutton onWindowFocusChanged and hasBeenLongClicked.");
        listener.onInterrupted();
        hasBeenLongClicked = false;
      }
    }

    /**
     * set this buttons image
     * @param buttonDrawable the resources of the background and foreground.
     */
    public void setDrawable(final ModeConfiguration.ShutterButtonDrawable buttonDrawable){

        // A drawable missing either layer is ignored, and the current image stays.
        if(buttonDrawable.background == null || buttonDrawable.foreground == null) {
            return;
        }

        // Reuses the existing drawable so its animation state carries over; the layout size is
        // refreshed from the view's current size each time.
        if( currentDrawable != null ) {
            currentDrawable.update(buttonDrawable.background, buttonDrawable.foreground);
            currentDrawable.setLayoutSize(this.getWidth(), this.getHeight());
            setImageDrawable(currentDrawable);
        } else {
            currentDrawable = new AnimatableShutterButtonDrawable((Activity)this.getContext(), buttonDrawable.background, buttonDrawable.foreground);
            currentDrawable.setLayoutSize(this.getWidth(), this.getHeight());
            setImageDrawable(currentDrawable);
        }
    }

    /**
     * the caller should write an implementation of the interface
     * OnStateChangedListener and use it to create this.
     *
     * @param listener the class that implements the OnStateChangedListener
     */
    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is suppressed when a long click already took this press.
                if (!hasBeenLongClicked) {
                    Log.d(TAG, "[schedule] shutterbutton on clicked " + captureTrigger);
                    ShutterButton.this.listener.onClick(captureTrigger);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The listener's answer decides whether the long click is taken; returning true
                // also tells the platform to consume it, so no click follows.
                if (!hasBeenLongClicked) {
                    hasBeenLongClicked = ShutterButton.this.listener.onLongClick(captureTrigger, v);
                }
                Log.d(TAG, "[schedule] shutterbutton on long clicked, hasBeenLongClicked = " + hasBeenLongClicked);
                return hasBeenLongClicked;
            }
        });
    }

    @Override
    public void setPressed(boolean pressed) {
        // Every pressed-state change, including the platform's own, is forwarded when a listener
        // is set.
        super.setPressed(pressed);
        if (listener != null) {
            listener.onPressed(pressed);
        }
    }

}
