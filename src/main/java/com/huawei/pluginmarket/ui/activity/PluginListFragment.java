/*
 * Shows plugins in a RecyclerView and serves as the view the presenter drives. Presenter calls for
 * list, status and progress updates become Messages for MainHandler, which runs on the thread that
 * created it in onCreate and calls private methods that sort the data and pass it to the adapter;
 * description updates, toasts and loading changes are posted as Runnables. User actions on list
 * items reach the presenter through PluginItemListener. The list container stays invisible until
 * description loading completes or an update arrives after the first visit, which the
 * "first_access_pluginlist" preference tracks. onResume asks the presenter for data, and onPause
 * drops every pending message and runnable.
 */
package com.huawei.pluginmarket.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.R;
import com.huawei.androidlibary.ui.view.MultiSwipeRefreshLayout;
import com.huawei.pluginmarket.model.PluginInfo;
import com.huawei.pluginmarket.ui.activity.adapter.PluginItemRecyclerViewAdapter;
import com.huawei.pluginmarket.ui.contract.PluginListContract;
import com.huawei.pluginmarket.ui.view.DividerItemDecoration;
import com.huawei.pluginmarket.util.NetworkUtil;
import com.huawei.pluginmarket.util.ReporterUtil;
import com.huawei.pluginmarket.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PluginListFragment extends PluginFragmentBase implements PluginListContract.PluginListView,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "PluginListFragment";

    // Customize parameters
    private int mColumnCount = 1;

    private SharedPreferences preferences = null;

    private PluginItemRecyclerViewAdapter mAdapter;

    private PluginListContract.PluginListPresenter mPluginListPresenter;

    private MainHandler mHandler;

    private RecyclerView mRecyclerView;

    private MultiSwipeRefreshLayout mRefreshlayout;

    private TextView mEmptyView;

    private LinearLayout mLayout;

    private View progressBar;

    /**
     * Given to the adapter in onCreate; each callback forwards an item action to the presenter,
     * which must be set through setPresenter before any item is used.
     */
    private PluginItemListener mPluginItemListener = new PluginItemListener() {
        @Override
        public void onAddPluginClick(String name, String fileId) {
            // Queues a status of 2 for the plugin through the handler before asking the presenter
            // to show its mode.
            updatePluginStatus(name, 2);
            ReporterUtil.atMoreModeDetailDownload(getContext(), name, 1);
            mPluginListPresenter.showPluginMode(name, fileId);
        }

        @Override
        public void onDownloadPluginRes(PluginInfo info) {
            mPluginListPresenter.loadPluginResFile(info);
        }

        @Override
        public void onPluginItemClick(PluginInfo info, int position) {
            Log.d(TAG, "showPluginDetail");
            ReporterUtil.atLookMoreModeDetailContent(getContext(), info.name);
            mPluginListPresenter.openPluginDetail(info, position);
        }

        @Override
        public void onDownloadPluginClick(PluginInfo info) {
            Log.d(TAG, "onDownloadPluginClick");
            ReporterUtil.atMoreModeDetailDownload(getContext(), info.name, 0);
            mPluginListPresenter.loadPluginFile(info.downloadPluginFileUrl,
                    info.pluginFileId, info.version, info.key, info.pluginFileName, info.name);
        }

        @Override
        public void onCancelDlownloadPlugin(String name, String fileId) {
            Log.d(TAG, "onCancelDlownloadPlugin");
            mPluginListPresenter.cancelLoadingPluginFile(name, fileId);
        }

        @Override
        public void onPluginItemDescriptionLoadCompleted(int delayTime) {
            Log.d(TAG, "PluginItemIconLoadCompleted");
            // mHandler is null only before onCreate has run.
            if (mHandler == null) {
                return;
            }

            // A reveal is scheduled only while the container is not yet visible, so completions
            // after the list is shown change nothing.
            if (mLayout == null || mLayout.getVisibility() != View.VISIBLE) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Resets the adapter's load counter before redrawing every row, then hides
                        // the placeholder views and reveals the list.
                        mAdapter.resetLoadCount();
                        mAdapter.notifyDataSetChanged();
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (mEmptyView != null) {
                            mEmptyView.setVisibility(View.GONE);
                        }
                        if (mLayout != null) {
                            mLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, delayTime);
            }
        }
    };

    /**
     * Static and holding only a weak reference, so queued messages do not keep a discarded
     * fragment alive; messages arriving after it is collected are ignored.
     */
    private static class MainHandler extends Handler {

        /**
         * Matched by a case that does nothing; description updates are posted as Runnables
         * instead.
         */
        private static final int UPDATE_PLUGIN_DESCRIPTION = 4;

        private static final int UPDATE_PLUGIN_LIST = 0;

        private static final int UPDATE_PLUGIN_STATUS = 1;

        private static final int UPDATE_PLUGIN_DOWNLOAD_PROGRESS = 2;

        private static final int REFRESH_PLUGIN_LIST = 3;

        private static final int SHOW_PLUGIN_LIST = 5;

        private WeakReference<PluginListFragment> mWeakPluginListFragment;

        public MainHandler(PluginListFragment listFragment) {
            mWeakPluginListFragment = new WeakReference<PluginListFragment>(listFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been garbage-collected.
            PluginListFragment listFragment = mWeakPluginListFragment.get();
            if (listFragment == null) {
                return;
            }
            switch (msg.what) {
                case SHOW_PLUGIN_LIST:
                    listFragment.showPluginListView((List<PluginInfo>) msg.obj);
                    break;
                case UPDATE_PLUGIN_LIST:
                    listFragment.updatePluginListView((List<PluginInfo>) msg.obj);
                    break;
                case REFRESH_PLUGIN_LIST:
                    listFragment.refreshPluginListView((List<PluginInfo>) msg.obj);
                    break;
                case UPDATE_PLUGIN_STATUS:
                    // The plugin name travels in obj and the status or progress value in arg2.
                    listFragment.refreshPluginStatus(msg.obj.toString(), msg.arg2);
                    break;
                case UPDATE_PLUGIN_DOWNLOAD_PROGRESS:
                    listFragment.refreshPluginDownloadProgress(msg.obj.toString(), msg.arg2);
                    break;
                case UPDATE_PLUGIN_DESCRIPTION:
                    break;
                default:
                    Log.e(TAG, "invalid message");
                    break;
            }
        }
    }

    /**
     * PluginItemListener.
     */

    public interface PluginItemListener {

        /**
         * called when click addPlugin button to install plugin.
         *
         * @param name     plugin name
         * @param mediaUrl plugin file id
         */

        void onAddPluginClick(String name, String mediaUrl);

        /**
         * called when click downLoadPlugin button to download plugin.
         *
         * @param info plugin to download
         */

        void onDownloadPluginClick(PluginInfo info);

        /**
         * according name to cancel download plugin.
         *
         * @param name     plugin name
         * @param mediaUrl plugin file id
         */

        void onCancelDlownloadPlugin(String name, String mediaUrl);

        /**
         * called when click plugin item to show plugin detail.
         *
         * @param info plugin to show
         */
        void onPluginItemClick(PluginInfo info, int position);

        /**
         * called when plugin item descriptions have finished loading.
         *
         * @param progressId delay in milliseconds before the list is shown
         */

        void onPluginItemDescriptionLoadCompleted(int progressId);

        /**
         * called to load the resources of a plugin.
         *
         * @param info plugin whose resources are loaded
         */

        void onDownloadPluginRes(PluginInfo info);

    }

    public PluginListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with no Looper argument, so it is bound to the thread running onCreate and all
        // updates run there.
        mHandler = new MainHandler(this);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt("column-count");
        }

        // The adapter starts empty and is created in onCreate, so it outlives any recreation of
        // the fragment's views.
        mAdapter = new PluginItemRecyclerViewAdapter(getActivity().getApplicationContext(), mPluginItemListener,
                new ArrayList<PluginInfo>(0));

        preferences = getActivity().getSharedPreferences("noRestoredPreferences",
                Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_plugin_list, container, false);

        mRefreshlayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // first element, the RecyclerView
        mRefreshlayout.setSwipeableChildren(R.id.plugin_list, R.id.plugin_progressbar, R.id.empty_view);

        mEmptyView = (TextView) view.findViewById(R.id.empty_view);

        Util.setLKTypeFace(getContext(), mEmptyView);

        progressBar = view.findViewById(R.id.plugin_progressbar);

        mRefreshlayout.setOnRefreshListener(this);
        // Pull-to-refresh starts disabled, so the swipe gesture does not trigger onRefresh.
        mRefreshlayout.setEnabled(false);

        Context context = view.getContext();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.plugin_list);

        // getInt returns 0 when "column-count" is absent, which also gives a linear list; a value
        // of 3 gives a grid with three columns.
        if (mColumnCount <= 1) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            mRecyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        // With no item animator, adapter changes such as progress updates appear without
        // animation.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mAdapter);
        mLayout = (LinearLayout) view.findViewById(R.id.plugin_lv_list);
        // INVISIBLE keeps the container's space in the layout until the reveal in
        // onPluginItemDescriptionLoadCompleted or one of the list update methods.
        mLayout.setVisibility(View.INVISIBLE);

        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
        if (mHandler != null) {
            // A null token removes every message and runnable, including a delayed reveal;
            // onResume then reloads the list.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void setPresenter(PluginListContract.PluginListPresenter presenter) {
        mPluginListPresenter = presenter;
    }

    private void loadPluginList() {
        Log.d(TAG, "loadPluginList");
        if (mPluginListPresenter != null) {
            mPluginListPresenter.startRetrievingData();
        }
    }

    @Override
    public void updatePluginList(List<PluginInfo> pluginList) {
        // Message.obtain binds the message to mHandler, so a call from a background thread is
        // handled on the handler's thread.
        Message msg = Message.obtain(mHandler, MainHandler.UPDATE_PLUGIN_LIST);
        msg.obj = pluginList;
        mHandler.sendMessage(msg);
    }

    @Override
    public void showPluginList(List<PluginInfo> pluginList) {
        Message msg = Message.obtain(mHandler, MainHandler.SHOW_PLUGIN_LIST);
        msg.obj = pluginList;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "PluginListFragment onResume");
        loadPluginList();
    }

    @Override
    public boolean isActive() {
        // The presenter treats the view as active only while the fragment is attached to its
        // activity.
        return isAdded();
    }

    @Override
    public void setLoading(boolean active) {
        // The active flag is not read; the posted runnable only stops the refresh spinner.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRefreshlayout != null) {
                    mRefreshlayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pending list, progress and status messages are dropped before reloading so values queued
        // for the old data are not applied afterwards.
        mHandler.removeMessages(MainHandler.UPDATE_PLUGIN_LIST);
        mHandler.removeMessages(MainHandler.UPDATE_PLUGIN_DOWNLOAD_PROGRESS);
        mHandler.removeMessages(MainHandler.UPDATE_PLUGIN_STATUS);
        // Without a network the user gets a toast, the spinner stops and no reload is started.
        if (!NetworkUtil.isNetworkAvaliable(getActivity().getApplicationContext())) {
            Toast.makeText(getActivity(), getActivity().getApplication().getString(R.string.network_not_avaliable),
                    Toast.LENGTH_SHORT).show();
            mRefreshlayout.setRefreshing(false);
            return;
        }

        loadPluginList();
    }

    @Override
    public void showErrorToast(final String errorMessage) {
        // Checked before posting; the runnable calls getActivity again when it runs.
        if (getActivity() != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void showEmptyView(String emptyString) {
        // The empty text and progress bar are both shown while the list is hidden.
        mEmptyView.setVisibility(View.VISIBLE);
        Util.setLKTypeFace(getContext(), mEmptyView);
        progressBar.setVisibility(View.VISIBLE);
        mEmptyView.setText(emptyString);
        mRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showPluginDetailView(PluginInfo info, int position) {
        if (info != null) {
            // Every field the detail screen needs is copied into extras; downloads becomes a
            // string by concatenation, and pictureIdList must really be an ArrayList at runtime or
            // the cast throws ClassCastException.
            Intent intent = new Intent();
            intent.setClass(getContext(), PluginDetailActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("pluginFileId", info.pluginFileId);
            bundle.putString("iconUrl", info.iconUrl);
            bundle.putString("title", info.title);
            bundle.putString("price", info.price);
            bundle.putString("developer", info.developer);
            bundle.putInt("status", info.status);
            bundle.putString("pluginFileName", info.pluginFileName);
            bundle.putString("downloads", info.downloads + "");
            bundle.putStringArrayList("pictureIdList", (ArrayList<String>) info.pictureIdList);
            bundle.putString("downloadUrl", info.downloadPluginFileUrl);
            bundle.putInt("position", position);
            bundle.putString("detail", info.detail);
            bundle.putString("name", info.name);
            bundle.putLong("size", info.fileSize);
            bundle.putString("key", info.key);
            bundle.putLong("version", info.version);
            bundle.putString("versionInfo", info.versionInfo);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void showProgressBar(boolean active) {
        if (active) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void updatePluginListView(List<PluginInfo> pluginList) {
        // Defaults to true until refreshPluginDescription first stores false.
        boolean isFirstAccess = preferences.getBoolean("first_access_pluginlist", true);

        // On first access the container stays hidden, and the description-complete callback
        // reveals it later.
        if (null != mEmptyView && !isFirstAccess) {
            mEmptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            mLayout.setVisibility(View.VISIBLE);
        }

        mRecyclerView.setVisibility(View.VISIBLE);
        // Sorts the caller's list in place by ascending status; Collections.sort is stable, so
        // statuses [2, 0, 1] become [0, 1, 2] and equal statuses keep their order.
        Collections.sort(pluginList, new SortByStatus());
        mAdapter.updatePluginList(pluginList, isFirstAccess);
    }

    /**
     * Unlike updatePluginListView, this always reveals the container at once.
     */
    private void showPluginListView(List<PluginInfo> pluginList) {
        if (null != mEmptyView) {
            mEmptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            mLayout.setVisibility(View.VISIBLE);
        }

        mRecyclerView.setVisibility(View.VISIBLE);
        Collections.sort(pluginList, new SortByStatus());
        mAdapter.showPluginList(pluginList);
    }

    @Override
    public void updatePluginStatus(String name, int status) {
        if (mHandler == null) {
            return;
        }

        Message msg = Message.obtain(mHandler, MainHandler.UPDATE_PLUGIN_STATUS);
        msg.obj = name;
        msg.arg2 = status;
        mHandler.sendMessage(msg);
    }

    @Override
    public void updatePluginDescription(final String pluginId, final ArrayMap<String, String> resource) {
        if (mHandler == null) {
            return;
        }

        // Posted as a Runnable, so onRefresh's removeMessages calls leave it queued; only
        // onPause's clear removes it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshPluginDescription(pluginId, resource);
            }
        });
    }

    @Override
    public void updatePluginDownloadProgress(String name, int progress) {
        if (mHandler == null) {
            return;
        }

        Message msg = Message.obtain(mHandler, MainHandler.UPDATE_PLUGIN_DOWNLOAD_PROGRESS);
        msg.obj = name;
        msg.arg2 = progress;
        mHandler.sendMessage(msg);
    }

    /**
     * Adds the items to the adapter instead of replacing them, and leaves the container's
     * visibility as it is.
     */
    private void refreshPluginListView(List<PluginInfo> pluginList) {
        if (null != mEmptyView) {
            mEmptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        mRecyclerView.setVisibility(View.VISIBLE);
        Collections.sort(pluginList, new SortByStatus());
        mAdapter.addPluginList(pluginList);
    }

    private void refreshPluginDownloadProgress(String name, int progress) {
        mAdapter.updatePluginDownloadProgress(name, progress);
    }

    private void refreshPluginStatus(String name, int status) {
        mAdapter.updatePluginStatus(name, status);
    }

    private void refreshPluginDescription(String pluginId, ArrayMap<String, String> resource) {
        mAdapter.updatePluginDescription(pluginId, resource);

        // After the first description update, later calls to updatePluginListView reveal the list
        // immediately.
        preferences.edit().putBoolean("first_access_pluginlist", false).commit();
    }

    /**
     * A raw Comparator; a list element that is not a PluginInfo causes a ClassCastException in
     * compare.
     */
    static class SortByStatus implements Comparator {
        @Override
        public int compare(Object l, Object r) {
            PluginInfo left = (PluginInfo) l;
            PluginInfo right = (PluginInfo) r;

            if (left.status != right.status) {
                // The sign of the difference gives the order: status 0 against 2 returns -2, so
                // status 0 sorts first.
                return left.status - right.status;
            }

            return 0;
        }

    }

    private final Runnable mClearScreenDelayRunnable = new Runnable() {
        @Override
        public void run() {
            // Needs the fragment to be attached when it runs, since getActivity is dereferenced
            // directly.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };
}
