/* Stand-in for the InsightAR engine (camera tracking on a device), the natives of
 * com.netease.insightar.InsightARSession. It tracks no camera; everything comes from its inputs:
 * - support: 1; availability: 1 for engine type 0 (this engine), 0 for others; performance 1.0.
 * - init reads the JSON config file at the given path for "width" and "height" (the camera frame).
 *   No file: onARError(11); no sizes: onARError(12). Otherwise it runs and reports, on the calling
 *   thread, onARUpdate (state 1 tracking, reason 0, that size, an RGBA frame whose byte i is
 *   (frame + i) & 0xff, identity camera pose) then onARAnchorAdded: a marker (type 2) named after
 *   the file (base name without extension), valid, identity transform, extent (1, height/width).
 * - register keeps nothing (no key is checked); reset reports state 0 (frame 0); each
 *   update-on-GL-thread reports the next frame, state 1; update video texture returns the frame
 *   number; stop ends the run.
 * - hit test (x, y): a plane (type 0) with the marker's name, transform translated to (x, y, 0),
 *   center (x, y, 0, 1); valid (1) only while running with x and y in [0, 1], else 0.
 * - current engine: 0 while running, -1 otherwise; UV coords: the full-screen quad. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define VERSION 20000

static int running, width, height, frame;
static char identifier[256];

static void set_int(JNIEnv *env, jobject o, const char *name, int v) {
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"), v);
}

static jobject get_obj(JNIEnv *env, jobject o, const char *name, const char *sig) {
	jclass c = (*env)->GetObjectClass(env, o);
	return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, name, sig));
}

static void set_floats(JNIEnv *env, jobject o, const char *name, const float *v, int n) {
	jfloatArray a = get_obj(env, o, name, "[F");
	(*env)->SetFloatArrayRegion(env, a, 0, n, v);
}

static void call(JNIEnv *env, jobject session, const char *name, const char *sig, jobject arg) {
	jclass c = (*env)->GetObjectClass(env, session);
	(*env)->CallVoidMethod(env, session, (*env)->GetMethodID(env, c, name, sig), arg);
}

static jobject new_obj(JNIEnv *env, const char *cls) {
	jclass c = (*env)->FindClass(env, cls);
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

static void report(JNIEnv *env, jobject session, int state) {
	jobject r = new_obj(env, "com/netease/insightar/ar/InsightARResult");
	set_int(env, r, "state", state);
	set_int(env, r, "reason", 0);
	jobject param = get_obj(env, r, "param", "Lcom/netease/insightar/ar/InsightARCameraParam;");
	set_int(env, param, "width", width);
	set_int(env, param, "height", height);
	int n = width * height * 4;
	jbyteArray bytes = (*env)->NewByteArray(env, n);
	jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
	for (int i = 0; i < n; i++) b[i] = (jbyte) ((frame + i) & 0xff);
	(*env)->ReleaseByteArrayElements(env, bytes, b, 0);
	jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
	jobject buf = (*env)->CallStaticObjectMethod(env, bb,
			(*env)->GetStaticMethodID(env, bb, "wrap", "([B)Ljava/nio/ByteBuffer;"), bytes);
	jobject video = get_obj(env, r, "videoBuffer", "Lcom/netease/insightar/ar/InsightARCameraBuffer;");
	(*env)->SetObjectField(env, video, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, video), "rgbaData",
			"Ljava/nio/ByteBuffer;"), buf);
	jobject camera = get_obj(env, r, "camera", "Lcom/netease/insightar/ar/InsightARResult$Camera;");
	float q[4] = {0, 0, 0, 1};
	set_floats(env, camera, "quaternion_opengl", q, 4);
	call(env, session, "onARUpdate", "(Lcom/netease/insightar/ar/InsightARResult;)V", r);
}

static jobject anchor(JNIEnv *env, int type, int valid, float x, float y) {
	jobject a = new_obj(env, "com/netease/insightar/ar/InsightARAnchorData");
	jclass c = (*env)->GetObjectClass(env, a);
	(*env)->SetObjectField(env, a, (*env)->GetFieldID(env, c, "identifier", "Ljava/lang/String;"),
			(*env)->NewStringUTF(env, identifier));
	set_int(env, a, "type", type);
	set_int(env, a, "alignment", 0);
	set_int(env, a, "isValid", valid);
	float t[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, 0, 1};
	float center[4] = {x, y, 0, 1};
	set_floats(env, a, "transform", t, 16);
	set_floats(env, a, "center", center, 4);
	return a;
}

/* The integer after "key": in text, or -1. */
static int json_int(const char *text, const char *key) {
	char k[64];
	snprintf(k, sizeof k, "\"%s\"", key);
	const char *p = strstr(text, k);
	if (!p || !(p = strchr(p + strlen(k), ':'))) return -1;
	return (int) strtol(p + 1, NULL, 10);
}

