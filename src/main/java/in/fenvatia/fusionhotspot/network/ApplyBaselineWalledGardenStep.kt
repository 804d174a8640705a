package `in`.fenvatia.fusionhotspot.network

/**
 * Walled garden IPs/hosts ([HP-NORM]): prune stale IP entries and ensure the current phone IP
 * and the portal domain are allowed. Returns true when the router was changed.
 */
internal suspend fun MikroTikBaselineManager.applyBaselineWalledGardenStep(phoneIp: String, logs: ArrayList<String>): Boolean {
        var changed = false

        // ────────────────────────────── Walled Garden ──────────────────────────────
        val walledGardenIps = api.getWalledGardenIps()
        // Looked up before pruning. Pruning skips entries at phoneIp, so this result stays
        // current.
        val phoneIpEntry = walledGardenIps.find { it["dst-address"] == phoneIp }

        // Clean up any other [HP-NORM] IPs that do not match the current phone IP
        for (entry in walledGardenIps) {
            val comment = entry["comment"]
            // Only [HP-NORM]-tagged entries are pruned, so untagged rules for other IPs stay.
            if (comment != null && comment.startsWith("[HP-NORM]") && entry["dst-address"] != phoneIp) {
                try {
                    // Entries without .id are skipped. A removal counts as a change.
                    entry[".id"]?.let { api.removeWalledGardenIp(it); changed = true }
                } catch (e: Exception) {
                    // best effort: a failed removal does not stop the baseline
                }
            }
        }

        if (phoneIpEntry == null) {
            api.addWalledGardenIp(mapOf(
                "dst-address" to phoneIp,
                "action" to "accept",
                "comment" to "[HP-NORM] Phone Server"
            ))
            log(logs, "✓ Walled Garden IP: Whitelisted $phoneIp")
            changed = true
        }

        val walledGardenHosts = api.getWalledGardenHosts()
        // A null dst-host compares as false. An existing host entry is never altered, only added
        // when missing.
        val hotspotHostEntry = walledGardenHosts.find { it["dst-host"].equals("wifi.portal.example", ignoreCase = true) }
        if (hotspotHostEntry == null) {
            api.addWalledGardenHost(mapOf(
                "dst-host" to "wifi.portal.example",
                "action" to "allow",
                "comment" to "[HP-NORM] Portal Domain"
            ))
            log(logs, "✓ Walled Garden Host: Whitelisted wifi.portal.example")
            changed = true
        }

        if (!changed) {
            log(logs, "• Walled Garden: $phoneIp & wifi.portal.example already whitelisted")
        }

        return changed
}
