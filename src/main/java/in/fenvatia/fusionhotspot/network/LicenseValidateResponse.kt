/*
 * Carries a license validation result as an immutable value, with equality and copy generated from
 * its fields.
 */
package `in`.fenvatia.fusionhotspot.network

/**
 * Only the last four parameters have defaults (null, null, 365, false), so callers may omit them.
 */
data class LicenseValidateResponse(
    val status: String,
    val expiry_date: String?,
    val days_remaining: Int?,
    val plan: String?,
    val message: String,
    val hotel_name: String?,
    val rooms_limit: Int?,
    val allowed_rooms: String? = null,
    val pms_api_secret: String? = null,
    val log_retention_days: Int? = 365,
    val rooms_unconfigured: Boolean = false
)
