/*
 * Finds or creates the simple queue that caps the whole hotspot subnet and sends it through the
 * two PCQ queue types. The target speed sets the queue's limit and, on creation, its name. Returns
 * true when the queue was created or retuned.
 */
package `in`.fenvatia.fusionhotspot.network


/** Ensures the total hotspot simple queue uses the PCQ queue types at the target bandwidth. */
suspend fun MikroTikBaselineManager.ensureTotalHotspotQueue(
    hotspotSubnet: String,
    targetBandwidthMbps: Int,
    logs: ArrayList<String>,
): Boolean {
    val queues = api.getSimpleQueues()
    val subnetBase = hotspotSubnet.substringBefore("/")

    val totalQueue = queues.firstOrNull { q ->
        val n = (q["name"] ?: "").lowercase()
        (n.contains("hotspot", false) && !n.contains("bypass", false) && !n.startsWith("hs-", false))
    } ?: queues.firstOrNull { q ->
        (q["target"] ?: "").contains(subnetBase.trim(), false)
    }

    val isUnlimited = targetBandwidthMbps <= 0
    // E.g. 50 gives 50M/50M and the name Total-Hotspot-50M, while zero or negative gives the
    // unlimited 0/0.
    val limitString = if (isUnlimited) "0/0" else "${targetBandwidthMbps}M/${targetBandwidthMbps}M"
    val queueName = if (isUnlimited) "Total-Hotspot-Unlimited" else "Total-Hotspot-${targetBandwidthMbps}M"
    val comment = if (isUnlimited)
        "[HP-NORM] Total Hotel Hotspot Fair-Share Plan (Unlimited PCQ)"
    else
        "[HP-NORM] Total Hotel Hotspot Fair-Share Plan with PCQ Division"

    if (totalQueue == null) {
        api.addSimpleQueue(mapOf(
            "name" to queueName,
            "target" to hotspotSubnet,
            "max-limit" to limitString,
            "queue" to "pcq-total-upload/pcq-total-download",
            "comment" to comment,
        ))
        log(logs, "✓ Queue: Created $queueName targeting $hotspotSubnet ($limitString)")
        return true
    }

    // An existing queue keeps its name and target; only its limit and queue types are rewritten.
    val qId = totalQueue[".id"] ?: totalQueue["name"]!!
    val currentLimit = totalQueue["max-limit"] ?: ""
    val queueType = totalQueue["queue"] ?: ""
    if (currentLimit != limitString || !queueType.contains("pcq", false)) {
        api.updateSimpleQueue(qId, mapOf(
            "max-limit" to limitString,
            "queue" to "pcq-total-upload/pcq-total-download",
        ))
        log(logs, "✓ Queue: Tuned '${totalQueue["name"]}' to $limitString with PCQ fair-share")
        return true
    }

    log(logs, "• Queue: Total Hotspot queue already tuned to $limitString with PCQ")
    return false
}
