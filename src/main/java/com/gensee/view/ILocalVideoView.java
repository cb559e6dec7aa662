package com.gensee.view;

import android.hardware.Camera;

import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.videoparam.OnVideoHardEncodeDataCallback;

/**
 * What every local camera preview offers the app: opening and closing the capture, camera switch,
 * orientation, hard encoding and the listeners for camera permission and camera info.
 */
public interface ILocalVideoView {

    interface OnCameraPermissionListener {
        void onCameraPermission();
    }

    /**
     * Reports each opened camera with its index, and the preview size it runs at.
     */
    interface OnCameraInfoListener {
        void onCameraInfo(Camera camera, Camera.CameraInfo cameraInfo, int cameraIndex);

        void onPreviewSize(int width, int height);
    }

    boolean isCameraSwitchEnable();

    void doCameraSwitch();

    int getOrientation();

    void setOrientation(int ortation);

    boolean isHolderCreated();

    boolean close();

    /**
     * The example passes a VideoParam as previewObj; frames then go to the given core.
     */
    boolean open(Object previewObj, IVideoCoreInterface iVideoCoreInterface);

    /**
     * The camera currently opened; preview frames arrive through its callback.
     */
    Camera getCamera();

    void setHardEncode(boolean isHardEncode);

    boolean isVideoHardEncode();

    void setVideoSize(int w, int h);

    void setOnCameraPermissionListener(OnCameraPermissionListener onCameraPermissionListener);

    void setOnCameraInfoListener(OnCameraInfoListener onCameraInfoListener);

    /**
     * In the example each view is closed before it is released.
     */
    void release();

    void setVideoCore(IVideoCoreInterface iVideoCoreInterface);

    void setHardEncodeDataCallback(OnVideoHardEncodeDataCallback hardEncodeDataCallback);

    void setFps(int fps);

    void setBitRate(int bitrate);
}
