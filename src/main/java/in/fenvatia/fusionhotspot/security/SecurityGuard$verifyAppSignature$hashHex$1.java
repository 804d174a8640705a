/*
 * Maps one byte to two uppercase hex digits when the app's certificate digest is built into a
 * string; for example byte -1 formats as "FF", since the formatter treats a Byte argument as
 * unsigned.
 */
package in.fenvatia.fusionhotspot.security;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

final class SecurityGuard$verifyAppSignature$hashHex$1 extends Lambda implements Function1 {
    public static final SecurityGuard$verifyAppSignature$hashHex$1 INSTANCE = new SecurityGuard$verifyAppSignature$hashHex$1();

    public final CharSequence invoke(byte b) {
        String format = String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }

    @Override
    public Object invoke(Object obj) {
        // Generic entry point: it unboxes the element and hands it to the typed overload.
        return invoke(((Number) obj).byteValue());
    }

    public SecurityGuard$verifyAppSignature$hashHex$1() {
        super(1);
    }
}
