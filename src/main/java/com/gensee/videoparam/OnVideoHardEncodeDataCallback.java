/*
 * Callback that receives a frame's bytes together with its VideoParam.
 */
package com.gensee.videoparam;

public interface OnVideoHardEncodeDataCallback {

    void onVideoHardEncodeData(byte[] data, VideoParam videoParam);
}
