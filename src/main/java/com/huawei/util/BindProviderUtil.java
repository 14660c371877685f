/*
 * Keeps one MediaStore content provider client bound so media queries skip reconnecting, acquiring
 * and releasing it on a shared handler thread. Each public call drops any queued request before
 * posting its own, so the private bind and unbind methods run on the same thread, one at a time,
 * and only the newest request survives.
 */
package com.huawei.util;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Handler;
import android.provider.MediaStore;

import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.Log;

/**
 * Bind provider for better performance.
 *
 */
public class BindProviderUtil
{
    /**
     * Holds the bound client between a bind and an unbind; it is only read or written inside the
     * posted runnables.
     */
    private ContentProviderClient mMediaProviderClient;
    private Handler mHandler = new Handler(HandlerThreadUtil.getLooper());

    private void bindProvider(Context context)
    {
        Log.begin("BindProviderUtil", "bindProvider");

        // Binding twice in a row keeps the first client instead of acquiring a second one.
        if (this.mMediaProviderClient == null)
        {
            this.mMediaProviderClient = context.getContentResolver()
                    .acquireContentProviderClient(MediaStore.AUTHORITY);
        }

        Log.end("BindProviderUtil", "bindProvider");
    }

    private void unbindProvider()
    {
        Log.begin("BindProviderUtil", "unbindProvider");

        if (this.mMediaProviderClient != null)
        {
            this.mMediaProviderClient.release();
            this.mMediaProviderClient = null;
        }

        Log.end("BindProviderUtil", "unbindProvider");
    }

    /**
     * The task is execute in HandlerThread.
     *
     * @param context context
     */
    public void bindProviders(final Context context)
    {
        // Clearing the queue first means a bind quickly followed by an unbind can cancel the bind
        // before it runs, leaving nothing bound.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                bindProvider(context);
            }
        });
    }

    /**
     * The task is execute in HandlerThread.
     *
     */
    public void unbindProviders()
    {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                unbindProvider();
            }
        });
    }
}
