package app.server

import app.network.NetworkUtils
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject

// Answers GET /api/auth/status, which needs no session.
suspend fun handleAuthStatus(server: DashboardServer): NanoHTTPD.Response {
    val settingsDao = server.database.settingsDao()

    // Check for setup completion signals (any true indicator = setup done):
    // 1. admin_setup_complete flag
    val adminSetupComplete = settingsDao.getSettingValue("admin_setup_complete") == "true"

    // 2. admin operator exists in DB (even if inactive)
    val adminOperator = server.database.operatorDao().getByUsername("admin")

    // 3. Any active admin exists in the operators table
    val allOperators = server.database.operatorDao().getAll()
    val hasActiveAdmin = allOperators.any { it.role == "admin" && it.isActive }

    // 4. ANY operators exist at all
    val operatorCount = server.database.operatorDao().count()

    // Any one signal marks setup done, so this is false only with no flag, no "admin" operator and
    // an empty operators table.
    val isSetupComplete = adminSetupComplete || hasActiveAdmin || adminOperator != null || operatorCount > 0

    // A missing hotel name becomes "Hotel". A stored gateway is used even if blank; only a blank
    // detected gateway falls back to the fixed address.
    val providedHotelName = settingsDao.getSettingValue("hotel_name") ?: "Hotel"

    // Auto-detect default gateway if MikroTik gateway is not set
    val defaultGateway = settingsDao.getSettingValue("mikrotik_gateway")
        ?: NetworkUtils.resolveEffectiveGateway(server.context, server.database).ifBlank { "192.168.88.1" }

    // Only the username is checked; a missing or blank username means no MikroTik config.
    val hasMikrotikConfig = (settingsDao.getSettingValue("mikrotik_username") ?: "").isNotBlank()

    val result = JSONObject()
        .put("isSetupComplete", isSetupComplete)
        .put("hotelName", providedHotelName)
        .put("defaultGateway", defaultGateway)
        .put("hasMikrotikConfig", hasMikrotikConfig)

    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", result.toString())
}
