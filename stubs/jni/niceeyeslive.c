/*
 * Stand-in for the live native library "niceeyeslive", the camera renderer and face tracker of
 * live mode, which are not rebuilt here. It is plain C: it keeps what it is given (frame size,
 * rotation, mirror flag, eye colour, blend, encoder pixel format), copies the last camera frame
 * (NV21) in jniProcessFrame, draws nothing to the Surface, tracks no face (TrackingFace reports 0,
 * no face, so the face guide overlay stays shown), and CaptureImage fills a bitmap from the last
 * frame: NV21 to ARGB, mirrored and rotated as NDKInit said. While recording, jniProcessFrame writes
 * that frame back into the buffer in the encoder's layout (SetEncoderPixelFormat), which
 * ActivityLiveBase then hands to the recorder. Bitmaps are read and written through JNI calls to
 * Bitmap.getWidth/getHeight/getPixels/setPixels. Every function returns 0 on success.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define ERR_ARGUMENT 1     /* a null or wrongly sized argument */
#define ERR_NOT_INIT 2     /* NDKInit has not succeeded yet */
#define ERR_NO_FRAME 3     /* no frame has come since NDKInit */
#define ERR_MEMORY 4
#define ERR_JAVA 5         /* a Bitmap call threw */

/* NDKInit */
static int frameW, frameH, surfW, frameRot, enableFlip;
/* jniProcessFrame */
static unsigned char *lastFrame;
static size_t lastFrameSize;
static int haveFrame;
static float eyeBlend;
static int recording;
/* eye colour: 0 none, 1 bitmap, 2 hsv */
static int eyeMode;
static jint *eyePixels;
static int eyeW, eyeH;
static int eyeHue;
static float eyeSat, eyeVal;
static int eyePreserve;
/* SetEncoderPixelFormat */
static int encoderPixelFormat;
/* jniFaceTrackerInitAsset */
static char detectionModel[256], landmarkModel[256];

static int bitmapSize(JNIEnv *env, jobject bitmap, int *w, int *h)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
	*w = (*env)->CallIntMethod(env, bitmap, getWidth);
	*h = (*env)->CallIntMethod(env, bitmap, getHeight);
	(*env)->DeleteLocalRef(env, cls);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return ERR_JAVA;
	}
	return 0;
}

/* Calls Bitmap.getPixels or setPixels(int[], 0, w, 0, 0, w, h) on the whole bitmap. */
static int bitmapPixels(JNIEnv *env, jobject bitmap, const char *method, jintArray array, int w, int h)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID mid = (*env)->GetMethodID(env, cls, method, "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, mid, array, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, cls);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return ERR_JAVA;
	}
	return 0;
}

