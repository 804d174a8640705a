/*
 * Handles an administrator's request to disconnect a guest, using the phone, mac and room form
 * fields. If a phone and a room other than VOUCHER are both given, CheckInService does the work.
 * Otherwise, given a mac or phone, it removes matching IP bindings and active hotspot sessions on
 * the router, and for a mac also hotspot hosts and database sessions. Each router step swallows
 * its own exceptions, so a failing step does not stop the later ones. Any other exception yields a
 * 500 JSON error; otherwise the reply is success, even when nothing matched.
 */
package app.server

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject

suspend fun DashboardServer.kickGuest(
    session: NanoHTTPD.IHTTPSession,
    files: HashMap<String, String>
): NanoHTTPD.Response {
    try {
        // Parsing the body first is what puts POSTed form fields into session.parameters.
        session.parseBody(files)

        // Missing fields become empty strings, which the checks below treat as absent.
        val phone = (session.parameters["phone"]?.firstOrNull()?.trim() ?: "")
        val mac = (session.parameters["mac"]?.firstOrNull()?.trim() ?: "")
        val room = (session.parameters["room"]?.firstOrNull()?.trim() ?: "")

        // 1. Guest tied to a room: handled by the check-in service
        if (phone.isNotEmpty() && room.isNotEmpty() && !room.equals("VOUCHER", ignoreCase=true)) {
            CheckInService.disconnectRoomGuest(database, mikroTikApi, room, phone)
        } else if (mac.isNotEmpty() || phone.isNotEmpty()) {
            // 2. IP bindings cleanup (failures are ignored)
            try {
                val bindings = mikroTikApi.getIpBindings()
                for (b in bindings) {
                    val bMac = b["mac-address"] ?: ""
                    val bComment = b["comment"] ?: ""
                    val bId = b[".id"] ?: ""
                    // Because && binds tighter than ||, either a MAC match or a
                    // comment-equals-phone match is enough; entries without an id are skipped
                    // since removal needs one.
                    if (bId.isNotEmpty() && (mac.isNotEmpty() && bMac.equals(mac, ignoreCase=true) || phone.isNotEmpty() && bComment.equals(phone, ignoreCase=true))) {
                        mikroTikApi.removeIpBinding(bId)
                    }
                }
            } catch (e: Exception) {
            }

            // 3. Active Hotspot Sessions cleanup (failures are ignored)
            try {
                val actives = mikroTikApi.getActiveSessions()
                for (a in actives) {
                    val aMac = a.macAddress ?: ""
                    val aUser = a.user ?: ""
                    val aId = a.id
                    // Same rule as for bindings, with the session's user name standing in for the
                    // comment.
                    if (aId.isNotEmpty() && (mac.isNotEmpty() && aMac.equals(mac, ignoreCase=true) || phone.isNotEmpty() && aUser.equals(phone, ignoreCase=true))) {
                        mikroTikApi.removeActiveSession(aId)
                    }
                }
            } catch (e: Exception) {
            }

            // 4. Hotspot hosts cleanup (failures are ignored)
            if (mac.isNotEmpty()) {
                try {
                    val hosts = mikroTikApi.getHotspotHosts()
                    for (h in hosts) {
                        val hMac = h["mac-address"] ?: ""
                        val hId = h[".id"] ?: ""
                        if (hId.isNotEmpty() && hMac.equals(mac, ignoreCase=true)) {
                            mikroTikApi.removeHotspotHost(hId)
                        }
                    }
                } catch (e: Exception) {
                }

                // 5. DB cleanup
                database.sessionDao().deactivateSessionByMac(mac)
            }
        }

        ActivityLog.log("AUTH", "WARN", "Guest $phone ($mac) kicked/disconnected by administrator")
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", """{"success": true}""")
    } catch (e: Exception) {
        // A null exception message is sent as the text "null".
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", "${e.message}").toString())
    }
}
