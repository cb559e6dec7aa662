/*
 * Wraps a hardware video encoder and routes its H.264 output onward. Raw frames go in through
 * sendEncodeFrame, and the encoder hands each encoded buffer back to onEncode through the
 * anonymous subclass built in the constructor. onEncode reads the start code and NAL type, tags a
 * VideoParam with a format code, and splits SPS/PPS off from a following frame. It then passes the
 * data either to the primary callback alone, or to the local-view callback (as a copy) and the
 * video core. The bNeedIFrame flag is shared across calls: after a bad buffer, frames are dropped
 * until an IDR arrives.
 */
package com.gensee.view;

import com.gensee.media.ViEncoder;
import com.gensee.utils.GenseeLog;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.videoparam.OnVideoHardEncodeDataCallback;
import com.gensee.videoparam.VideoParam;

import java.util.Calendar;

/**
 * 视频硬编码
 */
public class VideoHardEncoded {
    private final static String TAG = "VideoHardEncoded";

    /**
     * The anonymous ViEncoder sends every encoded buffer into this object's onEncode, so all
     * encoder output passes through the NAL filter there.
     */
    public VideoHardEncoded(int srcWidth, int srcHeight, IVideoCoreInterface iVideoCoreInterface) {
        this.iVideoCoreInterface = iVideoCoreInterface;
        viEncoder = new ViEncoder() {
            @Override
            public void onEncode(byte[] dest, int offset, int size, int flag, int width, int height) {
                VideoHardEncoded.this.onEncode(dest, offset, size, flag, width, height);
            }
        };
    }


    /**
     * Starts the encoder created in the constructor.
     */
    public void start() {
        viEncoder.start();
    }

    private ViEncoder viEncoder;
    private IVideoCoreInterface iVideoCoreInterface;


    /**
     * Forwards to the encoder only; the bitCount written into each outgoing VideoParam in onEncode
     * stays fixed.
     */
    public void setBitRate(int mBitRate) {
        if (viEncoder != null) {
            viEncoder.setBitRate(mBitRate);
        }
    }

    /**
     * Forwards to the encoder only; the fps written into each outgoing VideoParam in onEncode
     * stays 15.
     */
    public void setFps(int mFps) {
        if (viEncoder != null) {
            viEncoder.setFps(mFps);
        }
    }

    private OnVideoHardEncodeDataCallback mOnVideoHardEncodeDataCallback;
    private OnVideoHardEncodeDataCallback mDataCallbackFormLocalView;

    /**
     * Wall-clock milliseconds taken when this object is created.
     */
    long nCountStartTime = Calendar.getInstance().getTimeInMillis();


    /**
     * Hands the whole array to the encoder, with data.length as the size and offset 0; the encoded
     * result arrives later through onEncode.
     */
    public void sendEncodeFrame(byte[] data, int width, int height, int flag) {
        if (viEncoder != null)
            viEncoder.encodeFrame(data, width, height, data.length, 0);
    }

    /**
     * SPS/PPS prefix most recently split off in onEncode; release sets it to null.
     */
    private byte[] configBuf;
    /**
     * Set when a buffer has no start code or an unhandled NAL type; the next IDR (type 5) clears
     * it.
     */
    private boolean bNeedIFrame = false;

