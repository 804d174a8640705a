/*
 * Serves the guest Wi-Fi portal over NanoHTTPD, using TLS when a socket factory is given. GET
 * requests show the portal page, or redeem a magic link at /magic. POST requests pass a per-IP
 * limit first and then go to OTP request, verify or cancel. The device is found on the router by
 * its IP or MAC. Both the code and the link end in a hotspot login through the router API, plus
 * session and guest rows in the database. Settings are read through a cache, and an expired or
 * tampered licence turns any login into a 403 page.
 */
package app.server

import android.content.Context
import android.util.Log
import app.auth.LicenseManager
import app.auth.LicenseStatus
import app.auth.OtpService
import app.mqtt.MqttClientManager
import app.network.CryptoHelper
import fi.iki.elonen.NanoHTTPD
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.MagicLink
import `in`.fenvatia.fusionhotspot.data.Session
import `in`.fenvatia.fusionhotspot.network.CreateUserRequest
import `in`.fenvatia.fusionhotspot.network.MikroTikApi
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLServerSocketFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Guest captive portal. A registered room guest enters the phone number, gets an OTP and a magic
 * link by SMS, and either code or link logs the device (MAC/IP as the router sees it) into the
 * router's hotspot.
 */
class CaptivePortalServer(
    port: Int,
    private val otpService: OtpService,
    private val api: MikroTikApi,
    val database: AppDatabase,
    private val licenseManager: LicenseManager,
    private val mqtt: MqttClientManager,
    context: Context,
    private val sslFactory: SSLServerSocketFactory?
) : NanoHTTPD(port) {
    /** Settings cache (key → value), refreshed by SettingsCacheRefresh at most every 5 s. */
    val settingsCache: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Time of the last settings load. Its start value of 0 makes the first settings() call load
     * them. It is volatile because NanoHTTPD serves requests on several threads.
     */
    @Volatile var settingsLoadedAt = 0L
    /** Window (ms) of the per-IP request limit. */
    val rateWindow = 60_000L
    /**
     * Recent POST times per client IP. Each list is locked on itself while it is pruned and
     * appended, since one client's requests may run in parallel.
     */
    private val requestsByIp = ConcurrentHashMap<String, MutableList<Long>>()

    init {
        // With a factory, the same port serves HTTPS, and magic links are then built with the
        // https scheme.
        if (sslFactory != null) makeSecure(sslFactory, null)
    }

    /**
     * Blocks NanoHTTPD's request thread until the suspend routing finishes on the IO dispatcher.
     * Any exception becomes the generic 500 page rather than a dropped connection.
     */
    override fun serve(session: IHTTPSession): Response = runBlocking(Dispatchers.IO) {
        try {
            route(session)
        } catch (e: Exception) {
            Log.e("CaptivePortal", "Request failed: ${session.uri}", e)
            page(Response.Status.INTERNAL_ERROR, "Something went wrong. Please try again or contact reception.")
        }
    }

    private suspend fun route(session: IHTTPSession): Response {
        val ip = session.remoteIpAddress
        if (session.method != Method.POST) {
            // Any non-POST request outside /magic shows the portal page, whatever its path. A
            // missing token becomes an empty string for the lookup.
            if (session.uri == "/magic") return magicLink(session.parameters["token"]?.firstOrNull() ?: "")
            return portalPage(ip)
        }
        // Form fields reach session.parameters only after the body is parsed, so this must come
        // before phone is read.
        session.parseBody(HashMap())
        val now = System.currentTimeMillis()
        val times = requestsByIp.getOrPut(ip) { mutableListOf() }
        // Entries that StaleRequestTimeFilter matches are dropped first. The request is then
        // counted only when fewer than 10 remain, so a refused request does not lengthen the
        // block.
        val limited = synchronized(times) {
            times.removeAll(StaleRequestTimeFilter(now, this))
            (times.size >= 10).also { if (!it) times.add(now) }
        }
        if (limited) return page(Response.Status.TOO_MANY_REQUESTS, "Too many requests. Please wait a minute and try again.")
        // Normalised the way check-in stores the number, so the guest lookup by phone matches.
        val phone = OtpService.PhoneNumbers.normalizeMobile(session.parameters["phone"]?.firstOrNull())
        return when (session.uri) {
            "/otp/request" -> requestOtp(phone, ip)
            "/otp/verify" -> verifyOtp(phone, session.parameters["otp"]?.firstOrNull() ?: "", ip)
            "/otp/cancel" -> {
                CancelPendingCoroutine(this, ref(resolveMacAddress(ip) ?: ""), ref(ip)).run()
                portalPage(ip)
            }
            else -> page(Response.Status.NOT_FOUND, "Not found.")
        }
    }

    private suspend fun portalPage(ip: String): Response {
        val mac = resolveMacAddress(ip)
        val active = mac?.let { database.sessionDao().getActiveSessionByMac(it) }
        // Needs both a router MAC and an active session. The retry gets the session's guest id as
        // text.
        if (mac != null && active != null) {
            // A signed-in device sent back to the portal (e.g. the router dropped its login) is
            // logged in again.
            suspended()?.let { return it }
            HandlePortalRetryCoroutine(this, mac, active.guestId.toString(), ref(ip)).run()
            return page(Response.Status.OK, "You are connected.")
        }
        // Otherwise the pending lookup runs with the MAC (empty when unknown) and the IP. A hit
        // brings back the code form for its phone, and no hit shows the phone form.
        val pending = PendingAuthCoroutine(this, ref(mac ?: ""), ref(ip)).run()
        return if (pending != null) otpForm(pending.phoneNumber) else page(Response.Status.OK, PHONE_FORM)
    }

    private suspend fun requestOtp(phone: String, ip: String): Response {
        if (phone.isEmpty()) return page(Response.Status.BAD_REQUEST, "Please enter your mobile number." + PHONE_FORM)
        if (!OtpService.PhoneNumbers.isValidMobile(phone)) return page(Response.Status.BAD_REQUEST, "Please enter a valid mobile number." + PHONE_FORM)
        val blocked = settings()["blocked_numbers"].orEmpty().split(",").map { it.trim() }
        // blocked_numbers is a comma list compared on the last 10 digits. For example, +91 98765
        // 43210 gives 9876543210, which must appear exactly so in the list.
        if (phone.filter { it.isDigit() }.takeLast(10) in blocked) return page(Response.Status.FORBIDDEN, "This number is blocked. Please contact reception.")
        val guest = database.roomGuestDao().getGuestByPhone(phone)
            ?: return page(Response.Status.FORBIDDEN, "This number is not registered for a room. Please contact reception.")
        // Only a room row with isOpen false blocks here. A guest whose room has no row passes.
        if (database.hotelRoomDao().getRoom(guest.roomNumber)?.isOpen == false) return page(Response.Status.FORBIDDEN, "Wi-Fi for room ${esc(guest.roomNumber)} is closed. Please contact reception.")
        otpService.cooldownMessage(phone)?.let { return page(Response.Status.TOO_MANY_REQUESTS, esc(it)) }
        // The MAC is required because the stored magic link is bound to it.
        val mac = resolveMacAddress(ip) ?: return page(Response.Status.BAD_REQUEST, "Your device is not known to the Wi-Fi network. Please reconnect and try again.")
        val now = System.currentTimeMillis()
        // Expired links are cleared and this device's pending request is cancelled before the new
        // code and link are stored.
        MagicLinkCleanupCoroutine(this, now).run()
        CancelPendingCoroutine(this, ref(mac), ref(ip)).run()
        val otp = otpService.generateOtp(phone)
        val token = UUID.randomUUID().toString()
        database.magicLinkDao().insert(MagicLink(token, phone, guest.roomNumber, otp, mac, ip))
        val link = (if (sslFactory != null) "https" else "http") + "://wifi.portal.example:$listeningPort/magic?token=$token"
        val hotel = settings()["hotel_name"] ?: "Hotel"
        val sent = otpService.sendOtpSms(phone, "$hotel Wi-Fi code: $otp (valid 10 min). Or open $link")
        if (!sent) return page(Response.Status.INTERNAL_ERROR, "The code could not be sent. Please try again or contact reception.")
        return otpForm(phone)
    }

    /**
     * Checks run in this order: phone, device on the router, licence, then code. So a wrong code
     * from an unknown device reports the device error.
     */
    private suspend fun verifyOtp(phone: String, otp: String, ip: String): Response {
        if (phone.isEmpty()) return page(Response.Status.BAD_REQUEST, "Please enter your mobile number." + PHONE_FORM)
        val mac = resolveMacAddress(ip) ?: return page(Response.Status.BAD_REQUEST, "Your device is not known to the Wi-Fi network. Please reconnect and try again.")
        suspended()?.let { return it }
        if (!otpService.verifyOtp(phone, otp)) return page(Response.Status.UNAUTHORIZED, "Wrong or expired code. Please try again.", otpFormHtml(phone))
        authorizeGuest(mac, ip, phone)
        // Runs only after the login succeeded. If authorizeGuest throws, serve returns the 500
        // page and the pending state stays.
        CancelPendingCoroutine(this, ref(mac), ref(ip)).run()
        return connected()
    }

    private suspend fun magicLink(token: String): Response {
        val link = MagicLinkLookup(this, token)()
        // A missing, used or expired link gets 410 before the licence is checked.
        if (link == null || link.isUsed || link.expiresAt < System.currentTimeMillis()) {
            return page(Response.Status.GONE, "This link has expired or was already used.")
        }
        suspended()?.let { return it }
        // The device may have a new address since the link was sent.
        val ipRef = ref(link.ipAddress)
        resolveIpAddress(link.macAddress)?.let { ipRef.element = it }
        // The link's phone is passed here as the user. The link is marked used only after this
        // returns, so a login that throws leaves it usable.
        HandlePortalRetryCoroutine(this, link.macAddress, link.phoneNumber, ipRef).run()
        database.magicLinkDao().markAsUsed(token)
        return connected()
    }

    /**
     * Logs the device into the router's hotspot as user [name] (the guest's phone), then writes
     * the session, the room guest's device and the guest row.
     */
    suspend fun authorizeGuest(mac: String, ip: String, name: String) {
        // Throws when the phone has no room guest row. The session row below also needs the name
        // to parse as a Long.
        val roomGuest = database.roomGuestDao().getGuestByPhone(name) ?: throw IllegalStateException("$name is not a registered room guest")
        // The hotspot user is remade with a fresh password for each login, so no password is kept.
        for (user in api.getHotspotUsers().filter { it["name"] == name }) user[".id"]?.let { api.removeHotspotUser(it) }
        val password = java.lang.Long.toHexString(CryptoHelper.random.nextLong())
        api.createHotspotUser(CreateUserRequest(name, password, "default"))
        api.loginHotspotUser(mapOf("user" to name, "password" to password, "mac-address" to mac, "ip" to ip))
        val now = System.currentTimeMillis()
        // The room guest row is replaced first: replacing it deletes its sessions (cascade).
        database.roomGuestDao().addGuest(roomGuest.copy(macAddress = mac, guestIp = ip, connectedAt = now))
        // Older active rows of this MAC are closed before the new active session is added.
        database.sessionDao().deactivateSessionByMac(mac)
        database.sessionDao().insertSession(Session(0, name.toLong(), mac, ip, now, true, resolveDeviceDefinition(ip, mac, "Mobile Phone")))
        FinalGuestCoroutine(this, name, roomGuest.roomNumber).run()
        mqtt.publishUserLogin(name, mac)
        Log.i("CaptivePortal", "Authorized $name on $mac ($ip)")
    }

    /** The 403 page while the licence is EXPIRED or TAMPERED: no device is authorized then. */
    private suspend fun suspended(): Response? =
        licenseManager.currentStatus().takeIf { it == LicenseStatus.EXPIRED || it == LicenseStatus.TAMPERED }
            ?.let { page(Response.Status.FORBIDDEN, "Wi-Fi access is suspended. Please contact reception.") }

    /** The current IP of [mac] as the router sees it. */
    suspend fun resolveIpAddress(mac: String): String? = routerDevice { it.first.equals(mac, ignoreCase = true) }?.second

    /**
     * Matches the IP exactly, while resolveIpAddress ignores MAC case. routerDevice asks for DHCP
     * leases and ARP only when the earlier sources had no match, because the elvis operator
     * evaluates its right side lazily.
     */
    private suspend fun resolveMacAddress(ip: String): String? = routerDevice { it.second == ip }?.first

    /** The router's devices as (MAC, IP): hotspot hosts, then DHCP leases, then ARP. */
    private suspend fun routerDevice(match: (Pair<String?, String?>) -> Boolean): Pair<String?, String?>? =
        api.getHotspotHosts().map { it["mac-address"] to it["address"] }.firstOrNull(match)
            ?: api.getDhcpLeases().map { it.macAddress to it.address }.firstOrNull(match)
            ?: api.getArpEntries().map { it["mac-address"] to it["address"] }.firstOrNull(match)

    /** Device label for the session: the prefix plus the DHCP host name when the lease has one. */
    suspend fun resolveDeviceDefinition(ip: String, mac: String, devicePrefix: String): String {
        // The first lease with this MAC or IP wins. A host name tab-204 gives Mobile Phone
        // (tab-204); no lease, or a blank name, gives the prefix alone.
        val lease = api.getDhcpLeases().firstOrNull { it.macAddress.equals(mac, ignoreCase = true) || it.address == ip }
        return lease?.hostName?.takeIf { it.isNotBlank() }?.let { "$devicePrefix ($it)" } ?: devicePrefix
    }

    private suspend fun settings(): Map<String, String> {
        // Reloads when more than 5000 ms have passed since settingsLoadedAt. The live map is
        // returned, so readers see later refreshes.
        if (System.currentTimeMillis() - settingsLoadedAt > 5_000) SettingsCacheRefresh(this)()
        return settingsCache
    }

    private suspend fun connected(): Response {
        val url = database.settingsDao().getSuccessRedirectUrl()?.takeIf { it.isNotBlank() }
        return page(Response.Status.OK, "You are connected. Enjoy your stay!" + (url?.let { "<p><a href=\"${esc(it)}\">Continue</a></p>" } ?: ""))
    }

    private suspend fun otpForm(phone: String) = page(Response.Status.OK, "A code was sent to ${esc(phone)}.", otpFormHtml(phone))

    private fun otpFormHtml(phone: String) =
        "<form method=\"post\" action=\"/otp/verify\"><input type=\"hidden\" name=\"phone\" value=\"${esc(phone)}\">" +
            "<input name=\"otp\" inputmode=\"numeric\" placeholder=\"4-digit code\"><button>Connect</button></form>" +
            "<form method=\"post\" action=\"/otp/cancel\"><button>Use another number</button></form>"

    /**
     * Only the hotel name is escaped here. message and extra go in as they are, so callers escape
     * guest or stored text first, as done with the phone and room number.
     */
    private suspend fun page(status: Response.Status, message: String, extra: String = ""): Response {
        val hotel = esc(settings()["hotel_name"] ?: "Hotel")
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
            "<title>$hotel Wi-Fi</title></head><body><h1>$hotel Wi-Fi</h1><p>$message</p>$extra</body></html>"
        return newFixedLengthResponse(status, "text/html; charset=utf-8", html)
    }

    /**
     * & is replaced first so the entities added afterwards are not escaped again; for example, <b>
     * becomes &lt;b&gt;.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Boxes a value in the mutable Ref.ObjectRef that the helper coroutines take. This lets
     * magicLink swap in a fresh IP before its call.
     */
    private fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }

    private companion object {
        const val PHONE_FORM = "<form method=\"post\" action=\"/otp/request\"><input name=\"phone\" type=\"tel\" placeholder=\"Mobile number\">" +
            "<button>Send code</button></form><p>Have a code from reception?</p><form method=\"post\" action=\"/otp/verify\">" +
            "<input name=\"phone\" type=\"tel\" placeholder=\"Mobile number\"><input name=\"otp\" inputmode=\"numeric\" placeholder=\"Code\"><button>Connect</button></form>"
    }
}
