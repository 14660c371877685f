/*
 * A conflictable layout that shows a single text tip, either as a hint or as a toast; the kind is
 * fixed by the type given at construction. The constructor inflates the stub layout that matches
 * the type. showHint and showToast accept only calls that match that type. On first use they
 * inflate the stub to get the message TextView, then set its text and post show() to the UI
 * thread. hideTip clears the message and posts hide(). The context must be an Activity.
 */
package com.huawei.camera2.ui.element;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewStub;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.TipView;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

/**
 * this class is used to show tips on the screen.
 */
public class TipViewImpl extends ConflictableLayout implements TipView {
    private static final String TAG = "osgi NCAM_" + TipViewImpl.class.getSimpleName();

    /**
     * Fixed at construction; it picks the inflated layout and decides which show method does
     * anything.
     */
    private TipConfiguration.Type type;
    /**
     * Last requested message; empty before any show and after hideTip.
     */
    private String message = "";
    private Context context;
    /**
     * Null until a show call inflates the stub; while it is null, hideTip does nothing.
     */
    private TextView messageView;
    private LayoutInflater inflater;

    public TipViewImpl(Context context, TipConfiguration.Type type) {
        this(context, type, null);
    }

    public TipViewImpl(Context context, TipConfiguration.Type type, AttributeSet attrs) {
        this(context, type, attrs, 0);
    }

    /**
     * The shorter constructors chain here with null attributes and zero style values.
     */
    public TipViewImpl(Context context, TipConfiguration.Type type, AttributeSet attrs, int defStyleAttr) {
        this(context, type, attrs, defStyleAttr, 0);
    }

    public TipViewImpl(Context context, TipConfiguration.Type type, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.context = context;
        this.type = type;
        inflater = LayoutInflater.from(context);

        this.setGravity(Gravity.CENTER_HORIZONTAL);
        // Inflation depends on type, so type has to be assigned above before this call.
        startInflate();
    }

    private void initMessageView() {
        messageView = (TextView) findViewById(R.id.message);
        // The typeface is applied only when both the font and the view were found.
        Typeface author = Util.getLKTypeFace(this.getContext());
        if (author != null && messageView != null) {
            messageView.setTypeface(author);
        }
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public TipConfiguration.Type getType() {
        return type;
    }

    public void hideTip() {
        Log.d(TAG, "hideTip");
        // Before any show there is nothing to hide, and message is left unchanged.
        if (messageView == null) {
            Log.d(TAG, "hideTip messageView is null");
            return;
        }
        message = "";
        // message is cleared at once on the caller's thread, while the view is hidden on the UI
        // thread.
        ActivityUtil.runOnUiThread((Activity) this.context, new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });
    }

    public void showHint(String message){
        Log.d(TAG, "showHint message: " + message);
        // Calls of the wrong kind are logged and dropped without changing message.
        if (type != TipConfiguration.Type.TIP_HINT) {
            Log.d(TAG, "showHint type error");
            return;
        }
        // Stored before the view check, so getMessage returns it even if the view could not be
        // found.
        this.message = message;
        if (messageView == null) {
            // Once inflated, the stub is replaced in the hierarchy, so this lookup succeeds only
            // on the first call.
            ViewStub hintStubView = (ViewStub) this.findViewById(R.id.viestub_on_screen_hint_old);
            if (hintStubView != null) {
                hintStubView.inflate();
                initMessageView();
            }
        }
        if (messageView == null) {
            Log.d(TAG, "showHint messageView is null");
            return;
        }
        messageView.setText(message);
        ActivityUtil.runOnUiThread((Activity) this.context, new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    public void showToast(String message, int duration){
        Log.d(TAG, "showToast message: " + message + " duration" + duration);
        // Same type gate as showHint; duration is only logged here.
        if (type != TipConfiguration.Type.TIP_TOAST) {
            Log.d(TAG, "showToast type error");
            return;
        }
        this.message = message;
        if (messageView == null) {
            ViewStub toastViewStub = (ViewStub) this.findViewById(R.id.viestub_on_screen_toast);
            if (toastViewStub != null) {
                toastViewStub.inflate();
                initMessageView();
            }
        }
        if (messageView == null) {
            Log.d(TAG, "showToast messageView is null");
            return;
        }
        messageView.setText(message);
        ActivityUtil.runOnUiThread((Activity) this.context, new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }


    protected void startInflate() {
        Log.d(TAG, "startInflate");
        // Any other type inflates nothing, and both show methods reject it at their type check.
        switch (type){
            case TIP_HINT:
                inflater.inflate(R.layout.viewstub_on_screen_hint_old, this, true);
                break;
            case TIP_TOAST:
                inflater.inflate(R.layout.viewstub_on_screen_toast, this, true);
                break;
            default:
                break;
        }
    }

}
