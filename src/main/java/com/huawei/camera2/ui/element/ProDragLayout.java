/*
 * A drag handle layout that moves a pro menu between a normal position (distance 0) and a pro
 * position (distance proMenuHeight). onTouchEvent changes dragDistance as the finger moves, keeps
 * it between 0 and proMenuHeight, and reports progress to a DragEventListener. On release, a
 * distance at or below half the height animates down to 0, and a larger one animates up to
 * proMenuHeight. dragAnimator drives setDragRatio, and its end listener reports the drag end and
 * any mode change, swaps the handle icon and moves dragState to nextState. init supplies the
 * listener, the height and the handle view, and registers for the activity's destroy notice.
 */
package com.huawei.camera2.ui.element;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService.LifeCycleCallback;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;

public class ProDragLayout extends RelativeLayout {
    private static final String TAG = ("osgi NCAM_" + ProDragLayout.class.getSimpleName());
    // 0: normal mode, 1: pro mode, 2: dragging, 3: animating
    private int dragState = 0;
    /**
     * The state that dragState takes when the running animation ends: 0 after an animation down to
     * zero, 1 after one up to proMenuHeight.
     */
    private int nextState = 0;
    private float lastX;
    private float lastY;
    private DragEventListener dragEventListener;
    /**
     * The dragDistance at touch-down (0 or proMenuHeight). It is compared with the final distance
     * to decide whether the mode changed, and it picks which form of the progress ratio is
     * reported.
     */
    private float originalDistance;
    /**
     * The handle's current offset, measured upward from the normal position.
     */
    private float dragDistance;
    private int duration;
    /**
     * Used until init supplies the real value. It is the upper clamp, and half of it is the snap
     * threshold.
     */
    private int proMenuHeight = 156;
    /**
     * animStartDistance and animStopDistance are the endpoints that setDragRatio interpolates
     * between while the animator runs.
     */
    private float animStartDistance;
    private float animStopDistance;
    private ImageView dragView;
    /**
     * Set by the destroy callback so that startDragAnimation no longer starts the animator.
     */
    private boolean isDestroyed = false;
    /**
     * Animates the "dragRatio" property from 0 to 1, so the animator calls setDragRatio with each
     * frame's ratio.
     */
    ObjectAnimator dragAnimator = ObjectAnimator.ofFloat(this, "dragRatio", new float[]{0.0f, 1.0f});
    private ActivityLifeCycleService mActivityLifeCycleService;
    private LifeCycleCallback mLifeCycleListener = new LifeCycleCallback() {
        public void onResume() {
        }

        public void onPause() {
        }

        public void onDestroy() {
            ProDragLayout.this.isDestroyed = true;
        }

        public void onWindowFocusChanged(boolean hasFocus) {
        }
    };

    public interface DragEventListener {
        void onDragDistanceChange(float f, float f2);

        void onDragEnd();

        void onDragStart();

        void onDragToChangeMode(boolean z);
    }

    public ProDragLayout(Context context) {
        super(context);
        initDragAnimation();
    }

