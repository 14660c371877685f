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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketPluginInstallTest {
    @Rule
    public final CameraAppRule app = new CameraAppRule();

    @Test
    public void downloadedPluginJoinsModeMenu() throws Exception {
        Activity camera = app.startMainScreen();
        MarketHost.openMarket(app);
        app.tap(MarketHost.sampleRow(app.activity()));
        app.waitUntil("the detail page", 5000, () -> app.activity() instanceof PluginDetailActivity);
        View page = app.activity().getWindow().getDecorView();
        app.tap(page.findViewById(R.id.download_button));
        app.waitUntil("the plugin installed", 15000,
                () -> "Installed".equals(MarketHost.text(page, R.id.download_button)));
        assertNotNull("the Sample mode in the camera's mode menu",
                find(camera.findViewById(R.id.mode_menu_grid_view), "Sample"));
    }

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
