/*
 * Shows the current mode's full-screen center elements. On each non-null mode change it reads the
 * mode's UI elements for the full center location on the UI thread and compares their views with
 * the ones it added earlier. Views no longer wanted are removed and new ones are added. Each
 * Conflictable among them is registered with or removed from a private ConflictManager in step
 * with the layout.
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

public class FullPageArea extends FrameLayout implements PluginManager.CurrentModeChangedListener{

    private ConflictManager centerIndicatorManager = new ConflictManager();
    /**
     * Only views this layout added itself are listed here. Both comparison steps work against this
     * list, so views attached by other means are never removed here.
     */
    private List<View> addedViews;

    public FullPageArea(Context context) {
        super(context);
        addedViews = new ArrayList<>();
    }

    public FullPageArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        addedViews = new ArrayList<>();
    }

    public FullPageArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addedViews = new ArrayList<>();
    }

    public FullPageArea(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        addedViews = new ArrayList<>();
    }

    @Override
    public void onCurrentModeChanged(final ModePluginWrap newPlugin) {
        if (newPlugin == null) {
            return;
        }
        Activity activity = (Activity) getContext();
        ActivityUtil.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                // An empty or null element list takes only the removal path, passing null as the
                // list of views to keep.
                List<UiElement> uiElements = newPlugin.getUiElements(Location.FULL_CENTER_AREA);
                if (centerIndicatorManager != null) {
                    if (CollectionUtil.isEmptyCollection(uiElements)) {
                        removeOldViews(null);
                    } else {
                        refreshViews(uiElements);
                    }
                }
                invalidate();
            }
        });
    }

    private void refreshViews(List<UiElement> uiElements) {
        List<View> views = UiControllerUtil.getViewsFromUiElements(uiElements);
        // A view present in both the old and new sets stays attached: old {A, B} and new {B, C}
        // removes only A and adds only C.
        removeOldViews(views);
        addNewViews(views);
    }

    private void addNewViews(List<View> views) {
        List<View> toAddViews = CollectionUtil.subtraction(views, addedViews);
        for (View view : toAddViews) {
            if (view instanceof Conflictable) {
                centerIndicatorManager.addChildConflictable((Conflictable) view);
            }
            addView(view);
        }
        // addedViews is updated after the loop, so afterwards it matches the views now attached.
        addedViews.addAll(toAddViews);
    }

    private void removeOldViews(List<View> views) {

        List<View> toRemoveViews = CollectionUtil.subtraction(addedViews, views);
        for (View view : toRemoveViews) {
            if (view instanceof Conflictable) {
                centerIndicatorManager.remove((Conflictable) view);
            }
            removeView(view);
        }
        addedViews.removeAll(toRemoveViews);
    }
}
