/*
 * Holds the suspended state of PmsEdgeHandler.handleRoomClose, which is the method its resume
 * re-enters. The handler and one string are kept in public fields across the suspension.
 */
package app.server;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {244}, m = "handleCheckout")
public final class HandleCheckoutContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public PmsEdgeHandler handler;
    public String roomNumber;
    public final PmsEdgeHandler this$0;

    public HandleCheckoutContinuation(PmsEdgeHandler handler, kotlin.coroutines.Continuation<? super HandleCheckoutContinuation> completion) {
        super((kotlin.coroutines.Continuation) completion);
        this.this$0 = handler;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) {
        this.result = $result;
        // Flags label as resumed before re-entering handleRoomClose with a null argument and this
        // continuation.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.handleRoomClose(null, this);
    }
}
