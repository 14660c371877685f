/*
 * Builds a menu of four light-painting choices, each a LightPaintingMenuItem carrying a
 * LightPaintingSupport with a mode byte: car 2, light 3, water 4, star 5. The chosen mode is kept
 * in SharedPreferences under the key light_painting_selected for the given camera entry type. A
 * click or setDefaultMode writes the mode and then marks the matching item with the selected
 * drawable; getCurrentMode and getCurrentItem read it back, so preferences hold the real selection
 * and currentMode only caches it. setOrientation re-inflates the layout, so the item fields and
 * list are rebuilt and init and getCurrentMode must run again after every re-inflation.
 */
package com.huawei.camera2.mode.lightpainting;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Light painting menus, mainly show the four light-painting submode: car track, light graffiti,
 * silky water and star track.<br>
 * You can also select and use one of the light painting submode you want.
 */
public class LightPaintingMenu extends RelativeLayout implements OnClickListener {

    /**
     * Receives the support of the tapped item after its mode has been stored and the highlight
     * updated.
     */
    interface MenuItemClickCallback {
        void onMenuItemClick(LightPaintingSupport lightPaintingSupport);
    }

    private Context context;
    private LightPaintingMenuItem car;
    private LightPaintingMenuItem light;
    private LightPaintingMenuItem water;
    private LightPaintingMenuItem star;
    /**
     * -1 means nothing is chosen; it matches no item's mode, so no item is highlighted.
     */
    private byte currentMode = -1;
    /**
     * Items in car, light, water, star order, searched by updateBackgrounds and getCurrentItem; it
     * is cleared before every re-inflation so views from the old layout don't stay in it.
     */
    private List<LightPaintingMenuItem> lightPaintingMenuItems = new ArrayList<>();
    private SharedPreferences preferences;
    /**
     * Passed with every read and write of the selected mode in preferences.
     */
    private int cameraEntryType;

    /**
     * Optional; while null, a click only stores and highlights the mode.
     */
    private MenuItemClickCallback menuItemClickCallback;

    /**
     * Constructor.
     *
     * @param context context
     * @param preferences local data
     * @param cameraEntryType camera entry type
     */
    public LightPaintingMenu(Context context, SharedPreferences preferences, int cameraEntryType) {
        super(context);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.light_painting_menu_layout, this);
        car = (LightPaintingMenuItem) findViewById(R.id.lp_menu_item_car);
        light = (LightPaintingMenuItem) findViewById(R.id.lp_menu_item_light);
        water = (LightPaintingMenuItem) findViewById(R.id.lp_menu_item_water);
        star = (LightPaintingMenuItem) findViewById(R.id.lp_menu_item_star);
        // init reads no preferences, so it may run before they are set, but getCurrentMode must
        // stay after the two assignments below because it reads both.
        init();

