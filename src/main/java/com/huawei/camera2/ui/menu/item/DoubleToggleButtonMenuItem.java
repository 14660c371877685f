/*
 * Two-line variant of ToggleButtonMenuItem that adds a remark line under the title and a divider
 * that can be hidden. initView binds the inflated widgets, and setEnable adds extra dimming on top
 * of the parent's handling when a change is manual.
 */
package com.huawei.camera2.ui.menu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Util;

public class DoubleToggleButtonMenuItem extends ToggleButtonMenuItem implements MenuItem {
    private View divider;
    protected TextView remark;

    public DoubleToggleButtonMenuItem(Context context) {
        this(context, null);
    }

    public DoubleToggleButtonMenuItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleToggleButtonMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DoubleToggleButtonMenuItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initView() {
        // Inflating with this as root attaches the layout at once, so the lookups below search
        // this view's own subtree.
        LinearLayout layout = (LinearLayout) this.inflater.inflate(R.layout.switch_style_double_line_layout, this);
        this.icon = (ImageView) layout.findViewById(R.id.menu_switch_style_img);
        this.tvTitle = (TextView) layout.findViewById(R.id.menu_switch_style_title);
        this.remark = (TextView) layout.findViewById(R.id.menu_switch_style_remark);
        // Both the title and the remark get the LK typeface only in DM mode; otherwise they keep
        // the layout's typeface.
        if (CustomConfigurationUtil.isDMSupported()) {
            Util.setLKTypeFace(getContext(), this.tvTitle);
            Util.setLKTypeFace(getContext(), this.remark);
        }
        this.switcher = (Switch) layout.findViewById(R.id.menu_switch_style_switch);
        this.divider = findViewById(R.id.divider);
    }

    @Override
    public void setDividerVisibility(boolean visibility) {
        if (this.divider != null) {
            // 0 is VISIBLE and 8 is GONE, so a hidden divider also gives up its space.
            this.divider.setVisibility(visibility ? 0 : 8);
        }
    }

    @Override
    public void setEnable(boolean enable, boolean manual) {
        // remark stays null until initView has run, and until then the whole call, the parent's
        // part included, is skipped.
        if (this.remark != null) {
            super.setEnable(enable, manual);
            if (!manual) {
                return;
            }
            // Disabling dims the icon, title and remark to 0.3; enabling sets only the remark, to
            // 0.5, and leaves the icon and title alpha unchanged here.
            if (!enable) {
                this.icon.setAlpha(0.3f);
                this.tvTitle.setAlpha(0.3f);
                this.remark.setAlpha(0.3f);
            } else {
                this.remark.setAlpha(0.5f);
            }
        }
    }

    public void setRemark(String string) {
        // Throws NullPointerException if called before initView has bound remark.
        this.remark.setText(string);
    }
}
