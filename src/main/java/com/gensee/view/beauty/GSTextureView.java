/*
 * A TextureView that acts as its own SurfaceTextureListener and passes surface events to one
 * optional listener, which is GSLocalVideoView here. The available, size-changed and destroyed
 * events are passed on; the size change drops the SurfaceTexture argument, and per-frame updates
 * are ignored.
 */
package com.gensee.view.beauty;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

class GSTextureView extends TextureView implements TextureView.SurfaceTextureListener, IGSLocalVideoViewImp {

    private OnTextureViewListener mOnTextureViewListener;

    public void setOnTextureViewListener(OnTextureViewListener onTextureViewListener) {
        this.mOnTextureViewListener = onTextureViewListener;
    }

    public interface OnTextureViewListener {
        void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height);

        void onSurfaceTextureSizeChanged(int width, int height);

        void onSurfaceTextureDestroyed(SurfaceTexture surface);
    }

    /**
     * Registers itself as listener during construction, so no surface event is missed once the
     * view is attached.
     */
    public GSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setSurfaceTextureListener(this);
    }

    /**
     * Builds the view with no attributes.
     */
    public GSTextureView(Context context) {
        this(context, null);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mOnTextureViewListener != null) {
            mOnTextureViewListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mOnTextureViewListener != null) {
            mOnTextureViewListener.onSurfaceTextureSizeChanged(width, height);
        }
    }

    /**
     * Returning true tells TextureView to release the SurfaceTexture itself after this callback.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mOnTextureViewListener != null) {
            mOnTextureViewListener.onSurfaceTextureDestroyed(surface);
        }
        return true;
    }

    /**
     * Per-frame updates are not passed to the listener.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

}
