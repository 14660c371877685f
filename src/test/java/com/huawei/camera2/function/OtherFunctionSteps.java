/*
 * Wraps one CameraAppRule and turns user gestures into touch events sent to the activity's window
 * or to a dialog's window. Idles and waits follow them so that the app reacts before the caller
 * reads the screen. Settings lookups go through settingRow, which scrolls the list to its top and
 * then down until a fully visible row has the wanted title; the toggle and sub-menu helpers build
 * on it. Text lookups search the shown views from the decor view, after turning a resource name
 * into its string. Touch helpers aim at the view's centre in window coordinates and give every
 * event of one gesture the same down time.
 */
package com.huawei.camera2.function;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.camera.host.CameraAppRule;

/**
 * What a user does with the other functions' controls, for their tests: opening the settings page
 * (a swipe to the left over the preview), scrolling its list to an item, switching a toggle or
 * choosing an option in an item's sub-menu (what the app asked of the camera: CoreFunctionSteps).
 */
final class OtherFunctionSteps {
    /**
     * The bound for every wait in this class.
     */
    private static final long TIMEOUT_MS = 15000;

    private final CameraAppRule host;

    OtherFunctionSteps(CameraAppRule host) {
        this.host = host;
    }

    /** Opens the settings page as a user does: a swipe to the left over the preview. */
    void openSettings() throws InterruptedException {
        host.swipe("left");
        // The list view showing marks the page as open; the idle lets its rows lay out before any
        // lookup.
        host.waitUntil("the settings page", TIMEOUT_MS, () -> host.isShown("list_menu_item"));
        host.idle(500);
    }

    /** Leaves the settings page with the back key (first out of an open sub-menu). */
    void closeSettings() throws InterruptedException {
        // Up to three back presses, each leaving one level (an open sub-menu, then the page);
        // deeper nesting leaves the page open, and the wait below then fails.
        for (int i = 0; i < 3 && host.isShown("setting_menu_page"); i++) {
            host.key("BACK");
            host.idle(600);
        }
        host.waitUntil("the preview", TIMEOUT_MS, () -> !host.isShown("setting_menu_page"));
    }

    /**
     * The settings row whose title is the text (or the string resource of that name), scrolling
     * the list as a user does: back to its top (swipes down), then on (swipes up) until the row
     * shows whole.
     */
    View settingRow(String title) throws InterruptedException {
        // host.text turns a resource name into its string, so callers may pass either one.
        String wanted = host.text(title);
        ListView list = (ListView) host.view("list_menu_item");
        // A row that is already fully shown is taken without scrolling.
        View row = rowWithTitle(list, wanted);
        if (row != null) {
            return row;
        }
        // Swipes down while the list is not at its top, meaning its first visible position is
        // above 0 or its first child is cut off above; at most ten swipes. The list must have rows
        // here, because its first child is read.
        for (int i = 0; i < 10 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            host.swipe("down");
            host.idle(600);
        }
        // Checks for the row before each swipe up, ten checks in all.
        for (int i = 0; i < 10; i++) {
            row = rowWithTitle(list, wanted);
            if (row != null) {
                return row;
            }
            host.swipe("up");
            host.idle(600);
        }
        // The failure lists what does show, to tell a missing item from a scrolling problem.
        throw new IllegalStateException("no settings item " + wanted + "; on screen: " + host.shownViews());
    }

