/*
 * Stores the MikroTik gateway, username and password posted as a JSON body, one settings row per
 * field, and answers with a fixed success message.
 */
package app.server

import fi.iki.elonen.NanoHTTPD
import `in`.fenvatia.fusionhotspot.data.Settings
import org.json.JSONObject
import java.util.HashMap

/** Save MikroTik settings; only non-empty fields are stored. */
internal suspend fun DashboardServer.handleSaveMikroTikSettings(
    session: NanoHTTPD.IHTTPSession,
    files: HashMap<String, String>
): NanoHTTPD.Response {
    return try {
        session.parseBody(files)
        // After parseBody, NanoHTTPD puts a raw POST body under files["postData"]; the parameter
        // is a fallback, and with neither the handler answers 400.
        val postData = files["postData"] ?: session.parameters["postData"]?.firstOrNull()
            ?: return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST, "application/json",
                "{\"error\":\"Missing body\"}"
            )
        // A body that is not valid JSON throws here and ends in the 500 branch.
        val json = JSONObject(postData)

        val gateway = json.optString("gateway", "").trim()
        val username = json.optString("username", "").trim()
        val password = json.optString("password", "").trim()

        // Values are trimmed first, so "  " counts as empty and leaves the stored setting as it
        // was, while the response still reports success.
        if (gateway.isNotEmpty()) {
            database.settingsDao().insertSetting(Settings("mikrotik_gateway", gateway))
        }
        if (username.isNotEmpty()) {
            database.settingsDao().insertSetting(Settings("mikrotik_username", username))
        }
        if (password.isNotEmpty()) {
            database.settingsDao().insertSetting(Settings("mikrotik_password", password))
        }

        NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK, "application/json",
            "{\"success\": true, \"message\": \"MikroTik configuration saved\"}"
        )
    } catch (e: Exception) {
        NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json",
            JSONObject().put("error", "${e.message}").toString()
        )
    }
}
