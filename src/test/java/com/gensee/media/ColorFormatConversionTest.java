/*
 * Checks that camera frames come out of the conversion as I420: a 4x2 YV12 frame by default, and a
 * 4x2 NV21 frame while GenseeConfig.isTV is set.
 */
package com.gensee.media;

import static org.junit.Assert.assertArrayEquals;

import com.gensee.CaptureTestBase;
import com.gensee.common.GenseeConfig;

import org.junit.Test;

public class ColorFormatConversionTest extends CaptureTestBase {
    /**
     * Eight luma bytes, then U (20, 21), then V (30, 31).
     */
    private static final byte[] I420 = {1, 2, 3, 4, 5, 6, 7, 8, 20, 21, 30, 31};

    @Test
    public void cameraFramesComeOutAsI420() {
        ColorFormatConversion conversion = ColorFormatConversion.createConversion();
        byte[] yv12 = {1, 2, 3, 4, 5, 6, 7, 8, 30, 31, 20, 21};
        assertArrayEquals(I420, conversion.convert(yv12, 4, 2).clone());
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21};
        GenseeConfig.isTV = true;
        try {
            assertArrayEquals(I420, conversion.convert(nv21, 4, 2));
        } finally {
            // isTV is a static flag, so it is reset even when the assertion fails, keeping it out
            // of later tests.
            GenseeConfig.isTV = false;
        }
    }
}
