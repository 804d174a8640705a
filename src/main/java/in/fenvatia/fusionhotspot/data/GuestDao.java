package in.fenvatia.fusionhotspot.data;

import java.util.List;

import r5.k_2;

import v5.d_2;

/**
 * Data access for guests. Every method delivers its result through the continuation passed last
 * instead of returning it directly.
 */
public interface GuestDao {
    Object deleteGuest(long id, d_2<? super k_2> continuation);

    Object getAllGuests(d_2<? super List<Guest>> continuation);

    Object getGuestById(long id, d_2<? super Guest> continuation);

    Object getGuestByMobile(String mobileNumber, d_2<? super Guest> continuation);

    Object insertGuest(Guest guest, d_2<? super Long> continuation);

    Object updateGuest(Guest guest, d_2<? super k_2> continuation);
}
