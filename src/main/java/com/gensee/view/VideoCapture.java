/*
 * Runs a legacy android.hardware.Camera preview and hands its frames to a video core for sending.
 * open stores the VideoParam and marks a preview as requested. cameraOpen, or surfaceAvailable
 * once a preview was requested, opens a camera, picks preview size, format, frame rate and
 * rotation, starts the preview and starts a sender thread. Each preview callback copies the frame
 * into a small queue guarded by a shared monitor. The sender thread takes frames, converts them
 * when hard encoding is off, and passes them with this object to VideoCoreLibrary for rotation and
 * cropping. onSinkCropRotationData routes finished frames to the hardware encoder or to the video
 * core, and close releases the thread and the camera.
 */
package com.gensee.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import com.gensee.common.GenseeConfig;
import com.gensee.common.RTSharedPref;
import com.gensee.convert.VideoCoreLibrary;
import com.gensee.media.ColorFormatConversion;
import com.gensee.media.MediaConfiger;
import com.gensee.utils.GenseeLog;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.videoparam.OnVideoHardEncodeDataCallback;
import com.gensee.videoparam.VideoParam;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the camera's preview callback to receive frames and as the Runnable body of the sender
 * thread created in startSendThread.
 */
public class VideoCapture implements ILocalVideoView, Camera.PreviewCallback, Runnable {

    /**
     * Supplied by the view hosting the preview: onSetPreviewHolder attaches the camera to a
     * surface, isHolderCreated gates every camera open and preview start, and getContext decides
     * how display rotation is computed.
     */
    public interface OnCaptureCallBack {
        boolean onSetPreviewHolder(Camera camera) throws IOException;

        boolean isHolderCreated();

        Context getContext();
    }

    protected VideoParam videoParam;
    /**
     * Becomes true only after startPreview succeeds; releaseCamera reads it to decide whether
     * stopPreview is needed, and closeCamera clears it.
     */
    protected boolean mPreviewRunning = false;

    /**
     * Only the codes 1, 2, 10, 11, 12 and 13 are accepted by setOrientation; 2 is the default and
     * is the unswapped case in notifyPreviewSize and setDisplayRotation.
     */
    protected int orientation = 2;
    /**
     * Set by open and cleared by close; it means a preview was requested even if no camera is open
     * yet, and doCameraSwitch refuses to act without it.
     */
    boolean mBeginPreviewRunning = false;
    /**
     * mWidth and mHeight hold the requested size until startPreview overwrites them with the
     * chosen preview size; cropping and the hardware encoder use these values.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    private MediaConfiger configer = MediaConfiger.getConfiger();

    /**
     * Filled by Camera.getCameraInfo before each open, and its facing field drives every rotation
     * calculation.
     */
    protected Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    /**
     * One queued frame; its data array is a private copy that is recycled through recoverDataList
     * after sending.
     */
    protected class VideoData {
        private byte[] data;
        private int width;
        private int height;

        public VideoData(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        @Override
        public String toString() {
            // Arrays.toString prints every byte of the frame, so this string grows with the frame
            // size.
            return "VideoData [data=" + Arrays.toString(data) + ", width="
                    + width + ", height=" + height + "]";
        }

        /**
         * The sender thread drops any frame that fails this check: it needs bytes and positive
         * width and height.
         */
        public boolean isValidData() {
            if (data != null && data.length > 0 && width > 0 && height > 0) {
                return true;
            }
            return false;
        }
    }

    private OnCameraPermissionListener onCameraPermissionListener;
    private OnCameraInfoListener onCameraInfoListener;

    @Override
    public void setOnCameraPermissionListener(OnCameraPermissionListener onCameraPermissionListener) {
        this.onCameraPermissionListener = onCameraPermissionListener;
    }

    @Override
    public void setOnCameraInfoListener(OnCameraInfoListener onCameraInfoListener) {
        this.onCameraInfoListener = onCameraInfoListener;
        // A size already known is delivered at once as width by height, without the swap
        // notifyPreviewSize applies for orientations other than 2.
        if (null != onCameraInfoListener && mWidth > 0 && mHeight > 0) {
            onCameraInfoListener.onPreviewSize(mWidth, mHeight);
        }
    }

    /**
     * -1 means no camera chosen yet, in which case initCamera searches for a front camera; close
     * resets it to -1.
     */
    private int cameraIndex = -1;


