package push.platform

/**
 * The messaging platform a device registers for; value is its name in the push host's paths.
 */
enum class PushPlatform(val value: String) {
    /**
     * The value strings go into the push host's paths; changing one changes the requests.
     */
    GCM("gcm"),
    GCM_SANDBOX("gcm_sandbox")
}
