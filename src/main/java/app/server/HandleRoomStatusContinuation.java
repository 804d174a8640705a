package app.server;

import in.fenvatia.fusionhotspot.data.HotelRoom;

import java.util.List;

import org.json.JSONException;

/**
 * State frame for PmsEdgeHandler.handleRoomStatus. It holds the room number, the room and the full
 * room list across three suspensions.
 */
@x5.e_2(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {357, 358, 359}, m = "handleRoomStatus")
public final class HandleRoomStatusContinuation extends x5.c_2 {
    public Object result;
    public int label;
    public PmsEdgeHandler handler;
    public String roomNumber;
    public HotelRoom room;
    public List allRooms;
    public final PmsEdgeHandler this$0;

    public HandleRoomStatusContinuation(PmsEdgeHandler handler, v5.d_2<? super HandleRoomStatusContinuation> completion) {
        super((v5.d_2) completion);
        this.this$0 = handler;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) throws JSONException {
        this.result = $result;
        // The low bits of label keep the resume point, and the top bit is set before re-entering
        // with this frame.
        this.label |= Integer.MIN_VALUE;
        return PmsEdgeHandler.handleRoomStatus(this.this$0, null, this);
    }
}
