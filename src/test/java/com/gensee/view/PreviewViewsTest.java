/*
 * Drives LocalVideoView and LocalTextureVideoView the way an app does: a surface is made
 * available, open starts the camera and a sending thread, and frames pushed into the camera reach
 * the fake core as I420 at the requested size. It also covers switching between registered
 * cameras, asking for permission when a camera cannot be opened, rotating sent frames,
 * preview-only mode, and stopping everything on close or release. Preview sizes reported to the
 * shared listener collect in sizes.
 */
package com.gensee.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.gensee.CaptureTestBase;
import com.gensee.media.MediaConfiger;
import com.gensee.videoparam.VideoParam;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Capture through the preview views, as an app uses them.
 */
public class PreviewViewsTest extends CaptureTestBase {
    /**
     * Each preview size the views report, as width x height; assertSendsFrames expects exactly
     * one, 320x240.
     */
    private final List<String> sizes = new ArrayList<>();
    private final ILocalVideoView.OnCameraInfoListener infoListener = new ILocalVideoView.OnCameraInfoListener() {
        @Override
        public void onCameraInfo(Camera camera, Camera.CameraInfo cameraInfo, int cameraIndex) {
        }

        @Override
        public void onPreviewSize(int width, int height) {
            sizes.add(width + "x" + height);
        }
    };

    /**
     * Shows a texture view, makes its surface available by hand at 320x240, opens it and lets
     * queued work run with idle(), so the camera is open on return.
     */
    private LocalTextureVideoView openTexture(VideoParam param) {
        LocalTextureVideoView view = new LocalTextureVideoView(activity);
        view.setOnCameraInfoListener(infoListener);
        show(view);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        view.open(param, core);
        idle();
        return view;
    }

    /**
     * The camera previews 320x240; the frame sent is its centre at the requested size, in I420.
     */
    private void assertSendsFrames(ILocalVideoView view, int width, int height) throws InterruptedException {
        byte[] frame = yv12(320, 240);
        push(view.getCamera(), frame);
        Frame sent = core.next();
        // 16 is the format of uncompressed frames, as opposed to 2000 to 2002 for H.264.
        assertEquals(16, sent.fmt);
        assertEquals(width, sent.width);
        assertEquals(height, sent.height);
        // The sent frame is cut from the centre: for 240x180, left = (320 - 240) / 2 = 40 and top
        // = 30, so sent pixel (1,1) at data[241] is source pixel (41,31).
        int left = (320 - width) / 2;
        int top = (240 - height) / 2;
        assertEquals(frame[(top + 1) * 320 + left + 1], sent.data[width + 1]);
        // The U plane starts right after width * height luma bytes, whatever the size.
        assertEquals(190, sent.data[width * height] & 0xFF);
        assertEquals(List.of("320x240"), sizes);
        view.close();
    }

