package app.server

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import org.json.JSONObject

/**
 * Accepts either a binding id or a MAC address. A MAC is first resolved to the router's binding id
 * before removal.
 */
internal suspend fun DashboardServer.removeIpBinding(uri: String): NanoHTTPD.Response {
    return try {
        // Safety check: Prevent removal of critical infrastructure
        val CORE_MACS = setOf("2E:7E:64:08:94:E1", "B4:8C:9D:54:6B:0F")
        
        var finalBindingId = uri
        // Anything containing ':' or '-', or exactly 12 characters long, is treated as a MAC. Any
        // other value is used directly as the binding id.
        val isMacAddress = uri.contains(":") || uri.contains("-") || uri.length == 12 // Rough MAC check
        
        val mac = if (isMacAddress) resolveMacAddress(uri) else null

        if (mac != null) {
            if (mac in CORE_MACS) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"Protected Device (${mac}): Cannot remove rule for core infrastructure device.\"}")
            }
            
            // If the router cannot be queried, no binding can be matched
            val bindings = try {
                mikroTikApi.getIpBindings()
            } catch (e: Exception) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", "Router binding lookup failed: ${e.message}").toString())
            }
            // The MAC match ignores case. No match leaves the id empty, which reports the binding
            // as already removed.
            val resolvedId = bindings.firstOrNull { it["mac-address"]?.equals(mac, ignoreCase = true) == true }?.get(".id") ?: ""
            finalBindingId = resolvedId
        }

        if (finalBindingId.length > 0) {
            val resp = mikroTikApi.removeIpBinding(finalBindingId)
            // A 404 counts as success, so repeating a delete for a gone binding still returns
            // success.
            if (resp.isSuccessful || resp.code() == 404) {
                newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\":true}")
            } else {
                val errStr = resp.errorBody()?.string() ?: "HTTP ${resp.code()}"
                // Try to extract the detail message from the JSON error body
                val detail = try { 
                    val ej = org.json.JSONObject(errStr)
                    // The "detail" field is preferred, then "message". A body that is not JSON
                    // falls back to the raw text or the HTTP code.
                    ej.optString("detail").takeIf { it.isNotEmpty() } ?: ej.optString("message").takeIf { it.isNotEmpty() } ?: ""
                } catch (ex: Exception) { "" }
                
                val msgToSend = detail.takeIf { it.isNotEmpty() } ?: errStr
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", "MikroTik remove error: $msgToSend").toString())
            }
        } else {
            newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\":true,\"message\":\"Binding already removed\"}")
        }
    } catch (e: Exception) {
        // Extract the meaningful error message from the exception
        val errorMsg = when {
            // Retrofit HTTP errors - try to extract actual error from response body
            e is retrofit2.HttpException -> {
                // Reading the error body can itself throw, so that failure yields an empty body
                // instead of replacing the original error.
                val body = try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
                // Try to parse {"detail":"..."} or {"message":"..."}
                val detail = try {
                    val j = org.json.JSONObject(body)
                    j.optString("detail").takeIf { it.isNotEmpty() } ?: j.optString("message").takeIf { it.isNotEmpty() } ?: ""
                } catch (_: Exception) { "" }
                
                if (detail.isNotEmpty()) "MikroTik error: $detail (HTTP ${e.code()})" 
                else if (body.isNotEmpty()) "MikroTik error (HTTP ${e.code()}): $body"
                else "MikroTik HTTP ${e.code()}: ${e.message()}"
            }
            // SocketTimeoutException = router didn't respond
            e is java.net.SocketTimeoutException -> "Router timeout: MikroTik at https://192.168.88.1/ did not respond"
            // ConnectException = can't reach router
            e is java.net.ConnectException -> "Connection failed: Cannot reach MikroTik at https://192.168.88.1/"
            // Other errors
            else -> e.message ?: "Delete error"
        }
        
        // Escape quotes and newlines for safe JSON
        val safeError = errorMsg.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").trim()
        newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", "{\"error\":\"$safeError\"}")
    }
}
