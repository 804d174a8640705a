package `in`.fenvatia.fusionhotspot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Represents a hotel room.
 */
@Entity(tableName = "hotel_rooms")
data class HotelRoom(
    @PrimaryKey val roomNumber: String,
    val registeredGuestCount: Int,   // Number of persons per room
    val isOpen: Boolean = false,     // Whether the room is open
    val createdAt: Long = System.currentTimeMillis()
)
