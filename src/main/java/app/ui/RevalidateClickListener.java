package app.ui;

import android.view.View;
import android.widget.TextView;

import in.fenvatia.fusionhotspot.MainActivity;

/**
 * Shares runLicenseValidation with ActivateClickListener but skips reading the input and the prompt
 * for a missing code.
 */
public final class RevalidateClickListener implements View.OnClickListener {
    public final MainActivity mainActivity;
    public final TextView btnActivate;
    public final TextView btnRevalidate;
    public final TextView tvStatusMsg;

    public RevalidateClickListener(TextView btnActivate, TextView btnRevalidate, TextView tvStatusMsg, MainActivity mainActivity) {
        this.btnActivate = btnActivate;
        this.btnRevalidate = btnRevalidate;
        this.tvStatusMsg = tvStatusMsg;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        // No code given: revalidate the stored license
        MainActivity.Companion.runLicenseValidation(btnActivate, btnRevalidate, tvStatusMsg, mainActivity, null);
    }
}
