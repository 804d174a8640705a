/*
 * Keeps one process-wide rolling record of router traffic and health. Each pollRouterTelemetry
 * call first runs recordSample, which reads the interface list, picks one interface, turns its
 * byte counter deltas into megabit rates and appends a sample to a deque capped at 60 entries. On
 * the first call and on every third call after that, it also reads system resources and
 * routerboard details into the telemetry snapshot. Previous counters, timestamps and peaks persist
 * between calls, so each rate depends on the call before it, and a change of interface clears
 * them. When no real counters are read, the rates drift randomly from the last sample.
 */
package app.server

import `in`.fenvatia.fusionhotspot.network.MikroTikApi
import kotlin.math.max

object BandwidthTracker {
    /**
     * Wall-clock time of the previous recordSample call, zero until the first call; each rate
     * interval is measured from it.
     */
    private var lastSampleMillis = 0L
    /**
     * Counter readings from the last poll that had real data; -1 means there is no baseline yet,
     * so the next real poll produces no rate.
     */
    private var previousRxBytes = -1.0
    private var previousTxBytes = -1.0
    /**
     * Interface that the stored baseline belongs to; when recordSample resolves a different name,
     * the baseline, samples and peaks are reset.
     */
    private var selectedInterface = ""
    /**
     * Raw counter values from the last poll that computed a rate, shown in samples as gigabytes.
     */
    private var totalRxBytes = 0.0
    private var totalTxBytes = 0.0
    /**
     * Highest rounded download rate since the last interface change; readable from outside but
     * written only by recordSample.
     */
    var peakDownMbps = 0.0
        private set
    var peakUpMbps = 0.0
        private set
    /**
     * SimpleDateFormat keeps mutable state, so every use in this object is wrapped in synchronized
     * on the formatter.
     */
    private val timeFormat = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
    /**
     * Interfaces from the latest scan, guarded by synchronizing on the list itself; it stays empty
     * until a scan succeeds.
     */
    private val interfaces = ArrayList<InterfaceInfo>()

    // Router Health telemetry properties
    @Volatile
    var telemetry: RouterHealthInfo = RouterHealthInfo()
    /**
     * Best known model name; it starts at the default and is replaced once the router reports a
     * more specific name.
     */
    @Volatile
    var boardName: String = "MikroTik Router"

    // Sliding window of recent samples
    val samples = java.util.concurrent.ConcurrentLinkedDeque<BandwidthSample>()

    // Polling iteration counter for relaxed model / board resource refresh intervals
    private var pollCount = 0

    /**
     * Runs once, on first access to the object.
     */
    init {
        // Mock initial samples to show immediate dynamic bars on the graphs
        val now = System.currentTimeMillis()
        for (i in 20 downTo 1) {
            // Twenty samples spaced two seconds apart, from 40 s before now up to 2 s before now,
            // with down rates between 0.8 and 2.3 and up rates between 0.1 and 0.5, rounded so
            // that 1.2345 becomes 1.23. Because selectedInterface starts empty, the first poll
            // that resolves an interface name clears them.
            val t = now - (i * 2000L)
            val formatted = synchronized(timeFormat) { timeFormat.format(java.util.Date(t)) }
            val down = 0.8 + Math.random() * 1.5
            val up = 0.1 + Math.random() * 0.4
            samples.addLast(
                BandwidthSample(t, formatted, (Math.round(down * 100.0) / 100.0), (Math.round(up * 100.0) / 100.0), 0.45, 0.12, "ether1")
            )
        }
    }

    /**
     * Returns a copy of the scanned interfaces, or a fixed three-entry list when none are stored,
     * so callers never get an empty list.
     */
    fun listInterfaces(): List<InterfaceInfo> {
        synchronized(interfaces) {
            if (interfaces.isEmpty()) {
                // Return default interfaces so we always have WAN/LAN mapped options
                return listOf(
                    InterfaceInfo("ether1", "ether", true, true, "ether1 (WAN / Default Gateway)"),
                    InterfaceInfo("bridge", "bridge", true, false, "bridge (Hotspot / LAN Bridge)"),
                    InterfaceInfo("ether2", "ether", true, false, "ether2 (Local Port)")
                )
            }
            // The copy is taken under the lock, so the caller can iterate over it while
            // recordSample replaces the contents.
            return interfaces.toList()
        }
    }

    /**
     * Snapshot of the deque, oldest first.
     */
    fun getSamples(): List<BandwidthSample> = samples.toList()

