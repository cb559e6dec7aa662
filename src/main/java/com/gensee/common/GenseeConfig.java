package com.gensee.common;

/**
 * ColorFormatConversion reads isTV on every convert, so it must be set before capture starts.
 */
public class GenseeConfig {
    /**
     * On a TV the camera previews NV21 instead of YV12.
     */
    public static boolean isTV = false;
}
