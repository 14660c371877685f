/*
 * Tests the market's list screen. The sample row loads with its label, brief and file size, and
 * with the network off, a tap on Download only shows the network toast and leaves the label
 * unchanged.
 */
package com.huawei.pluginmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera.host.CameraAppRule;
import com.huawei.pluginmarket.ui.activity.PluginListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginListActivityTest {
    @Rule
    public final CameraAppRule app = new CameraAppRule();

    @Test
    public void listLoadsFromServer() throws Exception {
        assertTrue(MarketHost.openMarket(app) instanceof PluginListActivity);
        View row = MarketHost.sampleRow(app.activity());
        assertEquals("Download", MarketHost.text(row, R.id.download_button));
        assertEquals("A photo mode installed from the plugin market", MarketHost.text(row, R.id.plugin_breif));
        assertTrue(MarketHost.text(row, R.id.plugin_file_info).startsWith("0.01 MB/"));
    }

    @Test
    public void withoutNetworkNoDownloadStarts() throws Exception {
        // Clears the market singletons so this test's market does not reuse objects built for the
        // previous test's Application.
        MarketHost.freshProcess();
        MarketHost.openMarket(app);
        // The network goes off only after the list has loaded, so only the download attempt is
        // affected.
        app.network(false);
        View row = MarketHost.sampleRow(app.activity());
        app.tap(row.findViewById(R.id.download_button));
        app.idle(500);
        assertEquals(app.text("network_not_avaliable"), ShadowToast.getTextOfLatestToast());
        assertEquals("Download", MarketHost.text(row, R.id.download_button));
    }
}
