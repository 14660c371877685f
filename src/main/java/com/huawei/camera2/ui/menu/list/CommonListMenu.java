/*
 * Vertical menu that inflates a title and a ListView and shows caller-supplied item views, each
 * tagged with an integer rank. Items are kept in an ordered list for positions and in a rank map
 * for lookup and removal. The inner adapter reads that list directly, which is why each add and
 * remove call notifies it. The adapter is attached to the ListView only by update(), and clear()
 * detaches it again, so update() must follow before items show.
 */
package com.huawei.camera2.ui.menu.list;

import android.content.Context;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * list menu.
 */
public class CommonListMenu extends LinearLayout {
    private final LayoutInflater inflater;
    private ListView listView;
    private List<MenuView> items = new ArrayList<>();
    /**
     * Rank-to-item lookup used by addItem and removeItem, kept in step with items so each rank
     * maps to an entry in the list.
     */
    private ArrayMap<Integer, MenuView> rankViewMap = new ArrayMap<>();
    private TextView tvTitle;

    /**
     * constructor.
     * @param context context
     */
    public CommonListMenu(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        setOrientation(VERTICAL);
        initView();
    }

    private void initView() {
        inflater.inflate(R.layout.menu, this);
        tvTitle = (TextView) findViewById(R.id.tv_menu_title);
        listView = (ListView) findViewById(R.id.list_menu_item);
        // The custom typeface is applied to the title only when this configuration check passes;
        // otherwise the layout's default font stays.
        if (CustomConfigurationUtil.isDMSupported()) {
            Util.setLKTypeFace(getContext(), tvTitle);
        }
    }

    /**
     * add footer view.
     * @param view to added.
     */
    public void addFooterView(View view) {
        listView.addFooterView(view);
    }

    /**
     * add a item view.
     * @param index loc.
     * @param view item.
     * @param rank int.
     */
    public void addItem(int index, View view, int rank) {
        // A rank already present makes this call a no-op, so the first view added for a rank stays
        // and index is ignored.
        MenuView menuView = rankViewMap.get(rank);
        if (menuView != null) {
            return;
        }
        // Transient state asks the ListView to keep this view rather than recycle it for other
        // rows, since getView hands out the stored view itself.
        view.setHasTransientState(true);
        menuView = new MenuView(view, rank);
        // index must lie in 0..size or List.add throws; with two items, index 2 appends and index
        // 0 prepends.
        items.add(index, menuView);
        rankViewMap.put(rank, menuView);
        if (adapter != null) {
            (adapter).notifyDataSetChanged();
        }
    }

    /**
     * add a item view.
     * @param view item.
     * @param rank int.
     */
    public void addItem(View view, int rank) {
        // Unlike the indexed overload, this one appends without checking for an existing rank, and
        // put replaces the map entry for that rank while any earlier entry stays in items.
        view.setHasTransientState(true);
        MenuView menuView = new MenuView(view, rank);
        items.add(menuView);
        rankViewMap.put(rank, menuView);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * clear contents.
     */
    public void clear() {
        items.clear();
        // Dropping the adapter blanks the list; update() reattaches the same adapter once new
        // items are added.
        rankViewMap.clear();
        (listView).setAdapter(null);
    }

    public MenuView get(int index) {
        return items.get(index);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Linear scan in list order that returns the first position whose rank matches, or -1 when
     * none does; with ranks [5, 2, 9], getIndex(9) returns 2.
     */
    public int getIndex(int rank) {
        for (int i = 0; i < getCount(); i++) {
            if (rank == items.get(i).rank) {
                return i;
            }
        }
        return -1;
    }

    /**
     * remove footer view.
     * @param view to be removed.
     */
    public void removeFooterView(View view) {
        listView.removeFooterView(view);
    }

    /**
     * remove item of rank.
     * @param rankArr rank list.
     */
    public void removeItem(int... rankArr) {
        // Ranks with no item are skipped, and the adapter is notified once per removed rank rather
        // than once per call.
        for (int rank : rankArr) {
            MenuView menuView = rankViewMap.get(rank);
            if (menuView != null) {
                items.remove(menuView);
                rankViewMap.remove(rank);
            } else {
                continue;
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setOnItemClickedListener(final OnItemClickedListener listener) {
        (listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Forwards the clicked row view and its position; the row id is dropped.
                listener.onItemClicked(view, index);
            }
        });
    }

    /**
     * Must be called after items are added for the list to show anything, because the adapter is
     * not attached at construction.
     */
    public void update() {
        (listView).setAdapter(adapter);
    }

    public static class MenuView {
        public View view;
        public int rank;

        public MenuView(View view, int rank) {
            this.view = view;
            this.rank = rank;
        }
    }

    /**
     * getItem and getItemId both return the position itself, so callers that need the item use
     * get(index).
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null convertView takes the stored view for that position; a non-null one is
            // returned as it is.
            if (convertView == null) {
                convertView = items.get(position).view;
            }
            return convertView;
        }

    };

    public interface OnItemClickedListener {
        void onItemClicked(View view, int index);
    }

}
