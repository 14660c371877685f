/*
 * Holds one color effect for the menu: the title string resource, an icon id, the device effect
 * value and the name that is persisted as the selection.
 */
package com.huawei.camera2.function.effect;

public class EffectSupport {
    private final int title;
    private final int icon;
    private final byte value;
    private final String name;

    public EffectSupport(int title, int icon, byte value, String name) {
        this.title = title;
        this.icon = icon;
        this.value = value;
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public int getTitle() {
        return title;
    }

    public byte getValue() {
        return value;
    }
}