static void keepString(JNIEnv *env, jstring s, char *dest, size_t size)
{
	dest[0] = 0;
	if (s == NULL)
		return;
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars == NULL)
		return;
	strncpy(dest, chars, size - 1);
	dest[size - 1] = 0;
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static int clamp255(int v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* ---- ActivityLiveBase ---- */

JNIEXPORT jint JNICALL
Java_com_brirato_niceeyeslive_ActivityLiveBase_NeonType(JNIEnv *env, jclass cls)
{
	return 0; /* plain C, no NEON path */
}

JNIEXPORT jint JNICALL
Java_com_brirato_niceeyeslive_ActivityLiveBase_NDKInit(JNIEnv *env, jclass cls, jint inFrameW, jint inFrameH,
		jint inSurfW, jint inFrameRot, jint inEnableFlip, jobject previewOut, jobject watermark)
{
	if (inFrameW <= 0 || inFrameH <= 0)
		return ERR_ARGUMENT;
	if (inFrameRot != 0 && inFrameRot != 90 && inFrameRot != 180 && inFrameRot != 270)
		return ERR_ARGUMENT;

	size_t size = (size_t)inFrameW * inFrameH * 3 / 2;
	if (size != lastFrameSize) {
		unsigned char *buf = realloc(lastFrame, size);
		if (buf == NULL)
			return ERR_MEMORY;
		lastFrame = buf;
		lastFrameSize = size;
	}
	frameW = inFrameW;
	frameH = inFrameH;
	surfW = inSurfW;
	frameRot = inFrameRot;
	enableFlip = inEnableFlip;
	/* A frame from before this call may belong to another camera or size. */
	haveFrame = 0;
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_brirato_niceeyeslive_ActivityLiveBase_jniFaceTrackerInitAsset(JNIEnv *env, jclass cls,
		jstring regModelPath, jstring shapeModelPath, jobject assetManager)
{
	keepString(env, regModelPath, detectionModel, sizeof(detectionModel));
	keepString(env, shapeModelPath, landmarkModel, sizeof(landmarkModel));
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_brirato_niceeyeslive_ActivityLiveBase_TrackingFace(JNIEnv *env, jclass cls)
{
	return 0; /* no face */
}

JNIEXPORT jint JNICALL
Java_com_brirato_niceeyeslive_ActivityLiveBase_SetEncoderPixelFormat(JNIEnv *env, jclass cls, jint pixelFormat)
{
	encoderPixelFormat = pixelFormat;
	return 0;
}

/*
 * Output pixel (x, y) of the rotated frame is read from the frame turned clockwise by the NDKInit
 * rotation; with the mirror flag the frame's rows are taken bottom to top first. With the 0/180
 * swap that ActivityLiveBase makes for the front camera, this shows the front camera's picture
 * upright and mirrored.
 */
static void sourcePixel(int x, int y, int *sx, int *sy)
{
	switch (frameRot) {
		case 90: *sx = y; *sy = frameH - 1 - x; break;
		case 180: *sx = frameW - 1 - x; *sy = frameH - 1 - y; break;
		case 270: *sx = frameW - 1 - y; *sy = x; break;
		default: *sx = x; *sy = y; break;
	}
	if (enableFlip)
		*sy = frameH - 1 - *sy;
}

/*
 * The last frame, rotated and mirrored like the capture, in the encoder's layout (the recorder
 * was started with the rotated size): 19 = I420 (Y, U and V planes), otherwise 21 = NV12 (Y, then
 * U,V pairs). Chroma is taken once per 2x2 block.
 */
static void encoderFrame(unsigned char *out)
{
	int outW = (frameRot == 90 || frameRot == 270) ? frameH : frameW;
	int outH = (frameRot == 90 || frameRot == 270) ? frameW : frameH;
	unsigned char *chroma = out + (size_t)outW * outH;
	const unsigned char *vu = lastFrame + (size_t)frameW * frameH;
	for (int y = 0; y < outH; y++) {
		for (int x = 0; x < outW; x++) {
			int sx, sy;
			sourcePixel(x, y, &sx, &sy);
			out[(size_t)y * outW + x] = lastFrame[(size_t)sy * frameW + sx];
			if ((x | y) & 1)
				continue;
			const unsigned char *p = vu + (size_t)(sy / 2) * frameW + (sx / 2) * 2;
			size_t c = (size_t)(y / 2) * (outW / 2) + x / 2;
			if (encoderPixelFormat == 19) {
				chroma[c] = p[1];
				chroma[(size_t)outW * outH / 4 + c] = p[0];
			} else {
				chroma[2 * c] = p[1];
				chroma[2 * c + 1] = p[0];
			}
		}
	}
}

/* The bitmap must have the rotated frame size. */
JNIEXPORT jint JNICALL
Java_com_brirato_niceeyeslive_ActivityLiveBase_CaptureImage(JNIEnv *env, jclass cls, jobject target)
{
	if (target == NULL)
		return ERR_ARGUMENT;
	if (lastFrame == NULL)
		return ERR_NOT_INIT;
	if (!haveFrame)
		return ERR_NO_FRAME;

	int outW, outH;
	if (bitmapSize(env, target, &outW, &outH) != 0)
		return ERR_JAVA;
	int rotated = (frameRot == 90 || frameRot == 270);
	if (outW != (rotated ? frameH : frameW) || outH != (rotated ? frameW : frameH))
		return ERR_ARGUMENT;

	jint *pixels = malloc((size_t)outW * outH * sizeof(jint));
	if (pixels == NULL)
		return ERR_MEMORY;

	const unsigned char *vu = lastFrame + (size_t)frameW * frameH;
	for (int y = 0; y < outH; y++) {
		for (int x = 0; x < outW; x++) {
			int sx, sy;
			sourcePixel(x, y, &sx, &sy);

			/* NV21: full Y plane, then interleaved V,U at half resolution (full-range BT.601). */
			int c = lastFrame[(size_t)sy * frameW + sx];
			const unsigned char *p = vu + (size_t)(sy / 2) * frameW + (sx / 2) * 2;
			int e = p[0] - 128;
			int d = p[1] - 128;
			int r = clamp255((c * 256 + 359 * e + 128) >> 8);
			int g = clamp255((c * 256 - 88 * d - 183 * e + 128) >> 8);
			int b = clamp255((c * 256 + 454 * d + 128) >> 8);
			pixels[(size_t)y * outW + x] = (jint)(0xFF000000u | ((uint32_t)r << 16) | ((uint32_t)g << 8) | (uint32_t)b);
		}
	}

	int result = ERR_MEMORY;
	jintArray array = (*env)->NewIntArray(env, outW * outH);
	if (array != NULL) {
		(*env)->SetIntArrayRegion(env, array, 0, outW * outH, pixels);
		result = bitmapPixels(env, target, "setPixels", array, outW, outH);
		(*env)->DeleteLocalRef(env, array);
	}
	else
		(*env)->ExceptionClear(env);
	free(pixels);
	return result;
}

/* ---- ActivityLive ---- */

JNIEXPORT jint JNICALL
Java_com_brirato_niceeyeslive_ActivityLive_jniProcessFrame(JNIEnv *env, jclass cls, jbyteArray fromYUVBuf,
		jobject toSurface, jfloat inEyeBlend, jint inRecording)
{
	if (lastFrame == NULL)
		return ERR_NOT_INIT;
	if (fromYUVBuf == NULL || (size_t)(*env)->GetArrayLength(env, fromYUVBuf) < lastFrameSize)
		return ERR_ARGUMENT;

	(*env)->GetByteArrayRegion(env, fromYUVBuf, 0, (jsize)lastFrameSize, (jbyte *)lastFrame);
	haveFrame = 1;
	eyeBlend = inEyeBlend;
	recording = inRecording;
	if (recording) {
		unsigned char *out = malloc(lastFrameSize);
		if (out == NULL)
			return ERR_MEMORY;
		encoderFrame(out);
		(*env)->SetByteArrayRegion(env, fromYUVBuf, 0, (jsize)lastFrameSize, (jbyte *)out);
		free(out);
	}
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_brirato_niceeyeslive_ActivityLive_jniSetEyeColorBitmap(JNIEnv *env, jclass cls, jobject bitmap,
		jboolean preserveOriginal)
{
	if (bitmap == NULL)
		return ERR_ARGUMENT;

	/* The caller recycles the bitmap right after this call, so its pixels are copied. */
	int w, h;
	if (bitmapSize(env, bitmap, &w, &h) != 0)
		return ERR_JAVA;
	if (w <= 0 || h <= 0)
		return ERR_ARGUMENT;
	jintArray array = (*env)->NewIntArray(env, w * h);
	if (array == NULL) {
		(*env)->ExceptionClear(env);
		return ERR_MEMORY;
	}
	int result = bitmapPixels(env, bitmap, "getPixels", array, w, h);
	if (result == 0) {
		jint *buf = realloc(eyePixels, (size_t)w * h * sizeof(jint));
		if (buf == NULL)
			result = ERR_MEMORY;
		else {
			(*env)->GetIntArrayRegion(env, array, 0, w * h, buf);
			eyePixels = buf;
			eyeW = w;
			eyeH = h;
			eyePreserve = preserveOriginal;
			eyeMode = 1;
		}
	}
	(*env)->DeleteLocalRef(env, array);
	return result;
}

JNIEXPORT jint JNICALL
Java_com_brirato_niceeyeslive_ActivityLive_jniSetEyeColorHSV(JNIEnv *env, jclass cls, jint hue,
		jfloat saturation, jfloat brightness, jboolean preserveOriginal)
{
	eyeHue = hue;
	eyeSat = saturation;
	eyeVal = brightness;
	eyePreserve = preserveOriginal;
	eyeMode = 2;
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_brirato_niceeyeslive_ActivityLive_jniSetEyeColorNone(JNIEnv *env, jclass cls)
{
	eyeMode = 0;
	return 0;
}
