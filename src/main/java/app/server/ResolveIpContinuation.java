package app.server;

/**
 * State frame for CaptivePortalServer.resolveIpAddress. It holds the MAC and IP addresses across
 * three suspensions.
 */
@x5.e_2(c = "in.fenvatia.fusionhotspot.server.CaptivePortalServer", f = "CaptivePortalServer.kt", l = {1158, 1171, 1180}, m = "resolveIpAddress")
public final class ResolveIpContinuation extends x5.c_2 {
    public Object result;
    public int label;
    public final CaptivePortalServer this$0;
    public CaptivePortalServer server;
    public String macAddress;
    public String ipAddress;

    public ResolveIpContinuation(CaptivePortalServer this$0, v5.d_2<? super ResolveIpContinuation> completion) {
        super((v5.d_2) completion);
        this.this$0 = this$0;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) {
        this.result = $result;
        // The low bits of label keep the resume point, and the top bit is set before re-entering
        // with this frame.
        this.label |= Integer.MIN_VALUE;
        return CaptivePortalServer.resolveIpAddress(this.this$0, null, this);
    }
}
