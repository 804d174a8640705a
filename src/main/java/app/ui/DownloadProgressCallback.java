/*
 * Kotlin three-argument callback that reports download progress. It takes a percentage, the bytes
 * downloaded and the total bytes, moves the progress bar, and writes both a detailed byte count
 * and a short percentage status.
 */
package app.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import java.util.Locale;

public final class DownloadProgressCallback extends Lambda<Unit> implements Function3<Integer, Long, Long, Unit> {
    public final ProgressBar progressBar;
    public final TextView tvProgressDetail;
    public final TextView tvStatus;

    public DownloadProgressCallback(ProgressBar progressBar, TextView tvProgressDetail, TextView tvStatus) {
        super(3);
        this.progressBar = progressBar;
        this.tvProgressDetail = tvProgressDetail;
        this.tvStatus = tvStatus;
    }

    @Override
    public final Unit invoke(Integer progress, Long downloaded, Long total) {
        int percent = progress.intValue();
        long downloadedBytes = downloaded.longValue();
        long totalBytes = total.longValue();
        progressBar.setProgress(percent);
        Locale locale = Locale.US;
        // Bytes shown as MiB
        String downloadedMb = String.format(locale, "%.1f", downloadedBytes / 1.048576E06);
        String totalMb = String.format(locale, "%.1f", totalBytes / 1.048576E06);
        String detail = new StringBuilder().append("Downloading: ").append(downloadedMb).append(" MB / ").append(totalMb).append(" MB (").append(percent).append("%)").toString();
        tvProgressDetail.setText(detail);
        String status = "DOWNLOADING (" + percent + "%)...";
        tvStatus.setText(status);
        return Unit.INSTANCE;
    }
}
