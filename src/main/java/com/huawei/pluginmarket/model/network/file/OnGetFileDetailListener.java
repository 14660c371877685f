/*
 * Callback pair that delivers either a FileDetailWrapper or an error message string.
 */
package com.huawei.pluginmarket.model.network.file;

import com.huawei.pluginmarket.model.data.FileDetailWrapper;

public interface OnGetFileDetailListener {
    void onSuccess(FileDetailWrapper fileDetailWrapper);
    void onError(String errorMsg);

}
