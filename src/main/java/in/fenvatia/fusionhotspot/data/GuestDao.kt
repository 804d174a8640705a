package `in`.fenvatia.fusionhotspot.data

/**
 * Data access for guests. Every method delivers its result through the continuation passed last
 * instead of returning it directly.
 */
interface GuestDao {
    suspend fun deleteGuest(id: Long)

    suspend fun getAllGuests(): List<Guest>

    suspend fun getGuestById(id: Long): Guest?

    suspend fun getGuestByMobile(mobileNumber: String): Guest?

    suspend fun insertGuest(guest: Guest): Long

    suspend fun updateGuest(guest: Guest)
}
