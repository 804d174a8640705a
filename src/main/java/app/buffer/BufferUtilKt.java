package app.buffer;

import e6.j_2;

import bytes.e_2;
import bytes.q_2;
import bytes.u_2;

import l6.a_2;

public final class BufferUtilKt {

    /**
     * Maps a 4-bit value to its lowercase hex digit byte, e.g. 10 gives 'a' and 15 gives 'f'.
     */
    public static final byte[] hexDigits = "0123456789abcdef".getBytes(a_2.b);

    // Reads the line that ends at the given newline index and drops a preceding '\r'.
    public static final String readUtf8Line(e_2 buffer, long newline) {
        String line;
        j_2.f("<this>", buffer);
        // The newline <= 0 check keeps index -1 from being read. A 13 ('\r') just before the
        // newline is left out of the line. For "ab\r\n" with newline 3, the line is "ab" and two
        // bytes are skipped.
        if (newline <= 0 || buffer.j(newline - 1) != 13) {
            line = buffer.p(newline, a_2.b);
            // Skips only the '\n' itself, because the line bytes were already consumed by the
            // read.
            buffer.x(1L);
        } else {
            line = buffer.p(newline - 1, a_2.b);
            buffer.x(2L);
        }
        return line;
    }

    // Walks the options trie across the buffer's segments; returns the matched option,
    // -1 if nothing matches, or -2 when more data is needed and truncated is set.
    public static final int select(e_2 buffer, q_2 options, boolean truncated) {
        j_2.f("<this>", buffer);
        j_2.f("options", options);
        u_2 head = buffer.e;
        if (head == null) {
            return truncated ? -2 : -1;
        }
        byte[] data = head.a;
        int pos = head.b;
        int limit = head.c;
        int[] trie = options.f;
        u_2 segment = head;
        int prefixIndex = -1;
        int triePos = 0;
        loop0:
        while (true) {
            // Each trie node starts with two ints. The first is negative for a scan of that many
            // bytes, or positive for a choice among that many bytes. The second is an option
            // index, or -1 if none ends here.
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
                // The scan bytes follow the header, and one next-step entry sits right after the
                // last of them.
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
                        j_2.c(segment);
                        segment = segment.f;
                        j_2.c(segment);
                        nextPos = segment.b;
                        limit = segment.c;
                        data = segment.a;
                        // Segments form a ring, so reaching head again means the buffer is used
                        // up. A scan cut off there counts as truncated input.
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
                int selectEnd = triePos + scanOrSelect;
                while (true) {
                    if (triePos == selectEnd) {
                        return prefixIndex;
                    }
                    if (value == trie[triePos]) {
                        nextStep = trie[triePos + scanOrSelect];
                        if (nextPos == limit) {
                            segment = segment.f;
                            j_2.c(segment);
                            nextPos = segment.b;
                            limit = segment.c;
                            data = segment.a;
                            if (segment == head) {
                                segment = null;
                            }
                        }
                        break;
                    }
                    triePos++;
                }
            }
            // A non-negative step is the matched option. A negative step is the trie position of
            // the next node, negated.
            if (nextStep >= 0) {
                return nextStep;
            }
            triePos = -nextStep;
            pos = nextPos;
        }
        // Data ran out inside a node, so the longest prefix seen so far is returned only when the
        // input is complete.
        if (truncated) {
            return -2;
        }
        return prefixIndex;
    }
}
