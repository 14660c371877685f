/*
 * Builds a one-line menu row from the menu_item_single_line layout, with an icon, a title, an
 * optional remark, a value text, an indicator slot and a direction arrow. initView looks up all
 * child views once, and every constructor reaches it through the four-argument one. The setters
 * then only change those views, and setGray dims or restores the row's parts together.
 */
package com.huawei.camera2.ui.menu.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;

public class SingleLineMenuItem extends LinearLayout implements MenuItem {

    protected final Context context;
    protected final LayoutInflater inflater;
    protected View divider;
    protected ImageView icon;
    protected TextView tvTitle;
    protected TextView tvRemark;
    protected TextView tvValue;
    protected LinearLayout indicator;

    public SingleLineMenuItem(Context context) {
        this(context, null);
    }

    public SingleLineMenuItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleLineMenuItem(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Each shorter constructor delegates here with null attributes and zero styles, so initView
     * runs once per instance.
     */
    public SingleLineMenuItem(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.initView();
    }

    private void initView() {
        LinearLayout layout = (LinearLayout) this.inflater.inflate(
                com.bumptech.glide.R.layout.menu_item_single_line, this);
        this.icon = (ImageView) layout.findViewById(com.bumptech.glide.R.id.iv_menu_item_icon);
        this.tvTitle = (TextView) layout.findViewById(com.bumptech.glide.R.id.tv_menu_item_title);
        this.tvRemark = (TextView) layout.findViewById(com.bumptech.glide.R.id.tv_menu_item_remark);
        // The remark starts hidden, and only setRemark with non-null text shows it.
        this.tvRemark.setVisibility(View.GONE);
        this.tvValue = (TextView) layout.findViewById(com.bumptech.glide.R.id.tv_menu_item_value);
        if (CustomConfigurationUtil.isDMSupported()) {
            Util.setLKTypeFace(getContext(), tvTitle);
            Util.setLKTypeFace(getContext(), tvRemark);
            Util.setLKTypeFace(getContext(), tvValue);
        }
        ImageView arrow = (ImageView) layout.findViewById(com.bumptech.glide.R.id.arrow);
        // Looked up on this view rather than on the inflated layout and may be absent, which is
        // why setDividerVisibility checks it for null.
        this.divider = findViewById(R.id.divider);
        // In right-to-left layouts the arrow is rotated 180 degrees so it points the other way.
        if (UIUtil.isLayoutDirectionRTL(getContext())) {
            arrow.setRotation(180f);
        }
        this.indicator = (LinearLayout) layout.findViewById(
                com.bumptech.glide.R.id.layout_menu_item_indicator);
    }

    public void setCurrentValue(String text) {
        this.tvValue.setText(text);
    }

    @Override
    public void setDividerVisibility(boolean visible) {
        if (this.divider != null) {
            this.divider.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @param set
     *            false: item's foreground = (1.0, 1.0, 1.0, 0.5) true: item's
     *            foreground = (1.0, 1.0, 1.0, 0.3)
     */
    public void setGray(boolean set) {
        // The gray state uses 0.3 on icon, title, indicator and value. The normal state restores
        // 1.0 on the first three but 0.5 on the value, which keeps the value dimmer than the
        // title.
        if (set) {
            this.icon.setAlpha(0.3f);
            this.tvTitle.setAlpha(0.3f);
            this.indicator.setAlpha(0.3f);
            this.tvValue.setAlpha(0.3f);
        } else {
            this.icon.setAlpha(1.0f);
            this.tvTitle.setAlpha(1.0f);
            this.indicator.setAlpha(1.0f);
            this.tvValue.setAlpha(0.5f);
        }
    }

    public void setIcon(Drawable drawable) {
        this.icon.setImageDrawable(drawable);
    }

    public void setIndicator(View view) {
        // Earlier children are removed first, so after this call the new view is the indicator's
        // only child.
        this.indicator.removeAllViews();
        this.indicator.addView(view);
    }

    public void setRemark(String remark) {
        // A null remark leaves the current text and visibility as they were, so it cannot hide a
        // remark already shown.
        if (remark != null) {
            this.tvRemark.setText(remark);
            this.tvRemark.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(String title) {
        this.tvTitle.setText(title);
    }
}
