/*
 * Holds the suspended state of PmsEdgeHandler.handleCheckIn, keeping the handler, two strings and
 * an int in public fields across the suspension. Resuming records the result and re-enters
 * handleCheckIn with this continuation.
 */
package app.server;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {210}, m = "handleCheckin")
public final class HandleCheckinContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public PmsEdgeHandler handler;
    public String roomNumber;
    public String guestName;
    public int savedInt;
    public final PmsEdgeHandler this$0;

    public HandleCheckinContinuation(PmsEdgeHandler handler, kotlin.coroutines.Continuation<? super HandleCheckinContinuation> completion) {
        super((kotlin.coroutines.Continuation) completion);
        this.this$0 = handler;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) {
        this.result = $result;
        // The sign bit on label marks this call as a resumption, not a new invocation.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.handleCheckIn(null, this);
    }
}
