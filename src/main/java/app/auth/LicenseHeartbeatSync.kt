/*
 * Runs one license heartbeat: it settles on a registration code and a router serial, sends both
 * with this device's ID to the license service, and applies the reply to stored settings and the
 * local room table. The serial comes from the router's routerboard endpoint, then a direct probe,
 * then the cached setting. RouterOS version comes from the system resource endpoint.
 * LicenseManager supplies the context, database, router API, date parsing, local validity check
 * and a shared cachedStatus message that each failure path fills. FallbackDnsResolver is attached
 * to the HTTP client so the license host still resolves when normal DNS fails or gives only local
 * addresses.
 */
package app.auth

import android.content.Intent
import android.provider.Settings as AndroidSettings
import android.util.Log
import `in`.fenvatia.fusionhotspot.data.HotelRoom
import `in`.fenvatia.fusionhotspot.data.Settings
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import app.network.NetworkUtils
import app.network.CryptoHelper

class LicenseHeartbeatSync(
    private val registrationCode: String?,
    private val manager: LicenseManager
) {
    /**
     * Returns true only when the service answers with GRACE, WARNING or ACTIVE. It returns false
     * early when no registration code is known or no serial can be found. An HTTP error or any
     * exception in the outer try instead returns manager.isLicenseValidLocal().
     */
    suspend fun performHeartbeatSync(): Boolean {
        val context = manager.context
        val db = manager.db
        val settingsDao = db.settingsDao()

        try {
            // A code passed to the constructor is stored for later calls; without one, the stored
            // code is used and its absence ends the heartbeat.
            var currentRegCode = registrationCode
            if (currentRegCode == null) {
                currentRegCode = settingsDao.getSettingValue("registration_code")
                if (currentRegCode == null) return false
            } else {
                settingsDao.insertSetting(Settings(key = "registration_code", value = currentRegCode))
            }

            var serial: String? = null
            try {
                val bodyStr = manager.mikrotikApi.getRouterboardInfo().string().trim()
                if (bodyStr.startsWith("[")) {
                    val arr = JSONArray(bodyStr)
                    if (arr.length() > 0) {
                        val obj = arr.getJSONObject(0)
                        // Tries "serial-number", then "serialNumber", then an empty string; an
                        // empty result counts as missing in the checks below.
                        serial = obj.optString("serial-number", obj.optString("serialNumber", ""))
                    }
                } else if (bodyStr.startsWith("{")) {
                    val obj = JSONObject(bodyStr)
                    serial = obj.optString("serial-number", obj.optString("serialNumber", ""))
                }
            } catch (e: Exception) {
                Log.e("LicenseManager", "Failed to query MikroTik Routerboard: ${e.message}")
            }

            var routerOsVersion: String? = null
            try {
                val resStr = manager.mikrotikApi.getSystemResource().string().trim()
                // The resource reply may be a JSON array or a single object; only the first array
                // element is read, and anything else gives an empty object so the lookups below
                // return "".
                val resObj = if (resStr.startsWith("[")) {
                    val arr = JSONArray(resStr)
                    if (arr.length() > 0) arr.getJSONObject(0) else JSONObject()
                } else if (resStr.startsWith("{")) {
                    JSONObject(resStr)
                } else {
                    JSONObject()
                }
                val fetchedVersion = resObj.optString("version", resObj.optString("os-version", ""))
                if (fetchedVersion.isNotBlank()) routerOsVersion = fetchedVersion
            } catch (e: Exception) {
                // silently ignore
            }

            // Probe the router directly when the serial is missing or a registration code was passed in
            if (serial.isNullOrBlank() || registrationCode != null) {
                // The first value of the probe pair replaces the serial when it is non-blank; the
                // second fills the version only if the resource query gave none.
                val probeResult = manager.probeMikroTikDirect()
                val probeIp = probeResult.first
                if (!probeIp.isNullOrBlank()) {
                    serial = probeIp
                    if (routerOsVersion.isNullOrBlank()) {
                        routerOsVersion = probeResult.second
                    }
                }
            }

            // Fall back to the cached serial when none was discovered
            if (serial.isNullOrBlank()) {
                val cachedSerial = settingsDao.getSettingValue("mikrotik_serial")
                // These placeholder values are never reused as a real serial.
                if (!cachedSerial.isNullOrBlank() && cachedSerial != "UNKNOWN" && cachedSerial != "ROUTER_PENDING" && cachedSerial != "NOT_DISCOVERED") {
                    serial = cachedSerial
                }
            }

            // Save the latest known serial or retained cached serial
            if (!serial.isNullOrBlank()) {
                settingsDao.insertSetting(Settings(key = "mikrotik_serial", value = serial))
            }

            // Without a serial the license cannot be validated; report the router as unreachable
            val finalSerial = serial
            // At this point no endpoint, probe or cache gave a serial, so the user-facing status
            // names the gateway being tried.
            if (finalSerial.isNullOrBlank()) {
                val routerHost = NetworkUtils.resolveEffectiveGateway(context, db)
                manager.cachedStatus = "Cannot connect to MikroTik router at $routerHost. Connect phone to hotel Wi-Fi and verify credentials in API Hub."
                Log.e("LicenseManager", "Cannot resolve MikroTik hardware serial! Router is offline or unreachable at $routerHost.")
                return false
            }

            val currentOsVersion = routerOsVersion
            if (currentOsVersion != null) {
                settingsDao.insertSetting(Settings(key = "routeros_version", value = currentOsVersion))
            }

            // Get Device ID
            val androidDeviceId = AndroidSettings.Secure.getString(context.contentResolver, AndroidSettings.Secure.ANDROID_ID) ?: "unknown_device"

            // Compute the license DNA
            val currentStatus = settingsDao.getSettingValue("license_status") ?: "PENDING"
            // Expiry goes into the fingerprint only after the stored status has left PENDING; a
            // missing or unparseable value becomes 0.
            val currentExpiry = if (currentStatus != "PENDING") {
                settingsDao.getSettingValue("expiry_date")?.toLongOrNull() ?: 0L
            } else 0L

            // Every input here must match what the service expects. A change to the serial, device
            // ID, code or stored expiry gives a different value.
            val licenseDna = CryptoHelper.fingerprint(
                finalSerial,
                androidDeviceId,
                currentRegCode,
                currentExpiry
            )

            // Construct payload
            val requestBodyJson = JSONObject().apply {
                put("license_dna", licenseDna)
                put("mikrotik_serial", finalSerial)
                put("android_device_id", androidDeviceId)
                put("hotel_code", currentRegCode)
                put("app_version", "1.2.7")
                if (!routerOsVersion.isNullOrBlank()) {
                    put("routeros_version", routerOsVersion)
                }
            }.toString()

            val requestBody = requestBodyJson.toRequestBody("application/json; charset=utf-8".toMediaType())
            val httpRequest = Request.Builder()
                .url("https://license.service.example/api/license/validate")
                .post(requestBody)
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .build()

            // A new client is built on each heartbeat, so a changed license_fallback_addresses
            // setting takes effect on the next call.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .dns(FallbackDnsResolver(settingsDao.getSettingValue("license_fallback_addresses")))
                .build()

            // execute() is synchronous, and use closes the response after the body is read.
            client.newCall(httpRequest).execute().use { response ->
                val responseText = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // The error text comes from "detail", then "message", then the raw body; a
                    // non-JSON body is shown raw, and an empty body gives the HTTP reason phrase.
                    // Example: 403 with {"detail":"Expired"} gives "Cloud error (HTTP 403):
                    // Expired".
                    val readableErr = try {
                        if (responseText.isNotBlank()) {
                            val json = JSONObject(responseText)
                            json.optString("detail", json.optString("message", responseText))
                        } else {
                            response.message
                        }
                    } catch (ex: Exception) {
                        if (responseText.isNotBlank()) responseText else response.message
                    }
                    manager.cachedStatus = "Cloud error (HTTP ${response.code}): $readableErr"
                    Log.e("LicenseManager", "Backend license validation HTTP error: ${response.code} $responseText")
                    return manager.isLicenseValidLocal()
                }

                // A body that is not JSON, or a non-integer rooms_limit or log_retention_days,
                // throws to the outer catch. This happens before anything below is stored.
                val resJson = JSONObject(responseText)
                val status = resJson.optString("status", "PENDING")
                val expiryDate = resJson.optString("expiry_date", "").takeIf { it.isNotBlank() }
                val hotelName = resJson.optString("hotel_name", "").takeIf { it.isNotBlank() }
                val roomsLimit = if (resJson.has("rooms_limit") && !resJson.isNull("rooms_limit")) {
                    resJson.getInt("rooms_limit")
                } else null
                val allowedRooms = resJson.optString("allowed_rooms", "").takeIf { it.isNotBlank() }
                val pmsApiSecret = resJson.optString("pms_api_secret", "").takeIf { it.isNotBlank() }
                // Defaults to 365 when the field is absent or null.
                val logRetentionDays = if (resJson.has("log_retention_days") && !resJson.isNull("log_retention_days")) {
                    resJson.getInt("log_retention_days")
                } else 365
                val roomsUnconfigured = resJson.optBoolean("rooms_unconfigured", false)
                val message = resJson.optString("message", "")

                // Persist status & times
                settingsDao.insertSetting(Settings(key = "license_status", value = status))
                // Stored in seconds, not milliseconds.
                val now = System.currentTimeMillis() / 1000
                settingsDao.insertSetting(Settings(key = "last_heartbeat_sync_ts", value = now.toString()))
                settingsDao.insertSetting(Settings(key = "last_valid_system_time", value = now.toString()))

                // Notify the app that the license status was refreshed
                val intent = Intent("in.fenvatia.fusionhotspot.LICENSE_STATUS_CHANGED")
                // Limiting the broadcast to this package keeps other apps from receiving the
                // status.
                intent.setPackage(context.packageName)
                intent.putExtra("status", status)
                context.sendBroadcast(intent)

                // The expiry is stored as the epoch value from manager.parseDate, which the next
                // fingerprint reads back.
                expiryDate?.let {
                    val epoch = manager.parseDate(it)
                    settingsDao.insertSetting(Settings(key = "expiry_date", value = epoch.toString()))
                }
                hotelName?.let {
                    settingsDao.insertSetting(Settings(key = "hotel_name", value = it))
                }
                roomsLimit?.let {
                    settingsDao.insertSetting(Settings(key = "rooms_limit", value = it.toString()))
                }
                pmsApiSecret?.let {
                    settingsDao.insertSetting(Settings(key = "pms_api_secret", value = it))
                }
                // Stored with a unit suffix, for example "365 days", so readers must strip it
                // before parsing a number.
                settingsDao.insertSetting(Settings(key = "log_retention_days", value = "$logRetentionDays days"))

                // Room sync runs only when the service does not flag rooms as unconfigured and
                // sends a non-blank list. Otherwise local rooms are left untouched and the flag is
                // set to true.
                if (!roomsUnconfigured && allowedRooms != null && allowedRooms.isNotBlank()) {
                    settingsDao.insertSetting(Settings(key = "rooms_unconfigured", value = "false"))

                    settingsDao.insertSetting(Settings(key = "allowed_rooms", value = allowedRooms))

                    // Synchronize local hotel rooms with the allowed rooms list
                    try {
                        // Entries are trimmed and blanks dropped, so "101, 102,,103" gives 101,
                        // 102 and 103.
                        val roomArray = allowedRooms.split(",")
                            .map { it.trim() }
                            .filter { it.isNotBlank() }

                        val roomDao = db.hotelRoomDao()
                        val existingRooms = roomDao.getAllRooms()
                        val existingRoomNumbers = existingRooms.map { it.roomNumber }.toSet()
                        val allowedRoomNumbers = roomArray.toSet()

                        // Add any newly authorized rooms
                        for (num in allowedRoomNumbers) {
                            if (num !in existingRoomNumbers) {
                                // Only missing rooms are inserted, so existing rows and their data
                                // stay unchanged.
                                roomDao.insertRoom(HotelRoom(num, 1, false))
                            }
                        }

                        // Delete local rooms that are no longer allowed
                        for (r in existingRooms) {
                            // Rooms absent from the list are removed, which makes the local table
                            // equal to the allowed set.
                            if (r.roomNumber !in allowedRoomNumbers) {
                                roomDao.deleteRoom(r.roomNumber)
                            }
                        }
                    } catch (e: Exception) {
                        // A failed room sync is only logged and does not change the heartbeat
                        // result.
                        Log.e("LicenseManager", "Error during rooms database sync: ${e.message}")
                    }
                } else {
                    Log.e("LicenseManager", "ROOM SYNC DISABLED: Hotel rooms are unconfigured on Cloud Server. Contact support.")
                    settingsDao.insertSetting(Settings(key = "rooms_unconfigured", value = "true"))
                }

                // Any other status, including the PENDING default for a reply without one, counts
                // as invalid and puts the service message into cachedStatus.
                val isValidNow = status == "GRACE" || status == "WARNING" || status == "ACTIVE"
                if (isValidNow) {
                    manager.cachedStatus = null
                    Log.i("LicenseManager", "Heartbeat successful: Status = $status")
                } else {
                    manager.cachedStatus = "License status: $status. $message"
                    Log.w("LicenseManager", "License validation returned non-active status: $status")
                }

                return isValidNow
            }
        } catch (e: Exception) {
            // Covers network, parsing and database failures alike, and defers to the local license
            // check.
            val errMsg = e.message ?: "no message"
            manager.cachedStatus = "Network error: ${e.javaClass.simpleName} ($errMsg)"
            Log.e("LicenseManager", "Heartbeat sync failed with exception", e)
            return manager.isLicenseValidLocal()
        }
    }
}

