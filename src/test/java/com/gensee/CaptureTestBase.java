/*
 * Before each test, the camera registry and the shared onlyPreview flag are reset and a new
 * Activity is built. Subclasses then register cameras, attach views with show, and push YV12
 * frames through a camera's preview callback. Whatever the capture sends is read back from the
 * RecordingCore queue, one frame per next call with a five-second limit.
 */
package com.gensee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.gensee.media.MediaConfiger;
import com.gensee.stubs.AvcEncoderStandIn;
import com.gensee.stubs.ShadowDeviceCamera;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.videoparam.VideoParam;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the tests: an Activity, cameras registered with the camera stand-in, and a
 * core that records what it is sent. Every test shares this configuration, so all of them run in
 * one sandbox, the one that loads the native video core.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCamera.class, AvcEncoderStandIn.ShadowAvcMediaCodec.class})
public abstract class CaptureTestBase {
    protected Activity activity;
    // JUnit builds a new instance for each test method, so each test records into a fresh core.
    protected final RecordingCore core = new RecordingCore();

    @Before
    public void setUpHost() {
        // Emptied first so that each test sees only the cameras it registers itself.
        ShadowCamera.clearCameraInfo();
        // MediaConfiger is a single shared instance, so this resets any earlier test's setting
        // that would keep frames from being sent.
        MediaConfiger.getConfiger().setOnlyPreview(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected static void addCamera(int index, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(index, info);
    }

    // Runs the main looper after attaching, so work posted during layout and attach has finished
    // before the test continues.
    protected void show(View view) {
        activity.setContentView(view);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static VideoParam param(int width, int height) {
        VideoParam param = new VideoParam();
        param.width = width;
        param.height = height;
        return param;
    }

    /**
     * A YV12 frame: Y = (x + y) % 200 + 16, V = 60, U = 190.
     */
    protected static byte[] yv12(int width, int height) {
        // A 4x4 frame takes 24 bytes: Y at 0 to 15, V at 16 to 19 and U at 20 to 23. Pixel (3, 4)
        // has Y 23, and pixel (199, 1) wraps to 16.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) ((x + y) % 200 + 16);
            }
        }
        Arrays.fill(frame, width * height, width * height * 5 / 4, (byte) 60);
        Arrays.fill(frame, width * height * 5 / 4, frame.length, (byte) 190);
        return frame;
    }

    protected static void push(Camera camera, byte[] frame) {
        // Runs the preview callback registered on that camera, on the calling thread.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    // width, height and fmt are copied when the frame is sent, so a later change to the same
    // VideoParam does not alter a recorded frame. The data array is kept as it was passed.
    public static class Frame {
        public final byte[] data;
        public final int width;
        public final int height;
        public final int fmt;

        Frame(byte[] data, VideoParam param) {
            this.data = data;
            width = param.width;
            height = param.height;
            fmt = param.fmt;
        }
    }

    public static class RecordingCore implements IVideoCoreInterface {
        public volatile int cameraId = -1;
        /**
         * The queue is unbounded, so frames the test never reads simply pile up.
         */
        public final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();

        @Override
        public int getCameraId() {
            return cameraId;
        }

        @Override
        public void saveCameraId(int cameraId) {
            this.cameraId = cameraId;
        }

        @Override
        public void setVideoSize(Context context, int width, int height) {
        }

        @Override
        public void sendVideoData(byte[] data, VideoParam videoParam) {
            frames.add(new Frame(data, videoParam));
        }

        /**
         * Returns null when no frame arrives within five seconds, and a test that reads a field of
         * it then fails with a NullPointerException.
         */
        public Frame next() throws InterruptedException {
            return frames.poll(5, TimeUnit.SECONDS);
        }
    }
}
