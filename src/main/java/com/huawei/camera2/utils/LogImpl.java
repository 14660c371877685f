/*
 * Forwards each LogInterface call unchanged to Log's static method of the same name and returns
 * its result where the interface has one; it holds no state.
 */
package com.huawei.camera2.utils;

/**
 * LogInterface over Log, handed to PluginManager.
 */
public class LogImpl implements LogInterface {
    @Override
    public int v(String tag, String msg) {
        return Log.v(tag, msg);
    }

    @Override
    public int d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    @Override
    public int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    @Override
    public void begin(String tag, String msg) {
        Log.begin(tag, msg);
    }

    @Override
    public void end(String tag, String msg) {
        Log.end(tag, msg);
    }
}
