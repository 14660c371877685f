/*
 * Drives the plugin market through MarketHost to download the sample mode, then checks that the
 * camera takes it in. The @Before resets the market's process state so that each test downloads
 * anew. downloadSample opens the market, taps the sample row, taps the download button on the
 * detail page and polls that button's text. One test downloads with the camera open and looks for
 * the mode in the menu; the other downloads first and checks that the mode survives two starts.
 */
package com.huawei.bundle;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera.host.CameraAppRule;
import com.huawei.pluginmarket.MarketHost;
import com.huawei.pluginmarket.ui.activity.PluginDetailActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketPluginInstallTest {
    @Rule
    public final CameraAppRule app = new CameraAppRule();

    @Before
    public void freshProcess() throws Exception {
        MarketHost.freshProcess();
    }

    @Test
    public void downloadedPluginJoinsModeMenu() throws Exception {
        Activity camera = app.startMainScreen();
        downloadSample("Installed");
        // Searched by exact title text anywhere under the mode menu grid.
        assertNotNull("the Sample mode in the camera's mode menu",
                find(camera.findViewById(R.id.mode_menu_grid_view), "Sample"));
    }

    @Test
    public void pluginDownloadedBeforeTheCameraStaysForTheNextStarts() throws Exception {
        // The camera installs the plugin that the market downloaded when it starts.
        downloadSample("Installing");
        app.startMainScreen();
        app.switchMode("Sample");
        // The next start waits a moment for the plugin of the mode the user left.
        app.startMainScreen();
        // Fifteen seconds for the restored mode to become current and report the Sample title.
        app.waitUntil("the Sample mode", 15000,
                () -> app.currentMode() != null && "Sample".equals(app.modeTitle(app.currentMode())));
        assertNotNull("a picture taken in the Sample mode", app.takePicture());
    }

    /** Downloads the sample plugin from the market until its button shows the status. */
    private void downloadSample(String status) throws Exception {
        MarketHost.openMarket(app);
        app.tap(MarketHost.sampleRow(app.activity()));
        app.waitUntil("the detail page", 5000, () -> app.activity() instanceof PluginDetailActivity);
        // The page is captured once, so the last poll reads the button of the same detail page.
        View page = app.activity().getWindow().getDecorView();
        app.tap(page.findViewById(R.id.download_button));
        app.waitUntil("the plugin " + status, 15000, () -> status.equals(MarketHost.text(page, R.id.download_button)));
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given string,
     * or null.
     */
    private static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
