package com.cymelia.orarioTabellare;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.viste.DatiPercorso;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Comparatore dei percorsi dei treni, per l'ordinamento dei treni nell'orario tabellare.
 * 
 */
public class ComparatorePercorso implements Comparator<IDTreno> {

	private LinkedList<Integer> listaLocalitaCorridoio;
	private HashMap<IDTreno, LinkedList<DatiPercorso>> mapVisualizzazioni;
	private Map<IDTreno, Map<IDTreno, Boolean>> comparatori;

	public ComparatorePercorso(LinkedList<Integer> listaLocalitaCorridoio, HashMap<IDTreno, LinkedList<DatiPercorso>> mapVisualizzazioni) {
		super();
		this.listaLocalitaCorridoio = listaLocalitaCorridoio;
		this.mapVisualizzazioni = mapVisualizzazioni;
		inizializza();
	}

	/**
	 * Inizializza i dati, calcolando l'ordinamento.
	 */
	private final void inizializza() {
		// The relation is stored once per unordered pair, under the train with the smaller id;
		// true means the first train sorts after the second.
		comparatori = new TreeMap<IDTreno, Map<IDTreno, Boolean>>();
		LinkedList<IDTreno> listaTreni = new LinkedList<IDTreno>(mapVisualizzazioni.keySet());
		// Sorting by id makes every (x, y) pair with x < y satisfy the precondition of setValore.
		Collections.sort(listaTreni, (a,b)  -> a.getIDTreno() - b.getIDTreno());
		for (int x = 0; x < listaTreni.size(); ++x) {
			IDTreno i1 = listaTreni.get(x);
			for (int y = x + 1; y < listaTreni.size(); ++y) {
				IDTreno i2 = listaTreni.get(y);
				// A null result means the two trains share no corridor locality, so the pair is
				// left unset here and filled in by the loops below.
				Integer c = compara(i1, i2);
				if (c != null) {
					setValore(i1, i2, c > 0);
				}
			}
		}
		// ora cerco di ordinare quelli rimasti indietro
		boolean aggiunta1 = true;
		while (aggiunta1) {
			aggiunta1 = false;
			boolean aggiunta2 = true;
			while (aggiunta2) {
				aggiunta2 = false;
				for (int x = 0; x < listaTreni.size(); ++x) {
					IDTreno i1 = listaTreni.get(x);
					for (int y = x + 1; y < listaTreni.size(); ++y) {
						IDTreno i2 = listaTreni.get(y);
						if (getValore(i1, i2) == null) {
							for (int a = 0; a < listaTreni.size(); ++a) {
								if (a != x && a != y) {
									IDTreno ia = listaTreni.get(a);
									Boolean b1 = getValore(i1, ia);
									Boolean b2 = getValore(ia, i2);
									if (b1 != null && b2 != null) {
										if (b1 && b2) {
											setValore(i1, i2, true);
											aggiunta2 = true;
										}
										if (!b1 && !b2) {
											setValore(i1, i2, false);
											aggiunta2 = true;
										}
									}
								}
							}
						}
					}
				}
			}
			// Only one unset pair is forced per outer round, by first departure, so transitivity
			// can propagate from it before the next guess.
			for (int x = 0; x < listaTreni.size(); ++x) {
				IDTreno i1 = listaTreni.get(x);
				for (int y = x + 1; y < listaTreni.size(); ++y) {
					if (!aggiunta1) {
						IDTreno i2 = listaTreni.get(y);
						if (getValore(i1, i2) == null) {
							setValore(i1, i2, comparaPartenza(i1, i2));
							aggiunta1 = true;
						}
					}
				}
			}
		}
	}

	/**
	 * The reverse orientation is read by negating the stored value, so getValore(a, b) and
	 * getValore(b, a) are always opposite or both null.
	 */
	private Boolean getValore(IDTreno i1, IDTreno i2) {
		if (i1.equals(i2)) {
			throw new RuntimeException("no!!");
		}
		if (i1.getIDTreno() < i2.getIDTreno()) {
			Map<IDTreno, Boolean> mib = comparatori.get(i1);
			if (mib == null) {
				return null;
			}
			return mib.get(i2);
		} else {
			Map<IDTreno, Boolean> mib = comparatori.get(i2);
			if (mib == null) {
				return null;
			}
			return mib.get(i1) == null ? null : !mib.get(i1);
		}
	}

