package com.gensee.videoparam;

/**
 * Describes a video frame or a capture request. cameraIndex -1 lets the capture choose the camera.
 */
public class VideoParam {
    public int width;
    public int height;
    public int fmt;
    public int fps;
    public int bitCount;
    public int rotate;
    /**
     * The default is -1, not 0, because 0 is a valid camera index.
     */
    public int cameraIndex = -1;

    @Override
    public String toString() {
        return "VideoParam [width=" + width + ", height=" + height + ", fmt=" + fmt + ", fps=" + fps
                + ", bitCount=" + bitCount + ", rotate=" + rotate + ", cameraIndex=" + cameraIndex + "]";
    }
}
