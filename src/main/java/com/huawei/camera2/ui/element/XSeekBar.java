/*
 * SeekBar that lets Enter key presses pass unhandled, lets an optional TwoSectionSeekBarController
 * veto progress set through setTwoSectionProgress, and reports every accessibility action as
 * handled.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

/**
 * XSeekBar Class.
 */
public class XSeekBar extends SeekBar {
    private TwoSectionSeekBarController twoSectionController;

    public XSeekBar(Context context) {
        super(context);
    }

    public XSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling the base class leaves Enter unconsumed, so SeekBar's key
        // handling never sees it and the key goes on to the parent.
        if(KeyEvent.KEYCODE_ENTER == keyCode) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(KeyEvent.KEYCODE_ENTER == keyCode) {
            return false;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * set TwoSectionSeekBarController.
     *
     * @param controller The controller to set.
     */
    public void setTwoSectionController(TwoSectionSeekBarController controller) {
        twoSectionController = controller;
    }

    public boolean setTwoSectionProgress(int progress) {
        // With no controller the progress is always applied; otherwise it is applied only when
        // onProgressChanged(progress, false) returns true, and a false result tells the caller
        // that nothing changed.
        if (null == twoSectionController || twoSectionController.onProgressChanged(progress, false)) {
            super.setProgress(progress);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // Returns true without calling super, so accessibility actions such as scrolling never
        // move the progress.
        return true;
    }
}
