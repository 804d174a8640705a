package app.server;

import org.json.JSONException;

/**
 * State frame for PmsEdgeHandler.handleCheckin. It holds the handler, room number, guest name and
 * one int across a suspension.
 */
@x5.e_2(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {210}, m = "handleCheckin")
public final class HandleCheckinContinuation extends x5.c_2 {
    public Object result;
    public int label;
    public PmsEdgeHandler handler;
    public String roomNumber;
    public String guestName;
    public int savedInt;
    public final PmsEdgeHandler this$0;

    public HandleCheckinContinuation(PmsEdgeHandler handler, v5.d_2<? super HandleCheckinContinuation> completion) {
        super((v5.d_2) completion);
        this.this$0 = handler;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) throws JSONException {
        this.result = $result;
        // The low bits of label keep the resume point, and the top bit is set on every resume
        // before re-entering with this frame.
        this.label |= Integer.MIN_VALUE;
        return PmsEdgeHandler.handleCheckin(this.this$0, null, this);
    }
}
