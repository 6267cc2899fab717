package com.cymelia.micro;

import com.cymelia.base.oraParser.OraMinutiParser;
import com.cymelia.base.oraParser.OraParser;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Table model with one row per train group in mrtd: id, description, new and old total minimum
 * running time, number of changed sections and total difference.
 */
public class MinRunningTimePreviewerGroupsTableModel extends
		AbstractTableModel implements MinRunningTimePreviewerTableModel {
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	private MultipleRunningTimeData mrtd;
	private OraParser oraMinutiSecondiParser = new OraMinutiParser("HH:mm:ss");

	public MinRunningTimePreviewerGroupsTableModel(
			InterfacciaOrario interfacciaOrario, ResourceBundle testi,
			MultipleRunningTimeData mrtd) {
		this.interfacciaOrario = interfacciaOrario;
		this.testi = testi;
		this.mrtd = mrtd;
	}

	@Override
	public int getRowCount() {
		return mrtd.getListFamiglie().size();
	}

	@Override
	public int getColumnCount() {
		return 6;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		int idFamiglia = mrtd.getListFamiglie().get(rowIndex);
		// The result of this call is discarded; every column recomputes what it needs.
		getNuoviTpmFamiglia(idFamiglia);
		switch (columnIndex) {
		case 0:
			return idFamiglia;
		case 1:
			return interfacciaOrario.getFamiglie().getDescrizioneFamiglia(
					idFamiglia);
		case 2:
			return oraMinutiSecondiParser.format(getTotalTPM(idFamiglia));
		case 3:
			return oraMinutiSecondiParser.format(getOldTotalTPM(idFamiglia));
		case 4:
			return getNTpmDiversi(idFamiglia);
		case 5:
			// Column 5 is the new total minus the old total, so a negative value means the new
			// running times are shorter; for example 600 new and 660 old gives -60.
			return getTotalTPMDifference(idFamiglia);
		default:
			return "";
		}
	}

	/**
	 * Sum of all new minimum running times for the group; 0 when the group has no result in mrtd.
	 */
	private int getTotalTPM(int idFamiglia) {
		Map<Integer, Integer> nuoviTpm = getNuoviTpmFamiglia(idFamiglia);
		int tpmTot = 0;
		if (nuoviTpm != null) {
			for (Integer tpm : nuoviTpm.values()) {
				tpmTot = sommaInteger(tpmTot, tpm);
			}
		}
		return tpmTot;
	}

	/**
	 * Sum of the current minimum running times over every arc of the group's route; stops without
	 * an arc and null times add nothing.
	 */
	private int getOldTotalTPM(int idFamiglia) {
		int tpmTot = 0;
		for (DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario
				.getFamiglie().getPercorsoFamiglia(idFamiglia)) {
			if (dfpl.datiFamigliaPercorsoArco != null) {
				tpmTot = sommaInteger(tpmTot,
						dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
			}
		}
		return tpmTot;
	}

	private int getTotalTPMDifference(int idFamiglia) {
		return getTotalTPM(idFamiglia) - getOldTotalTPM(idFamiglia);
	}

	private Map<Integer, Integer> getNuoviTpmFamiglia(int idFamiglia) {
		Map<Integer, Integer> nuoviTpm = null;
		// Only the first result whose group id matches is used; null is returned when none
		// matches.
		for (RisultatiCalcoloTPMFamiglia ris : mrtd.getListRisultati()) {
			if (ris.getIdFamiglia() == idFamiglia) {
				// Questo è il tpm della famiglia corrente
				nuoviTpm = ris.getMapTempiPercorrenzaMinimi();
				break;
			}
		}
		return nuoviTpm;
	}

	private Map<Integer, Integer> getVecchiTpmFamiglia(int idFamiglia) {
		// La chiave è l'ultimo passaggio prima di un orario interpolato, il
		// valore è la somma delle percorrenze minime (non solo di quella)
		Map<Integer, Integer> vecchiTpm = new HashMap<>();
		// Finché non si incontra un passaggio non interpolato si usa il
		// passaggio 1
		int ultimoPassaggioNonInterpolato = 1;
		for (DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario
				.getFamiglie().getPercorsoFamiglia(idFamiglia)) {
			if (dfpl.datiFamigliaPercorsoArco != null) {
				if (dfpl.orarioInterpolato) {
					// L'orario è interpolato quindi stiamo sulla stessa sezione
					vecchiTpm
							.put(ultimoPassaggioNonInterpolato,
									sommaInteger(
											vecchiTpm
													.get(ultimoPassaggioNonInterpolato),
											dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo));
				} else {
					// L'orario non è interpolato quindi aggiorniamo
					// l'ultimo passaggio non interpolato
					ultimoPassaggioNonInterpolato = dfpl.passaggio;
					vecchiTpm.put(ultimoPassaggioNonInterpolato,
							dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
				}
			}
		}
		return vecchiTpm;
	}

	/**
	 * Metodo per sommare valori di tipo Integer quando almeno uno di essi può
	 * essere nullo. La somma sarà nulla solo se tutti i parametri sono nulli.
	 * Il valore NULL è trattato come se fosse un 0.
	 * 
	 * @param intValues
	 *            Integer, gli Integer da sommare (almeno uno dovrà essere non
	 *            nullo perché la somma abbia un senso)
	 * @return Integer, la somma di tutti gli elementi non nulli. Se tutti sono
	 *         nulli sarà NULL anche la somma. L'eventuale NULL viene considerato
	 *         come se fosse un 0.
	 */
	private Integer sommaInteger(Integer... intValues) {
		Integer somma = null;
		for (Integer intValue : intValues) {
			if (intValue != null) {
				// Null values are skipped, so the call with a zero start and a null time keeps the
				// running total instead of failing on unboxing.
				somma = (somma == null ? intValue : somma + intValue);
			}
		}
		return somma;
	}

	/**
	 * Calcola il numero di tpm diversi per questa famiglia
	 * 
	 * @param idFamiglia
	 *            int, l'id della famiglia
	 * @return int, il numero di passaggi con tpm diverso
	 */
	private int getNTpmDiversi(int idFamiglia) {
		Map<Integer, Integer> nuoviTpm = getNuoviTpmFamiglia(idFamiglia);

		Map<Integer, Integer> vecchiTpm = getVecchiTpmFamiglia(idFamiglia);
		int tpmDiversi = 0;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario
				.getFamiglie().getPercorsoFamiglia(idFamiglia);
		// Il primo passaggio (inizio del percorso) non conta, dato che ovvio che
		// non ci sia
		for (int p = 1; p < percorso.size(); p++) {
			// nuoviTpm is used without a null check, so this needs a result for the group in mrtd.
			if ((nuoviTpm.containsKey(p) && !vecchiTpm.containsKey(p))
					|| (!nuoviTpm.containsKey(p) && vecchiTpm.containsKey(p))
					|| (nuoviTpm.containsKey(p) && vecchiTpm.containsKey(p) && !nuoviTpm
							.get(p).equals(vecchiTpm.get(p))))
				tpmDiversi++;
		}
		return tpmDiversi;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return testi.getString("MinRunningTimePreviewerFrame.id");
		case 1:
			return testi.getString("MinRunningTimePreviewerFrame.trainGroupName");
		case 2:
			return testi.getString("MinRunningTimePreviewerFrame.totalMRT");
		case 3:
			return testi.getString("MinRunningTimePreviewerFrame.oldMRT");
		case 4:
			return testi
					.getString("MinRunningTimePreviewerFrame.nDifferentSections");
		case 5:
			return testi
					.getString("MinRunningTimePreviewerFrame.totalMRTDifference");
		default:
			return "";
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		// I seguenti sono numeri e serve ordinarli in modo corretto
		case 0:
		case 4:
		case 5:
			// Returning Integer for these columns lets the row sorter order them numerically
			// rather than as text.
			return Integer.class;
		default:
			return String.class;
		}
	}

	/**
	 * rowIndex must be a model index, not a view index of a sorted table.
	 */
	Integer getIdFamigliaARiga(int rowIndex) {
		return mrtd.getListFamiglie().get(rowIndex);
	}

	@Override
	public boolean isMRTChanged(int rowIndex) {
		return (getNTpmDiversi(getIdFamigliaARiga(rowIndex)) > 0);
	}

}
