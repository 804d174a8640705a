/*
 * Applies a config update to local storage. A non-blank hotel name is saved as a setting. When an
 * allowed-rooms CSV is given, it is saved, the room table is reconciled to exactly that set, the
 * room limit is recorded and the unconfigured flag is cleared. Any exception is logged and
 * swallowed, so earlier writes stay in place and the update can end up partly applied.
 */
package app.mqtt

import android.util.Log
import `in`.fenvatia.fusionhotspot.data.HotelRoom
import `in`.fenvatia.fusionhotspot.data.Settings

internal suspend fun MqttClientManager.applyConfigUpdate(hotelNameUpdate: String?, allowedRooms: String?, roomsLimit: Int) {
    try {
        if (hotelNameUpdate != null && hotelNameUpdate.isNotBlank()) {
            database.settingsDao().insertSetting(Settings("hotel_name", hotelNameUpdate))
        }

        // An empty string still takes this branch: it parses to an empty set, stores an empty CSV,
        // deletes every local room and records a limit of 0 unless roomsLimit is positive.
        if (allowedRooms != null) {
            database.settingsDao().insertSetting(Settings("allowed_rooms", allowedRooms))

            // Sync database so local logs and dashboard reflect allowed rooms immediately
            val allowedCsvSet = allowedRooms.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            // The snapshot is taken before the inserts below, so newly added rooms are never
            // checked for deletion; for example, CSV " 101, ,102" gives the set {101, 102}.
            val existingRooms = database.hotelRoomDao().getAllRooms()
            val existingNames = existingRooms.map { it.roomNumber }.toSet()

            // Insert newly allowed rooms
            for (roomName in allowedCsvSet) {
                if (roomName !in existingNames) {
                    database.hotelRoomDao().insertRoom(HotelRoom(roomName, 1, false))
                }
            }

            // Delete rooms no longer allowed
            for (localRoom in existingRooms) {
                if (localRoom.roomNumber !in allowedCsvSet) {
                    database.hotelRoomDao().deleteRoom(localRoom.roomNumber)
                }
            }

            // A non-positive limit falls back to the number of allowed rooms; for example,
            // roomsLimit 0 with {101, 102} stores "2".
            val targetLimit = if (roomsLimit > 0) roomsLimit else allowedCsvSet.size
            database.settingsDao().insertSetting(Settings("rooms_limit", targetLimit.toString()))
            database.settingsDao().insertSetting(Settings("rooms_unconfigured", "false"))

            Log.i("MqttManager", "MQTT: Instant synchronized ${allowedCsvSet.size} allowed rooms to local database")
        }
    } catch (err: Exception) {
        Log.e("MqttManager", "Error applying MQTT config update: ${err.message}")
    }
}
