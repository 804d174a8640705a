/*
 * Sets the hotspot server's login timeout to fifteen minutes, targeting hotspot1 or else the first
 * server, and returns true only when an update was sent.
 */
package `in`.fenvatia.fusionhotspot.network

suspend fun MikroTikBaselineManager.configureHotspotServer(logs: ArrayList<String>): Boolean {
    val hotspots = api.getHotspots()
    val server = hotspots.firstOrNull { it["name"] == "hotspot1" } ?: hotspots.firstOrNull()
    if (server != null) {
        val serverId = server[".id"] ?: server["name"] as String
        val timeout = server["login-timeout"] ?: ""
        // Either spelling of fifteen minutes counts as already correct.
        if (timeout != "15m" && timeout != "00:15:00") {
            api.updateHotspot(serverId, mapOf("login-timeout" to "15m"))
            log(logs, "✓ Hotspot Server: Set login-timeout=15m (Anti-Drop protection)")
            return true
        } else {
            log(logs, "• Hotspot Server: Login timeout already safe ($timeout)")
            return false
        }
    }
    // With no server at all, this returns false and logs nothing.
    return false
}
