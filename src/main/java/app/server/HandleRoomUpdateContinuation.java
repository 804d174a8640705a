/*
 * Holds the suspended state of PmsEdgeHandler.handleRoomUpdate across its suspensions, keeping the
 * handler, a string, an untyped object and two ints in public fields. Resuming writes result,
 * flags label and re-enters the method.
 */
package app.server;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {320, 324, 329, 330, 332, 338, 341}, m = "handleRoomUpdate")
public final class HandleRoomUpdateContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public PmsEdgeHandler handler;
    public String roomNumber;
    // Declared as Object, so it accepts any value and readers must cast it.
    public Object requesterProfile;
    public int savedInt;
    public int secondSavedInt;
    public final PmsEdgeHandler this$0;

    public HandleRoomUpdateContinuation(PmsEdgeHandler handler, kotlin.coroutines.Continuation<? super HandleRoomUpdateContinuation> completion) {
        super((kotlin.coroutines.Continuation) completion);
        this.this$0 = handler;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.handleRoomUpdate(null, this);
    }
}
