/*
 * Acts both as the service and as its own callback, fanning each new command out to every
 * registered callback. The last command is cached, starting as "None", and handed to each callback
 * when it is added.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.service.BeautyMeCommandService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultBeautyMeCommandService implements BeautyMeCommandService, BeautyMeCommandService.BeautyMeCommandCallback {
    /**
     * Copy-on-write lets callbacks be added or removed while a notification loop is running.
     */
    private List<BeautyMeCommandService.BeautyMeCommandCallback> callbackList = new CopyOnWriteArrayList<>();
    private String command = "None";

    @Override
    public void addCallback(BeautyMeCommandService.BeautyMeCommandCallback callback) {
        if (callback == null) {
            return;
        }

        // A callback already registered is skipped entirely, so it gets no second replay.
        if (callbackList.contains(callback)) {
            return;
        }
        // force update for new callback
        callback.onBeautyMeCommandChanged(command);
        callbackList.add(callback);
    }

    @Override
    public void onBeautyMeCommandChanged(String command) {
        // The command is stored first so that callbacks added later receive it.
        this.command = command;
        for (BeautyMeCommandService.BeautyMeCommandCallback callback : callbackList) {
            callback.onBeautyMeCommandChanged(command);
        }
    }

    @Override
    public void removeCallback(BeautyMeCommandService.BeautyMeCommandCallback callback) {
        callbackList.remove(callback);
    }
}
