/*
 * A Swing table model for the list of code types kept in the timetable interface's common data.
 * Each call reads the list again, so no rows are held here. There is one row per type plus a blank
 * last row, and typing a description in column 1 of that row adds a new type. Other edits call the
 * data layer's setters, and the error value each returns is turned into a message dialog on the
 * frame.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.ITipiCodice.ErroreModificaTipiCodiceEnum;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
class TipiDiNomeTableModel extends AbstractTableModel {
	private final ResourceBundle testi;
	private final InterfacciaOrario interfacciaOrario;
	private final FTipiCodice frame;

	public TipiDiNomeTableModel(ResourceBundle testi,
			InterfacciaOrario io, FTipiCodice frame) {
		this.testi = testi;
		this.interfacciaOrario = io;
		this.frame = frame;
	}

	@Override
	public Object getValueAt(int row, int col) {
		List<IDatiTipoCodice> ldtc = interfacciaOrario.getDatiComuni()
				.getDatiTipiCodice().getTipiCodice();
		// Any row outside the list gives an empty cell, and in practice that is the blank last
		// row. Column 2 gives null there instead of "" because that column is declared Boolean.
		if (row < ldtc.size() && row >= 0) {
			switch (col) {
			case 0:
				return ldtc.get(row).getID();
			case 1:
				return ldtc.get(row).getDescrizione();
			case 2:
				return ldtc.get(row).isObbligatorio();
			case 3:
				return ldtc.get(row).getRegister();
			default:
				return "";
			}
		} else {
			if (col == 2) {
				return null;
			} else {
				return "";
			}
		}
	}

	@Override
	public Class<?> getColumnClass(int col) {
		// With Boolean as the column class, JTable draws this column as a checkbox.
		if(col == 2)
			return Boolean.class;
		else
			return super.getColumnClass(col);
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public int getRowCount() {
		// The extra row is the blank input row used to add a new type.
		return interfacciaOrario.getDatiComuni().getDatiTipiCodice()
				.getTipiCodice().size() + 1;
	}

	/**
	 * Only the ID column is read-only. The check ignores the row, so columns 1–3 of the blank row
	 * can also be edited, but setValueAt acts only on column 1 there.
	 */
	@Override
	public boolean isCellEditable(int row, int col) {
		// solo la colonna 0 non e'editabile
		if (col > 0)
			return true;
		else
			return false;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return "#";
		case 1:
			return testi.getString("TipiCodice.descrizione");
		case 2:
			return testi.getString("TipiCodice.obbligatorio");
		case 3:
			return testi.getString("TipiCodice.register");
		default:
			return "";
		}
	}

	@Override
	public void setValueAt(Object o, int row, int column) {
		List<IDatiTipoCodice> ldtc = interfacciaOrario.getDatiComuni()
				.getDatiTipiCodice().getTipiCodice();
		// Non permetto di editare la colonna dei numeri o una riga
		// con un indice maggiore di size
		if (row > ldtc.size() || column == 0)
			return;
		
		String s = o.toString();
		// With three types, row 3 is the blank row. The second argument is true only when the list
		// is empty, that is, for the first type created. An IllegalArgumentException is reported
		// as a duplicate name.
		if (row == ldtc.size()) {
			if(column == 1) {
				// cerco di aggiungere un nome
				if (s.isEmpty())
					return;
				try {
					interfacciaOrario.getDatiComuni().getDatiTipiCodice()
							.nuovoTipoCodice(s, ldtc.isEmpty());
				} catch (IllegalArgumentException ex) {
					gestisciMessaggioErrore(ErroreModificaTipiCodiceEnum.NOME_DUPLICATO);
				}
			}
			// Edits to columns 2 and 3 of the blank row are dropped.
			return;
		}

		IDatiTipoCodice dtc = ldtc.get(row);
		ErroreModificaTipiCodiceEnum ret;
		if (column == 1) {
			// An empty description is ignored and the old one is kept.
			if (s.isEmpty())
				return;
			ret = interfacciaOrario.getDatiComuni().getDatiTipiCodice()
					.setDescrizione(dtc, s);
			gestisciMessaggioErrore(ret);

		}

		if (column == 2) {
			// The value comes from the checkbox editor, so it is expected to be a Boolean.
			ret = interfacciaOrario.getDatiComuni().getDatiTipiCodice()
					.setObbligatorio(dtc, (Boolean) o);
			gestisciMessaggioErrore(ret);
		}
		if (column == 3) {
			// A cleared register is stored as null, not as an empty string.
			if(s.isEmpty())
				s = null;
			ret = interfacciaOrario.getDatiComuni().getDatiTipiCodice()
					.setRegister(dtc, s);
			gestisciMessaggioErrore(ret);
		}
	}

	/**
	 * Returns null for the blank row or any row out of range, so callers must check the result.
	 */
	public IDatiTipoCodice getTipoCodiceDaRiga(int row) {
		List<IDatiTipoCodice> ldtc = interfacciaOrario.getDatiComuni()
				.getDatiTipiCodice().getTipiCodice();
		if (row < ldtc.size() && row >= 0) {
			return ldtc.get(row);
		}
		return null;
	}

	public void eliminaTipoCodice(IDatiTipoCodice dtc) {
		ErroreModificaTipiCodiceEnum ret = interfacciaOrario
				.getDatiComuni().getDatiTipiCodice().eliminaTipoCodice(dtc);
		gestisciMessaggioErrore(ret);

	}

	/**
	 * Only these four error values show a dialog. Any other value, including a successful result,
	 * passes through the default branch without a message.
	 */
	private void gestisciMessaggioErrore(ErroreModificaTipiCodiceEnum ret) {
		switch (ret) {

		case CODICE_IN_USO:
			TrenoOptionPane.showMessageDialog(frame, testi
					.getString("TipiCodice.tipoCodiceInUso"), "",
					3);
			break;
		case OBBLIGATORIO_NECESSARIO:
			TrenoOptionPane.showMessageDialog(frame, 
					testi.getString("TipiCodice.erroreAlmenoUnObbligatorio"),
					"", 3);
			break;
		case NOME_DUPLICATO:
			TrenoOptionPane.showMessageDialog(frame, testi
					.getString("Generic.descrizioneDuplicata"), "",
					3);
			break;
		case REGISTER_DUPLICATO:
			TrenoOptionPane.showMessageDialog(frame, testi.getString("TipiCodice.registerDuplicato"), "",
					3);
			break;
		default:
			break;
		}
		
	}
}
