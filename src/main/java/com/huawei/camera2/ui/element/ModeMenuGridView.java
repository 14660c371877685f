/*
 * Shows the camera modes as a scrolling grid, switches the active mode when an item is tapped, and
 * lets items be dragged into a new order while in editing state. init must run first, because it
 * creates the adapter, the grid layout manager, the spacing decoration, the drag helper and the
 * tap handling that every other method relies on. initForLand and initForPortait later change the
 * column count and the isLandspace flag that the spacing decoration reads. Callers push state in
 * through updateCurrentMode, updateShownModes and updateCameraId. A tap looks up the item in
 * shownModes by position, resolves a mode group to one of its members through getSwitchMode, hands
 * that mode to the plugin manager and hides the mode menu page.
 */
package com.huawei.camera2.ui.element;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.function.bdreporter.ReporterWrap;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.page.ModeMenuPage;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A GirdView for mode menu list.
 */
public class ModeMenuGridView extends RecyclerView {

    private static final String TAG = ModeMenuGridView.class.getSimpleName();
    /**
     * List the adapter displays; tap positions index straight into it, so it must stay in step
     * with the adapter's contents.
     */
    private List<ModePluginWrap> shownModes;
    private PluginManager pluginManager;
    private UserActionService userActionService;
    /**
     * Taps are ignored while this is null; setEditable(false) restores it as the adapter's
     * highlighted item.
     */
    private ModePluginWrap currentMode;
    /**
     * Last tapped item view, kept in the activated state and used as the target for accessibility
     * focus.
     */
    private View selectedItemView;
    private ModeMenuAdapter modeMenuAdapter;
    private OnListOperationListener onListOperationListener;
    private ItemTouchHelper itemTouchHelper;
    /**
     * While true, taps are ignored and long presses start a drag instead.
     */
    private boolean isInEditing;
    private GridLayoutManager mLayoutManager;
    /**
     * Chooses whether item spacing is derived from the longer or the shorter side of the view.
     */
    private boolean isLandspace = false;
    /**
     * Used as a key when reading a group's last mode, and compared with "1" to choose the group
     * default.
     */
    private String cameraId;

    public ModeMenuGridView(Context context) {
        super(context);
    }

    public ModeMenuGridView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ModeMenuGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns the group name unchanged unless isAux is set and entryMode is 16 or 32; in that case
     * the photo group maps to the beauty mode and the video group to the beauty video mode. For
     * example, the photo group with (true, 16) gives the beauty mode, but with entryMode 0 it
     * gives the photo group name itself.
     */
    private String getGroupDefaultMode(String modeGroup, boolean isAux, int entryMode) {
        String currentMode = modeGroup;
        if(isAux && (entryMode == 16 || entryMode == 32)) {
            if("com.huawei.camera2.mode.photo.PhotoMode".equals(modeGroup)) {
                currentMode = "com.huawei.camera2.mode.beauty.BeautyMode";
            }else if("com.huawei.camera2.mode.video.VideoMode".equals(modeGroup)) {
                currentMode = "com.huawei.camera2.mode.beautyvideo.BeautyVideoMode";
            }
        }
        return currentMode;
    }

    /**
     * For a mode group, returns the member that was last stored for this group, camera id and
     * entry type, and falls back to the group default when nothing is stored. For a plain mode,
     * returns the tapped plugin itself. The lookup can yield null, and the caller stops in that
     * case.
     */
    private ModePluginWrap getSwitchMode(ModeConfiguration configuration, PluginManager pluginManager, ModePluginWrap modePlugin) {
        String switchModeName;
        ModePluginWrap switchModePlugin;
        if (configuration.isModeGroup) {
            int entryMode = ActivityUtil.getCameraEntryType((Activity) getContext());
            String lastPhotoMode = PreferencesUtil.getModeGroupState(configuration.modeName,cameraId, entryMode);
            if (lastPhotoMode == null) {
                // isAux is true only when the current camera id is exactly "1".
                lastPhotoMode = getGroupDefaultMode(configuration.modeName,"1".equals(cameraId),entryMode);
            }
            switchModeName = lastPhotoMode;
            switchModePlugin = pluginManager.getModePlugin(switchModeName);
        } else {
            switchModePlugin = modePlugin;
        }
        return switchModePlugin;
    }

