package com.gensee.media;

import com.gensee.common.GenseeConfig;

/**
 * Turns a camera preview frame into I420 (the Y plane, then U, then V), the frame format 16 that is
 * sent. The camera gives YV12 (Y, V, U), or NV21 (Y, then interleaved V and U) when
 * GenseeConfig.isTV.
 */
public class ColorFormatConversion {
    private byte[] out;

    public static ColorFormatConversion createConversion() {
        return new ColorFormatConversion();
    }

    /**
     * The returned array is reused by the next call.
     */
    public byte[] convert(byte[] data, int width, int height) {
        int ySize = width * height;
        int cSize = ySize / 4;
        // The buffer is reallocated only when the frame size changes; 320x240 gives 76800 + 2 *
        // 19200 = 115200 bytes.
        if (out == null || out.length != ySize + 2 * cSize) {
            out = new byte[ySize + 2 * cSize];
        }
        System.arraycopy(data, 0, out, 0, ySize);
        if (GenseeConfig.isTV) {
            for (int i = 0; i < cSize; i++) {
                // NV21 pairs hold V at even and U at odd offsets; V goes to the third plane, U to
                // the second.
                out[ySize + cSize + i] = data[ySize + 2 * i];
                out[ySize + i] = data[ySize + 2 * i + 1];
            }
        } else {
            // YV12 has V before U, so the two chroma planes swap places.
            System.arraycopy(data, ySize + cSize, out, ySize, cSize);
            System.arraycopy(data, ySize, out, ySize + cSize, cSize);
        }
        return out;
    }
}
