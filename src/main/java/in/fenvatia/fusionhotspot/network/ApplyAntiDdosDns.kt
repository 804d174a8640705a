package `in`.fenvatia.fusionhotspot.network

/**
 * Drops incoming DNS queries (UDP and TCP port 53) on the input chain, limited to the WAN
 * interface list, so the router does not act as an open resolver. Without a WAN list it adds none.
 */
internal suspend fun MikroTikBaselineManager.applyAntiDdosDns(wanExists: Boolean, logs: MutableList<String>): Boolean {
    // Without a WAN list a drop rule would match every interface, LAN hotspot clients included.
    if (!wanExists) {
        log(logs, "• Firewall: No WAN interface list; Anti-DDoS DNS drop skipped")
        return false
    }
    val existing = api.getFirewallFilters()
    var updated = false

    // Drop incoming DNS UDP 53
    val hasDnsUdpDrop = existing.any { rule ->
        rule["chain"] == "input" && rule["action"] == "drop" &&
        rule["dst-port"] == "53" && rule["protocol"] == "udp"
    }
    if (!hasDnsUdpDrop) {
        val rule = mutableMapOf(
            "chain" to "input",
            "action" to "drop",
            "protocol" to "udp",
            "dst-port" to "53",
            "comment" to "[HP-NORM] Drop WAN DNS UDP (Anti-DDoS)"
        )
        rule["in-interface-list"] = "WAN"
        api.addFirewallFilter(rule)
        log(logs, "✓ Firewall: Added Anti-DDoS WAN DNS UDP drop rule")
        updated = true
    }

    // Drop incoming DNS TCP 53
    val hasDnsTcpDrop = existing.any { rule ->
        rule["chain"] == "input" && rule["action"] == "drop" &&
        rule["dst-port"] == "53" && rule["protocol"] == "tcp"
    }
    if (!hasDnsTcpDrop) {
        val rule = mutableMapOf(
            "chain" to "input",
            "action" to "drop",
            "protocol" to "tcp",
            "dst-port" to "53",
            "comment" to "[HP-NORM] Drop WAN DNS TCP (Anti-DDoS)"
        )
        rule["in-interface-list"] = "WAN"
        api.addFirewallFilter(rule)
        log(logs, "✓ Firewall: Added Anti-DDoS WAN DNS TCP drop rule")
        updated = true
    }

    if (!updated) log(logs, "• Firewall: Anti-DDoS WAN DNS drop already active")
    // True if either the UDP or the TCP rule was added.
    return updated
}
