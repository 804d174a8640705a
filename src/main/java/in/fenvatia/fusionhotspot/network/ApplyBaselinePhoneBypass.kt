/*
 * Gives the phone's address a priority 1 simple queue with no rate limit, plus a hotspot IP
 * binding of type bypassed. The queue is found by name or target and updated, or else created, and
 * errors from those calls propagate. The binding step sits in its own try, so its failures are
 * only logged and the function still returns true.
 */
package `in`.fenvatia.fusionhotspot.network

internal suspend fun MikroTikBaselineManager.applyPhoneBypass(phoneIp: String, logs: ArrayList<String>): Boolean {
    val queues = api.getSimpleQueues()
    // Match by queue name (case-insensitive) or by a target that is the phone's address
    val phoneQueue = queues.find { it["name"].equals("HotelPulse-Phone-Bypass", ignoreCase = true) || it["target"]?.substringBefore("/") == phoneIp }
    
    // Priority 1/1 with no max-limit
    val target = "$phoneIp/32"
    if (phoneQueue != null) {
        // Prefers the RouterOS .id and falls back to the queue name.
        val id = phoneQueue[".id"] ?: phoneQueue["name"]!!
        // Only target, limit and priority are sent, so other queue settings stay as they were.
        api.updateSimpleQueue(id, mapOf("target" to target, "max-limit" to "0/0", "priority" to "1/1"))
        log(logs, "✓ Queue: Tuned HotelPulse-Phone-Bypass to $target Priority 1 Uncapped (0/0)")
    } else {
        api.addSimpleQueue(mapOf(
            "name" to "HotelPulse-Phone-Bypass",
            "target" to target,
            "priority" to "1/1",
            "queue" to "default/default",
            "max-limit" to "0/0",
            "comment" to "[HP-NORM] Phone Server Uncapped Priority 1"
        ))
        log(logs, "✓ Queue: Added HotelPulse-Phone-Bypass Priority 1 Uncapped (${target})")
    }
    
    // Make sure the phone's address has a hotspot IP binding of type "bypassed"
    try {
        val bindings = api.getIpBindings()
        val existing = bindings.find { it["address"] == phoneIp }
        if (existing == null) {
            api.addIpBinding(mapOf(
                "address" to phoneIp,
                "type" to "bypassed",
                "comment" to "[HP-NORM] HotelPulse App Phone Bypass (Uncapped)"
            ))
            log(logs, "✓ IP Binding: Phone $phoneIp added as BYPASSED in Hotspot")
        } else if (existing["type"] != "bypassed") {
            val id = existing[".id"]
            if (id != null) {
                try { api.removeIpBinding(id) } catch (e: Exception) {}
            }
            api.addIpBinding(mapOf(
                "address" to phoneIp,
                "type" to "bypassed",
                "comment" to "[HP-NORM] HotelPulse App Phone Bypass (Uncapped)"
            ))
            log(logs, "✓ IP Binding: Phone $phoneIp updated to BYPASSED in Hotspot")
        }
    } catch (e: Exception) {
        log(logs, "• IP Binding check note: ${e.message}")
    }
    
    return true
}
