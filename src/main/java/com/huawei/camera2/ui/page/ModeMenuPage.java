/*
 * Shows the camera mode menu as a swipeable full-screen page that slides in from the left, with a
 * mode menu view and a grid of modes inside a rotating layout. After inflation it finds its child
 * views and listens for rotation of that layout. On each rotation it swaps the grid's padding, its
 * bottom image and its portrait or landscape setup, then resizes and shifts the layout so the
 * rotated box still covers the screen. Orientation changes also choose the slide side and, with
 * navigation bar events, the side padding. Back presses, hiding and swipe support ask the mode
 * menu view first.
 */
package com.huawei.camera2.ui.page;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.SimpleFullScreenView;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.ui.element.ModeMenuGridView;
import com.huawei.camera2.ui.element.ModeMenuView;
import com.huawei.camera2.ui.element.OrientationRelativeLayout;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.UIUtil;
import com.squareup.otto.Subscribe;

import java.util.Collections;

@edu.umd.cs.findbugs.annotations.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
public class ModeMenuPage extends SwipeFullScreenPage implements Page {
    private static final String TAG = ModeMenuPage.class.getSimpleName();
    /**
     * Set only in onFinishInflate, so the methods that use it need the page to be inflated first.
     */
    private ModeMenuView modeMenuView;
    private ImageView modeBottomImg;
    private RecyclerView modeMenuGridView;
    /**
     * Last visibility from a navigation bar event, starting as INVISIBLE; only View.VISIBLE makes
     * orientation changes add navigation bar padding.
     */
    private int navigationbarInvisible = View.INVISIBLE;

    public ModeMenuPage(Context context) {
        super(context);
        // The side is set before init so the page always slides in from the left.
        initSide(Side.LEFT);
        init();
    }