    public ProDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDragAnimation();
    }

    /**
     * Clamps dragDistance into 0..proMenuHeight and returns true only if it was already inside
     * that range. For example, with a height of 156 a value of 170 becomes 156 and the method
     * returns false.
     */
    private boolean checkIfDistanceValid() {
        if (this.dragDistance < 0.0f) {
            this.dragDistance = 0.0f;
            return false;
        } else if (this.dragDistance <= ((float) this.proMenuHeight)) {
            return true;
        } else {
            this.dragDistance = (float) this.proMenuHeight;
            return false;
        }
    }

    private void initDragAnimation() {
        this.dragAnimator.setTarget(this);
        this.dragAnimator.setInterpolator(AppUtil.getInterpolator(R.anim.cubic_bezier_interpolator_10_90));
        this.dragAnimator.addListener(new AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                Log.d(ProDragLayout.TAG, "onAnimationStart");
            }

            public void onAnimationRepeat(Animator animation) {
            }

            // The listener hears that the drag ended, then hears about the mode change, and then
            // the icon is set from the final distance. Only after that does dragState leave 3, so
            // a new touch-down is ignored until every callback has run.
            public void onAnimationEnd(Animator animation) {
                Log.d(ProDragLayout.TAG, "onAnimationEnd");
                if (ProDragLayout.this.dragEventListener != null) {
                    ProDragLayout.this.dragEventListener.onDragEnd();
                }
                ProDragLayout.this.notifyChangeModeIfNeed(ProDragLayout.this.animStopDistance);
                ProDragLayout.this.setDragBackground();
                ProDragLayout.this.dragState = ProDragLayout.this.nextState;
            }

            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    private void notifyChangeModeIfNeed(float stoppedDistance) {
        // Skips the notice when the handle comes to rest within 0.001 of where it started, such as
        // a drag from 0 that snaps back to 0.
        if (this.dragEventListener != null && !(Math.abs(this.originalDistance - stoppedDistance) < 0.001)) {
            Log.d(TAG, "drag layout notify change mode,originalDistance:" + this.originalDistance + " stoppedDistance:" + stoppedDistance);
            DragEventListener dragEventListener = this.dragEventListener;
            // Expanded means the final distance equals proMenuHeight; any other resting distance
            // reports normal mode.
            boolean isExpanded = Math.abs(stoppedDistance - ((float) this.proMenuHeight)) < 0.001;
            dragEventListener.onDragToChangeMode(isExpanded);
        }
    }

    private void setAnimLowerState() {
        this.nextState = 0;
        this.dragState = 3;
        this.animStartDistance = this.dragDistance;
        this.animStopDistance = 0.0f;
        this.dragAnimator.setDuration((long) this.duration);
    }

    private void setAnimState() {
        this.nextState = 1;
        this.dragState = 3;
        this.animStartDistance = this.dragDistance;
        this.animStopDistance = (float) this.proMenuHeight;
        // The duration scales with the distance left, at 200 ms per half menu height. With a
        // height of 156 and a release at 100, 200 * 56 / 78 gives 143 ms.
        this.duration = (int) (200.0f * Math.abs(this.animStopDistance - this.animStartDistance) / (((float) this.proMenuHeight) / 2.0f));
        this.dragAnimator.setDuration((long) this.duration);
    }

    private void setDragBackground() {
        // Past half the height, the handle shows the pro icon and the downward hint; otherwise it
        // shows the normal icon and the upward hint.
        if (this.dragDistance > ((float) this.proMenuHeight) / 2.0f) {
            if (this.dragView != null) {
                this.dragView.setContentDescription(getContext().getString(R.string.downward_sliding_operation));
                this.dragView.setBackground(getContext().getDrawable(R.drawable.ic_btn_dragbutton_pro_dr));
            }
        } else if (this.dragView != null) {
            this.dragView.setContentDescription(getContext().getString(R.string.accessibility_up_sliding_operation));
            this.dragView.setBackground(getContext().getDrawable(R.drawable.ic_btn_dragbutton_dr));
        }
    }

    private void startDragAnimation() {
        // Does not restart an animation that is already running, and does nothing once the
        // activity has been destroyed.
        if (!this.dragAnimator.isRunning() && !this.isDestroyed) {
            this.dragAnimator.start();
        }
    }

    public void init(boolean isInPro, DragEventListener dragEventListener, int proMenuHeight, PlatformService platformService) {
        this.proMenuHeight = proMenuHeight;
        this.dragEventListener = dragEventListener;
        this.dragView = (ImageView) findViewById(R.id.drag_view);
        // Lifecycle registration happens only when both the platform service and its lifecycle
        // service exist, and each init call calls addCallback.
        if (platformService != null) {
            this.mActivityLifeCycleService = platformService.getService(ActivityLifeCycleService.class);
            if (this.mActivityLifeCycleService != null) {
                this.mActivityLifeCycleService.addCallback(this.mLifeCycleListener);
            }
        }
        // During an animation the icon is left alone, because onAnimationEnd sets it from the
        // final distance.
        if (3 == this.dragState) {
            Log.d(TAG, "call init during animation,do not set background of draw view");
        } else if (isInPro) {
            if (this.dragView != null) {
                this.dragView.setContentDescription(getContext().getString(R.string.downward_sliding_operation));
                this.dragView.setBackground(getContext().getDrawable(R.drawable.ic_btn_dragbutton_pro_dr));
            }
        } else if (this.dragView != null) {
            this.dragView.setContentDescription(getContext().getString(R.string.accessibility_up_sliding_operation));
            this.dragView.setBackground(getContext().getDrawable(R.drawable.ic_btn_dragbutton_dr));
        }
        this.dragState = isInPro ? 1 : 0;
        if (isInPro) {
            Log.d(TAG, "init drag layout in pro mode");
        } else {
            Log.d(TAG, "init drag layout in normal mode");
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // ACTION_DOWN starts a drag only from a resting state (0 or 1). It sets dragDistance
            // to that state's end and records the raw Y, truncated to a whole pixel.
            case 0:
                if (this.dragState == 0 || this.dragState == 1) {
                    if (this.dragEventListener != null) {
                        this.dragEventListener.onDragStart();
                    }
                    if (this.dragState == 0) {
                        this.dragDistance = 0.0f;
                    }
                    if (this.dragState == 1) {
                        this.dragDistance = (float) this.proMenuHeight;
                    }
                    this.originalDistance = this.dragDistance;
                    this.dragState = 2;
                    this.lastX = (float) ((int) event.getRawX());
                    this.lastY = (float) ((int) event.getRawY());
                    break;
                }
                break;
            // ACTION_UP settles an out-of-range distance at once on the nearer end. Otherwise the
            // handle animates to 0 or to proMenuHeight, split at half the height.
            case 1:
                if (this.dragState == 2) {
                    if (this.dragDistance > ((float) this.proMenuHeight)) {
                        this.dragDistance = (float) this.proMenuHeight;
                        this.dragState = 1;
                        if (this.dragEventListener != null) {
                            this.dragEventListener.onDragEnd();
                        }
                        notifyChangeModeIfNeed(this.dragDistance);
                        setDragBackground();
                        break;
                    } else if (this.dragDistance < 0.0f) {
                        this.dragDistance = 0.0f;
                        this.dragState = 0;
                        if (this.dragEventListener != null) {
                            this.dragEventListener.onDragEnd();
                        }
                        notifyChangeModeIfNeed(this.dragDistance);
                        setDragBackground();
                        break;
                    } else if (this.dragDistance <= ((float) this.proMenuHeight) / 2.0f) {
                        setAnimLowerState();
                        startDragAnimation();
                        break;
                    } else {
                        setAnimState();
                        startDragAnimation();
                        break;
                    }
                }
                break;
            case 2:
                if (this.dragState == 2) {
                    // Moving the finger up (smaller raw Y) increases dragDistance by the same
                    // number of pixels.
                    float dis = event.getRawY() - this.lastY;
                    this.dragDistance -= dis;
                    checkIfDistanceValid();
                    if (this.dragEventListener != null) {
                        // The second argument is progress toward the other mode. With a height of
                        // 156, a drag from normal at distance 39 gives 39/156 = 0.25, and a drag
                        // from pro at distance 117 gives 1 - 117/156 = 0.25.
                        this.dragEventListener.onDragDistanceChange(this.dragDistance, (float) (this.originalDistance > 0.0f ? 1.0 - ((1.0f * this.dragDistance) / ((float) this.proMenuHeight)) : (1.0f * this.dragDistance) / ((float) this.proMenuHeight)));
                    }
                    this.lastY = event.getRawY();
                    break;
                }
                break;
            case 3:
                // ACTION_CANCEL snaps by the distance where the drag began, not the current one: a
                // drag from 0 animates back to 0, and a drag from pro animates to proMenuHeight.
                if (this.originalDistance <= ((float) this.proMenuHeight) / 2.0f) {
                    setAnimLowerState();
                    startDragAnimation();
                    break;
                } else {
                    setAnimState();
                    startDragAnimation();
                    break;
                }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Called by dragAnimator on each frame: ratio 0 gives animStartDistance and ratio 1 gives
     * animStopDistance. For example, with a start of 100, a stop of 156 and a ratio of 0.5, the
     * distance is 128.
     */
    public void setDragRatio(float ratio) {
        this.dragDistance = this.animStartDistance + (this.animStopDistance - this.animStartDistance) * ratio;
        this.dragEventListener.onDragDistanceChange(this.dragDistance, (float) (this.originalDistance > 0.0f ? 1.0 - ((1.0f * this.dragDistance) / ((float) this.proMenuHeight)) : (1.0f * this.dragDistance) / ((float) this.proMenuHeight)));
    }
}