    /**
     * Moves accessibility focus to the last tapped item; it does nothing before the first tap.
     */
    public void doAccessibilityAction() {
        if (selectedItemView != null) {
            selectedItemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        }
    }

    /**
     * Initialize ModeMenuGridView
     * @param pluginManager modePluginManager
     * @param userActionService UserActionService
     */
    public void init(PluginManager pluginManager, UserActionService userActionService) {
        this.pluginManager = pluginManager;
        this.userActionService = userActionService;
        // setEditable, setOnModifiedListener and updateShownModes(List) use this adapter and the
        // drag helper, so they must be called after init.
        modeMenuAdapter = new ModeMenuAdapter(getContext());
        setVerticalScrollBarEnabled(true);
        // Keeps a multi-touch gesture from being split across several items.
        setMotionEventSplittingEnabled(false);
        // Improve performance.
        setHasFixedSize(true);
        setAdapter(modeMenuAdapter);
        // Three columns with vertical orientation (1) and no reversed layout; initForLand and
        // initForPortait replace the span count later.
        mLayoutManager = new GridLayoutManager(getContext(), 3, 1, false);
        setLayoutManager(mLayoutManager);


        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // pos can be NO_POSITION (-1) for a view that is being removed, which is why the
                // first-row tests also check pos >= 0.
                int pos = parent.getChildAdapterPosition(view);
                int spaceOffset;
                // spaceOffset is one column's share of the long side (landscape) or the short side
                // (portrait), minus 48dp. For example, a 1080x1920 portrait view with 3 columns at
                // density 3 gives 1080/3 - 144 = 216 px.
                if (isLandspace) {
                    spaceOffset = Math.max(ModeMenuGridView.this.getWidth(), ModeMenuGridView.this.getHeight()) / ModeMenuGridView.this.mLayoutManager.getSpanCount() - AppUtil.dpToPixel(48);
                } else {
                    spaceOffset = Math.min(ModeMenuGridView.this.getWidth(), ModeMenuGridView.this.getHeight()) /ModeMenuGridView.this.mLayoutManager.getSpanCount() - AppUtil.dpToPixel(48);
                }
                // Portrait layout: the first column gets 4/9 of spaceOffset on one side and the
                // last column gets it on the other side, using integer division; 216 gives 96 px.
                // In a left-to-right layout the first column is padded on the left; otherwise it
                // is padded on the right.
                if(mLayoutManager.getSpanCount() == AppUtil.getInteger(R.integer.mode_menu_grid_portrait_display_column)) {
                    boolean isLayoutRTL = getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
                    if (pos % AppUtil.getInteger(R.integer.mode_menu_grid_portrait_display_column) == 0) {
                        if (isLayoutRTL) {
                            outRect.left = spaceOffset * 4 / 9;
                        } else {
                            outRect.right = spaceOffset * 4 / 9;
                        }
                    }
                    if (pos % AppUtil.getInteger(R.integer.mode_menu_grid_portrait_display_column) == AppUtil.getInteger(R.integer.mode_menu_grid_portrait_display_column) - 1) {
                        if (isLayoutRTL) {
                            outRect.right = spaceOffset * 4 / 9;
                        } else {
                            outRect.left = spaceOffset * 4 / 9;
                        }
                    }
                    // The first row gets a fixed 37dp above it. Later rows get spaceOffset*5/6
                    // minus 60dp; 216 at density 3 gives 180 - 180 = 0.
                    if(pos >= 0 && pos < AppUtil.getInteger(R.integer.mode_menu_grid_portrait_display_column)){
                        outRect.top = AppUtil.dpToPixel(37);
                    }else {
                        outRect.top = spaceOffset * 5 / 6 - AppUtil.dpToPixel(60);
                    }
                } else if (mLayoutManager.getSpanCount() == AppUtil.getInteger(R.integer.mode_menu_grid_landspace_display_column)) {
                    switch (pos % AppUtil.getInteger(R.integer.mode_menu_grid_landspace_display_column)) {
                        case 0:
                            outRect.left = Math.round(spaceOffset * AppUtil.getInteger(R.integer.landspace_mode_horizontalSpace_first_left_divisored) / (AppUtil.getInteger(R.integer.landspace_mode_horizontalSpace_divisor)* 1f));
                            break;
                        case 1:
                            outRect.left = Math.round(spaceOffset * AppUtil.getInteger(R.integer.landspace_mode_horizontalSpace_second_left_divisored) / (AppUtil.getInteger(R.integer.landspace_mode_horizontalSpace_divisor) * 1f));
                            break;
                        case 2:
                            outRect.right = Math.round(spaceOffset * AppUtil.getInteger(R.integer.landspace_mode_horizontalSpace_third_right_divisored) / (AppUtil.getInteger(R.integer.landspace_mode_horizontalSpace_divisor) * 1f));
                            break;
                        case 3:
                            outRect.right = Math.round(spaceOffset * AppUtil.getInteger(R.integer.landspace_mode_horizontalSpace_four_right_divisored) / (AppUtil.getInteger(R.integer.landspace_mode_horizontalSpace_divisor) * 1f));
                            break;
                        default:
                            Log.w(TAG, "pos % column:" + pos % AppUtil.getInteger(R.integer.mode_menu_grid_landspace_display_column));
                            break;
                    }
                    // The landscape first row uses a dimension resource minus 9dp; later rows use
                    // the resource ratio minus 60dp.
                    if(pos >= 0 && pos < AppUtil.getInteger(R.integer.mode_menu_grid_landspace_display_column)) {
                        outRect.top = AppUtil.getDimensionPixelSize(R.dimen.mode_item_top_marginTop) - AppUtil.dpToPixel(9);
                    } else {
                        outRect.top = Math.round(spaceOffset * AppUtil.getInteger(R.integer.landspace_mode_horizontalSpace_top_divisored) / (AppUtil.getInteger(R.integer.landspace_mode_horizontalSpace_divisor)*1f)) - AppUtil.dpToPixel(60);
                    }
                }

            }
        });

        // Created here but attached only by setEditable(true), so dragging is inactive outside
        // editing.
        itemTouchHelper = new ItemTouchHelper(new ModeItemTouchHelperCallback(modeMenuAdapter));

        // close gridview accessibility
        setAccessibilityDelegate(new AccessibilityDelegate(){
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            }
        });
        // Fills the parent; the params are RelativeLayout params.
        ViewGroup.LayoutParams modeGridLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(modeGridLayoutParams);
        modeMenuAdapter.setOnItemClickListener(new ModeMenuAdapter.OnItemGestureListener() {
            @Override
            public void onItemClicked(final View view, int position) {
                if (isInEditing) {
                    return;
                }
                // The context must be an Activity for this cast; the page found here is hidden
                // once a switch is handled.
                final ModeMenuPage modeMenuPage = (ModeMenuPage) ((Activity) getContext()).findViewById(R.id.mode_menu_page);
                final ModePluginWrap modePluginWrap = shownModes.get(position);
                if (modePluginWrap == null) {
                    return;
                }
                final ModeConfiguration modeConfig = modePluginWrap.getModeConfiguration();
                if (currentMode == null) {
                    return;
                }
                final ModeConfiguration currentModeConfig = currentMode.getModeConfiguration();

                // The "more" entry launches a plugin list activity with a region flag and reports
                // the action. It then returns without switching mode or hiding the page. If the
                // activity cannot be found, it only logs.
                if (modeConfig.modeName.equals("com.huawei.camera2.mode.more.MoreMode")) {
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.huawei.camera","com.huawei.pluginmarket.ui.activity.PluginListActivity"));
                        intent.setAction("com.huawei.android.intent.action.LAUNCH_PLUGIN_MARKET");
                        Bundle bundle = new Bundle();
                        // 是否是中国区
                        bundle.putBoolean("isChinaZone", CustomConfigurationUtil.isChineseZone());
                        intent.putExtras(bundle);
                        getContext().startActivity(intent);
                        ReporterWrap.atModeAction(2);
                        return;
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "PluginListActivity is not exist");
                        return;
                    }
                } else {
                    // Tapping the active mode, or the group that contains the active mode, only
                    // closes the menu.
                    if (modePluginWrap.equals(currentMode)
                            || (currentModeConfig.isModeGroup && modeConfig.modeName.equals(currentModeConfig.modeGroupName))) {
                        modeMenuPage.hide();
                        return;
                    }
                }

                // The switch runs later on the UI thread's message queue rather than inside the
                // click callback.
                view.post(new Runnable() {
                    @Override
                    public void run() {

                        // Moves the activated highlight from the old item to the tapped one.
                        if (selectedItemView != null) {
                            selectedItemView.setActivated(false);
                        }
                        selectedItemView = view;
                        selectedItemView.setActivated(true);

                        ModePluginWrap switchMode = getSwitchMode(modeConfig, ModeMenuGridView.this.pluginManager, modePluginWrap);
                        // On null the highlight has already moved, but no switch happens and the
                        // page stays open.
                        if (switchMode == null) {
                            return;
                        }
                        //记录当前切换模式的CameraId
                        int cameraEntryType = ActivityUtil.getCameraEntryType((Activity) getContext());
                        // Copies the persisted camera id for this entry type (defaulting to "0")
                        // into the last-camera-id slot before the mode changes.
                        String lastCameraId = PreferencesUtil.readPersistCameraId(cameraEntryType, "0");
                        PreferencesUtil.writeLastCameraId(cameraEntryType, lastCameraId);

                        // The 3D panorama mode bypasses the plugin manager: it starts an external
                        // camera activity for result with request code 1002 and passes the
                        // detailed camera id as an extra.
                        if ("com.huawei.camera2.mode.panorama3d.Panorama3DMode".equals(modePluginWrap.getModeConfiguration().modeName)) {
                            // Pass the camera id to Fyusion's activity.
                            Map<String, String> extra = new ArrayMap<String, String>();
                            String activeCameraId = Util.convertCamerIdToDetail(PreferencesUtil.readPersistCameraId(ActivityUtil.getCameraEntryType
                                    ((Activity) getContext()), "0"));
                            extra.put("cameraId", activeCameraId);
                            // send to fyusion module
                            Intent cameraIntent = Util.makeActivityIntent("com.fyusion.sdk", "com.fyusion.fyuse.Camera.CameraActivity",
                                    "android.intent.action.fyusecamera", extra);
                            Log.d(TAG, "start Fyuse activity");
                            // start for result
                            Util.startActivityForResultSafe((Activity) getContext(), cameraIntent,
                                    1002, false);
                        } else {
                            ModeMenuGridView.this.pluginManager.setCurrentMode(switchMode);
                        }
                        // The page is hidden in both branches.
                        modeMenuPage.hide();
                    }
                });
            }

            @Override
            public void onItemLongPressed(ViewHolder viewholder) {
                if (isInEditing) {
                    itemTouchHelper.startDrag(viewholder);
                    if (onListOperationListener != null) {
                        onListOperationListener.onStartDrag();
                    }
                }
            }
        });

    }

    /**
     * Does nothing before init, because the layout manager is still null then. It sets the flag
     * together with the span count so the decoration sees a consistent pair.
     */
    public void initForLand() {
        if (null != mLayoutManager) {
            isLandspace = true;
            mLayoutManager.setSpanCount(AppUtil.getInteger(R.integer.mode_menu_grid_landspace_display_column));
        }
    }

    public void initForPortait() {
        if (null != mLayoutManager) {
            isLandspace = false;
            mLayoutManager.setSpanCount(AppUtil.getInteger(R.integer.mode_menu_grid_portrait_display_column));
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Only the start of a finger drag is reported. userActionService must implement
        // UserActionService.Callback, otherwise the cast throws ClassCastException.
        if (RecyclerView.SCROLL_STATE_DRAGGING == state) {
            //noinspection CheckResult
            ((UserActionService.Callback) userActionService).onAction(UserActionService.UserAction.ACTION_SCROLL_MODE_MENU, null);
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        // Any vertical movement notifies the listener; purely horizontal movement is ignored.
        if (Math.abs(dy) > 0 && onListOperationListener != null) {
            onListOperationListener.onScroll();
        }
    }

    /**
     * Change to editing state.
     * @param editable editing state or not.
     */
    public void setEditable(boolean editable) {
        // Cancel the scrolling.
        MotionEvent cancel = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL, 0, 0, 0);
        // Sending ACTION_CANCEL through the view stops any touch or scroll in progress before the
        // state changes; the event is recycled once it has been dispatched.
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        // Entering editing attaches the drag helper, shows delete buttons, makes the first item
        // unclickable and clears the highlight by passing null. Leaving editing reverses each step
        // and restores currentMode as the highlight.
        if (editable) {
            isInEditing = true;
            itemTouchHelper.attachToRecyclerView(this);
            modeMenuAdapter.setDeleteButtonVisibility(true);
            modeMenuAdapter.setFirstItemClickable(false);
            modeMenuAdapter.updateCurrentMode(null);
        } else {
            isInEditing = false;
            itemTouchHelper.attachToRecyclerView(null);
            modeMenuAdapter.setDeleteButtonVisibility(false);
            modeMenuAdapter.setFirstItemClickable(true);
            modeMenuAdapter.updateCurrentMode(currentMode);
        }
    }

    public void setOnListOperationListener(OnListOperationListener listener) {
        onListOperationListener = listener;
    }

    public void setOnModifiedListener(ModeMenuAdapter.OnItemModifiedListener listener) {
        modeMenuAdapter.setOnItemModifiedListener(listener);
    }

    public void updateCameraId(String cameraId) {
        // Read by getSwitchMode when it resolves a tapped mode group.
        this.cameraId =cameraId;
    }

    /**
     * update current mode
     *
     * @param mode current mode
     */
    public void updateCurrentMode(ModePluginWrap mode) {
        // Stored for tap handling and for restoring the highlight when editing ends.
        this.currentMode = mode;
        modeMenuAdapter.updateCurrentMode(mode);
    }

    public void updateShownModes() {
        if (modeMenuAdapter != null) {
            // Pushes the already stored list again, with the adapter flag set; it does nothing
            // before init.
            modeMenuAdapter.updateShownModes(shownModes, true);
        }
    }

    /**
     * update shown modes for mode list
     *
     * @param modes shown modes for optimize mode
     */
    public void updateShownModes(List<ModePluginWrap> modes) {
        // Keeps the reference itself. In editing, the first "more" entry is removed from this same
        // list object, so the caller's list changes as well.
        shownModes = modes;
        if(isInEditing) {
            ModePluginWrap moreMode = null;
            for (ModePluginWrap mode : shownModes) {
                if ("com.huawei.camera2.mode.more.MoreMode".equals(mode.getModeConfiguration().modeName)) {
                    moreMode = mode;
                    break;
                }
            }
            if (moreMode != null) {
                shownModes.remove(moreMode);
            }
        }
        modeMenuAdapter.updateShownModes(shownModes);
    }

    /**
     * onScroll fires on any vertical scroll, and onStartDrag fires when a long press starts a drag
     * in editing.
     */
    public interface OnListOperationListener {
        void onScroll();

        void onStartDrag();
    }
}
