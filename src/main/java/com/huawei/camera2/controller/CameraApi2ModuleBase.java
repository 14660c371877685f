/*
 * Thin base between CameraModule and the camera2 module: it passes the activity up and carries the
 * secure-camera flag for subclasses.
 */
package com.huawei.camera2.controller;

import android.app.Activity;

import com.huawei.camera.controller.CameraModule;

/**
 * Base of the camera2 module. mSecureCamera tells whether the module serves the secure camera; it
 * is set before the core permissions are requested.
 */
public abstract class CameraApi2ModuleBase extends CameraModule {

    protected boolean mSecureCamera;

    public CameraApi2ModuleBase(Activity activity) {
        super(activity);
    }
}
