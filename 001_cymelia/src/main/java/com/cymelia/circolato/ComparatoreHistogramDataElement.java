package com.cymelia.circolato;

import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.util.Comparator;

/**
 * Specializzazione di Comparator che funziona sugli elementi dell'istogramma
 */
public class ComparatoreHistogramDataElement implements Comparator<HistogramDataElement> {
	private InterfacciaOrario io;
	private InterfacciaFile iFile;

	public ComparatoreHistogramDataElement(final InterfacciaOrario io) {
		this.io = io;
	}

	public ComparatoreHistogramDataElement(final InterfacciaFile iFile) {
		this.iFile = iFile;
	}
	
	@Override
	public int compare(HistogramDataElement o1, HistogramDataElement o2) {
        // Null elements sort before non-null ones.
        if (o1 == null && o2 == null) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        // ora inizio col comparare i numeri treno tra loro =)
        ComparatoreNumeroTreno cnt = new ComparatoreNumeroTreno();
		// Exactly one source is set, depending on the constructor. If io is null, iFile is used.
		final String nt1 = (io != null) ? io.getTreni().getNumeroTreno(o1.getIdTreno()) : iFile.getNumeroTreno(o1.getIdTreno());
		final String nt2 = (io != null) ? io.getTreni().getNumeroTreno(o2.getIdTreno()) : iFile.getNumeroTreno(o2.getIdTreno());
        int cmp = cnt.compare(nt1, nt2);
        if (cmp != 0) return cmp;
        // a parita' di numero treno confronto la giornata
        if (o1.getGiornata() != o2.getGiornata()) {
            // Subtraction ordering: it assumes the differences do not overflow int.
            return o1.getGiornata() - o2.getGiornata();
        }
        // a parita' di giornata confronto il valore
        return o1.getValue() - o2.getValue();
	}
}
