/*
 * Models one timestamped throughput reading for a named interface as a value object. equals checks
 * the timestamp, then the formatted time, then the four doubles through Double.compare, then the
 * interface name, and returns false at the first mismatch. hashCode folds those same seven fields
 * in the same order, so samples that compare equal always hash alike. toString prints every field
 * in constructor order.
 */
package app.server.telemetry;

/**
 * Immutable reading of one interface's throughput at one moment: rates in Mbps and running totals
 * in GB. Equality and hash cover every field.
 */
public final class BandwidthSample {
    public final double rxMbps;
    public final double totalRxGB;
    public final double totalTxGB;
    public final String interfaceName;
    public final long timestamp;
    public final String timeFormatted;
    public final double txMbps;

    /**
     * rxMbps, txMbps, totalRxGB and totalTxGB are adjacent doubles, so swapping any two still
     * compiles and silently mislabels the data.
     */
    public BandwidthSample(long timestamp, String timeFormatted, double rxMbps, double txMbps, double totalRxGB, double totalTxGB, String interfaceName) {
        this.timestamp = timestamp;
        this.timeFormatted = timeFormatted;
        this.rxMbps = rxMbps;
        this.txMbps = txMbps;
        this.totalRxGB = totalRxGB;
        this.totalTxGB = totalTxGB;
        this.interfaceName = interfaceName;
    }

    public final String getInterfaceName() {
        return this.interfaceName;
    }

    public final double getRxMbps() {
        return this.rxMbps;
    }

    public final String getTimeFormatted() {
        return this.timeFormatted;
    }

    public final double getTotalRxGB() {
        return this.totalRxGB;
    }

    public final double getTotalTxGB() {
        return this.totalTxGB;
    }

    public final double getTxMbps() {
        return this.txMbps;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof BandwidthSample)) {
            return false;
        }
        BandwidthSample other = (BandwidthSample) object;
        if (this.timestamp != other.timestamp) {
            return false;
        }
        // Intrinsics.areEqual is null-safe: two null values compare equal and a null against a
        // non-null value compares unequal, so equals never throws on null strings.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.timeFormatted, other.timeFormatted)) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching
        // Double.hashCode and keeping equals and hashCode consistent.
        if (Double.compare(this.rxMbps, other.rxMbps) != 0) {
            return false;
        }
        if (Double.compare(this.txMbps, other.txMbps) != 0) {
            return false;
        }
        if (Double.compare(this.totalRxGB, other.totalRxGB) != 0) {
            return false;
        }
        if (Double.compare(this.totalTxGB, other.totalTxGB) != 0) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.interfaceName, other.interfaceName);
    }

    public int hashCode() {
        // Each step adds the next field's hash to the running result and multiplies by 31, giving
        // (((h1*31+h2)*31+...)*31+h7), with int overflow wrapping silently. For timestamp 5,
        // Long.hashCode gives 5, so result starts at 155.
        int result = Long.hashCode(this.timestamp) * 31;
        // Nothing checks timeFormatted, so a null value here makes hashCode throw as well.
        result = (this.timeFormatted.hashCode() + result) * 31;
        result = (Double.hashCode(this.rxMbps) + result) * 31;
        result = (Double.hashCode(this.txMbps) + result) * 31;
        result = (Double.hashCode(this.totalRxGB) + result) * 31;
        result = (Double.hashCode(this.totalTxGB) + result) * 31;
        // interfaceName must be non-null or hashCode throws.
        return this.interfaceName.hashCode() + result;
    }

    public String toString() {
        // Doubles go through StringBuilder.append(double), which uses Double.toString: 1.5 prints
        // as 1.5, but a rate of 12000000.0 prints as 1.2E7.
        StringBuilder sb = new StringBuilder();
        sb.append("BandwidthSample(timestamp=");
        sb.append(this.timestamp);
        sb.append(", timeFormatted=");
        sb.append(this.timeFormatted);
        sb.append(", rxMbps=");
        sb.append(this.rxMbps);
        sb.append(", txMbps=");
        sb.append(this.txMbps);
        sb.append(", totalRxGB=");
        sb.append(this.totalRxGB);
        sb.append(", totalTxGB=");
        sb.append(this.totalTxGB);
        sb.append(", interfaceName=");
        sb.append(this.interfaceName);
        sb.append(")");
        return sb.toString();
    }
}
