/* Stand-in for the game engine's native side: receives the plug-ins' native calls (CCPlayer,
 * PluginInsight, ARLooper) and keeps each as a text line until NativeEngine.takeCalls. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **calls;
static int count, cap;

static void add(const char *fmt, ...) {
	char line[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	pthread_mutex_lock(&lock);
	if (count == cap) {
		cap = cap ? cap * 2 : 64;
		calls = realloc(calls, cap * sizeof *calls);
	}
	calls[count++] = strdup(line);
	pthread_mutex_unlock(&lock);
}

/* Appends a float array as "a,b,c" (%g). */
static void floats(JNIEnv *env, jfloatArray a, char *out, size_t n) {
	jsize len = a ? (*env)->GetArrayLength(env, a) : 0;
	jfloat v[16];
	out[0] = 0;
	if (len > 16) len = 16;
	if (len) (*env)->GetFloatArrayRegion(env, a, 0, len, v);
	for (jsize i = 0; i < len; i++) {
		size_t used = strlen(out);
		snprintf(out + used, n - used, i ? ",%g" : "%g", v[i]);
	}
}

static void handle_call(const char *name, jlong handle) {
	add("%s handle=%lld", name, (long long) handle);
}

JNIEXPORT void JNICALL Java_com_netease_neox_CCPlayer_nativeOnError(JNIEnv *env, jclass c, jlong h) {
	handle_call("nativeOnError", h);
}

JNIEXPORT void JNICALL Java_com_netease_neox_CCPlayer_nativeOnVideoReady(JNIEnv *env, jclass c, jlong h) {
	handle_call("nativeOnVideoReady", h);
}

JNIEXPORT void JNICALL Java_com_netease_neox_CCPlayer_nativeOnVideoComplete(JNIEnv *env, jclass c, jlong h) {
	handle_call("nativeOnVideoComplete", h);
}

JNIEXPORT void JNICALL Java_com_netease_neox_CCPlayer_nativeOnSeekComplete(JNIEnv *env, jclass c, jlong h) {
	handle_call("nativeOnSeekComplete", h);
}

JNIEXPORT void JNICALL Java_com_netease_neox_CCPlayer_nativeOnGetVbrList(JNIEnv *env, jclass c, jlong h,
		jstring cur, jobjectArray list) {
	char names[512] = "";
	jsize n = (*env)->GetArrayLength(env, list);
	for (jsize i = 0; i < n; i++) {
		jstring s = (*env)->GetObjectArrayElement(env, list, i);
		const char *u = (*env)->GetStringUTFChars(env, s, NULL);
		size_t used = strlen(names);
		snprintf(names + used, sizeof names - used, i ? ",%s" : "%s", u);
		(*env)->ReleaseStringUTFChars(env, s, u);
		(*env)->DeleteLocalRef(env, s);
	}
	const char *v = (*env)->GetStringUTFChars(env, cur, NULL);
	add("nativeOnGetVbrList handle=%lld cur=%s list=%s", (long long) h, v, names);
	(*env)->ReleaseStringUTFChars(env, cur, v);
}

JNIEXPORT void JNICALL Java_com_netease_neox_CCPlayer_nativeOnReportStat(JNIEnv *env, jclass c, jlong h, jstring extra) {
	const char *v = (*env)->GetStringUTFChars(env, extra, NULL);
	add("nativeOnReportStat handle=%lld extra=%s", (long long) h, v);
	(*env)->ReleaseStringUTFChars(env, extra, v);
}

JNIEXPORT void JNICALL Java_com_netease_neox_CCPlayer_nativeOnFreeFlow(JNIEnv *env, jclass c, jlong h, jboolean free_flow) {
	add("nativeOnFreeFlow handle=%lld free=%d", (long long) h, free_flow ? 1 : 0);
}

JNIEXPORT void JNICALL Java_com_netease_neox_PluginInsight_nativeonTracking(JNIEnv *env, jclass c, jint state, jint reason,
		jint width, jint height, jbyteArray rgba, jfloatArray quaternion, jfloatArray center) {
	char q[256], ce[256];
	floats(env, quaternion, q, sizeof q);
	floats(env, center, ce, sizeof ce);
	add("nativeonTracking state=%d reason=%d width=%d height=%d bytes=%d quaternion=%s center=%s",
			state, reason, width, height, (*env)->GetArrayLength(env, rgba), q, ce);
}

JNIEXPORT void JNICALL Java_com_netease_neox_PluginInsight_nativeonAnchorAdded(JNIEnv *env, jclass c, jstring identifier,
		jint type, jint alignment, jint isValid, jfloatArray transform, jfloatArray rotation, jfloatArray center,
		jfloatArray extent) {
	char t[512], r[128], ce[128], e[128];
	floats(env, transform, t, sizeof t);
	floats(env, rotation, r, sizeof r);
	floats(env, center, ce, sizeof ce);
	floats(env, extent, e, sizeof e);
	const char *id = identifier ? (*env)->GetStringUTFChars(env, identifier, NULL) : NULL;
	add("nativeonAnchorAdded identifier=%s type=%d alignment=%d isValid=%d transform=%s rotation=%s center=%s extent=%s",
			id ? id : "", type, alignment, isValid, t, r, ce, e);
	if (id) (*env)->ReleaseStringUTFChars(env, identifier, id);
}

JNIEXPORT void JNICALL Java_com_netease_insightar_ARLooper_onARLooperUpdate(JNIEnv *env, jobject looper) {
	add("onARLooperUpdate");
}

JNIEXPORT jobjectArray JNICALL Java_com_netease_neox_NativeEngine_takeCalls(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	jobjectArray out = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < count; i++) {
		jstring s = (*env)->NewStringUTF(env, calls[i]);
		(*env)->SetObjectArrayElement(env, out, i, s);
		(*env)->DeleteLocalRef(env, s);
		free(calls[i]);
	}
	count = 0;
	pthread_mutex_unlock(&lock);
	return out;
}
