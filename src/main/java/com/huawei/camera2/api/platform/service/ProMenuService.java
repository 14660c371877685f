/*
 * Adds level-1 click notifications, each carrying a boolean status, to the menu queries inherited
 * from the executor.
 */
package com.huawei.camera2.api.platform.service;

public interface ProMenuService extends ProMenuExecutor {

    interface MenuChangedCallback {
        void onLevel1Clicked(boolean status);
    }

    void addMenuChangedCallback(MenuChangedCallback callback);

    void removeMenuChangedCallback(MenuChangedCallback callback);

}
