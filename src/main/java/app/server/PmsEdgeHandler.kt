/*
 * Applies property-management requests to the local room and guest tables, then passes closures,
 * kicks and room events on to CheckInService with the router API client and the MQTT manager. The
 * handlers do no authentication themselves. verifyRequest is a separate gate that returns null to
 * let a request through, and extractIdempotencyKey only reads a key. Each handler that takes a
 * body parses its own JSON, reads a room number from the keys it accepts, and answers 400 when the
 * input is unusable. Every reply is a JSON envelope with a "status" field and either a "message"
 * or a "data" object, built by errorResponse or successResponse.
 */
package app.server

import android.content.Context
import android.util.Log
import app.auth.OtpService
import app.mqtt.MqttClientManager
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.HotelRoom
import `in`.fenvatia.fusionhotspot.network.MikroTikApi
import org.json.JSONArray
import org.json.JSONObject
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Holds only the collaborators shared by all handlers and keeps no per-request state, so each call
 * depends only on its arguments and what the database holds.
 */
class PmsEdgeHandler(
    private val context: Context,
    val database: AppDatabase,
    private val mikroTikApi: MikroTikApi,
    private val mqttClientManager: MqttClientManager
) {

    // Idempotency key from the header, falling back to the body's transaction_id
    fun extractIdempotencyKey(session: IHTTPSession, body: String): String? {
        // NanoHTTPD stores request header names in lower case, so the lookup uses the lower-case
        // name. A header holding only whitespace counts as absent and falls through to the body.
        val headerKey = session.headers["x-idempotency-key"]
        if (!headerKey.isNullOrBlank()) {
            return headerKey.trim()
        }
        try {
            // A missing or blank transaction_id gives "" and ends at null. A body that is not a
            // JSON object throws, and the catch below turns that into null as well.
            val transactionId = JSONObject(body).optString("transaction_id", "")
            if (!transactionId.isBlank()) {
                return transactionId.trim()
            }
        } catch (e: Exception) {
            // Body is not JSON: no key available
        }
        return null
    }

    suspend fun handleCheckIn(body: String): Response {
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            return errorResponse(Response.Status.BAD_REQUEST, "Invalid JSON payload")
        }
        // The first alias present wins even when its value is empty, so
        // {"room_number":"","room":"101"} gives "" and a 400 rather than "101".
        val roomNumber = when {
            json.has("room_number") -> json.optString("room_number")
            json.has("room") -> json.optString("room")
            else -> json.optString("room_no", "")
        }.trim()
        if (roomNumber.isEmpty()) {
            return errorResponse(Response.Status.BAD_REQUEST, "room_number is required")
        }
        // guest_first_name and guest_last_name take priority. Otherwise guest_name (or name) is
        // split at spaces: "A B C" gives first name "A" and last name "B C".
        val guestName = if (json.has("guest_name")) json.optString("guest_name") else json.optString("name", "")
        val guestFirstName = if (json.has("guest_first_name")) {
            json.optString("guest_first_name")
        } else if (guestName.isNotEmpty()) {
            // firstOrNull is never null after split, so "Guest" is not reached here. A name with a
            // leading space, such as " A", yields an empty first name.
            guestName.split(" ").firstOrNull() ?: "Guest"
        } else {
            "Guest"
        }
        val guestLastName = if (json.has("guest_last_name")) {
            json.optString("guest_last_name")
        } else if (guestName.isNotEmpty() && guestName.contains(" ")) {
            guestName.substringAfter(" ")
        } else {
            ""
        }
        val guestPhone = when {
            json.has("guest_phone") -> json.optString("guest_phone")
            json.has("phone") -> json.optString("phone")
            else -> json.optString("mobile", "")
        }.trim()
        val registerNo = json.optString("register_no", "")
        // The first key present decides the count. A present but non-numeric value, or a request
        // with none of these keys, falls back to 1.
        val guestCount = when {
            json.has("persons") -> json.optInt("persons", 1)
            json.has("no_of_persons") -> json.optInt("no_of_persons", 1)
            json.has("capacity") -> json.optInt("capacity", 1)
            else -> json.optInt("max_simultaneous_devices", 1)
        }
        val autoSendSms = json.optBoolean("auto_send_welcome_sms", false)
        // The PMS transaction_id is echoed back when it is present. Without one, a value such as
        // "tx_1700000000000" is generated from the current milliseconds, so it differs on every
        // call.
        val transactionId = json.optString("transaction_id", "tx_" + System.currentTimeMillis())

        // Initialize OtpService dependency
        val otpService = OtpService(context)

        // All room-state changes, OTP creation and SMS sending happen inside CheckInService. This
        // handler only maps the request fields onto its parameters and the result onto the reply.
        val result = CheckInService.checkIn(
            db = database,
            otpService = otpService,
            mqttClientManager = mqttClientManager,
            roomNumber = roomNumber,
            firstName = guestFirstName,
            lastName = guestLastName,
            phone = guestPhone,
            registerNo = registerNo,
            maxDevices = guestCount,
            sendSms = autoSendSms
        )

        // Both "persons" and "registered_guest_count" echo the requested count rather than a value
        // read back from the database. The OTP appears only when the service produced one.
        return if (result.success) {
            val dataObj = JSONObject()
            dataObj.put("transaction_id", transactionId)
            dataObj.put("room_number", roomNumber)
            dataObj.put("is_open", true)
            dataObj.put("persons", guestCount)
            dataObj.put("registered_guest_count", guestCount)
            if (!result.generatedOtp.isNullOrEmpty()) {
                dataObj.put("otp", result.generatedOtp)
            }
            successResponse(dataObj)
        } else {
            // Every failure reported by the service is returned as 403, whatever its cause.
            errorResponse(Response.Status.FORBIDDEN, result.errorMessage ?: "Check-in failed")
        }
    }

    suspend fun handleRoomClose(body: String): Response {
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            return errorResponse(Response.Status.BAD_REQUEST, "Invalid JSON payload")
        }
        val roomNumber = when {
            json.has("room_number") -> json.optString("room_number")
            json.has("room") -> json.optString("room")
            else -> json.optString("room_no", "")
        }.trim()

        if (roomNumber.isEmpty()) {
            return errorResponse(Response.Status.BAD_REQUEST, "room_number is required")
        }

        // The result of closeRoomAndKick is not inspected. Once a room number is given, the reply
        // is always success with is_open false.
        CheckInService.closeRoomAndKick(
            db = database,
            mikroTikApi = mikroTikApi,
            mqttClientManager = mqttClientManager,
            roomNumber = roomNumber
        )

        val dataObj = JSONObject()
        dataObj.put("room_number", roomNumber)
        dataObj.put("is_open", false)
        dataObj.put("message", "Room $roomNumber closed and active sessions disconnected")
        return successResponse(dataObj)
    }

    /**
     * Lists every stored room. Both "persons" and "max_simultaneous_devices" are filled from the
     * same registeredGuestCount column.
     */
    suspend fun handleListRooms(): Response {
        val allRooms = database.hotelRoomDao().getAllRooms()
        val roomsArray = JSONArray()
        for (room in allRooms) {
            val roomObj = JSONObject()
            roomObj.put("room_number", room.roomNumber)
            roomObj.put("is_open", room.isOpen)
            roomObj.put("persons", room.registeredGuestCount)
            roomObj.put("max_simultaneous_devices", room.registeredGuestCount)
            roomsArray.put(roomObj)
        }
        val dataObj = JSONObject()
        dataObj.put("total_rooms", allRooms.size)
        dataObj.put("rooms", roomsArray)
        return successResponse(dataObj)
    }

    suspend fun handleRoomStatus(uri: String): Response {
        val parts = uri.split("/")
        // The URI is split on "/", so a leading slash yields an empty first element. For
        // "/api/v1/pms/room/101/status" the parts are ["", "api", "v1", "pms", "room", "101", "status"],
        // seven in all, and parts[5] is "101". Paths with fewer than seven parts are rejected.
        val roomNumber = if (parts.size >= 7) parts[5] else ""
        if (roomNumber.isEmpty()) {
            return errorResponse(Response.Status.BAD_REQUEST, "Invalid room status URL")
        }

        // An unknown room still gets a 200 reply, with is_open false and registered_guest_count 1
        // supplied by the fallbacks below.
        val room = database.hotelRoomDao().getRoom(roomNumber)
        val guests = database.roomGuestDao().getGuestsByRoom(roomNumber)
        // The connected count is a separate query, so it is not derived from the size of the guest
        // list.
        val connectedCount = database.roomGuestDao().getConnectedCount(roomNumber)

        val guestsArray = JSONArray()
        for (guest in guests) {
            val guestObj = JSONObject()
            guestObj.put("phone", guest.phoneNumber)
            guestObj.put("mac", guest.macAddress)
            guestObj.put("ip", guest.guestIp)
            guestObj.put("connected_at", guest.connectedAt)
            guestsArray.put(guestObj)
        }

        val dataObj = JSONObject()
        dataObj.put("room_number", roomNumber)
        dataObj.put("is_open", room?.isOpen ?: false)
        dataObj.put("registered_guest_count", room?.registeredGuestCount ?: 1)
        dataObj.put("connected_count", connectedCount)
        dataObj.put("guests", guestsArray)

        return successResponse(dataObj)
    }

    /**
     * A partial update: only room_number is required, and fields left out keep their stored
     * values. Unlike check-in, no alias keys are read.
     */
    suspend fun handleRoomUpdate(body: String): Response {
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            return errorResponse(Response.Status.BAD_REQUEST, "Invalid JSON payload")
        }
        val roomNumber = json.optString("room_number", "").trim()

        if (roomNumber.isEmpty()) {
            return errorResponse(Response.Status.BAD_REQUEST, "room_number is required")
        }

        // The plan check runs before any write, so a refused room is neither created nor changed.
        if (!CheckInService.isRoomAllowed(database, roomNumber)) {
            return errorResponse(Response.Status.FORBIDDEN, "Room $roomNumber is not allowed under current hotel license plan")
        }

        val existingRoom = database.hotelRoomDao().getRoom(roomNumber)
        // For a stored room that is closed with 3 devices, the body
        // {"room_number":"101","max_simultaneous_devices":2} keeps it closed and sets 2. A new
        // room defaults to open with 1 device.
        val newStatusOpen = if (json.has("is_open")) json.getBoolean("is_open") else existingRoom?.isOpen ?: true
        val newGuestCount = if (json.has("max_simultaneous_devices")) json.getInt("max_simultaneous_devices") else existingRoom?.registeredGuestCount ?: 1

        // Insert and update are separate paths, so a room that does not yet exist is created with
        // both values in one row.
        if (existingRoom == null) {
            database.hotelRoomDao().insertRoom(HotelRoom(roomNumber, newGuestCount, newStatusOpen))
        } else {
            database.hotelRoomDao().updateGuestCount(roomNumber, newGuestCount)
            database.hotelRoomDao().updateRoomStatus(roomNumber, newStatusOpen)
        }

        // Sessions are kicked only after the closed status is stored, and only when the resulting
        // state is closed, including when it was already closed.
        if (!newStatusOpen) {
            CheckInService.closeRoomAndKick(database, mikroTikApi, mqttClientManager, roomNumber)
        }

        // An UPDATE event is published for both open and closed outcomes, carrying the final
        // status and count.
        CheckInService.publishRoomEvent(
            database,
            mqttClientManager,
            "UPDATE",
            roomNumber,
            newStatusOpen,
            newGuestCount,
            "",
            ""
        )

        val dataObj = JSONObject()
        dataObj.put("room_number", roomNumber)
        dataObj.put("is_open", newStatusOpen)
        dataObj.put("max_simultaneous_devices", newGuestCount)
        return successResponse(dataObj)
    }

    suspend fun handleGuestTransfer(body: String): Response {
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            return errorResponse(Response.Status.BAD_REQUEST, "Invalid JSON payload")
        }
        val oldRoomNumber = json.optString("old_room_number", "").trim()
        val newRoomNumber = json.optString("new_room_number", "").trim()

        if (oldRoomNumber.isEmpty() || newRoomNumber.isEmpty()) {
            return errorResponse(Response.Status.BAD_REQUEST, "old_room_number and new_room_number are required")
        }

        // Only the destination is checked against the plan, and the source room does not need to
        // exist.
        if (!CheckInService.isRoomAllowed(database, newRoomNumber)) {
            return errorResponse(Response.Status.FORBIDDEN, "Destination room $newRoomNumber is not allowed under current hotel license plan")
        }

        // The count is taken from the source room before anything moves. A missing source room
        // gives 1.
        val oldRoom = database.hotelRoomDao().getRoom(oldRoomNumber)
        val guestCount = oldRoom?.registeredGuestCount ?: 1

        // Guests are moved first. The destination is then opened, and the source room is closed
        // last.
        database.roomGuestDao().transferRoomGuests(oldRoomNumber, newRoomNumber)

        val newRoom = database.hotelRoomDao().getRoom(newRoomNumber)
        // The destination always ends up open and carries the source room's count, replacing any
        // count it had before.
        if (newRoom == null) {
            database.hotelRoomDao().insertRoom(HotelRoom(newRoomNumber, guestCount, true))
        } else {
            database.hotelRoomDao().updateGuestCount(newRoomNumber, guestCount)
            database.hotelRoomDao().updateRoomStatus(newRoomNumber, true)
        }

        CheckInService.closeRoomAndKick(database, mikroTikApi, mqttClientManager, oldRoomNumber)

        CheckInService.publishRoomEvent(
            database,
            mqttClientManager,
            "TRANSFER",
            newRoomNumber,
            true,
            guestCount,
            "",
            ""
        )

        val dataObj = JSONObject()
        dataObj.put("old_room_number", oldRoomNumber)
        dataObj.put("new_room_number", newRoomNumber)
        dataObj.put("registered_guest_count", guestCount)
        dataObj.put("message", "Guests transferred from room $oldRoomNumber to $newRoomNumber")
        return successResponse(dataObj)
    }

    // Checks API key, timestamp freshness and HMAC signature; returns null when the request is authentic
    suspend fun verifyRequest(session: IHTTPSession, body: String, hmacSecret: String): Response? {
        // Either the prefixed or the generic API key header is accepted, with the prefixed one
        // tried first. The timestamp and signature headers have no alternatives.
        val headers = session.headers
        val apiKey = headers["x-hotelpulse-api-key"] ?: headers["x-api-key"]
        val timestamp = headers["x-hotelpulse-timestamp"]
        val signature = headers["x-hotelpulse-signature"]
        if (apiKey.isNullOrBlank() || timestamp.isNullOrBlank() || signature.isNullOrBlank()) {
            return errorResponse(
                Response.Status.UNAUTHORIZED,
                "Missing required authentication headers (X-HotelPulse-API-Key, X-HotelPulse-Timestamp, X-HotelPulse-Signature)"
            )
        }

        // The key is compared only when a non-blank registration_code setting exists. Otherwise
        // any non-blank key passes this step.
        val registrationCode = database.settingsDao().getSettingValue("registration_code")
        if (!registrationCode.isNullOrBlank()) {
            if (!constantTimeEquals(apiKey, registrationCode)) {
                Log.w("PmsEdgeHandler", "API Key mismatch")
                return errorResponse(Response.Status.UNAUTHORIZED, "Invalid API Key")
            }
        }

        // The timestamp is read as Unix seconds, and the window applies in both directions. At a
        // current time of 1,000,000, a timestamp of 999,750 passes and 999,650 fails. A
        // non-numeric value becomes 0 and so always fails.
        val requestTime = timestamp.toLongOrNull() ?: 0L
        if (Math.abs(System.currentTimeMillis() / 1000L - requestTime) > 300L) {
            return errorResponse(Response.Status.UNAUTHORIZED, "Timestamp delta too large. Replay attack blocked.")
        }

        val method = session.method.name
        val uri = session.uri
        // Signed content: timestamp, method, URI and body, newline separated
        val signedContent = timestamp + "\n" + method + "\n" + uri + "\n" + body
        // The secret's UTF-8 bytes are used directly as the HMAC-SHA256 key.
        val keySpec = SecretKeySpec(hmacSecret.toByteArray(Charsets.UTF_8), "HmacSHA256")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(keySpec)
        val digest = mac.doFinal(signedContent.toByteArray(Charsets.UTF_8))
        val builder = StringBuilder()
        // Each byte becomes two lower-case hex digits, so the 32-byte digest gives 64 characters.
        // Because the comparison is exact, a signature sent in upper-case hex never matches.
        for (byte in digest) {
            builder.append(String.format("%02x", byte))
        }
        val expectedSignature = builder.toString()
        if (!constantTimeEquals(expectedSignature, signature)) {
            Log.w("PmsEdgeHandler", "HMAC signature mismatch for request $method $uri")
            return errorResponse(Response.Status.UNAUTHORIZED, "Invalid HMAC signature")
        }
        return null
    }

    // Compares without exiting early on the first differing character
    private fun constantTimeEquals(first: String, second: String): Boolean {
        // A length difference returns at once, so the loop below runs only on equal-length
        // strings.
        if (first.length != second.length) {
            return false
        }
        var diff = 0
        for (index in first.indices) {
            // OR-ing each XOR into diff leaves any differing bit set. For "ab" against "ac" the
            // second position contributes a non-zero value, giving false.
            diff = diff or (first[index].code xor second[index].code)
        }
        return diff == 0
    }

    /**
     * Builds a fixed-length JSON body with status "failed" and the given HTTP status, so the
     * caller chooses the code.
     */
    fun errorResponse(status: Response.Status, message: String): Response {
        val json = JSONObject()
        json.put("status", "failed")
        json.put("message", message)
        return newFixedLengthResponse(status, "application/json", json.toString())
    }

    /**
     * Success replies are always HTTP 200, with the handler's object nested under "data".
     */
    private fun successResponse(data: JSONObject): Response {
        val json = JSONObject()
        json.put("status", "success")
        json.put("data", data)
        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString())
    }
}
