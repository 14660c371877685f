package com.huawei.camera2.ui.container;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiControllerUtil;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * UI element container for displaying some information about camera capture state.<br>
 */
public class CaptureStateBar extends RelativeLayout implements PluginManager.CurrentModeChangedListener {

    /**
     * Only views this bar inserted itself. Diffing against this list decides what to add or
     * remove, so other children are never touched.
     */
    private List<View> addedViews = new ArrayList<>();

    /**
     * Constructor.<br>
     * @param context Context for the container.<br>
     * @see RelativeLayout#RelativeLayout(Context)
     */
    public CaptureStateBar(Context context) {
        super(context);
    }

    /**
     * Constructor.<br>
     * @param context Context for the container.<br>
     * @param attrs The attributes of the see RelativeLayout.LayoutParams.<br>
     * @see RelativeLayout#RelativeLayout(Context, AttributeSet)
     */
    public CaptureStateBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.<br>
     * @param context Context for the container.<br>
     * @param attrs The attributes of the see RelativeLayout.LayoutParams.<br>
     * @param defStyleAttr default attribute.<br>
     * @see RelativeLayout#RelativeLayout(Context, AttributeSet, int)
     */
    public CaptureStateBar(Context context, AttributeSet attrs, int defStyleAttr) {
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
    public CaptureStateBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Add the view into the first container if isn't the child of the first container.<br>
     *
     * @param sourceChildren {@link List<View>}.<br>
     */
    private void addNewViews(List<View> sourceChildren) {
        // Only views not already added are inserted. A view kept across modes stays in place
        // instead of being added twice, which would fail while it still has a parent.
        List<View> newViews = CollectionUtil.subtraction(sourceChildren, addedViews);
        for (View newView : newViews) {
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
        // Views dropped by the new mode go first, then the missing ones are added, leaving
        // addedViews equal to the new list.
        removeOldViews(viewList);
        addNewViews(viewList);
    }

    /**
     * Remove the views from the first container which can't be found in second container.<br>
     *
     * @param targetChildren {@link List<View>}.<br>
     */
    private void removeOldViews(List<View> targetChildren) {
        // Views this bar added earlier that the new list no longer contains.
        List<View> removeViews = CollectionUtil.subtraction(addedViews, targetChildren);
        for (View oldView : removeViews) {
            removeView(oldView);
        }
        addedViews.removeAll(removeViews);
    }

    /**
     * Refresh the indicators after mode is changed.<br>
     *
     * @param modePlugin {@link ModePluginWrap}.<br>
     */
    @Override
    public void onCurrentModeChanged(final ModePluginWrap modePlugin) {
        // A null mode leaves the current children untouched.
        if (modePlugin == null) {
            return;
        }
        // The context must be an Activity or the cast fails. Child views are changed only on the
        // UI thread.
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                List<UiElement> elements = modePlugin.getUiElements(Location.CAPTURE_STATE_BAR);
                if (!CollectionUtil.isEmptyCollection(elements)) {
                    refreshViews(elements);
                } else {
                    // The mode has nothing for this location, so null is passed to drop every view
                    // added for the previous mode.
                    removeOldViews(null);
                }
                // Brought to front after refreshing so the bar draws above its siblings.
                bringToFront();
                CaptureStateBar.this.invalidate();
            }
        });
    }
}
