package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;

import com.huawei.camera.host.CameraAppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

/**
 * The GPS tag function (location_extension): the user guide's last page turns it on with the
 * location permission; while on, the app takes fixes from Android's location service and the
 * storage functions tag the saved photo with them; switched off in the settings, it stops asking
 * and photos go untagged.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class LocationFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    @Test
    public void gpsTagTagsSavedPhotoUntilSwitchedOff() throws Exception {
        host.startMainScreen();
        LocationManager locationManager = (LocationManager) host.activity().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager gps = shadowOf(locationManager);
        assertFalse(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        host.idle(200);
        host.takePicture();
        ContentValues row = lastRow();
        assertEquals(48.8584, row.getAsDouble(MediaStore.Images.ImageColumns.LATITUDE), 1e-6);
        assertEquals(2.2945, row.getAsDouble(MediaStore.Images.ImageColumns.LONGITUDE), 1e-6);

        steps.openSettings();
        assertTrue(steps.isSettingOn("menu_item_location"));
        steps.toggleSetting("menu_item_location");
        assertFalse(steps.isSettingOn("menu_item_location"));
        steps.closeSettings();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        host.takePicture();
        assertNull(lastRow().getAsDouble(MediaStore.Images.ImageColumns.LATITUDE));
    }

    private ContentValues lastRow() {
        List<ContentValues> rows = host.mediaRows();
        return rows.get(rows.size() - 1);
    }
}
