/*
 * Adds a forward-chain drop rule from the hotspot subnet to the private LAN subnet unless a
 * matching drop rule is already present, logs the outcome, and returns true only when it added the
 * rule.
 */
package `in`.fenvatia.fusionhotspot.network

/**
 * Wi-Fi guest isolation: drops forwarded traffic from the hotspot subnet to the private LAN subnet.
 */
internal suspend fun MikroTikBaselineManager.applyGuestIsolation(
    hotspotSubnet: String,
    privateLanSubnet: String,
    logs: MutableList<String>
): Boolean {
    val existing = api.getFirewallFilters()
    val hotspotPrefix = hotspotSubnet.substringBefore("/")
    val lanPrefix = privateLanSubnet.substringBefore("/")

    // Check if it's already dropping guest traffic to LAN
    val exists = existing.any { rule ->
        rule["chain"] == "forward" && rule["action"] == "drop" &&
        (rule["src-address"] == hotspotSubnet || rule["src-address"]?.startsWith(hotspotPrefix.substringBeforeLast(".") + ".") == true) &&
        (rule["dst-address"] == privateLanSubnet || rule["dst-address"]?.startsWith(lanPrefix.substringBeforeLast(".") + ".") == true)
    }

    if (!exists) {
        api.addFirewallFilter(
            mapOf(
                "chain" to "forward",
                "action" to "drop",
                "src-address" to hotspotSubnet,
                "dst-address" to privateLanSubnet,
                "comment" to "[HP-NORM] Isolate Wi-Fi Guests from Hotel Internal Network ($hotspotSubnet -> $privateLanSubnet)"
            )
        )
        log(logs, "✓ Firewall: Added Guest Isolation drop rule ($hotspotSubnet -> $privateLanSubnet)")
        // True tells the caller the router was changed and false means nothing was added.
        return true
    } else {
        log(logs, "• Firewall: Guest Isolation drop rule already active")
        return false
    }
}
