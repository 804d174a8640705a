/*
 * Maps a regex MatchResult to its matched text without the first character, so a match of "#42"
 * gives "42"; the shared INSTANCE lets callers reuse one object.
 */
package app.auth;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.text.MatchResult;

public final class StripFirstCharFunction extends Lambda implements Function1 {
    public static final StripFirstCharFunction INSTANCE = new StripFirstCharFunction(1);

    @Override
    public final Object invoke(Object p1) {
        MatchResult it = (MatchResult) p1;
        Intrinsics.checkNotNullParameter(it, "it");
        String value = it.getValue();
        // An empty match would make substring(1) throw StringIndexOutOfBoundsException.
        String substring = value.substring(1);
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return substring;
    }

    public StripFirstCharFunction(int arity) {
        super(arity);
    }
}
