/*
 * Plays a watch against the running camera. The watch node records every message in received and
 * answers as a watch camera app would: it reports itself available and acknowledges each preview
 * frame. The test waits for a preview frame, checks that it is a square JPEG and that the phone
 * reported running. Then an unknown node and the registered watch each send snap. stills counts
 * still requests on the back camera, to show that only the registered watch's snap caused one. The
 * snap_result message must hold a 400 by 400 picture with result success.
 */
package com.huawei.camera2.function.hwwearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CaptureRequest;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableNetwork;
import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The wearable function: a watch that connects while the camera runs is told the camera runs,
 * gets the preview frames, and its shutter takes a picture that it gets back; a watch that is not connected
 * takes none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class HwWearableFunctionTest {
    private static final String WATCH = "watch-1";

    @Rule
    public final CameraAppRule host = new CameraAppRule();

    // What the watch got from the phone, in order.
    private final List<MessageEvent> received = Collections.synchronizedList(new ArrayList<>());

    @After
    public void takeOffWatch() {
        WearableNetwork.removeNode(WATCH);
    }

    @Test
    public void watchGetsPreviewAndItsShutterTakesPicture() throws Exception {
        host.startMainScreen();

        // The watch's camera app: it answers that it is ready and acknowledges each frame.
        WearableNetwork.addNode(WATCH, "Watch", event -> {
            received.add(event);
            if ("check_watch_state".equals(event.getPath())) {
                DataMap state = new DataMap();
                state.putString("camera_state", "available");
                // The reply goes back on state_from_watch, as a DataMap serialized to bytes with
                // camera_state set to available.
                WearableNetwork.sendMessageFromNode(WATCH, "state_from_watch", state.toByteArray());
            } else if ("preview".equals(event.getPath())) {
                DataMap frame = DataMap.fromByteArray(event.getData());
                DataMap ack = new DataMap();
                // The acknowledgement copies time, size and number from the frame it answers, so
                // each acknowledgement names its frame.
                ack.putLong("current_time", frame.getLong("current_time"));
                ack.putLong("frame_size", frame.getLong("frame_size"));
                ack.putLong("frame_num", frame.getLong("frame_num"));
                WearableNetwork.sendMessageFromNode(WATCH, "preview_received", ack.toByteArray());
            }
        });
        host.waitUntil("a preview frame on the watch", 15000, () -> find("preview") != null);
        byte[] jpeg = DataMap.fromByteArray(find("preview").getData()).getByteArray("preview_data");
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A JPEG of a square cut of the preview.
        assertEquals(frame.getWidth(), frame.getHeight());
        // Only a substring is checked: the DataMap's text must contain running.
        assertTrue(DataMap.fromByteArray(find("information_from_phone").getData()).toString().contains("running"));

        int before = host.mediaRows().size();
        // A watch that is not connected: its shutter asks the camera for no still.
        WearableNetwork.sendMessageFromNode("watch-2", "snap", null);
        host.idle(1500);
        // After 1.5 s of idle there are no stills, counted over the back camera's whole request
        // history.
        assertEquals(0, stills());
        WearableNetwork.sendMessageFromNode(WATCH, "snap", null);
        host.waitUntil("the picture from the watch", 15000, () -> host.mediaRows().size() > before);
        host.waitUntil("the picture on the watch", 5000, () -> find("snap_result") != null);
        // Exactly one still: it comes from the registered watch's snap, not from the unknown node.
        assertEquals(1, stills());
        DataMap result = DataMap.fromByteArray(find("snap_result").getData());
        assertEquals("success", result.getString("result"));
        byte[] photo = result.getByteArray("data");
        Bitmap shown = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(400, shown.getWidth());
        assertEquals(400, shown.getHeight());
    }

    /** The still captures the app asked of the back camera. */
    private static long stills() {
        // Counts requests whose capture intent is STILL_CAPTURE; requests without an intent are
        // not counted.
        return CameraHardware.requests(CameraHardware.BACK).stream().filter(request -> Integer.valueOf(
                CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE).equals(request.get(CaptureRequest.CONTROL_CAPTURE_INTENT)))
                .count();
    }

    private MessageEvent find(String path) {
        // Iterating a synchronized list needs its lock held, or a concurrent add can throw
        // ConcurrentModificationException.
        synchronized (received) {
            // Returns the first, and so oldest, message with the path, or null if none has
            // arrived.
            for (MessageEvent event : received) {
                if (path.equals(event.getPath())) {
                    return event;
                }
            }
        }
        return null;
    }
}
