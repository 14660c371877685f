/*
 * Offers manual ISO as a single-choice settings-menu option and sends the chosen value to the
 * camera. When the camera opens, the supported ISO codes from the camera characteristics (a byte
 * array) become the option values, and each code's label comes from a static code-to-title map
 * filled in init. The chosen value is kept in currentISOValue as the decimal string of its byte
 * code. settingIsoValue stores a value and runs isoRequest, which sets the ISO parameter on both
 * the capture flow and the preview flow and fires one preview capture. The value is re-applied on
 * attach, on detach and on every session-availability change, and nothing is applied while no mode
 * is attached.
 */
package com.huawei.camera2.function.iso;

import android.content.Context;
import android.util.ArrayMap;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.constant.UiRankConstant;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * ISO
 */

public class ISOBaseExtension extends FunctionBase{

    private static final String TAG = "ISOBaseExtension";
    /**
     * Static, so it is shared by all instances; initIsoTitleMap clears and refills it, so the
     * labels follow whichever context called init last. Keys are the byte codes the camera
     * reports.
     */
    private static final Map<Byte,String> sMapIsoTitle = new ArrayMap<>();
    /**
     * This is code 0, which the title map labels with the localized auto string; parseISOValue
     * turns it into "0". It is the option default and the fallback when a null value is set.
     */
    private static final String DEFAULT_ISO_VALUE = parseISOValue((byte) 0);
    /**
     * The two arrays are filled in parallel by init(SilentCameraCharacteristics), so index i in
     * both refers to the same code. Both stay null until a camera reporting ISO data opens.
     */
    private String[] supportIsoNameArray = null;
    private String[] supportIsoValueArray = null;
    private String currentISOValue = DEFAULT_ISO_VALUE;
    /**
     * Reads currentISOValue at apply time, so the caller must store the value first. The capture
     * flow only has the parameter set; the preview flow has it set and is then captured once with
     * a null argument.
     */
    private final Mode.Request isoRequest = new Mode.Request(){
        @Override
        public void apply(Mode mode) {
            Byte isoValue = getISOValue(currentISOValue);
            Log.d(TAG,"CaptureRequestEx.HUAWEI_ISO,apply iso, value is " + isoValue);
            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_ISO,isoValue);
            Log.d(TAG,"[schedule] captureflow set iso parameter,not capture");
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_ISO,isoValue);
            mode.getPreviewFlow().capture(null);
            Log.d(TAG,"[schedule] previewflow set iso parameter,capture");
        }
    };
    /**
     * Parses a decimal string with Byte.valueOf, so "10" gives 10. A non-numeric string, or a
     * number outside -128..127, throws NumberFormatException.
     */
    private static byte getISOValue(String value){
        return Byte.valueOf(value);
    }

    /**
     * Inverse of getISOValue: byte 12 becomes "12".
     */
    private static String parseISOValue(Byte isoValueByte){
        return String.valueOf(isoValueByte);
    }

    /**
     * Request table keyed by name; the constructor stores isoRequest under "iso", which
     * settingIsoValue looks up.
     */
    private ArrayMap<String, Mode.Request> functions =new ArrayMap<String, Mode.Request>();


    public ISOBaseExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
        functions.put("iso", isoRequest);
    }

    /**
     * With no mode attached, nothing changes. A null value resets currentISOValue to the default
     * but applies nothing. Any other value is stored and applied to the attached mode at once.
     */
    private void settingIsoValue(String isoValue){
        if(mode == null)
        {
            Log.w(TAG,"unable to setting iso");
            return;
        }else {
            if(isoValue == null)
            {
                currentISOValue = DEFAULT_ISO_VALUE;
            }else {
                Log.d(TAG,"setting iso");
                currentISOValue = isoValue;
                Mode.Request request = functions.get("iso");
                request.apply(mode);
            }
        }

    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        Log.d(TAG,"ISOBaseExtension attach");
        // Starts from the option's stored value, so a selection made earlier is sent to the newly
        // attached mode.
        currentISOValue = optionConfiguration.getValue();

        Log.d(TAG,"currentISOValue is " + currentISOValue);

        settingIsoValue(currentISOValue);

        // Bus registration happens only after the value has been applied.
        bus.register(this);
    }

    @Override
    public void detach() {
        Log.d(TAG,"detach");
        // Runs before super.detach(); the call does nothing if mode is already null.
        settingIsoValue(currentISOValue);
        bus.unregister(this);
        super.detach();
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        // Fills the shared title map. This has to happen before onCameraOpened reads the map, or
        // every name falls back to "ISO undefined".
        initIsoTitleMap(this.context);
    }

    /**
     * Turns each supported code into a value string and a display name. For example, range {0, 2,
     * 10} gives values {"0","2","10"} and names {auto label, "ISO 100", "ISO 125"}. A code missing
     * from the map is named "ISO undefined". If the key is absent, both arrays keep their earlier
     * contents.
     */
    private void init(SilentCameraCharacteristics result) {
        byte[] range = result.get(CameraCharacteristicsEx.ANDROID_HW_SUPPORTED_ISO_VALUE);
        if(range == null)
        {
            Log.e(TAG,"iso data has error!!!");
            return;
        }
        supportIsoValueArray = new String[range.length];
        supportIsoNameArray = new String[range.length];
        for(int i = 0;i< range.length;i++) {
            Log.d(TAG, "range["+i+"] = " + range[i]);
            supportIsoValueArray[i] = parseISOValue(range[i]);
            String name = sMapIsoTitle.get(range[i]);
            supportIsoNameArray[i] = (name == null ? "ISO undefined": name) ;
        }
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {

        // The option is built once and reused; later camera opens only update its choices.
        if (null != optionConfiguration) {
            return optionConfiguration;
        }

        return getBaseOptionConfigurationBuilder()
                .rank(UiRankConstant.SettingsMenu.ISO.ordinal())
                .title(context.getString(R.string.iso_settings_title))
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_iso))
                .defaultValue(DEFAULT_ISO_VALUE)
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        Log.d(TAG, "change value is " + value);
                        settingIsoValue(value);
                    }
                })
                .singleChoice(Location.SETTINGS_MENU);
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics cameraCharacteristic) {
        super.onCameraOpened(cameraCharacteristic);
        Log.d(TAG,"onCameraOpened");
        // Both cameraService and its characteristics are needed; otherwise the option is left as
        // it was.
        if (null == cameraService) {
            return;
        }

        if (null == cameraService.getCameraCharacteristics()) {
            return;
        }

        init(cameraService.getCameraCharacteristics());
        optionConfiguration = initOptionConfiguration();
        // A missing or empty ISO list leaves the option's choices untouched. Otherwise the codes
        // and labels replace them, with code 0 as the default.
        if(supportIsoNameArray != null && supportIsoNameArray.length > 0) {
            optionConfiguration.updateOptions(supportIsoNameArray, supportIsoValueArray, DEFAULT_ISO_VALUE);
        }

    }

    /**
     * Codes are not in ISO order. 1 to 9 run from ISO 50 to ISO 6400, and 10 to 16 fill the steps
     * between (10 is ISO 125, 16 is ISO 1000). 0 takes the localized auto label.
     */
    private void initIsoTitleMap(Context context)
    {
        sMapIsoTitle.clear();
        sMapIsoTitle.put((byte) 0, context.getString(R.string.iso_auto));
        sMapIsoTitle.put((byte) 1, "ISO 50");
        sMapIsoTitle.put((byte) 2, "ISO 100");
        sMapIsoTitle.put((byte) 10, "ISO 125");
        sMapIsoTitle.put((byte) 11, "ISO 160");
        sMapIsoTitle.put((byte) 3, "ISO 200");
        sMapIsoTitle.put((byte) 12, "ISO 250");
        sMapIsoTitle.put((byte) 13, "ISO 320");
        sMapIsoTitle.put((byte) 4, "ISO 400");
        sMapIsoTitle.put((byte) 14, "ISO 500");
        sMapIsoTitle.put((byte) 15, "ISO 640");
        sMapIsoTitle.put((byte) 5, "ISO 800");
        sMapIsoTitle.put((byte) 16, "ISO 1000");
        sMapIsoTitle.put((byte) 6, "ISO 1250");
        sMapIsoTitle.put((byte) 7, "ISO 1600");
        sMapIsoTitle.put((byte) 8, "ISO 3200");
        sMapIsoTitle.put((byte) 9, "ISO 6400");
    }

    @Override
    public void onSessionAvailable(boolean available){
        super.onSessionAvailable(available);
        Log.d(TAG,"sesssion avaliable is " + available);
        // The current ISO is re-sent on every availability change, whether the flag is true or
        // false.
        settingIsoValue(currentISOValue);
    }


}
