/*
 * Stand-in for the phone's camera hardware (Robolectric registers no cameras and its capture
 * session answers no request). install() registers the two cameras a phone has, back "0" and
 * front "1", with Android's CameraManager and with the old android.hardware.Camera API, each with
 * the characteristics the app reads, the vendor keys (com.huawei.camera2ex) included, and the
 * camcorder profiles of each camera (Robolectric has none). It also plugs in the phone's storage:
 * the primary, emulated and mounted internal volume as the external storage directory with its
 * free space for StatFs (Robolectric lists no volume and reports no space), the phone's media
 * store (PhoneMediaStore) and its AVC video encoder. The shadows beside this class are the rest
 * of the device: they answer capture requests, fill ImageReaders, feed SurfaceTextures and show
 * them in their TextureViews.
 * A Robolectric run uses the device with these shadows installed
 * (SHADOWS names them, e.g. for robolectric.properties "shadows=") and install() called once the
 * application exists.
 */
package com.huawei.camera.host;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.huawei.camera2ex.CameraCharacteristicsEx;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the phone's state in statics shared by the whole test JVM. The scene flags are volatile
 * fields that tests set through methods such as personInView or tilt, and the shadow classes
 * beside this one read them. Camera characteristics are built lazily once and cached in
 * CHARACTERISTICS, so later changes such as postProcessing reach the same objects already
 * registered with CameraManager. install() resets every scene flag, then registers cameras, legacy
 * camera info, camcorder profiles, storage, media store, encoder, accelerometer and battery,
 * skipping what is already present so that it can run again.
 */
public final class CameraHardware {
    public static final String BACK = "0";
    public static final String FRONT = "1";

    /** The shadows that make up the device, as Robolectric's "shadows=" property lists them. */
    public static final String SHADOWS = ShadowHardwareCameraDevice.class.getName() + ","
            + ShadowHardwareCameraDevice.ShadowHardwareHighSpeedSession.class.getName() + ","
            + ShadowHardwareCaptureSession.class.getName() + ","
            + ShadowHardwareImageReader.class.getName() + ","
            + ShadowHardwareImageReader.ShadowHardwareSurfaceImage.class.getName() + ","
            + ShadowHardwareSurfaceTexture.class.getName() + ","
            + ShadowHardwareLegacyCamera.class.getName() + ","
            + ShadowHardwareTextureView.class.getName() + ","
            + ShadowHardwareYuvImage.class.getName() + ","
            + ShadowHardwareStorageManager.class.getName() + ","
            + ShadowHardwareDngCreator.class.getName();

    // HAL pixel formats of the stream configurations (the map turns public formats into these).
    private static final int HAL_BLOB = 0x21;
    private static final int HAL_PRIVATE = 0x22;
    private static final int HAL_YUV_420_888 = 0x23;
    private static final int HAL_RAW_SENSOR = 0x20;
    private static final long FRAME_DURATION_NS = 33333333L;

    private static final Size[] BACK_JPEG = sizes(3264, 2448, 3264, 1836, 2448, 2448, 2560, 1920, 2560, 1440,
            1600, 1200, 1280, 960, 1280, 720, 640, 480);
    // The front camera's 8 MP sensor gives its full 4:3 picture and the 16:9 crop of its width.
    private static final Size[] FRONT_JPEG = sizes(3264, 2448, 3264, 1836, 2592, 1944, 2592, 1458, 1920, 1920,
            1600, 1200, 1280, 960, 1280, 720, 640, 480);
    private static final Size[] BACK_PREVIEW = sizes(3840, 2160, 1920, 1440, 1920, 1080, 1440, 1080, 1280, 960,
            1280, 720, 960, 720, 720, 480, 640, 480, 352, 288, 320, 240, 176, 144);
    private static final Size[] FRONT_PREVIEW = sizes(1920, 1440, 1920, 1080, 1440, 1080, 1280, 960, 1280, 720,
            960, 720, 720, 480, 640, 480, 352, 288, 320, 240, 176, 144);

