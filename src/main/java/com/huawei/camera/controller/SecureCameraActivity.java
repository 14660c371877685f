/*
 * Declares a CameraActivity subclass that adds nothing and inherits all its behavior.
 */
package com.huawei.camera.controller;

public class SecureCameraActivity extends CameraActivity {

}