// Resolves the license host, falling back to fixed addresses when DNS fails or only returns local addresses
// A comma list in the setting license_fallback_addresses replaces the fixed addresses.
class FallbackDnsResolver(private val fallbackAddresses: String? = null) : Dns {
    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        // Only the license host gets filtering and fallback; any other host goes straight to
        // system DNS.
        if (hostname == "license.service.example") {
            try {
                val addresses = Dns.SYSTEM.lookup(hostname)
                // Private, loopback, link-local and wildcard addresses are dropped, so a resolver
                // that points the host at a local machine falls through to the fallback list.
                val validAddrs = addresses.filter {
                    !it.isSiteLocalAddress && !it.isLoopbackAddress && !it.isLinkLocalAddress && !it.isAnyLocalAddress
                }
                if (validAddrs.isNotEmpty()) {
                    return validAddrs
                }
                Log.w("LicenseManager", "DNS returned local/private IP for $hostname ($addresses); using Cloudflare fallback")
            } catch (e: Exception) {
                Log.w("LicenseManager", "DNS resolution failed for $hostname, using fallback cloud IPs", e)
            }
            // When the setting exists, its trimmed entries are used in place of the fixed pair. An
            // entry that cannot be resolved throws UnknownHostException to the caller.
            fallbackAddresses?.let { list -> return list.split(",").filter { it.isNotBlank() }.map { InetAddress.getByName(it.trim()) } }
            return listOf(
                InetAddress.getByName("203.0.113.10"),
                InetAddress.getByName("203.0.113.11")
            )
        }
        return Dns.SYSTEM.lookup(hostname)
    }
}
