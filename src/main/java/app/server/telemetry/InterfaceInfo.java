/*
 * Describes one network interface as a value object holding a name, a type, running and WAN flags,
 * and a display label. The constructor rejects only a null label. equals compares all five fields
 * null-safely, while hashCode folds them in the same order and throws if any string field is null.
 */
package app.server.telemetry;

/**
 * Immutable snapshot of one network interface with a display label. Equality covers every field.
 */
public final class InterfaceInfo {
    public final boolean running;
    public final boolean isWan;
    public final String name;
    public final String label;
    public final String type;

    /**
     * running and isWan are adjacent booleans, so swapping them compiles silently.
     */
    public InterfaceInfo(String name, String type, boolean running, boolean isWan, String label) {
        // checkNotNullParameter throws when label is null, but name and type pass unchecked, so
        // such an instance still works with equals and fails only in hashCode.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(label, "label");
        this.name = name;
        this.type = type;
        this.running = running;
        this.isWan = isWan;
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final String getType() {
        return this.type;
    }

    public final boolean isWan() {
        return this.isWan;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof InterfaceInfo)) {
            return false;
        }
        InterfaceInfo other = (InterfaceInfo) object;
        // A null name on both sides counts as equal here, because areEqual treats two nulls as
        // equal.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.name, other.name)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.type, other.type)) {
            return false;
        }
        if (this.running != other.running) {
            return false;
        }
        if (this.isWan != other.isWan) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.label, other.label);
    }

    public int hashCode() {
        // name and label must be non-null or hashCode throws.
        int result = this.name.hashCode() * 31;
        result = (this.type.hashCode() + result) * 31;
        // Boolean.hashCode yields 1231 for true and 1237 for false, so flipping running changes
        // the final hash even when all strings match.
        result = (Boolean.hashCode(this.running) + result) * 31;
        result = (Boolean.hashCode(this.isWan) + result) * 31;
        return this.label.hashCode() + result;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("InterfaceInfo(name=");
        sb.append(this.name);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", running=");
        sb.append(this.running);
        sb.append(", isWan=");
        sb.append(this.isWan);
        sb.append(", label=");
        // append returns the builder, so the label, the closing parenthesis and the final string
        // are produced in one chain.
        return sb.append(this.label).append(")").toString();
    }
}
