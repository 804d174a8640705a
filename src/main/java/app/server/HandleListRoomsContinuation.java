/*
 * Holds the suspended state of PmsEdgeHandler.handleListRooms, which takes no argument besides
 * this continuation. Resuming stores the result, flags label and re-enters the method.
 */
package app.server;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {256}, m = "handleListRooms")
public final class HandleListRoomsContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public PmsEdgeHandler handler;
    public final PmsEdgeHandler this$0;

    // completion is the caller's continuation and receives the final result.
    public HandleListRoomsContinuation(PmsEdgeHandler handler, kotlin.coroutines.Continuation<? super HandleListRoomsContinuation> completion) {
        super((kotlin.coroutines.Continuation) completion);
        this.this$0 = handler;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.handleListRooms(this);
    }
}
