package com.huawei.pluginmarket.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * the wrapper class of FileDetail
 */
public class FileDetailWrapper {

    List<FileDetail> list;

    public FileDetailWrapper() {
    }

    /**
     * get list
     *
     * @return the list
     */
    public List<FileDetail> getFileDetailList() {
        return list;
    }

    /**
     * set FileDetailList
     *
     * @param fileDetailList fileDetailList
     */
    public void setFileDetailList(final List<FileDetail> fileDetailList) {
        // Always replaces the list with a fresh copy, so the caller's list is not kept; null input
        // throws NullPointerException.
        list = new ArrayList<>();
        list.addAll(fileDetailList);
    }
}
