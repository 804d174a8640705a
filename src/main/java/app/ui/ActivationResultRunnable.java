/*
 * Applies the outcome of a license check to the activation screen. On success it shows a
 * confirmation and, after a delay, marks the license ACTIVE through MainActivity. On failure it
 * re-enables both buttons, restores the activate label and shows the manager's cached status text.
 * Only the failure branch re-enables the buttons.
 */
package app.ui;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import in.fenvatia.fusionhotspot.MainActivity;

import app.auth.LicenseManager;

public final class ActivationResultRunnable implements Runnable {
    public final boolean activated;
    public final TextView btnActivate;
    public final TextView tvStatusMsg;
    public final TextView btnRevalidate;
    public final LicenseManager licenseManager;
    public final MainActivity mainActivity;

    public ActivationResultRunnable(boolean activated, TextView btnActivate, TextView tvStatusMsg, TextView btnRevalidate, LicenseManager licenseManager, MainActivity mainActivity) {
        this.activated = activated;
        this.btnActivate = btnActivate;
        this.tvStatusMsg = tvStatusMsg;
        this.btnRevalidate = btnRevalidate;
        this.licenseManager = licenseManager;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void run() {
        if (activated) {
            btnActivate.setText("ACTIVATED! UNLOCKING...");
            tvStatusMsg.setTextColor(Color.parseColor("#10B981"));
            tvStatusMsg.setText("License Verified! Starting services and opening dashboard...");
            // The 1200 ms delay keeps the success message on screen before the unlock runs.
            new Handler(Looper.getMainLooper()).postDelayed(() -> MainActivity.Companion.applyLicenseStatus(mainActivity, app.auth.LicenseStatus.ACTIVE), 1200L);
        } else {
            btnActivate.setEnabled(true);
            btnRevalidate.setEnabled(true);
            btnActivate.setText("ACTIVATE HOTEL LICENSE");
            // getCachedStatus is read only on failure, so the text shown is whatever the manager
            // holds at that moment.
            String message = licenseManager.getCachedStatus();
            // A null cached status falls back to a generic hint.
            String text = message == null ? "Validation failed. Please verify internet and code." : message;
            tvStatusMsg.setTextColor(Color.parseColor("#EF4444"));
            tvStatusMsg.setText(text);
        }
    }
}
