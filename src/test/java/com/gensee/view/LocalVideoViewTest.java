package com.gensee.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.gensee.CaptureTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoViewTest extends CaptureTestBase {

    @Test
    public void previewFramesReachTheCore() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        LocalVideoView view = new LocalVideoView(activity);
        List<String> sizes = new ArrayList<>();
        view.setOnCameraInfoListener(new ILocalVideoView.OnCameraInfoListener() {
            @Override
            public void onCameraInfo(Camera camera, Camera.CameraInfo cameraInfo, int cameraIndex) {
            }

            @Override
            public void onPreviewSize(int width, int height) {
                sizes.add(width + "x" + height);
            }
        });
        show(view);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        view.open(param(320, 240), core);
        idle();
        assertNotNull(view.getCamera());
        byte[] frame = yv12(320, 240);
        push(view.getCamera(), frame);
        Frame sent = core.next();
        assertNotNull(sent);
        assertEquals(16, sent.fmt);
        assertEquals(320, sent.width);
        assertEquals(240, sent.height);
        assertEquals(frame[321], sent.data[321]);
        assertEquals(190, sent.data[320 * 240] & 0xFF);
        assertEquals(List.of("320x240"), sizes);
        view.close();
    }
}
