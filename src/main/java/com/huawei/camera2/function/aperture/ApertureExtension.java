/*
 * Drives a foldable horizontal seek bar that picks an aperture level and sends it to both the
 * capture and preview request flows. The level is an index into a fixed table of 17 f-number
 * labels. isAvailable turns the function on only where the vendor big-aperture flag is set.
 * onCameraOpened parses the supported-aperture string and builds the range configuration. attach
 * then reads the bar value into level, applies it, and adds a pre-capture handler that tags each
 * capture with the matching label. The bar's change listener also updates level and reapplies the
 * request, so level is state shared by the listener, the request and the handler.
 */
package com.huawei.camera2.function.aperture;

import android.util.Log;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2.utils.StringUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.osgi.framework.BundleContext;

public class ApertureExtension extends FunctionBase {
    /**
     * Labels for each bar position: index i is level i, so valid levels run from 0 to 16.
     */
    private static final String[] mShowingValues = {"0.95", "1.2", "1.4", "2.0", "2.4", "2.8", "3.2", "3.5", "4.0", "4.5", "5.6", "6.3", "7.1", "8.0", "11", "13", "16"};

    /**
     * Set only by onCameraOpened. Its entries are not read here; being non-null is the gate that
     * lets attach and the change listener update level.
     */
    List<String> supportedApertureValues = null;
    /**
     * -1 means no level has been chosen yet. The pre-capture handler skips the label for -1, but
     * the request still sends -1 to the flows.
     */
    private int level = -1;

    public ApertureExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        // Updated before its value is read, so the level taken below comes from the refreshed
        // configuration.
        rangeConfiguration.update();
        if (supportedApertureValues != null) {
            // The bar value is a float string, and rounding turns it into a table index: "7.6"
            // becomes level 8, label "4.0".
            level = Math.round(Float.parseFloat(rangeConfiguration.getValue()));
        } else {
            Log.w("ApertureExtension", "supportedApertureValues is null when attach");
        }
        // Runs even when level is still -1, so the flows receive whatever level holds on every
        // attach.
        levelChangedRequest.apply(mode);
        bus.register(this);

        mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
            @Override
            public int getRank() {
                return 100;
            }

            @Override
            public void handle(CaptureParameter parameters, Promise promise) {
                // The bounds check guards the array lookup. A level of -1 or above 16 adds no
                // apertureValue parameter, but the promise is still completed.
                if ((level >= 0) && (level < mShowingValues.length)) {
                    parameters.addParameter("apertureValue", mShowingValues[level]);
                }
                promise.done();
            }
        });
    }

    @Override
    public void detach() {
        bus.unregister(this);
        super.detach();
    }

    protected RangeConfiguration initRangeConfiguration() {
        // The bar spans indices 0 to 16. The default works out to -1 + (int)(0.5 + 17 / 2.0) = -1
        // + 9 = 8, which is label "4.0". The step is 16 / 50 = 0.32, so the thumb stops between
        // levels, and those positions are rounded back to whole levels.
        return getBaseRangeConfigurationBuilder()
                .persistType("persist_on_awhile")
                .name("adjust_aperture")
                .rank(20)
                .menuConfigurationService(menuConfigurationService)
                .seekBarMinValue("0")
                .seekBarMidValue("0")
                .seekBarMaxValue(String.valueOf(mShowingValues.length - 1))
                .defaultValue(String.valueOf(-1 + (int) (0.5F + mShowingValues.length / 2.0F)))
                .seekBarStepValue(String.valueOf((mShowingValues.length - 1) / 50F))
                .seekBarDiffValue(String.valueOf(1))
                .seekBarLevelVisibility(true)
                .valueVisible(true)
                .alwaysShow(true)
                .shownValueListener(shownValueListener)
                .seekBarThumbDrawable(context.getDrawable(R.drawable.ic_camera_aperture_adjust))
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        // Ignores changes that arrive before onCameraOpened has stored both the
                        // configuration and the parsed support list. In that case level is left
                        // unchanged.
                        if (null == rangeConfiguration) {
                            return;
                        }

                        if (null == supportedApertureValues) {
                            return;
                        }

                        // Same rounding as in attach: "3.3" becomes level 3, label "2.0".
                        level = Math.round(Float.parseFloat(value));

                        levelChangedRequest.apply(mode);
                    }
                })
                .horizontalSeekBar(Location.EFFECT_BAR, RangeConfiguration.Type.FOLDABLE_HORIZONTAL_SEEK_BAR_ITEM);
    }

    private RangeConfiguration.ShownValueListener shownValueListener = new RangeConfiguration.ShownValueListener() {
        @Override
        public String getShowValue(float value) {
            // Maps a fractional bar position to the nearest label and formats it for the locale.
            // For example, 4.4 rounds to 4, giving "2.4".
            return LocalizeUtil.getLocalizeDecimal(Float.parseFloat(mShowingValues[Math.round(value)]));
        }
    };

    private Mode.Request levelChangedRequest = new Mode.Request() {
        @Override
        public void apply(final Mode mode) {
            if (mode != null) {
                // The same index is set on both flows. capture(null) on the preview flow then
                // submits the preview request carrying the new value.
                mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_APERTURE_VALUE, level);
                mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_APERTURE_VALUE, level);
                mode.getPreviewFlow().capture(null);
                Log.d("ApertureExtension", "levelAppliedTo:"+level);
            }
        }
    };

    @Override
    public boolean isAvailable(SilentCameraCharacteristics sCc) {
        // True only when the vendor key is present and equals 1. A missing key (null) or any other
        // byte gives false.
        Byte bigApertureSupport = sCc.get(CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_SUPPORTED);
        if (bigApertureSupport != null && bigApertureSupport == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics sCc) {
        super.onCameraOpened(sCc);
        // The vendor key holds comma-separated text as raw bytes. When the key is absent, the
        // support list and the configuration are left as they were.
        byte[] mApertureSupportValue = sCc.get(CameraCharacteristicsEx.HUAWEI_APERTURE_VALUE_SUPPORTED);
        if (mApertureSupportValue == null) {
            return;
        }
        byte[] copy = mApertureSupportValue;
        String mApertureSupport = null;
        // drop a trailing NUL terminator
        if (copy[(copy.length - 1)] == 0) {
            copy = new byte[(copy.length - 1)];
            System.arraycopy(mApertureSupportValue, 0, copy, 0, copy.length);
        }
        try {
            mApertureSupport = new String(copy, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("ApertureExtension", "onCameraOpened UnsupportedEncodingException :" + e.getMessage());
            return;
        }
        // Splits on commas. For example, the bytes of "1.4,2.0" followed by a NUL become ["1.4",
        // "2.0"] once the NUL is dropped above.
        supportedApertureValues = StringUtil.split(mApertureSupport, ",");

        // Rebuilt on each camera open. It is built after the list is set, so its change listener
        // accepts values as soon as it exists.
        rangeConfiguration = initRangeConfiguration();
    }
}
