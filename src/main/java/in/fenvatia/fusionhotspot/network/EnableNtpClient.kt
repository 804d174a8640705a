/*
 * Turns on the router's NTP client with two fixed servers unless it already reports being enabled
 * or synchronized, and returns true only when it changed settings.
 */
package `in`.fenvatia.fusionhotspot.network

suspend fun MikroTikBaselineManager.enableNtpClient(logs: ArrayList<String>): Boolean {
    // A failed read becomes an empty map, so the client is then enabled anyway.
    val ntp = try { parseMikroTikMap(api.getNtpClient()) } catch (e: Exception) { emptyMap() }
    if (ntp["enabled"] == "true" || ntp["enabled"] == "yes" || ntp["status"] == "synchronized" || ntp["status"] == "active") {
        log(logs, "• NTP Client: Already synchronized")
        return false
    }
    api.updateNtpClient(mapOf("enabled" to "true", "servers" to "time.cloudflare.com,pool.ntp.org"))
    log(logs, "✓ NTP Client: Enabled cloudflare/pool NTP sync")
    return true
}
