/*
 * Bundles phone, gateway, subnet and interface details into one immutable value.
 */
package `in`.fenvatia.fusionhotspot.network

/**
 * Only hotspotInterface may be null; all other fields are required.
 */
data class NetworkTopology(
    val phoneIp: String,
    val gatewayIp: String,
    val hotspotSubnet: String,
    val privateLanSubnet: String,
    val hotspotInterface: String?,
    val wanInterfaceListExists: Boolean
)
