/*
 * Declares static native routines that take a frame buffer with its width and height and fill a
 * caller-supplied output array, plus a rotate-and-crop call; the class initializer loads
 * stlport_shared before android_videocore.
 */
package com.gensee.convert;

public class VideoCoreLibrary {

	static {
		System.loadLibrary("stlport_shared");
		System.loadLibrary("android_videocore");
	}

	public static native void YUVtoRBGA(byte[] data, int width, int height, int[] output);
	public static native void YUVtoARBG(byte[] data, int width, int height, int[] output);
	
	public static native void RGBAtoYV12(int[] input, int width, int height, byte[] output);
	
	public static native void RGBABYTEtoYV12(byte[] input, int width, int height, byte[] output);
	
	public static native void OnRotationCropData(byte[] yDataIn, int width, int height, int degrees, int cropWidth, Object obj, int cropHeight, int bitrate);

}
