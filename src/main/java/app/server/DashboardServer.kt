/*
 * Serves the staff dashboard's JSON API over NanoHTTPD. serve runs each request in a blocking IO
 * coroutine and hands it to route. route first splits off the PMS webhook paths, then answers the
 * open auth and licence routes, then loads the signed-in operator and dispatches on the "METHOD
 * /path" string or on path segments. Session tokens live in companion-level concurrent maps that
 * every instance in the process shares, so a token issued through one port is honoured on the
 * other. createSessionToken fills those maps at login, sessionOperator prunes them on each
 * authenticated request, and logout removes one token. Most handlers parse their body into a
 * per-request map through parseBody and turn failures into {"error": message} JSON replies instead
 * of throwing.
 */
package app.server

import android.content.Context
import android.util.Log
import app.auth.LicenseManager
import app.mqtt.MqttClientManager
import app.network.CryptoHelper
import app.network.VoucherGenerator
import fi.iki.elonen.NanoHTTPD
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Operator
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.network.MikroTikApi
import `in`.fenvatia.fusionhotspot.network.MikroTikBaselineManager
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Staff dashboard API. Built by ServerService on 8081 and, with TLS, on 8444; starts listening when
 * built.
 */
class DashboardServer(
    port: Int,
    val context: Context,
    val database: AppDatabase,
    val mikroTikApi: MikroTikApi,
    val licenseManager: LicenseManager,
    val mqttClientManager: MqttClientManager,
    sslFactory: SSLSocketFactory?
) : NanoHTTPD(port) {
    /** Router baseline audit/apply and the guest speed policy (also read by startLocalServerBaseline). */
    val baselineManager = MikroTikBaselineManager(context, database, mikroTikApi)

    /** The hotel PMS webhook API (/api/v1/pms/...) is served from this server. */
    private val pmsHandler = PmsEdgeHandler(context, database, mikroTikApi, mqttClientManager)

    /** Session token -> expiry time (ms); one store for the 8081 and 8444 servers. */
    val sessions = allSessions

    /** Session token -> the operator it signed in as. */
    val operatorsBySession = allOperators

    /** Token -> creation time (ms); cleared with the sessions by forgot-password. */
    val pendingTokens = allPendingTokens

    /**
     * Kotlin runs property initialisers and this block in declaration order, so baselineManager,
     * pmsHandler and the session maps exist before start runs. start is called from the
     * constructor, so serve may receive requests as soon as the object is built. The socket
     * factory has to be set before start, because the listening socket is created from it.
     * SOCKET_READ_TIMEOUT is NanoHTTPD's default read timeout, and false asks for a non-daemon
     * listener thread.
     */
    init {
        // With a socket factory one port answers TLS and plain HTTP alike.
        if (sslFactory != null) setServerSocketFactory { DualModeServerSocket(sslFactory) }
        start(SOCKET_READ_TIMEOUT, false)
    }

    /**
     * The maps sit in the companion, so every DashboardServer instance reads and writes the same
     * ones. The synchronized blocks below lock the individual server instance. Across the two
     * servers, the maps therefore depend on ConcurrentHashMap's own thread safety.
     */
    companion object {
        /**
         * 8 × 60 × 60 × 1000 = 28,800,000 ms. The login cookie's Max-Age=28800 is the same span in
         * seconds, so the two values must change together.
         */
        private const val SESSION_TTL_MS = 8 * 60 * 60 * 1000L
        /**
         * Token to absolute expiry time in epoch milliseconds. Entries are added only by
         * createSessionToken and removed by logout or by the pruning in sessionOperator.
         */
        private val allSessions = ConcurrentHashMap<String, Long>()
        private val allOperators = ConcurrentHashMap<String, Operator>()
        private val allPendingTokens = ConcurrentHashMap<String, Long>()

        /** The session token from the session_token cookie, else from "Authorization: Bearer <token>". */
        fun sessionKey(session: NanoHTTPD.IHTTPSession): String? =
            session.cookies.read("session_token")
                ?: session.headers["authorization"]?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
    }

    /**
     * NanoHTTPD calls serve on its own worker thread for each connection. runBlocking bridges that
     * thread to the suspend route and handlers, running them on the IO dispatcher while the worker
     * waits for the finished response.
     */
    override fun serve(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response = runBlocking(Dispatchers.IO) {
        try {
            // A handler may answer before reading the body, which would then be taken for the next
            // request on a kept-alive connection.
            route(session).apply { closeConnection(true) }
        } catch (e: Exception) {
            // Any exception that escapes a handler lands here, is logged with the request path,
            // and becomes a 500 reply.
            Log.e("DashboardServer", "Request ${session.uri} failed", e)
            // e.message can be null, for example for a bare NullPointerException, so a fixed text
            // takes its place.
            jsonError(NanoHTTPD.Response.Status.INTERNAL_ERROR, e.message ?: "Internal error")
        }
    }

    /**
     * Reads are GET, writes POST, removal DELETE. Setup, auth status, login, logout, forgot password
     * and the licence status need no session; the PMS API checks its own signature.
     */
    private suspend fun route(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        // trimEnd removes every trailing slash, so "/api/rooms/" and "/api/rooms//" both match the
        // same route as "/api/rooms". The segment counts below depend on this.
        val uri = session.uri.trimEnd('/')
        // PMS requests return here before the session check and before any body parsing in this
        // class, so this server applies no login to them.
        if (uri.startsWith("/api/v1/pms/")) return PmsRequestHandling(pmsHandler, session)()
        // Handlers parse the body into this map; a raw POST body lands under "postData".
        val files = HashMap<String, String>()
        // session.method is NanoHTTPD's Method enum, whose text is its name. For example, a login
        // request gives the string "POST /api/auth/login".
        val route = "${session.method} $uri"
        // Only these exact strings skip authentication. Every other route falls through to the
        // operator lookup and is refused with 401 without a live session.
        when (route) {
            "GET /api/auth/status" -> return handleAuthStatus(this)
            "POST /api/auth/setup" -> return SetupInitialAdminHandler(session, this, files).handle()
            "POST /api/auth/login" -> return handleLogin(session, files)
            "POST /api/auth/logout" -> return handleLogout(session)
            "POST /api/auth/forgot-password" -> return handleForgotPassword()
            "GET /api/license" -> return handleLicenseStatus()
        }
        // The stored row, so that a deactivated operator is refused and a profile save does not
        // write back an outdated operator
        val operator = sessionOperator(session)?.let { database.operatorDao().getByUsername(it.username) }?.takeIf { it.isActive }
            ?: return jsonError(NanoHTTPD.Response.Status.UNAUTHORIZED, "Login required")
        // e.g. POST /api/rooms/101/toggle -> "POST", [rooms, 101, toggle]
        val method = session.method.name
        // split keeps empty segments, so "/api/rooms//toggle" yields [rooms, , toggle] with an
        // empty room number. The size checks below keep a longer path from matching a shorter
        // pattern.
        val p = uri.removePrefix("/api/").split("/")
        // Branches are tested in order, so the exact-string routes are checked before the segment
        // patterns that could also match them. If none matches, the reply is 404 and names the
        // route string.
        return when {
            route == "POST /api/auth/change-password" -> handleChangePassword(session, files, operator)
            route == "POST /api/profile" -> UpdateProfileHandler(session, files, operator, this).run()
            route == "GET /api/stats" -> handleDashboardStats(session)
            route == "GET /api/router/stats" -> handleRouterStats(session, this)
            route == "GET /api/router/settings" -> handleGetMikroTikSettings()
            route == "POST /api/router/settings" -> handleSaveMikroTikSettings(session, files)
            route == "POST /api/router/test" -> testMikroTikLink(session, files)
            route == "POST /api/router/baseline" -> handleApplyBaseline(session)
            route == "POST /api/router/speed-policy" -> handleSpeedPolicy(session)
            route == "POST /api/router/content-filter" -> handleContentFilter(session, this, files)
            route == "POST /api/operators" -> operatorCreate(session, files, this)
            // "POST /api/operators" gives p = [operators] of size 1 and is handled as a create by
            // the branch above. "POST /api/operators/7" gives size 2 and reaches the update with
            // p[1] = "7".
            method == "POST" && p.size == 2 && p[0] == "operators" -> operatorUpdate(session, files, this, p[1])
            // Syncing is requested only when the first sync query value is exactly the lowercase
            // string "true". Any other value, or none, means false.
            route == "GET /api/rooms" -> handleRoomsStatus(session.parameters["sync"]?.firstOrNull() == "true")
            method == "POST" && p.size == 3 && p[0] == "rooms" && p[2] == "toggle" -> roomToggle(session, files, this, p[1])
            method == "POST" && p.size == 3 && p[0] == "rooms" && p[2] == "limit" -> RoomLimitUpdate(session, files, this, p[1]).execute()
            method == "POST" && p.size == 3 && p[0] == "rooms" && p[2] == "checkin" -> handleCheckIn(session, files, this, p[1])
            // The path has the form /api/rooms/{room}/close/{device}. p[1] is the room and p[3] is
            // the device id handed to RoomCloseAction.
            method == "POST" && p.size == 4 && p[0] == "rooms" && p[2] == "close" -> RoomCloseAction(this, p[1], p[3]).execute()
            route == "POST /api/guests/kick" -> kickGuest(session, files)
            route == "POST /api/blocked-numbers" -> blockNumber(session, files)
            // Both binding routes share one handler, and p[1] tells it which one was called:
            // "bypassed" or "blocked".
            route == "POST /api/bindings/bypassed" || route == "POST /api/bindings/blocked" -> handleMacBinding(session, files, this, p[1])
            // For DELETE /api/bindings/{id}, the segment p[1] is passed to removeIpBinding exactly
            // as it appears in the path.
            method == "DELETE" && p.size == 2 && p[0] == "bindings" -> removeIpBinding(p[1])
            route == "GET /api/vouchers" -> handleVoucherList(session)
            route == "POST /api/vouchers" -> VoucherGeneration(session, this, files).execute()
            route == "POST /api/settings/hotel" -> HotelSettingsSave(session, this, files).execute()
            route == "POST /api/settings/checkin-fields" -> handleSaveSettings(session, files)
            route == "POST /api/settings/success-redirect" -> successRedirectUrl(session, files)
            else -> jsonError(NanoHTTPD.Response.Status.NOT_FOUND, "No route for $route")
        }
    }

    /**
     * Building the body with JSONObject escapes the message, so quotes or line breaks in an
     * exception text still give valid JSON.
     */
    private fun jsonError(status: NanoHTTPD.Response.Status, message: String): NanoHTTPD.Response =
        NanoHTTPD.newFixedLengthResponse(status, "application/json", JSONObject().put("error", message).toString())

    /**
     * parseBody fills files and, for a raw body, stores it under "postData". An absent or empty
     * body gives an empty object. A body that is not valid JSON throws JSONException, which serve
     * turns into a 500.
     */
    private fun jsonBody(session: NanoHTTPD.IHTTPSession, files: HashMap<String, String>): JSONObject {
        session.parseBody(files)
        val postData = files["postData"]
        return if (postData.isNullOrEmpty()) JSONObject() else JSONObject(postData)
    }

    /** The operator of a live session, or null; expired sessions and stale tokens are dropped first. */
    private fun sessionOperator(session: NanoHTTPD.IHTTPSession): Operator? {
        val token = sessionKey(session) ?: return null
        val now = System.currentTimeMillis()
        // Pruning and lookup run under one lock on this server instance, so a login or logout on
        // the same instance cannot slip in between them.
        synchronized(this) {
            sessions.entries.removeAll(ExpiredEntryFilter(now))
            // After expired tokens leave sessions, this drops their operators too, so both maps
            // stay keyed by the same live tokens.
            operatorsBySession.keys.retainAll(sessions.keys)
            // Presence in sessions decides validity. A token that expired at this moment was
            // removed just above and so yields null.
            return if (sessions.containsKey(token)) operatorsBySession[token] else null
        }
    }

    /**
     * Expiry is fixed when the token is created, and nothing in this class extends it on use. A
     * session therefore ends eight hours after login, however active it was.
     */
    suspend fun createSessionToken(operator: Operator): String {
        val bytes = ByteArray(32).also { CryptoHelper.random.nextBytes(it) }
        // Each of the 32 random bytes is rendered through HexByteFormatter, and the pieces are
        // joined with no separator.
        val token = bytes.joinToString("") { HexByteFormatter(it) }
        synchronized(this) {
            sessions[token] = System.currentTimeMillis() + SESSION_TTL_MS
            operatorsBySession[token] = operator
        }
        return token
    }

    /**
     * The username is trimmed and lowercased before lookup, so " Admin " finds the row stored as
     * "admin". The given password is hashed with CryptoHelper.hashPassword and compared with the
     * stored hash using MessageDigest.isEqual over the strings' bytes.
     */
    private suspend fun handleLogin(session: NanoHTTPD.IHTTPSession, files: HashMap<String, String>): NanoHTTPD.Response {
        val json = jsonBody(session, files)
        val username = json.optString("username", "").lowercase().trim()
        val givenHash = CryptoHelper.hashPassword(json.optString("password", ""))
        val operator = database.operatorDao().getByUsername(username)
        // An unknown user, an inactive account and a wrong password all produce the same 401 text,
        // so the reply does not reveal which check failed.
        if (operator == null || !operator.isActive ||
            !MessageDigest.isEqual(operator.passwordHash.toByteArray(), givenHash.toByteArray())) {
            return jsonError(NanoHTTPD.Response.Status.UNAUTHORIZED, "Invalid username or password")
        }
        val token = createSessionToken(operator)
        // The token is returned in the JSON body for clients that send it as a Bearer header, and
        // in the cookie below. sessionKey accepts either form.
        val body = JSONObject().put("success", true).put("token", token).put("username", operator.username)
            .put("displayName", operator.displayName).put("role", operator.role).put("permissions", operator.permissionsCsv)
        val resp = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", body.toString())
        // HttpOnly keeps page scripts from reading the cookie. Max-Age is in seconds: 28800 s
        // equals SESSION_TTL_MS.
        resp.addHeader("Set-Cookie", "session_token=$token; Path=/; Max-Age=28800; HttpOnly; SameSite=Lax")
        return resp
    }

    /**
     * Logout needs no valid session. A missing or unknown token still gets a success reply, and
     * the cookie is cleared with Max-Age=0 in every case.
     */
    private fun handleLogout(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        sessionKey(session)?.let { token ->
            synchronized(this) {
                sessions.remove(token)
                operatorsBySession.remove(token)
            }
        }
        val resp = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", "{\"success\":true}")
        resp.addHeader("Set-Cookie", "session_token=; Path=/; Max-Age=0; HttpOnly; SameSite=Lax")
        return resp
    }

    /**
     * Changes the signed-in operator's own password. The current password is required unless an admin
     * is replacing the temporary password that forgot-password set.
     */
    private suspend fun handleChangePassword(
        session: NanoHTTPD.IHTTPSession,
        files: HashMap<String, String>,
        operator: Operator
    ): NanoHTTPD.Response {
        val json = jsonBody(session, files)
        val currentPassword = json.optString("currentPassword", "")
        val newPassword = json.optString("newPassword", "")
        // Length is the only rule applied to the new password. A 7-character password is refused
        // with 400 before any stored hash is read.
        if (newPassword.length < 8) {
            return jsonError(NanoHTTPD.Response.Status.BAD_REQUEST, "Password must be at least 8 characters")
        }
        // When changePasswordTargetOp finds the operator row, that row's hash is the one checked.
        // Otherwise the hash comes from changePasswordStoredHash.
        val target = changePasswordTargetOp(this, operator.username)
        val storedHash = target?.passwordHash ?: changePasswordStoredHash(this)
        // The current-password check is skipped only when both conditions hold: the caller's role
        // is exactly "admin", and changePasswordIsDefault returns true.
        val resetPending = operator.role == "admin" && changePasswordIsDefault(this)
        if (!resetPending && storedHash != CryptoHelper.hashPassword(currentPassword)) {
            return jsonError(NanoHTTPD.Response.Status.FORBIDDEN, "Current password is incorrect")
        }
        // target, which may be null, is passed on so that changePassword can work with the row
        // already loaded here.
        changePassword(this, operator.username, newPassword, target)
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", "{\"success\":true}")
    }

    /** Licence status, registration code, hotel name and router serial for the (locked) dashboard. */
    private suspend fun handleLicenseStatus(): NanoHTTPD.Response {
        // The four values come from four helpers run one after another. None is wrapped in its own
        // try, so an exception from any of them reaches serve and the whole reply becomes a 500.
        val json = JSONObject()
            .put("status", LicenseStatusTask(this).run())
            .put("registrationCode", RegistrationCodeLoader(this)())
            .put("hotelName", HotelNameLoader(this)())
            .put("serial", SerialResolveTask(this).run())
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", json.toString())
    }

    /**
     * A new SimpleDateFormat is created on each call, because the class is not thread-safe and
     * requests run concurrently. The pattern gives day, short month and a 12-hour clock with
     * AM/PM, in the device's default time zone.
     */
    fun formatTime(millis: Long): String = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(millis))

    /**
     * A 24-hour form with the largest field first, so the strings sort in time order.
     */
    fun formatTimestamp(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(millis))

    /** "aa-bb-cc-dd-ee-ff", "aabb.ccdd.eeff", "AABBCCDDEEFF" -> "AA:BB:CC:DD:EE:FF"; null unless 12 hex digits. */
    fun normalizeMac(input: String): String? {
        val hex = input.replace(":", "").replace("-", "").replace(".", "").replace(" ", "")
        if (hex.length != 12 || hex.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return null
        return hex.uppercase().chunked(2).joinToString(":")
    }

    /** A MAC given in a path segment, in the router's notation, or null when it is none. */
    suspend fun resolveMacAddress(value: String): String? = normalizeMac(value)

    /**
     * Handles a room close. It first closes the room through CheckInService, then disconnects the
     * named device. An exception in either step gives a 500 with the message. Nothing done by the
     * first step is undone when the second fails.
     */
    private class RoomCloseAction(
        private val dashboard: DashboardServer,
        private val roomNumber: String,
        private val deviceId: String
    ) {
        suspend fun execute(): NanoHTTPD.Response {
            return try {
                CheckInService.closeRoomAndKick(
                    dashboard.database,
                    dashboard.mikroTikApi,
                    dashboard.mqttClientManager,
                    roomNumber
                )
                // The device itself, also when it is not registered as a guest of the room
                CheckInService.disconnectSessions(dashboard.database, dashboard.mikroTikApi, deviceId, "")
                NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    "application/json",
                    "{\"success\": true}"
                )
            } catch (e: Exception) {
                NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.INTERNAL_ERROR,
                    "application/json",
                    JSONObject().put("error", "${e.message}").toString()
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
        /**
         * Only keys present in the body are written, so a partial body leaves the other hotel
         * settings untouched. For example, {"hotelName":"X"} writes only hotel_name. Each key is a
         * separate insertSetting call with no surrounding transaction, so a failure midway keeps
         * the keys already written.
         */
        suspend fun execute(): NanoHTTPD.Response {
            return try {
                session.parseBody(params)
                val postData = params["postData"]
                val json = if (!postData.isNullOrEmpty()) JSONObject(postData) else JSONObject()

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
                NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", "${e.message}").toString())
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
         * The limit is taken from a form parameter first, then from a JSON body. A form field
         * limit=3 stores 3. A JSON body {"limit":5} is refused with 400. A form field limit=abc
         * falls through to the JSON body, and with none the reply reads "Got null.".
         */
        suspend fun execute(): NanoHTTPD.Response {
            try {
                // parseBody has to run first, because for a form-encoded POST it is the call that
                // fills session.parameters, which is read next.
                session.parseBody(params)

                var newLimit: Int? = null

                // Try form param first (form-encoded body)
                val limitList = session.parameters["limit"]
                val firstLimit = limitList?.firstOrNull()
                if (firstLimit != null) {
                    newLimit = firstLimit.toIntOrNull()
                }

                // Then the JSON body in postData
                if (newLimit == null) {
                    val postData = params["postData"]
                    if (postData != null && postData.isNotEmpty()) {
                        val jsonBody = JSONObject(postData)
                        if (jsonBody.has("limit")) {
                            // getInt throws when limit is present but not numeric. The catch below
                            // turns that into a 500, not the 400 of the range check.
                            newLimit = jsonBody.getInt("limit")
                        }
                    }
                }

                // The accepted range is 1 to 4 inclusive. 0, 5 and a missing value all produce the
                // 400 reply, which echoes the value received.
                if (newLimit == null || newLimit < 1 || newLimit > 4) {
                    return NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.BAD_REQUEST,
                        "application/json",
                        "{\"error\": \"Room device limit must be between 1 and 4. Got $newLimit.\"}"
                    )
                }

                // The room number is used exactly as it appears in the path. This handler does not
                // check that such a room exists.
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
                    JSONObject().put("error", "${e.message}").toString()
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
         * A new batch is refused with 409 and the outstanding count while countUnusedActive
         * reports any voucher. Otherwise VoucherGenerator creates 1 to 10 codes with the given
         * prefix, profile and limits, and the reply lists each code with its batch.
         */
        suspend fun execute(): NanoHTTPD.Response {
            return try {
                session.parseBody(params)
                // An absent body becomes "", and JSONObject("") throws. So a POST with no body
                // ends in the 500 branch, not in the quantity check below.
                val postData = params["postData"] ?: ""
                val body = JSONObject(postData)
                // optInt gives 0 when quantity is missing or not a number, and the range check
                // then refuses it. Both 0 and 11 get the 400 reply.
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

                // optString returns an explicit "" as it is, not the fallback, so ifEmpty maps an
                // empty prefix or profile to the default as well.
                val prefix = body.optString("prefix", "HP").ifEmpty { "HP" }
                val serviceProfile = body.optString("service_profile", "default").ifEmpty { "default" }
                // Checking has and isNull together makes both an absent key and a JSON null come
                // out as Kotlin null. A value that is present but not numeric becomes optLong's or
                // optInt's 0.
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

                // A null validTill is written as JSONObject.NULL, because org.json's put with a
                // Kotlin null removes the key instead of storing null.
                val arr = JSONArray().apply {
                    vouchers.forEach { v ->
                        put(JSONObject().apply {
                            put("code", v.code)
                            put("batchId", v.batchId)
                            put("serviceProfile", v.serviceProfile)
                            put("validTill", v.validTill ?: JSONObject.NULL)
                        })
                    }
                }

                val resp = JSONObject().apply {
                    put("success", true)
                    // The first voucher's batchId stands for the whole call. An empty list sends
                    // "".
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
                    JSONObject().put("error", "${e.message}").toString()
                )
            }
        }
    }

    /**
     * The body is optional JSON with bandwidthMbps (default 0) and adminIp (default the caller's
     * remote address), both passed to baselineManager.applyBaseline. Errors while parsing the body
     * are ignored, so a missing or malformed body still applies the baseline with the defaults.
     */
    private suspend fun handleApplyBaseline(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        try {
            val files = HashMap<String, String>()
            try {
                session.parseBody(files)
            } catch (e: Exception) {}
            
            // When parseBody left no postData entry, a request parameter named postData is used
            // instead.
            val postData = files["postData"] ?: session.parameters["postData"]?.firstOrNull()
            var bandwidthMbps = 0
            // remoteIpAddress is the address of the connection that sent the request. An adminIp
            // in the body replaces it.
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
            
            // The result's success flag, three counts and log lines are copied into the reply. The
            // HTTP status is 200 even when success is false.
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

    /**
     * Lists one page of vouchers. Blank status and prefix filters count as absent. limit defaults
     * to 50 and offset to 0, and non-numeric values also fall back to these defaults.
     */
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
                // Listing also writes to the database. An UNUSED voucher past its validTill is
                // marked EXPIRED as it is listed, and because the counts below are read
                // afterwards, they already include it.
                val isExpired = v.validTill != null && v.validTill < now && v.status == "UNUSED"
                if (isExpired) {
                    database.voucherDao().markExpired(v.code)
                }
                // Remaining seconds, clamped at zero. A validTill 90,500 ms after now gives 90 by
                // integer division, and a validTill in the past gives 0.
                val timeLeftSec = if (v.validTill == null) null else Math.max(0, (v.validTill - now) / 1000)
                val obj = JSONObject().apply {
                    put("code", v.code)
                    put("prefix", v.seriesPrefix)
                    // Minutes become seconds, so 30 gives 1800. The bandwidthMbps key carries
                    // dataLimitMb unchanged.
                    put("uptimeSec", v.uptimeLimitMin?.times(60))
                    put("bandwidthMbps", v.dataLimitMb)
                    put("status", if (isExpired) "EXPIRED" else v.status)
                    // org.json's put with a null value leaves the key out. So a missing or
                    // non-positive usedAt or validTill, and a null uptime or time left, is absent
                    // from the object rather than written as null.
                    put("usedAt", if (v.usedAt != null && v.usedAt > 0) v.usedAt else null)
                    put("validTill", if (v.validTill != null && v.validTill > 0) v.validTill else null)
                    put("timeLeftSec", timeLeftSec)
                }
                vouchersArray.put(obj)
            }
            
            // These totals cover the whole voucher table, not only the filtered page.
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

    /**
     * The whole JSON body is re-serialized and stored as the single checkin_fields setting, and it
     * is not merged here with any stored value. An empty body stores "{}". A body that is not JSON
     * throws and gives a 500.
     */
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

    /**
     * The reply is built from several parts: counts, the ten latest sessions with guest details,
     * activity log entries, bandwidth, router health and licence info. The bandwidth, health and
     * licence parts each have their own catch, so a failure there only leaves that key out of the
     * reply. A failure in the counts, recent users or logs turns the whole reply into a 500.
     */
    private suspend fun handleDashboardStats(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val json = JSONObject()
        try {
            val active = database.sessionDao().getActiveSessions()
            val activeUsers = active.size
            
            // Midnight today in the device's default time zone. Sessions starting at or after it
            // count as today's logins.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val startOfDay = calendar.timeInMillis
            
            val allSessions = database.sessionDao().getAllSessions()
            val todayLogins = allSessions.count { it.startTime >= startOfDay }

            // This figure comes from the active session count alone: 3 active sessions give "1.5".
            // String.format uses the default locale, so the decimal separator follows it.
            val networkUsage = if (active.isEmpty()) "0.0" else String.format("%.1f", active.size * 0.5)
            // If reading the rooms fails, the count is reported as 0 instead of failing the reply.
            val totalRooms = try {
                database.hotelRoomDao().getAllRooms().size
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
            // Sessions are sorted newest first and cut to ten before guests are looked up. A
            // session without a matching guest therefore shortens the list instead of letting an
            // older session take its place.
            val recentSessions = allSessions.sortedByDescending { it.startTime }.take(10)
            for (recentSession in recentSessions) {
                // The session's guestId, turned into a string, is the key for the phone-number
                // lookup. A session with no such guest is skipped.
                val guest = database.roomGuestDao().getGuestByPhone(recentSession.guestId.toString()) ?: continue
                
                // Resolve MAC from MikroTik IP bindings by phone comment
                var resolvedMac = recentSession.macAddress
                try {
                    // The router's IP bindings are fetched only when the stored MAC is "unknown"
                    // or blank. The fetch happens once per such session, so up to ten router calls
                    // per request. A router error keeps the stored value.
                    if (resolvedMac == "unknown" || resolvedMac.isBlank()) {
                        val bindings = mikroTikApi.getIpBindings()
                        // The first binding whose comment equals the guest's phone number supplies
                        // the MAC. A blank MAC on that binding is not used.
                        val binding = bindings.firstOrNull { it["comment"] == guest.phoneNumber }
                        if (binding != null) {
                            val mac = binding["mac-address"]
                            if (!mac.isNullOrBlank()) resolvedMac = mac
                        }
                    }
                } catch (ex: Exception) { /* ignore */ }

                val sessionObj = JSONObject().apply {
                    put("phone", guest.phoneNumber)
                    put("room", guest.roomNumber)
                    put("mac", resolvedMac)
                    
                    var devType = recentSession.deviceType
                    // An empty device type is shown as "Mobile Phone", and authType is the fixed
                    // text "SMS OTP" for every row.
                    if (devType.isEmpty()) devType = "Mobile Phone"
                    put("deviceType", devType)
                    put("authType", "SMS OTP")
                    put("time", formatTime(recentSession.startTime))
                    put("status", if (recentSession.isActive) "Active" else "Checked Out")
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
                // The interface query parameter picks the interface to sample, and null is passed
                // through when it is absent. latestSample supplies the current rates and totals,
                // while the tracker's stored samples supply the history.
                val selectedIface = session.parameters["interface"]?.firstOrNull()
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
                    // The samples are written in the reverse of the tracker's stored order.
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
                val telemetry = BandwidthTracker.telemetry
                val settings = database.settingsDao()
                val rawModel = settings.getSettingValue("mikrotik_model")
                // The model name is chosen in order: the stored setting, then the telemetry model,
                // then the board name. Blank values and the two generic names are skipped at each
                // step, and the generic name is used only when all three fail.
                val cleanModel = rawModel?.takeIf { it.isNotBlank() && it != "MikroTik Router" && it != "MikroTik" }
                    ?: telemetry.model.takeIf { it.isNotBlank() && it != "MikroTik Router" && it != "MikroTik" }
                    ?: telemetry.boardName.takeIf { it.isNotBlank() && it != "MikroTik Router" && it != "MikroTik" }
                    ?: "MikroTik Router"

                val healthJson = JSONObject().apply {
                    put("status", telemetry.status)
                    put("cpuLoad", telemetry.cpuLoad)
                    put("freeMemoryMB", telemetry.freeMemoryMB)
                    put("totalMemoryMB", telemetry.totalMemoryMB)
                    // Used memory is rounded to one decimal and clamped at zero. Total 256.0 and
                    // free 100.37 give round(1556.3) / 10 = 155.6. Disk usage below is computed
                    // the same way.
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
                // Missing or blank settings fall back to defaults: status PENDING, an empty
                // registration code and a rooms limit of "20".
                val hotelName = settings.getSettingValue("hotel_name")?.takeIf { it.isNotBlank() } ?: "Hotel Pulse"
                val status = settings.getSettingValue("license_status")?.takeIf { it.isNotBlank() } ?: "PENDING"
                val regCode = settings.getSettingValue("registration_code") ?: ""
                val expiryDateStr = settings.getSettingValue("expiry_date")
                val rawRoomsLimit = settings.getSettingValue("rooms_limit") ?: "20"

                // expiry_date is read as epoch seconds. A missing or non-numeric value gives 0,
                // which here means no known expiry.
                val expiresAtEpochSeconds = expiryDateStr?.toLongOrNull() ?: 0L
                val currentTimeEpochSeconds = System.currentTimeMillis() / 1000
                var remainingDays = 0L
                // Whole days remain, by integer division by 86400. An expiry 10 days and 5 hours
                // ahead gives 10, and a past expiry gives 0. With no expiry, an ACTIVE status
                // reports 365 and any other status reports 0.
                if (expiresAtEpochSeconds > 0) {
                    remainingDays = Math.max(0, (expiresAtEpochSeconds - currentTimeEpochSeconds) / 86400)
                } else if (status == "ACTIVE") {
                    remainingDays = 365L
                }

                // For GRACE, WARNING and ACTIVE, the date shown is the stored expiry, or one year
                // from now when none is stored. Every other status shows "Pending Activation".
                val validTillStr = if (status == "GRACE" || status == "WARNING" || status == "ACTIVE") {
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
                    // roomsLimit keeps the raw setting text, while rooms_limit carries it as an
                    // integer, falling back to 20 when it does not parse.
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
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json", JSONObject().put("error", e.message.toString()).toString())
        }
    }
}
