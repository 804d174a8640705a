package `in`.fenvatia.fusionhotspot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Tracks guest consent to the privacy policy.
 */
@Entity(tableName = "guest_consents")
data class GuestConsent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val phoneNumber: String,
    val macAddress: String,
    val ipAddress: String,
    val policyVersion: String,
    val consentedAt: Long = System.currentTimeMillis(),
    val roomNumber: String? = null
)
