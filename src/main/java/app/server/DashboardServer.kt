package app.server

import android.util.Log
import app.network.VoucherGenerator
import fi.iki.elonen.NanoHTTPD
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.network.MikroTikApi
import org.json.JSONArray
import org.json.JSONObject

class DashboardServer(
    private val database: AppDatabase,
    private val mikrotikApi: MikroTikApi
) {
    private class DeviceSyncAction(
        private val dashboard: DashboardServer,
        private val roomNumber: String,
        private val deviceId: String
    ) {
        /**
         * Any failure from closeRoomAndKick becomes a 500 carrying the exception message. Success
         * returns only a flag.
         */
        suspend fun execute(): NanoHTTPD.Response {
            return try {
                CheckInService.closeRoomAndKick(
                    dashboard.database,
                    dashboard.mikrotikApi,
                    roomNumber,
                    deviceId
                )
                NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    "application/json",
                    "{\"success\": true}"
                )
            } catch (e: Exception) {
                NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.INTERNAL_ERROR,
                    "application/json",
                    "{\"error\": \"${e.message}\"}"
                )
            }
        }
    }

    // ---------------------------------------------------------
    // HOTEL SETTINGS SAVE
    // ---------------------------------------------------------
    private class HotelSettingsSave(
        private val session: NanoHTTPD.IHTTPSession,
        private val dashboard: DashboardServer,
        private val params: HashMap<String, String>
    ) {
        suspend fun execute(): NanoHTTPD.Response {
            return try {
                // A non-form body is placed under "postData". An empty body yields an empty
                // object, so nothing is saved and the reply is still success.
                session.parseBody(params)
                val postData = params["postData"]
                val json = if (!postData.isNullOrEmpty()) JSONObject(postData) else JSONObject()

                // Only keys present in the body are written. Absent keys leave the stored setting
                // as it was.
                if (json.has("hotelName"))        dashboard.database.settingsDao().insertSetting(Settings("hotel_name",        json.getString("hotelName")))
                if (json.has("hotelLogo"))        dashboard.database.settingsDao().insertSetting(Settings("hotel_logo",        json.getString("hotelLogo")))
                if (json.has("hotelAddress"))     dashboard.database.settingsDao().insertSetting(Settings("hotel_address",     json.getString("hotelAddress")))
                if (json.has("hotelPhone"))       dashboard.database.settingsDao().insertSetting(Settings("hotel_phone",       json.getString("hotelPhone")))
                if (json.has("hotelEmail"))       dashboard.database.settingsDao().insertSetting(Settings("hotel_email",       json.getString("hotelEmail")))
                if (json.has("hotelWebsite"))     dashboard.database.settingsDao().insertSetting(Settings("hotel_website",     json.getString("hotelWebsite")))
                if (json.has("receptionIntercom"))dashboard.database.settingsDao().insertSetting(Settings("reception_intercom",json.getString("receptionIntercom")))

                NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    "application/json",
                    "{\"success\":true}"
                )
            } catch (e: Exception) {
                NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json", "{\"error\":\"${e.message}\"}")
            }
        }
    }

    // ---------------------------------------------------------
    // Room device limit update
    // ---------------------------------------------------------
    private class RoomLimitUpdate(
        private val session: NanoHTTPD.IHTTPSession,
        private val params: HashMap<String, String>,
        private val dashboard: DashboardServer,
        private val roomNumber: String
    ) {
        /**
         * Accepts the limit from a form field first, then from a JSON body. Only 1..4 inclusive is
         * stored.
         */
        suspend fun execute(): NanoHTTPD.Response {
            try {
                // parseBody runs first so that form-encoded fields show up in session.parameters
                // and a raw body lands in params["postData"].
                session.parseBody(params)

                var newLimit: Int? = null

                // Try form param first (form-encoded body)
                val limitList = session.parameters["limit"]
                val firstLimit = limitList?.firstOrNull()
                if (firstLimit != null) {
                    // A form value that is not a number gives null here, so the JSON body is tried
                    // next.
                    newLimit = firstLimit.toIntOrNull()
                }

                // Then the JSON body in postData
                if (newLimit == null) {
                    val postData = params["postData"]
                    if (postData != null && postData.isNotEmpty()) {
                        val jsonBody = JSONObject(postData)
                        if (jsonBody.has("limit")) {
                            // getInt throws on a value that is not numeric. That reaches the catch
                            // as a 500, not the 400 below.
                            newLimit = jsonBody.getInt("limit")
                        }
                    }
                }

                // The message shows what was received, e.g. 5 gives "Got 5." and no usable value
                // gives "Got null."
                if (newLimit == null || newLimit < 1 || newLimit > 4) {
                    return NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.BAD_REQUEST,
                        "application/json",
                        "{\"error\": \"Room device limit must be between 1 and 4. Got $newLimit.\"}"
                    )
                }

                dashboard.database.hotelRoomDao().updateGuestCount(roomNumber, newLimit)
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    "application/json",
                    "{\"success\": true, \"limit\": $newLimit}"
                )
            } catch (e: Exception) {
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.INTERNAL_ERROR,
                    "application/json",
                    "{\"error\": \"${e.message}\"}"
                )
            }
        }
    }

    // ---------------------------------------------------------
    // VOUCHER GENERATION
    // ---------------------------------------------------------
    private class VoucherGeneration(
        private val session: NanoHTTPD.IHTTPSession,
        private val dashboard: DashboardServer,
        private val params: HashMap<String, String>
    ) {
        /**
         * Rejects a missing body, a quantity outside 1..10 and a second batch while unused active
         * vouchers remain. A missing "postData" becomes "", which JSONObject cannot parse, so that
         * case ends in the 500 branch rather than a 400.
         */
        suspend fun execute(): NanoHTTPD.Response {
            return try {
                session.parseBody(params)
                val postData = params["postData"] ?: ""
                val body = JSONObject(postData)
                val quantity = body.optInt("quantity", 0)
                if (quantity < 1 || quantity > 10) {
                    return NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.BAD_REQUEST,
                        "application/json",
                        "{\"status\":\"failed\", \"message\":\"Quantity must be 1-10\"}"
                    )
                }

                val voucherDao = dashboard.database.voucherDao()
                val outstanding = voucherDao.countUnusedActive()
                // Only one open batch is allowed at a time. The 409 body carries the outstanding
                // count so the caller can show how many are left, e.g. 3 unused gives
                // "outstanding": 3.
                if (outstanding > 0) {
                    val err = JSONObject().apply {
                        put("status", "failed")
                        put("message", "$outstanding unused vouchers still active. Generate a new batch only after all are used or expired.")
                        put("outstanding", outstanding)
                    }
                    return NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.CONFLICT,
                        "application/json",
                        err.toString()
                    )
                }

                // The ifEmpty calls also replace an explicit empty string with the default.
                // optString only falls back when the key is missing.
                val prefix = body.optString("prefix", "HP").ifEmpty { "HP" }
                val serviceProfile = body.optString("service_profile", "default").ifEmpty { "default" }
                // The has/isNull checks make an absent key and an explicit JSON null both give
                // null. optLong and optInt alone would turn null into 0, which would pass as a
                // real limit.
                val validTill = if (body.has("valid_till") && !body.isNull("valid_till")) body.optLong("valid_till") else null
                val dataLimitMb = if (body.has("data_limit_mb") && !body.isNull("data_limit_mb")) body.optInt("data_limit_mb") else null
                val uptimeLimitMin = if (body.has("uptime_limit_min") && !body.isNull("uptime_limit_min")) body.optInt("uptime_limit_min") else null

                val vouchers = VoucherGenerator.generate(
                    prefix = prefix,
                    quantity = quantity,
                    serviceProfile = serviceProfile,
                    validTill = validTill,
                    dataLimitMb = dataLimitMb,
                    uptimeLimitMin = uptimeLimitMin,
                    db = dashboard.database
                )

                val arr = JSONArray().apply {
                    vouchers.forEach { v ->
                        put(JSONObject().apply {
                            put("code", v.code)
                            put("batchId", v.batchId)
                            put("serviceProfile", v.serviceProfile)
                            // JSONObject.put with a null value removes the key. JSONObject.NULL
                            // keeps "validTill" present as null.
                            put("validTill", v.validTill ?: JSONObject.NULL)
                        })
                    }
                }

                val resp = JSONObject().apply {
                    put("success", true)
                    // The batchId is read from the first voucher. An empty result gives "" with
                    // count 0.
                    put("batchId", vouchers.firstOrNull()?.batchId ?: "")
                    put("count", vouchers.size)
                    put("vouchers", arr)
                }

                NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", resp.toString())
            } catch (e: Exception) {
                Log.e("DashboardServer", "Voucher generate error", e)
                NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.INTERNAL_ERROR,
                    "application/json",
                    "{\"error\": \"${e.message}\"}"
                )
            }
        }
    }
}
