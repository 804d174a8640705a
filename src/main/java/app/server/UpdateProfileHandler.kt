/*
 * Applies a profile update from the request's JSON body. A non-blank trimmed displayName is saved
 * to the operator table and to the session's cached operator. A non-blank avatar is stored as an
 * avatar_<username> setting, and the reply carries the resulting name and avatar. Any exception
 * becomes a 500 response with the message as JSON.
 */
package app.server

import fi.iki.elonen.NanoHTTPD
import `in`.fenvatia.fusionhotspot.data.Operator
import `in`.fenvatia.fusionhotspot.data.Settings
import org.json.JSONObject

internal class UpdateProfileHandler(
    private val session: NanoHTTPD.IHTTPSession,
    private val params: HashMap<String, String>,
    private val operator: Operator,
    private val server: DashboardServer
) {
    suspend fun run(): NanoHTTPD.Response {
        return try {
            session.parseBody(params)
            // postData filled by parseBody is taken as the JSON text; if it is absent or empty,
            // both fields default to blank.
            val body = params["postData"].orEmpty()
            val dto = if (body.isEmpty()) JSONObject() else JSONObject(body)
            val newName = dto.optString("displayName", "").trim()
            val newAvatar = dto.optString("avatar", "").trim()
            val updated = if (newName.isNotEmpty()) operator.copy(displayName = newName) else operator
            if (newName.isNotEmpty()) {
                server.database.operatorDao().update(updated)
                DashboardServer.sessionKey(session)?.let { server.operatorsBySession[it] = updated }
            }
            if (newAvatar.isNotEmpty()) {
                server.database.settingsDao().insertSetting(Settings("avatar_${operator.username}", newAvatar))
            }
            val activeAvatar = server.database.settingsDao()
                .getSettingValue("avatar_${operator.username}") ?: newAvatar.ifEmpty { "manager_male" }
            NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK,
                "application/json",
                JSONObject().apply {
                    put("success", true)
                    put("displayName", updated.displayName)
                    put("avatar", activeAvatar)
                }.toString()
            )
        } catch (e: Exception) {
            NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.INTERNAL_ERROR,
                "application/json",
                JSONObject().put("error", "${e.message}").toString()
            )
        }
    }
}
