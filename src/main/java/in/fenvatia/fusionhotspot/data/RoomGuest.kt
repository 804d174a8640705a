/*
 * Room entity holding one guest per phone number, linking a room number to the device MAC and IP,
 * plus optional check-in details.
 */
package `in`.fenvatia.fusionhotspot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Name, register and check-in fields stay null unless given.
 */
@Entity(tableName = "room_guests")
data class RoomGuest(
    @PrimaryKey val phoneNumber: String,
    val roomNumber: String,
    val macAddress: String, // E.g., "AA:BB:CC:DD:EE:FF"
    val guestIp: String,
    val connectedAt: Long = System.currentTimeMillis(),
    val firstName: String? = null,
    val lastName: String? = null,
    val registerNo: String? = null,
    val checkinAt: Long? = null,
    val checkedInByReception: Boolean = false
)
