/*
 * Builds and shows a full-screen mandatory update screen when an update check delivers release
 * info. invoke first clears the activity's updateCheckStarted flag. Only if info is present and
 * the activity is still alive does it remove any earlier overlay and build a nested tree: overlay,
 * scroll view, container and card. The card holds the version details, release notes, a hidden
 * progress block, a hidden error line and a download button, and the tree is attached to the
 * window's decor view. UpdateButtonClickListener receives the views it must update, and the
 * overlay is kept in mandatoryUpdateView so the next call can replace it.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import in.fenvatia.fusionhotspot.MainActivity;
import in.fenvatia.fusionhotspot.utils.UpdateInfo;

/**
 * One-argument callback (super(1)) that receives UpdateInfo or null and builds a full-screen
 * update overlay on the decor view. Every path returns Unit.
 */
public final class UpdatePromptCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    /**
     * Supplies the window, and holds the two fields this callback writes: updateCheckStarted and
     * mandatoryUpdateView.
     */
    public final MainActivity mainActivity;

    public UpdatePromptCallback(MainActivity mainActivity) {
        super(1);
        this.mainActivity = mainActivity;
    }

    @Override
    public final Object invoke(Object o) {
        // A null argument passes the cast and means no update; any other value that is not an
        // UpdateInfo throws here.
        UpdateInfo info = (UpdateInfo) o;
        MainActivity activity = this.mainActivity;
        // Cleared before the guard, so the flag is reset on every call, including calls that build
        // no overlay.
        activity.updateCheckStarted = false;
        // Views are added only to an activity that is neither finishing nor destroyed, so a late
        // result for a closing screen does nothing.
        if (info != null && !activity.isFinishing() && !activity.isDestroyed()) {
            View decorView = activity.getWindow().getDecorView();
            ViewGroup root;
            // Only a ViewGroup can take a child view; if the decor view is not one, root stays
            // null and the call ends with only the flag cleared.
            if (decorView instanceof ViewGroup) {
                root = (ViewGroup) decorView;
            } else {
                root = null;
            }
            if (root != null) {
                // Drop an overlay that is still shown before adding a new one
                FrameLayout oldOverlay = activity.mandatoryUpdateView;
                if (oldOverlay != null) {
                    // Without this removal, a second update result would stack a second overlay
                    // over the first.
                    root.removeView(oldOverlay);
                }
                // Both fonts are loaded once and shared by every text view in the card.
                Typeface headingFont = androidx.core.content.res.ResourcesCompat.getFont(activity, in.fenvatia.fusionhotspot.R.font.lt_wave);
                Typeface monoFont = androidx.core.content.res.ResourcesCompat.getFont(activity, in.fenvatia.fusionhotspot.R.font.lt_wave_mono);
                FrameLayout overlay = new FrameLayout(activity);
                // MATCH_PARENT in both directions makes the overlay cover the whole window.
                overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                overlay.setBackgroundColor(Color.parseColor("#090D14"));
                // A clickable, focusable overlay takes touches and focus itself, so views
                // underneath cannot be used while it is shown.
                overlay.setClickable(true);
                overlay.setFocusable(true);
                ScrollView scrollView = new ScrollView(activity);
                scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Fill-viewport stretches the container to at least the screen height, so its
                // CENTER gravity centres a short card vertically; a taller card scrolls instead.
                scrollView.setFillViewport(true);
                LinearLayout container = new LinearLayout(activity);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setGravity(Gravity.CENTER);
                // FrameLayout params fit here because ScrollView is a FrameLayout subclass; the
                // params type must match the parent's layout type.
                container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                // Padding, margins, stroke widths and the dot size in this builder are raw pixels,
                // while the setTextSize values are in sp.
                container.setPadding(32, 40, 32, 40);
                LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setGravity(Gravity.CENTER);
                card.setPadding(36, 36, 36, 36);
                // LinearLayout params are used because the card's parent is the vertical
                // container; the width fills it and the height wraps the card's content.
                card.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                GradientDrawable cardBackground = new GradientDrawable();
                cardBackground.setColor(Color.parseColor("#121824"));
                cardBackground.setCornerRadius(32.0F);
                cardBackground.setStroke(2, Color.parseColor("#3B82F6"));
                card.setBackground(cardBackground);
                LinearLayout badge = new LinearLayout(activity);
                badge.setOrientation(LinearLayout.HORIZONTAL);
                badge.setGravity(Gravity.CENTER);
                badge.setPadding(24, 10, 24, 10);
                // A wrap-content width keeps the badge only as wide as the dot plus the label, and
                // the card's CENTER gravity centres it.
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                badgeParams.bottomMargin = 20;
                badge.setLayoutParams(badgeParams);
                GradientDrawable badgeBackground = new GradientDrawable();
                badgeBackground.setColor(Color.parseColor("#1E293B"));
                // This radius exceeds half the badge height, so GradientDrawable rounds both ends
                // fully.
                badgeBackground.setCornerRadius(100.0F);
                badgeBackground.setStroke(1, Color.parseColor("#3B82F6"));
                badge.setBackground(badgeBackground);
                View badgeDot = new View(activity);
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(16, 16);
                dotParams.gravity = Gravity.CENTER_VERTICAL;
                // The 12 px right margin separates the dot from the label that follows it in the
                // horizontal badge.
                dotParams.rightMargin = 12;
                badgeDot.setLayoutParams(dotParams);
                GradientDrawable dotBackground = new GradientDrawable();
                // An oval draws the 16x16 px dot as a circle.
                dotBackground.setShape(GradientDrawable.OVAL);
                dotBackground.setColor(Color.parseColor("#3B82F6"));
                badgeDot.setBackground(dotBackground);
                badge.addView(badgeDot);
                TextView badgeLabel = new TextView(activity);
                badgeLabel.setText("MANDATORY SYSTEM UPDATE");
                badgeLabel.setTextSize(10.0F);
                badgeLabel.setTextColor(Color.parseColor("#93C5FD"));
                badgeLabel.setTypeface(monoFont);
                // Letter spacing is in ems, so 0.15 adds 15% of the text size between characters.
                badgeLabel.setLetterSpacing(0.15F);
                badge.addView(badgeLabel);
                // Children go into the card in display order: badge, icon, title, subtitle,
                // version row, notes, progress block, error line, button.
                card.addView(badge);
                TextView icon = new TextView(activity);
                icon.setText("\ud83d\ude80");
                icon.setTextSize(42.0F);
                icon.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                iconParams.bottomMargin = 12;
                icon.setLayoutParams(iconParams);
                card.addView(icon);
                TextView title = new TextView(activity);
                // String concatenation prints a null version name as "null", giving "UPDATE
                // vnull".
                title.setText("UPDATE v" + info.getLatestVersionName());
                title.setTextSize(20.0F);
                title.setTextColor(Color.parseColor("#FFFFFF"));
                title.setTypeface(headingFont);
                title.setGravity(Gravity.CENTER);
                title.setLetterSpacing(0.05F);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleParams.bottomMargin = 8;
                title.setLayoutParams(titleParams);
                card.addView(title);
                TextView subtitle = new TextView(activity);
                subtitle.setText("A new official release is ready for your Roomgate Gateway.");
                subtitle.setTextSize(12.0F);
                subtitle.setTextColor(Color.parseColor("#94A3B8"));
                subtitle.setTypeface(monoFont);
                subtitle.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                subtitleParams.bottomMargin = 20;
                subtitle.setLayoutParams(subtitleParams);
                card.addView(subtitle);
                LinearLayout versionRow = new LinearLayout(activity);
                versionRow.setOrientation(LinearLayout.HORIZONTAL);
                versionRow.setPadding(20, 14, 20, 14);
                versionRow.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams versionRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                versionRowParams.bottomMargin = 16;
                versionRow.setLayoutParams(versionRowParams);
                GradientDrawable versionRowBackground = new GradientDrawable();
                versionRowBackground.setColor(Color.parseColor("#0B101B"));
                versionRowBackground.setCornerRadius(14.0F);
                versionRowBackground.setStroke(1, Color.parseColor("#1E293B"));
                versionRow.setBackground(versionRowBackground);
                TextView currentVersion = new TextView(activity);
                // The current-version text is a fixed literal, not read from the installed
                // package.
                currentVersion.setText("Current: v1.2.7");
                currentVersion.setTextSize(11.0F);
                currentVersion.setTextColor(Color.parseColor("#64748B"));
                currentVersion.setTypeface(monoFont);
                TextView arrow = new TextView(activity);
                arrow.setText("  \u2794  ");
                arrow.setTextSize(11.0F);
                arrow.setTextColor(Color.parseColor("#3B82F6"));
                arrow.setTypeface(monoFont);
                TextView newVersion = new TextView(activity);
                newVersion.setText("New: v" + info.getLatestVersionName());
                newVersion.setTextSize(11.0F);
                newVersion.setTextColor(Color.parseColor("#10B981"));
                newVersion.setTypeface(monoFont);
                // Insertion order sets the left-to-right order: current version, arrow, new
                // version.
                versionRow.addView(currentVersion);
                versionRow.addView(arrow);
                versionRow.addView(newVersion);
                card.addView(versionRow);
                LinearLayout notesBox = new LinearLayout(activity);
                notesBox.setOrientation(LinearLayout.VERTICAL);
                notesBox.setPadding(20, 16, 20, 16);
                LinearLayout.LayoutParams notesBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                notesBoxParams.bottomMargin = 20;
                notesBox.setLayoutParams(notesBoxParams);
                GradientDrawable notesBoxBackground = new GradientDrawable();
                notesBoxBackground.setColor(Color.parseColor("#0B101B"));
                notesBoxBackground.setCornerRadius(14.0F);
                notesBoxBackground.setStroke(1, Color.parseColor("#1E293B"));
                notesBox.setBackground(notesBoxBackground);
                TextView notesTitle = new TextView(activity);
                notesTitle.setText("RELEASE HIGHLIGHTS");
                notesTitle.setTextSize(10.0F);
                notesTitle.setTextColor(Color.parseColor("#3B82F6"));
                notesTitle.setTypeface(monoFont);
                notesTitle.setLetterSpacing(0.1F);
                LinearLayout.LayoutParams notesTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                notesTitleParams.bottomMargin = 6;
                notesTitle.setLayoutParams(notesTitleParams);
                TextView notesText = new TextView(activity);
                // Release notes are shown as given; TextView treats null text as empty.
                notesText.setText(info.getReleaseNotes());
                notesText.setTextSize(12.0F);
                notesText.setTextColor(Color.parseColor("#CBD5E1"));
                notesText.setTypeface(monoFont);
                // A 1.25 multiplier adds a quarter of a line's height between lines of the notes.
                notesText.setLineSpacing(0.0F, 1.25F);
                notesBox.addView(notesTitle);
                notesBox.addView(notesText);
                card.addView(notesBox);
                // Hidden until the download starts
                LinearLayout progressLayout = new LinearLayout(activity);
                progressLayout.setOrientation(LinearLayout.VERTICAL);
                // GONE, so the block takes no space in the card until it is made visible.
                progressLayout.setVisibility(View.GONE);
                LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                progressLayoutParams.bottomMargin = 20;
                progressLayout.setLayoutParams(progressLayoutParams);
                // The horizontal style attribute gives a bar; the plain constructor would give a
                // spinning indicator.
                ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setIndeterminate(false);
                // The bar is determinate with a 0 to 100 range, so a percentage can be passed to
                // setProgress unchanged.
                progressBar.setMax(100);
                progressBar.setProgress(0);
                // Tinting only the progress layer leaves the bar's track in its theme colour.
                progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#3B82F6")));
                LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                progressBarParams.bottomMargin = 8;
                progressBar.setLayoutParams(progressBarParams);
                TextView progressText = new TextView(activity);
                // This text is seen only once progressLayout is made visible, since it sits inside
                // that hidden block.
                progressText.setText("Connecting to Roomgate update server...");
                progressText.setTextSize(11.0F);
                progressText.setTextColor(Color.parseColor("#94A3B8"));
                progressText.setTypeface(monoFont);
                progressText.setGravity(Gravity.CENTER);
                progressLayout.addView(progressBar);
                progressLayout.addView(progressText);
                card.addView(progressLayout);
                TextView errorText = new TextView(activity);
                // Starts hidden and empty; it takes space in the card only once it is made visible
                // with text.
                errorText.setVisibility(View.GONE);
                errorText.setTextSize(11.0F);
                errorText.setTextColor(Color.parseColor("#EF4444"));
                errorText.setTypeface(monoFont);
                errorText.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams errorTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                errorTextParams.bottomMargin = 14;
                errorText.setLayoutParams(errorTextParams);
                card.addView(errorText);
                TextView updateButton = new TextView(activity);
                updateButton.setText("\u26a1 DOWNLOAD & UPDATE NOW");
                updateButton.setTextSize(13.0F);
                updateButton.setTextColor(Color.WHITE);
                updateButton.setTypeface(headingFont);
                updateButton.setGravity(Gravity.CENTER);
                updateButton.setPadding(20, 18, 20, 18);
                updateButton.setLetterSpacing(0.05F);
                // No bottom margin is set: the button is the card's last child, and the card's own
                // padding spaces it from the edge.
                updateButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                GradientDrawable buttonBackground = new GradientDrawable();
                buttonBackground.setColor(Color.parseColor("#2563EB"));
                buttonBackground.setCornerRadius(16.0F);
                updateButton.setBackground(buttonBackground);
                // The listener receives the button, the hidden progress block with its bar and
                // text, the error line and the update info, so a click can drive the download
                // display without looking the views up.
                updateButton.setOnClickListener(new UpdateButtonClickListener(activity, updateButton, progressLayout, errorText, info, progressBar, progressText));
                card.addView(updateButton);
                // The tree is assembled from the inside out; nothing is on screen until the
                // overlay is added to root.
                container.addView(card);
                scrollView.addView(container);
                overlay.addView(scrollView);
                // Added last to the decor view, the overlay draws above its existing children.
                root.addView(overlay);
                // Kept so the next call can find and remove this overlay before adding its
                // replacement.
                activity.mandatoryUpdateView = overlay;
            }
        }
        // Kotlin Function1 needs a return value; Unit is returned whether or not an overlay was
        // built.
        return kotlin.Unit.INSTANCE;
    }
}
