/*
 * Hosts one local preview child, TextureView-based or SurfaceView-based, and forwards every
 * ILocalVideoView call to it. It starts with the texture child; switchPreview swaps in the other
 * kind by building a new child. The container listens for camera info from its child and relays it
 * to the app listener. It combines the reported preview size with its own size to resize and
 * center the child, keeping the aspect ratio, and posts those layout updates to the UI thread.
 */
package com.gensee.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.gensee.utils.GenseeLog;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.videoparam.OnVideoHardEncodeDataCallback;

public class LocalVideoViewEx extends FrameLayout implements ILocalVideoView, ILocalVideoView.OnCameraInfoListener {
    private final static String TAG = "LocalVideoViewEx";
    /**
     * Type codes for switchPreview; any other value is ignored there.
     */
    public final static int PREVIEW_SURFACE = 1;
    public final static int PREVIEW_TEXTURE = 2;
    /**
     * Current child; set in the constructor, so the forwarding methods never see null.
     */
    private ILocalVideoView mVideoView;
    /**
     * One LayoutParams shared by every child, so a new child keeps the last computed size and
     * margins until the next updateParam.
     */
    private LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    private OnCameraInfoListener onAppCameraInfoListener;

    private int mW;
    private int mH;

    /**
     * Last preview size from onPreviewSize; zero until the child reports one, which keeps
     * updateParam from scaling.
     */
    private int mVideoW;

    private int mVideoH;

    public LocalVideoViewEx(Context context) {
        this(context, null);
    }

