/*
 * Shows a list of image URLs in a RecyclerView, one picture per row. Each bound row trims its URL
 * and hands it to Glide, which center-crops the image into the row's ImageView, with a placeholder
 * while it loads, and caches the cropped result on disk. updatePluginList swaps in a new URL list
 * and redraws every row, and failed loads are only logged.
 */
package com.huawei.pluginmarket.ui.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;
import java.util.Locale;

public class GridViewItemRecycleViewAdapter extends RecyclerView.Adapter<GridViewItemRecycleViewAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> mDatas;

    public GridViewItemRecycleViewAdapter(Context context, List<String> datas) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDatas = datas;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (mDatas == null || mDatas.size() == 0) {
            return;
        }
        // Whitespace around the URL is trimmed before loading, so a URL with a trailing space
        // loads the same image as the URL without it.
        String url = mDatas.get(position).trim();
        Log.d("RecycleViewAdapter", "picture url is " + url);
        // The placeholder shows until the load finishes. dontAnimate skips any fade, and
        // DiskCacheStrategy.RESULT stores the center-cropped image rather than the downloaded
        // source.
        Glide.with(mContext).load(url)
                .listener(requestListener)
                .centerCrop().placeholder(R.drawable.mode_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.RESULT).dontAnimate().into(holder.mImg);
    }

    @Override
    public GridViewItemRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.plugin_detail_picture_layout, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    public void updatePluginList(List<String> list) {
        // The list is kept by reference, not copied, and notifyDataSetChanged rebinds every row
        // because no single changed position is known.
        mDatas = list;
        Log.d("RecycleViewAdapter", "mDatas is " + mDatas);
        notifyDataSetChanged();
    }
    /**
     * Holds the row's plugin_image view so that binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        ImageView mImg;
        public ViewHolder(View view) {
            super(view);
            mImg = (ImageView) view.findViewById(R.id.plugin_image);
        }
    }

    /**
     * Shared by every instance of the adapter. It logs each failed load with its URL and target,
     * and returns false from both callbacks so that Glide still does its default handling of the
     * result.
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

}
