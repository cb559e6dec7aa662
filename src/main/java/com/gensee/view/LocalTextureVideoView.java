/*
 * Shows the local camera preview on a TextureView by handing every camera operation to one
 * VideoCapture and reporting surface life to it. The constructor registers this view as the
 * capture's callback and as its own surface listener. onSurfaceTextureAvailable stores the
 * SurfaceTexture and notifies capture; onSurfaceTextureDestroyed releases the camera and clears
 * it. isHolderCreated and onSetPreviewHolder succeed only while that texture is stored, so open
 * may be called before the surface exists.
 */
package com.gensee.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;

import com.gensee.utils.GenseeLog;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.videoparam.OnVideoHardEncodeDataCallback;

import java.io.IOException;

public class LocalTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener, VideoCapture.OnCaptureCallBack,
		ILocalVideoView {
	private final static String TAG = "LocalTextureVideoView";

	/**
	 * Owns all camera and encoder state for this view; each view builds its own, so settings are
	 * not shared between views.
	 */
	private VideoCapture capture = new VideoCapture();
	/**
	 * Non-null only between the available and destroyed surface callbacks.
	 */
	private SurfaceTexture mHolder;

	public LocalTextureVideoView(Context context) {
		this(context, null);
	}

	public LocalTextureVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LocalTextureVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		capture.setOnCaptureCallBack(this);
		setSurfaceTextureListener(this);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		mHolder = surface;
		GenseeLog.i("videocapture onSurfaceTextureAvailable capture.isPreviewing() = " + capture.isPreviewing());
		// Notifies capture so it can bind its camera through onSetPreviewHolder, which needs
		// mHolder to be set on the line above.
		capture.surfaceAvailable();
		GenseeLog.d(TAG, "onSurfaceTextureAvailable ");
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		GenseeLog.d(TAG, "onSurfaceTextureSizeChanged ");
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		capture.releaseCamera();
		mHolder = null;
		GenseeLog.d(TAG, "onSurfaceTextureDestroyed ");
		// Returning true lets the TextureView release the SurfaceTexture itself; the camera is
		// released first so it no longer draws into it.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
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
	public boolean isHolderCreated() {
		if (mHolder != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean close() {
		return capture.close();
	}

	@Override
	public boolean open(Object previewObj, IVideoCoreInterface iVideoCoreInterface) {
		capture.open(previewObj, iVideoCoreInterface);
		// The rest runs later on the UI thread: the view is made visible so it can be drawn and
		// get its SurfaceTexture, then capture opens the camera.
		post(new Runnable() {
			@Override
			public void run() {
				if (getVisibility() != VISIBLE) {
					setVisibility(VISIBLE);
				}
				capture.cameraOpen();
			}
		});
		// Returns false in every case, since the camera opens later in the posted task.
		return false;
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
		// Binds the camera preview to the stored texture; false means there is no camera or no
		// surface yet, so nothing was bound.
		if (camera != null && mHolder != null) {
			camera.setPreviewTexture(mHolder);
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
