/*
 * Checks whether a MikroTik router's REST API answers with the given credentials, and saves them
 * when it does. The handler reads gateway, username and password from a JSON postData body and
 * fills any blank field from the settings table. It then calls /rest/system/routerboard over HTTPS
 * on port 443 and, if that gives no usable reply, over HTTP on port 80. A 2xx reply stores the
 * gateway, credentials, serial and model and sets the scheme on MikroTikClientFactory. Every
 * outcome, failures included, is returned as an HTTP 200 JSON object whose success flag tells the
 * caller which one happened.
 */
package app.server

import app.network.NetworkUtils
import app.network.SslContextProvider
import fi.iki.elonen.NanoHTTPD
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.network.MikroTikClientFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject

private fun hostOf(gateway: String): String =
    gateway.removePrefix("https://").removePrefix("http://").split("/")[0].split(":")[0]

/**
 * Test MikroTik Gateway & Credentials Handshake
 */
suspend fun DashboardServer.testMikroTikLink(session: NanoHTTPD.IHTTPSession, params: HashMap<String, String>): NanoHTTPD.Response {
    try {
        session.parseBody(params)
        // The raw JSON may arrive in the parsed body map or as a request parameter, and the body
        // map is checked first.
        val postBody = params["postData"] ?: session.parameters["postData"]?.firstOrNull()
        
        val body = if (!postBody.isNullOrEmpty()) {
            JSONObject(postBody)
        } else {
            JSONObject()
        }

        var gateway = body.optString("gateway", "").trim()
        // Recorded before the fallback overwrites gateway, because the stored-password check below
        // applies only to gateways the caller typed.
        val gatewayFromRequest = gateway.isNotEmpty()
        if (gateway.isEmpty()) {
            gateway = NetworkUtils.resolveEffectiveGateway(context, database)
        }

        var username = body.optString("username", "").trim()
        if (username.isEmpty()) {
            username = database.settingsDao().getSettingValue("mikrotik_username") ?: "HotelPulse"
        }

        var password = body.optString("password", "")
        // Set even when the store has no value. In that case password becomes "" and the blank
        // check rejects it.
        var passwordFromStore = false
        if (password.isEmpty()) {
            password = database.settingsDao().getSettingValue("mikrotik_password") ?: ""
            passwordFromStore = true
        }

        // Only an empty password counts as missing above, and it is not trimmed, so a
        // whitespace-only password from the request is rejected here.
        if (password.isBlank()) {
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK, 
                "application/json", 
                JSONObject().put("success", false).put("error", "Router password is not configured. Please enter the password in Hardware Vault.").toString()
            )
        }

        // Strip scheme, path and port if user typed them alongside the gateway
        val host = hostOf(gateway)

        // A saved password is only sent to the gateway it was saved for
        if (passwordFromStore && gatewayFromRequest) {
            val savedHost = database.settingsDao().getSettingValue("mikrotik_gateway")?.let { hostOf(it.trim()) }
            val effectiveHost = hostOf(NetworkUtils.resolveEffectiveGateway(context, database).trim())
            if (!host.equals(savedHost, ignoreCase = true) && !host.equals(effectiveHost, ignoreCase = true)) {
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    "application/json",
                    JSONObject().put("success", false).put("error", "Please enter the router password to connect to a new gateway.").toString()
                )
            }
        }

        // These connect and read limits apply to each of the two attempts separately.
        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
        
        SslContextProvider.configureSsl(clientBuilder)
        val client = clientBuilder.build()

        // 1. Try HTTPS first
        val startTime = System.currentTimeMillis()
        // Measured from startTime, so an HTTP fallback also counts the failed HTTPS attempt. For
        // example, a 4 s HTTPS timeout followed by a 30 ms HTTP reply gives about 4030.
        var duration = 0L
        var pingResponse: okhttp3.Response? = null
        var httpsError: Exception? = null
        try {
            val httpsUrl = "https://$host:443/rest/system/routerboard"
            val req = okhttp3.Request.Builder()
                .url(httpsUrl)
                .header("Authorization", okhttp3.Credentials.basic(username, password))
                .header("Accept", "application/json")
                .build()
            val res = client.newCall(req).execute()
            // Accept 200 OK or 401 Unauthorized (which proves HTTPS is essentially accessible and open)
            if (res.isSuccessful || res.code == 401) {
                duration = System.currentTimeMillis() - startTime
                // A 401 is kept, which stops the HTTP fallback, and it later ends as an
                // authentication failure. Any other non-2xx code is closed and leads to the HTTP
                // try.
                pingResponse = res
            } else {
                res.close()
            }
        } catch (e: Exception) {
            httpsError = e
        }

        var schemeSelected = "https"
        val finalResponse: okhttp3.Response

        if (pingResponse != null) {
            finalResponse = pingResponse
        } else {
            // 2. HTTP Fallback (Device might run www instead of www-ssl)
            try {
                val httpUrl = "http://$host:80/rest/system/routerboard"
                val httpRequest = okhttp3.Request.Builder()
                    .url(httpUrl)
                    .header("Authorization", okhttp3.Credentials.basic(username, password))
                    .header("Accept", "application/json")
                    .build()
                // Unlike the HTTPS attempt, any status is accepted here. Only an exception leads
                // to the unreachable message.
                val resp = client.newCall(httpRequest).execute()
                finalResponse = resp
                schemeSelected = "http"
                duration = System.currentTimeMillis() - startTime
            } catch (e: Exception) {
                // Build a network error message that hints at the likely cause
                val msg = when {
                    // The exception from either attempt counts, and timeouts are checked first. So
                    // an HTTPS timeout followed by an HTTP refusal reports a timeout. httpsError
                    // is null when HTTPS returned a rejected status.
                    e is java.net.SocketTimeoutException || httpsError is java.net.SocketTimeoutException ->
                        "Connection timed out. Check MikroTik firewall (ensure phone IP is allowed in input chain BEFORE drop rules, and direct dstnat 80/443 bypass is active)."
                    e is java.net.ConnectException || httpsError is java.net.ConnectException ->
                        "Connection refused. Check MikroTik /ip service (ensure 'www' / 'www-ssl' is enabled and allows phone IP)."
                    else -> e.localizedMessage ?: "Network error"
                }
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    "application/json",
                    JSONObject().put("success", false).put("error", "Router unreachable at $host (:443 and :80). $msg").toString()
                )
            }
        }

        if (finalResponse.isSuccessful) {
            // A missing body parses as "{}", so all defaults apply. A non-JSON body throws and is
            // answered by the outer catch.
            val jsonStr = finalResponse.body?.string() ?: "{}"
            val resJson = JSONObject(jsonStr)

            // optString falls back step by step: "model", then "board-name", then the fixed
            // default.
            val model = resJson.optString("model", resJson.optString("board-name", "MikroTik Router"))
            val serial = resJson.optString("serial-number", resJson.optString("serialNumber", "Unknown"))
            val firmware = resJson.optString("upgrade-firmware", resJson.optString("current-firmware", ""))

            // Persist credentials since handshake succeeded
            val dao = database.settingsDao()
            dao.insertSetting(Settings("mikrotik_gateway", "$schemeSelected://$host"))
            dao.insertSetting(Settings("mikrotik_username", username))
            dao.insertSetting(Settings("mikrotik_password", password))
            // The serial is saved only when a real value was read, not the "Unknown" default.
            if (serial != "Unknown" && serial.isNotBlank()) {
                dao.insertSetting(Settings("mikrotik_serial", serial))
            }
            if (model.isNotBlank()) {
                dao.insertSetting(Settings("mikrotik_model", model))
            }

            // Shared state on the factory object; it records which scheme just succeeded.
            MikroTikClientFactory.confirmedScheme = schemeSelected

            val out = JSONObject()
            out.put("success", true)
            out.put("model", model)
            out.put("serial", serial)
            out.put("firmware", firmware)
            out.put("pingMs", duration)
            out.put("bondedScheme", schemeSelected)
            out.put("gateway", host)
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", out.toString())
        } else {
            // The code is read before close() so it stays available for the message.
            val code = finalResponse.code
            finalResponse.close()
            val errMsg = when (code) {
                401 -> "Authentication failed: Invalid Username or Password for $username"
                404 -> "REST API not found: Ensure RouterOS is v7.1 or higher with WWW service enabled"
                else -> "Router returned HTTP $code"
            }
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK,
                "application/json",
                JSONObject().put("success", false).put("error", errMsg).toString()
            )
        }
    } catch (e: Exception) {
        // Also catches invalid postData JSON, body-parsing errors and settings-table failures, and
        // reports them in the same success-false shape.
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK, 
            "application/json", 
            JSONObject().put("success", false).put("error", "Error testing MikroTik link: ${e.message}").toString()
        )
    }
}
