/*
 * Tests the static capture helpers of VideoCapture: which supported preview size is chosen for a
 * request, which fps range is set on the camera parameters, and the display rotation for front and
 * back cameras.
 */
package com.gensee.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;

import com.gensee.CaptureTestBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * The preview size, frame rate and display orientation rules.
 */
public class CaptureHelpersTest extends CaptureTestBase {

    /**
     * Registers a back camera at sensor orientation 90 and opens it; an instance is needed because
     * Camera.Size is an inner class.
     */
    private static Camera camera() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        return Camera.open(0);
    }

    @Test
    public void optimalPreviewSize() {
        Camera camera = camera();
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(176, 144), camera.new Size(352, 288),
                camera.new Size(640, 480), camera.new Size(1280, 720));
        // 640x480 is chosen over 352x288, which also covers 320x240 but is 11:9 rather than 4:3; a
        // request larger than every size gets the largest, and a null list gives null.
        Camera.Size size = VideoCapture.getOptimalPreviewSize(sizes, 320, 240);
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        size = VideoCapture.getOptimalPreviewSize(sizes, 2000, 1500);
        assertEquals(1280, size.width);
        assertNull(VideoCapture.getOptimalPreviewSize(null, 320, 240));
    }

    @Test
    public void previewFpsRange() {
        Camera.Parameters parameters = camera().getParameters();
        VideoCapture capture = new VideoCapture();
        int[] range = new int[2];
        parameters.set("preview-fps-range-values", "(15000,30000)");
        // The request reaches below the supported 15000 floor, so the set range starts at 15000
        // and ends at 24000.
        capture.setCameraPreviewFpsRange(parameters, 10000, 20000);
        parameters.getPreviewFpsRange(range);
        assertArrayEquals(new int[]{15000, 24000}, range);

        parameters.set("preview-fps-range-values", "(5000,40000)");
        capture.setCameraPreviewFpsRange(parameters, 10000, 30000);
        parameters.getPreviewFpsRange(range);
        assertArrayEquals(new int[]{10000, 30000}, range);

        // The fixed (15000,15000) cannot cover 20000 to 25000, so the wider (10000,30000) is
        // picked.
        parameters.set("preview-fps-range-values", "(15000,15000),(10000,30000)");
        capture.setCameraPreviewFpsRange(parameters, 20000, 25000);
        parameters.getPreviewFpsRange(range);
        assertArrayEquals(new int[]{10000, 30000}, range);
    }

    @Test
    public void displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A sensor at 90 gives 270 on a front camera, the mirrored rotation, and 90 on a back
        // camera.
        assertEquals(270, VideoCapture.getCameraDisplayOrientation(activity, info));
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        assertEquals(90, VideoCapture.getCameraDisplayOrientation(activity, info));
    }
}
