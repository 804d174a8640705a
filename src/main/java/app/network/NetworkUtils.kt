/*
 * Works out two IPv4 addresses: the router gateway, and the phone's own address on the path to
 * that gateway. Each lookup tries live sources first, then values stored in the Room settings
 * table, then fixed defaults. resolveEffectiveGateway prefers the saved "mikrotik_gateway" setting
 * and stores a gateway it detects. resolveActivePhoneIp writes each address it finds or generates
 * to "phone_ip" through persistPhoneIp, so a later call can fall back to it when live detection
 * fails. detectDefaultGateway serves both lookups, and normalizeCidr stands alone.
 */
package app.network

import android.content.Context
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings

object NetworkUtils {
    @JvmStatic
    fun normalizeCidr(routerAddress: String): String {
        if ("/" !in routerAddress) return routerAddress
        
        val parts = routerAddress.split("/")
        val host = parts[0].trim()
        // A missing or non-numeric prefix length falls back to 24.
        val prefixLen = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 24
        
        try {
            // A host with fewer than four dotted parts, or a non-numeric part, throws here, and
            // the catch returns the input unchanged.
            val ipParts = host.split(".").map { it.toInt() }
            val ipInt = (ipParts[0] shl 24) or (ipParts[1] shl 16) or (ipParts[2] shl 8) or ipParts[3]
            
            // Prefix 0 needs its own case because a Kotlin Int shift uses only the low 5 bits of
            // the count, so -1 shl 32 would give all ones instead of 0.
            val netMask = if (prefixLen == 0) 0 else (-1 shl (32 - prefixLen))
            val networkInt = ipInt and netMask
            
            // ushr plus the 0xFF mask takes out each octet in turn, highest byte first.
            return "${(networkInt ushr 24) and 0xFF}.${(networkInt ushr 16) and 0xFF}." +
                "${(networkInt ushr 8) and 0xFF}.${networkInt and 0xFF}/$prefixLen"
        } catch (e: Exception) {
            return routerAddress
        }
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun detectDefaultGateway(context: Context?): String? {
        if (context == null) return null
        
        try {
            // The first source is the routing table of the active network: the first default route
            // whose gateway is a non-loopback, non-link-local IPv4 address is returned.
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
            if (cm != null) {
                val activeNet = cm.activeNetwork
                if (activeNet != null) {
                    val lp = cm.getLinkProperties(activeNet)
                    if (lp != null) {
                        for (route in lp.routes) {
                            if (route.isDefaultRoute) {
                                val gw = route.gateway
                                if (gw is java.net.Inet4Address && !gw.isLoopbackAddress && !gw.isLinkLocalAddress) {
                                    val host = gw.hostAddress
                                    if (!host.isNullOrBlank() && !host.startsWith("127.")) {
                                        android.util.Log.i("HP-NetworkUtils", "Detected active default gateway from Route: $host")
                                        return host
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("HP-NetworkUtils", "Error checking ConnectivityManager routes: ${e.message}")
        }

        try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
            val dhcp = wm?.dhcpInfo
            // DhcpInfo packs the first octet into the lowest byte, so the format below reads the
            // bytes from low to high; for example 0x0158A8C0 becomes 192.168.88.1. A value of 0
            // means no gateway is known.
            val gwInt = dhcp?.gateway ?: 0
            if (gwInt != 0) {
                val gw = String.format(java.util.Locale.US, "%d.%d.%d.%d",
                    gwInt and 0xFF,
                    (gwInt shr 8) and 0xFF,
                    (gwInt shr 16) and 0xFF,
                    (gwInt shr 24) and 0xFF
                )
                if (gw != "0.0.0.0") {
                    android.util.Log.i("HP-NetworkUtils", "Detected active default gateway from WifiManager DHCP: $gw")
                    return gw
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("HP-NetworkUtils", "Error checking WifiManager gateway: ${e.message}")
        }
        
        return null
    }

    /**
     * Does nothing when database is null, and drops any write error, so callers still get their
     * address.
     */
    suspend fun persistPhoneIp(database: AppDatabase?, ip: String) {
        try {
            database?.settingsDao()?.insertSetting(Settings("phone_ip", ip))
        } catch (e: Exception) {
            // Ignore DB error
        }
    }

    suspend fun resolveActivePhoneIp(
        context: Context?,
        configuredGateway: String?,
        database: AppDatabase?
    ): String {
        // Step 1: Probe a socket connection to the configured gateway/router to read the local IPv4 address.
        if (!configuredGateway.isNullOrBlank()) {
            val cleaned = configuredGateway.removePrefix("https://").removePrefix("http://")
                .split("/")[0].split(":")[0]
            
            // Try probing common ports: 80, 443, 8728, 8291, 53
            for (port in listOf(80, 443, 8728, 8291, 53)) {
                try {
                    // Each port gets a 600 ms connect timeout, so an unreachable gateway costs
                    // about three seconds across the five ports before step 2 starts; use closes
                    // the socket on every path.
                    java.net.Socket().use { socket ->
                        // The local address of the connected socket is the phone's address towards the router
                        socket.connect(java.net.InetSocketAddress(cleaned, port), 600)
                        val localAddress = socket.localAddress
                        if (localAddress is java.net.Inet4Address && !localAddress.isLoopbackAddress && !localAddress.isLinkLocalAddress) {
                            val hostIp = localAddress.hostAddress
                            if (!hostIp.isNullOrBlank() && !hostIp.startsWith("127.")) {
                                persistPhoneIp(database, hostIp)
                                return hostIp
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Try next port
                }
            }
        }

        // Step 2: Iterate through the active network interfaces to find a usable IPv4 address
        try {
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                // Takes the first qualifying address in the order the system enumerates
                // interfaces, skipping loopback interfaces and interfaces that are down.
                if (networkInterface.isLoopback || !networkInterface.isUp) continue
                
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (address is java.net.Inet4Address && !address.isLoopbackAddress && !address.isLinkLocalAddress) {
                        val hostIp = address.hostAddress
                        if (!hostIp.isNullOrBlank() && !hostIp.startsWith("127.") && !hostIp.startsWith("169.254.")) {
                            persistPhoneIp(database, hostIp)
                            return hostIp
                        }
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("HP-NetworkUtils", "Error iterating network interfaces: ${e.message}")
        }

        // Step 3: Check the WifiManager connection IP directly
        try {
            val wm = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
            val wifiInfo = wm?.connectionInfo
            // WifiManager packs this address with the same low-byte-first layout as the DHCP
            // gateway, and 0 means not connected.
            val ipInt = wifiInfo?.ipAddress ?: 0
            if (ipInt != 0) {
                val ip = String.format(java.util.Locale.US, "%d.%d.%d.%d",
                    ipInt and 0xFF,
                    (ipInt shr 8) and 0xFF,
                    (ipInt shr 16) and 0xFF,
                    (ipInt shr 24) and 0xFF
                )
                persistPhoneIp(database, ip)
                return ip
            }
        } catch (e: Exception) {
            android.util.Log.w("HP-NetworkUtils", "Error checking WifiManager IP: ${e.message}")
        }

        // Step 4: Check saved IP from Room DB
        val storedIp = database?.settingsDao()?.getSettingValue("phone_ip")
        if (!storedIp.isNullOrBlank() && !storedIp.startsWith("127.")) {
            return storedIp
        }

        // Step 5: Final fallback, retrieve main gateway/router and set phone IP to .254 in the same subnet
        val fallbackGateway = configuredGateway?.takeIf { it.isNotBlank() } ?: detectDefaultGateway(context)
        val cleanedGw = fallbackGateway?.removePrefix("https://")?.removePrefix("http://")
            ?.split("/")?.firstOrNull()
            ?.split(":")?.firstOrNull()
        if (!cleanedGw.isNullOrBlank() && cleanedGw.count { it == '.' } == 3) {
            val prefix = cleanedGw.substringBeforeLast(".")
            val generated = "$prefix.254"
            persistPhoneIp(database, generated)
            return generated
        }

        // Used only when no gateway can be configured or detected, and it is not stored.
        return "192.168.88.254"
    }

    suspend fun resolveEffectiveGateway(context: Context?, database: AppDatabase?): String {
        // A saved gateway always wins, even over a different live default route.
        val saved = database?.settingsDao()?.getSettingValue("mikrotik_gateway")?.trim()
        if (!saved.isNullOrEmpty()) {
            return saved
        }
        val detected = detectDefaultGateway(context)
        // The default is returned without being stored, so detection is tried again on the next
        // call.
        if (detected.isNullOrBlank()) return "192.168.88.1"
        try {
            // Only a detected gateway is cached; from then on it is read back at the top of this
            // method and detection is no longer run.
            database?.settingsDao()?.insertSetting(Settings("mikrotik_gateway", detected))
        } catch (e: Exception) {
            // Ignore DB error
        }
        return detected
    }
}
