package com.cymelia.base;

import java.util.HashSet;

/**
 * HashSet di messaggi d'errore: toString li elenca uno per riga, in modo che il testo possa
 * essere accodato direttamente a un messaggio per l'utente.
 */
class ErrorsHashSet<E> extends HashSet<E> {

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (E e : this) {
            // Each element is preceded by a line separator, not followed by one. An empty set
            // gives "".
            sb.append(System.lineSeparator()).append(e);
        }
        return sb.toString();
    }
}
