package com.gensee.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;

import com.gensee.CaptureTestBase;
import com.gensee.media.ViEncoder;
import com.gensee.stubs.AvcEncoderStandIn;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * With hard encoding, frames go out H.264-encoded, split into fmt 2000, 2001 and 2002.
 */
public class VideoHardEncodedTest extends CaptureTestBase {
    private final VideoHardEncoded encoded = new VideoHardEncoded(320, 240, core);
    /**
     * The encoder is read from the private field so tests can feed it output as if the codec had
     * produced it.
     */
    private final ViEncoder encoder = ReflectionHelpers.getField(encoded, "viEncoder");

    private void encode(int... bytes) {
        byte[] buffer = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            buffer[i] = (byte) bytes[i];
        }
        encoder.onEncode(buffer, 0, buffer.length, 0, 320, 240);
    }

    private List<Integer> sentFormats() {
        List<Integer> formats = new ArrayList<>();
        // Drains every frame queued at the core, keeping only the formats.
        for (Frame frame; (frame = core.frames.poll()) != null; ) {
            formats.add(frame.fmt);
        }
        return formats;
    }

    @Test
    public void framesGoOutAsH264() throws Exception {
        AvcEncoderStandIn codec = AvcEncoderStandIn.install();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        LocalTextureVideoView view = new LocalTextureVideoView(activity);
        List<Integer> callback = new ArrayList<>();
        view.setHardEncode(true);
        view.setFps(10);
        view.setBitRate(200000);
        view.setHardEncodeDataCallback((data, param) -> callback.add(param.fmt));
        show(view);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        view.open(param(320, 240), core);
        idle();
        push(view.getCamera(), yv12(320, 240));
        // The codec's first output holds SPS, PPS and IDR in one buffer, which goes out as 2000
        // then 2001; the next frame is a plain slice, 2002.
        assertEquals(2000, core.next().fmt);
        Frame idr = core.next();
        assertEquals(2001, idr.fmt);
        assertEquals(320, idr.width);
        push(view.getCamera(), yv12(320, 240));
        assertEquals(2002, core.next().fmt);
        assertEquals(List.of(2000, 2001, 2002), callback);
        assertEquals(10, codec.format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(200000, codec.format.getInteger(MediaFormat.KEY_BIT_RATE));

        // Reopening makes the next frame sent an IDR again.
        view.open(param(320, 240), core);
        idle();
        push(view.getCamera(), yv12(320, 240));
        assertEquals(2001, core.next().fmt);

        view.setHardEncode(false);
        push(view.getCamera(), yv12(320, 240));
        assertEquals(16, core.next().fmt);
        view.close();
    }

    @Test
    public void configAndIdrInOneBufferAreSplit() throws Exception {
        // The NAL type is the low five bits of the byte after a start code: 0x67 is 7 (SPS), 0x68
        // is 8 (PPS), 0x65 is 5 (IDR), 0x41 is 1 (non-IDR slice); three- and four-byte start codes
        // both count.
        encode(0, 0, 1, 0x67, 1, 0, 0, 1, 0x68, 2, 0, 0, 1, 0x65, 3);
        Frame config = core.next();
        assertEquals(2000, config.fmt);
        assertArrayEquals(new byte[]{0, 0, 1, 0x67, 1, 0, 0, 1, 0x68, 2}, config.data);
        Frame idr = core.next();
        assertEquals(2001, idr.fmt);
        assertArrayEquals(new byte[]{0, 0, 1, 0x65, 3}, idr.data);
        encode(0, 0, 0, 1, 0x41, 5);
        assertEquals(List.of(2002), sentFormats());
    }

    @Test
    public void brokenOutputIsDroppedUntilTheNextIdr() {
        // Junk without a start code drops the next 0x41 slice until the 0x65 IDR; a buffer holding
        // only an SEI (0x06, type 6) is dropped and likewise drops the 0x41 after it, until the
        // IDR at 10; after more junk, SPS plus IDR gives 2000 and 2001, then 2002.
        encode(1, 2, 3, 4, 5);
        encode(0, 0, 0, 1, 0x41, 6);
        encode(0, 0, 0, 1, 0x65, 7);
        encode(0, 0, 0, 1, 0x06, 8);
        encode(0, 0, 0, 1, 0x41, 9);
        encode(0, 0, 0, 1, 0x65, 10);
        encode(1, 2, 3, 4, 5);
        encode(0, 0, 0, 1, 0x67, 11, 0, 0, 0, 1, 0x65, 12);
        encode(0, 0, 0, 1, 0x41, 13);
        assertEquals(List.of(2001, 2001, 2000, 2001, 2002), sentFormats());
    }

    @Test
    public void primaryCallbackGetsTheDataAlone() {
        List<Integer> primary = new ArrayList<>();
        List<Integer> local = new ArrayList<>();
        // With the primary callback set, encoded data goes to it alone: neither the local callback
        // nor the core sees a frame.
        encoded.setOnVideoHardEncodeDataCallback((data, param) -> primary.add(param.fmt));
        encoded.setHardEncodeDataCallback((data, param) -> local.add(param.fmt));
        encode(0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x65, 2);
        assertEquals(List.of(2000, 2001), primary);
        assertTrue(local.isEmpty());
        assertTrue(core.frames.isEmpty());
    }
}