    /**
     * When the preference store exists, the saved size replaces the param's size, defaulting to
     * 320 by 240 if nothing was saved. The camera id stored by the video core wins; only when it
     * is -1 is the param's index used and stored back.
     */
    public void setVideoParam(VideoParam videoParam) {
        this.videoParam = videoParam;

        int width = videoParam.width;
        int height = videoParam.height;
        if (RTSharedPref.getIns() != null) {
            width = RTSharedPref.getIns().getInt("save.video.width", 320);
            height = RTSharedPref.getIns().getInt("save.video.height", 240);
        }
        GenseeLog.d(TAG, "setVideoParam param.width = " + videoParam.width
                + " param.height = " + videoParam.height
                + " width = " + width + " height = " + height);
        setVideoSize(width, height);
        if (null != iVideoCoreInterface) {
            cameraIndex = iVideoCoreInterface.getCameraId();
            if (cameraIndex == -1) {
                cameraIndex = videoParam.cameraIndex;
                iVideoCoreInterface.saveCameraId(cameraIndex);
            }
        }else{
            cameraIndex = videoParam.cameraIndex;
        }

    }

    /**
     * The first pass keeps sizes at least w by h whose aspect ratio is within 0.05 of w/h, taking
     * the height closest to h; if none qualifies, the second pass ignores size and ratio and takes
     * the closest height. Example: 640x480 (ratio 1.333) from 1280x720, 800x600 and 640x480
     * rejects 1280x720 on ratio and picks 640x480 with difference 0. A request of 1000x750 finds
     * nothing large enough, so the fallback picks 1280x720 (difference 30 against 150). The strict
     * comparison keeps the first size on ties; an empty list gives null.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        if (sizes == null) {
            return null;
        }
        final double ASPECT_TOLERANCE = 0.05;
        double targetRatio = (double) w / h;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        for (Camera.Size size : sizes) {
            if (size.width < w || size.height < h) {
                continue;
            }
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }

            }
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    @Override
    public boolean isCameraSwitchEnable() {
        // Switching is offered only when the device reports more than one camera.
        int cameraNum = Camera.getNumberOfCameras();
        if (cameraNum > 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void doCameraSwitch() {
        // The current camera is released before the next one is opened, and cameraIndex changes
        // only once the new camera has opened with a native context. The next index wraps: with
        // two cameras, index 1 becomes (1 + 1) % 2 = 0, and an index of -1 becomes 0.
        if (!mBeginPreviewRunning) {
            GenseeLog.w("this divice didn't open camera");
            return;
        }
        int cameraNum = Camera.getNumberOfCameras();
        if (cameraNum < 2) {
            GenseeLog.w("this divice can't switch camera");
            return;
        }
        releaseCamera();

        int index = (cameraIndex + 1) % cameraNum;
        Camera.getCameraInfo(index, cameraInfo);
        mCamera = openCamera(index);
        // The permission listener fires only when open returned null while the holder exists; a
        // camera object without a native context returns silently.
        if (null == mCamera || !checkPermission(mCamera)) {
            if (null != onCameraPermissionListener &&
                    mCamera == null && isHolderCreated()) {
                onCameraPermissionListener.onCameraPermission();
            }
            return;
        }

        cameraIndex = index;
        if (null != mCamera) {
            // The new camera is asked for the size chosen for the previous one, since mWidth and
            // mHeight still hold it.
            if (!startPreview(mWidth, mHeight)) {
                return;
            }
        }

        // The id is stored only after the preview started, so the video core keeps the index of
        // the camera actually running.
        if (null != iVideoCoreInterface) {
            iVideoCoreInterface.saveCameraId(cameraIndex);
        }
    }

    /**
     * Reads the camera's private native context by reflection, handling it as either an Integer or
     * a Long; any reflection failure or other type counts as not opened.
     */
    private boolean checkPermission(Camera camera) {
        if (null == camera) {
            return false;
        }
        try {
            // a zero native context means the camera was not really opened
            Field nativeField = Camera.class.getDeclaredField("mNativeContext");
            nativeField.setAccessible(true);
            Object object = nativeField.get(camera);
            if (object instanceof Integer) {
                return 0 != ((Integer) object);
            } else if (object instanceof Long) {
                return 0 != ((Long) object);
            } else {
                return false;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }


    @Override
    public void setOrientation(final int ortation) {
        GenseeLog.d(TAG, "setOrientation ortation = " + ortation);
        int old = orientation;

        switch (ortation) {
            case 1:
            case 2:
            case 10:
            case 11:
            case 12:
            case 13:
                orientation = ortation;
                break;
            default:
                return;
        }

        if (old == orientation) {
            return;
        }

        if (mPreviewRunning && mCamera != null) {
            caculateRotate();
            notifyPreviewSize();
        }
    }

    /**
     * Orientation 2 reports the size as is; every other accepted code swaps it, so a 640x480
     * preview is reported as 480x640.
     */
    protected void notifyPreviewSize(){
        if (null != onCameraInfoListener) {
            if (orientation == 2) {
                onCameraInfoListener.onPreviewSize(mWidth, mHeight);
            } else {
                onCameraInfoListener.onPreviewSize(mHeight, mWidth);
            }
        }
    }

    @Override
    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Stores the rotation for outgoing frames in videoParam.rotate. For orientations 1, 10, 11 and
     * 13, a camera that is not front-facing gets an extra 180, so 90 becomes 270. Orientations 10
     * and 12 then add 1, and 11 and 13 add 2, on top of the degree value.
     */
    protected void caculateRotate() {
        // setDisplayRotation also applies the degree value to the camera's on-screen preview, so
        // this call has that effect even for the plain orientation 2. Example: a back camera at 90
        // degrees with orientation 11 stores (90 + 180) % 360 + 2 = 272.
        int rotate = setDisplayRotation(mCamera, cameraInfo);
        if (orientation == 1) {
            videoParam.rotate = Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing ? rotate
                    : ((rotate + 180) % 360);
        } else if (orientation == 2) {
            videoParam.rotate = rotate;
        } else if (orientation == 10) {
            videoParam.rotate = (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing ? rotate
                    : ((rotate + 180) % 360)) + 1;
        } else if (orientation == 11 || orientation == 13) {
            videoParam.rotate = (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing ? rotate
                    : ((rotate + 180) % 360)) + 2;
        } else if (orientation == 12) {
            videoParam.rotate = rotate + 1;
        }
        GenseeLog.d(TAG, "caculateRotate rotation = " + rotate + videoParam.toString() + "face = " + cameraInfo.facing);
    }

    protected Camera mCamera = null;
    private static final String TAG = "VideoCapture";
    protected OnCaptureCallBack captureCallBack;
    /**
     * Serialises opening, stopping and releasing mCamera across the threads that call these
     * methods.
     */
    private Object cameraLock = new Object();
    protected VideoHardEncoded mVideoHardEncoded;

    /**
     * dataCallback, mFps and mBitRate are cached so an encoder created later by initHardEncoder
     * starts with the latest values.
     */
    private OnVideoHardEncodeDataCallback dataCallback;
    private int mFps;
    private int mBitRate;

    /**
     * Used only on the software path to convert preview bytes before they are cropped and rotated.
     */
    private ColorFormatConversion conversion;
    protected boolean isHardEncoded = false;

    /**
     * Enabling builds the encoder at once only while a preview runs; otherwise cameraOpen builds
     * it later. Disabling releases any encoder immediately.
     */
    public void setHardEncode(boolean isHardEncoded) {
        GenseeLog.d(TAG, "setHardEncode isHardEncode " + isHardEncoded);
        if (isHardEncoded) {
            if (isPreviewing()) {
                initHardEncoder();
            }
        } else {
            if (mVideoHardEncoded != null) {
                mVideoHardEncoded.release();
                mVideoHardEncoded = null;
            }
        }
        this.isHardEncoded = isHardEncoded;
    }

    public VideoCapture() {
        conversion = ColorFormatConversion.createConversion();
    }

    public boolean isVideoHardEncode() {
        return isHardEncoded;
    }

    protected IVideoCoreInterface iVideoCoreInterface;


    public void setVideoCoreInterface(IVideoCoreInterface videoCoreInterface) {
        this.iVideoCoreInterface = videoCoreInterface;
    }

    /**
     * Only stores the size; startPreview later replaces it with the size the camera supports.
     */
    public void setVideoSize(int width, int height) {
        mHeight = height;
        mWidth = width;
    }

    /**
     * Also forwards the size to the video core when one is attached.
     */
    public void setVideoSize(Context c, int width, int height) {
        GenseeLog.d(TAG, "setVideoSize width = " + width + " height = " + height);
        if (null != iVideoCoreInterface) {
            iVideoCoreInterface.setVideoSize(c, width, height);
        }
        setVideoSize(width, height);
    }

    /**
     * In preview-only mode frames are dropped here; otherwise they are copied and queued with the
     * current preview size.
     */
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!configer.isOnlyPreview()) {
            addData(data, mWidth, mHeight);
        }

    }

