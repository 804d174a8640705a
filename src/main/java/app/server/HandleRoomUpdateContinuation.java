package app.server;

import org.json.JSONException;

/**
 * State frame for PmsEdgeHandler.handleRoomUpdate. It holds the room number, a requester profile
 * and two ints across seven suspensions.
 */
@x5.e_2(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {320, 324, 329, 330, 332, 338, 341}, m = "handleRoomUpdate")
public final class HandleRoomUpdateContinuation extends x5.c_2 {
    public Object result;
    public int label;
    public PmsEdgeHandler handler;
    public String roomNumber;
    public Object requesterProfile;
    public int savedInt;
    public int secondSavedInt;
    public final PmsEdgeHandler this$0;

    public HandleRoomUpdateContinuation(PmsEdgeHandler handler, v5.d_2<? super HandleRoomUpdateContinuation> completion) {
        super((v5.d_2) completion);
        this.this$0 = handler;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) throws JSONException {
        this.result = $result;
        // The low bits of label keep the resume point, and the top bit is set before re-entering
        // with this frame.
        this.label |= Integer.MIN_VALUE;
        return PmsEdgeHandler.handleRoomUpdate(this.this$0, null, this);
    }
}
