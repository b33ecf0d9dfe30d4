/*
 * Stand-in for the native speech engine "Aisound" that com.zalratec.tts.TtsJni loads. It is not a speech
 * synthesizer: it gives the Java side the calls it makes, writes silent 16-bit PCM for each character of the
 * text through TtsJni.onJniOutData and reports progress (bytes of UTF-16 text done) through TtsJni.onJniWatchCB.
 * Built from C at build time (build/android-prep.sh) and found through -Djava.library.path.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define STATUS_STOP 0
#define STATUS_SPEAK 1
#define STATUS_FINISH 2
#define PCM_BYTES_PER_CHAR 320

static volatile int status = STATUS_STOP;
static volatile int stopRequested = 0;
static int created = 0;
static int params[64];
static int speed = 50, role = 3, volume = 100;

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_zalratec_tts_TtsJni_##name

FN(jint, JniCreate)(JNIEnv *env, jclass cls, jstring configPath) {
    if (configPath == NULL) return -1;
    const char *path = (*env)->GetStringUTFChars(env, configPath, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, configPath, path);
    if (f == NULL) return -2;
    fclose(f);
    created = 1;
    status = STATUS_STOP;
    return 0;
}

FN(jint, JniDestory)(JNIEnv *env, jclass cls) { created = 0; status = STATUS_STOP; return 0; }
FN(jint, JniGetVersion)(JNIEnv *env, jclass cls) { return 1; }
FN(jboolean, JniIsCreated)(JNIEnv *env, jclass cls) { return created ? JNI_TRUE : JNI_FALSE; }
FN(jint, JniIsPlaying)(JNIEnv *env, jclass cls) { return status; }
FN(jint, JniStop)(JNIEnv *env, jclass cls) { stopRequested = 1; return 0; }

FN(jint, JniSpeak)(JNIEnv *env, jclass cls, jstring text) {
    if (!created) return -1;
    if (text == NULL) return -2;
    jmethodID out = (*env)->GetStaticMethodID(env, cls, "onJniOutData", "(I[B)V");
    jmethodID watch = (*env)->GetStaticMethodID(env, cls, "onJniWatchCB", "(II)V");
    if (out == NULL || watch == NULL) return -3;
    jsize length = (*env)->GetStringLength(env, text);
    jbyteArray pcm = (*env)->NewByteArray(env, PCM_BYTES_PER_CHAR);
    stopRequested = 0;
    status = STATUS_SPEAK;
    for (jsize i = 0; i < length && !stopRequested; i++) {
        (*env)->CallStaticVoidMethod(env, cls, out, (jint) PCM_BYTES_PER_CHAR, pcm);
        (*env)->CallStaticVoidMethod(env, cls, watch, (jint) ((i + 1) * 2), (jint) 0);
        if ((*env)->ExceptionCheck(env)) break;
    }
    (*env)->DeleteLocalRef(env, pcm);
    status = stopRequested ? STATUS_STOP : STATUS_FINISH;
    return 0;
}

FN(jint, JniSetParam)(JNIEnv *env, jclass cls, jint id, jint value) {
    if (id < 0 || id >= 64) return -1;
    params[id] = value;
    return 0;
}
FN(jint, JniGetParam)(JNIEnv *env, jclass cls, jint id) { return (id < 0 || id >= 64) ? -1 : params[id]; }
FN(jint, JniSetDefSpeed)(JNIEnv *env, jclass cls, jint value) { speed = value; return 0; }
FN(jint, JniGetSpeed)(JNIEnv *env, jclass cls) { return speed; }
FN(jint, JniSetDefRole)(JNIEnv *env, jclass cls, jint value) { role = value; return 0; }
FN(jint, JniGetRole)(JNIEnv *env, jclass cls) { return role; }
FN(jint, JniSetDefVolume)(JNIEnv *env, jclass cls, jint value) { volume = value; return 0; }
FN(jint, JniGetVolume)(JNIEnv *env, jclass cls) { return volume; }
