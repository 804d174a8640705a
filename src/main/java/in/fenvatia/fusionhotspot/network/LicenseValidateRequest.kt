/*
 * License validation request whose snake_case names carry no SerializedName. The app version
 * defaults to "1.0.0".
 */
package `in`.fenvatia.fusionhotspot.network

data class LicenseValidateRequest(
    val license_dna: String,
    val mikrotik_serial: String,
    val android_device_id: String,
    val hotel_code: String,
    val app_version: String? = "1.0.0",
    val routeros_version: String? = null
)
