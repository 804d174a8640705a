package `in`.fenvatia.fusionhotspot.network

/**
 * Removes stale [HP-NORM] address rules that do not reference the current phone server,
 * then ensures forward-chain accept rules let the phone server reach all networks and be reached from them.
 *
 * Returns `true` if the rules were added, `false` if a matching accept rule already exists.
 */
internal suspend fun MikroTikBaselineManager.whitelistPhoneServer(phoneIp: String, logs: MutableList<String>): Boolean {
    // The filters are read once, and the whitelist check below uses this snapshot. That is sound
    // because removals only drop rules that reference neither address as phoneIp.
    val filters = api.getFirewallFilters()

    // Remove any [HP-NORM] address rules that are NOT the current phoneIp
    for (filter in filters) {
        val comment = filter["comment"] ?: ""
        if (comment.contains("[HP-NORM]")) {
            val srcAddr = filter["src-address"] ?: ""
            val dstAddr = filter["dst-address"] ?: ""
            // Only rules carrying a dotted address are candidates, so tagged rules with no
            // address, like the DNS drops, stay.
            if (srcAddr.contains(".") || dstAddr.contains(".")) {
                if (filter["src-address"] != phoneIp && filter["dst-address"] != phoneIp) {
                    filter[".id"]?.let { id ->
                        try {
                            api.removeFirewallFilter(id)
                        } catch (e: Exception) {
                            // Ignore
                        }
                    }
                }
            }
        }
    }

    // Any forward accept rule from or to the phone server counts as already whitelisted
    val isWhitelisted = filters.any { filter ->
        filter["chain"] == "forward" && filter["action"] == "accept" &&
        (filter["src-address"] == phoneIp || filter["dst-address"] == phoneIp)
    }

    // Returning false means no rules were added, though stale rules may already have been removed
    // above.
    if (isWhitelisted) {
        log(logs, "• Firewall: Phone Server $phoneIp already whitelisted")
        return false
    }

    // Rule 1: Allow traffic FROM the phone server to anywhere else
    api.addFirewallFilter(
        mapOf(
            "chain" to "forward",
            "action" to "accept",
            "src-address" to phoneIp,
            "comment" to "[HP-NORM] Allow InnLink Phone to reach all networks"
        )
    )

    // Rule 2: Allow traffic TO the phone server from anywhere else
    api.addFirewallFilter(
        mapOf(
            "chain" to "forward",
            "action" to "accept",
            "dst-address" to phoneIp,
            "comment" to "[HP-NORM] Allow all networks to reach InnLink Phone"
        )
    )

    log(logs, "✓ Firewall: Whitelisted Phone Server $phoneIp for internal communication")
    return true
}
