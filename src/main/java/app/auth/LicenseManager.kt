/*
 * Decides and records whether the app's license is usable, and reads the connected router's serial
 * number and firmware. The status is kept as a string under license_status in the settings table.
 * currentStatus maps it to LicenseStatus. isLicenseValidLocal runs integrity, clock-rollback,
 * offline-age and expiry checks in that order, stores TAMPERED or EXPIRED when one fails and
 * broadcasts the change. Server validation is handed to LicenseHeartbeatSync with this instance.
 * probeMikroTikDirect gathers candidate gateway addresses and queries each one with the stored
 * router credentials.
 */
package app.auth

import android.content.Context
import android.content.Intent
import android.util.Log
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.network.MikroTikApi
import `in`.fenvatia.fusionhotspot.security.SecurityGuard
import app.network.NetworkUtils
import app.network.SslContextProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Holds no license state of its own apart from cachedStatus; every check reads and writes the
 * settings table through db, so the order of writes across methods is what carries state.
 */
class LicenseManager(
    val context: Context,
    val mikrotikApi: MikroTikApi,
    val db: AppDatabase
) {
    var cachedStatus: String? = null

    /**
     * Returns epoch seconds, or 0 when no pattern matches, so callers treat 0 as "unknown". For
     * example, a trailing "Z" becomes "+0000" before matching.
     */
    fun parseDate(dateStr: String): Long {
        return try {
            // Turns a "+05:30" style offset into "+0530" so the Z pattern can read it
            val normalized = dateStr.replace("Z", "+0000").replace(Regex(":[0-9]{2}$")) { it.value.drop(1) }
            val formats = arrayOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss"
            )
            // Patterns go from most to least precise and the first successful parse wins, so a
            // six-digit fraction is tried before the plain seconds form.
            for (format in formats) {
                try {
                    val sdf = SimpleDateFormat(format, Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    val date = sdf.parse(normalized)
                    if (date != null) {
                        // Milliseconds are divided by 1000 to match the seconds scale used for
                        // nowUnix and the stored timestamps.
                        return date.time / 1000
                    }
                } catch (e: Exception) {
                    // Try next format
                }
            }
            0L
        } catch (e: Exception) {
            Log.e("LicenseManager", "Failed to parse date $dateStr", e)
            0L
        }
    }

    /**
     * Blocks the calling thread on the database read. A read failure or a missing row falls back
     * to "PENDING", which, like any unlisted string, maps to UNKNOWN.
     */
    fun currentStatus(): LicenseStatus {
        val s = runBlocking {
            try {
                db.settingsDao().getSettingValue("license_status")
            } catch (e: Exception) {
                null
            }
        } ?: "PENDING"
        // WARNING is reported as ACTIVE, so callers see no separate warning state here.
        return when (s) {
            "ACTIVE" -> LicenseStatus.ACTIVE
            "WARNING" -> LicenseStatus.ACTIVE
            "GRACE" -> LicenseStatus.GRACE
            "EXPIRED" -> LicenseStatus.EXPIRED
            "TAMPERED" -> LicenseStatus.TAMPERED
            else -> LicenseStatus.UNKNOWN
        }
    }

    /** Server validation for the activation screen; a given key is stored as the registration code first. */
    suspend fun performBackendLicenseValidation(activationKey: String?, isHeartbeat: Boolean): Boolean =
        LicenseHeartbeatSync(activationKey, this).performHeartbeatSync()

    /**
     * Validates license locally using the stored status and expiry date timestamp.
     */
    suspend fun isLicenseValidLocal(): Boolean = withContext(Dispatchers.IO) {
        // All timestamps compared in this method are Unix seconds.
        val nowUnix = System.currentTimeMillis() / 1000
        val status = db.settingsDao().getSettingValue("license_status") ?: "PENDING"

        // Integrity and signature check
        if (!SecurityGuard.INSTANCE.verifyEnvironment(context)) {
            Log.e("LicenseManager", "ANTI-TAMPER: Application integrity or signature verification failed!")
            db.settingsDao().insertSetting(Settings("license_status", "TAMPERED"))
            val intent = Intent("in.fenvatia.fusionhotspot.LICENSE_STATUS_CHANGED")
            // setPackage limits the broadcast to receivers inside this app.
            intent.setPackage(context.packageName)
            intent.putExtra("status", "TAMPERED")
            context.sendBroadcast(intent)
            return@withContext false
        }

        // Check for clock rollback
        val lastValidTime = db.settingsDao().getSettingValue("last_valid_system_time")?.toLongOrNull() ?: 0L
        // A 300-second slack lets small clock corrections pass. With a last valid time of 10000, a
        // current time of 9800 passes, but 9600 is below 9700 and marks the license TAMPERED. A
        // value of 0 means no time has been recorded yet, and the check is skipped.
        if (lastValidTime > 0L && nowUnix < lastValidTime - 300) {
            Log.e("LicenseManager", "ANTI-TAMPER: System clock rollback detected! Current: $nowUnix, Last Known: $lastValidTime")
            db.settingsDao().insertSetting(Settings("license_status", "TAMPERED"))
            val intent = Intent("in.fenvatia.fusionhotspot.LICENSE_STATUS_CHANGED")
            intent.setPackage(context.packageName)
            intent.putExtra("status", "TAMPERED")
            context.sendBroadcast(intent)
            return@withContext false
        } else if (nowUnix > lastValidTime) {
            db.settingsDao().insertSetting(Settings("last_valid_system_time", nowUnix.toString()))
        }

        // Only these three stored values can go on to be valid; PENDING, EXPIRED, TAMPERED and
        // anything else return false without being changed.
        if (status != "ACTIVE" && status != "WARNING" && status != "GRACE") {
            return@withContext false
        }

        // Check for 7-day offline grace lockout
        val lastHeartbeat = db.settingsDao().getSettingValue("last_heartbeat_sync_ts")?.toLongOrNull() ?: 0L
        // 604800 seconds is seven days. A sync 604801 seconds ago locks the license, but a stored
        // 0 (never synced) never triggers the lock.
        if (lastHeartbeat > 0L && (nowUnix - lastHeartbeat) > 604800) {
            Log.w("LicenseManager", "Device offline for > 7 days without server verification. Locking license.")
            db.settingsDao().insertSetting(Settings("license_status", "EXPIRED"))
            val intent = Intent("in.fenvatia.fusionhotspot.LICENSE_STATUS_CHANGED")
            intent.setPackage(context.packageName)
            intent.putExtra("status", "EXPIRED")
            context.sendBroadcast(intent)
            return@withContext false
        }

        val expiryDateRaw = db.settingsDao().getSettingValue("expiry_date")
        if (expiryDateRaw != null) {
            try {
                // expiry_date must hold epoch seconds, not an ISO string; a non-numeric value is
                // logged below and the method goes on to return true.
                val expiryUnix = expiryDateRaw.toLong()
                if (nowUnix > expiryUnix) {
                    Log.w("LicenseManager", "Subscription expired based on local timestamp.")
                    db.settingsDao().insertSetting(Settings("license_status", "EXPIRED"))
                    val intent = Intent("in.fenvatia.fusionhotspot.LICENSE_STATUS_CHANGED")
                    intent.setPackage(context.packageName)
                    intent.putExtra("status", "EXPIRED")
                    context.sendBroadcast(intent)
                    return@withContext false
                }
            } catch (e: Exception) {
                Log.e("LicenseManager", "Failed to parse local expiry date: ${e.message}")
            }
        }
        return@withContext true
    }

    /**
     * Probes candidate MikroTik gateways directly for the routerboard serial and firmware.
     */
    fun probeMikroTikDirect(): Pair<String?, String?> {
        // A set drops duplicate addresses, and its insertion order sets the probe order: resolved
        // gateway, default route, DHCP gateway, configured or fixed list, then the saved gateway.
        val candidates = mutableSetOf<String>()

        // Any failure resolving the effective gateway becomes an empty string, which the blank
        // check below skips.
        val dgGw = runBlocking {
            try {
                NetworkUtils.resolveEffectiveGateway(context, db)
            } catch (e: Exception) {
                ""
            }
        }
        
        if (!dgGw.isNullOrBlank() && dgGw != "0.0.0.0") {
            candidates.add(dgGw)
        }

        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
            val activeNet = cm?.activeNetwork
            val linkProps = cm?.getLinkProperties(activeNet)
            val gwRoute = linkProps?.routes?.find { it.isDefaultRoute }?.gateway
            val gateway = gwRoute?.hostAddress
            if (!gateway.isNullOrBlank() && gateway != "0.0.0.0") {
                candidates.add(gateway)
            }
        } catch (e: Exception) {
            android.util.Log.w("LicenseManager", "ConnectivityManager probe error: ${e.message}")
        }

        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
            val dhcp = wifiManager?.dhcpInfo
            // A DHCP gateway of 0 means none was assigned. formatIpAddress turns the packed int
            // into dotted form.
            if (dhcp != null && dhcp.gateway != 0) {
                val gw = android.text.format.Formatter.formatIpAddress(dhcp.gateway)
                if (!gw.isNullOrBlank() && gw != "0.0.0.0") {
                    candidates.add(gw)
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("LicenseManager", "WifiManager probe error: ${e.message}")
        }

        // router_probe_candidates is read as a comma-separated list. When that setting is absent
        // or unreadable, the built-in list is used instead, and blank entries are dropped.
        val fixedCandidates = runBlocking { try { db.settingsDao().getSettingValue("router_probe_candidates") } catch (e: Exception) { null } }
        (fixedCandidates ?: "192.168.20.1,192.168.10.1,192.168.88.1,192.168.88.181").split(",").filter { it.isNotBlank() }.forEach { candidates.add(it.trim()) }

        val savedGw = runBlocking {
            try {
                db.settingsDao().getSettingValue("mikrotik_gateway")
            } catch (e: Exception) {
                null
            }
        }
        if (!savedGw.isNullOrBlank()) {
            val cleaned = savedGw.removePrefix("https://").removePrefix("http://").substringBefore("/").substringBefore(":")
            if (cleaned.isNotBlank()) {
                candidates.add(cleaned)
            }
        }

        val savedUser = runBlocking {
            try {
                db.settingsDao().getSettingValue("mikrotik_username")
            } catch (e: Exception) {
                null
            }
        }
        // A blank or missing saved username falls back to the default account name.
        val activeUser = savedUser?.takeIf { it.isNotBlank() } ?: "HotspotAdmin"

        val savedPass = runBlocking {
            try {
                db.settingsDao().getSettingValue("mikrotik_password")
            } catch (e: Exception) {
                null
            }
        }

        // Only the saved password is tried; when none is stored the loops make no requests and the
        // method returns a pair of nulls.
        val passwordsToTest = mutableListOf<String>()
        if (!savedPass.isNullOrBlank()) {
            passwordsToTest.add(savedPass)
        }

        // Two-second connect and read timeouts bound each attempt. The calls are synchronous, so
        // this method must run off the main thread.
        val quickClient = okhttp3.OkHttpClient.Builder()
            .connectTimeout(2, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(2, java.util.concurrent.TimeUnit.SECONDS)
            .apply { SslContextProvider.configureSsl(this) }
            .build()

        val schemesToTry = listOf("https", "http")

        // Every candidate is tried over HTTPS before any is tried over HTTP.
        for (scheme in schemesToTry) {
            for (ip in candidates) {
                for (pwd in passwordsToTest) {
                    try {
                        val url = "$scheme://$ip/rest/system/routerboard"
                        val auth = okhttp3.Credentials.basic(activeUser, pwd)

                        val request = okhttp3.Request.Builder()
                            .url(url)
                            .header("Authorization", auth)
                            .header("Accept", "application/json")
                            .build()

                        val response = quickClient.newCall(request).execute()
                        response.use { res ->
                            if (res.isSuccessful) {
                                val body = res.body?.string() ?: ""
                                val jsonObj = org.json.JSONObject(body)
                                // Two key spellings are accepted for the serial number; the
                                // firmware value prefers upgrade-firmware over current-firmware.
                                val serial = jsonObj.optString("serial-number", "").ifBlank {
                                    jsonObj.optString("serialNumber", "")
                                }
                                val fw = jsonObj.optString("upgrade-firmware", "").ifBlank {
                                    jsonObj.optString("current-firmware", "")
                                }
                                // A successful response without a serial does not end the search;
                                // the loops move on to the next attempt.
                                if (serial.isNotBlank()) {
                                    android.util.Log.i("LicenseManager", "Direct routerboard probe SUCCESS via $scheme on $ip! Serial: $serial, FW: $fw")
                                    // The first non-blank serial ends the whole search, and a
                                    // blank firmware value is returned as null.
                                    return Pair(serial, fw.takeIf { it.isNotBlank() })
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Try next candidate
                    }
                }
            }
        }
        // Reached when every attempt failed, was rejected or returned no serial; network and JSON
        // errors are swallowed per attempt.
        return Pair(null, null)
    }
}
