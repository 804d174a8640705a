/*
 * Declares four status constants and exposes them, in declaration order, through a read-only
 * entries list built once when the class loads.
 */
package in.fenvatia.fusionhotspot.network;

import kotlin.jvm.internal.Intrinsics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NormStatus {
    PASS,
    FAIL,
    DRIFT,
    WARNING;

    private static final EnumEntries<NormStatus> ENTRIES;

    static {
        Intrinsics.checkNotNullExpressionValue(values(), "entries");
        ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<NormStatus> getEntries() {
        return ENTRIES;
    }
}
