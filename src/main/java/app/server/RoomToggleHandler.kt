/*
 * Opens or closes a hotel room. The target state comes from an isOpen request parameter, else from
 * isOpen or open in a JSON body, else by flipping the stored state. The state is saved through the
 * room DAO. Closing also calls CheckInService.closeRoomAndKick. The response reports the resulting
 * state.
 */
package app.server

import android.util.Log

import fi.iki.elonen.NanoHTTPD

import java.util.HashMap

import org.json.JSONObject

internal suspend fun roomToggle(
    session: NanoHTTPD.IHTTPSession,
    files: HashMap<String, String>,
    server: DashboardServer,
    roomId: String
): NanoHTTPD.Response {
    return try {
        // parseBody must run first so that form-encoded body fields appear in session.parameters.
        session.parseBody(files)
        
        var explicitIsOpen: Boolean? = null
        val isOpenParams = session.parameters["isOpen"]
        val isOpenValue = isOpenParams?.firstOrNull()
        if (isOpenParams != null && isOpenValue != null) {
            // toBoolean is true only for "true" in any case, so a value like "1" closes the room.
            explicitIsOpen = isOpenValue.toBoolean()
        }
        
        if (explicitIsOpen == null) {
            // The content key is read when postData is absent.
            val contentStr = files["postData"] ?: files["content"]
            if (!contentStr.isNullOrEmpty()) {
                try {
                    val json = JSONObject(contentStr)
                    if (json.has("isOpen")) {
                        explicitIsOpen = json.getBoolean("isOpen")
                    } else if (json.has("open")) {
                        explicitIsOpen = json.getBoolean("open")
                    }
                } catch (e: Exception) {
                    // Malformed JSON is only logged, so the request falls through to toggling.
                    Log.e("DashboardServer", "Failed to parse toggle JSON: ${e.message}")
                }
            }
        }
        
        val room = server.database.hotelRoomDao().getRoom(roomId)
        val targetState = if (explicitIsOpen != null) {
            explicitIsOpen
        } else {
            // A room that is not found counts as closed, so the toggle target becomes true.
            !(room != null && room.isOpen)
        }
        
        // The status is written even when getRoom returned null.
        server.database.hotelRoomDao().updateRoomStatus(roomId, targetState)
        
        // Closing the room runs the closed-room handling
        if (!targetState) {
            CheckInService.closeRoomAndKick(server.database, server.mikroTikApi, server.mqttClientManager, roomId)
        }
        
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", "{\"success\": true, \"isOpen\": $targetState}")
    } catch (e: Exception) {
        NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.INTERNAL_ERROR,
            "application/json",
            JSONObject().put("error", "${e.message}").toString()
        )
    }
}
