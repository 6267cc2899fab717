package com.cymelia.fondamentali;

import java.io.Serializable;
import java.util.Objects;

/**
 * An ordered pair of a key and a value, either of which may be null. Two pairs are equal when
 * their keys and their values are equal.
 */
public class Pair<K, V> implements Serializable {

    /**
     * The pair can be serialized only when its key and value can. Otherwise writing throws
     * NotSerializableException.
     */
    private static final long serialVersionUID = 1L;

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        // Objects.equals accepts null parts. Type arguments are erased, so only the key and value
        // themselves are compared.
        return Objects.equals(key, p.key) && Objects.equals(value, p.value);
    }

    @Override
    public int hashCode() {
        // This agrees with equals, and null parts are allowed.
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        // A null part is shown as "null".
        return key + "=" + value;
    }
}