    public ModeMenuPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSide(Side.LEFT);
        init();
    }

    private void init() {
        // The content provider is a placeholder: a plain new View with only the NONE main UI area,
        // tagged so it can be found by tag.
        SimpleFullScreenView modeView = new SimpleFullScreenView(new View(getContext()), Collections.singletonList(FullScreenView.MainUiAears.NONE));
        modeView.setTag("ModeView");
        contentViewProvider = modeView;
    }

    @Override
    public void hideImmediately() {
        // Leaves any second page of the menu first, so the page is back at the top level when it
        // hides.
        modeMenuView.exitSecondPage();
        super.hideImmediately();
    }

    @Override
    protected boolean isSwipeSupported() {
        return modeMenuView.isSwipeSupported();
    }

    @Override
    public boolean onBackPressed() {
        // The mode menu view gets the back press first; the page's own handling runs only if the
        // menu did not consume it.
        if (modeMenuView.onBackPressed()) {
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups must happen before the rotation listener below, which uses the found
        // views.
        modeMenuView = (ModeMenuView) this.findViewById(R.id.mode_menu_view);
        modeBottomImg = (ImageView) this.findViewById(R.id.camera_mode_bottom_image);
        modeMenuGridView = (RecyclerView) this.findViewById(R.id.mode_menu_grid_view);
        mModeRotateLayout = (OrientationRelativeLayout) this.findViewById(R.id.mode_menu_view_OrientationRelativeLayout);
        mModeRotateLayout.setRotationChangedListener(new OrientationRelativeLayout.RotationChangedListener() {
            @Override
            public void onBeforeRotationChanged(final int targetDegree) {
                if (modeMenuGridView != null) {
                    // Degrees divisible by 180 are portrait: for example 0 or 180 give the 150 px
                    // bottom padding and the portrait image, while 90 or 270 give no padding and
                    // the landscape image.
                    if (targetDegree % 180 == 0) {
                        modeMenuGridView.setPadding(0, 0, 0, 150);
                        modeBottomImg.setBackground(getContext().getDrawable(R.drawable.bg_camera_mode_bottom_image));
                        ((ModeMenuGridView) modeMenuGridView).initForPortait();
                    } else {
                        modeMenuGridView.setPadding(0, 0, 0, 0);
                        modeBottomImg.setBackground(getContext().getDrawable(R.drawable.bg_camera_mode_bottom_landscape_image));
                        ((ModeMenuGridView) modeMenuGridView).initForLand();
                    }
                    ((ModeMenuGridView) modeMenuGridView).updateShownModes();
                }

                int width = mModeRotateLayout.getMeasuredWidth();
                int height = mModeRotateLayout.getMeasuredHeight();
                // Not measured yet: fall back to the root view's size
                if (width == 0 && height == 0) {
                    width = mModeRotateLayout.getRootView().getMeasuredWidth();
                    height = mModeRotateLayout.getRootView().getMeasuredHeight();
                }
                // Swaps width and height so the box is taller than wide, and clears any landscape
                // shift.
                if (targetDegree % 180 == 0) {
                    mModeRotateLayout.setTranslationX(0);
                    mModeRotateLayout.setTranslationY(0);
                    if (width > height) {
                        ViewGroup.LayoutParams lp = mModeRotateLayout.getLayoutParams();
                        lp.height = width;
                        lp.width = height;
                    }
                } else {
                    // For landscape the box is made wider than tall and moved so its centre stays
                    // put; with width 1080 and height 1920, left to right gives translationX (1080
                    // - 1920) / 2 = -420, translationY 420, and the size becomes 1920 by 1080.
                    if (width < height) {
                        if (UIUtil.isLayoutDirectionRTL(getContext())) {
                            // In right-to-left layouts the horizontal shift has the opposite sign.
                            mModeRotateLayout.setTranslationX(-(width - height) / 2.0f);
                        } else {
                            mModeRotateLayout.setTranslationX((width - height) / 2.0f);
                        }
                        mModeRotateLayout.setTranslationY((height - width) / 2.0f);
                        ViewGroup.LayoutParams lp = mModeRotateLayout.getLayoutParams();
                        lp.height = width;
                        lp.width = height;
                    } else {
                        if (UIUtil.isLayoutDirectionRTL(getContext())) {
                            mModeRotateLayout.setTranslationX(-(height - width) / 2.0f);
                        } else {
                            mModeRotateLayout.setTranslationX((height - width) / 2.0f);
                        }
                        mModeRotateLayout.setTranslationY((width - height) / 2.0f);
                    }
                }
                // Changing layout params alone does not re-measure the view, so a new layout pass
                // is requested.
                mModeRotateLayout.requestLayout();
            }

            @Override
            public void onAfterRotationChanged(final int targetDegree) {
            }
        });
    }

    @Subscribe
    public void onNavigationBarVisibilityChanged(GlobalChangeEvent.NavigationBarVisibilityChanged event) {
        Log.d(TAG, "onNavigationBarVisibilityChanged: " + event.visibility);
        navigationbarInvisible = event.visibility;

        // The bar height is added on the left at 90 degrees and on the right at 270; at 0 or 180,
        // or when the bar is not VISIBLE, padding is cleared.
        if (navigationbarInvisible == View.VISIBLE) {
            switch (mCurrentOrientation) {
                case 0:
                case 180:
                    mModeRotateLayout.setPadding(0, 0, 0, 0);
                    break;
                case 90:
                    mModeRotateLayout.setPadding(AppUtil.getDimensionPixelSize(R.dimen.navigation_bar_height), 0, 0, 0);
                    break;
                case 270:
                    mModeRotateLayout.setPadding(0, 0, AppUtil.getDimensionPixelSize(R.dimen.navigation_bar_height), 0);
                    break;
                default:
                    break;
            }
        } else {
            mModeRotateLayout.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A scroll position of 0,0 marks the page as fully opened: the dots show the first page,
        // the grid gets its scroll bar, and accessibility actions run.
        if (l == 0 && t == 0) {
            if (dotsView != null) {
                dotsView.onPageSwitchOpen(0);
            }
            modeMenuGridView.setVerticalScrollBarEnabled(true);
            // Sets the grid INVISIBLE and then VISIBLE again, so it ends up visible after going
            // through a visibility change.
            modeMenuGridView.setVisibility(INVISIBLE);
            modeMenuGridView.setVisibility(VISIBLE);
            if (modeMenuView != null) {
                modeMenuView.doAccessibilityAction();
            }
        } else {
            modeMenuGridView.setVerticalScrollBarEnabled(false);
        }
        // Ignore scrolls that jump between two fully hidden positions
        if (!(Math.abs(oldl) == getWidth() && Math.abs(t) == getHeight())
                && !(Math.abs(oldt) == getHeight() && Math.abs(l) == getWidth())
                && !(Math.abs(oldt) == getHeight() && Math.abs(t) == getHeight())
                && !(Math.abs(oldl) == getWidth() && Math.abs(l) == getWidth())) {
            // The close notice fires only when the page reaches a fully hidden position (l at
            // width, or t at plus or minus height); moves between two hidden positions were
            // filtered out above.
            if ((l == getWidth() || t == getHeight() || t == -getHeight()) && dotsView != null) {
                dotsView.onPageSwitchClose();
            }
        }
    }

    @Override
    protected void setOrientation(final int targetOrientation, final boolean isAnimated) {
        // Don't rotate while the page is partly slid in
        if ((mCurrentOrientation % 180 == 0 && getSlideTo() < width && getSlideTo() > 0)
                || (mCurrentOrientation == 90 && getSlideToY() < 0 && getSlideToY() > -height)
                || (mCurrentOrientation == 270 && getSlideToY() < height && getSlideToY() > 0)) {
            return;
        }
        // Sets bit 2 of the dots rotate flags and keeps any bits already set.
        dotsRotateCondition = dotsRotateCondition | 2;
        super.setOrientation(targetOrientation, isAnimated);
        if (mModeRotateLayout != null) {
            mModeRotateLayout.setOrientation(targetOrientation, isAnimated);
            // Each orientation chooses the side the page slides from: left for 0 and 180, bottom
            // for 90, top for 270.
            switch (targetOrientation) {
                case 0:
                case 180:
                    translate(Side.LEFT);
                    // Padding only changes here when the bar is VISIBLE; otherwise the last value
                    // set by the navigation bar event stays.
                    if (navigationbarInvisible == View.VISIBLE) {
                        mModeRotateLayout.setPadding(0, 0, 0, 0);
                    }
                    break;
                case 90:
                    translate(Side.BOTTOM);
                    if (navigationbarInvisible == View.VISIBLE) {
                        mModeRotateLayout.setPadding(AppUtil.getDimensionPixelSize(R.dimen.navigation_bar_height), 0, 0, 0);
                    }
                    break;
                case 270:
                    translate(Side.TOP);
                    if (navigationbarInvisible == View.VISIBLE) {
                        mModeRotateLayout.setPadding(0, 0, AppUtil.getDimensionPixelSize(R.dimen.navigation_bar_height), 0);
                    }
                    break;
                default:
                    // Orientations other than the four right angles are only logged, and no side
                    // or padding change is made.
                    Log.d(TAG, "setOrientation degree:" + targetOrientation + " is error");
                    break;
            }

        }
    }

}
