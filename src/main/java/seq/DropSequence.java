/*
 * Lazily skips the first count elements of a wrapped sequence. Chained drops are merged into a
 * single wrapper that adds the counts. Each iterator skips the pending elements on its first
 * hasNext or next call and is read-only.
 */
package seq;

import java.util.Iterator;

import markers.CollectionMarker;

public final class DropSequence<T> implements Sequence<T>, DroppableSequence<T> {
    public final Sequence<T> sequence;
    public final int count;

    @SuppressWarnings("unchecked")
    public DropSequence(Sequence<? extends T> sequence, int count) {
        this.sequence = (Sequence<T>) sequence;
        this.count = count;
        if (count < 0) {
            throw new IllegalArgumentException("count must be non-negative, but was " + count + ".");
        }
    }

    @Override
    public Sequence<T> drop(int n) {
        // With count 3, drop(2) gives one wrapper with count 5. With count Integer.MAX_VALUE,
        // drop(1) overflows to a negative sum, so a new wrapper of 1 is stacked on this one.
        int newCount = count + n;
        // on overflow wrap this sequence instead of adding up the counts
        return newCount < 0 ? new DropSequence<>(this, n) : new DropSequence<>(sequence, newCount);
    }

    @Override
    public Iterator<T> iterator() {
        final class DropIterator implements Iterator<T>, CollectionMarker {
            public final Iterator<T> iterator;
            /**
             * Counts down as elements are skipped; once it reaches 0, later calls skip nothing.
             */
            public int left;

            public DropIterator(DropSequence<T> source) {
                iterator = source.sequence.iterator();
                left = source.count;
            }

            // skips the elements still to be dropped
            public final void drop() {
                // Stops early on a short source, so dropping more than its size leaves an empty
                // iterator.
                while (left > 0 && iterator.hasNext()) {
                    iterator.next();
                    left--;
                }
            }

            @Override
            public boolean hasNext() {
                drop();
                return iterator.hasNext();
            }

            @Override
            public T next() {
                drop();
                return iterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }
        return new DropIterator(this);
    }
}
