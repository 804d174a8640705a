/*
 * Room entity recording one device session for a guest: MAC, IP, start time and active flag.
 */
package `in`.fenvatia.fusionhotspot.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a room_guests row cascades to delete the sessions whose guestId matches its
 * phoneNumber.
 */
@Entity(
    tableName = "sessions",
    foreignKeys = [
        ForeignKey(
            entity = RoomGuest::class,
            parentColumns = ["phoneNumber"],
            childColumns = ["guestId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["macAddress"]), Index(value = ["guestId"])]
)
/**
 * Leaving id at 0 lets Room generate the key on insert.
 */
data class Session(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val guestId: Long, // Maps to RoomGuest.phoneNumber
    val macAddress: String, // Indexed for lookups
    val ipAddress: String,
    val startTime: Long,
    val isActive: Boolean,
    val deviceType: String = "Mobile Phone"
)
