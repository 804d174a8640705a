/*
 * Walks an int progression from first toward last by a fixed step, returning one value per nextInt
 * call. The constructor decides once whether any element exists, and nextInt clears hasNext when
 * it returns the value equal to finalElement.
 */
package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    public final int finalElement;
    public boolean hasNext;
    public int next;
    public final int step;

    public IntProgressionIterator(int first, int last, int step) {
        this.finalElement = last;
        boolean hasElements = true;
        // A step of zero or less counts as descending, so the progression is empty when first is
        // below last. A positive step makes it empty when first is above last: first 5, last 1,
        // step 1 yields nothing.
        if (step <= 0 ? first < last : first > last) {
            hasElements = false;
        }
        this.hasNext = hasElements;
        this.step = step;
        // When the progression is empty, next starts at last, so the first nextInt takes the
        // finalElement branch and throws because hasNext is false.
        this.next = !hasElements ? last : first;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Iteration stops only on an exact match with finalElement, so last must lie on the step
        // grid from first: first 1, last 5, step 2 gives 1, 3, 5.
        if (value == this.finalElement) {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }
            this.hasNext = false;
        } else {
            this.next = this.step + value;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }
}
