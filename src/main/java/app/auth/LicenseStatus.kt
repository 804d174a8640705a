package app.auth

/** Licence state as read back from the stored `license_status` setting. */
enum class LicenseStatus { ACTIVE, GRACE, EXPIRED, TAMPERED, UNKNOWN }
