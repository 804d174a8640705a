/*
 * Makes sure a forward-chain mangle rule rewrites the MSS of TCP SYN packets to 1440, adding one
 * only when no change-mss rule set to 1440 or 1400 exists; returns true only when it added the
 * rule.
 */
package `in`.fenvatia.fusionhotspot.network

internal suspend fun MikroTikBaselineManager.addTcpMssClamp(logs: ArrayList<String>): Boolean {
    val mangles = api.getFirewallMangles()
    val mssExists = mangles.any { it["action"] == "change-mss" && (it["new-mss"] == "1440" || it["new-mss"] == "1400") }
    if (!mssExists) {
        // Only SYNs that advertise an MSS of 1441 or more are rewritten.
        val mangleParams = mapOf(
            "chain" to "forward",
            "action" to "change-mss",
            "new-mss" to "1440",
            "passthrough" to "yes",
            "protocol" to "tcp",
            "tcp-flags" to "syn",
            "tcp-mss" to "1441-65535",
            "comment" to "[HP-NORM] TCP MSS 1440 Clamping"
        )
        api.addFirewallMangle(mangleParams)
        log(logs, "✓ Mangle: Added TCP MSS 1440 Clamping (Anti-Fragmentation)")
        return true
    }
    log(logs, "• Mangle: TCP MSS Clamping already configured")
    return false
}
