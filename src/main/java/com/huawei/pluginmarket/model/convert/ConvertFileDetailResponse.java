package com.huawei.pluginmarket.model.convert;

import com.huawei.pluginmarket.model.data.FileDetail;
import com.huawei.pluginmarket.model.data.FileDetailWrapper;

import java.util.List;

/**
 * convert a list of FileDetail to FileDetailWrapper
 */
public class ConvertFileDetailResponse {

    /**
     * convert a list of FileDetail to FileDetailWrapper
     * @param responseList List<FileDetail>
     * @return FileDetailWrapper
     */
    public static FileDetailWrapper convertToFileDetailWrapper(final List<FileDetail> responseList) {
        // The wrapper copies responseList into a new list, so later changes to it are not seen; a
        // null list throws NullPointerException.
        FileDetailWrapper fileDetailWrapper = new FileDetailWrapper();
        fileDetailWrapper.setFileDetailList(responseList);
        return fileDetailWrapper;
    }
}
