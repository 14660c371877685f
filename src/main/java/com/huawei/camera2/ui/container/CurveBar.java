package com.huawei.camera2.ui.container;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.TotalCaptureResult;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.huawei.camera2.api.internal.BurstFlowImpl;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.platform.service.ZoomService;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiControllerUtil;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.mode.timelapse.mode.TimeLapseModeImpl;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.element.Conflictable;
import com.huawei.camera2.ui.element.ZoomVerticalBar;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * UI element container for displaying curve bars around view finder.<br>
 */
public class CurveBar extends RelativeLayout implements PluginManager.CurrentModeChangedListener, ZoomService {

    /**
     * Replaced by init(). This default instance has no visibility listener, so zoom bar visibility
     * is reported only after init().
     */
    private ConflictManager curveBarManager = new ConflictManager();
    private List<View> addedViews = new ArrayList<>();

    private UserActionService.Callback userActionCallback = null;
    private ConflictManager.ContentVisibilityChangeListener notifyCurveBarVisibilityChanged = new ConflictManager.ContentVisibilityChangeListener() {
        // Starts false, so a refresh that hides the zoom bar at first sends nothing. Only changes
        // are reported.
        boolean lastVisibility;
        @Override
        public void onContentVisibilityChanged(List<Conflictable> visibleConflictableList) {
            boolean visible = false;
            for (Conflictable conflictable : visibleConflictableList) {
                // The bar counts as visible when a ZoomVerticalBar is among the items shown.
                if (conflictable instanceof ZoomVerticalBar) {
                    visible = true;
                }
            }
            // Without a callback nothing is sent and lastVisibility is kept. The first report
            // after setUserActionService compares against the last state actually sent.
            if (userActionCallback != null && visible != lastVisibility) {
                lastVisibility = visible;
                userActionCallback.onAction(UserActionService.UserAction.ACTION_CURVE_BAR_VISIBILITY_CHANGED, visible);
            }
        }
    };

    /**
     * Hides the whole bar while a capture runs and shows it again on completion or failure.
     */
    CameraCaptureProcessCallback captureStateCallback = new CameraCaptureProcessCallback() {
        @Override
        public void onCaptureProcessStarted(Mode.UserEventType eventType) {
            updateVisibleUielements(false);
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter parameter, TotalCaptureResult result) {
            updateVisibleUielements(true);
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure failure) {
            updateVisibleUielements(true);
        }
    };

    /**
     * Constructor.<br>
     * @param context Context for the container.<br>
     * @see RelativeLayout#RelativeLayout(Context)
     */
    public CurveBar(Context context) {
        super(context);
    }

    /**
     * Constructor.<br>
     * @param context Context for the container.<br>
     * @param attrs The attributes of the see RelativeLayout.LayoutParams.<br>
     * @see RelativeLayout#RelativeLayout(Context, AttributeSet)
     */
    public CurveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.<br>
     * @param context Context for the container.<br>
     * @param attrs The attributes of the see RelativeLayout.LayoutParams.<br>
     * @param defStyleAttr default attribute.<br>
     * @see RelativeLayout#RelativeLayout(Context, AttributeSet, int)
     */
    public CurveBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructor.<br>
     * @param context Context for the container.<br>
     * @param attrs The attributes of the see RelativeLayout.LayoutParams.<br>
     * @param defStyleAttr default attribute.<br>
     * @param defStyleRes style resource id.<br>
     * @see RelativeLayout#RelativeLayout(Context, AttributeSet, int, int)
     */
    public CurveBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Add the view into the first container if isn't the child of the first container.<br>
     *
     * @param sourceChildren {@link List<View>}.<br>
     */
    private void addNewViews(List<View> sourceChildren) {
        // Conflictable views are registered with the manager, which then decides by priority
        // whether they show.
        List<View> newViews = CollectionUtil.subtraction(sourceChildren, addedViews);
        for (View newView : newViews) {
            if (newView instanceof Conflictable) {
                curveBarManager.addChildConflictable((Conflictable) newView);
            }
            addView(newView);
        }
        addedViews.addAll(newViews);
    }

