/* Stand-in for libpbswhisper, the app's JNI bridge to whisper.cpp, which is not rebuilt here.
 * init loads any file that begins with ggml's magic; transcribe cannot recognise speech and
 * returns a line that describes the window it was given. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

typedef struct { char lang[32]; } State;

JNIEXPORT jlong JNICALL Java_com_jaltador_tv_Whisper_init(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 0;
    unsigned char m[4] = {0};
    size_t n = fread(m, 1, 4, f);
    fclose(f);
    uint32_t magic = m[0] | m[1] << 8 | m[2] << 16 | (uint32_t) m[3] << 24;
    if (n != 4 || magic != 0x67676d6c) return 0;
    return (jlong) (intptr_t) calloc(1, sizeof(State));
}

JNIEXPORT jstring JNICALL Java_com_jaltador_tv_Whisper_transcribe(JNIEnv *env, jclass cls, jlong ctx,
        jfloatArray pcm, jboolean translate, jint threads, jstring lang, jstring prompt) {
    State *s = (State *) (intptr_t) ctx;
    jsize n = (*env)->GetArrayLength(env, pcm);
    jfloat *x = (*env)->GetFloatArrayElements(env, pcm, NULL);
    float peak = 0;
    for (jsize i = 0; i < n; i++) {
        float a = x[i] < 0 ? -x[i] : x[i];
        if (a > peak) peak = a;
    }
    (*env)->ReleaseFloatArrayElements(env, pcm, x, JNI_ABORT);
    const char *l = (*env)->GetStringUTFChars(env, lang, NULL);
    snprintf(s->lang, sizeof s->lang, "%s", l);
    (*env)->ReleaseStringUTFChars(env, lang, l);
    char line[160];
    snprintf(line, sizeof line, "%.2f s of audio, peak %.2f, language %s, prompt %d characters%s",
             n / 16000.0, peak, s->lang, (int) (*env)->GetStringLength(env, prompt),
             translate ? ", translated" : "");
    return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jstring JNICALL Java_com_jaltador_tv_Whisper_lastLanguage(JNIEnv *env, jclass cls, jlong ctx) {
    return (*env)->NewStringUTF(env, ((State *) (intptr_t) ctx)->lang);
}

JNIEXPORT void JNICALL Java_com_jaltador_tv_Whisper_free(JNIEnv *env, jclass cls, jlong ctx) {
    free((State *) (intptr_t) ctx);
}

JNIEXPORT jstring JNICALL Java_com_jaltador_tv_Whisper_systemInfo(JNIEnv *env, jclass cls) {
    char line[64];
    snprintf(line, sizeof line, "pbswhisper stand-in, %ld CPUs", sysconf(_SC_NPROCESSORS_ONLN));
    return (*env)->NewStringUTF(env, line);
}
