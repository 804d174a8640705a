package app.server;

import org.json.JSONException;

/**
 * State frame for PmsEdgeHandler.handleListRooms. Only the handler survives its single suspension.
 */
@x5.e_2(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {256}, m = "handleListRooms")
public final class HandleListRoomsContinuation extends x5.c_2 {
    public Object result;
    public int label;
    public PmsEdgeHandler handler;
    public final PmsEdgeHandler this$0;

    public HandleListRoomsContinuation(PmsEdgeHandler handler, v5.d_2<? super HandleListRoomsContinuation> completion) {
        super((v5.d_2) completion);
        this.this$0 = handler;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) throws JSONException {
        this.result = $result;
        // The low bits of label keep the resume point, and the top bit is set before re-entering
        // with this frame.
        this.label |= Integer.MIN_VALUE;
        return PmsEdgeHandler.handleListRooms(this.this$0, this);
    }
}
