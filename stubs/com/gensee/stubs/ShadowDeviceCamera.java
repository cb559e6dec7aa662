package com.gensee.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for a device's camera under Robolectric, named in @Config(shadows = ...). Robolectric's
 * ShadowCamera hands out cameras whose native context is 0, which VideoCapture reads as "not really
 * opened"; here an opened camera carries a native context, as a device's does. An index with no
 * CameraInfo registered (ShadowCamera.addCameraInfo) is refused with a RuntimeException, as a device
 * refuses it, and asking for its info leaves the info as it was. The display orientation leaves the
 * sensor's orientation in CameraInfo as it is, as on a device (ShadowCamera overwrites it).
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private static final AtomicLong nativeContext = new AtomicLong(1);

    @Implementation
    protected static Camera open(int cameraId) {
        if (!isRegistered(cameraId)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        ReflectionHelpers.setField(camera, "mNativeContext", nativeContext.getAndIncrement());
        return camera;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        if (isRegistered(cameraId)) {
            ShadowCamera.getCameraInfo(cameraId, cameraInfo);
        }
    }

    @Implementation
    protected void setDisplayOrientation(int degrees) {
        // This only records the degrees for ShadowCamera's getter; unlike a device camera, no
        // preview is rotated.
        ReflectionHelpers.setField(ShadowCamera.class, this, "displayOrientation", degrees);
    }

    private static boolean isRegistered(int cameraId) {
        Map<Integer, Camera.CameraInfo> cameras = ReflectionHelpers.getStaticField(ShadowCamera.class, "cameras");
        return cameras.containsKey(cameraId);
    }
}
