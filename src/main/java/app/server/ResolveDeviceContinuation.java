/*
 * Holds the suspended state of CaptivePortalServer.resolveDeviceDefinition, keeping the server and
 * the strings ipAddress, macAddress and devicePrefix across its suspension. Resuming writes
 * result, flags label and re-enters the method with null arguments and this continuation.
 */
package app.server;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "in.fenvatia.fusionhotspot.server.CaptivePortalServer", f = "CaptivePortalServer.kt", l = 1197, m = "resolveDeviceDefinition")
public final class ResolveDeviceContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final CaptivePortalServer this$0;
    public CaptivePortalServer server;
    public String ipAddress;
    public String macAddress;
    public String devicePrefix;

    public ResolveDeviceContinuation(CaptivePortalServer this$0, kotlin.coroutines.Continuation<? super ResolveDeviceContinuation> completion) {
        super((kotlin.coroutines.Continuation) completion);
        this.this$0 = this$0;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) {
        this.result = $result;
        // The sign bit tells the resumed function to continue from its saved label.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.resolveDeviceDefinition(null, null, null, this);
    }
}
