/*
 * Helpers that build progressions: step re-spaces an existing range, and until turns an exclusive
 * upper bound into a closed IntRange.
 */
package app.ranges;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;

public class IntRangesKt {
    public static IntProgression step(IntRange range, int step) {
        Intrinsics.checkNotNullParameter(range, "<this>");
        boolean isPositive = step > 0;
        Integer boxedStep = step;
        Intrinsics.checkNotNullParameter(boxedStep, "step");
        // Only a step above zero is accepted, and its direction is taken from the range.
        if (!isPositive) {
            throw new IllegalArgumentException("Step must be positive, was: " + boxedStep + ".");
        }
        // A range stepping by -1, re-stepped by 2, gets -2 and keeps its descending direction.
        int newStep = range.getStep() <= 0 ? -step : step;
        return new IntProgression(range.getFirst(), range.getLast(), newStep);
    }

    public static IntRange until(int from, int to) {
        // At Integer.MIN_VALUE, to - 1 would wrap around, so EMPTY is returned instead. Otherwise
        // until(0, 3) yields 0..2.
        return to <= Integer.MIN_VALUE ? IntRange.EMPTY : new IntRange(from, to - 1, 1);
    }
}
