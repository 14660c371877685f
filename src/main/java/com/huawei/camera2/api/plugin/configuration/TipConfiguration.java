package com.huawei.camera2.api.plugin.configuration;

import android.view.View;

/**
 * interface of the tip configuration
 */

public interface TipConfiguration extends ConfigurationItem {
    /**
     * All fields are final, so the hint content cannot change after construction.
     */
    class HintContent {
        public final String text;
        public final String optionConfigurationName;
        public final View view;

        /**
         * The parameter order is name then text, unlike the field order. Both are Strings, so
         * swapping them still compiles.
         */
        public HintContent(String optionConfigurationName, String text, View view) {
            this.optionConfigurationName = optionConfigurationName;
            this.text = text;
            this.view = view;
        }
    }

    /**
     * the type of the TipConfiguration
     */
    enum Type {
        /**
         * Callers that switch on this must handle both constants.
         */
        TIP_HINT,
        TIP_TOAST
    }

    /**
     * get the type of tip.
     *
     * @return The type of the tip
     */
    Type getType();

    /**
     * get need the tip be shown
     *
     * @return need the tip be shown
     */
    boolean isNeedShow();

    /**
     * persist the tip
     */
    void persist();

    /**
     * set the tip already shown.
     *
     * @param success true if the tip shown already
     */
    void shown(boolean success);

    /**
     * get the tip has shown.
     *
     * @return The status of the tip
     */
    boolean hasShown();

    /**
     * get the tip show style.
     *
     * @return The style of the toast
     */
    String getTipShowType();

    /**
     * Get hint content
     *
     * @return hint text
     */
    HintContent getHintContent();
}
