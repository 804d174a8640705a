package app.server

import android.util.Log
import app.auth.OtpService
import app.mqtt.MqttClientManager
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.HotelRoom
import `in`.fenvatia.fusionhotspot.data.RoomGuest
import `in`.fenvatia.fusionhotspot.network.MikroTikApi
import org.json.JSONObject

/**
 * Room check-in and check-out shared by the reception dashboard, the PMS API and the cloud PMS
 * events: registers the guest, opens or closes the room, sends the OTP and removes the router
 * sessions of a room's guests.
 */
object CheckInService {

    // A room is allowed when it is in the licence's allowed_rooms list; without a stored list,
    // when it exists in the rooms table.
    suspend fun isRoomAllowed(db: AppDatabase, roomNumber: String): Boolean {
        val allowed = (db.settingsDao().getSettingValue("allowed_rooms") ?: "")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (allowed.isNotEmpty()) {
            return roomNumber in allowed
        }
        return db.hotelRoomDao().getRoom(roomNumber) != null
    }

    suspend fun checkIn(
        db: AppDatabase,
        otpService: OtpService,
        mqttClientManager: MqttClientManager,
        roomNumber: String,
        firstName: String,
        lastName: String?,
        phone: String,
        registerNo: String?,
        maxDevices: Int,
        sendSms: Boolean
    ): CheckinResult {
        // Stored as the portal looks it up, so the guest's login finds this row.
        val phone = OtpService.PhoneNumbers.normalizeMobile(phone)
        return try {
            if (!isRoomAllowed(db, roomNumber)) {
                return CheckinResult(false, "Room $roomNumber is not allowed under current hotel license plan", roomNumber, maxDevices, null, 0)
            }
            val room = db.hotelRoomDao().getRoom(roomNumber)
            if (room == null) {
                db.hotelRoomDao().insertRoom(HotelRoom(roomNumber, maxDevices, true))
            } else {
                db.hotelRoomDao().updateGuestCount(roomNumber, maxDevices)
                db.hotelRoomDao().updateRoomStatus(roomNumber, true)
            }

            // Without a phone only the room is opened: there is no guest row and no OTP.
            var otp: String? = null
            if (phone.isNotBlank()) {
                val existing = db.roomGuestDao().getGuestByPhone(phone)
                db.roomGuestDao().addGuest(
                    RoomGuest(phone, roomNumber, existing?.macAddress ?: "", existing?.guestIp ?: "")
                )
                db.roomGuestDao().setReceptionDetails(phone, firstName, lastName, registerNo, System.currentTimeMillis())
                otp = otpService.generateOtp(phone)
                if (sendSms && !otpService.sendOtpSms(phone, "Room $roomNumber Wi-Fi OTP: $otp")) {
                    Log.w("CheckInService", "OTP SMS to $phone was not sent")
                }
            }

            publishRoomEvent(db, mqttClientManager, "CHECKIN", roomNumber, true, maxDevices, "$firstName ${lastName ?: ""}".trim(), phone)
            CheckinResult(true, null, roomNumber, maxDevices, otp, 0)
        } catch (e: Exception) {
            Log.e("CheckInService", "Check-in of room $roomNumber failed", e)
            CheckinResult(false, e.message ?: "Check-in failed", roomNumber, maxDevices, null, 0)
        }
    }

    // Removes the room's guests and their router sessions, then marks the room closed
    suspend fun closeRoomAndKick(db: AppDatabase, mikroTikApi: MikroTikApi, mqttClientManager: MqttClientManager, roomNumber: String) {
        for (guest in db.roomGuestDao().getGuestsByRoom(roomNumber)) {
            disconnectSessions(db, mikroTikApi, guest.macAddress, guest.phoneNumber)
        }
        db.roomGuestDao().removeAllGuestsFromRoom(roomNumber)
        db.hotelRoomDao().updateRoomStatus(roomNumber, false)
        publishRoomEvent(db, mqttClientManager, "CHECKOUT", roomNumber, false, 0, "", "")
    }

    // Removes one guest of a room and that guest's router sessions
    suspend fun disconnectRoomGuest(db: AppDatabase, mikroTikApi: MikroTikApi, roomNumber: String, phone: String) {
        val guest = db.roomGuestDao().getGuestByPhone(phone)
        if (guest == null || guest.roomNumber != roomNumber) {
            return
        }
        disconnectSessions(db, mikroTikApi, guest.macAddress, phone)
        db.roomGuestDao().removeGuestByPhone(phone)
    }

    // Removes the IP bindings, active sessions and hosts that match the MAC, or the phone as
    // binding comment / session user. Router errors are logged and the next step still runs.
    suspend fun disconnectSessions(db: AppDatabase, mikroTikApi: MikroTikApi, mac: String, phone: String) {
        try {
            for (b in mikroTikApi.getIpBindings()) {
                val id = b[".id"] ?: ""
                if (id.isNotEmpty() && (mac.isNotEmpty() && (b["mac-address"] ?: "").equals(mac, ignoreCase = true) ||
                            phone.isNotEmpty() && (b["comment"] ?: "") == phone)) {
                    mikroTikApi.removeIpBinding(id)
                }
            }
        } catch (e: Exception) {
            Log.w("CheckInService", "IP binding cleanup failed: ${e.message}")
        }
        try {
            for (a in mikroTikApi.getActiveSessions()) {
                if (a.id.isNotEmpty() && (mac.isNotEmpty() && (a.macAddress ?: "").equals(mac, ignoreCase = true) ||
                            phone.isNotEmpty() && a.user == phone)) {
                    mikroTikApi.removeActiveSession(a.id)
                }
            }
        } catch (e: Exception) {
            Log.w("CheckInService", "Active session cleanup failed: ${e.message}")
        }
        if (mac.isNotEmpty()) {
            try {
                for (h in mikroTikApi.getHotspotHosts()) {
                    val id = h[".id"] ?: ""
                    if (id.isNotEmpty() && (h["mac-address"] ?: "").equals(mac, ignoreCase = true)) {
                        mikroTikApi.removeHotspotHost(id)
                    }
                }
            } catch (e: Exception) {
                Log.w("CheckInService", "Host cleanup failed: ${e.message}")
            }
            db.sessionDao().deactivateSessionByMac(mac)
        }
    }

    // Publishes a room change on hotel/{hotelId}/room/event
    suspend fun publishRoomEvent(
        db: AppDatabase,
        mqttClientManager: MqttClientManager,
        event: String,
        roomNumber: String,
        isOpen: Boolean,
        guestCount: Int,
        guestName: String,
        phone: String
    ) {
        val payload = JSONObject()
            .put("event", event)
            .put("room_number", roomNumber)
            .put("is_open", isOpen)
            .put("registered_guest_count", guestCount)
            .put("connected_count", db.roomGuestDao().getConnectedCount(roomNumber))
            .put("guest_name", guestName)
            .put("guest_phone", phone)
            .put("timestamp", System.currentTimeMillis().toString())
        mqttClientManager.publishMessage("hotel/${mqttClientManager.hotelId}/room/event", payload.toString())
    }
}
