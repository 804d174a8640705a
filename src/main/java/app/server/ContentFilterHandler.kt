/*
 * Takes a JSON body with an on/off flag and a filter level, picks two DNS servers, saves the
 * choice in the settings table and pushes it to the router as a RouterOS script. Custom levels
 * with addresses that fail the IPv4 check get a 400 before anything is saved. The script is
 * created, run and removed under a timestamped name. A router failure is only logged and the
 * client still gets success, while errors in parsing or saving become a 500 carrying the exception
 * message.
 */
package app.server

import android.util.Log
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import `in`.fenvatia.fusionhotspot.data.Settings
import org.json.JSONObject

/**
 * Handler for the content filter API request: stores the filter settings and applies
 * them on the MikroTik router through a temporary script.
 */
internal suspend fun handleContentFilter(
    session: IHTTPSession,
    server: DashboardServer,
    files: HashMap<String, String>,
): Response {
    try {
        // NanoHTTPD puts the raw POST body into the map under "postData", which the next line
        // reads.
        session.parseBody(files)
        val postData = files["postData"]

        // A missing or empty body becomes an empty object, so every option falls back to its
        // default and filtering is turned off.
        val body = if (postData.isNullOrEmpty()) JSONObject() else JSONObject(postData)
        val enabled = body.optBoolean("enabled", false)
        val filterLevel = body.optString("level", "security_adult")

        val ipRegex =
            "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\$".toRegex()

        // Any level other than "security_only" or "custom", including the default "security_adult"
        // and unknown strings, keeps this pair.
        var dns1 = "1.1.1.3"
        var dns2 = "1.0.0.3"

        if (filterLevel == "security_only") {
            dns1 = "1.1.1.2"
            dns2 = "1.0.0.2"
        } else if (filterLevel == "custom") {
            // Trimmed before the check so that surrounding whitespace alone does not cause a 400.
            dns1 = body.optString("dns1", "1.1.1.3").trim()
            dns2 = body.optString("dns2", "1.0.0.3").trim()
            if (!dns1.matches(ipRegex) || !dns2.matches(ipRegex)) {
                return newFixedLengthResponse(
                    Response.Status.BAD_REQUEST,
                    "application/json",
                    "{\"error\":\"Invalid DNS server IP format. Must be valid IPv4 addresses.\"}"
                )
            }
        }

        // Security guard: Sanitize inputs against RouterOS command injection (Command/Script Injection)
        if (!dns1.matches(ipRegex)) dns1 = "1.1.1.3"
        // These fallbacks can only trigger for the non-custom levels, because custom values were
        // already checked above, and they guarantee that only dotted-quad text is spliced into the
        // script below.
        if (!dns2.matches(ipRegex)) dns2 = "1.0.0.3"

        // Persist state settings
        server.database.settingsDao().insertSetting(Settings("content_filter_enabled", enabled.toString()))
        // The level is saved exactly as sent, even if it is not one of the known names.
        server.database.settingsDao().insertSetting(Settings("content_filter_level", filterLevel))
        server.database.settingsDao().insertSetting(Settings("content_filter_dns1", dns1))
        // Settings are written before the router call, so they persist even if the script later
        // fails.
        server.database.settingsDao().insertSetting(Settings("content_filter_dns2", dns2))

        // RouterOS version guard (>= 7.23.2), prepended to both the enable and the disable script.
        val verGuard =
            ":local verraw [/system/resource/get version]\n" +
            ":local ver \$verraw\n" +
            ":local sp [:find \$verraw \" \"]\n" +
            ":if (\$sp > 0) do={ :set ver [:pick \$verraw 0 \$sp] }\n" +
            ":local major 0\n:local minor 0\n:local patch 0\n" +
            ":local p1 [:find \$ver \".\"]\n" +
            ":if (\$p1 > 0) do={\n" +
            "  :set major [:tonum [:pick \$ver 0 \$p1]]\n" +
            "  :local rest [:pick \$ver (\$p1+1) [:len \$ver]]\n" +
            "  :local p2 [:find \$rest \".\"]\n" +
            "  :if (\$p2 > 0) do={\n" +
            "    :set minor [:tonum [:pick \$rest 0 \$p2]]\n" +
            "    :set patch [:tonum [:pick \$rest (\$p2+1) [:len \$rest]]]\n" +
            "  } else={\n" +
            "    :set minor [:tonum \$rest]\n" +
            "  }\n" +
            "}\n" +
            ":if (\$major < 7 || (\$major = 7 && \$minor < 23) || (\$major = 7 && \$minor = 23 && \$patch < 2)) do={\n" +
            "  :log error (\"HotelPulse: RouterOS \" . \$verraw . \" is below the minimum 7.23.2. Aborting.\")\n" +
            "  :error \"RouterOS below minimum 7.23.2\"\n" +
            "}\n" +
            ":log info (\"HotelPulse: RouterOS \" . \$verraw . \" passed version guard\")\n"

        val script = if (enabled) {
            // The version guard comes first because its :error stops the script before any DNS or
            // firewall change. For example, "7.23.2 (stable)" is cut at the space, split into 7,
            // 23 and 2, and passes, while "7.22" gives minor 22 and aborts.
            verGuard +
            "/ip/dns/set servers=$dns1,$dns2 allow-remote-requests=yes\n" +
            // Discover WAN interface for the drop rule (best-effort; skip if unknown)
            ":local wanif \"\"\n" +
            ":if ([:len [/ip/route/find dst-address=\"0.0.0.0/0\" active=yes]] > 0) do={ " +
                ":set wanif [/ip/route/get [find dst-address=\"0.0.0.0/0\" active=yes] interface] }\n" +
            // Remove prior HotelPulse-owned NAT redirects (idempotent re-apply)
            "/ip/firewall/nat/remove [find comment~\"HP_DNSFILTER\"]\n" +
            // NAT redirect — transparent hijack of all DNS traffic to the router itself.
            "/ip/firewall/nat/add chain=dstnat protocol=udp dst-port=53 action=redirect to-ports=53 comment=\"HP_DNSFILTER udp\"\n" +
            "/ip/firewall/nat/add chain=dstnat protocol=tcp dst-port=53 action=redirect to-ports=53 comment=\"HP_DNSFILTER tcp\"\n" +
            // Block outbound DNS to WAN (only when the WAN interface is known)
            ":if (\$wanif != \"\") do={\n" +
            "  /ip/firewall/filter/remove [find comment~\"HP_DNSFILTER\"]\n" +
            "  /ip/firewall/filter/add chain=forward protocol=udp dst-port=53 out-interface=\$wanif action=drop comment=\"HP_DNSFILTER block ext udp53\"\n" +
            "  /ip/firewall/filter/add chain=forward protocol=tcp dst-port=53 out-interface=\$wanif action=drop comment=\"HP_DNSFILTER block ext tcp53\"\n" +
            "}\n" +
            ":log info \"HotelPulse: content filtering enabled ($dns1)\"\n"
        } else {
            // Full reset to default DNS servers + tear down NAT redirects and filter rules
            verGuard +
            "/ip/dns/set servers=1.1.1.1,8.8.8.8 allow-remote-requests=yes\n" +
            "/ip/firewall/nat/remove [find comment~\"HP_DNSFILTER\"]\n" +
            "/ip/firewall/filter/remove [find comment~\"HP_DNSFILTER\"]\n" +
            ":log info \"HotelPulse: content filtering disabled\"\n"
        }

        // Execute on MikroTik via ephemeral script
        val tempScriptName = "hp_cf_${System.currentTimeMillis()}"
        try {
            // If creation throws, control jumps to the catch and no removal is attempted.
            server.mikroTikApi.createScript(mapOf("name" to tempScriptName, "source" to script))
            try {
                server.mikroTikApi.runScript(tempScriptName)
            } finally {
                // Runs whether or not the run call throws, so the script is never left behind
                // after a successful create; the millisecond suffix keeps names distinct between
                // requests.
                server.mikroTikApi.removeScript(tempScriptName)
            }
            Log.i("DashboardServer", "Content filter script executed successfully on MikroTik")
        } catch (e: Exception) {
            // Swallowed here so the handler still returns success below.
            Log.e("DashboardServer", "Failed to execute content filter script on MikroTik: ${e.message}")
        }

        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            "{\"success\":true}"
        )
    } catch (e: Exception) {
        // Covers body parsing, JSON and database errors, using the exception message as the error
        // text.
        return newFixedLengthResponse(
            Response.Status.INTERNAL_ERROR,
            "application/json",
            JSONObject().put("error", "${e.message}").toString(),
        )
    }
}
