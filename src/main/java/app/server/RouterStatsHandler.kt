/*
 * Builds one JSON answer for the dashboard from a fresh router poll combined with
 * BandwidthTracker's stored history, peak rates, interface list and health telemetry. The live
 * poll runs first, and only then are the history, peaks, interfaces and telemetry read from the
 * tracker. Any exception anywhere yields a 500 with its message.
 */
package app.server

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/**
 * Handler for the router statistics API request.
 *
 * Fetches live router telemetry (interface bandwidth + health) and merges it with
 * the in-memory BandwidthTracker history into a single JSON payload.
 *
 * Query parameter: ?interface=<name>  — selects which interface's graph to generate.
 */
internal suspend fun handleRouterStats(
    session: IHTTPSession,
    server: DashboardServer,
): Response {
    // A missing interface parameter passes null to the poll.
    try {
        // ?interface=<name>  — user-selected interface for the graph
        val iface: String? = session.parameters["interface"]?.firstOrNull()

        // Live poll of the router
        val sample = BandwidthTracker.pollRouterTelemetry(server.mikroTikApi, iface)

        // Full history from in-memory tracker
        val history = BandwidthTracker.samples.toList()

        val statsJson = JSONObject()
        statsJson.put("currentRxMbps", sample.rxMbps)
        statsJson.put("currentTxMbps", sample.txMbps)
        statsJson.put("peakRxMbps", BandwidthTracker.peakDownMbps)
        statsJson.put("peakTxMbps", BandwidthTracker.peakUpMbps)
        statsJson.put("totalRxGB", sample.totalRxGB)
        statsJson.put("totalTxGB", sample.totalTxGB)
        // Taken from the returned sample rather than echoed from the query.
        statsJson.put("selectedInterface", sample.interfaceName)

        // Sample history
        val historyArray = JSONArray()
        // The array lists samples in the opposite order to BandwidthTracker.samples.
        history.reversed().forEach { snap ->
            val pt = JSONObject()
            pt.put("time", snap.timeFormatted)
            pt.put("rx", snap.rxMbps)
            pt.put("tx", snap.txMbps)
            historyArray.put(pt)
        }
        statsJson.put("history", historyArray)

        // Available interface list
        val ifaceArray = JSONArray()
        BandwidthTracker.listInterfaces().forEach { interfaceInfo ->
            ifaceArray.put(
                JSONObject().apply {
                    put("name", interfaceInfo.name)
                    put("type", interfaceInfo.type)
                    put("running", interfaceInfo.running)
                    put("isWan", interfaceInfo.isWan)
                    put("label", interfaceInfo.label)
                },
            )
        }
        statsJson.put("interfaces", ifaceArray)

        // Router health telemetry
        val telemetry = BandwidthTracker.telemetry
        val globalModelSetting = server.database.settingsDao().getSettingValue("mikrotik_model")
        // Blank values and the two generic names count as absent, so a real model name wins.
        val globalModel = globalModelSetting?.takeIf { it.isNotBlank() && it != "MikroTik Router" && it != "MikroTik" }

        // Resolution order is the stored setting, then telemetry.model, then telemetry.boardName,
        // and finally the generic "MikroTik Router".
        val resolvedModelName = globalModel
            ?: telemetry.model.takeIf { it.isNotBlank() && it != "MikroTik Router" && it != "MikroTik" }
            ?: telemetry.boardName.takeIf { it.isNotBlank() && it != "MikroTik Router" && it != "MikroTik" }
            ?: "MikroTik Router"

        val healthJson = JSONObject()
        healthJson.put("status", telemetry.status)
        healthJson.put("cpuLoad", telemetry.cpuLoad)
        healthJson.put("freeMemoryMB", telemetry.freeMemoryMB)
        healthJson.put("totalMemoryMB", telemetry.totalMemoryMB)
        // Rounded to one decimal and floored at zero. For example, total 256.0 and free 100.37
        // give 155.63, then 1556.3, which rounds to 1556 and becomes 155.6, while free above total
        // yields 0.0.
        healthJson.put(
            "usedMemoryMB",
            max(
                0.0,
                (Math.round((telemetry.totalMemoryMB - telemetry.freeMemoryMB) * 10.0) / 10.0),
            ),
        )
        healthJson.put("memoryUsagePercent", telemetry.memoryUsagePercent)
        healthJson.put("freeHddMB", telemetry.freeHddMB)
        healthJson.put("totalHddMB", telemetry.totalHddMB)
        // Uses the same one-decimal rounding and zero floor as the memory figure, applied to
        // storage.
        healthJson.put(
            "usedHddMB",
            max(
                0.0,
                (Math.round((telemetry.totalHddMB - telemetry.freeHddMB) * 10.0) / 10.0),
            ),
        )
        healthJson.put("hddUsagePercent", telemetry.hddUsagePercent)
        healthJson.put("cpuCount", telemetry.cpuCount)
        healthJson.put("uptime", telemetry.uptime)
        healthJson.put("boardName", telemetry.boardName)
        healthJson.put("model", resolvedModelName)
        healthJson.put("rosVersion", telemetry.rosVersion)
        healthJson.put("latencyMs", telemetry.latencyMs)
        healthJson.put("lastSyncTime", telemetry.lastSyncTime)

        statsJson.put("routerHealth", healthJson)

        return newFixedLengthResponse(Response.Status.OK, "application/json", statsJson.toString())
    } catch (e: Exception) {
        return newFixedLengthResponse(
            Response.Status.INTERNAL_ERROR,
            "application/json",
            JSONObject().put("error", "${e.message}").toString(),
        )
    }
}
