/*
 * Starts the update download when the button is tapped. The button is disabled and dimmed, any old
 * error is hidden and the progress area is shown. A new thread then calls
 * UpdateManager.downloadApk with the release URL and SHA-256. Progress, the finished file and any
 * failure are each handed through runOnUiThread to the three callbacks built for this click,
 * because views may only be changed on the main thread.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.fenvatia.fusionhotspot.MainActivity;
import in.fenvatia.fusionhotspot.utils.UpdateInfo;
import in.fenvatia.fusionhotspot.utils.UpdateManager;

import java.io.File;

import kotlin.Unit;

/**
 * Download button of the overlay built by UpdatePromptCallback: downloads the release on a
 * background thread and feeds DownloadProgressCallback, DownloadCompleteCallback or
 * DownloadErrorCallback on the main thread.
 */
public final class UpdateButtonClickListener implements View.OnClickListener {
    public final MainActivity mainActivity;
    public final TextView updateButton;
    public final LinearLayout progressLayout;
    public final TextView errorText;
    public final UpdateInfo info;
    public final ProgressBar progressBar;
    public final TextView progressText;

    public UpdateButtonClickListener(MainActivity mainActivity, TextView updateButton, LinearLayout progressLayout, TextView errorText, UpdateInfo info, ProgressBar progressBar, TextView progressText) {
        this.mainActivity = mainActivity;
        this.updateButton = updateButton;
        this.progressLayout = progressLayout;
        this.errorText = errorText;
        this.info = info;
        this.progressBar = progressBar;
        this.progressText = progressText;
    }

    @Override
    public final void onClick(View view) {
        // A disabled view does not fire onClick, so a second tap cannot start a parallel download
        // while this one runs.
        updateButton.setEnabled(false);
        updateButton.setAlpha(0.6F);
        errorText.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        DownloadProgressCallback progress = new DownloadProgressCallback(progressBar, progressText, updateButton);
        DownloadCompleteCallback complete = new DownloadCompleteCallback(mainActivity, progressLayout, updateButton, progressText);
        DownloadErrorCallback error = new DownloadErrorCallback(updateButton, progressLayout, errorText);
        new Thread(() -> {
            try {
                // Blocks this worker thread until the file is downloaded. The lambda gets p, done
                // and total for each progress report, and it must return Unit to fit the Kotlin
                // function type.
                File file = UpdateManager.downloadApk(mainActivity, info.getApkUrl(), info.getApkSha256(), (p, done, total) -> {
                    mainActivity.runOnUiThread(() -> progress.invoke(p, done, total));
                    return Unit.INSTANCE;
                });
                mainActivity.runOnUiThread(() -> complete.invoke(file));
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null", so the callback never
                // receives null.
                mainActivity.runOnUiThread(() -> error.invoke(String.valueOf(e.getMessage())));
            }
        }).start();
    }
}
