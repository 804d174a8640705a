/*
 * Installs a router-side cleanup script and a scheduler that runs it every ten minutes, and
 * creates or repairs each one as needed. The script step runs first, so the scheduler's on-event
 * names a script that exists. The applied flag gathers changes from both steps, and the function
 * returns true if either step wrote anything.
 */
package `in`.fenvatia.fusionhotspot.network

suspend fun MikroTikBaselineManager.pruneUnauthenticatedHosts(logs: ArrayList<String>): Boolean {
    var applied = false
    // The RouterOS script removes hosts that are neither authorized nor bypassed and have been up
    // over ten minutes, counts them, and logs only when it removed at least one. The backslash
    // before each dollar keeps Kotlin from treating RouterOS variables as string templates.
    val cleanHotspotHostsSource = ":local count 0; :foreach h in=[/ip hotspot host find authorized=no and bypassed=no and uptime>10m] do={ :do { /ip hotspot host remove \$h; :set count (\$count + 1); } on-error={}; }; :if (\$count > 0) do={ :log info (\"Hotspot Housekeeping: Cleaned \" . \$count . \" stale unauthenticated host(s)\"); };"
    
    val scripts = api.getScripts()
    val existingScript = scripts.firstOrNull { it["name"] == "clean-unauth-hotspot-hosts" }
    if (existingScript == null) {
        api.createScript(mapOf(
            "name" to "clean-unauth-hotspot-hosts",
            "policy" to "read,write,policy,test",
            "source" to cleanHotspotHostsSource,
            "comment" to "[HP-NORM] Safe unauthenticated host cleanup (uptime>10m)"
        ))
        log(logs, "✓ Script: Created clean-unauth-hotspot-hosts (uptime>10m safe threshold)"); applied = true
    } else {
        val scriptId = existingScript[".id"] ?: existingScript["name"] as String
        val currentSource = existingScript["source"] ?: ""
        // Only the source is rewritten here. A script whose source already contains uptime>10m is
        // left alone even if the rest of its text differs.
        if (!currentSource.contains("uptime>10m")) {
            api.updateScript(scriptId, mapOf("source" to cleanHotspotHostsSource))
            log(logs, "✓ Script: Upgraded clean-unauth-hotspot-hosts to uptime>10m threshold"); applied = true
        }
    }

    val schedulers = api.getSchedulers()
    val existingScheduler = schedulers.firstOrNull { it["name"] == "sched-clean-unauth-hosts" }
    if (existingScheduler == null) {
        api.addScheduler(mapOf(
            "name" to "sched-clean-unauth-hosts",
            "interval" to "10m",
            "start-time" to "startup",
            "on-event" to "/system script run clean-unauth-hotspot-hosts",
            "comment" to "[HP-NORM] Prune unauthenticated hosts every 10 minutes"
        ))
        log(logs, "✓ Scheduler: Added sched-clean-unauth-hosts (interval=10m)"); applied = true
    } else {
        val schedulerId = existingScheduler[".id"] ?: existingScheduler["name"] as String
        val currentEvent = existingScheduler["on-event"] ?: ""
        // Only on-event is corrected, and the interval and start-time of an existing scheduler are
        // not checked.
        if (!currentEvent.contains("clean-unauth-hotspot-hosts")) {
            api.updateScheduler(schedulerId, mapOf("on-event" to "/system script run clean-unauth-hotspot-hosts"))
            log(logs, "✓ Scheduler: Pointed sched-clean-unauth-hosts to clean script"); applied = true
        }
    }
    if (!applied) log(logs, "• Script/Scheduler: Safe unauthenticated host pruning already active")
    return applied
}
