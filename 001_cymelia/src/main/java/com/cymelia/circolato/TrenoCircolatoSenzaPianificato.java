package com.cymelia.circolato;

/**
 * Dati di un treno circolato senza pianificato.
 * @see #getNome()
 * @see #getLocalitaOrigine()
 * @see #getLocalitaDestinazione()
 * @see #getConteggio()
 */
public class TrenoCircolatoSenzaPianificato
{

    /**
     * Immutable: every field is final and set only in the constructor.
     */
    private final String nome;
    private final String localitaOrigine;
    private final String localitaDestinazione;
    /**
     * Number of occurrences counted for this train.
     */
    private final long conteggio;
    
    public TrenoCircolatoSenzaPianificato(String nome, String localitaOrigine, String localitaDestinazione, long conteggio)
    {
        this.nome = nome;
        this.localitaOrigine = localitaOrigine;
        this.localitaDestinazione = localitaDestinazione;
        this.conteggio = conteggio;
    }
    
    /**
     * Ritorna il nome o il numero del treno
     * @return il nome o il numero del treno
     * @see #getLocalitaOrigine()
     * @see #getLocalitaDestinazione()
     * @see #getConteggio()
     */
    public String getNome()
    {
        return nome;
    }
    
    /**
     * Ritorna il nome della localita di origine del treno.
     * @return la stringa identificativa della localita di origine del treno
     * @see #getNome()
     * @see #getLocalitaDestinazione()
     * @see #getConteggio()
     */
    public String getLocalitaOrigine()
    {
        return localitaOrigine;
    }
    
    /**
     * Ritorna il nome della localita di destinazione del treno.
     * @return la stringa identificativa della localita di destinazione del treno
     * @see #getNome()
     * @see #getLocalitaOrigine()
     * @see #getConteggio()
     */
    public String getLocalitaDestinazione()
    {
        return localitaDestinazione;
    }
    
    /**
     * Ritorna il conteggio del treno.
     * @return il conteggio del treno
     * @see #getNome()
     * @see #getLocalitaOrigine()
     * @see #getLocalitaDestinazione()
     */
    public long getConteggio()
    {
        return conteggio;
    }
}