    @Test
    public void surfaceViewSendsPreviewFrames() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        LocalVideoView view = new LocalVideoView(activity);
        view.setOnCameraInfoListener(infoListener);
        show(view);
        view.open(param(320, 240), core);
        idle();
        // Opening alone holds no camera; that waits for the surface, whose callbacks Robolectric's
        // fake holder does not call, so they are called here.
        assertNull(view.getCamera());
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        assertSendsFrames(view, 320, 240);
    }

    @Test
    public void textureViewSendsPreviewFrames() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        assertSendsFrames(openTexture(param(240, 180)), 240, 180);
    }

    @Test
    public void cameraSwitchOpensTheOtherCamera() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        LocalTextureVideoView view = new LocalTextureVideoView(activity);
        // Not opened and only one camera: the switch opens nothing.
        view.doCameraSwitch();
        assertNull(view.getCamera());

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        assertTrue(view.isCameraSwitchEnable());
        view = openTexture(param(320, 240));
        Camera front = view.getCamera();
        // With a back and a front camera registered, open picks id 1, the front one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Switching releases the front camera, opens id 0 and passes the new id to the core.
        view.doCameraSwitch();
        assertTrue(shadowOf(front).isReleased());
        assertNotSame(front, view.getCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, core.cameraId);

        int[] asked = {0};
        view.setOnCameraPermissionListener(() -> asked[0]++);
        // Now ids 0 and 2 are registered; the switch from 0 ends with no camera held, one
        // permission request and the core's id left at 0.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        view.doCameraSwitch();
        assertNull(view.getCamera());
        assertEquals(1, asked[0]);
        assertEquals(0, core.cameraId);
        view.close();
    }

    @Test
    public void oneCameraCannotSwitch() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        LocalTextureVideoView view = openTexture(param(320, 240));
        Camera camera = view.getCamera();
        assertFalse(view.isCameraSwitchEnable());
        // With one camera the switch is a no-op that keeps the same instance.
        view.doCameraSwitch();
        assertSame(camera, view.getCamera());
        view.close();
    }

    @Test
    public void orientationRotatesSentFrames() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        LocalTextureVideoView view = openTexture(param(320, 240));
        byte[] frame = yv12(320, 240);
        push(view.getCamera(), frame);
        assertEquals(frame[0], core.next().data[0]);

        view.setOrientation(1);
        // 7 is ignored, leaving orientation 1; turning to 1 reports the swapped size 240x320.
        view.setOrientation(7);
        assertEquals(1, view.getOrientation());
        assertEquals(List.of("320x240", "240x320"), sizes);
        push(view.getCamera(), frame);
        Frame turned = core.next();
        assertEquals(320, turned.width);
        // The first and last luma bytes trade places, as in a half turn, while the width stays
        // 320.
        assertEquals(frame[320 * 240 - 1], turned.data[0]);
        assertEquals(frame[0], turned.data[320 * 240 - 1]);
        view.close();
    }

    @Test
    public void missingCameraAsksForPermission() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        int[] asked = {0};
        LocalTextureVideoView view = new LocalTextureVideoView(activity);
        view.setOnCameraPermissionListener(() -> asked[0]++);
        VideoParam param = param(320, 240);
        // No camera is registered at index 3, so opening it throws; the view asks for permission
        // once and sends nothing.
        param.cameraIndex = 3;
        show(view);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        view.open(param, core);
        idle();
        assertEquals(1, asked[0]);
        assertNull(view.getCamera());
        assertTrue(core.frames.isEmpty());
    }

    @Test
    public void previewOnlySendsNothing() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        // With preview only set on the shared MediaConfiger, a pushed frame never reaches the core
        // within 300 ms.
        MediaConfiger.getConfiger().setOnlyPreview(true);
        LocalTextureVideoView view = openTexture(param(320, 240));
        push(view.getCamera(), yv12(320, 240));
        assertNull(core.frames.poll(300, TimeUnit.MILLISECONDS));
        view.close();
    }

    @Test
    public void closeAndReleaseStopEverything() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        Set<Thread> before = sendThreads();
        LocalTextureVideoView view = openTexture(param(320, 240));
        Set<Thread> started = sendThreads();
        // Removing the threads alive before leaves just those the open started: exactly one.
        started.removeAll(before);
        assertEquals(1, started.size());
        Camera camera = view.getCamera();
        // Set to 0 first so that close resetting it to -1 can be seen.
        core.cameraId = 0;
        view.close();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(started.iterator().next().isAlive());
        assertEquals(-1, core.cameraId);

        view.open(param(320, 240), core);
        idle();
        // After release the camera still delivers frames, yet none are sent.
        view.release();
        push(view.getCamera(), yv12(320, 240));
        assertNull(core.frames.poll(300, TimeUnit.MILLISECONDS));
        view.close();
    }

    /**
     * Collects the live threads named VideoCapture, the name the sending thread runs under.
     */
    private static Set<Thread> sendThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("VideoCapture".equals(thread.getName()) && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }
}
