/*
 * Keeps the router's static DNS record for wifi.portal.example pointing at the phone's IP: it
 * reads all static entries, then adds a record, replaces a stale one or leaves it as is, so
 * repeated runs settle on one matching record.
 */
package `in`.fenvatia.fusionhotspot.network

/**
 * DNS: align the static wifi.portal.example → phoneIp entry (add/realign/no-op).
 * Returns true when the router was changed.
 */
internal suspend fun MikroTikBaselineManager.applyBaselineDnsStep(phoneIp: String, logs: ArrayList<String>): Boolean {
        val dnsStaticEntries = api.getDnsStaticEntries()
        // The name match ignores case, and only the first matching entry is examined.
        val existingDns = dnsStaticEntries.find { it["name"]?.equals("wifi.portal.example", ignoreCase = true) == true }

        when {
            existingDns == null -> {
                api.addDnsStaticEntry(mapOf(
                    "name" to "wifi.portal.example",
                    "address" to phoneIp,
                    "comment" to "[HP-NORM] Portal DNS"
                ))
                log(logs, "✓ Static DNS: Added wifi.portal.example -> $phoneIp")
                return true
            }
            // Addresses are compared as exact strings, so any textual difference triggers a remove
            // and re-add.
            existingDns["address"] != phoneIp -> {
                // The name cannot be null here because the find above matched on it, so the
                // fallback never throws.
                api.removeDnsStaticEntry(existingDns[".id"] ?: existingDns["name"]!!)
                api.addDnsStaticEntry(mapOf(
                    "name" to "wifi.portal.example",
                    "address" to phoneIp,
                    "comment" to "[HP-NORM] Portal DNS"
                ))
                log(logs, "✓ Static DNS: Realigned wifi.portal.example -> $phoneIp (was ${existingDns["address"]})")
                return true
            }
            else -> {
                log(logs, "• Static DNS: Already correctly points wifi.portal.example -> $phoneIp")
                return false
            }
        }
}
