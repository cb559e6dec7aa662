/*
 * Every preview frame is changed in place before the base class queues it, so the sent frame
 * carries the smoothing and the watermark. The steps run in a fixed order: smooth, blend the
 * watermark, draw to the view's surface, then hand the frame to super. The frame size comes from
 * the camera parameters in toStartPreview. Until then the size is 0 and frames pass through
 * unchanged. beauty and watermark are volatile and are replaced whole, so any thread may set them
 * and the preview thread sees the change on its next frame. renderLock guards the render surface,
 * the target rect and the bitmap buffers, so initTextureRender, changeSizeTextureRender and
 * releaseTextureRender can run alongside render.
 */
package com.gensee.view.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import com.gensee.convert.VideoCoreLibrary;
import com.gensee.utils.GenseeLog;
import com.gensee.view.VideoCapture;

/**
 * Capture for GSLocalVideoView. The camera previews onto an off-screen SurfaceTexture of its own;
 * each preview frame is smoothed when beauty is on, gets the watermark image, and is drawn onto the
 * view's texture before VideoCapture queues it, so the preview shows what is sent.
 */
public class GSVideoCapture extends VideoCapture {
    private static final String TAG = "GSVideoCapture";
    /**
     * Smoothing averages the 5x5 neighbours that differ from the centre by at most the threshold, so
     * small noise is flattened and stronger edges are kept.
     */
    private static final int BEAUTY_RADIUS = 2;
    /**
     * A luma value counts only if it lies within 24 of the centre. For a centre of 100, a
     * neighbour of 110 is averaged in and a neighbour of 130 is left out.
     */
    private static final int BEAUTY_THRESHOLD = 24;

    /**
     * Created once and reused across previews until releaseCamera releases it.
     */
    private SurfaceTexture previewTexture;
    /**
     * Both are 0 until toStartPreview reads the preview size, and onPreviewFrame skips all
     * processing while either is 0.
     */
    private int frameWidth;
    private int frameHeight;
    private volatile boolean beauty = false;
    /**
     * Scratch copy of the Y plane, allocated again when the frame size changes.
     */
    private byte[] smoothed;
    /**
     * onPreviewFrame copies this to a local, so a single frame is always blended with a single
     * watermark even if setVideoDataPng runs meanwhile.
     */
    private volatile Watermark watermark;

    private final Object renderLock = new Object();
    private Surface renderSurface;
    private final Rect renderRect = new Rect();
    /**
     * ARGB pixels for frameBitmap. The two are allocated together and reused while the frame size
     * stays the same.
     */
    private int[] pixels;
    private Bitmap frameBitmap;

    /**
     * The capture renders into the texture that the preview view hands to initTextureRender.
     */
    public GSVideoCapture(Context context, IGSLocalVideoViewImp videoViewImp) {
        super();
    }

    public void switchBeauty(boolean beautyStatus) {
        GenseeLog.d(TAG, "switchBeauty " + beautyStatus);
        beauty = beautyStatus;
    }