    // The camcorder profiles: quality, width, height, video bit rate, frame rate. The back camera
    // records up to 2160p and high-speed 720p, the front camera up to 1080p.
    private static final int[][] BACK_PROFILES = {
        {CamcorderProfile.QUALITY_HIGH, 3840, 2160, 48000000, 30},
        {CamcorderProfile.QUALITY_2160P, 3840, 2160, 48000000, 30},
        {CamcorderProfile.QUALITY_1080P, 1920, 1080, 17000000, 30},
        {CamcorderProfile.QUALITY_720P, 1280, 720, 12000000, 30},
        {CamcorderProfile.QUALITY_480P, 720, 480, 2000000, 30},
        {CamcorderProfile.QUALITY_VGA, 640, 480, 2000000, 30},
        {CamcorderProfile.QUALITY_QVGA, 320, 240, 512000, 30},
        {CamcorderProfile.QUALITY_LOW, 176, 144, 192000, 30},
        {CamcorderProfile.QUALITY_QCIF, 176, 144, 192000, 30},
        {CamcorderProfile.QUALITY_HIGH_SPEED_HIGH, 1280, 720, 42000000, 240},
        {CamcorderProfile.QUALITY_HIGH_SPEED_LOW, 1280, 720, 42000000, 120},
        {CamcorderProfile.QUALITY_HIGH_SPEED_720P, 1280, 720, 42000000, 240},
    };
    private static final int[][] FRONT_PROFILES = {
        {CamcorderProfile.QUALITY_HIGH, 1920, 1080, 17000000, 30},
        {CamcorderProfile.QUALITY_1080P, 1920, 1080, 17000000, 30},
        {CamcorderProfile.QUALITY_720P, 1280, 720, 12000000, 30},
        {CamcorderProfile.QUALITY_480P, 720, 480, 2000000, 30},
        {CamcorderProfile.QUALITY_VGA, 640, 480, 2000000, 30},
        {CamcorderProfile.QUALITY_QVGA, 320, 240, 512000, 30},
        {CamcorderProfile.QUALITY_LOW, 176, 144, 192000, 30},
        {CamcorderProfile.QUALITY_QCIF, 176, 144, 192000, 30},
    };

    // The internal storage: 64 GiB in blocks of ShadowStatFs.BLOCK_SIZE (4 KiB), half of it free.
    private static final int STORAGE_BLOCKS = 16 * 1024 * 1024;
    private static final int STORAGE_FREE_BLOCKS = 8 * 1024 * 1024;
    // The file-system UUID of the SD card that insertSdCard plugs in.
    private static final String SD_CARD_UUID = "1A2B-3C4D";
    // The JVM's own java.io.tmpdir, which the app's start turns to its cache folder.
    private static final String JVM_TMP_NAME = new File(System.getProperty("java.io.tmpdir")).getName();

    private static final Map<String, CameraCharacteristics> CHARACTERISTICS = new HashMap<>();
    // The application whose run last plugged the storage in.
    private static Context storageOwner;

    private CameraHardware() {
    }

    // The person in front of the cameras: null for nobody, else whether the person smiles.
    static volatile Boolean personSmiling;

    /**
     * A person steps in front of the cameras, smiling or not (null: the person leaves); the face
     * detector reports the face while the app has face detection on.
     */
    public static void personInView(Boolean smiling) {
        personSmiling = smiling;
    }

    // Whether the room the cameras look into is dark.
    static volatile boolean dark;

    /** The light goes out in the room the cameras look into (true), or comes on again. */
    public static void darkRoom(boolean isDark) {
        dark = isDark;
    }

    // Whether the cameras look against the light.
    static volatile boolean backlit;

    /** The cameras look against the light, as into the sun (true), or not. */
    public static void againstTheLight(boolean isBacklit) {
        backlit = isBacklit;
    }

    // Whether a finger covers the second lens of the back (dual) camera.
    static volatile boolean secondLensCovered;

    /** A finger covers the back camera's second lens (true), or leaves it. */
    public static void coverSecondLens(boolean covered) {
        secondLensCovered = covered;
    }

