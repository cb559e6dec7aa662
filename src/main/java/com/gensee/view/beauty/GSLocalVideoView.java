/*
 * A black RelativeLayout that hosts one preview child, either a GSTextureView or a
 * GSGlSurfaceView, centered and filling the layout. It also holds a GSVideoCapture that does the
 * capture, beauty and encode work. Almost every public method delegates to that capture object.
 * The child's surface callbacks drive the capture lifecycle: an available or attached surface
 * triggers surfaceAvailable, and a destroyed or detached surface triggers releaseCamera. open
 * starts capture at once and posts the camera opening to the view's message queue.
 */
package com.gensee.view.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.gensee.utils.GenseeLog;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.videoparam.OnVideoHardEncodeDataCallback;
import com.gensee.view.ILocalVideoView;
import com.gensee.view.VideoCapture;

import java.io.IOException;

public class GSLocalVideoView extends RelativeLayout
		implements IGSLocalVideoView, VideoCapture.OnCaptureCallBack, GSTextureView.OnTextureViewListener, GSGlSurfaceView.OnGlSurfaceViewListener {
	private final static String TAG = "GSLocalVideoView";

	/**
	 * Read only by init, which runs during construction, so the child built is a GSTextureView.
	 * setGSLocalVideoViewType only updates this field afterwards.
	 */
	private IGSLocalVideoViewType type = IGSLocalVideoViewType.TYPE_TEXTUREVIEW;
	private IGSLocalVideoViewImp mVideoViewImp;

	/**
	 * 美颜 管理
	 */
	private GSVideoCapture mVideoCapture;

	public void switchBeauty(boolean beautyStatus) {
		mVideoCapture.switchBeauty(beautyStatus);
	}

	public GSLocalVideoView(Context context) {
		this(context, null);
	}


	public GSLocalVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GSLocalVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Builds the child, adds it full-size and centered, then creates the capture object around it,
	 * so mVideoCapture is set once a constructor returns.
	 */
	private void init() {
		setBackgroundColor(Color.BLACK);
		if (type == IGSLocalVideoViewType.TYPE_TEXTUREVIEW) {
			mVideoViewImp = new GSTextureView(getContext());
			((GSTextureView) mVideoViewImp).setOnTextureViewListener(this);
		} else {
			mVideoViewImp = new GSGlSurfaceView(getContext());
			((GSGlSurfaceView) mVideoViewImp).setOnGlSurfaceViewListener(this);
		}
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView((View) mVideoViewImp, lp);
		mVideoCapture = new GSVideoCapture(getContext(), mVideoViewImp);
		mVideoCapture.setOnCaptureCallBack(this);
	}

	@Override
	public void setGSLocalVideoViewType(IGSLocalVideoViewType type) {
		this.type = type;
	}

	@Override
	public boolean isCameraSwitchEnable() {
		return mVideoCapture.isCameraSwitchEnable();
	}

	@Override
	public void doCameraSwitch() {
		mVideoCapture.doCameraSwitch();
	}

	@Override
	public int getOrientation() {
		return mVideoCapture.getOrientation();
	}

	@Override
	public void setOrientation(int orientation) {
		mVideoCapture.setOrientation(orientation);
	}

	/**
	 * Always reports true, whatever the child surface's state.
	 */
	@Override
	public boolean isHolderCreated() {
		return true;
	}

	@Override
	public boolean close() {
		return mVideoCapture.close();
	}

	/**
	 * capture.open runs at once, but cameraOpen is posted so it runs after the view is made
	 * visible; the return value is always false.
	 */
	@Override
	public boolean open(Object videoParam, IVideoCoreInterface videoCore) {
		mVideoCapture.open(videoParam, videoCore);
		post(new Runnable() {
			@Override
			public void run() {
				// Going through the setVisibility override also makes the child visible.
				if (getVisibility() != VISIBLE) {
					setVisibility(VISIBLE);
				}
				mVideoCapture.cameraOpen();
			}
		});
		return false;
	}


	@Override
	public Camera getCamera() {
		return mVideoCapture.getCamera();
	}

	@Override
	public void setHardEncode(boolean bHardEncode) {
		mVideoCapture.setHardEncode(bHardEncode);
	}

	@Override
	public boolean isVideoHardEncode() {
		return mVideoCapture.isVideoHardEncode();
	}

	@Override
	public void setVideoSize(int width, int height) {
		mVideoCapture.setVideoSize(getContext(), width, height);
	}

	/**
	 * 设置摄像头权限监听器
	 */
	@Override
	public void setOnCameraPermissionListener(ILocalVideoView.OnCameraPermissionListener onCameraPermissionListener) {
		mVideoCapture.setOnCameraPermissionListener(onCameraPermissionListener);
	}

	/**
	 * 设置摄像头打开情况监听器
	 */
	@Override
	public void setOnCameraInfoListener(ILocalVideoView.OnCameraInfoListener onCameraInfoListener) {
		mVideoCapture.setOnCameraInfoListener(onCameraInfoListener);
	}

	/**
	 * 摄像头创建好后，进行预览回调
	 */
	@Override
	public boolean onSetPreviewHolder(Camera camera) throws IOException {
		return false;
	}


	/**
	 * The renderer is built with the surface size before surfaceAvailable, so capture starts with
	 * a renderer in place.
	 */
	@Override
	public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
		mVideoCapture.initTextureRender(surface, width, height);
		surfaceAvailable();
	}

	@Override
	public void onSurfaceTextureSizeChanged(int width, int height) {
		mVideoCapture.changeSizeTextureRender(width, height);
	}

	/**
	 * Only the camera is released here; the texture renderer is released in release().
	 */
	@Override
	public void onSurfaceTextureDestroyed(SurfaceTexture surface) {
		releaseCamera();
	}

	/**
	 * Releases the GL renderer before the camera.
	 */
	@Override
	public void onGlDetachedFromWindow() {
		mVideoCapture.releaseGlViewRender();
		releaseCamera();
	}

	@Override
	public void onGlAttachedToWindow() {
		surfaceAvailable();
	}

	/**
	 * 释放摄像头
	 */
	private void releaseCamera() {
		if (mVideoCapture != null) {
			GenseeLog.d(TAG, "videocapture releaseCamera");
			mVideoCapture.releaseCamera();
		}
	}

	private void surfaceAvailable() {
		if (mVideoCapture != null) {
			GenseeLog.d(TAG, "videocapture surfaceAvailable capture.isPreviewing() = " + mVideoCapture.isPreviewing());
			mVideoCapture.surfaceAvailable();
		}
	}


	/**
	 * Applies the same visibility to the child, so hiding the layout also hides the preview
	 * surface.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		((View) mVideoViewImp).setVisibility(visibility);
	}

	/**
	 * Has an effect only for the GL child; TextureView has no z-order setting.
	 */
	public void setZOrderMediaOverlay(boolean b) {
		if (mVideoViewImp instanceof GSGlSurfaceView) {
			((GSGlSurfaceView) mVideoViewImp).setZOrderMediaOverlay(true);
		}
	}

	public void setZOrderOnTop(boolean b) {
		if (mVideoViewImp instanceof GSGlSurfaceView) {
			((GSGlSurfaceView) mVideoViewImp).setZOrderOnTop(true);
		}
	}

	/**
	 * The texture renderer is released only for the TextureView child; the GL child releases its
	 * renderer in onGlDetachedFromWindow.
	 */
	@Override
	public void release() {
		mVideoCapture.release();
		if (mVideoViewImp instanceof GSTextureView && mVideoCapture != null) {
			mVideoCapture.releaseTextureRender();
		}
	}

	@Override
	public void setVideoCore(IVideoCoreInterface videoCore) {
		mVideoCapture.setVideoCore(videoCore);
	}

	public void setVideoDataPng(Bitmap bitmap) {
		mVideoCapture.setVideoDataPng(bitmap);
	}

	public void setVideoDataPng(Bitmap bitmap, int levelTopMargins, int levelRightMargins, int remoteTopMargins, int remoteRightMargins) {
		mVideoCapture.setVideoDataPng(bitmap, levelTopMargins, levelRightMargins, remoteTopMargins, remoteRightMargins);
	}

	@Override
	public void setHardEncodeDataCallback(OnVideoHardEncodeDataCallback onVideoHardEncodeDataCallback) {
		mVideoCapture.setHardEncodeDataCallback(onVideoHardEncodeDataCallback);
	}

	@Override
	public void setFps(int nFps) {
		mVideoCapture.setFps(nFps);
	}

	@Override
	public void setBitRate(int nBitRate) {
		mVideoCapture.setBitRate(nBitRate);
	}
}
