/*
 * Binds the app's watermark views to watermark objects made by WMFileProcessor and keeps the
 * picked watermark and its position in SharedPreferences. The app hands in its views through
 * setters and then calls resume. Resume attaches the library button, restores the saved watermark
 * and places it; pause stops the watermark and the location service and saves the cache.
 * Watermarks are created by name on first use and kept in a map for reuse. Touches reach
 * processEvent to drag the watermark. A tap on the button raises the status callback, and the app
 * then passes a full-screen view to setWMLocalLibMenuBaseView, which builds the category list,
 * pager and dots; a tapped page becomes the current watermark.
 */
package com.huawei.watermark;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.huawei.watermark.manager.parse.WMWatermark;
import com.huawei.watermark.manager.parse.util.WMLocationService;
import com.huawei.watermark.ui.WMComponent;
import com.huawei.watermark.ui.watermarklib.WMCategoryListView;
import com.huawei.watermark.ui.watermarklib.WMDotListView;
import com.huawei.watermark.ui.watermarklib.WMLocalLibBaseView;
import com.huawei.watermark.ui.watermarklib.WMLocalLibPager;
import com.huawei.watermark.wmdata.WMFileProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's entry to the watermark library. It shows the current watermark on the app's
 * WMComponent, lets the user drag it, opens the local library page to pick another one, and hands
 * the watermark's bitmap and position to the app when a photo is taken. The picked watermark and
 * its position are kept in the user cache until clearAllUserCacheAndSettingData.
 */
public class WatermarkDelegate {
    private static final String TAG = WatermarkDelegate.class.getSimpleName();
    /**
     * These keys live in the preference file that clearAllUserCacheAndSettingData wipes; after a
     * wipe, resume falls back to the first watermark of category 0 at the default corner.
     */
    private static final String USER_CACHE_PREFERENCES = "watermark_user_cache";
    private static final String KEY_CURRENT_WATERMARK = "current_watermark";
    private static final String KEY_WATERMARK_X = "current_watermark_x";
    private static final String KEY_WATERMARK_Y = "current_watermark_y";

    /**
     * currentWMAvailable is called each time a watermark becomes current, at resume and when a
     * page is picked in the library.
     */
    public interface CurrentWMAvailableCallBack {
        void currentWMAvailable();

        void currentWMUnAvailable();
    }

    public interface DialogCallback {
        void onShow(Dialog dialog);
    }

    /**
     * Called with true when the library button is tapped and with false once a page has been
     * picked.
     */
    public interface WatermarkLocalLibPageShowStatusCallBack {
        void setLocalLibPageShowStatus(boolean isShow);
    }

    /**
     * One watermark as it is to be drawn into a photo: its own bitmap copy and the top-left corner
     * of what the user sees, in pixels of the visible preview.
     */
    public static class WaterMarkHolder {
        private final String mWaterMarkName;
        private final float mX;
        private final float mY;
        /**
         * Not final, because release clears it; getWaterMarkBitmap returns null after release.
         */
        private Bitmap mWaterMarkBitmap;

        public WaterMarkHolder(String waterMarkName, Bitmap waterMarkBitmap, float x, float y) {
            mWaterMarkName = waterMarkName;
            mWaterMarkBitmap = waterMarkBitmap;
            mX = x;
            mY = y;
        }

        public float getX() {
            return mX;
        }

        public float getY() {
            return mY;
        }

        public Bitmap getWaterMarkBitmap() {
            return mWaterMarkBitmap;
        }

        public String getWaterMarkName() {
            return mWaterMarkName;
        }

        /**
         * Recycles the bitmap at most once; a second call finds the field null and does nothing.
         */
        public void release() {
            if (mWaterMarkBitmap != null && !mWaterMarkBitmap.isRecycled()) {
                mWaterMarkBitmap.recycle();
            }
            mWaterMarkBitmap = null;
        }
    }

