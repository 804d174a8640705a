/*
 * Kotlin one-argument callback run when an update download finishes. It records the downloaded
 * file on the activity, turns the progress area into a ready install button, then starts
 * installation at once through UpdateManager.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.fenvatia.fusionhotspot.MainActivity;
import in.fenvatia.fusionhotspot.utils.UpdateManager;

import java.io.File;

public final class DownloadCompleteCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final MainActivity mainActivity;
    public final LinearLayout progressLayout;
    public final TextView btnInstall;
    public final TextView tvStatusMsg;

    public DownloadCompleteCallback(MainActivity mainActivity, LinearLayout progressLayout, TextView btnInstall, TextView tvStatusMsg) {
        super(1);
        this.mainActivity = mainActivity;
        this.progressLayout = progressLayout;
        this.btnInstall = btnInstall;
        this.tvStatusMsg = tvStatusMsg;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a File; any other type fails this cast before any view changes.
        File apkFile = (File) obj;
        // Stored on the activity before installApk runs, so the file stays reachable from the
        // activity after this callback returns.
        mainActivity.pendingApkFile = apkFile;
        progressLayout.setVisibility(View.GONE);
        btnInstall.setEnabled(true);
        btnInstall.setAlpha(1.0F);
        btnInstall.setText("INSTALL UPDATE NOW");
        // A new drawable replaces the button's background rather than recolouring the old one.
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#10B981"));
        background.setCornerRadius(16.0F);
        btnInstall.setBackground(background);
        tvStatusMsg.setText("Download verified & complete!");
        UpdateManager.INSTANCE.installApk(mainActivity, apkFile);
        return kotlin.Unit.INSTANCE;
    }
}
