/*
 * Backs a Swing table that lays out a working timetable: two leading label columns, then one
 * column per ColonnaWTT entry (several may belong to the same train). Rows are header lines, then
 * one line per LocalitaTipo entry, then optional footer lines counted from the bottom. setData and
 * setTipiCodice load the rows, columns, per-train pass data, display flags and description code
 * types, and each fires a structure change. getValueAt then works out every cell on demand from
 * that state and from InterfacciaOrario queries for routes, periodicity, train links and
 * infrastructure. Cells hold plain text or small HTML fragments colored with the current
 * text-field foreground.
 */
package com.cymelia.workingTimeTable.wtt;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.OraMinutiParser;
import com.cymelia.base.oraParser.OraParser;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import com.cymelia.workingTimeTable.FormatType;
import com.cymelia.workingTimeTable.LocalitaTipo;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

/**
 * Nothing is cached per cell: each getValueAt call recomputes its value from the lists and maps
 * installed by setData. Until setData runs, the row and column counts are 0.
 */
public class WorkingTimeTableTableModel extends AbstractTableModel {

	/**
	 * Supplies the localized labels for the label column, looked up by "WorkingTimeTable." keys.
	 */
	private ResourceBundle testi;
	
	private InterfacciaOrario io;
	
	/**
	 * One entry per timetable row below the headers; the same location can span several
	 * consecutive entries, one per kind of data (arrival, departure, track, line, margin).
	 */
	private List<LocalitaTipo> righeTabella;
	
	/**
	 * Each column knows its train and the locations and passes it shows; getValueAt offsets
	 * indexes into this list by 2 for the label columns.
	 */
	private List<ColonnaWTT> colonneTabella;

	/**
	 * Pass data per train, searched by location id and pass number in getDatiPercorsoRigaColonna.
	 */
	private Map<IDTreno, LinkedList<DatiPercorso>> mapVisualizzazioni;
	
	private Map<Integer, DatiLocalita> mapLocalita;
	
	/**
	 * The three code types select which description getDescrizione returns: long station names for
	 * the name column, short names in headers and footers, and a separate type for track and line
	 * labels.
	 */
	private IDatiTipoCodice tipoCodiceStazioniLongName;
	
	private IDatiTipoCodice tipoCodiceStazioniShortName;
	
	private IDatiTipoCodice tipoCodiceLineeBinari;

	/**
	 * Each header or footer flag below adds rows; getNHeaders and getValueAt must agree on how
	 * many and in which order.
	 */
	private boolean mostraOperatingDays = true;
	
	/**
	 * When true, the destination row moves from the third header line to the footer, so the header
	 * block shrinks from 3 to 2 lines.
	 */
	private boolean showDesitnationInFooter = false;
	
	private boolean mostraOrigineDestinazione = true;
	
	private boolean mostraTrenoCorrispondenteOrigine = false;
	
	private boolean mostraOrigineTrenoCorrispondenteOrigine = false;
	
	private boolean mostraTrenoCorrispondenteDestinazione = false;
	
	private boolean mostraPartenzaTrenoCorrispondenteDestinazione = false;
	
	private boolean mostraArrivoTrenoCorrispondenteOrigine = false;
	
	private boolean mostraDestinazioneTrenoCorrispondenteDestinazione = false;
	
	private boolean showSeconds = false;
	
	private boolean useHalfMinuteFormatForSeconds = false;
	
	private boolean visualizzaFrecce = true;
	
	/**
	 * When true, line names longer than two characters are cut to their first two.
	 */
	private boolean dueLettere = true;
	
	/**
	 * Selects the "Sigla" variant of the kind labels in the second column.
	 */
	private boolean abbreviazioni = true;
	
	/**
	 * QLR switches times to formatQR and station names to formatStation; UK enables the letters
	 * built by getSeparator.
	 */
	private FormatType format;
	
	private OraParser oraParser;
	
	private OraParser minutiParser;
	
	/**
	 * Six uppercase hex digits inserted into every HTML font color attribute.
	 */
	private String fontRGB;

	/**
	 * Outgoing arcs grouped by origin location, built once in the constructor.
	 */
	private Map<Integer, LinkedList<DatiArco>> mappaArchiUscenti;
	
	private Map<Integer, DatiArco> mapArchi;
	
	private Map<Integer, DatiLinea> mapLinee;
	
	/**
	 * Selectors passed to getTempoPercorrenzaArco to choose which of the three margin fields of an
	 * arc is summed.
	 */
	private final int MARGINE_ADD = 1;
	
	private final int MARGINE_SUP = 2;
	
	private final int MARGINE_ULT = 3;
	
	/**
	 * Placeholder shown for cells with nothing to display.
	 */
	private final String EMPTY = "...";

	
	
	/**
	 * Prepares the hour and minute formatters, captures the look-and-feel text color, and reads
	 * the arcs and lines of the infrastructure once. Rows and columns stay null here, so the table
	 * reports no rows or columns until setData runs. The tb argument is not read.
	 */
	public WorkingTimeTableTableModel(ResourceBundle testi, InterfacciaOrario interfacciaOrario, TrenoBase tb) {
		super();
		
		
		oraParser = new OraMinutiParser("HH");
		minutiParser = new OraMinutiParser("mm");
		fontRGB = "FFFFFF";
		
		this.testi = testi;
		this.io = interfacciaOrario;
		
		// Reads the text color the current look and feel uses for text fields, so the HTML cells
		// match the plain ones.
		Color fontColor = UIManager.getColor("TextField.foreground");
		// Masks off the alpha byte before formatting: an opaque black 0xFF000000 becomes "000000".
		// This replaces the "FFFFFF" default set above.
		fontRGB =  String.format("%06X", (0xFFFFFF & fontColor.getRGB()));
		
		this.mappaArchiUscenti = new HashMap<>();
		this.mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
		// Each arc goes into the list of its origin location; the list is created the first time
		// an origin is seen.
		for (DatiArco da: mapArchi.values()) {
			LinkedList<DatiArco> lda = mappaArchiUscenti.get(da.idLocalitaProvenienza);
			if (lda == null) {
				lda = new LinkedList<>();
				mappaArchiUscenti.put(da.idLocalitaProvenienza, lda);
			}
			lda.add(da);
		}
		
		this.mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
		
		
	}