    /**
     * Splits encoder output by H.264 NAL type. SPS/PPS go out as fmt 2000, IDR as 2001, other
     * slices as 2002. After a bad buffer only SPS/PPS are forwarded until an IDR arrives.
     */
    private void onEncode(byte[] dest, int offset, int size, int flag, int width, int height) {
        VideoParam videoParam = new VideoParam();
        videoParam.width = width;
        videoParam.height = height;
        videoParam.fmt = 2002;
        videoParam.fps = 15;
        // Fixed defaults; the switch below overwrites fmt, and bitCount is 125000 whatever
        // setBitRate was given.
        videoParam.bitCount = 500 * 250;

        // H.264 start code length
        int nOff = 0;
        // Reads dest[0..3] directly, so it expects at least four bytes; 00 00 00 01 gives nOff 4,
        // 00 00 01 gives nOff 3.
        if (dest[0] == 0 && dest[1] == 0) {
            if (dest[2] == 0 && dest[3] == 1) {
                nOff = 4;
            } else if (dest[2] == 1) {
                nOff = 3;
            }
        }
        // Neither start code matched, so the buffer is dropped and delivery stops until an IDR.
        if (nOff == 0) {
            GenseeLog.w(TAG, "onFrame UC_PIX_FMT_H264_KEY fileter not 264 data");
            bNeedIFrame = true;
            return;
        }


        // The low five bits of the first byte after the start code are the NAL type, e.g. 0x67 &
        // 0x1F = 7 (SPS) and 0x65 & 0x1F = 5 (IDR).
        int type = dest[nOff] & 0x1F;
        // wait for an IDR frame; SPS/PPS pass, as the encoder may send them in one buffer with it
        if (bNeedIFrame && type != 5 && type != 7 && type != 8) {
            return;
        }

        // Cleared before the switch so this IDR itself is delivered.
        if (type == 5) {
            bNeedIFrame = false;
        }
        switch (type) {
            case 7: // sps
            case 8: // pps
                byte[] bak = null;
                configBuf = null;
                // Scans for the next start code whose NAL is not SPS/PPS. For 00 00 00 01 67 .. 00
                // 00 00 01 68 .. 00 00 00 01 65 .., the scan skips the PPS header and stops at the
                // IDR at index k: configBuf gets bytes [0,k) and bak gets the rest.
                for (int i = nOff; i < dest.length-nOff; i++) {
                    if (dest[i] == 0x00 && dest[i + 1] == 0x00 &&
                            ((nOff == 4 && dest[i + 2] == 0x00 && dest[i + 3] == 0x01)
                                    || (nOff == 3 && dest[i + 2] == 0x01))) {
                        int type2 = dest[i + nOff] & 0x1F;
                        if (type2 != 7 && type2 != 8) {
                            if (configBuf == null) {
                                configBuf = new byte[i];
                                System.arraycopy(dest, 0, configBuf, 0, i);
                            }
                            bak = new byte[size - i];
                            System.arraycopy(dest, i, bak, 0, size - i);
                            break;
                        }
                        // Jumps past this SPS/PPS start code so the scan resumes after it.
                        i += nOff;
                    }
                }
                // No other NAL type followed, so the whole buffer counts as configuration.
                if (configBuf == null) {
                    configBuf = dest;
                }
                if (configBuf != null) {
                    videoParam.fmt = 2000;
                    // The primary callback, when set, takes priority: it gets configBuf, and
                    // neither the local view nor the video core is called.
                    if (mOnVideoHardEncodeDataCallback != null) {
                        mOnVideoHardEncodeDataCallback.onVideoHardEncodeData(configBuf, videoParam);
                    } else {

                        if (mDataCallbackFormLocalView != null) {
                            //复制一份
                            byte[] tmpBack = new byte[configBuf.length];
                            System.arraycopy(configBuf, 0, tmpBack, 0, configBuf.length);
                            mDataCallbackFormLocalView.onVideoHardEncodeData(tmpBack, videoParam);
                        }
                        if (iVideoCoreInterface != null)
                            iVideoCoreInterface.sendVideoData(configBuf, videoParam);
                    }
                }
                if (bak != null) {
                   // The frame that followed SPS/PPS goes through onEncode again on its own; an
                   // IDR clears bNeedIFrame there.
                   onEncode(bak, 0, bak.length, flag, width, height);
                }
                return;
            case 5: // IDR Frame
                videoParam.fmt = 2001;
                break;
            case 1: // non-IDR
                videoParam.fmt = 2002;
                break;
            // Any other NAL type (for example SEI, type 6) is dropped and delivery again waits for
            // an IDR.
            default:
                GenseeLog.w(TAG, "onFrame UC_PIX_FMT_H264_KEY fileter non data flag = " + flag +
                        " pixFMT = " + videoParam.fmt + " width = " + width + " height = " + height);
                bNeedIFrame = true;
                return;
        }
        // Same routing as for configuration data: primary callback alone, or else a copy to the
        // local view plus the original to the video core.
        if (mOnVideoHardEncodeDataCallback != null) {
            mOnVideoHardEncodeDataCallback.onVideoHardEncodeData(dest, videoParam);
        } else {
            if (mDataCallbackFormLocalView != null) {
                //复制一份
                byte[] tmpBack = new byte[dest.length];
                System.arraycopy(dest, 0, tmpBack, 0, dest.length);
                mDataCallbackFormLocalView.onVideoHardEncodeData(tmpBack, videoParam);
            }
            iVideoCoreInterface.sendVideoData(dest, videoParam);
        }
    }


    /**
     * configBuf is cleared so a later session does not keep the previous SPS/PPS.
     */
    public void release() {
        if (viEncoder != null) {
            viEncoder.release();
        }
        configBuf = null;
    }


    /**
     * While this is non-null, it receives all output and the local-view callback and video core
     * get nothing.
     */
    public void setOnVideoHardEncodeDataCallback(OnVideoHardEncodeDataCallback onVideoHardEncodeDataCallback) {
        this.mOnVideoHardEncodeDataCallback = onVideoHardEncodeDataCallback;
    }

    /**
     * Used only while the primary callback is null; it receives copies of the buffers sent to the
     * video core.
     */
    public void setHardEncodeDataCallback(OnVideoHardEncodeDataCallback onVideoHardEncodeDataCallback) {
        this.mDataCallbackFormLocalView = onVideoHardEncodeDataCallback;
    }

    public void setVideoCore(IVideoCoreInterface iVideoCoreInterface) {
        this.iVideoCoreInterface = iVideoCoreInterface;
    }

    /**
     * Asks the encoder for a key frame; bNeedIFrame is not changed here.
     */
    public void forceKeyFrame() {
        viEncoder.forceKeyFrame();
    }

}
