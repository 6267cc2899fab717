package com.cymelia.fondamentali.interfacciaFile;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;

/**
 * A train as scheduled in a simulation file: its number, composition, category, colour and path.
 */
public class TrenoTeorico implements Serializable {

    private static final long serialVersionUID = 1L;

    /** True for a train read from a simulation file, false for one added by aggiungiTreno. */
    public final boolean daFile;
    public IDTrenoFile idTreno;
    public String numero;
    public String composizione;
    /**
     * Boxed, so it can stay null.
     */
    public Integer idClassificaTreno;
    public Color colore;
    /**
     * Null until set. Its elements may be TrenoTeoricoPercorsoBV3, which adds the track and the
     * outbound arc.
     */
    public LinkedList<TrenoTeoricoPercorso> percorso;

    public TrenoTeorico(boolean daFile) {
        this.daFile = daFile;
    }
}