    @Override
    protected void toStartPreview(Camera camera, int cameraIndex) throws Exception {
        // The size is read before the preview starts, so frameWidth and frameHeight are set before
        // the first callback arrives.
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        if (previewTexture == null) {
            previewTexture = new SurfaceTexture(0);
        }
        camera.setPreviewTexture(previewTexture);
        // Frames arrive at this class's onPreviewFrame.
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected boolean releaseCamera() {
        // The camera is released first, then the texture, so the next toStartPreview creates a new
        // one.
        boolean released = super.releaseCamera();
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
        return released;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (frameWidth > 0 && frameHeight > 0) {
            if (beauty) {
                smooth(data, frameWidth, frameHeight);
            }
            Watermark mark = watermark;
            if (mark != null) {
                // Orientation 2 selects the level margins, and any other value selects the remote
                // margins.
                mark.blend(data, frameWidth, frameHeight, orientation == 2);
            }
            render(data, frameWidth, frameHeight);
        }
        // super receives the modified array, and it is called even when the size is still unknown.
        super.onPreviewFrame(data, camera);
    }

    /**
     * Only the first width x height bytes, the Y plane, are touched, so chroma is unchanged.
     * Results go to the scratch array so every pixel reads original values, then they are copied
     * back. Example: centre 100 with 12 neighbours at 110 and 12 at 200 gives sum 1420 over count
     * 13, and (1420 + 6) / 13 = 109.
     */
    private void smooth(byte[] data, int width, int height) {
        if (smoothed == null || smoothed.length != width * height) {
            smoothed = new byte[width * height];
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int centre = data[y * width + x] & 0xFF;
                int sum = 0;
                int count = 0;
                for (int dy = -BEAUTY_RADIUS; dy <= BEAUTY_RADIUS; dy++) {
                    // Rows are clamped to the frame, so near the top and bottom edges the edge row
                    // is counted again; columns are clamped the same way.
                    int row = Math.min(height - 1, Math.max(0, y + dy)) * width;
                    for (int dx = -BEAUTY_RADIUS; dx <= BEAUTY_RADIUS; dx++) {
                        int value = data[row + Math.min(width - 1, Math.max(0, x + dx))] & 0xFF;
                        if (Math.abs(value - centre) <= BEAUTY_THRESHOLD) {
                            sum += value;
                            count++;
                        }
                    }
                }
                // The centre always matches itself, so count is at least 1 and the division is
                // never by zero. Adding count / 2 rounds to the nearest value.
                smoothed[y * width + x] = (byte) ((sum + count / 2) / count);
            }
        }
        System.arraycopy(smoothed, 0, data, 0, smoothed.length);
    }

    public void setVideoDataPng(Bitmap bitmap) {
        setVideoDataPng(bitmap, 0, 0, 0, 0);
    }

    /**
     * The image goes to the frame's top-right corner: the level margins apply in orientation 2, the
     * remote margins otherwise. A null bitmap removes it.
     */
    public void setVideoDataPng(Bitmap bitmap, int levelTopMargins, int levelRightMargins, int remoteTopMargins, int remoteRightMargins) {
        // The bitmap is converted once here, not on every frame.
        watermark = bitmap == null ? null
                : new Watermark(bitmap, levelTopMargins, levelRightMargins, remoteTopMargins, remoteRightMargins);
    }

    /**
     * Any earlier surface is released first. The texture is then wrapped in a Surface and the draw
     * rect set to width x height, all under the lock, so a frame never draws to a half-set target.
     */
    public void initTextureRender(SurfaceTexture surfaceTexture, int width, int height) {
        synchronized (renderLock) {
            releaseTextureRender();
            renderSurface = new Surface(surfaceTexture);
            changeSizeTextureRender(width, height);
        }
    }

    public void changeSizeTextureRender(int width, int height) {
        synchronized (renderLock) {
            // The destination rect inside the view; drawBitmap scales the frame into it.
            renderRect.set(0, 0, width, height);
        }
    }

    public void releaseTextureRender() {
        synchronized (renderLock) {
            if (renderSurface != null) {
                // After this, render returns at once until initTextureRender installs a new
                // surface.
                renderSurface.release();
                renderSurface = null;
            }
        }
    }

    public void releaseGlViewRender() {
        releaseTextureRender();
    }

