package app.ranges;

public final class IntRange extends IntProgression {

    /**
     * 1..0 is empty because first > last.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IntRange) {
            // All empty ranges are equal whatever their bounds, and hashCode returns -1 for every
            // one of them to match.
            if (isEmpty() && ((IntRange) o).isEmpty()) {
                return true;
            }
            IntRange other = (IntRange) o;
            // Equality compares only first and last, never step.
            return this.first == other.first && this.last == other.last;
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        return (this.first * 31) + this.last;
    }

    @Override
    public boolean isEmpty() {
        return this.first > this.last;
    }

    @Override
    public String toString() {
        int start = this.first;
        int end = this.last;
        StringBuilder sb = new StringBuilder();
        sb.append(start);
        sb.append("..");
        sb.append(end);
        return sb.toString();
    }
}