    /**
     * Remove all current views from container and add the new view into container.<br>
     *
     * @param uiElementList {@link List<UiElement>}.<br>
     */
    private void refreshViews(List<UiElement> uiElementList) {
        List<View> viewList = UiControllerUtil.getViewsFromUiElements(uiElementList);
        removeOldViews(viewList);
        addNewViews(viewList);
    }

    /**
     * Remove the views from the first container which can't be found in second container.<br>
     *
     * @param targetChildren {@link List<View>}.<br>
     */
    private void removeOldViews(List<View> targetChildren) {
        List<View> removeViews = CollectionUtil.subtraction(addedViews, targetChildren);
        for (View oldView : removeViews) {
            if (oldView instanceof Conflictable) {
                // Taken out of the manager first; its refresh can reveal a lower-priority item
                // this one was hiding.
                curveBarManager.remove((Conflictable) oldView);
            }
            removeView(oldView);
        }
        addedViews.removeAll(removeViews);
    }

    /**
     * Hide the CurveBar by set visibility to INVISIBLE.<br>
     */
    @Override
    public void hide() {
        // INVISIBLE keeps the bar's layout space.
        setVisibility(INVISIBLE);
    }

    /**
     * Initial the ConflictManager and add ContentVisibilityChangeListener into ConflictManager.<br>
     */
    public void init(ConflictManager manager) {
        // Views added before this call stay registered with the earlier manager.
        curveBarManager = manager;
        curveBarManager.addContentVisibilityChangeListener(notifyCurveBarVisibilityChanged);
    }

    /**
     * Refresh the indicators after mode is changed.<br>
     *
     * @param modePlugin {@link ModePluginWrap}.<br>
     */
    @Override
    public void onCurrentModeChanged(final ModePluginWrap modePlugin) {
        if (modePlugin == null) {
            return;
        }
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                List<UiElement> elements = modePlugin.getUiElements(Location.CURVE_BAR);
                if (curveBarManager != null) {
                    if (!CollectionUtil.isEmptyCollection(elements)) {
                        refreshViews(elements);
                    } else {
                        removeOldViews(null);
                    }
                }
                bringToFront();
                CurveBar.this.invalidate();
            }
        });
        // This part runs on the calling thread right after posting the refresh, not inside the
        // posted task.
        if (modePlugin.plugin == null) { // check to avoid NPE.
            return;
        }
        Mode mode = modePlugin.plugin.getMode();
        if (mode == null) {
            return;
        }
        Mode.CaptureFlow captureFlow = mode.getCaptureFlow();
        if (captureFlow == null) {
            return;
        }
        // Only video time-lapse and burst flows hide the bar during capture. Other modes leave it
        // as it is.
        if (mode instanceof TimeLapseModeImpl && modePlugin.isVideo()) {
            captureFlow.addCaptureProcessCallback(captureStateCallback);
        }
        if (captureFlow instanceof BurstFlowImpl) {
            captureFlow.addCaptureProcessCallback(captureStateCallback);
        }

    }

    public void setUserActionService(UserActionService.Callback callback) {
        userActionCallback = callback;
    }

    /**
     * Show the CurveBar by set visibility to VISIBLE.<br>
     */
    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Hide all the UI elements when shutter is down and show all UI element after capture is finished.
     */
    public void updateVisibleUielements(final boolean visible) {
        // Posted to the view's queue so the visibility change runs on the UI thread, whatever
        // thread reports capture progress.
        post(new Runnable() {
            @Override
            public void run() {
                // GONE, unlike the INVISIBLE used by hide(), also gives up the bar's layout space.
                int visibility = visible ? View.VISIBLE : View.GONE;
                setVisibility(visibility);
            }
        });

    }
}