	/**
	 * Calcola numero righe.
	 */
	@Override
	public int getRowCount() {
		
		// A null row list means setData has not run yet; reporting 0 rows keeps the table from
		// calling getValueAt.
		if (righeTabella == null)
			return 0;
		
		// Body rows plus every enabled header and footer line.
		return righeTabella.size() + getNHeaders ();
		
	}


	@Override
	public int getColumnCount() {
		
		if (colonneTabella == null)
			return 0;
		
		// The two extra columns hold the station name and the row kind label.
		return colonneTabella.size() + 2;
	}
	

	/**
	 *  Restituisce il numero di righe di intestazione per informazioni aggiuntive.
	 */
	public int getNHeaders () {
		
		// Two lines are always present: train number and trainset. With the default flags
		// (operating days and origin/destination on, the rest off) this gives 2 + 3 + 1 = 6. The
		// origin/destination block counts 3 even when the destination sits in the footer.
		return 2 + 
					(mostraOrigineDestinazione ? 3 : 0) + 
					(mostraOperatingDays ? 1 : 0) +
					(mostraTrenoCorrispondenteOrigine ? 1 : 0) +
					(mostraOrigineTrenoCorrispondenteOrigine ? 1 : 0) +
					(mostraTrenoCorrispondenteDestinazione ? 1 : 0) +
					(mostraPartenzaTrenoCorrispondenteDestinazione ? 1 : 0) +
					(mostraArrivoTrenoCorrispondenteOrigine ? 1 : 0) +
					(mostraDestinazioneTrenoCorrispondenteDestinazione ? 1 : 0);
		
	}
	
