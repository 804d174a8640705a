package app.server;

import org.json.JSONException;

/**
 * State frame for PmsEdgeHandler.handleCheckout. It holds the handler and room number across one
 * suspension.
 */
@x5.e_2(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {244}, m = "handleCheckout")
public final class HandleCheckoutContinuation extends x5.c_2 {
    public Object result;
    public int label;
    public PmsEdgeHandler handler;
    public String roomNumber;
    public final PmsEdgeHandler this$0;

    public HandleCheckoutContinuation(PmsEdgeHandler handler, v5.d_2<? super HandleCheckoutContinuation> completion) {
        super((v5.d_2) completion);
        this.this$0 = handler;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) throws JSONException {
        this.result = $result;
        // The low bits of label keep the resume point, and the top bit is set before re-entering
        // with this frame.
        this.label |= Integer.MIN_VALUE;
        return PmsEdgeHandler.handleCheckout(this.this$0, null, this);
    }
}
