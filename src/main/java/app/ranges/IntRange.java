/*
 * A closed int range whose equality, hash and text depend only on first and last, never on step.
 * All empty ranges equal each other and share one hash.
 */
package app.ranges;

import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {

    /**
     * First 1 is above last 0, so this instance is empty.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IntRange) {
            if (isEmpty() && ((IntRange) o).isEmpty()) {
                return true;
            }
            IntRange other = (IntRange) o;
            // Step is not compared, so two non-empty ranges with the same ends are equal whatever
            // their steps.
            return getFirst() == other.getFirst() && getLast() == other.getLast();
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            // Every empty range hashes to -1, which keeps hashCode consistent with equals treating
            // all empty ranges as equal.
            return -1;
        }
        // For example, 2..5 hashes to 2 * 31 + 5 = 67.
        return (getFirst() * 31) + getLast();
    }

    @Override
    public boolean isEmpty() {
        // Emptiness looks only at the ends: 1..0 is empty and 3..3 holds one value.
        return getFirst() > getLast();
    }

    @Override
    public String toString() {
        // The step is left out of the text, so EMPTY prints as "1..0".
        int start = getFirst();
        int end = getLast();
        StringBuilder sb = new StringBuilder();
        sb.append(start);
        sb.append("..");
        sb.append(end);
        return sb.toString();
    }
}
