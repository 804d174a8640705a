package `in`.fenvatia.fusionhotspot.network

/**
 * Disables insecure management services (telnet and ftp) on the router.
 */
internal suspend fun MikroTikBaselineManager.disableInsecureServices(logs: MutableList<String>): Boolean {
    var disabledCount = 0
    val services = api.getIpServices()

    for (service in services) {
        val svcName = service["name"]
        // Fall back to the service name when the entry has no .id
        val svcId = service[".id"] ?: svcName ?: continue
        if (svcName != "telnet" && svcName != "ftp") continue
        // Both "true" and "yes" are treated as disabled.
        val isDisabled = service["disabled"] == "true" || service["disabled"] == "yes"
        if (!isDisabled) {
            val resp = api.updateIpService(svcId, mapOf("disabled" to "true"))
            if (!resp.isSuccessful) throw IllegalStateException("Router refused to disable $svcName: HTTP ${resp.code()}")
            log(logs, "✓ Service: Disabled insecure protocol $svcName")
            disabledCount++
        }
    }

    if (disabledCount == 0) {
        log(logs, "• Service: Insecure protocols (telnet, ftp) already disabled")
    }
    // True only when at least one service was changed.
    return disabledCount > 0
}