	/**
	 * Callers must pass the train with the smaller id first.
	 */
	private void setValore(IDTreno i1, IDTreno i2, boolean valore) {
		if (i1.getIDTreno() >= i2.getIDTreno()) {
			throw new RuntimeException("no!!");
		}
		Map<IDTreno, Boolean> mib = comparatori.get(i1);
		if (mib == null) {
			mib = new TreeMap<IDTreno, Boolean>();
			comparatori.put(i1, mib);
		}
		mib.put(i2, valore);
	}

	/**
	 * Compara i percorsi di due treni.
	 * 
	 * @param i1
	 * @param i2
	 * @return <li>un valore positivo, sse l'orario del primo treno è dopo del secondo <li>un valore negativo, sse l'orario del primo treno è prima
	 *         del secondo <li>un valore zero, sse l'orario dei due treni coincide <li>un valore nullo, sse l'ordinamento non può essere
	 *         calcolato!!
	 */
	public Integer compara(IDTreno i1, IDTreno i2) {
		LinkedList<DatiPercorso> ldp1 = mapVisualizzazioni.get(i1);
		LinkedList<DatiPercorso> ldp2 = mapVisualizzazioni.get(i2);
		// Only the first corridor locality served by both trains decides; later ones are not
		// looked at. Example: departures 600 and 540 there give 60, so train 1 sorts after.
		for (int idLoc : listaLocalitaCorridoio) {
			DatiPercorso dp1 = cercaDP(ldp1, idLoc);
			DatiPercorso dp2 = cercaDP(ldp2, idLoc);
			if (dp1 != null && dp2 != null) {
				// A missing departure falls back to arrival, e.g. at a terminal stop.
				int oraPartenza1 = dp1.oraPartenza == null ? dp1.oraArrivo : (int) dp1.oraPartenza;
				int oraPartenza2 = dp2.oraPartenza == null ? dp2.oraArrivo : (int) dp2.oraPartenza;
				return oraPartenza1 - oraPartenza2;
			}
		}
		return null;
	}

	/**
	 * Compara le ore di partenza dei due treni nelle prime stazioni in comune.
	 * 
	 * @param i1
	 * @param i2
	 * @return
	 */
	private boolean comparaPartenza(IDTreno i1, IDTreno i2) {
		LinkedList<DatiPercorso> ldp1 = mapVisualizzazioni.get(i1);
		LinkedList<DatiPercorso> ldp2 = mapVisualizzazioni.get(i2);
		int primaPartenza1 = -1;
		int primaPartenza2 = -1;
		for (int idLoc : listaLocalitaCorridoio) {
			DatiPercorso dp1 = cercaDP(ldp1, idLoc);
			DatiPercorso dp2 = cercaDP(ldp2, idLoc);
			if (dp1 != null && primaPartenza1 < 0) {
				// The first corridor locality of each train may differ; each train's own first
				// departure is used. A missing departure falls back to arrival, as in compara.
				primaPartenza1 = dp1.oraPartenza == null ? dp1.oraArrivo : (int) dp1.oraPartenza;
			}
			if (dp2 != null && primaPartenza2 < 0) {
				primaPartenza2 = dp2.oraPartenza == null ? dp2.oraArrivo : (int) dp2.oraPartenza;
			}
			if (primaPartenza1 >= 0 && primaPartenza2 >= 0) {
				return primaPartenza1 < primaPartenza2;
			}
		}
		throw new RuntimeException("Non riesco a comparare l'ora di partenza??!");
	}

	@Override
	public int compare(IDTreno i1, IDTreno i2) {
		if (i1 == null && i2 == null) {
			return 0;
		}
		if (i1 == null) {
			return -1;
		}
		if (i2 == null) {
			return +1;
		}
		// Every pair of trains passed to the constructor has a value after initialization, so this
		// throws only for trains outside that set. Equal trains also throw, in getValore.
		Boolean b = getValore(i1, i2);
		if (b == null) {
			throw new RuntimeException("no!!");
		}
		return b ? +1 : -1;
	}

	private DatiPercorso cercaDP(LinkedList<DatiPercorso> ldp, int idLoc) {
		for (DatiPercorso dp : ldp) {
			if (dp.idLocalita == idLoc) {
				return dp;
			}
		}
		return null;
	}
}
