/*
 * Supplies a ListView with one row for each mode that has a description, showing the mode's icon,
 * title and text. updateModeItems replaces the rows along with three optional override texts, and
 * getView uses an override for the photo, video or WhiteBlackMode row when that override is
 * non-null. Every row reports itself disabled, so the list acts only as a display.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Adapter for ListView of mode menu information.
 */
public class ModeMenuInfoAdapter extends BaseAdapter {
    private final Context context;
    private String normalPhotoDesc;
    private String normalVideoDesc;
    private String monoModeDesc;
    /**
     * Holds only the modes whose modeDesc is non-null; it is rebuilt on every updateModeItems
     * call.
     */
    private List<ModePluginWrap> modeItems = new ArrayList<>();

    public ModeMenuInfoAdapter(final Context context) {
        this.context = context;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Together with isEnabled returning false, this means no row accepts selection or taps.
        return false;
    }

    @Override
    public int getCount() {
        return modeItems.size();
    }

    @Override
    public Object getItem(int position) {
        return modeItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position, so ids change when the list changes.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ModePluginWrap info = modeItems.get(position);
        if (view == null) {
            // Reuses convertView when the list offers one and inflates a new row only otherwise.
            view = View.inflate(context, R.layout.mode_menu_info_item, null);
        }
        ImageView modeIcon = (ImageView) view.findViewById(R.id.mode_icon);
        TextView modeTitle = (TextView) view.findViewById(R.id.mode_title);
        TextView modeDesc = (TextView) view.findViewById(R.id.mode_desc);
        // Each row gets its own drawable created from the icon's constant state, so state changes
        // on a row do not touch the mode's shared icon object.
        modeIcon.setImageDrawable(info.getModeConfiguration().modeIcon.getConstantState().newDrawable());
        modeIcon.setActivated(false);
        Util.setLKTypeFace(context, modeTitle);
        Util.setLKTypeFace(context, modeDesc);
        modeTitle.setText(info.getModeConfiguration().modeTitle);
        // The override text is chosen by mode name and used only when it is non-null. For example,
        // with normalVideoDesc null, the video row falls back to its own modeDesc.
        if(Objects.equals(info.getModeConfiguration().modeName, "com.huawei.camera2.mode.photo.PhotoMode") && normalPhotoDesc != null){
            modeDesc.setText(normalPhotoDesc);
        }else if (Objects.equals(info.getModeConfiguration().modeName, "com.huawei.camera2.mode.video.VideoMode") && normalVideoDesc != null) {
            modeDesc.setText(normalVideoDesc);
        }else if (Objects.equals(info.getModeConfiguration().modeName, "com.huawei.camera2.mode.whiteblack.WhiteBlackMode") && monoModeDesc != null){
            modeDesc.setText(monoModeDesc);
        } else {
            modeDesc.setText(info.getModeConfiguration().modeDesc);
        }
        return view;
    }
    /**
     * Update the shown modes for the mode menu informations.
     *
     * @param modes shown modes for options menu items
     * @param normalPhotoDesc normalModeDesc
     * @param monoModeDesc monoModeDesc
     */
    public void updateModeItems(List<ModePluginWrap> modes, String normalPhotoDesc, String normalVideoDesc, String monoModeDesc) {
        this.normalPhotoDesc = normalPhotoDesc;
        this.normalVideoDesc = normalVideoDesc;
        this.monoModeDesc = monoModeDesc;
        // Clears the rows before refilling them, so modes must not be null; modes without a
        // description are left out, and notifyDataSetChanged makes the list redraw.
        modeItems.clear();
        for (ModePluginWrap modePluginWrap: modes) {
            if (modePluginWrap.getModeConfiguration().modeDesc != null) {
                modeItems.add(modePluginWrap);
            }
        }
        notifyDataSetChanged();
    }
}
