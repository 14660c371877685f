/*
 * Lays out the bottom control bar for the current camera mode and supplies a button that switches
 * between photo and video modes. init must run first: it creates the switch button, looks up the
 * thumbnail views in the activity and registers for bus events. Each mode change is posted to the
 * UI thread, where assemble merges the mode's control-bar elements with the switch button, sets
 * thumbnail visibility and diffs the result against addedViews so only changed views are removed
 * or added. Preview size events separately pick the switch button background by aspect ratio.
 */
package com.huawei.camera2.ui.container;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiControllerUtil;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.CameraEvent.PreviewSizeChanged;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.element.DefaultThumbnail;
import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.AssertUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.UIUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Normal control Bar container.
 */
public class NormalControlBar extends RelativeLayout implements PluginManager.CurrentModeChangedListener {
    private static final String TAG = "osgi NCAM_" + NormalControlBar.class.getSimpleName();
    /**
     * Mode last assembled; onCurrentModeChanged reads it as the previous mode before overwriting
     * it, so it is null until the first mode change.
     */
    public ModePluginWrap currentMode;
    private DefaultThumbnail defaultThumbnail;
    private RotateImageView switchModeView;
    /**
     * Views this bar has added, in insertion order; used to skip re-adding a view and to find
     * which views to remove when the element list changes.
     */
    private List<View> addedViews = new ArrayList<>();

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    PluginManager pluginManager;
    private UserActionService.Callback userActionCallback;
    private Drawable mSwitchButtonBgfor16to9;
    private Drawable mSwitchButtonBg;
    private View thumbnialViewBolder;
    /**
     * Latest size from a preview size event, stored when the event arrives and read later by the
     * posted previewSizeChanged.
     */
    private Size previewSize;

    public NormalControlBar(Context context) {
        super(context);
    }

    public NormalControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NormalControlBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NormalControlBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Adds each element's view unless it is null or already present, so a view kept across a mode
     * change keeps its earlier layout params. Every new view is centered vertically, and its rank
     * decides the horizontal slot.
     */
    private void addNewViews(List<UiElement> uiElements) {
        for (UiElement uiElement : uiElements) {
            View view = uiElement.getView();
            if (view == null) {
                continue;
            }
            if (addedViews.contains(view)) {
                continue;
            }
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            final int rank = uiElement.getRank();
            switch (rank) {
                // Rank 0 sits at the start edge, rank 1 in the center, rank 2 (used by the switch
                // button) at the end edge; any other rank gets no horizontal rule.
                case 0:
                    layoutParams.addRule(ALIGN_PARENT_START);
                    layoutParams.setMarginStart(AppUtil.getDimensionPixelSize(R.dimen.thumbnail_padding));
                    break;
                case 1:
                    layoutParams.addRule(CENTER_HORIZONTAL);
                    break;
                case 2:
                    layoutParams.addRule(ALIGN_PARENT_END);
                    layoutParams.setMarginEnd(AppUtil.getDimensionPixelSize(R.dimen.controlbar_padding));
                    break;
                default:
                    break;
            }
            view.setLayoutParams(layoutParams);
            addView(view);
            addedViews.add(view);
        }
    }

