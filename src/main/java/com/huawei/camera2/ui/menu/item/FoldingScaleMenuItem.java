/*
 * Horizontal scale bar used inside FoldingMenuBar for one RangeConfiguration. init copies the
 * configuration's range, step, drawables and texts into the inherited WaveHorizontalBar setup.
 * moving writes each scale value back to the bar's icon text through the configuration's view.
 */
package com.huawei.camera2.ui.menu.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.ui.element.ScaleBar;
import com.huawei.camera2.ui.element.WaveHorizontalBar;

public class FoldingScaleMenuItem extends WaveHorizontalBar {
    /**
     * Last value read from the scale bar; it is only written, in moving.
     */
    private float currentvalue;
    private RangeConfiguration item;

    public FoldingScaleMenuItem(Context context) {
        super(context);
    }

    @Override
    public void changed(MenuConfiguration item) {
        this.scaleBar.changed(item);
    }

    @Override
    protected void initView(Context context) {
        // attachToRoot set to true adds the layout under this view, which lets the findViewById
        // calls below succeed.
        LayoutInflater.from(context).inflate(R.layout.folding_menu_scale_layout, this, true);
        this.waveSeekBar = (RelativeLayout) findViewById(R.id.wave_seek_bar_layout);
        this.scaleBar = (ScaleBar) findViewById(R.id.vertical_bar);
        // false keeps the scale bar horizontal, and registering this item as listener routes scale
        // movement to moving below.
        this.scaleBar.setToVerticalLayout(false);
        this.scaleBar.setMovingListener(this);
        setOnTouchEvent(this.waveSeekBar);
    }

    public void init(RangeConfiguration item) {
        this.item = item;
        // The step value is parsed as a float and the diff value as an int, so a non-numeric
        // string in either throws NumberFormatException.
        super.init(item.getRank(), Float.valueOf(item.getSeekBarMinSize()), Float.valueOf(item.getSeekBarMidSize()), Float.valueOf(item.getSeekBarMaxSize()), item.getMinusDescription(), item.getPlusDescription(), item.getValueDescription(), item.getValueDescriptionType(), Float.valueOf(item.getValue()), Float.parseFloat(item.getSeekBarStepValue()), Integer.parseInt(item.getSeekBarDiffValue()), item.getProgressDrawable(), item.getMinusDrawable(), item.getPlusDrawable(), item.getThumbDrawable(), item.getTitle(), item.getMinMaxUiType(), item.getTipVisibility(), item.getLevelVisibility(), false, item);
    }

    @Override
    public void moving(ScaleBar host, float value) {
        // Takes the value from host, not from the value argument.
        this.currentvalue = host.getValue();
        // item stays null until init runs, so earlier moves only update currentvalue; the
        // configuration's view must be a FoldingMenuBar or the cast throws.
        if (this.item != null) {
            ((FoldingMenuBar) this.item.getView()).setIconValue(this.item.getShowValue(this.currentvalue));
        }
    }
}
