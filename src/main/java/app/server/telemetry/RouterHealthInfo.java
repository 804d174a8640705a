/*
 * Immutable snapshot of a router's health: connection status, CPU load and count, memory and disk
 * sizes with usage percentages, uptime text, board and model names, OS version text, latency and
 * last sync time. Instances come from the full constructor, from the no-argument or int
 * constructors that fill fixed placeholder values, or from copy, which rebuilds an instance field
 * by field under a bit mask. Equality, hash and text cover all fifteen fields. Every construction
 * path ends in the full constructor's null checks on the five String fields, so hashCode can call
 * their hashCode directly.
 */
package app.server.telemetry;

import kotlin.jvm.internal.Intrinsics;

/**
 * Router health and system info.
 */
public final class RouterHealthInfo {

    public final String status;
    public final int cpuLoad;
    public final double freeMemoryMB;
    public final double totalMemoryMB;
    public final int memoryUsagePercent;
    public final double freeHddMB;
    public final double totalHddMB;
    public final int hddUsagePercent;
    public final int cpuCount;
    public final String uptime;
    public final String boardName;
    public final String model;
    public final String rosVersion;
    public final long latencyMs;
    public final long lastSyncTime;

    public RouterHealthInfo() {
        // Delegates to the int constructor. The 0 passed in is not read there.
        this(0);
    }

    /**
     * The argument is ignored, so every instance built here holds the same placeholders, for
     * example status "CONNECTED", cpuCount 1, latencyMs 1 and lastSyncTime 0.
     */
    public RouterHealthInfo(int marker) {
        this("CONNECTED", 0, 0.0d, 0.0d, 0, 0.0d, 0.0d, 0, 1, "0h", "MikroTik", "MikroTik Router", "7.x", 1L, 0L);
    }

