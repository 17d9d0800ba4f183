/*
 * Stand-in for the native DRM core library (libDrmManagerCore.so), which the DrmManager library
 * loads from the app's native library folder. It is a device that was never activated: it holds
 * no activation record and no licences, and every request to the licence server is refused.
 */
#include <string.h>

/* Error codes as the Java side reads them (com.draratro.jp.DrmManager.DrmError). */
#define DRM_ERR_SERVER_RESPONSE 16
#define DRM_ERR_DRM 21

int drm_core_is_activated(void)
{
    return 0;
}

int drm_core_license_count(const char *content_path)
{
    (void) content_path;
    return 0;
}

/* Activation, authorisation, licence download, update or removal: the server refuses. */
int drm_core_server_request(const char *service_id, const char *action_token_url)
{
    (void) service_id;
    (void) action_token_url;
    return DRM_ERR_SERVER_RESPONSE;
}

/* Opening protected content needs a licence; this device has none. */
int drm_core_open_content(const char *path)
{
    (void) path;
    return DRM_ERR_DRM;
}

const char *drm_core_refusal_message(void)
{
    return "refused: device not activated";
}
