/*
 * Makes four TCP dst-nat port forwards on the router target the phone's IP. NAT rules are read
 * once; each port is then looked up in that snapshot, and a new rule is added when none exists or
 * the existing one targets another address. Any add sets a shared flag that becomes the result,
 * and the summary is logged only when nothing changed.
 */
package `in`.fenvatia.fusionhotspot.network

/**
 * NAT dst-nat rules: align the port forwards to the current phone IP.
 * Returns true when the router was changed.
 */
internal suspend fun MikroTikBaselineManager.applyBaselineNatStep(phoneIp: String, logs: ArrayList<String>): Boolean {
        var changed = false

        // ────────────────────────────── Firewall NAT ──────────────────────────────
        val natRules = api.getFirewallNatRules()
        // Captures phoneIp, so every rule built here targets the current phone and carries the
        // [HP-NORM] comment prefix.
        fun createFwRule(dstPort: String, toPort: String, comment: String) = mapOf(
            "chain" to "dstnat",
            "action" to "dst-nat",
            "to-addresses" to phoneIp,
            "to-ports" to toPort,
            "protocol" to "tcp",
            "dst-port" to dstPort,
            "comment" to "[HP-NORM] $comment"
        )

        // Each triple is (dst-port, to-ports, comment). Every forward keeps the same port number,
        // for example 8080 to phoneIp:8080.
        val portsToForward = listOf(
            Triple("8443", "8443", "Forward Captive Portal HTTPS to Phone"),
            Triple("8080", "8080", "Forward Captive Portal HTTP to Phone"),
            Triple("8081", "8081", "Forward Dashboard Port 8081 to Phone"),
            Triple("8444", "8444", "Forward HTTPS Dashboard Port 8444 to Phone")
        )

        for ((dstPort, toPort, comment) in portsToForward) {
            // Rules are matched only on chain and dst-port. A rule whose address already matches
            // is kept even if its protocol or to-ports differ.
            val existing = natRules.find { it["chain"] == "dstnat" && it["dst-port"] == dstPort }
            if (existing == null) {
                api.addFirewallNatRule(createFwRule(dstPort, toPort, comment))
                log(logs, "✓ NAT: Forward port $dstPort -> $phoneIp:$toPort")
                changed = true
            } else if (existing["to-addresses"] != phoneIp) {
                // A failed removal, or a rule with no .id, does not stop the new rule from being
                // added.
                try { existing[".id"]?.let { api.removeFirewallNatRule(it) } } catch (e: Exception) {}
                api.addFirewallNatRule(createFwRule(dstPort, toPort, comment))
                log(logs, "✓ NAT: Realigned port $dstPort -> $phoneIp:$toPort")
                changed = true
            }
        }

        if (!changed) {
            log(logs, "• NAT: Ports 8443, 8080, 8081, 8444 already forwarded to $phoneIp")
        }

        return changed
}
