package com.huawei.camera2.mode.lightpainting;

import android.graphics.drawable.Drawable;

/**
 * Light painting support.<br>
 * Represent the light painting submode's show.
 */
public class LightPaintingSupport {

    /**
     * All values are fixed at construction; there are no setters.
     */
    private String title;
    private String message;
    private Drawable image;
    /**
     * LightPaintingMenu stores this value and matches it against the saved selection; its items
     * use 2 to 5.
     */
    private byte lightPaintingMode;

    /**
     * Constructor.
     *
     * @param title String
     * @param message String
     * @param image Drawable
     * @param lightPaintingMode byte
     */
    public LightPaintingSupport(String title, String message, Drawable image, byte lightPaintingMode) {
        this.title = title;
        this.message = message;
        this.image = image;
        this.lightPaintingMode = lightPaintingMode;
    }

    /**
     * Get present image.
     *
     * @return Drawable
     */
    public Drawable getImage() {
        return image;
    }

    /**
     * Get light painting mode value.
     *
     * @return byte
     */
    public byte getLightPaintingMode() {
        return lightPaintingMode;
    }

    /**
     * Get light painting submode's message.
     *
     * @return String
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get light painting submode name.
     *
     * @return String
     */
    public String getTitle() {
        return title;
    }
}
