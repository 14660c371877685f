/*
 * A fix is put in place before the app starts. The test checks that the app registered for GPS
 * updates, then takes three pictures, each after a new fix. Each picture's media row and EXIF are
 * checked against its fix through assertTagged and lastRow. The setting is then switched off in
 * the settings page, and the test checks that no listener remains and that the newest row has no
 * latitude. lastRow always reads the newest row, so each check must come right after its own
 * picture.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.provider.MediaStore;

import com.huawei.camera.host.CameraAppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.List;

/**
 * The GPS tag function (location_extension): the user guide's last page turns it on with the
 * location permission; while on, the app takes fixes from Android's location service and the
 * storage functions tag the saved photo with them and the camera writes them into its EXIF (the
 * fix the phone holds at the start and each later one); switched off in the settings, it stops
 * asking and photos go untagged.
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
        // The fix the phone holds at the start, then each later fix (a GPS gives one a second).
        host.gpsFix(48.8584, 2.2945);
        host.startMainScreen();
        LocationManager locationManager = (LocationManager) host.activity().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager gps = shadowOf(locationManager);
        // The app must listen on the GPS provider once it has started with the setting on.
        assertFalse(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTagged(host.takePicture(), 48.8584, 2.2945);
        // The idles after each picture and after each fix let the save finish and the new fix
        // reach the app before the next shot; without them the next picture could carry the old
        // place.
        host.idle(1000);
        host.gpsFix(51.5007, -0.1246);
        host.idle(200);
        assertTagged(host.takePicture(), 51.5007, -0.1246);
        host.idle(1000);
        host.gpsFix(40.6892, -74.0445);
        host.idle(200);
        assertTagged(host.takePicture(), 40.6892, -74.0445);

        steps.openSettings();
        assertTrue(steps.isSettingOn("menu_item_location"));
        steps.toggleSetting("menu_item_location");
        assertFalse(steps.isSettingOn("menu_item_location"));
        steps.closeSettings();
        // Checks every provider, not only GPS: no listener of any kind remains.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        host.takePicture();
        // A null latitude column is how an untagged photo shows in its row.
        assertNull(lastRow().getAsDouble(MediaStore.Images.ImageColumns.LATITUDE));
    }

    /** The picture's row and the GPS location in its JPEG's EXIF are that place. */
    private void assertTagged(File picture, double latitude, double longitude) throws Exception {
        ContentValues row = lastRow();
        // The row must match to 1e-6 degrees but the EXIF only to 1e-4, because the EXIF place is
        // read back through floats from EXIF's rational degree, minute and second fields.
        assertEquals(latitude, row.getAsDouble(MediaStore.Images.ImageColumns.LATITUDE), 1e-6);
        assertEquals(longitude, row.getAsDouble(MediaStore.Images.ImageColumns.LONGITUDE), 1e-6);
        float[] exif = new float[2];
        // getLatLong returns false when the JPEG has no GPS tags, which fails here before any
        // values are compared.
        assertTrue(new ExifInterface(picture.getPath()).getLatLong(exif));
        assertEquals(latitude, exif[0], 1e-4);
        assertEquals(longitude, exif[1], 1e-4);
    }

    private ContentValues lastRow() {
        List<ContentValues> rows = host.mediaRows();
        // Throws on an empty list; the callers run it only after taking a picture.
        return rows.get(rows.size() - 1);
    }
}
