/*
 * Keeps the preview area's child views in step with the current mode's preview-area elements and
 * registers any that are Conflictable with its own ConflictManager. On each mode change, run on
 * the UI thread, it detaches views no longer listed and attaches new ones, tracking them in
 * addedViews; an empty element list calls removeOldViews with null. hidePreviewOverlay and
 * showPreviewOverlay set the tracked views fully transparent or opaque without detaching them.
 */
package com.huawei.camera2.ui.container;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiControllerUtil;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.element.Conflictable;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview area container.
 */
public class PreviewArea extends FrameLayout implements PluginManager.CurrentModeChangedListener {
    // ConflictManager is used to store all the indicator conflicts.
    private ConflictManager previewIndicatorManager = new ConflictManager();
    /**
     * Views added from mode elements; only these are removed on mode changes or changed by the
     * overlay show and hide methods.
     */
    private List<View> addedViews;

    public PreviewArea(Context context) {
        super(context);
        addedViews = new ArrayList<>();
    }

    public PreviewArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        addedViews = new ArrayList<>();
    }

    public PreviewArea(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addedViews = new ArrayList<>();
    }

    public PreviewArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        addedViews = new ArrayList<>();
    }

    /**
     * Adds only views not yet tracked, registering the Conflictable ones with the manager before
     * attaching them.
     */
    private void addNewViews(List<View> newViewList) {
        List<View> viewList = CollectionUtil.subtraction(newViewList, addedViews);
        for (View view : viewList) {
            if (view instanceof Conflictable) {
                previewIndicatorManager.addChildConflictable((Conflictable) view);
            }
            addView(view);
        }
        addedViews.addAll(viewList);
    }

    private void refreshViews(List<UiElement> newUiElementList) {
        List<View> newViewList = UiControllerUtil.getViewsFromUiElements(newUiElementList);
        removeOldViews(newViewList);
        addNewViews(newViewList);
    }

    /**
     * Tracked views missing from the new list are unregistered from the conflict manager if
     * Conflictable, then detached and dropped from tracking.
     */
    private void removeOldViews(List<View> newViewList) {
        List<View> viewList = CollectionUtil.subtraction(addedViews, newViewList);
        for (View view : viewList) {
            if (view instanceof Conflictable) {
                previewIndicatorManager.remove((Conflictable) view);
            }
            removeView(view);
        }
        addedViews.removeAll(viewList);
    }

    /**
     * Hide preview area view.
     */
    public void hidePreviewOverlay() {
        // Alpha 0 keeps the views attached and laid out; showPreviewOverlay sets them back to 1.
        for (View view : addedViews) {
            view.setAlpha(0f);
        }
    }

    @Override
    public void onCurrentModeChanged(final ModePluginWrap currentMode) {
        if (currentMode == null) {
            return;
        }
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                List<UiElement> uiElementList = currentMode.getUiElements(Location.PREVIEW_AREA);
                if (previewIndicatorManager != null) {
                    if (!CollectionUtil.isEmptyCollection(uiElementList)) {
                        refreshViews(uiElementList);
                    } else {
                        removeOldViews(null);
                    }
                }
                // Redraws after the set of children may have changed.
                invalidate();
            }
        });
    }

    /**
     * Get preview surface view.
     *
     * @return PreviewView.
     */
    public View previewView() {
        // Searches this view and its descendants for the tag, returning null when none carries it.
        return findViewWithTag("PreviewView");
    }

    /**
     * Show preview area view.
     */
    public void showPreviewOverlay() {
        for (View view : addedViews) {
            view.setAlpha(1f);
        }
    }
}
