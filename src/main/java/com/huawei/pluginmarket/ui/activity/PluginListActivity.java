/*
 * Shows the plugin list screen, first asking the user about network use unless that was already
 * accepted. onCreate reads the zone flag from the launching intent's extras or from saved state.
 * It then calls initPluginListFragment at once if the list was already built or the "do not tip"
 * preference is set; otherwise it shows the dialog, whose OK button makes that call and whose
 * cancel paths finish the activity. initPluginListFragment sets the layout and action bar,
 * attaches or finds the list fragment, and creates a presenter for it over the shared plugin
 * model. The zone and init flags go into saved state so a recreated activity skips the dialog.
 */
package com.huawei.pluginmarket.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.pluginmarket.model.PluginInfoModelImpl;
import com.huawei.pluginmarket.model.source.remote.RemotePluginInfoModel;
import com.huawei.pluginmarket.presenter.impl.PluginListPresenterImpl;
import com.huawei.pluginmarket.ui.contract.PluginListContract;
import com.huawei.pluginmarket.util.ReporterUtil;
import com.huawei.pluginmarket.util.Util;

/**
 * plugin list activity for showing plugin list.
 */
public class PluginListActivity extends Activity {

    private static final String TAG = "PluginListActivity";

    /**
     * Preference key for skipping the tip dialog; onCreate reads it, and the dialog checkbox and
     * OK button write it.
     */
    private static final String NOT_TIP = "not_tip_more";

    private PluginListContract.PluginListPresenter mPresenter = null;

    private PluginListFragment listFragment;

    private SharedPreferences preferences = null;

    /**
     * Stays true when the intent has no extras, but becomes false when extras exist without the
     * "isChinaZone" key, since getBoolean defaults to false. It picks the action bar title and is
     * handed to the presenter.
     */
    private boolean isChinaZone = true;

    private AlertDialog dialog = null;

    /**
     * Set once initPluginListFragment has run and saved as "isInit", so a recreated activity
     * rebuilds the list without asking again.
     */
    private boolean init = false;

    /**
     * init network use tips dialog.
     *
     * @param savedInstanceState saved state passed on to the plugin list setup
     */
    private void initNetworkUseTipsDialog(final Bundle savedInstanceState) {
        // The dialog is only built here; onCreate decides whether to show it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getResources()
                .getIdentifier("androidhwext:style/Theme.Emui.Dialog.NoActionBar", null, null));
        View layout = getLayoutInflater().inflate(R.layout.network_tips_dialog_layout, null);
        TextView mConfirmation = (TextView) layout.findViewById(R.id.network_tips);
        final CheckBox check = (CheckBox) layout.findViewById(R.id.not_more);
        Util.setLKTypeFace(getBaseContext(), mConfirmation, check);
        // Starts checked, so pressing OK without touching the box stores true and the dialog will
        // not appear on later launches.
        check.setChecked(true);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check.isChecked()) {
                    // Each toggle is committed at once, so the latest choice is kept even if the
                    // user then leaves through cancel.
                    preferences.edit().putBoolean(NOT_TIP, true).commit();
                } else {
                    preferences.edit().putBoolean(NOT_TIP, false).commit();
                }
            }
        });
        builder.setView(layout);
        builder.setTitle(R.string.network_tips_title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Builds the list with the same saved state that onCreate received, then stores
                // the checkbox choice.
                initPluginListFragment(savedInstanceState);
                if (check.isChecked()) {
                    preferences.edit().putBoolean(NOT_TIP, true).commit();
                } else {
                    preferences.edit().putBoolean(NOT_TIP, false).commit();
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        dialog = builder.create();
        // Outside touches do not dismiss it; the back key triggers the cancel listener, which
        // finishes the activity like the cancel button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    private void initPluginListFragment(Bundle savedInstanceState) {
        Log.d(TAG, "initPluginListFragment");

        // The layout is set only here, so while the dialog is up the activity has no content of
        // its own.
        setContentView(R.layout.activity_plugin_list);

        //init action title.
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getDrawable(R.drawable.ic_camera_back);
        upArrow.setAutoMirrored(true);
        bar.setHomeAsUpIndicator(upArrow);
        int title = isChinaZone ? R.string.plugin_market_title : R.string.title_more;
        bar.setTitle(title);
        bar.setHomeActionContentDescription(getApplicationContext().getString(R.string.accessibility_camera_back));

        FragmentManager fragmentManager = getFragmentManager();
        // After recreation the framework restores the fragment into the container, so it is looked
        // up first to avoid adding a second one.
        listFragment = (PluginListFragment) fragmentManager.findFragmentById(R.id.plugin_list_container);
        if (null == listFragment) {
            listFragment = new PluginListFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.plugin_list_container, listFragment, "pluginlist");
            transaction.commit();
        } else {
            // Looks the restored fragment up again by the tag used when it was added.
            listFragment = (PluginListFragment) fragmentManager.findFragmentByTag("pluginlist");
        }

        //init presenter for fragment
        RemotePluginInfoModel remoteDataSource = RemotePluginInfoModel.getInstance(getApplicationContext());
        PluginInfoModelImpl mPluginInfoModel = PluginInfoModelImpl.getInstance(getApplicationContext(),
                remoteDataSource);
        mPresenter = new PluginListPresenterImpl(getApplicationContext(), listFragment, mPluginInfoModel, isChinaZone);
        init = true;

        // Written to the same preferences file that PluginListFragment opens.
        preferences.edit().putBoolean("first_access", false).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "PluginListActivity is Create");
        preferences = getSharedPreferences("noRestoredPreferences", Context.MODE_PRIVATE);
        initNetworkUseTipsDialog(savedInstanceState);

        if (null == savedInstanceState) {
            Intent intent = getIntent();


            if (null != intent) {
                Bundle bundle = intent.getExtras();

                if (null != bundle) {
                    isChinaZone = bundle.getBoolean("isChinaZone");
                }
            }

            // A fresh launch always goes through the tip check below.
            init = false;

        } else {
            isChinaZone = savedInstanceState.getBoolean("isChinaZone");
            init = savedInstanceState.getBoolean("isInit");
        }

        Log.d(TAG, "isChinaZone is " + isChinaZone);

        // Either a restored init state or the stored preference skips the dialog.
        if (init || preferences.getBoolean(NOT_TIP, false)) {
            initPluginListFragment(savedInstanceState);
        } else {
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mPresenter is still null if the dialog was cancelled before the list was built.
        if (null != mPresenter) {
            mPresenter.onDestory();
        }
    }

    /**
     * listener for click on back key.
     *
     * @param item the selected menu item
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ReporterUtil.atMoreModeBack(getApplicationContext());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState,isChinaZone is " + isChinaZone);
        // Written before super so both flags are in the bundle handed back to onCreate.
        outState.putBoolean("isChinaZone", isChinaZone);
        outState.putBoolean("isInit", init);
        super.onSaveInstanceState(outState);
    }
}