    // Whether the phone runs so hot that the back camera asks to drop its second sensor.
    static volatile boolean overheated;

    /** The phone heats up until the back camera asks to work on one sensor (true), or cools down. */
    public static void overheat(boolean hot) {
        overheated = hot;
    }

    // Whether what the cameras look at moves across the frame, and since when (System.nanoTime).
    static volatile boolean sceneMoving;
    static volatile long sceneMovingSince;

    /** What the cameras look at starts to move across the frame (true), or stands still. */
    public static void sceneMoves(boolean moving) {
        sceneMovingSince = System.nanoTime();
        sceneMoving = moving;
    }

    // Whether the person in view has turned the face aside.
    static volatile boolean faceAside;

    /** The person in view turns the face aside (true), or to the cameras again. */
    public static void turnFaceAside(boolean aside) {
        faceAside = aside;
    }

    // Whether the hand that holds the phone shakes.
    static volatile boolean shaky;

    /** The hand that holds the phone starts to shake (true), or holds it steady. */
    public static void shakyHand(boolean shaking) {
        shaky = shaking;
    }

    // How far the phone is turned clockwise from upright (degrees), or null while it lies still untouched.
    static volatile Float tilt;

    /** The phone is turned clockwise by that many degrees from upright (its left side up at 90); null: no reading. */
    public static void tilt(Float degrees) {
        tilt = degrees;
    }

    // How many readings the accelerometer has given.
    private static int readings;

    /**
     * What the accelerometer reads (m/s^2 on the x, y, z axes of the screen) for the phone's tilt:
     * the reaction to gravity, up the screen when upright. The hand that holds the phone wobbles it
     * by about half a degree either way from one reading to the next. Null while no tilt is set.
     */
    public static float[] accelerometer() {
        Float degrees = tilt;
        if (degrees == null) {
            return null;
        }
        // Successive readings alternately add +0.6 and -0.6 degrees: for a tilt of 90 the first
        // reading uses 90.6 degrees and gives x ≈ -9.806 and y ≈ -0.103, the next uses 89.4
        // degrees and gives y ≈ +0.103, and z is always 0.
        double radians = Math.toRadians(degrees + (readings++ % 2 == 0 ? 0.6 : -0.6));
        float g = android.hardware.SensorManager.GRAVITY_EARTH;
        return new float[] {(float) (-g * Math.sin(radians)), (float) (g * Math.cos(radians)), 0f};
    }

    // Whether the phone post-processes its pictures (the vendor's post-process camera).
    static volatile boolean postProcessing;

    /**
     * The phone post-processes its pictures (true), or not: its cameras report the vendor key
     * HUAWEI_POST_PROCESS_SUPPORTED = 1 and, for a still capture with the request key
     * HUAWEI_IMAGE_POST_PROCESS_MODE = 1, fill the JPEG reader with a quick thumbnail instead of
     * the JPEG. Call before the app opens the camera; install() turns it off.
     */
    public static void postProcessing(boolean on) {
        postProcessing = on;
        for (String id : new String[] {BACK, FRONT}) {
            // Calling characteristics here builds and caches them if install() has not done so
            // yet, and editing the cached objects changes what was registered with CameraManager
            // for both ids.
            ShadowCameraCharacteristics shadow = Shadow.extract(characteristics(id));
            shadow.set(CameraCharacteristicsEx.HUAWEI_POST_PROCESS_SUPPORTED, (byte) (on ? 1 : 0));
        }
    }

