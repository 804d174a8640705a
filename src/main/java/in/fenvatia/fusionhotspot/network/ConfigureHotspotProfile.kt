/*
 * Brings the router's hotspot profile to a fixed DNS name and login method list, preferring the
 * profile named hsprof1 and otherwise the first one listed, and returns true only when it wrote a
 * change.
 */
package `in`.fenvatia.fusionhotspot.network

suspend fun MikroTikBaselineManager.configureHotspotProfile(logs: ArrayList<String>): Boolean {
    val profiles = api.getHotspotProfiles()
    val profile = profiles.firstOrNull { it["name"] == "hsprof1" } ?: profiles.firstOrNull()
    if (profile != null) {
        // Uses the profile name as the identifier when the router reports no .id.
        val profileId = profile[".id"] ?: profile["name"] as String
        val currentDns = profile["dns-name"] ?: ""
        val loginBy = profile["login-by"] ?: ""
        
        val targetLoginBy = "cookie,http-chap,mac-cookie"
        // The DNS name is compared ignoring case, but login-by must match the exact string, so the
        // same methods in another order still cause both fields to be rewritten.
        if (!currentDns.equals("wifi.portal.example", ignoreCase = true) || loginBy != targetLoginBy) {
            api.updateHotspotProfile(profileId, mapOf(
                "login-by" to targetLoginBy,
                "dns-name" to "wifi.portal.example"
            ))
            log(logs, "✓ Hotspot Profile: Set dns-name=wifi.portal.example & login-by=$targetLoginBy")
            return true
        } else {
            log(logs, "• Hotspot Profile: Already configured with universal SSL standard")
            return false
        }
    } else {
        log(logs, "• Hotspot Profile: No profile found on router")
        return false
    }
}
