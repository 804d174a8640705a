/*
 * Keeps an in-memory, newest-first activity log in static state shared by the whole process. log
 * stamps each event with a sequential id and an HH:mm:ss time, uppercases its category and level,
 * pushes it onto the head of a concurrent deque capped at 200 entries, and mirrors it to Android
 * logcat. recentEntries and latestEntries read from the head and can keep a single category, while
 * clear empties the deque and then records that it did. The static initializer must create every
 * shared field before it writes its three startup entries, which get ids 1 to 3.
 */
package app.server;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

public final class ActivityLog {
    public static final ActivityLog instance;
    public static final AtomicLong idCounter;
    /**
     * The head holds the newest entry and the tail the oldest, so reading from the head returns
     * entries newest first.
     */
    public static final ConcurrentLinkedDeque<ActivityLogEntry> entries;
    /**
     * SimpleDateFormat is not thread-safe, so every format call takes a lock on this object.
     */
    public static final SimpleDateFormat timeFormat;

    static {
        instance = new ActivityLog();
        idCounter = new AtomicLong(1L);
        entries = new ConcurrentLinkedDeque<>();
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        log(instance, "SYSTEM", "SUCCESS", "HotelPulse Edge Engine initialized & online");
        log(instance, "ROUTER", "INFO", "MikroTik RouterOS 7 gateway connected (192.168.110.1)");
        log(instance, "SYSTEM", "INFO", "Captive Portal on :8080 | Dashboard on :8081");
    }

    public static List<ActivityLogEntry> recentEntries(int count, String category) {
        final class CategoryFilter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
            final String category;

            CategoryFilter(String category) {
                super(1);
                this.category = category;
            }

            @Override
            public final Object invoke(Object entry) {
                return kotlin.text.StringsKt.equals(((ActivityLogEntry) entry).getCategory(), this.category, false);
            }
        }

        ConcurrentLinkedDeque<ActivityLogEntry> entries = ActivityLog.entries;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entries, "<this>");
        kotlin.sequences.Sequence<ActivityLogEntry> sequence = kotlin.collections.CollectionsKt.asSequence(entries);
        kotlin.sequences.Sequence<ActivityLogEntry> filteredSequence;
        // Matching is case-sensitive against stored categories, which log uppercases: "ROUTER"
        // keeps router entries, "router" keeps none. Only null, blank or exactly "ALL" skips
        // filtering.
        if (category != null && !kotlin.text.StringsKt.isBlank(category) && !kotlin.text.StringsKt.equals(category, "ALL", false)) {
            filteredSequence = kotlin.sequences.SequencesKt.filter(sequence, new CategoryFilter(category));
        } else {
            filteredSequence = sequence;
        }
        // The sequence is lazy, so a negative count is rejected before any entry is visited. A
        // count of 0 yields an empty list.
        if (count < 0) {
            String errorMessage = "Requested element count " + count + " is less than zero.";
            throw new IllegalArgumentException(errorMessage);
        }
        // Walks from the head and stops after count matches, so count 5 over 12 entries gives the
        // 5 newest. The deque's iterator tolerates log calls running at the same time.
        return kotlin.sequences.SequencesKt.toList(kotlin.sequences.SequencesKt.take(filteredSequence, count));
    }

    public static List<ActivityLogEntry> latestEntries() {
        // Returns up to the 60 newest entries across all categories.
        return recentEntries(60, null);
    }

    public static void log(ActivityLog self, String category, String level, String message) {
        // A null message fails here, and a null category or level fails at toUpperCase below.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        long timestamp = System.currentTimeMillis();
        String formattedTime;
        synchronized (timeFormat) {
            formattedTime = timeFormat.format(new Date(timestamp));
        }
        // getAndIncrement gives each entry a distinct, increasing id. The details field is always
        // empty here.
        ActivityLogEntry entry = new ActivityLogEntry(
                idCounter.getAndIncrement(),
                formattedTime,
                category.toUpperCase(Locale.ROOT),
                level.toUpperCase(Locale.ROOT),
                message,
                timestamp,
                ""
        );
        entries.addFirst(entry);
        // Keep only the newest 200 entries
        while (entries.size() > 200) {
            // Removing from the tail drops the oldest entry. Normally this runs once per call,
            // taking the size from 201 back to 200.
            entries.pollLast();
        }
        Log.i("ActivityLog", "[" + entry.getCategory() + "][" + entry.getLevel() + "] " + message);
    }

    public static void log(String category, String level, String message) {
        log(instance, category, level, message);
    }

    public final void clear() {
        // Only the entries are reset, not idCounter, so the "cleared" entry written next continues
        // the id sequence and is the sole entry until more logging.
        entries.clear();
        log(this, "SYSTEM", "INFO", "Activity logs cleared by administrator");
    }
}
