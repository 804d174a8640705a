package in.fenvatia.fusionhotspot.security;

import d6.l_2;

import e6.j_2;
import e6.k_2;

import java.util.Arrays;

final class SecurityGuard$verifyDownloadedApkSignature$hashHex$1 extends k_2 implements l_2 {
    public static final SecurityGuard$verifyDownloadedApkSignature$hashHex$1 INSTANCE = new SecurityGuard$verifyDownloadedApkSignature$hashHex$1();

    /**
     * Each byte becomes two uppercase hex digits. Negative values are read unsigned, so -1 yields
     * "FF" while 10 yields "0A".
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

    public SecurityGuard$verifyDownloadedApkSignature$hashHex$1() {
        super(1);
    }
}
