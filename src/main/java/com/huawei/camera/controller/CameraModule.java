/*
 * Base class for the camera modules that CameraActivity drives. It holds the hosting Activity and
 * declares the lifecycle, input and UI hooks the activity forwards to. The boolean hooks report
 * whether an event was consumed, except onCreateTasks, which reports whether the camera can be
 * used.
 */
package com.huawei.camera.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.camera2.api.platform.UIController;

public abstract class CameraModule {

    /**
     * The hosting activity, set once in the constructor.
     */
    protected Activity mContent;

    public CameraModule(Activity content) {
        mContent = content;
    }

    public abstract void blurPreview();

    protected abstract boolean dispatchTouchEvent(MotionEvent ev);
    
    public Activity getContent (){
        return mContent;
    }

    public CameraModule getCurrentCameraModule(){
        return this;
    }

    public abstract UIController getUIController();
    
    protected abstract Handler getUIUpdateHandler();

    /**
     * With use true, the whole content view is replaced. With use false, child 0 of the decor view
     * is swapped for the newly inflated layout and the other decor children are kept, which needs
     * the decor view to have at least one child.
     */
    public void inflateModuleView(boolean use, int layoutID) {
        if (use) {
            getContent().setContentView(layoutID);
        } else {
            ViewGroup windowContent = (ViewGroup) getContent().getWindow().getDecorView();
            windowContent.removeViewAt(0);
            View view = getContent().getLayoutInflater().inflate(layoutID, null);
            windowContent.addView(view, 0);
        }
    }

    protected abstract void onActivityDestroy();

    protected abstract void onActivityResult(final int requestCode, int resultCode, Intent data);

    protected abstract boolean onBackPressed();

    protected abstract void onConfigurationChanged(Configuration config);

    /**
     * isFirst is true from the activity's create path and false from the lazy creation in
     * onModuleResume.
     */
    protected abstract boolean onCreateTasks(Bundle savedInstanceState,boolean isFirst,boolean isSecure);

    protected abstract void onDestroyTasks();

    protected abstract boolean onKeyDown(int keyCode, KeyEvent event);

    protected abstract boolean onKeyUp(int keyCode, KeyEvent event);

    protected abstract void onNewIntentTasks(Intent intent);

    protected abstract void onPauseTasks();

    protected abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    protected abstract void onResumeTasks();

    public abstract void onScreenOff();

    public abstract boolean onSearchRequested();

    protected abstract void onUserInteraction();

    protected abstract void onWindowFocusChanged(boolean hasFocus);
}
