/*
 * Provides a night capture mode built on SlowShutterMode that offers selectable shutter ("S") and
 * ISO options, each mapped to a byte code sent with capture and preview requests. init must run
 * first: it fills the shared label-to-code maps in an order that depends on layout direction,
 * builds the two option configurations from those labels, and inflates the shutter overlay. active
 * enables the light-painting parameter, refreshes both options and subscribes to the event bus,
 * and deactive unsubscribes. During a shot, onTryAEOn writes the chosen codes to the preview flow
 * and onExposureEnd writes them to the capture flow, each before the superclass step.
 * onShutterEvent or a tap on the shutter image stops the running capture drawable.
 */
package com.huawei.camera2.mode.supernight;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.event.CameraKeyEvent;
import com.huawei.camera2.modebase.SlowShutterMode;
import com.huawei.camera2.modebase.TimerTextView;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2ex.CaptureRequestEx;
import com.squareup.otto.Subscribe;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.osgi.framework.BundleContext;

public class SuperNightMode extends SlowShutterMode {
    private static final String TAG = "osgi NCAM_" + SuperNightMode.class.getSimpleName();
    /**
     * Static, so every instance shares these maps and arrays; each init call rebuilds them for the
     * current layout direction.
     */
    private static final LinkedHashMap<String, Byte> exposureSupportMap = new LinkedHashMap<>();
    private static String[] exposureSupported = null;
    private static final LinkedHashMap<String, Byte> isoSupportMap = new LinkedHashMap<>();
    private static String[] isoSupported = null;
    private OptionConfiguration exposureOptionConfiguration;
    private OptionConfiguration isoOptionConfiguration;
    private Drawable background;
    private boolean isRTL;

    public SuperNightMode(BundleContext context) {
        super(context);
    }

