/*
 * Single-choice menu that shows a title and a ListView of rows, each a map holding a title string
 * and a radio boolean bound by a SimpleAdapter. Callers add rows with addItem and then call
 * update() to build the adapter and attach it. checkItem uses that adapter, so it must come after
 * update(). A row click asks the listener whether to accept the choice, moves the checked mark
 * only when it answers true, and then calls the exit callback in every case.
 */
package com.huawei.camera2.ui.menu.list;

import android.content.Context;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * description RadioListMenu class is a view of menu overlay.
 */
public class RadioListMenu extends LinearLayout implements AdapterView.OnItemClickListener {
    private final Context context;
    private List<Map<String, Object>> data = new ArrayList<>();
    private ListView listView;
    private SimpleAdapter adapter;
    private TextView title;
    /**
     * Position of the row whose radio value was last set true, or -1 when none; checkItem reads it
     * to clear the previous mark.
     */
    private int checkedItem = -1;
    private OnItemClickListener onClickListener;
    private OnExitSelfCallback onExitSelfCallback = null;

    public RadioListMenu(Context context) {
        this(context, null);
    }

    public RadioListMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioListMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RadioListMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        setOrientation(VERTICAL);
        // Inflates the menu layout into this view, which supplies the title and list widgets
        // looked up next.
        inflate(context, R.layout.menu, this);

        listView = (ListView) findViewById(R.id.list_menu_item);
        // The menu is its own click handler, so row clicks reach onItemClick below, which passes
        // them on to the caller's listener.
        listView.setOnItemClickListener(this);
        title = (TextView) findViewById(R.id.tv_menu_title);
        if (CustomConfigurationUtil.isDMSupported()) {
            Util.setLKTypeFace(getContext(), title);
        }
    }

    public void addItem(String item, boolean status) {
        // These keys must match the from array in update() so the adapter binds the title text and
        // the radio state.
        Map<String, Object> map = new ArrayMap<>();
        map.put("title", item);
        map.put("radio", status);
        data.add(map);
        // A true status records this row as checked; after adding "A" with false and then "B" with
        // true, checkedItem is 1.
        if (status) {
            checkedItem = data.indexOf(map);
        }
    }

    /**
     * Check.
     *
     * @param index index
     */
    public void checkItem(int index) {
        // Out-of-range indexes, including -1, are ignored.
        if (index >= data.size() || index < 0) {
            return;
        }
        // The old mark is cleared first so only the new row carries radio true.
        if (checkedItem != -1) {
            data.get(checkedItem).put("radio", false);
        }
        checkedItem = index;
        data.get(checkedItem).put("radio", true);
        // adapter is null until update() has run, so calling this earlier throws.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id)  {
        // The listener's return value decides whether the click changes the selection; with no
        // listener set, nothing is checked.
        if (onClickListener != null && onClickListener.onClicked(index, (String) data.get(index).get("title"))) {
            checkItem(index);
        }
        // Runs whether or not the selection changed, so the owner is told after every click.
        if (null != onExitSelfCallback) {
            onExitSelfCallback.onExitSelf();
        }
    }

    /**
     * The adapter is not notified here; a following update() rebuilds it over the emptied list.
     */
    public void removeItems() {
        data.clear();
        checkedItem = -1;
    }

    public void setOnExitSelfCallback(OnExitSelfCallback onExitSelfCallback) {
        this.onExitSelfCallback = onExitSelfCallback;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onClickListener = listener;
    }

    /**
     * Title text.
     *
     * @param text text
     */
    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * Show title.
     *
     * @param bool true to show the title, false to hide it.
     */
    public void showTitle(boolean bool) {
        title.setVisibility(bool ? VISIBLE : GONE);
    }

    public void update() {
        // Each call builds a new adapter over the shared data list, so row changes show once it is
        // notified or update() runs again.
        adapter = new SimpleAdapter(context, data, R.layout.menu_item_radio,
                new String[] {"title", "radio"}, new int[] {R.id.menu_item_radio_title,
                R.id.menu_item_radio_button}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View radioView =  super.getView(position, convertView, parent);
                // The custom typeface is reapplied to each row title as rows are bound, only when
                // the configuration check passes.
                if (CustomConfigurationUtil.isDMSupported()) {
                    TextView textView = (TextView) radioView.findViewById(R.id.menu_item_radio_title);
                    Util.setLKTypeFace(context, textView);
                }
                return radioView;
            }
        };
        if (null != listView) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * description OnExitSelfCallback is notified after an item of the menu has been clicked.
     */
    public interface OnExitSelfCallback {
        void onExitSelf();
    }

    public interface OnItemClickListener {
        boolean onClicked(int index, String title);
    }
}
