/*
 * Listens on port 8080 and answers every request with a redirect to the same path and query on a
 * fixed HTTPS base, so /login?room=12 becomes the base followed by /login?room=12. The constructor
 * installs the pooled runner and starts listening, and serve builds the Location header.
 */
package app.server;

import android.util.Log;

import java.io.IOException;

public final class HttpRedirectServer extends fi.iki.elonen.NanoHTTPD {
    public final String redirectTarget;

    public HttpRedirectServer() {
        super(8080);
        this.redirectTarget = "https://wifi.hotspot.example:8443";
        try {
            // The runner must be set before start, because start begins accepting connections and
            // hands each one to the runner.
            this.asyncRunner = new ExecutorAsyncRunner();
            // Started with NanoHTTPD's socket read timeout; a start failure is only printed,
            // leaving an object that serves nothing.
            this.start(SOCKET_READ_TIMEOUT, false);
            Log.i("HP-Redirect", "HTTP->HTTPS redirect server on port 8080 -> " + this.redirectTarget);
        } catch (IOException e) {
            System.err.println("Couldn't start HTTP redirect server:\n" + e);
        }
    }

    @Override
    public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "session");
        String queryParams = session.getQueryParameterString();
        StringBuilder sb = new StringBuilder();
        sb.append(this.redirectTarget);
        sb.append(session.getUri());
        // A null or empty query adds no question mark, so /status redirects to the base followed
        // by /status.
        if (queryParams != null && queryParams.length() != 0) {
            sb.append('?');
            sb.append(queryParams);
        }
        String location = sb.toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(location, "toString(...)");
        // Strip CR/LF to prevent header injection
        String sanitized = kotlin.text.StringsKt.replace(
                kotlin.text.StringsKt.replace(location, "\r", "", false),
                "\n",
                "", false
        );
        // REDIRECT is NanoHTTPD's 301 status. The body is empty, and the client follows the
        // Location header instead.
        fi.iki.elonen.NanoHTTPD.Response response = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(
                fi.iki.elonen.NanoHTTPD.Response.Status.REDIRECT,
                "text/html",
                ""
        );
        response.addHeader("Location", sanitized);
        // These two headers stop content-type sniffing and framing by other origins.
        response.addHeader("X-Content-Type-Options", "nosniff");
        response.addHeader("X-Frame-Options", "SAMEORIGIN");
        return response;
    }
}
