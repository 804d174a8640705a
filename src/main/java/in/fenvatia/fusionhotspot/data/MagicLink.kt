/*
 * Room entity for a one-use link token tied to a phone, room, OTP and device, with expiresAt
 * defaulting to 30 minutes (1,800,000 ms) after creation.
 */
package `in`.fenvatia.fusionhotspot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "magic_links")
data class MagicLink(
    @PrimaryKey val token: String,
    val phoneNumber: String,
    val roomNumber: String,
    val otp: String,
    val macAddress: String,
    val ipAddress: String,
    val createdAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = System.currentTimeMillis() + 30 * 60 * 1000,
    val isUsed: Boolean = false
)
