package com.cymelia.ot;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Gli oggetti di questa classe servono per rappresentare file di simulazione
 * OpenTrack.
 *
 */
public class FileSimulazione {

    /**
     * localitaComprese holds the ids of the localities covered by this file. The set stops
     * duplicates.
     */
    public int idFile;
    public String descrizione;
    public Set<Integer> localitaComprese = new HashSet<Integer>();
    public LinkedList<Posizione> polilinea = new LinkedList<Posizione>();

    public FileSimulazione() {
    }
}