    /** Plugs the two cameras in. Safe to call again in the same run. */
    public static void install() {
        ShadowHardwareCaptureSession.reset();
        personSmiling = null;
        dark = false;
        backlit = false;
        secondLensCovered = false;
        overheated = false;
        sceneMoving = false;
        faceAside = false;
        shaky = false;
        tilt = null;
        ShadowHardwareAudioManager.directionalRecording(false);
        postProcessing(false);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager shadowManager = Shadow.extract(manager);
        List<String> present = new ArrayList<>();
        try {
            present.addAll(Arrays.asList(manager.getCameraIdList()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Adding only the missing ids keeps a second install() in one run from registering a
        // camera twice.
        for (String id : new String[] {BACK, FRONT}) {
            if (!present.contains(id)) {
                shadowManager.addCamera(id, characteristics(id));
            }
        }
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        back.canDisableShutterSound = true;
        // Legacy ids 0 and 1 are the same back and front cameras as BACK and FRONT, and their
        // orientations 90 and 270 match SENSOR_ORIENTATION in buildBack and buildFront.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        front.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(1, front);
        addProfiles(0, BACK_PROFILES);
        addProfiles(1, FRONT_PROFILES);
        installStorage();
        PhoneMediaStore.install();
        ShadowHardwareFrontPanorama.install();
        installVideoEncoder();
        // The phone's accelerometer, which tells the app how the phone is held.
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) == null) {
            Shadow.<org.robolectric.shadows.ShadowSensorManager>extract(sensors).addSensor(
                    org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        }
        // The phone's battery, as the system's sticky broadcast tells it: charged well above low.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80)
                        .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                        .putExtra(android.os.BatteryManager.EXTRA_STATUS,
                                android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    private static void addProfiles(int cameraId, int[][] profiles) {
        for (int[] profile : profiles) {
            // Each row becomes an MPEG-4/H.264 profile with the same AAC audio at 96000 bit/s,
            // 48000 Hz and 2 channels, whatever its quality.
            ShadowCamcorderProfile.addProfile(cameraId, profile[0], ShadowCamcorderProfile.createProfile(0, profile[0],
                    MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, profile[3], profile[4],
                    profile[1], profile[2], MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
        }
    }

    /**
     * The phone's AVC video encoder: Robolectric's codec (it hands each input buffer on as it is),
     * with input and output buffers that hold a raw 1080p frame (YUV 4:2:0), as a phone's encoder
     * takes (Robolectric's default codec buffers hold 512 bytes).
     */
    private static void installVideoEncoder() {
        // 1920 * 1080 * 3 / 2 = 3,110,400 bytes: one Y byte per pixel plus quarter-size U and V
        // planes. Because the codec copies input to output, what comes out is the raw frame, not
        // compressed AVC data.
        int frameBytes = 1920 * 1080 * 3 / 2;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
    }

    /**
     * The phone's internal storage: one primary, emulated, mounted volume (as /storage/emulated/0
     * on a phone), with its size and free space for StatFs, holding the app's external files. It
     * lies in the build folder, outside the app's java.io.tmpdir (which the app empties), one phone
     * for each test JVM, and is emptied when a new run of the app plugs it in.
     */
    private static void installStorage() {
        Context context = RuntimeEnvironment.getApplication();
        File path = new File(phoneDir(), "storage/emulated/0");
        // The storage is wiped only when a different application instance plugs it in, so a second
        // install() within one run keeps the files the app has already written.
        if (storageOwner != context) {
            storageOwner = context;
            delete(path);
        }
        path.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(path.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(
                new File(path, "Android/data/" + context.getPackageName() + "/files").toPath());
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        ShadowStorageManager shadowStorage = Shadow.extract(storageManager);
        if (shadowStorage.getStorageVolume(path) == null) {
            shadowStorage.addStorageVolume(new StorageVolume("emulated;0", path, path, "Internal storage",
                    true, false, true, false, false, 0L, UserHandle.of(0), null, null, Environment.MEDIA_MOUNTED));
        }
        ShadowStatFs.registerStats(path, STORAGE_BLOCKS, STORAGE_FREE_BLOCKS, STORAGE_FREE_BLOCKS);
    }

    /**
     * An SD card goes into the phone: a removable volume of 32 GiB, half of it free, on an SD card
     * disk, mounted, and the system tells the apps (MEDIA_MOUNTED). Returns its path.
     */
    public static File insertSdCard() {
        Context context = RuntimeEnvironment.getApplication();
        File path = new File(phoneDir(), "storage/" + SD_CARD_UUID);
        delete(path);
        path.mkdirs();
        ShadowStorageManager shadowStorage = Shadow.extract(context.getSystemService(Context.STORAGE_SERVICE));
        if (shadowStorage.getStorageVolume(path) == null) {
            shadowStorage.addStorageVolume(new StorageVolume("public:179,1", path, path, "SD card", false, true, false,
                    false, true, 0L, UserHandle.of(0), null, SD_CARD_UUID, Environment.MEDIA_MOUNTED));
        }
        // Half the internal figures: 8,388,608 blocks of 4 KiB, or 32 GiB, of which 4,194,304
        // blocks (16 GiB) are free.
        ShadowStatFs.registerStats(path, STORAGE_BLOCKS / 2, STORAGE_FREE_BLOCKS / 2, STORAGE_FREE_BLOCKS / 2);
        context.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_MOUNTED,
                android.net.Uri.fromFile(path)));
        return path;
    }

    /** The volume at that path (the internal storage or an SD card) has only that many bytes free. */
    public static void fillStorage(File volume, long freeBytes) {
        // Free bytes are rounded down to whole blocks: 10 MiB gives 10,485,760 / 4096 = 2560
        // blocks.
        int free = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(volume, STORAGE_BLOCKS, free, free);
    }

    /** This JVM's phone in the build folder, named as its java.io.tmpdir (tmp/forkN) before the app's start. */
    private static File phoneDir() {
        return new File(buildDir(), "phone/" + JVM_TMP_NAME);
    }

    /** The build folder: where the build put the resource APK that Robolectric loads. */
    private static File buildDir() {
        Properties config = new Properties();
        try (InputStream in = CameraHardware.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            // If test_config.properties is missing, in is null and Properties.load throws
            // NullPointerException rather than the IllegalStateException below.
            config.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The cameras that are open with a capture session streaming, as the camera service knows. */
    public static List<String> streamingCameras() {
        synchronized (ShadowHardwareCaptureSession.STREAMING) {
            return new ArrayList<>(ShadowHardwareCaptureSession.STREAMING);
        }
    }

    /** Every capture request the app submitted to the camera since install(), oldest first. */
    public static List<android.hardware.camera2.CaptureRequest> requests(String cameraId) {
        synchronized (ShadowHardwareCaptureSession.SUBMITTED) {
            List<android.hardware.camera2.CaptureRequest> submitted = ShadowHardwareCaptureSession.SUBMITTED.get(cameraId);
            return submitted == null ? new ArrayList<>() : new ArrayList<>(submitted);
        }
    }

    /**
     * The picture a SurfaceTexture holds, as the display would show it at the given size: the
     * last camera frame queued into it, or null before any.
     */
    public static android.graphics.Bitmap textureContent(android.graphics.SurfaceTexture texture, int width, int height) {
        String cameraId = ShadowHardwareSurfaceTexture.cameraOf(texture);
        if (cameraId == null || width <= 0 || height <= 0) {
            return null;
        }
        return android.graphics.Bitmap.createBitmap(HardwareFrames.scene(cameraId, width, height), width, height,
                android.graphics.Bitmap.Config.ARGB_8888);
    }

    /** The characteristics of camera "0" or "1", built once a run. */
    public static synchronized CameraCharacteristics characteristics(String cameraId) {
        CameraCharacteristics characteristics = CHARACTERISTICS.get(cameraId);
        if (characteristics == null) {
            characteristics = BACK.equals(cameraId) ? buildBack() : buildFront();
            CHARACTERISTICS.put(cameraId, characteristics);
        }
        return characteristics;
    }

    static Size[] jpegSizes(String cameraId) {
        return BACK.equals(cameraId) ? BACK_JPEG : FRONT_JPEG;
    }

    static Size[] previewSizes(String cameraId) {
        return BACK.equals(cameraId) ? BACK_PREVIEW : FRONT_PREVIEW;
    }

    static Rect activeArray(String cameraId) {
        // Both photo tables start with 3264x2448, so both cameras report an active array from 0,0
        // to 3264,2448, which common also uses for the pixel array size.
        Size largest = jpegSizes(cameraId)[0];
        return new Rect(0, 0, largest.getWidth(), largest.getHeight());
    }

    static boolean hasFlash(String cameraId) {
        return BACK.equals(cameraId);
    }

    static boolean hasAutoFocus(String cameraId) {
        return BACK.equals(cameraId);
    }

    private static CameraCharacteristics buildBack() {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(cc);
        common(s, BACK);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        s.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.5f);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0, 1, 2, 3, 4});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS, new int[] {1, 0, 1});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {0, 1, 2, 3});
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {0, 1, 2, 3, 5, 6, 9});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {3.95f});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[] {0.95f, 2.2f, 16f});
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(5.6f, 4.2f));
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[] {0, 1});
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap(BACK_JPEG, BACK_PREVIEW, true));

        // Vendor keys: the back camera is the dual (colour + mono) camera with a wide aperture.
        s.set(CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_APERTURE_VALUE_SUPPORTED, "0.95,1.2,1.4,1.8,2.0,2.4,2.8,3.2,4.0,5.6,8.0,11,16\0".getBytes());
        s.set(CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_ZOOM_THRESHOLD, (byte) 2);
        s.set(CameraCharacteristicsEx.HUAWEI_APERTURE_MONO_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_ALLFOCUS_MODE_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_PROFESSIONAL_MODE_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_MANUAL_FOCUS_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_MONO_MODE_SUPPORTED, (byte) 2);
        s.set(CameraCharacteristicsEx.HUAWEI_AVAILABLE_DUAL_PRIMARY, new byte[] {0, 2, 3});
        s.set(CameraCharacteristicsEx.HUAWEI_DUAL_PRIMARY_SINGLE_REPROCESS, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_OPTICAL_ZOOM_THRESHOLD, (byte) 2);
        s.set(CameraCharacteristicsEx.HUAWEI_OPTICAL_MAX_ZOOM_VALUE, (byte) 8);
        s.set(CameraCharacteristicsEx.HUAWEI_SENSOR_ISO_RANGE, new int[] {50, 6400});
        s.set(CameraCharacteristicsEx.HUAWEI_SENSOR_EXPOSURETIME_RANGE, new int[] {125, 30000000});
        s.set(CameraCharacteristicsEx.HUAWEI_AVAILABLE_METERING, new byte[] {0, 2, 3});
        s.set(CameraCharacteristicsEx.HUAWEI_SENSOR_WB_RANGE, new int[] {2800, 7500});
        s.set(CameraCharacteristicsEx.HUAWEI_EXPOSURE_HINT_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_AF_TRIGGER_LOCK_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_BURST_MODE_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_BURST_COUNT_SUPPORTED, 100);
        s.set(CameraCharacteristicsEx.HUAWEI_BEST_MODE_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_NICE_FOOD_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_DM_WATERMARK_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_CAPTURE_MIRROR_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_FACE_BEAUTY_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_VIDEO_BEAUTY_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_PORTRAIT_MODE_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_MAKEUP_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_PRE_LCD_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_LCD_COMPENSATE_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_DARK_RAIDER_MODE_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_FLASH_ASSIST_FOCUS_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_AVAILABLE_VIDEO_FPS, new int[] {30, 60});
        s.set(CameraCharacteristicsEx.HUAWEI_VIDEO_STABILIZATION_DEFAULT_ON, (byte) 1);
        return cc;
    }

    private static CameraCharacteristics buildFront() {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(cc);
        common(s, FRONT);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS, new int[] {1, 0, 0});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {0, 1});
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 4f));
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {0, 2, 5, 6});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {3.0f});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[] {2.0f});
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.6f, 3.4f));
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[] {0});
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap(FRONT_JPEG, FRONT_PREVIEW, false));

        // Vendor keys: the front camera has beauty, makeup and all-focus (refocus), no wide aperture.
        s.set(CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_ALLFOCUS_MODE_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_PROFESSIONAL_MODE_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_MANUAL_FOCUS_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_FACE_BEAUTY_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_VIDEO_BEAUTY_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_PORTRAIT_MODE_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_MAKEUP_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_SUPPORTED_MAKEUP_MODES, new byte[] {0, 1, 2, 3});
        s.set(CameraCharacteristicsEx.HUAWEI_CAPTURE_MIRROR_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_PRE_LCD_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_LCD_COMPENSATE_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_DARK_RAIDER_MODE_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_SEAMLESS_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_BURST_MODE_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_BURST_COUNT_SUPPORTED, 0);
        s.set(CameraCharacteristicsEx.HUAWEI_AVAILABLE_VIDEO_FPS, new int[] {30});
        s.set(CameraCharacteristicsEx.HUAWEI_VIDEO_STABILIZATION_DEFAULT_ON, (byte) 0);
        return cc;
    }

    /** What both cameras report alike. */
    private static void common(ShadowCameraCharacteristics s, String cameraId) {
        Rect active = activeArray(cameraId);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, active);
        s.set(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE, active);
        s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(active.width(), active.height()));
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 6400));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(125000L, 30000000000L));
        s.set(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION, 30000000000L);
        s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 2));
        @SuppressWarnings("unchecked")
        Range<Integer>[] fpsRanges = new Range[] {new Range<>(15, 15), new Range<>(15, 30), new Range<>(30, 30)};
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, new int[] {0, 1, 2, 3});
        s.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_MODES, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[] {0, 1, 2, 3, 4});
        // With the vendor scene modes: smart (33) and HDR (34).
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] {0, 1, 2, 3, 4, 5, 18, 33, 34});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[] {0, 1});
        s.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 10);
        s.set(CameraCharacteristics.SCALER_CROPPING_TYPE, CameraCharacteristics.SCALER_CROPPING_TYPE_CENTER_ONLY);
        s.set(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES, sizes(0, 0, 320, 240, 320, 180, 240, 240));
        s.set(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT, 1);
        s.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC, 3);
        s.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING, 1);
        s.set(CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH, (byte) 4);
        s.set(CameraCharacteristics.SYNC_MAX_LATENCY, CameraCharacteristics.SYNC_MAX_LATENCY_PER_FRAME_CONTROL);

        // Vendor keys both cameras report.
        s.set(CameraCharacteristicsEx.HUAWEI_DONOT_SUPPORT_HWCAMERA, (byte) 0);
        // No post-processing: the phone has no vendor post-process camera (com.huawei.hwpostcamera).
        s.set(CameraCharacteristicsEx.HUAWEI_POST_PROCESS_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_FAST_NOTIFY_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_PRE_CAPTURE_SUPPORTED, (byte) 0);
        s.set(CameraCharacteristicsEx.HUAWEI_BURST_JPEG_QUALITY, 90);
        s.set(CameraCharacteristicsEx.HUAWEI_VIDEO_STATUS_SUPPORTED, (byte) 1);
        s.set(CameraCharacteristicsEx.HUAWEI_VIDEO_CALLBACK_THRESHOLD, (byte) 0);
        s.set(CameraCharacteristicsEx.ANDROID_HW_SUPPORTED_COLOR_MODES, new byte[] {0, 1, 2});
        s.set(CameraCharacteristicsEx.ANDROID_HW_SUPPORTED_ISO_VALUE, new byte[] {0, 1, 2, 3, 4, 5, 6});
        s.set(CameraCharacteristicsEx.HUAWEI_FACE_BEAUTY_RANGE, new int[] {0, 10});
        s.set(CameraCharacteristicsEx.HUAWEI_AVAILABLE_CONTRAST, new byte[] {0, 1, 2, 3, 4});
        s.set(CameraCharacteristicsEx.HUAWEI_AVAILABLE_SATURATION, new byte[] {0, 1, 2, 3, 4});
        s.set(CameraCharacteristicsEx.HUAWEI_AVAILABLE_BRIGHTNESS, new byte[] {0, 1, 2, 3, 4});
        s.set(CameraCharacteristicsEx.HUAWEI_AVAILABLE_COLOR_EFFECT_MODES, new byte[] {0, 1, 2, 3, 4, 5});
        s.set(CameraCharacteristicsEx.HUAWEI_AVAILABLE_COLOR_EFFECT_RANGE, new int[] {0, 32});
        s.set(CameraCharacteristicsEx.HUAWEI_QUICKTHUMBNAIL_SUPPORTED_SIZE, new int[] {320, 240, 320, 180, 240, 240});
    }

    /**
     * The output streams: JPEG at the photo sizes, PRIVATE (preview, video) and YUV_420_888 at the
     * preview sizes and the photo sizes, RAW_SENSOR at the full size of a camera that has it, and
     * the high-speed video sizes of the back camera.
     */
    private static StreamConfigurationMap streamMap(Size[] jpeg, Size[] preview, boolean rawAndHighSpeed) {
        List<StreamConfiguration> configurations = new ArrayList<>();
        List<StreamConfigurationDuration> minDurations = new ArrayList<>();
        List<StreamConfigurationDuration> stallDurations = new ArrayList<>();
        for (Size size : jpeg) {
            add(configurations, minDurations, stallDurations, HAL_BLOB, size, FRAME_DURATION_NS);
            add(configurations, minDurations, stallDurations, HAL_YUV_420_888, size, 0);
            add(configurations, minDurations, stallDurations, HAL_PRIVATE, size, 0);
        }
        for (Size size : preview) {
            // Preview sizes already among the photo sizes, such as 1280x720 and 640x480, are
            // skipped, so each format and size is listed once.
            if (!Arrays.asList(jpeg).contains(size)) {
                add(configurations, minDurations, stallDurations, HAL_YUV_420_888, size, 0);
                add(configurations, minDurations, stallDurations, HAL_PRIVATE, size, 0);
            }
        }
        HighSpeedVideoConfiguration[] highSpeed = null;
        if (rawAndHighSpeed) {
            // RAW_SENSOR is offered only at the full 3264x2448 and stalls one frame, like JPEG.
            add(configurations, minDurations, stallDurations, HAL_RAW_SENSOR, jpeg[0], FRAME_DURATION_NS);
            // The arguments are width, height, minimum fps, maximum fps and batch size, matching
            // the 120 and 240 fps 720p high-speed camcorder profiles.
            highSpeed = new HighSpeedVideoConfiguration[] {
                new HighSpeedVideoConfiguration(1280, 720, 120, 120, 4),
                new HighSpeedVideoConfiguration(1280, 720, 30, 120, 4),
                new HighSpeedVideoConfiguration(1280, 720, 240, 240, 8),
                new HighSpeedVideoConfiguration(1280, 720, 30, 240, 8),
            };
        }
        return new StreamConfigurationMap(configurations.toArray(new StreamConfiguration[0]),
                minDurations.toArray(new StreamConfigurationDuration[0]),
                stallDurations.toArray(new StreamConfigurationDuration[0]),
                null, null, null, null, null, null, null, null, null, null, null, null,
                highSpeed, null, false);
    }

    private static void add(List<StreamConfiguration> configurations, List<StreamConfigurationDuration> minDurations,
            List<StreamConfigurationDuration> stallDurations, int format, Size size, long stall) {
        configurations.add(new StreamConfiguration(format, size.getWidth(), size.getHeight(), false));
        minDurations.add(new StreamConfigurationDuration(format, size.getWidth(), size.getHeight(), FRAME_DURATION_NS));
        stallDurations.add(new StreamConfigurationDuration(format, size.getWidth(), size.getHeight(), stall));
    }

    private static Size[] sizes(int... widthHeight) {
        // Values are read as width, height pairs: sizes(0, 0, 320, 240) gives 0x0 and 320x240, and
        // an odd trailing value is dropped.
        Size[] sizes = new Size[widthHeight.length / 2];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = new Size(widthHeight[2 * i], widthHeight[2 * i + 1]);
        }
        return sizes;
    }
}
