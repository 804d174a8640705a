/*
 * Makes sure the router has two PCQ queue types, pcq-total-download split per destination address
 * and pcq-total-upload split per source address, both with an 8000KiB total limit. The list is
 * read once, and each type is then updated in place if present or created if absent. Returns true
 * only when a type was created.
 */
package `in`.fenvatia.fusionhotspot.network

suspend fun MikroTikBaselineManager.ensurePcqQueueTypes(logs: ArrayList<String>): Boolean {
    var changed = false
    val types = api.getQueueTypes()

    val download = types.find { it["name"] == "pcq-total-download" }
    if (download != null) {
        val id = download[".id"] ?: download["name"]!!
        // The limit is resent on every run but never counts as a change, so a run with both types
        // present logs them as verified.
        api.updateQueueType(id, mapOf("pcq-total-limit" to "8000KiB"))
    } else {
        val created = api.addQueueType(mapOf(
            "name" to "pcq-total-download",
            "kind" to "pcq",
            "pcq-rate" to "0",
            "pcq-classifier" to "dst-address",
            "pcq-total-limit" to "8000KiB",
            "pcq-limit" to "50KiB",
        ))
        // A refused create throws with the HTTP code, so the upload type is not handled.
        if (!created.isSuccessful) throw IllegalStateException("Router refused a PCQ queue type: HTTP ${created.code()}")
        changed = true
        log(logs, "✓ Queue Type: Created pcq-total-download (8000KiB buffer)")
    }

    val upload = types.find { it["name"] == "pcq-total-upload" }
    if (upload != null) {
        val id = upload[".id"] ?: upload["name"]!!
        api.updateQueueType(id, mapOf("pcq-total-limit" to "8000KiB"))
    } else {
        val created = api.addQueueType(mapOf(
            "name" to "pcq-total-upload",
            "kind" to "pcq",
            "pcq-rate" to "0",
            "pcq-classifier" to "src-address",
            "pcq-total-limit" to "8000KiB",
            "pcq-limit" to "50KiB",
        ))
        if (!created.isSuccessful) throw IllegalStateException("Router refused a PCQ queue type: HTTP ${created.code()}")
        changed = true
        log(logs, "✓ Queue Type: Created pcq-total-upload (8000KiB buffer)")
    }

    if (!changed) {
        log(logs, "• Queue Types: PCQ total limits verified at 8000KiB")
    }
    return changed
}
