package com.gensee.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import android.hardware.Camera;
import android.media.MediaFormat;

import com.gensee.CaptureTestBase;
import com.gensee.stubs.AvcEncoderStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class HardEncodeTest extends CaptureTestBase {

    @Test
    public void framesGoOutAsH264() throws Exception {
        AvcEncoderStandIn encoder = AvcEncoderStandIn.install();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        LocalTextureVideoView view = new LocalTextureVideoView(activity);
        List<Integer> callback = new ArrayList<>();
        view.setHardEncode(true);
        view.setFps(10);
        view.setBitRate(200000);
        view.setHardEncodeDataCallback((data, param) -> callback.add(param.fmt));
        show(view);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 320, 240);
        view.open(param(320, 240), core);
        idle();
        push(view.getCamera(), yv12(320, 240));
        assertEquals(2000, core.next().fmt);
        Frame idr = core.next();
        assertEquals(2001, idr.fmt);
        assertEquals(320, idr.width);
        push(view.getCamera(), yv12(320, 240));
        assertEquals(2002, core.next().fmt);
        assertEquals(List.of(2000, 2001, 2002), callback);
        assertEquals(10, encoder.format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(200000, encoder.format.getInteger(MediaFormat.KEY_BIT_RATE));

        view.open(param(320, 240), core);
        idle();
        push(view.getCamera(), yv12(320, 240));
        assertEquals(2001, core.next().fmt);

        view.setHardEncode(false);
        push(view.getCamera(), yv12(320, 240));
        assertEquals(16, core.next().fmt);
        view.close();
    }
}
