/*
 * Builds a non-cancelable dialog that lists the distinct labels of the given permissions,
 * preferring each one's group label, with a count sentence above them. The constructor registers
 * on the module bus so that orientation events can rotate the dialog through DialogRotate. The
 * context must be both a BusController and an Activity, since it is cast to each. The single
 * negative button clears the rotator, unregisters from the bus and finishes the activity, so show
 * must not be called after it.
 */
package com.huawei.camera.controller.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.BusController;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.ui.element.DialogRotate;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.Set;

/**
 * permission info dialog listing the permission groups to request
 */

public class PermissionInfoDialog {
    private AlertDialog mAlertDialog;
    private Context context;
    private Bus bus;
    private DialogRotate mDialogRotate;
    /**
     * A set, so several permissions sharing one group label appear once; HashSet iteration means
     * the listed order is not defined.
     */
    private Set<String> mPermissionGroup = new HashSet<>();

    /**
     * initialize permission info dialog
     * @param context context
     * @param permissions permissions to show info
     */
    public PermissionInfoDialog(Context context, String[] permissions) {
        this.context = context;
        mDialogRotate = new DialogRotate();
        // Registers before show, so orientation events can arrive early; onOrientationChanged then
        // only updates DialogRotate's orientation.
        initBus();
        mAlertDialog = createPermissionInfoDialog();
        // May receive null when no label resolves, leaving only the title and button.
        mAlertDialog.setView(inflateContentView(permissions));
    }

    /**
     * create permission prompt Dialog
     */
    private AlertDialog createPermissionInfoDialog() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.low_battery_not_use_camera_calling_title)
                .setNegativeButton(R.string.accessibility_review_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                //unregister
                                mDialogRotate.setDialog(null);
                                // Clearing this makes onOrientationChanged ignore later events.
                                mDialogRotate = null;
                                bus.unregister(PermissionInfoDialog.this);
                                ((Activity) context).finish();
                            }
                        })
                .create();
        // Back and outside touches cannot dismiss it, so the button, which does the bus
        // unregistration, is the only way out.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * create permission's text view
     * @param text the text to create
     * @return text view
     */
    private TextView createPermissionItemView(String text) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Prefixes each label with a middle-dot bullet.
        textView.setText("\u00b7" + text);
        textView.setTextColor(context.getColor(R.color.permission_info_dialog_content_text_color));
        // getDimension already returns pixels, so the PX unit stops the size being scaled twice.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(
                        R.dimen.permission_info_dialog_content_text_size));
        return textView;
    }

    /**
     * create permission info's dialog view
     * @param permissions permission list
     * @return the view to show
     */
    private View inflateContentView(String[] permissions) {
        if (permissions != null && permissions.length > 0) {
            queryPermissionInfoLabel(permissions);
            // Null here when every permission was empty, unknown or unlabeled.
            if (mPermissionGroup.size() <= 0) {
                return null;
            }
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.permission_info_dialog_content, null);
            TextView textView = (TextView) view.findViewById(R.id.txt_content);
            int permissionNum = mPermissionGroup.size();
            Resources resources = context.getResources();
            // The count picks the plural form and also fills the format argument; three
            // permissions resolving to two labels give 2.
            textView.setText(resources.getQuantityString(
                    R.plurals.permission_info_dialog_text_content, permissionNum, permissionNum));
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.layout_permissions);

            for (String item : mPermissionGroup) {
                linearLayout.addView(createPermissionItemView(item));
            }
            return view;
        }
        return null;
    }

    /**
     * initialize module bus
     */
    private void initBus() {
        bus = ((BusController) context).getBus();
        bus.register(this);
    }

    /**
     * Query label resource of the specified permission
     * @param permissions permission list
     */
    private void queryPermissionInfoLabel(String[] permissions) {
        PackageManager packageManager = context.getPackageManager();
        // several permissions may share one group, so labels are collected in a set
        for (String permission : permissions) {
            // Skips null or empty names without a lookup.
            if (TextUtils.isEmpty(permission)) {
                continue;
            }
            PermissionInfo permissionInfo = null;
            try {
                permissionInfo = packageManager.getPermissionInfo(permission, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("PermissionInfoDialog",
                        "checkRequest: Fail to get permission info : " + permission);
                // Unknown permission names are dropped and logged rather than failing the dialog.
                continue;
            }
            CharSequence permissionLabel = null;
            // A permission in a group uses the group label; if it has none or the group lookup
            // fails, the permission's own label is used below.
            if (permissionInfo.group != null) {
                try {
                    PackageItemInfo packageItemInfo = packageManager.getPermissionGroupInfo(
                            permissionInfo.group, 0);
                    permissionLabel = packageItemInfo.loadLabel(packageManager);
                } catch (PackageManager.NameNotFoundException e) {
                    permissionLabel = null;
                }
            }
            if (permissionLabel == null) {
                permissionLabel = permissionInfo.loadLabel(packageManager);
            }
            // Empty labels are dropped, so permissionNum counts only labels that will show.
            if (permissionLabel != null && permissionLabel.length() > 0) {
                mPermissionGroup.add(permissionLabel.toString());
            } else {
                Log.d("PermissionInfoDialog",
                        "checkRequest: Fail to get permission label : " + permission);
            }
        }
    }

    /**
     * The callback occurs when the device orientation changes.
     * @param event device orientation changes' change
     */
    @Subscribe
    public void onOrientationChanged(
            GlobalChangeEvent.OrientationChanged event) {
        // Rotation is applied only where the configuration supports it.
        if (!CustomConfigurationUtil.isSupportRotation()) {
            return;
        }
        if (event == null) {
            return;
        }
        int orientation = event.orientationChanged;
        // -1 is skipped as no usable orientation, and a null rotator means the dialog was already
        // closed.
        if (orientation != -1 && mDialogRotate != null) {
            mDialogRotate.setOrientation(orientation, true);
        }
    }

    /**
     * show dialog info
     */
    public void show() {
        mAlertDialog.show();
        // Attached after show so the rotator works on a dialog that is already displayed, then set
        // at once to the current screen orientation instead of waiting for an event.
        mDialogRotate.setDialog(mAlertDialog);
        mDialogRotate.setOrientation(mDialogRotate.getScreenOrientation(), true);
    }
}
