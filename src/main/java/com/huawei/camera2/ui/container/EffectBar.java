/*
 * A bottom-anchored container that shows the current mode's effect-bar UI elements and adjusts
 * their visibility and placement as modes and capture states change. On each mode change it
 * registers a capture callback on the mode's capture flow, rebuilds its children from the mode's
 * EFFECT_BAR elements, and positions itself above the pro menu in pro modes or at the parent's
 * bottom otherwise. The shared ConflictManager tracks the child views that implement Conflictable,
 * and its visibility reports are turned into user-action events. init should run before modes
 * change, since it installs the conflict manager and the full-screen, mode-switch and container
 * callbacks that later steps read.
 */
package com.huawei.camera2.ui.container;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.TotalCaptureResult;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.internal.CaptureFlowImpl;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.FullScreenPageService;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.modebase.Recorder;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.element.Conflictable;
import com.huawei.camera2.ui.menu.item.FoldingMenuBar;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CollectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Child lists, the visibility snapshot and the full-screen flag are shared by the callbacks below;
 * most of the work that touches views is posted to the UI thread.
 */
public class EffectBar extends RelativeLayout implements PluginManager.CurrentModeChangedListener, ContainerActionCallback {
    private static final int BAR_HEIGHT = AppUtil.getDimensionPixelSize(R.dimen.filter_bar_margin_top);
    private static final int MARGIN_BOTTOM = AppUtil.getDimensionPixelSize(R.dimen.bar_margin_bottom);
    /**
     * Every view added by the last addViews pass, without duplicates; removeViews uses it to
     * detach them and then clears it.
     */
    private List<View> addedViews = new ArrayList();
    private Comparator<UiElement> comparator = new SortComparator();
    /**
     * Replaced by the manager passed to init; this default instance only exists so that the code
     * has a non-null manager before init.
     */
    private ConflictManager effectBarManager = new ConflictManager();
    /**
     * Tracks whether a full-screen page is open, so a mode change does not reset alpha to 1 while
     * one is shown.
     */
    private FullScreenPageService.FullScreenPageCallBack fullScreenPageCallBack = new FullScreenPageService.FullScreenPageCallBack() {
        @Override
        public void onShow(FullScreenView view) {
            EffectBar.this.mFullScreenOn = true;
        }

        @Override
        public void onHide() {
            EffectBar.this.mFullScreenOn = false;
        }
    };
    /**
     * Count of elements ranked above 9 placed so far in the current addViews pass; it sets how
     * high each one is stacked.
     */
    private int hideNumber;
    private boolean mFullScreenOn = false;
    private String modeName;
    /**
     * Entering burst mode hides the whole bar (GONE); the end of any mode switch makes it VISIBLE
     * again, whichever mode was entered.
     */
    private ModeSwitchService.ModeSwitchCallback modeSwitchCallback = new ModeSwitchService.ModeSwitchCallback() {
        @Override
        public void onSwitchModeBegin(String lastState, String currentState) {
            if ("com.huawei.camera2.mode.burst.BurstMode".equalsIgnoreCase(currentState)) {
                EffectBar.this.updateVisibleUielements(false);
            }
        }

        @Override
        public void onSwitchModeEnd() {
            EffectBar.this.updateVisibleUielements(true);
        }
    };
    private ModeSwitchService modeSwitchService = null;
    /**
     * Reports a user action only when the bar's effective visibility flips: it counts as visible
     * when any currently visible conflictable is a rank-0 view.
     */
    private ConflictManager.ContentVisibilityChangeListener notifyEffectBarVisibilityChanged = new ConflictManager.ContentVisibilityChangeListener() {
        // Starts false, so no event is sent until a rank-0 view first becomes visible; it is not
        // updated while no callback is set.
        private boolean lastVisibility;

        @Override
        public void onContentVisibilityChanged(List<Conflictable> visibleContents) {
            boolean visibility = false;
            for (Conflictable conflictable : visibleContents) {
                if (EffectBar.this.rank0Views.contains(conflictable)) {
                    visibility = true;
                }
            }
            if (EffectBar.this.userActionCallback != null && visibility != this.lastVisibility) {
                this.lastVisibility = visibility;
                EffectBar.this.userActionCallback.onAction(UserActionService.UserAction.ACTION_EFFECT_BAR_VISIBILITY_CHANGED, visibility);
            }
        }
    };
    private final CameraCaptureProcessCallback recorderCaptureStateCallback;
    /**
     * Used for modes whose capture flow is a CaptureFlowImpl: at capture start every folding bar
     * is folded, including always-show ones, and nothing is restored afterwards.
     */
    private final CameraCaptureProcessCallback singleCaptureStateCallback = new CameraCaptureProcessCallback() {
        @Override
        public void onCaptureProcessStarted(Mode.UserEventType eventType) {
            EffectBar.this.hideFilterBar();
            super.onCaptureProcessStarted(eventType);
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult totalCaptureResult) {
            super.onCaptureProcessCompleted(captureParameter, totalCaptureResult);
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure captureFailure) {
            super.onCaptureProcessFailed(captureFailure);
        }

        @Override
        public void onCaptureProcessCanceled() {
            // A canceled capture is passed to the superclass as a failure with a null
            // CaptureFailure.
            super.onCaptureProcessFailed(null);
        }
    };
    /**
     * Views whose UiElement rank is 0; only these decide the visibility reported to the
     * user-action callback.
     */
    private List<View> rank0Views = new ArrayList();
    private UserActionService.Callback userActionCallback = null;
    /**
     * Snapshot of each added view's visibility taken when a recording starts, read back by
     * restoreFilterVisible when it ends or fails.
     */
    HashMap<View, Boolean> visibleViews = new HashMap<>();

