package bytes;

import okio.ByteString;

public final class Base64 {
    /**
     * Standard alphabet as UTF-8 bytes; the index is the 6-bit value, e.g. 26 maps to 'a'.
     */
    public static final byte[] ALPHABET;

    static {
        ByteString byteString = ByteString.EMPTY;
        ALPHABET = ByteString.Companion.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").toByteArray();
        // The URL-safe alphabet is encoded here but not kept.
        ByteString.Companion.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
    }
}
