package app.server

import android.util.Log
import app.auth.OtpService
import app.network.CryptoHelper
import fi.iki.elonen.NanoHTTPD
import `in`.fenvatia.fusionhotspot.data.Settings
import org.json.JSONObject

/**
 * "I Lost My Password" rescue flow.
 * Actions:
 *   1. Generate a temporary password.
 *   2. Reset the administrator account's password to the temporary password.
 *   3. Invalidate ALL existing sessions.
 *   4. Dispatch the reset credentials via SMS to master support.
 */
internal suspend fun DashboardServer.handleForgotPassword(): NanoHTTPD.Response {
    try {
        val opDao = database.operatorDao()
        val admin = opDao.getByUsername("admin")
            ?: opDao.getAll().firstOrNull { it.role == "admin" }
            ?: return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST, "application/json",
                "{\"error\":\"No active admin user found to reset.\"}"
            )

        // Generate temporary password
        val tempPass = "Reset@" + ByteArray(8).also { CryptoHelper.random.nextBytes(it) }.joinToString("") { HexByteFormatter(it) }
        val hashed = CryptoHelper.hashPassword(tempPass)
        
        // Update DB
        opDao.update(admin.copy(passwordHash = hashed))

        // Store the new hash and mark the dashboard password as a default one
        val sDao = database.settingsDao()
        sDao.insertSetting(Settings("dashboard_password_hash", hashed))
        sDao.insertSetting(Settings("dashboard_password_is_default", "true"))

        // Invalidate active sessions and pending tokens
        synchronized(this@handleForgotPassword) {
            sessions.clear()
            pendingTokens.clear()
        }

        // Fetch registration and hotel details for support context
        val hotelName = sDao.getSettingValue("hotel_name") ?: "Hotel"
        val regCode = sDao.getSettingValue("registration_code")

        // Send emergency support alert via SMS to support lines
        val msg = "HotelPulse Security: Reset requested for $hotelName (${regCode ?: ""}). " +
                "Admin User: ${admin.username}, Temp Password: $tempPass"
        
        val smsSent = try {
            val smsSvc = OtpService(context)
            smsSvc.sendOtpSms("5550100000", msg)
        } catch (e: Exception) {
            Log.e("DashboardServer", "Failed to send emergency recovery SMS: ${e.message}")
            false
        }

        Log.i("DashboardServer", "Password reset for '${admin.username}'. SMS sent to 5550100000=$smsSent")

        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK, "application/json",
            JSONObject()
                .put("success", true)
                .put("smsSent", smsSent)
                .put("message", "Recovery SMS dispatched to Master Support (+91 5550100000). Please contact support for your temporary login credentials.")
                .toString()
        )
    } catch (e: Exception) {
        Log.e("DashboardServer", "Forgot password failed", e)
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json",
            JSONObject().put("error", "Failed to process reset: ${e.message}").toString()
        )
    }
}