    public EffectBar(Context context) {
        super(context);
        // The recorder callback is a final field, so each constructor builds the same instance: at
        // start it snapshots visibility before hiding the bars, and on completion or failure it
        // restores them from that snapshot.
        this.recorderCaptureStateCallback = new CameraCaptureProcessCallback() {
            @Override
            public void onCaptureProcessStarted(Mode.UserEventType eventType) {
                super.onCaptureProcessStarted(eventType);
                EffectBar.this.updateVisibleViews();
                EffectBar.this.hideFilter();
            }

            @Override
            public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult totalCaptureResult) {
                super.onCaptureProcessCompleted(captureParameter, totalCaptureResult);
                EffectBar.this.restoreFilterVisible();
            }

            @Override
            public void onCaptureProcessFailed(CaptureFailure captureFailure) {
                super.onCaptureProcessFailed(captureFailure);
                EffectBar.this.restoreFilterVisible();
            }
        };
    }

    public EffectBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same recorder callback as in the one-argument constructor.
        this.recorderCaptureStateCallback = new CameraCaptureProcessCallback() {
            @Override
            public void onCaptureProcessStarted(Mode.UserEventType eventType) {
                super.onCaptureProcessStarted(eventType);
                EffectBar.this.updateVisibleViews();
                EffectBar.this.hideFilter();
            }

            @Override
            public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult totalCaptureResult) {
                super.onCaptureProcessCompleted(captureParameter, totalCaptureResult);
                EffectBar.this.restoreFilterVisible();
            }

            @Override
            public void onCaptureProcessFailed(CaptureFailure captureFailure) {
                super.onCaptureProcessFailed(captureFailure);
                EffectBar.this.restoreFilterVisible();
            }
        };
    }

    public EffectBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Same recorder callback as in the one-argument constructor.
        this.recorderCaptureStateCallback = new CameraCaptureProcessCallback() {
            @Override
            public void onCaptureProcessStarted(Mode.UserEventType eventType) {
                super.onCaptureProcessStarted(eventType);
                EffectBar.this.updateVisibleViews();
                EffectBar.this.hideFilter();
            }

            @Override
            public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult totalCaptureResult) {
                super.onCaptureProcessCompleted(captureParameter, totalCaptureResult);
                EffectBar.this.restoreFilterVisible();
            }

            @Override
            public void onCaptureProcessFailed(CaptureFailure captureFailure) {
                super.onCaptureProcessFailed(captureFailure);
                EffectBar.this.restoreFilterVisible();
            }
        };
    }

    public EffectBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Same recorder callback as in the one-argument constructor.
        this.recorderCaptureStateCallback = new CameraCaptureProcessCallback() {
            @Override
            public void onCaptureProcessStarted(Mode.UserEventType eventType) {
                super.onCaptureProcessStarted(eventType);
                EffectBar.this.updateVisibleViews();
                EffectBar.this.hideFilter();
            }

            @Override
            public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult totalCaptureResult) {
                super.onCaptureProcessCompleted(captureParameter, totalCaptureResult);
                EffectBar.this.restoreFilterVisible();
            }

            @Override
            public void onCaptureProcessFailed(CaptureFailure captureFailure) {
                super.onCaptureProcessFailed(captureFailure);
                EffectBar.this.restoreFilterVisible();
            }
        };
    }

    /**
     * Elements are sorted by ascending rank before adding, so views ranked above 9 are processed
     * from lowest to highest and each one is stacked one bar higher than the previous.
     */
    private void addViews(List<UiElement> uiElements) {
        this.hideNumber = 0;
        // Sorts the caller's list in place.
        Collections.sort(uiElements, this.comparator);
        Iterator<UiElement> it = uiElements.iterator();
        while (it.hasNext()) {
            UiElement uiElement = it.next();
            View view = uiElement.getView();
            if (!this.addedViews.contains(view)) {
                this.addedViews.add(view);
            }
            int rank = uiElement.getRank();
            if (rank == 0) {
                this.rank0Views.add(view);
            }
            if (view instanceof Conflictable) {
                this.effectBarManager.addChildConflictable((Conflictable) view);
            }
            // MATCH_PARENT width, WRAP_CONTENT height; rule 12 is ALIGN_PARENT_BOTTOM, but these
            // params are only used for views ranked above 9.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
            params.addRule(12);
            if (rank <= 9) {
                // Views ranked 9 or lower keep whatever layout params they already have and are
                // appended on top.
                addView(view);
            } else {
                // Elements ranked above 9 are stacked upward from the bottom, one bar height each
                this.hideNumber++;
                // For example, the first such view gets bottomMargin MARGIN_BOTTOM with no
                // padding, and the second gets BAR_HEIGHT plus MARGIN_BOTTOM with a bottom padding
                // of twice the folding-bar spacing.
                params.bottomMargin = (this.hideNumber - 1) * BAR_HEIGHT;
                params.bottomMargin += MARGIN_BOTTOM;
                int paddingBottom = 0;
                if (this.hideNumber > 1) {
                    paddingBottom = AppUtil.getDimensionPixelSize(R.dimen.folding_bar_margin_spacing) * this.hideNumber;
                }
                view.setPaddingRelative(view.getPaddingStart(), getPaddingTop(), getPaddingEnd(), paddingBottom);
                view.setLayoutParams(params);
                // Inserted at child index 0, so these views are drawn beneath the views added
                // earlier.
                addView(view, 0, params);
            }
        }
    }

    /**
     * Hides each folding bar that is not marked always-show, on the UI thread.
     */
    private void hideFilter() {
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                for (View view : EffectBar.this.addedViews) {
                    if ((view instanceof FoldingMenuBar) && !((FoldingMenuBar) view).getIsAlwaysShow()) {
                        ((FoldingMenuBar) view).hide();
                    }
                }
            }
        });
    }

    /**
     * Folds every folding bar, always-show ones included, without hiding it.
     */
    private void hideFilterBar() {
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                for (View view : EffectBar.this.addedViews) {
                    if (view instanceof FoldingMenuBar) {
                        ((FoldingMenuBar) view).setFoldMenuBar(true, false);
                    }
                }
            }
        });
    }

    /**
     * True only for the photo, video and black-and-white pro modes named here, compared against
     * the last mode name stored by onCurrentModeChanged.
     */
    private boolean isProMode() {
        if ("com.huawei.camera2.mode.prophoto.ProPhotoMode".equals(this.modeName) || "com.huawei.camera2.mode.provideo.ProVideoMode".equals(this.modeName) || "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode".equals(this.modeName)) {
            return true;
        }
        return false;
    }

    /**
     * Detaches every previously added view, unregisters conflictables from the manager, and clears
     * both lists so that the next addViews starts empty.
     */
    private void removeViews() {
        List<View> list = this.addedViews;
        if (list != null) {
            for (View view : list) {
                if ((view instanceof Conflictable) && this.effectBarManager != null) {
                    this.effectBarManager.remove((Conflictable) view);
                }
                removeView(view);
            }
            this.addedViews.clear();
            this.rank0Views.clear();
        }
    }

    /**
     * Posted through the view's own queue; views with no snapshot entry and always-show bars are
     * left untouched, and bars that were visible are folded before being shown.
     */
    private void restoreFilterVisible() {
        post(new Runnable() {
            @Override
            public void run() {
                for (View childView : EffectBar.this.addedViews) {
                    if ((childView instanceof FoldingMenuBar) && EffectBar.this.visibleViews.get(childView) != null && !((FoldingMenuBar) childView).getIsAlwaysShow()) {
                        if (EffectBar.this.visibleViews.get(childView).booleanValue()) {
                            ((FoldingMenuBar) childView).setFoldMenuBar(true, false);
                            ((FoldingMenuBar) childView).show();
                        } else {
                            ((FoldingMenuBar) childView).hide();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs synchronously before hideFilter queues its work, so it records visibility as it was
     * before hiding (0 is View.VISIBLE, so INVISIBLE and GONE both count as hidden).
     */
    private void updateVisibleViews() {
        this.visibleViews.clear();
        for (View view : this.addedViews) {
            if (view.getVisibility() == 0) {
                this.visibleViews.put(view, true);
            } else {
                this.visibleViews.put(view, false);
            }
        }
    }

    /**
     * Registers this view for container actions, full-screen page changes and, when the service
     * exists, mode switches, then adopts the given conflict manager and listens to its visibility
     * changes.
     */
    public void init(ContainerManager containerManager, PlatformService platformService, ConflictManager effectBarManager) {
        containerManager.addActionCallback(this);
        platformService.getService(FullScreenPageService.class).addFullScreenPageCallBack(this.fullScreenPageCallBack);
        this.modeSwitchService = platformService.getService(ModeSwitchService.class);
        if (this.modeSwitchService != null) {
            this.modeSwitchService.addModeSwitchCallback(this.modeSwitchCallback);
        }
        this.effectBarManager = effectBarManager;
        this.effectBarManager.addContentVisibilityChangeListener(this.notifyEffectBarVisibilityChanged);
    }

    @Override
    public void onAction(ContainerActionCallback.Action action, Intent data) {
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) getLayoutParams();
        if (action == ContainerActionCallback.Action.ACTION_DRAG_PRO_BAR && data != null) {
            // Alpha is 1 minus the drag ratio, e.g. ratio 0.25 gives 0.75; a missing extra
            // defaults to 1, which makes the bar fully transparent.
            setAlpha(1.0f - data.getFloatExtra("ratio", 1.0f));
        } else if (action != ContainerActionCallback.Action.ACTION_DRAG_PRO_START) {
            if (action == ContainerActionCallback.Action.ACTION_DRAG_PRO_END && isProMode()) {
                // Rule 12 is ALIGN_PARENT_BOTTOM and rule 2 is ABOVE; the bar is moved to sit
                // above pro_menu_layout.
                rllp.removeRule(12);
                rllp.addRule(2, R.id.pro_menu_layout);
                rllp.bottomMargin = AppUtil.getDimensionPixelSize(R.dimen.effect_bar_margin_bottom);
                setLayoutParams(rllp);
            }
        } else if (isProMode()) {
            // At drag start in a pro mode the bar is detached from the pro menu and pinned to the
            // parent's bottom with the full-screen pro margin.
            rllp.removeRule(2);
            rllp.addRule(12);
            rllp.bottomMargin = AppUtil.getDimensionPixelSize(R.dimen.effect_bar_margin_bottom_base_fullscreen_in_pro_mode);
            setLayoutParams(rllp);
        }
    }

    @Override
    public void onCurrentModeChanged(ModePluginWrap wrap) {
        if (wrap != null) {
            Mode mode = wrap.plugin.getMode();
            if (mode != null) {
                Mode.CaptureFlow captureFlow = mode.getCaptureFlow();
                if (captureFlow != null) {
                    // Recorder is checked first, so a flow that is both a Recorder and a
                    // CaptureFlowImpl gets only the recorder callback; other flow types get no
                    // callback but still trigger the layout update.
                    if (captureFlow instanceof Recorder) {
                        captureFlow.addCaptureProcessCallback(this.recorderCaptureStateCallback);
                    } else if (captureFlow instanceof CaptureFlowImpl) {
                        captureFlow.addCaptureProcessCallback(this.singleCaptureStateCallback);
                    }
                    // Stored before the UI-thread task runs, because isProMode reads it there and
                    // in onAction.
                    this.modeName = wrap.getModeConfiguration().modeName;
                    ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) EffectBar.this.getLayoutParams();
                            if (EffectBar.this.isProMode()) {
                                rllp.removeRule(12);
                                rllp.addRule(2, R.id.pro_menu_layout);
                                rllp.bottomMargin = AppUtil.getDimensionPixelSize(R.dimen.effect_bar_margin_bottom);
                            } else {
                                rllp.removeRule(2);
                                rllp.addRule(12);
                                rllp.bottomMargin = AppUtil.getDimensionPixelSize(R.dimen.effect_bar_margin_bottom_base_fullscreen);
                            }
                            EffectBar.this.setLayoutParams(rllp);
                            // Alpha reset undoes any fade left by a pro-bar drag, unless a
                            // full-screen page is open.
                            if (!EffectBar.this.mFullScreenOn) {
                                EffectBar.this.setAlpha(1.0f);
                            }
                            List<UiElement> elements = wrap.getUiElements(Location.EFFECT_BAR);
                            // Children are rebuilt only when a conflict manager is set; an empty
                            // or missing element list leaves the bar with no children.
                            if (EffectBar.this.effectBarManager != null) {
                                EffectBar.this.removeViews();
                                if (!CollectionUtil.isEmptyCollection(elements)) {
                                    EffectBar.this.addViews(elements);
                                }
                            }
                            // Raised above its siblings so that the rebuilt bar is not covered.
                            EffectBar.this.bringToFront();
                            EffectBar.this.invalidate();
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives the visibility-change actions sent by the content-visibility listener; while it is
     * null no events are sent.
     */
    public void setUserActionService(UserActionService.Callback userActionServiceCallback) {
        this.userActionCallback = userActionServiceCallback;
    }

    private static class SortComparator implements Comparator<UiElement>, Serializable {
        private static final long serialVersionUID = 1;

        private SortComparator() {
        }

        @Override
        public int compare(UiElement e1, UiElement e2) {
            // Orders by ascending rank using the difference of the two ranks.
            return e1.getRank() - e2.getRank();
        }
    }

    /**
     * 0 is View.VISIBLE and 8 is View.GONE; the change is applied on the UI thread.
     */
    public void updateVisibleUielements(final boolean visible) {
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                EffectBar.this.setVisibility(visible ? 0 : 8);
            }
        });
    }
}
