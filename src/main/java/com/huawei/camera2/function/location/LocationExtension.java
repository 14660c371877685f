/*
 * Turns the GPS tag setting into location updates. init looks up the platform services, registers
 * the lifecycle and dialog callbacks, reads the stored setting and starts the updates. Resume and
 * pause start and stop the updates, and destroy removes everything. startLocationUpdates and
 * stopLocationUpdates share the isRequesting flag, so repeated calls never register the listener
 * twice and never release the LocationService request twice. Every new location goes through
 * setLocation, which keeps the field, the bus and the mode's capture flow in step. init must run
 * first, because the manager and the services are set there.
 */
package com.huawei.camera2.function.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.LocationService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.DialogUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PermissionUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.constant.UiRankConstant.SettingsMenu;

import org.osgi.framework.BundleContext;

/**
 * The GPS tag function. It offers the "location_extension" setting; while the setting is on and
 * the activity is in front, it takes locations from the GPS and network providers and posts each
 * one as GpsLocationChanged, which the storage functions write into the pictures and videos, and
 * sets it on the capture flow (JPEG_GPS_LOCATION), which the camera writes into the JPEG's EXIF.
 * Each mode it attaches to gets the newest location. It also holds a LocationService request for
 * that time. Turning the setting off posts a null location, so nothing is tagged any more.
 */
public class LocationExtension extends FunctionBase {
    private static final String TAG = "osgi NCAM_" + LocationExtension.class.getSimpleName();
    /**
     * Request code of the permission request, which CameraActivity answers by turning the setting
     * on.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 20000;
    /**
     * Milliseconds between updates from one provider. Because the minimum distance passed with it
     * is 0, this interval is the only limit on how often updates arrive.
     */
    private static final long MIN_UPDATE_INTERVAL = 1000;
    /**
     * Providers tried in this order. Each one is asked only if the device lists it, so a device
     * without GPS still gets network fixes.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager locationManager;
    private LocationService locationService;
    private ActivityLifeCycleService activityLifeCycleService;
    private UserActionService userActionService;
    /**
     * Mirrors the setting value. startLocationUpdates does nothing while this is false.
     */
    private boolean isLocationOn = false;
    /**
     * True from a successful start until the next stop. It keeps the listener from being
     * registered twice and keeps addRequest and removeRequest paired.
     */
    private boolean isRequesting = false;
    /**
     * Newest location posted, or null after the setting is turned off. attach replays it into a
     * new mode.
     */
    private Location location;

    /**
     * Updates are requested on the main looper, so this listener runs there, and so do the bus
     * post and the capture flow update in setLocation.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "location changed, provider " + location.getProvider());
            setLocation(location);
        }
    };

    /**
     * Ties the updates to the activity being in front. Pause frees the provider listener, and
     * resume starts the updates again under the same checks that init uses.
     */
    private final ActivityLifeCycleService.LifeCycleCallback lifeCycleCallback =
            new ActivityLifeCycleService.LifeCycleCallback() {
        @Override
        public void onResume() {
            startLocationUpdates();
        }

        @Override
        public void onPause() {
            stopLocationUpdates();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
        }

        @Override
        public void onDestroy() {
        }
    };

    /**
     * Answers a function's request for the GPS dialog (the watermark's): while the GPS tag is off it
     * asks once to turn it on; the requester goes on when the dialog is gone.
     */
    private final UserActionService.Callback gpsDialogCallback = new UserActionService.Callback() {
        @Override
        public void onKeyEvent(KeyEvent event) {
        }

        @Override
        public void onAction(UserActionService.UserAction action, Object param) {
            // Only the GPS dialog request is handled here. Every other action is ignored.
            if (action != UserActionService.UserAction.ACTION_REQUEST_GPS_DIALOG) {
                return;
            }
            // Reports ACTION_GPS_DIALOG_DISAPPEAR back through the user action service, which lets
            // the requester continue. It is used both for the immediate answer and for the
            // dialog's buttons.
            final Runnable dialogDisappear = new Runnable() {
                @Override
                public void run() {
                    ((UserActionService.Callback) userActionService)
                            .onAction(UserActionService.UserAction.ACTION_GPS_DIALOG_DISAPPEAR, null);
                }
            };
            // With the tag already on there is nothing to ask, so the requester is released at
            // once and no dialog is shown.
            if (isLocationOn) {
                dialogDisappear.run();
                return;
            }
            // Records in persistent preferences that the dialog has been shown. This is written
            // before the dialog appears.
            PreferencesUtil.writeString("persist_forever", "location_gps_dialog_has_show_status", "on");
            // The first runnable turns the setting on through optionConfiguration, so the change
            // listener then calls setLocationOn. dialogDisappear is handed over to release the
            // requester.
            DialogUtil.initDialogNotCancelable(context, R.string.gps_attention_dialog_enable,
                    R.string.location_guide_detail, R.string.gps_attention_dialog_enable_later, new Runnable() {
                        @Override
                        public void run() {
                            optionConfiguration.changeValue("on");
                        }
                    }, null, dialogDisappear, null);
        }
    };

