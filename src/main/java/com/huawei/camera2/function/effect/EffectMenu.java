/*
 * Builds the color-effect picker. init reads the effect modes the camera reports, and
 * getSupportedShowValues keeps those also present in EffectUtil.allColorEffects, moves the value-0
 * effect to slot four and caps the list at nine. initViewPager then wraps the list in GridView
 * pages inside a MyViewPager. Each MyAdapter.getView records its item view per page in
 * effectItems, which findViewByIndex, setItemSelected and setItemBackground use to move the
 * selection frame. A click sets the value on the EffectViewGroup, runs the exit runnable, reports
 * the English title and persists the effect name. init needs the layout added by inflateView,
 * because initViewPager looks up the pager and the exit button in it.
 */
package com.huawei.camera2.function.effect;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EffectMenu extends RelativeLayout {
    private static final String TAG = "osgi NCAM_" + EffectMenu.class.getSimpleName();
    /**
     * Items per grid page. getSupportedShowValues caps the list at this count, so pageCount always
     * comes out as one.
     */
    private static final byte EFFECT_COUNT_PER_PAGE = 9;
    /**
     * Effect value that is kept in the middle slot, index 9 / 2 = 4, of the shown list.
     */
    private static final byte EFFECT_DEFALUT_VALUE = 0;
    /**
     * Delay in milliseconds before the exit runnable runs after the exit button is clicked.
     */
    private static final int VIEW_PAGE_ANIM_DURATION = 100;

    /**
     * One list per page of the item views that getView has registered. It is created lazily with
     * pageCount entries, so pageCount must be set before the first grid item is drawn.
     */
    private List<List<View>> effectItems;
    private Context context;
    private int pageCount = 0;
    private int cameraType;
    private int cameraEntryType;
    private SharedPreferences preferences;
    private Runnable exitEffectMenuRunnable = null;
    private List<EffectSupport> mEffectValues;
    private EffectViewGroup effectViewGroup;
    /**
     * Page index of the selection, derived as the flat index divided by EFFECT_COUNT_PER_PAGE.
     */
    private int mCurrentIndex = 0;
    /**
     * Flat index of the selected item across pages, or -1 when none is known. initSelectedEffect
     * sets it to 4 for the none effect.
     */
    private int mCurrentItemIndex = -1;
    private MyViewPager viewPager;
    private ImageButton viewPageExitButton;
    private MenuConfigurationService.MenuConfigurationListener menuConfiguratioCallback;
    private List<Byte> supportedEffectsByDevice;
    private OnEffectValueChangedListener effectValueChangedListener;

    public interface OnEffectValueChangedListener {
        /**
         * This method will be called when an effect value changed.
         * @param index effect index
         */
        void onEffectValueChanged(int index);
    }

    private List<OnEffectValueChangedListener> effectValueChangedListeners = new ArrayList<OnEffectValueChangedListener>();

    /**
     * Adapter for one grid page. mItems holds that page's maps from getViewPagerGridViews, and
     * mCount is the page number, which turns a position into a flat index as position + 9 *
     * mCount.
     */
    private class MyAdapter extends BaseAdapter {
        private List<ArrayMap<String, Object>> mItems;
        private int mCount;

        public MyAdapter(List<ArrayMap<String, Object>> item, int count) {
            mItems = item;
            mCount = count;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // A new item is laid out only once; recycled views keep their holder, sizes and
                // alignment rules.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.effect_menu_item, null);
                EffectViewItem icon = (EffectViewItem) convertView.findViewById(R.id.effect_item_icon);
                TextView title = (TextView) convertView.findViewById(R.id.effect_item_title);
                ImageView grid = (ImageView) convertView.findViewById(R.id.effect_item_background);
                Util.setLKTypeFace(getContext(), title);
                holder = new ViewHolder(title, icon, grid);
                LayoutParams params = (LayoutParams) holder.icon.getLayoutParams();
                params.width = AppUtil.toBaseDimension(params.width);
                params.height = AppUtil.toBaseDimension(params.height);
                // Items are aligned by column: remainder 0 goes to the start, 1 to the centre, and
                // anything larger to the end. For example, with three columns, position 5 has
                // remainder 2 and aligns to the end.
                if (0 == position % viewPager.getViewColumnsNumber()) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
                } else if (1 == position % viewPager.getViewColumnsNumber()) {
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_END, -1);
                }
                holder.icon.setLayoutParams(params);
                holder.background.setLayoutParams(params);
                convertView.setTag(holder);
                // Only items in the first row get the grid's top padding.
                if (position < viewPager.getViewColumnsNumber()) {
                    convertView.setPadding(convertView.getPaddingLeft(), viewPager.getGridViewTopPadding(),
                            convertView.getPaddingRight(), convertView.getPaddingBottom());
                }
                // If the group rejects the icon, the new view is returned without a title, without
                // a selection frame and without being recorded in effectItems.
                if (!effectViewGroup.add(holder.icon, (String) mItems.get(position).get("effectName"))) {
                    return convertView;
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            byte oldEffect = effectViewGroup.getOldEffect();
            // An old effect of -1 is treated as value 0, so with no earlier choice the value-0
            // effect receives the frame.
            if (oldEffect == -1) {
                oldEffect = 0;
            }
            int effectValue = findIndexByValue(mEffectValues, oldEffect);
            // The frame is drawn when the stored effect's flat index equals this item's flat
            // index. For example, value 0 at index 4 matches position 4 on page 0.
            if (effectValue == position + EFFECT_COUNT_PER_PAGE * mCount) {
                setViewSelected(holder.background);
                mCurrentItemIndex = effectValue;
            }
            holder.title.setText(context.getResources().getString((Integer) mItems.get(position).get("effectTitle")));
            // Recording happens on every bind; addGridItemViews ignores views it already holds.
            addGridItemViews(convertView, mCount);
            return convertView;
        }
        class ViewHolder {
            public ImageView background;
            public EffectViewItem icon;
            public TextView title;

            public ViewHolder(TextView tv, EffectViewItem iv, ImageView grid) {
                title = tv;
                icon = iv;
                background = grid;
            }
        }
    }

    /**
     * The layout constructors only keep the context. effectViewGroup, the preferences and the
     * callback stay null, so selection and clicks need the five-argument constructor.
     */
    public EffectMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public EffectMenu(Context context, int cameraType, int cameraEntryType, SharedPreferences preferences,
                      MenuConfigurationService.MenuConfigurationListener menuConfiguratioCallback) {
        super(context);
        this.context = context;
        this.cameraType = cameraType;
        this.cameraEntryType = cameraEntryType;
        this.preferences = preferences;
        this.menuConfiguratioCallback = menuConfiguratioCallback;
        effectViewGroup = new EffectViewGroup();
    }

    public EffectMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public int getCurrentItemIndex() {
        return mCurrentItemIndex;
    }

    public EffectViewGroup getEffectViewGroup() {
        return effectViewGroup;
    }

    /**
     * Returns the item views of the current page, or null before any grid item has been drawn.
     */
    public List<View> getGridItemViews() {
        if (effectItems == null) {
            return null;
        }
        return effectItems.get(mCurrentIndex);
    }

    public void inflateView() {
        LayoutInflater.from(context).inflate(R.layout.effect_menu, this, true);
    }

    /**
     * Reads the device's color-effect modes, builds the pager, and then reports mCurrentItemIndex
     * to the listener; initView leaves that index unchanged.
     */
    public void init(SilentCameraCharacteristics characteristics) {
        try {
            byte[] availableEffectModes = characteristics.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_COLOR_EFFECT_MODES);
            supportedEffectsByDevice = new ArrayList<Byte>();

            for (int i = 0; i < availableEffectModes.length; i++) {
                supportedEffectsByDevice.add(availableEffectModes[i]);
            }
            initView();
            notifyEffectValueChanged(mCurrentItemIndex);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Restores the saved effect name for this camera and entry type, defaulting to "none". It
     * selects the matching value in the group and sets the flat index to the middle slot for none,
     * or to -1 otherwise.
     */
    public void initSelectedEffect(int cameraType, int cameraEntryType, SharedPreferences preferences) {
        String selectEffectName = PreferencesUtil.readString(preferences, "persist_on_awhile",
                PreferencesUtil.getPersistNameByMode("effect_selected", cameraEntryType), cameraType, cameraEntryType, "none");
        effectViewGroup.setSelect(EffectUtil.getEffectValueByEffectName(selectEffectName));
        if ("none".equals(selectEffectName)) {
            // 4 is the slot, 9 / 2, where getSupportedShowValues places value 0 when more than
            // four effects are shown.
            this.mCurrentItemIndex = 4;
        } else {
            this.mCurrentItemIndex = -1;
        }
    }

    protected void initView() {
        mEffectValues = getSupportedShowValues(supportedEffectsByDevice);
        // With no usable device effects, no pager is created and later calls that use viewPager
        // find it unset.
        if (mEffectValues == null) {
            return;
        }
        // For example, 6 effects give ceil(6 / 9.0) = 1 page.
        this.pageCount = (int) Math.ceil((double) mEffectValues.size() / (double) EFFECT_COUNT_PER_PAGE);
        int index = findIndexByValue(mEffectValues, effectViewGroup.getOldEffect());
        // A stored effect that is not in the list gives index -1, and -1 / 9 truncates to page 0.
        this.mCurrentIndex = index / EFFECT_COUNT_PER_PAGE;
        initViewPager();
    }

    public void onHide() {
        Log.d(TAG, "onHide");
        effectViewGroup.onHide();
    }

    public void onMenuFadeOut() {
        Log.d(TAG, "onMenuFadeOut");
        effectViewGroup.onMenuFadeOut();
    }

    public void onShow(EffectViewGroup.OnFirstPreviewFrameListener onFirstPreviewFrameListener) {
        Log.d(TAG, "onShow");
        resumeMenu();
        effectViewGroup.onShow(onFirstPreviewFrameListener);
    }

    public void setEffectValueChangedListener(OnEffectValueChangedListener effectValueChangedListener) {
        this.effectValueChangedListener = effectValueChangedListener;
    }

    /**
     * Marks every icon on the current page as shown.
     */
    public void setEffectViewItemShown() {
        List<View> effectViewItems = getGridItemViews();
        if (effectViewItems == null) {
            return;
        }
        for (int i = 0; i < effectViewItems.size(); i++) {
            ((MyAdapter.ViewHolder) effectViewItems.get(i).getTag()).icon.setShownStatus(true);
        }
    }

    public void setExitEffectMenuRunnable(Runnable exitEffectMenuRunnable) {
        this.exitEffectMenuRunnable = exitEffectMenuRunnable;
    }

    public void setItemBackground(boolean visible) {
        List<View> effectViewItems = getGridItemViews();
        if (effectViewItems == null) {
            return;
        }
        // This is the position within the page. A flat index of -1 gives -1 % 9 = -1, so no item
        // gets the frame.
        int currentItemSelected = mCurrentItemIndex % EFFECT_COUNT_PER_PAGE;
        for (int i = 0; i < effectViewItems.size(); i++) {
            MyAdapter.ViewHolder viewHolder = (MyAdapter.ViewHolder) effectViewItems.get(i).getTag();
            if (!visible) {
                viewHolder.background.setVisibility(View.INVISIBLE);
                viewHolder.title.setVisibility(View.INVISIBLE);
            } else {
                if (i == currentItemSelected) {
                    setViewSelected(viewHolder.background);
                } else {
                    setViewUnselected(viewHolder.background);
                }
                viewHolder.background.setVisibility(View.VISIBLE);
                viewHolder.title.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Animates the item's title and background together in the direction given by show.
     */
    public void textAndBackgroundAnimation(View item, boolean show, boolean effectNone) {
        TextView title = (TextView) item.findViewById(R.id.effect_item_title);
        ImageView background = (ImageView) item.findViewById(R.id.effect_item_background);
        EffectAnimation.effectTextAnimation(title, show, null);
        EffectAnimation.effectTextAnimation(background, show, null);
    }

    private void addGridItemViews(View view, int count) {
        Log.d(TAG, "addGridItemViews  view=" + view + "  count=" + count);
        if (this.effectItems == null) {
            this.effectItems = new ArrayList<List<View>>();
            for (int i = 0; i < this.pageCount; i++) {
                this.effectItems.add(new ArrayList<View>());
            }
        }
        // getView binds the same view more than once, so a view already listed is not added again.
        if (this.effectItems.get(count).contains(view)) {
            return;
        }
        this.effectItems.get(count).add(view);
    }

    /**
     * Returns the position of the first entry with the given value, or -1 when none has it.
     */
    private int findIndexByValue(List<EffectSupport> supportList, int value) {
        for (int i = 0; i < supportList.size(); i++) {
            if (supportList.get(i).getValue() == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits a flat index into a page and a slot. For example, 13 maps to page 1, slot 4. It logs
     * and returns null when either part has no registered view.
     */
    private View findViewByIndex(int index) {
        if (this.effectItems == null) {
            Log.e(TAG, "findViewByIndex: effectItems == null");
            return null;
        } else {
            int pageIndex = index / EFFECT_COUNT_PER_PAGE;
            if (pageIndex >= this.effectItems.size()) {
                Log.e(TAG, String.format("findViewByIndex: pageIndex(%d) >= effectItems.size()(%d)",
                        pageIndex, this.effectItems.size()));
                return null;
            } else {
                int itemIndex = index % EFFECT_COUNT_PER_PAGE;
                if (itemIndex >= this.effectItems.get(pageIndex).size()) {
                    Log.e(TAG, String.format("findViewByIndex: itemIndex(%d) >= effectItems.get(pageIndex).size()(%d)",
                            itemIndex, this.effectItems.get(pageIndex).size()));
                    return null;
                } else {
                    return this.effectItems.get(pageIndex).get(itemIndex);
                }
            }
        }
    }

    /**
     * Return the English name of the effect.
     * @param resourceId the resource id of the effect.
     * @return the English name.
     */
    private String getEnglishStringByResId(int resourceId) {
        // Resolves the string through a copy of the app configuration with an English locale, so
        // the reported title does not depend on the device language.
        Configuration configuration = new Configuration(AppUtil.getContext().getResources().getConfiguration());
        configuration.setLocale(Locale.ENGLISH);
        return AppUtil.getContext().createConfigurationContext(configuration).getResources().getString(resourceId);
    }

    /**
     * Returns null for a missing or empty device list, or when no device value is a key of
     * allColorEffects. Each kept entry is copied into a new EffectSupport whose value is the map
     * key.
     */
    private List<EffectSupport> getSupportedShowValues(List<Byte> supportedEffectsByDevice) {
        if (supportedEffectsByDevice == null || supportedEffectsByDevice.size() == 0) {
            return null;
        }
        List<EffectSupport> showList = new ArrayList<EffectSupport>();
        for (Map.Entry<Byte, EffectSupport> entry: EffectUtil.allColorEffects.entrySet()) {
            if (supportedEffectsByDevice.contains(entry.getKey())) {
                EffectSupport support = entry.getValue();
                EffectSupport effectSupport = new EffectSupport(support.getTitle(),
                        support.getIcon(),
                        entry.getKey(),
                        support.getName());
                showList.add(effectSupport);
            }
        }
        if (showList.size() <= 0) {
            Log.e(TAG, "no supported color effects");
            return null;
        }
        // This runs only when index 4 exists and holds a value other than 0. For example, values
        // [a,b,c,d,e,0] become [a,b,c,d,0,e].
        if ((showList.size() > EFFECT_COUNT_PER_PAGE / 2) && (showList.get(EFFECT_COUNT_PER_PAGE / 2).getValue() != EFFECT_DEFALUT_VALUE)) {
            // Change effect NONE to middle position
            for (EffectSupport element : showList) {
                if (element.getValue() == EFFECT_DEFALUT_VALUE) {
                    // The loop breaks right after changing the list, so iteration never continues
                    // over the modified list.
                    showList.remove(element);
                    showList.add(EFFECT_COUNT_PER_PAGE / 2, element);
                    break;
                }
            }
        }
        if (showList.size() > EFFECT_COUNT_PER_PAGE) {
            // subList returns a view of the first nine entries, not a copy.
            return showList.subList(0, EFFECT_COUNT_PER_PAGE);
        } else {
            return showList;
        }
    }

    private List<GridView> getViewPagerGridViews() {
        List<GridView> viewList = new ArrayList<GridView>();
        List<ArrayMap<String, Object>> list;
        int m = 0;

        for (int i = 0; i < this.pageCount; i++) {
            list = new ArrayList<ArrayMap<String, Object>>();
            // Each page starts at i * 9 and collects up to nine entries. A grid is built when the
            // page is full or the last entry is reached, and m numbers the built pages.
            for (int j = i * EFFECT_COUNT_PER_PAGE; j < mEffectValues.size(); j++) {
                ArrayMap<String, Object> map = new ArrayMap<String, Object>();
                if (list.size() < EFFECT_COUNT_PER_PAGE) {
                    map.put("effectIcon", mEffectValues.get(j).getIcon());
                    map.put("effectTitle", mEffectValues.get(j).getTitle());
                    map.put("effectValue", mEffectValues.get(j).getValue());
                    map.put("effectName", mEffectValues.get(j).getName());
                    list.add(map);
                }
                if (list.size() == EFFECT_COUNT_PER_PAGE ||
                        (j == mEffectValues.size() - 1 && list.size() < EFFECT_COUNT_PER_PAGE)) {
                    viewList.add(initGridView(list, m++));
                    break;
                }
            }
        }
        return viewList;
    }

    private GridView initGridView(List<ArrayMap<String, Object>> items, final int count) {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View view = mInflater.inflate(R.layout.effect_menu_grid, null);
        GridView grid = (GridView) view.findViewById(R.id.effect_content_menu_id);
        grid.setAdapter(new MyAdapter(items, count));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Log.d(TAG, "effectGrid onItemClick  position=" + position + "  mCurrentIndex=" + mCurrentIndex);
                int currentIndex;
                // The selection uses the page held in mCurrentIndex. A false result, when a
                // previous selection exists but no item views are recorded, ends the click.
                if (!EffectMenu.this.setItemSelected(position + EFFECT_COUNT_PER_PAGE * mCurrentIndex)) {
                    Log.d(TAG, "!setItemSelected");
                    return;
                }
                // The value is read using the pager's displayed page, and indexes past the list
                // end are rejected.
                currentIndex = position + EFFECT_COUNT_PER_PAGE * viewPager.getCurrentItem();
                if (currentIndex >= mEffectValues.size()) {
                    Log.e(TAG, "Effect item click index(" + currentIndex + ") out of range.");
                    return;
                }
                byte value = mEffectValues.get(currentIndex).getValue();
                effectViewGroup.setSelect(value);
                // Cancels any delayed exit posted by the exit button, then exits at once. The
                // runnable must be set through setExitEffectMenuRunnable before any click.
                removeCallbacks(exitEffectMenuRunnable);
                exitEffectMenuRunnable.run();
                EffectSupport effectSupport = EffectUtil.allColorEffects.get(value);
                menuConfiguratioCallback.onConfigurationChanged(1, "effect_extension",
                        getEnglishStringByResId(effectSupport.getTitle()));
                // Persists the effect's name under the effect_selected key for this entry type,
                // the same key initSelectedEffect reads back.
                PreferencesUtil.writeString(preferences, "persist_on_awhile", PreferencesUtil.getPersistNameByMode(
                        "effect_selected", cameraEntryType), cameraType, cameraEntryType, effectSupport.getName());
            }
        });
        return grid;
    }

    private void initViewPager() {
        viewPager = (MyViewPager) findViewById(R.id.effect_view_pager);
        viewPager.setAdapter(new EffectPagerAdapter(getViewPagerGridViews()));
        // Shows the page computed by initView.
        setCurrentViewPagerItem();
        viewPageExitButton = (ImageButton) findViewById(R.id.effect_view_exit_button);
        viewPageExitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "viewPager  onExit");
                // The exit is posted with a delay instead of run directly; clicking an item
                // removes this pending callback.
                postDelayed(exitEffectMenuRunnable, VIEW_PAGE_ANIM_DURATION);
            }
        });
    }

    private void notifyEffectValueChanged(int index) {
        if (effectValueChangedListener != null) {
            effectValueChangedListener.onEffectValueChanged(index);
        }
    }

    private void resumeMenu() {
        Log.d(TAG, "resumeMenu");
        mEffectValues = getSupportedShowValues(supportedEffectsByDevice);
        if (mEffectValues == null) {
            return;
        }
        // refresh view pager.
        this.pageCount = (int) Math.ceil((double) mEffectValues.size() / (double) EFFECT_COUNT_PER_PAGE);
        int index = findIndexByValue(mEffectValues, effectViewGroup.getOldEffect());
        // Recomputes page and slot from the group's old effect. An effect missing from the list
        // gives page 0 and slot -1.
        mCurrentIndex = index / EFFECT_COUNT_PER_PAGE;
        // This stores a position within the page in the flat-index field; it equals the flat index
        // only on page 0.
        mCurrentItemIndex = index % EFFECT_COUNT_PER_PAGE;
        // Jumps without animation so the menu opens directly on the selected page.
        viewPager.setCurrentItem(mCurrentIndex, false);
    }

    private void setCurrentViewPagerItem() {
        viewPager.setCurrentItem(mCurrentIndex);
    }

    private boolean setItemSelected(int index) {
        ImageView selected;
        View item;
        Log.d(TAG, "setItemSelected  index=" + index);
        // Reselecting the current item succeeds without notifying the listener.
        if (mCurrentItemIndex == index) {
            return true;
        }
        if (mCurrentItemIndex >= 0) {
            // A previous selection can only be cleared once item views have been recorded;
            // otherwise the click is refused.
            if (effectItems == null || effectItems.get(mCurrentItemIndex / EFFECT_COUNT_PER_PAGE) == null) {
                return false;
            }
            item = findViewByIndex(mCurrentItemIndex);
            if (item != null) {
                selected = (ImageView) item.findViewById(R.id.effect_item_background);
                setViewUnselected(selected);
            }
        }
        // The new index is stored and reported even when its view has not been drawn yet; getView
        // draws the frame later.
        item = findViewByIndex(index);
        if (item != null) {
            selected = (ImageView) item.findViewById(R.id.effect_item_background);
            setViewSelected(selected);
        }
        mCurrentItemIndex = index;
        notifyEffectValueChanged(mCurrentItemIndex);
        return true;
    }

    private void setViewSelected(ImageView view) {
        view.setImageResource(R.drawable.frame_selected);
    }

    /**
     * Clearing the bitmap removes the frame drawable.
     */
    private void setViewUnselected(ImageView view) {
        view.setImageBitmap(null);
    }

    /**
     * Pages are the prebuilt grids, added to and removed from the pager as it asks.
     */
    private static class EffectPagerAdapter extends PagerAdapter {
        private List<GridView> mViewPageGridViews;

        public EffectPagerAdapter(List<GridView> list) {
            mViewPageGridViews = list;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mViewPageGridViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mViewPageGridViews.get(position);
            // A view can have only one parent, so a grid still attached from an earlier
            // instantiation is detached before being added.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(mViewPageGridViews.get(position));
            }
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            if (view == object) {
                return true;
            }
            return false;
        }

        /**
         * No pager state is saved for restoration.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

}
