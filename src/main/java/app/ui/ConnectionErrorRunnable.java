/*
 * Resets the activation screen after a license check fails with an exception: both buttons are
 * enabled again, the activate label is restored and the exception's message is shown.
 */
package app.ui;

import android.graphics.Color;
import android.widget.TextView;

public final class ConnectionErrorRunnable implements Runnable {
    public final TextView btnActivate;
    public final TextView btnRevalidate;
    public final Exception exception;
    public final TextView tvStatusMsg;

    public ConnectionErrorRunnable(TextView btnActivate, TextView btnRevalidate, TextView tvStatusMsg, Exception exception) {
        this.btnActivate = btnActivate;
        this.btnRevalidate = btnRevalidate;
        this.tvStatusMsg = tvStatusMsg;
        this.exception = exception;
    }

    @Override
    public final void run() {
        btnActivate.setEnabled(true);
        btnRevalidate.setEnabled(true);
        btnActivate.setText("ACTIVATE HOTEL LICENSE");
        tvStatusMsg.setTextColor(Color.parseColor("#EF4444"));
        // A null message still prints, because string concatenation turns it into "null".
        tvStatusMsg.setText("Connection Exception: " + exception.getMessage());
    }
}
