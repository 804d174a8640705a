/*
 * Sets the router clock to Asia/Kolkata unless its time-zone name already mentions Kolkata or
 * Calcutta.
 */
package `in`.fenvatia.fusionhotspot.network

suspend fun MikroTikBaselineManager.setKolkataTimezone(logs: ArrayList<String>): Boolean {
    val clock: Map<String, String> = try {
        parseMikroTikMap(api.getSystemClock())
    } catch (e: Exception) {
        emptyMap()
    }
    val tz = clock["time-zone-name"] ?: ""
    if (tz.contains("Kolkata", true) || tz.contains("Calcutta", true)) {
        log(logs, "• Clock: Timezone already Asia/Kolkata")
        return false
    }
    api.updateSystemClock(mapOf("time-zone-name" to "Asia/Kolkata"))
    log(logs, "✓ Clock: Set timezone Asia/Kolkata")
    return true
}
