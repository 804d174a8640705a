/*
 * Reads speed limits and an admin IP from an optional JSON body and passes them to
 * baselineManager.applyGuestSpeedPolicy, returning its result as JSON.
 */
package app.server

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import java.util.HashMap

/** Applies the guest speed policy from the posted Mbps values. */
internal suspend fun DashboardServer.handleSpeedPolicy(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
    return try {
        val files = HashMap<String, String>()
        session.parseBody(files)
        val postData = files["postData"] ?: session.parameters["postData"]?.firstOrNull()
        // With no body these defaults apply unchanged; a body that fails to parse keeps them too,
        // since the inner catch ignores the error.
        var dl = 10
        var ul = 5
        var pool = 50
        var adminIp: String? = session.remoteIpAddress
        if (!postData.isNullOrEmpty()) {
            try {
                val json = JSONObject(postData)
                dl = json.optInt("downloadMbps", 10)
                // Missing keys derive from dl: posting only downloadMbps 20 gives ul 20 and pool
                // max(50, 60) = 60.
                ul = json.optInt("uploadMbps", dl)
                pool = json.optInt("totalPoolMbps", maxOf(50, dl * 3))
                if (json.has("adminIp")) {
                    val ip = json.optString("adminIp")
                    // A blank adminIp sets the address to null rather than keeping the caller's
                    // IP.
                    adminIp = if (ip.isNotBlank()) ip else null
                }
            } catch (_: Exception) {
            }
        }
        val targets = baselineManager.applyGuestSpeedPolicy(dl, ul, pool, adminIp)
        NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK,
            "application/json",
            JSONObject(targets).toString()
        )
    } catch (e: Exception) {
        NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json",
            JSONObject().put("error", "${e.message}").toString()
        )
    }
}
