/*
 * Handles a request to create an operator account. It reads the JSON request body, normalizes and
 * validates the fields, and rejects a username that is already stored. It then hashes the password
 * and inserts an active operator record. Any thrown exception becomes an INTERNAL_ERROR response
 * carrying the exception message.
 */
package app.server

import app.network.CryptoHelper

import fi.iki.elonen.NanoHTTPD

import `in`.fenvatia.fusionhotspot.data.Operator

import java.util.HashMap

import org.json.JSONObject

internal suspend fun operatorCreate(
    session: NanoHTTPD.IHTTPSession,
    files: HashMap<String, String>,
    server: DashboardServer
): NanoHTTPD.Response {
    return try {
        // NanoHTTPD stores a raw request body under the postData key of the files map.
        session.parseBody(files)
        val postData = files["postData"] ?: ""
        // An empty body gives an empty object, so every field takes its default and the username
        // check rejects the request.
        val json = if (postData.isNotEmpty()) JSONObject(postData) else JSONObject()
        
        // The username is lowercased and trimmed, so " Alice " is stored and checked for
        // duplicates as "alice".
        val username = json.optString("username", "").lowercase().trim()
        // The camelCase key is read first; snake_case is the fallback.
        val displayName = json.optString("displayName", json.optString("display_name", "")).trim()
        val password = json.optString("password", "")
        val role = json.optString("role", "operator").lowercase().trim()
        val permsArray = json.optJSONArray("permissions")
        
        val permissionsList = mutableListOf<String>()
        if (permsArray != null) {
            for (i in 0 until permsArray.length()) {
                // Each entry is trimmed; blank entries are still kept.
                permissionsList.add(permsArray.getString(i).trim())
            }
        }
        
        // Validate inputs
        if (username.length < 3) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"Username must be at least 3 characters\"}")
        }
        if (displayName.isEmpty()) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"Display Name is required\"}")
        }
        // The password is not trimmed, so spaces count toward the six characters.
        if (password.length < 6) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"Password must be at least 6 characters\"}")
        }
        
        val operatorDao = server.database.operatorDao()
        // This lookup runs on the normalized username, so case variants of an existing name get
        // CONFLICT.
        if (operatorDao.getByUsername(username) != null) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.CONFLICT, "application/json", "{\"error\":\"Username '$username' already exists\"}")
        }
        
        // Create operator
        val hash = CryptoHelper.hashPassword(password)
        val operator = Operator(
            username = username,
            passwordHash = hash,
            displayName = displayName,
            role = if (role == "admin") "admin" else "operator",
            permissionsCsv = permissionsList.joinToString(","),
            isActive = true,
            createdAt = System.currentTimeMillis()
        )
        server.database.operatorDao().insert(operator)
        
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", "{\"success\":true,\"username\":\"$username\"}")
    } catch (e: Exception) {
        // The message goes through JSONObject, so quotes in it are escaped in the body.
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", "${e.message}").toString())
    }
}
