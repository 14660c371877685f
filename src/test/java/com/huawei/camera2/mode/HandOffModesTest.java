/*
 * Checks the mode-menu entries that leave the camera screen. The More and download tests tap their
 * entry, accept the network tips and wait until the activity is the plugin list, then check its
 * title and rows. The download test first asks for a fresh market process, starts the market
 * server and sets the region to CN. The 3D panorama test installs the package with its camera
 * activity first, taps the entry, and drains the recorded for-result starts until one targets that
 * package.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.pluginmarket.MarketHost;
import com.huawei.pluginmarket.ui.activity.PluginListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The modes of the mode menu that hand over to another screen: More opens the plugin market's list
 * of extra modes, and 3D panorama, offered when the 3D panorama app is on the phone, starts that
 * app's camera for the camera in use.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class HandOffModesTest {
    /**
     * Package and activity of the 3D panorama app: installed before start so the menu offers its
     * entry, then matched in the started intent.
     */
    private static final String FYUSE_PACKAGE = "com.fyusion.sdk";
    private static final String FYUSE_CAMERA = "com.fyusion.fyuse.Camera.CameraActivity";

    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void moreShowsTheExtraModesOfThePluginMarket() throws Exception {
        host.startMainScreen();
        host.tapInModeMenu("more_mode_download");
        MarketHost.acceptNetworkTips(host);
        // Outside the China zone the market lists the extra modes it comes with.
        host.waitUntil("the plugin market's extra modes", ExtraModeSteps.TIMEOUT_MS,
                () -> host.activity() instanceof PluginListActivity && host.isShown("plugin_title"));
        // The action bar title must be the More title text.
        assertEquals(host.text("title_more"), host.activity().getActionBar().getTitle().toString());
        // Each extra mode's title is looked up among the shown plugin titles by its text resource
        // name.
        host.viewWithText("plugin_title", "capture_mode_document_scan");
        host.viewWithText("plugin_title", "capture_mode_makeup");
    }

    @Test
    public void downloadInChinaListsThePluginsOfTheMarketsServer() throws Exception {
        // Order matters here: the fresh market process, the server and the region are all set
        // before the main screen starts.
        MarketHost.freshProcess();
        CameraAppRule.startPluginMarketServer();
        host.region("CN");
        host.startMainScreen();
        host.tapInModeMenu("mode_menu_download");
        MarketHost.acceptNetworkTips(host);
        host.waitUntil("the market's plugin to download", ExtraModeSteps.TIMEOUT_MS,
                () -> host.activity() instanceof PluginListActivity && MarketHost.sampleRow(host.activity()) != null);
        // The list's title here is the market title rather than the More title.
        assertEquals(host.text("plugin_market_title"), host.activity().getActionBar().getTitle().toString());
    }

    @Test
    public void panorama3dStartsThe3dPanoramaAppForTheCameraInUse() throws Exception {
        host.installPackage(FYUSE_PACKAGE, FYUSE_CAMERA);
        host.startMainScreen();
        host.tapInModeMenu("GridList_Preview_Panorama3D");
        // A one-slot array lets the lambda keep the intent it found, since a lambda cannot assign
        // a local variable.
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        host.waitUntil("the 3D panorama app asked for", ExtraModeSteps.TIMEOUT_MS,
                () -> (asked[0] = fyuseStarted()) != null);
        ShadowActivity.IntentForResult started = asked[0];
        // The request code, component and action must match the start; the cameraId extra is
        // "back" because this test never switches cameras.
        assertEquals(1002, started.requestCode);
        assertEquals(new ComponentName(FYUSE_PACKAGE, FYUSE_CAMERA), started.intent.getComponent());
        assertEquals("android.intent.action.fyusecamera", started.intent.getAction());
        assertEquals("back", started.intent.getStringExtra("cameraId"));
        // The camera app's own mode stays as it was.
        assertEquals("com.huawei.camera2.mode.photo.PhotoMode", host.currentMode().modeName);
    }

    /** The request to start the 3D panorama app's camera, once the app made it. */
    private ShadowActivity.IntentForResult fyuseStarted() {
        ShadowActivity.IntentForResult started;
        // Each call takes the next recorded start, so starts for other apps are consumed and
        // skipped; null ends the loop, and the wait then polls again.
        while ((started = shadowOf(host.activity()).getNextStartedActivityForResult()) != null) {
            // A start with no explicit component is skipped.
            if (started.intent.getComponent() != null
                    && FYUSE_PACKAGE.equals(started.intent.getComponent().getPackageName())) {
                return started;
            }
        }
        return null;
    }
}
