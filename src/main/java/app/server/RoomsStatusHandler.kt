/*
 * Builds the dashboard's live room-status JSON, optionally refreshing rooms from the allowed_rooms
 * and rooms_limit settings first. Each stored room is joined with three roomGuestDao lookups
 * (connected count, guest list, primary guest) into one object. The rooms array is returned with a
 * roomsUnconfigured flag, and any exception outside the sync step becomes a 500 JSON error.
 */
package app.server

import android.util.Log
import app.mqtt.applyConfigUpdate
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live room status with connected guests per room.
 * When doSync is set, the rooms are synced first; a sync failure is only logged.
 */
internal suspend fun DashboardServer.handleRoomsStatus(doSync: Boolean): NanoHTTPD.Response {
    return try {
        if (doSync) {
            try {
                // The sync runs on the IO dispatcher; rooms_limit falls back to 0 when it is
                // missing or not an integer, e.g. "abc" gives 0.
                withContext(Dispatchers.IO) {
                    mqttClientManager.applyConfigUpdate(null, database.settingsDao().getSettingValue("allowed_rooms"), database.settingsDao().getSettingValue("rooms_limit")?.toIntOrNull() ?: 0)
                }
            } catch (e: Exception) {
                // The error is swallowed, so the status below is still built from the rooms
                // already stored.
                Log.w("DashboardServer", "Sync rooms error: ${e.message}")
            }
        }

        val rooms = database.hotelRoomDao().getAllRooms()
        val roomArray = JSONArray()

        for (room in rooms) {
            val connectedCount = database.roomGuestDao().getConnectedCount(room.roomNumber)
            val allGuests = database.roomGuestDao().getGuestsByRoom(room.roomNumber)

            val guestArray = JSONArray()
            for (guest in allGuests) {
                guestArray.put(JSONObject().apply {
                    put("phone", guest.phoneNumber)
                    put("mac", guest.macAddress)
                    put("ip", guest.guestIp)
                    put("connectedAt", formatTimestamp(guest.connectedAt))
                })
            }

            val primaryGuest = database.roomGuestDao().getPrimaryGuest(room.roomNumber)
            // Either condition alone is enough, e.g. 2 connected guests and no primary guest still
            // gives true.
            val isOccupied = primaryGuest != null || connectedCount > 0

            roomArray.put(JSONObject().apply {
                put("roomNumber", room.roomNumber)
                put("registeredGuestCount", room.registeredGuestCount)
                put("isOpen", room.isOpen)
                put("isOccupied", isOccupied)
                put("connectedCount", connectedCount)
                // Without a primary guest these four values are null, and org.json's put with a
                // null value removes the key, so they are absent from that room's object.
                put("primaryGuestName", primaryGuest?.firstName)
                put("registerNo", primaryGuest?.registerNo)
                put("checkinAt", primaryGuest?.checkinAt)
                put("primaryGuestPhone", primaryGuest?.phoneNumber)
                put("guests", guestArray)
            })
        }

        val roomsUnconfiguredSetting = database.settingsDao().getSettingValue("rooms_unconfigured")
        // Only the exact string "true" sets the flag; a missing setting or any other value gives
        // false.
        val roomsUnconfigured = roomsUnconfiguredSetting == "true"

        val result = JSONObject()
        result.put("rooms", roomArray)
        result.put("roomsUnconfigured", roomsUnconfigured)

        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", result.toString())
    } catch (e: Exception) {
        NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json",
            JSONObject().put("error", "${e.message}").toString()
        )
    }
}
