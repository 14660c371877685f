/*
 * Static helpers that the core function tests use to drive the camera app through a CameraAppRule.
 * They start the app in a known mode and camera, send touches to the activity's window, walk the
 * settings menu list and the tab bar's popups, and read back what the app asked of the camera from
 * CameraHardware's recorded capture requests, newest first. Each touch is built as a MotionEvent,
 * and all events of one gesture share the same down time so the view sees a single gesture. Most
 * steps end with host.idle so the app can react before the next step looks at the screen.
 */
package com.huawei.camera2.function;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the core function tests share: what the app asked of the camera, touches on the preview,
 * the settings menu and the tab bar's popups.
 */
final class CoreFunctionSteps {
    /**
     * Compared against currentMode().modeName in both startInPhotoMode and openProSettings, so pro
     * photo mode is recognised by this one class name.
     */
    private static final String PRO_PHOTO_MODE = "com.huawei.camera2.mode.prophoto.ProPhotoMode";
    /**
     * Never instantiated: every member is static.
     */
    private CoreFunctionSteps() {
    }

    /**
     * Starts the main screen in photo mode on the back camera. The app starts in the mode and on
     * the camera it last used, which an earlier test in the same run may have changed (the app's
     * preferences live as long as the process).
     */
    static void startInPhotoMode(CameraAppRule host) throws InterruptedException {
        // Any failure of startMainScreen is rethrown unchecked, so callers only declare
        // InterruptedException.
        try {
            host.startMainScreen();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The switch runs only while the front camera streams, because a switch on the back camera
        // would move to the front.
        if ("front".equals(host.streamingCamera())) {
            host.switchCamera();
        }
        // Pro photo mode is left with a downward drag of the handle, the reverse of
        // openProSettings, and the wait lets that mode change finish before the general mode check
        // below.
        if (PRO_PHOTO_MODE.equals(host.currentMode().modeName)) {
            dragHandle(host, 1);
            host.waitUntil("photo mode", 15000, () -> !PRO_PHOTO_MODE.equals(host.currentMode().modeName));
        }
        // Checked after the steps above, so switchMode runs only when a mode other than photo is
        // still current.
        if (!"com.huawei.camera2.mode.photo.PhotoMode".equals(host.currentMode().modeName)) {
            host.switchMode("Photo");
        }
        host.idle(500);
    }

    /**
     * Takes a picture with the volume key (the shutter key of the phone's settings) and waits for
     * the file that the app saves, with its media row. On the front camera the beauty mode's
     * portrait switch lies over the shutter button.
     */
    static File takePictureWithVolumeKey(CameraAppRule host) throws InterruptedException {
        // Counts the media rows first, so only a row added after this count can be taken for the
        // new picture, never a file from an earlier test.
        int before = host.mediaRows().size();
        host.key("VOLUME_DOWN");
        host.waitUntil("the saved picture", 15000, () -> newestFile(host, before) != null);
        // newestFile runs again rather than keeping the wait's result; the wait has proved the row
        // complete, so the result is not null unless the rows change between the two calls.
        return newestFile(host, before);
    }

    /** The file of the newest media row after the first rows, once written in full, or null. */
    static File newestFile(CameraAppRule host, int rowsBefore) {
        List<ContentValues> rows = host.mediaRows();
        // No new row yet; this also covers a row list that got shorter since the count.
        if (rows.size() <= rowsBefore) {
            return null;
        }
        // Only the last row is checked, so if two rows were added the earlier one is never
        // returned.
        ContentValues row = rows.get(rows.size() - 1);
        Long size = row.getAsLong(MediaStore.MediaColumns.SIZE);
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The SIZE column alone is not enough: the file on disk must have that length too, so a
        // picture still being written gives null and the caller keeps waiting. For example, SIZE
        // 2048000 with 1024000 bytes on disk returns null.
        return size != null && size > 0 && file.length() == size ? file : null;
    }

    /** The value of the key in the newest request to the camera that sets it, or null. */
    static <T> T lastValue(String cameraId, CaptureRequest.Key<T> key) {
        return lastValue(CameraHardware.requests(cameraId), key);
    }

    /**
     * Walks from the newest request back, so a key set once and left out of later requests still
     * reports its last set value. For example, requests with the value 1, none, 3, none give 3.
     */
    static <T> T lastValue(List<CaptureRequest> requests, CaptureRequest.Key<T> key) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            T value = requests.get(i).get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** The newest request to the camera that has a JPEG output, or null. */
    static CaptureRequest lastStillRequest(String cameraId) {
        List<CaptureRequest> requests = CameraHardware.requests(cameraId);
        for (int i = requests.size() - 1; i >= 0; i--) {
            Integer intent = requests.get(i).get(CaptureRequest.CONTROL_CAPTURE_INTENT);
            // The capture intent selects still requests, so repeating preview requests carrying
            // the same keys are skipped. The null check comes first because intent is an Integer
            // that the comparison unboxes.
            if (intent != null && intent == CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE) {
                return requests.get(i);
            }
        }
        return null;
    }

    /** A finger down and up at a point of the window. */
    static void tapAt(CameraAppRule host, float x, float y) throws InterruptedException {
        // Both events use this down time, which ties the up to its down; the 80 ms idle keeps the
        // press short.
        long down = SystemClock.uptimeMillis();
        touch(host, down, MotionEvent.ACTION_DOWN, x, y);
        host.idle(80);
        touch(host, down, MotionEvent.ACTION_UP, x, y);
    }

    /** A finger held at a point of the window for the given time, then lifted. */
    static void pressAt(CameraAppRule host, float x, float y, long millis) throws InterruptedException {
        // The app's looper runs for millis while the finger is down, so handlers that fire on a
        // held press run before the lift.
        long down = SystemClock.uptimeMillis();
        touch(host, down, MotionEvent.ACTION_DOWN, x, y);
        host.idle(millis);
        touch(host, down, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(CameraAppRule host, long downTime, int action, float x, float y) {
        // The event time is now, while the down time stays the gesture's start. The event comes
        // from MotionEvent's pool via obtain and goes back with recycle once dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        // Dispatched through the activity, so the coordinates are the window's and the view lying
        // at the point receives the event.
        host.activity().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The point at the given fractions of the preview's width and height, in the window. */
    static float[] previewPoint(CameraAppRule host, float fractionX, float fractionY) {
        View preview = host.view("preview");
        int[] location = new int[2];
        preview.getLocationInWindow(location);
        // For example, a preview at (0, 200) sized 1080x1440 with fractions 0.5 and 0.5 gives
        // (540, 920).
        return new float[] {location[0] + preview.getWidth() * fractionX, location[1] + preview.getHeight() * fractionY};
    }

    /**
     * Two fingers on the middle of the preview, one above the other, drawn apart (spread) or
     * together, quickly as a user pinches.
     */
    static void pinch(CameraAppRule host, float fromSpan, float toSpan) throws InterruptedException {
        host.pinch(host.view("preview"), fromSpan, toSpan);
    }

    /**
     * Opens the pro settings as a user does from photo mode (a swipe up on the drag handle), which
     * turns on pro photo mode, and passes their first-use tips.
     */
    static void openProSettings(CameraAppRule host) throws InterruptedException {
        // The tips show the first time a pro mode runs, until then the app's flag is off.
        boolean tips = "off".equals(com.huawei.camera2.utils.PreferencesUtil.readString("persist_never_restore",
                "pro_photo_guidance", "off"));
        // An upward drag: direction -1 moves the finger 480 px up in eight steps.
        dragHandle(host, -1);
        // A null currentMode counts as not yet in pro photo mode.
        host.waitUntil("pro photo mode", 15000, () -> host.currentMode() != null
                && PRO_PHOTO_MODE.equals(host.currentMode().modeName));
        // tips was read before the drag, because once the tips show the flag may already be set.
        if (tips) {
            host.waitUntil("the pro tips", 15000, () -> host.isShown("pro_press_ok"));
            host.tap("pro_press_ok");
            // Waits for the tips to close, so that later taps reach the pro settings rather than
            // the tips.
            host.waitUntil("the pro tips closed", 15000, () -> !host.isShown("pro_press_ok"));
        }
    }

    /**
     * Opens the settings menu (a swipe to the left), scrolls to the row with that title (or the
     * string resource of that name) and taps it: its switch where it has one, else the row.
     */
    static void tapSetting(CameraAppRule host, String title) throws InterruptedException {
        // findSetting opens the menu and leaves it open; a null result means no shown row carries
        // the title.
        View row = findSetting(host, title);
        if (row == null) {
            throw new IllegalStateException("no setting " + host.text(title) + " in the settings menu");
        }
        // A shown CompoundButton in the row is preferred, so a switch row is toggled through the
        // switch itself; rows without one get the tap on the row.
        View control = findShownOfType(row, android.widget.CompoundButton.class);
        host.tap(control != null ? control : row);
        host.idle(500);
    }

    /**
     * Chooses an option of a settings menu list (a row that opens a list of choices) by its text,
     * and closes the settings menu.
     */
    static void chooseSetting(CameraAppRule host, String title, String option) throws InterruptedException {
        tapSetting(host, title);
        // Resolved once, so the wait and the tap look for the same text.
        String wanted = host.text(option);
        // The list of choices slides in: it is tapped once it lies on the screen.
        host.waitUntil("the choice " + wanted, 5000, () -> {
            View choice = findText(host.activity().getWindow().getDecorView(), wanted);
            int[] location = new int[2];
            if (choice != null) {
                choice.getLocationInWindow(location);
            }
            // The choice counts only when it lies across the window in full: its left edge at 0 or
            // more and its right edge within the decor view's width. For example, with a width of
            // 1080, a choice at x 1200 and 900 wide ends at 2100 and is still sliding in.
            return choice != null && location[0] >= 0
                    && location[0] + choice.getWidth() <= host.activity().getWindow().getDecorView().getWidth();
        });
        host.idle(300);
        // Looks up the text again instead of keeping the view found in the wait; it takes the
        // first shown match.
        host.tap(findText(host.activity().getWindow().getDecorView(), wanted));
        host.idle(500);
        // Up to three BACK presses close the list and then the menu. The loop stops as soon as the
        // menu page is hidden, so no press goes to the main screen once the menu is gone.
        for (int i = 0; i < 3 && host.isShown("setting_menu_page"); i++) {
            host.key("BACK");
            host.idle(500);
        }
    }

    /** Whether the settings menu lists a row with that title; the menu is closed again. */
    static boolean hasSetting(CameraAppRule host, String title) throws InterruptedException {
        // findSetting leaves the menu open whether or not the row was found, so one BACK follows
        // in both cases.
        boolean listed = findSetting(host, title) != null;
        host.key("BACK");
        host.idle(500);
        return listed;
    }

    /** A finger drawn up (-1) or down (1) from the pro settings' drag handle. */
    private static void dragHandle(CameraAppRule host, int direction) throws InterruptedException {
        View handle = host.view("drag_view");
        int[] location = new int[2];
        handle.getLocationInWindow(location);
        // The finger starts at the handle's centre in window coordinates.
        float x = location[0] + handle.getWidth() / 2f;
        float y = location[1] + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(host, down, MotionEvent.ACTION_DOWN, x, y);
        // Eight moves 60 px apart with 20 ms between them end 480 px from the start: direction -1
        // goes from y to y - 480, and 1 goes to y + 480. The up lands on the last move's point, so
        // the gesture has no jump at its end.
        for (int i = 1; i <= 8; i++) {
            host.idle(20);
            touch(host, down, MotionEvent.ACTION_MOVE, x, y + direction * 60 * i);
        }
        touch(host, down, MotionEvent.ACTION_UP, x, y + direction * 480);
    }

    /** Opens the settings menu and scrolls until the row with that title shows in full; null if none. */
    private static View findSetting(CameraAppRule host, String title) throws InterruptedException {
        // A swipe to the left opens the menu; the fixed idle after the wait lets it finish opening
        // before the list is read.
        host.swipe("left");
        host.waitUntil("the settings menu", 15000, () -> host.isShown("setting_menu_page"));
        host.idle(500);
        String wanted = host.text(title);
        // The list_menu_item view must be a ListView, or this cast throws ClassCastException.
        ListView list = (ListView) host.view("list_menu_item");
        // setSelection brings each position in turn into view, and then every laid-out child is
        // checked, not only the selected one, so a row can be found before its own index is
        // reached.
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            host.idle(60);
            for (int j = 0; j < list.getChildCount(); j++) {
                View row = list.getChildAt(j);
                // Only a row the list shows in full: one cut off at its bottom lies off the screen.
                if (row.isShown() && row.getTop() >= 0 && row.getBottom() <= list.getHeight()
                        && findText(row, wanted) != null) {
                    return row;
                }
            }
        }
        // Nothing matched at any position; the menu stays open.
        return null;
    }

    private static View findText(View view, String text) {
        // contentEquals compares characters of any CharSequence, so a styled TextView text still
        // matches the plain string.
        return CameraAppRule.findShown(view, found -> found instanceof android.widget.TextView
                && text.contentEquals(((android.widget.TextView) found).getText()));
    }

    /** Taps the tab bar button with that description and returns the popup it opens. */
    private static View openPopup(CameraAppRule host, String button) throws InterruptedException {
        // A null button picks the colour mode button, which has no description to look it up by.
        host.tap(button == null ? colorModeButton(host) : host.viewByDescription(button));
        host.waitUntil("the popup of " + button, 5000, () -> {
            // The application shadow tracks the most recent PopupWindow; the wait ends once one
            // exists and is showing.
            PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return shown != null && shown.isShowing();
        });
        host.idle(300);
        // The popup's root view lies in the popup's own window, not in the activity's, so the
        // caller searches and touches it directly.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView();
    }

    /** The tab bar's colour mode button: the popup button that has no description. */
    private static View colorModeButton(CameraAppRule host) {
        // Collects every shown PopupButton in the window in tree order; the first one with a null
        // description is returned, and none at all throws.
        List<com.huawei.camera2.ui.render.PopupButton> buttons = new ArrayList<>();
        collectShown(host.activity().getWindow().getDecorView(), com.huawei.camera2.ui.render.PopupButton.class, buttons);
        for (View button : buttons) {
            if (button.getContentDescription() == null) {
                return button;
            }
        }
        throw new IllegalStateException("no colour mode button on the screen");
    }

    private static <T extends View> void collectShown(View view, Class<T> type, List<T> into) {
        // A hidden view ends the walk of its whole subtree, because isShown is false for the
        // children of a hidden parent as well.
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectShown(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }

    /** The content descriptions of the options the popup shows, in order. */
    private static List<String> popupOptions(View popup) {
        List<String> options = new ArrayList<>();
        collectDescriptions(popup, options);
        return options;
    }

    /**
     * Depth-first, parent before children, so the list follows the layout's order; a described
     * group and its described children all appear.
     */
    private static void collectDescriptions(View view, List<String> into) {
        if (!view.isShown()) {
            return;
        }
        if (view.getContentDescription() != null) {
            into.add(view.getContentDescription().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectDescriptions(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * Taps the tab bar button with that description (null: the colour mode button), then the
     * popup's option with that description or text; returns the descriptions of the options the
     * popup offered.
     */
    static List<String> choosePopupOption(CameraAppRule host, String button, String option) throws InterruptedException {
        View root = openPopup(host, button);
        // Read before the tap, while the popup still shows its options.
        List<String> options = popupOptions(root);
        // A match on description is tried first, then a match on text, both with the resolved text
        // of option.
        View item = findByDescription(root, host.text(option));
        if (item == null) {
            item = findText(root, host.text(option));
        }
        if (item == null) {
            throw new IllegalStateException("no option " + option + " in the popup of " + button + ": " + options);
        }
        int[] rootLocation = new int[2];
        int[] itemLocation = new int[2];
        root.getLocationOnScreen(rootLocation);
        item.getLocationOnScreen(itemLocation);
        // The tap point is the item's centre relative to the popup root, because the root's touch
        // coordinates start at its own top left. For example, a root at (100, 900) and a 120x80
        // item at (160, 980) give (120, 120).
        float x = itemLocation[0] - rootLocation[0] + item.getWidth() / 2f;
        float y = itemLocation[1] - rootLocation[1] + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        // Sent straight to the popup's root, since the popup is not part of the activity's window.
        root.dispatchTouchEvent(event);
        event.recycle();
        host.idle(80);
        event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        // Gives the app time to act on the choice before the caller reads the camera requests.
        host.idle(800);
        return options;
    }

    /** The content descriptions of the shown views of the window, in order. */
    static List<String> shownDescriptions(CameraAppRule host) {
        // Reuses popupOptions' walk on the whole window.
        return popupOptions(host.activity().getWindow().getDecorView());
    }

    private static View findByDescription(View view, String description) {
        return CameraAppRule.findShown(view, found -> found.getContentDescription() != null
                && description.contentEquals(found.getContentDescription()));
    }

    /** Whether a view described by the text (or the string resource of that name) is shown. */
    static boolean isDescribedViewShown(CameraAppRule host, String description) {
        // An IllegalStateException from viewByDescription counts as not shown; any other exception
        // passes through.
        try {
            host.viewByDescription(description);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** The first shown view of that type in the window, or null. */
    static <T extends View> T findShown(CameraAppRule host, Class<T> type) {
        return findShownOfType(host.activity().getWindow().getDecorView(), type);
    }

    private static <T extends View> T findShownOfType(View view, Class<T> type) {
        // type.cast lets null through, so no match gives null.
        return type.cast(CameraAppRule.findShown(view, type::isInstance));
    }
}
