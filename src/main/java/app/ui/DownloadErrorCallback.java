/*
 * Kotlin one-argument callback for a failed update download. It takes the error text, hides the
 * progress block, shows the text in the error view, and turns the button back into an enabled,
 * fully opaque retry control.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class DownloadErrorCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final TextView btnRetry;
    public final LinearLayout progressLayout;
    public final TextView tvErrorMsg;

    public DownloadErrorCallback(TextView btnRetry, LinearLayout progressLayout, TextView tvErrorMsg) {
        super(1);
        this.btnRetry = btnRetry;
        this.progressLayout = progressLayout;
        this.tvErrorMsg = tvErrorMsg;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument is cast to String, so a null message passes and TextView shows it as empty
        // text.
        String errorMsg = (String) obj;
        btnRetry.setEnabled(true);
        btnRetry.setAlpha(1.0F);
        btnRetry.setText("RETRY UPDATE");
        progressLayout.setVisibility(View.GONE);
        tvErrorMsg.setText(errorMsg);
        tvErrorMsg.setVisibility(View.VISIBLE);
        return kotlin.Unit.INSTANCE;
    }
}
