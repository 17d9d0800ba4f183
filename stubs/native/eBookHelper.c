/*
 * Stand-in for the native helper library eBookHelper: sets process environment variables for
 * com.draratro.drbd.util.SysUtils.
 */
#include "set_env.h"

JNIEXPORT void JNICALL Java_com_draratro_drbd_util_SysUtils__1setenv(JNIEnv *env, jobject self, jstring name, jstring value)
{
    (void) self;
    set_env(env, name, value);
}
