/*
 * Calls the native VideoCoreLibrary inside the shared sandbox. One test sends an 8x8 frame through
 * OnRotationCropData at six rotation values and checks every byte that reaches the core. One
 * converts solid red, white and black between RGBA, ARGB and YV12 and compares exact values. One
 * runs a four-colour image from RGBA to YV12 and back, allowing at most 3 per channel of
 * difference.
 */
package com.gensee.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gensee.CaptureTestBase;
import com.gensee.view.VideoCapture;

import org.junit.Test;

import java.util.Arrays;

/**
 * The native colour conversions, and the crop and rotation that every sent frame goes through.
 */
public class VideoCoreLibraryTest extends CaptureTestBase {

    /**
     * An 8x8 frame, Y = index, U = 100 + index, V = 150 + index, cropped to its centre 4x2: Y rows 2
     * and 3, columns 2 to 5; chroma row 1, columns 1 and 2.
     */
    @Test
    public void cropsAndRotatesIntoTheCapture() throws Exception {
        // 96 bytes hold 64 luma bytes followed by two 16-byte 4x4 chroma planes.
        byte[] frame = new byte[96];
        for (int i = 0; i < 64; i++) {
            frame[i] = (byte) i;
        }
        for (int i = 0; i < 16; i++) {
            frame[64 + i] = (byte) (100 + i);
            frame[80 + i] = (byte) (150 + i);
        }
        VideoCapture capture = new VideoCapture();
        // The capture is opened with the recording core, so frames handed to it land in
        // core.frames.
        capture.open(param(320, 240), core);
        // Each row gives a rotation value, the expected width and height, then the 8 luma bytes
        // and 4 chroma bytes that should be sent. At rotation 0 the frame is 4x2 with Y 18 to 21
        // and 26 to 29, and chroma index 5 and 6 give 105, 106 and 155, 156. Value 1 reverses each
        // row, and value 2 reverses the row order.
        int[][] expected = {
                {0, 4, 2, 18, 19, 20, 21, 26, 27, 28, 29, 105, 106, 155, 156},
                {90, 2, 4, 26, 18, 27, 19, 28, 20, 29, 21, 105, 106, 155, 156},
                {180, 4, 2, 29, 28, 27, 26, 21, 20, 19, 18, 106, 105, 156, 155},
                {270, 2, 4, 21, 29, 20, 28, 19, 27, 18, 26, 106, 105, 156, 155},
                {1, 4, 2, 21, 20, 19, 18, 29, 28, 27, 26, 106, 105, 156, 155},
                {2, 4, 2, 26, 27, 28, 29, 18, 19, 20, 21, 105, 106, 155, 156}};
        for (int[] want : expected) {
            VideoCoreLibrary.OnRotationCropData(frame, 8, 8, want[0], 4, capture, 2, 0);
            Frame sent = core.next();
            assertEquals(want[1], sent.width);
            assertEquals(want[2], sent.height);
            // A 4x2 frame holds 4 x 2 x 3 / 2 = 12 bytes, so the whole frame is compared.
            int[] got = new int[12];
            for (int i = 0; i < 12; i++) {
                got[i] = sent.data[i] & 0xFF;
            }
            assertArrayEquals(Arrays.copyOfRange(want, 3, 15), got);
        }
        // With these arguments the sent frame keeps the full width of 8.
        VideoCoreLibrary.OnRotationCropData(frame, 8, 8, 0, 100, capture, 0, 0);
        assertEquals(8, core.next().width);
    }

    @Test
    public void convertsKnownColours() {
        byte[] red = new byte[6];
        // The input is opaque red in RGBA order. A 2x2 YV12 frame is 4 Y bytes, then one V byte
        // and one U byte, so the expected values are Y 82, V 240 and U 90.
        VideoCoreLibrary.RGBAtoYV12(new int[]{0xFF0000FF, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF}, 2, 2, red);
        assertArrayEquals(new byte[]{82, 82, 82, 82, (byte) 240, 90}, red);
        byte[] fromBytes = new byte[6];
        // The same red as bytes R, G, B, A = 255, 0, 0, 255, where -1 is 0xFF.
        byte[] rgba = {-1, 0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1};
        VideoCoreLibrary.RGBABYTEtoYV12(rgba, 2, 2, fromBytes);
        assertArrayEquals(red, fromBytes);

        int[] pixels = new int[4];
        VideoCoreLibrary.YUVtoRBGA(red, 2, 2, pixels);
        // Read in RGBA order this is red 255, green 1, blue 0 and alpha 255, so the round trip is
        // off by 1 in green.
        assertEquals(0xFF0100FF, pixels[0]);
        VideoCoreLibrary.YUVtoARBG(red, 2, 2, pixels);
        // The same pixel in ARGB order.
        assertEquals(0xFFFF0100, pixels[3]);
        // Y 235 on the top row and 16 on the bottom row, with neutral chroma 128, decode to pure
        // white and pure black.
        VideoCoreLibrary.YUVtoARBG(new byte[]{(byte) 235, (byte) 235, 16, 16, (byte) 128, (byte) 128}, 2, 2, pixels);
        assertArrayEquals(new int[]{0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000}, pixels);
    }

    @Test
    public void roundTripKeepsColours() {
        int[] in = new int[16];
        for (int i = 0; i < 16; i++) {
            // Splits the 4x4 image into four 2x2 blocks of one colour each, so chroma subsampling
            // loses nothing. i / 8 picks the top or bottom half and (i % 4) / 2 picks the left or
            // right; i = 10 falls in block 3.
            int block = (i / 8) * 2 + (i % 4) / 2;
            // Block 0 is R 40, G 200, B 90 and block 3 is R 190, G 80, B 180, all with alpha 255.
            in[i] = (40 + 50 * block) << 24 | (200 - 40 * block) << 16 | (90 + 30 * block) << 8 | 0xFF;
        }
        byte[] yv12 = new byte[24];
        VideoCoreLibrary.RGBAtoYV12(in, 4, 4, yv12);
        int[] out = new int[16];
        VideoCoreLibrary.YUVtoRBGA(yv12, 4, 4, out);
        for (int i = 0; i < 16; i++) {
            // All four bytes are checked, alpha included.
            for (int shift = 0; shift < 32; shift += 8) {
                int diff = Math.abs((in[i] >>> shift & 0xFF) - (out[i] >>> shift & 0xFF));
                assertTrue("pixel " + i + " channel " + shift + " off by " + diff, diff <= 3);
            }
        }
    }
}
