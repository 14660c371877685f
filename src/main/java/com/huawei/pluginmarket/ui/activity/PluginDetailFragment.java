/*
 * Shows one plugin's details and drives its download and install button. onCreate copies the
 * plugin's fields from the arguments bundle, onCreateView fills the views and picks the button
 * label from the integer status, and clicks call into the presenter given through setPresenter.
 * The presenter reports back through the update and show/hide methods, which may be called off the
 * main thread: they post a Runnable or send a Message to MainHandler, which calls the private
 * refresh methods that touch views. The status field is the shared state: both click listeners and
 * the progress refresh read it, and refreshPluginStatus overwrites it.
 */
package com.huawei.pluginmarket.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.huawei.pluginmarket.ui.activity.adapter.GridViewItemRecycleViewAdapter;
import com.huawei.pluginmarket.ui.contract.PluginDetailContract;
import com.huawei.pluginmarket.ui.view.GridViewItemSpaceDecoration;
import com.huawei.pluginmarket.util.FileUtils;
import com.huawei.pluginmarket.util.LocalizeUtil;
import com.huawei.pluginmarket.util.ReporterUtil;
import com.huawei.pluginmarket.util.Util;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * PluginDetailFragment.
 */

public class PluginDetailFragment extends PluginFragmentBase implements PluginDetailContract.PluginDetailView {
    private static final String TAG = "PluginDetailFragment";
    /**
     * Shared by every instance: it logs each failed icon load with its arguments, and both
     * callbacks return false so Glide still applies its default handling of the result.
     */
    private static RequestListener<String, GlideDrawable> requestListener = new RequestListener<String, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
            Log.d("GLIDE", String.format(Locale.ROOT, "onException(%s, %s, %s, %s)", e, s, target, b), e);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target,
                                       boolean b, boolean b1) {
            return false;
        }
    };

    private ProgressBar mProgressBar;
    private ImageView mDownloadButtonBackgroundImageView;
    private ImageView mCancelDownloadImageView;
    private LinearLayout mCancleDownloadContainer;
    private Button mDownloadButton;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private GridViewItemRecycleViewAdapter mAdapter;
    private PluginDetailContract.PluginDetailPresenter mPluginDetailPresenter;
    private MainHandler mHandler;

    /**
     * Plugin state code. Per the comments and labels below: 0 = not downloaded, 5 = downloading, 6
     * = downloaded and waiting to be added, 2 = installing, 7 = installed, 3 = update. It starts
     * from the arguments and afterwards changes only in refreshPluginStatus.
     */
    private int status;
    private String pluginFileName;
    private String pluginIconUrl;
    private String pluginTitle;
    private String pluginDetail;
    private String pluginDownloads;
    private int position;
    private List<String> pluginPictureIdList;
    private String downloadPluginFileUrl;
    /**
     * Also used as the update time in epoch milliseconds; see getPluginUpdateTime.
     */
    private long version;
    private String versionInfo;
    private String key;
    private String name;
    private long size;
    private String pluginFileId;
    private String price;
    private String developer;

    /**
     * A cancel tap is forwarded only while downloading (5); in any other state it is just logged.
     */
    private final View.OnClickListener mCancelDownloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "current status is " + status);
            // 5: downloading
            if (status == 5) {
                mPluginDetailPresenter.cancelLoadingPluginFile(downloadPluginFileUrl);
            }
        }
    };

    /**
     * Only states 6 and 0 react; taps while downloading, installing, installed or in the update
     * state do nothing.
     */
    private final View.OnClickListener mDownloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 6: downloaded, waiting to be added; 0: not downloaded yet
            if (status == 6) {
                // The label switches to installing through the handler before the presenter is
                // asked to add the mode. The last reporter argument is 1 here for adding and 0
                // below for downloading.
                updatePluginStatus(mContext.getString(R.string.plugin_status_installing), 2);
                mPluginDetailPresenter.showPluginMode(name, downloadPluginFileUrl);
                ReporterUtil.atMoreModeDetailContentDownload(getContext(), name, 1);
            } else if (status == 0) {
                mPluginDetailPresenter.loadPluginFile(downloadPluginFileUrl, pluginFileId,
                        version, key, pluginFileName, name);
                ReporterUtil.atMoreModeDetailContentDownload(getContext(), name, 0);
            }
        }
    };

    /**
     * Picks the screenshot variant for the device language: in a simplified Chinese locale only
     * ids containing "CN" are kept, otherwise only ids without it. For ["a_CN", "b"], a zh_CN
     * device keeps ["a_CN"] and an en_US device keeps ["b"]. Order is preserved, and the result
     * may be empty.
     */
    private List<String> filterPictureIdList(List<String> pictureIdList) {
        List<String> filteredPictureIdList = new ArrayList<>();
        if (isSimplifiedChinese()) {
            for (String pictureId : pictureIdList) {
                if (pictureId.contains("CN")) {
                    filteredPictureIdList.add(pictureId);
                }
            }
        } else {
            for (String pictureId : pictureIdList) {
                if (!pictureId.contains("CN")) {
                    filteredPictureIdList.add(pictureId);
                }
            }
        }

        return filteredPictureIdList;
    }

    private boolean isSimplifiedChinese() {
        // Locale.toString gives forms such as zh_CN or zh_CN_#Hans, so the substring tests match
        // China and Singapore Chinese but not zh_TW or zh_HK.
        String language = Locale.getDefault().toString();
        Log.d(TAG, "language is " + language);
        if (!TextUtils.isEmpty(language)) {
            if (language.contains("zh_CN")) {
                return true;
            }
        }

        if (!TextUtils.isEmpty(language)) {
            if (language.contains("zh_SG")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reports whether the fragment is currently attached to its activity.
     */
    @Override
    public boolean isActive() {
        return isAdded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created on the thread running onCreate, the main thread, so every message
        // it gets is handled there. The update methods return early while it is null.
        mHandler = new MainHandler(this);

        // Without arguments every plugin field keeps its Java default, so status is 0 (not
        // downloaded).
        if (getArguments() != null) {
            pluginIconUrl = getArguments().getString("iconUrl");
            Log.d(TAG, "pluginIconUrl is " + pluginIconUrl);
            pluginTitle = getArguments().getString("title");
            status = getArguments().getInt("status");
            pluginFileName = getArguments().getString("pluginFileName");
            pluginDetail = getArguments().getString("detail");
            // Starts empty so onResume can test its size; only a non-empty bundle list is filtered
            // into it.
            pluginPictureIdList = new ArrayList<>();
            List<String> pcitureLists = getArguments().getStringArrayList("pictureIdList");
            Log.d(TAG, "picture list is " + pcitureLists);
            if (pcitureLists != null && pcitureLists.size() > 0) {
                pluginPictureIdList = filterPictureIdList(pcitureLists);
            }
            Log.d(TAG, "pluginPictureIdList is " + pluginPictureIdList);
            pluginDownloads = getArguments().getString("downloads");
            downloadPluginFileUrl = getArguments().getString("downloadUrl");
            position = getArguments().getInt("position");
            name = getArguments().getString("name");
            size = getArguments().getLong("size");
            price = getArguments().getString("price");
            developer = getArguments().getString("developer");
            key = getArguments().getString("key");
            version = getArguments().getLong("version");
            versionInfo = getArguments().getString("versionInfo");
            pluginFileId = getArguments().getString("pluginFileId");
        }

        // The adapter starts with no pictures; the list arrives later through
        // updatePluginPictureUrlList.
        mAdapter = new GridViewItemRecycleViewAdapter(getActivity().getApplicationContext(),
                new ArrayList<String>());
        mContext = getActivity();
    }

    /**
     * Treats the version number as an epoch-millisecond timestamp and formats it as year/month/day
     * in the default locale. The value 1 is replaced by the current time, so such plugins show
     * today's date.
     */
    public String getPluginUpdateTime(long version) {
        long time = version;
        if (version == 1) {
            time = System.currentTimeMillis();
        }

        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(time));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_plugin_detail, container, false);
        ImageView pluginIconImageView = (ImageView) root.findViewById(R.id.plugin_detail_icon);
        TextView pricePromptView = (TextView) root.findViewById(R.id.plugin_price_description);
        TextView versionPromptView = (TextView) root.findViewById(R.id.plugin_version_description);
        TextView sizePromptView = (TextView) root.findViewById(R.id.plugin_size_description);
        TextView timePromptView = (TextView) root.findViewById(R.id.plugin_time_description);
        TextView developerPromptView = (TextView) root.findViewById(R.id.plugin_developer_description);
        TextView pluginTitleTextView = (TextView) root.findViewById(R.id.plugin_detail_title);
        TextView fileinfoTextView = (TextView) root.findViewById(R.id.plugin_detail_file_info);
        TextView priceTextView = (TextView) root.findViewById(R.id.plugin_price);
        priceTextView.setText(mContext.getString(R.string.plugin_price_free));
        TextView versionTextView = (TextView) root.findViewById(R.id.plugin_version);

        Util.setLKTypeFace(getContext(), pluginTitleTextView, fileinfoTextView,
                priceTextView, versionTextView, pricePromptView, versionPromptView, sizePromptView,
                timePromptView, developerPromptView);

        // Falls back to the label 1.0.0 when no version text was supplied.
        String version = "1.0.0";
        if (!TextUtils.isEmpty(versionInfo)) {
            version = versionInfo;
        }
        versionTextView.setText(version);

        // size
        String plugisSize = FileUtils.convertKBToMB(size, mContext);
        TextView pluginSizeTextView = (TextView) root.findViewById(R.id.plugin_size);
        pluginSizeTextView.setText(plugisSize);

        TextView updateTimeTextView = (TextView) root.findViewById(R.id.plugin_update_time);
        updateTimeTextView.setText(getPluginUpdateTime(this.version));

        TextView developerTextView = (TextView) root.findViewById(R.id.plugin_developer);
        developerTextView.setText(developer + mContext.getString(R.string.plugin_authenticated_description));

        TextView introductionTextView = (TextView) root.findViewById(R.id.plugin_detail_introduce);
        TextView introductionTitleView = (TextView) root.findViewById(R.id.introduction_title);

        Util.setLKTypeFace(getContext(), pluginSizeTextView, updateTimeTextView, developerTextView,
                introductionTextView, introductionTitleView);

        mCancelDownloadImageView = (ImageView) root.findViewById(R.id.cancel_download_button);
        mCancleDownloadContainer = (LinearLayout) root.findViewById(R.id.cancel_download_container);
        // The cancel icon sits in a container that is shown by showDownloadProgressView and hidden
        // again by hideDownloadProgressView.
        mCancelDownloadImageView.setOnClickListener(mCancelDownloadClickListener);

        mProgressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        mDownloadButton = (Button) root.findViewById(R.id.download_button);
        Util.setLKTypeFace(getContext(), mDownloadButton);
        mDownloadButtonBackgroundImageView = (ImageView) root.findViewById(R.id.download_button_background);

        String statusString = null;
        // Status 0 gives "<download label> <size string>". Status 5 starts at a 0% label and
        // switches the button to progress mode. An unknown status logs and leaves the label null,
        // so the button shows no text.
        switch (status) {
            case 0:
                String downloadString = mContext.getString(R.string.plugin_status_download);
                statusString = downloadString + " " + plugisSize;
                break;
            case 5:
                String startLoadingString = LocalizeUtil.getPercentString(0.0);
                statusString = startLoadingString;
                // This only posts a Runnable, which runs after onCreateView returns, once the view
                // fields below are assigned.
                showDownloadProgressView();
                break;
            case 6:
                statusString = mContext.getString(R.string.plugin_status_add);
                break;
            case 2:
                statusString = mContext.getString(R.string.plugin_status_installing);
                break;
            case 7:
                statusString = mContext.getString(R.string.plugin_status_installed);
                break;
            case 3:
                statusString = mContext.getString(R.string.plugin_status_update);
                break;
            default:
                Log.d(TAG, "invalid status");
                break;
        }
        mDownloadButton.setText(statusString);
        mDownloadButton.setOnClickListener(mDownloadClickListener);

        mRecyclerView = (RecyclerView) root.findViewById(R.id.picture_list);
        // RecyclerView scroll horizontally, from left to right with one column
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.addItemDecoration(new GridViewItemSpaceDecoration(
                mContext.getResources().getDimensionPixelSize(R.dimen.plugin_picture_space)));
        mRecyclerView.setAdapter(mAdapter);

        pluginTitleTextView.setText(pluginTitle);
        introductionTextView.setText(pluginDetail);

        StringBuilder fileinfoStringBuilder = new StringBuilder();
        fileinfoStringBuilder.append(plugisSize);

        // Only icons whose URL contains "http" get the download count. pluginDownloads must then
        // be a decimal integer string, because it is parsed to choose the plural form. For "12"
        // the line reads "<size>/12 " followed by the plural text for 12.
        if (pluginIconUrl.contains("http")) {
            fileinfoStringBuilder.append("/");
            fileinfoStringBuilder.append(pluginDownloads);
            fileinfoStringBuilder.append(" ");
            int downloads = Integer.parseInt(pluginDownloads);
            fileinfoStringBuilder.append(mContext.getResources().getQuantityString(R.plurals.plugin_count_downloads, downloads));
        }
        fileinfoTextView.setText(fileinfoStringBuilder);

        // The request uses the application context rather than the fragment. Only the transformed
        // result is cached on disk, and the image appears without animation.
        Glide.with(getActivity().getApplicationContext()).load(pluginIconUrl)
                .listener(requestListener).centerCrop().diskCacheStrategy(DiskCacheStrategy.RESULT).dontAnimate()
                .into(pluginIconImageView);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping all pending messages and posted Runnables keeps refresh code from running after
        // the fragment is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending picture, status and progress messages are discarded while paused, but posted
        // Runnables such as toasts and show/hide progress are kept. onResume requests the pictures
        // again and recreates the progress listener.
        mHandler.removeMessages(0);
        mHandler.removeMessages(2);
        mHandler.removeMessages(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The presenter arrives through setPresenter, so both calls check that it is set. Pictures
        // are requested only when the filtered list is non-empty.
        if (pluginPictureIdList != null && pluginPictureIdList.size() > 0
                && mPluginDetailPresenter != null) {
            mPluginDetailPresenter.loadPluginPictureList(pluginPictureIdList);
        }
        if (mPluginDetailPresenter != null) {
            mPluginDetailPresenter.createProgressListener(name);
        }
    }

    @Override
    public void setPresenter(PluginDetailContract.PluginDetailPresenter presenter) {
        mPluginDetailPresenter = presenter;
    }

    /**
     * Progress is ignored unless the current status is downloading. The value is a 0-100
     * percentage: 45 sets the bar to 45 and passes 0.45 to the localized percent label.
     */
    private void refreshPluginDownloadProgress(int progress) {
        Log.d(TAG, "refresh plugin download progress");

        if (status != 5) {
            return;
        }

        mProgressBar.setProgress(progress);
        double percent = progress * 1.0 / 100;
        mDownloadButton.setText(LocalizeUtil.getPercentString(percent));
    }

    private void refreshPluginPictureUrlList(List<String> pluginPictureList) {
        mAdapter.updatePluginList(pluginPictureList);
    }

    /**
     * Stores the new status first so both click listeners and the progress refresh see it. Status
     * 0 also gets the plugin size appended, as in "<download label> <size>".
     */
    private void refreshPluginStatus(String statusString, int status) {
        Log.d(TAG, "refresh plugin status");
        this.status = status;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(statusString);

        if (status == 0) {
            stringBuilder.append(" ");
            stringBuilder.append(FileUtils.convertKBToMB(size, mContext));
        }

        mDownloadButton.setText(stringBuilder);
    }

    /**
     * Resets the bar to 0, hides the cancel control and restores the button background and white
     * text. It is posted through the handler so callers need not be on the main thread, and each
     * view is null-checked because the views may not exist yet.
     */
    @Override
    public void hideDownloadProgressView() {
        if (mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    mProgressBar.setProgress(0);
                }

                if (mCancleDownloadContainer != null) {
                    mCancleDownloadContainer.setVisibility(View.GONE);
                }

                if (mDownloadButtonBackgroundImageView != null) {
                    mDownloadButtonBackgroundImageView.setVisibility(View.VISIBLE);
                }

                if (mDownloadButton != null) {
                    mDownloadButton.setTextColor(0xFFFFFFFF);
                }
            }
        });
    }

    /**
     * Reverse of hideDownloadProgressView: shows the cancel control, switches to the downloading
     * text colour and hides the button background.
     */
    @Override
    public void showDownloadProgressView() {
        if (mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancleDownloadContainer != null) {
                    mCancleDownloadContainer.setVisibility(View.VISIBLE);
                }

                if (mDownloadButton != null) {
                    mDownloadButton.setTextColor(mContext.getColor(R.color.downloading_text_color));
                }

                if (mDownloadButtonBackgroundImageView != null) {
                    mDownloadButtonBackgroundImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void showErrorToast(String errorMessage) {
        // The toast is shown on the main thread through the handler and uses the application
        // context.
        if (mContext != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    /**
     * Can be called from any thread: the progress travels in arg1 of a what=2 message and is
     * applied by refreshPluginDownloadProgress.
     */
    @Override
    public void updatePluginDownloadProgress(int progress) {
        if (mHandler == null) {
            return;
        }

        Message message = Message.obtain(mHandler, 2);
        message.arg1 = progress;
        mHandler.sendMessage(message);
    }

    @Override
    public void updatePluginPictureUrlList(List<String> pluginPictureList) {
        if (mHandler == null) {
            return;
        }

        Message message = Message.obtain(mHandler, 0);
        message.obj = pluginPictureList;
        mHandler.sendMessage(message);
    }

    @Override
    public void updatePluginStatus(String statusString, int status) {
        if (mHandler == null) {
            return;
        }

        Message message = Message.obtain(mHandler, 1);
        message.arg1 = status;
        message.obj = statusString;
        mHandler.sendMessage(message);
    }

    /**
     * Holds the fragment only weakly, so queued messages do not keep the fragment reachable.
     */
    private static class MainHandler extends Handler {
        private WeakReference<PluginDetailFragment> mWeakPluginListFragment;

        public MainHandler(PluginDetailFragment retrievePluginListFragment) {
            mWeakPluginListFragment = new WeakReference<PluginDetailFragment>(retrievePluginListFragment);
        }

        @Override
        public void handleMessage(Message message) {
            PluginDetailFragment fragment = mWeakPluginListFragment.get();

            // 0: picture url list, 1: plugin status, 2: download progress
            switch (message.what) {
                case 2:
                    int progress = message.arg1;
                    fragment.refreshPluginDownloadProgress(progress);
                    break;
                case 0:
                    List<String> pictureUrlList = (List<String>) message.obj;
                    fragment.refreshPluginPictureUrlList(pictureUrlList);
                    break;
                case 1:
                    String statusString = message.obj.toString();
                    int status = message.arg1;
                    fragment.refreshPluginStatus(statusString, status);
                    break;
                default:
                    Log.e(TAG, "invalid message");
                    break;
            }
        }
    }

}