    // Option order is reversed for right-to-left layouts.
    private void initData(boolean isRTL){
        // The maps must be cleared first: re-putting a key that is already in a LinkedHashMap
        // keeps its old position, so without the clear a switch from left-to-right to
        // right-to-left would leave the old order.
        exposureSupportMap.clear();
        isoSupportMap.clear();
        if (isRTL) {
            exposureSupportMap.put("32",(byte)25);
            exposureSupportMap.put("28",(byte)24);
            exposureSupportMap.put("24",(byte)23);
            exposureSupportMap.put("20",(byte)22);
            exposureSupportMap.put("16",(byte)21);
            exposureSupportMap.put("12",(byte)20);
            exposureSupportMap.put("8", (byte)19);
            exposureSupportMap.put("4", (byte)18);
            exposureSupportMap.put("2", (byte)17);
            exposureSupportMap.put("1", (byte)16);
            exposureSupportMap.put("1/2", (byte)15);
            exposureSupportMap.put("1/4", (byte)14);
            exposureSupportMap.put("AUTO", (byte)0);

            isoSupportMap.put("1600", (byte)7);
            isoSupportMap.put("800", (byte)5);
            isoSupportMap.put("400", (byte)4);
            isoSupportMap.put("200", (byte)3);
            isoSupportMap.put("100", (byte)2);
            isoSupportMap.put("AUTO", (byte)0);
        }else {
            exposureSupportMap.put("AUTO", (byte)0);
            exposureSupportMap.put("1/4", (byte)14);
            exposureSupportMap.put("1/2", (byte)15);
            exposureSupportMap.put("1", (byte)16);
            exposureSupportMap.put("2", (byte)17);
            exposureSupportMap.put("4", (byte)18);
            exposureSupportMap.put("8", (byte)19);
            exposureSupportMap.put("12",(byte)20);
            exposureSupportMap.put("16",(byte)21);
            exposureSupportMap.put("20",(byte)22);
            exposureSupportMap.put("24",(byte)23);
            exposureSupportMap.put("28",(byte)24);
            exposureSupportMap.put("32",(byte)25);

            isoSupportMap.put("AUTO", (byte)0);
            isoSupportMap.put("100", (byte)2);
            isoSupportMap.put("200", (byte)3);
            isoSupportMap.put("400", (byte)4);
            isoSupportMap.put("800", (byte)5);
            isoSupportMap.put("1600", (byte)7);
        }
        // A LinkedHashMap's keySet follows insertion order, so each array lists its labels in the
        // order put above; for example, the left-to-right exposure array starts with "AUTO",
        // "1/4", "1/2".
        exposureSupported = new LinkedList<>(exposureSupportMap.keySet()).toArray(new String[exposureSupportMap.size()]);
        isoSupported = new LinkedList<>(isoSupportMap.keySet()).toArray(new String[isoSupportMap.size()]);
    }
    /**
     * Uses the label arrays built by initData, so it must run after it. The same array is passed
     * as both arguments of options(), so each option's shown value and stored value are the same
     * label, which is also the key that the maps are later queried with.
     */
    private void initOptionConfiguration() {

        OptionConfigurationBuilder builder = OptionConfigurationBuilder.builder()
                .persistType("persist_on_awhile")
                .name("super_night_iso")
                .supportedCamera(this.attributes.supportedCamera)
                .supportedEntryType(this.attributes.supportedEntryType)
                .menuConfigurationService(menuConfigurationService)
                .scaleStep(15)
                .preferences(preferences)
                .title("ISO")
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_nightshot_iso_adjust))
                .rank(30)
                .defaultValue("AUTO")
                .options(isoSupported,isoSupported)
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    // The listener reads isoOptionConfiguration, which is assigned only after the
                    // builder finishes; a value change only comes in after init, by which time the
                    // field is set.
                    @Override
                    public void onValueChanged(String newValue) {
                        isoOptionConfiguration.update();
                    }
                });

            OptionConfigurationBuilder builder1 = OptionConfigurationBuilder.builder()
                    .persistType("persist_on_awhile")
                    .name("super_night_shutter")
                    .supportedCamera(this.attributes.supportedCamera)
                    .supportedEntryType(this.attributes.supportedEntryType)
                    .menuConfigurationService(menuConfigurationService)
                    .scaleStep(15)
                    .icon(pluginContext.getDrawable(R.drawable.ic_camera_nightshot_shutteradjust))
                    .preferences(preferences)
                    .title("S")
                    .rank(25)
                    .defaultValue("AUTO")
                    .options(exposureSupported,exposureSupported)
                    .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                        @Override
                        public void onValueChanged(String newValue) {
                            exposureOptionConfiguration.update();
                        }
                    });
        // scrollBar completes each builder and returns the OptionConfiguration that the rest of
        // the class reads its values from.
        isoOptionConfiguration =  builder.scrollBar(OptionConfiguration.Type.FOLDING_SCROLL);
        exposureOptionConfiguration = builder1.scrollBar(OptionConfiguration.Type.FOLDING_SCROLL);
    }

    private void initShutter() {
        // Needs this.background, which init loads before it calls initView, because the shutter
        // image takes it as its background further down.
        this.shuttingViewLayout = (RelativeLayout) this.pluginContext.inflateLayout(R.layout.super_night_shutting_view, null);
        this.textView = (TextView) this.shuttingViewLayout.findViewById(R.id.supernightshot_shooting);
        Util.setLKTypeFace(this.context,this.textView);
        this.shuttingTimerLayout = (RelativeLayout) this.shuttingViewLayout.findViewById(R.id.shutting_timer_layout);
        this.timeIndicator = (TimerTextView) this.shuttingViewLayout.findViewById(R.id.shutting_timer_text_view);
        this.longExposureShutter = (ImageView) this.shuttingViewLayout.findViewById(R.id.super_night_shutter);
        // The element is stored in the superclass field, and onExposureBegin later casts it back
        // to SuperNightCaptureDrawableElement, so it must stay of that type.
        this.slowShutterCaptureDrawableElement = new SuperNightCaptureDrawableElement(this.context);
        this.longExposureShutter.setImageDrawable((Drawable) this.slowShutterCaptureDrawableElement);
        this.longExposureShutter.setBackground(this.background);
        // Only on tablets the bottom margins of the shutter parent and the timer layout are
        // recomputed from three density-dependent dimensions; the other three margin arguments are
        // passed as -1.
        if (AppUtil.isTabletProduct()) {
            UIUtil.reparamsMarginForRelativeLayout((FrameLayout) this.shuttingViewLayout.findViewById(R.id.super_night_shutting_parent), -1, -1, -1, UIUtil.reparamsMarginOfDPI(AppUtil.getDimensionPixelSize(R.dimen.shutting_parent_margin_bottom_big), AppUtil.getDimensionPixelSize(R.dimen.shutting_parent_margin_bottom), AppUtil.getDimensionPixelSize(R.dimen.shutting_parent_margin_bottom_small)));
            UIUtil.reparamsMarginForRelativeLayout(this.shuttingTimerLayout, -1, -1, -1, UIUtil.reparamsMarginOfDPI(AppUtil.getDimensionPixelSize(R.dimen.shutting_timer_margin_bottom_big), AppUtil.getDimensionPixelSize(R.dimen.shutting_timer_margin_bottom), AppUtil.getDimensionPixelSize(R.dimen.shutting_timer_margin_bottom_small)));
        }
        // A tap on the shutter image stops the running capture drawable, which onShutterEvent also
        // does for a hardware shutter key.
        this.longExposureShutter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SuperNightMode.this.slowShutterCaptureDrawableElement.stop();
            }
        });
    }

    private void initView() {
        initShutter();
    }

    /**
     * Requires init to have run, since it reads both option configurations. The light-painting
     * parameter is set on both capture and preview flows before the preview capture is issued.
     * Each option is reselected only when refreshValue returns true. Bus registration comes last,
     * so shutter events arrive only once setup is done.
     */
    @Override
    public void active() {
        super.active();
        this.mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_MODE, (byte) 1);
        this.mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_MODE, (byte) 1);
        this.mode.getPreviewFlow().capture(null);
        if (this.isoOptionConfiguration.refreshValue()) {
            this.isoOptionConfiguration.updateSelection(true);
        }
        if (this.exposureOptionConfiguration.refreshValue()) {
            this.exposureOptionConfiguration.updateSelection(true);

        }
        this.bus.register(this);
    }

    /**
     * Unsubscribes before the superclass deactivates, so onShutterEvent no longer fires while the
     * mode is being torn down.
     */
    @Override
    public void deactive() {
        this.bus.unregister(this);
        super.deactive();
    }

    /**
     * Only valid after init, because both option fields are null until initOptionConfiguration
     * runs.
     */
    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        configuration.add(this.attributes);
        configuration.add(this.exposureOptionConfiguration);
        configuration.add(this.isoOptionConfiguration);
        return configuration;
    }

    @Override
    public void init(CameraEnvironment cameraEnvironment, PluginManagerController manager) {
        super.init(cameraEnvironment, manager);
        // The direction is read before initData because it fixes the order of the option labels.
        isRTL = UIUtil.isLayoutDirectionRTL(context);
        initData(isRTL);
        this.attributes.modeName = "com.huawei.camera2.mode.supernight.SuperNightMode";
        this.attributes.modeType = ModeType.SINGLE_CAPTURE;
        this.attributes.supportedEntryType = 48;
        this.attributes.supportedCamera = 2;
        this.attributes.modeTitle = this.pluginContext.getString(R.string.eu3_hwcamera_gridlist_shotmode_supernight2);
        this.attributes.modeDesc = this.pluginContext.getString(R.string.mode_desc_super_night);
        this.attributes.shutterButtonPreviewDescription = this.pluginContext.getString(R.string.click_to_capture);
        this.attributes.modeIcon = this.pluginContext.getDrawable(R.drawable.ic_camera_modes_nightshot);
        this.background = this.pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_background_dr);
        this.attributes.frontRank = AppUtil.getInteger(R.integer.front_super_night_rank);
        this.attributes.backRank = AppUtil.getInteger(R.integer.back_super_night_rank);
        this.attributes.backToModeName = getBackToModeName();
        this.attributes.modeTitleId = R.string.eu3_hwcamera_gridlist_shotmode_supernight;
        this.attributes.modeIconId = R.drawable.ic_camera_modes_nightshot;
        // The order matters: the options need the arrays from initData, and initView needs the
        // background loaded above.
        initOptionConfiguration();
        initView();
    }

    /**
     * Availability depends only on the custom configuration; the camera characteristics passed in
     * are ignored.
     */
    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        return CustomConfigurationUtil.isSupportedSupperNight();
    }

    @Override
    protected void onExposureBegin() {
        super.onExposureBegin();
        // The countdown timer is shown only when the exposure option is "AUTO" and hidden, while
        // keeping its layout space, for a fixed shutter value.
        if ("AUTO".equals(this.exposureOptionConfiguration.getValue())) {
            this.shuttingTimerLayout.setVisibility(RelativeLayout.VISIBLE);
        } else {
            this.shuttingTimerLayout.setVisibility(RelativeLayout.INVISIBLE);
        }
        Log.d(TAG,"exposureTime is "+exposureTime);
        ((SuperNightCaptureDrawableElement) this.slowShutterCaptureDrawableElement).setCurrentExposureTime(this.exposureTime);
    }

    /**
     * Does nothing once deactivated, so parameters are not set on a mode that is no longer active.
     * Otherwise it sets the exposure and ISO codes on the capture flow before the superclass ends
     * the exposure.
     */
    @Override
    protected void onExposureEnd() {
        if(isDeactived){
            return;
        }
        byte key = 0;
        // Option values are stored in upper case, so for the "AUTO" default this test is false and
        // the code comes from the map lookup instead, which also gives 0 for "AUTO"; a value of
        // "4", for example, gives 18.
        if("auto".equals(exposureOptionConfiguration.getValue())){
            key = 0;
        }else{
            key = exposureSupportMap.get(exposureOptionConfiguration.getValue());
        }
        this.mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_MANUAL_EXPOSURE_VALUE, key);
        Log.d(TAG, "setManualExposure: " + key);

        byte key2 = 0;
        if("auto".equals(isoOptionConfiguration.getValue())){
            key2 = 0;
        }else{
            key2 = isoSupportMap.get(isoOptionConfiguration.getValue());
        }
        this.mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_MANUAL_ISO_VALUE, key2);
        Log.d(TAG, "setManualIso: " + key2);

        super.onExposureEnd();

    }

    /**
     * Delivered through the Otto bus only while the mode is registered, between active and
     * deactive. Voice-triggered events and any state other than 0 are ignored; otherwise the
     * capture drawable is stopped once, skipped when hasCaptureDrawableStoped shows it has already
     * stopped.
     */
    @Subscribe
    public void onShutterEvent(CameraKeyEvent.ShutterEvent shutterEvent) {
        if ("voiceRecognition".equals(shutterEvent.trigger) || "voiceLevel".equals(shutterEvent.trigger)) {
            return;
        }
        if (shutterEvent.state != 0) {
            return;
        }
        if (this.slowShutterCaptureDrawableElement != null && !this.hasCaptureDrawableStoped) {
            this.slowShutterCaptureDrawableElement.stop();
        }
    }

    /**
     * The countdown starts from exposureTime scaled by 1000, so an exposureTime of 4 counts down
     * from 4000.
     */
    @Override
    protected void onTimerStart() {
        this.timeIndicator.countDown(((long) this.exposureTime) * 1000);
    }

    /**
     * Mirrors onExposureEnd but writes to the preview flow, so the preview uses the chosen
     * exposure and ISO codes before the superclass turns auto exposure back on.
     */
    @Override
    protected void onTryAEOn() {
        byte key = 0;
        if("auto".equals(exposureOptionConfiguration.getValue())){
            key = 0;
        }else{
            key = exposureSupportMap.get(exposureOptionConfiguration.getValue());
        }
        this.mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_MANUAL_EXPOSURE_VALUE,key);
        Log.d(TAG, "setManualExposure: " + key);

        byte key2 = 0;
        if("auto".equals(isoOptionConfiguration.getValue())){
            key2 = 0;
        } else{
            key2 = isoSupportMap.get(isoOptionConfiguration.getValue());
        }
        this.mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_MANUAL_ISO_VALUE,key2);
        super.onTryAEOn();
    }
}
