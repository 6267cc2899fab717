/*
 * An unordered pair of two non-null values. Equality, hashing, membership and getOther all treat
 * (a, b) and (b, a) as the same pair. Iteration yields the first value, then the second.
 */
package com.cymelia.importazioni.FNM;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

public class Pair<T> implements Iterable<T> {

    protected final T f, s;

    public Pair(T f, T s) {
        super();
        // A null element throws NullPointerException here, so later methods can call f.equals and
        // s.equals without null checks.
        this.f = Objects.requireNonNull(f);
        this.s = Objects.requireNonNull(s);
    }

    public T getFirst() {
        return f;
    }

    public T getSecond() {
        return s;
    }

    /**
     * Matches in either order, so hasElements(b, a) is true for a pair built as (a, b).
     */
    public boolean hasElements(T a, T b) {
        return Objects.equals(a, f) && Objects.equals(b, s) ||
                Objects.equals(a, s) && Objects.equals(b, f);
    }

    public boolean hasElement(T a) {
        return Objects.equals(a, f) || Objects.equals(a, s);
    }

    /**
     * Get the other element in the pair
     *
     * @param me the first or the second element of the pair
     * @return the element that is understood to be the other one in the pair with me
     */
    public T getOther(T me) {
        // Identity is tested before equals. When both elements are equal, the first branch that
        // matches decides, and the other equal value is returned.
        if (f == me) return s;
        else if (s == me) return f;
        else {
            if (f.equals(me)) return s;
            else if (s.equals(me)) return f;
            else throw new IllegalArgumentException("Not a member of the pair");
        }
    }

    @Override
    public String toString() {
        return "Pair{" + "f=" + f + ", s=" + s + '}';
    }

    @Override
    public final int hashCode() {
        // Summing the two hashes gives the same value for swapped pairs, which keeps hashCode
        // consistent with the order-insensitive equals below.
        return Objects.hashCode(this.f) + Objects.hashCode(this.s);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact-class comparison means an instance of a subclass is never equal to a plain
        // Pair.
        if (getClass() != obj.getClass())
            return false;
        final Pair<?> other = (Pair<?>) obj;
        return Objects.equals(this.f, other.f) && Objects.equals(this.s, other.s) ||
                Objects.equals(this.f, other.s) && Objects.equals(this.s, other.f);
    }

    @Override
    public Iterator<T> iterator() {
        return Arrays.asList(this.f, this.s).iterator();
    }
}
