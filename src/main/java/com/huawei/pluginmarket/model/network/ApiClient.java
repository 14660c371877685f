/*
 * Wraps Retrofit over OkHttp to talk to the plugin market server: it looks up plugin collections
 * by device model, fetches batched file details (also used to turn picture ids into download
 * URLs), updates download counts and downloads plugin files. Every request is enqueued
 * asynchronously and its outcome reaches the caller only through the listener passed in, with a
 * null response or body reported as "response is null". The retrofit field built in the
 * constructor serves the plain requests. Tracked downloads instead build a fresh instance from the
 * shared builder with a per-plugin client. They keep their Call in a map keyed by URL, so
 * cancleDownloadRequest can find it until the callback removes it.
 */
package com.huawei.pluginmarket.model.network;

import android.util.ArrayMap;
import android.util.Log;

import com.huawei.pluginmarket.model.HttpClientHelper;
import com.huawei.pluginmarket.model.OnLoadPluginPictureUrlListener;
import com.huawei.pluginmarket.model.convert.ConvertFileDetailResponse;
import com.huawei.pluginmarket.model.convert.ConvertPluginResponse;
import com.huawei.pluginmarket.model.data.FileDetail;
import com.huawei.pluginmarket.model.data.FileDetailWrapper;
import com.huawei.pluginmarket.model.data.PluginWrapper;
import com.huawei.pluginmarket.model.network.download.DownloadAPI;
import com.huawei.pluginmarket.model.network.download.OnCancelDownloadListener;
import com.huawei.pluginmarket.model.network.download.OnDownloadListener;
import com.huawei.pluginmarket.model.network.file.BatchParameter;
import com.huawei.pluginmarket.model.network.file.BatchResponse;
import com.huawei.pluginmarket.model.network.file.FileDetailAPI;
import com.huawei.pluginmarket.model.network.file.OnGetFileDetailListener;
import com.huawei.pluginmarket.model.network.file.SingleParameter;
import com.huawei.pluginmarket.model.network.plugin.OnGetPluginDataListener;
import com.huawei.pluginmarket.model.network.plugin.PluginAPI;
import com.huawei.pluginmarket.model.network.plugin.PluginParameter;
import com.huawei.pluginmarket.model.network.plugin.PluginResponse;
import com.huawei.pluginmarket.model.source.remote.RemotePluginInfoModel;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Model network data interaction management class
 */
public class ApiClient {

    /**
     * Built once with a plain OkHttpClient and shared by every untracked request.
     */
    private Retrofit retrofit;

    /**
     * Kept so createResponseService can build further Retrofit instances with the same base URL
     * and Gson converter but a different client.
     */
    private Retrofit.Builder builder;

    /**
     * Pending tracked download calls, keyed by URL; an entry lives from enqueue until its callback
     * fires, so starting the same URL twice overwrites the first entry and only the newest call
     * can then be cancelled.
     */
    private ArrayMap<String, Call<ResponseBody>> mPendingDownloadRequestMap;

    public ApiClient(final String targetURL) {
        OkHttpClient okHttpClient = new OkHttpClient();
        // The builder holds only the base URL and converter here; the client is set afterwards so
        // the same builder can later be reused with another client.
        builder = new Retrofit.Builder()
                // -Dpluginmarket.localPort=PORT points the market at a server on this machine's loopback.
                .baseUrl(System.getProperty("pluginmarket.localPort") == null ? "https://configserver.example/"
                        : "http://localhost:" + System.getProperty("pluginmarket.localPort") + "/")
                .addConverterFactory(GsonConverterFactory.create());
        // client() sets the client on the shared builder itself, so this plain client stays on it
        // until createResponseService sets another one.
        retrofit = builder.client(okHttpClient)
                .build();
        mPendingDownloadRequestMap = new ArrayMap<>();
    }

