/*
 * Static helpers that work the settings page with CameraAppRule swipes, taps and keys, each
 * waiting for the expected view before returning. item is the core: it opens the page if needed,
 * looks for the title inside the visible list and swipes up until the row fits. enter, choose and
 * toggle build on item, and close backs out one or two levels with the back key. A title may be
 * plain text or a string resource name, as host.viewWithText and host.text take it.
 */
package com.huawei.camera2.function;

import android.view.View;

import com.huawei.camera.host.CameraAppRule;

/**
 * The settings page as a user works it: a swipe to the left over the preview opens it, a swipe
 * up scrolls its list, a tap on an item's row opens its choices or flips its switch, a tap on a
 * choice takes it, and back closes the page.
 */
public final class SettingsMenu {
    private SettingsMenu() {
    }

    /** Opens the settings page from the main screen. */
    public static void open(CameraAppRule host) throws InterruptedException {
        // open can be called again safely: it returns at once when the page already shows.
        if (host.isShown("setting_menu_page")) {
            return;
        }
        host.swipe("left");
        // The wait is on the list, the same view that close uses to tell the page from an item's
        // page.
        host.waitUntil("the settings page", 10000, () -> host.isShown("list_menu_item"));
        host.idle(500);
    }

    /** The row of the settings item with that title (or string resource name), scrolled into view. */
    public static View item(CameraAppRule host, String title) throws InterruptedException {
        open(host);
        View list = host.view("list_menu_item");
        // At most six looks, with an upward swipe after each miss; a title not found by then fails
        // with the views on screen.
        for (int i = 0; i < 6; i++) {
            View found = onScreen(host, title, list);
            if (found != null) {
                // The list's row that holds the title.
                while (found.getParent() != list) {
                    found = (View) found.getParent();
                }
                return found;
            }
            host.swipe("up");
            host.idle(500);
        }
        throw new IllegalStateException("no settings item " + host.text(title) + "; on screen: " + host.shownViews());
    }

    private static View onScreen(CameraAppRule host, String title, View list) {
        try {
            View found;
            try {
                // viewWithText throws IllegalStateException when there is no match, which is what
                // sends the search on to the second id.
                found = host.viewWithText("tv_menu_item_title", title);
            } catch (IllegalStateException e) {
                // An item with a remark under its title.
                found = host.viewWithText("menu_switch_style_title", title);
            }
            int[] at = new int[2];
            int[] listAt = new int[2];
            found.getLocationInWindow(at);
            list.getLocationInWindow(listAt);
            // Only a row wholly inside the list counts. For example, with the list at y=200 and
            // 1000 px tall, a 120 px row at y=1100 ends at 1220, past 1200, so the caller swipes
            // again.
            boolean inside = at[1] >= listAt[1] && at[1] + found.getHeight() <= listAt[1] + list.getHeight();
            return inside ? found : null;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /** Taps the settings item with that title and waits for its page, which shows the view of that id. */
    public static void enter(CameraAppRule host, String title, String shownId) throws InterruptedException {
        host.tap(item(host, title));
        host.waitUntil("the page of " + host.text(title), 10000, () -> host.isShown(shownId));
        // The page slides in before it takes a tap.
        host.idle(700);
    }

    /** Taps the settings item with that title, then the choice with that text. */
    public static void choose(CameraAppRule host, String title, String choice) throws InterruptedException {
        enter(host, title, "menu_item_radio_title");
        // The radio title's parent is its row; tapping the row takes the choice.
        host.tap((View) host.viewWithText("menu_item_radio_title", choice).getParent());
        host.idle(600);
    }

    /** Taps the switch of the settings item with that title. */
    public static void toggle(CameraAppRule host, String title) throws InterruptedException {
        View row = item(host, title);
        // The switch is found inside the row by resource name, so the tap lands on the switch
        // itself.
        host.tap(row.findViewById(row.getResources().getIdentifier("menu_switch_style_switch", "id",
                row.getContext().getPackageName())));
        host.idle(600);
    }

    /** Closes the settings page with the back key (once more from an item's page). */
    public static void close(CameraAppRule host) throws InterruptedException {
        // With no list shown, an item's page is open and needs one extra back first.
        if (!host.isShown("list_menu_item")) {
            host.key("BACK");
            host.idle(700);
        }
        host.key("BACK");
        host.waitUntil("the main screen", 10000, () -> !host.isShown("setting_menu_page"));
    }
}
