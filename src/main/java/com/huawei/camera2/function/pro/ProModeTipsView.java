/*
 * A full-screen overlay holding a rotatable list of pro-mode parameter tips: seven fixed rows
 * built from string and drawable resources, followed by any drawable-and-text items added at
 * runtime. addItem and reset change the adapter's extra items and then notify the list so it
 * redraws. setOrientation forwards rotations to the list, and the list's rotation listener resizes
 * it before each change so that it fits when turned sideways.
 */
package com.huawei.camera2.function.pro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.ui.element.ExtendableHintView;
import com.huawei.camera2.ui.element.RotateListView;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * ProModeTipsView that is pro mode tips view.
 *
 */
public class ProModeTipsView extends RelativeLayout implements ExtendableHintView {
    private static final String TAG = "osgi NCAM_" + ProModeTipsView.class.getSimpleName();
    private final MyAdapter adapter;
    private RotateListView listView;
    /**
     * The last orientation passed to setOrientation, kept even when the value is not forwarded to
     * the list.
     */
    private int orientation;

    /**
     * Constructs an {@link ProModeTipsView}with context.
     *
     * @param context context object
     */
    public ProModeTipsView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.parseColor("#CF000000"));

        listView = new RotateListView(context);
        // Only the before-rotation hook does any work; the size is adjusted ahead of the turn so
        // the list relays out at its new shape.
        listView.setRotationChangedListener(new RotateListView.RotationChangedListener() {
            @Override
            public void onAfterRotationChanged(int degree) {
            }

            @Override
            public void onBeforeRotationChanged(int degree) {
                int w = listView.getMeasuredWidth();
                int h = listView.getMeasuredHeight();
                Log.d(TAG, "onBeforeRotationChanged size, w: " + w +
                        " h:" + h + ";degree:" + degree);
                // Multiples of 180 mean upright or upside down, so the offsets are cleared and the
                // height is restored from the dimension resource; the width is left as it is.
                if (degree % 180 == 0) {
                    listView.setTranslationX(0);
                    listView.setTranslationY(0);
                    listView.getLayoutParams().height = AppUtil.getDimensionPixelSize(R.dimen.pro_tip_view_height);
                } else {
                    ViewGroup.LayoutParams lp = listView.getLayoutParams();
                    // Before the first measure, both sizes are zero, so the list becomes a square
                    // of the screen width minus 16dp on each side: if dpToPixel(16) returns 48 on
                    // a 1080-pixel screen, each side is 984.
                    if (w == 0 || h == 0) {
                        lp.width = AppUtil.getScreenWidth() - 2 * AppUtil.dpToPixel(16);
                        lp.height = AppUtil.getScreenWidth() - 2 * AppUtil.dpToPixel(16);
                    } else {
                        // Once measured, the height takes the current width, so after a 90-degree
                        // turn the list spans the length it had across.
                        lp.height = w;
                    }
                }
                listView.requestLayout();
            }
        });

        // The initial height comes from the same dimension resource that the upright branch
        // restores, inset by 16dp at the sides and 80dp at the top.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtil.getDimensionPixelSize(R.dimen.pro_tip_view_height));
        lp.setMargins(AppUtil.dpToPixel(16), AppUtil.dpToPixel(80), AppUtil.dpToPixel(16), 0);
        listView.setLayoutParams(lp);
        listView.setBackgroundColor(Color.parseColor("#3FFFFFFF"));
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        addView(listView);
    }

    @Override
    public void addItem(Drawable drawable, String str) {
        // notifyDataSetChanged follows every change, so the list's count and rows stay in step
        // with the adapter map.
        adapter.addItem(drawable, str);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void reset() {
        adapter.reset();
        adapter.notifyDataSetChanged();
    }

    /**
     * sets the current rotation for the ProCameraTipsView detail information
     *
     * @param orientation orientation
     * @param toAnimate true if the rotation should be animated, else false
     */
    public void setOrientation(int orientation, boolean toAnimate) {
        this.orientation = orientation;

        // Orientations of 180 and 540 are stored but not forwarded, so the list keeps its previous
        // rotation for them.
        if (this.orientation % 360 == 180) {
            return;
        }
        if(listView != null) {
            listView.setOrientation(this.orientation, toAnimate);
        }
    }

    private static class MyAdapter extends BaseAdapter implements ExtendableHintView {
        /**
         * strs and images are parallel arrays in which index i gives row i's text and icon;
         * getView splits fixed rows from added rows at images.length, so the two arrays must stay
         * the same length.
         */
        private final int[] strs = {
                R.string.promode_parameter_metering,
                R.string.promode_parameter_iso,
                R.string.promode_parameter_shutter,
                R.string.promode_parameter_exposure_compensation,
                R.string.promode_parameter_focus,
                R.string.promode_parameter_white_balance,
                R.string.promode_parameter_lock_icon
        };
        private final int[] images = {
                R.drawable.ic_btn_capture_metering_mode_center,
                R.drawable.ic_camera_procamera_tips_iso,
                R.drawable.ic_camera_procamera_tips_s,
                R.drawable.ic_camera_procamera_tips_ev,
                R.drawable.ic_camera_procamera_tips_af,
                R.drawable.ic_btn_capture_whitebalance_auto_button,
                R.drawable.ic_btn_capture_metering_mode_point
        };

        /**
         * Keyed by drawable, so adding the same drawable twice keeps one row that shows the latest
         * text.
         */
        private Map<Drawable, String> mapAddedItems;
        /**
         * Computed once and passed as the argument to every fixed tip string in getView.
         */
        private static final String METERING = LocalizeUtil.getPercentString(0.025, 1);

        private MyAdapter() {
            mapAddedItems = new HashMap<>();
        }

        @Override
        public void addItem(Drawable drawable, String str) {
            mapAddedItems.put(drawable, str);
        }

        @Override
        public int getCount() {
            // Example: with two added items, the count is 7 + 2 = 9.
            return strs.length + mapAddedItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row is inflated only when none is recycled; its holder is stored in the tag so
            // that recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(AppUtil.getContext())
                        .inflate(R.layout.pro_mode_parameter_item, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.pro_mode_parameter_icon);
                viewHolder.tip = convertView.findViewById(R.id.pro_mode_parameter_tip);
                Util.setLKTypeFace(AppUtil.getContext(), viewHolder.tip);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Positions 0 to 6 read the resource arrays, and later positions index the added
            // items: position 8 reads entry 1.
            if (position < images.length) {
                viewHolder.icon.setImageResource(images[position]);
                String strResource = AppUtil.getString(strs[position]);
                String localeString = LocalizeUtil.getLocalizeString(strResource, METERING);
                viewHolder.tip.setText(localeString);
            } else {
                // The entry set is copied to a fresh array for each row, and row order follows the
                // HashMap's iteration order, not the order of addItem calls.
                Map.Entry<Drawable, String> entry = (Map.Entry<Drawable, String>) mapAddedItems.entrySet().toArray()[position - images.length];
                viewHolder.icon.setImageDrawable(entry.getKey());
                viewHolder.tip.setText(entry.getValue());
            }
            return convertView;
        }

        @Override
        public void reset() {
            // Only runtime items are removed; the seven resource rows always remain.
            mapAddedItems.clear();
        }

        static class ViewHolder {
            public ImageView icon;
            public TextView tip;
        }
    }

}