    private static View rowWithTitle(ListView list, String title) {
        // Rows are matched by their title view's id, looked up by name in the app's package.
        int titleId = list.getResources().getIdentifier("tv_menu_item_title", "id", list.getContext().getPackageName());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView titleView = row.findViewById(titleId);
            // A row counts only when its title is shown and the row lies wholly inside the list
            // (top at or below 0, bottom within the list's height), so a tap at its centre lands
            // on it.
            if (titleView != null && titleView.isShown() && title.contentEquals(titleView.getText())
                    && row.getTop() >= 0 && row.getBottom() <= list.getHeight()) {
                return row;
            }
        }
        return null;
    }

    private CompoundButton switchOf(View row) {
        // Looked up in the row by resource name; findViewById gives null when the row has no such
        // switch.
        return row.findViewById(row.getResources().getIdentifier("menu_switch_style_switch", "id",
                row.getContext().getPackageName()));
    }

    /** The switch of the settings toggle with that title. */
    View settingSwitch(String title) throws InterruptedException {
        return switchOf(settingRow(title));
    }

    /** Taps the switch of the settings toggle with that title. */
    void toggleSetting(String title) throws InterruptedException {
        host.tap(switchOf(settingRow(title)));
        host.idle(500);
    }

    /** Whether the settings toggle with that title shows on. */
    boolean isSettingOn(String title) throws InterruptedException {
        // Reads the checked state without tapping.
        return switchOf(settingRow(title)).isChecked();
    }

    /** Opens the sub-menu of the settings item with that title. */
    void openSetting(String title) throws InterruptedException {
        host.tap(settingRow(title));
        host.idle(1000);
    }

    /** Opens the sub-menu of the settings item with that title and taps the option showing the text. */
    void chooseSetting(String title, String option) throws InterruptedException {
        openSetting(title);
        // Once the sub-menu is open, the option is found by its text among the shown views.
        host.tap(shownText(option));
        host.idle(800);
    }

    /** The shown view that shows the text (or the string resource of that name). */
    View shownText(String text) {
        String wanted = host.text(text);
        // Searches from the decor view of the activity's window, so dialogs, which have windows of
        // their own, are not searched.
        View found = CameraAppRule.findShown(host.activity().getWindow().getDecorView(),
                view -> view instanceof TextView && wanted.contentEquals(((TextView) view).getText()));
        // Throws instead of returning null, so that a missing text fails with a list of what does
        // show.
        if (found == null) {
            throw new IllegalStateException("nothing shows " + wanted + "; on screen: " + host.shownViews());
        }
        return found;
    }

    /** Whether some shown view shows the text (or the string resource of that name). */
    boolean showsText(String text) {
        String wanted = host.text(text);
        return CameraAppRule.findShown(host.activity().getWindow().getDecorView(),
                view -> view instanceof TextView && wanted.contentEquals(((TextView) view).getText())) != null;
    }

    /** The shown view of that class, or null. */
    <T extends View> T shownView(Class<T> type) {
        // type.cast keeps the result typed; no match casts to null.
        return type.cast(CameraAppRule.findShown(host.activity().getWindow().getDecorView(), type::isInstance));
    }

    /**
     * A tap on the view that lets the app run only what the tap makes due, without the clock
     * moving on.
     */
    void quickTap(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        // Down and up share one down time and are sent back to back, so the tap has no length on
        // the clock.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, MotionEvent.ACTION_UP, x, y);
        // Runs only the main looper's tasks that are due now, so delayed work the tap posts stays
        // pending.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The dialog the app shows last, or null. */
    android.app.AlertDialog dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Also returns null when the latest dialog is not an AlertDialog or has been closed.
        return dialog instanceof android.app.AlertDialog && dialog.isShowing() ? (android.app.AlertDialog) dialog : null;
    }

    /** The shown dialog that asks the text (or the string resource of that name), or null. */
    android.app.AlertDialog dialogAsking(String message) {
        String wanted = host.text(message);
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Compares the message's text; a dialog without a message gives the string "null"
            // through String.valueOf.
            if (dialog instanceof android.app.AlertDialog && dialog.isShowing() && wanted.contentEquals(String.valueOf(
                    org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dialog).getMessage()))) {
                return (android.app.AlertDialog) dialog;
            }
        }
        return null;
    }

    /** A tap on a button (DialogInterface.BUTTON_POSITIVE ...) of the dialog shown last, through its window. */
    void tapDialogButton(int which) throws InterruptedException {
        // Uses the dialog shown last; when none shows, the overload below throws.
        tapDialogButton(dialog(), which);
    }

    /** A tap on a button (DialogInterface.BUTTON_POSITIVE ...) of the dialog, through its window. */
    void tapDialogButton(android.app.AlertDialog dialog, int which) throws InterruptedException {
        if (dialog == null) {
            throw new IllegalStateException("no dialog shows");
        }
        // getButton takes DialogInterface's button constants; the button must exist, because its
        // place is read next.
        View button = dialog.getButton(which);
        int[] location = new int[2];
        button.getLocationInWindow(location);
        float x = location[0] + button.getWidth() / 2f;
        float y = location[1] + button.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            // Events go to the dialog's own decor view, since the dialog sits in its own window
            // and not in the activity's.
            dialog.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        host.idle(500);
    }

    /** A finger held on the view for the given time, then lifted, through the window. */
    void longPress(View view, long millis) throws InterruptedException {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // The clock moves by the hold time between down and up, so the app sees the full press
        // duration.
        host.idle(millis);
        touch(down, MotionEvent.ACTION_UP, x, y);
    }

    /** A finger put on the middle of the view and drawn by (dx, dy) pixels, then lifted. */
    void drag(View view, float dx, float dy) throws InterruptedException {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves 20 ms apart, each a tenth further: with dx of -240 they reach x-24, x-48 and
        // so on to x-240, and the finger lifts at the end point.
        for (int i = 1; i <= 10; i++) {
            host.idle(20);
            touch(down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        touch(down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * Two fingers put on the middle of the view, one above the other, and drawn apart or together
     * (span from `from` to `to` pixels) quickly as a user pinches, then lifted, through the window.
     */
    void pinch(View view, float from, float to) throws InterruptedException {
        host.pinch(view, from, to);
    }

    /** Enters pro photo as a user does: drags the pro menu's handle up from photo mode. */
    void enterProPhoto() throws InterruptedException {
        // Drags the handle up by a third of the window's height; the mode check tests that
        // currentMode is not null before reading its name.
        drag(host.view("drag_view"), 0, -host.activity().getWindow().getDecorView().getHeight() / 3f);
        host.waitUntil("pro photo mode", TIMEOUT_MS, () -> host.currentMode() != null
                && "com.huawei.camera2.mode.prophoto.ProPhotoMode".equals(host.currentMode().modeName));
        host.idle(1000);
    }

    /**
     * Each event carries the gesture's down time and the current clock as its event time, goes
     * through the activity's dispatch, and is recycled after.
     */
    private void touch(long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        host.activity().dispatchTouchEvent(event);
        event.recycle();
    }
}
