/*
 * Shows the capture library at work by driving two preview views through their whole life and
 * printing what each one delivers. Two cameras are registered first. Each view's TextureView then
 * reports its surface as available, and both views are opened with the same 320x240 request and a
 * PrintingCore of their own. Frames are fired through the Robolectric camera shadow, and each push
 * blocks on the core's semaphore until the expected sends arrive or five seconds pass. The run
 * then switches the camera, turns on hard encoding and beauty, pushes more frames, and closes and
 * releases both views.
 */
package com.gensee.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.widget.LinearLayout;

import com.gensee.stubs.AvcEncoderStandIn;
import com.gensee.stubs.ShadowDeviceCamera;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.videoparam.VideoParam;
import com.gensee.view.ILocalVideoView;
import com.gensee.view.LocalVideoViewEx;
import com.gensee.view.beauty.GSLocalVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The example: under Robolectric it plays the host of the library. An Activity holds a
 * LocalVideoViewEx and a GSLocalVideoView, a front and a back camera are registered with the camera
 * stand-in, and each view sends to a core that prints what it gets. Run it with
 * mvn -B test -Dtest=CaptureExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCamera.class, AvcEncoderStandIn.ShadowAvcMediaCodec.class})
public class CaptureExample {

    // Prints every call it receives, prefixed with its name. Each sendVideoData adds one permit to
    // the semaphore, which lets pushFrames wait until a frame has actually been delivered.
    private static class PrintingCore implements IVideoCoreInterface {
        private final String name;
        /**
         * Starts with zero permits, so await blocks until sendVideoData has run the requested
         * number of times.
         */
        private final Semaphore sent = new Semaphore(0);
        /**
         * Starts at -1, the value the interface uses for "no camera saved".
         */
        private int cameraId = -1;

        PrintingCore(String name) {
            this.name = name;
        }

        @Override
        public int getCameraId() {
            return cameraId;
        }

        @Override
        public void saveCameraId(int cameraId) {
            System.out.println(name + ": camera id saved " + cameraId);
            this.cameraId = cameraId;
        }

        @Override
        public void setVideoSize(Context context, int width, int height) {
            System.out.println(name + ": video size " + width + "x" + height);
        }

        @Override
        public void sendVideoData(byte[] data, VideoParam videoParam) {
            StringBuilder head = new StringBuilder();
            // Prints at most the first six bytes, so a frame shorter than six bytes does not
            // overrun; a 115200-byte frame prints bytes 0 to 5.
            for (int i = 0; i < Math.min(6, data.length); i++) {
                head.append(String.format(" %02x", data[i]));
            }
            System.out.println(name + ": frame " + videoParam.width + "x" + videoParam.height + " fmt "
                    + videoParam.fmt + ", " + data.length + " bytes:" + head);
            sent.release();
        }

        /**
         * Waits up to five seconds for the given number of sends. The boolean result is not read,
         * so a late frame only delays the run and does not stop it.
         */
        void await(int frames) throws InterruptedException {
            sent.tryAcquire(frames, 5, TimeUnit.SECONDS);
        }
    }

    // Registers the camera with Robolectric's ShadowCamera at this index, so the Camera API
    // reports it with the given facing and orientation.
    private static void addCamera(int index, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(index, info);
    }

    // Builds one 320x240 4:2:0 buffer of 115200 bytes: 76800 luma bytes, then 38400 chroma bytes
    // at 128. Luma is 16 + (j + 8i) % 220, so it stays between 16 and 235 and each frame is
    // shifted by 8; byte 0 is 16 in frame 0 and 24 in frame 1.
    private static void pushFrames(ILocalVideoView view, PrintingCore core, int frames, int sends) throws InterruptedException {
        byte[] frame = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < frames; i++) {
            for (int j = 0; j < frame.length; j++) {
                frame[j] = (byte) (j < 320 * 240 ? 16 + (j + 8 * i) % 220 : 128);
            }
            // The camera is read from the view on every push, so after doCameraSwitch the new
            // camera's callback receives the frame.
            shadowOf(view.getCamera()).invokePreviewCallback(frame);
            core.await(sends);
        }
    }

    @Test
    public void run() throws Exception {
        // The back camera sits at index 0 with orientation 90, and the front camera at index 1
        // with orientation 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        AvcEncoderStandIn.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalVideoViewEx container = new LocalVideoViewEx(activity);
        GSLocalVideoView beauty = new GSLocalVideoView(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(container, new LinearLayout.LayoutParams(320, 240));
        layout.addView(beauty, new LinearLayout.LayoutParams(320, 240));
        activity.setContentView(layout);
        container.setOnCameraInfoListener(new ILocalVideoView.OnCameraInfoListener() {
            @Override
            public void onCameraInfo(Camera camera, Camera.CameraInfo cameraInfo, int cameraIndex) {
                System.out.println("container: camera " + cameraIndex + " facing " + cameraInfo.facing);
            }

            @Override
            public void onPreviewSize(int width, int height) {
                System.out.println("container: preview size " + width + "x" + height);
            }
        });
        // the host makes each preview's texture available, as Android does once it is drawn
        TextureView[] textures = {(TextureView) container.getChildAt(0), (TextureView) beauty.getChildAt(0)};
        // The SurfaceTexture is created with texture name 0 and reported at 320x240, the same size
        // as the layout params.
        for (TextureView texture : textures) {
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        }

        PrintingCore containerCore = new PrintingCore("container");
        PrintingCore beautyCore = new PrintingCore("beauty");
        // Only width and height are set; cameraIndex keeps its -1, so the capture chooses the
        // camera itself.
        VideoParam param = new VideoParam();
        param.width = 320;
        param.height = 240;
        container.open(param, containerCore);
        beauty.open(param, beautyCore);
        // Runs any work the two open calls posted to the main looper before the first frame is
        // pushed.
        shadowOf(Looper.getMainLooper()).idle();
        // Two frames go to each view, and each frame waits for one send.
        pushFrames(container, containerCore, 2, 1);
        pushFrames(beauty, beautyCore, 2, 1);

        // The camera switch, hard encoding and beauty are all changed before the next pushes. The
        // first container frame after them waits for two sends, and later frames wait for one
        // each.
        container.doCameraSwitch();
        container.setHardEncode(true);
        beauty.switchBeauty(true);
        pushFrames(container, containerCore, 1, 2);
        pushFrames(container, containerCore, 2, 1);
        pushFrames(beauty, beautyCore, 2, 1);

        // Each view is closed before it is released.
        container.close();
        beauty.close();
        container.release();
        beauty.release();
        System.out.println("closed and released");
    }
}
