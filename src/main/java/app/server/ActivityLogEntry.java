/*
 * Holds one immutable activity-log record with value semantics: seven public final fields set once
 * by the constructor, each with a getter. equals and hashCode use every field, so two entries
 * match only when all seven agree. toString prints the fields in declaration order.
 */
package app.server;

public final class ActivityLogEntry {
    public final long id;
    public final long timestamp;
    public final String timeFormatted;
    public final String category;
    public final String level;
    public final String message;
    public final String details;

    /**
     * The argument order differs from the field order: the formatted time comes second and the
     * epoch timestamp sixth. Only message is checked for null.
     */
    public ActivityLogEntry(long id, String timeFormatted, String category, String level, String message, long timestamp, String details) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        this.id = id;
        this.timestamp = timestamp;
        this.timeFormatted = timeFormatted;
        this.category = category;
        this.level = level;
        this.message = message;
        this.details = details;
    }

    public final String getCategory() {
        return this.category;
    }

    public final String getDetails() {
        return this.details;
    }

    public final long getId() {
        return this.id;
    }

    public final String getLevel() {
        return this.level;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getTimeFormatted() {
        return this.timeFormatted;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Compares the primitive id and timestamp first, then the strings with null-tolerant equality.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ActivityLogEntry)) {
            return false;
        }
        ActivityLogEntry other = (ActivityLogEntry) object;
        if (this.id != other.id) {
            return false;
        }
        if (this.timestamp != other.timestamp) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.timeFormatted, other.timeFormatted)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.category, other.category)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.level, other.level)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.message, other.message)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.details, other.details);
    }

    /**
     * Folds the fields in order with multiplier 31. For id 1 and timestamp 0, the first step gives
     * 1 * 31 = 31 and the next (0 + 31) * 31 = 961, and so on. Unlike equals, a null string field
     * other than message makes this throw.
     */
    public int hashCode() {
        int result = Long.hashCode(this.id) * 31;
        result = (Long.hashCode(this.timestamp) + result) * 31;
        result = (this.timeFormatted.hashCode() + result) * 31;
        result = (this.category.hashCode() + result) * 31;
        result = (this.level.hashCode() + result) * 31;
        result = (this.message.hashCode() + result) * 31;
        return this.details.hashCode() + result;
    }

    /**
     * The output reads like ActivityLogEntry(id=3, timestamp=..., category=SYSTEM, ...), and null
     * fields print as "null".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ActivityLogEntry(id=");
        sb.append(this.id);
        sb.append(", timestamp=");
        sb.append(this.timestamp);
        sb.append(", timeFormatted=");
        sb.append(this.timeFormatted);
        sb.append(", category=");
        sb.append(this.category);
        sb.append(", level=");
        sb.append(this.level);
        sb.append(", message=");
        sb.append(this.message);
        sb.append(", details=");
        return sb.append(this.details).append(")").toString();
    }
}
