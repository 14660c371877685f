package com.huawei.camera2.function.watermark.wm;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.ResourceUtil;
import com.huawei.watermark.ui.watermarklib.WMLocalLibBaseView;

public class CameraWMLocalLibBaseView extends WMLocalLibBaseView {

    public CameraWMLocalLibBaseView(Context context) {
        super(context);
        setBackgroundColor();
        addTitleTextView(context);
        setContentDescription(
                this.getContext().getResources().getString(R.string.Title_localwatermark_titleprompt));
    }

    /**
     * The title is added as GONE, so it takes no layout space until it is shown; its colour
     * 0xe5ffffff is white at about 90% alpha.
     */
    public void addTitleTextView(Context context) {
        TextView textView = new TextView(context);
        textView.setVisibility(GONE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                getContext().getResources().getDimensionPixelSize(R.dimen.watermark_locallibpage_title_view_height));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(0xe5ffffff);
        // The size is given in raw pixels because the dimension is already in pixels, so it is not
        // scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.watermark_locallibpage_title_textview_textsize));
        textView.setText(ResourceUtil.getStringId(context, "Title_localwatermark_titleprompt"));
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setLayoutParams(layoutParams);
        addView(textView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void setLayoutParams() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
    }

    @Override
    public void setBackgroundColor() {
        // 0xcc000000 is black at 80% alpha (0xcc is 204 of 255).
        this.setBackgroundColor(0xcc000000);
    }

    @Override
    public void onOrientationChanged(int orientation) {
    }
}
