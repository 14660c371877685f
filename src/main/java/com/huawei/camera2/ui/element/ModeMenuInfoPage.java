/*
 * Displays a page with a title, a back button and a list of mode descriptions supplied by
 * ModeMenuInfoAdapter. onFinishInflate finds the views from the inflated layout, sets up the back
 * button and attaches the adapter. The back button hides the page through the overridden
 * setVisibility, which passes every visibility change on to the registered listener.
 * updateShownModes only forwards new modes and texts to the adapter.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;

import java.util.List;

/**
 * The page contains mode information and back button.
 */
public class ModeMenuInfoPage extends LinearLayout {
    private View btnBack;
    private ListView lstModeInfo;
    private OnVisibilityChangedListener onVisibilityChangedListener;
    /**
     * Field initializers run after the superclass constructor, so getContext() already returns the
     * view's context here.
     */
    private ModeMenuInfoAdapter adapter = new ModeMenuInfoAdapter(getContext());

    public ModeMenuInfoPage(Context context) {
        super(context);
    }

    public ModeMenuInfoPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModeMenuInfoPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        btnBack = findViewById(R.id.btn_mode_menu_information_back);
        // In right-to-left layouts the back arrow is turned 180 degrees so that it points the
        // other way.
        if(UIUtil.isLayoutDirectionRTL(getContext())) {
            btnBack.setRotation(180);
        }
        btnBack.setContentDescription(getContext().getString(R.string.accessibility_inrformation_back));
        lstModeInfo = (ListView) findViewById(R.id.mode_menu_information_list);
        TextView modeInfoString = (TextView) findViewById(R.id.btn_mode_menu_information_title);
        Util.setLKTypeFace(getContext(), modeInfoString);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding goes through the overridden setVisibility, so the listener learns of the
                // change to GONE.
                setVisibility(GONE);
            }
        });
        lstModeInfo.setAdapter(adapter);
    }
    /**
     *
     * @param listener the OnVisibilityChangedListener
     */
    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        onVisibilityChangedListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The listener is told after every call, including calls that leave the visibility
        // unchanged.
        if (onVisibilityChangedListener != null) {
            onVisibilityChangedListener.onVisibilityChanged(visibility);
        }
    }
    /**
     * update shown modes for mode details
     *
     * @param shownModes shown modes for optimize mode
     * @param normalPhotoDesc  normalPhotoDesc
     * @param normalVideoDesc normalVideoDesc
     * @param monoModeDesc monoModeDesc
     */
    public void updateShownModes(List<ModePluginWrap> shownModes, String normalPhotoDesc, String normalVideoDesc, String monoModeDesc) {
        // The adapter keeps only modes with a description and applies the override texts when it
        // draws the rows.
        adapter.updateModeItems(shownModes,normalPhotoDesc,normalVideoDesc,monoModeDesc);
    }
    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(int visibility);
    }
}
