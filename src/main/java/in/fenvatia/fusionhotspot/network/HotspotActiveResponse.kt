/*
 * Describes an active hotspot session, with Gson reading ".id" and "mac-address". Every field
 * except id is nullable.
 */
package `in`.fenvatia.fusionhotspot.network

import com.google.gson.annotations.SerializedName

data class HotspotActiveResponse(
    @SerializedName(".id") val id: String = "",
    val user: String? = null,
    val address: String? = null,
    @SerializedName("mac-address") val macAddress: String? = null
)
