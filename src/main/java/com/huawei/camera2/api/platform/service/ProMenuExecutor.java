/*
 * Reports whether menu level 2 is showing and level 1's option title.
 */
package com.huawei.camera2.api.platform.service;

public interface ProMenuExecutor {

    boolean isLevel2Showing();

    String getLevel1OptionTitle();
}