	/**
	 * Peels off header lines from the top by testing row and then decrementing it for each enabled
	 * block, and footer lines from the bottom by testing lastRowCheck against the last row and
	 * then incrementing it. What remains, minus the two fixed lines, indexes righeTabella. Column
	 * 0 gives labels, column 1 the kind of row, and columns from 2 on the train data.
	 */
	@Override
	public Object getValueAt(int row, int col) {

		// Keeps the untouched row index for the footer checks. Each enabled footer tests whether
		// this index is the last row and then adds one, so the next footer claims the row above.
		// With two footers on, the last row is the first footer and the row above is the second.
		int lastRowCheck = row;
		
		
		// Row 0 always shows train numbers; column 1 stays empty here.
		if (row == 0) {
			// Numero Treno
			if (col == 0) {
				return testi.getString("WorkingTimeTable.numeroTreno");
			}
			
			final int c = col - 2;
			if (c >= 0 && c < colonneTabella.size()) {			
				IDTreno idTreno = colonneTabella.get(c).getIdTreno();
				return io.getTreni().getNumeroTreno(idTreno);
			} 
			return "";
			
			
		}
		
		// Once this block has been checked, row is decremented so later header tests use the same
		// numbers whether or not operating days are shown.
		if (mostraOperatingDays) {
			if (row == 1) {
				
				if (col == 0) {
					return testi.getString("WorkingTimeTable.operatingDays");
				}
				
				final int c = col - 2;
				if (c >= 0 && c < colonneTabella.size()) {			
					IDTreno idTreno = colonneTabella.get(c).getIdTreno();
					List<DatiPeriodicitaTreno> periodicita = io.getTreni().getPeriodicitaTreno(idTreno);
					
					// Only the first periodicity entry that names a service is shown; a train
					// whose entries have no service gets an empty cell.
					Optional<DatiPeriodicitaTreno> firstObj = periodicita
										.stream()
										.filter(p -> p.idServizio != null)
										.findFirst();
						
					if (firstObj.isPresent()) {
						return io.getPeriodicita().getPeriodicitaServizio(firstObj.get().idServizio).getNomeBreve();
					}
					return "";
				}
				return "";
			}
			row --;
		}

		// The footers are checked bottom-up in this order: following destination, its departure
		// time, its train number, then the destination line if it sits in the footer.
		if (mostraDestinazioneTrenoCorrispondenteDestinazione) {
			if (lastRowCheck == getRowCount() - 1) {
			
				if (col == 0) {
					return testi.getString("WorkingTimeTable.followingDestination");
				}
				
				final int c = col - 2;
				if (c >= 0 && c < colonneTabella.size()) {			
					IDTreno idTreno = colonneTabella.get(c).getIdTreno();
					
					// The route size is passed as the pass number, so the link is looked up at the
					// train's last pass; only the first departing linked train is used.
					DatiTrenoCorrispondente giroTreni = io.getManovre().getGiroTreni(idTreno, io.getTreni().getPercorso(idTreno).size());
					Optional<TrenoPassaggioCorrispondenza> trenoCorrispondente = 
							giroTreni != null? 
									giroTreni.idTreniInPartenza
											.stream()
											.findFirst() : Optional.empty();
	
					// A link back to the same train counts as no link and gives an empty cell.
					if (trenoCorrispondente.isPresent() && !trenoCorrispondente.get().getIDTreno().equals(idTreno)) {
						LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(trenoCorrispondente.get().getIDTreno());
						if (percorso.isEmpty())
							return "";
						
						// The last location of the linked train's route is shown as its
						// destination.
						DatiPercorsoLocalita dpl = percorso.get(percorso.size() - 1);
						return io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getDescrizione(tipoCodiceStazioniShortName);
					}
					return "";
					
				}
				
				
			}
			lastRowCheck++;
		}
		
		
		if (mostraPartenzaTrenoCorrispondenteDestinazione) {
			if (lastRowCheck == getRowCount() - 1) {

				if (col == 0) {
					return testi.getString("WorkingTimeTable.departure");
				}
				
				final int c = col - 2;
				if (c >= 0 && c < colonneTabella.size()) {			
					IDTreno idTreno = colonneTabella.get(c).getIdTreno();
					DatiTrenoCorrispondente giroTreni = io.getManovre().getGiroTreni(idTreno, io.getTreni().getPercorso(idTreno).size());
					
					Optional<TrenoPassaggioCorrispondenza> trenoCorrispondente = 
							giroTreni != null? 
									giroTreni.idTreniInPartenza
											.stream()
											.findFirst() : Optional.empty();

							if (trenoCorrispondente.isPresent() && !trenoCorrispondente.get().getIDTreno().equals(idTreno)) {
								LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(trenoCorrispondente.get().getIDTreno());
								if (percorso.isEmpty())
									return "";
								
								// The first route element of the linked train gives its departure
								// time.
								DatiPercorsoLocalita dpl = percorso.get(0);
								return f(dpl.oraPartenza);
							}
					return "";
				}
				
				
			}
			lastRowCheck++;
		}
		
		if (mostraTrenoCorrispondenteDestinazione) {
			if (lastRowCheck == getRowCount() - 1) {

				if (col == 0) {
					return testi.getString("WorkingTimeTable.followingFormedBy");
				}
				
				final int c = col - 2;
				if (c >= 0 && c < colonneTabella.size()) {			
					IDTreno idTreno = colonneTabella.get(c).getIdTreno();
					DatiTrenoCorrispondente giroTreni = io.getManovre().getGiroTreni(idTreno, io.getTreni().getPercorso(idTreno).size()); 
					Optional<TrenoPassaggioCorrispondenza> trenoCorrispondente = 
							giroTreni != null ? 
								giroTreni.idTreniInPartenza
							.stream()
							.findFirst() : Optional.empty();
					
					if (trenoCorrispondente.isPresent() && !trenoCorrispondente.get().getIDTreno().equals(idTreno))
						return io.getTreni().getNumeroTreno(trenoCorrispondente.get().getIDTreno());
		
					// Returned when the train has no distinct following train.
					return "STBL";
				} 					
			}	
			lastRowCheck++;
		}
		
		
		if (mostraOrigineDestinazione) {
			if (row == 1) {
				 // Orario partenza origine
				if (col == 0)
					return testi.getString("WorkingTimeTable.orarioPartenzaOrigine");
				
				if (col >= 2) {
					IDTreno idTreno = colonneTabella.get(col - 2).getIdTreno();
		
					LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
					final DatiPercorsoLocalita datiPartenza = percorso.getFirst();
					
					// Uses the first route element, so an empty route throws here.
					return f(datiPartenza.oraPartenza);
					
				}
			} else if (row == 2) {
				
				if (col == 0)
					return testi.getString("WorkingTimeTable.da");
				
				if (col >= 2) {
					IDTreno idTreno = colonneTabella.get(col - 2).getIdTreno();
		
					LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
					final DatiPercorsoLocalita datiPartenza = percorso.getFirst();
					
					final DatiLocalita dl = mapLocalita.get(datiPartenza.idLocalita);
					return dl.getDescrizione(tipoCodiceStazioniShortName);
					
				}
			} else if ((row == 3 && !showDesitnationInFooter) || (lastRowCheck == getRowCount() - 1 && showDesitnationInFooter)) {
				if (col == 0)
					return testi.getString("WorkingTimeTable.a");
				
				if (col >= 2) {
					IDTreno idTreno = colonneTabella.get(col - 2).getIdTreno();
					LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
					final DatiPercorsoLocalita datiPartenza = percorso.getLast();
					
					final DatiLocalita dl = mapLocalita.get(datiPartenza.idLocalita);
					return dl.getDescrizione(tipoCodiceStazioniShortName);
				}
			}
			// Drops the two or three lines this block used, leaving row 1 for the trainset line.
			row -= (showDesitnationInFooter ? 2 : 3);
		}
		
		// The trainset line is the second fixed header line; its row counts from 1 after every
		// earlier header has been removed.
		if (row == 1) {
			 // Composizione treno
			if (col == 0)
				return testi.getString("WorkingTimeTable.trainset");
			
			final int c = col - 2;
			if (c >= 0 && c < colonneTabella.size()) {			
				IDTreno idTreno = colonneTabella.get(c).getIdTreno();
				List<IDatiCambioComposizioneTreno> ldcc = io.getTreni().getComposizioneTreno(idTreno, true);
				if (ldcc != null && !ldcc.isEmpty()) {
					
					// Composition names repeat as the composition changes along the route; the set
					// keeps the first occurrence of each, joined with "/". For compositions A, B,
					// A the cell reads "A/B".
					Set<String> composizioni = new HashSet<String>();
					String descComposizione = "";
					for (IDatiCambioComposizioneTreno dcct: ldcc) {
						String nomeComposizione = dcct.getComposizione().getDescrizione(tipoCodiceStazioniShortName);
						if (composizioni.contains (nomeComposizione))
							continue;
							
						composizioni.add(nomeComposizione);
						if (!descComposizione.isEmpty()){
							descComposizione += "/";
						}
						descComposizione += nomeComposizione;
					}
					return descComposizione;
				} else {
					return "";
				}
				
				
			}
			
			
		}
		
		
		// The three optional header lines below each test row == 2 and then decrement, so the ones
		// that are enabled stack in this order directly under the trainset line.
		if (mostraTrenoCorrispondenteOrigine) {
			if (row == 2) { 
				
				if (col == 0) {
					return testi.getString("WorkingTimeTable.previouslyFormedBy");
				}
				
				final int c = col - 2;
				if (c >= 0 && c < colonneTabella.size()) {			
					IDTreno idTreno = colonneTabella.get(c).getIdTreno();
					// Here the link is looked up at pass 1, the start of the train, and the
					// arriving list is used, while the footers use the last pass and the departing
					// list.
					DatiTrenoCorrispondente giroTreni = io.getManovre().getGiroTreni(idTreno, 1);
					Optional<TrenoPassaggioCorrispondenza> trenoCorrispondente = 
							giroTreni != null? 
									giroTreni.idTreniInArrivo
											.stream()
											.findFirst() : Optional.empty();
	
					if (trenoCorrispondente.isPresent() && !trenoCorrispondente.get().getIDTreno().equals(idTreno)) {
						return io.getTreni().getNumeroTreno(trenoCorrispondente.get().getIDTreno());
					}
					return "";
					
				}
				
				
			}
			row --;
		}

		if (mostraArrivoTrenoCorrispondenteOrigine) {
			if (row == 2) { 
				
				if (col == 0) {
					return testi.getString("WorkingTimeTable.previouslyLinkedArrival");
				}
				
				final int c = col - 2;
				if (c >= 0 && c < colonneTabella.size()) {			
					IDTreno idTreno = colonneTabella.get(c).getIdTreno();
					DatiTrenoCorrispondente giroTreni = io.getManovre().getGiroTreni(idTreno, 1);
					Optional<TrenoPassaggioCorrispondenza> trenoCorrispondente = 
							giroTreni != null? 
									giroTreni.idTreniInArrivo
											.stream()
											.findFirst() : Optional.empty();
	
					if (trenoCorrispondente.isPresent() && !trenoCorrispondente.get().getIDTreno().equals(idTreno)) {
						LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(trenoCorrispondente.get().getIDTreno());
						if (percorso.isEmpty())
							return "";
						
						// The last element of the previous train's route gives its arrival time.
						DatiPercorsoLocalita dpl = percorso.get(percorso.size() - 1);
						return f(dpl.oraArrivo);
					}
					return "";
					
				}
				
				
			}
			row --;
		}

		if (mostraOrigineTrenoCorrispondenteOrigine) {
			if (row == 2) { 
				
				if (col == 0) {
					return testi.getString("WorkingTimeTable.previouslyLinkedOrigin");
				}
				
				final int c = col - 2;
				if (c >= 0 && c < colonneTabella.size()) {			
					IDTreno idTreno = colonneTabella.get(c).getIdTreno();
					DatiTrenoCorrispondente giroTreni = io.getManovre().getGiroTreni(idTreno, 1);
					Optional<TrenoPassaggioCorrispondenza> trenoCorrispondente = 
							giroTreni != null? 
									giroTreni.idTreniInArrivo
											.stream()
											.findFirst() : Optional.empty();
	
					if (trenoCorrispondente.isPresent() && !trenoCorrispondente.get().getIDTreno().equals(idTreno)) {
						LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(trenoCorrispondente.get().getIDTreno());
						if (percorso.isEmpty())
							return "";
						
						DatiPercorsoLocalita dpl = percorso.get(0);
						return io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getDescrizione(tipoCodiceStazioniShortName);
					}
					return "";
					
				}
				
				
			}
			row --;
		}
		

		// Skips the train-number and trainset lines: r is the index into righeTabella.
		int r = row - 2;
		if (col < 2) {
			if (r >= 0 && r < righeTabella.size()) {
				
				LocalitaTipo ld = righeTabella.get(r);
				
				if (col == 0) {
					
					// The station name appears only on the first of several consecutive rows for
					// the same location, so arrival, departure and track rows of one station share
					// a single label.
					int idPrec = -1;
					if (r > 0) {
						idPrec = righeTabella.get(r - 1).getIdLocalita();
					}
						
					if (ld.getIdLocalita() != idPrec) {
						final DatiLocalita dl = mapLocalita.get(ld.getIdLocalita());
						if (dl != null) {
							String s = dl.getDescrizione(tipoCodiceStazioniLongName);
							if (s != null) {
								return formatStation(s, dl);
							}
						} 
					} 
					return "";
					
				} else if (col == 1){


					// The label key is built from the row kind plus an optional "Sigla" suffix,
					// for example "WorkingTimeTable.partenzaSigla".
					String strSigla = "";
					if (abbreviazioni)
						strSigla = "Sigla";
					
					if (ld.isDatoArrivo()) {
						return testi.getString("WorkingTimeTable.arrivo" + strSigla);						
					} else if (ld.isDatoPartenza()) {
						return testi.getString("WorkingTimeTable.partenza" + strSigla);	
					} else if (ld.isDatoBinario()) {
						return testi.getString("WorkingTimeTable.binario" + strSigla);
					} else if (ld.isDatoLinea()) {
						return testi.getString("WorkingTimeTable.linea" + strSigla);
					} else if (ld.isDatoMargine()) {
						return testi.getString("WorkingTimeTable.margine" + strSigla);
					}
					
				}
			} 

			return "";
		}
		
		
		
		final int c = col - 2;
		
		// Row and column must both fall inside the lists; anything else, including any header cell
		// not handled above, gives the placeholder.
		if (c >= 0 && c < colonneTabella.size() && r >= 0 && r < righeTabella.size()) {
			IDTreno idTreno = colonneTabella.get(c).getIdTreno();
			
			
			LocalitaTipo lt = righeTabella.get(r);

			// The column does not list this location, so the cell is either the placeholder or an
			// arrow leading to another column of the same train.
			if (!isLocalitaInLista(colonneTabella.get(c).getListLocalitaDati(), lt)) {
				
				if (!visualizzaFrecce)
					return EMPTY;
	
				// The row just above the column's first location gets "<-----" when a column
				// further left belongs to the same train. The scan finds the leftmost such column.
				if (r + 1 < righeTabella.size() && !colonneTabella.get(c).getListLocalitaDati().isEmpty() && colonneTabella.get(c).getListLocalitaDati().get(0).getIdLocalita() == righeTabella.get(r+1).getIdLocalita() 
						&& righeTabella.get(r).getIdLocalita() != righeTabella.get(r+1).getIdLocalita()) {
					 
					int foundC = 0;
					// The loop stops at the first column holding this train; it always finds one,
					// at the latest column c itself.
					for (foundC = 0; foundC < colonneTabella.size(); foundC++) {
						if (colonneTabella.get(foundC).getIdTreno().equals(idTreno))
							break;
					}
					
					if (foundC < c)
						return "<-----";
				}
				
				

				// The row just below the column's last location gets "----->" when a column
				// further right belongs to the same train. The scan finds the rightmost such
				// column.
				if (r-1 >= 0 && !colonneTabella.get(c).getListLocalitaDati().isEmpty() && colonneTabella.get(c).getListLocalitaDati().get(colonneTabella.get(c).getListLocalitaDati().size()-1).getIdLocalita() == righeTabella.get(r-1).getIdLocalita() 
						&& righeTabella.get(r).getIdLocalita() != righeTabella.get(r-1).getIdLocalita()) {
					 
					int foundC = 0;
					for (foundC = colonneTabella.size()-1; foundC >= 0; foundC--) {
						if (colonneTabella.get(foundC).getIdTreno().equals(idTreno))
							break;
					}
						
					if (foundC > c)
						return "----->";
				}
			}

			// Rows with no arcs attached (time and track rows, by the branches below) are filled
			// even when the column does not list the location. Other rows need the location in the
			// column.
			if ((lt.getArchi().isEmpty() || isLocalitaInLista(colonneTabella.get(c).getListLocalitaDati(), lt))) {

				DatiPercorso dp = getDatiPercorsoRigaColonna(r, c);

				if (dp == null) {
					return EMPTY;
				}
				
				if(FormatType.QLR.equals(format)) {
					
					if (lt.isDatoArrivo()) {
						// An arrival row shows "..." where the pass has no arrival: a departure, a
						// transit or a service stop. A departure row shows it only for an arrival
						// pass.
						if (dp.tipoPassaggio.isPartenza() || dp.tipoPassaggio.isTransito() || dp.tipoPassaggio.equals(TipoPassaggio.FERMATA_SERVIZIO))
							return "...";
						
						// The stop flag is true only for passes that are neither transit nor
						// service stop; it chooses the format and the separator.
						return formatQR(dp.oraArrivo, !dp.tipoPassaggio.isTransito() && !dp.tipoPassaggio.equals(TipoPassaggio.FERMATA_SERVIZIO), getSeparator(lt, idTreno), dp);
						
					} else if (lt.isDatoPartenza()) {
						if (dp.tipoPassaggio.isArrivo())
							return "...";
						
						return formatQR(dp.oraPartenza, !dp.tipoPassaggio.isTransito() && !dp.tipoPassaggio.equals(TipoPassaggio.FERMATA_SERVIZIO), getSeparator(lt, idTreno), dp);
					}
					
				} else {
					
					if (lt.isDatoArrivo()) {
						if (dp.tipoPassaggio.isPartenza() || dp.tipoPassaggio.isTransito() || dp.tipoPassaggio.equals(TipoPassaggio.FERMATA_SERVIZIO))
							return "...";
						return f(dp.oraArrivo, !dp.tipoPassaggio.isTransito() && !dp.tipoPassaggio.equals(TipoPassaggio.FERMATA_SERVIZIO), getSeparator(lt, idTreno));
					} else if (lt.isDatoPartenza()) {
						if (dp.tipoPassaggio.isArrivo())
							return "...";
						
						return f(dp.oraPartenza, !dp.tipoPassaggio.isTransito() && !dp.tipoPassaggio.equals(TipoPassaggio.FERMATA_SERVIZIO), getSeparator(lt, idTreno));
					}
					
				}
				
					
				
				// The recorded track wins; without one, a default is taken from the station matrix
				// using the arcs around this pass.
				if (lt.isDatoBinario()) {
	
					Integer idBinario = dp.idBinario;
					if (idBinario == null) {
						ColonnaWTT cwtt = colonneTabella.get(c);
						Integer pass = cwtt.getPassaggioLocalita(lt.getIdLocalita());
						
						final List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
						// Passes are 1-based route positions: pass 3 reads element 2 for its
						// outgoing arc and element 1 for the incoming arc. Pass 1 has no incoming
						// arc.
						if (pass != null && pass <= dplList.size()) {						
							final DatiPercorsoLocalita dpl = dplList.get(pass - 1);
							
							Integer idArcoOut = null;
							Integer idArcoIn = null;
	
							if (dpl.datiPercorsoArco != null) {
								idArcoOut = dpl.datiPercorsoArco.idArco;
							}
							
							if (pass > 1) {
								if (dplList.get(pass - 2).datiPercorsoArco != null)
									idArcoIn = dplList.get(pass - 2).datiPercorsoArco.idArco;
							}
		
							idBinario = getIdBinarioDefault(lt.getIdLocalita(), idArcoIn, idArcoOut, dp.tipoPassaggio);
						}
					}
					
					if (idBinario == null) {
						return EMPTY;
					}
					
					
					// Any missing link (no track map, unknown track, no description) gives the
					// placeholder rather than an empty cell.
					Map<Integer, DatiBinario> mapDB = io.getInfrastruttura().getBinariStazione(lt.getIdLocalita());
					if (mapDB == null)
						return EMPTY;
					
					if (!mapDB.containsKey(idBinario)) {
						return EMPTY;
					}
					
					
					if (mapDB.get(idBinario).getDescrizione(tipoCodiceLineeBinari) == null) {
						return EMPTY;
					}
					
					return mapDB.get(idBinario).getDescrizione(tipoCodiceLineeBinari);
					
				} else if (lt.isDatoLinea()) {
					
					
					// For each arc of the row, finds a route arc of the train running between the
					// same two locations, with the row arc leaving this row's location. The
					// train's own arc, not the row's, supplies the line.
					DatiArco da = null;
					for (Integer idArco: lt.getArchi()) {
	
						if (mapArchi.containsKey(idArco)){
							
							for (DatiPercorsoLocalita dpl: io.getTreni().getPercorso(idTreno)) {
								if (dpl.datiPercorsoArco == null)
									continue;
	
								if (areArcsParallel(io, idArco, dpl.datiPercorsoArco.idArco)) {
									DatiArco daTemp = mapArchi.get(idArco);
									if (daTemp.idLocalitaProvenienza == lt.getIdLocalita()){
										if (mapArchi.containsKey(dpl.datiPercorsoArco.idArco)) {											
											da = mapArchi.get(dpl.datiPercorsoArco.idArco);
											break;
										}
									}
								}
								
								
							}
							
							if (da != null) {
								break;
							}
						}
	
					}
					
					if (da == null)
						return EMPTY;
					
					final Integer idLinea = da.idLinea;
					
					
					if (idLinea == null) {
						return EMPTY;
					}
					
					if (!mapLinee.containsKey(idLinea)) {
						return EMPTY;
					}
					
					final DatiLinea dl = mapLinee.get(idLinea);
					if (dl.getDescrizione(tipoCodiceLineeBinari) == null)
						return EMPTY;
									
					String nomeLinea = dl.getDescrizione(tipoCodiceLineeBinari);
					
					// With dueLettere on, a name such as "ABC" is shown as "AB"; names of two
					// characters or fewer are kept.
					if (nomeLinea.length() > 2 && dueLettere) {
						nomeLinea = nomeLinea.substring(0, 2);
					}
					
					return nomeLinea;
				
				} else if (lt.isDatoMargine()) {
					// Margins are summed from this location to the next location the train's
					// columns show.
					Integer tpAgg = getTempoPercorrenzaArco(idTreno, lt, MARGINE_ADD);
					Integer tpSupp = getTempoPercorrenzaArco(idTreno, lt, MARGINE_SUP);
					Integer tpUlt = getTempoPercorrenzaArco(idTreno, lt, MARGINE_ULT);
	
					
					String strMarginiAgg = "";
					String strMarginiSupp = "";
					String strMarginiUlt = "";
					
					if (tpAgg != null && tpAgg > 0) {
						// Margins are seconds shown in minutes with an optional half: 90 gives
						// "[1½] ", 120 gives "[2] ", and 20 gives "[] ". The "[] " case is three
						// characters long and is cleared below.
						strMarginiAgg += "[" + (tpAgg >= 60 ? tpAgg/60 : "") + ((tpAgg % 60) == 30 ? "\u00BD" : "") + "] ";
					}
	
					if (tpSupp != null && tpSupp > 0) {
						strMarginiSupp += "(" + (tpSupp >= 60 ? tpSupp/60 : "") + ((tpSupp % 60) == 30 ? "\u00BD" : "") + ") ";
					}
	
					if (tpUlt != null && tpUlt > 0) {
						strMarginiUlt += "<" + (tpUlt >= 60 ? tpUlt/60 : "") + ((tpUlt % 60) == 30 ? "\u00BD" : "")  + "> ";
					}
					
					// Only the brackets are left: nothing to show
					if (strMarginiAgg.length() == 3)
						strMarginiAgg = "";
					
					if (strMarginiSupp.length() == 3)
						strMarginiSupp = "";
					
					if (strMarginiUlt.length() == 3)
						strMarginiUlt = "";

					
					String outStr = strMarginiAgg + strMarginiSupp + strMarginiUlt;
					// Trims the trailing space of the last part; if all three parts are empty, the
					// placeholder is shown.
					outStr = outStr.trim();
					if (outStr.length() == 0)
						outStr = EMPTY;
					
					return outStr;
				}
	
				
	
				return EMPTY;
			}
				
			return EMPTY;
		}

		return EMPTY;
	}
	
