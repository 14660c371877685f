/*
 * Plain holder for one entry of an option menu. It stores a name and a matching value, icons for
 * normal, selected and title states, text descriptions, a lock status, a selected flag, an
 * attached View and an optional nested MenuConfiguration. The constructor overloads fill different
 * subsets of these fields and leave the rest null. The exceptions are lockStatus, which starts
 * UNLOCKABLE unless a constructor assigns it, and selected, which starts false.
 * OptionConfigurationImpl builds these objects and toggles their selected flags to mirror its
 * current value.
 */
package com.huawei.camera2.api.internal;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionData;
import com.huawei.camera2.api.plugin.constant.LockStatus;

public class OptionImpl implements OptionConfiguration.Option {
    private String name;
    private String value;
    private Drawable icon;
    private String desc;
    private String contentDesc;
    private boolean selected;
    private View view = null;
    private Drawable selectedIcon;
    private Drawable titleIcon;
    private Drawable  selectedTitleIcon;
    /**
     * Replaced by whatever the constructors at 493, 507 and 528 receive, including null.
     */
    private LockStatus lockStatus = LockStatus.UNLOCKABLE;
    private MenuConfiguration nextLevelConfiguration = null;
    /**
     * Fullest form; it sets everything except contentDesc and view.
     */
    public OptionImpl(String name,String value,Drawable icon,Drawable selectedIcon,Drawable titleIcon,Drawable selectedTitleIcon,String desc,LockStatus lockStatus,boolean selected, MenuConfiguration nextLevelConfiguration) {
        this.name = name;
        this.value = value;
        this.selectedIcon = selectedIcon;
        this.icon = icon;
        this.titleIcon = titleIcon;
        this.selectedTitleIcon = selectedTitleIcon;
        this.desc = desc;
        this.lockStatus = lockStatus;
        this.selected = selected;
        this.nextLevelConfiguration = nextLevelConfiguration;
    }


    /**
     * Text-only form with no icons; the caller picks the lock status and the nested configuration.
     */
    public OptionImpl(String name, String value, String desc, LockStatus lockStatus,MenuConfiguration nextLevelConfiguration, boolean selected) {
        this.name = name;
        this.value = value;
        this.desc = desc;
        this.lockStatus = lockStatus;
        this.selected = selected;
        this.nextLevelConfiguration = nextLevelConfiguration;
    }


    public OptionImpl(String name,String value,Drawable icon ,Drawable selectedIcon,String desc,boolean selected,Drawable titleIcon,Drawable  selectedTitleIcon){
        this.name = name;
        this.value = value;
        this.selectedIcon = selectedIcon;
        this.icon = icon;
        this.desc = desc;
        this.selected = selected;
        this.titleIcon = titleIcon;
        this.selectedTitleIcon = selectedTitleIcon;
    }

    /**
     * Leaves selected false and nextLevelConfiguration null.
     */
    public OptionImpl(String name, String value, Drawable icon, String desc, LockStatus lockStatus) {
        this.name = name;
        this.value = value;
        this.desc = desc;
        this.icon = icon;
        this.lockStatus = lockStatus;
    }

    /**
     * Only overload that sets contentDesc; OptionConfigurationImpl uses it when rebuilding from
     * desc, names and icons lists.
     */
    public OptionImpl(String name,String value,Drawable icon,String desc,String contentDesc,boolean selected){
        this.name = name;
        this.value = value;
        this.desc = desc;
        this.icon = icon;
        this.contentDesc = contentDesc;
        this.selected = selected;
    }

    /**
     * Copies name, value, icon and nested configuration from the data object; desc stays null and
     * selection starts off.
     */
    public OptionImpl(OptionData option){
        this.name = option.name;
        this.value = option.value;
        this.icon = option.icon;
        this.selected = false;
        this.nextLevelConfiguration = option.nextLevelConfiguration;
    }

    /**
     * Form used by OptionConfigurationImpl.addOption and its OptionData rebuild, always with
     * selected true before updateSelection corrects it.
     */
    public OptionImpl(String name, String value, Drawable icon, String desc, boolean selected) {
        this.name = name;
        this.value = value;
        this.desc = desc;
        this.icon = icon;
        this.selected = selected;
    }

    @Override
    public String getContentDesc() {
        return contentDesc;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public Drawable getSelectedIcon() {
        return selectedIcon;
    }

    @Override
    public Drawable getTitleIcon() { return titleIcon; }

    @Override
    public Drawable getSelectedTitleIcon() { return selectedTitleIcon; }

    @Override
    public LockStatus getLockStatus() { return lockStatus; }

    @Override
    public void setLockStatus(LockStatus lockStatus) { this.lockStatus = lockStatus; }

    @Override
    public MenuConfiguration getNextLevelConfiguration() {
        return nextLevelConfiguration;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Stores the flag only; keeping a single option selected is left to the owning configuration.
     */
    @Override
    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    @Override
    public void setView(final View view) {
        this.view = view;
    }

}
