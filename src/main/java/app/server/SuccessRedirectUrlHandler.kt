/*
 * Saves the redirect URL in the success_redirect_url setting and echoes it back. The URL comes
 * from the url query parameter, or else from a JSON body. A blank value becomes the default. The
 * URL is then checked for an http/https prefix and a length of at most 200 before it is stored.
 * Validation failures return 400 and storage errors return 500.
 */
package app.server

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import `in`.fenvatia.fusionhotspot.data.Settings
import org.json.JSONObject

internal suspend fun DashboardServer.successRedirectUrl(
    session: IHTTPSession,
    files: HashMap<String, String>
): Response {
    // Declared outside the try so the success response after it can echo the stored value.
    var url = ""
    try {
        // Must parse body before reading parameters for PUT/POST
        session.parseBody(files)
        
        // Try getting from URL parameters first (e.g., ?url=...)
        var urlStr = session.parameters["url"]?.firstOrNull()
        
        // The query parameter wins when present; the body is read only without it.
        if (urlStr == null) {
            val postData = files["postData"] ?: ""
            if (postData.isNotEmpty()) {
                 // Malformed JSON is ignored here and falls through to the default URL, as does a
                 // missing key, which optString returns as "".
                 try {
                     val json = org.json.JSONObject(postData)
                     urlStr = json.optString("url")
                 } catch (e: Exception) { }
            }
        }
        
        url = urlStr?.trim() ?: ""
        
        if (url.isEmpty()) {
            // Fall back to the default redirect target
            url = "https://google.com"
        }
        
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", "{\"error\": \"URL must start with http:// or https://\"}")
        }
        
        // The length is checked after the default is applied, and the default passes both checks.
        if (url.length > 200) {
            return newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", "{\"error\": \"URL cannot exceed 200 characters\"}")
        }

        val settingsDao = database.settingsDao()
        // An insert creates the row the first time; after that only the URL is updated through the
        // DAO.
        if (settingsDao.getSetting("success_redirect_url") == null) {
            settingsDao.insertSetting(Settings("success_redirect_url", "", url))
        } else {
            settingsDao.updateSuccessRedirectUrl(url)
        }
    } catch (e: Exception) {
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", "${e.message}").toString())
    }

    // Runs only after the value is stored, so an error here still leaves the new URL saved.
    return try {
        newFixedLengthResponse(Response.Status.OK, "application/json", JSONObject().put("success", true).put("url", url).toString())
    } catch (e: Exception) {
        newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", "${e.message}").toString())
    }
}
