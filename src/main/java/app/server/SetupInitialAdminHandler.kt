/*
 * Handles the one-time HTTP request that creates the first dashboard admin and then locks setup.
 * `handle()` checks the database for signs that setup already ran, then reads a JSON body and
 * validates the username and password. It hashes the password and writes the admin operator, plus
 * a built-in "admin" operator when the chosen name differs. It then records the password and
 * completion flags in settings and stores the optional gateway and registration values. The
 * session token is returned both in the JSON body and as a cookie.
 */
package app.server

import android.util.Log
import app.network.CryptoHelper
import fi.iki.elonen.NanoHTTPD
import `in`.fenvatia.fusionhotspot.data.Operator
import `in`.fenvatia.fusionhotspot.data.Settings
import org.json.JSONObject

/**
 * `bodyFiles` is filled by `parseBody`, and the raw JSON body is read from its "postData" key.
 */
class SetupInitialAdminHandler(
    private val session: NanoHTTPD.IHTTPSession,
    private val server: DashboardServer,
    private val bodyFiles: HashMap<String, String>
) {
    /**
     * Returns 403 when setup is locked, 400 for a missing body or invalid fields, 200 with a token
     * on success, and 500 for any thrown exception.
     */
    suspend fun handle(): NanoHTTPD.Response {
        try {
            // Setup is locked once it was completed or any operator exists
            val isComplete = server.database.settingsDao().getSettingValue("admin_setup_complete") == "true"
            // Any one of the three conditions locks setup, so a database that has operators but no
            // completion flag still refuses.
            val hasActiveAdmin = server.database.operatorDao().getAll().any { it.role == "admin" && it.isActive }
            val hasOperators = server.database.operatorDao().count() > 0
            if (isComplete || hasActiveAdmin || hasOperators) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.FORBIDDEN, "application/json", "{\"error\":\"Initial admin setup has already been completed and locked.\"}")
            }

            // A failed parse is ignored here, because an absent body is caught by the postData
            // check below.
            try {
                session.parseBody(bodyFiles)
            } catch (e: Exception) {}

            val params = session.parameters ?: emptyMap()
            // Falls back to the parameters map when the body map lacks "postData", and returns 400
            // if both lack it.
            val postBody = bodyFiles["postData"] ?: params["postData"]?.firstOrNull() ?: return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"Missing body\"}")

            val json = JSONObject(postBody)
            // A missing username defaults to "admin". For example, " Bob " becomes trimmedUsername
            // "Bob" and username "bob", so the stored name is lowercase while the display name
            // keeps its case.
            val trimmedUsername = json.optString("username", "admin").trim()
            val username = trimmedUsername.lowercase()
            val password = json.optString("password", "")
            val confirmPassword = json.optString("confirmPassword", "")

            if (username.isEmpty()) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"Username cannot be empty\"}")
            }
            // Checks run in order, so a short password is reported before a mismatch; "abc12345"
            // has exactly 8 characters and passes.
            if (password.length < 8) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"Password must be at least 8 characters\"}")
            }
            if (password != confirmPassword) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"Passwords do not match\"}")
            }

            val hash = CryptoHelper.hashPassword(password)
            // An existing row with the same name keeps its other fields and only gets the new hash
            // and the active flag. Otherwise a new admin row listing every permission is created.
            val existing = server.database.operatorDao().getByUsername(username)
            val adminOperator = existing?.copy(passwordHash = hash, isActive = true) ?: Operator(
                username = username,
                passwordHash = hash,
                displayName = if (trimmedUsername.equals("admin", true)) "Administrator" else trimmedUsername,
                role = "admin",
                permissionsCsv = "overview,rooms,guests,vouchers,reports,mac_actions,blocked_numbers,settings,operators,configuration,api",
                isActive = true,
                createdAt = System.currentTimeMillis()
            )
            if (existing != null) server.database.operatorDao().update(adminOperator) else server.database.operatorDao().insert(adminOperator)

            // When another name is chosen, the "admin" account is also created or updated with the
            // same hash, so both rows share one password.
            if (username != "admin") {
                val builtInAdmin = server.database.operatorDao().getByUsername("admin")
                if (builtInAdmin == null) {
                    server.database.operatorDao().insert(Operator(
                        username = "admin",
                        passwordHash = hash,
                        displayName = "Administrator",
                        role = "admin",
                        permissionsCsv = "overview,rooms,guests,vouchers,reports,mac_actions,blocked_numbers,settings,operators,configuration,api",
                        isActive = true,
                        createdAt = System.currentTimeMillis()
                    ))
                } else {
                    server.database.operatorDao().update(builtInAdmin.copy(passwordHash = hash, isActive = true))
                }
            }

            // The hash is also copied into "dashboard_password_hash". The completion flag written
            // here is what the lock check reads on later requests.
            server.database.settingsDao().insertSetting(Settings("dashboard_password_hash", hash))
            server.database.settingsDao().insertSetting(Settings("dashboard_password_is_default", "false"))
            server.database.settingsDao().insertSetting(Settings("admin_setup_complete", "true"))

            // These fields are optional, and values left blank after trimming are not written, so
            // any earlier setting stays as it was.
            val mikrotikGateway = json.optString("mikrotik_gateway", "").trim()
            val mikrotikUsername = json.optString("mikrotik_username", "").trim()
            val mikrotikPassword = json.optString("mikrotik_password", "").trim()

            if (mikrotikGateway.isNotEmpty()) server.database.settingsDao().insertSetting(Settings("mikrotik_gateway", mikrotikGateway))
            if (mikrotikUsername.isNotEmpty()) server.database.settingsDao().insertSetting(Settings("mikrotik_username", mikrotikUsername))
            if (mikrotikPassword.isNotEmpty()) server.database.settingsDao().insertSetting(Settings("mikrotik_password", mikrotikPassword))

            // Accepts "registrationCode" or "registration_code", preferring the first; for
            // example, " ab12 " is stored as "AB12".
            val regCode = json.optString("registrationCode", json.optString("registration_code", "")).trim().uppercase()
            if (regCode.isNotEmpty()) server.database.settingsDao().insertSetting(Settings("registration_code", regCode))

            // The token is built from `adminOperator`, the row that was just written.
            val token = server.createSessionToken(adminOperator)
            val successJson = JSONObject().put("success", true).put("token", token).put("message", "Admin account configured successfully")
            val resp = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", successJson.toString())
            // A Max-Age of 28800 seconds is 8 hours, and HttpOnly keeps the cookie out of reach of
            // page scripts.
            resp.addHeader("Set-Cookie", "session_token=$token; Path=/; Max-Age=28800; HttpOnly; SameSite=Lax")
            return resp
        } catch (e: Exception) {
            // Exceptions such as a malformed JSON body land here, and the exception message is
            // echoed in the 500 response.
            Log.e("DashboardServer", "Setup initial admin failed", e)
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", "Setup failed: ${e.message}").toString())
        }
    }
}
