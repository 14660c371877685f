/*
 * Wraps an OkHttp response body so that reading its content reports progress. contentType and
 * contentLength pass straight through. source builds one buffered forwarding source and reuses it.
 * Each read through it adds to a running byte count and calls the remote model's update with
 * modeName, the count, the reported total length and whether the stream has ended.
 */
package com.huawei.pluginmarket.model;

import com.huawei.pluginmarket.model.source.remote.RemotePluginInfoModel;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

// Okhttp encapsulates the ResponseBody class, ProgressResponseBody
// class defines the return ResponseBody.
public class ProgressResponseBody extends ResponseBody {

    private String modeName;

    private RemotePluginInfoModel mPluginInfoModel;

    // Http response.
    private final ResponseBody responseBody;

    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody,
                                RemotePluginInfoModel pluginInfoModel, String modeName) {
        this.responseBody = responseBody;
        this.mPluginInfoModel = pluginInfoModel;
        this.modeName = modeName;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Caching the source keeps a single running counter; building a new one per call would
        // restart the count at zero.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            // The length of successive download content.
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                // A return of -1 means the underlying stream has ended.
                long bytesRead = super.read(sink, byteCount);
                // The length of successive download content.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                // done is true only on the read that returns -1. OkHttp reports contentLength as
                // -1 when the length is unknown.
                mPluginInfoModel.update(modeName, totalBytesRead, responseBody.contentLength(),
                        bytesRead == -1);
                return bytesRead;
            }
        };
    }
}
