/*
 * Stand-in for the native DRM library (libDrmManager.so) used by com.draratro.jp.DrmManager.* and
 * com.draratro.drbd.reader.servicejniif.ReaderServiceBridge. It is the device side of the DRM: it
 * loads the DRM core (libDrmManagerCore.so, also a stand-in) from the folder the app names, and
 * asks it. That device was never activated and the licence server refuses every activation,
 * authorisation and licence request, so the device holds no licences and protected content does
 * not open. Plain helpers (environment, file modes, user and ids) do their real work.
 */
#include <jni.h>
#include <dlfcn.h>
#include <fcntl.h>
#include <pwd.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "set_env.h"

#define DRM_ERR_NOERROR 0
#define DRM_ERR_UNINITIALIZED 10
#define DRM_ERR_FIO 23

/* Java EventListener op codes (ServiceCoreCallBack): 2 authorise, 3 deactivate, 4 download. */
#define OP_AUTH 2
#define OP_DEACT 3
#define OP_DOWNLOAD 4

/* ---- the DRM core, loaded at run time ---- */

static void *core_handle;
static int (*core_is_activated)(void);
static int (*core_license_count)(const char *);
static int (*core_server_request)(const char *, const char *);
static int (*core_open_content)(const char *);
static const char *(*core_refusal_message)(void);

static int last_drm_error;
static int last_core_error;
static char last_error_message[256];
static char last_error[320] = "drm_err: 0, core_err: 0, ";

/* getLastError gives "drm_err: N, core_err: N, message" (DrmManagerUtil reads core_err up to the comma). */
static void set_error(int drm_error, const char *message)
{
    last_drm_error = drm_error;
    last_core_error = drm_error;
    snprintf(last_error_message, sizeof last_error_message, "%s", message ? message : "");
    snprintf(last_error, sizeof last_error, "drm_err: %d, core_err: %d, %s", drm_error, drm_error, last_error_message);
}

static int core_loaded(void)
{
    if (core_handle == NULL) {
        set_error(DRM_ERR_UNINITIALIZED, "DRM core not loaded");
        return 0;
    }
    return 1;
}

static jboolean load_core(JNIEnv *env, jstring dir)
{
    if (dir == NULL) {
        return JNI_FALSE;
    }
    if (core_handle != NULL) {
        return JNI_TRUE;
    }
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/libDrmManagerCore.so", d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    void *h = dlopen(path, RTLD_NOW | RTLD_LOCAL);
    if (h == NULL) {
        set_error(DRM_ERR_FIO, dlerror());
        return JNI_FALSE;
    }
    core_is_activated = (int (*)(void)) dlsym(h, "drm_core_is_activated");
    core_license_count = (int (*)(const char *)) dlsym(h, "drm_core_license_count");
    core_server_request = (int (*)(const char *, const char *)) dlsym(h, "drm_core_server_request");
    core_open_content = (int (*)(const char *)) dlsym(h, "drm_core_open_content");
    core_refusal_message = (const char *(*)(void)) dlsym(h, "drm_core_refusal_message");
    if (!core_is_activated || !core_license_count || !core_server_request || !core_open_content || !core_refusal_message) {
        set_error(DRM_ERR_FIO, "DRM core is incomplete");
        dlclose(h);
        return JNI_FALSE;
    }
    core_handle = h;
    return JNI_TRUE;
}

static jboolean unload_core(void)
{
    if (core_handle != NULL) {
        dlclose(core_handle);
        core_handle = NULL;
    }
    return JNI_TRUE;
}

