/*
 * Encoding is gated by start and release through the running flag, and every public method
 * synchronizes on the instance, so onEncode runs while that lock is held. encodeFrame creates the
 * codec lazily. It reorders the frame's planes through ColorFormatConversion, queues it with a
 * timestamp taken from a frame counter, and then drains all output that is ready in the same call.
 * setBitRate, setFps and any codec error drop the codec, so the next frame configures a new one
 * and the counter starts again from zero.
 */
package com.gensee.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import com.gensee.utils.GenseeLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder over MediaCodec. The codec is configured from the first frame's size, and again when
 * the size, bit rate or fps changes. Frames arrive YV12 and are fed to the codec as planar 4:2:0;
 * each output buffer is handed to onEncode as an array of exactly its bytes.
 */
public abstract class ViEncoder {
    private static final String TAG = "ViEncoder";
    private static final String MIME = "video/avc";
    /**
     * Used whenever bitRate is zero or negative, which includes the state before setBitRate is
     * ever called.
     */
    private static final int DEFAULT_BIT_RATE = 125000;
    private static final int DEFAULT_FPS = 15;
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Waits 10 ms for an input buffer. Draining output uses a zero timeout instead.
     */
    private static final long TIMEOUT_US = 10000;

    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final ColorFormatConversion conversion = ColorFormatConversion.createConversion();
    /**
     * While this is false, encodeFrame drops frames without logging. start sets it, and release
     * clears it again.
     */
    private boolean running = false;
    private int width;
    private int height;
    private int bitRate;
    private int fps;
    /**
     * Counts the frames queued since the last configure and drives the presentation timestamps.
     */
    private long frameCount;

    public abstract void onEncode(byte[] dest, int offset, int size, int flag, int width, int height);

    public synchronized void start() {
        running = true;
    }

    /**
     * Only a changed value drops the codec, and the new rate takes effect when the next frame
     * configures a codec. Before the first frame there is no codec, so only the field changes.
     */
    public synchronized void setBitRate(int bitRate) {
        if (this.bitRate != bitRate) {
            this.bitRate = bitRate;
            releaseCodec();
        }
    }

    public synchronized void setFps(int fps) {
        if (this.fps != fps) {
            this.fps = fps;
            releaseCodec();
        }
    }

    public synchronized void encodeFrame(byte[] data, int width, int height, int len, int flag) {
        if (!running) {
            return;
        }
        try {
            // width and height are stored only once configure succeeds. If configure fails, the
            // next frame tries again.
            if (codec == null || width != this.width || height != this.height) {
                releaseCodec();
                configure(width, height);
            }
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            // When no input buffer frees up within the timeout, this frame is dropped, but the
            // output is still drained.
            if (index >= 0) {
                // For 320x240 the converted buffer holds 76800 + 2 x 19200 = 115200 bytes, and
                // that whole length is queued.
                byte[] planar = conversion.convert(data, width, height);
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                input.put(planar);
                // The timestamp is in microseconds. At 15 fps the fourth frame (count 3) gets 3 x
                // 1000000 / 15 = 200000; an fps of 0 falls back to 15.
                long pts = frameCount++ * 1000000L / (fps > 0 ? fps : DEFAULT_FPS);
                codec.queueInputBuffer(index, 0, planar.length, pts, flag);
            }
            drain();
        } catch (IOException | IllegalStateException e) {
            GenseeLog.e(TAG, e);
            releaseCodec();
        }
    }

    /**
     * The planar color format matches the Y, U, V order that the conversion produces. The
     * key-frame interval of 1 is in seconds, as MediaFormat defines it.
     */
    private void configure(int width, int height) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate > 0 ? bitRate : DEFAULT_BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps > 0 ? fps : DEFAULT_FPS);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        this.width = width;
        this.height = height;
        frameCount = 0;
        GenseeLog.d(TAG, "configure " + format);
    }

    /**
     * Loops until the codec returns INFO_TRY_AGAIN_LATER. Other negative codes, such as a format
     * change, are skipped and the loop asks again. Each buffer is copied into a new array, so
     * onEncode owns its bytes after the codec buffer has been returned.
     */
    private void drain() {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            if (index < 0) {
                continue;
            }
            byte[] dest = new byte[info.size];
            ByteBuffer output = codec.getOutputBuffer(index);
            // Copying starts at info.offset and get fills exactly info.size bytes, so the array
            // holds only the valid payload.
            output.position(info.offset);
            output.get(dest);
            codec.releaseOutputBuffer(index, false);
            // Buffers with no payload are returned to the codec but not passed to onEncode.
            if (dest.length > 0) {
                onEncode(dest, 0, dest.length, info.flags, width, height);
            }
        }
    }

    /**
     * This takes effect only while a codec exists. Before the first frame, or after a settings
     * change, the request is lost.
     */
    public synchronized void forceKeyFrame() {
        if (codec != null) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(params);
        }
    }

    public synchronized void release() {
        running = false;
        releaseCodec();
    }

    /**
     * stop throws IllegalStateException when the codec is not running. That is logged and release
     * still runs, and the null makes the next encodeFrame configure again.
     */
    private void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                GenseeLog.e(TAG, e);
            }
            codec.release();
            codec = null;
        }
    }
}
