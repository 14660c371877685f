/*
 * Shows a one-time guidance page for one of three professional modes, choosing the layout from the
 * configured function name. attach writes the "pro_photo_guidance" flag as soon as it passes the
 * check, before any page is shown. All three registered instances use this one flag, so whichever
 * instance attaches first consumes it. isAvailable limits the function to setups where the DM
 * configuration is supported and the camera reports professional mode, then defers to the base
 * check.
 */
package com.huawei.camera2.function.guidance;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
 * Shows the professional mode guidance page once.
 */
public class ProPhotoGuidanceExtension extends FunctionBase {
    private static final String TAG = ProPhotoGuidanceExtension.class.getSimpleName();
    private FullScreenView mFullScreenView;
    private Button mButton;
    private RelativeLayout guidancePage;
    private TextView downwardsTextView;
    private TextView pointTextView;

    /**
     * Constructor.
     * @param osgiContext the {@code BundleContext} field.
     * @param defaultConfig the {@code FunctionConfiguration} field.
     */
    public ProPhotoGuidanceExtension(BundleContext osgiContext, FunctionConfiguration defaultConfig) {
        super(osgiContext, defaultConfig);
    }

    @Override
    public void attach(Mode mode) {
        // Only the exact value "on" skips; the default "off" means a first run shows the page.
        if (PreferencesUtil.readString("persist_never_restore", "pro_photo_guidance", "off").equals("on")) {
            return;
        }
        // The flag is written before super.attach and before the layout choice, so it is set even
        // when the name matches no layout and nothing is shown.
        PreferencesUtil.writeString("persist_never_restore", "pro_photo_guidance", "on");
        super.attach(mode);
        // The name comes from the FunctionConfiguration given at registration; for example,
        // "pro_video_guidance_extension" selects the pro_video_guidance layout.
        if ("pro_photo_guidance_extension".equals(functionConfiguration.name)) {
            guidancePage = (RelativeLayout) pluginContext.inflateLayout(R.layout.pro_photo_guidance, null);
        } else if ("pro_video_guidance_extension".equals(functionConfiguration.name)) {
            guidancePage = (RelativeLayout) pluginContext.inflateLayout(R.layout.pro_video_guidance, null);
        } else if ("pro_blackwhite_guidance_extension".equals(functionConfiguration.name)) {
            guidancePage = (RelativeLayout) pluginContext.inflateLayout(R.layout.pro_blackwhite_guidance, null);
        } else {
            // For an unknown name, super.attach has already run, but guidancePage stays null and
            // no view is shown.
            return;
        }
        mButton = (Button) guidancePage.findViewById(R.id.pro_press_ok);
        downwardsTextView = (TextView) guidancePage.findViewById(R.id.pro_downwards_sliding);
        pointTextView = (TextView) guidancePage.findViewById(R.id.pro_point_function);
        // A null typeface keeps the layout's own fonts.
        Typeface typeface = Util.getLKTypeFace(context);
        if (typeface != null) {
            downwardsTextView.setTypeface(typeface);
            mButton.setTypeface(typeface);
            pointTextView.setTypeface(typeface);
        }
        mFullScreenView = new FullScreenView() {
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

            // Unlike the photo guidance, this page asks for flash to be disabled while it is
            // shown.
            @Override
            public boolean isNeedDisableFlash() {
                return true;
            }

            @Override
            public List<MainUiAears> needHideAreas() {
                List<MainUiAears> disableUis = new ArrayList<MainUiAears>();
                disableUis.add(MainUiAears.MAIN_UI_AEARS);
                return disableUis;
            }

            // Back is left unconsumed and writes nothing, since attach has already set the flag.
            @Override
            public boolean onBackPressed() {
                return false;
            }

            @Override
            public boolean hasPreview() {
                return true;
            }
        };
        uiController.showFullScreenView(mFullScreenView);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button only hides the page; the preference was already written at attach.
                uiController.hideFullScreenView();
            }
        });
        Log.i(TAG, "attached ");
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        Byte proStatus = characteristics.get(CameraCharacteristicsEx.HUAWEI_PROFESSIONAL_MODE_SUPPORTED);
        // A missing DM support, a missing key, or any value other than 1 makes the function
        // unavailable. Only when all three conditions are met does the base class decide.
        if (!CustomConfigurationUtil.isDMSupported() || proStatus == null || proStatus != (byte) 0x01) {
            return false;
        }
        return super.isAvailable(characteristics);
    }
}
