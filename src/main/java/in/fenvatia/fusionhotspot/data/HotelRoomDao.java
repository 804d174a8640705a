package in.fenvatia.fusionhotspot.data;

import coroutines.Continuation;

import java.util.List;

import runtime.Unit;

/**
 * Each method takes a Continuation and returns Object. Results, including null for a missing room,
 * arrive through the continuation.
 */
public interface HotelRoomDao {
    Object insertRoom(HotelRoom room, Continuation<? super Unit> continuation);

    Object getAllRooms(Continuation<? super List<HotelRoom>> continuation);

    Object getRoom(String roomNumber, Continuation<? super HotelRoom> continuation);

    Object updateRoomStatus(String roomNumber, boolean isOpen, Continuation<? super Unit> continuation);

    Object updateGuestCount(String roomNumber, int count, Continuation<? super Unit> continuation);

    Object deleteRoom(String roomNumber, Continuation<? super Unit> continuation);
}
