/*
 * A group heading view that inflates a single title TextView and switches it to the LK typeface
 * when CustomConfigurationUtil.isDMSupported() is true. It shows the text of a string resource in
 * upper case.
 */
package com.huawei.camera2.ui.menu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Util;

import java.util.Locale;

/**
 * The group title view.
 */
public class GroupTitleItem extends RelativeLayout {
    private TextView textView;

    /**
     * The shorter constructors each chain to the four-argument one, passing null attributes and
     * zero for the default style attribute and resource.
     */
    public GroupTitleItem(Context context) {
        this(context, null);
    }

    public GroupTitleItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupTitleItem(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public GroupTitleItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout rootLayout = (RelativeLayout) inflater.inflate(R.layout.menu_item_group_title, this);
        textView = rootLayout.findViewById(R.id.menu_item_group_title);
        if (CustomConfigurationUtil.isDMSupported()) {
            Util.setLKTypeFace(getContext(), textView);
        }
    }

    /**
     * set group title.
     * @param resId resource id of group title text
     */
    public void setText(int resId) {
        String title = AppUtil.getString(resId);

        Locale locale = getResources().getConfiguration().locale;
        // A missing string or locale leaves the previous title in place instead of failing.
        // Upper-casing uses the view's configured locale, so, for example, a Turkish locale turns
        // "i" into a dotted capital İ rather than "I".
        if (title == null || locale == null) {
            return;
        }
        textView.setText(title.toUpperCase(locale));
    }
}
