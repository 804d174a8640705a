/*
 * Gives okio Buffer two helpers. One consumes a line whose newline index the caller already found.
 * The other matches the buffer's leading bytes against an Options trie stored as a flat int array.
 * select keeps its read position as segment, data, pos and limit, and advances them through okio's
 * circular segment list, so one match can span several segments.
 */
package app.buffer;

import kotlin.jvm.internal.Intrinsics;

import okio.Buffer;
import okio.Options;
import okio.Segment;

import kotlin.text.Charsets;

public final class BufferUtilKt {

    /**
     * Lowercase hex digits as bytes, so index 0 to 15 maps a nibble to its ASCII digit.
     */
    public static final byte[] hexDigits = "0123456789abcdef".getBytes(Charsets.UTF_8);

    // Reads the line that ends at the given newline index and drops a preceding '\r'.
    public static final String readUtf8Line(Buffer buffer, long newline) throws java.io.EOFException {
        String line;
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        // The newline <= 0 test keeps getByte from reading index -1. For "ab\r\n" with newline 3,
        // byte 2 is 13, so 2 bytes are read and 2 skipped, giving "ab".
        if (newline <= 0 || buffer.getByte(newline - 1) != 13) {
            line = buffer.readString(newline, Charsets.UTF_8);
            buffer.skip(1L);
        } else {
            line = buffer.readString(newline - 1, Charsets.UTF_8);
            buffer.skip(2L);
        }
        return line;
    }

    // Walks the options trie across the buffer's segments; returns the matched option,
    // -1 if nothing matches, or -2 when more data is needed and truncated is set.
    public static final int select(Buffer buffer, Options options, boolean truncated) {
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        Intrinsics.checkNotNullParameter(options, "options");
        Segment head = buffer.head;
        if (head == null) {
            return truncated ? -2 : -1;
        }
        byte[] data = head.data;
        int pos = head.pos;
        int limit = head.limit;
        // Each trie node starts with two ints: a scan length (negative) or a select count
        // (positive), then the index of the option whose bytes end at this node, or -1.
        int[] trie = options.getTrie$okio();
        Segment segment = head;
        int prefixIndex = -1;
        int triePos = 0;
        loop0:
        while (true) {
            int scanOrSelect = trie[triePos];
            int possiblePrefixIndex = trie[triePos + 1];
            triePos += 2;
            if (possiblePrefixIndex != -1) {
                prefixIndex = possiblePrefixIndex;
            }
            if (segment == null) {
                break;
            }
            int nextStep;
            int nextPos;
            if (scanOrSelect < 0) {
                // Scan node: scanOrSelect -3 with triePos 10 gives scanEnd 13, so bytes are
                // compared with trie[10..12] and the next step is trie[13].
                int scanEnd = (scanOrSelect * (-1)) + triePos;
                while (true) {
                    nextPos = pos + 1;
                    int value = data[pos] & 255;
                    int expectedPos = triePos + 1;
                    if (value != trie[triePos]) {
                        return prefixIndex;
                    }
                    boolean scanComplete = expectedPos == scanEnd;
                    if (nextPos == limit) {
                        Intrinsics.checkNotNull(segment);
                        segment = segment.next;
                        Intrinsics.checkNotNull(segment);
                        nextPos = segment.pos;
                        limit = segment.limit;
                        data = segment.data;
                        // Segments form a ring, so coming back to head means the buffered data is
                        // used up. Mid-scan that ends the walk, but at the scan's last byte the
                        // next step is still taken.
                        if (segment == head) {
                            if (!scanComplete) {
                                break loop0;
                            }
                            segment = null;
                        }
                    }
                    if (scanComplete) {
                        nextStep = trie[expectedPos];
                        break;
                    }
                    pos = nextPos;
                    triePos = expectedPos;
                }
            } else {
                nextPos = pos + 1;
                int value = data[pos] & 255;
                // Select node: with count 2 at triePos 20, the candidate bytes are trie[20] and
                // trie[21], and their next steps sit at trie[22] and trie[23].
                int selectEnd = triePos + scanOrSelect;
                while (true) {
                    if (triePos == selectEnd) {
                        return prefixIndex;
                    }
                    if (value == trie[triePos]) {
                        nextStep = trie[triePos + scanOrSelect];
                        if (nextPos == limit) {
                            segment = segment.next;
                            Intrinsics.checkNotNull(segment);
                            nextPos = segment.pos;
                            limit = segment.limit;
                            data = segment.data;
                            if (segment == head) {
                                segment = null;
                            }
                        }
                        break;
                    }
                    triePos++;
                }
            }
            // A non-negative step is the matched option's index; a negative one is the negated
            // offset of the next node.
            if (nextStep >= 0) {
                return nextStep;
            }
            triePos = -nextStep;
            pos = nextPos;
        }
        // Input ran out inside the trie. With truncated set, -2 tells the caller that more bytes
        // could change the answer; otherwise the last whole option seen on the path wins.
        if (truncated) {
            return -2;
        }
        return prefixIndex;
    }
}
