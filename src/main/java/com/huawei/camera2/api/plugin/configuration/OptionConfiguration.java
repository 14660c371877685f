package com.huawei.camera2.api.plugin.configuration;

import android.graphics.drawable.Drawable;
import android.util.Size;
import android.view.View;

import com.huawei.camera2.api.plugin.constant.LockStatus;

import java.util.List;

/**
 * interface of the Menu configuration
 *
 */

public interface OptionConfiguration extends MenuConfiguration {
    /**
     * Default supported NullOption
     */
    class NullOption implements Option {
        /**
         * NullOption is a no-op placeholder. Drawable getters return null, text getters return
         * empty strings, and every setter discards its argument.
         */
        @Override
        public Drawable getIcon() {
            return null;
        }

        /**
         * Name, description and content description are empty strings rather than null.
         */
        @Override
        public String getName() {
            return "";
        }

        @Override
        public String getDesc() {
            return "";
        }

        @Override
        public String getContentDesc() {
            return "";
        }

        @Override
        public Drawable getTitleIcon() {
            return null;
        }

        /**
         * Unlike the text getters, the value is null, so code reading option values must handle
         * null.
         */
        @Override
        public String getValue() {
            return null;
        }

        /**
         * There is never a next level from this option.
         */
        @Override
        public MenuConfiguration getNextLevelConfiguration() {
            return null;
        }

        /**
         * The argument is ignored, so isSelected() stays false even after setSelected(true).
         */
        @Override
        public void setSelected(boolean isSelected) {
        }

        @Override
        public boolean isSelected() {
            return false;
        }

        /**
         * The view is dropped, and getView() always returns null.
         */
        @Override
        public void setView(View view) {
        }

        @Override
        public View getView() {
            return null;
        }

        /**
         * The status is ignored, and getLockStatus() always reports UNLOCKABLE.
         */
        @Override
        public void setLockStatus(LockStatus status) {
        }

        @Override
        public LockStatus getLockStatus() {
            return LockStatus.UNLOCKABLE;
        }

        @Override
        public Drawable getSelectedIcon() {
            return null;
        }

        @Override
        public Drawable getSelectedTitleIcon() {
            return null;
        }
    }

    /**
     * the type of the option configuration
     */
    enum Type {
        /**
         * Constants keep declaration order, so inserting one before the end shifts ordinal() for
         * those after it. RangeConfiguration and TipConfiguration each declare their own Type, so
         * a class implementing more than one of them must qualify the name.
         */
        TOGGLE_ITEM,
        DESCRIBED_TOGGLE_ITEM,
        SINGLE_CHOICE_ITEM,
        FOLD_ITEM,
        POP_UP_ITEM,
        SWITCH_ITEM,
        MULTI_BUTTON_ITEM,
        PRO_MENU_ITEM,
        PRO_SCALE_IMAGE,
        PRO_SCALE_TEXT,
        FOLDING_SCROLL,
        /**
         * A separate constant from RangeConfiguration.Type.WAVE_BAR_ITEM. The two belong to
         * different enums and never compare equal.
         */
        WAVE_BAR,
        TOGGLE_BUTTON
    }

    /**
     * interface of the option in the specified option menu
     */
    interface Option {
        /**
         * get the icon drawable of the option
         *
         * @return drawable of the icon
         */
        Drawable getIcon();

        /**
         * get the name of the option
         *
         * @return name of the option
         */
        String getName();

        /**
         * get the description of the option
         *
         * @return the description
         */
        String getDesc();

        /**
         * get the content description of the option
         *
         * @return the content description
         */
        String getContentDesc();

        /**
         * get the icon drawable of the option title
         *
         * @return drawable of the icon
         */
        Drawable getTitleIcon();


        /**
         * get the value of the option
         *
         * @return value of the option
         */
        String getValue();

        /**
         * get the MenuConfiguration of the next level for the option
         *
         * @return MenuConfiguration of the next level for the option
         */
        MenuConfiguration getNextLevelConfiguration();

        /**
         * set the selected status
         *
         * @param isSelected selected status
         */
        void setSelected(boolean isSelected);

        /**
         * get the selected status
         *
         * @return if option should show selected status
         */
        boolean isSelected();

        /**
         * Set option view
         *
         * @param view option view
         */
        void setView(View view);

        /**
         * Get option view
         *
         * @return option view
         */
        View getView();

        /**
         * set option lock status
         *
         * @param status true, if set option lock successfully
         */
        void setLockStatus(LockStatus status);

        /**
         * get option lock status
         *
         * @return Option lock status
         */
        LockStatus getLockStatus();

        /**
         * get selected drawable of the option when you press
         *
         * @return drawable of selected icon
         */
        Drawable getSelectedIcon();

        /**
         * get selected icon drawable of the option title when you press
         *
         * @return drawable of the selected icon
         */
        Drawable getSelectedTitleIcon();
    }

    /**
     * get the icon.
     *
     * @return the drawable of the icon. Default, null
     */
    Drawable getIcon();

    /**
     * Set remark.
     *
     * @param remark the remark
     */
    void setRemark(String remark);

    /**
     * Get remark.
     *
     * @return the remark
     */
    String getRemark();

    /**
     * Get The secondary view.
     *
     * @return The view hold the seekbar scale
     */
    View getSecondView();

    /**
     * Set The secondary view.
     *
     * @param view view
     */
    void setSecondView(View view);

    /**
     * the scale step for bottom scale view
     *
     * @return the less unit step for the option
     */
    int getScaleStep();

    /**
     * the view should show single option or not.
     * For the view depends on the option size, default show single option
     *
     * @return the view should show single option or not
     */
    boolean isShowSingleOption();

    /**
     * Set view should show single option.
     * For the view depends on the option size
     *
     * @param showSingleOption view should show single option or not
     */
    void setShowSingleOption(boolean showSingleOption);

    /**
     * get the options include name, icon and nextLevelConfiguration
     *
     * @return a list of {@link Option}
     */
    List<Option> getOptions();

    /**
     * get the selected option
     *
     * @return the first selected {@link Option}, or a {@link NullOption} when none is selected
     */
    Option getSelectedOption();

    /**
     * get the type of the OptionConfiguration
     *
     * @return the type of the configuration
     */
    Type getType();

    /**
     * update options
     *
     * @param icons       the list of the icons
     * @param options     the list of the options
     * @param currentName the current name
     */
    void updateOptions(final String[] icons, final String[] options, final String currentName);

    /**
     * update options
     *
     * @param icons       the list of the icons
     * @param names       the list of the options' name
     * @param currentName the current name
     */
    void updateOptions(List<String> icons, List<String> names, final List<Drawable> rotateIcons, final List<String> desc, List<String> unselectedIcon, String currentName);

    /**
     * update options
     *
     * @param optionDataList     list of the options
     * @param currentOptionValue the type of the OptionConfiguration
     */
    void updateOptions(final List<OptionData> optionDataList, final String currentOptionValue);

    /**
     * Update options
     *
     * @param options the list of the options
     * @param titles  the list of the titles
     * @param icons   the list of the icons
     */
    void updateOptions(final String[] options, final String[] titles, final Drawable[] icons);

    /**
     * Update options
     *
     * @param options     the list of the options
     * @param sizes       size list
     * @param currentName the current name
     */
    void updateOptions(final String[] options, final Size[] sizes, final String currentName);
}
