package com.huawei.camera2.function.zoom;

/**
 * <P> the superzoom toast show or not manager </P>
 *
 */
public class SuperZoomToastManager {

    /**
     * The flag only ever becomes true, and one instance serves every zoom variant.
     */
    boolean hasShown;

    /**
     * <P>is shown when enter Superzoom</P>
     */
    public boolean hasShown() {
        return hasShown;
    }

    /**
     * <P>set the flag ,when show the tips for Superzoom</P>
     */
    public void setShown() {
        hasShown = true;
    }
}
