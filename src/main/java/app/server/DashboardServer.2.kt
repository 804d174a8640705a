package app.server

import fi.iki.elonen.NanoHTTPD
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.network.MikroTikBaselineManager
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

class DashboardServer(
    private val database: AppDatabase,
    private val baselineManager: MikroTikBaselineManager
) {

    private suspend fun handleApplyBaseline(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        try {
            val files = HashMap<String, String>()
            try {
                session.parseBody(files)
            } catch (e: Exception) {}
            
            val postData = files["postData"] ?: session.parameters["postData"]?.firstOrNull()
            var bandwidthMbps = 0
            var adminIp = session.remoteIpAddress
            
            if (!postData.isNullOrEmpty()) {
                try {
                    val json = org.json.JSONObject(postData)
                    bandwidthMbps = json.optInt("bandwidthMbps", 0)
                    if (json.has("adminIp")) {
                        adminIp = json.optString("adminIp")
                    }
                } catch (e: Exception) {}
            }
            
            val result = baselineManager.applyBaseline(bandwidthMbps, adminIp)
            
            val res = org.json.JSONObject()
            res.put("success", result.success)
            res.put("appliedCount", result.appliedCount)
            res.put("skippedCount", result.skippedCount)
            res.put("errorCount", result.errorCount)
            res.put("logs", org.json.JSONArray(result.logs))
            
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", res.toString()).apply {
                addHeader("Connection", "close")
            }
        } catch (e: Exception) {
            android.util.Log.e("DashboardServer", "Baseline apply error", e)
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json", org.json.JSONObject().put("error", e.message ?: "Failed to apply baseline norms").toString()).apply {
                addHeader("Connection", "close")
            }
        }
    }

    private suspend fun handleVoucherList(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        try {
            val statusParam = session.parameters["status"]?.firstOrNull()?.takeIf { it.isNotBlank() }
            val prefixParam = session.parameters["prefix"]?.firstOrNull()?.takeIf { it.isNotBlank() }
            val limit = session.parameters["limit"]?.firstOrNull()?.toIntOrNull() ?: 50
            val offset = session.parameters["offset"]?.firstOrNull()?.toIntOrNull() ?: 0
            
            val now = System.currentTimeMillis()
            
            val vouchersList = database.voucherDao().findFiltered(statusParam, prefixParam, limit, offset)
            
            val vouchersArray = JSONArray()
            for (v in vouchersList) {
                val isExpired = v.validTill != null && v.validTill < now && v.status == "UNUSED"
                if (isExpired) {
                    database.voucherDao().markExpired(v.code)
                }
                val timeLeftSec = if (v.validTill == null) null else Math.max(0, (v.validTill - now) / 1000)
                val obj = JSONObject().apply {
                    put("code", v.code)
                    put("prefix", v.prefix)
                    put("uptimeSec", v.uptimeSec)
                    put("bandwidthMbps", v.bandwidthMbps)
                    put("status", if (isExpired) "EXPIRED" else v.status)
                    put("usedAt", if (v.usedAt != null && v.usedAt > 0) v.usedAt else null)
                    put("validTill", if (v.validTill != null && v.validTill > 0) v.validTill else null)
                    put("timeLeftSec", timeLeftSec)
                }
                vouchersArray.put(obj)
            }
            
            val countsObj = JSONObject().apply {
                put("total", database.voucherDao().countAll())
                put("unused", database.voucherDao().countByStatus("UNUSED"))
                put("used", database.voucherDao().countByStatus("USED"))
                put("expired", database.voucherDao().countByStatus("EXPIRED"))
            }
            
            val resObj = JSONObject().apply {
                put("vouchers", vouchersArray)
                put("counts", countsObj)
            }
            
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", resObj.toString())
        } catch (e: Exception) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", e.message.toString()).toString())
        }
    }

    private suspend fun handleSaveSettings(session: NanoHTTPD.IHTTPSession, files: HashMap<String, String>): NanoHTTPD.Response {
        try {
            session.parseBody(files)
            val postData = files["postData"] ?: ""
            val updates = if (postData.isNotEmpty()) JSONObject(postData) else JSONObject()
            
            val fieldsStr = updates.toString()
            database.settingsDao().insertSetting(
                Settings("checkin_fields", fieldsStr)
            )
            
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", "{\"success\":true}")
        } catch (e: Exception) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", e.message.toString()).toString())
        }
    }

}
