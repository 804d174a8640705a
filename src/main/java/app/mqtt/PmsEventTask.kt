/*
 * Applies a property-management event to one room: run upper-cases the event name and routes
 * CHECKIN to CheckInService.checkIn and CHECKOUT to CheckInService.closeRoomAndKick, passing the
 * manager's database, API and the manager itself. Any other event is silently ignored, and
 * exceptions propagate to the caller.
 */
package app.mqtt

import android.util.Log
import app.auth.OtpService
import app.server.CheckInService
import org.json.JSONObject
import java.util.Locale

class PmsEventTask(
    private val event: String,
    private val payload: JSONObject,
    private val manager: MqttClientManager,
    private val roomNumber: String
) {
    suspend fun run() {
        // Locale.ROOT keeps the upper-casing independent of device language, so checkin or CheckIn
        // both match.
        val action = event.uppercase(Locale.ROOT)
        when (action) {
            "CHECKIN" -> checkIn()
            "CHECKOUT" -> {
                CheckInService.closeRoomAndKick(
                    manager.database,
                    manager.mikroTikApi,
                    manager,
                    roomNumber
                )
                Log.i("MqttManager", "PMS event: Room $roomNumber checked out and kicked via cloud")
            }
        }
    }

    private suspend fun checkIn() {
        // The first present key wins, e.g. a payload with persons 3 and max_simultaneous_devices 5
        // gives 3; a present but non-numeric value becomes 1.
        val persons = when {
            payload.has("registered_guest_count") -> payload.optInt("registered_guest_count", 1)
            payload.has("persons") -> payload.optInt("persons", 1)
            payload.has("max_simultaneous_devices") -> payload.optInt("max_simultaneous_devices", 1)
            else -> 1
        }
        val phone = payload.optString("guest_phone", "")
        val guestName = payload.optString("guest_first_name", "Guest")
        CheckInService.checkIn(
            manager.database,
            OtpService(manager.context),
            manager,
            roomNumber,
            guestName,
            "",
            phone,
            null,
            persons,
            sendSms = false
        )
        Log.i("MqttManager", "PMS event: Room $roomNumber checked in via cloud with $persons person(s)")
    }
}