	/**
	 * Two arcs are parallel when they share origin and destination.
	 */
	public static boolean areArcsParallel (InterfacciaOrario io, Integer idArco1, Integer idArco2) {
		
		// Missing ids or arcs unknown to the infrastructure never count as parallel.
		if (idArco1 == null || idArco2 == null)
			return false;
	
		DatiArco da1 = io.getInfrastruttura().mapArchi().get(idArco1);
		DatiArco da2 = io.getInfrastruttura().mapArchi().get(idArco2);
	
		if (da1 == null || da2 == null)
			return false;
		
		return da1.idLocalitaProvenienza == da2.idLocalitaProvenienza && da1.idLocalitaDestinazione == da2.idLocalitaDestinazione; 
		
	}
	
	

	
	/**
	 * Returns null when the station has no matrix or the matrix offers no default track for this
	 * pair of arcs and pass type.
	 */
	private Integer getIdBinarioDefault(Integer idLocalita, Integer idArcoIn,
									Integer idArcoOut, TipoPassaggio tp) {

		MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(idLocalita);
		if (ms == null)
			return null;

		List<Integer> listBinari = ms.leggiSceltaDefaultBinari(idArcoIn, idArcoOut, tp, false);
		if (listBinari == null) {
			return null;
		}
		
		if (listBinari.isEmpty())
			return null;
		
		// Only the first default track is used
		return listBinari.get(0);
		
	}

