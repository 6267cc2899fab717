/*
 * Maintains collections, groups of collections and rolling stock, assigns rolling stock to trains,
 * and checks the timing of rolling-stock circulations, all by reading and changing maps held on
 * the shared InterfacciaOrarioImpl. Most collection and group mutators follow one pattern: open an
 * action group on azioniManager if none is open, back up the entity, change it, record its id in a
 * "modified" set, then commit only a group they opened themselves, so they can run inside a
 * caller's larger group. The rolling-stock mutators instead add the id to rotabiliModificati and
 * call orarioModificato, without azioniManager. cacheMapRotabileTreni maps each rolling stock to
 * its trains; setRotabiliPassaggioTreno and resetRotabili update it, and eliminaRotabile and
 * getTreniRotabile read it. verificaGiriMateriale throws VincoloOrarioException when a departure
 * leaves too short a dwell after the latest arrival.
 */
package com.cymelia.motoreOrario.rotabili;

import com.impossibl.postgres.utils.guava.Preconditions;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiRotabile;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiRotabiliTreno;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class RotabiliImpl implements Rotabili {

	/**
	 * Holds no state of its own; every map, cache, modified-set and helper used below lives on
	 * this shared object.
	 */
	private InterfacciaOrarioImpl io;

	public RotabiliImpl(InterfacciaOrarioImpl interfacciaOrario) {
		this.io = interfacciaOrario;
	}



	@Override
	public Map<Integer, DatiCollezione> mapCollezioni() {
		// Returns the shared map itself rather than a copy, so changes made through it skip
		// azioniManager and the modified sets.
		return io.mapCollezioni;
	}

	@Override
	public boolean isCollezioneAttiva(int idCollezione) {
		// Id 0 counts as active without a lookup; it is the id that families and trains receive
		// when their collection is deleted.
		if (idCollezione == 0)
			return true;
		return io.mapCollezioni.get(idCollezione).attivo;
	}
	@Override
	public int creaNuovaCollezione(String descrizione) {
		Preconditions.checkNotNull(descrizione);
		// A description already in use makes the call return 0 instead of an id, so callers must
		// treat 0 as "not created".
		for (DatiCollezione dc2 : io.mapCollezioni.values())
			if (dc2.descrizione.equals(descrizione))
				return 0;
		// Remembers whether a caller already opened a group, so that only a group opened here is
		// committed below.
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		int idCollezione = io.getNuovoIDCollezione();
		// The backup is taken before the new entry is put in the map.
		io.azioniManager.backupCollezione(idCollezione);
		
		DatiCollezione datiCollezione = new DatiCollezione(true);
		datiCollezione.idCollezione = idCollezione;
		datiCollezione.attivo = true;
		datiCollezione.descrizione = descrizione;
		io.mapCollezioni.put(datiCollezione.idCollezione, datiCollezione);
		io.collezioniModificate.add(datiCollezione.idCollezione);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

		return datiCollezione.idCollezione;
	}
	@Override
	public void eliminaCollezione(int idCollezione) {
		// Id 0 and unknown ids are ignored before any action group is opened.
		if (!io.mapCollezioni.containsKey(idCollezione) || idCollezione == 0)
			return;

		boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
		if (!azioneIniziata)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupCollezione(idCollezione);
		// Each family and train in the deleted collection is backed up, moved to collection 0 and
		// flagged as modified, so none is left pointing at a removed id.
		for (DatiFamigliaTreni dft : io.mapFamiglie.values()) {
			if (dft.idCollezione == idCollezione) {
				io.azioniManager.backupFamiglia(dft.idFamiglia);
				dft.idCollezione = 0;
				io.famiglieModificate.add(dft.idFamiglia);
			}
		}
		for (Map.Entry<IDTreno, DatiTreno> eidt : io.mapTreni.entrySet()) {
			if (eidt.getValue().idCollezione == idCollezione) {
				io.azioniManager.backupTreno(eidt.getKey());
				eidt.getValue().idCollezione = 0;
				io.treniModificati.add(eidt.getKey());
			}
		}
		io.mapCollezioni.remove(idCollezione);
		io.collezioniModificate.add(idCollezione);
		// The deleted id is also removed from every group that lists it, with each affected group
		// backed up first.
		for (DatiGruppoCollezioni dgt : io.mapGruppiCollezioni.values()) {
			if (dgt.getCollezioniIncluse().contains(idCollezione)) {
				io.azioniManager.backupGruppoCollezioni(dgt.getIdGruppoCollezioni());
				dgt.removeCollezione(idCollezione);
				io.gruppiCollezioniModificati.add(dgt.getIdGruppoCollezioni());
			}
		}
		// TODO Rinumerare i gruppi?
		if (!azioneIniziata)
			io.azioniManager.commitGruppoAzioni();
	}
	@Override
	public void setCollezioneAttiva(int idCollezione, boolean attivo) {
		// The three early returns (id 0, unknown id, value unchanged) come before the group is
		// opened, so a call that changes nothing records no action.
		if (idCollezione == 0)
			return;

		DatiCollezione dc = io.mapCollezioni.get(idCollezione);
		if (dc == null)
			return;

		if (dc.attivo == attivo)
			return;
		
		boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
		if (!azioneIniziata)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupCollezione(idCollezione);

		dc.attivo = attivo;
		io.collezioniModificate.add(dc.idCollezione);

		if (!azioneIniziata)
			io.azioniManager.commitGruppoAzioni();

	}
	@Override
	public void setDescrizioneCollezione(int idCollezione, String descrizione) {
		if (descrizione == null)
			return;

		if (idCollezione == 0)
			return;

		DatiCollezione dc = io.mapCollezioni.get(idCollezione);
		if (dc == null)
			return;

		// The unchanged case is tested first; otherwise the uniqueness loop below would find this
		// same collection and silently refuse.
		if (dc.descrizione.equals(descrizione))
			return;

		// Descriptions must be unique across all collections; a clash makes the call return
		// without doing anything.
		for (DatiCollezione dc2 : io.mapCollezioni.values())
			if (dc2.descrizione.equals(descrizione))
				return;

		boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
		if (!azioneIniziata)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupCollezione(idCollezione);

		dc.descrizione = descrizione;
		io.collezioniModificate.add(dc.idCollezione);

		if (!azioneIniziata)
			io.azioniManager.commitGruppoAzioni();
	}
	@Override
	public void setStrokeCollezione(int idCollezione, String stroke) {
		if (stroke == null)
			return;

		DatiCollezione dc = io.mapCollezioni.get(idCollezione);
		if (dc == null)
			return;

		// A stroke that is still null never matches, so the first assignment always goes through;
		// unlike the other setters, id 0 is not excluded here.
		if (dc.stroke != null && dc.stroke.equals(stroke))
			return;
		
		boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
		if (!azioneIniziata)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupCollezione(idCollezione);

		dc.stroke = stroke;
		io.collezioniModificate.add(dc.idCollezione);

		if (!azioneIniziata)
			io.azioniManager.commitGruppoAzioni();

	}


	@Override
	public IDatiComposizione getComposizioneDefault() {
		// The default composition is the first in serial order, or null when no compositions
		// exist.
		if (io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().isEmpty())
			return null;
		return io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().get(0);
	}

	@Override
	@Deprecated
	public Map<Integer, DatiRotabile> mapRotabili() {
		// Builds a new map keyed by id on each call; the map is read-only, but its values are the
		// DatiRotabile objects themselves.
		Map<Integer, DatiRotabile> ret = new HashMap<>();
		for (DatiRotabile dr : io.setRotabili)
			ret.put(dr.getID(), dr);
		return Collections.unmodifiableMap(ret);
	}

	@Override
	public boolean composizioniEquivalenti(Collection<IDatiComposizione> compIn, Collection<IDatiComposizione> compOut) {

		// Pools the part ids of every input composition into l1 and of every output composition
		// into l2, then compares them as sorted multisets; e.g. in {A:[1,2]} against out {B:[2],
		// C:[1]} gives [1,2] and [2,1], both sorted to [1,2], so the result is true.
		LinkedList<Integer> l1 = new LinkedList<>();
		LinkedList<Integer> l2 = new LinkedList<>();
		int composizioniSenzaTrainParts = 0;
		int composizioniConTrainParts = 0;
		for (IDatiComposizione comp : compIn) {
			if (comp.getPartiComposizione().isEmpty())
				composizioniSenzaTrainParts++;
			else
				composizioniConTrainParts++;
			for (IDatiParteComposizione dpc : comp.getPartiComposizione())
				l1.add(dpc.getID());
		}

		for (IDatiComposizione comp : compOut) {
			if (comp.getPartiComposizione().isEmpty())
				composizioniSenzaTrainParts++;
			else
				composizioniConTrainParts++;
			for (IDatiParteComposizione dpc : comp.getPartiComposizione())
				l2.add(dpc.getID());
		}
		// The counters cover both sides, so a composition with no parts anywhere, combined with
		// one that has parts anywhere, makes the result false.
		if (composizioniSenzaTrainParts > 0 && composizioniConTrainParts > 0)
			return false;
		if (l1.size() != l2.size())
			return false;
		// Reaching here with l1 empty means no composition on either side has parts; then only
		// exactly one composition per side, equal to each other, counts as equivalent, and two
		// empty collections give false.
		if (l1.isEmpty())
			if (compIn.size() != 1 || compOut.size() != 1)
				return false;
			else
				return compIn.iterator().next().equals(compOut.iterator().next());

		// Sorting makes order irrelevant but keeps repeats counted, so [1,1,2] and [1,2,2] stay
		// different.
		Collections.sort(l1);
		Collections.sort(l2);


		return l1.equals(l2);

	}


	@Override
	public IDatiRotabile nuovoRotabile(String descrizione) {
		return nuovoRotabile(descrizione, null);
	}


	@Override
	public IDatiRotabile nuovoRotabile(String descrizione, IDatiParteComposizione pc) {
		if (descrizione == null)
			throw new IllegalArgumentException("La descrizione non può essere null");
		if (descrizioneRotabileInUso(descrizione))
			return null;
		DatiRotabile dr = DatiRotabile.creaNuovo(descrizione, io.getNuovoIDRotabile(), pc);
		if (dr == null)
			return null;
		io.setRotabili.add(dr);
		io.rotabiliModificati.add(dr.getID());
		HashSet<Integer> setModificati = new HashSet<>();
		setModificati.add(dr.getID());
		// The new id goes in the sixth argument, the same position the other rolling-stock
		// mutators use for their changed id.
		io.orarioModificato(null, null, null, null, null, setModificati);
		return dr;
	}

	@Override
	public void setDescrizioneRotabile(IDatiRotabile dr, String descrizione) {
		if (descrizione == null)
			throw new IllegalArgumentException("La descrizione non può essere null");
		// Checked before the uniqueness scan, which would otherwise find dr itself and refuse.
		if (dr.getDescrizione().equals(descrizione))
			return;
		if (descrizioneRotabileInUso(descrizione))
			return;
		((DatiRotabile)dr).setDescrizione(descrizione);
		io.rotabiliModificati.add(dr.getID());
		io.orarioModificato(null, null, null, null, null, Collections.singleton(dr.getID()));
	}

	@Override
	public void setParteComposizioneRotabile(IDatiRotabile dr, IDatiParteComposizione dpc) {
		if (dr == null || dpc == null)
			throw new IllegalArgumentException("Rotabile o parte composizione sono null");
		if (dpc.equals(dr.getParteComposizione()))
			return;
		((DatiRotabile)dr).setParteComposizione(dpc);
		io.rotabiliModificati.add(dr.getID());
		io.orarioModificato(null, null, null, null, null, Collections.singleton(dr.getID()));
	}

	private boolean descrizioneRotabileInUso(String descrizione) {
		// Linear scan with case-sensitive equals over all rolling stock.
		for (DatiRotabile dr : io.setRotabili)
			if (dr.getDescrizione().equals(descrizione))
				return true;
		return false;
	}

	@Override
	public boolean eliminaRotabile(IDatiRotabile dr) {
		// Unknown rolling stock throws, while rolling stock still linked to any train in the cache
		// returns false and stays in the set.
		if (!io.setRotabili.contains((DatiRotabile)dr))
			throw new IllegalArgumentException("Rotabile inesistente");
		Set<IDTreno> setTreni = io.cacheMapRotabileTreni.get(dr);
		if (setTreni != null && !setTreni.isEmpty())
			return false;
		io.setRotabili.remove((DatiRotabile)dr);
		io.rotabiliModificati.add(dr.getID());
		io.orarioModificato(null, null, null, null, null, Collections.singleton(dr.getID()));
		return true;
	}

	@Override
	public List<IDatiRotabile> getRotabiliOrdinati() {
		// Sorts a copy by the natural ordering of IDatiRotabile, leaving the shared set untouched.
		List<IDatiRotabile> ret = new ArrayList<>(io.setRotabili);
		Collections.sort(ret);
		return ret;
	}

	@Override
	public IDatiRotabile getRotabileDaDescrizione(String descrizione) {
		for (DatiRotabile dr : io.setRotabili)
			if (dr.getDescrizione().equals(descrizione))
				return dr;
		return null;
	}


	@Override
	public Set<IDTreno> getTreniRotabile(IDatiRotabile rotabile) {
		// Hands out a copy, so callers cannot alter the cached index.
		Set<IDTreno> ret = io.cacheMapRotabileTreni.get(rotabile);
		if (ret == null)
			return new HashSet<>();
		return new HashSet<>(ret);
	}

	@Override
	public void setRotabiliPassaggioTreno(IDTreno idTreno, int passaggio,
			List<IDatiRotabiliTreno> listaRotabili) {
		// An unknown train is silently ignored; a single train is backed up directly, while a
		// train in a family backs up the whole family.
		DatiTreno dt = io.mapTreni.get(idTreno);
		if (dt != null) {
			boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
			if (!gruppoAzioniAperto)
				io.azioniManager.iniziaGruppoAzioni();
			if (idTreno.isTrenoSingolo())
				io.azioniManager.backupTreno(idTreno);
			else
				io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
			// Before the list is replaced, this train is removed from the cache entry of each
			// rolling stock assigned at the composition change that starts at this passaggio.
			for (IDatiCambioComposizioneTreno dcct : dt.getComposizioneTreno(true)) {
				if (dcct.getDaPassaggio() == passaggio) {
					List<IDatiRotabiliTreno> oldListaRotabili = dcct.getRotabili();
					if (oldListaRotabili != null) {
						for (IDatiRotabiliTreno drt : oldListaRotabili) {
							HashSet<IDTreno> treni = io.cacheMapRotabileTreni.get(drt.getRotabile());
							if (treni != null)
								treni.remove(idTreno);
						}
					}
				}
			}
			dt.setRotabiliTreno(listaRotabili, passaggio);
			// Then this train is added under each newly assigned rolling stock, creating that
			// cache entry on first use.
			for (IDatiRotabiliTreno drt : listaRotabili) {
				HashSet<IDTreno> treni = io.cacheMapRotabileTreni.get(drt.getRotabile());
				if (treni == null) {
					treni = new HashSet<>();
					io.cacheMapRotabileTreni.put(drt.getRotabile(), treni);
				}
				treni.add(idTreno);
			}
			io.treniModificati.add(idTreno);
			if (!idTreno.isTrenoSingolo())
				io.famiglieModificate.add(idTreno.getIDFamiglia());
			if (!gruppoAzioniAperto)
				io.azioniManager.commitGruppoAzioni();
			// The change is announced after the commit, with the train passed in the fourth
			// argument.
			io.orarioModificato(null, null, null, Collections.singleton(idTreno), null, null);
		}
	}

	@Override
	public void resetRotabili() {
		// A schedule that is not editable is left unchanged.
		if (!io.isEditabile())
			return;
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		// Collects the distinct trains first, because one train can appear under several rolling
		// stock.
		HashSet<IDTreno> treniModificati = new HashSet<>();
		for (HashSet<IDTreno> treni : io.cacheMapRotabileTreni.values()) {
			for (IDTreno idT : treni) {
				treniModificati.add(idT);
			}
		}
		for (IDTreno idT : treniModificati) {
			if (idT.isTrenoSingolo()) {
				io.azioniManager.backupTreno(idT);
				io.treniModificati.add(idT);
			} else {
				io.azioniManager.backupFamiglia(idT.getIDFamiglia());
				io.famiglieModificate.add(idT.getIDFamiglia());
			}
			// Only trains found in the cache are reset; after that, no train has rolling stock
			// left, so the whole cache is cleared.
			io.mapTreni.get(idT).resetRotabili();
		}
		io.cacheMapRotabileTreni.clear();
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
		io.orarioModificato(null, null, null, treniModificati, null, null);
	}

	/**
	 * For each circulation link involving this train, finds the latest arrival among incoming
	 * trains and the earliest departure among outgoing trains at the link's location, then
	 * requires a minimum dwell between them.
	 */
	public void verificaGiriMateriale(IDTreno idTreno) throws VincoloOrarioException {
		HashSet<Integer> setCorrispondenze = io.cacheMapGiriTreniTreno.get(idTreno);
		if (setCorrispondenze == null || setCorrispondenze.isEmpty())
			return;
		for (int idCorrispondenza : setCorrispondenze) {
			DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
			
			TrenoPassaggioCorrispondenza ultimoTrenoArrivo = null;
			TrenoPassaggioCorrispondenza primoTrenoPartenza = null;
			int oraMaxArrivo = Integer.MIN_VALUE;
			// A stop with no arrival time uses its departure time as the arrival, and in the
			// departure loop a stop with no departure time uses its arrival, so origin and
			// terminus stops still count.
			for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
				LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(tp.getIDTreno()).getPercorsoTreno();
				for (DatiPercorsoLocalita dpl : percorso) {
					if (dpl.idLocalita == dtc.idLocalita) {
						if (dpl.oraArrivo == null) {
							if (dpl.oraPartenza > oraMaxArrivo) {
								oraMaxArrivo = dpl.oraPartenza;
								ultimoTrenoArrivo = tp;
							}
						} else {
							if (dpl.oraArrivo > oraMaxArrivo) {
								oraMaxArrivo = dpl.oraArrivo;
								ultimoTrenoArrivo = tp;
							}
						}
					}
				}
			}
			int oraMinPartenza = Integer.MAX_VALUE;
			for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
				LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(tp.getIDTreno()).getPercorsoTreno();
				for (DatiPercorsoLocalita dpl : percorso) {
					if (dpl.idLocalita == dtc.idLocalita) {
						if (dpl.oraPartenza == null) {
							if (oraMinPartenza > dpl.oraArrivo) {
								oraMinPartenza = dpl.oraArrivo;
								primoTrenoPartenza = tp;
							}
						} else {
							if (oraMinPartenza > dpl.oraPartenza) {
								oraMinPartenza = dpl.oraPartenza;
								primoTrenoPartenza = tp;
							}
						}
					}
				}
			}
			
			
			// A link with no matching stop on either side is skipped rather than treated as an
			// error.
			if (ultimoTrenoArrivo == null || primoTrenoPartenza == null)
				continue;
			
			// A departure at or before the arrival fails at once; e.g. arrival 600 and departure
			// 600 throws.
			if (oraMinPartenza <= oraMaxArrivo) {
			
			
				throw new VincoloOrarioException(io.testi.getString("Rotabili.erroreVincoloGiroMateriale"));
			}
			// Fallback dwell of 1, used when no override is set and the calculation returns null.
			int tempoMinimoSosta = 1;
			
			// Passaggio is used 1-based: the stop is entry passaggio-1, the incoming arc is read
			// from the arriving train's entry before it, and the outgoing arc from the departing
			// train's own entry at that stop.
			int idLocalita = io.mapTreni.get(ultimoTrenoArrivo.getIDTreno()).getPercorsoTreno().get(ultimoTrenoArrivo.getPassaggio()-1).idLocalita;
		
			int idArco1 = io.mapTreni.get(ultimoTrenoArrivo.getIDTreno()).getPercorsoTreno().get(ultimoTrenoArrivo.getPassaggio()-2).datiPercorsoArco.idArco;
			int idArco2 = io.mapTreni.get(primoTrenoPartenza.getIDTreno()).getPercorsoTreno().get(primoTrenoPartenza.getPassaggio()-1).datiPercorsoArco.idArco;
			
			// archi dallo stesso lato della località: il materiale inverte la marcia
			Boolean ribattuta = io.infrastruttura.archiDalloStessoLato(idArco1, idArco2, idLocalita);

			// A null answer from archiDalloStessoLato counts as no reversal; a reversal uses
			// tempoMinimoInversione or the calculation with the fourth flag true, otherwise
			// tempoMinimoProseguimento with the flag false.
			if (ribattuta != null && ribattuta) {

				if (dtc.tempoMinimoInversione != null)
					tempoMinimoSosta = dtc.tempoMinimoInversione;
				else  {
					List<IDatiCambioComposizioneTreno> ldcc = io.treni.getComposizioneTreno(ultimoTrenoArrivo.getIDTreno(), true);
					// The composition is the one from the arriving train's last composition
					// change, which is the one it arrives with.
					IDatiComposizione composizione = ldcc.get(ldcc.size()-1).getComposizione();
					int idCategoriaTrenoArrivo = io.treni.getCategoriaTreno(ultimoTrenoArrivo.getIDTreno());
					IDatiCategoriaTreno categoriaTrenoArrivo = io.datiComuni.getCategorieTreni().getCategoriaTrenoDaID(idCategoriaTrenoArrivo);

					
					Integer tms = io.perditempi.calcolaTempoMinimoSosta(composizione, idLocalita, categoriaTrenoArrivo, true, true, true);
					tempoMinimoSosta = tms == null ? 1 : tms;
				}
			} else {
				if (dtc.tempoMinimoProseguimento != null)
					tempoMinimoSosta = dtc.tempoMinimoProseguimento;
				else {
					List<IDatiCambioComposizioneTreno> ldcc = io.treni.getComposizioneTreno(ultimoTrenoArrivo.getIDTreno(), true);
					IDatiComposizione composizione = ldcc.get(ldcc.size()-1).getComposizione();
					int idCategoriaTrenoArrivo = io.treni.getCategoriaTreno(ultimoTrenoArrivo.getIDTreno());
					IDatiCategoriaTreno categoriaTrenoArrivo = io.datiComuni.getCategorieTreni().getCategoriaTrenoDaID(idCategoriaTrenoArrivo);

					
					Integer tms = io.perditempi.calcolaTempoMinimoSosta(composizione, idLocalita, categoriaTrenoArrivo, false, true, true);
					tempoMinimoSosta = tms == null ? 1 : tms;
				}
			}  
			
			// e.g. arrival 600, departure 603 and a minimum of 5 gives 3 < 5 and throws; a
			// departure at 605 passes.
			if (oraMinPartenza - oraMaxArrivo < tempoMinimoSosta)
				throw new VincoloOrarioException(io.testi.getString("Rotabili.erroreVincoloGiroMateriale"));
		}
	}

	public void verificaGiriMateriale(int idFamiglia) throws VincoloOrarioException {
		// Checks every train of the family in turn; the first failure propagates and stops the
		// loop.
		Set<IDTreno> setTreni = io.cacheTreniFamiglia.get(idFamiglia);
		if (setTreni == null)
			return;
		for (IDTreno idT : setTreni) {
			verificaGiriMateriale(idT);
		}
	}
	
	
	
	@Override
	public Map<Integer, DatiGruppoCollezioni> mapGruppiCollezioni() {
		return io.mapGruppiCollezioni;
	}
	@Override
	public int creaNuovoGruppoCollezioni(String descrizione, Collection<Integer> collezioniIncluse) {
		Preconditions.checkNotNull(descrizione);
		// As with collections, a duplicate description returns 0 instead of an id.
		for (DatiGruppoCollezioni dgc2 : io.mapGruppiCollezioni.values())
			if (dgc2.getDescrizione().equals(descrizione))
				return 0;
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		int idGruppoCollezioni = io.getNuovoIDGruppoCollezioni();
		io.azioniManager.backupGruppoCollezioni(idGruppoCollezioni);
		
		DatiGruppoCollezioni datiGruppoCollezioni = new DatiGruppoCollezioni(true);
		datiGruppoCollezioni.setIdGruppoCollezioni(idGruppoCollezioni);
		datiGruppoCollezioni.setDescrizione(descrizione);
		// The included collection ids are stored as given.
		datiGruppoCollezioni.setCollezioniIncluse(collezioniIncluse);
		io.mapGruppiCollezioni.put(datiGruppoCollezioni.getIdGruppoCollezioni(), datiGruppoCollezioni);
		io.gruppiCollezioniModificati.add(datiGruppoCollezioni.getIdGruppoCollezioni());
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

		return datiGruppoCollezioni.getIdGruppoCollezioni();
	}
	@Override
	public void setDescrizioneGruppoCollezioni(int idGruppoCollezioni, String descrizione) {
		if (descrizione == null)
			return;


		DatiGruppoCollezioni dgc = io.mapGruppiCollezioni.get(idGruppoCollezioni);
		if (dgc == null)
			return;

		if (dgc.getDescrizione().equals(descrizione))
			return;

		for (DatiGruppoCollezioni dgc2 : io.mapGruppiCollezioni.values())
			if (dgc2.getDescrizione().equals(descrizione))
				return;

		boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
		if (!azioneIniziata)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupGruppoCollezioni(idGruppoCollezioni);

		dgc.setDescrizione(descrizione);
		io.gruppiCollezioniModificati.add(dgc.getIdGruppoCollezioni());

		if (!azioneIniziata)
			io.azioniManager.commitGruppoAzioni();

	}
	@Override
	public void setCollezioniIncluseInGruppo(int idGruppoCollezioni, Collection<Integer> collezioniIncluse) {
		if (collezioniIncluse == null)
			return;

		DatiGruppoCollezioni dgc = io.mapGruppiCollezioni.get(idGruppoCollezioni);
		if (dgc == null)
			return;

		// Order-insensitive comparison that counts repeats, so the same ids in another order
		// change nothing and record no action.
		if (CollectionUtils.isEqualCollection(dgc.getCollezioniIncluse(), collezioniIncluse))
			return;
		boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
		if (!azioneIniziata)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupGruppoCollezioni(idGruppoCollezioni);

		dgc.setCollezioniIncluse(collezioniIncluse);

		io.gruppiCollezioniModificati.add(dgc.getIdGruppoCollezioni());

		if (!azioneIniziata)
			io.azioniManager.commitGruppoAzioni();

	}
	@Override
	public void addCollezioneAGruppoCollezioni(int idGruppoCollezioni, int idCollezione) {
		DatiGruppoCollezioni dgc = io.mapGruppiCollezioni.get(idGruppoCollezioni);
		if (dgc == null)
			return;

		// An id already in the group is ignored; the id is not looked up in mapCollezioni.
		if (dgc.getCollezioniIncluse().contains(idCollezione))
			return;
		boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
		if (!azioneIniziata)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupGruppoCollezioni(idGruppoCollezioni);

		dgc.addCollezione(idCollezione);
		io.gruppiCollezioniModificati.add(dgc.getIdGruppoCollezioni());

		if (!azioneIniziata)
			io.azioniManager.commitGruppoAzioni();

	}
	@Override
	public void removeCollezioneDaGruppoCollezioni(int idGruppoCollezioni, int idCollezione) {
		DatiGruppoCollezioni dgc = io.mapGruppiCollezioni.get(idGruppoCollezioni);
		if (dgc == null)
			return;

		if (!dgc.getCollezioniIncluse().contains(idCollezione))
			return;

		boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
		if (!azioneIniziata)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupGruppoCollezioni(idGruppoCollezioni);

		dgc.removeCollezione(idCollezione);
		io.gruppiCollezioniModificati.add(dgc.getIdGruppoCollezioni());

		if (!azioneIniziata)
			io.azioniManager.commitGruppoAzioni();
	}
	@Override
	public void eliminaGruppoCollezioni(int idGruppoCollezioni) {
		// Only the group is removed; the collections it listed, and their families and trains, are
		// untouched.
		if (!io.mapGruppiCollezioni.containsKey(idGruppoCollezioni))
			return;

		boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
		if (!azioneIniziata)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupGruppoCollezioni(idGruppoCollezioni);

		io.mapGruppiCollezioni.remove(idGruppoCollezioni);
		io.gruppiCollezioniModificati.add(idGruppoCollezioni);

		if (!azioneIniziata)
			io.azioniManager.commitGruppoAzioni();
	}

}
