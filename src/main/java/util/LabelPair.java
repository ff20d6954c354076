/*
 * An immutable pair; OptionsLoadCallback turns each one into a kotlin.Pair for the preview screen.
 */
package util;

/** Two values kept together: an option's offered values and the one selected, for example. */
public final class LabelPair<A, B> {
    private final A first;
    private final B second;

    public LabelPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }
}
