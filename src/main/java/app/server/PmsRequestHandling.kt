package app.server

import android.util.Log
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import `in`.fenvatia.fusionhotspot.data.PmsIdempotency

/**
 * Handles one PMS API request: provisioning check, signature check, idempotent replay, then
 * routing.
 */
class PmsRequestHandling(
    private val handler: PmsEdgeHandler,
    private val session: IHTTPSession
) {
    suspend operator fun invoke(): Response {
        try {
            // Resolve the PMS API secret from the database
            val secret = handler.database.settingsDao().getSettingValue("pms_api_secret")

            // Nothing can be verified without a secret, so every endpoint answers 503 until one is
            // stored.
            if (secret.isNullOrBlank()) {
                return handler.errorResponse(Response.Status.SERVICE_UNAVAILABLE, "PMS API not provisioned yet. Awaiting license heartbeat.")
            }

            // Capture body for signature verification
            val files = HashMap<String, String>()
            try {
                session.parseBody(files)
            } catch (e: Exception) {
                // Parse errors are ignored; the body is treated as empty
            }
            // NanoHTTPD puts a raw POST body under "postData" and saves a PUT body to a temp file
            // whose path is under "content"; absent or unparsable bodies become "".
            val requestBody = files["postData"] ?: files["content"]?.let { java.io.File(it).readText() } ?: ""

            // Verify the request against the secret
            val secretResponse = handler.verifyRequest(session, requestBody, secret)
            // A non-null result is the rejection to send; null means verification passed.
            if (secretResponse != null) {
                return secretResponse
            }

            // Idempotency check: if the key is already present in DB, return the cached response immediately
            val idempotencyKey = handler.extractIdempotencyKey(session, requestBody)
            // Cached responses are replayed only after verification has passed.
            if (idempotencyKey != null && idempotencyKey.isNotBlank()) {
                val cached = handler.database.pmsIdempotencyDao().get(idempotencyKey)
                if (cached != null) {
                    Log.i("PmsEdgeHandler", "Idempotency hit for key: $idempotencyKey")
                    return newFixedLengthResponse(Response.Status.OK, "application/json", cached.responseJson)
                }
            }

            val uri = session.uri
            val method = session.method

            // Route mapping
            val response = when {
                (uri == "/api/v1/pms/checkin" || uri == "/api/v1/pms/room/enable") && method == Method.POST -> {
                    handler.handleCheckIn(requestBody)
                }
                (uri == "/api/v1/pms/checkout" || uri == "/api/v1/pms/room/checkout") && method == Method.POST -> {
                    handler.handleRoomClose(requestBody)
                }
                uri == "/api/v1/pms/transfer" && method == Method.POST -> {
                    handler.handleGuestTransfer(requestBody)
                }
                uri == "/api/v1/pms/room/update" && (method == Method.PUT || method == Method.POST) -> {
                    handler.handleRoomUpdate(requestBody)
                }
                // Matches any /api/v1/pms/room/<x>/status path; the handler receives the full URI.
                uri.startsWith("/api/v1/pms/room/") && uri.endsWith("/status") && method == Method.GET -> {
                    handler.handleRoomStatus(uri)
                }
                uri == "/api/v1/pms/rooms" && method == Method.GET -> {
                    handler.handleListRooms()
                }
                else -> {
                    handler.errorResponse(Response.Status.NOT_FOUND, "Endpoint not found")
                }
            }

            // Cache the response of successful requests
            if (idempotencyKey != null && idempotencyKey.isNotBlank() && response.status == Response.Status.OK) {
                // Only OK responses are cached, so a failed request can be retried with the same
                // key.
                var responseJson: String? = null
                try {
                    val inputStream = response.data
                    if (inputStream != null) {
                        responseJson = inputStream.bufferedReader().readText()

                        // Store into DB
                        handler.database.pmsIdempotencyDao().insert(
                            PmsIdempotency(idempotencyKey = idempotencyKey, responseJson = responseJson)
                        )

                        // Cleanup older than 24h
                        val expiryThreshold = System.currentTimeMillis() - (24 * 60 * 60 * 1000L)
                        // 24h is 86,400,000 ms; expired entries are pruned only after a successful
                        // insert.
                        handler.database.pmsIdempotencyDao().deleteOlderThan(expiryThreshold)

                        // Return a new response stream since the original one has been consumed
                        return newFixedLengthResponse(Response.Status.OK, "application/json", responseJson)
                    }
                } catch (e: Exception) {
                    // A caching failure is logged and does not fail the request; the body already
                    // read is answered anew.
                    Log.e("PmsEdgeHandler", "Error caching idempotency response", e)
                    responseJson?.let { return newFixedLengthResponse(Response.Status.OK, "application/json", it) }
                }
            }

            return response
        } catch (e: Exception) {
            Log.e("PmsEdgeHandler", "Unhandled exception in PMS handler", e)
            // Any uncaught exception becomes a 500 that includes the exception message.
            return handler.errorResponse(Response.Status.INTERNAL_ERROR, "Internal server error: ${e.message}")
        }
    }
}