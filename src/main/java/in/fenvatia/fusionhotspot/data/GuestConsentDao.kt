package `in`.fenvatia.fusionhotspot.data

interface GuestConsentDao {
    suspend fun insertConsent(guestConsent: GuestConsent): Long

    suspend fun getConsentsByPhone(phoneNumber: String): List<GuestConsent>

    /**
     * Both bounds are inclusive, because the query uses SQL BETWEEN.
     */
    suspend fun getConsentsBetween(startTime: Long, endTime: Long): List<GuestConsent>
}
