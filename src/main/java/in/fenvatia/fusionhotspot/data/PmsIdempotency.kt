package `in`.fenvatia.fusionhotspot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stored response of a PMS event request, keyed by its idempotency key.
 */
@Entity(tableName = "pms_idempotency")
data class PmsIdempotency(
    @PrimaryKey val idempotencyKey: String,
    // The response body stored for this key.
    val responseJson: String,
    val createdAt: Long = System.currentTimeMillis()
)