    /**
     * The stop runs under cameraLock so it cannot overlap a release; startPreview registers the
     * preview callback again.
     */
    @SuppressWarnings("deprecation")
    protected void rePreView() {
        if (mPreviewRunning) {
            synchronized (cameraLock) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            }
        }
        startPreview(mWidth, mHeight);
    }

    /**
     * Reopens only when a preview was requested or is running, so a surface appearing before open
     * does nothing.
     */
    public void surfaceAvailable() {
        if (isBeginingPreviewing() || isPreviewing()) {
            cameraOpen();
        }
    }

    /**
     * Desired frame rate in the camera API's unit of frames per second times 1000, so 15000 is 15
     * fps.
     */
    private int nBaseFrate = 15 * 1000;//默认要求15帧

    /**
     * Reused for every software-path frame sent to the core, with its fields rewritten each time.
     */
    @SuppressWarnings("deprecation")
    protected VideoParam mSendVideoParam;

    /**
     * width and height are only a request. mWidth and mHeight are overwritten with the size
     * actually chosen, and frames and encoders use those values. Any exception releases the camera
     * and returns false.
     */
    private boolean startPreview(int width, int height) {
        // Both a ready preview surface and an open camera are needed; neither is created here.
        if (!isHolderCreated() || mCamera == null) {
            return false;
        }
        try {
            //预览宽和高
            Camera.Parameters p = mCamera.getParameters();

            List<Camera.Size> ss = p.getSupportedPreviewSizes();
            if (null != ss) {
                for (Camera.Size s : ss) {
                    GenseeLog.d(TAG, "Supported w = " + s.width + " h = " + s.height);
                }
            }

            // A null size list leaves optimalSize null; the exception from using it is caught
            // below, which releases the camera and returns false.
            Camera.Size optimalSize = getOptimalPreviewSize(ss, width, height);
            mWidth = optimalSize.width;
            mHeight = optimalSize.height;
            p.setPreviewSize(optimalSize.width, optimalSize.height);
            // Listeners learn the chosen size before the parameters are applied to the camera.
            notifyPreviewSize();
            //预览图片格式
            p.setPreviewFormat(GenseeConfig.isTV ? ImageFormat.NV21 : ImageFormat.YV12);
            GenseeLog.d(TAG, "startPreview optimalSize w =  " + optimalSize.width
                    + " h = " + optimalSize.height);
            //白平衡
            List<String> wb_list = p.getSupportedWhiteBalance();if (wb_list != null && wb_list.contains(Camera.Parameters.WHITE_BALANCE_AUTO))
                p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            //闪光灯
            List<String> flash_list = p.getSupportedFlashModes();
            if (flash_list != null && flash_list.contains(Camera.Parameters.FLASH_MODE_AUTO))
                p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            //场景
            List<String> scene_list = p.getSupportedSceneModes();
            if (scene_list != null && scene_list.contains(Camera.Parameters.SCENE_MODE_AUTO))
                p.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);

            List<String> focu_list = p.getSupportedFocusModes();
            if (focu_list != null && focu_list.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            /*
            帧率选择逻辑：
            依据希望的帧率(fps x1000)就近选择，要求下限小于等于希望的帧率，上限大于等于希望的帧率并尽量贴近
             */
            int fpsMin = 0;
            int fpsMax = 0;
            List<int[]> fpsRange = p.getSupportedPreviewFpsRange();
            if (fpsRange != null && fpsRange.size() > 0) {
                // Example with target 15000: ranges [7000,30000] then [10000,30000] keep the
                // second, since the maxima tie and 10000 is closer to the target (5000 against
                // 8000). Adding [15000,15000] afterwards replaces both because its maximum is
                // lower.
                for (int i = 0; i < fpsRange.size(); i++) {
                    int fps[] = fpsRange.get(i);
                    // Ranges that do not contain the target rate are skipped.
                    if (nBaseFrate < fps[0] || nBaseFrate > fps[1])
                        continue;
                    if (fpsMin > 0 && fpsMax > 0) {
                        //上限尽量低一点
                        if (fps[1] > fpsMax)
                            continue;
                        if (fps[1] == fpsMax) {
                            //若上限相等，比较下限，取下限最接近的
                            if (Math.abs(fps[0] - nBaseFrate) < Math.abs(fpsMin - nBaseFrate)) {
                                fpsMin = fps[0];
                                fpsMax = fps[1];
                            }
                        } else {
                            fpsMin = fps[0];
                            fpsMax = fps[1];
                        }
                    } else {
                        fpsMin = fps[0];
                        fpsMax = fps[1];
                    }
                }
            }


            // When no range contains the target, the camera keeps its default frame rate.
            if (fpsMin > 0 && fpsMax > 0) {
                p.setPreviewFpsRange(fpsMin, fpsMax);
                GenseeLog.i(TAG, "camera fps fpsMin = " + fpsMin + " fpsMax = " + fpsMax);
            }

            // All choices are applied in one call; an unsupported combination throws a
            // RuntimeException, handled by the catch below.
            mCamera.setParameters(p);

            // Rotation is computed before the preview starts, and the flag is set before the
            // sender thread starts; startSendThread clears both frame queues first.
            caculateRotate();
            toStartPreview(mCamera, cameraIndex);
            mPreviewRunning = true;
            startSendThread();
            return true;
        } catch (Exception ex) {
            releaseCamera();
            GenseeLog.e(TAG, "openCamera fail");
            GenseeLog.e(TAG, ex);
            return false;
        }
    }

