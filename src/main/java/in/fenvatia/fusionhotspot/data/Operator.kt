/*
 * Room entity holding one operator account per username, with passwordHash, role, comma-separated
 * permissions and an active flag.
 */
package `in`.fenvatia.fusionhotspot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Username is the primary key, so re-using a username addresses the same row.
 */
@Entity(tableName = "operators")
data class Operator(
    @PrimaryKey val username: String,
    val passwordHash: String,
    val displayName: String,
    // Role name, "operator" unless given.
    val role: String = "operator",
    // Comma-separated permission names.
    val permissionsCsv: String,
    val isActive: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
