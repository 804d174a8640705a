/*
 * Builds the JSON reply for the router settings request from stored settings, filling gaps with a
 * detected gateway, a fixed username and telemetry names. Only whether a non-blank password exists
 * is sent, never the password.
 */
package app.server

import app.network.NetworkUtils
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject

/**
 * Returns the saved MikroTik router connection settings.
 */
internal suspend fun DashboardServer.handleGetMikroTikSettings(): NanoHTTPD.Response {
    val sDao = database.settingsDao()
    
    // A gateway is detected only when no setting is stored, so a saved value always wins.
    var gateway = sDao.getSettingValue("mikrotik_gateway")
    if (gateway == null) {
        gateway = NetworkUtils.detectDefaultGateway(context) ?: "192.168.88.1"
    }
    
    val username = sDao.getSettingValue("mikrotik_username") ?: "HotelPulse"
    val password = sDao.getSettingValue("mikrotik_password")
    val hasPassword = !password.isNullOrBlank()
    
    var model = sDao.getSettingValue("mikrotik_model")
    // Generic labels count as unknown, so a stored "MikroTik" falls through to telemetry.
    if (model.isNullOrBlank() || model == "MikroTik Router" || model == "MikroTik") {
        model = null
    }
    
    if (model == null) {
        // The telemetry model is preferred over the board name, and each is skipped if blank or
        // generic.
        val tel = app.server.BandwidthTracker.telemetry
        if (tel.model.isNotBlank() && tel.model != "MikroTik Router" && tel.model != "MikroTik") {
            model = tel.model
        } else if (tel.boardName.isNotBlank() && tel.boardName != "MikroTik Router" && tel.boardName != "MikroTik") {
            model = tel.boardName
        }
    }
    
    if (model == null) {
        model = "MikroTik Router"
    }
    
    // A missing serial becomes an empty string, so the key still appears in the JSON.
    val serial = sDao.getSettingValue("mikrotik_serial") ?: ""

    return NanoHTTPD.newFixedLengthResponse(
        NanoHTTPD.Response.Status.OK, "application/json",
        JSONObject()
            .put("gateway", gateway)
            .put("username", username)
            .put("hasPassword", hasPassword)
            .put("model", model)
            .put("serial", serial)
            .toString()
    )
}
