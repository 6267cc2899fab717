/*
 * Backs a three-column Swing table of special periods, where each row is a DatiPeriodicitaSpeciale
 * with an include/exclude flag and a start and end day counted from dataInizioScenario. The day
 * numbers are shown and typed as dd/MM/yyyy dates, converted through CalcoliDate. An extra blank
 * row after the last entry accepts a new one. The combo editor passed to modelli must be set
 * before column 0 is read, because every such read pushes the three choice strings into it. Edits
 * are refused while the scenario in EditorCalendario is not editable, and each edit that passes
 * the guards refreshes the table and notifies the calendar editor.
 */
package com.cymelia.base.periodicita;

import com.cymelia.fondamentali.CellListenerInterface;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.strutture.DatiPeriodicitaSpeciale;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
class SpecialiTableModel extends AbstractTableModel implements CellListenerInterface {
	/**
	 * Row i shows element i; the row after the last element is the blank insertion row.
	 */
	private List<DatiPeriodicitaSpeciale> speciali;
	private Date dataInizioScenario;
	private int durataScenario;
	/**
	 * Used both to format columns 1 and 2 and to parse typed text, so input must follow
	 * dd/MM/yyyy.
	 */
	private SimpleDateFormat sdf;
	private ResourceBundle testi;
	private EditorCalendario ec;
	private AutoComboBoxCellEditor acbce;

	public SpecialiTableModel(ResourceBundle testi, Date dataInizioScenario, int durataScenario, EditorCalendario ec) {
		this.testi = testi;
		this.dataInizioScenario = dataInizioScenario;
		this.durataScenario = durataScenario;
		this.ec = ec;
		this.sdf = new SimpleDateFormat("dd/MM/yyyy");
		this.speciali = new LinkedList<>();
	}

	/**
	 * Builds a fresh list, wrapping each incoming entry in a new DatiPeriodicitaSpeciale with a
	 * null first argument, then tells listeners the whole table changed.
	 */
	public void setSpeciali(List<IDatiPeriodicitaSpeciale> speciali) {
		this.speciali = new LinkedList<>();
		for (IDatiPeriodicitaSpeciale dps : speciali)
			this.speciali.add(new DatiPeriodicitaSpeciale(null, dps));

		fireTableDataChanged();
	}

	/**
	 * Returns a new list holding the same entry objects, so adding to or removing from it leaves
	 * the table's rows unchanged.
	 */
	public LinkedList<IDatiPeriodicitaSpeciale> getSpeciali() {
		return new LinkedList<IDatiPeriodicitaSpeciale>(this.speciali);
	}

	@Override
	public int getRowCount() {
		// One row more than the entries for the blank insertion row; for example, 2 entries give 3
		// rows.
		if (this.speciali != null)
			return this.speciali.size() + 1;
		else
			return 0;
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (this.speciali == null)
			return "error";
		// row == size is allowed here because it is the blank row handled just below.
		if (row < 0 || row > this.speciali.size())
			return "error";

		//ultima riga vuota, per l'inserimento di un nuovo periodo:
		if (row == this.speciali.size()) {
			if (col == 0) {
				List<String> l = Arrays.asList(new String[] {
					this.testi.getString("EditorPeriodicita.specialiIncluso"),
					this.testi.getString("EditorPeriodicita.specialiEscluso"),
					this.testi.getString("EditorPeriodicita.specialiRimuovi") });
				// Reading the cell also registers the choice list with the editor for this row and
				// column, so acbce must already be set.
				acbce.setAutoComboBox(row, col, l);
				return "";
			} else
				return "";
		}

		DatiPeriodicitaSpeciale dps = this.speciali.get(row);
		if (col == 0) {
			List<String> l = Arrays.asList(new String[] {
				this.testi.getString("EditorPeriodicita.specialiIncluso"),
				this.testi.getString("EditorPeriodicita.specialiEscluso"),
				this.testi.getString("EditorPeriodicita.specialiRimuovi") });
			acbce.setAutoComboBox(row, col, l);

			return dps.includi ?
				this.testi.getString("EditorPeriodicita.specialiIncluso") :
				this.testi.getString("EditorPeriodicita.specialiEscluso");
		} else
		switch (col) {
		case 1: return this.sdf.format(CalcoliDate.dataDaGiornata(this.dataInizioScenario, dps.daGiorno));
		case 2: return this.sdf.format(CalcoliDate.dataDaGiornata(this.dataInizioScenario, dps.aGiorno));
		}

		return "error";
	}

