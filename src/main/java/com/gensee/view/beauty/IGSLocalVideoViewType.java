/*
 * Choice between a TextureView and a GLSurfaceView preview.
 */
package com.gensee.view.beauty;

public enum IGSLocalVideoViewType {
    TYPE_TEXTUREVIEW,
    TYPE_GLSURFACEVIEW
}