    private WMComponent mWatermarkBaseView;
    private RelativeLayout mWMShowWMLocalLibButton;
    private WMLocalLibBaseView mWMLocalLibBaseView;
    private WMCategoryListView mWMCategoryListView;
    private WMDotListView mWMDotListView;
    private WMLocalLibPager mWMLocalLibPager;
    private RelativeLayout mWMLocalLibMenuBaseView;
    private CurrentWMAvailableCallBack mCurrentWMAvailableCallBack;
    private DialogCallback mDialogCallback;
    private WatermarkLocalLibPageShowStatusCallBack mLocalLibPageShowStatusCallBack;
    private WMLocationService mLocationService;
    /**
     * Watermarks created so far, by name. Switching back to one reuses the same object and view
     * instead of building another.
     */
    private final Map<String, WMWatermark> mWatermarks = new HashMap<>();
    /**
     * Null until resume or a page pick sets a known watermark; dragging, photo holders and the
     * cache save all do nothing while it is null.
     */
    private WMWatermark mCurrentWatermark;
    /**
     * The category shown when the library page opens; setCurrentWatermark moves it to the picked
     * watermark's category.
     */
    private int mCurrentTypeIndex;
    /**
     * Kept so that resume can apply it to the base view; its element 5, the visible height, is the
     * default Y of the watermark.
     */
    private int[] mAbsoluteLayout;
    /**
     * Kept so that resume and a library page built later get the latest orientation and gravity.
     */
    private int mOrientation;
    private int mOrientationGravity;
    private int mAppIDInHealthPlatform;
    private boolean mCanShowWatermarkData;
    private boolean mCanShowWhenLocked;
    private boolean mIsDMSupported;
    /**
     * Applied again at each resume, so a base view set after the call still gets it.
     */
    private boolean mUseTouchEventDelegate;
    /**
     * Remembered so that resume starts the location service if location was switched on while
     * paused.
     */
    private boolean mIsLocationOn;
    private boolean mIsResumed;
    /**
     * True from a tap on the library button until a page is picked, back is pressed or pause runs.
     */
    private boolean mIsLocalLibPageShowing;
    /**
     * The drag state: the raw screen point and the watermark position at ACTION_DOWN. Each move
     * puts the watermark at the start position plus the finger's offset.
     */
    private boolean mIsDragging;
    private float mDownRawX;
    private float mDownRawY;
    private float mDownWatermarkX;
    private float mDownWatermarkY;

    /**
     * The library is part of this app, so watermarks are always supported.
     */
    public static boolean isWatermarkSupport() {
        return true;
    }