	@Override
	public void setValueAt(Object val, int row, int col) {
		//non modifica se si è in consultazione:
		if (this.ec.trenoBase.datiScenario.editabile == false)
			return;

		String s = val.toString();

		if (this.speciali == null)
			return;
		if (row < 0 || row > this.speciali.size())
			return;

		DatiPeriodicitaSpeciale dps = null;
		// Typing into the blank row appends a new entry, but empty text adds nothing.
		if (row == this.speciali.size()) {
			if (s.isEmpty())
				return;

			dps = new DatiPeriodicitaSpeciale(null);
			this.speciali.add(dps);
		} else {
			dps = this.speciali.get(row);
		}

		if (col == 0) {
			if (s.equals(this.testi.getString("EditorPeriodicita.specialiIncluso")))
				dps.includi = true;
			if (s.equals(this.testi.getString("EditorPeriodicita.specialiEscluso")))
				dps.includi = false;
			// Removal uses the row index. The column 1 and 2 branches below do not run for column
			// 0, so the removed entry is not touched again.
			if (s.equals(this.testi.getString("EditorPeriodicita.specialiRimuovi")))
				this.speciali.remove(row);
		}

		if (col == 1) {
			try{
				// If the text does not parse, the ParseException is swallowed and the entry stays
				// unchanged, but the refresh and notification at the end still run.
				Date d = this.sdf.parse(s);

				int daGiorno = CalcoliDate.differenzaDate(this.dataInizioScenario, d);

				//accetta solo giornate interne allo scenario:
				if (daGiorno >= 0 && daGiorno < this.durataScenario) {
					dps.daGiorno = daGiorno;
					// Keeps start <= end. For example, moving the start to day 10 while the end is
					// day 5 pushes the end to day 10.
					if (dps.aGiorno < daGiorno)
						dps.aGiorno = daGiorno;
				}
			} catch (ParseException e) {	}
		}

		if (col == 2) {
			try {
				Date d = this.sdf.parse(s);

				int aGiorno = CalcoliDate.differenzaDate(this.dataInizioScenario, d);

				// With durataScenario 30, only days 0 to 29 are accepted; dates outside that range
				// are ignored.
				if (aGiorno >= 0 && aGiorno < this.durataScenario) {
					dps.aGiorno = aGiorno;
					// Mirror of the start rule. For example, setting the end to day 3 while the
					// start is day 8 pulls the start to day 3.
					if (dps.daGiorno > aGiorno)
						dps.daGiorno = aGiorno;
				}
			} catch (ParseException e) {	}
		}

		fireTableDataChanged();

		this.ec.selezioneModificata(null);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		//se sono in consultazione la tabella non deve essere editabile:
		if (this.ec.trenoBase.datiScenario.editabile == false)
			return false;

		return true;
	}

	public void modelli(AutoComboBoxCellEditor acbce) {
		this.acbce = acbce;
	}

	/**
	 * Enter goes through setValueAt, so it gets the same editability and range checks.
	 */
	@Override
	public void cellEnterPressed(Object field, int row, int col) {
		//va sempre tutto in set value...
		setValueAt(field, row, col);
	}

	@Override
	public String getColumnName(int col) {
		switch (col) {
		case 0: return this.testi.getString("EditorPeriodicita.inclusoEscluso");
		case 1: return this.testi.getString("EditorPeriodicita.daGiorno");
		case 2: return this.testi.getString("EditorPeriodicita.aGiorno");
		}
		return "error";
	}
}