    /**
     * The callback is registered and the holder attached before startPreview so the earliest
     * frames reach onPreviewFrame; the holder's boolean result is not checked.
     */
    protected void toStartPreview(Camera mCamera, int cameraIndex) throws Exception {
        mCamera.setPreviewCallback(this);
        setPreviewHolder(mCamera);
        mCamera.startPreview();
    }

    /**
     * An already open camera only has its rotation recomputed; no new preview is started for it.
     */
    protected boolean doCameraOpen() {
        if (mCamera != null) {
            caculateRotate();
            return true;
        } else if (!initCamera() || !checkPermission(mCamera)) {
            if (null != onCameraPermissionListener &&
                    mCamera == null && isHolderCreated()) {
                onCameraPermissionListener.onCameraPermission();
            }
            return false;
        }


        return startPreview(mWidth, mHeight);
    }

    /**
     * Clears the request flag, drops the hardware encoder and resets the stored camera id to -1 so
     * the next open chooses a camera again.
     */
    public boolean close() {
        mBeginPreviewRunning = false;
        GenseeLog.i("videocapture close start");
        if (isHardEncoded && mVideoHardEncoded != null) {
            mVideoHardEncoded.release();
            mVideoHardEncoded = null;
        }
        cameraIndex = -1;
        if (null != iVideoCoreInterface) {
            iVideoCoreInterface.saveCameraId(cameraIndex);
        }
        return doCameraClose();
    }

