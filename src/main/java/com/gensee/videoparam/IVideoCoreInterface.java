package com.gensee.videoparam;

import android.content.Context;

/**
 * Implemented by the app: it keeps the chosen camera and receives every frame the capture sends.
 */
public interface IVideoCoreInterface {

    /**
     * @return the saved camera id, -1 when none is saved
     */
    int getCameraId();

    /**
     * Stores the id that getCameraId returns from then on.
     */
    void saveCameraId(int cameraId);

    void setVideoSize(Context context, int width, int height);

    void sendVideoData(byte[] data, VideoParam videoParam);
}
