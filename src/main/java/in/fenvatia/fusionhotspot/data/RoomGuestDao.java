package in.fenvatia.fusionhotspot.data;

import java.util.List;

import kotlin.Unit;

import coroutines.Continuation;

/**
 * Suspending DAO for room_guests. Each method returns Object and resumes the Continuation, so Java
 * callers must handle suspension. Lookups of a single guest give null when no row matches.
 */
public interface RoomGuestDao {

    Object getAllRoomGuests(Continuation<? super List<RoomGuest>> cont);

    Object addGuest(RoomGuest guest, Continuation<? super Unit> cont);

    Object removeGuestByPhone(String phone, Continuation<? super Unit> cont);

    Object getConnectedCount(String roomNumber, Continuation<? super Integer> cont);

    Object getGuestByPhone(String phone, Continuation<? super RoomGuest> cont);

    Object getGuestsByRoom(String roomNumber, Continuation<? super List<RoomGuest>> cont);

    Object getPrimaryGuest(String roomNumber, Continuation<? super RoomGuest> cont);

    Object transferRoomGuests(String oldRoom, String newRoom, Continuation<? super Unit> cont);

    Object removeAllGuestsFromRoom(String roomNumber, Continuation<? super Unit> cont);

    Object setReceptionDetails(
            String phone,
            String firstName,
            String lastName,
            String registerNo,
            long checkinAt,
            Continuation<? super Unit> cont
    );
}
