/*
 * Swing table model that lays out a timetable grid. Row 0 holds train numbers and, when origin and
 * destination are shown, rows 1 and 2 hold each train's first and last locality. The rest is one
 * row per LocalitaDato. Columns 0 and 1 hold the locality name and an arrival or departure label.
 * Each further column is a train in indexTreni order, with cells filled from that train's
 * DatiPercorso list. setData supplies all of this at once, and getAsCSV flattens whatever
 * getValueAt yields.
 */
package com.cymelia.orarioTabellare;

import com.cymelia.base.oraParser.OraMinutiParser;
import com.cymelia.base.oraParser.OraParser;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class OrarioTabellareTM extends AbstractTableModel {
	private ResourceBundle testi;
	private InterfacciaOrario interfacciaOrario;

	private LinkedList<LocalitaDato> righeTabella;
	private HashMap<IDTreno, LinkedList<DatiPercorso>> mapVisualizzazioni;
	private LinkedList<IDTreno> indexTreni;
	private Map<Integer, DatiLocalita> mapLocalita;
	private int idTipoCodice;
	private boolean direzioneNormale;
	private boolean mostraOrigineDestinazione = true;
	private boolean mostraSecondi = true;
	private OraParser oraMinutiParser = new OraMinutiParser();
	private OraParser oraMinutiSecondiParser = new OraMinutiParser("HH:mm:ss");

	public OrarioTabellareTM(ResourceBundle testi, InterfacciaOrario interfacciaOrario) {
		super();
		this.testi = testi;
		this.interfacciaOrario = interfacciaOrario;
	}

	@Override
	public int getRowCount() {
		if (righeTabella == null) {
			return 0;
		}
		// One header row for train numbers plus two more for origin and destination, e.g. 5
		// locality rows with origin/destination shown gives 8.
		return righeTabella.size() + (mostraOrigineDestinazione ? 3 : 1);
	}

	@Override
	public int getColumnCount() {
		if (mapVisualizzazioni == null) {
			return 0;
		}
		// Two label columns plus one column per train in mapVisualizzazioni.
		return mapVisualizzazioni.size() + 2;
	}

	/**
	 * Each line ends with a trailing separator, since it is appended after every cell, the last
	 * included.
	 */
	public List<String> getAsCSV(String separator) {
		LinkedList<String> res = new LinkedList<String>();
		for (int r = 0; r < getRowCount(); r++) {
			StringBuffer sb = new StringBuffer("");
			for (int c = 0; c < getColumnCount(); c++) {
				sb.append(getValueAt(r, c) + separator);
			}
			res.add(sb.toString());
		}
		return res;
	}

	@Override
	public Object getValueAt(int row, int col) {
		// Header row: columns 0 and 1 stay blank, the rest show the train number of the matching
		// indexTreni entry.
		if (row == 0) {
			int c = col - 2;
			if (c < 0 || c >= indexTreni.size()) {
				return "";
			}
			IDTreno idTreno = indexTreni.get(c);
			return interfacciaOrario.getTreni().getNumeroTreno(idTreno);
		}
		if (mostraOrigineDestinazione) {
			if (row == 1) {
				if (col == 1) {
					return testi.getString("OrarioTabellare.da");
				}
				if (col >= 2) {
					IDTreno idTreno = indexTreni.get(col - 2);
					LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
					DatiPercorsoLocalita datiPartenza = percorso.getFirst();
					DatiLocalita dl = mapLocalita.get(datiPartenza.idLocalita);
					return dl.mappaDescrizioni.get(idTipoCodice);
				}
			} else if (row == 2) {
				if (col == 1) {
					return testi.getString("OrarioTabellare.a");
				}
				if (col >= 2) {
					IDTreno idTreno = indexTreni.get(col - 2);
					LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
					DatiPercorsoLocalita datiPartenza = percorso.getLast();
					DatiLocalita dl = mapLocalita.get(datiPartenza.idLocalita);
					return dl.mappaDescrizioni.get(idTipoCodice);
				}
			}
			// Shifting by 2 makes the first locality row become row 1, the same as when origin and
			// destination are hidden.
			row -= 2;
		}
		if (!direzioneNormale) {
			// Mirrors the locality rows so the table reads the list from its end, e.g. with 4
			// rows: row 1 becomes 4 and row 4 becomes 1. After the r = row - 1 below, that is
			// index 3 and index 0.
			row = righeTabella.size() - row + 1;
		}
		if (col < 2) {
			int r = row - 1;
			if (r < 0 || r >= righeTabella.size()) {
				return "";
			}
			LocalitaDato ld = righeTabella.get(r);
			if (col == 0) {
				DatiLocalita dl = mapLocalita.get(ld.idLocalita);
				if (dl == null) {
					return "";
				} else {
					String s = dl.mappaDescrizioni.get(idTipoCodice);
					if (s != null) {
						return s;
					}
				}
				return "";
			} else if (col == 1) {
				if (ld.arrivo) {
					return testi.getString("OrarioTabellare.arrivo");
				} else {
					return testi.getString("OrarioTabellare.partenza");
				}
			}
		} else {
			// A train cell is looked up by scanning that train's route for the row's locality; a
			// train that does not stop there falls through to an empty string.
			int c = col - 2;
			int r = row - 1;
			if (c < 0 || c >= indexTreni.size() || r < 0 || r >= righeTabella.size()) {
				return "error";
			}
			IDTreno idTreno = indexTreni.get(c);
			LocalitaDato ld = righeTabella.get(r);
			LinkedList<DatiPercorso> ldp = mapVisualizzazioni.get(idTreno);
			for (DatiPercorso dp : ldp) {
				if (dp.idLocalita == ld.idLocalita) {
					if (ld.arrivo) {
						// Arrival rows show "|" for a transit and stay blank where the stop is
						// only a departure; departure rows below do the mirror case.
						if (dp.tipoPassaggio.isTransito()) {
							return "|";
						}
						if (dp.tipoPassaggio.isPartenza()) {
							return "";
						}
						return f(dp.oraArrivo);
					} else {
						if (dp.tipoPassaggio.isTransito()) {
							return "|";
						}
						if (dp.tipoPassaggio.isArrivo()) {
							return "";
						}
						return f(dp.oraPartenza);
					}
				}
			}
		}
		return "";
	}

	/**
	 * Uses the HH:mm:ss pattern when seconds are shown, otherwise the parser's default pattern.
	 */
	private String f(int s) {
		if (mostraSecondi) {
			return oraMinutiSecondiParser.format(s);
		}
		return oraMinutiParser.format(s);
	}

	/**
	 * Fires a structure change because the column count depends on the new map, so the table must
	 * rebuild its columns. setMostraOrigineDestinazione and setMostraSecondi fire nothing, so
	 * their effect appears only after the next change event.
	 */
	void setData(LinkedList<LocalitaDato> righeTabella, HashMap<IDTreno, LinkedList<DatiPercorso>> mapVisualizzazioni, LinkedList<IDTreno> indexTreni, Map<Integer, DatiLocalita> mapLocalita,
			boolean direzioneNormale) {
		this.righeTabella = righeTabella;
		this.mapVisualizzazioni = mapVisualizzazioni;
		this.indexTreni = indexTreni;
		this.mapLocalita = mapLocalita;
		this.direzioneNormale = direzioneNormale;
		fireTableStructureChanged();
	}

	public void setMostraOrigineDestinazione(boolean mostraOrigineDestinazione) {
		this.mostraOrigineDestinazione = mostraOrigineDestinazione;
	}

	public void setMostraSecondi(boolean mostraSecondi) {
		this.mostraSecondi = mostraSecondi;
	}

	void setTipoCodice(int idTipoCodice) {
		this.idTipoCodice = idTipoCodice;
		fireTableStructureChanged();
	}

	@Override
	public String getColumnName(int col) {
		return "";
	}

	/**
	 * False until setData has supplied a map.
	 */
	boolean containsIDTreno(IDTreno idT) {
		if (mapVisualizzazioni != null) {
			return mapVisualizzazioni.containsKey(idT);
		}
		return false;
	}

	HashMap<IDTreno, LinkedList<DatiPercorso>> getVisualizzazioni() {
		return mapVisualizzazioni;
	}

}
