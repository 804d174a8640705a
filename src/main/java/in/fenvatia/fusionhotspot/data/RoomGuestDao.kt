package `in`.fenvatia.fusionhotspot.data

/**
 * Suspending DAO for room_guests. Each method returns Object and resumes the Continuation, so Java
 * callers must handle suspension. Lookups of a single guest give null when no row matches.
 */
interface RoomGuestDao {

    suspend fun getAllRoomGuests(): List<RoomGuest>

    suspend fun addGuest(guest: RoomGuest)

    suspend fun removeGuestByPhone(phone: String)

    suspend fun getConnectedCount(roomNumber: String): Int

    suspend fun getGuestByPhone(phone: String): RoomGuest?

    suspend fun getGuestsByRoom(roomNumber: String): List<RoomGuest>

    suspend fun getPrimaryGuest(roomNumber: String): RoomGuest?

    suspend fun transferRoomGuests(oldRoom: String, newRoom: String)

    suspend fun removeAllGuestsFromRoom(roomNumber: String)

    suspend fun setReceptionDetails(phone: String, firstName: String?, lastName: String?, registerNo: String?, checkinAt: Long)
}
