/*
 * Stand-in for the app's native library "nativelib" (loaded by com.belvovio.ddna.Constants).
 * The three values it hands out come from this machine's environment (DDNA_VOL_PASSWORD,
 * DDNA_VOL_URL, DDNA_VOL_USERNAME); an unset variable gives an empty value.
 */
#include <jni.h>
#include <stdlib.h>

static const char *env_or_empty(const char *name) {
    const char *value = getenv(name);
    return value != NULL ? value : "";
}

JNIEXPORT jcharArray JNICALL Java_com_belvovio_ddna_Constants_nativeGnr(JNIEnv *env, jclass clazz) {
    jstring value = (*env)->NewStringUTF(env, env_or_empty("DDNA_VOL_PASSWORD"));
    jsize length = (*env)->GetStringLength(env, value);
    jcharArray result = (*env)->NewCharArray(env, length);
    const jchar *chars = (*env)->GetStringChars(env, value, NULL);
    (*env)->SetCharArrayRegion(env, result, 0, length, chars);
    (*env)->ReleaseStringChars(env, value, chars);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_belvovio_ddna_Constants_nativeVolUrl(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, env_or_empty("DDNA_VOL_URL"));
}

JNIEXPORT jstring JNICALL Java_com_belvovio_ddna_Constants_nativeVolUsername(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, env_or_empty("DDNA_VOL_USERNAME"));
}
