/*
 * Hosts the tip area, the bottom tip text, the hint button and the current mode's tip-screen UI
 * elements. init must run before any mode change: it finds the tip area, binds the bottom tip view
 * to the tip service, creates the TipHintManager and places its buttons for orientation 0. On a
 * mode change, the hint manager is updated and the mode's TIPSSCREEN views are compared with those
 * already added, on the UI thread. Conflictable views are registered with a ConflictManager that
 * is shared with the tip area.
 */
package com.huawei.camera2.ui.container;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.core.TipService;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiControllerUtil;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.platform.DefaultTipsPlatformService;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.element.Conflictable;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for the tip views and the hint button of the current mode.
 */
public class TipScreenArea extends RelativeLayout implements PluginManager.CurrentModeChangedListener {
    private TipArea tipArea;
    // to manage the conflict among elements in the tip area
    private ConflictManager tipScreenConflictableManager = new ConflictManager();
    /**
     * Tracks only the views this class adds for mode elements, so the diff never removes the
     * layout's own children, such as the tip area.
     */
    private List<View> addedViews = new ArrayList<>();
    private TipHintManager tipHintManager;

    public TipScreenArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only views not yet tracked are added; with tracked [A, B] and new [B, C], C is added here
     * after removeOldViews has dropped A.
     */
    private void addNewViews(List<View> newViews) {
        List<View> tobeAddedViews = CollectionUtil.subtraction(newViews, addedViews);
        for (final View view : tobeAddedViews) {
            if (view instanceof Conflictable) {
                tipScreenConflictableManager.addChildConflictable((Conflictable) view);
            }

            this.addView(view);
        }
        addedViews.addAll(tobeAddedViews);
    }

    private void refreshViews(List<UiElement> uiElements) {
        // Removal runs before addition, so a view is never tracked twice while the list is being
        // changed.
        List<View> newViews = UiControllerUtil.getViewsFromUiElements(uiElements);
        removeOldViews(newViews);
        addNewViews(newViews);
    }

    private void removeOldViews(List<View> newViews) {
        // Conflictable views leave the conflict manager as well as the layout, so they no longer
        // take part in conflict handling.
        List<View> tobeRemovedViews = CollectionUtil.subtraction(addedViews, newViews);
        for (View view : tobeRemovedViews) {
            if (view instanceof Conflictable) {
                tipScreenConflictableManager.remove((Conflictable) view);
            }

            this.removeView(view);
        }
        addedViews.removeAll(tobeRemovedViews);
    }

    public void init(PlatformService platformService, UIController uiController) {
        tipArea = (TipArea) this.findViewById(R.id.camera_tips);
        tipArea.init(tipScreenConflictableManager, platformService);
        // The tips platform service must be a DefaultTipsPlatformService, because the cast is
        // unchecked.
        TipService tipService = ((DefaultTipsPlatformService) platformService.getService(TipsPlatformService.class)).getTipService();
        tipService.bindBottomTipView((TextView) findViewById(R.id.tips_bottom_view));
        // Init the Tip hint manager
        tipHintManager = new TipHintManager(findViewById(R.id.btn_show_hint), tipService, uiController, platformService.getService(MenuConfigurationService.class));
        // Sets the first button placement through the angle-0 branch, at the top end.
        tipHintManager.onOrientationChanged(new GlobalChangeEvent.OrientationChanged(0));
    }

    @Override
    public void onCurrentModeChanged(final ModePluginWrap currentMode) {
        // A null mode changes nothing, not even the tip area.
        if (currentMode == null) {
            return;
        }

        // View changes are posted to the UI thread, while tipArea.onCurrentModeChanged below runs
        // on the calling thread and can finish before this runnable.
        ActivityUtil.runOnUiThread((Activity)getContext(), new Runnable() {
            @Override
            public void run() {
                tipHintManager.onCurrentModeChanged(currentMode);

                List<UiElement> uiElements = currentMode.getUiElements(Location.TIPSSCREEN);
                if (tipScreenConflictableManager != null) {
                    if (!CollectionUtil.isEmptyCollection(uiElements)) {
                        refreshViews(uiElements);
                    } else {
                        // An empty or null element list takes this path instead of refreshViews.
                        removeOldViews(null);
                    }

                    // Forces a redraw after children were added or removed.
                    TipScreenArea.this.invalidate();
                }
            }
        });

        tipArea.onCurrentModeChanged(currentMode);
    }

    public void onPause() {
        // tipHintManager exists only after init has run.
        if (tipHintManager != null) {
            tipHintManager.onPause();
        }
    }
}
