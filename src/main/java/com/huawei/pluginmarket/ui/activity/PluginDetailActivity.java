/*
 * Shows the plugin detail screen. It sets up the action bar with a back arrow and a title, and
 * adds a PluginDetailFragment to the container, passing the launching intent's extras as its
 * arguments. It then builds a PluginDetailPresenterImpl that ties that fragment to a
 * PluginInfoModelImpl backed by the remote model.
 */
package com.huawei.pluginmarket.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import com.bumptech.glide.R;
import com.huawei.pluginmarket.model.PluginInfoModelImpl;
import com.huawei.pluginmarket.model.source.remote.RemotePluginInfoModel;
import com.huawei.pluginmarket.presenter.impl.PluginDetailPresenterImpl;
import com.huawei.pluginmarket.ui.contract.PluginDetailContract;

/**
 * PluginDetailActivity.
 */
public class PluginDetailActivity extends Activity {
    PluginDetailFragment detailFragment;
    private PluginDetailContract.PluginDetailPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_detail);

        ActionBar actionBar = getActionBar();
        // The up arrow is auto-mirrored so it flips in right-to-left layouts.
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getDrawable(R.drawable.ic_camera_back);
        upArrow.setAutoMirrored(true);
        actionBar.setHomeAsUpIndicator(upArrow);
        actionBar.setTitle(R.string.plugin_detail);

        // After a configuration change the fragment manager restores the fragment, so a new one is
        // created and given the intent extras only when the container is empty; otherwise the
        // instance is looked up by the tag it was added under.
        detailFragment = (PluginDetailFragment) getFragmentManager().
                findFragmentById(R.id.plugin_detail_container);
        if (detailFragment == null) {
            detailFragment = new PluginDetailFragment();
            detailFragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.plugin_detail_container, detailFragment, "plugindetail");
            transaction.commit();
        } else {
            detailFragment = (PluginDetailFragment) getFragmentManager().findFragmentByTag("plugindetail");
        }

        // A fresh presenter is built on every onCreate, including recreation, and both models come
        // from getInstance with the application context.
        RemotePluginInfoModel remotePluginInfoModel = RemotePluginInfoModel.getInstance(getApplicationContext());
        PluginInfoModelImpl pluginInfoModel =
                PluginInfoModelImpl.getInstance(getApplicationContext(), remotePluginInfoModel);
        mPresenter = new PluginDetailPresenterImpl(getApplicationContext(), detailFragment,
                pluginInfoModel);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            // Lets the presenter release what it holds when the activity goes away.
            mPresenter.onDestory();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