    public LocationExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        // Can be null. startLocationUpdates checks for that before using it.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationService = platformService.getService(LocationService.class);
        activityLifeCycleService = platformService.getService(ActivityLifeCycleService.class);
        // Each service may be missing. When one is, its callback is not registered, and destroy
        // skips removing it.
        if (activityLifeCycleService != null) {
            activityLifeCycleService.addCallback(lifeCycleCallback);
        }
        userActionService = platformService.getService(UserActionService.class);
        if (userActionService != null) {
            userActionService.addCallback(gpsDialogCallback);
        }
        // The option must exist before its value is read on the next line. Any stored value other
        // than "on" counts as off.
        optionConfiguration = initOptionConfiguration();
        isLocationOn = "on".equals(optionConfiguration.getValue());
        // Starts only if the setting is on and the permission is held. Otherwise the updates start
        // on the next resume or when the setting is turned on.
        startLocationUpdates();
    }

    @Override
    public void attach(Mode aMode) {
        super.attach(aMode);
        // The mode's functions have subscribed by now, and its capture flow is a new one.
        if (location != null) {
            // Reposts the stored location at once instead of waiting for the next fix, which may
            // be a second or more away.
            setLocation(location);
        }
    }

    @Override
    public void destroy() {
        // Stops the updates before the callbacks are removed, so the listener and the
        // LocationService request are released even while the activity is still resumed.
        stopLocationUpdates();
        if (activityLifeCycleService != null) {
            activityLifeCycleService.removeCallback(lifeCycleCallback);
        }
        if (userActionService != null) {
            userActionService.removeCallback(gpsDialogCallback);
        }
        super.destroy();
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        // The toggle defaults to "off", and its listener turns each later change into a call to
        // setLocationOn.
        return getBaseOptionConfigurationBuilder()
                .rank(SettingsMenu.LOCATION.ordinal())
                .title(pluginContext.getString(R.string.menu_item_location))
                .defaultValue("off")
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        setLocationOn("on".equals(value));
                    }
                })
                .toggle(com.huawei.camera2.api.uicontroller.Location.SETTINGS_MENU);
    }

    private boolean hasLocationPermission() {
        // Only fine location is checked, and the cast requires the context to be an Activity.
        return PermissionUtil.hasPermission((Activity) context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Turning the setting on without the location permission asks the user for it; the updates
     * start at the resume that follows the permission dialog.
     */
    private void setLocationOn(boolean isOn) {
        Log.d(TAG, "location setting " + (isOn ? "on" : "off"));
        // Stored before the permission check, so a later resume can start the updates once the
        // permission has been granted.
        isLocationOn = isOn;
        if (isOn) {
            if (!hasLocationPermission()) {
                PermissionUtil.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
                return;
            }
            startLocationUpdates();
        } else {
            stopLocationUpdates();
            // Posting null clears the stored location, tells subscribers to stop tagging, and sets
            // JPEG_GPS_LOCATION to null on the current flow.
            setLocation(null);
        }
    }

    /**
     * Every change of location passes through here, so the field, the bus subscribers and the
     * capture flow always hold the same value.
     */
    private void setLocation(Location newLocation) {
        location = newLocation;
        bus.post(new GlobalChangeEvent.GpsLocationChanged(newLocation));
        // Before attach there is no mode, so only the bus is told. attach replays the value later.
        if (mode != null) {
            mode.getCaptureFlow().setParameter(CaptureRequest.JPEG_GPS_LOCATION, newLocation);
        }
    }

    /**
     * Asks each provider the device has for updates and posts the newest last known location at
     * once, so the first picture can be tagged before a new fix arrives.
     */
    private void startLocationUpdates() {
        // Any failed condition makes this a no-op. The isRequesting check in particular keeps a
        // resume that follows init from registering the listener a second time.
        if (!isLocationOn || isRequesting || locationManager == null || !hasLocationPermission()) {
            return;
        }
        Location lastLocation = null;
        for (String provider : PROVIDERS) {
            // Skips providers the device does not list. Requesting updates from an unknown
            // provider throws.
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            locationManager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL, 0, locationListener,
                    Looper.getMainLooper());
            // Of the last known fixes, the one with the latest time wins. For example, a GPS fix
            // at time 5000 and a network fix at time 7000 give the network fix.
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }
        // Set even when no provider was present, so stop still runs later and removeRequest stays
        // paired with addRequest.
        isRequesting = true;
        if (locationService != null) {
            locationService.addRequest();
        }
        Log.d(TAG, "location updates started");
        // When there is no last known fix, nothing is posted, and the previously stored location
        // stays until a new fix arrives.
        if (lastLocation != null) {
            setLocation(lastLocation);
        }
    }

    private void stopLocationUpdates() {
        // Nothing is undone unless a start succeeded. This also protects the manager call below,
        // because isRequesting is only set when locationManager was non-null.
        if (!isRequesting) {
            return;
        }
        locationManager.removeUpdates(locationListener);
        isRequesting = false;
        if (locationService != null) {
            locationService.removeRequest();
        }
        Log.d(TAG, "location updates stopped");
    }
}