    public RouterHealthInfo(String status, int cpuLoad, double freeMemoryMB, double totalMemoryMB,
                            int memoryUsagePercent, double freeHddMB, double totalHddMB, int hddUsagePercent,
                            int cpuCount, String uptime, String boardName, String model, String rosVersion,
                            long latencyMs, long lastSyncTime) {
        // Only null is rejected. The numbers are stored as given, with no range checks, so a
        // percentage is not clamped to 0–100.
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(uptime, "uptime");
        Intrinsics.checkNotNullParameter(boardName, "boardName");
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(rosVersion, "rosVersion");
        this.status = status;
        this.cpuLoad = cpuLoad;
        this.freeMemoryMB = freeMemoryMB;
        this.totalMemoryMB = totalMemoryMB;
        this.memoryUsagePercent = memoryUsagePercent;
        this.freeHddMB = freeHddMB;
        this.totalHddMB = totalHddMB;
        this.hddUsagePercent = hddUsagePercent;
        this.cpuCount = cpuCount;
        this.uptime = uptime;
        this.boardName = boardName;
        this.model = model;
        this.rosVersion = rosVersion;
        this.latencyMs = latencyMs;
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * Copies {@code s}: a set bit in {@code mask} keeps the source's value for that field, a clear bit
     * takes the given value (status, model, lastSyncTime) or the type's default.
     */
    public static RouterHealthInfo copy(RouterHealthInfo s, String status, String model, long lastSyncTime, int mask) {
        // Bits run in field order from 0x1 for status to 0x4000 for lastSyncTime. Mask 0x7FFF
        // keeps every source value. Mask 0x7FFE keeps everything except status, which comes from
        // the argument.
        String newStatus = (mask & 1) != 0 ? s.status : status;
        int cpuLoad = (mask & 2) != 0 ? s.cpuLoad : 0;
        double freeMemoryMB = (mask & 4) != 0 ? s.freeMemoryMB : 0.0d;
        double totalMemoryMB = (mask & 8) != 0 ? s.totalMemoryMB : 0.0d;
        int memoryUsagePercent = (mask & 0x10) != 0 ? s.memoryUsagePercent : 0;
        double freeHddMB = (mask & 0x20) != 0 ? s.freeHddMB : 0.0d;
        double totalHddMB = (mask & 0x40) != 0 ? s.totalHddMB : 0.0d;
        int hddUsagePercent = (mask & 0x80) != 0 ? s.hddUsagePercent : 0;
        int cpuCount = (mask & 0x100) != 0 ? s.cpuCount : 0;
        // A clear bit 0x200, 0x400 or 0x1000 yields null here, and the checks below reject it. Any
        // working mask therefore sets all three of those bits.
        String uptime = (mask & 0x200) != 0 ? s.uptime : null;
        String boardName = (mask & 0x400) != 0 ? s.boardName : null;
        // A clear bit 0x800 takes the model argument, which must be non-null to pass the check
        // below.
        String newModel = (mask & 0x800) != 0 ? s.model : model;
        String rosVersion = (mask & 0x1000) != 0 ? s.rosVersion : null;
        long latencyMs = (mask & 0x2000) != 0 ? s.latencyMs : 0L;
        long newLastSyncTime = (mask & 0x4000) != 0 ? s.lastSyncTime : lastSyncTime;
        // These checks fail before construction starts, and the constructor then repeats them on
        // the same values.
        Intrinsics.checkNotNullParameter(newStatus, "status");
        Intrinsics.checkNotNullParameter(uptime, "uptime");
        Intrinsics.checkNotNullParameter(boardName, "boardName");
        Intrinsics.checkNotNullParameter(newModel, "model");
        Intrinsics.checkNotNullParameter(rosVersion, "rosVersion");
        return new RouterHealthInfo(newStatus, cpuLoad, freeMemoryMB, totalMemoryMB,
            memoryUsagePercent, freeHddMB, totalHddMB, hddUsagePercent,
            cpuCount, uptime, boardName, newModel, rosVersion,
            latencyMs, newLastSyncTime);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RouterHealthInfo)) return false;
        RouterHealthInfo that = (RouterHealthInfo) o;
        // Objects.equals tolerates nulls even though construction never lets the String fields be
        // null.
        return java.util.Objects.equals(status, that.status)
            && cpuLoad == that.cpuLoad
            && Double.compare(freeMemoryMB, that.freeMemoryMB) == 0
            && Double.compare(totalMemoryMB, that.totalMemoryMB) == 0
            && memoryUsagePercent == that.memoryUsagePercent
            && Double.compare(freeHddMB, that.freeHddMB) == 0
            && Double.compare(totalHddMB, that.totalHddMB) == 0
            && hddUsagePercent == that.hddUsagePercent
            && cpuCount == that.cpuCount
            && java.util.Objects.equals(uptime, that.uptime)
            && java.util.Objects.equals(boardName, that.boardName)
            && java.util.Objects.equals(model, that.model)
            && java.util.Objects.equals(rosVersion, that.rosVersion)
            && latencyMs == that.latencyMs
            && lastSyncTime == that.lastSyncTime;
    }

    /**
     * Fields are chained with a multiplier of 31 in declaration order. Double.hashCode, like
     * Double.compare, works from the value's bit pattern, so hashes stay consistent with equals
     * for NaN and -0.0.
     */
    @Override public int hashCode() {
        // status is non-null on every construction path, so no null guard is needed here or for
        // the other String fields.
        int result = status.hashCode() * 31;
        result = (Integer.hashCode(cpuLoad) + result) * 31;
        result = (Double.hashCode(freeMemoryMB) + result) * 31;
        result = (Double.hashCode(totalMemoryMB) + result) * 31;
        result = (Integer.hashCode(memoryUsagePercent) + result) * 31;
        result = (Double.hashCode(freeHddMB) + result) * 31;
        result = (Double.hashCode(totalHddMB) + result) * 31;
        result = (Integer.hashCode(hddUsagePercent) + result) * 31;
        result = (Integer.hashCode(cpuCount) + result) * 31;
        result = (uptime.hashCode() + result) * 31;
        result = (boardName.hashCode() + result) * 31;
        result = (model.hashCode() + result) * 31;
        result = (rosVersion.hashCode() + result) * 31;
        result = (Long.hashCode(latencyMs) + result) * 31;
        return Long.hashCode(lastSyncTime) + result;
    }

    /**
     * Fields print in declaration order with Java's default number formatting, so a zeroed double
     * shows as 0.0.
     */
    @Override public String toString() {
        return "RouterHealthInfo("
            + "status=" + status + ", "
            + "cpuLoad=" + cpuLoad + ", "
            + "freeMemoryMB=" + freeMemoryMB + ", "
            + "totalMemoryMB=" + totalMemoryMB + ", "
            + "memoryUsagePercent=" + memoryUsagePercent + ", "
            + "freeHddMB=" + freeHddMB + ", "
            + "totalHddMB=" + totalHddMB + ", "
            + "hddUsagePercent=" + hddUsagePercent + ", "
            + "cpuCount=" + cpuCount + ", "
            + "uptime=" + uptime + ", "
            + "boardName=" + boardName + ", "
            + "model=" + model + ", "
            + "rosVersion=" + rosVersion + ", "
            + "latencyMs=" + latencyMs + ", "
            + "lastSyncTime=" + lastSyncTime
            + ")";
    }

    /**
     * Read-only accessors that return the public fields unchanged. They perform no conversion or
     * formatting.
     */
    public final String getBoardName() {
        return boardName;
    }

    public final int getCpuCount() {
        return cpuCount;
    }

    public final int getCpuLoad() {
        return cpuLoad;
    }

    public final double getFreeHddMB() {
        return freeHddMB;
    }

    public final double getFreeMemoryMB() {
        return freeMemoryMB;
    }

    public final int getHddUsagePercent() {
        return hddUsagePercent;
    }

    public final long getLastSyncTime() {
        return lastSyncTime;
    }

    public final long getLatencyMs() {
        return latencyMs;
    }

    public final int getMemoryUsagePercent() {
        return memoryUsagePercent;
    }

    public final String getModel() {
        return model;
    }

    public final String getRosVersion() {
        return rosVersion;
    }

    public final String getStatus() {
        return status;
    }

    public final double getTotalHddMB() {
        return totalHddMB;
    }

    public final double getTotalMemoryMB() {
        return totalMemoryMB;
    }

    public String getUptime() {
        return uptime;
    }

}
