/*
 * Holds the suspended state of PmsEdgeHandler.handleRoomStatus, with fields for the handler, a
 * string, a HotelRoom and a raw List that persist across its suspensions. Resuming records the
 * result, flags label and re-enters handleRoomStatus with this continuation.
 */
package app.server;

import in.fenvatia.fusionhotspot.data.HotelRoom;

import java.util.List;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {357, 358, 359}, m = "handleRoomStatus")
public final class HandleRoomStatusContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public PmsEdgeHandler handler;
    public String roomNumber;
    public HotelRoom room;
    // The List is raw, so its elements come out as Object and need a cast when used.
    public List allRooms;
    public final PmsEdgeHandler this$0;

    public HandleRoomStatusContinuation(PmsEdgeHandler handler, kotlin.coroutines.Continuation<? super HandleRoomStatusContinuation> completion) {
        super((kotlin.coroutines.Continuation) completion);
        this.this$0 = handler;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.handleRoomStatus(null, this);
    }
}
