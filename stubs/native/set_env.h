/*
 * Part of the native stand-ins (stubs/native): the setenv/unsetenv call behind each stand-in's
 * SysUtils/NativeUtil setenv method; a null value unsets the variable.
 */
#ifndef STUBS_NATIVE_SET_ENV_H
#define STUBS_NATIVE_SET_ENV_H

#include <jni.h>
#include <stdlib.h>

static void set_env(JNIEnv *env, jstring name, jstring value)
{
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

#endif
