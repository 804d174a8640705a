package `in`.fenvatia.fusionhotspot.data

/**
 * Each method takes a Continuation and returns Object. Results, including null for a missing room,
 * arrive through the continuation.
 */
interface HotelRoomDao {
    suspend fun insertRoom(room: HotelRoom)

    suspend fun getAllRooms(): List<HotelRoom>

    suspend fun getRoom(roomNumber: String): HotelRoom?

    suspend fun updateRoomStatus(roomNumber: String, isOpen: Boolean)

    suspend fun updateGuestCount(roomNumber: String, count: Int)

    suspend fun deleteRoom(roomNumber: String)
}
