/*
 * Builds the camera settings list and shows it as a full-screen page that slides in from the
 * right, rebuilding it when the current mode changes. onCurrentModeChanged posts to the UI thread,
 * where assemble clears the list and inserts each visible settings element in ascending rank
 * order. It then adds group titles and the restore-default footer, and registers a listener that
 * keeps items in step with later configuration changes. Tapping an enabled item slides its child
 * view in over the list, and back, hideImmediately or hiding the page slides it out.
 * isInTranslateAnimation is shared by both slides and blocks new slides, orientation changes and
 * touches while one runs.
 */
package com.huawei.camera2.ui.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.SimpleFullScreenView;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.element.OrientationRelativeLayout;
import com.huawei.camera2.ui.menu.item.GroupTitleItem;
import com.huawei.camera2.ui.menu.item.MenuItem;
import com.huawei.camera2.ui.menu.item.RestoreDefaultItem;
import com.huawei.camera2.ui.menu.item.SingleLineMenuItem;
import com.huawei.camera2.ui.menu.item.ToggleButtonMenuItem;
import com.huawei.camera2.ui.menu.list.CommonListMenu;
import com.huawei.camera2.ui.menu.list.RadioListMenu;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.constant.UiRankConstant;
import com.squareup.otto.Subscribe;

import java.util.Collections;