    private void render(byte[] data, int width, int height) {
        synchronized (renderLock) {
            if (renderSurface == null) {
                return;
            }
            // The bitmap and pixel array are allocated again only when the frame size changes.
            if (frameBitmap == null || frameBitmap.getWidth() != width || frameBitmap.getHeight() != height) {
                pixels = new int[width * height];
                frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            // The YUV frame is converted to ARGB ints, which setPixels then copies into the
            // bitmap.
            VideoCoreLibrary.YUVtoARBG(data, width, height, pixels);
            frameBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            // A null dirty rect locks the whole surface.
            Canvas canvas = renderSurface.lockCanvas(null);
            canvas.drawBitmap(frameBitmap, null, renderRect, null);
            renderSurface.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * The watermark image as YV12 planes (cropped to even sides) with its alpha per pixel.
     */
    private static class Watermark {
        private final int width;
        private final int height;
        private final byte[] yv12;
        private final int[] alpha;
        private final int levelTop;
        private final int levelRight;
        private final int remoteTop;
        private final int remoteRight;

        Watermark(Bitmap bitmap, int levelTop, int levelRight, int remoteTop, int remoteRight) {
            this.levelTop = levelTop;
            this.levelRight = levelRight;
            this.remoteTop = remoteTop;
            this.remoteRight = remoteRight;
            // Clearing the low bit makes each side even, so every 2x2 block maps to one chroma
            // sample; a 37x21 bitmap gives 36x20.
            width = bitmap.getWidth() & ~1;
            height = bitmap.getHeight() & ~1;
            int[] argb = new int[width * height];
            // A stride equal to the cropped width reads only the top-left width x height region.
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            alpha = new int[argb.length];
            int[] rgba = new int[argb.length];
            for (int i = 0; i < argb.length; i++) {
                // An unsigned shift keeps the alpha byte in the range 0 to 255; 0x80FF0000 gives
                // 128.
                alpha[i] = argb[i] >>> 24;
                // Moves alpha from the top byte to the low byte, giving RGBA; 0x80FF0000 becomes
                // 0xFF000080.
                rgba[i] = (argb[i] << 8) | alpha[i];
            }
            // The YV12 size is width x height x 3 / 2, so a 36x20 image needs 1080 bytes.
            yv12 = new byte[width * height * 3 / 2];
            VideoCoreLibrary.RGBAtoYV12(rgba, width, height, yv12);
        }

        /**
         * Blends the image by its alpha into a YV12 frame; the parts outside the frame are left out.
         */
        void blend(byte[] frame, int frameWidth, int frameHeight, boolean level) {
            // The image is placed so its right edge sits the right margin in from the frame's
            // right edge, and both offsets are rounded down to even so luma and chroma stay
            // aligned. With frame width 320, margin 10 and image width 36, left is 274; a top
            // margin of 7 becomes 6. Parts that fall outside the frame, including negative
            // offsets, are skipped pixel by pixel.
            int left = (frameWidth - (level ? levelRight : remoteRight) - width) & ~1;
            int top = (level ? levelTop : remoteTop) & ~1;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int fx = left + x;
                    int fy = top + y;
                    if (fx >= 0 && fx < frameWidth && fy >= 0 && fy < frameHeight) {
                        mix(frame, fy * frameWidth + fx, yv12[y * width + x], alpha[y * width + x]);
                    }
                }
            }
            int frameY = frameWidth * frameHeight;
            int imageY = width * height;
            // Plane 0 is V and plane 1 is U in both the frame and the image, so the same plane
            // offset pairs them. For a 320x240 frame, plane 1 starts at 76800 + 19200 = 96000.
            for (int plane = 0; plane < 2; plane++) {
                for (int y = 0; y < height / 2; y++) {
                    for (int x = 0; x < width / 2; x++) {
                        int fx = left / 2 + x;
                        int fy = top / 2 + y;
                        if (fx >= 0 && fx < frameWidth / 2 && fy >= 0 && fy < frameHeight / 2) {
                            // Chroma alpha is the rounded mean of the block's four pixel alphas;
                            // 255, 255, 0 and 0 give (510 + 2) / 4 = 128.
                            int a = (alpha[2 * y * width + 2 * x] + alpha[2 * y * width + 2 * x + 1]
                                    + alpha[(2 * y + 1) * width + 2 * x] + alpha[(2 * y + 1) * width + 2 * x + 1] + 2) / 4;
                            mix(frame, frameY + plane * frameY / 4 + fy * frameWidth / 2 + fx,
                                    yv12[imageY + plane * imageY / 4 + y * width / 2 + x], a);
                        }
                    }
                }
            }
        }

        private static void mix(byte[] frame, int index, byte value, int a) {
            // A rounded blend weighted by alpha: a = 255 keeps the image and a = 0 keeps the
            // frame. With value 200, frame 100 and a = 128, the result is (25600 + 12700 + 127) /
            // 255 = 150.
            frame[index] = (byte) (((value & 0xFF) * a + (frame[index] & 0xFF) * (255 - a) + 127) / 255);
        }
    }
}
