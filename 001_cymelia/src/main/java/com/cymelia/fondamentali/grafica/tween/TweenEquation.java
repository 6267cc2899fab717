package com.cymelia.fondamentali.grafica.tween;

/**
 * Rappresentazione di una equazione generica.
 * Una animazione può usare una specifica equazione per modificare la propria progressione come ad esempio un'accelerazione.
 * Per realizzare una equazione estendere questa classe, esempio:
 * <pre>
 * public class Quadratica extends TweenEquation {
 *     public float compute(float time) {
 *         return time * time;
 *     }
 * }
 * </pre>
 */
public abstract class TweenEquation
{
	/**
	 * Calcola il valore dell'equazione per la progressione indicata.
	 *
	 * @param time il valore progressivo in modifica
	 * @return il valore corrispondente
	 */
    public abstract float compute(float time);

    /**
     * Determina se una specifica stringa di testo equivale alla rappresentazione testuale di questa equazione.
     *
     * @param nome il nome da confrontare
     * @return true in caso di esatta corrispondenza
     */
    public boolean isValueOf(String nome) {
        // Throws NullPointerException when the name is null; comparison is case-sensitive against
        // toString.
        return nome.equals(this.toString());
    }
}
