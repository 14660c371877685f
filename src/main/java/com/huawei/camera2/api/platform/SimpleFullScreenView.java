package com.huawei.camera2.api.platform;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Simple view for platform show
 * 1. View: the view must be set
 * 2. Area: the default area to hide is MAIN_UI_AEARS
 * 3. OnBackPressed: return false
 * 4. Lifetime: do nothing
 * 5. Other: isHideOnPause and isNeedDisableFlash return true, the others return false
 */
public class SimpleFullScreenView implements FullScreenView {
    private View fullScreenView;
    private final List<MainUiAears> needHideAreas;
    private String tag;

    /**
     * Hides only MAIN_UI_AEARS. The singleton list is immutable, so callers must not modify what
     * needHideAreas returns.
     */
    public SimpleFullScreenView(View view) {
        fullScreenView = view;
        needHideAreas = Collections.singletonList(MainUiAears.MAIN_UI_AEARS);
    }

    /**
     * The given list is kept as is, without a copy. Later changes by the caller show through
     * needHideAreas, and a null list is returned as null.
     */
    public SimpleFullScreenView(View view, List<MainUiAears> areas) {
        fullScreenView = view;
        needHideAreas = areas;
    }

    @Override
    public View getView() {
        return fullScreenView;
    }

    @Override
    public List<MainUiAears> needHideAreas() {
        return needHideAreas;
    }

    @Override
    public boolean isHideOnPause() {
        // Always true here, as is isNeedDisableFlash, while events and the preview background are
        // always off.
        return true;
    }

    @Override
    public boolean canAcceptEvent() {
        return false;
    }

    @Override
    public boolean hasPreview() {
        return false;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean isNeedDisableFlash() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Never consumes the back press.
        return false;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // do nothing
    }
}
