/*
 * A GLSurfaceView that reports being attached to or detached from a window to one optional
 * listener. The owning layout uses these events to start and tear down rendering and the camera.
 */
package com.gensee.view.beauty;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

class GSGlSurfaceView extends GLSurfaceView implements IGSLocalVideoViewImp {
    private OnGlSurfaceViewListener mOnGlSurfaceViewListener;

    public void setOnGlSurfaceViewListener(OnGlSurfaceViewListener onGlSurfaceViewListener) {
        this.mOnGlSurfaceViewListener = onGlSurfaceViewListener;
    }

    /**
     * Implemented by GSLocalVideoView to follow this view's window lifecycle.
     */
    public interface OnGlSurfaceViewListener {
        void onGlDetachedFromWindow();

        void onGlAttachedToWindow();
    }

    public GSGlSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GSGlSurfaceView(Context context) {
        super(context);
    }


    /**
     * Calls super first so GLSurfaceView finishes its own detach work before the listener releases
     * rendering.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mOnGlSurfaceViewListener != null) {
            mOnGlSurfaceViewListener.onGlDetachedFromWindow();
        }
    }

    /**
     * Calls super first so the GL view is attached before the listener marks the surface
     * available.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mOnGlSurfaceViewListener != null) {
            mOnGlSurfaceViewListener.onGlAttachedToWindow();
        }
    }
}
