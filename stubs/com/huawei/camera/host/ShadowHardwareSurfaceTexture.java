/*
 * Stand-in for the buffer queue behind android.graphics.SurfaceTexture (native code in Android).
 * A Surface made from a SurfaceTexture is its producer end: when the camera device stand-in
 * writes a frame into such a Surface, frameAvailable() tells the SurfaceTexture, whose
 * OnFrameAvailableListener then runs as on a phone.
 */
package com.huawei.camera.host;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@Implements(value = SurfaceTexture.class)
public class ShadowHardwareSurfaceTexture {
    // A Surface built from a SurfaceTexture carries the texture's toString() as its name.
    private static final Map<String, WeakReference<SurfaceTexture>> TEXTURES = new HashMap<>();

    @RealObject
    private SurfaceTexture realTexture;

    private long timestamp;
    private String camera;

    @Implementation
    protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode,
            WeakReference<SurfaceTexture> weakSelf) {
        synchronized (TEXTURES) {
            // The GL texture, detached mode and single-buffer flag are ignored: no buffer queue is
            // made, only the entry that frameAvailable looks up by name.
            TEXTURES.put(realTexture.toString(), weakSelf);
        }
    }

    @Implementation
    protected void nativeRelease() {
        synchronized (TEXTURES) {
            TEXTURES.remove(realTexture.toString());
        }
    }

    @Implementation
    protected long nativeGetTimestamp() {
        // SurfaceTexture gives the time of the image latched by the last updateTexImage; here it
        // is that of the last frame queued, with or without updateTexImage.
        return timestamp;
    }

    /** The camera whose frame the texture holds last, or null before the first frame. */
    static String cameraOf(SurfaceTexture texture) {
        ShadowHardwareSurfaceTexture shadow = org.robolectric.shadow.api.Shadow.extract(texture);
        return shadow.camera;
    }

    /** The SurfaceTexture that consumes what target receives, or null. */
    static SurfaceTexture textureOf(Surface target) {
        String name = ReflectionHelpers.getField(target, "mName");
        if (name == null) {
            return null;
        }
        WeakReference<SurfaceTexture> reference;
        synchronized (TEXTURES) {
            reference = TEXTURES.get(name);
        }
        return reference == null ? null : reference.get();
    }

    /** A frame has been queued into target. Returns false when target feeds no SurfaceTexture. */
    static boolean frameAvailable(Surface target, String cameraId, long frameTimestamp) {
        SurfaceTexture texture = textureOf(target);
        if (texture == null) {
            return false;
        }
        frameAvailable(texture, cameraId, frameTimestamp);
        return true;
    }

    static void frameAvailable(SurfaceTexture texture, String cameraId, long frameTimestamp) {
        ShadowHardwareSurfaceTexture shadow = org.robolectric.shadow.api.Shadow.extract(texture);
        shadow.timestamp = frameTimestamp;
        shadow.camera = cameraId;
        WeakReference<SurfaceTexture> reference;
        synchronized (TEXTURES) {
            reference = TEXTURES.get(texture.toString());
        }
        if (reference != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, reference));
        }
    }
}
