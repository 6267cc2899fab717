package com.cymelia.fondamentali.grafica.tween;

/**
 * Il TweenPath rappresenta il percorso di progressione usato per calcolare i valori intermedi di un'animazione.
 */
public interface TweenPath
{
    /**
     * Il metodo compute calcola il valore del campo di animazione lungo il percorso.
     *
     * @param t la progressione dell'animazione
     * @param punti i punti della progressione di animazione
     * @param conteggioPunti il numero di punti da considerare
     * @return il valore associato
     */
    public float compute(float t, float[] punti, int conteggioPunti);
}
