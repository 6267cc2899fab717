package com.cymelia.motoreOrario.strutture;

import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.IDatiTreno;

import java.io.Serializable;

/**
 * Identificativo di un treno.
 *
 * Un IDTreno puo' rappresentare un treno singolo oppure un treno facente parte
 * di una famiglia.
 *
 *
 */
public class IDTreno implements Comparable<IDTreno>, Serializable {

	/**
	 * <code>true</code> se il treno rappresentato dall'id non ancora esiste.
	 */
	private boolean nuovo;

	/**
	 * <code>true</code> se l'ID rappresenta un treno singolo. In tal caso
	 * contiene solamente l'ID del treno.
	 */
	private boolean trenoSingolo;

	/**
	 * ID del treno.
	 */
	private int idTreno;

	/**
	 * ID della famiglia. Puo' essere un <code>null</code>.
	 */
	public Integer idFamiglia;

	/**
	 * Progressiva del treno relativa alla famiglia, se il treno fa parte di
	 * essa. Puo' essere <code>null</code>.
	 */
	public Integer progressivaTrenoFamiglia;

	/**
	 * Progressiva simmetrica del treno relativa alla famiglia, se il treno fa
	 * parte di essa. Puo' essere <code>null</code>.
	 */
	public Integer progressivaTrenoFamigliaSimmetrico;

	/**
	 * Costruttore di treno singolo a partire dall'id del treno.
	 *
	 * @param idTreno
	 *            id del treno
	 */
	public IDTreno(int idTreno) {
		// A single train has no family, so the family fields stay null.
		trenoSingolo = true;
		this.idTreno = idTreno;
		nuovo = false;
	}

	/**
	 * Costruttore di ID per un treno qualsiasi presente nel modello dati.
	 *
	 * @param datiTreno
	 *            Treno di cui ottenere l'ID
	 * @param nuovo
	 *            <code>true</code> se si sta lavorando con un treno nuovo e
	 *            quindi non esiste ancora sul DB
	 */
	public IDTreno(IDatiTreno datiTreno, boolean nuovo) {
		// With a null train every field keeps its default: id 0, not single, not new.
		if (datiTreno == null) {
			return;
		}
		this.nuovo = nuovo;
		if (datiTreno.getFamigliaTreni() == null) {
			trenoSingolo = true;
			this.idTreno = datiTreno.getIDTreno();
		} else {
			// True when both progressives are null or both are set; a family train must have
			// exactly one of them, direct or symmetric.
			if (datiTreno.getProgressivaTrenoFamiglia() == null ^
					datiTreno.getProgressivaTrenoFamigliaSimmetrico() != null) {
				throw new RuntimeException(
						"Il treno deve essere diretto o simmetrico");
			}
			trenoSingolo = false;
			idTreno = datiTreno.getIDTreno();
			// The cast assumes every train with a family is a DatiTrenoFamiglia; otherwise it
			// throws ClassCastException.
			final DatiTrenoFamiglia tf = (DatiTrenoFamiglia) datiTreno;
			idFamiglia = tf.idFamiglia;
			progressivaTrenoFamiglia = tf.progressivaTrenoFamiglia;
			progressivaTrenoFamigliaSimmetrico =
					tf.progressivaTrenoFamigliaSimmetrico;
		}
	}

	/**
	 * Examples: "T:12" for a single train, "F:5-D3" for a direct family train, "F:5-I3" for a
	 * symmetric one.
	 */
	@Override
	public String toString() {
		if (isTrenoSingolo()) {
			return "T:" + getIDTreno();
		}
		return "F:" + getIDFamiglia() + "-" +
				(getProgressivaTrenoFamiglia() == null ? "I" +
						getProgressivaTrenoFamigliaSimmetrico() : "D" +
						getProgressivaTrenoFamiglia());
	}

	/**
	 * Equality and hash use only idTreno, so two ids for the same train with different family data
	 * are equal and fall in the same hash slot.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final IDTreno other = (IDTreno) obj;
		return idTreno == other.idTreno;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 71 * hash + idTreno;
		return hash;
	}

	/**
	 * Implementazione del metodo per effettuare l'ordinamento in una lista.
	 *
	 * Il based di ordinamento e':
	 * <ul>
	 * <li>Treni singoli prima di quelli di famiglia</li>
	 * <li>Treni di famiglia: ordine per id famiglia e poi in base alla
	 * progressiva (diretti prima dei simmetrici, ciascuno in ordine di
	 * progressiva)
	 * </ul>
	 *
	 * @return valore negativo, zero oppure positivo come richiesto
	 *         dall'interfaccia
	 * @see Comparable
	 */
	@Override
	public int compareTo(IDTreno o) {
		if ((o.isTrenoSingolo()) && (!isTrenoSingolo())) {
			return 1;
		}
		if ((!o.isTrenoSingolo()) && (isTrenoSingolo())) {
			return -1;
		}
		if ((o.isTrenoSingolo()) && (isTrenoSingolo())) {
			// Subtraction can overflow for ids far apart in sign, which would give the wrong
			// order.
			return getIDTreno() - o.getIDTreno();
		}
		// This is reached only for two family trains, so idFamiglia is expected to be non-null
		// here.
		if (getIDFamiglia().intValue() == o.getIDFamiglia().intValue()) {
			// A null direct progressive marks a symmetric train, which sorts after the direct
			// ones.
			if (getProgressivaTrenoFamiglia() == null) {
				if (o.getProgressivaTrenoFamiglia() == null) {
					return getProgressivaTrenoFamigliaSimmetrico()
							.compareTo(o.getProgressivaTrenoFamigliaSimmetrico());
				} else {
					return 1;
				}
			} else {
				if (o.getProgressivaTrenoFamiglia() == null) {
					return -1;
				} else {
					return getProgressivaTrenoFamiglia().compareTo(
							o.getProgressivaTrenoFamiglia());
				}
			}
		} else {
			return getIDFamiglia().compareTo(o.getIDFamiglia());
		}
	}

	/**
	 * Restituisce <code>true</code> se l'ID rappresenta un treno singolo o falso
	 * se un treno di famiglia.
	 */
	public boolean isTrenoSingolo() {
		return trenoSingolo;
	}

	public int getIDTreno() {
		return idTreno;
	}

	public Integer getIDFamiglia() {
		return idFamiglia;
	}

	/**
	 * Direct and return are told apart only by which progressive is set; a single train is
	 * neither.
	 */
	public boolean isTrenoAndata() {
		return progressivaTrenoFamiglia != null;
	}

	public boolean isTrenoRitorno() {
		return progressivaTrenoFamigliaSimmetrico != null;
	}

	public Integer getProgressivaTrenoFamiglia() {
		return progressivaTrenoFamiglia;
	}

	public Integer getProgressivaTrenoFamigliaSimmetrico() {
		return progressivaTrenoFamigliaSimmetrico;
	}

	public boolean isNuovo() {
		return nuovo;
	}

	/**
	 * Called once the train exists in the database; it never becomes new again.
	 */
	public void setNonNuovo() {
		nuovo = false;
	}

}
