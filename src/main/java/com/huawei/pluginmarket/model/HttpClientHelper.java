/*
 * Builds a new OkHttpClient on each call, with one network interceptor. The interceptor lets the
 * request proceed, then swaps the response body for a ProgressResponseBody built around the
 * original body, the model and the plugin id. Because it is a network interceptor, it wraps the
 * body of each response that comes off the network, and whoever reads the download reads it
 * through that wrapper.
 */
package com.huawei.pluginmarket.model;

import com.huawei.pluginmarket.model.source.remote.RemotePluginInfoModel;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Builds the OkHttp clients of the plugin market.
 */
public class HttpClientHelper {
    private HttpClientHelper() {
    }

    /**
     * A client whose response bodies report the bytes read to the model's progress listeners,
     * under the given plugin id.
     *
     * @param remotePluginInfoModel model that forwards progress to its listeners
     * @param pluginID plugin id the progress is reported for
     * @return client
     */
    public static OkHttpClient addProgressResponseListener(final RemotePluginInfoModel remotePluginInfoModel,
                                                           final String pluginID) {
        return new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                return response.newBuilder()
                        .body(new ProgressResponseBody(response.body(), remotePluginInfoModel, pluginID))
                        .build();
            }
        }).build();
    }
}
