/*
 * Stand-in for the native library LibraryCode: sets process environment variables for
 * com.draratro.drbd.mobile.reader.librarycode.util.SysUtils.
 */
#include "set_env.h"

JNIEXPORT void JNICALL Java_com_draratro_drbd_mobile_reader_librarycode_util_SysUtils_nativeSetenv(JNIEnv *env, jobject self, jstring name, jstring value)
{
    (void) self;
    set_env(env, name, value);
}
