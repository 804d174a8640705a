package in.fenvatia.fusionhotspot.network;

import e6.Intrinsics;

import y5.EnumEntries;
import y5.EnumEntriesList;

/**
 * Reordering these constants changes both getEntries order and ordinal values.
 */
public enum NormStatus {
    PASS,
    FAIL,
    DRIFT,
    WARNING;

    private static final EnumEntries<NormStatus> ENTRIES;

    static {
        Intrinsics.f("entries", values());
        ENTRIES = new EnumEntriesList<>(values());
    }

    public static EnumEntries<NormStatus> getEntries() {
        return ENTRIES;
    }
}