    private boolean doCameraClose() {
        return closeCamera();
    }

    private boolean closeCamera() {
        boolean rel = releaseCamera();
        mPreviewRunning = false;
        return rel;
    }

    /**
     * The sender thread is stopped and joined before the camera is touched, and stopPreview runs
     * only when a preview was marked running; the result is true in every case.
     */
    protected boolean releaseCamera() {
        synchronized (cameraLock) {
            releaseSendThread();
            if (mCamera != null) {
                GenseeLog.i("videocapture releaseCamera camera not null");
                if (mPreviewRunning) {
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                }
                mCamera.release();
            } else {
                GenseeLog.i("videocapture releaseCamera camera null");
            }
            mCamera = null;
        }

        return true;
    }

    /**
     * A RuntimeException from Camera.open yields null. The info listener is called either way,
     * with the cameraInfo the caller filled before this call.
     */
    protected Camera openCamera(int index) {
        Camera camera = null;
        synchronized (cameraLock) {
            try {
                GenseeLog.i("videocapture openCamera index = " + index);
                camera = Camera.open(index);
            } catch (RuntimeException e) {
                e.printStackTrace();
                GenseeLog.w(TAG, "openCamera " + e.toString());
            }
            GenseeLog.i("videocapture openCamera isHardEncode = " + isHardEncoded
                    + " index = " + index + " camera = "
                    + (camera == null ? "null" : camera.toString()));
            if (null != onCameraInfoListener) {
                onCameraInfoListener.onCameraInfo(camera, cameraInfo, index);
            }
        }
        return camera;
    }

