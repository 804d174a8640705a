/*
 * Handles a tap on the activate button: it reads the typed registration code and normalises it. A
 * blank code gets a prompt; any other code is passed, with the buttons and status view, to
 * MainActivity.Companion.runLicenseValidation. RevalidateClickListener makes that same call with a
 * null code.
 */
package app.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import in.fenvatia.fusionhotspot.MainActivity;

import java.util.Locale;

public final class ActivateClickListener implements View.OnClickListener {
    public final MainActivity mainActivity;
    public final EditText etCode;
    public final TextView tvStatusMsg;
    public final TextView btnActivate;
    public final TextView btnRevalidate;

    public ActivateClickListener(EditText etCode, TextView tvStatusMsg, TextView btnActivate, TextView btnRevalidate, MainActivity mainActivity) {
        this.etCode = etCode;
        this.tvStatusMsg = tvStatusMsg;
        this.btnActivate = btnActivate;
        this.btnRevalidate = btnRevalidate;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        // Trims, then upper-cases with Locale.ROOT so case mapping does not follow the device
        // language; for example " ab12 " becomes "AB12".
        String code = kotlin.text.StringsKt.trim(etCode.getText().toString()).toString().toUpperCase(Locale.ROOT);
        // A blank code starts no activation; the prompt is shown instead.
        if (kotlin.text.StringsKt.isBlank(code)) {
            tvStatusMsg.setVisibility(View.VISIBLE);
            tvStatusMsg.setTextColor(Color.parseColor("#EF4444"));
            tvStatusMsg.setText("Please enter your Hotel Registration Code");
        } else {
            MainActivity.Companion.runLicenseValidation(btnActivate, btnRevalidate, tvStatusMsg, mainActivity, code);
        }
    }
}