static char *dup_string(JNIEnv *env, jstring s)
{
    if (s == NULL) {
        return NULL;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* A request to the licence server, answered by the core: always a refusal. */
static int server_request(JNIEnv *env, jstring service_id, jstring action_token_url)
{
    if (!core_loaded()) {
        return DRM_ERR_UNINITIALIZED;
    }
    char *sid = dup_string(env, service_id);
    char *url = dup_string(env, action_token_url);
    int rc = core_server_request(sid, url);
    free(sid);
    free(url);
    set_error(rc, rc == DRM_ERR_NOERROR ? "" : core_refusal_message());
    return rc;
}

static int open_content(JNIEnv *env, jstring path)
{
    if (!core_loaded()) {
        return DRM_ERR_UNINITIALIZED;
    }
    char *p = dup_string(env, path);
    int rc;
    if (p == NULL || access(p, R_OK) != 0) {
        rc = DRM_ERR_FIO;
        set_error(rc, "cannot read content");
    } else {
        rc = core_open_content(p);
        set_error(rc, rc == DRM_ERR_NOERROR ? "" : "no licence for this content");
    }
    free(p);
    return rc;
}

static jobjectArray empty_license_info(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "com/draratro/jp/DrmManager/LicenseInfo");
    if (cls == NULL) {
        return NULL;
    }
    return (*env)->NewObjectArray(env, 0, cls, NULL);
}

static jint set_file_mode(JNIEnv *env, jstring path, jint mode)
{
    if (path == NULL) {
        return -1;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int rc = chmod(p, (mode_t) mode);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return rc;
}

static jint get_file_mode(JNIEnv *env, jstring path)
{
    if (path == NULL) {
        return -1;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int rc = stat(p, &st);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return rc == 0 ? (jint) (st.st_mode & 07777) : -1;
}

/* ---- com.draratro.jp.DrmManager.DrmManager ---- */

struct drm_instance {
    char *device_id;
};

#define DM(name) Java_com_draratro_jp_DrmManager_DrmManager_##name

JNIEXPORT jboolean JNICALL DM(nativeLoadLibrary)(JNIEnv *env, jclass c, jstring path) { (void) c; return load_core(env, path); }
JNIEXPORT jboolean JNICALL DM(nativeUnloadLibrary)(JNIEnv *env, jclass c) { (void) env; (void) c; return unload_core(); }

JNIEXPORT jlong JNICALL DM(nativeInitialize)(JNIEnv *env, jclass c, jobject config)
{
    (void) env; (void) c; (void) config;
    return (jlong) (intptr_t) calloc(1, sizeof(struct drm_instance));
}

JNIEXPORT jint JNICALL DM(nativeFinish)(JNIEnv *env, jclass c, jlong instance)
{
    (void) env; (void) c;
    struct drm_instance *in = (struct drm_instance *) (intptr_t) instance;
    if (in != NULL) {
        free(in->device_id);
        free(in);
    }
    return DRM_ERR_NOERROR;
}

JNIEXPORT jint JNICALL DM(nativeSetConfig)(JNIEnv *env, jclass c, jlong instance, jobject config)
{
    (void) env; (void) c; (void) instance; (void) config;
    return DRM_ERR_NOERROR;
}

JNIEXPORT void JNICALL DM(nativeSetDeviceID)(JNIEnv *env, jclass c, jlong instance, jstring id)
{
    (void) c;
    struct drm_instance *in = (struct drm_instance *) (intptr_t) instance;
    if (in != NULL) {
        free(in->device_id);
        in->device_id = dup_string(env, id);
    }
}

JNIEXPORT jstring JNICALL DM(nativeGetDeviceID)(JNIEnv *env, jclass c, jlong instance)
{
    (void) c;
    struct drm_instance *in = (struct drm_instance *) (intptr_t) instance;
    return (in != NULL && in->device_id != NULL) ? (*env)->NewStringUTF(env, in->device_id) : NULL;
}

JNIEXPORT jboolean JNICALL DM(nativeIsActivated)(JNIEnv *env, jclass c, jlong instance, jstring path)
{
    (void) env; (void) c; (void) instance; (void) path;
    return core_loaded() && core_is_activated() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL DM(nativeAuthorizeDevice)(JNIEnv *env, jclass c, jlong instance, jstring sid, jstring aturl, jstring curl, jobject listener)
{
    (void) c; (void) instance; (void) curl; (void) listener;
    return server_request(env, sid, aturl);
}

JNIEXPORT jint JNICALL DM(nativeDeAuthorizeDevice)(JNIEnv *env, jclass c, jlong instance, jstring sid, jstring aturl, jobject listener)
{
    (void) c; (void) instance; (void) listener;
    return server_request(env, sid, aturl);
}

JNIEXPORT jint JNICALL DM(nativeDownload)(JNIEnv *env, jclass c, jlong instance, jstring curl, jstring sid, jstring aturl, jlong limit, jstring user_data, jstring file_name, jobject listener)
{
    (void) c; (void) instance; (void) curl; (void) limit; (void) user_data; (void) file_name; (void) listener;
    return server_request(env, sid, aturl);
}

JNIEXPORT jint JNICALL DM(nativeAppendLicense)(JNIEnv *env, jclass c, jlong instance, jstring sid, jstring aturl, jstring path, jobject listener)
{
    (void) c; (void) instance; (void) path; (void) listener;
    return server_request(env, sid, aturl);
}

JNIEXPORT jint JNICALL DM(nativeUpdateLicense)(JNIEnv *env, jclass c, jlong instance, jstring sid, jstring aturl, jstring path, jobject listener)
{
    (void) c; (void) instance; (void) path; (void) listener;
    return server_request(env, sid, aturl);
}

/* Nothing to collect: the device holds no licences. */
JNIEXPORT jint JNICALL DM(nativeGarbageCollectLicense)(JNIEnv *env, jclass c, jlong instance, jstring path, jobject listener)
{
    (void) env; (void) c; (void) instance; (void) path; (void) listener;
    return core_loaded() ? DRM_ERR_NOERROR : DRM_ERR_UNINITIALIZED;
}

JNIEXPORT jstring JNICALL DM(nativeGetLastContentPath)(JNIEnv *env, jclass c, jlong instance)
{
    (void) env; (void) c; (void) instance;
    return NULL;
}

JNIEXPORT jobjectArray JNICALL DM(nativeGetLicenseInfo)(JNIEnv *env, jclass c, jlong instance, jstring path, jboolean all)
{
    (void) c; (void) instance; (void) path; (void) all;
    return empty_license_info(env);
}

JNIEXPORT jobjectArray JNICALL DM(nativeGetServiceID)(JNIEnv *env, jclass c, jlong instance, jstring path)
{
    (void) c; (void) instance; (void) path;
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT jint JNICALL DM(nativeGetLastDrmErrorNo)(JNIEnv *env, jclass c) { (void) env; (void) c; return last_drm_error; }
JNIEXPORT jint JNICALL DM(nativeGetLastCoreErrorNo)(JNIEnv *env, jclass c) { (void) env; (void) c; return last_core_error; }
JNIEXPORT jstring JNICALL DM(nativeGetLastError)(JNIEnv *env, jclass c) { (void) c; return (*env)->NewStringUTF(env, last_error); }
JNIEXPORT jstring JNICALL DM(nativeGetLastErrorMessage)(JNIEnv *env, jclass c) { (void) c; return (*env)->NewStringUTF(env, last_error_message); }

/* ---- com.draratro.jp.DrmManager.NativeUtil ---- */

JNIEXPORT jint JNICALL Java_com_draratro_jp_DrmManager_NativeUtil_nativeSetFileMode(JNIEnv *env, jclass c, jstring path, jint mode) { (void) c; return set_file_mode(env, path, mode); }
JNIEXPORT jint JNICALL Java_com_draratro_jp_DrmManager_NativeUtil_nativeGetFileMode(JNIEnv *env, jclass c, jstring path) { (void) c; return get_file_mode(env, path); }
JNIEXPORT void JNICALL Java_com_draratro_jp_DrmManager_NativeUtil_nativeSetEnv(JNIEnv *env, jclass c, jstring name, jstring value) { (void) c; set_env(env, name, value); }

/* ---- com.draratro.jp.DrmManager.MetadataParser: a plain EPUB's package metadata is read (by
 * standin.EpubMetadata, through the JVM); protected content is not read ---- */

#define MP(name) Java_com_draratro_jp_DrmManager_MetadataParser_##name
#define ELEMENTS ((jobjectArray) (intptr_t) p)

static jmethodID epub_metadata(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, "standin/EpubMetadata");
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

JNIEXPORT jlong JNICALL MP(nativeCreateMetadata)(JNIEnv *env, jclass c, jstring path)
{
    jclass cls;
    jmethodID read = epub_metadata(env, &cls, "read", "(Ljava/lang/String;)[Lcom/draratro/jp/DrmManager/MetadataElement;");
    jobject all = (*env)->CallStaticObjectMethod(env, cls, read, path);
    if (all == NULL) {
        open_content(env, path);
        return 0;
    }
    set_error(DRM_ERR_NOERROR, "");
    return (jlong) (intptr_t) (*env)->NewGlobalRef(env, all);
}
JNIEXPORT jint JNICALL MP(nativeDestroyMetadata)(JNIEnv *env, jclass c, jlong p) { if (p) (*env)->DeleteGlobalRef(env, ELEMENTS); return DRM_ERR_NOERROR; }
JNIEXPORT jobject JNICALL MP(nativeGetElement)(JNIEnv *env, jclass c, jlong p, jint i)
{
    return (i < 0 || i >= (*env)->GetArrayLength(env, ELEMENTS)) ? NULL : (*env)->GetObjectArrayElement(env, ELEMENTS, i);
}
JNIEXPORT jobjectArray JNICALL MP(nativeGetPropertyValue)(JNIEnv *env, jclass c, jlong p, jstring v)
{
    jclass cls;
    jmethodID by = epub_metadata(env, &cls, "byProperty", "([Lcom/draratro/jp/DrmManager/MetadataElement;Ljava/lang/String;)[Lcom/draratro/jp/DrmManager/MetadataElement;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, by, ELEMENTS, v);
}
JNIEXPORT jint JNICALL MP(nativeGetElementCount)(JNIEnv *env, jclass c, jlong p) { return (*env)->GetArrayLength(env, ELEMENTS); }


/* ---- com.draratro.jp.DrmManager.MnhExtractor: a plain EPUB (no encryption.xml, no rights.xml) is read as the zip it is; protected content does not open ---- */
struct extractor { int last_error; int open; jobject zip; };
struct dstream { jobject zip; jobject entry; jobject in; jlong len; };
#define MX(name) Java_com_draratro_jp_DrmManager_MnhExtractor_##name
static int has_entry(JNIEnv *env, jobject zip, const char *n) {
  jclass zc=(*env)->GetObjectClass(env,zip); jmethodID ge=(*env)->GetMethodID(env,zc,"getEntry","(Ljava/lang/String;)Ljava/util/zip/ZipEntry;");
  jobject e=(*env)->CallObjectMethod(env,zip,ge,(*env)->NewStringUTF(env,n)); return e!=NULL; }
JNIEXPORT jlong JNICALL MX(nativeMnhExtractorNewInstance)(JNIEnv *env, jclass c) { return (jlong)(intptr_t)calloc(1,sizeof(struct extractor)); }
JNIEXPORT jint JNICALL MX(nativeMnhExtractorDeleteInstance)(JNIEnv *env, jclass c, jlong p) { free((void*)(intptr_t)p); return 0; }
JNIEXPORT jint JNICALL MX(nativeOpenMnhExtractor)(JNIEnv *env, jclass c, jlong p, jstring path) {
  struct extractor *x=(struct extractor*)(intptr_t)p;
  jclass zc=(*env)->FindClass(env,"java/util/zip/ZipFile"); jmethodID ct=(*env)->GetMethodID(env,zc,"<init>","(Ljava/lang/String;)V");
  jobject z=(*env)->NewObject(env,zc,ct,path);
  if((*env)->ExceptionCheck(env)){(*env)->ExceptionClear(env); x->last_error=DRM_ERR_FIO; return DRM_ERR_FIO;}
  if(has_entry(env,z,"META-INF/encryption.xml")||has_entry(env,z,"META-INF/rights.xml")){ int rc=open_content(env,path); x->last_error=rc; return rc; }
  x->zip=(*env)->NewGlobalRef(env,z); x->open=1; x->last_error=0; return 0; }
JNIEXPORT void JNICALL MX(nativeAddCacheFilter)(JNIEnv *env, jclass c, jlong p, jstring r) {}
JNIEXPORT void JNICALL MX(nativeRemoveCacheFilter)(JNIEnv *env, jclass c, jlong p, jstring r) {}
JNIEXPORT jint JNICALL MX(nativeCloseMnhExtractor)(JNIEnv *env, jclass c, jlong p) { struct extractor *x=(struct extractor*)(intptr_t)p; if(x&&x->zip){(*env)->DeleteGlobalRef(env,x->zip);x->zip=NULL;} if(x)x->open=0; return 0; }
JNIEXPORT jobject JNICALL MX(nativeGetItemEntries)(JNIEnv *env, jclass c, jlong p) {
  struct extractor *x=(struct extractor*)(intptr_t)p;
  jclass map=(*env)->FindClass(env,"java/util/HashMap"); jobject m=(*env)->NewObject(env,map,(*env)->GetMethodID(env,map,"<init>","()V"));
  if(!x||!x->zip) return m;
  jmethodID put=(*env)->GetMethodID(env,map,"put","(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
  jclass zc=(*env)->GetObjectClass(env,x->zip); jobject en=(*env)->CallObjectMethod(env,x->zip,(*env)->GetMethodID(env,zc,"entries","()Ljava/util/Enumeration;"));
  jclass ec=(*env)->FindClass(env,"java/util/Enumeration"); jmethodID hm=(*env)->GetMethodID(env,ec,"hasMoreElements","()Z"), ne=(*env)->GetMethodID(env,ec,"nextElement","()Ljava/lang/Object;");
  jclass ic=(*env)->FindClass(env,"java/lang/Integer"); jmethodID vo=(*env)->GetStaticMethodID(env,ic,"valueOf","(I)Ljava/lang/Integer;");
  jclass zec=(*env)->FindClass(env,"java/util/zip/ZipEntry"); jmethodID gn=(*env)->GetMethodID(env,zec,"getName","()Ljava/lang/String;");
  int i=0; while((*env)->CallBooleanMethod(env,en,hm)){ jobject e=(*env)->CallObjectMethod(env,en,ne); (*env)->CallObjectMethod(env,m,put,(*env)->CallObjectMethod(env,e,gn),(*env)->CallStaticObjectMethod(env,ic,vo,i++)); }
  return m; }
JNIEXPORT jint JNICALL MX(nativeGetLastErrorNo)(JNIEnv *env, jclass c, jlong p) { struct extractor *x=(struct extractor*)(intptr_t)p; return x?x->last_error:DRM_ERR_UNINITIALIZED; }
static jobject open_in(JNIEnv *env, jobject zip, jobject entry){ jclass zc=(*env)->GetObjectClass(env,zip); return (*env)->CallObjectMethod(env,zip,(*env)->GetMethodID(env,zc,"getInputStream","(Ljava/util/zip/ZipEntry;)Ljava/io/InputStream;"),entry); }
JNIEXPORT jobject JNICALL MX(nativeGetStream)(JNIEnv *env, jclass c, jlong p, jstring path) {
  struct extractor *x=(struct extractor*)(intptr_t)p; if(!x||!x->zip) return NULL;
  jclass zc=(*env)->GetObjectClass(env,x->zip); jobject e=(*env)->CallObjectMethod(env,x->zip,(*env)->GetMethodID(env,zc,"getEntry","(Ljava/lang/String;)Ljava/util/zip/ZipEntry;"),path);
  if(!e) return NULL;
  struct dstream *d=calloc(1,sizeof *d); d->zip=(*env)->NewGlobalRef(env,x->zip); d->entry=(*env)->NewGlobalRef(env,e); d->in=(*env)->NewGlobalRef(env,open_in(env,x->zip,e));
  jclass zec=(*env)->FindClass(env,"java/util/zip/ZipEntry"); d->len=(*env)->CallLongMethod(env,e,(*env)->GetMethodID(env,zec,"getSize","()J"));
  jclass dc=(*env)->FindClass(env,"com/draratro/jp/DrmManager/DecryptedInputStream");
  return (*env)->NewObject(env,dc,(*env)->GetMethodID(env,dc,"<init>","(JLjava/lang/String;)V"),(jlong)(intptr_t)d,path); }
JNIEXPORT jobjectArray JNICALL MX(nativeGetLicenseInfo)(JNIEnv *env, jclass c, jlong p) { return empty_license_info(env); }
#define DS(name) Java_com_draratro_jp_DrmManager_DecryptedInputStream_##name
#define D ((struct dstream*)(intptr_t)s)
static jmethodID im(JNIEnv *env,const char*n,const char*sig){ return (*env)->GetMethodID(env,(*env)->FindClass(env,"java/io/InputStream"),n,sig);}
JNIEXPORT jlong JNICALL DS(nativeDecryptedStreamGetLength)(JNIEnv *env, jclass c, jlong s) { return D?D->len:-1; }
JNIEXPORT jboolean JNICALL DS(nativeDecryptedStreamIsValid)(JNIEnv *env, jclass c, jlong s) { return D!=NULL; }
JNIEXPORT void JNICALL DS(nativeDecryptedStreamClose)(JNIEnv *env, jclass c, jlong s) { if(!D)return; (*env)->CallVoidMethod(env,D->in,im(env,"close","()V")); (*env)->DeleteGlobalRef(env,D->in);(*env)->DeleteGlobalRef(env,D->entry);(*env)->DeleteGlobalRef(env,D->zip); free(D); }
JNIEXPORT jlong JNICALL DS(nativeDecryptedStreamSkip)(JNIEnv *env, jclass c, jlong s, jlong n) { return (*env)->CallLongMethod(env,D->in,im(env,"skip","(J)J"),n); }
JNIEXPORT jlong JNICALL DS(nativeDecryptedStreamSeek)(JNIEnv *env, jclass c, jlong s, jlong o, jint m) { return -1; }
JNIEXPORT jint JNICALL DS(nativeDecryptedStreamReadSome)(JNIEnv *env, jclass c, jlong s, jbyteArray b) { if(!b)return -1; return (*env)->CallIntMethod(env,D->in,im(env,"read","([B)I"),b); }
JNIEXPORT jint JNICALL DS(nativeDecryptedStreamReadOne)(JNIEnv *env, jclass c, jlong s) { return (*env)->CallIntMethod(env,D->in,im(env,"read","()I")); }
JNIEXPORT jint JNICALL DS(nativeDecryptedStreamReadOffLen)(JNIEnv *env, jclass c, jlong s, jbyteArray b, jint o, jint l) { return (*env)->CallIntMethod(env,D->in,im(env,"read","([BII)I"),b,o,l); }

/* ---- com.draratro.drbd.reader.servicejniif.ReaderServiceBridge ---- */

struct bridge {
    jobject self;
};

#define RB(name) Java_com_draratro_drbd_reader_servicejniif_ReaderServiceBridge_##name

JNIEXPORT jboolean JNICALL RB(nativeLoadLibrary)(JNIEnv *env, jclass c, jstring path) { (void) c; return load_core(env, path); }
JNIEXPORT jboolean JNICALL RB(nativeUnloadLibrary)(JNIEnv *env, jclass c) { (void) env; (void) c; return unload_core(); }

JNIEXPORT jlong JNICALL RB(nativeConstruct)(JNIEnv *env, jclass c) { (void) env; (void) c; return (jlong) (intptr_t) calloc(1, sizeof(struct bridge)); }

JNIEXPORT void JNICALL RB(nativeInit)(JNIEnv *env, jobject self, jlong handle)
{
    struct bridge *b = (struct bridge *) (intptr_t) handle;
    if (b != NULL && b->self == NULL) {
        b->self = (*env)->NewGlobalRef(env, self);
    }
}

JNIEXPORT void JNICALL RB(nativeDestroy)(JNIEnv *env, jclass c, jlong handle)
{
    (void) c;
    struct bridge *b = (struct bridge *) (intptr_t) handle;
    if (b != NULL) {
        if (b->self != NULL) {
            (*env)->DeleteGlobalRef(env, b->self);
        }
        free(b);
    }
}

/* Tells the bridge's listener that an operation was refused: an error event, then a finish. */
static void report_refusal(JNIEnv *env, jlong handle, int op, int error)
{
    struct bridge *b = (struct bridge *) (intptr_t) handle;
    if (b == NULL || b->self == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, b->self);
    jmethodID on_error = (*env)->GetMethodID(env, cls, "jniOnErrorEvent", "(ILjava/lang/String;ILjava/lang/String;)I");
    jmethodID on_finished = (*env)->GetMethodID(env, cls, "jniOnFinishedEvent", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
    jstring empty = (*env)->NewStringUTF(env, "");
    jstring message = (*env)->NewStringUTF(env, last_error_message);
    (*env)->CallIntMethod(env, b->self, on_error, op, empty, error, message);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    (*env)->CallVoidMethod(env, b->self, on_finished, op, empty, empty, empty, 0);
}

JNIEXPORT jstring JNICALL RB(nativeAuthorize)(JNIEnv *env, jclass c, jlong handle, jstring email, jstring password, jstring serial, jstring id, jstring day, jstring udn, jstring remote)
{
    (void) c; (void) email; (void) password; (void) serial; (void) day; (void) udn;
    int rc = server_request(env, id, remote);
    report_refusal(env, handle, OP_AUTH, rc);
    return NULL;
}

JNIEXPORT void JNICALL RB(nativeDeauthorize)(JNIEnv *env, jclass c, jlong handle, jstring email, jstring password, jstring udn, jstring remote)
{
    (void) c; (void) email; (void) password;
    int rc = server_request(env, udn, remote);
    report_refusal(env, handle, OP_DEACT, rc);
}

JNIEXPORT void JNICALL RB(nativeDownload)(JNIEnv *env, jclass c, jlong handle, jstring email, jstring password, jstring book_id, jstring book_name, jstring vendor_id, jlong offset, jstring device, jstring cache_path)
{
    (void) c; (void) email; (void) password; (void) book_name; (void) offset; (void) device; (void) cache_path;
    int rc = server_request(env, vendor_id, book_id);
    report_refusal(env, handle, OP_DOWNLOAD, rc);
}

/* Activation steps go to the licence server, which refuses them. */
JNIEXPORT void JNICALL RB(nativeNextStep)(JNIEnv *env, jclass c, jstring url, jstring email, jstring password, jstring p1, jstring p2, jstring p3, jstring p4, jstring p5, jstring p6, jstring p7, jstring p8)
{
    (void) c; (void) email; (void) password; (void) p2; (void) p3; (void) p4; (void) p5; (void) p6; (void) p7; (void) p8;
    server_request(env, p1, url);
}

/* An unactivated device has no registered document and no user. */
JNIEXPORT jint JNICALL RB(nativeIsRegistered)(JNIEnv *env, jclass c, jstring path) { (void) env; (void) c; (void) path; return 0; }
JNIEXPORT void JNICALL RB(nativeReturnBook)(JNIEnv *env, jclass c, jstring path, jstring token) { (void) c; (void) path; server_request(env, NULL, token); }
JNIEXPORT jstring JNICALL RB(nativeGetUserID)(JNIEnv *env, jclass c) { (void) env; (void) c; return NULL; }
JNIEXPORT jstring JNICALL RB(nativeGetUserIDs)(JNIEnv *env, jclass c) { (void) env; (void) c; return NULL; }

JNIEXPORT jstring JNICALL RB(nativeGetDeviceID)(JNIEnv *env, jclass c)
{
    (void) c;
    const char *id = getenv("READER_DEVICE_ID");
    if (id == NULL || *id == '\0') {
        return NULL;
    }
    char buf[512];
    snprintf(buf, sizeof buf, "deviceid:%s", id);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL RB(nativeGetGUID)(JNIEnv *env, jclass c)
{
    (void) c;
    unsigned char r[16];
    int fd = open("/dev/urandom", O_RDONLY);
    if (fd < 0 || read(fd, r, sizeof r) != (ssize_t) sizeof r) {
        if (fd >= 0) {
            close(fd);
        }
        return NULL;
    }
    close(fd);
    r[6] = (unsigned char) ((r[6] & 0x0f) | 0x40);
    r[8] = (unsigned char) ((r[8] & 0x3f) | 0x80);
    char buf[40];
    snprintf(buf, sizeof buf, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
             r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11], r[12], r[13], r[14], r[15]);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jlong JNICALL RB(nativeGetUid)(JNIEnv *env, jclass c) { (void) env; (void) c; return (jlong) getuid(); }

JNIEXPORT jstring JNICALL RB(nativeGetPwName)(JNIEnv *env, jclass c, jlong uid)
{
    (void) c;
    struct passwd *pw = getpwuid((uid_t) uid);
    return pw != NULL ? (*env)->NewStringUTF(env, pw->pw_name) : NULL;
}

JNIEXPORT jint JNICALL RB(nativeGetFileMode)(JNIEnv *env, jclass c, jstring path) { (void) c; return get_file_mode(env, path); }
JNIEXPORT jint JNICALL RB(nativeSetFileMode)(JNIEnv *env, jclass c, jstring path, jint mode) { (void) c; return set_file_mode(env, path, mode); }
JNIEXPORT void JNICALL RB(nativeSetenv)(JNIEnv *env, jclass c, jstring name, jstring value) { (void) c; set_env(env, name, value); }
