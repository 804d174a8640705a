package `in`.fenvatia.fusionhotspot.network

import x4.b_2

/**
 * Address and MAC default to empty strings; host name and class ID default to null.
 */
data class DhcpLeaseResponse(
    val address: String = "",
    @b_2("mac-address") val macAddress: String = "",
    @b_2("host-name") val hostName: String? = null,
    @b_2("class-id") val classId: String? = null
)
