/*
 * Lays out the current mode's manual-button elements. On each non-null mode change it resets its
 * alpha, picks a bottom margin from the mode name, sorts the mode's elements by descending rank
 * and compares them with addedViews on the UI thread. Elements of rank 9999 go directly into this
 * layout, and all others are inserted into the inner bars layout. Conflictable views are
 * registered with the ConflictManager passed in through init. While the pro bar is dragged,
 * container actions fade the area out in proportion to the drag ratio.
 */
package com.huawei.camera2.ui.container;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiControllerUtil;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.element.Conflictable;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CollectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ManualButtonArea extends RelativeLayout implements PluginManager.CurrentModeChangedListener,
        ContainerActionCallback {
    private List<View> addedViews;
    private LinearLayout barsLayout;
    /**
     * Supplied by init. Until then, Conflictable views are added and removed without conflict
     * tracking.
     */
    private ConflictManager conflictManager = null;

    public ManualButtonArea(Context context) {
        super(context);
        addedViews = new ArrayList<>();
    }

    public ManualButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        addedViews = new ArrayList<>();
    }

    public ManualButtonArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addedViews = new ArrayList<>();
    }

    public ManualButtonArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        addedViews = new ArrayList<>();
    }

    public void init(ContainerManager containerService, ConflictManager conflictManager) {
        containerService.addActionCallback(this);
        this.conflictManager = conflictManager;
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
                // A new mode starts fully opaque, even if an earlier pro-bar drag left the area
                // faded.
                ManualButtonArea.this.setAlpha(1.0f);
                updateLocation(newPlugin.getModeConfiguration().modeName);
                List<UiElement> uiElements = newPlugin.getUiElements(Location.MANUAL_BUTTON_AREA);
                if (CollectionUtil.isEmptyCollection(uiElements)) {
                    removeOldViews(null);
                } else {
                    // Descending rank order matters for the bar insertion below, because each new
                    // bar is inserted at index 0.
                    Collections.sort(uiElements, new SortComparator());
                    refreshViews(uiElements);
                }

                bringToFront();
                invalidate();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        barsLayout = (LinearLayout) findViewById(R.id.manual_menu_bars);
    }

    @Override
    public void onAction(Action action, Intent intent) {
        if (action == Action.ACTION_DRAG_PRO_BAR && intent != null) {
            // Alpha is one minus the drag ratio: a ratio of 0.25 gives 0.75. A missing extra
            // counts as ratio 1.0, which gives alpha 0.
            ManualButtonArea.this.setAlpha(1.0f - intent.getFloatExtra("ratio", 1.0f));
        }
    }

    private void refreshViews(List<UiElement> uiElements) {
        removeOldViews(uiElements);
        addNewViews(uiElements);
    }

    private void addNewViews(List<UiElement> uiElements) {
        int barsCount = 0;
        for (UiElement uiElement : uiElements) {
            View view = uiElement.getView();
            final int rank = uiElement.getRank();
            // Views already attached are skipped and do not count toward barsCount, so bars kept
            // from an earlier mode keep the margins they were given then.
            if (addedViews.contains(view)) {
                continue;
            }
            if (view instanceof Conflictable && conflictManager != null) {
                this.conflictManager.addChildConflictable((Conflictable) view);
            }

            // Rank 9999 is placed directly in this layout at the end edge; other elements go into the bars layout
            if (rank == 9999) {
                RelativeLayout.LayoutParams zoomLp =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                zoomLp.addRule(RelativeLayout.ALIGN_PARENT_END);
                zoomLp.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.indicator_manual_button_marginstart));
                zoomLp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.manual_button_area_bottom_margin);
                this.addView(view, zoomLp);
            } else {
                LinearLayout.LayoutParams barLp =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only the first bar added in this pass gets the first-bar margin. Because each
                // insertion goes to index 0, that bar ends up last: sorted ranks 3, 2, 1 finish in
                // the order 1, 2, 3, with rank 3 carrying the first-bar margin.
                if (barsCount == 0) {
                    barLp.bottomMargin =
                            getResources().getDimensionPixelSize(R.dimen.manual_button_area_bars_bottom_margin_first);
                } else {
                    barLp.bottomMargin =
                            getResources().getDimensionPixelSize(R.dimen.manual_button_area_bars_bottom_margin_more);
                }
                if (barsLayout != null) {
                    barsLayout.addView(view, 0, barLp);
                }
                barsCount++;
            }
            addedViews.add(view);
        }
    }

    private void removeOldViews(List<UiElement> uiElements) {
        List<View> toRemoveViews;
        if (uiElements == null) {
            // With null, toRemoveViews is addedViews itself, so the final removeAll empties the
            // list.
            toRemoveViews = addedViews;
        } else {
            final List<View> views = UiControllerUtil.getViewsFromUiElements(uiElements);
            toRemoveViews = CollectionUtil.subtraction(addedViews, views);
        }

        for (View viewRemove : toRemoveViews) {
            if (viewRemove instanceof Conflictable && conflictManager != null) {
                conflictManager.remove((Conflictable) viewRemove);
            }
            // Each view is removed from both parents, because it may sit directly in this layout
            // or inside the bars layout.
            this.removeView(viewRemove);
            if (barsLayout != null) {
                barsLayout.removeView(viewRemove);
            }
        }
        addedViews.removeAll(toRemoveViews);
    }

    private void updateLocation(String modeName) {
        // The cast requires RelativeLayout params, so this view's parent must be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        // The aperture video mode, matched by its fully qualified class name, gets its own bottom
        // margin; every other mode uses the default manual-button margin.
        if ("com.huawei.camera2.mode.aperturevideo.ApertureVideoMode".equals(modeName)) {
            final int bottomMargin = AppUtil.getDimensionPixelSize(R.dimen.indicator_bar_margin_bottom_aperture_video);
            params.bottomMargin = bottomMargin;
        } else {
            params.bottomMargin = AppUtil.getDimensionPixelSize(R.dimen.manual_button_margin_bottom);
        }
        setLayoutParams(params);
    }

    private static class SortComparator implements Comparator, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(Object lhs, Object rhs) {
            final int rank1 = ((UiElement) lhs).getRank();
            final int rank2 = ((UiElement) rhs).getRank();
            // Returns rank2 minus rank1, so higher ranks sort first: comparing ranks 1 and 5 gives
            // 4, which places 5 before 1.
            return rank2 - rank1;
        }
    }
}
