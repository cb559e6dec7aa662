/*
 * Tests GSLocalVideoView, which sends camera frames as 320x240 I420 after optional smoothing and
 * an optional watermark bitmap blended into the luma, and stops sending once released. Each check
 * pushes a frame into the camera and reads one luma byte of what reaches the core.
 */
package com.gensee.view.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.gensee.CaptureTestBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The beauty view smooths its frames, blends in the watermark and sends them.
 */
public class GSLocalVideoViewTest extends CaptureTestBase {

    /**
     * Registers camera 0 with the given facing at sensor orientation 0, makes the child texture
     * available at 640x480 by hand and opens at 320x240.
     */
    private GSLocalVideoView open(int facing) {
        addCamera(0, facing, 0);
        GSLocalVideoView view = new GSLocalVideoView(activity);
        show(view);
        TextureView texture = (TextureView) view.getChildAt(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        view.open(param(320, 240), core);
        idle();
        return view;
    }

    private int sentY(GSLocalVideoView view, byte[] frame, int x, int y) throws Exception {
        // A copy is pushed so that any in-place change to the buffer cannot alter the frame the
        // test compares against.
        push(view.getCamera(), frame.clone());
        return core.next().data[y * 320 + x] & 0xFF;
    }

    @Test
    public void sendsFramesUntilReleased() throws Exception {
        GSLocalVideoView view = open(Camera.CameraInfo.CAMERA_FACING_BACK);
        byte[] frame = yv12(320, 240);
        push(view.getCamera(), frame.clone());
        Frame sent = core.next();
        assertEquals(16, sent.fmt);
        assertEquals(320, sent.width);
        assertEquals(240, sent.height);
        assertEquals(frame[321], sent.data[321]);
        view.release();
        push(view.getCamera(), frame.clone());
        assertNull(core.frames.poll(300, TimeUnit.MILLISECONDS));
        view.close();
    }

    /**
     * Left half: 100 with a +-6 checkerboard of noise; right half: 200.
     */
    @Test
    public void beautySmoothsNoiseAndKeepsEdges() throws Exception {
        GSLocalVideoView view = open(Camera.CameraInfo.CAMERA_FACING_BACK);
        byte[] frame = new byte[320 * 240 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < 320 * 240; i++) {
            int x = i % 320;
            frame[i] = (byte) (x < 160 ? 100 + ((x + i / 320) % 2 == 0 ? 6 : -6) : 200);
        }
        // At (10,10) x + y is even, so the raw value is 100 + 6.
        assertEquals(106, sentY(view, frame, 10, 10));
        view.switchBeauty(true);
        // Smoothing pulls noise to within 1 of 100 even at column 159, next to the edge, while
        // column 160 keeps 200.
        assertTrue(Math.abs(sentY(view, frame, 10, 10) - 100) <= 1);
        assertTrue(Math.abs(sentY(view, frame, 159, 11) - 100) <= 1);
        assertEquals(200, sentY(view, frame, 160, 10));
        view.switchBeauty(false);
        // Beauty off again: (11,10) has odd x + y and shows the raw 100 - 6.
        assertEquals(94, sentY(view, frame, 11, 10));
        view.close();
    }

    /**
     * A 4x4 white image whose first column is transparent.
     */
    @Test
    public void watermarkFollowsTheOrientation() throws Exception {
        GSLocalVideoView view = open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        int[] pixels = new int[16];
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int row = 0; row < 4; row++) {
            pixels[row * 4] = 0x00FFFFFF;
        }
        view.setVideoDataPng(Bitmap.createBitmap(pixels, 4, 4, Bitmap.Config.ARGB_8888), 2, 4, 6, 8);
        byte[] frame = yv12(320, 240);
        // 235 is full white in video-range luma; (312,3) and (313,1) keep the frame's own values.
        assertEquals(235, sentY(view, frame, 313, 3));
        assertEquals(frame[3 * 320 + 312] & 0xFF, sentY(view, frame, 312, 3));
        assertEquals(frame[320 + 313] & 0xFF, sentY(view, frame, 313, 1));

        view.setOrientation(1);
        // After turning to orientation 1 the white moves to (309,7) and (313,3) shows the frame
        // again; a null bitmap removes it.
        assertEquals(235, sentY(view, frame, 309, 7));
        assertEquals(frame[3 * 320 + 313] & 0xFF, sentY(view, frame, 313, 3));
        view.setVideoDataPng(null);
        assertEquals(frame[7 * 320 + 309] & 0xFF, sentY(view, frame, 309, 7));
        view.close();
    }
}
