package app.server;

import org.json.JSONException;

/**
 * State frame for PmsEdgeHandler.handleTransfer. It holds the source room, the target room and one
 * int across nine suspensions.
 */
@x5.e_2(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {282, 286, 289, 291, 293, 294, 296, 301, 303}, m = "handleTransfer")
public final class HandleTransferContinuation extends x5.c_2 {
    public Object result;
    public int label;
    public PmsEdgeHandler handler;
    public String fromRoom;
    public String toRoom;
    public int savedInt;
    public final PmsEdgeHandler this$0;

    public HandleTransferContinuation(PmsEdgeHandler handler, v5.d_2<? super HandleTransferContinuation> completion) {
        super((v5.d_2) completion);
        this.this$0 = handler;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) throws JSONException {
        this.result = $result;
        // The low bits of label keep the resume point, and the top bit is set before re-entering
        // with this frame.
        this.label |= Integer.MIN_VALUE;
        return PmsEdgeHandler.handleTransfer(this.this$0, null, this);
    }
}
