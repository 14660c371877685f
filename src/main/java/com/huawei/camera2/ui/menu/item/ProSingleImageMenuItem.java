/*
 * Shows an option setting as a single icon that switches between the selected option's title icon
 * and its selected-title icon. initView takes the icon and content description from an
 * OptionConfiguration. setChooseState flips the view's activated flag and the icon together.
 * update reapplies the icon that matches that flag on the UI thread, then hands off to the
 * parent's update.
 */
package com.huawei.camera2.ui.menu.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.Log;

/**
 * <p>This menu item has only one image.</p>
 */
public class ProSingleImageMenuItem extends AbstractOptionView {
    private static final String TAG = "osgi NCAM_" + ProSingleImageMenuItem.class.getSimpleName();
    protected ImageView icon;

    /**
     * Constructor a ProSingleImageMenuItem.
     * @see {@link AbstractOptionView#AbstractOptionView}.
     * @param context {@link Context} used to inflate.
     */
    public ProSingleImageMenuItem(Context context) {
        super(context);
    }

    @Override
    protected void createView() {
        layoutMenuItem = (LinearLayout) inflater.inflate(R.layout.pro_menu_item_single_image, this);
        icon = (ImageView) layoutMenuItem.findViewById(R.id.pro_simgle_image);
    }

    @Override
    public void initView(MenuConfiguration level1ConfigurationDelegate, MenuConfiguration level2ConfigurationDelegate) {
        super.initView(level1ConfigurationDelegate, level2ConfigurationDelegate);
        // For other configuration types only the parent setup runs, and the icon is left as
        // inflated.
        if (!(level2ConfigurationDelegate instanceof OptionConfiguration)) {
            return;
        }
        // Starts with the unselected title icon, whatever the activated state.
        setIcon(((OptionConfiguration) level2ConfigurationDelegate).getSelectedOption().getTitleIcon());
        icon.setContentDescription(level2ConfigurationDelegate.getTitle());
        invalidate();
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    public void setChooseState(boolean choosed) {
        // Dereferences level2Configuration and its selected option, so both must be non-null by
        // the time this is called.
        icon.setActivated(choosed);
        setIcon(choosed ? level2Configuration.getSelectedOption().getSelectedTitleIcon()
                : level2Configuration.getSelectedOption().getTitleIcon());
    }

    @Override
    public void update() {
        // The activated flag set by setChooseState decides which icon is shown; any exception,
        // such as a missing selected option, is only logged. super.update() is called right after
        // posting and may run before this block.
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                try {
                    setIcon(icon.isActivated() ? level2Configuration.getSelectedOption().getSelectedTitleIcon()
                            : level2Configuration.getSelectedOption().getTitleIcon());
                    icon.setContentDescription(level2Configuration.getTitle());
                } catch (Exception e) {
                    Log.e(TAG, "icon index is invalid:" + e);
                }
            }
        });
        super.update();
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    private void setIcon(Drawable iconDrawable) {
        icon.setImageDrawable(iconDrawable);
    }
}
