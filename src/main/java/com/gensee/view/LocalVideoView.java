/*
 * Shows the local camera preview on a SurfaceView, with one VideoCapture doing all camera and
 * encoder work and this view feeding it surface events. surfaceCreated stores the holder,
 * registers this view as capture's callback and notifies capture; surfaceDestroyed releases the
 * camera, unregisters the callback and drops the holder. While a camera exists, surfaceChanged
 * asks capture to redo its preview instead of storing the holder. open can be called before the
 * surface exists because the actual camera open is posted to the UI thread.
 */
package com.gensee.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gensee.utils.GenseeLog;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.videoparam.OnVideoHardEncodeDataCallback;

import java.io.IOException;

public class LocalVideoView extends SurfaceView implements SurfaceHolder.Callback, ILocalVideoView, VideoCapture.OnCaptureCallBack {
    private static final String TAG = "LocalVideoHolder";
    /**
     * Set from the surface callbacks and cleared on destroy; isHolderCreated and
     * onSetPreviewHolder test it.
     */
    private SurfaceHolder mHolder;
    private VideoCapture capture;

    public LocalVideoView(Context context) {
        this(context, null);
    }

    public LocalVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        SurfaceHolder mSurfaceHolder = getHolder();
        // Push buffers are required for camera preview on old Android versions; newer versions
        // ignore this deprecated setting.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.addCallback(this);
        capture = new VideoCapture();
        capture.setOnCaptureCallBack(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // With a camera already present, capture is asked to redo its preview and the holder is
        // not replaced; without one the holder is stored for the later open.
        Camera camera = capture.getCamera();
        if (null != camera) {
            capture.rePreView();
        } else {
            mHolder = holder;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Re-registers the callback that surfaceDestroyed clears, so a recreated surface is wired
        // to capture again.
        capture.setOnCaptureCallBack(this);
        mHolder = holder;
        capture.surfaceAvailable();
        GenseeLog.d(TAG, "surfaceCreated ");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        capture.releaseCamera();
        // Unregisters after releasing the camera, so capture has no view to call back until the
        // next surfaceCreated.
        capture.setOnCaptureCallBack(null);
        mHolder = null;
        GenseeLog.d(TAG, "surfaceDestroyed ");
    }

    @Override
    public boolean isHolderCreated() {
        if (mHolder != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean open(Object previewObj, IVideoCoreInterface iVideoCoreInterface) {
        capture.open(previewObj, iVideoCoreInterface);
        // Deferred to the UI thread: the view is made visible so its surface can be created, then
        // the camera opens; the result is not awaited, so false is returned.
        post(new Runnable() {

            @Override
            public void run() {
                if (getVisibility() != VISIBLE) {
                    setVisibility(VISIBLE);
                }
                capture.cameraOpen();
            }
        });
        return false;
    }

    @Override
    public boolean isCameraSwitchEnable() {
        return capture.isCameraSwitchEnable();
    }

    @Override
    public void doCameraSwitch() {
        capture.doCameraSwitch();
    }

    @Override
    public int getOrientation() {
        return capture.getOrientation();
    }

    @Override
    public void setOrientation(int ortation) {
        capture.setOrientation(ortation);
    }

    @Override
    public boolean close() {
        return capture.close();
    }

    @Override
    public Camera getCamera() {
        return capture.getCamera();
    }

    @Override
    public void setHardEncode(boolean isHardEncode) {
        capture.setHardEncode(isHardEncode);
    }

    @Override
    public boolean isVideoHardEncode() {
        return capture.isVideoHardEncode();
    }

    @Override
    public void setOnCameraPermissionListener(OnCameraPermissionListener onCameraPermissionListener) {
        capture.setOnCameraPermissionListener(onCameraPermissionListener);
    }

    @Override
    public void setOnCameraInfoListener(OnCameraInfoListener onCameraInfoListener) {
        capture.setOnCameraInfoListener(onCameraInfoListener);
    }


    @Override
    public boolean onSetPreviewHolder(Camera camera) throws IOException {
        // setPreviewDisplay can throw IOException, which reaches the caller; false means the
        // camera or surface is missing and nothing was bound.
        if (null != camera && mHolder != null) {
            camera.setPreviewDisplay(mHolder);
            return true;
        }
        return false;
    }

    @Override
    public void setVideoSize(int w, int h) {
        capture.setVideoSize(getContext(), w, h);
    }

    @Override
    public void release() {
        capture.release();
    }

    @Override
    public void setVideoCore(IVideoCoreInterface mIVideoCoreInterface) {
        capture.setVideoCore(mIVideoCoreInterface);
    }

    @Override
    public void setHardEncodeDataCallback(OnVideoHardEncodeDataCallback hardEncodeDataCallback) {
        capture.setHardEncodeDataCallback(hardEncodeDataCallback);
    }

    @Override
    public void setFps(int fps) {
        capture.setFps(fps);
    }

    @Override
    public void setBitRate(int bitrate) {
        capture.setBitRate(bitrate);
    }
}
