/*
 * Tests LocalVideoViewEx, which holds one preview child: a texture view by default, swapped for a
 * surface view on request, and laid out to cover the view at the video's aspect ratio, cropping
 * the overflow. Camera info and preview sizes reach the listener set on it.
 */
package com.gensee.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.gensee.CaptureTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The container swaps its child, passes camera info on and sizes the child to the video.
 */
public class LocalVideoViewExTest extends CaptureTestBase {

    @Test
    public void switchPreviewSwapsTheChild() {
        LocalVideoViewEx view = new LocalVideoViewEx(activity);
        assertTrue(view.getChildAt(0) instanceof LocalTextureVideoView);
        view.switchPreview(LocalVideoViewEx.PREVIEW_SURFACE);
        View surface = view.getChildAt(0);
        assertTrue(surface instanceof LocalVideoView);
        // Switching to the mode already shown, or to an unknown mode, leaves the same single child
        // in place.
        view.switchPreview(LocalVideoViewEx.PREVIEW_SURFACE);
        view.switchPreview(99);
        assertEquals(1, view.getChildCount());
        assertSame(surface, view.getChildAt(0));
    }

    @Test
    public void childCoversTheViewAtTheVideoAspect() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        LocalVideoViewEx view = new LocalVideoViewEx(activity);
        List<String> events = new ArrayList<>();
        view.setOnCameraInfoListener(new ILocalVideoView.OnCameraInfoListener() {
            @Override
            public void onCameraInfo(Camera camera, Camera.CameraInfo cameraInfo, int cameraIndex) {
                events.add("camera " + cameraIndex);
            }

            @Override
            public void onPreviewSize(int width, int height) {
                events.add(width + "x" + height);
            }
        });
        activity.setContentView(view, new FrameLayout.LayoutParams(720, 1280));
        TextureView texture = (TextureView) view.getChildAt(0);
        // Robolectric never makes the texture available, so its listener is called by hand before
        // opening.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        view.open(param(320, 240), core);
        idle();
        assertEquals(List.of("camera 0", "320x240"), events);
        // Reporting the same size twice yields just one 1280x720 event below.
        view.onPreviewSize(1280, 720);
        view.onPreviewSize(1280, 720);
        idle();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getChildAt(0).getLayoutParams();
        // Video 1280x720 in a 720x1280 view: height 1280, width 1280 * 1280 / 720 = 2275, and each
        // side margin (720 - 2275) / 2 = -777 after truncation, so the child is centred and
        // cropped left and right.
        assertEquals(2275, params.width);
        assertEquals(1280, params.height);
        assertEquals(-777, params.leftMargin);
        assertEquals(-777, params.rightMargin);
        assertEquals(0, params.topMargin);
        assertEquals(List.of("camera 0", "320x240", "1280x720"), events);
        view.close();
    }
}
