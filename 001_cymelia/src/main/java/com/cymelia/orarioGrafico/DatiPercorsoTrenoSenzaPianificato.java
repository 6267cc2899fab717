package com.cymelia.orarioGrafico;

/**
 * Same ordering as DatiPercorsoTrenoCircolato, with public fields and no constructor logic.
 */
public class DatiPercorsoTrenoSenzaPianificato implements Comparable<DatiPercorsoTrenoSenzaPianificato> {

	public int idArco;
	public String numeroTreno;
	public int giornata;
	public int secondiIngresso;
	public int secondiUscita;


	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public int compareTo(DatiPercorsoTrenoSenzaPianificato o) {
		// prima di tutto ordino per giornata
		if (this.giornata < o.giornata) {
			return 1;
		} else if (this.giornata > o.giornata) {
			return -1;
		}
		// quindi ordino confrontando la stringa numero treno
		int compareNumeroTreno = o.numeroTreno == null ? 0 : numeroTreno.compareTo(o.numeroTreno);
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