    /**
     * Collects the new mode's control-bar elements plus the switch button, then shows or hides the
     * default thumbnail and its border and refreshes the child views. The switch list is appended
     * to the list returned by getUiElements, so that list must accept additions.
     */
    private void assemble(ModePluginWrap oldModePlugin, final ModePluginWrap newModePlugin) {
        List<UiElement> uiElementList = newModePlugin.getUiElements(Location.CONTROL_BAR);
        uiElementList.addAll(preAssembleSwitchMode(oldModePlugin, newModePlugin));
        if (!CollectionUtil.isEmptyCollection(uiElementList)) {
            // The entry type is tested against the mask 0x30; any of those bits set counts as
            // external entry here.
            boolean isFromExternalSource = (ActivityUtil.getCameraEntryType((Activity) getContext()) &
                    0x30) != 0;
            // The thumbnail shows only when it has not been replaced and the entry is external; an
            // entry type with neither mask bit set hides it.
            if (defaultThumbnail.isReplaced() || !isFromExternalSource) {
                defaultThumbnail.setVisibility(GONE);
                if (thumbnialViewBolder != null) {
                    thumbnialViewBolder.setVisibility(GONE);
                }
            } else {
                defaultThumbnail.setVisibility(View.VISIBLE);
                if (thumbnialViewBolder != null) {
                    thumbnialViewBolder.setVisibility(View.VISIBLE);
                }
            }
            refreshViews(uiElementList);
        } else {
            // Nothing to show: hide the thumbnail and its border and drop the earlier views,
            // passing null as the list of views to keep.
            defaultThumbnail.setVisibility(GONE);
            if (thumbnialViewBolder != null) {
                thumbnialViewBolder.setVisibility(GONE);
            }
            removeOldViews(null);
        }
    }

    /**
     * Maps a configured front-camera mode name through the plugin manager, then returns the first
     * available mode whose name contains that adjusted name, or null when the adjusted name is
     * null or nothing matches.
     */
    private String checkSwitcherModeName(String custModeName) {
        String adjustCustModeName = pluginManager.adjustFrontCameraCustMode(custModeName);
        if (adjustCustModeName == null) {
            return null;
        }
        for (ModePluginWrap availablePluginWrap : pluginManager.getAvailableModes()) {
            if (availablePluginWrap.getModeConfiguration() != null) {
                String availableModeName = availablePluginWrap.getModeConfiguration().modeName;
                if (availableModeName != null && availableModeName.contains(adjustCustModeName)) {
                    return availableModeName;
                }
            }
        }
        return null;
    }

    /**
     * The description names the target of the switch, so a video mode gets the switch-to-photo
     * text and any other mode gets the switch-to-video text.
     */
    private int getSwitcherDescriptionStr(boolean isVideoMode) {
        return isVideoMode ? R.string.accessibility_switch_to_photo : R.string.accessibility_switch_to_video;
    }

    /**
     * Chooses the mode the switch button leads to, always the opposite kind of the current one:
     * mode group 0 with photo and video modes for the back camera, group 1 with the beauty photo
     * and beauty video modes for the front camera.
     */
    private String getSwitcherModeName(boolean isBackCameraMode, boolean isVideoMode) {
        int entryType = ActivityUtil.getCameraEntryType((Activity) getContext());
        if (isBackCameraMode) {
            String defaultModeName = isVideoMode ? "com.huawei.camera2.mode.photo.PhotoMode"
                    : "com.huawei.camera2.mode.video.VideoMode";
            return getVideoOrPhotoName(defaultModeName, "0", entryType, isVideoMode);
        } else {
            String defaultModeName = isVideoMode ? "com.huawei.camera2.mode.beauty.BeautyMode"
                    : "com.huawei.camera2.mode.beautyvideo.BeautyVideoMode";
            return getVideoOrPhotoName(defaultModeName, "1", entryType, isVideoMode);
        }
    }

    /**
     * A persisted group state wins and is returned as is. Only for group 1 with nothing stored
     * does it try the configured front-camera default of the opposite kind, and it falls back to
     * defaultModeName when that yields no matching available mode.
     */
    private String getVideoOrPhotoName(String defaultModeName, String modeGroup, int entryType, boolean isVideoMode) {
        String switcherModeName = PreferencesUtil.getModeGroupState(defaultModeName, modeGroup, entryType);
        if (switcherModeName == null && "1".equals(modeGroup)) {
            String custModeName = isVideoMode ? CustomConfigurationUtil.getDefaultPhotoModeForFrontCamera(getContext()) : CustomConfigurationUtil.getDefaultVideoModeForFrontCamera(getContext());
            String modeName = checkSwitcherModeName(custModeName);
            if (modeName != null) {
                return modeName;
            }
        }
        return (switcherModeName != null) ? switcherModeName : defaultModeName;
    }

