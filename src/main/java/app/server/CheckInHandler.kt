/*
 * Handles a room check-in request. Guest fields come from a JSON body or, when there is none, from
 * form parameters, and a phone is required. Everything is then passed to CheckInService.checkIn.
 * The JSON answer is 400 without a phone, 403 when the result reports failure and 500 on an
 * exception. Otherwise it carries the room, the requested device count and any generated OTP.
 */
package app.server

import app.auth.OtpService
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import fi.iki.elonen.NanoHTTPD.Response.Status as HttpStatus
import org.json.JSONObject

suspend fun handleCheckIn(session: NanoHTTPD.IHTTPSession, files: HashMap<String, String>, server: DashboardServer, roomNumber: String): NanoHTTPD.Response {

    return try {
        // NanoHTTPD keeps a non-form request body under postData in files. Form fields go to
        // session.parameters instead.
        session.parseBody(files)
        val postData = files["postData"]
        
        var firstName: String? = null
        var lastName:  String? = null
        var phone:     String? = null
        var registerNo:String? = null
        var maxDevices:Int = 1
        var sendSms: Boolean = true

        if (!postData.isNullOrEmpty()) {
            val body = JSONObject(postData)
            // Snake-case keys win over camelCase ones, and an empty string counts as absent. For
            // example, {"phone":"","phoneNumber":"98765"} gives 98765.
            firstName  = body.optString("first_name").takeIf { it.isNotEmpty() }
                ?: body.optString("firstName").takeIf { it.isNotEmpty() }
            lastName   = body.optString("last_name").takeIf { it.isNotEmpty() }
                ?: body.optString("lastName").takeIf { it.isNotEmpty() }
            phone      = body.optString("phone").takeIf { it.isNotEmpty() }
                ?: body.optString("phoneNumber").takeIf { it.isNotEmpty() }
            registerNo = body.optString("register_no").takeIf { it.isNotEmpty() }
                ?: body.optString("registerNo").takeIf { it.isNotEmpty() }
            // Uses max_devices, then maxDevices, then 1. optInt accepts a JSON number or a numeric
            // string.
            maxDevices = body.optInt("max_devices", body.optInt("maxDevices", 1))
            sendSms = body.optBoolean("send_sms", body.optBoolean("sendSms", true))
        } else {
            firstName  = session.parameters["firstName"]?.firstOrNull()
            lastName   = session.parameters["lastName"]?.firstOrNull()
            phone      = session.parameters["phone"]?.firstOrNull()
            registerNo = session.parameters["registerNo"]?.firstOrNull()
            maxDevices = session.parameters["maxDevices"]?.firstOrNull()?.toIntOrNull() ?: 1
            // As a form value, only true in any letter case turns SMS on. Any other given value
            // turns it off, and an absent one leaves it on.
            sendSms = session.parameters["sendSms"]?.firstOrNull()?.toBoolean() ?: true
        }

        // A blank phone stops here, before any OtpService is created.
        if (phone.isNullOrBlank()) {
            val error = "Guest phone number is required"
            return newFixedLengthResponse(HttpStatus.BAD_REQUEST, "application/json", "{\"error\": \"$error\"}")
        }

        val otpService = OtpService(server.context)
        val guestPhone = phone.trim()
        val guestFirst = firstName ?: "Guest"

        val result = CheckInService.checkIn(
            db             = server.database,
            otpService     = otpService,
            mqttClientManager = server.mqttClientManager,
            roomNumber     = roomNumber,
            firstName      = guestFirst,
            lastName       = lastName,
            phone          = guestPhone,
            registerNo     = registerNo,
            maxDevices     = maxDevices,
            sendSms        = sendSms
        )

        // Every failure the service reports becomes 403, including its caught exceptions, not only
        // an unlicensed room.
        if (!result.success) {
            val errRes = JSONObject()
            return newFixedLengthResponse(HttpStatus.FORBIDDEN, "application/json", errRes.put("error", result.errorMessage ?: "Check-in failed").toString())
        }

        val response = JSONObject().apply {
            put("success", true)
            put("roomNumber", roomNumber)
            // Echoes the requested device count, not a stored value.
            put("registeredGuestCount", maxDevices)
            // The OTP is returned even when no SMS was sent.
            result.generatedOtp?.takeIf { it.isNotEmpty() }?.let { put("otp", it) }
        }

        newFixedLengthResponse(HttpStatus.OK, "application/json", response.toString())
    } catch (e: Exception) {
        // A null exception message yields the text null in the error.
        newFixedLengthResponse(HttpStatus.INTERNAL_ERROR, "application/json", JSONObject().put("error", "${e.message}").toString())
    }
}
