/*
 * Declares four category constants, cached once at class load as a Kotlin entries list.
 */
package in.fenvatia.fusionhotspot.network;

import kotlin.jvm.internal.Intrinsics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NormCategory {
    SECURITY,
    CONNECTIVITY,
    PERFORMANCE,
    SYSTEM;

    private static final EnumEntries<NormCategory> ENTRIES;

    static {
        Intrinsics.checkNotNullExpressionValue(values(), "entries");
        ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    /**
     * Returns the same shared list on every call, unlike values(), which copies.
     */
    public static EnumEntries<NormCategory> getEntries() {
        return ENTRIES;
    }
}
