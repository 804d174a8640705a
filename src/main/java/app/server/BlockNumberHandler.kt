/*
 * Adds a mobile number to the comma-separated blocked_numbers setting, read from a JSON request
 * body, then tries to end that number's active sessions. Replies with JSON: success, 400 when
 * fewer than 10 digits remain, or 500 with the exception message.
 */
package app.server

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import `in`.fenvatia.fusionhotspot.data.Settings
import org.json.JSONObject

internal suspend fun DashboardServer.blockNumber(
    session: IHTTPSession,
    files: HashMap<String, String>
): Response {
    return try {
        session.parseBody(files)
        val postData = files["postData"] ?: ""
        val json = if (postData.isNotEmpty()) org.json.JSONObject(postData) else org.json.JSONObject()
        val rawNumber = json.optString("number", "")

        // Strip non-digits, keep last 10
        val digits = rawNumber.filter { it.isDigit() }.takeLast(10)
        if (digits.length < 10) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"Enter a valid 10-digit mobile number\"}")
        }

        val settingsDao = database.settingsDao()
        val current = settingsDao.getSettingValue("blocked_numbers") ?: ""
        // The set drops blanks and duplicates, so blocking a number twice stores it once.
        val set = current.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
        set.add(digits)
        settingsDao.insertSetting(Settings("blocked_numbers", set.joinToString(",")))

        // Disconnect active sessions for this phone_number
        try {
            // A failure here is only logged, so the number stays blocked and the reply is still
            // success.
            app.server.CheckInService.disconnectSessions(database, mikroTikApi, "", digits)
        } catch (e: Exception) {
            android.util.Log.e("DashboardServer", "Error disconnecting session for blocked number $digits: ${e.message}")
        }

        newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\":true}")
    } catch (e: Exception) {
        newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", "${e.message}").toString())
    }
}
