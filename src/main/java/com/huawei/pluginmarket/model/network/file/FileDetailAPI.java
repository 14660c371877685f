/*
 * Retrofit calls to a single POST endpoint for file details. The overload is chosen by body type:
 * a SingleParameter yields one FileDetail, and a BatchParameter yields a BatchResponse.
 */
package com.huawei.pluginmarket.model.network.file;

import com.huawei.pluginmarket.model.data.FileDetail;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface FileDetailAPI {

    @POST("/servicesupport/updateserver/getLatestVersion")
    Call<FileDetail> getPluginDetail(@Body SingleParameter param);

    @POST("/servicesupport/updateserver/getLatestVersion")
    Call<BatchResponse> getPluginDetail(@Body BatchParameter param);
}
