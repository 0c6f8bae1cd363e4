/*
 * Stand-in for the face engine's native library libFaceDetector500 (the natives of
 * vipl.ict.cn.facedetector500.VIPLFaceDetectorUtils); the engine itself cannot be had here.
 * Plain stand-in, not a face detector: FaceDetect returns the box {x, y, width, height} of the
 * pixels whose colour differs from the top-left corner colour (zeros when there are none or the box
 * is below the min face size); Evaluate reports a frontal pose; Scobel returns the mean Sobel
 * gradient of the face box; the model calls succeed without reading any model.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define COLOUR_TOLERANCE 32

static int min_face = 20;

JNIEXPORT jboolean JNICALL Java_vipl_ict_cn_facedetector500_VIPLFaceDetectorUtils_Initialize(
        JNIEnv *env, jobject self, jstring modelPath, jint threadNum) {
    return JNI_TRUE;
}

/* img holds width * height RGBA pixels, 4 bytes each. */
JNIEXPORT jintArray JNICALL Java_vipl_ict_cn_facedetector500_VIPLFaceDetectorUtils_FaceDetect(
        JNIEnv *env, jobject self, jbyteArray img, jint width, jint height, jintArray param) {
    jint box[4] = {0, 0, 0, 0};
    jsize len = img == NULL ? 0 : (*env)->GetArrayLength(env, img);
    if (width > 0 && height > 0 && len >= (jsize) width * height * 4) {
        jbyte *p = (*env)->GetByteArrayElements(env, img, NULL);
        const unsigned char *px = (const unsigned char *) p;
        int minX = width, minY = height, maxX = -1, maxY = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                const unsigned char *q = px + ((size_t) y * width + x) * 4;
                if (abs(q[0] - px[0]) > COLOUR_TOLERANCE || abs(q[1] - px[1]) > COLOUR_TOLERANCE
                        || abs(q[2] - px[2]) > COLOUR_TOLERANCE) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        (*env)->ReleaseByteArrayElements(env, img, p, JNI_ABORT);
        if (maxX >= 0 && maxX - minX + 1 >= min_face && maxY - minY + 1 >= min_face) {
            box[0] = minX;
            box[1] = minY;
            box[2] = maxX - minX + 1;
            box[3] = maxY - minY + 1;
        }
    }
    jintArray out = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, out, 0, 4, box);
    return out;
}

/* Pose as {score, yaw, pitch, roll}: always a frontal face. */
JNIEXPORT jfloatArray JNICALL Java_vipl_ict_cn_facedetector500_VIPLFaceDetectorUtils_Evaluate(
        JNIEnv *env, jobject self, jbyteArray source, jint sourceWidth, jint sourceHeight,
        jintArray points) {
    jfloat pose[4] = {1.0f, 0.0f, 0.0f, 0.0f};
    jfloatArray out = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, out, 0, 4, pose);
    return out;
}

/* gray holds the face box (faceRect[2] x faceRect[3]) as 3 bytes per pixel. */
JNIEXPORT jdouble JNICALL Java_vipl_ict_cn_facedetector500_VIPLFaceDetectorUtils_Scobel(
        JNIEnv *env, jobject self, jbyteArray gray, jintArray faceRect, jintArray lines) {
    if (gray == NULL || faceRect == NULL || (*env)->GetArrayLength(env, faceRect) < 4)
        return 0;
    jint rect[4];
    (*env)->GetIntArrayRegion(env, faceRect, 0, 4, rect);
    int w = rect[2], h = rect[3];
    jsize len = (*env)->GetArrayLength(env, gray);
    if (w < 3 || h < 3 || len < (jsize) w * h * 3)
        return 0;
    jbyte *p = (*env)->GetByteArrayElements(env, gray, NULL);
    const unsigned char *px = (const unsigned char *) p;
    double *lum = malloc(sizeof(double) * w * h);
    for (int i = 0; i < w * h; i++)
        lum[i] = (px[i * 3] + px[i * 3 + 1] + px[i * 3 + 2]) / 3.0;
    (*env)->ReleaseByteArrayElements(env, gray, p, JNI_ABORT);
    double sum = 0;
    for (int y = 1; y < h - 1; y++) {
        for (int x = 1; x < w - 1; x++) {
#define L(dx, dy) lum[(y + (dy)) * w + x + (dx)]
            double gx = L(1, -1) + 2 * L(1, 0) + L(1, 1) - L(-1, -1) - 2 * L(-1, 0) - L(-1, 1);
            double gy = L(-1, 1) + 2 * L(0, 1) + L(1, 1) - L(-1, -1) - 2 * L(0, -1) - L(1, -1);
#undef L
            sum += sqrt(gx * gx + gy * gy);
        }
    }
    free(lum);
    return sum / ((double) (w - 2) * (h - 2));
}

JNIEXPORT jboolean JNICALL Java_vipl_ict_cn_facedetector500_VIPLFaceDetectorUtils_ReleaseFaceDetector(
        JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_vipl_ict_cn_facedetector500_VIPLFaceDetectorUtils_InitFaceDetector(
        JNIEnv *env, jobject self, jstring modelPath, jstring threadCount) {
    min_face = 20;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_vipl_ict_cn_facedetector500_VIPLFaceDetectorUtils_SetMinFace(
        JNIEnv *env, jobject self, jint param) {
    min_face = param;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_vipl_ict_cn_facedetector500_VIPLFaceDetectorUtils_Destory(
        JNIEnv *env, jobject self) {
}
