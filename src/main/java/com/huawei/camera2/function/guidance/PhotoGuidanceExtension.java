/*
 * Shows a full-screen guidance page over the photo preview until the user dismisses it, and
 * records that dismissal in preferences. attach does nothing once the "user_photo_guidance" flag
 * reads "on". Otherwise it inflates the page and hides the professional-status tip unless both the
 * DM configuration and isProModeSupported allow it. It then applies an optional typeface and hands
 * a FullScreenView wrapping the page to the UI controller. Pressing the OK button or back writes
 * the flag "on", so later attaches return early.
 */
package com.huawei.camera2.function.guidance;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Shows the photo mode guidance page once, until the user dismisses it.
 */
public class PhotoGuidanceExtension extends FunctionBase {
    private static final String TAG = PhotoGuidanceExtension.class.getSimpleName();
    private FullScreenView provider;
    private Button button;
    private RelativeLayout guidancePage;
    private TextView modeSelectionTextView;
    private TextView settingsTextView;
    private TextView proStatusTextView;
    private ImageView dragView;
    /**
     * Starts true and is only ever cleared, in onCameraOpened, never set back. attach reads it, so
     * the tip's visibility depends on whether a camera-open callback has come first.
     */
    private boolean isProModeSupported = true;

    /**
     * Constructor.
     * @param osgiContext the {@code BundleContext} field.
     * @param defaultConfig the {@code FunctionConfiguration} field.
     */
    public PhotoGuidanceExtension(BundleContext osgiContext, FunctionConfiguration defaultConfig) {
        super(osgiContext, defaultConfig);
    }

    @Override
    public void attach(Mode mode) {
        // The default is "off", so a first run shows the page; only the exact string "on"
        // suppresses it. Returning here also skips super.attach.
        if (PreferencesUtil.readString("persist_never_restore", "user_photo_guidance", "off").equals("on")) {
            return;
        }
        super.attach(mode);
        guidancePage = (RelativeLayout) pluginContext.inflateLayout(R.layout.photo_guidance, null);
        button = (Button) guidancePage.findViewById(R.id.press_ok);
        modeSelectionTextView = (TextView) guidancePage.findViewById(R.id.mode_selection_guidance);
        settingsTextView = (TextView) guidancePage.findViewById(R.id.setting_menu_guidance);
        proStatusTextView = (TextView) guidancePage.findViewById(R.id.professional_status_guidance);
        dragView = (ImageView) guidancePage.findViewById(R.id.tips_drag);
        // The pro-status text and the drag hint are visible only when both conditions hold.
        // Otherwise they are set to GONE and take no layout space.
        if (CustomConfigurationUtil.isDMSupported() && isProModeSupported) {
            proStatusTextView.setVisibility(View.VISIBLE);
            dragView.setVisibility(View.VISIBLE);
        } else {
            proStatusTextView.setVisibility(View.GONE);
            dragView.setVisibility(View.GONE);
        }
        // A null typeface leaves the layout's own fonts on all four views.
        Typeface typeface = Util.getLKTypeFace(context);
        if (typeface != null) {
            modeSelectionTextView.setTypeface(typeface);
            settingsTextView.setTypeface(typeface);
            proStatusTextView.setTypeface(typeface);
            button.setTypeface(typeface);
        }
        // The view stays up across pause, reports it cannot accept events, leaves flash enabled,
        // hides the main UI area and keeps the preview under the page.
        provider = new FullScreenView() {
            @Override
            public boolean isHideOnPause() {
                return false;
            }

            @Override
            public boolean canAcceptEvent() {
                return false;
            }

            @Override
            public View getView() {
                return guidancePage;
            }

            @Override
            public void onVisibilityChanged(int visibility) {
                // empty
            }

            @Override
            public boolean isNeedDisableFlash() {
                return false;
            }

            @Override
            public List<MainUiAears> needHideAreas() {
                List<MainUiAears> disableUis = new ArrayList<MainUiAears>();
                disableUis.add(MainUiAears.MAIN_UI_AEARS);
                return disableUis;
            }

            // Back marks the guide as seen but returns false, leaving the back event unconsumed.
            @Override
            public boolean onBackPressed() {
                PreferencesUtil.writeString("persist_never_restore", "user_photo_guidance", "on");
                return false;
            }

            @Override
            public boolean hasPreview() {
                return true;
            }
        };
        uiController.showFullScreenView(provider);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writing the flag here means the next attach returns early at the preference
                // check.
                PreferencesUtil.writeString("persist_never_restore", "user_photo_guidance", "on");
                uiController.hideFullScreenView();
            }
        });
        Log.i(TAG, "attached ");
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics silentCameraCharacteristics) {
        super.onCameraOpened(silentCameraCharacteristics);
        Byte proStatus = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_PROFESSIONAL_MODE_SUPPORTED);
        // A missing key or any value other than 1 counts as unsupported; for example, a reported 0
        // clears the flag.
        if (proStatus == null || proStatus != (byte) 0x01) {
            isProModeSupported = false;
        }
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        // Returns false whatever the characteristics report.
        return false;
    }
}
