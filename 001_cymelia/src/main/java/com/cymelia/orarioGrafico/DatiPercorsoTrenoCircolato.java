/*
 * Places one train's passage over one arc on an absolute seconds timeline. The first constructor
 * adds an arc element's relative entry and exit offsets to the planned departure and arrival plus
 * whole days, while the second takes values already computed. compareTo sorts records by day, then
 * train number, then entry and exit seconds.
 */
package com.cymelia.orarioGrafico;

public class DatiPercorsoTrenoCircolato implements Comparable<DatiPercorsoTrenoCircolato> {

	private int idArco;
	private String numeroTreno;
	private int giornata;
	private int secondiIngresso;
	private int secondiUscita;


	/**
	 * Worked example: giornata 1, partenzaPianificata 3600 and differenzaIngresso 120 give
	 * secondiIngresso 120 + 3600 + 86400 = 90120. If epar or one of its Integer offsets is null,
	 * the exception is printed and every field not yet assigned keeps its default of zero or null.
	 */
	public DatiPercorsoTrenoCircolato(ElementoPercorsoArcoRelativo epar, String numeroTreno,
									  int partenzaPianificata, int arrivoPianificato, int giornata) {
		try {
			this.idArco = epar.idArco;
			this.numeroTreno = numeroTreno;
			this.giornata = giornata;
			// 86400 secondi in una giornata
			secondiIngresso = epar.differenzaIngresso + partenzaPianificata + giornata * 86400;
			secondiUscita = epar.differenzaUscita + arrivoPianificato + giornata * 86400;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	public DatiPercorsoTrenoCircolato(int idArco, String numeroTreno, int giornataRef, int secondiIngresso, int secondiUscita) {
		this.idArco = idArco;
		this.numeroTreno = numeroTreno;
		giornata = giornataRef;
		this.secondiIngresso = secondiIngresso;
		this.secondiUscita = secondiUscita;
	}


	public int getIdArco() {
		return idArco;
	}

	public void setIdArco(int idArco) {
		this.idArco = idArco;
	}

	public String getNumeroTreno() {
		return numeroTreno;
	}

	public void setNumeroTreno(String numeroTreno) {
		this.numeroTreno = numeroTreno;
	}

	public int getGiornata() {
		return giornata;
	}

	public void setGiornata(int giornata) {
		this.giornata = giornata;
	}

	public int getSecondiIngresso() {
		return secondiIngresso;
	}

	public void setSecondiIngresso(int secondiIngresso) {
		this.secondiIngresso = secondiIngresso;
	}

	public int getSecondiUscita() {
		return secondiUscita;
	}

	public void setSecondiUscita(int secondiUscita) {
		this.secondiUscita = secondiUscita;
	}


	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Day, entry and exit sort descending, so later days and later times come first. Train numbers
	 * sort ascending, with a null number before any other.
	 */
	@Override
	public int compareTo(DatiPercorsoTrenoCircolato o) {
		// prima di tutto ordino per giornata
		if (this.giornata < o.giornata) {
			return 1;
		} else if (this.giornata > o.giornata) {
			return -1;
		}
		// quindi ordino confrontando la stringa numero treno
		int compareNumeroTreno = numeroTreno == null ? (o.numeroTreno == null ? 0 : -1)
				: (o.numeroTreno == null ? 1 : numeroTreno.compareTo(o.numeroTreno));
		if (compareNumeroTreno != 0) {
			return compareNumeroTreno;
		}
		// successivamente confronto ora ingresso
		if (this.secondiIngresso < o.secondiIngresso) {
			return 1;
		} else if (this.secondiIngresso > o.secondiIngresso) {
			return -1;
		}

		if (this.secondiUscita < o.secondiUscita) {
			return 1;
		} else if (this.secondiUscita > o.secondiUscita) {
			return -1;
		}
		// a questo punto sono uguali
		return 0;
	}

	// nota: questa classe ha un ordinamento naturale incompatibile con equals

}
