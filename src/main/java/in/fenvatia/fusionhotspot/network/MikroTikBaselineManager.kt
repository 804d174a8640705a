/*
 * Reads a router's state over its REST API and the app database to check and enforce a fixed set
 * of hotspot, firewall, queue and system settings. Every public entry point first calls
 * discoverTopology, which joins the phone's own address with the router's hotspot interface and IP
 * addresses, and later checks and steps compare against those values. auditBaseline only reads,
 * and turns sixteen checks into a scored BaselineReport. applyBaseline runs the package's step
 * functions in a fixed order and tallies each outcome, while applyGuestSpeedPolicy writes the
 * guest rate limit and reuses the queue steps. Every step shares the caller's log list through
 * log.
 */
package `in`.fenvatia.fusionhotspot.network

import android.content.Context
import android.util.Log
import app.network.NetworkUtils
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

/** Single-record menus (clock, NTP client, ...) answer one JSON object; older firmware wraps it in a list. */
fun parseMikroTikMap(body: ResponseBody): Map<String, String> {
    // string() consumes the body, so it can be read only once; trimming keeps leading whitespace
    // from hiding the opening bracket.
    val text = body.string().trim()
    // An empty list gives an empty map, because optJSONObject(0) returns null and falls back to a
    // blank object; text that is neither a JSON object nor a list throws JSONException.
    val json = if (text.startsWith("[")) JSONArray(text).optJSONObject(0) ?: JSONObject() else JSONObject(text)
    // optString turns every value into text, so true becomes "true" and numbers keep their digits.
    return json.keys().asSequence().associateWith { json.optString(it) }
}

/**
 * Audits and applies the router's golden baseline ([HP-NORM] rules) with the step functions of
 * this package, and the guest speed policy.
 */
