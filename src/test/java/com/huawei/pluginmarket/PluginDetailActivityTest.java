/*
 * Tests the plugin detail page opened from the sample's row in the market list. The @Before clears
 * the market singletons, registers a local receiver that records every "modePluginFilePath" sent
 * with the install action, opens the market and taps the row. Each test then reads the page's
 * views or drives its download button. An empty installRequests list means the market never handed
 * a file to the camera.
 */
package com.huawei.pluginmarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.R;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.huawei.camera.host.CameraAppRule;
import com.huawei.pluginmarket.model.source.remote.RemotePluginInfoModel;
import com.huawei.pluginmarket.ui.activity.PluginDetailActivity;
import com.huawei.pluginmarket.util.ImageCacheConfiguration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginDetailActivityTest {
    /**
     * This is the label the button returns to whenever no download is running; its size matches
     * the 0.01 MB shown for the sample.
     */
    private static final String DOWNLOAD = "Download 0.01 MB";

    @Rule
    public final CameraAppRule app = new CameraAppRule();

    /** The plugin files the market hands to the camera to install. */
    private final List<String> installRequests = new ArrayList<>();
    private View page;

    @Before
    public void openSampleDetail() throws Exception {
        // This must run before the receiver is registered, because it nulls
        // LocalBroadcastManager's instance; registering first would attach the receiver to an
        // instance the market no longer uses.
        MarketHost.freshProcess();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                installRequests.add(intent.getStringExtra("modePluginFilePath"));
            }
        }, new IntentFilter("com.huawei.action_MODE_PLUGIN_INSTALL"));
        MarketHost.openMarket(app);
        app.tap(MarketHost.sampleRow(app.activity()));
        app.waitUntil("the detail page", 5000, () -> app.activity() instanceof PluginDetailActivity);
        page = app.activity().getWindow().getDecorView();
    }

    @Test
    public void detailShowsPicturesAndFacts() throws Exception {
        assertEquals("Sample", MarketHost.text(page, R.id.plugin_detail_title));
        assertEquals("1.0.0", MarketHost.text(page, R.id.plugin_version));
        assertEquals("0.01 MB", MarketHost.text(page, R.id.plugin_size));
        assertEquals("Camera plugin samples (verified)", MarketHost.text(page, R.id.plugin_developer));
        assertTrue(MarketHost.text(page, R.id.plugin_detail_introduce).startsWith("Takes photos like the photo mode."));
        assertEquals(DOWNLOAD, MarketHost.text(page, R.id.download_button));
        // The picture for this locale (not the CN one), fetched from the server and drawn.
        RecyclerView pictures = page.findViewById(R.id.picture_list);
        // The picture arrives asynchronously through Glide, so the test waits until the single
        // row's image holds a GlideBitmapDrawable.
        app.waitUntil("the plugin's picture", 10000, () -> pictures.getChildCount() == 1
                && ((ImageView) pictures.getChildAt(0).findViewById(R.id.plugin_image)).getDrawable()
                        instanceof GlideBitmapDrawable);
        assertEquals(1, pictures.getAdapter().getItemCount());
    }

    @Test
    public void downloadFetchesCheckedFileWithProgress() throws Exception {
        // The slots hold bytes read, content length, and 1 once the listener reports done. Each
        // call overwrites them, so only the last report is checked.
        long[] progress = new long[3];
        RemotePluginInfoModel.getInstance(RuntimeEnvironment.getApplication()).addProgressListener(
                (name, bytesRead, contentLength, done) -> {
                    progress[0] = bytesRead;
                    progress[1] = contentLength;
                    progress[2] = done ? 1 : 0;
                });
        app.tap(page.findViewById(R.id.download_button));
        app.waitUntil("the plugin file handed to the camera to install", 10000, () -> !installRequests.isEmpty());
        File sample = MarketHost.samplePluginFile();
        // For a sample file of n bytes, the last report must be {n, n, 1}: the whole file read, a
        // length equal to the file size, and done.
        assertArrayEquals(new long[] {sample.length(), sample.length(), 1}, progress);
        File downloaded = new File(installRequests.get(0));
        assertEquals("samplemode.apk", downloaded.getName());
        assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(downloaded.toPath()));
        // Gives the page time to switch the button from progress to the install state after the
        // broadcast.
        app.idle(200);
        assertEquals("Installing", MarketHost.text(page, R.id.download_button));
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        // Clicked directly so that the main looper below is advanced one task at a time, stopping
        // as soon as the button reads 0%.
        page.findViewById(R.id.download_button).performClick();
        // The page shows the download under way before the server's answer reaches the app.
        while (!"0%".equals(MarketHost.text(page, R.id.download_button))) {
            // Runs one queued main-thread task per pass, so the label check sees each change to
            // the button.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(page.findViewById(R.id.cancel_download_container).isShown());
        page.findViewById(R.id.cancel_download_button).performClick();
        // The cancelled download gets a second to settle; no install request may follow within it.
        app.idle(1000);
        assertEquals(DOWNLOAD, MarketHost.text(page, R.id.download_button));
        assertFalse(page.findViewById(R.id.cancel_download_container).isShown());
        assertTrue(installRequests.isEmpty());
    }

    @Test
    public void wrongDigestIsRefused() throws Exception {
        // The key the server gave for the file, as the list hands it to the page, does not match.
        Intent tampered = new Intent(app.activity().getIntent()).putExtra("key", "0".repeat(64));
        page = app.launch(tampered).getWindow().getDecorView();
        app.tap(page.findViewById(R.id.download_button));
        app.waitUntil("the refusal", 10000, () -> "The mode file is damaged".equals(ShadowToast.getTextOfLatestToast()));
        app.idle(200);
        assertEquals(DOWNLOAD, MarketHost.text(page, R.id.download_button));
        assertTrue(installRequests.isEmpty());
        // A refused file must also be absent from the plugin install folder, not only withheld
        // from the camera.
        assertFalse(new File(ImageCacheConfiguration.getPluginInstallLocation(RuntimeEnvironment.getApplication()),
                "samplemode.apk").exists());
    }

    @Test
    public void noNetworkShowsNetworkTip() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the tap must end with a toast, the unchanged label and no cancel
        // control.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.tap(page.findViewById(R.id.download_button));
        app.idle(500);
        assertEquals("Network unavailable", ShadowToast.getTextOfLatestToast());
        assertEquals(DOWNLOAD, MarketHost.text(page, R.id.download_button));
        assertFalse(page.findViewById(R.id.cancel_download_container).isShown());
    }
}
