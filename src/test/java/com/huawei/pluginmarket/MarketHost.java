/*
 * Shared helpers for the plugin market tests, built on CameraAppRule. freshProcess clears static
 * singletons by reflection, openMarket starts the market and waits for the sample row, and the
 * find helpers walk the shown view tree. Tests call freshProcess before openMarket when objects
 * built for an earlier test's Application in the same JVM must not carry over.
 */
package com.huawei.pluginmarket;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.pluginmarket.model.PluginInfoModelImpl;
import com.huawei.pluginmarket.model.source.remote.RemotePluginInfoModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * The plugin market's side of the host for these tests: the stand-in server's catalogue, and the
 * sample plugin as the market's screens show it.
 */
public final class MarketHost {
    /** Title of the catalogue's sample plugin. */
    public static final String SAMPLE = "Sample";

    private MarketHost() {
    }

    /**
     * Each test of a class is a fresh start of the app, as Robolectric gives it a fresh
     * Application in the same JVM: the market's process-wide singletons go with the last one (they
     * would keep its context, its plugin service and its receivers).
     */
    public static void freshProcess() throws ReflectiveOperationException {
        // Clearing these four fields drops the objects tied to the previous Application; a renamed
        // field fails here with NoSuchFieldException.
        clearStatic(RemotePluginInfoModel.class, "mInstance");
        clearStatic(RemotePluginInfoModel.class, "mPluginService");
        clearStatic(PluginInfoModelImpl.class, "mInstance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
    }

    /**
     * Sets a static field to null whatever its access modifier; a null target works only because
     * the field is static.
     */
    private static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Opens the plugin market from its intent, with the stand-in server running. */
    public static Activity openMarket(CameraAppRule app) throws Exception {
        // The steps run in order: the network tips are answered first, then the list is polled for
        // up to 15 seconds until the sample row shows.
        app.start("plugin-market");
        acceptNetworkTips(app);
        app.waitUntil("the sample plugin in the list", 15000, () -> sampleRow(app.activity()) != null);
        return app.activity();
    }

    /** Answers the network tips that the market shows on its first start: OK, as a user does. */
    public static void acceptNetworkTips(CameraAppRule app) throws InterruptedException {
        // The OK label comes from Android's own string resource, so the match follows the test's
        // locale.
        String ok = app.activity().getString(android.R.string.ok);
        app.waitUntil("the network tips", 15000, () -> app.findInWindows(view -> view instanceof TextView
                && ok.contentEquals(((TextView) view).getText())) != null);
        app.tapText(ok);
    }

    /** The sample plugin file in the catalogue the build writes beside the resource APK. */
    public static File samplePluginFile() throws IOException {
        Properties config = new Properties();
        // getResourceAsStream gives null when the file is missing, and Properties.load then throws
        // NullPointerException.
        try (InputStream in = MarketHost.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(new File(config.getProperty("android_resource_apk")).getParentFile(),
                "pluginmarket-catalogue/sample/samplemode.apk");
    }

    /** The shown list row of the sample plugin, or null. */
    public static View sampleRow(Activity activity) {
        TextView title = findText(activity.getWindow().getDecorView(), SAMPLE);
        // The title's grandparent is taken as the row, so this relies on the row layout nesting
        // the title exactly two levels deep.
        return title == null ? null : (View) title.getParent().getParent();
    }

    /** The text of the view with that id under the root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first shown TextView under the root whose text is the given one, or null. */
    public static TextView findText(View root, String text) {
        // isShown is false when the view or any of its ancestors is not visible, so a hidden view
        // ends the search for its whole subtree.
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // The search is depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