class MikroTikBaselineManager(
    private val context: Context,
    private val database: AppDatabase,
    val api: MikroTikApi
) {
    /** Baseline log sink: every step's line goes to the caller's log list and to logcat. */
    fun log(logs: MutableList<String>, msg: String) {
        logs.add(msg)
        Log.i("HP-Baseline", msg)
    }

    /** The phone's address and the router's hotspot subnet, private LAN subnet and WAN list. */
    private suspend fun discoverTopology(): NetworkTopology {
        // This phone-side gateway is used later only when the router reports no hotspot address.
        val gateway = NetworkUtils.resolveEffectiveGateway(context, database)
        val phoneIp = NetworkUtils.resolveActivePhoneIp(context, gateway, database)
        // Only the first hotspot server is considered; with none, hotspotInterface stays null.
        val hotspotInterface = api.getHotspots().firstOrNull()?.get("interface")
        // Disabled entries and entries without an address are dropped here, which is what makes
        // the !! below hold.
        val addresses = api.getIpAddresses().filter { it["disabled"] != "true" && it["address"] != null }
        val hotspotAddress = addresses.firstOrNull { it["interface"] == hotspotInterface }?.get("address")
        val lanAddress = addresses.map { it["address"]!! }.firstOrNull { it != hotspotAddress && isPrivate(it) }
        return NetworkTopology(
            phoneIp = phoneIp,
            gatewayIp = hotspotAddress?.substringBefore("/") ?: gateway,
            hotspotSubnet = hotspotAddress?.let { NetworkUtils.normalizeCidr(it) } ?: "",
            privateLanSubnet = lanAddress?.let { NetworkUtils.normalizeCidr(it) } ?: "",
            hotspotInterface = hotspotInterface,
            wanInterfaceListExists = api.getInterfaceLists().any { it["name"] == "WAN" }
        )
    }

    private fun isPrivate(address: String) = address.startsWith("10.") || address.startsWith("192.168.") ||
        Regex("^172\\.(1[6-9]|2\\d|3[01])\\.").containsMatchIn(address)

    /** The admin's address as NanoHTTPD reports it, or null when it is not IPv4. */
    private fun cleanIp(ip: String?) = ip?.trim()?.removePrefix("::ffff:")?.takeIf { it.count { c -> c == '.' } == 3 }

    /**
     * Appends exactly one result per check, so a finished audit always holds sixteen entries. Only
     * the NTP and clock reads catch their errors; any other failed API call ends the audit with
     * the exception.
     */
    suspend fun auditBaseline(): BaselineReport {
        val topology = discoverTopology()
        val results = ArrayList<NormCheckResult>()
        // Records one check; the last argument is the remedy text shown with the result.
        fun norm(id: String, name: String, category: NormCategory, status: NormStatus, description: String, detail: String, fix: String) {
            results.add(NormCheckResult(id, name, category, status, description, detail, fix))
        }
        fun passIf(ok: Boolean) = if (ok) NormStatus.PASS else NormStatus.FAIL
        // Several checks compare router fields to this exact string, so a phone address other than
        // the one the router was given makes them fail or drift.
        val phone = topology.phoneIp

        // The disabled flag counts as off when it is true or yes; any other value counts as
        // enabled.
        val insecure = api.getIpServices().filter { (it["name"] == "telnet" || it["name"] == "ftp") && it["disabled"] != "true" && it["disabled"] != "yes" }.map { it["name"] }
        norm("SEC-SERVICES", "Insecure services disabled", NormCategory.SECURITY, passIf(insecure.isEmpty()), "telnet and ftp are off",
            if (insecure.isEmpty()) "telnet, ftp disabled" else "Enabled: ${insecure.joinToString()}", "Disable telnet and ftp under /ip service")

        val filters = api.getFirewallFilters()
        // Any input drop rule on destination port 53 counts, whatever its interface; a udp rule
        // and a tcp rule are both needed to pass.
        val dnsDrops = filters.filter { it["chain"] == "input" && it["action"] == "drop" && it["dst-port"] == "53" }.mapNotNull { it["protocol"] }
        // Without a WAN interface list the result is WARNING, whatever rules exist.
        norm("SEC-DNS-DDOS", "WAN DNS drop", NormCategory.SECURITY,
            if (!topology.wanInterfaceListExists) NormStatus.WARNING else passIf(dnsDrops.containsAll(listOf("udp", "tcp"))), "Router is not an open resolver",
            "DNS drop rules: ${dnsDrops.joinToString().ifEmpty { "none" }}${if (topology.wanInterfaceListExists) "" else " (no WAN interface list)"}", "Drop input UDP/TCP 53 from WAN")

        // A blank subnet means discoverTopology found none, so isolation is reported as a warning
        // rather than checked.
        if (topology.hotspotSubnet.isBlank() || topology.privateLanSubnet.isBlank()) {
            norm("SEC-ISOLATION", "Guest isolation", NormCategory.SECURITY, NormStatus.WARNING, "Guests cannot reach the hotel LAN",
                "Hotspot or LAN subnet not found", "Configure a hotspot server on its own subnet")
        } else {
            // The rule's addresses must equal the discovered subnets exactly as strings, so the
            // same network written another way does not count.
            val isolated = filters.any { it["chain"] == "forward" && it["action"] == "drop" && it["src-address"] == topology.hotspotSubnet && it["dst-address"] == topology.privateLanSubnet }
            norm("SEC-ISOLATION", "Guest isolation", NormCategory.SECURITY, passIf(isolated), "Guests cannot reach the hotel LAN",
                "${topology.hotspotSubnet} -> ${topology.privateLanSubnet} ${if (isolated) "dropped" else "open"}", "Drop forward ${topology.hotspotSubnet} -> ${topology.privateLanSubnet}")
        }

        // Either direction is enough: a forward accept rule with the phone as source or as
        // destination passes.
        val whitelisted = filters.any { it["chain"] == "forward" && it["action"] == "accept" && (it["src-address"] == phone || it["dst-address"] == phone) }
        norm("CON-PHONE-FW", "Phone server whitelisted", NormCategory.CONNECTIVITY, passIf(whitelisted), "Forward chain accepts the phone server",
            if (whitelisted) "$phone accepted" else "No accept rule for $phone", "Accept forward to/from $phone")

        val dns = api.getDnsStaticEntries().find { it["name"]?.equals("wifi.portal.example", ignoreCase = true) == true }
        // No entry is FAIL, an entry pointing elsewhere is DRIFT, and a match is PASS.
        norm("CON-DNS", "Portal DNS", NormCategory.CONNECTIVITY,
            if (dns == null) NormStatus.FAIL else if (dns["address"] != phone) NormStatus.DRIFT else NormStatus.PASS,
            "wifi.portal.example resolves to the phone", "wifi.portal.example -> ${dns?.get("address") ?: "missing"}", "Static DNS wifi.portal.example -> $phone")

        // Only dstnat rules count; a port is missing when no rule uses it and stale when any rule
        // for it points away from the phone, even if another points to it.
        val nat = api.getFirewallNatRules().filter { it["chain"] == "dstnat" }
        val ports = listOf("8443", "8080", "8081", "8444")
        val missing = ports.filter { p -> nat.none { it["dst-port"] == p } }
        val stale = ports.filter { p -> nat.any { it["dst-port"] == p && it["to-addresses"] != phone } }
        // Missing outranks stale: 8443 absent and 8080 forwarded elsewhere gives FAIL, not DRIFT.
        norm("CON-NAT", "Portal port forwards", NormCategory.CONNECTIVITY,
            if (missing.isNotEmpty()) NormStatus.FAIL else if (stale.isNotEmpty()) NormStatus.DRIFT else NormStatus.PASS,
            "Ports ${ports.joinToString()} forward to the phone", "Missing: ${missing.joinToString().ifEmpty { "none" }}; elsewhere: ${stale.joinToString().ifEmpty { "none" }}", "dst-nat ports to $phone")

        val gardenIp = api.getWalledGardenIps().any { it["dst-address"] == phone }
        val gardenHost = api.getWalledGardenHosts().any { it["dst-host"].equals("wifi.portal.example", ignoreCase = true) }
        // Passes only when both the phone's IP entry and the portal host entry exist.
        norm("CON-WALLED-GARDEN", "Walled garden", NormCategory.CONNECTIVITY, passIf(gardenIp && gardenHost), "Guests reach the portal before login",
            "IP $phone: $gardenIp, host wifi.portal.example: $gardenHost", "Allow $phone and wifi.portal.example")

        val profiles = api.getHotspotProfiles()
        // Checks hsprof1 when present, otherwise the first profile; with no profiles the check
        // fails.
        val profile = profiles.firstOrNull { it["name"] == "hsprof1" } ?: profiles.firstOrNull()
        // login-by is compared as one string, so the same methods in another order fail.
        val profileOk = profile != null && profile["dns-name"].equals("wifi.portal.example", ignoreCase = true) && profile["login-by"] == "cookie,http-chap,mac-cookie"
        norm("CON-HS-PROFILE", "Hotspot profile", NormCategory.CONNECTIVITY, passIf(profileOk), "dns-name and login methods",
            "dns-name=${profile?.get("dns-name")}, login-by=${profile?.get("login-by")}", "dns-name=wifi.portal.example, login-by=cookie,http-chap,mac-cookie")

        val hotspots = api.getHotspots()
        // Prefers hotspot1, else the first server; only 15m or 00:15:00 pass.
        val timeout = (hotspots.firstOrNull { it["name"] == "hotspot1" } ?: hotspots.firstOrNull())?.get("login-timeout")
        norm("CON-HS-TIMEOUT", "Hotspot login timeout", NormCategory.CONNECTIVITY, passIf(timeout == "15m" || timeout == "00:15:00"), "Login timeout is 15 minutes",
            "login-timeout=$timeout", "Set login-timeout=15m")

        val queues = api.getSimpleQueues()
        // A queue with that name targeting the phone as /32 and a bypassed binding are both
        // required; bindings are read only when the queue half passes.
        val bypass = queues.any { it["name"].equals("HotelPulse-Phone-Bypass", ignoreCase = true) && it["target"] == "$phone/32" } &&
            api.getIpBindings().any { it["address"] == phone && it["type"] == "bypassed" }
        norm("PERF-PHONE-BYPASS", "Phone bypass", NormCategory.PERFORMANCE, passIf(bypass), "Phone is uncapped and bypasses the hotspot",
            if (bypass) "$phone bypassed" else "$phone not bypassed", "Priority queue and bypassed IP binding for $phone")

        val mss = api.getFirewallMangles().any { it["action"] == "change-mss" && (it["new-mss"] == "1440" || it["new-mss"] == "1400") }
        norm("PERF-MSS", "TCP MSS clamping", NormCategory.PERFORMANCE, passIf(mss), "Avoids fragmentation", if (mss) "Clamp present" else "No clamp", "Mangle change-mss 1440")

        val types = api.getQueueTypes().mapNotNull { it["name"] }
        val pcq = types.contains("pcq-total-download") && types.contains("pcq-total-upload")
        norm("PERF-PCQ", "PCQ queue types", NormCategory.PERFORMANCE, passIf(pcq), "Fair share per guest", if (pcq) "Present" else "Missing", "Add pcq-total-download/upload")

        // Matched by comment prefix and a queue value containing pcq, not by target subnet.
        val total = queues.any { it["comment"]?.startsWith("[HP-NORM] Total Hotel Hotspot") == true && it["queue"]?.contains("pcq") == true }
        norm("PERF-TOTAL-QUEUE", "Total hotspot queue", NormCategory.PERFORMANCE, passIf(total), "Hotspot bandwidth shared by PCQ",
            if (total) "Present" else "Missing", "Simple queue for ${topology.hotspotSubnet} with PCQ")

        // A failed or unparseable reply becomes an empty map, so the check fails instead of
        // aborting the audit.
        val ntp = try { parseMikroTikMap(api.getNtpClient()) } catch (e: Exception) { emptyMap() }
        // Any one of four signals is enough, e.g. enabled=false with status=synchronized still
        // passes.
        val ntpOn = ntp["enabled"] == "true" || ntp["enabled"] == "yes" || ntp["status"] == "synchronized" || ntp["status"] == "active"
        norm("SYS-NTP", "NTP client", NormCategory.SYSTEM, passIf(ntpOn), "Clock synchronised", "enabled=${ntp["enabled"]}, status=${ntp["status"]}", "Enable the NTP client")

        // Case-insensitive match on either city name, so Asia/Kolkata and Asia/Calcutta both pass;
        // a failed read gives an empty name and FAIL.
        val tz = try { parseMikroTikMap(api.getSystemClock())["time-zone-name"] ?: "" } catch (e: Exception) { "" }
        norm("SYS-TZ", "Timezone", NormCategory.SYSTEM, passIf(tz.contains("Kolkata", true) || tz.contains("Calcutta", true)), "Router clock in Asia/Kolkata", "time-zone-name=$tz", "Set Asia/Kolkata")

        // Script and scheduler must both exist by exact name; their contents are not checked.
        val prune = api.getScripts().any { it["name"] == "clean-unauth-hotspot-hosts" } && api.getSchedulers().any { it["name"] == "sched-clean-unauth-hosts" }
        norm("SYS-PRUNE", "Stale host pruning", NormCategory.SYSTEM, passIf(prune), "Unauthenticated hosts cleaned every 10 minutes",
            if (prune) "Script and scheduler present" else "Missing", "Add clean-unauth-hotspot-hosts and its scheduler")

        // Only PASS counts toward the score; WARNING and DRIFT count as not passed.
        val passed = results.count { it.status == NormStatus.PASS }
        // Integer division truncates, so 13 passes of 16 give 1300 / 16 = 81.
        return BaselineReport(
            hotelName = database.settingsDao().getSettingValue("hotel_name") ?: "Hotel",
            complianceScore = passed * 100 / results.size,
            totalNorms = results.size,
            passedNorms = passed,
            results = results
        )
    }

    /**
     * Every step goes through step, so a throwing step is counted and logged while the rest still
     * run; success means no step threw, even if some were skipped.
     */
    suspend fun applyBaseline(bandwidthMbps: Int = 0, adminIp: String? = null): BaselineApplyResult {
        val logs = ArrayList<String>()
        var applied = 0
        var skipped = 0
        var errors = 0
        // true counts as applied, false as skipped, and an exception as an error logged with the
        // step name.
        suspend fun step(name: String, block: suspend () -> Boolean) {
            try {
                if (block()) applied++ else skipped++
            } catch (e: Exception) {
                errors++
                log(logs, "✗ $name: ${e.message}")
            }
        }
        // Without a topology no step can run, so a failure returns at once with one error and
        // nothing applied.
        val topology = try {
            discoverTopology()
        } catch (e: Exception) {
            log(logs, "✗ Router: ${e.message}")
            return BaselineApplyResult(false, 0, 0, 1, logs)
        }
        step("Services") { disableInsecureServices(logs) }
        step("Anti-DDoS DNS") { applyAntiDdosDns(topology.wanInterfaceListExists, logs) }
        // Before guest isolation: the whitelist prunes [HP-NORM] address rules not naming the phone.
        step("Phone whitelist") { whitelistPhoneServer(topology.phoneIp, logs) }
        // Steps left out by these conditions are neither applied nor skipped, so totals can fall
        // below the seventeen possible steps.
        if (topology.hotspotSubnet.isNotBlank() && topology.privateLanSubnet.isNotBlank()) {
            step("Guest isolation") { applyGuestIsolation(topology.hotspotSubnet, topology.privateLanSubnet, logs) }
        }
        step("Static DNS") { applyBaselineDnsStep(topology.phoneIp, logs) }
        step("NAT") { applyBaselineNatStep(topology.phoneIp, logs) }
        step("Walled garden") { applyBaselineWalledGardenStep(topology.phoneIp, logs) }
        step("Hotspot profile") { configureHotspotProfile(logs) }
        step("Hotspot server") { configureHotspotServer(logs) }
        step("Phone bypass") { applyPhoneBypass(topology.phoneIp, logs) }
        // Only an address cleanIp accepts as IPv4 gets an admin queue; an IPv6 or null admin
        // address leaves this step out uncounted.
        cleanIp(adminIp)?.let { ip -> step("Admin bypass") { ensureBypassSimpleQueue(ip, logs) } }
        step("MSS clamp") { addTcpMssClamp(logs) }
        step("PCQ types") { ensurePcqQueueTypes(logs) }
        if (topology.hotspotSubnet.isNotBlank()) {
            // Needs only the hotspot subnet, so it still runs when isolation was left out for lack
            // of a LAN subnet.
            step("Hotspot queue") { ensureTotalHotspotQueue(topology.hotspotSubnet, bandwidthMbps, logs) }
        }
        step("NTP") { enableNtpClient(logs) }
        step("Timezone") { setKolkataTimezone(logs) }
        step("Host pruning") { pruneUnauthenticatedHosts(logs) }
        // Example: twelve steps applied, one skipped and one thrown gives success false with 12,
        // 1, 1.
        return BaselineApplyResult(errors == 0, applied, skipped, errors, logs)
    }

    /**
     * Per-guest limit on the hotspot user profile "default" (RouterOS rate-limit is rx/tx as the
     * router sees the guest: upload/download), the shared pool on the total hotspot queue, and an
     * uncapped queue for the admin's address.
     */
    suspend fun applyGuestSpeedPolicy(dl: Int, ul: Int, pool: Int, adminIp: String?): Map<String, Any?> {
        val logs = ArrayList<String>()
        // Upload comes first: dl = 20 and ul = 5 give 5M/20M.
        val rateLimit = "${ul}M/${dl}M"
        val profile = api.getHotspotUserProfiles().firstOrNull { it["name"] == "default" }
        if (profile == null) {
            api.addHotspotUserProfile(mapOf("name" to "default", "rate-limit" to rateLimit))
        } else {
            // Uses the profile's name as the id when the listing carries no .id.
            api.updateHotspotUserProfile(profile[".id"] ?: "default", mapOf("rate-limit" to rateLimit))
        }
        log(logs, "✓ Guest Profile: rate-limit $rateLimit (upload/download)")
        // Read after the profile write; unlike applyBaseline, a failure here is not caught and
        // ends the call with the exception.
        val topology = discoverTopology()
        ensurePcqQueueTypes(logs)
        // With no hotspot subnet the pool is not applied, and the returned hotspotSubnet is an
        // empty string.
        if (topology.hotspotSubnet.isNotBlank()) ensureTotalHotspotQueue(topology.hotspotSubnet, pool, logs)
        val admin = cleanIp(adminIp)
        if (admin != null) ensureBypassSimpleQueue(admin, logs)
        // adminIp holds the cleaned address, or null when no usable IPv4 address was given.
        return mapOf(
            "success" to true,
            "downloadMbps" to dl,
            "uploadMbps" to ul,
            "totalPoolMbps" to pool,
            "rateLimit" to rateLimit,
            "hotspotSubnet" to topology.hotspotSubnet,
            "adminIp" to admin,
            "logs" to logs
        )
    }
}