	/**
	 * Matches on location id only, so any kind of row for a location listed by the column counts
	 * as present.
	 */
	private boolean isLocalitaInLista(List<LocalitaTipo> ltList, LocalitaTipo lt) {
		
		for (LocalitaTipo ltFromList: ltList) {
			if (ltFromList.getIdLocalita() == lt.getIdLocalita()) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Row and col are already list indexes, without the header or label offsets.
	 */
	private DatiPercorso getDatiPercorsoRigaColonna(int row, int col) {
		
		LocalitaTipo lt = righeTabella.get(row);
		
		ColonnaWTT c = colonneTabella.get(col);
		
		LinkedList<DatiPercorso> ldp = mapVisualizzazioni.get(c.getIdTreno());

		// The column says which pass of the train it shows at this location; that pass number
		// picks one visit when a train passes a location more than once.
		Integer passaggio = c.getPassaggioLocalita(lt.getIdLocalita());

		if (passaggio == null) {
			return null;
		}
		
		if (ldp == null) {
			return null;
		}


		for (DatiPercorso dp : ldp) {
			if (dp.idLocalita == lt.getIdLocalita()
					&& dp.passaggio == passaggio.intValue()) {
				return dp;
			}
		}
		
		return null;
	}

	/**
	 * Somma il margine del tipo indicato sugli archi che vanno dalla localita
	 * fino alla successiva localita mostrata per il treno.
	 */
	private Integer getTempoPercorrenzaArco(IDTreno idTreno, LocalitaTipo ld,
			int tipoMargine) {
		
		// Collects the pass at this location and the passes at every other location, from all
		// columns of the train. If the location appears more than once, the last one scanned wins.
		Integer pass = null;
		Set<Integer> passaggi = new HashSet<Integer>();
		Integer nextPass = null;

		for (ColonnaWTT col: colonneTabella) {
			 if (col.getIdTreno().equals(idTreno)) {
				 for (LocalitaTipo lt : col.getListLocalitaDati()) {
					 if (lt.getIdLocalita() == ld.getIdLocalita()) {
						 pass = lt.getPassaggio();
					 } else {
						 passaggi.add(lt.getPassaggio());
					 }
				 }
			 }
		}
		
		if (pass == null)
			return null;

		
		// The next pass is the smallest pass greater than this one among the column's other
		// locations; with none, the margin is 0.
		for (Integer p : passaggi) {
			// With passes {1, 4, 6} and pass 2, nextPass ends as 4.
			if (nextPass == null && p > pass) {
				nextPass = p;
			} else if (p != null && p > pass && p < nextPass) {
				nextPass = p;
			}
		}
		

		List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
		// With no later shown location, the margin is 0; when the location is not shown at all,
		// null is returned above.
		if (nextPass == null)
			return 0;
		int tempo = 0;
		// Sums the arcs leaving passes pass to nextPass - 1: for pass 2 and nextPass 5 the indexes
		// read are 1, 2 and 3. Elements without an arc add nothing.
		for (int p = pass - 1; p < nextPass - 1; p++) {
			
			
			DatiPercorsoLocalita dpl = dplList.get(p);
			if (dpl.datiPercorsoArco != null) {
				
				switch (tipoMargine) {
					case (MARGINE_ADD):
						tempo += dpl.datiPercorsoArco.tempoPercorrenzaAddizionale == null ? 0 : dpl.datiPercorsoArco.tempoPercorrenzaAddizionale;
						break;
					case (MARGINE_SUP):
						tempo += dpl.datiPercorsoArco.tempoPercorrenzaSupplementare == null ? 0 : dpl.datiPercorsoArco.tempoPercorrenzaSupplementare;
						break;
					case (MARGINE_ULT):
						tempo += dpl.datiPercorsoArco.tempoPercorrenzaUlteriore == null ? 0: dpl.datiPercorsoArco.tempoPercorrenzaUlteriore;
						break;
					default:
				}
			}
		}
		
		return tempo;
	}
	
	
	/**
	 * Times are seconds; hour and minute parts come from the two formatters and are joined by the
	 * separator. A stop at a station has no parentheses, a non-stop pass is wrapped in "( )", and
	 * a non-stop pass at a halt shows only "p". An unknown location gives an empty string.
	 */
	private String formatQR (int s, boolean stop, String separator, DatiPercorso dp) {
		
		DatiLocalita localita = io.getInfrastruttura().mapLocalita().get(dp.idLocalita);
		if (localita == null)
			return "";
		
		String openEnclosure = "(";
		String closeEnclosure = ")";
		
		// An empty separator falls back to "." for a stop and "/" otherwise; a non-empty one from
		// getSeparator wins.
		String sep = !separator.equals("") ? separator : (stop ? "." : "/");
		
		if (localita.getTipo().isStazione()) {
			if (stop) {
				openEnclosure = "";
				closeEnclosure = "";
			}
		}
		
		if (localita.getTipo().isFermata()) {
			if (!stop) {
				return "<html><font color=#" + fontRGB + ">p</font></html>";
			} else {
				openEnclosure = "";
				closeEnclosure = "";
			}
		}
		
		String secondsPart = "";
		if (showSeconds) {
			
			// In half-minute mode only a remainder of exactly 30 seconds shows, as "½"; other
			// seconds are dropped.
			if (useHalfMinuteFormatForSeconds) {
				secondsPart += (s % 60 == 30 ? "\u00BD" : "");
			} else {
				secondsPart += ":" + parseSeconds(s);
			}
			
		}	
		

		return "<html><font color=#" + fontRGB + ">" + 
					openEnclosure +
					oraParser.format(s) + sep + minutiParser.format(s) + secondsPart +
					closeEnclosure + 
				"</font></html>";
	}

	/**
	 * Format the station name.
	 */
	private String formatStation (String s, DatiLocalita dl) {
		
		// Names are styled only in QLR format, and only when the location type supplies a font.
		if (!FormatType.QLR.equals(format))
			return s;
		
		Font font = dl.getTipo().getFont();
		if (font == null)
			return s;
			        
		String startEnclosure = "";
		String endEnclosure = "";
		
		// Bold wins over italic when the font is both.
		if (font.isBold()) {

			startEnclosure = "<b>";
			endEnclosure = "</b>";
		
		} else if (font.isItalic()){
			startEnclosure = "<i>";
			endEnclosure = "</i>";
		}
	

		return "<html><font color=#" + fontRGB + " face='" + 
					font.getFamily() + "'>" + 
					startEnclosure + 
					s + 
					endEnclosure + 
				"</font></html>";
	}
	
	/**
	 * Plain hour:minute form used in headers and footers, with no HTML.
	 */
	private String f (int s) {
		
		String secondsPart = "";
		
		if (showSeconds) {
			
			if (useHalfMinuteFormatForSeconds) {
				secondsPart += (s % 60 == 30 ? "\u00BD" : "");
			} else {
				secondsPart += ":" + parseSeconds(s);
			}
			
		}
		
		return oraParser.format(s) + ":" + minutiParser.format(s) + secondsPart;
	}
	
	/**
	 * Stops are bold and other passes italic, inside the same colored HTML wrapper as formatQR.
	 */
	private String f (int s, boolean stop, String separator) {

		String secondsPart = "";
		
		if (showSeconds) {
			
			if (useHalfMinuteFormatForSeconds) {
				secondsPart += (s % 60 == 30 ? "\u00BD" : "");
			} else {
				secondsPart += ":" + parseSeconds(s);
			}			
		}	
		
		String html = stop ? "b" : "i"; 
		String sep = !separator.equals("") ? separator : (stop ? "." : "/");
		
		return "<html><font color=#" + fontRGB + "><" + html + ">" + oraParser.format(s) + sep + minutiParser.format(s) + secondsPart + "</" + html + "></font></html>";
	}

	/**
	 * Two-digit seconds: 5 becomes "05" and 45 stays "45".
	 */
	private String parseSeconds(int totalSeconds) {
		
		final int seconds = totalSeconds % 60;
		
		if (seconds < 10) {
			return "0" + seconds;
		}
		
		return seconds + "";
	}
	
	/**
	 * Returns the stop and departure/arrival letter.
	 */
	private String getSeparator (LocalitaTipo lt, IDTreno idTreno) {
	
	
		// Outside UK format every time uses ":"; the letters below are built only in UK format and
		// only for arrival or departure rows.
		if (!FormatType.UK.equals(format))	
			return ":";
		
		if (!lt.isDatoArrivo() && !lt.isDatoPartenza())
			return "";
		
	
		String separator = "";
		
		List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
		
		DatiPercorsoLocalita dpLocalita = null;
		// Takes the first route element at this location, so a location passed twice always uses
		// its first visit.
		for (DatiPercorsoLocalita dpl: dplList) {
			if (dpl.idLocalita == lt.getIdLocalita()) {
				dpLocalita = dpl;
				
				break;
			}
		}
		
		if (dpLocalita == null) {
			return "";
		}
		
		if (lt.isDatoPartenza()) {
			// A dwell letter is added for a departure with a positive dwell, and only when the
			// table has no arrival row for the same location.
			if (dpLocalita.oraArrivo != null && dpLocalita.oraPartenza != null && dpLocalita.oraArrivo < dpLocalita.oraPartenza) {
		
				boolean trovato = false;
				for (LocalitaTipo lt2: righeTabella) {
					
					if (lt2.isDatoArrivo() && lt2.getIdLocalita() == lt.getIdLocalita()) {
						trovato = true;
						break;
					}
				}
				
				
				if (!trovato) {
					// The dwell in seconds picks a letter in 30-second steps from 60 to 300; other
					// values add nothing. Arrival 600 and departure 690 give 90, so "b".
					switch(dpLocalita.oraPartenza - dpLocalita.oraArrivo) {
					
						case 60:
							separator += "a";
							break;
						case 90:
							separator += "b";
							break;
						case 120:
							separator += "c";
							break;
						case 150:
							separator += "d";
							break;
						case 180:
							separator += "e";
							break;
						case 210:
							separator += "f";
							break;
						case 240:
							separator += "g";
							break;
						case 270:
							separator += "h";
							break;
						case 300:
							separator += "j";
							break;
							
					}
				}
				
			}
		
			// The gap between actual and published departure adds a second letter: with departure
			// 690 and published 600 the gap is 90, giving "p", so the example above yields "bp".
			if (dpLocalita.partenzaPubblicata != null) {

				switch(dpLocalita.oraPartenza - dpLocalita.partenzaPubblicata) {
				
					case 60:
					case 90:
						separator += "p";
						break;
					case 120:
					case 150:
						separator += "q";
						break;
					case 180:
					case 210:
						separator += "r";
						break;

						
				}				
			}
		}
	

		if (lt.isDatoArrivo()) {
			if (dpLocalita.arrivoPubblicato != null) {
				// Arrival rows get a letter from the gap between actual and published arrival;
				// gaps outside 60 to 240 add nothing.
				switch(dpLocalita.oraArrivo - dpLocalita.arrivoPubblicato) {
					case 60:
						separator += "v";
						break;
					case 90:
					case 120:
						separator += "w";
						break;
					case 150:
					case 180:
						separator += "y";
						break;
					case 210:
					case 240:
						separator += "z";
						break;
				}				
			}
		}

		return separator;
	}

	
 	/**
 	 * Replaces every piece of display state at once and fires a structure change, because the row
 	 * and column counts depend on the new lists and flags. The lists and maps are stored as given,
 	 * so the caller must not change them afterwards without calling this again.
 	 */
 	void setData(List<LocalitaTipo> righeTabella,
					List<ColonnaWTT> colonne,
					Map<IDTreno, LinkedList<DatiPercorso>> mapVisualizzazioni,
					Map<Integer, DatiLocalita> mapLocalita, 
					boolean showSeconds, 
					boolean useHalfMinuteFormatForSeconds, 
					boolean mostraDestinazioneTrenoCorrispondenteDestinazione, 
					boolean mostraPartenzaTrenoCorrispondenteDestinazione, 
					boolean mostraArrivoTrenoCorrispondenteOrigine,
					boolean mostraTrenoCorrispondenteDestinazione, 
					boolean mostraTrenoCorrispondenteOrigine,
					boolean mostraOrigineTrenoCorrispondenteOrigine, 
					boolean showDesitnationInFooter,
					boolean mostraOperatingDays, 
					boolean mostraOrigineDestinazione, 
					boolean visualizzaFrecce,
					boolean dueLettere, 
					boolean abbreviazioni,
					FormatType format) {
		
		this.righeTabella = righeTabella;
		this.colonneTabella = colonne;
		this.mapVisualizzazioni = mapVisualizzazioni;
		this.mapLocalita = mapLocalita;

		this.mostraOperatingDays = mostraOperatingDays;
		this.showDesitnationInFooter = showDesitnationInFooter;
		this.mostraOrigineDestinazione = mostraOrigineDestinazione;
		this.mostraTrenoCorrispondenteOrigine = mostraTrenoCorrispondenteOrigine;
		this.mostraOrigineTrenoCorrispondenteOrigine = mostraOrigineTrenoCorrispondenteOrigine;
		this.mostraTrenoCorrispondenteDestinazione = mostraTrenoCorrispondenteDestinazione;
		this.mostraPartenzaTrenoCorrispondenteDestinazione = mostraPartenzaTrenoCorrispondenteDestinazione;
		this.mostraArrivoTrenoCorrispondenteOrigine = mostraArrivoTrenoCorrispondenteOrigine;
		this.mostraDestinazioneTrenoCorrispondenteDestinazione = mostraDestinazioneTrenoCorrispondenteDestinazione;
		this.showSeconds = showSeconds;
		this.useHalfMinuteFormatForSeconds = useHalfMinuteFormatForSeconds;
		this.visualizzaFrecce = visualizzaFrecce;
		this.dueLettere = dueLettere;
		this.abbreviazioni = abbreviazioni;
		this.format = format;
		
		
		
		this.fireTableStructureChanged();
	}
	
 	/**
 	 * Changing the code types changes most text in the table, so the whole structure is refreshed.
 	 */
 	void setTipiCodice (IDatiTipoCodice tipoCodiceStazioniLongName,
 									IDatiTipoCodice tipoCodiceStazioniShortName,
 									IDatiTipoCodice tipoCodiceLineeBinari) {
 		

 		this.tipoCodiceStazioniLongName = tipoCodiceStazioniLongName;
 		this.tipoCodiceStazioniShortName = tipoCodiceStazioniShortName;
 		this.tipoCodiceLineeBinari = tipoCodiceLineeBinari;
		
 		this.fireTableStructureChanged();
 		
 	}
	

	
	/**
	 * Column headers stay blank because train numbers and other headings are drawn as data rows.
	 */
	@Override
	public String getColumnName(int col){
		
		return "";
	}
}
