/*
 * Supplies the rows of a Swing table for one train on one day, with one row per point of the
 * train's planned route, where row r stands for passage number r+1. The recorded data in dati
 * covers a contiguous run of passages, so a row's record is found by its offset from the first
 * record's passage. Rows outside that run fall back to planned route values or show blanks. Each
 * arrival and departure delay is split into a primary and a secondary share. The package-private
 * helpers let other classes ask whether a row has recorded or interpolated data.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class OrarioTrenoCircolatoTableModel extends AbstractTableModel {

	private InterfacciaOrario io;
	private ResourceBundle testi;
	private IDatiTipoCodice tipoCodice;
	private IDTreno idTreno;
	private int giornata;
	private List<CircolatoFineRecordGrezzo> dati;
	private MyTimeFormat timeFormatter=new MyTimeFormat("HH:mm:ss");
	private static final String EMPTY="";

	public OrarioTrenoCircolatoTableModel(InterfacciaOrario io, ResourceBundle testi, IDatiTipoCodice tipoCodice, IDTreno idTreno, int giornata, List<CircolatoFineRecordGrezzo> dati) {
		super();
		this.io=io;
		this.testi=testi;
		this.tipoCodice=tipoCodice;
		this.idTreno=idTreno;
		this.giornata=giornata;
		this.dati=dati;
	}

	public int getRowCount() {
		// The row count follows the planned route rather than dati, so passages outside the
		// recorded run still get rows; a null dati gives an empty table.
		return dati==null?0:io.getTreni().getPercorso(idTreno).size();
	}

	public int getColumnCount() {
		// This count must match the cases in getColumnName, getValueAt and getColumnClass.
		return 16;
	}

	public String getColumnName(int column) {
		switch(column) {
		case 0: return testi.getString("OrarioTrenoCircolatoTableModel.posizione");
		case 1: return testi.getString("OrarioTrenoCircolatoTableModel.numeroTreno");
		case 2: return testi.getString("OrarioTrenoCircolatoTableModel.stazione");
		case 3: return testi.getString("OrarioTrenoCircolatoTableModel.linea");
		case 4: return testi.getString("OrarioTrenoCircolatoTableModel.tipoPassaggio");
		case 5: return testi.getString("OrarioTrenoCircolatoTableModel.binario");
		case 6: return testi.getString("OrarioTrenoCircolatoTableModel.arrivoCircolato");
		case 7: return testi.getString("OrarioTrenoCircolatoTableModel.ritardoArrivo");
		case 8: return testi.getString("OrarioTrenoCircolatoTableModel.ritardoArrivoPrimario");
		case 9: return testi.getString("OrarioTrenoCircolatoTableModel.ritardoArrivoSecondario");
		case 10: return testi.getString("OrarioTrenoCircolatoTableModel.treniCausaRitardoSecondarioArrivo");
		case 11: return testi.getString("OrarioTrenoCircolatoTableModel.partenzaCircolata");
		case 12: return testi.getString("OrarioTrenoCircolatoTableModel.ritardoPartenza");
		case 13: return testi.getString("OrarioTrenoCircolatoTableModel.ritardoPartenzaPrimario");
		case 14: return testi.getString("OrarioTrenoCircolatoTableModel.ritardoPartenzaSecondario");
		case 15: return testi.getString("OrarioTrenoCircolatoTableModel.treniCausaRitardoSecondarioPartenza");
		default: return "";
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		int passaggio=rowIndex+1;
		CircolatoFineRecordGrezzo record=null;
		if(dati!=null) {
			// When not null, dati must be non-empty, ordered by passage and free of gaps for this
			// offset to hit the right record: for example, with first passage 3 and last passage
			// 7, row 4 gives passage 5 and index 2.
			if(dati.get(0).getPassaggio()<=passaggio && dati.get(dati.size()-1).getPassaggio()>=passaggio) {
				record=dati.get(passaggio-dati.get(0).getPassaggio());
			}
		}
		switch(columnIndex) {
		case 0:			return passaggio;
		case 1:			return io.getTreni().getNumeroTreno(idTreno, passaggio);
		// The route list is 0-based, hence passaggio-1.
		case 2:			return io.getInfrastruttura().getNomeLocalita(io.getTreni().getPercorso(idTreno).get(passaggio-1).idLocalita, tipoCodice.getID());
		case 3:
			DatiPercorsoArco dpa=io.getTreni().getPercorso(idTreno).get(passaggio-1).datiPercorsoArco;
			if(dpa==null) {
				return EMPTY;
			} else {
				// A route point without an arc, or an arc without a line, shows a blank.
				Integer idLinea=io.getInfrastruttura().mapArchi().get(dpa.idArco).idLinea;
				if(idLinea==null) {
					return EMPTY;
				} else {
					return io.getInfrastruttura().mapLinee().get(idLinea).getDescrizione(this.tipoCodice);
				}
			}
		case 4:
			// The recorded passage type wins; the planned type is used when there is no record or
			// when the recorded type has no description.
			String desc=null;
			if(record!=null) {
				desc=getDescrizioneTipoPassaggio(record.getTipoPassaggio());
				if(desc!=null) return desc;
			}
			desc=getDescrizioneTipoPassaggio(io.getTreni().getPercorso(idTreno).get(passaggio-1).tipoPassaggio);
			if(desc!=null) return desc;
			return EMPTY;
		case 5:
			DatiPercorsoLocalita dpl=io.getTreni().getPercorso(idTreno).get(passaggio-1);
			// The recorded platform comes first; otherwise the planned placement platform of the
			// route point is used.
			if(record!=null && record.getIdBinarioStazione()!=null) {
				return io.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(record.getIdBinarioStazione()).getDescrizione(this.tipoCodice);
			} else if(dpl.idBinarioPiazzamento!=null) {
				return io.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(dpl.idBinarioPiazzamento).getDescrizione(this.tipoCodice);
			} else {
				return EMPTY;
			}
		case 6:
			Integer oraArrivo=null;
			// The planned time is used only when the row has no record, so a record with a null
			// arrival shows a blank rather than the planned time.
			if(record!=null) {
				oraArrivo=record.getOraArrivo();
			} else {
				oraArrivo=io.getTreni().getPercorso(idTreno).get(passaggio-1).oraArrivo;
			}
			if(oraArrivo==null) {
				return EMPTY;
			} else {
				return timeFormatter.format(oraArrivo);
			}
		case 7:
			return record==null?null:record.getDifferenzaArrivo();
		case 8:
			if(record==null) {
				return null;
			} else {
				// The primary share is the delay minus the secondary total, floored at 0: a
				// difference of 300 with a secondary total of 120 gives 180, a difference of 60
				// with a total of 120 gives 0, and a null difference gives 0.
				return record.getDifferenzaArrivo()==null?0:Math.max(0, record.getDifferenzaArrivo()-record.getTotaleRitardoSecondarioArrivo());
			}
		case 9:
			if(record==null) {
				return null;
			} else {
				// The secondary share is the secondary total capped by the delay, and 0 when the
				// delay is negative: 300 with 120 gives 120, and 60 with 120 gives 60. For a
				// non-negative delay and secondary total, columns 8 and 9 therefore add up to
				// column 7.
				if(record.getDifferenzaArrivo()!=null && record.getDifferenzaArrivo()<0) {
					return 0;
				} else {
					return Math.min(record.getTotaleRitardoSecondarioArrivo(),record.getDifferenzaArrivo()==null?0:record.getDifferenzaArrivo());
				}
			}			
		case 10:
			if(record==null) {
				return EMPTY;
			} else {
				return getNumeriTrenoFromIDTrenoList(record.getTreniCausaRitardoSecondarioArrivo());
			}
		case 11:
			Integer oraPartenza=null;
			if(record!=null) {
				// Same fallback rule as for arrival, but a missing time returns null instead of an
				// empty string.
				oraPartenza=record.getOraPartenza();
			} else {
				oraPartenza=io.getTreni().getPercorso(idTreno).get(passaggio-1).oraPartenza;
			}
			if(oraPartenza==null) {
				return null;
			} else {
				return timeFormatter.format(oraPartenza);
			}
		case 12:
			return record==null?null:record.getDifferenzaPartenza();
		case 13:
			if(record==null) {
				return null;
			} else {
				// Departure counterpart of column 8, with the same arithmetic.
				return record.getDifferenzaPartenza()==null?0:Math.max(0, record.getDifferenzaPartenza()-record.getTotaleRitardoSecondarioPartenza());
			}
		case 14:
			if(record==null) {
				return null;
			} else {
				// Departure counterpart of column 9, with the same capping.
				if(record.getDifferenzaPartenza()!=null && record.getDifferenzaPartenza()<0) {
					return 0;
				} else {
					return Math.min(record.getTotaleRitardoSecondarioPartenza(), record.getDifferenzaPartenza()==null?0:record.getDifferenzaPartenza());
				}
			}
		case 15:
			if(record==null) {
				return EMPTY;
			} else {
				return getNumeriTrenoFromIDTrenoList(record.getTreniCausaRitardoSecondarioPartenza());
			}
		}
		// Reached only for a column index outside 0 to 15.
		return EMPTY;
	}

	public Class<?> getColumnClass(int columnIndex) {
		// Declaring these columns as Integer lets TableRowSorter compare them as numbers instead
		// of as text.
		if(columnIndex==0 || (columnIndex>=7 && columnIndex<=9) || (columnIndex>=12 && columnIndex<=14)) {
			return Integer.class;
		} else {
			return String.class;
		}
	}

	/**
	 * Turns train IDs into their numbers, sorted case-insensitively and joined by commas without
	 * spaces: numbers 2105 and 11 give "11,2105". Null or empty input gives an empty string.
	 */
	private String getNumeriTrenoFromIDTrenoList(List<IDTreno> idtList) {
		String outStr=null;
		if(idtList!=null && !idtList.isEmpty()) {
			List<String> strList=new ArrayList<String>();
			for(IDTreno idt: idtList) {
				strList.add(io.getTreni().getNumeroTreno(idt));
			}
			Collections.sort(strList, String.CASE_INSENSITIVE_ORDER);
			for(String str: strList) {
				// The first item starts from an empty string, so no leading comma is added.
				if(outStr==null) {
					outStr=EMPTY;
				} else {
					outStr+=",";
				}
				outStr+=str;
			}
		} else
			return EMPTY;
		
		return outStr;
	}

	/**
	 * Returns null for a null type or for any constant not listed, which lets column 4 fall back
	 * to the planned type.
	 */
	private String getDescrizioneTipoPassaggio(TipoPassaggio tp) {
		if(tp==null) {
			return null;
		}
		switch(tp) {
		case PARTENZA: return testi.getString("OrarioTrenoCircolatoTableModel.partenza");
		case TRANSITO: return testi.getString("OrarioTrenoCircolatoTableModel.transito");
		case ARRIVO: return testi.getString("OrarioTrenoCircolatoTableModel.arrivo");
		case FERMATA: return testi.getString("OrarioTrenoCircolatoTableModel.fermata");
		case FERMATA_SERVIZIO: return testi.getString("OrarioTrenoCircolatoTableModel.fermataServizio");
		case FERMATA_SALITA: return testi.getString("OrarioTrenoCircolatoTableModel.fermataSalita");
		case FERMATA_DISCESA: return testi.getString("OrarioTrenoCircolatoTableModel.fermataDiscesa");
		case FERMATA_SENZA_ORARIO: return testi.getString("OrarioTrenoCircolatoTableModel.fermataSenzaOrario"); 
		}
		return null;
	}

	boolean isRigaInterpolata(int row) {
		// The range check comes first, so the offset lookup never reaches outside dati.
		return isRigaCircolatoDefinita(row) && dati.get(row+1-dati.get(0).getPassaggio()).isInterpolato();
	}

	boolean isRigaCircolatoDefinita(int row) {
		// True when the row's passage lies between the first and last recorded passages; false
		// when dati is null.
		int passaggio=row+1;
		return dati!=null && dati.get(0).getPassaggio()<=passaggio && dati.get(dati.size()-1).getPassaggio()>=passaggio;
	}

	/**
	 * Returns the record behind a model row, or null outside the recorded run; callers with a
	 * sorted view must pass a model index.
	 */
	CircolatoFineRecordGrezzo getDatiARiga(int row) {
		if(!isRigaCircolatoDefinita(row)) {
			return null;
		}
		int passaggio=row+1;
		return dati.get(passaggio-dati.get(0).getPassaggio());
	}

}
