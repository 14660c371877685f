/*
 * Shows an icon, a short value label and a content frame holding a FoldingScrollBarItem, all
 * inflated from wave_bar_layout. setIconValue narrows the label horizontally when the text would
 * be wider than 46 dp. getPriority reports a fixed priority of 1.
 */
package com.huawei.camera2.ui.menu.item;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.ui.element.ConflictableRelativeLayout;
import com.huawei.camera2.utils.Util;

public class WaveBar extends ConflictableRelativeLayout {

    private ImageView icon;
    private TextView iconValue;
    private FrameLayout barContent;

    public WaveBar(Context context) {
        this(context, null);
    }

    public WaveBar(Context context, AttributeSet attr) {
        super(context, attr);

        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.wave_bar_layout, this);

        this.icon = (ImageView) layout.findViewById(R.id.wave_icon);
        this.iconValue = (TextView) layout.findViewById(R.id.wave_icon_value);
        Typeface proLKTypeFace = Util.getProLKTypeFace(getContext());
        if (proLKTypeFace != null) {
            this.iconValue.setTypeface(proLKTypeFace);
        }
        this.barContent = (FrameLayout) layout.findViewById(R.id.wave_bar_content);
    }

    private void adjustTypefaceSpaceIfNeed(TextView textView, String text) {
        if (text == null) {
            return;
        }
        // A 0.8 width scale left by an earlier call is reset first, so the new text is measured at
        // normal width and is compressed again only if it needs it.
        if (Math.abs(textView.getTextScaleX() - 0.8) < 0.001) {
            textView.setTextScaleX(1.0f);
        }
        // Text wider than 46 dp, converted to pixels, is drawn at 80 percent width.
        if (textView.getPaint().measureText(text) > Util.dpToPixel(46.0f, getContext())) {
            textView.setTextScaleX(0.8f);
        }
    }

    @Override
    public int getPriority() {
        return 1;
    }

    public void setIcon(Drawable drawable) {
        this.icon.setImageDrawable(drawable);
    }

    public void setIconValue(String text) {
        // The scale is chosen before the text is set; null text skips the check and keeps the
        // current scale.
        adjustTypefaceSpaceIfNeed(iconValue, text);
        this.iconValue.setText(text);
    }

    public void setManualMenuScaleMenuItem(FoldingScrollBarItem item) {
        // Each call adds another child to the frame, and nothing is removed first.
        this.barContent.addView(item);
    }
}
