package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Receives the error text. It re-enables the button for a retry and hides the progress block.
 */
public final class DownloadErrorCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final TextView btnRetry;
    public final LinearLayout progressLayout;
    public final TextView tvErrorMsg;

    public DownloadErrorCallback(TextView textView, LinearLayout linearLayout, TextView textView2) {
        super(1);
        this.btnRetry = textView;
        this.progressLayout = linearLayout;
        this.tvErrorMsg = textView2;
    }

    @Override
    public final Object invoke(Object obj) {
        String errorMsg = (String) obj;
        btnRetry.setEnabled(true);
        btnRetry.setAlpha(1.0F);
        btnRetry.setText("RETRY UPDATE");
        progressLayout.setVisibility(8);
        // The message is shown as given, and the error line becomes visible only now.
        tvErrorMsg.setText(errorMsg);
        tvErrorMsg.setVisibility(0);
        return kotlin.Unit.INSTANCE;
    }
}