    /**
     * With no chosen index, the first front camera that opens is used and its index becomes
     * cameraIndex. A device with exactly one camera opens index 0 but leaves cameraIndex at -1.
     */
    protected boolean initCamera() {
        GenseeLog.i("videocapture isHolderCreated = " + isHolderCreated());
        if (isHolderCreated()) {
            if (cameraIndex != -1) {
                Camera.getCameraInfo(cameraIndex, cameraInfo);
                mCamera = openCamera(cameraIndex);

            } else {
                // 获取摄像头的个数
                int cameraNum = Camera.getNumberOfCameras();
                int index = 0;
                if (cameraNum != 1) {
                    for (index = 0; index < cameraNum; index++) {
                        Camera.getCameraInfo(index, cameraInfo);
                        if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing) {
                            mCamera = openCamera(index);
                            if (null != mCamera) {
                                cameraIndex = index;
                                break;
                            }
                        }
                    }
                } else {
                    Camera.getCameraInfo(index, cameraInfo);
                    mCamera = openCamera(index);
                }
            }
        }

        GenseeLog.d(TAG, "initCamera mCamera = " + mCamera);

        if (null != mCamera) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns false when no callback is set or the callback declines to attach the surface.
     */
    protected boolean setPreviewHolder(Camera camera) throws IOException {
        if (null != captureCallBack) {
            if (captureCallBack.onSetPreviewHolder(camera)) {
                return true;
            }
        }

        return false;
    }

    /**
     * With an Activity context, the display rotation and camera facing give the degrees; otherwise
     * orientation 2 gives 0 and every other code gives 90.
     */
    private int setDisplayRotation(Camera camera, Camera.CameraInfo cameraInfo) {
        int rotation = 0;
        Context c = captureCallBack.getContext();
        if (c instanceof Activity) {
            rotation = getCameraDisplayOrientation((Activity) c,
                    cameraInfo);
        } else {
            rotation = 2 == orientation ? 0
                    : 90;
        }
        if (camera != null) {
            camera.setDisplayOrientation(rotation);
        }

        return rotation;
    }

    public boolean isHolderCreated() {
        if (null != captureCallBack) {
            if (captureCallBack.isHolderCreated()) {
                return true;
            }
        }

        return false;
    }