    public LocalVideoViewEx(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalVideoViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addPreviewView(PREVIEW_TEXTURE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        GenseeLog.d(TAG, "onSizeChanged w = " + w + " h = " + h + " mW = " + mW + " mH = " + mH);
        if (mW != w || mH != h) {
            mW = w;
            mH = h;

            // Posted so updateViewLayout runs after the current layout pass rather than inside it.
            post(new Runnable() {
                @Override
                public void run() {
                    updateParam();
                }
            });
        }
    }

    // Scales the preview to fill this view while keeping the video aspect ratio, centered.
    private void updateParam() {
        GenseeLog.d(TAG, "updateParam  mVideoW=" + mVideoW + " mVideoH=" + mVideoH + " mW=" + mW + " mH=" + mH
                + " videoView=" + mVideoView);
        // Both sizes must be known, otherwise the child keeps its current params. Example: view
        // 1080x1920 and video 640x480 give sx 1.6875 and sy 4.0; the larger, 4.0, yields
        // 2560x1920, so left and right margins are -740 and the sides are cropped.
        if (mW > 0 && mH > 0 && mVideoH > 0 && mVideoW > 0) {
            float sx = mW / ((float) mVideoW);
            float sy = mH / ((float) mVideoH);
            float s = sx < sy ? sy : sx;
            params.width = (int) (mVideoW * s);
            params.height = (int) (mVideoH * s);

            params.leftMargin = params.rightMargin = (mW - params.width) / 2;
            params.topMargin = params.bottomMargin = (mH - params.height) / 2;

            if (null != mVideoView) {
                updateViewLayout((View) mVideoView, params);
            }
        }
    }

    public void switchPreview(int type) {
        GenseeLog.d(TAG, "switchPreview type" + type);
        if (type == PREVIEW_SURFACE) {
            // Rebuilds only when the child is of the other kind, so repeated calls with the same
            // type keep the running child.
            if (!(mVideoView instanceof LocalVideoView)) {
                addPreviewView(type);
            }
        } else if (type == PREVIEW_TEXTURE) {
            if (!(mVideoView instanceof LocalTextureVideoView)) {
                addPreviewView(type);
            }
        }
    }

    private void addPreviewView(int type) {
        if (getChildCount() > 0) {
            removeAllViews();
        }
        Context context = getContext();

        // The new child owns a new VideoCapture, so video core, callbacks, fps, bitrate and other
        // settings must be applied again after a switch.
        mVideoView = (type == PREVIEW_SURFACE) ? new LocalVideoView(context) : new LocalTextureVideoView(context);
        // The container, not the app, listens to the child so it can track the preview size; the
        // app listener gets the calls relayed.
        mVideoView.setOnCameraInfoListener(this);
        addView((View) mVideoView, params);
    }

    @Override
    public boolean isCameraSwitchEnable() {
        return mVideoView.isCameraSwitchEnable();
    }

    @Override
    public void doCameraSwitch() {
        mVideoView.doCameraSwitch();
    }

    @Override
    public int getOrientation() {
        return mVideoView.getOrientation();
    }

    @Override
    public void setOrientation(int ortation) {
        mVideoView.setOrientation(ortation);
    }

    @Override
    public boolean isHolderCreated() {
        return mVideoView.isHolderCreated();
    }

    @Override
    public boolean close() {
        return mVideoView.close();
    }

    @Override
    public boolean open(Object previewObj, IVideoCoreInterface iVideoCoreInterface) {
        return mVideoView.open(previewObj, iVideoCoreInterface);
    }

    @Override
    public Camera getCamera() {
        return mVideoView.getCamera();
    }

    @Override
    public void setHardEncode(boolean isHardEncode) {
        mVideoView.setHardEncode(isHardEncode);
    }

    @Override
    public boolean isVideoHardEncode() {
        return mVideoView.isVideoHardEncode();
    }

    @Override
    public void setVideoSize(int w, int h) {
        mVideoView.setVideoSize(w, h);
    }

    @Override
    public void setOnCameraPermissionListener(OnCameraPermissionListener onCameraPermissionListener) {
        mVideoView.setOnCameraPermissionListener(onCameraPermissionListener);
    }

    @Override
    public void setOnCameraInfoListener(OnCameraInfoListener onCameraInfoListener) {
        // Stored rather than passed to the child, because the child's info listener must stay this
        // container.
        this.onAppCameraInfoListener = onCameraInfoListener;

    }

    @Override
    public void onCameraInfo(Camera mCamera, Camera.CameraInfo cameraInfo, int cameraIndex) {
        if (onAppCameraInfoListener != null) {
            onAppCameraInfoListener.onCameraInfo(mCamera, cameraInfo, cameraIndex);
        }
    }

    @Override
    public void onPreviewSize(int w, int h) {
        GenseeLog.d(TAG, "onPreviewSize w=" + w + " mVideoW=" + mVideoW + " h=" + h + " mVideoH=" + mVideoH);
        // Repeated reports of the same size are ignored, so neither the layout nor the app
        // listener hears them twice.
        if (w != mVideoW || h != mVideoH) {
            mVideoW = w;
            mVideoH = h;
            post(new Runnable() {
                @Override
                public void run() {
                    GenseeLog.d(TAG, "onPreviewSize  mVideoW=" + mVideoW + " mVideoH=" + mVideoH);
                    updateParam();
                }
            });
            // The app hears the new size at once, before the posted layout update runs.
            if (onAppCameraInfoListener != null) {
                onAppCameraInfoListener.onPreviewSize(w, h);
            }
        }
    }

    @Override
    public void release() {
        mVideoView.release();
    }

    public void setZOrderOnTop(boolean onTop) {
        // Only a SurfaceView child has a z-order; with the default texture child this does
        // nothing, so switch to PREVIEW_SURFACE first.
        if (mVideoView instanceof LocalVideoView) {
            ((LocalVideoView) mVideoView).setZOrderOnTop(onTop);
        }
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        // Same rule as setZOrderOnTop: ignored unless the child is the SurfaceView one.
        if (mVideoView instanceof LocalVideoView) {
            ((LocalVideoView) mVideoView).setZOrderMediaOverlay(isMediaOverlay);
        }
    }

    @Override
    public void setVideoCore(IVideoCoreInterface mIVideoCoreInterface) {
        mVideoView.setVideoCore(mIVideoCoreInterface);
    }

    @Override
    public void setHardEncodeDataCallback(OnVideoHardEncodeDataCallback hardEncodeDataCallback) {
        mVideoView.setHardEncodeDataCallback(hardEncodeDataCallback);
    }

    @Override
    public void setFps(int fps) {
        mVideoView.setFps(fps);
    }

    @Override
    public void setBitRate(int bitrate) {
        mVideoView.setBitRate(bitrate);
    }
}
