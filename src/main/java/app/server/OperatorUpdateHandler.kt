/*
 * Applies a partial update to one operator, found by the username passed in, from an optional JSON
 * body. It loads the stored record, merges each field with the body, refuses to demote or
 * deactivate the last active admin, checks any new password, then writes the record back. For the
 * account named admin, a new password hash is also copied into the dashboard password setting. An
 * unknown user gives 404, rule breaks give 403 or 400, and any thrown exception, including
 * malformed JSON, gives a 500 with its message.
 */
package app.server

import app.network.CryptoHelper

import fi.iki.elonen.NanoHTTPD

import `in`.fenvatia.fusionhotspot.data.Settings

import java.util.HashMap

import org.json.JSONObject

internal suspend fun operatorUpdate(
    session: NanoHTTPD.IHTTPSession,
    files: HashMap<String, String>,
    server: DashboardServer,
    username: String
): NanoHTTPD.Response {
    return try {
        session.parseBody(files)
        val postData = files["postData"] ?: ""
        // An empty body becomes an empty object, so every field keeps its stored value and the
        // record is rewritten unchanged.
        val json = if (postData.isNotEmpty()) JSONObject(postData) else JSONObject()
        
        val operatorDao = server.database.operatorDao()
        val operator = operatorDao.getByUsername(username) ?: return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.NOT_FOUND,
            "application/json",
            "{\"error\":\"Operator not found\"}"
        )
        
        // Fields missing from the body keep their stored values. camelCase keys win over
        // snake_case ones.
        val displayName = json.optString("displayName", json.optString("display_name", operator.displayName)).trim()
        // Any role string is accepted and stored lowercased; only the admin check below inspects
        // it.
        val role = json.optString("role", operator.role).lowercase().trim()
        val isActive = json.optBoolean("isActive", json.optBoolean("is_active", operator.isActive))
        val password = json.optString("password", "")
        
        // Admin safety checks
        if (operator.role == "admin" && (role != "admin" || !isActive)) {
            // Counted before the update, so this operator is still included. A count of 1 or less
            // means it is the last admin.
            val activeAdmins = operatorDao.countAdmins()
            // Example: with two active admins the count is 2 and the demotion goes ahead; with one
            // it is refused.
            if (activeAdmins <= 1) {
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.FORBIDDEN,
                    "application/json",
                    "{\"error\":\"Cannot deactivate or demote the last active admin\"}"
                )
            }
        }
        
        // A "permissions" array wins over "permissionsCsv". With neither, the stored permissions
        // are kept, and an empty array clears them.
        val permsArray = json.optJSONArray("permissions")
        val perms = mutableListOf<String>()
        if (permsArray != null) {
            for (i in 0 until permsArray.length()) {
                perms.add(permsArray.getString(i).trim())
            }
        } else if (json.has("permissionsCsv")) {
            val csv = json.getString("permissionsCsv")
            // Each piece is trimmed but empty pieces are kept, so "a,,b" is stored as "a,,b".
            csv.split(",").forEach { perms.add(it.trim()) }
        }
        
        val updatedOperator = operator.copy(
            displayName = if (displayName.isEmpty()) operator.displayName else displayName,
            role = role,
            isActive = isActive,
            permissionsCsv = if (permsArray != null || json.has("permissionsCsv")) perms.joinToString(",") else operator.permissionsCsv,
            passwordHash = if (password.isNotEmpty() && password.isNotBlank()) {
                // A password of only spaces fails isNotBlank and keeps the old hash; a 5-character
                // one returns 400 before update runs, so nothing is written.
                if (password.length >= 6) {
                    CryptoHelper.hashPassword(password)
                } else {
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"Password must be at least 6 characters\"}")
                }
            } else {
                operator.passwordHash
            }
        )
        operatorDao.update(updatedOperator)
        
        // Changing the admin password also updates the dashboard password hash setting
        if (username == "admin" && password.isNotEmpty() && password.isNotBlank()) {
            val settingsDao = server.database.settingsDao()
            // Reuses the hash computed above, so the operator row and the setting hold the same
            // value.
            settingsDao.insertSetting(Settings("dashboard_password_hash", updatedOperator.passwordHash))
        }
        
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", "{\"success\":true}")
    } catch (e: Exception) {
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", "${e.message}").toString())
    }
}
