package app.server

import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DashboardServer {

    /**
     * Builds the dashboard JSON. The bandwidth, routerHealth and licenseInfo sections each have
     * their own try, so a failure there only drops that key. Any other failure returns a 500
     * response with the error message.
     */
    private suspend fun DashboardStatsHandler(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val json = JSONObject()
        try {
            val db = database
            val active = db.sessionDao().getActiveSessions()
            val activeUsers = active.size
            
            // Local midnight in the device's default time zone. todayLogins counts sessions that
            // started at or after it.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val startOfDay = calendar.timeInMillis
            
            val allSessions = db.sessionDao().getAllSessions()
            val todayLogins = allSessions.count { it.startTime >= startOfDay }

            // This is an estimate of 0.5 per active session, shown with one decimal. For example,
            // 3 active sessions give "1.5".
            val networkUsage = if (active.isEmpty()) "0.0" else String.format("%.1f", active.size * 0.5)
            // If the room count fails it reports 0, so the rest of the dashboard is still
            // returned.
            val totalRooms = try {
                db.hotelRoomDao().getAllRooms().size
            } catch (e: Exception) { 0 }

            val statsJson = JSONObject().apply {
                put("activeUsers", activeUsers)
                put("todayLogins", todayLogins)
                put("networkUsage", networkUsage)
                put("totalRooms", totalRooms)
            }
            json.put("stats", statsJson)

            // Recent 10 users
            val recentArray = JSONArray()
            // Newest first, capped at 10. Sessions without a matching guest are skipped, so fewer
            // than 10 rows can appear.
            val recentSessions = allSessions.sortedByDescending { it.startTime }.take(10)
            for (sSession in recentSessions) {
                val guest = db.guestDao().getGuestById(sSession.guestId) ?: continue
                
                // Resolve MAC from MikroTik IP bindings by phone comment
                var resolvedMac = sSession.macAddress
                try {
                    // The router is only queried when the stored MAC is blank or "unknown". The
                    // first binding whose comment equals the guest's mobile number wins. On no
                    // match or any error, the stored value is kept.
                    if (resolvedMac == "unknown" || resolvedMac.isBlank()) {
                        val bindings = mikroTikApi.getIpBindings()
                        val binding = bindings.firstOrNull { it["comment"] == guest.mobileNumber }
                        if (binding != null) {
                            val mac = binding["mac-address"] as? String
                            if (!mac.isNullOrBlank()) resolvedMac = mac
                        }
                    }
                } catch (ex: Exception) { /* ignore */ }

                val sessionObj = JSONObject().apply {
                    put("phone", guest.mobileNumber)
                    put("room", guest.roomNumber)
                    put("mac", resolvedMac)
                    
                    var devType = sSession.deviceType
                    // Only an empty device type is replaced. A string of spaces is passed through
                    // as is.
                    if (devType.isEmpty()) devType = "Mobile Phone"
                    put("deviceType", devType)
                    put("authType", "SMS OTP")
                    put("time", formatTime(sSession.startTime))
                    put("status", if (sSession.isActive) "Active" else "Checked Out")
                }
                recentArray.put(sessionObj)
            }
            json.put("recentUsers", recentArray)

            // Append activity logs
            val logsArray = JSONArray()
            val logList = ActivityLog.latestEntries()
            for (entry in logList) {
                val logObj = JSONObject().apply {
                    put("id", entry.id)
                    put("timestamp", entry.timestamp)
                    put("time", entry.timeFormatted)
                    put("category", entry.category)
                    put("level", entry.level)
                    put("message", entry.message)
                    put("details", entry.details)
                }
                logsArray.put(logObj)
            }
            json.put("logs", logsArray)

            // Bandwidth data
            try {
                val selectedIface = session.parameters["interface"]?.firstOrNull()
                // Every request records a new sample, so each dashboard poll adds to the history.
                // The interface is null when the query parameter is absent.
                val latestSample = BandwidthTracker.recordSample(mikroTikApi, selectedIface)
                val samples = BandwidthTracker.samples
                val bandwidthJson = JSONObject().apply {
                    put("currentRxMbps", latestSample.rxMbps)
                    put("currentTxMbps", latestSample.txMbps)
                    put("peakRxMbps", BandwidthTracker.peakDownMbps)
                    put("peakTxMbps", BandwidthTracker.peakUpMbps)
                    put("totalRxGB", latestSample.totalRxGB)
                    put("totalTxGB", latestSample.totalTxGB)
                    put("selectedInterface", latestSample.interfaceName)
                    
                    val historyArray = JSONArray()
                    // History is emitted in the reverse of the tracker's stored order.
                    for (s in samples.reversed()) {
                        val hObj = JSONObject().apply {
                            put("time", s.timeFormatted)
                            put("rx", s.rxMbps)
                            put("tx", s.txMbps)
                        }
                        historyArray.put(hObj)
                    }
                    put("history", historyArray)

                    val interfaces = BandwidthTracker.listInterfaces()
                    val ifaceArray = JSONArray()
                    for (iface in interfaces) {
                        val ifaceObj = JSONObject().apply {
                            put("name", iface.name)
                            put("type", iface.type)
                            put("running", iface.running)
                            put("isWan", iface.isWan)
                            put("label", iface.label)
                        }
                        ifaceArray.put(ifaceObj)
                    }
                    put("interfaces", ifaceArray)
                }
                json.put("bandwidth", bandwidthJson)
            } catch (e: Exception) {
                android.util.Log.w("DashboardServer", "Bandwidth tracking note: ${e.message}")
            }

            // Collect Router Health from Live MikroTik Hardware Telemetry
            try {
                val telemetry = BandwidthTracker.getTelemetry()
                val db = database
                val settings = db.settingsDao()
                val rawModel = settings.getSettingValue("mikrotik_model")
                // Fallback order is the stored setting, then the telemetry model, then the board
                // name. Blank values and the generic names "MikroTik" and "MikroTik Router" are
                // skipped at each step. For example, setting "MikroTik", model "" and board "hAP"
                // give "hAP".
                val cleanModel = rawModel?.takeIf { it.isNotBlank() && it != "MikroTik Router" && it != "MikroTik" }
                    ?: telemetry.model?.takeIf { it.isNotBlank() && it != "MikroTik Router" && it != "MikroTik" }
                    ?: telemetry.boardName?.takeIf { it.isNotBlank() && it != "MikroTik Router" && it != "MikroTik" }
                    ?: "MikroTik Router"

                val healthJson = JSONObject().apply {
                    put("status", telemetry.status)
                    put("cpuLoad", telemetry.cpuLoad)
                    put("freeMemoryMB", telemetry.freeMemoryMB)
                    put("totalMemoryMB", telemetry.totalMemoryMB)
                    // Used is total minus free, rounded to one decimal and never below 0. For
                    // example, 256.0 - 100.37 gives 155.6.
                    put("usedMemoryMB", Math.max(0.0, Math.round((telemetry.totalMemoryMB - telemetry.freeMemoryMB) * 10.0).toDouble() / 10.0))
                    put("memoryUsagePercent", telemetry.memoryUsagePercent)
                    put("freeHddMB", telemetry.freeHddMB)
                    put("totalHddMB", telemetry.totalHddMB)
                    put("usedHddMB", Math.max(0.0, Math.round((telemetry.totalHddMB - telemetry.freeHddMB) * 10.0).toDouble() / 10.0))
                    put("hddUsagePercent", telemetry.hddUsagePercent)
                    put("cpuCount", telemetry.cpuCount)
                    put("uptime", telemetry.uptime)
                    put("boardName", telemetry.boardName)
                    put("model", cleanModel)
                    put("rosVersion", telemetry.rosVersion)
                    put("latencyMs", telemetry.latencyMs)
                    put("lastSyncTime", telemetry.lastSyncTime)
                }
                json.put("routerHealth", healthJson)
            } catch (e: Exception) {
                android.util.Log.w("DashboardServer", "Router health telemetry serialization note: ${e.message}")
            }

            // ─── LICENSE/SYSTEM INFO ───
            try {
                val settings = database.settingsDao()
                val hotelName = settings.getSettingValue("hotel_name")?.takeIf { it.isNotBlank() } ?: "Hotel Pulse"
                val status = settings.getSettingValue("license_status")?.takeIf { it.isNotBlank() } ?: "PENDING"
                val regCode = settings.getSettingValue("registration_code") ?: ""
                val expiryDateStr = settings.getSettingValue("expiry_date")
                val rawRoomsLimit = settings.getSettingValue("rooms_limit") ?: "20"

                // expiry_date is read as epoch seconds. A missing or non-numeric value becomes 0,
                // meaning no expiry.
                val expiresAtEpochSeconds = expiryDateStr?.toLongOrNull() ?: 0L
                val currentTimeEpochSeconds = System.currentTimeMillis() / 1000
                var remainingDays = 0L
                if (expiresAtEpochSeconds > 0) {
                    // Whole days, truncated, and 0 once expired. For example, 1.9 days left
                    // reports 1.
                    remainingDays = Math.max(0, (expiresAtEpochSeconds - currentTimeEpochSeconds) / 86400)
                } else if (status == "ACTIVE") {
                    remainingDays = 365L
                }

                val validTillStr = if (status == "GRACE" || status == "WARNING" || status == "ACTIVE") {
                    // Without a stored expiry, the shown date is one year from now. It is
                    // formatted in US English so month names don't vary with the device locale.
                    val expDate = if (expiresAtEpochSeconds > 0) expiresAtEpochSeconds else (currentTimeEpochSeconds + 365 * 24 * 60 * 60)
                    SimpleDateFormat("dd MMM yyyy", Locale.US).format(Date(expDate * 1000))
                } else {
                    "Pending Activation"
                }

                val licenseJson = JSONObject().apply {
                    put("hotelName", hotelName)
                    put("status", status)
                    put("registrationCode", regCode)
                    put("validTill", validTillStr)
                    put("remainingDays", remainingDays)
                    // The limit is sent twice: as the raw string, and under rooms_limit as an int
                    // that falls back to 20 if it isn't numeric.
                    put("roomsLimit", rawRoomsLimit)
                    put("rooms_limit", rawRoomsLimit.toIntOrNull() ?: 20)
                    put("expiry_date", expiresAtEpochSeconds)
                }
                json.put("licenseInfo", licenseJson)
            } catch (e: Exception) {
                android.util.Log.w("DashboardServer", "License info serialization note: ${e.message}")
            }

            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", json.toString())
        } catch (e: Exception) {
            android.util.Log.e("DashboardServer", "Stats API error", e)
            // An exception without a message yields the text "null".
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", e.message.toString()).toString())
        }
    }
}