    /**
     * No camera opens here; only the param and the request are recorded. The video core reference
     * is replaced even when the key is not a VideoParam and false is returned.
     */
    public boolean open(Object key, IVideoCoreInterface iVideoCoreInterface) {
        this.iVideoCoreInterface = iVideoCoreInterface;
        if (key instanceof VideoParam) {
            GenseeLog.i("videocapture open start");
            setVideoParam((VideoParam) key);
            mBeginPreviewRunning = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * A live encoder is asked for a key frame instead of being rebuilt; with hard encoding off any
     * encoder is released. Both happen before the camera opens.
     */
    public boolean cameraOpen() {
        GenseeLog.d("videocapture cameraOpen start isHardEncoded = " + isHardEncoded
                + " mWidth = " + mWidth
                + " mHeight = " + mHeight);
        if (isHardEncoded) {
            if (mVideoHardEncoded != null) {
                GenseeLog.d("videocapture forceKeyFrame");
                mVideoHardEncoded.forceKeyFrame();
            } else {
                initHardEncoder();
            }
        } else {
            if (mVideoHardEncoded != null) {
                mVideoHardEncoded.release();
                mVideoHardEncoded = null;
            }
        }


        return doCameraOpen();
    }

    /**
     * The encoder is sized from mWidth and mHeight as they are at this moment, which is the chosen
     * preview size only after startPreview has run.
     */
    private void initHardEncoder() {
        if (mVideoHardEncoded == null) {
            mVideoHardEncoded = new VideoHardEncoded(mWidth, mHeight, iVideoCoreInterface);
            mVideoHardEncoded.setVideoCore(iVideoCoreInterface);
            mVideoHardEncoded.setHardEncodeDataCallback(dataCallback);
            mVideoHardEncoded.setBitRate(mBitRate);
            mVideoHardEncoded.setFps(mFps);
            mVideoHardEncoded.start();
        }
    }

    public boolean isPreviewing() {
        return mPreviewRunning;
    }

    protected boolean isBeginingPreviewing() {
        return mBeginPreviewRunning;
    }

    public void setOnCaptureCallBack(OnCaptureCallBack captureCallBack) {
        this.captureCallBack = captureCallBack;
    }

    /**
     * Guards dataList and recoverDataList and is the monitor the sender thread waits on.
     */
    private Object object = new Object();
    private Thread sendThread;
    /**
     * Loop condition of run; releaseSendThread clears it and startSendThread sets it again.
     */
    private boolean bSendFlag = true;

    /**
     * dataList holds at most two pending frames; recoverDataList holds sent buffers waiting to be
     * reused by addData.
     */
    private List<VideoData> dataList = new ArrayList<VideoData>();
    private List<byte[]> recoverDataList = new ArrayList<byte[]>();

    @Override
    public void run() {
        // sendData returns null after a wake-up with nothing queued, so the loop checks the flag
        // again before waiting.
        while (bSendFlag) {
            VideoData data = sendData();
            if (data != null) {
                if (data.isValidData()) {

                    sendValidData(data);

                    synchronized (object) {
                        // The sent buffer goes back to the pool so the next preview frame can copy
                        // into it instead of allocating.
                        recoverDataList.add(data.getData());
                        if (recoverDataList.size() > 5) {
                            GenseeLog.d(TAG, "recoverDataList length = "
                                    + recoverDataList.size());
                        }
                    }
                }
            }
        }
    }

    /**
     * Format 16 is set on every frame. The hard path passes the raw preview bytes, the soft path
     * converts first; both use mWidth and mHeight as source size and videoParam's width and height
     * as target.
     */
    protected void sendValidData(VideoData data) {
        videoParam.fmt = 16;

        if (isHardEncoded) {
            VideoCoreLibrary.OnRotationCropData(data.getData(), mWidth, mHeight,
                    videoParam.rotate, videoParam.width, this, videoParam.height, videoParam.bitCount);
        } else {
            byte[] viData = conversion.convert(data.getData(), data.width, data.height);
            VideoCoreLibrary.OnRotationCropData(viData, mWidth, mHeight,
                    videoParam.rotate, videoParam.width, this, videoParam.height, videoParam.bitCount);
        }
    }

    /**
     * The fmt and rotate arguments are not used. The soft path copies size, bit count and format
     * into the reused mSendVideoParam before handing the frame to the core.
     */
    private void onSinkCropRotationData(byte[] data, int width, int height, int fmt, int rotate) {
        if (isHardEncoded) {
            if (null != mVideoHardEncoded) {
                mVideoHardEncoded.sendEncodeFrame(data, width, height, 0);
            }
        } else {
            if (null != iVideoCoreInterface && data != null) {
                if (mSendVideoParam == null) {
                    mSendVideoParam = new VideoParam();
                }
                mSendVideoParam.width = width;
                mSendVideoParam.height = height;
                mSendVideoParam.bitCount = videoParam.bitCount;
                mSendVideoParam.fmt = videoParam.fmt;
                iVideoCoreInterface.sendVideoData(data, mSendVideoParam);
            }
        }
    }

    /**
     * A pooled buffer is reused only when its length matches the frame; a size change forces a new
     * array.
     */
    protected void addData(byte[] data, int width, int height) {
        byte[] saveData = null;
        synchronized (object) {
            if (recoverDataList.size() > 0) {
                saveData = recoverDataList.remove(0);
            }
        }

        if (saveData == null || saveData.length != data.length) {
            saveData = new byte[data.length];
        }
        System.arraycopy(data, 0, saveData, 0, data.length);

        addData(new VideoData(saveData, width, height));
    }

    /**
     * With two frames already pending, the new frame is dropped and its buffer is not returned to
     * the pool.
     */
    private void addData(VideoData data) {
        if (data != null) {
            synchronized (object) {
                int size = dataList.size();
                if (size < 2) {
                    dataList.add(data);
                    object.notify();
                } else {
                    GenseeLog.d("videocapture sendData listSize = " + size);
                }
            }
        }
    }

    /**
     * Waits once when the queue is empty; a notify from addData or the interrupt from
     * releaseSendThread wakes it, and it then returns null.
     */
    private VideoData sendData() {
        synchronized (object) {
            if (dataList.size() > 0) {
                return dataList.remove(0);
            }
            try {
                object.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Queues are cleared so stale frames from a previous preview are never sent; an existing
     * thread is reused.
     */
    private void startSendThread() {
        synchronized (object) {
            dataList.clear();
            recoverDataList.clear();
        }
        bSendFlag = true;
        if (sendThread == null) {
            sendThread = new Thread(this, "VideoCapture");
            sendThread.start();
        }
    }

    /**
     * Clearing the flag and interrupting ends the wait in sendData; join returns after run exits,
     * and an interruption of the caller is swallowed.
     */
    private void releaseSendThread() {
        if (sendThread != null) {
            bSendFlag = false;
            try {
                sendThread.interrupt();
                sendThread.join();
            } catch (InterruptedException e) {
            }
            sendThread = null;
        }
    }

    /**
     * Starts from the first range, raises the minimum to the first range minimum at or above 15000
     * while it is below, and lowers the maximum to any smaller range maximum while it is at least
     * 15000. The camera is changed only when exactly one range exists. Example: the single range
     * [15000,30000] with min 10000 passes the first test, so the range becomes 15000 to 24000.
     */
    @SuppressWarnings("deprecation")
    public void setCameraPreviewFpsRange(Camera.Parameters parameters, int min, int max) {
        int chooseMinFps = 0;
        int chooseMaxFps = 0;

        List<int[]> fps_list = parameters.getSupportedPreviewFpsRange();
        for (int[] ints : fps_list) {
            Log.e("MediaCamera", "camera preview fps is min " + ints[0] + "  max  " + ints[1]);
            chooseMinFps = (chooseMinFps == 0) ? ints[0] : chooseMinFps;
            chooseMaxFps = (chooseMaxFps == 0) ? ints[1] : chooseMaxFps;
            if (chooseMinFps < 15000 && ints[0] >= 15000) {
                chooseMinFps = ints[0];
            }
            if (chooseMaxFps >= 15000 && ints[1] < chooseMaxFps) {
                chooseMaxFps = ints[1];
            }
        }
        Log.e("MediaCamera", "choose camera preview fps is min " + chooseMinFps + "  max  " + chooseMaxFps + " input min:" + min + "input max:" + max);
        if (fps_list.size() == 1) {
            if (chooseMinFps >= min || chooseMaxFps <= max) {
                GenseeLog.i(TAG, "setCameraPreviewFpsRange min = " + chooseMinFps + " max = " + 24 * 1000);
                parameters.setPreviewFpsRange(chooseMinFps, 24 * 1000);
            } else {
                parameters.setPreviewFpsRange(min, max);
            }
        }
    }

    /**
     * Example: a back camera mounted at 90 with the display at ROTATION_90 gives (90 - 90 + 360) %
     * 360 = 0. A front camera at 270 with ROTATION_0 gives 270, and the mirror step turns it into
     * 90.
     */
    public static int getCameraDisplayOrientation(Activity activity, Camera.CameraInfo mCameraInfo) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;

        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (mCameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (mCameraInfo.orientation - degrees + 360) % 360;
        }

        return result;
    }

    @Override
    public void release() {
        setVideoCoreInterface(null);
        dataCallback = null;
    }

    @Override
    public void setVideoCore(IVideoCoreInterface videoCoreInterface) {
        // Pushes the current size to the newly attached core; captureCallBack must be set when a
        // non-null core is given.
        this.iVideoCoreInterface = videoCoreInterface;
        if (null != this.iVideoCoreInterface) {
            this.iVideoCoreInterface.setVideoSize(captureCallBack.getContext(), mWidth, mHeight);
        }
    }

    @Override
    public void setBitRate(int bitRate) {
        GenseeLog.d(TAG, "setBitRate bitRate = " + bitRate + " encoder = " + mVideoHardEncoded);
        // Cached for an encoder built later and forwarded to one already running.
        mBitRate = bitRate;
        if (mVideoHardEncoded != null) {
            mVideoHardEncoded.setBitRate(bitRate);
        }
    }

    @Override
    public void setFps(int fps) {
        GenseeLog.d(TAG, "setFps fps = " + fps + " encoder = " + mVideoHardEncoded);
        // Cached for an encoder built later and forwarded to one already running.
        mFps = fps;
        if (mVideoHardEncoded != null) {
            mVideoHardEncoded.setFps(fps);
        }
    }

    @Override
    public void setHardEncodeDataCallback(OnVideoHardEncodeDataCallback dataCallback) {
        // Cached for an encoder built later and forwarded to one already running.
        this.dataCallback = dataCallback;
        if (mVideoHardEncoded != null) {
            mVideoHardEncoded.setHardEncodeDataCallback(dataCallback);
        }
    }
}