/**
 * The page is bound to the right side of the swipe container and takes mode-change callbacks so
 * the list can be rebuilt for each mode.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
public class SettingMenuPage extends SwipeFullScreenPage implements Page, PluginManager.CurrentModeChangedListener {
    private static final String TAG = "osgi NCAM_" + SettingMenuPage.class.getSimpleName();
    /**
     * Created once in the constructor and reused. assemble clears and refills this same object, so
     * every MenuItemChangeListener holds the list that is on screen.
     */
    private CommonListMenu settingsMenu;
    /**
     * The child view currently shown over the list, or null when the list itself is showing. When
     * it is non-null, swiping is disabled and back closes the child instead of the page.
     */
    protected View childMenu;
    /**
     * Set through setOnRestoreDefaultListener. The restore item's callbacks call it without a null
     * check, so it must be set before the restore button can be pressed.
     */
    private RestoreDefaultItem.OnRestoreDefaultListener onRestoreDefaultListener;
    private RestoreDefaultItem restoreDefaultItem;
    /**
     * Set when a slide animation starts and cleared when it ends. enterChildMenu, exitChildMenu,
     * setOrientation and onInterceptTouchEvent all read it.
     */
    private boolean isInTranslateAnimation = false;

    /**
     * Handed to each RadioListMenu child in assemble so the child can close itself. Nothing
     * happens unless a child is currently open.
     */
    private RadioListMenu.OnExitSelfCallback onExitSelfCallback = new RadioListMenu.OnExitSelfCallback() {
        public void onExitSelf() {
            if (childMenu != null) {
                exitChildMenu();
            }
        }
    };

    public SettingMenuPage(Context context) {
        this(context, null);
    }

    /**
     * The side is set before the list and restore item are built. When a restore finishes,
     * onBackPressed runs first, closing an open child or deferring to the superclass, and only
     * then is the outside listener told.
     */
    public SettingMenuPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSide(SwipeFullScreenPage.Side.RIGHT);
        this.settingsMenu = new CommonListMenu(context);
        this.restoreDefaultItem = new RestoreDefaultItem(context);
        this.restoreDefaultItem.setOnRestoreDefaultListener(new RestoreDefaultItem.OnRestoreDefaultListener() {
            @Override
            public void onPreRestoreDefault() {
                SettingMenuPage.this.onRestoreDefaultListener.onPreRestoreDefault();
            }

            @Override
            public void onRestoreDefault() {
                onBackPressed();
                SettingMenuPage.this.onRestoreDefaultListener.onRestoreDefault();
            }
        });
    }

    /**
     * Applies one changed menu configuration to the live list. A toggle item gets its enabled,
     * gray and checked state; then the item is inserted at its rank position or removed by rank,
     * depending on the computed visibility.
     */
    private static class MenuItemChangeListener implements MenuConfiguration.MenuConfigurationChangeListener {
        private CommonListMenu settingsMenu = null;

        public MenuItemChangeListener(CommonListMenu settingsMenu) {
            this.settingsMenu = settingsMenu;
        }

        @Override
        public void changed(MenuConfiguration menuConfiguration) {
            // A null configuration or a configuration without a view is ignored.
            if (menuConfiguration == null) {
                return;
            }
            View view = menuConfiguration.getView();
            if (view == null) {
                return;
            }
            if (view instanceof ToggleButtonMenuItem) {
                ((ToggleButtonMenuItem) view).setEnable(menuConfiguration.isEnabled(), menuConfiguration.isGray());
                // the item is checked when its value is "on"
                boolean checked = menuConfiguration.getValue().equals("on");
                ((ToggleButtonMenuItem) view).setChecked(checked);
            }
            // A SingleLineMenuItem needs both a visible configuration and a view that is already
            // VISIBLE; other views follow the configuration alone.
            boolean visible = menuConfiguration.isVisible() && (!(view instanceof SingleLineMenuItem) || view
                    .getVisibility() == View.VISIBLE);
            if (visible) {
                int count = this.settingsMenu.getCount();
                int rank = menuConfiguration.getRank();
                int pos = 0;
                // Inserts before the first entry with a higher rank, and only while getIndex
                // reports -1 for this rank, so repeated changes add no duplicate. Example: with
                // ranks 1, 4, 9 and an incoming rank 5, the item goes in at position 2.
                for (pos = 0; pos < count; pos++) {
                    if (rank < this.settingsMenu.get(pos).rank && this.settingsMenu.getIndex(rank) == -1) {
                        this.settingsMenu.addItem(pos, view, rank);
                        break;
                    }
                }
                // Appends at the tail when the loop inserted nothing. pos is compared with a fresh
                // getCount, so after a mid-list insert the count has grown past pos and this does
                // not fire. With an empty list, pos is 0 and the item is appended.
                if (pos == this.settingsMenu.getCount() && this.settingsMenu.getIndex(rank) == -1) {
                    this.settingsMenu.addItem(view, rank);
                }
            } else {
                // Removal is by rank, so any entry sharing this rank is what leaves the list.
                this.settingsMenu.removeItem(menuConfiguration.getRank());
            }
            // The view's own visibility is made to match the decision, which the
            // SingleLineMenuItem check above reads the next time.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Add a setting menu item into settings menu list according to the item rank.
     */
    private int addItemByRank(View item, int rank, int count) {
        // Returns the insertion index, which equals count only when the item was appended. Unlike
        // the change listener, this does not skip a rank that is already present; an equal rank
        // goes after the existing entries. Example: with ranks 2 and 7 and an incoming rank 7, the
        // result is index 2, an append.
        int index = 0;

        for (index = 0; index < count; index++) {
            int itemRank = settingsMenu.get(index).rank;
            if (rank < itemRank) {
                settingsMenu.addItem(index, item, rank);
                return index;
            }
        }
        // Both callers pass the current getCount, so a loop that finds no higher rank ends with
        // index equal to the size, and the item is appended.
        if (index == settingsMenu.getCount()) {
            settingsMenu.addItem(item, rank);
        }
        return index;
    }

    /**
     * Assemble the contained ui element to the view.
     *
     * @param currentMode
     *            The current mode plugin
     * @return Control view which assembled from ui elements.
     */
    private View assemble(ModePluginWrap currentMode) {
        // The footer is removed and the list cleared before the null check, so a null mode leaves
        // an empty list and returns null. onCurrentModeChanged then skips setView.
        this.settingsMenu.removeFooterView(restoreDefaultItem);
        this.settingsMenu.clear();
        if (currentMode == null) {
            return null;
        }

        // This ends as the largest rank among the listed elements. An element is appended only
        // when no existing rank exceeds its own, and the element with the highest rank is always
        // appended. The value stays 0 when nothing is listed.
        int firstLineRank = 0;
        for (UiElement element : currentMode.getUiElements(Location.SETTINGS_MENU)) {
            View v = element.getView();
            // Only views that are currently VISIBLE are listed, but the exit callback below is
            // wired for every element's child.
            if (v != null && v.getVisibility() == View.VISIBLE) {
                int rank = element.getRank();
                int count = this.settingsMenu.getCount();
                if (addItemByRank(v, rank, count) == count) {
                    firstLineRank = rank;
                }
            }
            View childView = element.getChildView();
            if (childView instanceof RadioListMenu) {
                ((RadioListMenu) childView).setOnExitSelfCallback(onExitSelfCallback);
            }
        }

        // Add group titles.
        GroupTitleItem groupTitle = new GroupTitleItem(getContext());
        groupTitle.setText(R.string.general);
        // The general title goes in at index 0 whatever its rank, so it always heads the list.
        settingsMenu.addItem(0, groupTitle, UiRankConstant.SettingsMenu.GROUP_TITLE_GENERAL.ordinal());

        // The second title appears only when some listed rank lies above GROUP_TITLE_ADVANCE. It
        // is inserted by rank, so it lands just before those later items.
        if (firstLineRank > UiRankConstant.SettingsMenu.GROUP_TITLE_ADVANCE.ordinal()) {
            groupTitle = new GroupTitleItem(getContext());
            // if current is in video mode, show video settings title
            int textId = currentMode.getModeConfiguration().modeType == ModeType.VIDEO_CAPTURE ? R.string
                    .ListviewFirstLine_Setings_VideoSettings : R.string.ListviewFirstLine_Settings_CaptureSettings;
            groupTitle.setText(textId);
            addItemByRank(groupTitle, UiRankConstant.SettingsMenu.GROUP_TITLE_ADVANCE.ordinal(),
                    settingsMenu.getCount());
        }

        // Hides the divider of the entry just above the second title. The index > 0 test skips
        // this unless that title sits after at least one entry.
        int index = settingsMenu.getIndex(UiRankConstant.SettingsMenu.GROUP_TITLE_ADVANCE.ordinal());
        if (index > 0) {
            View view = settingsMenu.get(index - 1).view;
            if (view instanceof MenuItem) {
                ((MenuItem) view).setDividerVisibility(false);
            }
        }

        // Add reset default button.
        this.settingsMenu.addFooterView(restoreDefaultItem);
        // Refreshes the list only after the items and the footer are all in place.
        this.settingsMenu.update();

        /**
         * {@link CommonListMenu#setOnItemClickedListener} will set only here
         */
        this.settingsMenu.setOnItemClickedListener(new CommonListMenu.OnItemClickedListener() {
            @Override
            public void onItemClicked(View view, int position) {
                // Clicks on disabled items do nothing.
                if (!view.isEnabled()) {
                    return;
                }
                // Views not backed by a settings element, such as the group titles, have no child
                // and open nothing.
                View childView = getChildView(view);
                if (childView != null) {
                    enterChildMenu(childView);
                }
            }

            /**
             * Returns child view of settings menu item corresponding to {@code View}
             *
             * @param view
             *            view of settings menu item
             * @return child view of settings menu item
             */
            private View getChildView(View view) {

                // Uses the mode captured by this assemble call, matching by reference on every
                // click.
                for (UiElement element : currentMode.getUiElements(Location.SETTINGS_MENU)) {
                    if (element.getView() == view) {
                        return element.getChildView();
                    }
                }
                return null;
            }
        });

        // Registered after the list is built, so later configuration changes edit this list in
        // place.
        currentMode.setOnItemChangeListener(Location.SETTINGS_MENU, new MenuItemChangeListener(settingsMenu));
        return this.settingsMenu;
    }

    /**
     * Slides the list left by the rotate layout's width over 300 ms. When that slide starts, the
     * child is added at the right edge and slid to x = 0 over the same time.
     */
    private void enterChildMenu(final View childMenu) {
        // Ignored while any slide is running.
        if (isInTranslateAnimation) {
            return;
        }
        // A previous child that is still attached is removed first, so it is not left in the
        // rotate layout.
        if (this.childMenu != null) {
            mSettingRotateLayout.removeView(this.childMenu);
        }
        // The field is assigned before animating, because the listeners below read the new child
        // through it.
        this.childMenu = childMenu;
        if (this.contentView != null) {
            contentView.animate()
                    .translationX(-mSettingRotateLayout.getWidth())
                    .setDuration(300L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Clears the flag and hides the list. It then applies a pending
                            // orientation (mTempTargetDegree, -1 when none) that differs from the
                            // current one, since setOrientation returns early while the flag is
                            // set.
                            isInTranslateAnimation = false;
                            contentView.setVisibility(View.GONE);
                            contentView.clearAnimation();
                            if (mTempTargetDegree != -1 && mCurrentOrientation != mTempTargetDegree) {
                                setOrientation(mTempTargetDegree, true);
                            }
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            isInTranslateAnimation = true;
                            // The child is added invisible and moved to the right edge before
                            // being shown, so it first appears off to the side rather than over
                            // the list.
                            SettingMenuPage.this.childMenu.setVisibility(View.INVISIBLE);
                            mSettingRotateLayout.addView(SettingMenuPage.this.childMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                                    .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            SettingMenuPage.this.childMenu.setX(mSettingRotateLayout.getWidth());
                            SettingMenuPage.this.childMenu.setVisibility(View.VISIBLE);
                            SettingMenuPage.this.childMenu.requestFocus();
                            SettingMenuPage.this.childMenu.animate()
                                    .translationX(0.0f)
                                    .setDuration(300L)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // The field may already be null by the time this slide
                                            // ends.
                                            if (SettingMenuPage.this.childMenu != null) {
                                                SettingMenuPage.this.childMenu.clearAnimation();
                                            }

                                        }
                                    })
                                    .start();
                        }
                    })
                    .start();
        }
    }

    /**
     * Mirrors enterChildMenu: the child slides right by the layout's width while the list slides
     * back from the left, both over 300 ms.
     */
    private void exitChildMenu() {
        if (isInTranslateAnimation) {
            return;
        }
        // Does nothing when no child is open.
        if (childMenu != null) {
            childMenu.animate()
                    .translationX(mSettingRotateLayout.getWidth())
                    .setDuration(300L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            isInTranslateAnimation = false;
                            if (childMenu != null) {
                                childMenu.clearAnimation();
                            }
                            // Detaching and clearing the field re-enables swiping and restores
                            // normal back handling. A pending orientation is then applied, as in
                            // enterChildMenu.
                            mSettingRotateLayout.removeView(childMenu);
                            childMenu = null;
                            if (mTempTargetDegree != -1 && mCurrentOrientation != mTempTargetDegree) {
                                setOrientation(mTempTargetDegree, true);
                            }
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            isInTranslateAnimation = true;
                            if (contentView != null) {
                                // The list is placed one width to the left and shown before it
                                // slides back to x = 0.
                                contentView.setX(-mSettingRotateLayout.getWidth());
                                contentView.setVisibility(View.VISIBLE);
                                contentView.animate()
                                        .translationX(0.0f)
                                        .setDuration(300L)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                if (contentView != null) {
                                                    contentView.clearAnimation();
                                                }
                                            }
                                        })
                                        .start();
                            }
                        }
                    })
                    .start();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed while a child is open, and the list is made visible at once.
        if (childMenu != null) {
            exitChildMenu();
            contentView.setVisibility(View.VISIBLE);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void hideImmediately() {
        super.hideImmediately();
        // After the page hides, an open child is also slid out. This does nothing when there is no
        // child or a slide is running.
        exitChildMenu();
    }

    /**
     * Holds the last navigation bar visibility received. It starts as INVISIBLE, so no bar padding
     * is applied until an event arrives.
     */
    private int navigationbarInvisible = View.INVISIBLE;

    @Override
    public void initialize(UserActionService userActionService) {
        // mSettingRotateLayout is looked up here. onNavigationBarVisibilityChanged uses it without
        // a null check, so initialize must run before such events.
        super.initialize(userActionService);
        this.restoreDefaultItem.initialize(userActionService);
        mSettingRotateLayout = (OrientationRelativeLayout) findViewById(R.id.setting_menu_page_OrientationRelativeLayout);
        mSettingRotateLayout.setRotationChangedListener(new OrientationRelativeLayout.RotationChangedListener() {
            @Override
            public void onBeforeRotationChanged(int targetDegree) {
                // Before each rotation, swaps the layout's width and height and shifts it by half
                // their difference so the rotated content stays centred. Example: a 1080x2340
                // layout rotating to 90 becomes 2340 wide and 1080 high, with translationX -630
                // (630 under RTL) and translationY 630.
                int mWidth = mSettingRotateLayout.getMeasuredWidth();
                int mHeight = mSettingRotateLayout.getMeasuredHeight();
                if (mWidth == 0 && mHeight == 0) {
                    // Not measured yet, fall back to the root view size.
                    mWidth = mSettingRotateLayout.getRootView().getMeasuredWidth();
                    mHeight = mSettingRotateLayout.getRootView().getMeasuredHeight();
                }

                // At 0 or 180 degrees the shift is cleared. The size is swapped back only if the
                // layout is still wider than it is tall.
                if (targetDegree % 180 == 0) {
                    mSettingRotateLayout.setTranslationX(0);
                    mSettingRotateLayout.setTranslationY(0);
                    if (mWidth > mHeight) {
                        ViewGroup.LayoutParams params = mSettingRotateLayout.getLayoutParams();
                        params.height = mWidth;
                        params.width = mHeight;
                    }
                } else {
                    // The X shift's sign is flipped for right-to-left layouts, while the Y shift
                    // is the same in both directions.
                    if (mWidth < mHeight) {
                        if (UIUtil.isLayoutDirectionRTL(getContext())) {
                            mSettingRotateLayout.setTranslationX(-(float) (mWidth - mHeight) / 2);
                        } else {
                            mSettingRotateLayout.setTranslationX((float) (mWidth - mHeight) / 2);
                        }
                        mSettingRotateLayout.setTranslationY(-(float) (mWidth - mHeight) / 2);
                        ViewGroup.LayoutParams params = mSettingRotateLayout.getLayoutParams();
                        params.height = mWidth;
                        params.width = mHeight;
                    } else {
                        if (UIUtil.isLayoutDirectionRTL(getContext())) {
                            mSettingRotateLayout.setTranslationX(-(float) (mHeight - mWidth) / 2);
                        } else {
                            mSettingRotateLayout.setTranslationX((float) (mHeight - mWidth) / 2);
                        }
                        mSettingRotateLayout.setTranslationY(-(float) (mHeight - mWidth) / 2);
                    }
                }
                // Applies the new layout parameters.
                mSettingRotateLayout.requestLayout();
            }

            @Override
            public void onAfterRotationChanged(int targetDegree) {

            }
        });
    }

    @Override
    protected boolean isSwipeSupported() {
        // Swiping is allowed only while no child is open.
        if (childMenu == null) {
            return true;
        }
        return false;
    }

    @Override
    public void onCurrentModeChanged(final ModePluginWrap currentMode) {
        // The context must be an Activity. Rebuilding runs on the UI thread because it touches
        // views.
        Activity activity = (Activity) getContext();
        ActivityUtil.runOnUiThread(activity, new Runnable() {

            @Override
            public void run() {
                View contentView = assemble(currentMode);
                // The wrapper is always built, but it is installed only when assemble returned a
                // list; invalidate runs in both cases.
                SimpleFullScreenView fullScreenView = new SimpleFullScreenView(contentView, Collections
                        .singletonList(FullScreenView.MainUiAears.NONE));
                fullScreenView.setTag("SettingsView");
                if (contentView != null) {
                    setView(fullScreenView, mSettingRotateLayout);
                }
                invalidate();
            }
        });

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While a child slide runs, every touch is intercepted so that nothing beneath reacts.
        if (super.onInterceptTouchEvent(event)) {
            return true;
        } else {
            return isInTranslateAnimation;
        }
    }

    @Subscribe
    public void onNavigationBarVisibilityChanged(final GlobalChangeEvent.NavigationBarVisibilityChanged event) {
        Log.d(TAG, "onNavigationBarVisibilityChanged: " + event.visibility);
        navigationbarInvisible = event.visibility;
        // When the bar is visible, the navigation bar height is added as padding on the left at 90
        // degrees and on the right at 270 degrees, none at 0 or 180. This is the same mapping
        // setOrientation uses.
        if (navigationbarInvisible == View.VISIBLE) {
            switch (mCurrentOrientation) {
                case 0:
                case 180:
                    mSettingRotateLayout.setPadding(0, 0, 0, 0);
                    break;
                case 90:
                    mSettingRotateLayout.setPadding(AppUtil.getDimensionPixelSize(R.dimen.navigation_bar_height), 0, 0, 0);
                    break;
                case 270:
                    mSettingRotateLayout.setPadding(0, 0, AppUtil.getDimensionPixelSize(R.dimen.navigation_bar_height), 0);
                    break;
                default:
                    break;
            }
        } else {
            mSettingRotateLayout.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // At scroll (0, 0) the page is fully open: dotsView is told with the value 2, the scroll
        // bar is enabled, and visibility is toggled. That toggle passes through setVisibility
        // below and so also starts closing an open child.
        if (l == 0 && t == 0) {
            if (dotsView != null) {
                dotsView.onPageSwitchOpen(2);
            }
            setVerticalScrollBarEnabled(true);
            // Toggle the visibility to refresh the page.
            setVisibility(View.INVISIBLE);
            setVisibility(View.VISIBLE);
        } else {
            setVerticalScrollBarEnabled(false);
        }
        // Skips the close notice when both the old and the new positions sit a full width or
        // height away, that is, moves between two off-screen positions.
        if (Math.abs(oldl) == getWidth() && Math.abs(t) == getHeight()
                || Math.abs(oldt) == getHeight() && Math.abs(l) == getWidth()
                || Math.abs(oldt) == getHeight() && Math.abs(t) == getHeight()
                || Math.abs(oldl) == getWidth() && Math.abs(l) == getWidth()) {
            return;
        }
        // The page counts as closed when it is scrolled a full width to the left or a full height
        // either way.
        if (l == -getWidth() || t == getHeight() || t == -getHeight()) {
            if (dotsView != null) {
                dotsView.onPageSwitchClose();
            }
        }
    }

    /**
     * Listener restore default.
     *
     * @param onRestoreDefaultListener
     *            The on restore default Listener.
     */
    public void setOnRestoreDefaultListener(RestoreDefaultItem.OnRestoreDefaultListener onRestoreDefaultListener) {
        // Must be called before the restore-default item is used; the constructor's callbacks
        // forward to this listener.
        this.onRestoreDefaultListener = onRestoreDefaultListener;
    }

    @Override
    protected void setOrientation(int degree, boolean animation) {
        // Refuses to rotate while the page is partly slid open along the axis for the current
        // orientation, or while a child slide runs.
        if ((mCurrentOrientation % 180 == 0) && getSlideTo() > -width && getSlideTo() < 0
                || mCurrentOrientation == 90 && getSlideToY() < height && getSlideToY() > 0
                || mCurrentOrientation == 270 && getSlideToY() < 0 && getSlideToY() > -height
                || isInTranslateAnimation) {
            return;
        }
        // Sets the lowest bit of dotsRotateCondition before delegating to the superclass.
        dotsRotateCondition = dotsRotateCondition | 1;
        super.setOrientation(degree, animation);
        if (mSettingRotateLayout == null) {
            return;
        }
        mSettingRotateLayout.setOrientation(degree, animation);
        // Sets the side the page slides in from for each orientation: right at 0 and 180, top at
        // 90, bottom at 270. Bar padding is applied only while the bar is visible; any other
        // degree is logged and left without a side change.
        switch (degree) {
            case 0:
            case 180:
                translate(SwipeFullScreenPage.Side.RIGHT);
                if (navigationbarInvisible == View.VISIBLE) {
                    mSettingRotateLayout.setPadding(0, 0, 0, 0);
                }
                break;
            case 90:
                translate(SwipeFullScreenPage.Side.TOP);
                if (navigationbarInvisible == View.VISIBLE) {
                    mSettingRotateLayout.setPadding(AppUtil.getDimensionPixelSize(R.dimen.navigation_bar_height), 0, 0, 0);
                }
                break;
            case 270:
                translate(SwipeFullScreenPage.Side.BOTTOM);
                if (navigationbarInvisible == View.VISIBLE) {
                    mSettingRotateLayout.setPadding(0, 0, AppUtil.getDimensionPixelSize(R.dimen.navigation_bar_height), 0);
                }
                break;
            default:
                Log.d(TAG, "setOrientation degree:" + degree + " is error");
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Calls that repeat the current visibility are ignored. Any change to a non-visible state
        // slides an open child out.
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
        if (visibility != View.VISIBLE) {
            exitChildMenu();
        }
    }
}
