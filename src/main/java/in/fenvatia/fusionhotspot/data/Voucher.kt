/*
 * Defines the Room row for one voucher, keyed by its code, with batch, limit, usage and creation
 * fields.
 */
package `in`.fenvatia.fusionhotspot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Optional limits and expiry stay null when unset, and status starts as UNUSED.
 */
@Entity(tableName = "vouchers")
data class Voucher(
    @PrimaryKey val code: String,
    val batchId: String,
    val seriesPrefix: String,
    val serviceProfile: String,
    val validTill: Long? = null,
    val dataLimitMb: Int? = null,
    val uptimeLimitMin: Int? = null,
    val status: String = "UNUSED",
    val usedByPhone: String? = null,
    val usedByMac: String? = null,
    val usedAt: Long? = null,
    val createdAt: Long,
    val createdBy: String = "reception"
)
