/*
 * Makes sure the router has a simple queue named Admin-Laptop-Bypass aimed at one host at priority
 * 1 and 100M/100M, returning true only when it adds or rewrites that queue.
 */
package `in`.fenvatia.fusionhotspot.network

/** Ensures a priority-1 simple queue for the admin laptop's address. */
suspend fun MikroTikBaselineManager.ensureBypassSimpleQueue(
    cleanAdminIp: String,
    logs: ArrayList<String>,
): Boolean {
    val queues = api.getSimpleQueues()
    // Exact, case-sensitive name match; a queue with no name never matches.
    val existing = queues.firstOrNull { it["name"].equals("Admin-Laptop-Bypass") }
    val targetCidr = "$cleanAdminIp/32"

    if (existing != null) {
        val qId = existing[".id"] ?: existing["name"]!!
        val needsUpdate = existing["target"] != targetCidr || existing["max-limit"] == "0/0"
        if (needsUpdate) {
            api.updateSimpleQueue(qId, mapOf(
                "target" to targetCidr,
                "max-limit" to "100M/100M",
                "priority" to "1/1",
            ))
            log(logs, "✓ Queue: Tuned Admin-Laptop-Bypass to $targetCidr")
            return true
        }
        return false
    }

    api.addSimpleQueue(mapOf(
        "name" to "Admin-Laptop-Bypass",
        "target" to targetCidr,
        "priority" to "1/1",
        "queue" to "default/default",
        "max-limit" to "100M/100M",
        "comment" to "[HP-NORM] Admin Laptop Unrestricted Priority 1",
    ))
    log(logs, "✓ Queue: Added Admin-Laptop-Bypass Priority 1 ($targetCidr)")
    return true
}
