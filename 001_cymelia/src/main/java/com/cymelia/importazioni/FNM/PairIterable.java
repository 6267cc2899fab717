/*
 * Turns an iterable into its consecutive overlapping pairs: [a, b, c] yields (a, b) then (b, c).
 * An input with zero or one element yields nothing. A null element makes the Pair constructor
 * throw.
 */
package com.cymelia.importazioni.FNM;

import java.util.Iterator;

public final class PairIterable<T> implements Iterable<Pair<T>> {
    private final Iterable<T> inner;

    public PairIterable(Iterable<T> inner) {
        super();
        this.inner = inner;
    }

    public static <T> PairIterable<T> from(Iterable<T> iterable) {
        return new PairIterable<T>(iterable);
    }

    @Override
    public Iterator<Pair<T>> iterator() {
        return new PairItertor<T>(this.inner.iterator());
    }

    public static final class PairItertor<T> implements Iterator<Pair<T>> {
        private final Iterator<T> inner;
        private T previous;

        /**
         * Reads the first element ahead of time, so each later next call pairs it with the
         * following element.
         */
        public PairItertor(Iterator<T> inner) {
            super();
            this.inner = inner;
            if (inner.hasNext())
                this.previous = inner.next();
        }

        @Override
        public boolean hasNext() {
            // One element has already been consumed, so a further inner element means exactly one
            // more pair.
            return this.inner.hasNext();
        }

        @Override
        public Pair<T> next() {
            final T current = this.inner.next();
            final Pair<T> pair = new Pair<T>(this.previous, current);
            this.previous = current;
            return pair;
        }
    }
}