    /**
     * Builds the switch-mode button for the new mode and returns it as a one-element list at rank
     * 2, or an empty list when there is no plugin manager, or when no switch target exists and the
     * entry is not external. The singleton list returned cannot be modified.
     */
    private List<UiElement> preAssembleSwitchMode(ModePluginWrap oldModePlugin,
                                                  ModePluginWrap newModePlugin) {
        if (pluginManager == null) {
            final String errorMessage = "preAssembleSwitchMode pluginManager not set.";
            Log.e(TAG, errorMessage);
            AssertUtil.Assert(false, errorMessage);
            return new LinkedList<>();
        }
        int switcherDescriptionStr = getSwitcherDescriptionStr(newModePlugin.isVideo());
        Drawable arrowIconDrawable = getContext().getDrawable(newModePlugin.isVideo() ?
                R.drawable.ic_camera_switchphoto : R.drawable.ic_camera_switchvideo);
        Drawable normalIconDrawable = getContext().getDrawable(R.drawable.border_thumbnail_dr);
        final LayerDrawable switchModeDrawable;
        // With DM support the arrow icon is layered over a thumbnail border drawable; otherwise
        // the arrow alone is drawn.
        if (CustomConfigurationUtil.isDMSupported()) {
            switchModeDrawable = new LayerDrawable(new Drawable[]{normalIconDrawable, arrowIconDrawable});
        } else {
            switchModeDrawable = new LayerDrawable(new Drawable[]{arrowIconDrawable});
        }
        final String switcherModeName = getSwitcherModeName(pluginManager.isBackCamera(), newModePlugin.isVideo());
        final ModePluginWrap switchModePluginWrap = pluginManager.getModePlugin(switcherModeName);
        boolean isDisplayThumbnail = (ActivityUtil.getCameraEntryType((Activity) getContext()) &
                0x30) != 0;
        // With external entry the button is still shown even when no switch plugin was found; its
        // click then returns without doing anything.
        if (switchModePluginWrap == null && !isDisplayThumbnail) {
            return new LinkedList<>();
        } else {
            switchModeView.setContentDescription(getContext().getString(switcherDescriptionStr));
            // Cross-fades only when the old mode's video flag differs from the new one; on the
            // first mode or a change within the same kind the icon is replaced at full opacity.
            if (switchModeView.getDrawable() != null && oldModePlugin != null &&
                    oldModePlugin.isVideo() != newModePlugin.isVideo()) {
                UIUtil.animateDrawableWithFade(getContext(), switchModeView.getDrawable(),
                        255, 0, new Runnable() {
                            @Override
                            public void run() {
                                // Runs after the old icon has faded to 0: fades the new icon in
                                // from 0 to 255, restores the old drawable's alpha to 255 before
                                // it is replaced, then swaps in the new icon.
                                UIUtil.animateDrawableWithFade(getContext(), switchModeDrawable, 0,
                                        255, null);
                                switchModeView.getDrawable().setAlpha(255);
                                switchModeView.setImageDrawable(switchModeDrawable);
                            }
                        });
            } else {
                switchModeDrawable.setAlpha(255);
                switchModeView.setImageDrawable(switchModeDrawable);
            }
            // The listener captures this assembly's target and mode name; each mode change
            // installs a new listener.
            switchModeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (switchModePluginWrap == null) {
                        return;
                    }
                    ModeConfiguration modeConfig = switchModePluginWrap.getModeConfiguration();
                    if (modeConfig == null) {
                        return;
                    }
                    if (modeConfig.isModeGroup) {
                        // Group modes store the chosen name through the same preferences helper
                        // that getVideoOrPhotoName reads from.
                        PreferencesUtil.persistModeGroupState(switcherModeName, getContext());
                    }
                    pluginManager.setCurrentMode(switchModePluginWrap);
                    // Reports the switch as a photo or video user action according to the target's
                    // mode type; any other type reports nothing.
                    if (ModeType.SINGLE_CAPTURE.equals(modeConfig.modeType)) {
                        userActionCallback.onAction(UserActionService.UserAction.ACTION_SWITCH_TO_PHOTO, null);
                    } else if (ModeType.VIDEO_CAPTURE.equals(modeConfig.modeType)) {
                        userActionCallback.onAction(UserActionService.UserAction.ACTION_SWITCH_TO_VIDEO, null);
                    }
                }
            });
            // Rank 2 places the button at the end edge in addNewViews.
            return Collections.<UiElement>singletonList(new UiElementImpl(
                    2, Location.CONTROL_BAR, switchModeView, null, null));
        }
    }

    /**
     * Picks the switch button background from the preview aspect ratio, only when DM is not
     * supported, because with DM the icon already carries its border layer. For example 1920x1080
     * gives 1.78, above 1.6, so the 16:9 background is used; 1440x1080 gives 1.33 and gets the
     * normal one.
     */
    private void previewSizeChanged() {
        double ratio = (double) previewSize.getWidth() / previewSize.getHeight();
        boolean click16to9 = ratio > 1.6;
        if (!CustomConfigurationUtil.isDMSupported()) {
            if (click16to9) {
                switchModeView.setBackground(mSwitchButtonBgfor16to9);
            } else {
                switchModeView.setBackground(mSwitchButtonBg);
            }
        }
    }

    /**
     * Removes the views absent from the new list first, then adds the ones not yet present.
     */
    private void refreshViews(List<UiElement> newUiElementList) {
        List<View> newViewList = UiControllerUtil.getViewsFromUiElements(newUiElementList);
        removeOldViews(newViewList);
        addNewViews(newUiElementList);
    }

    private void removeOldViews(List<View> newViewList) {
        // Views added earlier but not among the views to keep are detached and dropped from
        // tracking.
        List<View> viewList = CollectionUtil.subtraction(addedViews, newViewList);
        for (View view : viewList) {
            removeView(view);
        }
        addedViews.removeAll(viewList);
    }

    /**
     * Initialize finished view.
     *
     * @param pluginMgr        Plugin's Manager.
     * @param platformService  Service list.
     * @param bus              Message bus.
     */
    public void init(PluginManager pluginMgr, PlatformService platformService, Bus bus) {
        // Must run before any mode change reaches this bar, since assemble uses the views and
        // drawables set here; the context must be an Activity.
        this.pluginManager = pluginMgr;
        switchModeView = new RotateImageView(getContext());
        switchModeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        defaultThumbnail = ((Activity) getContext()).findViewById(R.id.default_thumbnail);
        thumbnialViewBolder = ((Activity) getContext()).findViewById(R.id.default_thumbnail_border);
        userActionCallback = (UserActionService.Callback) platformService.getService(UserActionService.class);
        mSwitchButtonBgfor16to9 = getContext().getDrawable(R.drawable.bg_camera_switchbutton_bg_16to9_dr);
        mSwitchButtonBg = getContext().getDrawable(R.drawable.bg_camera_switchbutton_bg_dr);
        // Registering last means preview size events are only delivered once the switch button and
        // both backgrounds exist.
        bus.register(this);
    }

    @Override
    public void onCurrentModeChanged(final ModePluginWrap currentMode) {
        if (currentMode == null) {
            return;
        }
        // View work is run on the UI thread through the activity.
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                // The stored mode is passed as the old one before it is replaced, so assemble can
                // compare video flags for the fade; swapping these two lines would make old and
                // new the same mode and skip the fade.
                assemble(NormalControlBar.this.currentMode, currentMode);
                NormalControlBar.this.currentMode = currentMode;
            }
        });
    }

    /**
     *  On preview size changed subscriber.
     *
     * @param event   The event used to change preview size.
     */
    @Subscribe
    public void onPreviewSizeChanged(PreviewSizeChanged event) {
        if (event == null) {
            return;
        }
        previewSize = event.size;
        // The background change is posted to this view's queue so it runs on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                previewSizeChanged();
            }
        });
    }
}
