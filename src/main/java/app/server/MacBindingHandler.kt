/*
 * Handles a dashboard POST that adds a MAC-based IP binding of the given type on the router,
 * reading the MAC and an optional comment from the JSON body. The MAC is validated and normalized
 * through the server's normalizeMac, and all-zero, broadcast and (for "blocked") protected
 * addresses are refused with 400. Existing bindings for the MAC are removed before the new one is
 * added, and the device's active sessions are ended afterwards; failures in those two cleanup
 * steps are only logged. Any other exception becomes a 500 whose message depends on the exception
 * kind.
 */
package app.server

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.net.ConnectException
import java.net.SocketTimeoutException
import org.json.JSONObject
import retrofit2.HttpException

internal suspend fun handleMacBinding(
    session: NanoHTTPD.IHTTPSession,
    files: HashMap<String, String>,
    server: DashboardServer,
    type: String
): NanoHTTPD.Response {
    val api = server.mikroTikApi
    try {
        // parseBody must run first: for a non-multipart POST, NanoHTTPD stores the raw body in
        // files under the "postData" key.
        session.parseBody(files)
        // A missing or empty body becomes an empty object, so it reaches the empty-MAC 400 instead
        // of a parse failure; a malformed non-empty body throws and ends in the 500 branch.
        val json = files["postData"]?.let { if (it.isNotEmpty()) JSONObject(it) else JSONObject() } ?: JSONObject()
        val macInput = json.optString("mac", "").trim()
        if (macInput.isEmpty()) {
            return newFixedLengthResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST,
                "application/json",
                "{\"error\":\"MAC address cannot be empty. Please enter a valid 12-character MAC address.\"}"
            )
        }
        // Only a null from normalizeMac decides rejection; the checks below just pick the message.
        // For example, "AA-BB-CC" strips to 6 characters and gets the length message.
        val mac = server.normalizeMac(macInput)
        if (mac == null) {
            val cleanStr = macInput.replace(":", "").replace("-", "").replace(".", "").replace(" ", "")
            val errorDetail = if (cleanStr.length != 12) {
                "Invalid MAC length ($macInput): Expected 12 hexadecimal characters, but got ${cleanStr.length}."
            } else {
                // Reached only when the stripped length is 12: "AABBCCDDEEGG" gets the hex-digit
                // message, while 12 valid hex digits that normalizeMac still rejected get the
                // generic format message.
                val invalidChars = cleanStr.filter { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }
                if (invalidChars.isNotEmpty()) {
                    "Invalid MAC characters in '$macInput': MAC address must contain only hexadecimal digits (0-9, A-F)."
                } else {
                    "Invalid MAC address format: '$macInput'. Please use format AA:BB:CC:DD:EE:FF."
                }
            }
            // The detail echoes user input, so let JSONObject escape it
            return newFixedLengthResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST,
                "application/json",
                JSONObject().put("error", errorDetail).toString()
            )
        }
        if (mac.equals("00:00:00:00:00:00", ignoreCase = true)) {
            return newFixedLengthResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST,
                "application/json",
                "{\"error\":\"Invalid MAC: 00:00:00:00:00:00 is an all-zero dummy address and cannot be used.\"}"
            )
        }
        if (mac.equals("FF:FF:FF:FF:FF:FF", ignoreCase = true)) {
            return newFixedLengthResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST,
                "application/json",
                "{\"error\":\"Invalid MAC: FF:FF:FF:FF:FF:FF is a broadcast address and cannot be bypassed or blocked.\"}"
            )
        }
        // Infrastructure devices that must never be blocked
        val protectedMacs = setOf("2E:7E:64:08:94:E1", "B4:8C:9D:54:6B:0F")
        // This guard applies only to blocking, so other binding types may still target these MACs.
        if (type == "blocked" && protectedMacs.contains(mac)) {
            return newFixedLengthResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST,
                "application/json",
                "{\"error\":\"Protected Device ($mac): Blocking core infrastructure (StayLink Server Phone / Admin Console) is prohibited.\"}"
            )
        }
        val comment = json.optString("comment", "").trim()

        // Drop any existing binding for this MAC before adding the new one
        try {
            // Matching ignores case, and entries without an id are skipped. If listing or removing
            // fails, the warning is logged and the add still goes ahead.
            val bindings = api.getIpBindings()
            for (b in bindings) {
                val bMac = b["mac-address"] ?: ""
                val bId = b[".id"] ?: ""
                if (bId.isNotEmpty() && bMac.equals(mac, ignoreCase = true)) {
                    api.removeIpBinding(bId)
                    Log.i("DashboardServer", "Removed existing binding $bId for $mac prior to adding $type")
                }
            }
        } catch (e: Exception) {
            Log.w("DashboardServer", "Pre-check bindings warning for $mac: ${e.message}")
        }

        val binding = LinkedHashMap<String, String>()
        binding["mac-address"] = mac
        binding["type"] = type
        // An empty comment falls back to a default label that ends with the type.
        binding["comment"] = if (comment.isEmpty()) "StayLink $type" else comment
        // Unlike the two cleanup steps, a failure here reaches the outer catch and returns 500.
        api.addIpBinding(binding)

        try {
            // Live sessions for the MAC are ended only after the binding exists. Errors here are
            // logged only, so the request can still return 200 while a session remains.
            val sessions = api.getActiveSessions()
            for (s in sessions) {
                val sMac = s.macAddress ?: ""
                if (sMac.equals(mac, ignoreCase = true) && s.id.isNotEmpty()) {
                    api.removeActiveSession(s.id)
                    Log.i("DashboardServer", "Terminated active session ${s.id} for $mac ($type)")
                }
            }
        } catch (e: Exception) {
            Log.w("DashboardServer", "Session termination warning for $mac: ${e.message}")
        }
        return newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK,
            "application/json",
            "{\"success\":true,\"type\":\"$type\",\"mac\":\"$mac\"}"
        )
    } catch (e: Exception) {
        Log.e("DashboardServer", "mac $type error", e)
        // The detail is placed into a hand-built JSON string, so backslashes and quotes are
        // escaped and newlines are flattened. For example, bad "x" becomes bad \"x\".
        val detail = when (e) {
            is HttpException -> {
                // Reading the error body can itself throw, and then it is treated as empty. The
                // message prefers the JSON "detail" field, then "message", then the raw body, and
                // finally the status code with the HTTP reason.
                val body = try { e.response()?.errorBody()?.string() ?: "" } catch (ex: Exception) { "" }
                var parsed = ""
                try {
                    val errJson = JSONObject(body)
                    parsed = errJson.optString("detail").ifEmpty { errJson.optString("message") }
                } catch (ex: Exception) {
                    // Ignore parse errors
                }
                if (parsed.isNotEmpty()) "MikroTik error: $parsed (HTTP ${e.code()})"
                else if (body.isNotEmpty()) "MikroTik error (HTTP ${e.code()}): $body"
                else "MikroTik HTTP ${e.code()}: ${e.message()}"
            }
            is SocketTimeoutException -> "Router timeout: MikroTik at https://192.168.88.1/ did not respond"
            is ConnectException -> "Connection failed: Cannot reach MikroTik at https://192.168.88.1/"
            else -> e.message ?: "Unknown error"
        }.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").trim()
        return newFixedLengthResponse(
            NanoHTTPD.Response.Status.INTERNAL_ERROR,
            "application/json",
            "{\"error\":\"$detail\"}"
        )
    }
}
