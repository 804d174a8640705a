package `in`.fenvatia.fusionhotspot.network

import x4.b_2

/**
 * Only id is non-null, defaulting to empty; the other fields default to null.
 */
data class HotspotActiveResponse(
    @b_2(".id") val id: String = "",
    val user: String? = null,
    val address: String? = null,
    @b_2("mac-address") val macAddress: String? = null
)
