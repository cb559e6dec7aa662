/*
 * The native video core behind com.gensee.convert.VideoCoreLibrary: YV12 <-> RGBA conversions
 * (BT.601, limited range) and the crop and rotation of every frame that VideoCapture sends.
 */
#include <jni.h>
#include <stdlib.h>

static int clip(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

static int rgb_to_y(int r, int g, int b) {
    return 16 + ((66 * r + 129 * g + 25 * b + 128) >> 8);
}

static int rgb_to_u(int r, int g, int b) {
    return 128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8);
}

static int rgb_to_v(int r, int g, int b) {
    return 128 + ((112 * r - 94 * g - 18 * b + 128) >> 8);
}

/* YV12 (Y, then V, then U) to pixels; argb != 0 gives 0xAARRGGBB, else 0xRRGGBBAA. */
static void yv12_to_pixels(JNIEnv *env, jbyteArray data, jint width, jint height, jintArray output, int argb) {
    int cw = width / 2, ch = height / 2;
    if ((*env)->GetArrayLength(env, data) < width * height + 2 * cw * ch
        || (*env)->GetArrayLength(env, output) < width * height) {
        return;
    }
    jbyte *yuv = (*env)->GetByteArrayElements(env, data, NULL);
    jint *out = (*env)->GetIntArrayElements(env, output, NULL);
    const unsigned char *y = (const unsigned char *) yuv;
    const unsigned char *v = y + width * height;
    const unsigned char *u = v + cw * ch;
    for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
            int c = 298 * (y[row * width + col] - 16);
            int ci = (row / 2) * cw + col / 2;
            int d = u[ci] - 128, e = v[ci] - 128;
            unsigned int r = clip((c + 409 * e + 128) >> 8);
            unsigned int g = clip((c - 100 * d - 208 * e + 128) >> 8);
            unsigned int b = clip((c + 516 * d + 128) >> 8);
            out[row * width + col] = (jint) (argb ? (0xFF000000u | r << 16 | g << 8 | b)
                                                  : (r << 24 | g << 16 | b << 8 | 0xFFu));
        }
    }
    (*env)->ReleaseIntArrayElements(env, output, out, 0);
    (*env)->ReleaseByteArrayElements(env, data, yuv, JNI_ABORT);
}

/* Pixels given as R, G, B per pixel (stride apart) to YV12; chroma is the mean of each 2x2 block. */
static void rgb_to_yv12(const unsigned char *r, const unsigned char *g, const unsigned char *b, int stride,
                        int width, int height, unsigned char *out) {
    int cw = width / 2, ch = height / 2;
    unsigned char *v = out + width * height;
    unsigned char *u = v + cw * ch;
    for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
            int i = (row * width + col) * stride;
            out[row * width + col] = (unsigned char) rgb_to_y(r[i], g[i], b[i]);
        }
    }
    for (int row = 0; row < ch; row++) {
        for (int col = 0; col < cw; col++) {
            int su = 0, sv = 0;
            for (int k = 0; k < 4; k++) {
                int i = ((2 * row + k / 2) * width + 2 * col + k % 2) * stride;
                su += rgb_to_u(r[i], g[i], b[i]);
                sv += rgb_to_v(r[i], g[i], b[i]);
            }
            u[row * cw + col] = (unsigned char) ((su + 2) / 4);
            v[row * cw + col] = (unsigned char) ((sv + 2) / 4);
        }
    }
}

JNIEXPORT void JNICALL Java_com_gensee_convert_VideoCoreLibrary_YUVtoRBGA(JNIEnv *env, jclass cls,
        jbyteArray data, jint width, jint height, jintArray output) {
    yv12_to_pixels(env, data, width, height, output, 0);
}

JNIEXPORT void JNICALL Java_com_gensee_convert_VideoCoreLibrary_YUVtoARBG(JNIEnv *env, jclass cls,
        jbyteArray data, jint width, jint height, jintArray output) {
    yv12_to_pixels(env, data, width, height, output, 1);
}

JNIEXPORT void JNICALL Java_com_gensee_convert_VideoCoreLibrary_RGBAtoYV12(JNIEnv *env, jclass cls,
        jintArray input, jint width, jint height, jbyteArray output) {
    int n = width * height;
    if ((*env)->GetArrayLength(env, input) < n
        || (*env)->GetArrayLength(env, output) < n + 2 * (width / 2) * (height / 2)) {
        return;
    }
    unsigned char *bytes = malloc((size_t) n * 4);
    if (bytes == NULL) {
        return;
    }
    jint *px = (*env)->GetIntArrayElements(env, input, NULL);
    for (int i = 0; i < n; i++) {
        unsigned int p = (unsigned int) px[i];
        bytes[4 * i] = (unsigned char) (p >> 24);
        bytes[4 * i + 1] = (unsigned char) (p >> 16);
        bytes[4 * i + 2] = (unsigned char) (p >> 8);
    }
    (*env)->ReleaseIntArrayElements(env, input, px, JNI_ABORT);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    rgb_to_yv12(bytes, bytes + 1, bytes + 2, 4, width, height, (unsigned char *) out);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    free(bytes);
}

