/*
 * Swing table model that lists the compositions held by the timetable interface, one row each, and
 * writes edited cells back into them. The columns are ID and UUID, then one description per code
 * type, then fixed data columns (rango, gestore, measures, weights, times, seats, parts) whose
 * index is offset by the number N of code types. When trainset data is supplied, each composition
 * is matched to a trainset by UUID, and differing trainset values appear in parentheses.
 * recalculateColors marks cells yellow, red or green in the shared renderer. The row and code-type
 * lists are loaded only in fireTableDataChanged, which the constructor reaches through
 * setTipoCodice.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.railml.tssRollingStock.Trainset;
import com.cymelia.railml.tssRollingStock.UICBrakes;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;

import javax.swing.table.AbstractTableModel;

class ComposizioniTableModel extends AbstractTableModel {

	private TrenoBase trenoBase;
	private InterfacciaOrario interfacciaOrario;

	/**
	 * Rango descriptions in the selected code type, sorted alphabetically, offered as the combo
	 * choices for the rango column.
	 */
	private final LinkedList<String> nomiRanghi = new LinkedList<>();
	private IDatiTipoCodice tipoCodice;

	private List<IDatiComposizione> listComposizioniVisualizzate;
	private List<IDatiTipoCodice> listTipiCodice;

	private AutoComboBoxCellEditor acbce;

	/**
	 * Trainsets keyed by composition UUID; a missing key means no trainset matched that row.
	 */
	private HashMap<String, Trainset> trainsetData;

	/**
	 * Null until setTSSRollingStockReaderData is called, and recalculateColors does nothing while
	 * it is null.
	 */
	private TableCellRenderer tableCellRenderer;

	ComposizioniTableModel(TrenoBase trenoBase, InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCode) {
		super();
		this.trenoBase = trenoBase;
		this.interfacciaOrario = interfacciaOrario;
		trainsetData = new HashMap<>();
		setTipoCodice(tipoCode);
	}

	/**
	 * Reloads both cached lists from the common data before notifying listeners, so each refresh
	 * shows added or removed compositions and code types; every other method reads these cached
	 * lists.
	 */
	@Override
	public void fireTableDataChanged() {
		listComposizioniVisualizzate = interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale();
		listTipiCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
		super.fireTableDataChanged();
	}

	/**
	 * Must be called before rango or gestore cells are read, because getValueAt pushes combo
	 * choices into this editor.
	 */
	void modelli(AutoComboBoxCellEditor acbce) {
		this.acbce = acbce;
	}

	/**
	 * Collects the description of each ordered rango in the given code type, skipping ranghi that
	 * have none, then sorts them and refreshes the table.
	 */
	protected final void setTipoCodice(IDatiTipoCodice tipoCode) {
		this.tipoCodice = tipoCode;
		for (IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati()) {
			String s = dr.getDescrizione(tipoCode);
			if (s != null) {
				nomiRanghi.add(s);
			}
		}
		Collections.sort(nomiRanghi);
		fireTableDataChanged();
	}

	/**
	 * Up to three decimals with no trailing zeros: 12.5 shows as 12.5, 7.0 as 7 and 1.23456 as
	 * 1.235.
	 */
	private static final DecimalFormat DOUBLE_FORMAT = new DecimalFormat("0.###");

	@Override
	public Object getValueAt(int row, int col) {
		// Rows outside the current list render as empty text instead of throwing.
		if (row >= listComposizioniVisualizzate.size() || row < 0) {
			return "";
		}
		IDatiComposizione dc = getComposizioneAtRow(row);
		if (col == 0) {
			return dc.getID();
		}
		if (col == 1) {
			return dc.getUUID();
		}
		// With two code types, columns 2 and 3 map to listTipiCodice entries 0 and 1, and column 4
		// (N+2) is rango.
		if (col > 1 && col <= listTipiCodice.size() + 1) {
			return dc.getDescrizione(listTipiCodice.get(col - 2));
		}
		if (col - listTipiCodice.size() == 3) {
			IDatiGestori dg = interfacciaOrario.getDatiComuni().getGestori();
			// Rendering this cell also loads the gestori of the current code type into the editor
			// as its choices for this cell.
			acbce.setAutoComboBox(row, col, dg.elencaGestoriTOC(tipoCodice));
			return dc.getGestore() == null ? "" : dc.getGestore().getDescrizione(tipoCodice);
		}
		// recuperiamo il trainset
		Trainset ts = trainsetData.get(dc.getUUID());
		// Without a matching trainset, stored values show alone and an unset value shows as empty
		// text.
		if (ts == null) {
			if (col - listTipiCodice.size() == 2) {
				acbce.setAutoComboBox(row, col, nomiRanghi);
				return dc.getRango() == null ? "" : dc.getRango().getDescrizione(tipoCodice);
			}
			if (col - listTipiCodice.size() == 4) {
				return dc.getLunghezza() == null ? "" : DOUBLE_FORMAT.format(dc.getLunghezza());
			}
			if (col - listTipiCodice.size() == 5) {
				return dc.getVelocitaMassima() == null ? "" : DOUBLE_FORMAT.format(dc.getVelocitaMassima());
			}
			if (col - listTipiCodice.size() == 6) {
				return dc.getTara() == null ? "" : DOUBLE_FORMAT.format(dc.getTara());
			}
			if (col - listTipiCodice.size() == 7) {
				return dc.getPesoLordo() == null ? "" : DOUBLE_FORMAT.format(dc.getPesoLordo());
			}
			if (col - listTipiCodice.size() == 8) {
				return dc.getPesoRimorchiato() == null ? "" : DOUBLE_FORMAT.format(dc.getPesoRimorchiato());
			}
			if (col - listTipiCodice.size() == 9) {
				return dc.getPesoFrenatoPercentuale() == null ? "" : DOUBLE_FORMAT.format(dc.getPesoFrenatoPercentuale());
			}
		} else {
			// affianchiamo tra parentesi i valori del trainset quando differiscono
			if (col - listTipiCodice.size() == 2) {
				acbce.setAutoComboBox(row, col, nomiRanghi);
				if (dc.getRango() == null) {
					return "";
				}
				// When the stored rango differs from the trainset's speed type, the rango with
				// that UUID is appended as A (B); if no rango has that UUID, only the stored
				// description is returned.
				if (!dc.getRango().getUUID().equals(ts.speedTypeUUID)) {
					for (IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati()) {
						if (dr.getUUID().equals(ts.speedTypeUUID)) {
							return dc.getRango().getDescrizione(tipoCodice) + " (" + dr.getDescrizione(tipoCodice) + ")";
						}
					}
				}
				return dc.getRango().getDescrizione(tipoCodice);
			}
			// Differences up to 0.1 count as equal: stored 120 against a trainset length of 120.05
			// gives 120, and against 125.5 gives 120 (125.5). With nothing stored, only (125.5) is
			// shown.
			if (col - listTipiCodice.size() == 4) {
				StringBuilder sb = new StringBuilder();
				if (dc.getLunghezza() != null) {
					sb.append(DOUBLE_FORMAT.format(dc.getLunghezza()));
					if (Math.abs(dc.getLunghezza() - ts.getLength()) > 0.1) {
						sb.append(" (").append(DOUBLE_FORMAT.format(ts.getLength())).append(")");
					}
				} else {
					sb.append("(").append(DOUBLE_FORMAT.format(ts.getLength())).append(")");
				}
				return sb.toString();
			}
			// Speed, tare, gross and trailer weight follow the same pattern as length.
			if (col - listTipiCodice.size() == 5) {
				StringBuilder sb = new StringBuilder();
				if (dc.getVelocitaMassima() != null) {
					sb.append(DOUBLE_FORMAT.format(dc.getVelocitaMassima()));
					if (Math.abs(dc.getVelocitaMassima() - ts.maximumSpeed) > 0.1) {
						sb.append(" (").append(DOUBLE_FORMAT.format(ts.maximumSpeed)).append(")");
					}
				} else {
					sb.append("(").append(DOUBLE_FORMAT.format(ts.maximumSpeed)).append(")");
				}
				return sb.toString();
			}
			if (col - listTipiCodice.size() == 6) {
				StringBuilder sb = new StringBuilder();
				if (dc.getTara() != null) {
					sb.append(DOUBLE_FORMAT.format(dc.getTara()));
					if (Math.abs(dc.getTara() - ts.getTareWeight()) > 0.1) {
						sb.append(" (").append(DOUBLE_FORMAT.format(ts.getTareWeight())).append(")");
					}
				} else {
					sb.append("(").append(DOUBLE_FORMAT.format(ts.getTareWeight())).append(")");
				}
				return sb.toString();
			}
			if (col - listTipiCodice.size() == 7) {
				StringBuilder sb = new StringBuilder();
				if (dc.getPesoLordo() != null) {
					sb.append(DOUBLE_FORMAT.format(dc.getPesoLordo()));
					if (Math.abs(dc.getPesoLordo() - ts.getBruttoWeight()) > 0.1) {
						sb.append(" (").append(DOUBLE_FORMAT.format(ts.getBruttoWeight())).append(")");
					}
				} else {
					sb.append("(").append(DOUBLE_FORMAT.format(ts.getBruttoWeight())).append(")");
				}
				return sb.toString();
			}
			if (col - listTipiCodice.size() == 8) {
				StringBuilder sb = new StringBuilder();
				if (dc.getPesoRimorchiato() != null) {
					sb.append(DOUBLE_FORMAT.format(dc.getPesoRimorchiato()));
					if (Math.abs(dc.getPesoRimorchiato() - ts.getTrailerWeight()) > 0.1) {
						sb.append(" (").append(DOUBLE_FORMAT.format(ts.getTrailerWeight())).append(")");
					}
				} else {
					sb.append(" (").append(DOUBLE_FORMAT.format(ts.getTrailerWeight())).append(")");
				}
				return sb.toString();
			}
			if (col - listTipiCodice.size() == 9) {
				StringBuilder sb = new StringBuilder();
				// -1 means the trainset gives no UIC braked-weight percentage; only a positive
				// value is shown or compared.
				double tssBWP = -1;
				if (ts.brakes instanceof UICBrakes) {
					UICBrakes b = (UICBrakes) ts.brakes;
					tssBWP = b.bwp;
				}
				if (dc.getPesoFrenatoPercentuale() != null) {
					sb.append(DOUBLE_FORMAT.format(dc.getPesoFrenatoPercentuale()));
					if (tssBWP > 0) {
						if (Math.abs(dc.getPesoFrenatoPercentuale() - tssBWP) > 0.1) {
							sb.append(" (").append(DOUBLE_FORMAT.format(tssBWP)).append(")");
						}
					}
				} else if (tssBWP > 0) {
					sb.append("(").append(DOUBLE_FORMAT.format(tssBWP)).append(")");
				}
				return sb.toString();
			}
		}
		// These columns never use the trainset and are shared by both branches.
		if (col - listTipiCodice.size() == 10) {
			return dc.getTempoMinimoDiInversione() == null ? "" : dc.getTempoMinimoDiInversione();
		}
		if (col - listTipiCodice.size() == 11) {
			return dc.getPostiASedere() == null ? "" : dc.getPostiASedere();
		}
		if (col - listTipiCodice.size() == 12) {
			return dc.getPostiInPiedi() == null ? "" : dc.getPostiInPiedi();
		}
		if (col - listTipiCodice.size() == 13) {
			return dc.getDescrizionePartiComposizione(tipoCodice);
		}
		if (col - listTipiCodice.size() == 14) {
			return dc.getPartiComposizione().size();
		}
		// Reached only for a column beyond the 15 + N defined ones.
		return "error";
	}

	@Override
	public int getColumnCount() {
		// Two leading columns, one per code type and thirteen data columns: with 3 code types
		// there are 18 columns.
		return 15 + listTipiCodice.size();
	}

	@Override
	public int getRowCount() {
		return listComposizioniVisualizzate.size();
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Editable from the first description column through tempo minimo di inversione (N+10);
		// ID, UUID, seats and parts columns are read-only.
		return col > 1 && col < 11 + listTipiCodice.size();
	}

	@Override
	public void setValueAt(Object o, int row, int col) {
		// A null value leaves the composition untouched; any other value is handled as trimmed
		// text.
		if (o == null) {
			return;
		}
		if (row >= listComposizioniVisualizzate.size() || row < 0) {
			return;
		}
		String s = o.toString().trim();
		IDatiComposizione dc = getComposizioneAtRow(row);
		if (col > 1 && col <= listTipiCodice.size() + 1) {
			IDatiTipoCodice tc = listTipiCodice.get(col - 2);
			dc.setDescrizione(tc, s);
		}

		if (col - listTipiCodice.size() == 2) {
			// Matches the typed text against each rango's description in the current code type;
			// with no match the rango stays unchanged, and with several matches the last one wins.
			for (IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati()) {
				if (s.equals(dr.getDescrizione(tipoCodice))) {
					dc.setRango(dr);
				}
			}
		}
		if (col - listTipiCodice.size() == 3) {
			IDatiGestori dgi = interfacciaOrario.getDatiComuni().getGestori();
			// A name that finds no gestore leaves the current one in place.
			IDatiGestore dg = dgi.cercaGestore(tipoCodice, s);
			if (dg != null) {
				dc.setGestore(dg);
			}
		}
		if (col - listTipiCodice.size() == 4) {
			// Empty input clears the value to null; input that is not numeric leaves it unchanged.
			Double i = null;
			try {
				i = Double.parseDouble(s);
			} catch (NumberFormatException e) {
				if (!s.isEmpty()) {
					return;
				}
			}
			dc.setLunghezza(i);
		}
		if (col - listTipiCodice.size() == 5) {
			Double i = null;
			try {
				i = Double.parseDouble(s);
			} catch (NumberFormatException e) {
				if (!s.isEmpty()) {
					return;
				}
			}
			dc.setVelocitaMassima(i);
		}
		if (col - listTipiCodice.size() == 6) {
			Double i = null;
			try {
				i = Double.parseDouble(s);
			} catch (NumberFormatException e) {
				if (!s.isEmpty()) {
					return;
				}
			}
			dc.setTara(i);
		}
		if (col - listTipiCodice.size() == 7) {
			Double i = null;
			try {
				i = Double.parseDouble(s);
			} catch (NumberFormatException e) {
				if (!s.isEmpty()) {
					return;
				}
			}
			dc.setPesoLordo(i);
		}
		if (col - listTipiCodice.size() == 8) {
			Double i = null;
			try {
				i = Double.parseDouble(s);
			} catch (NumberFormatException e) {
				if (!s.isEmpty()) {
					return;
				}
			}
			dc.setPesoRimorchiato(i);
		}
		if (col - listTipiCodice.size() == 9) {
			Double i = null;
			try {
				i = Double.parseDouble(s);
			} catch (NumberFormatException e) {
				if (!s.isEmpty()) {
					return;
				}
			}
			dc.setPesoFrenatoPercentuale(i);
		}
		// Integer columns follow the same rule as the decimal ones (empty clears, non-numeric is
		// ignored), so 12.5 is rejected here.
		if (col - listTipiCodice.size() == 10) {
			Integer i = null;
			try {
				i = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				if (!s.isEmpty()) {
					return;
				}
			}
			dc.setTempoMinimoDiInversione(i);
		}
		if (col - listTipiCodice.size() == 11) {
			Integer i = null;
			try {
				i = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				if (!s.isEmpty()) {
					return;
				}
			}
			dc.setPostiASedere(i);
		}
		if (col - listTipiCodice.size() == 12) {
			Integer i = null;
			try {
				i = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				if (!s.isEmpty()) {
					return;
				}
			}
			dc.setPostiInPiedi(i);
		}
		// Colors are recomputed only after an accepted value; the early returns on invalid numbers
		// skip this.
		recalculateColors();
	}

	@Override
	public String getColumnName(int column) {
		// Header texts come from the trenoBase resource bundle; code-type columns use the code
		// type's own description.
		if (column == 0) {
			return "#";
		}
		if (column == 1) {
			return trenoBase.testi.getString("Generic.UUID");
		}
		if (column <= listTipiCodice.size() + 1) {
			return listTipiCodice.get(column - 2).getDescrizione();
		}
		int col = column - listTipiCodice.size();
		switch (col) {
			case 2 -> {
				return trenoBase.testi.getString("Composizioni.rango");
			}
			case 3 -> {
				return trenoBase.testi.getString("Composizioni.gestori");
			}
			case 4 -> {
				return trenoBase.testi.getString("Composizioni.lunghezza");
			}
			case 5 -> {
				return trenoBase.testi.getString("Composizioni.velocitaMassima");
			}
			case 6 -> {
				return trenoBase.testi.getString("Composizioni.tara");
			}
			case 7 -> {
				return trenoBase.testi.getString("Composizioni.pesoLordo");
			}
			case 8 -> {
				return trenoBase.testi.getString("Composizioni.pesoRimorchiato");
			}
			case 9 -> {
				return trenoBase.testi.getString("Composizioni.bwp");
			}
			case 10 -> {
				return trenoBase.testi.getString("Composizioni.tempoMinimoDiInversione");
			}
			case 11 -> {
				return trenoBase.testi.getString("Composizioni.postiASedere");
			}
			case 12 -> {
				return trenoBase.testi.getString("Composizioni.postiInPiedi");
			}
			case 13 -> {
				return trenoBase.testi.getString("Composizioni.parti");
			}
			case 14 -> {
				return trenoBase.testi.getString("Composizioni.numeroParti");
			}
			default -> {
				return "";
			}
		}
	}

	IDatiComposizione getComposizioneAtRow(int row) {
		return listComposizioniVisualizzate.get(row);
	}

	/**
	 * For each code type other than the current one, proposes each composition's current-type
	 * description as its new description there. It passes the old name, the new name and a setter
	 * to the BatchRenamer, then refreshes the table.
	 */
	void completaNomi(ResourceBundle testi, Component parent) {
		BatchRenamer batchRenamer = new BatchRenamer(parent, testi.getString("Composizioni.titolo"),
				testi.getString("Composizioni.confermaSovrascrittura"), testi);
		// effettuiamo il giro dei tipi codice
		for (IDatiTipoCodice tcDest : listTipiCodice) {
			if (!tcDest.equals(tipoCodice)) {
				// copiamo la descrizione del tipo codice corrente nel tipo codice di destinazione
				BiConsumer<IDatiComposizione, String> newNameSetter = (dc, newName) -> dc.setDescrizione(tcDest, newName);
				for (IDatiComposizione dc : listComposizioniVisualizzate) {
					String currentComposizioneName = dc.getDescrizione(tcDest);
					String newComposizioneName = dc.getDescrizione(tipoCodice);
					batchRenamer.rename(dc, currentComposizioneName, newComposizioneName, newNameSetter);
				}
			}
		}
		fireTableDataChanged();
	}

	void setTSSRollingStockReaderData(HashMap<String, Trainset> trainsetData, TableCellRenderer tableCellRenderer) {
		// A null map is replaced by an empty one, so every lookup misses and, once a renderer is
		// set, every row turns yellow.
		if (trainsetData == null) {
			this.trainsetData = new HashMap<>();
		} else {
			this.trainsetData = trainsetData;
		}
		this.tableCellRenderer = tableCellRenderer;
		// Colors are computed on the current lists before the refresh reloads them.
		recalculateColors();
		fireTableDataChanged();
	}

	/**
	 * Rebuilds all cell colors from scratch. Rows without a trainset are yellow throughout.
	 * Otherwise each compared column is red when the stored value differs from the trainset by
	 * more than 0.1, green when nothing is stored, and uncolored when they agree.
	 */
	void recalculateColors() {
		if (tableCellRenderer == null || trainsetData == null) {
			return;
		}
		Color red = new Color(255, 102, 0);
		Color green = new Color(102, 204, 0);
		tableCellRenderer.clearColors();
		for (int row = 0; row < getRowCount(); row++) {
			IDatiComposizione dc = getComposizioneAtRow(row);
			Trainset ts = trainsetData.get(dc.getUUID());
			if (ts == null) {
				// colorare tutto di giallo
				for (int col = 0; col < getColumnCount(); col++) {
					tableCellRenderer.setColoredCell(row, col, Color.yellow);
				}
			} else {
				// c'è quello scritto in db ed il dato rilevato
				if (dc.getRango() != null && ts.speedTypeUUID != null) {
					if (!ts.speedTypeUUID.equals(dc.getRango().getUUID())) {
						tableCellRenderer.setColoredCell(row, 2 + listTipiCodice.size(), red);
					}
				} else {
					tableCellRenderer.setColoredCell(row, 2 + listTipiCodice.size(), green);
				}
				if (dc.getLunghezza() == null) {
					tableCellRenderer.setColoredCell(row, 4 + listTipiCodice.size(), green);
				} else if (Math.abs(dc.getLunghezza() - ts.getLength()) > 0.1) {
					tableCellRenderer.setColoredCell(row, 4 + listTipiCodice.size(), red);
				}
				if (dc.getVelocitaMassima() == null) {
					tableCellRenderer.setColoredCell(row, 5 + listTipiCodice.size(), green);
				} else if (Math.abs(dc.getVelocitaMassima() - ts.maximumSpeed) > 0.1) {
					tableCellRenderer.setColoredCell(row, 5 + listTipiCodice.size(), red);
				}
				if (dc.getTara() == null) {
					tableCellRenderer.setColoredCell(row, 6 + listTipiCodice.size(), green);
				} else if (Math.abs(dc.getTara() - ts.getTareWeight()) > 0.1) {
					tableCellRenderer.setColoredCell(row, 6 + listTipiCodice.size(), red);
				}
				if (dc.getPesoLordo() == null) {
					tableCellRenderer.setColoredCell(row, 7 + listTipiCodice.size(), green);
				} else if (Math.abs(dc.getPesoLordo() - ts.getBruttoWeight()) > 0.1) {
					tableCellRenderer.setColoredCell(row, 7 + listTipiCodice.size(), red);
				}
				if (dc.getPesoRimorchiato() == null) {
					tableCellRenderer.setColoredCell(row, 8 + listTipiCodice.size(), green);
				} else if (Math.abs(dc.getPesoRimorchiato() - ts.getTrailerWeight()) > 0.1) {
					tableCellRenderer.setColoredCell(row, 8 + listTipiCodice.size(), red);
				}
				// Braked-weight percentage can turn red only against UIC brakes; with other brake
				// types a stored value stays uncolored.
				if (dc.getPesoFrenatoPercentuale() == null) {
					tableCellRenderer.setColoredCell(row, 9 + listTipiCodice.size(), green);
				} else if (ts.brakes instanceof UICBrakes) {
					UICBrakes b = (UICBrakes) ts.brakes;
					if (Math.abs(dc.getPesoFrenatoPercentuale() - b.bwp) > 0.1) {
						tableCellRenderer.setColoredCell(row, 9 + listTipiCodice.size(), red);
					}
				}
			}
		}
	}
}
