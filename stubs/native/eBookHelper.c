/*
 * Stand-in for the native helper library eBookHelper: sets process environment variables for
 * com.draratro.drbd.util.SysUtils.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT void JNICALL Java_com_draratro_drbd_util_SysUtils__1setenv(JNIEnv *env, jobject self, jstring name, jstring value)
{
    (void) self;
    if (name == NULL) {
        return;
    }
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    if (value == NULL) {
        unsetenv(n);
    } else {
        const char *v = (*env)->GetStringUTFChars(env, value, NULL);
        setenv(n, v, 1);
        (*env)->ReleaseStringUTFChars(env, value, v);
    }
    (*env)->ReleaseStringUTFChars(env, name, n);
}
