/*
 * Describes a DHCP lease, with Gson mapping hyphenated keys. Address and MAC default to empty
 * strings, and host name and class id are nullable.
 */
package `in`.fenvatia.fusionhotspot.network

import com.google.gson.annotations.SerializedName

data class DhcpLeaseResponse(
    val address: String = "",
    @SerializedName("mac-address") val macAddress: String = "",
    @SerializedName("host-name") val hostName: String? = null,
    @SerializedName("class-id") val classId: String? = null
)
