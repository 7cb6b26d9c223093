/*
 * Stand-in for the native H.264 decoder library (libh264Decoder) that libs.H264Decoder loads; the
 * real one can't be had here. It does not decode H.264: decode() paints the RGB565 picture of the
 * frame's width and height from a hash of the frame's bytes, so that different frames give
 * different pictures. Handles are small slot numbers (Java passes them as int).
 */
#include <jni.h>
#include <stdint.h>

#define SLOTS 32

static volatile int used[SLOTS];
static int maxWidth[SLOTS], maxHeight[SLOTS];

JNIEXPORT jint JNICALL Java_libs_H264Decoder_open(JNIEnv *env, jobject self, jint maxW, jint maxH)
{
	for (int i = 0; i < SLOTS; i++) {
		if (__sync_bool_compare_and_swap(&used[i], 0, 1)) {
			maxWidth[i] = maxW;
			maxHeight[i] = maxH;
			return i + 1;
		}
	}
	return 0;
}

/* iparam: offset, length, out offset, out length, width, height; returns 0, or -1 for a bad frame */
JNIEXPORT jint JNICALL Java_libs_H264Decoder_decode(JNIEnv *env, jobject self, jint h, jbyteArray in, jbyteArray out,
		jintArray iparam)
{
	jint p[6];
	if (h < 1 || h > SLOTS || !used[h - 1] || in == NULL || out == NULL || iparam == NULL
			|| (*env)->GetArrayLength(env, iparam) < 6) {
		return -1;
	}
	(*env)->GetIntArrayRegion(env, iparam, 0, 6, p);
	jint off = p[0], len = p[1], outOff = p[2], outLen = p[3], w = p[4], ht = p[5];
	if (off < 0 || len <= 0 || off > (*env)->GetArrayLength(env, in) - len || w <= 0 || ht <= 0
			|| w > maxWidth[h - 1] || ht > maxHeight[h - 1] || outOff < 0 || (int64_t) w * ht * 2 > outLen
			|| outOff > (*env)->GetArrayLength(env, out) - w * ht * 2) {
		return -1;
	}
	jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
	uint32_t seed = 2166136261u;
	for (jint i = 0; i < len; i++) {
		seed = (seed ^ (uint8_t) src[off + i]) * 16777619u;
	}
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
	for (jint y = 0; y < ht; y++) {
		for (jint x = 0; x < w; x++) {
			uint16_t r = (seed + x) & 31, g = ((seed >> 5) + y) & 63, b = ((seed >> 11) + x + y) & 31;
			uint16_t px = (uint16_t) (r << 11 | g << 5 | b);
			jint at = outOff + (y * w + x) * 2;
			dst[at] = (jbyte) (px & 0xFF);
			dst[at + 1] = (jbyte) (px >> 8);
		}
	}
	(*env)->ReleaseByteArrayElements(env, out, dst, 0);
	return 0;
}

JNIEXPORT void JNICALL Java_libs_H264Decoder_close(JNIEnv *env, jobject self, jint h)
{
	if (h >= 1 && h <= SLOTS) {
		used[h - 1] = 0;
	}
}
