/*
 * Holds the suspended state of CaptivePortalServer.resolveIpAddress, keeping the server and the
 * strings macAddress and ipAddress across its suspensions. Resuming stores the result and
 * re-enters the method.
 */
package app.server;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "in.fenvatia.fusionhotspot.server.CaptivePortalServer", f = "CaptivePortalServer.kt", l = {1158, 1171, 1180}, m = "resolveIpAddress")
public final class ResolveIpContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final CaptivePortalServer this$0;
    public CaptivePortalServer server;
    public String macAddress;
    public String ipAddress;

    public ResolveIpContinuation(CaptivePortalServer this$0, kotlin.coroutines.Continuation<? super ResolveIpContinuation> completion) {
        super((kotlin.coroutines.Continuation) completion);
        this.this$0 = this$0;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        // Flags label as a resumption, then re-enters resolveIpAddress with a null argument and
        // this continuation.
        return this.this$0.resolveIpAddress(null, this);
    }
}
