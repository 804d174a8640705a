/*
 * Upserts a guest by mobile number, setting check-in to now and check-out 72 hours later, and
 * returns the stored record.
 */
package app.server

import `in`.fenvatia.fusionhotspot.data.Guest

internal class FinalGuestCoroutine(
    private val server: CaptivePortalServer,
    private val mobile: String,
    private val roomNumber: String
) {
    suspend fun run(): Guest {
        val dao = server.database.guestDao()
        val guest = dao.getGuestByMobile(mobile)
        val now = System.currentTimeMillis()
        // 72 × 60 × 60 × 1000 = 259,200,000 ms, held as a Long.
        val duration = 72 * 60 * 60 * 1000L
        if (guest != null) {
            // A returning guest keeps its id. The room is refreshed and the stay restarts from
            // now.
            val updated = guest.copy(roomNumber = roomNumber, checkInDate = now, checkOutDate = now + duration)
            server.database.guestDao().updateGuest(updated)
            return updated
        } else {
            val newGuest = Guest(0L, mobile, roomNumber, now, now + duration, 3, "Standard Guest")
            val id = server.database.guestDao().insertGuest(newGuest)
            // The new Guest is built with id 0, so the id returned by insertGuest is copied in.
            return newGuest.copy(id = id)
        }
    }
}
