/*
 * Swing table model that shows a ModelloLinea as ten columns, plus one blank row at the bottom for
 * appending a new locality. Reads go through getValueAt, which also hands the shared
 * AutoComboBoxCellEditor the choice list for the locality-type, arc-type and manager cells, so
 * setCellEditor must be called before the table first reads those columns. Writes in setValueAt go
 * to the model only after the read-only, unchanged-value and add-permission checks, and they mark
 * the EditorLinee as modified. The other helpers let the editor check each cell's validity and
 * compare it with the stored original values.
 */
package com.cymelia.editorlinee;

import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.main.TrenoMain;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class TableModelLinea extends AbstractTableModel {
	EditorLinee editorLinee;
	ModelloLinea modello;
	ResourceBundle testi;
	private AutoComboBoxCellEditor cellEditor;

	protected final static int colonnaNumeroRiga = 0;
	protected final static int colonnaEsistenzaLocalita = 1;
	protected final static int colonnaLocalita = 2;
	protected final static int colonnaTipoDiLocalita = 3;
	protected final static int colonnaProgressiva = 4;
	protected final static int colonnaCambioProgressiva = 5;
	protected final static int colonnaTipoDiArco = 6;
	protected final static int colonnaGestore = 7;
	protected final static int colonnaLatitudine = 8;
	protected final static int colonnaLongitudine = 9;
	
	private boolean isReadOnly = false;
	
	public TableModelLinea(EditorLinee editorLinee) {
		super();
		this.editorLinee = editorLinee;
		this.modello = editorLinee.modello;
		
		// recupero le stringhe localizzate
		try {
			// The bundle is loaded for the current language. If it is missing, or its
			// VersioneProgramma differs from TrenoMain.versioneProgramma, the whole process exits.
			testi = ResourceBundle.getBundle("com.cymelia.editorlinee.testi", TrenoMain.lingua);

			// controllo la versione del file di properties
			if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
		}
		catch(MissingResourceException mre) {
			System.exit(0);
		}
	}

	public void setIsReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Only the existence column is Boolean, so JTable's default renderer draws it as a
		// checkbox.
		if(columnIndex == colonnaEsistenzaLocalita)
			return Boolean.class;
		else
			return String.class;
	}
	
	@Override
	public int getRowCount() {
		// The extra row is the blank entry row. For example, a model with 3 localities gives 4
		// rows, and index 3 is the new row.
		return modello.getSize()+1;
	}

	@Override
	public int getColumnCount() {
		// Must match the ten column constants 0 to 9.
		return 10;
	}

	public void setCellEditor(AutoComboBoxCellEditor cellEditor) {
		this.cellEditor = cellEditor;
	}
	
	@Override
	public boolean isCellEditable(int r, int c) {
		
		if(isReadOnly) return false;
		
		String descrizioneLocalita = (String) getValueAt(r, colonnaLocalita);
		if(descrizioneLocalita == null) descrizioneLocalita = "";
		else descrizioneLocalita = descrizioneLocalita.trim();
		
		switch(c) {
		case colonnaNumeroRiga:
			return false;
		case colonnaEsistenzaLocalita:
			return false;
		case colonnaLocalita:
			EditorLinee.StatoEditing se = editorLinee.getStatoEditing();
			// Because && binds tighter than ||, the CREAZIONE state alone allows editing on any
			// row. With no state or in AGGIUNTA, editing is allowed only on the blank row or where
			// isNuovoPassaggio(r+1) is true.
			return (se == null || se == EditorLinee.StatoEditing.AGGIUNTA) && (r == modello.getSize() || editorLinee.isNuovoPassaggio(r+1)) || se == EditorLinee.StatoEditing.CREAZIONE;
		case colonnaTipoDiLocalita:
			return true;
		case colonnaProgressiva:
			// Holds for every row index the table can pass, including the blank row.
			return r < getRowCount();
		case colonnaCambioProgressiva:
			return r < getRowCount();
		case colonnaTipoDiArco:
			// The blank bottom row has no arc, so its arc type is not editable.
			return r < getRowCount()-1;
		case colonnaGestore:
			return true;
		case colonnaLatitudine:
			return true;
		case colonnaLongitudine:
			return true;
		default:
		return false;
		}
	}
	
	@Override
	public Object getValueAt(int r, int c) {
		// The last real locality has no following arc, so its arc type is shown blank before the
		// combo setup below runs.
		if(r == modello.getSize()-1 && c == colonnaTipoDiArco) {
			// l'ultimo tipo di arco è sempre vuoto
			return "";
		}

		// in base alla colonna imposto gli autocombobox del cellEditor
		switch(c) {
		case colonnaTipoDiLocalita:
			// This side effect needs cellEditor to be set; a null editor would throw here for
			// these three columns.
			cellEditor.setAutoComboBox(r, c, modello.elencaTipiDiLocalita());
			break;
		case colonnaTipoDiArco:
			cellEditor.setAutoComboBox(r, c, modello.elencaTipiDiArco());
			break;
		case colonnaGestore:
			cellEditor.setAutoComboBox(r, c, modello.elencaGestori());
			break;
		}
		
		// se non è nell'ultima riga devo ritornare dal modello
		if(r < modello.getSize()) {
			switch(c) {
			case colonnaNumeroRiga:
				return r+1;
			case colonnaEsistenzaLocalita:
				return modello.getEsisteLocalita(r);
			case colonnaLocalita:
				return modello.getDescrizioneLocalita(r);
			case colonnaTipoDiLocalita:
				return modello.getTipoDiLocalita(r);
			case colonnaProgressiva:
				return modello.getProgressiva(r);
			case colonnaCambioProgressiva:
				return modello.getCambioProgressiva(r);
			case colonnaTipoDiArco:
				return modello.getTipoDiArco(r);
			case colonnaGestore:
				return modello.getGestore(r);
			case colonnaLatitudine:
				return modello.getLatitudine(r);
			case colonnaLongitudine:
				return modello.getLongitudine(r);
			}
		}
		
		// se sono nell'ultima riga
		// colonna 0
		if(c == colonnaNumeroRiga) return r+1;
		
		if(c == colonnaEsistenzaLocalita) return false;
		
		// tutte le altre colonne sono vuote
		return "";
	}
	
	@Override
	public void setValueAt(Object o, int r, int c) {
		// in sola lettura non devono essere effettuate modifiche
		if(isReadOnly) return;
		
		// The cast relies on every editable column carrying String values.
		String value = (String) o;
		
		String oldVal = (String) getValueAt(r, c);
		// An edit equal to the current value is dropped. When the current value is null, the edit
		// always goes through.
		if(oldVal !=  null && (getValueAt(r, c)).equals(value)) return;
		
		// Typing a non-empty value into the blank row first asks EditorLinee whether a row may be
		// added. If it may not, the edit is dropped before the modified flag is set.
		if(r == modello.getSize() && value != null && !value.isEmpty() && !editorLinee.possoAggiungere()) return;
		
		// il modello è stato modificato
		editorLinee.setModificato(true);
		
		try {
			switch(c) {
			case colonnaLocalita:
				modello.setDescrizioneLocalita(r, value);
				// Description and kilometre edits send a full data-change event, so every row and
				// the row count are read again. The other columns send no event.
				fireTableDataChanged();
				break;
			case colonnaTipoDiLocalita:
				// A value not found in the model's list for this column is ignored without notice.
				if(modello.elencaTipiDiLocalita().contains(value)) {
					modello.setTipoDiLocalita(r, value);
				}
				break;
			case colonnaProgressiva:
				modello.setProgressiva(r, value);
				fireTableDataChanged();
				break;
			case colonnaCambioProgressiva:
				modello.setCambioProgressiva(r, value);
				fireTableDataChanged();
				break;
			case colonnaTipoDiArco:
				if(modello.elencaTipiDiArco().contains(value)) {
					modello.setTipoDiArco(r, value);
				}
				break;
			case colonnaGestore:
				if(modello.elencaGestori().contains(value)) {
					modello.setGestore(r, value);
				}
				break;
			case colonnaLatitudine:
				modello.setLatitudine(r, value);
				break;
			case colonnaLongitudine:
				modello.setLongitudine(r, value);
				break;
			}
		}
		catch(Exception ex) {
			// Exceptions from the model are printed and not rethrown.
			ex.printStackTrace();
		}
	}
	
	@Override
	public String getColumnName(int c) {
		switch(c){
		case colonnaNumeroRiga:
			// Headers come from the bundle, and ResourceBundle.getString throws
			// MissingResourceException for a missing key.
			return testi.getString("EditorLinee.numeroRiga");
		case colonnaEsistenzaLocalita:
			return testi.getString("EditorLinee.localitaEsistente");
		case colonnaLocalita:
			return testi.getString("EditorLinee.localita");
		case colonnaTipoDiLocalita:
			return testi.getString("EditorLinee.tipoDiLocalita");
		case colonnaProgressiva:
			return testi.getString("EditorLinee.kmPoint");
		case colonnaCambioProgressiva:
			return testi.getString("EditorLinee.cambioKmPoint");
		case colonnaTipoDiArco:
			return testi.getString("EditorLinee.tipoDiArco");
		case colonnaGestore:
			return testi.getString("EditorLinee.gestore");
		case colonnaLatitudine:
			return testi.getString("EditorLinee.latitudine");
		case colonnaLongitudine:
			return testi.getString("EditorLinee.longitudine");
		default:
			return "";
		}
	}

	public List<String> elencaTipiDiLocalita() {
		return modello.elencaTipiDiLocalita();
	}
	
	public List<String> elencaTipiDiArco() {
		return modello.elencaTipiDiArco();
	}
	
	public List<String> elencaGestori() {
		return modello.elencaGestori();
	}
	
	boolean isCellaValida(int r, int c) {
		// The blank bottom row is always valid.
		if(r >= modello.getSize()) return true;
		
		switch(c) {
		case colonnaNumeroRiga:
			return true;
		case colonnaEsistenzaLocalita:
			return true;
		case colonnaLocalita:
			// Valid when the description is not a duplicate and either the locality already exists
			// or getAltroTipoCodiceObbligatorioEsistenzaNome reports no missing code with null.
			return !modello.isDescrizioneLocalitaDuplicata(modello.getDescrizioneLocalita(r)) &&
			// la località esiste già, oppure non manca alcun codice obbligatorio
					(modello.getEsisteLocalita(r) || modello.getAltroTipoCodiceObbligatorioEsistenzaNome(r) == null);
		case colonnaTipoDiLocalita:
			// se la località è indicata, il tipo di località è obbligatorio
			String tipoDiLocalita = modello.getTipoDiLocalita(r);
			String descrizioneLocalita = modello.getDescrizioneLocalita(r);
			// In effect: valid when the description is blank, otherwise only when the type is
			// non-blank. For example, description "Roma" with a null type gives false.
			return descrizioneLocalita == null || descrizioneLocalita.trim().isEmpty() || (
					descrizioneLocalita.trim().isEmpty() ? true 
							: (tipoDiLocalita == null || tipoDiLocalita.trim().isEmpty()) ? false 
									: true);
		case colonnaProgressiva:
			return modello.isProgressivaValida(r);
		case colonnaCambioProgressiva:
			return true;
		case colonnaTipoDiArco:
			String tipoDiArco = modello.getTipoDiArco(r);
			descrizioneLocalita = modello.getDescrizioneLocalita(r);
			// An arc type is required only for a non-blank description on a row other than the
			// last model row, whose arc is always blank.
			return descrizioneLocalita == null || descrizioneLocalita.trim().isEmpty() ? true  : 
				r >= modello.getSize() -1 ? true : ( 
						descrizioneLocalita.trim().isEmpty() ? true 
								: (tipoDiArco == null || tipoDiArco.trim().isEmpty()) ? false 
										: true);
		case colonnaGestore:
			String gestore = modello.getGestore(r);
			descrizioneLocalita = modello.getDescrizioneLocalita(r);
			// Same rule as the locality type: the manager is required only when the description is
			// non-blank.
			return descrizioneLocalita == null || descrizioneLocalita.trim().isEmpty() ? true  : ( 
					descrizioneLocalita.trim().isEmpty() ? true 
							: (gestore == null || gestore.trim().isEmpty()) ? false 
									: true);
		default:
			return true;
		}
	}

	boolean isQualcheValoreStazioneModificato(int r) {
		List<Integer> indexesToCheck = new ArrayList<Integer>();
		// Station values are the locality type, longitude and latitude; kilometre points and arc
		// type are checked by isQualcheValoreArcoModificato.
		indexesToCheck.add(colonnaTipoDiLocalita);
		indexesToCheck.add(colonnaLongitudine);
		indexesToCheck.add(colonnaLatitudine);
		
		for(int c : indexesToCheck) {
			if(isCellaValoreModificato(r, c)) return true;
		}
		
		return false;
	}
	
	boolean isQualcheValoreArcoModificato(int r) {
		List<Integer> indexesToCheck = new ArrayList<Integer>();
		indexesToCheck.add(colonnaProgressiva);
		indexesToCheck.add(colonnaCambioProgressiva);
		indexesToCheck.add(colonnaTipoDiArco);
		
		for(int c : indexesToCheck) {
			if(isCellaValoreModificato(r, c)) return true;
		}
		
		return false;
	}

	boolean isGestoreModificato(int r) {
		return isCellaValoreModificato(r, colonnaGestore);
	}

	boolean isCellaValoreModificato(int r, int c) {
		
		// The blank row never counts as modified.
		if(r >= modello.getSize()) return false;
		
		// se la località non esisteva già non c'è un valore originale da confrontare
		if(!modello.getEsisteLocalita(r)) return false;
		
		Object valueObj = getValueAt(r, c);
		if(valueObj == null) return false;
		// The displayed value is compared as text with the original from the model's Mem getter,
		// and a null original counts as modified.
		String value = valueObj.toString();
		
		switch(c) {
		case colonnaTipoDiLocalita:
			return !value.equals(modello.getTipoDiLocalitaMem(r));
		case colonnaProgressiva:
			return !value.equals(modello.getProgressivaMem(r));
		case colonnaCambioProgressiva:
			return !value.equals(modello.getNuovaProgressivaMem(r));
		case colonnaTipoDiArco:
			return !value.equals(modello.getTipoArcoMem(r));
		case colonnaGestore:
			return !value.equals(modello.getGestoreMem(r));
		case colonnaLatitudine:
			return !value.equals(modello.getLatitudineMem(r));
		case colonnaLongitudine:
			return !value.equals(modello.getLongitudineMem(r));
		}
		
		return false;
	}

	boolean isDatiArcoModificati(int r) {
		// Checks the same three arc columns as isQualcheValoreArcoModificato, stopping at the
		// first modified one.
		return isCellaValoreModificato(r, colonnaProgressiva) || isCellaValoreModificato(r, colonnaCambioProgressiva) || isCellaValoreModificato(r, colonnaTipoDiArco);
	}

	/**
	 * Flags a kilometre value that cannot be parsed, or that is smaller than the nearest non-null
	 * value in an earlier row. For example, rows "100", null, "90" flag row 2, because 90 < 100.
	 */
	boolean isCellaValoreChilometricaErrato(int r, int c) {
		
		// se non e' la colonna della progressiva sono sicuro
		if(c != colonnaProgressiva) return false;
		
		// se e' la prima localita' sono sicuro
		if(r == 0) return false;
		
		String progressivaStr = modello.getProgressiva(r);
		if(progressivaStr == null) return false;
		
		Integer progressiva = null;
		try {
			progressiva = Integer.parseInt(progressivaStr);
		} catch(Exception ex) {
			return true;
		}
		
		// The search starts from the previous row and skips null values, so only the nearest
		// defined value is compared. An unparseable earlier value does not flag the row.
		r--;
		
		// confronto con la prima progressiva definita nelle righe precedenti
		while(r >= 0) {
			String progressivaPrecStr = modello.getProgressiva(r);
			if(progressivaPrecStr == null) {
				r--;
				continue;
			}
			Integer progressivaPrec = null;
			try {
				progressivaPrec = Integer.parseInt(progressivaPrecStr);
			} catch (Exception ex) {
				return false;
			}
			return progressiva < progressivaPrec;
		}
		
		return false;
	}

}