    /**
     * Forgets the picked watermark and its position.
     */
    public static void clearAllUserCacheAndSettingData(Context context) {
        // Static, so it works without an instance; a running delegate still holds its current
        // watermark and writes it back at the next save.
        context.getSharedPreferences(USER_CACHE_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public WMComponent getWatermarkBaseView() {
        return mWatermarkBaseView;
    }

    public void setWatermarkBaseView(WMComponent watermarkBaseView) {
        mWatermarkBaseView = watermarkBaseView;
    }

    public RelativeLayout getWMShowWMLocalLibButton() {
        return mWMShowWMLocalLibButton;
    }

    public void setWMShowWMLocalLibButton(RelativeLayout button) {
        mWMShowWMLocalLibButton = button;
    }

    public WMLocalLibBaseView getWMLocalLibBaseView() {
        return mWMLocalLibBaseView;
    }

    public void setWMLocalLibBaseView(WMLocalLibBaseView localLibBaseView) {
        mWMLocalLibBaseView = localLibBaseView;
    }

    public WMCategoryListView getWMCategoryListView() {
        return mWMCategoryListView;
    }

    public void setWMCategoryListView(WMCategoryListView categoryListView) {
        mWMCategoryListView = categoryListView;
    }

    public WMDotListView getWMDotListView() {
        return mWMDotListView;
    }

    public void setWMDotListView(WMDotListView dotListView) {
        mWMDotListView = dotListView;
    }

    public WMLocalLibPager getWMLocalLibPager() {
        return mWMLocalLibPager;
    }

    public void setWMLocalLibPager(WMLocalLibPager localLibPager) {
        mWMLocalLibPager = localLibPager;
    }

    /**
     * The app's full-screen view for the local library page, given each time the page is shown:
     * the library puts its page into it and fills it.
     */
    public void setWMLocalLibMenuBaseView(RelativeLayout menuBaseView) {
        // The view is stored even when it is null; building the page needs every library view set,
        // or the call ends here.
        mWMLocalLibMenuBaseView = menuBaseView;
        if (menuBaseView == null || mWMLocalLibBaseView == null || mWMCategoryListView == null
                || mWMLocalLibPager == null || mWMDotListView == null) {
            return;
        }
        // The page is built only when the base view is not yet inside this menu view, so a second
        // call with the same view does not add the children again; a new menu view moves
        // everything over.
        if (mWMLocalLibBaseView.getParent() != menuBaseView) {
            removeFromParent(mWMLocalLibBaseView);
            mWMLocalLibBaseView.setLayoutParams();
            mWMLocalLibBaseView.setBackgroundColor();
            menuBaseView.addView(mWMLocalLibBaseView);
            mWMCategoryListView.setShowType();
            addToLocalLibBaseView(mWMCategoryListView);
            mWMCategoryListView.setLayoutParams();
            addToLocalLibBaseView(mWMLocalLibPager);
            mWMLocalLibPager.setLayoutParams();
            addToLocalLibBaseView(mWMDotListView);
            mWMDotListView.setLayoutParams();
            // The page that was just built gets the stored orientation at once instead of waiting
            // for the next setOrientation.
            notifyLocalLibOrientation();
        }
        WMFileProcessor processor = WMFileProcessor.getInstance();
        // The categories and the selected one are set on every call, so the page reopens at the
        // category last shown; a tap on a category refills the pager.
        mWMCategoryListView.setCategories(processor.getTypeNameList(), mCurrentTypeIndex,
                new WMCategoryListView.OnCategoryClickListener() {
                    @Override
                    public void onCategoryClick(int index) {
                        showCategory(index);
                    }
                });
        showCategory(mCurrentTypeIndex);
    }

    /**
     * Recorded only: no watermark of this library shows health data.
     */
    public void setAppIDInHealthPlatform(int appID) {
        mAppIDInHealthPlatform = appID;
    }

    /**
     * Recorded only: this library opens no dialog of its own.
     */
    public void setDialogCallback(DialogCallback dialogCallback) {
        mDialogCallback = dialogCallback;
    }

    public void setCurrentWMAvailableCallBack(CurrentWMAvailableCallBack callBack) {
        mCurrentWMAvailableCallBack = callBack;
    }

    public void setWatermarkLocalLibPageShowStatusCallBack(WatermarkLocalLibPageShowStatusCallBack callBack) {
        mLocalLibPageShowStatusCallBack = callBack;
    }

    /**
     * Whether the watermark is shown on the preview at all.
     */
    public void setCanShowWatermarkData(boolean canShowWatermarkData) {
        mCanShowWatermarkData = canShowWatermarkData;
    }

    /**
     * Recorded only: the watermarks show the same over the lock screen.
     */
    public void setCanShowWhenLocked(boolean canShowWhenLocked) {
        mCanShowWhenLocked = canShowWhenLocked;
    }

    /**
     * Recorded only: the watermarks look the same either way.
     */
    public void setIsDMSupported(boolean isDMSupported) {
        mIsDMSupported = isDMSupported;
    }

    /**
     * layout is {left, top, right, bottom padding, visible width, visible height} of the preview
     * on the screen; without refreshNow it is used from the next resume on.
     */
    public void setAbsoluteLayout(int[] layout, boolean refreshNow) {
        // Stored even when refreshNow is false or no base view is set, because resume applies the
        // stored array.
        mAbsoluteLayout = layout;
        if (refreshNow && mWatermarkBaseView != null) {
            mWatermarkBaseView.setFrameLayout(layout);
        }
    }

    public void setUseTouchEventDelegateStatus(boolean useTouchEventDelegate) {
        mUseTouchEventDelegate = useTouchEventDelegate;
        if (mWatermarkBaseView != null) {
            mWatermarkBaseView.setUseTouchEventDelegateStatus(useTouchEventDelegate);
        }
    }

    public void initWatermarkOrientationStatus(int orientation, int gravity) {
        setOrientation(orientation, gravity);
    }

    /**
     * gravity (a Gravity value) tells which point of the watermark stays in place when it turns.
     */
    public void setOrientation(int orientation, int gravity) {
        // Stored first so that resume and a library page built later get the same values; views
        // that already exist are updated right away.
        mOrientation = orientation;
        mOrientationGravity = gravity;
        if (mWatermarkBaseView != null) {
            mWatermarkBaseView.setWatermarkOrientation(orientation, gravity);
        }
        notifyLocalLibOrientation();
    }

    public void locationSettingStatusChanged(boolean isLocationOn) {
        mIsLocationOn = isLocationOn;
        // While paused only the flag changes. Resume starts the service if the flag is true, and
        // pause has already stopped it. The service always exists here, because resume creates it
        // right after setting mIsResumed.
        if (!mIsResumed) {
            return;
        }
        if (isLocationOn) {
            mLocationService.start();
        } else {
            mLocationService.stop();
        }
    }

    /**
     * The preview ignores touches while the local library page is open.
     */
    public boolean getIgnoreUserOperateEventStatus() {
        return mIsLocalLibPageShowing;
    }

    /**
     * Hands a touch, already in the base view's coordinates, to the views of the base view.
     */
    public boolean superDispatchTouchEvent(MotionEvent event) {
        return mWatermarkBaseView != null && mWatermarkBaseView.superDispatchTouchEvent(event);
    }

    /**
     * Drags the watermark: a touch that goes down on it moves it until it goes up. Returns false
     * for touches that are not a drag, so the preview handles them.
     */
    public boolean processEvent(MotionEvent event) {
        if (mWatermarkBaseView == null || mCurrentWatermark == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The hit test uses raw screen coordinates, the same kind of point that is kept
                // for the drag.
                if (!mWatermarkBaseView.isOnWatermark(event.getRawX(), event.getRawY())) {
                    return false;
                }
                mIsDragging = true;
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownWatermarkX = mWatermarkBaseView.getWatermarkX();
                mDownWatermarkY = mWatermarkBaseView.getWatermarkY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging) {
                    return false;
                }
                // Down at raw (100, 500) with the watermark at (20, 400), then a move to (130,
                // 480), puts the watermark at (50, 380).
                mWatermarkBaseView.setWatermarkPosition(mDownWatermarkX + event.getRawX() - mDownRawX,
                        mDownWatermarkY + event.getRawY() - mDownRawY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mIsDragging) {
                    return false;
                }
                // The position is saved once when the finger lifts or the gesture is cancelled,
                // not on every move.
                mIsDragging = false;
                saveUserCache();
                return true;
            // Other actions, such as a second finger, are consumed while dragging and passed on
            // otherwise.
            default:
                return mIsDragging;
        }
    }

    /**
     * Closes the local library page if it is open.
     */
    public boolean onBackPressed() {
        // Returns true when it consumed the back press; only the flag is cleared, and no status
        // callback is raised here, unlike a page pick.
        if (!mIsLocalLibPageShowing) {
            return false;
        }
        mIsLocalLibPageShowing = false;
        return true;
    }

    /**
     * The watermark descriptions are read.
     */
    public boolean isResourceReady() {
        // With no saved watermark, resume takes the first name of category 0, so this should hold
        // before resume is called.
        return WMFileProcessor.getInstance().getTypeNameListCount() > 0;
    }

    /**
     * A watermark is chosen and drawn, so a photo can carry it.
     */
    public boolean canConsWatermarkPic() {
        return mCurrentWatermark != null;
    }

    /**
     * The base view's place on the screen, or null before it is set.
     */
    public int[] getWMLocation() {
        if (mWatermarkBaseView == null) {
            return null;
        }
        int[] location = new int[2];
        // Filled with the x and y of the base view's top-left corner on the screen.
        mWatermarkBaseView.getLocationOnScreen(location);
        return location;
    }

    /**
     * The watermarks to draw into the photo being taken; each holder owns a new bitmap.
     */
    public ArrayList<WaterMarkHolder> getCurrentWaterMarkHolderList() {
        ArrayList<WaterMarkHolder> holderList = new ArrayList<>();
        // Empty, never null, when nothing is current or there is no base view; each holder's
        // bitmap is freed through its release.
        if (mCurrentWatermark == null || mWatermarkBaseView == null) {
            return holderList;
        }
        // The position is the base view's watermark position at the moment of the call, so a drag
        // in progress is captured where it stands.
        holderList.add(new WaterMarkHolder(mCurrentWatermark.getName(), mCurrentWatermark.createBitmap(),
                mWatermarkBaseView.getWatermarkX(), mWatermarkBaseView.getWatermarkY()));
        return holderList;
    }

    public void show() {
        // Does nothing while setCanShowWatermarkData is false, so show cannot override that
        // setting; hide always works.
        if (mWatermarkBaseView != null && mCanShowWatermarkData) {
            mWatermarkBaseView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (mWatermarkBaseView != null) {
            mWatermarkBaseView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the picked watermark (the first one the first time) where the user left it, with the
     * library button beside it, and starts following time and location.
     */
    public void resume() {
        // Every step below needs the base view, so resume is a no-op until setWatermarkBaseView
        // has been called.
        if (mWatermarkBaseView == null) {
            return;
        }
        Log.d(TAG, "resume");
        mIsResumed = true;
        Context context = mWatermarkBaseView.getContext();
        if (mLocationService == null) {
            // Made once on the application context, which outlives the activity, and shared by
            // every watermark created later.
            mLocationService = new WMLocationService(context.getApplicationContext());
        }
        if (mIsLocationOn) {
            mLocationService.start();
        }
        if (mAbsoluteLayout != null) {
            mWatermarkBaseView.setFrameLayout(mAbsoluteLayout);
        }
        mWatermarkBaseView.setUseTouchEventDelegateStatus(mUseTouchEventDelegate);
        mWatermarkBaseView.setVisibility(mCanShowWatermarkData ? View.VISIBLE : View.INVISIBLE);
        addLocalLibButton();
        SharedPreferences preferences = getUserCache(context);
        String name = preferences.getString(KEY_CURRENT_WATERMARK,
                WMFileProcessor.getInstance().getWatermarkNameList(0).get(0));
        // By default the watermark sits in the bottom-left corner of the preview.
        float defaultY = mAbsoluteLayout == null ? 0 : mAbsoluteLayout[5];
        // Uses the saved position, or x 0 and the visible height as y: layout {0,0,0,0,1080,1440}
        // with an empty cache gives (0, 1440).
        mWatermarkBaseView.setWatermarkPosition(preferences.getFloat(KEY_WATERMARK_X, 0),
                preferences.getFloat(KEY_WATERMARK_Y, defaultY));
        mWatermarkBaseView.setWatermarkOrientation(mOrientation, mOrientationGravity);
        // Last, because getWatermark needs the location service made above, and
        // setCurrentWatermark saves the base view's position, which must already be the restored
        // one.
        setCurrentWatermark(name);
    }

    public void pause() {
        Log.d(TAG, "pause");
        mIsResumed = false;
        // A drag cut off by pause ends here; the position it reached is still saved below.
        mIsDragging = false;
        // The app hides its full-screen page on pause.
        mIsLocalLibPageShowing = false;
        // Only the current watermark needs pausing; the others in the map were paused when they
        // stopped being current.
        if (mCurrentWatermark != null) {
            mCurrentWatermark.pause();
            saveUserCache();
        }
        if (mLocationService != null) {
            mLocationService.stop();
        }
    }

    private void setCurrentWatermark(String name) {
        WMWatermark watermark = getWatermark(name);
        // An unknown name leaves the current watermark, the category and the cache as they were.
        if (watermark == null) {
            Log.w(TAG, "unknown watermark " + name);
            return;
        }
        // The old watermark is paused before the new one resumes; picking the current one again
        // just calls resume on it again.
        if (mCurrentWatermark != null && mCurrentWatermark != watermark) {
            mCurrentWatermark.pause();
        }
        mCurrentWatermark = watermark;
        mCurrentTypeIndex = getTypeIndex(name);
        mWatermarkBaseView.setWatermarkView(watermark.getView());
        watermark.resume();
        // The cache is saved at once, so a pick survives even without a later drag or pause.
        saveUserCache();
        if (mCurrentWMAvailableCallBack != null) {
            mCurrentWMAvailableCallBack.currentWMAvailable();
        }
    }

    private WMWatermark getWatermark(String name) {
        WMWatermark watermark = mWatermarks.get(name);
        // A watermark is created on first use with the shared location service and then cached; a
        // failed creation returns null and is tried again next time.
        if (watermark == null) {
            watermark = WMFileProcessor.getInstance().createWatermark(mWatermarkBaseView.getContext(), name,
                    mLocationService);
            if (watermark != null) {
                mWatermarks.put(name, watermark);
            }
        }
        return watermark;
    }

    private int getTypeIndex(String name) {
        WMFileProcessor processor = WMFileProcessor.getInstance();
        // The first category whose name list contains the name wins; 0 when no category does.
        for (int i = 0; i < processor.getTypeNameListCount(); i++) {
            if (processor.getWatermarkNameList(i).contains(name)) {
                return i;
            }
        }
        return 0;
    }

    private void addLocalLibButton() {
        // If the button is already in the base view's frame there is nothing to do, so repeated
        // resumes add it only once.
        if (mWMShowWMLocalLibButton == null || mWMShowWMLocalLibButton.getParent() == mWatermarkBaseView.getFrame()) {
            return;
        }
        // A view can have only one parent, so the button is detached from wherever the app put it
        // before it is added here.
        removeFromParent(mWMShowWMLocalLibButton);
        mWMShowWMLocalLibButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocalLibPage();
            }
        });
        mWatermarkBaseView.getFrame().addView(mWMShowWMLocalLibButton);
        mWMShowWMLocalLibButton.setVisibility(View.VISIBLE);
    }

    /**
     * The app opens its full-screen view and gives it back through setWMLocalLibMenuBaseView.
     */
    private void showLocalLibPage() {
        // Without the callback the flag stays false, so preview touches are not ignored for a page
        // that will not open.
        if (mLocalLibPageShowStatusCallBack == null) {
            return;
        }
        mIsLocalLibPageShowing = true;
        mLocalLibPageShowStatusCallBack.setLocalLibPageShowStatus(true);
    }

    private void hideLocalLibPage() {
        mIsLocalLibPageShowing = false;
        if (mLocalLibPageShowStatusCallBack != null) {
            mLocalLibPageShowStatusCallBack.setLocalLibPageShowStatus(false);
        }
    }

    /**
     * Fills the pager with previews of the category's watermarks, opened at the current
     * watermark when it is in this category.
     */
    private void showCategory(int typeIndex) {
        mCurrentTypeIndex = typeIndex;
        final List<String> names = WMFileProcessor.getInstance().getWatermarkNameList(typeIndex);
        List<Bitmap> previews = new ArrayList<>();
        for (String name : names) {
            // A preview bitmap is built for every name in the category each time the category is
            // shown.
            previews.add(getWatermark(name).createBitmap());
        }
        // If the current watermark is the third name, the page opens at 2; if it is not in this
        // category, indexOf gives -1 and the page opens at 0.
        int currentPage = mCurrentWatermark == null ? -1 : names.indexOf(mCurrentWatermark.getName());
        final int shownPage = Math.max(currentPage, 0);
        mWMCategoryListView.setSelectedCategory(typeIndex);
        mWMDotListView.setDots(names.size(), shownPage);
        mWMLocalLibPager.setPages(previews, names, shownPage, new WMLocalLibPager.OnPageListener() {
            @Override
            public void onPageSelected(int index) {
                mWMDotListView.setDots(names.size(), index);
            }

            @Override
            public void onPageClicked(int index) {
                // A tapped page becomes current, which also saves it, and then the library page
                // closes with the false status.
                setCurrentWatermark(names.get(index));
                hideLocalLibPage();
            }
        });
    }

    private void addToLocalLibBaseView(View view) {
        removeFromParent(view);
        mWMLocalLibBaseView.addView(view);
    }

    private void notifyLocalLibOrientation() {
        if (mWMLocalLibBaseView != null) {
            mWMLocalLibBaseView.onOrientationChanged(mOrientation);
        }
        if (mWMLocalLibPager != null) {
            mWMLocalLibPager.onOrientationChanged(mOrientation);
        }
        if (mWMDotListView != null) {
            mWMDotListView.onOrientationChanged(mOrientation);
        }
    }

    private static void removeFromParent(View view) {
        // Only a ViewGroup parent can remove the view; a view with no parent is left alone.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private SharedPreferences getUserCache(Context context) {
        return context.getSharedPreferences(USER_CACHE_PREFERENCES, Context.MODE_PRIVATE);
    }

    private void saveUserCache() {
        // There is nothing to save before a watermark is current; apply writes the preferences
        // without waiting for the disk.
        if (mCurrentWatermark == null || mWatermarkBaseView == null) {
            return;
        }
        getUserCache(mWatermarkBaseView.getContext()).edit()
                .putString(KEY_CURRENT_WATERMARK, mCurrentWatermark.getName())
                .putFloat(KEY_WATERMARK_X, mWatermarkBaseView.getWatermarkX())
                .putFloat(KEY_WATERMARK_Y, mWatermarkBaseView.getWatermarkY())
                .apply();
    }
}
