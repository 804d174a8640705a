package in.fenvatia.fusionhotspot.security;

import d6.l_2;

import e6.j_2;
import e6.k_2;

import java.util.Arrays;

final class SecurityGuard$verifyAppSignature$hashHex$1 extends k_2 implements l_2 {
    public static final SecurityGuard$verifyAppSignature$hashHex$1 INSTANCE = new SecurityGuard$verifyAppSignature$hashHex$1();

    /**
     * Formats one byte as two uppercase hex digits. Negative bytes are read unsigned, so -1 gives
     * "FF" and 10 gives "0A".
     */
    public final CharSequence invoke(byte b) {
        String format = String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
        j_2.e("format(...)", format);
        return format;
    }

    @Override
    public Object invoke(Object obj) {
        return invoke(((Number) obj).byteValue());
    }

    public SecurityGuard$verifyAppSignature$hashHex$1() {
        super(1);
    }
}
