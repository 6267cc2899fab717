/*
 * Swing table model where each location type gets a shown flag, a label checkbox and a line style.
 * Row 0 is a summary row: its checkboxes read true only when every type is true, and editing its
 * cells applies the value or style to all types. Rows 1 onward are the types, sorted by
 * VisualizzazioneTipiDiLocalitaComparator for the current code type and re-sorted on every access.
 * The initial state is read from the module's saved values under "visualizzazioneTipiDiLocalita",
 * salva writes it back under the same keys, and edits notify controlloOrarioGrafico.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

class VisualizzazioneTipiDiLocalitaTableModel extends AbstractTableModel
{
	private InterfacciaOrario io;
	private TrenoBase tb;
	private ResourceBundle testi;
	private String moduleName;
	private IDatiTipoCodice tipoCodice;
	/**
	 * Keys are compared by identity and carry label and style; the Boolean is the shown flag.
	 */
	private Map<VisualizzazioneTipoDiLocalita, Boolean> mapVisualizzazioni;
	/**
	 * Localized text for each style, used both to show column 3 and to map edited text back to a
	 * style.
	 */
	private Map<TipoLineaOrarioGrafico, String> mapTestiTipiLinee;
	private ControlloOrarioGrafico controlloOrarioGrafico;
	private AutoComboBoxCellEditor acbce;
	
	public VisualizzazioneTipiDiLocalitaTableModel(InterfacciaOrario io, TrenoBase tb, ControlloOrarioGrafico controlloOrarioGrafico, ResourceBundle testi, String moduleName, IDatiTipoCodice tipoCodice)
	{
		this.io = io;
		this.tb = tb;
		this.controlloOrarioGrafico = controlloOrarioGrafico;
		this.testi = testi;
		this.moduleName = moduleName;
		this.tipoCodice = tipoCodice;

		this.mapVisualizzazioni = new HashMap<>();
		Map<String, Object> valoriSalvati = (Map<String, Object>) tb.getValoriSalvati(moduleName).get("visualizzazioneTipiDiLocalita");
		
		for(IDatiTipoDiLocalita tipo : io.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati())
		{
			VisualizzazioneTipoDiLocalita vtdl = new VisualizzazioneTipoDiLocalita(tipo);
			boolean selectLabel = true;
			TipoLineaOrarioGrafico tipoLinea = TipoLineaOrarioGrafico.NORMAL;
			boolean isSelected = true;
			
			if (valoriSalvati != null)
			{
				// Keys are built from the type ID: a type with ID 7 reads "label_7", "tipoLinea_7"
				// and "selection_7". Missing keys default to true, NORMAL and true.
				selectLabel = (Boolean) valoriSalvati.getOrDefault("label_" + tipo.getID(), true);
				tipoLinea = (TipoLineaOrarioGrafico) valoriSalvati.getOrDefault("tipoLinea_" + tipo.getID(), TipoLineaOrarioGrafico.NORMAL);
				isSelected = (Boolean) valoriSalvati.getOrDefault("selection_" + tipo.getID(), true);
			}
			vtdl.setIsLabelVisible(selectLabel);
			vtdl.setTipoLinea(tipoLinea);
			this.mapVisualizzazioni.put(vtdl, isSelected);
		}
		
		this.mapTestiTipiLinee = new HashMap<>();
		this.mapTestiTipiLinee.put(TipoLineaOrarioGrafico.NORMAL, testi.getString("VisualizzazioneTipiDiLocalitaTableModel.lineaNormale"));
		this.mapTestiTipiLinee.put(TipoLineaOrarioGrafico.THIN, testi.getString("VisualizzazioneTipiDiLocalitaTableModel.lineaSottile"));
		this.mapTestiTipiLinee.put(TipoLineaOrarioGrafico.THICK, testi.getString("VisualizzazioneTipiDiLocalitaTableModel.lineaSpessa"));
		this.mapTestiTipiLinee.put(TipoLineaOrarioGrafico.DASHED, testi.getString("VisualizzazioneTipiDiLocalitaTableModel.lineaTratteggiata"));
		this.mapTestiTipiLinee.put(TipoLineaOrarioGrafico.NONE, testi.getString("VisualizzazioneTipiDiLocalitaTableModel.lineaNessuna"));
	}
	
	void setAutoComboBox(AutoComboBoxCellEditor acbce)
	{
		this.acbce = acbce;
	}

	@Override
	public int getRowCount()
	{
		// One extra row for the summary row at index 0.
		return this.mapVisualizzazioni.size() + 1;
	}

	@Override
	public int getColumnCount()
	{
		return 4;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		// Only the name column is read-only, in the summary row as well.
		return (columnIndex != 1);
	}

	@Override
	public String getColumnName(int column)
	{
		switch(column)
		{
			case(0): return testi.getString("VisualizzazioneTipiDiLocalitaTableModel.visualizza");
			case(1): return testi.getString("VisualizzazioneTipiDiLocalitaTableModel.nomeGruppo");
			case(2): return testi.getString("VisualizzazioneTipiDiLocalitaTableModel.label");
			case(3): return testi.getString("VisualizzazioneTipiDiLocalitaTableModel.tipoLinea");
		}
		return "";
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		// Columns 0 and 2 are Boolean so they show as checkboxes.
		if (columnIndex == 0 || columnIndex == 2) return Boolean.class;
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		if (rowIndex == 0)
		{
			switch(columnIndex)
			{
				case(0): 
					for(VisualizzazioneTipoDiLocalita vtdl : this.mapVisualizzazioni.keySet())
					{
						// With no types, the loop is skipped and the summary checkbox reads true.
						if (!this.mapVisualizzazioni.get(vtdl)) return false;
					}
					return true;
				case(1): return testi.getString("VisualizzazioneTipiDiLocalitaTableModel.selezioneMultipla");
				case(2): 
					for(VisualizzazioneTipoDiLocalita vtdl : this.mapVisualizzazioni.keySet())
					{
						if (!vtdl.isLabelVisible()) return false;
					}
					return true;
				case(3): 
					// Each read of a style cell refreshes the editor's choice list for that cell.
					setAutoComboBox(rowIndex, columnIndex);
					return testi.getString("VisualizzazioneTipiDiLocalitaTableModel.applicaATutti");
			}
			return "";
		}
		
		// Sorted anew on each call, so rows follow a change of tipoCodice; table row r maps to
		// list index r - 1.
		List<VisualizzazioneTipoDiLocalita> vtdlList = new ArrayList<>(this.mapVisualizzazioni.keySet());
		Collections.sort(vtdlList, new VisualizzazioneTipiDiLocalitaComparator(this.tipoCodice));
		VisualizzazioneTipoDiLocalita vtdl = vtdlList.get(rowIndex - 1);
		switch(columnIndex)
		{
			case(0): return this.mapVisualizzazioni.get(vtdl);
			case(1): String s = vtdl.getTipoDiLocalita().getDescrizione(this.tipoCodice); return s == null ? "" : s;
			case(2): return vtdl.isLabelVisible();
			case(3): 
				setAutoComboBox(rowIndex, columnIndex);
				String testoTipoLinea = this.mapTestiTipiLinee.get(vtdl.getTipoLinea());
				return testoTipoLinea == null ? "" : testoTipoLinea;
		}
		return "";
	}

	private void setAutoComboBox(int rowIndex, int columnIndex)
	{
		List<String> tipiLineeList = new ArrayList<>();
		// Choices follow the declaration order of TipoLineaOrarioGrafico.
		for(TipoLineaOrarioGrafico tlog : TipoLineaOrarioGrafico.values())
		{
			tipiLineeList.add(this.mapTestiTipiLinee.get(tlog));
		}
		// Until setAutoComboBox(AutoComboBoxCellEditor) is called, no editor receives the list.
		if (this.acbce != null) this.acbce.setAutoComboBox(rowIndex, columnIndex, tipiLineeList);
	}
	
	void aggiornaTipoCodice(IDatiTipoCodice tipoCodice)
	{
		this.tipoCodice = tipoCodice;
		// A full refresh is needed because both row order and descriptions depend on the code
		// type.
		this.fireTableDataChanged();
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		if (rowIndex == 0)
		{
			boolean valToSet;
			String strVal;
			
			switch(columnIndex)
			{
				case(0): 
					try
					{
						// A value that is not a Boolean, including null, which fails when unboxed,
						// drops the edit silently with no notification.
						valToSet = (Boolean) aValue;
					}catch(Exception e)
					{
						return;
					}
					Set<VisualizzazioneTipoDiLocalita> vtdlSet = new HashSet<>(this.mapVisualizzazioni.keySet());
					for(VisualizzazioneTipoDiLocalita vtdl : vtdlSet)
					{
						// Sets every type to the same shown flag.
						this.mapVisualizzazioni.put(vtdl, valToSet);
					}
					this.fireTableDataChanged();
					break;
				case(2): 
					try
					{
						valToSet = (Boolean) aValue;
					}catch(Exception e)
					{
						return;
					}
					for(VisualizzazioneTipoDiLocalita vtdl : this.mapVisualizzazioni.keySet())
					{
						vtdl.setIsLabelVisible(valToSet);
					}
					this.fireTableDataChanged();
					break;
				case(3): 
					try
					{
						strVal = (String) aValue;
					}catch(Exception e)
					{
						return;
					}
					// Edited text is matched against the localized style names. The first match
					// applies that style to every type; text with no match changes nothing but
					// still reaches the notification at the end.
					for(TipoLineaOrarioGrafico tlog : this.mapTestiTipiLinee.keySet())
					{
						if (strVal.equals(this.mapTestiTipiLinee.get(tlog)))
						{
							for(VisualizzazioneTipoDiLocalita vtdl : this.mapVisualizzazioni.keySet())
							{
								vtdl.setTipoLinea(tlog);
							}
							this.fireTableDataChanged();
							break;
						}
					}
					break;
				default:
					return;
			}
		}
		else
		{
			List<VisualizzazioneTipoDiLocalita> vtdlList = new ArrayList<>(this.mapVisualizzazioni.keySet());
			Collections.sort(vtdlList, new VisualizzazioneTipiDiLocalitaComparator(this.tipoCodice));
			// Uses the same sort as getValueAt, so the row index points to the type the user sees.
			VisualizzazioneTipoDiLocalita vtdl = vtdlList.get(rowIndex - 1);
			
			boolean valToSet;
			String strVal;
			
			switch(columnIndex)
			{
				case(0): 
					try
					{
						valToSet = (Boolean) aValue;
					}catch(Exception e)
					{
						return;
					}
					// Single-row edits do not call fireTableDataChanged here; only the controller
					// below is notified.
					this.mapVisualizzazioni.put(vtdl, valToSet);
					break;
				case(2): 
					try
					{
						valToSet = (Boolean) aValue;
					}catch(Exception e)
					{
						return;
					}
					vtdl.setIsLabelVisible(valToSet);
					break;
				case(3): 
					try
					{
						strVal = (String) aValue;
					}catch(Exception e)
					{
						return;
					}
					for(TipoLineaOrarioGrafico tlog : this.mapTestiTipiLinee.keySet())
					{
						if (strVal.equals(this.mapTestiTipiLinee.get(tlog)))
						{
							vtdl.setTipoLinea(tlog);
							break;
						}
					}
					break;
				default:
					return;
			}
		}
		// Reached by every edit to columns 0, 2 or 3 whose value passed its cast.
		this.controlloOrarioGrafico.fireTipiLocalitaModificati();
	}

	/**
	 * Returns a new set of only the types whose shown flag is true; each element also carries its
	 * label and style settings.
	 */
	Collection<VisualizzazioneTipoDiLocalita> getVisualizzazioni()
	{
		Set<VisualizzazioneTipoDiLocalita> vtdlSet = new HashSet<>();
		for(VisualizzazioneTipoDiLocalita vtdl : this.mapVisualizzazioni.keySet())
		{
			if (this.mapVisualizzazioni.get(vtdl)) vtdlSet.add(vtdl);
		}
		
		return vtdlSet;
	}

	void salva()
	{
		Map<String, Object> valoriSalvati = (Map<String, Object>) this.tb.getValoriSalvati(moduleName).get("visualizzazioneTipiDiLocalita");
		if (valoriSalvati == null)
		{
			// Creates the nested map on the first save, then fetches it again so the writes below
			// go into the stored map.
			this.tb.getValoriSalvati(moduleName).put("visualizzazioneTipiDiLocalita", new HashMap<>());
			valoriSalvati = (Map<String, Object>) this.tb.getValoriSalvati(moduleName).get("visualizzazioneTipiDiLocalita");
		}
		for(VisualizzazioneTipoDiLocalita vtdl : this.mapVisualizzazioni.keySet())
		{
			valoriSalvati.put("label_" + vtdl.getTipoDiLocalita().getID(), vtdl.isLabelVisible());
			// The enum value itself is stored, and the constructor casts it back on load.
			valoriSalvati.put("tipoLinea_" + vtdl.getTipoDiLocalita().getID(), vtdl.getTipoLinea());
			valoriSalvati.put("selection_" + vtdl.getTipoDiLocalita().getID(), this.mapVisualizzazioni.get(vtdl));
		}
	}
}