    /**
     * add download http listener to create download http service
     * 
     * @param service
     *            api service to create
     * @param remotePluginInfoModel
     *            monitor download http request
     * @param pluginID
     *            plugin id
     * @param <T>
     *            retrofit service
     * @return service instance
     */
    public <T> T createResponseService(final Class<T> service, final RemotePluginInfoModel remotePluginInfoModel,
                                       final String pluginID) {
        // Each call builds a new Retrofit instance; because client() changes the shared builder,
        // the builder keeps the last per-plugin client, while the retrofit field built earlier is
        // unaffected.
        return builder.client(HttpClientHelper.addProgressResponseListener(remotePluginInfoModel, pluginID)).build()
                .create(service);
    }

    /**
     * start download plugin file
     *
     * @param url item download url
     * @param onDownloadListener activity called back
     * @param remotePluginInfoModel monitor download http request
     * @param pluginID plugin id
     */
    public void startDownloadRequest(final String url, final OnDownloadListener onDownloadListener,
                                     final RemotePluginInfoModel remotePluginInfoModel, final String pluginID) {
        // Goes through the per-plugin client rather than the shared retrofit, so
        // remotePluginInfoModel and pluginID reach HttpClientHelper for this one download.
        DownloadAPI downloadAPI = createResponseService(DownloadAPI.class, remotePluginInfoModel, pluginID);
        Call<ResponseBody> call = downloadAPI.download(url);
        // Registered before enqueue, so a cancel issued right after this method returns already
        // finds the call.
        mPendingDownloadRequestMap.put(url, call);
        call.enqueue(new Callback<ResponseBody>() {
            /**
             * cancle does not delete from mPendingDownloadRequestMap, so delete it when fail/cancle/complete
             * @param call http request task
             * @param throwable exception
             */
            @Override
            public void onFailure(final Call<ResponseBody> call, final Throwable throwable) {
                Log.d("ApiClient", "startDownloadRequest onFail");
                // The listener is told before the entry is removed, so the url is still mapped
                // while onFail runs.
                onDownloadListener.onFail(throwable.getMessage());
                mPendingDownloadRequestMap.remove(url);
            }

            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    Log.d("ApiClient", "startDownloadRequest onResponse");
                    // The body stream is passed on unread, so the listener is the one that must
                    // consume it.
                    onDownloadListener.onSuccess(response.body().byteStream());
                    mPendingDownloadRequestMap.remove(url);
                } else {
                    // A response without a body, such as a Retrofit response for an HTTP error
                    // status, is still unregistered and then reported as a failure.
                    mPendingDownloadRequestMap.remove(url);
                    onDownloadListener.onFail("response is null");
                }
            }
        });
        Log.d("ApiClient", "enqueue download call");
    }

    /**
     * cancle plugin download task
     * 
     * @param url
     *            plugin file remote url
     * @param onCancelDownloadListener
     *            activity called back
     */
    public void cancleDownloadRequest(final String url, final OnCancelDownloadListener onCancelDownloadListener) {
        // get task by url
        Log.d("ApiClient", "cancleDownloadRequest");
        // For a url never passed to the tracked startDownloadRequest, or one whose callback has
        // already removed it, this is null and the method ends in onFail.
        Call<ResponseBody> call = mPendingDownloadRequestMap.get(url);
        if (call != null) {
            Log.d("ApiClient", "execute cancle");
            // a call is executed as soon as it is enqueued; one not cancelled yet is cancelled here
            if (!call.isCanceled()) {
                // Cancelling does not remove the entry; the callback that follows removes it, and
                // a second cancel before then finds isCanceled true and reports onFail.
                call.cancel();
                onCancelDownloadListener.onSuccess();
                return;
            }
        }
        // Reached when no call is tracked for url or the tracked call is already cancelled.
        onCancelDownloadListener.onFail();
    }

    /**
     * Untracked variant: it uses the shared retrofit with the plain client and never enters
     * mPendingDownloadRequestMap, so cancleDownloadRequest cannot stop it.
     */
    public void startDownloadRequest(final String url, final OnDownloadListener onDownloadListener) {
        DownloadAPI downloadAPI = retrofit.create(DownloadAPI.class);
        Call<ResponseBody> downloadCall = downloadAPI.download(url);
        // PluginDataCallBack is the base here, but both methods are overridden, so it acts like a
        // plain Callback.
        downloadCall.enqueue(new PluginDataCallBack<ResponseBody>() {
            @Override
            public void onFailure(final Call<ResponseBody> call, final Throwable throwable) {
                onDownloadListener.onFail(throwable.getMessage());
            }

            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    onDownloadListener.onSuccess(response.body().byteStream());
                } else {
                    onDownloadListener.onFail("response is null");
                }
            }
        });
    }

    /**
     * http request to get FileDetail server data
     *
     * @param fileInfoList fileInfoList
     * @param onFileDetailListener onFileDetailListener
     */
    public void startFileDetailRequest(final List<SingleParameter> fileInfoList,
                                       final OnGetFileDetailListener onFileDetailListener) {
        // All file ids go out in one batched request, and the whole answer is reported as a single
        // wrapper.
        BatchParameter batchParameter = new BatchParameter(fileInfoList);
        FileDetailAPI fileDetailRequestAPI = retrofit.create(FileDetailAPI.class);
        Call<BatchResponse> call = fileDetailRequestAPI.getPluginDetail(batchParameter);

        call.enqueue(new Callback<BatchResponse>() {
            @Override
            public void onFailure(final Call<BatchResponse> call, final Throwable throwable) {
                onFileDetailListener.onError(throwable.getMessage());
            }

            @Override
            public void onResponse(final Call<BatchResponse> call, final Response<BatchResponse> response) {
                if (response != null && response.body() != null) {
                    BatchResponse batchResponse = response.body();
                    // Both checks on the BatchResponse must pass; otherwise the listener receives
                    // the numeric result code converted to its decimal string.
                    if ((batchResponse.isSuccess()) && (batchResponse.isFileDataValid())) {
                        // The converter copies the list into a new ArrayList, so later changes to
                        // the BatchResponse list do not reach the wrapper.
                        FileDetailWrapper fileDetailWrapper =
                                ConvertFileDetailResponse.convertToFileDetailWrapper(batchResponse.getList());
                        onFileDetailListener.onSuccess(fileDetailWrapper);
                    } else {
                        onFileDetailListener.onError(String.valueOf(batchResponse.getResultCode()));
                    }
                } else {
                    onFileDetailListener.onError("response is null");
                }
            }
        });
    }

    /**
     * FileDetail request list
     * @param pictureList pictureFileId List
     * @param onLoadPluginPictureUrlListener callback when get result of http request list
     */
    public void startPictureListDetailRequest(final List<String> pictureList,
                                              final OnLoadPluginPictureUrlListener onLoadPluginPictureUrlListener) {
        List<SingleParameter> pictureFileIdList = new ArrayList<>();
        for (String picture : pictureList) {
            // Each picture id becomes one SingleParameter with the fixed values "0" and "0", and
            // the batch keeps the input order.
            SingleParameter fileInfo = new SingleParameter(picture, "0", "0");
            pictureFileIdList.add(fileInfo);
        }
        // An empty pictureList still sends a request, with an empty batch.
        startFileDetailRequest(pictureFileIdList, new OnGetFileDetailListener() {
            @Override
            public void onError(final String message) {
                onLoadPluginPictureUrlListener.onLoadFailed(message);
            }

            @Override
            public void onSuccess(final FileDetailWrapper fileDetailWrapper) {
                List<String> pictureUrlList = new ArrayList<>();
                // URLs are collected in the order of the returned list, one per FileDetail,
                // including null downloadUrl values; they are not matched back to the requested
                // ids.
                for (FileDetail fileDetail : fileDetailWrapper.getFileDetailList()) {
                    Log.d("ApiClient", "downloadUrl is " + fileDetail.downloadUrl);
                    pictureUrlList.add(fileDetail.downloadUrl);
                }
                onLoadPluginPictureUrlListener.onLoadComplete(pictureUrlList);
            }
        });
    }

    /**
     * startPluginRequest
     * http request the plugin list and return this class to handle plugin list data
     * @param model deviceModel
     * @param onGetPluginDataListener callback when http request asynchronous data complete
     */
    public void startPluginRequest(final String model, final OnGetPluginDataListener onGetPluginDataListener) {
        Log.d("ApiClient", "startPluginRequest");
        PluginParameter pluginParameter = new PluginParameter(model);
        PluginAPI requestService = retrofit.create(PluginAPI.class);
        Call<PluginResponse> call = requestService.getPlugin(pluginParameter);

        Log.d("ApiClient", "enqueue call");
        call.enqueue(new Callback<PluginResponse>() {
            @Override
            public void onFailure(final Call<PluginResponse> call, final Throwable throwable) {
                Log.d("ApiClient", "onFailure");
                onGetPluginDataListener.onError(throwable.getMessage());
            }

            @Override
            public void onResponse(final Call<PluginResponse> call, final Response<PluginResponse> response) {
                if (response != null && response.body() != null) {
                    PluginResponse pluginResponse = response.body();
                    Log.d("ApiClient", "receive pluginResponse");
                    // parse the result JSON into plugin collections
                    try {
                        // The result string is a JSON array of collections parsed with Gson; a
                        // null or empty result makes fromJson return null, and setCollections then
                        // throws on addAll, which lands in the catch below.
                        PluginWrapper pluginWrapper = ConvertPluginResponse.convertToPluginWrapper(pluginResponse.getResult());
                        onGetPluginDataListener.onSuccess(pluginWrapper);
                    } catch (Exception e) {
                        // Any exception in this block, including one thrown by the listener's own
                        // onSuccess, is reported with this same fixed message.
                        onGetPluginDataListener.onError("EOFException");
                    }
                } else {
                    onGetPluginDataListener.onError("response is null");
                }
            }
        });
    }

    /**
     * Asynchronous request to update the downloads of a plugin file
     *
     * @param pluginFileId pluginFileId
     */
    public void updatePluginFileDownloadsRequest(final String pluginFileId) {
        // Same single-file call shape as a picture lookup, but with "2" as the last value; the
        // answer is only logged, so callers get neither a result nor an error.
        SingleParameter batchParameter = new SingleParameter(pluginFileId, "0", "2");
        FileDetailAPI fileDetailRequestAPI = retrofit.create(FileDetailAPI.class);
        Call<FileDetail> requestService = fileDetailRequestAPI.getPluginDetail(batchParameter);

        // Both outcomes only write a log line; nothing goes back to the caller.
        requestService.enqueue(new PluginDataCallBack<FileDetail>() {
            @Override
            public void onFailure(final Call<FileDetail> call, final Throwable throwable) {
                Log.w("ApiClient", "updatePluginFileDownloadsRequest fail, message is " + throwable.getMessage());
            }

            @Override
            public void onResponse(final Call<FileDetail> call, final Response<FileDetail> response) {
                if (response != null && response.body() != null) {
                    Log.i("ApiClient", "updatePluginFileDownloadsRequest complete");
                } else {
                    Log.w("ApiClient", "updatePluginFileDownloadsRequest failed");
                }
            }
        });
    }

    /**
     * No-op callback base, so anonymous subclasses only override what they need
     * @param <T> T
     */
    static class PluginDataCallBack<T> implements Callback<T> {
        /**
         * Empty default, so a subclass that cares about only one outcome can leave this one out.
         */
        @Override
        public void onFailure(final Call<T> call, final Throwable throwable) {
        }

        /**
         * Empty default; a response is silently ignored unless a subclass overrides this.
         */
        @Override
        public void onResponse(final Call<T> call, final Response<T> response) {
        }
    }
}