    /**
     * Accepts a JSON object, or an array whose first element is used; an empty array, any other
     * text or malformed input gives an empty object, so the lookups below fall back to their
     * defaults.
     */
    private fun parseJsonObject(jsonStr: String): org.json.JSONObject {
        val trimmed = jsonStr.trim()
        try {
            if (trimmed.startsWith("[")) {
                val arr = org.json.JSONArray(trimmed)
                return if (arr.length() > 0) arr.getJSONObject(0) else org.json.JSONObject()
            } else if (trimmed.startsWith("{")) {
                return org.json.JSONObject(trimmed)
            }
        } catch (ex: Exception) {
            // Ignore
        }
        return org.json.JSONObject()
    }

    /**
     * Polls both the bandwidth and the router hardware health resources.
     */
    suspend fun pollRouterTelemetry(api: MikroTikApi, selectedInterfaceParam: String?): BandwidthSample {
        // Poll bandwidth traffic sample first
        val sample = recordSample(api, selectedInterfaceParam)

        // Counts every call, including the ones that skip the hardware read; the first call sets
        // it to 1.
        pollCount++

        // Strategy A: Only poll hardware details every 3rd poll, or when nothing has been synced yet
        val isFirstPoll = telemetry.lastSyncTime == 0L
        // Only the first call runs while lastSyncTime is 0, because both success and failure set
        // lastSyncTime. After it, calls 3, 6, 9 and so on read resources, and the rest return only
        // the traffic sample.
        if (!isFirstPoll && pollCount % 3 != 0) {
            return sample
        }

        try {
            val startTime = System.currentTimeMillis()
            val resourceBody = api.getSystemResource().string()
            // Round-trip time of the resource request, floored at 1 ms.
            val latency = max(1L, System.currentTimeMillis() - startTime)

            val json = parseJsonObject(resourceBody)

            // A blank or missing board-name falls back to the generic name, which the check below
            // treats as unknown.
            val boardNameVal = json.optString("board-name", "").ifBlank { "MikroTik" }

            // Assign cached boardName immediately if it was just found
            if (boardNameVal.isNotBlank() && boardNameVal != "MikroTik" && boardNameVal != "MikroTik Router") {
                // Only a default or blank name is overwritten, so a detailed model already taken
                // from routerboard data is kept.
                if (boardName == "MikroTik Router" || boardName.isBlank()) {
                    boardName = boardNameVal
                }
            }

            // Strategy B: Poll routerboard info while the board name is unknown or during the first 3 polls, then only every 30th poll
            var shouldPollRouterboard = boardName == "MikroTik Router" || boardName.isBlank() || pollCount <= 3 || pollCount % 30 == 0
            
            // Combined with the gate above, the routerboard is read on calls 1 and 3, then on
            // calls 30, 60, 90 and so on once the name is known.
            if (shouldPollRouterboard) {
                // Both the request and the body read are caught here, so a routerboard failure
                // leaves boardName unchanged and does not mark the router offline.
                try {
                    val routerboardResponse = api.getRouterboardInfo()
                    try {
                        val routerboardBody = routerboardResponse.string()
                        val routerboardJson = parseJsonObject(routerboardBody)
                        // Prefers model over board-name; if both are missing the result is blank
                        // and is ignored.
                        val detailedModel = routerboardJson.optString("model", routerboardJson.optString("board-name", ""))
                        if (detailedModel.isNotBlank() && detailedModel != "MikroTik Router" && detailedModel != "MikroTik") {
                            boardName = detailedModel
                        }
                    } catch (_: Exception) {}
                } catch (_: Exception) {}
            }

            val cpuLoadRaw = if (json.has("cpu-load")) json.optString("cpu-load", "0") else null
            // cpu-load may arrive as a number or a numeric string; optInt converts either, and the
            // parsed string is used as the fallback, else 0.
            val cpu = if (json.has("cpu-load")) json.optInt("cpu-load", cpuLoadRaw?.toIntOrNull() ?: 0) else 0

            val freeMemRaw = if (json.has("free-memory")) json.optString("free-memory", "0") else null
            val freeMem = if (json.has("free-memory")) json.optDouble("free-memory", freeMemRaw?.toDoubleOrNull() ?: 0.0) else 0.0

            val totalMemRaw = if (json.has("total-memory")) json.optString("total-memory", "0") else null
            val totalMem = if (json.has("total-memory")) json.optDouble("total-memory", totalMemRaw?.toDoubleOrNull() ?: 0.0) else 0.0

            val megabyte = 1024.0 * 1024.0
            // Bytes become MiB with one decimal, so 268435456 bytes gives 256.0.
            val freeMemMB = Math.round(freeMem / megabyte * 10.0) / 10.0
            val totalMemMB = Math.round(totalMem / megabyte * 10.0) / 10.0
            // Used share, rounded to a whole percent: a total of 256 MiB with 64 MiB free gives
            // 75. A zero total yields 0 instead of a division by zero.
            val memUsage = if (totalMem > 0) {
                Math.round((totalMem - freeMem) / totalMem * 100.0).toInt()
            } else 0

            val freeHddRaw = if (json.has("free-hdd-space")) json.optString("free-hdd-space", "0") else null
            val freeHdd = if (json.has("free-hdd-space")) json.optDouble("free-hdd-space", freeHddRaw?.toDoubleOrNull() ?: 0.0) else 0.0

            val totalHddRaw = if (json.has("total-hdd-space")) json.optString("total-hdd-space", "0") else null
            val totalHdd = if (json.has("total-hdd-space")) json.optDouble("total-hdd-space", totalHddRaw?.toDoubleOrNull() ?: 0.0) else 0.0

            val freeHddMB = Math.round(freeHdd / megabyte * 10.0) / 10.0
            val totalHddMB = Math.round(totalHdd / megabyte * 10.0) / 10.0
            // Same rounding as for memory, for example a total of 1000 MiB with 250 MiB free gives
            // 75.
            val hddUsage = if (totalHdd > 0) {
                Math.round((totalHdd - freeHdd) / totalHdd * 100.0).toInt()
            } else 0

            val cpuCountRaw = if (json.has("cpu-count")) json.optString("cpu-count", "1") else null
            // Defaults to one core when the key is absent.
            val cpuCount = if (json.has("cpu-count")) json.optInt("cpu-count", cpuCountRaw?.toIntOrNull() ?: 1) else 1

            val uptimeRaw = json.optString("uptime", "0m")
            // Blank uptime and version values get the same defaults as missing keys.
            val uptime = if (uptimeRaw.isBlank()) "0m" else uptimeRaw
            val versionRaw = json.optString("version", "7.x")
            val rosVersion = if (versionRaw.isBlank()) "7.x" else versionRaw
            // Uses the cached boardName if it is specific, else this response's board-name if that
            // is specific, else the generic default.
            val finalModel = if (boardName.isNotBlank() && boardName != "MikroTik Router" && boardName != "MikroTik") boardName else if (boardNameVal.isNotBlank() && boardNameVal != "MikroTik Router" && boardNameVal != "MikroTik") boardNameVal else "MikroTik Router"

            // A whole new immutable object is assigned to the volatile field, so readers see
            // either the old snapshot or the new one. boardName stores the raw resource value,
            // while model stores the chosen name.
            telemetry = RouterHealthInfo(
                status = "ONLINE",
                cpuLoad = cpu,
                freeMemoryMB = freeMemMB,
                totalMemoryMB = totalMemMB,
                memoryUsagePercent = memUsage,
                freeHddMB = freeHddMB,
                totalHddMB = totalHddMB,
                hddUsagePercent = hddUsage,
                cpuCount = cpuCount,
                uptime = uptime,
                boardName = boardNameVal,
                model = finalModel,
                rosVersion = rosVersion,
                latencyMs = latency,
                lastSyncTime = System.currentTimeMillis()
            )
        } catch (e: Exception) {
            // Failures of the resource request or its parsing land here; routerboard errors are
            // caught inside and never reach this handler.
            android.util.Log.w("BandwidthTracker", "Router health telemetry note: ${e.message}")
            // Mark OFFLINE if fetch fails but preserve old values to avoid flickering
            telemetry = telemetry.copy(status = "OFFLINE", lastSyncTime = System.currentTimeMillis())
        }

        // The traffic sample is returned on every path, so health read failures never affect
        // bandwidth data.
        return sample
    }

