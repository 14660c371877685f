package com.huawei.cardreader.ui;

/**
 * A card reader view that turns as a whole to follow the device orientation; CardCamera does not
 * walk into its children.
 */
public interface Rotatable extends com.huawei.camera2.ui.element.Rotatable {
}
