/*
 * Folding bar that hosts a horizontal FoldingScaleMenuItem for a RangeConfiguration. initView
 * inflates the bar and creates the scale item, and init(RangeConfiguration) configures that item
 * and adds it to barContent. After that, changed and setValueTo are forwarded to the item.
 * Orientation events rotate the unfold icon, and showing the bar calls setFoldMenuBar first.
 */
package com.huawei.camera2.ui.menu.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.event.GlobalChangeEvent.OrientationChanged;
import com.huawei.camera2.ui.element.Rotatable;
import com.squareup.otto.Subscribe;

public class FoldingMenuBar extends FoldingScrollBar {
    private boolean alwaysShow;
    private FoldingScaleMenuItem foldingScaleMenuItem;

    public FoldingMenuBar(Context context, AttributeSet attrs, Bus bus, PlatformService platformService, String tag) {
        super(context, attrs, bus, platformService, tag);
    }

    public FoldingMenuBar(Context context, Bus bus, PlatformService platformService, String tag) {
        this(context, null, bus, platformService, tag);
    }

    @Override
    protected void initView(Context context) {
        // inflate with a root returns that root, so layout refers to this view itself, with the
        // inflated children added under it.
        this.layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.folding_menu_bar_layout, this);
        // WRAP_CONTENT in both directions, with only the top margin taken from resources.
        LayoutParams layoutParams = new LayoutParams(-2, -2);
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.filter_bar_margin_top);
        setLayoutParams(layoutParams);
        init();
        // Created here but not attached; changed, init and setValueTo throw NullPointerException
        // until this has run.
        this.foldingScaleMenuItem = new FoldingScaleMenuItem(context);
    }

    public void changed(MenuConfiguration item) {
        this.foldingScaleMenuItem.changed(item);
    }

    public boolean getIsAlwaysShow() {
        return this.alwaysShow;
    }

    /**
     * Adds the same instance on every call, so a second call fails because Android rejects adding
     * a view that already has a parent.
     */
    public void init(RangeConfiguration item) {
        this.foldingScaleMenuItem.init(item);
        this.barContent.addView(this.foldingScaleMenuItem);
    }

    @Override
    @Subscribe
    public void onOrientationChanged(OrientationChanged event) {
        // Skips null events, the -1 orientation, and an unfold icon that is missing or not
        // Rotatable.
        if (event != null && -1 != event.orientationChanged && this.unfoldIconLayout != null && (this.unfoldIconLayout instanceof Rotatable)) {
            ((Rotatable) this.unfoldIconLayout).setOrientation(event.orientationChanged, true);
        }
    }

    @Override
    public void setIcon(Drawable icon) {
        super.setIcon(icon);
    }

    @Override
    public void setIconValue(String value) {
        this.iconValue.setText(value);
    }

    /**
     * Only stored and returned; nothing in this class acts on it.
     */
    public void setIsAlwaysShow(boolean isAlwaysShow) {
        this.alwaysShow = isAlwaysShow;
    }

    public void setValueTo(float value) {
        this.foldingScaleMenuItem.setValueTo(value, true);
    }

    @Override
    public void setVisible(boolean visible) {
        // Only showing calls setFoldMenuBar, and it runs before the parent's setVisible; hiding
        // goes straight to the parent.
        if (visible) {
            setFoldMenuBar(true, false);
        }
        super.setVisible(visible);
    }
}
