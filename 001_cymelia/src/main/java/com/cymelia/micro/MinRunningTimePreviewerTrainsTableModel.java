package com.cymelia.micro;

import com.cymelia.base.oraParser.OraMinutiParser;
import com.cymelia.base.oraParser.OraParser;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Table model with one row per train in mrtd, with the same columns as the group model but keyed
 * by train id and showing the train number.
 */
public class MinRunningTimePreviewerTrainsTableModel extends
		AbstractTableModel implements MinRunningTimePreviewerTableModel {
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	private MultipleRunningTimeData mrtd;
	private OraParser oraMinutiSecondiParser = new OraMinutiParser("HH:mm:ss");

	public MinRunningTimePreviewerTrainsTableModel(
			InterfacciaOrario interfacciaOrario, ResourceBundle testi,
			MultipleRunningTimeData mrtd) {
		this.interfacciaOrario = interfacciaOrario;
		this.testi = testi;
		this.mrtd = mrtd;
	}

	@Override
	public int getRowCount() {
		return mrtd.getListTreni().size();
	}

	@Override
	public int getColumnCount() {
		return 6;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		IDTreno idTreno = mrtd.getListTreni().get(rowIndex);
		switch (columnIndex) {
		case 0:
			return idTreno.getIDTreno();
		case 1:
			return interfacciaOrario.getTreni().getNumeroTreno(idTreno);
		case 2:
			return oraMinutiSecondiParser.format(getTotalTPM(idTreno));
		case 3:
			return oraMinutiSecondiParser.format(getOldTotalTPM(idTreno));
		case 4:
			return getNTpmDiversi(idTreno);
		case 5:
			// New total minus old total over the train's route; negative when the new minimum
			// running times are shorter.
			return getTotalTPMDifference(idTreno);
		default:
			return "";
		}
	}

	/**
	 * Sum of all new minimum running times for the train; 0 when the train has no result in mrtd.
	 */
	private int getTotalTPM(IDTreno idTreno) {
		Map<Integer, Integer> nuoviTpm = getNuoviTpmTreno(idTreno);
		int tpmTot = 0;
		if (nuoviTpm != null) {
			for (Integer tpm : nuoviTpm.values()) {
				tpmTot = sommaInteger(tpmTot, tpm);
			}
		}
		return tpmTot;
	}

	/**
	 * Sum of the current minimum running times on the train's route; stops without an arc and null
	 * times add nothing.
	 */
	private int getOldTotalTPM(IDTreno idTreno) {
		int tpmTot = 0;
		for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni()
				.getPercorso(idTreno)) {
			if (dpl.datiPercorsoArco != null) {
				tpmTot = sommaInteger(tpmTot,
						dpl.datiPercorsoArco.tempoPercorrenzaMinimo);
			}
		}
		return tpmTot;
	}

	private int getTotalTPMDifference(IDTreno idTreno) {
		return getTotalTPM(idTreno) - getOldTotalTPM(idTreno);
	}

	private Map<Integer, Integer> getNuoviTpmTreno(IDTreno idTreno) {
		Map<Integer, Integer> nuoviTpm = null;
		for (RisultatiCalcoloTPMTreno ris : mrtd.getListRisultatiTreni()) {
			// Train ids are compared by reference with ==, so the result must hold the same
			// IDTreno instance found in the train list.
			if (ris.getIdTreno() == idTreno) {
				// Questo è il tpm del treno corrente
				nuoviTpm = ris.getMapTempiPercorrenzaMinimi();
				break;
			}
		}
		return nuoviTpm;
	}

	private Map<Integer, Integer> getVecchiTpmTreno(IDTreno idTreno) {
		// La chiave è l'ultimo passaggio prima di un orario interpolato, il
		// valore è la somma delle percorrenze minime (non solo di quella)
		Map<Integer, Integer> vecchiTpm = new HashMap<>();
		// Finché non si incontra un passaggio non interpolato si usa il
		// passaggio 1
		int ultimoPassaggioNonInterpolato = 1;
		for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni()
				.getPercorso(idTreno)) {
			if (dpl.datiPercorsoArco != null) {
				if (dpl.orarioInterpolato) {
					// L'orario è interpolato quindi stiamo sulla stessa sezione
					vecchiTpm
							.put(ultimoPassaggioNonInterpolato,
									sommaInteger(
											vecchiTpm
													.get(ultimoPassaggioNonInterpolato),
											dpl.datiPercorsoArco.tempoPercorrenzaMinimo));
				} else {
					// L'orario non è interpolato quindi aggiorniamo
					// l'ultimo passaggio non interpolato
					ultimoPassaggioNonInterpolato = dpl.passaggio;
					vecchiTpm.put(ultimoPassaggioNonInterpolato,
							dpl.datiPercorsoArco.tempoPercorrenzaMinimo);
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
				// Null values are skipped, so a zero start plus a null time keeps the running
				// total instead of failing on unboxing.
				somma = (somma == null ? intValue : somma + intValue);
			}
		}
		return somma;
	}

	/**
	 * Calcola il numero di tpm diversi per questo treno
	 * 
	 * @param idTreno
	 *            IDTreno, il treno
	 * @return int, il numero di passaggi con tpm diverso
	 */
	private int getNTpmDiversi(IDTreno idTreno) {
		Map<Integer, Integer> nuoviTpm = getNuoviTpmTreno(idTreno);

		Map<Integer, Integer> vecchiTpm = getVecchiTpmTreno(idTreno);
		int tpmDiversi = 0;
		LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario
				.getTreni().getPercorso(idTreno);
		// Il primo passaggio (inizio del percorso) non conta, dato che ovvio che
		// non ci sia
		for (int p = 1; p < percorso.size(); p++) {
			// nuoviTpm is used without a null check, so this needs a result for the train in mrtd.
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
			return testi.getString("MinRunningTimePreviewerFrame.trainName");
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
	IDTreno getIdTrenoARiga(int rowIndex) {
		return mrtd.getListTreni().get(rowIndex);
	}

	@Override
	public boolean isMRTChanged(int rowIndex) {
		return (getNTpmDiversi(getIdTrenoARiga(rowIndex)) > 0);
	}

}
