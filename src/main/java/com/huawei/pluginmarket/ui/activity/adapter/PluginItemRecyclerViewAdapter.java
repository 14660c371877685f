/*
 * Binds PluginInfo records to RecyclerView rows that show a title, a brief, the file size and
 * download count, a status button and an icon loaded by Glide. Row and button clicks are passed to
 * a PluginListFragment.PluginItemListener. The fragment pushes changes back by plugin name:
 * status, download percentage and description fields are found with a linear name search, written
 * into the shared PluginInfo, and the one row is redrawn. A counter tracks how many description
 * updates have arrived after updatePluginList with refreshDesc, so the listener can be told when
 * every row has its text.
 */
package com.huawei.pluginmarket.ui.activity.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.huawei.pluginmarket.model.PluginInfo;
import com.huawei.pluginmarket.ui.activity.PluginListFragment;
import com.huawei.pluginmarket.util.FileUtils;
import com.huawei.pluginmarket.util.LocalizeUtil;
import com.huawei.pluginmarket.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that can display a {@link PluginInfo}
 */
public class PluginItemRecyclerViewAdapter
        extends RecyclerView.Adapter<PluginItemRecyclerViewAdapter.NormalItemViewHolder> {

    /**
     * Logs each failed icon load with its URL and target, and returns false from both callbacks so
     * that Glide still applies the error placeholder or the loaded icon itself.
     */
    private static RequestListener<String, GlideDrawable> requestListener = new RequestListener<String, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            Log.d("GLIDE", String.format(Locale.ROOT, "onException(%s, %s, %s, %s)", e, model, target, isFirstResource), e);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }
    };

    private Context mContext;
    /**
     * Binding calls this listener without a null check for rows whose icon URL contains http, so
     * it must be set before such rows are bound.
     */
    PluginListFragment.PluginItemListener mPluginItemListener;
    private List<PluginInfo> mValues;
    /**
     * Counts the description updates received since the last reset. updatePluginList presets it to
     * the number of rows that need no remote fetch, and it returns to 0 once every row is
     * accounted for.
     */
    private int mLoadedPluginDescriptionCount;
    private boolean isCanceled = false;

    public PluginItemRecyclerViewAdapter(Context context, PluginListFragment.PluginItemListener listener, List<PluginInfo> items) {
        mContext = context;
        mPluginItemListener = listener;
        mValues = items;
        mLoadedPluginDescriptionCount = 0;
    }
    /*
    * return the position of Mode name in mValues
    * if not found, return -1
    * */
    private int findPositionByModeName(String name) {
        int nleng = mValues.size();
        int pos = -1;
        // Returns the first match, so with duplicate names only the first row is ever updated.
        // Each update call costs one pass over the list.
        for (int i = 0; i < nleng; ++i) {
            PluginInfo pl = mValues.get(i);
            if (pl.name.equals(name)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Appends without notifying the RecyclerView, so the caller must make a notify call before the
     * new rows appear. A null list is first replaced by an empty one.
     */
    public void addPluginList(List<PluginInfo> list){
        if (mValues ==null){
            mValues = new ArrayList<>();
        }
        mValues.addAll(list);
    }
    @Override
    public int getItemCount() {
        return mValues.size();
    }
    /**
     * Every position reports type 1, so onCreateViewHolder inflates the base row layout for each
     * row.
     */
    public int getItemViewType(int position) {
        return  1;
    }
    @Override
    public void onBindViewHolder(final NormalItemViewHolder holder, final int position) {
        if (mValues == null || mValues.size() == 0) {
            return;
        }
        // The listeners below capture this object and read its status when clicked, so a later
        // updatePluginStatus changes what a click does even before the row is redrawn.
        final PluginInfo inso = mValues.get(position);
        if (inso == null) {
            return;
        }

        holder.mBreif.setText(inso.brief);
        holder.mTitle.setText(inso.title);
        // Rows without an icon URL show only their text, with no listeners, status or icon.
        if (TextUtils.isEmpty(inso.iconUrl)) {
            holder.mPluginInfo.setText(null);
            holder.mProgressBar.setProgress(0);
            holder.mDownloadButton.setText(null);
            holder.mDownloadButton.setOnClickListener(null);
            holder.mView.setOnClickListener(null);
            Glide.clear(holder.mIcon);
            holder.mIcon.setImageResource(R.drawable.mode_placeholder);
            return;
        }

        // A finished download (100) empties the bar, while any other value, for example 42, fills
        // it to that percent.
        if (inso.downloadProgress != 100){
            holder.mProgressBar.setProgress(inso.downloadProgress);
        }
        else {
            holder.mProgressBar.setProgress(0);
        }

        String status = null;
        // Statuses 0, 2, 3, 6 and 7 map to fixed strings and 5 maps to the live percentage. Any
        // other code leaves the button text null.
        switch (inso.status){
            case 0:
                status = mContext.getString(R.string.plugin_status_download);
                break;
            case 2:
                status = mContext.getString(R.string.plugin_status_installing);
                break;
            case 3:
                status = mContext.getString(R.string.plugin_status_update);
                break;
            case 7:
                status = mContext.getString(R.string.plugin_status_installed);
                break;
            case 5:
                // downloading: show the download percentage
                status = LocalizeUtil.getPercentString(((double) (inso.downloadProgress )) / 100);
                break;
            case 6:
                status = mContext.getString(R.string.plugin_status_add);
                break;
            default:
                Log.d("PluginItemRecyclerView", "invalid status");
                break;
        }
        holder.mDownloadButton.setText(status);
        Util.setLKTypeFace(mContext, holder.mDownloadButton);
        holder.mDownloadButton.setOnClickListener(
        new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("PluginItemRecyclerView", "inso.status is " + inso.status);
                // The button acts only for statuses 0, 5 and 6, asking the listener to download,
                // cancel the download or add the plugin. Statuses 2, 3 and 7 show a label but do
                // nothing when clicked.
                switch (inso.status){
                    case 0:
                        mPluginItemListener.onDownloadPluginClick(inso);
                        break;
                    case 5:
                        Log.d("PluginItemRecyclerView", "cancel download plugin file");
                        mPluginItemListener.onCancelDlownloadPlugin(inso.downloadPluginFileUrl, inso.name);
                        break;
                    case 6:
                        mPluginItemListener.onAddPluginClick(inso.name, inso.downloadPluginFileUrl);
                        break;
                    case 3:
                    case 2:
                    case 7:
                        break;
                    default:
                        Log.d("PluginItemRecyclerView", "invalid status");
                        break;
                }
            }
        });

        // If the size or the count is negative, the info text is not set in this bind.
        if (inso.fileSize >= 0 && inso.downloads >= 0){
            StringBuilder builder = new StringBuilder();
            String size = FileUtils.convertKBToMB(inso.fileSize, mContext);
            builder.append(size);
            // Only rows whose icon URL contains http get the download count: the size text, then
            // "/12 " and the plural string for 12.
            if (inso.iconUrl.contains("http")){
                builder.append("/");
                builder.append(inso.downloads);
                builder.append(" ");
                Resources resources = mContext.getResources();
                int count = inso.downloads;
                builder.append(resources.getQuantityString(R.plurals.plugin_count_downloads,count));
            }
            holder.mPluginInfo.setText(builder);
        }

        if (holder instanceof GroupItemViewHolder){
            GroupItemViewHolder group = (GroupItemViewHolder)holder;
            switch (inso.status){
                case 3:
                case 7:
                    status = mContext.getString(R.string.plugin_status_installed);
                    break;
                default:
                    Log.d("PluginItemRecyclerView", "invalid status");
                    break;
            }
            group.installStatusTextView.setText(status);
        }
        // When clicked, this handler reads mValues at the bound position again and passes that
        // entry and the position to the listener.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        if (mPluginItemListener != null) {
                            mPluginItemListener.onPluginItemClick(mValues.get(position), position);
                        }
                    }
                });
        String modifiedIconUrl = inso.iconUrl.trim();
        Log.d("PluginItemRecyclerView", "icon url is " + modifiedIconUrl);
        // Each bind of a row whose icon URL contains http asks the listener to fetch its
        // resources, so scrolling that row back into view repeats the request.
        if (inso.iconUrl.contains("http")){
            mPluginItemListener.onDownloadPluginRes(inso);
        }
        // The placeholder shows while the icon loads and again if the load fails. crossFade fades
        // the icon in, and RESULT caches the cropped image on disk.
        Glide.with(mContext).load(modifiedIconUrl).listener(requestListener)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .placeholder(R.drawable.mode_placeholder)
                .error(R.drawable.mode_placeholder).crossFade().into(holder.mIcon);
    }

    @Override
    public NormalItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType){
            case 1:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_plugin_info_item_base, parent, false);
                return new NormalItemViewHolder(view);

            case 0:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_plugin_info_item, parent, false);
                return new GroupItemViewHolder(v);

        }
        return null;
    }

    /**
     * After a reset, the next description update that has content redraws its row directly instead
     * of counting toward completion.
     */
    public void resetLoadCount() {
        mLoadedPluginDescriptionCount = 0;
    }
    public void showPluginList(List<PluginInfo> list){
        // Keeps the caller's list object itself, so later updatePluginList calls clear and refill
        // that same list.
        mValues = list;
        notifyDataSetChanged();
    }
    public void updatePluginDescription(String pluginName, ArrayMap<String, String> map) {
        if (mValues == null || mValues.size() == 0){
            return;
        }
        // Descriptions for names not in the list are ignored and leave the counter unchanged.
        int pos = findPositionByModeName(pluginName);
        if (pos == -1)
            return;

        boolean hasUpdate = false;

        // A field is overwritten only by a non-empty value, so a map without a key keeps the
        // current text.
        String title = map.get("capture_mode_title");
        if (!TextUtils.isEmpty(title)) {
            hasUpdate = true;
            mValues.get(pos).title = title;
        }

        String brief = map.get("capture_mode_brief");
        if (!TextUtils.isEmpty(brief)) {
            hasUpdate = true;
            mValues.get(pos).brief = brief;
        }

        String detail = map.get("capture_mode_description");
        if (!TextUtils.isEmpty(detail)) {
            hasUpdate = true;
            mValues.get(pos).detail = detail;
        }

        String developer = map.get("capture_mode_developer");
        if (!TextUtils.isEmpty(developer)) {
            hasUpdate = true;
            mValues.get(pos).developer = developer;
        }

        // While the counter is 0, an update with content just redraws its row. Otherwise each call
        // counts one row and nothing is redrawn here. After refreshDesc on 5 rows, 2 of them
        // local, the counter starts at 2. Three remote updates take it to 3, 4 and 5, and at 5 it
        // meets the list size, so it resets and the listener gets
        // onPluginItemDescriptionLoadCompleted(200). An update with no content still counts but
        // cannot complete the round.
        if (hasUpdate && mLoadedPluginDescriptionCount == 0) {
            notifyItemChanged(pos);
        } else {
            mLoadedPluginDescriptionCount++;
            if (hasUpdate && mLoadedPluginDescriptionCount >= mValues.size()) {
                Log.d("PluginItemRecyclerView", "mLoadedPluginDescriptionCount is "
                        + mLoadedPluginDescriptionCount);
                mLoadedPluginDescriptionCount = 0;
                mPluginItemListener.onPluginItemDescriptionLoadCompleted(200);
            }
        }
    }

    public void updatePluginDownloadProgress(String modeName, int percentage){
        if (mValues == null || mValues.size() == 0){
            return;
        }
        int pos = findPositionByModeName(modeName);
        if (pos == -1)
            return;

        // progress is only tracked while downloading
        if (mValues.get(pos).status != 5) {
            return;
        }
        // Notifying only this row rebinds it, which updates both the bar and the percentage label
        // that status 5 shows.
        mValues.get(pos).downloadProgress = percentage;
        notifyItemChanged(pos);
    }

    public void updatePluginList(List<PluginInfo> list, boolean refreshDesc) {
        // Copies the entries into the existing list rather than replacing it, so the list object
        // passed to showPluginList is reused.
        mLoadedPluginDescriptionCount = 0;
        mValues.clear();
        mValues.addAll(list);
        if (!refreshDesc) {
            notifyDataSetChanged();
        } else {
            // Rows whose icon URL lacks http need no remote description, so they count as already
            // loaded; for example, 2 local rows out of 5 start the counter at 2.
            for (int i = 0; i < list.size(); ++i) {
                if (!list.get(i).iconUrl.contains("http")){
                    mLoadedPluginDescriptionCount++;
                }
            }

            for(int i=0; i < list.size(); ++i) {
                PluginInfo inso = list.get(i);
                if (inso.iconUrl.contains("http")){
                    mPluginItemListener.onDownloadPluginRes(inso);
                }
            }
            // Called right after the requests are sent, with 5000 rather than the 200 sent when
            // the count completes.
            mPluginItemListener.onPluginItemDescriptionLoadCompleted(5000);
        }
    }

    public void updatePluginStatus(String modeName, int status){
        if (mValues == null || mValues.size() == 0){
            return;
        }

        int pos = findPositionByModeName(modeName);
        if (pos == -1)
            return;

        // This changes the shared PluginInfo, so after the row rebinds, both the button label and
        // the click action follow the new status.
        mValues.get(pos).status = status;
        notifyItemChanged(pos);
    }

    /**
     * Declared as an inner class so it can reach mContext for the typeface. It adds the
     * plugin_install_status label to the normal row views.
     */
    public class GroupItemViewHolder extends NormalItemViewHolder{
        TextView installStatusTextView;

        public GroupItemViewHolder(View view){
            super(view);
            installStatusTextView = (TextView) view.findViewById(R.id.plugin_install_status);
            Util.setLKTypeFace(mContext, installStatusTextView);
        }
    }
    /**
     * Looks up each row view once. It is an inner class so that Util.setLKTypeFace can use the
     * adapter's mContext for the title, info and brief text.
     */
    public class NormalItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitle;
        public final ImageView mIcon;
        public final TextView mBreif;
        public final Button mDownloadButton;
        public final ProgressBar mProgressBar;
        public final TextView mPluginInfo;
        public NormalItemViewHolder(View view) {
            super(view);
            mView = view;
            mIcon = (ImageView) view.findViewById(R.id.plugin_icon);
            mTitle = (TextView) view.findViewById(R.id.plugin_title);
            mPluginInfo = (TextView)view.findViewById(R.id.plugin_file_info);
            mBreif = (TextView) view.findViewById(R.id.plugin_breif);
            Util.setLKTypeFace(mContext, mTitle,mPluginInfo, mBreif);
            mDownloadButton = (Button)view.findViewById(R.id.download_button);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }

        @Override
        public String toString() {
            // Appends the title text to the default holder description, which makes holders easier
            // to tell apart in logs.
            return super.toString() + " '" + mTitle.getText() + "'";
        }
    }
}