JNIEXPORT void JNICALL Java_com_gensee_convert_VideoCoreLibrary_RGBABYTEtoYV12(JNIEnv *env, jclass cls,
        jbyteArray input, jint width, jint height, jbyteArray output) {
    if ((*env)->GetArrayLength(env, input) < width * height * 4
        || (*env)->GetArrayLength(env, output) < width * height + 2 * (width / 2) * (height / 2)) {
        return;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    const unsigned char *rgba = (const unsigned char *) in;
    rgb_to_yv12(rgba, rgba + 1, rgba + 2, 4, width, height, (unsigned char *) out);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
}

/*
 * Copies the w x h window at (x0, y0) of a plane into dst, turned clockwise by rot (0, 90, 180 or
 * 270), then mirrored left-right (mirror 1) or flipped top-bottom (mirror 2).
 */
static void transform_plane(const unsigned char *src, int stride, int x0, int y0, int w, int h,
                            unsigned char *dst, int rot, int mirror) {
    int ow = (rot == 90 || rot == 270) ? h : w;
    int oh = (rot == 90 || rot == 270) ? w : h;
    for (int oy = 0; oy < oh; oy++) {
        for (int ox = 0; ox < ow; ox++) {
            int x = mirror == 1 ? ow - 1 - ox : ox;
            int y = mirror == 2 ? oh - 1 - oy : oy;
            int sx, sy;
            switch (rot) {
                case 90: sx = y; sy = h - 1 - x; break;
                case 180: sx = w - 1 - x; sy = h - 1 - y; break;
                case 270: sx = w - 1 - y; sy = x; break;
                default: sx = x; sy = y; break;
            }
            dst[oy * ow + ox] = src[(y0 + sy) * stride + x0 + sx];
        }
    }
}

JNIEXPORT void JNICALL Java_com_gensee_convert_VideoCoreLibrary_OnRotationCropData(JNIEnv *env, jclass cls,
        jbyteArray yDataIn, jint width, jint height, jint degrees, jint cropWidth, jobject obj,
        jint cropHeight, jint bitrate) {
    int cw = (cropWidth <= 0 || cropWidth > width) ? width : cropWidth;
    int ch = (cropHeight <= 0 || cropHeight > height) ? height : cropHeight;
    cw &= ~1;
    ch &= ~1;
    int ySize = width * height, cSize = (width / 2) * (height / 2);
    if (obj == NULL || cw <= 0 || ch <= 0 || (*env)->GetArrayLength(env, yDataIn) < ySize + 2 * cSize) {
        return;
    }
    int rot = (degrees / 90 * 90) % 360;
    int mirror = degrees % 90;
    int x0 = ((width - cw) / 2) & ~1, y0 = ((height - ch) / 2) & ~1;
    int outW = (rot == 90 || rot == 270) ? ch : cw;
    int outH = (rot == 90 || rot == 270) ? cw : ch;
    int outY = cw * ch, outC = (cw / 2) * (ch / 2);

    jbyteArray result = (*env)->NewByteArray(env, outY + 2 * outC);
    if (result == NULL) {
        return;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, yDataIn, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
    const unsigned char *src = (const unsigned char *) in;
    unsigned char *dst = (unsigned char *) out;
    transform_plane(src, width, x0, y0, cw, ch, dst, rot, mirror);
    for (int p = 0; p < 2; p++) {
        transform_plane(src + ySize + p * cSize, width / 2, x0 / 2, y0 / 2, cw / 2, ch / 2,
                        dst + outY + p * outC, rot, mirror);
    }
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
    (*env)->ReleaseByteArrayElements(env, yDataIn, in, JNI_ABORT);

    jclass objClass = (*env)->GetObjectClass(env, obj);
    jmethodID sink = (*env)->GetMethodID(env, objClass, "onSinkCropRotationData", "([BIIII)V");
    if (sink != NULL) {
        (*env)->CallVoidMethod(env, obj, sink, result, outW, outH, 16, degrees);
    }
    (*env)->DeleteLocalRef(env, objClass);
    (*env)->DeleteLocalRef(env, result);
}
