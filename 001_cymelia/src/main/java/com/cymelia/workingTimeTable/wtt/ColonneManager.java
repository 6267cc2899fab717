/*
 * Builds the ordered list of timetable columns for a working timetable, where each train may span
 * several columns. After setRighe and setGiornata, definisciColonne gives each qualifying train a
 * template column that records, for each row locality it matches, the 1-based passage number in
 * its route. addTreni is then called row by row. For each train passing the row, it appends the
 * row's datum to the train's last column, places new trains by comparing times with the trains
 * already present, and, when ordering is on, opens a fresh column for trains that have been
 * overtaken. trenoSuccessivo carries every ordering decision. getColonne prunes stray columns
 * before returning the live list.
 */
package com.cymelia.workingTimeTable.wtt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.workingTimeTable.LocalitaTipo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class ColonneManager {

	/**
	 * Mappa tra ID del treno e colonna del treno
	 */
	private Map<IDTreno, ColonnaWTT> treniColonne;

	/**
	 * List delle colonne
	 */
	private List<ColonnaWTT> colonne;

	/**
	 * Set dei treni già aggiunti alle colonne
	 */
	private Set<IDTreno> treniAggiunti;

	/**
	 * Source of routes, circulation views and infrastructure data queried by every comparison.
	 */
	private InterfacciaOrario io;

	/**
	 * Ordered timetable rows; null until setRighe, and the row lookups and definisciColonne index
	 * into it directly.
	 */
	private List<LocalitaTipo> righe;

	private Set<IDTreno> treniPostMezzanotte;

	/**
	 * Day passed to circolaNellaGiornata; stays -1 unless setGiornata runs before addTreni.
	 */
	private int giornata;

	/**
	 * When true, addTreni also detects overtaken trains and gives them a new column.
	 */
	private boolean ordinaColonne;

	private boolean debug = false;

	/**
	 * treniColonne stays null here, so definisciColonne must run before addTreni,
	 * getOrarioStazione or any comparison.
	 */
	public ColonneManager(InterfacciaOrario io, boolean ordinaColonne) {
		this.colonne = new LinkedList<>();
		this.treniAggiunti = new HashSet<>();
		this.righe = null;
		this.treniPostMezzanotte = new HashSet<IDTreno>();
		this.giornata = -1;
		this.io = io;
		this.ordinaColonne = ordinaColonne;
	}

	/**
	 * Aggiunge alle colonne i treni che passano per la località indicata
	 *
	 * @param wtt               Working timetable con i filtri da applicare
	 * @param lt                Località e tipo di dato da aggiungere
	 * @param direzioneNormale  Indica se la direzione è quella normale
	 */
	public void addTreni(WorkingTimeTable wtt, LocalitaTipo lt, boolean direzioneNormale) {

		if(debug) {
			System.out.println("Adding treni for idLocalita = " + lt.getIdLocalita() + ", tipo = " + lt.getTipo());
		}


		// Only trains whose template column includes this locality, so trains rejected by
		// definisciColonne never reach the columns.
		List<IDTreno> treni = this.getTreniLocalita(lt.getIdLocalita());
		Set<IDTreno> daFiltrare = new HashSet<>();
		for(IDTreno idTreno: treni) {
			// Trains not running on the day or failing the timetable filters are collected first
			// and removed after the loop, avoiding changes to the list while iterating it.
			if(!this.io.getViste().circolaNellaGiornata(idTreno, this.giornata, 1) || !wtt.filtriSoddisfatti(idTreno)) {
				daFiltrare.add(idTreno);
			}
		}
		treni.removeAll(daFiltrare);

		// Calcola il set di treni già presenti nelle colonne che vengono sorpassati da altri treni
		Set<IDTreno> treniSorpassati = new HashSet<>();
		// A train already placed is overtaken when a train above it, checked only at that train's
		// last column, is later at this row. trenoSuccessivo(prec, treno) TRUE means prec's time
		// is greater, and both times must exist. Trains ending here are skipped.
		if(this.ordinaColonne) {
			for(IDTreno idTreno: treni) {
				if(treniAggiunti.contains(idTreno) && !this.isStazioneArrivoTreno(idTreno, lt.getIdLocalita())) {
					ColonnaWTT col = this.getUltimaColonnaTreno(idTreno);
					for(int j = this.colonne.indexOf(col) - 1; j >= 0; j--) {
						IDTreno idTrenoPrec = this.colonne.get(j).getIdTreno();
						if(this.colonne.indexOf(this.getUltimaColonnaTreno(idTrenoPrec)) == j &&
								this.treniAggiunti.contains(idTrenoPrec)) {
							if(Boolean.TRUE.equals(this.trenoSuccessivo(idTrenoPrec, idTreno, lt, false))) {
								Integer o1 = this.getOrarioStazione(idTreno, lt.getIdLocalita());
								Integer o2 = this.getOrarioStazione(idTrenoPrec, lt.getIdLocalita());
								if(o1 != null && o2 != null ) {
									treniSorpassati.add(idTrenoPrec);
								}
							}
						}
					}
				}
			}
		}

		// Trains not yet placed have no column, so ultimaColonna is null and they are handled in
		// the last loop; an overtaken train gets the datum here and again in its new column below.
		for(IDTreno idTreno: treni) {
			ColonnaWTT ultimaColonna = this.getUltimaColonnaTreno(idTreno);
			// Never null: getTreniLocalita only returns keys of treniColonne.
			Integer passaggio = this.treniColonne.get(idTreno).getPassaggioLocalita(lt.getIdLocalita());
			LocalitaTipo ltAdd = new LocalitaTipo(lt.getIdLocalita(), passaggio);
			ltAdd.setTipo(lt.getTipo());
			if(ultimaColonna != null) {
				ultimaColonna.addLocalitaDato(ltAdd);
			}
		}

		// Each insertion index is computed against the list as already changed by earlier
		// insertions in this loop.
		for(IDTreno idTreno: treniSorpassati) {
			// Inserisce il treno sorpassato in una nuova colonna (si veda l'indice usato nell'add)
			Integer colonnaSorpasso = this.getNColonnaInserimentoTrenoSorpassato(idTreno, lt);

			if(colonnaSorpasso != null) {
				Integer passaggio = this.treniColonne.get(idTreno).getPassaggioLocalita(lt.getIdLocalita());
				LocalitaTipo ltAdd = new LocalitaTipo(lt.getIdLocalita(), passaggio);
				ltAdd.setTipo(lt.getTipo());
				this.colonne.add(this.getNColonnaInserimentoTrenoSorpassato(idTreno, lt), new ColonnaWTT(idTreno, ltAdd));
			}
		}

		// After insertion the train is marked as added, so later rows only extend its last column.
		for(IDTreno idTreno: treni) {
			// Solo se il treno non è ancora stato aggiunto alle colonne
			if(!this.treniAggiunti.contains(idTreno)) {
				Integer passaggio = this.treniColonne.get(idTreno).getPassaggioLocalita(lt.getIdLocalita());
				LocalitaTipo ltAdd = new LocalitaTipo(lt.getIdLocalita(), passaggio);
				ltAdd.setTipo(lt.getTipo());
				this.colonne.add(this.getNColonnaInserimentoNuovoTreno(idTreno, lt), new ColonnaWTT(idTreno, ltAdd));
				this.treniAggiunti.add(idTreno);
			}
		}

	}

	/**
	 * Restituisce il numero di colonna in cui inserire il treno di input relativamente alle colonne presenti al momento.
	 *
	 * @param idTreno ID treno
	 * @return        The number of column to add the treno
	 */
	private int getNColonnaInserimentoNuovoTreno(IDTreno idTreno, LocalitaTipo lt) {
		// Two passes. The first scans only each train's last column with the strict comparison,
		// finding the first later train and the last earlier train above it. The second scans
		// every column between those bounds with the relaxed comparison.
		Integer ultimoPrec = null;
		Integer primoSucc = null;

		// Determina quali sono l'ultima colonna precedente e prima colonna seguente
		for(int j = 0; j < this.colonne.size(); j++) {
			IDTreno tj = this.colonne.get(j).getIdTreno();

			// Evita di scandire colonne non archiviate per ultime
			if(this.getIndiceUltimaColonnaTreno(tj) == j) {
				Boolean successivo = this.trenoSuccessivo(tj, idTreno, lt, false);
				Boolean precedente = this.trenoSuccessivo(idTreno, tj, lt, false);
				if(Objects.equals(successivo, Boolean.TRUE)) {
					primoSucc = j;
					break;
				} else if(Objects.equals(successivo, Boolean.FALSE) && Objects.equals(precedente, Boolean.TRUE)) {
					ultimoPrec = j;
				}
			}
		}

		// Se non si trova una colonna successiva, imposta l'ultima
		if(primoSucc == null) {
			// With an empty list primoSucc becomes -1 and ultimoPrec 0, so the second loop never
			// runs and the method returns 0.
			primoSucc = this.colonne.size() - 1;
		}
		if(ultimoPrec == null) {
			ultimoPrec = 0;
		}

		// Scandisce dall'ultima colonna precedente alla prima successiva e trova la prima colonna di nuova inserzione
		for(int j = ultimoPrec; j <= primoSucc; j++) {
			IDTreno tj = this.colonne.get(j).getIdTreno();
				Boolean successivo = this.trenoSuccessivo(tj, idTreno, lt, true);
				Boolean precedente = this.trenoSuccessivo(idTreno, tj, lt, true);

				// Se il treno è precedente inserisce prima del treno superiore e dopo dell'inferiore
				// Controlla anche la posizione opposta per gestire le ambiguità

				if(Objects.equals(successivo, Boolean.TRUE) && Objects.equals(precedente, Boolean.FALSE)) {
					// tj is later and the new train is not, so the new train goes just before tj.
					return j;
				}
		}

		// Example: three columns, none later and none matching in the scan, gives 2 + 1 = 3,
		// appending at the end.
		return primoSucc + 1;
	}

	/**
	 * Trova la colonna in cui inserire un treno sorpassato da un altro treno (la posizione
	 * di partenza è l'ultima colonna: partirà dall'ultima in su finché non trova un treno sopra per cui il
	 * treno da inserire non è precedente).
	 *
	 * @param idTreno ID treno
	 * @return        The number of column to add the treno
	 */
	private Integer getNColonnaInserimentoTrenoSorpassato(IDTreno idTreno, LocalitaTipo lt) {
		// Scans upward from the bottom, stopping above the overtaken train's own last column. The
		// new column goes right after the first last-column train that is not later than it.
		// Example: columns [A,B,C] with A overtaken, C later and B not: j=2 is skipped, j=1
		// matches, and 2 is returned, placing A between B and C.
		Integer ultimoPrec = null;

		// Determina l'ultima colonna precedente
		for(int j = this.colonne.size() - 1; j > this.getIndiceUltimaColonnaTreno(idTreno); j--) {
			IDTreno tj = this.colonne.get(j).getIdTreno();

			// Evita di scandire colonne non archiviate per ultime
			if(this.getIndiceUltimaColonnaTreno(tj) == j) {
				Boolean successivo = this.trenoSuccessivo(tj, idTreno, lt, false);
				if(Objects.equals(successivo, Boolean.FALSE)) {
					ultimoPrec = j;
					break;
				}
			}
		}

		// Se non si trova una colonna precedente, il treno non viene inserito
		if(ultimoPrec == null) {
			// No candidate, including when every comparison is undecided, so addTreni inserts
			// nothing.
			return null;
		}

		return ultimoPrec + 1;
	}

	/**
	 * passaggio is a 1-based route index and must be at least 1; the departure time is preferred
	 * over the arrival time. A passaggio of 3 on a two-stop route returns null.
	 */
	public Integer getOrarioPassaggio(IDTreno idTreno, int passaggio) {
		List<DatiPercorsoLocalita> dplList = this.io.getTreni().getPercorso(idTreno);
		if(dplList.size() < passaggio) {
			return null;
		}
		DatiPercorsoLocalita dpl = dplList.get(passaggio - 1);
		if(dpl.oraPartenza != null) {
			return dpl.oraPartenza;
		} else {
			return dpl.oraArrivo;
		}
	}

	/**
	 * Resolves the locality to its passage through the template column, then to a time; null if
	 * the train has no template column or skips the locality.
	 */
	public Integer getOrarioStazione(IDTreno idTreno, Integer idLocalita) {
		if(!this.treniColonne.containsKey(idTreno)) {
			return null;
		}
		ColonnaWTT col = this.treniColonne.get(idTreno);
		Integer pass = col.getPassaggioLocalita(idLocalita);
		if(pass == null) {
			return null;
		}
		return this.getOrarioPassaggio(idTreno, pass);
	}

	/**
	 * Compares with the route's final stop, so the route must not be empty.
	 */
	private boolean isStazioneArrivoTreno(IDTreno idTreno, Integer idLocalita) {
		if(idLocalita == null) {
			return false;
		}
		List<DatiPercorsoLocalita> dplList = this.io.getTreni().getPercorso(idTreno);
		DatiPercorsoLocalita lastDpl = dplList.get(dplList.size() - 1);
		return idLocalita.equals(lastDpl.idLocalita);
	}

	public void setRighe(List<LocalitaTipo> righe) {
		this.righe = righe;
	}

	/**
	 * Drops single-entry columns that are a train's last column but not its first. A train with
	 * one column keeps it even with a single entry.
	 */
	private void pulisciColonne() {
		// Elimina colonne con un solo elemento se non sono le uniche presenti per un treno
		Set<ColonnaWTT> colonneDaEliminare = new HashSet<>();
		for(int i = 0; i < this.colonne.size(); i++) {
			ColonnaWTT colonna = this.colonne.get(i);
			if(colonna.getListLocalitaDati().size() == 1) {
				boolean ultima= true;
				for(int j = i + 1; j < this.colonne.size(); j++) {
					 if(colonna.getIdTreno().equals(this.colonne.get(j).getIdTreno())) {
						 ultima = false;
						 break;
					 }
				}
				if(ultima) {
					boolean prima = true;
					for(int j = 0; j < i; j++) {
						 if(colonna.getIdTreno().equals(this.colonne.get(j).getIdTreno())) {
							 prima = false;
							 break;
						 }
					}
					if(!prima) {
						colonneDaEliminare.add(colonna);
					}
				}
			}
		}
		this.colonne.removeAll(colonneDaEliminare);
	}

	/**
	 * Restituisce l'indice dell'ultima colonna del treno, -1 se assente
	 */
	private int getIndiceUltimaColonnaTreno(IDTreno idTreno) {
	    // Scans from the bottom, so the highest index wins.
	    for(int i = this.colonne.size() - 1; i >= 0; i--) {
			 if(this.colonne.get(i).getIdTreno().equals(idTreno)) {
				 return i;
			 }
		 }
		return -1;
	}

	/**
	 * True only when the first row, in row order, whose locality both routes visit is the given
	 * locality.
	 */
	private boolean primaRigaComune(IDTreno idTreno1, IDTreno idTreno2, Integer idLocalita) {
		if(this.righe == null) {
			return false;
		}
		List<DatiPercorsoLocalita> dplListT1 = this.io.getTreni().getPercorso(idTreno1);
		List<DatiPercorsoLocalita> dplListT2 = this.io.getTreni().getPercorso(idTreno2);
		for (LocalitaTipo ld: this.righe) {
			boolean inT1 = false;
			for (DatiPercorsoLocalita dpl : dplListT1) {
				if (ld.getIdLocalita() == dpl.idLocalita) {
					inT1 = true;
					break;
				}
			}
			boolean inT2 = false;
			for (DatiPercorsoLocalita dpl : dplListT2) {
				if (ld.getIdLocalita() == dpl.idLocalita) {
					inT2 = true;
					break;
				}
			}
			if (inT1 && inT2) {
				if(idLocalita.equals(ld.getIdLocalita())) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Restituisce l'ultima colonna del treno, null se assente
	 */
	private ColonnaWTT getUltimaColonnaTreno(IDTreno idTreno) {
	    for(int i = this.colonne.size() - 1; i >= 0; i--) {
			 if(this.colonne.get(i).getIdTreno().equals(idTreno)) {
				 return this.colonne.get(i);
			 }
		 }
		return null;
	}

	/**
	 * Returns TRUE if train1's time is greater than train2's at the reference row, FALSE if not.
	 * Strict mode (cercaPrimaEDopo false) returns null when undecided and needs both trains to
	 * pass the row. Relaxed mode treats equal times as undecided and tries more rows.
	 */
	private Boolean trenoSuccessivo(IDTreno idTreno1, IDTreno idTreno2, LocalitaTipo ltConf, boolean cercaPrimaEDopo) {
		ColonnaWTT col1 = this.treniColonne.get(idTreno1);
		ColonnaWTT col2 = this.treniColonne.get(idTreno2);
		LocalitaTipo ltIniziale = ltConf;
		boolean tentataLocalita = false;
		// Setting the flag when cercaPrimaEDopo is false lets the loop run at most the initial
		// try plus the earlier-row try.
		boolean tentataPrecedente = !cercaPrimaEDopo;
		do {
			Integer p1 = col1.getPassaggioLocalita(ltConf.getIdLocalita());
			Integer p2 = col2.getPassaggioLocalita(ltConf.getIdLocalita());
			// In strict mode this also applies to the fallback row, so a fallback row one train
			// lacks ends with null.
			if((p1 == null || p2 == null) && !cercaPrimaEDopo) {
				return null;
			}

			if(p1 != null && p2 != null) {
				List<DatiPercorsoLocalita> dplList1 = this.io.getTreni().getPercorso(idTreno1);
				Integer orarioTreno1 = null;
				List<DatiPercorsoLocalita> dplList2 = this.io.getTreni().getPercorso(idTreno2);
				Integer orarioTreno2 = null;

				// A passage beyond the route's length counts as not later.
				if(dplList1.size() < p1) {
					return false;
				}
				DatiPercorsoLocalita dpl1 = dplList1.get(p1 - 1);
				if(dplList2.size() < p2) {
					return false;
				}
				DatiPercorsoLocalita dpl2 = dplList2.get(p2 - 1);

				// A row that is neither arrival nor departure leaves both times null and moves on
				// to the fallback rows.
				if(ltConf.isDatoPartenza()) {
					orarioTreno1 = dpl1.oraPartenza;
					orarioTreno2 = dpl2.oraPartenza;
				} else if(ltConf.isDatoArrivo()) {
					orarioTreno1 = dpl1.oraArrivo;
					orarioTreno2 = dpl2.oraArrivo;
				}

				// In relaxed mode equal times decide nothing and the search continues.
				if((orarioTreno1 != null && orarioTreno2 != null)
						&& (!orarioTreno1.equals(orarioTreno2) || !cercaPrimaEDopo)) {
					return orarioTreno1 > orarioTreno2;
				}
			}

			// The loop stops when no further row is found.
			ltConf = null;

			// Fallback order: reference row, then the nearest earlier common row, then (relaxed
			// only, and only once no earlier row is found) the next later common row with
			// differing times; each is tried at most once.
			if(!tentataLocalita) {
				ltConf = this.getRigaPrecedenteComune(idTreno1, idTreno2, ltIniziale.getIdLocalita(), col1, col2);
				tentataLocalita = true;
			}

			if(!tentataPrecedente && ltConf == null) {
				ltConf = this.getRigaSuccessivaComune(idTreno1, idTreno2, ltIniziale.getIdLocalita(), col1, col2);
				tentataPrecedente = true;
			}
		} while(ltConf != null);

		if(!cercaPrimaEDopo) {
			return null;
		} else {
			// Last resort in relaxed mode. p1 is train1's passage at the latest row up to the
			// reference locality's first row that its column contains, or at its first later row
			// if there is none. p2 is train2's passage at the reference locality, and the two
			// times are compared with departure preferred.
			Integer p1 = null;
			Integer p2 = col2.getPassaggioLocalita(ltIniziale.getIdLocalita());
			boolean l2Found = false;
			// righe must be set here, or this loop throws.
			for(LocalitaTipo lt: this.righe) {
				Integer pCand = col1.getPassaggioLocalita(lt.getIdLocalita());
				if(pCand != null) {
					p1 = pCand;
				}
				if(lt.getIdLocalita() == ltIniziale.getIdLocalita()) {
					l2Found = true;
				}
				if(l2Found && p1 != null) {
					break;
				}
			}
			if(p1 != null && p2 != null) {
				List<DatiPercorsoLocalita> dplList1 = this.io.getTreni().getPercorso(idTreno1);
				DatiPercorsoLocalita dpl1 = dplList1.get(p1 - 1);
				Integer orario1 = null;
				if(dpl1.oraPartenza != null) {
					orario1 = dpl1.oraPartenza;
				} else {
					orario1 = dpl1.oraArrivo;
				}

				List<DatiPercorsoLocalita> dplList2 = this.io.getTreni().getPercorso(idTreno2);
				DatiPercorsoLocalita dpl2 = dplList2.get(p2 - 1);
				Integer orario2 = null;
				if(dpl2.oraPartenza != null) {
					orario2 = dpl2.oraPartenza;
				} else {
					orario2 = dpl2.oraArrivo;
				}
				return orario1 > orario2;
			}

			return false;
		}

	}

	/**
	 * Index of the first row for the locality, null if absent.
	 */
	private Integer getPrimaRigaLocalita(Integer idLocalita) {
		Integer nRigaLocalita = null;
		for(int i = 0; i < this.righe.size() && nRigaLocalita == null; i++) {
			if(Objects.equals(righe.get(i).getIdLocalita(), idLocalita)) {
				nRigaLocalita = i;
			}
		}
		return nRigaLocalita;
	}

	/**
	 * Index of the last row for the locality, null if absent.
	 */
	private Integer getUltimaRigaLocalita(Integer idLocalita) {
		Integer nRigaLocalita = null;
		for(int i = this.righe.size() - 1; i >= 0 && nRigaLocalita == null; i--) {
			if(Objects.equals(righe.get(i).getIdLocalita(), idLocalita)) {
				nRigaLocalita = i;
			}
		}
		return nRigaLocalita;
	}

	/**
	 * Every row of the locality, in row order.
	 */
	private List<LocalitaTipo> getRigheMovimentiLocalita(Integer idLocalita) {
		List<LocalitaTipo> ltList = new LinkedList<>();
		for(int i = 0; i < this.righe.size(); i++) {
			if(Objects.equals(righe.get(i).getIdLocalita(), idLocalita)) {
				ltList.add(righe.get(i));
			}
		}
		return ltList;
	}

	/**
	 * Restituisce la riga di movimento corrispondente ad una certa localita
	 */
	private Integer getRigaMovimentoLocalita(Integer idLocalita, boolean partenza) {
		// First row of the locality whose type matches the requested departure or arrival; null
		// for a null locality or no match.
		if(idLocalita == null) {
			return null;
		}
		for(int i = 0; i < this.righe.size(); i++) {
			if(Objects.equals(righe.get(i).getIdLocalita(), idLocalita)) {
				if((this.righe.get(i).isDatoPartenza() && partenza) ||
				   (this.righe.get(i).isDatoArrivo() && !partenza)) {
					return i;
				}
			}
		}
		return null;
	}

	/**
	 * Restituisce la prima riga successiva comune tra i due treni in cui i loro orari differiscono.
	 */
	private LocalitaTipo getRigaSuccessivaComune(IDTreno idTreno1, IDTreno idTreno2, Integer idLocalita,
			ColonnaWTT colonna1, ColonnaWTT colonna2) {

		// Only rows after the locality's last row count. Each train's map holds the arrival and
		// departure rows of localities in its column, keyed and sorted by row index. Example: rows
		// 5 and 7 are common, times match at 5 and differ at 7, so row 7 is returned.
		Integer nRigaLocalita = getUltimaRigaLocalita(idLocalita);
		if(nRigaLocalita == null) {
			return null;
		}

		List<DatiPercorsoLocalita> dplList1 = this.io.getTreni().getPercorso(idTreno1);
		Map<Integer, LocalitaTipo> localitaSuccessive1 = new TreeMap<>();
		for(DatiPercorsoLocalita dpl: dplList1) {
			if(colonna1.getPassaggioLocalita(dpl.idLocalita) == null) {
				continue;
			}
			Integer n = this.getRigaMovimentoLocalita(dpl.idLocalita, false);
			if(n != null && n > nRigaLocalita) {
				LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
				lt.setDatoArrivo();
				localitaSuccessive1.put(n, lt);
			}
			n = this.getRigaMovimentoLocalita(dpl.idLocalita, true);
			if(n != null && n > nRigaLocalita) {
				LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
				lt.setDatoPartenza();
				localitaSuccessive1.put(n, lt);
			}
		}
		if(localitaSuccessive1.isEmpty()) {
			return null;
		}

		List<DatiPercorsoLocalita> dplList2 = this.io.getTreni().getPercorso(idTreno2);
		Map<Integer, LocalitaTipo> localitaSuccessive2 = new TreeMap<>();
		for(DatiPercorsoLocalita dpl: dplList2) {
			if(colonna2.getPassaggioLocalita(dpl.idLocalita) == null) {
				continue;
			}
			Integer n = this.getRigaMovimentoLocalita(dpl.idLocalita, false);
			if(n != null && n > nRigaLocalita) {
				LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
				lt.setDatoArrivo();
				localitaSuccessive2.put(n, lt);
			}
			n = this.getRigaMovimentoLocalita(dpl.idLocalita, true);
			if(n != null && n > nRigaLocalita) {
				LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
				lt.setDatoPartenza();
				localitaSuccessive2.put(n, lt);
			}
		}
		if(localitaSuccessive2.isEmpty()) {
			return null;
		}

		for(Integer n: localitaSuccessive1.keySet()) {
			if(localitaSuccessive2.containsKey(n)) {
				LocalitaTipo ltVerifica = localitaSuccessive1.get(n);
				if(!Objects.equals(getOrario(idTreno1, ltVerifica), getOrario(idTreno2, ltVerifica))) {
					return localitaSuccessive1.get(n);
				}
			}
		}

		return null;

	}

	/**
	 * Null for a row that is neither arrival nor departure, for a train without a template column,
	 * or if no route entry matches the stored passage.
	 */
	private Integer getOrario(IDTreno idTreno, LocalitaTipo lt) {
		if(!lt.isDatoArrivo() && !lt.isDatoPartenza()) {
			return null;
		}

		Integer passaggio = this.getPassaggioLocalitaTreno(idTreno, lt.getIdLocalita());
		if(passaggio == null) {
			return null;
		}

		List<DatiPercorsoLocalita> dplList = this.io.getTreni().getPercorso(idTreno);
		for(DatiPercorsoLocalita dpl: dplList) {
			if(lt.getIdLocalita() == dpl.idLocalita && passaggio.equals(dpl.passaggio)) {
				return lt.isDatoArrivo() ? dpl.oraArrivo : dpl.oraPartenza;
			}
		}
		return null;
	}

	/**
	 * Null when definisciColonne gave the train no template column.
	 */
	private Integer getPassaggioLocalitaTreno(IDTreno idTreno, int idLocalita) {
		if(!this.treniColonne.containsKey(idTreno)) {
			return null;
		}
		else {
			return this.treniColonne.get(idTreno).getPassaggioLocalita(idLocalita);
		}
	}



	/**
	 * Restituisce la riga precedente comune tra i due treni più vicina alla località.
	 */
	private LocalitaTipo getRigaPrecedenteComune(IDTreno idTreno1, IDTreno idTreno2, Integer idLocalita,
			ColonnaWTT colonna1, ColonnaWTT colonna2) {
		// Mirrors getRigaSuccessivaComune, but keeps rows before the locality's first row and does
		// not check whether times differ.
		Integer nRigaLocalita = this.getPrimaRigaLocalita(idLocalita);
		if(nRigaLocalita == null) {
			return null;
		}

		List<DatiPercorsoLocalita> dplList1 = this.io.getTreni().getPercorso(idTreno1);
		TreeMap<Integer, LocalitaTipo> localitaPrecedenti1 = new TreeMap<>();
		for(DatiPercorsoLocalita dpl: dplList1) {
			if(colonna1.getPassaggioLocalita(dpl.idLocalita) == null) {
				continue;
			}
			Integer n = this.getRigaMovimentoLocalita(dpl.idLocalita, false);
			if(n != null && n < nRigaLocalita) {
				LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
				lt.setDatoArrivo();
				localitaPrecedenti1.put(n, lt);
			}
			n = this.getRigaMovimentoLocalita(dpl.idLocalita, true);
			if(n != null && n < nRigaLocalita) {
				LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
				lt.setDatoPartenza();
				localitaPrecedenti1.put(n, lt);
			}
		}
		if(localitaPrecedenti1.isEmpty()) {
			return null;
		}

		List<DatiPercorsoLocalita> dplList2 = this.io.getTreni().getPercorso(idTreno2);
		Map<Integer, LocalitaTipo> localitaPrecedenti2 = new TreeMap<>();
		for(DatiPercorsoLocalita dpl: dplList2) {
			if(colonna2.getPassaggioLocalita(dpl.idLocalita) == null) {
				continue;
			}
			Integer n = this.getRigaMovimentoLocalita(dpl.idLocalita, false);
			if(n != null && n < nRigaLocalita) {
				LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
				lt.setDatoArrivo();
				localitaPrecedenti2.put(n, lt);
			}
			n = this.getRigaMovimentoLocalita(dpl.idLocalita, true);
			if(n != null && n < nRigaLocalita) {
				LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
				lt.setDatoPartenza();
				localitaPrecedenti2.put(n, lt);
			}
		}
		if(localitaPrecedenti2.isEmpty()) {
			return null;
		}

		// Scanning in descending order returns the common row nearest the locality.
		Map<Integer, LocalitaTipo> invertedMap = localitaPrecedenti1.descendingMap();
		for(Integer n: invertedMap.keySet()) {
			if(localitaPrecedenti2.containsKey(n)) {
				return localitaPrecedenti2.get(n);
			}
		}

		return null;

	}

	/**
	 * @return the colonne
	 */
	public List<ColonnaWTT> getColonne() {
		// Cleanup runs on every call and changes the stored list; the caller receives the live
		// list.
		this.pulisciColonne();
		return colonne;
	}

	/**
	 * Rebuilds every template column. Rows are walked bottom-up and each train's route backwards,
	 * and after each match ultimoPassaggio shrinks so that higher rows can only match earlier
	 * stops.
	 */
	void definisciColonne(boolean escludiJunction) {

		this.treniColonne = new HashMap<>();

		for(IDTreno idt: this.io.getTreni().getListaIDTreni()) {
			ColonnaWTT col = new ColonnaWTT(idt);
			Set<Integer> setLoc = new HashSet<>();
			Set<Integer> setLocAggiunte = new HashSet<>();

			Integer idArcoIn = null;
			Integer idArcoOut = null;

			List<DatiPercorsoLocalita> dplList = this.io.getTreni().getPercorso(idt);
			if(dplList == null) {
				continue;
			}
			int ultimoPassaggio = dplList.size();

			for(int r = this.righe.size() - 1; r >= 0; r--) {
				int idLocalitaRiga = this.righe.get(r).getIdLocalita();
				if(!setLoc.contains(idLocalitaRiga)) {
					// Until the first locality is matched the origin stop (index 0) is excluded;
					// afterwards it may match.
					for(int i = ultimoPassaggio - 1; i >= (setLocAggiunte.isEmpty() ? 1 : 0); i--) {
						// The arcs shift as the scan steps back. idArcoIn is the arc reaching stop
						// i, null at the origin, and idArcoOut is the arc leaving it.
						idArcoOut = idArcoIn;
						idArcoIn = i > 0 ? dplList.get(i -1).datiPercorsoArco.idArco : null;
						Integer orario = this.getOrarioPassaggio(idt, i + 1);
						if(orario != null) {
							// The row locality is marked handled as soon as any timed stop is met,
							// so later rows for the same locality are skipped even without a
							// match.
							setLoc.add(idLocalitaRiga);
							int idLocalita = dplList.get(i).idLocalita;
							if(idLocalita == idLocalitaRiga) {
								Set<Integer> archi = this.getArchiLocalita(idLocalita);

								boolean aggiungi = false;
								for(Integer arco: archi) {
									// A stop matches only if an arc of one of the locality's rows
									// is parallel to the arc entering or leaving it.
									if(WorkingTimeTable.areArcsParallel(io, arco, idArcoIn) ||
									   WorkingTimeTable.areArcsParallel(io, arco, idArcoOut)) {
										aggiungi = true;
										break;
									}

								}
								if(aggiungi) {
									col.addLocalitaDato(new LocalitaTipo(idLocalita, i + 1));
									ultimoPassaggio = i + 1;
									setLocAggiunte.add(idLocalita);
									break;
								}
							}
						}
					}
				}
			}
			// With escludiJunction, at least two of the matched localities must also not be
			// junctions by isBivio.
			if(setLocAggiunte.size() >= 2) { // considera solo i treni con almeno due località aggiunte
				if(!escludiJunction) {
					this.treniColonne.put(idt, col);
				} else {
					// Richiede almeno due località aggiunte che non siano bivi
					int conta = 0;
					for(Integer idLocalita: setLocAggiunte) {
						if(!this.io.getInfrastruttura().isBivio(idLocalita)) {
							conta++;
							if(conta >= 2) {
								this.treniColonne.put(idt, col);
								break;
							}
						}
					}


				}
			}
		}
	}

	/**
	 * Union of the arcs of all rows for the locality.
	 */
	Set<Integer> getArchiLocalita(int idLocalita) {
		Set<Integer> archi = new HashSet<>();
		for(LocalitaTipo lt: this.righe) {
			if(lt.getIdLocalita() == idLocalita) {
				archi.addAll(lt.getArchi());
			}
		}
		return archi;
	}

	/**
	 * Arcs of the nearest row above ultimaRiga for the locality; empty list if none.
	 */
	private List<Integer> getArchiLocalitaDaRighe(int idLocalita, Integer ultimaRiga) {
		for(int i = ultimaRiga - 1; i >= 0; i--) {
			if(i < this.righe.size() && this.righe.get(i).getIdLocalita() == idLocalita) {
				return this.righe.get(i).getArchi();
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Index of the nearest row above ultimaRiga for the locality, null if none.
	 */
	private Integer getUltimaRiga(int idLocalita, Integer ultimaRiga) {
		for(int i = ultimaRiga - 1; i >= 0; i--) {
			if(this.righe.get(i).getIdLocalita() == idLocalita) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Follows HashMap key order, so the order in which addTreni places new trains is not fixed.
	 */
	private List<IDTreno> getTreniLocalita(Integer idLocalita) {
		List<IDTreno> treni = new ArrayList<>();
		for(IDTreno idt: this.treniColonne.keySet()) {
			ColonnaWTT col = this.treniColonne.get(idt);
			for(LocalitaTipo lt: col.getListLocalitaDati()) {
				if(idLocalita.equals(lt.getIdLocalita())) {
					treni.add(idt);
				}
			}
		}
		return treni;
	}

	/**
	 * Must be called before addTreni for the day filter to use a real day.
	 */
	void setGiornata(int giornata) {
		this.giornata = giornata;
	}

}
