/*
 * Holds the suspended state of PmsEdgeHandler.handleGuestTransfer, keeping the handler, the
 * strings fromRoom and toRoom, and an int across suspensions. Resuming writes result, sets the
 * sign bit of label and re-enters handleGuestTransfer with this continuation.
 */
package app.server;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {282, 286, 289, 291, 293, 294, 296, 301, 303}, m = "handleTransfer")
public final class HandleTransferContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public PmsEdgeHandler handler;
    public String fromRoom;
    public String toRoom;
    public int savedInt;
    public final PmsEdgeHandler this$0;

    public HandleTransferContinuation(PmsEdgeHandler handler, kotlin.coroutines.Continuation<? super HandleTransferContinuation> completion) {
        super((kotlin.coroutines.Continuation) completion);
        this.this$0 = handler;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.handleGuestTransfer(null, this);
    }
}
