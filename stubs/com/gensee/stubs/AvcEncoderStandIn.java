package com.gensee.stubs;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for a device's H.264 ("video/avc") encoder under Robolectric, registered with
 * ShadowMediaCodec by install(). Its output is Annex-B: the first output of a configured codec is
 * SPS + PPS + IDR in one buffer, then non-IDR slices, with an IDR again every i-frame interval and
 * after a sync-frame request (MediaCodec.setParameters, which needs ShadowAvcMediaCodec in
 * @Config(shadows = ...)). Each slice carries the input frame as its payload, with emulation
 * prevention bytes.
 */
public class AvcEncoderStandIn implements ShadowMediaCodec.CodecConfig.Codec {
    private static final int MAX_FRAME = 1920 * 1080 * 3 / 2;
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    /**
     * The format of the last configure call.
     */
    public volatile MediaFormat format;
    private int frameIndex;
    private int idrInterval;
    private volatile boolean syncRequested;

    public static AvcEncoderStandIn install() {
        AvcEncoderStandIn encoder = new AvcEncoderStandIn();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(MAX_FRAME, 2 * MAX_FRAME, encoder));
        return encoder;
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.format = format;
        frameIndex = 0;
        idrInterval = Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE)
                * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        boolean idr = syncRequested || frameIndex % idrInterval == 0;
        syncRequested = false;
        if (frameIndex == 0) {
            nal(out, SPS);
            nal(out, PPS);
        }
        frameIndex++;
        // Nothing is compressed, unlike a real encoder: each slice is at least as large as its
        // input frame.
        out.put(new byte[]{0, 0, 0, 1, (byte) (idr ? 0x65 : 0x41)});
        int zeros = 0;
        while (in.hasRemaining()) {
            byte b = in.get();
            if (zeros == 2 && (b & 0xFF) <= 3) {
                out.put((byte) 3);
                zeros = 0;
            }
            out.put(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    private static void nal(ByteBuffer out, byte[] nal) {
        out.put(new byte[]{0, 0, 0, 1}).put(nal);
    }

    /**
     * Passes a sync-frame request on to the stand-in behind the codec.
     */
    @Implements(MediaCodec.class)
    public static class ShadowAvcMediaCodec extends ShadowMediaCodec {
        @Implementation
        protected void setParameters(String[] keys, Object[] values) {
            Object codec = ReflectionHelpers.getField(this, "fakeCodec");
            if (codec instanceof AvcEncoderStandIn
                    && Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) {
                ((AvcEncoderStandIn) codec).syncRequested = true;
            }
        }
    }
}
