/*
 * Builds a menu row with an icon, a title and a Switch from the switch_style_layout layout. It
 * exposes the switch's checked state, its change listener and its enabled state. Every constructor
 * reaches initView through the four-argument one. setEnable pairs the switch's enabled flag with
 * the alpha of the icon and the title.
 */
package com.huawei.camera2.ui.menu.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Util;

public class ToggleButtonMenuItem extends LinearLayout implements MenuItem {
    protected final LayoutInflater inflater;
    protected ImageView icon;
    protected View divider;
    protected TextView tvTitle;
    protected Switch switcher;

    public ToggleButtonMenuItem(Context context) {
        this(context, null);
    }

    public ToggleButtonMenuItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButtonMenuItem(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Because initView is protected and called here, a subclass override runs during this
     * constructor, before the subclass's own field initializers.
     */
    public ToggleButtonMenuItem(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.inflater = LayoutInflater.from(context);
        this.initView();
    }

    protected void initView() {
        LinearLayout layout = (LinearLayout) this.inflater.inflate(
                com.bumptech.glide.R.layout.switch_style_layout, this);
        this.icon = (ImageView) layout.findViewById(com.bumptech.glide.R.id.iv_menu_item_icon);
        this.tvTitle = (TextView) layout.findViewById(com.bumptech.glide.R.id.tv_menu_item_title);
        if (CustomConfigurationUtil.isDMSupported()) {
            Util.setLKTypeFace(getContext(), tvTitle);
        }
        this.switcher = (Switch) layout.findViewById(com.bumptech.glide.R.id.menu_switch_style_switch);
        // Found on this view and may be absent, so setDividerVisibility checks it for null.
        this.divider = findViewById(R.id.divider);
    }

    public boolean isChecked() {
        return this.switcher.isChecked();
    }

    public void setChecked(boolean checked) {
        this.switcher.setChecked(checked);
    }

    @Override
    public void setDividerVisibility(boolean visible) {
        if (this.divider != null) {
            this.divider.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @param set
     *            true enables the switch, false disables it
     * @param animate
     *            when false, the icon and title keep their full appearance
     */
    public void setEnable(boolean set, boolean animate) {
        // Returns without any change if one of the views is missing.
        if (this.switcher == null || this.icon == null || this.tvTitle == null) {
            return;
        }
        // When the switch already has the requested state nothing happens, alpha included, so
        // calling again with only a different animate flag has no effect.
        if (set == this.switcher.isEnabled()) {
            return;
        }

        this.switcher.setEnabled(set);

        // With animate true, an enabled row shows the icon at 1.0 and the title at 0.85, and a
        // disabled row shows both at 0.3. With animate false both always get the enabled look,
        // even when the switch is disabled.
        if (animate) {
            if (set) {
                this.icon.setAlpha(1.0f);
                this.tvTitle.setAlpha(0.85f);
            } else {
                this.icon.setAlpha(0.3f);
                this.tvTitle.setAlpha(0.3f);
            }
        } else {
            this.icon.setAlpha(1.0f);
            this.tvTitle.setAlpha(0.85f);
        }
    }

    public void setIcon(Drawable drawable) {
        // A null drawable is ignored and leaves the icon and its visibility as they were; a
        // non-null one also makes the icon visible.
        if (drawable == null) {
            return;
        }
        this.icon.setVisibility(View.VISIBLE);
        this.icon.setImageDrawable(drawable);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Replaces any earlier listener on the switch; setChecked also triggers it when the state
        // actually changes.
        this.switcher.setOnCheckedChangeListener(listener);
    }

    public void setTitle(String title) {
        this.tvTitle.setText(title);
    }
}