static void error(JNIEnv *env, jobject session, int code) {
	jclass c = (*env)->GetObjectClass(env, session);
	(*env)->CallVoidMethod(env, session, (*env)->GetMethodID(env, c, "onARError", "(I)V"), code);
}

JNIEXPORT jint JNICALL Java_com_netease_insightar_InsightARSession_iarSupportNative(JNIEnv *env, jclass c, jobject ctx) {
	return 1;
}

JNIEXPORT jint JNICALL Java_com_netease_insightar_InsightARSession_iarCheckAvailabilityNative(JNIEnv *env, jclass c,
		jobject ctx, jint type) {
	return type == 0;
}

JNIEXPORT jfloat JNICALL Java_com_netease_insightar_InsightARSession_iarCheckPerformance(JNIEnv *env, jclass c) {
	return 1.0f;
}

JNIEXPORT jint JNICALL Java_com_netease_insightar_InsightARSession_iarGetVersion(JNIEnv *env, jclass c) {
	return VERSION;
}

JNIEXPORT void JNICALL Java_com_netease_insightar_InsightARSession_iarInitNative(JNIEnv *env, jobject s, jobject ctx,
		jstring config, jboolean runInThread) {
	char text[4096];
	const char *path = (*env)->GetStringUTFChars(env, config, NULL);
	FILE *f = fopen(path, "r");
	const char *base = strrchr(path, '/');
	snprintf(identifier, sizeof identifier, "%s", base ? base + 1 : path);
	(*env)->ReleaseStringUTFChars(env, config, path);
	char *dot = strrchr(identifier, '.');
	if (dot) *dot = 0;
	if (!f) {
		error(env, s, 11); /* ERROR_CONFIGFILE_NOT_FOUND */
		return;
	}
	size_t n = fread(text, 1, sizeof text - 1, f);
	fclose(f);
	text[n] = 0;
	width = json_int(text, "width");
	height = json_int(text, "height");
	if (width <= 0 || height <= 0) {
		error(env, s, 12); /* ERROR_CONFIGFILE_ERROR */
		return;
	}
	running = 1;
	frame = 0;
	report(env, s, 1);
	jobject a = anchor(env, 2, 1, 0, 0);
	float extent[4] = {1, (float) height / width, 0, 0};
	set_floats(env, a, "extent", extent, 4);
	call(env, s, "onARAnchorAdded", "(Lcom/netease/insightar/ar/InsightARAnchorData;)V", a);
}

JNIEXPORT void JNICALL Java_com_netease_insightar_InsightARSession_iarRegisterNative(JNIEnv *env, jobject s,
		jstring type, jstring fun) {
}

JNIEXPORT void JNICALL Java_com_netease_insightar_InsightARSession_iarResetNative(JNIEnv *env, jobject s, jstring scene) {
	if (running) {
		frame = 0;
		report(env, s, 0);
	}
}

JNIEXPORT void JNICALL Java_com_netease_insightar_InsightARSession_iarStopNative(JNIEnv *env, jobject s) {
	running = 0;
}

JNIEXPORT void JNICALL Java_com_netease_insightar_InsightARSession_iarUpdateOnGLThreadNative(JNIEnv *env, jobject s) {
	if (running) {
		frame++;
		report(env, s, 1);
	}
}

JNIEXPORT jint JNICALL Java_com_netease_insightar_InsightARSession_iarUpdateVideotextureNative(JNIEnv *env, jobject s) {
	return running ? frame : -1;
}

JNIEXPORT jobject JNICALL Java_com_netease_insightar_InsightARSession_iarGetLastHitTestNative(JNIEnv *env, jobject s,
		jfloat x, jfloat y) {
	return anchor(env, 0, running && x >= 0 && x <= 1 && y >= 0 && y <= 1, x, y);
}

JNIEXPORT jint JNICALL Java_com_netease_insightar_InsightARSession_iarGetCurrentAREngineNative(JNIEnv *env, jobject s) {
	return running ? 0 : -1;
}

JNIEXPORT jobject JNICALL Java_com_netease_insightar_InsightARSession_getDisplayUVCoordsNative(JNIEnv *env, jobject s) {
	float quad[8] = {0, 0, 1, 0, 0, 1, 1, 1};
	jfloatArray a = (*env)->NewFloatArray(env, 8);
	(*env)->SetFloatArrayRegion(env, a, 0, 8, quad);
	jclass fb = (*env)->FindClass(env, "java/nio/FloatBuffer");
	return (*env)->CallStaticObjectMethod(env, fb, (*env)->GetStaticMethodID(env, fb, "wrap", "([F)Ljava/nio/FloatBuffer;"), a);
}
