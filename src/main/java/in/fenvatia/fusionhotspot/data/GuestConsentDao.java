package in.fenvatia.fusionhotspot.data;

import java.util.List;

import v5.d_2;

public interface GuestConsentDao {
    Object insertConsent(GuestConsent guestConsent, d_2<? super Long> continuation);

    Object getConsentsByPhone(String phoneNumber, d_2<? super List<GuestConsent>> continuation);

    /**
     * Both bounds are inclusive, because the query uses SQL BETWEEN.
     */
    Object getConsentsBetween(long startTime, long endTime, d_2<? super List<GuestConsent>> continuation);
}
