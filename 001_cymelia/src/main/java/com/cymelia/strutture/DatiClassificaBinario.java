package com.cymelia.strutture;

import java.awt.Color;

/**
 * Dati di una classificazione del colore dei binari in base a lunghezza
 * 
 */
public class DatiClassificaBinario
{
    public int idScenario;
    /**
     * The length range bounds for this colour class.
     */
    public int lunghezzaBinarioDa;
    public int lunghezzaBinarioA;
    public Color colore;
}