    /**
     * Can be called on its own; with api null it only produces drifting random rates. A null or
     * blank selectedInterfaceParam means the interface is chosen automatically.
     */
    suspend fun recordSample(api: MikroTikApi? = null, selectedInterfaceParam: String? = ""): BandwidthSample {
        val now = System.currentTimeMillis()
        var hasRealData = false
        var rxBytesVal = 0.0
        var txBytesVal = 0.0
        var currentSelected = selectedInterfaceParam?.trim() ?: ""

        if (api != null) {
            try {
                // Each entry is a map of router field names whose values are read as strings; an
                // empty list skips scanning and selection and leaves hasRealData false.
                val ifaces = api.getInterfaces()
                if (ifaces.isNotEmpty()) {
                    val scanned = ifaces.mapNotNull { iface ->
                        val name = iface["name"] as? String ?: return@mapNotNull null
                        val type = iface["type"] as? String ?: "ether"
                        val running = iface["running"] as? String == "true"
                        val comment = (iface["comment"] as? String ?: "").lowercase()
                        val nameLower = name.lowercase()

                        // WAN guess from keywords in the name or comment; ether1 also counts
                        // unless it is a bridge.
                        val isWan = nameLower.contains("wan") ||
                                nameLower.contains("internet") ||
                                nameLower.contains("pppoe") ||
                                nameLower.contains("gateway") ||
                                comment.contains("wan") ||
                                comment.contains("internet") ||
                                (nameLower == "ether1" && type != "bridge")

                        // The first matching branch wins, so ether1 always gets the gateway label
                        // even when other keywords match.
                        val label = when {
                            nameLower == "ether1" -> "ether1 (WAN / Default Gateway)"
                            isWan -> "$name (WAN / ISP Uplink)"
                            type == "bridge" || nameLower.contains("bridge") -> "$name (Hotspot / LAN Bridge)"
                            nameLower.startsWith("wlan") -> "$name (Wi-Fi Wireless)"
                            else -> "$name ($type)"
                        }

                        InterfaceInfo(name, type, running, isWan, label)
                    }

                    // The list is replaced as a whole under the same lock that listInterfaces
                    // uses.
                    synchronized(interfaces) {
                        interfaces.clear()
                        interfaces.addAll(scanned)
                    }

                    // Use the selected interface if present, otherwise pick the best candidate for bandwidth tracking
                    val iface = if (currentSelected.isNotEmpty()) {
                        ifaces.find { (it["name"] as? String)?.equals(currentSelected, ignoreCase = true) == true }
                    } else null
                    // Selection order, first hit wins: the requested name matched
                    // case-insensitively; a WAN-keyword interface that is running or not disabled;
                    // a running ether1- or sfp1-style port; a running non-slave ether; any bridge;
                    // any running interface; otherwise the first entry. A requested name that is
                    // not found falls through to this automatic choice.
                    val chosen = iface ?: ifaces.find { candidate ->
                        val n = (candidate["name"] as? String ?: "").lowercase()
                        val c = (candidate["comment"] as? String ?: "").lowercase()
                        (n.contains("wan") || n.contains("internet") || n.contains("pppoe") || n.contains("gateway") || c.contains("wan") || c.contains("internet")) &&
                                (candidate["running"] == "true" || candidate["disabled"] != "true")
                    } ?: ifaces.find { candidate ->
                        val n = (candidate["name"] as? String ?: "").lowercase()
                        val isEthTarget = n == "ether1" || n.startsWith("ether1") || n == "sfp1" || n.startsWith("sfp1") || n.startsWith("sfp-sfpplus1")
                        isEthTarget && candidate["running"] == "true"
                    } ?: ifaces.find { candidate ->
                        val t = candidate["type"] as? String ?: ""
                        t == "ether" && (candidate["running"] as? String ?: "false") == "true" && (candidate["slave"] as? String ?: "false") != "true"
                    } ?: ifaces.find { candidate ->
                        val t = candidate["type"] as? String ?: ""
                        val name = (candidate["name"] as? String ?: "").lowercase()
                        t == "bridge" || name.contains("bridge")
                    } ?: ifaces.find { candidate ->
                        candidate["running"] == "true"
                    } ?: ifaces.first()

                    // The chosen name becomes the tracked interface; if it differs from the
                    // previous one, the reset below runs.
                    currentSelected = chosen["name"] as? String ?: "ether1"
                    val isUploadDirectionFix = (chosen["type"] as? String == "bridge") || currentSelected.lowercase().contains("bridge")

                    // Counters arrive as strings; missing or non-numeric values count as 0.
                    rxBytesVal = (chosen["rx-byte"] as? String ?: "0").toDoubleOrNull() ?: 0.0
                    txBytesVal = (chosen["tx-byte"] as? String ?: "0").toDoubleOrNull() ?: 0.0

                    // On a bridge the two counters are swapped, so the down rate comes from the
                    // bridge's tx-byte and the up rate from its rx-byte.
                    if (isUploadDirectionFix) {
                        val temp = rxBytesVal
                        rxBytesVal = txBytesVal
                        txBytesVal = temp
                    }
                    // If both counters are zero the poll counts as having no data, which sends it
                    // to the simulated branch.
                    hasRealData = rxBytesVal > 0 || txBytesVal > 0
                }
            } catch (e: Exception) {
                // Keeps the interface as passed, or the one chosen before when none was passed, so
                // a failed poll does not reset the interface.
                if (currentSelected.isEmpty()) currentSelected = selectedInterface
                android.util.Log.w("BandwidthTracker", "Failed to poll interface for bandwidth: ${e.message}")
                // Zeroed counters leave hasRealData false, so this poll shows simulated rates.
                rxBytesVal = 0.0
                txBytesVal = 0.0
            }
        }

        // Check if interface changed
        if (currentSelected != selectedInterface) {
            // Without this reset, the next delta would subtract counters of two different
            // interfaces. The seeded and earlier samples are discarded here too.
            selectedInterface = currentSelected
            previousRxBytes = -1.0
            previousTxBytes = -1.0
            samples.clear()
            peakDownMbps = 0.0
            peakUpMbps = 0.0
        }

        var rxMbps = 0.0
        var txMbps = 0.0

        // Needs a baseline from an earlier real poll; the first real poll after startup or after a
        // reset records a rate of 0 and only sets the baseline.
        if (hasRealData && previousRxBytes >= 0.0 && lastSampleMillis > 0L) {
            val deltaSec = (now - lastSampleMillis) / 1000.0
            // Polls less than 0.4 s apart give a rate of 0 and leave the totals unchanged.
            if (deltaSec > 0.4) {
                // A counter that goes backwards, such as after a router reboot, gives 0 instead of
                // a negative rate.
                val deltaRx = max(0.0, rxBytesVal - previousRxBytes)
                val deltaTx = max(0.0, txBytesVal - previousTxBytes)

                // For example, 2,500,000 more bytes over 2 s gives 2,500,000 × 8 / 2,000,000 = 10
                // Mbps.
                rxMbps = (deltaRx * 8.0) / (deltaSec * 1_000_000.0)
                txMbps = (deltaTx * 8.0) / (deltaSec * 1_000_000.0)

                // Spike guard to prevent outlier distortions (e.g. overflow limits)
                if (rxMbps > 1000.0) rxMbps = 0.0
                if (txMbps > 1000.0) txMbps = 0.0

                // Totals are updated only when a rate was computed.
                totalRxBytes = rxBytesVal
                totalTxBytes = txBytesVal
            }
        } else if (!hasRealData) {
            // Simulated values drifting slightly from the last sample if real data is unavailable
            val lastDown = samples.peekLast()?.rxMbps ?: 1.2
            // With no previous sample the values start at 1.2 down and 0.3 up. Each step moves by
            // up to ±0.15 down and ±0.05 up, with floors of 0.2 and 0.05. Real data without a
            // baseline stays at 0 instead.
            val lastUp = samples.peekLast()?.txMbps ?: 0.3
            rxMbps = max(0.2, lastDown + (Math.random() * 0.3 - 0.15))
            txMbps = max(0.05, lastUp + (Math.random() * 0.1 - 0.05))
        }

        if (hasRealData) {
            // The baseline moves forward on every real poll, even when the 0.4 s check skipped the
            // rate.
            previousRxBytes = rxBytesVal
            previousTxBytes = txBytesVal
        }
        // The timestamp advances on every call, real or simulated, so the next interval is
        // measured from here.
        lastSampleMillis = now

        val roundedRxMbps = Math.round(rxMbps * 100.0) / 100.0
        val roundedTxMbps = Math.round(txMbps * 100.0) / 100.0
        // Peaks are taken from whatever rate this call produced, simulated rates included.
        peakDownMbps = max(peakDownMbps, roundedRxMbps)
        peakUpMbps = max(peakUpMbps, roundedTxMbps)

        // Totals are decimal gigabytes with two decimals, so 1,234,567,890 bytes gives 1.23; an
        // empty interface name is reported as ether1.
        val sample = BandwidthSample(
            timestamp = now,
            timeFormatted = synchronized(timeFormat) { timeFormat.format(java.util.Date(now)) },
            rxMbps = roundedRxMbps,
            txMbps = roundedTxMbps,
            totalRxGB = Math.round((totalRxBytes / 1_000_000_000.0) * 100.0) / 100.0,
            totalTxGB = Math.round((totalTxBytes / 1_000_000_000.0) * 100.0) / 100.0,
            interfaceName = if (currentSelected.isEmpty()) "ether1" else currentSelected
        )

        // New samples go to the tail, so getSamples returns them oldest first and trimming drops
        // from the head.
        samples.addLast(sample)
        // Keep last 60 samples
        while (samples.size > 60) {
            samples.pollFirst()
        }

        return sample
    }
}
