/*
 * Base activity that splits each lifecycle callback into the framework's own work followed by an
 * empty hook. A subclass overrides only the hooks it needs and never has to call super itself.
 * Each hook therefore runs after the framework has finished its part of the step.
 */
package com.huawei.camera2.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base Activity of the camera. It turns the Android lifecycle into the on*Tasks hooks, each called
 * after the framework's own method has run.
 */
public abstract class QuickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the window and saved state are already restored when the
        // hook runs.
        onCreateTasks(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        onRestartTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeTasks();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onNewIntentTasks(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause, so the activity is already paused inside the hook.
        onPauseTasks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onDestroyTasks();
    }

    /**
     * Every hook is empty by default, so subclasses override only the ones they need.
     */
    protected void onCreateTasks(Bundle savedInstanceState) {
    }

    protected void onRestartTasks() {
    }

    protected void onResumeTasks() {
    }

    protected void onNewIntentTasks(Intent intent) {
    }

    protected void onPauseTasks() {
    }

    protected void onDestroyTasks() {
    }
}
