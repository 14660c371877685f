/*
 * Retrofit call that posts a PluginParameter to the config endpoint and returns a PluginResponse.
 */
package com.huawei.pluginmarket.model.network.plugin;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PluginAPI {
    @POST("/servicesupport/updateserver/getConfig")
    Call<PluginResponse> getPlugin(@Body PluginParameter param);
}
