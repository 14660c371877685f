package com.huawei.camera2.utils;

import com.huawei.camera2.utils.constant.ConstantValue;

public class WaterMarkUtil {
    /**
     * get layout type of preview size
     * 
     * @param width
     *            preview width
     * @param height
     *            preview height
     * @return 0:1:1, 1:4:3 or other, 2:16:9
     */
    public static int consCameraSizeType(int width, int height) {
        // Long side over short side, so orientation does not matter: 1920x1080 gives 1.78, type 2.
        // A zero side gives Infinity or NaN, and both fall through to 1.
        int min = (width < height) ? width : height;
        int max = (height > width) ? height : width;
        float ratio = ((float) max) / min;
        // Each ratio matches within ±0.05.
        if (Math.abs(ratio - 1f) < 0.05f) {
            return 0;// ratio1:1
        }
        if (Math.abs(ratio - 4f / 3) < 0.05f) {
            return 1;// ratio4:3
        }
        if (Math.abs(ratio - 16f / 9) < 0.05f) {
            return 2;// ratio16:9
        }
        // Ratios matching none of the three are laid out as 4:3.
        return 1;
    }

    /**
     * get draw layout of preview
     * 
     * @param previewWidth
     *            preview width
     * @param previewHeight
     *            preview height
     * @param screenWidth
     *            screen width
     * @param screenHeight
     *            screen height
     * @return the layout position of preview on the screen
     */
    public static int[] setWaterMarkLayout(int previewWidth, int previewHeight, int screenWidth, int screenHeight) {
        int type = consCameraSizeType(previewWidth, previewHeight);
        int top = 0;
        int padding = 0;
        switch (type) {
            case 0:
                if (AppUtil.isTabletProduct()) {
                    padding = AppUtil.getPADDINGBOTTOM1B1ForPad();
                } else {
                    padding = AppUtil.toBaseDimension(AppUtil.dpToPixel(160));
                }
                // Assumes the square preview is screenWidth tall and sits just above the bottom
                // padding.
                top = screenHeight - screenWidth - padding;
                break;
            case 1:
                top = ConstantValue.PREVIEW_MARGIN_TOP;
                if (!AppUtil.isTabletProduct()) {
                    padding = AppUtil.toBaseDimension(AppUtil.dpToPixel(160))
                                                        - ConstantValue.PREVIEW_MARGIN_TOP;
                } else {
                    padding = AppUtil.toBaseDimension(AppUtil.getPADDINGBOTTOM4B3ForPad());
                }
                break;
            default:
                // 16:9 and other type-2 ratios keep top at 0.
                padding = AppUtil.toBaseDimension(AppUtil.dpToPixel(160));
                break;
        }
        int visiblePartWidth = screenWidth;
        // Layout is {left, top, right, bottom padding, visible width, visible height}. For
        // example, screenHeight 2000, top 0 and padding 300 give a visible height of 1700.
        int rootPadding[] = {0, top, 0, padding, visiblePartWidth, screenHeight - top - padding};
        return rootPadding;
    }
}
