/*
 * Bridges the pro menu in two directions. Queries about the level-1 title and level-2 visibility
 * go to the bound executor, and level-1 click notifications fan out to registered callbacks. While
 * no executor is bound, the queries return null and false.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.service.ExecutorBinder;
import com.huawei.camera2.api.platform.service.ProMenuExecutor;
import com.huawei.camera2.api.platform.service.ProMenuService;
import com.huawei.camera2.utils.CollectionUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultProMenuService implements ProMenuService, ProMenuService.MenuChangedCallback, ExecutorBinder<ProMenuExecutor> {
    private ProMenuExecutor executor;
    private List<MenuChangedCallback> menuChangedCallbacks = new CopyOnWriteArrayList();

    @Override
    public void addMenuChangedCallback(MenuChangedCallback callback) {
        // Callbacks are not checked for duplicates, so one added twice is notified twice per
        // click.
        this.menuChangedCallbacks.add(callback);
    }

    @Override
    public void bindExecutor(ProMenuExecutor executor) {
        this.executor = executor;
    }

    @Override
    public String getLevel1OptionTitle() {
        if (this.executor == null) {
            return null;
        }
        return this.executor.getLevel1OptionTitle();
    }

    @Override
    public boolean isLevel2Showing() {
        if (this.executor == null) {
            return false;
        }
        return this.executor.isLevel2Showing();
    }

    @Override
    public void unbindExecutor() {
        this.executor = null;
    }

    @Override
    public void onLevel1Clicked(boolean checked) {
        // The emptiness check only skips the loop early. Iterating an empty copy-on-write list
        // would also do nothing.
        if (!CollectionUtil.isEmptyCollection(this.menuChangedCallbacks)) {
            for (MenuChangedCallback callback : this.menuChangedCallbacks) {
                callback.onLevel1Clicked(checked);
            }
        }
    }

    @Override
    public void removeMenuChangedCallback(MenuChangedCallback callback) {
        // Removes one entry only, so a callback added twice stays registered once.
        this.menuChangedCallbacks.remove(callback);
    }
}
