/*
 * Adapts a raw Sequence for use in for-each loops; each iterator() call returns the wrapped
 * sequence's own iterator.
 */
package seq;

import java.util.Iterator;

import markers.CollectionMarker;

/**
 * Wraps the given sequence into an {@link Iterable}.
 */
public final class IterableSequence implements Iterable<Object>, CollectionMarker {
    public final Sequence sequence;

    public IterableSequence(Sequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public Iterator<Object> iterator() {
        return sequence.iterator();
    }
}
