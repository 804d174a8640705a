package app.server;

import java.io.Serializable;

/**
 * State frame for CaptivePortalServer.authorizeGuest. It holds the server, two session objects,
 * the guest name and a temporary value across four suspension points.
 */
@x5.e_2(c = "in.fenvatia.fusionhotspot.server.CaptivePortalServer", f = "CaptivePortalServer.kt", l = {1002, 1015, 1024, 1029}, m = "authorizeGuest")
public final class AuthorizeGuestContinuation extends x5.c_2 {
    public Object result;
    public final CaptivePortalServer this$0;
    public int label;
    public CaptivePortalServer server;
    public e6.q_2 sessionA;
    public e6.q_2 sessionB;
    public String guestName;
    public Serializable tempUri;

    public AuthorizeGuestContinuation(CaptivePortalServer this$0, v5.d_2<? super AuthorizeGuestContinuation> completion) {
        super((v5.d_2) completion);
        this.this$0 = this$0;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) {
        this.result = $result;
        // The low bits of label keep the resume point, and the top bit is set before re-entering
        // with this frame.
        this.label |= Integer.MIN_VALUE;
        return CaptivePortalServer.authorizeGuest(this.this$0, null, null, null, this);
    }
}