        this.preferences = preferences;
        this.cameraEntryType = cameraEntryType;
        getCurrentMode();
    }

    private void init() {
        // The mode bytes given here are the values stored and compared, so changing one means an
        // earlier stored selection no longer matches its item.
        car.setSupport(new LightPaintingSupport(context.getResources().getString(R.string.shutter_mode_car), context.getResources()
                .getString(R.string.slow_shutter_mode_car_message), context.getResources().getDrawable(R.drawable.bg_camera_lightpainting_taillightstrack),
                (byte) 2));
        light.setSupport(new LightPaintingSupport(context.getResources()
                .getString(R.string.shutter_mode_light), context.getResources()
                .getString(R.string.slow_shutter_mode_light_message), context.getResources()
                .getDrawable(R.drawable.bg_camera_lightpainting_lightgraffit), (byte) 3));
        water.setSupport(new LightPaintingSupport(context.getResources()
                .getString(R.string.shutter_mode_water), context.getResources()
                .getString(R.string.slow_shutter_mode_water_message), context.getResources()
                .getDrawable(R.drawable.bg_camera_lightpainting_slikywater), (byte) 4));
        star.setSupport(new LightPaintingSupport(context.getResources()
                .getString(R.string.shutter_mode_star), context.getResources()
                .getString(R.string.slow_shutter_mode_star_message), context.getResources()
                .getDrawable(R.drawable.bg_camera_lightpainting_startrack), (byte) 5));
        // The four modes differ, so at most one item in the list can match currentMode.
        lightPaintingMenuItems.add(car);
        lightPaintingMenuItems.add(light);
        lightPaintingMenuItems.add(water);
        lightPaintingMenuItems.add(star);
        car.setOnClickListener(this);
        light.setOnClickListener(this);
        water.setOnClickListener(this);
        star.setOnClickListener(this);
    }

    private void selectCurrentMode() {
        // Stored as the decimal string of the byte, e.g. car becomes "2", which getCurrentMode
        // turns back into a byte with Byte.parseByte.
        PreferencesUtil.writeString(preferences, "persist_forever", "light_painting_selected",
                2, cameraEntryType, String.valueOf(currentMode));
        // The write comes first, so the highlight shown always matches what was stored.
        updateBackgrounds();
    }

    private void updateBackgrounds() {
        for (LightPaintingMenuItem item : lightPaintingMenuItems) {
            int lightPaintingMode = item.getSupport().getLightPaintingMode();
            // With currentMode -1 no item matches and every highlight is cleared.
            if (lightPaintingMode == currentMode) {
                item.setImageDrawable(context.getDrawable(R.drawable.bg_camera_lightpainting_selected));
            } else {
                // null removes only the selection mark; the submode picture set as the background
                // in setSupport stays.
                item.setImageDrawable(null);
            }
        }
    }

    /**
     * Get the menu item of the stored light painting mode.
     * @return light paint menu item, or null if none matches
     */
    public LightPaintingMenuItem getCurrentItem() {
        // Re-reads preferences first so a selection written elsewhere is seen; this also refreshes
        // the highlights.
        getCurrentMode();
        for (LightPaintingMenuItem item : lightPaintingMenuItems) {
            if (item.getSupport().getLightPaintingMode() == currentMode) {
                return item;
            }
        }

        // Reached when nothing is stored (-1) or the stored byte is none of 2 to 5.
        return null;
    }

    /**
     * get current mode
     * @return byte
     */
    public byte getCurrentMode() {
        // Falls back to "-1" when nothing is stored, giving -1. A stored string that is not a
        // valid byte makes Byte.parseByte throw NumberFormatException.
        currentMode = Byte.parseByte(PreferencesUtil.readString(preferences,
                "persist_forever", "light_painting_selected", 2, cameraEntryType,
                String.valueOf(-1)));
        updateBackgrounds();
        return currentMode;
    }

    @Override
    public void onClick(View v) {
        // Only the four items have this listener, so the check just guards the cast.
        if (v instanceof LightPaintingMenuItem) {
            currentMode = ((LightPaintingMenuItem) v).getSupport().getLightPaintingMode();
            // Mode is stored and highlighted before the callback runs, so the callback can read
            // the new mode back through getCurrentMode.
            selectCurrentMode();
            if (menuItemClickCallback != null) {
                menuItemClickCallback.onMenuItemClick(((LightPaintingMenuItem) v).getSupport());
            }
        }
    }

    /**
     * set default light paint mode
     */
    public void setDefaultMode() {
        // Car (mode 2) is the default; it is stored and highlighted like a click, but the callback
        // is not called.
        currentMode = car.getSupport().getLightPaintingMode();
        selectCurrentMode();
    }

    /**
     * Set LightPaintingMenu callback.
     *
     * @param menuItemClickCallback onMenuItemClick
     */
    public void setMenuItemClickCallback(MenuItemClickCallback menuItemClickCallback) {
        this.menuItemClickCallback = menuItemClickCallback;
    }

    /**
     * Re-inflate the light paint menu for the given orientation.
     * @param orientation orientation in degrees
     * @param animation passed on to the menu items
     */
    public void setOrientation(int orientation, boolean animation) {
        // 180 keeps the current layout as it is: nothing is re-inflated and no item is rotated.
        if (orientation == 180){
            return;
        }
        // Removing all children leaves the old item fields and list entries pointing at detached
        // views, so both are rebuilt below.
        removeAllViews();
        lightPaintingMenuItems.clear();
        // 0 and other multiples of 180 use the portrait layout; 90 and 270 use the landscape one.
        if (orientation % 180 == 0) {
            LayoutInflater.from(this.context).inflate(R.layout.light_painting_menu_layout, this);
        } else {
            LayoutInflater.from(this.context).inflate(R.layout.light_painting_menu_layout_land, this);
        }
        car = (LightPaintingMenuItem) findViewById(R.id.lp_menu_item_car);
        light = (LightPaintingMenuItem) findViewById(R.id.lp_menu_item_light);
        water = (LightPaintingMenuItem) findViewById(R.id.lp_menu_item_water);
        star = (LightPaintingMenuItem) findViewById(R.id.lp_menu_item_star);
        RelativeLayout.LayoutParams carParams = (RelativeLayout.LayoutParams)car.getLayoutParams();
        RelativeLayout.LayoutParams lightParams = (RelativeLayout.LayoutParams)light.getLayoutParams();
        RelativeLayout.LayoutParams waterParams = (RelativeLayout.LayoutParams)water.getLayoutParams();
        RelativeLayout.LayoutParams starParams = (RelativeLayout.LayoutParams)star.getLayoutParams();
        // At 90 the items are pinned to the left edge with star taking the first top margin, so
        // the column reads star, water, light, car; at 270 they are pinned to the right edge with
        // car first.
        if (orientation == 90) {
            int left = AppUtil.
                    toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.lp_menu_item_land_90_margin_left));
            starParams.setMargins(left,
                    AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.lp_menu_item_margin_top_land_first)), 0, 0);
            waterParams.setMargins(left,
                    AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.lp_menu_item_margin_top_land_second)),0,0);
            lightParams.setMargins(left,
                    AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.lp_menu_item_margin_top_land_third)),0,0);
            carParams.setMargins(left,
                    AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.lp_menu_item_margin_top_land_four)),0,0);
            carParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            lightParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            waterParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            starParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        } else if (orientation == 270){
            int right = AppUtil.
                    toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.lp_menu_item_land_270_margin_right));
            carParams.setMargins(0,
                    AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.lp_menu_item_margin_top_land_first)),right,0);
            lightParams.setMargins(0,
                    AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.lp_menu_item_margin_top_land_second)),right,0);
            waterParams.setMargins(0,
                    AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.lp_menu_item_margin_top_land_third)),right,0);
            starParams.setMargins(0,
                    AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.lp_menu_item_margin_top_land_four)),right,0);
            carParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            lightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            waterParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            starParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        // Only the landscape layouts apply the changed params and rotate each item; in portrait
        // the items keep their inflated params.
        if (orientation % 180 != 0) {
            car.setLayoutParams(carParams);
            light.setLayoutParams(lightParams);
            water.setLayoutParams(waterParams);
            star.setLayoutParams(starParams);
            // Each item re-inflates its own content here, which must happen before init, because
            // init's setSupport fills the views the items hold after this call.
            car.setOrientation(orientation, animation);
            light.setOrientation(orientation, animation);
            water.setOrientation(orientation, animation);
            star.setOrientation(orientation, animation);
        }

        // The new items have no support yet, so init sets supports and click listeners again and
        // refills the list; getCurrentMode then restores the highlight from preferences.
        init();
        getCurrentMode();
    }
}
