package in.fenvatia.fusionhotspot.network;

import e6.Intrinsics;

import y5.EnumEntries;
import y5.EnumEntriesList;

/**
 * Declaration order is the order of getEntries and ordinal(), so reordering constants changes
 * both.
 */
public enum NormCategory {
    SECURITY,
    CONNECTIVITY,
    PERFORMANCE,
    SYSTEM;

    private static final EnumEntries<NormCategory> ENTRIES;

    static {
        Intrinsics.f("entries", values());
        ENTRIES = new EnumEntriesList<>(values());
    }

    public static EnumEntries<NormCategory> getEntries() {
        return ENTRIES;
    }
}
