package com.cymelia.motoreOrario.treni;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class TreniImpl implements Treni
{
	private final InterfacciaOrarioImpl io;
	
	/**
	 * Sets the whole composition from passage daPassaggio onwards in one action group. A single
	 * train needs a non-null composition; a null idTreno or a non-editable timetable makes the
	 * call do nothing.
	 */
	@Override
	@SuppressWarnings ("element-type-mismatch")
	public void setComposizioneTreno(IDTreno idTreno, IDatiComposizione composizione,
		int daPassaggio, IDatiRango rango, Double pesoTrailer, Double lunghezzaTrailer,
			Double pesoTotale, Double lunghezzaTotale, Double velocitaMassima) throws PermessiException
	{
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		
		io.permessi.checkPermessoTreno(idTreno);
			
		if (idTreno.isTrenoSingolo()) //controlla se la composizione o meno specificata.
		{
			if (composizione == null) //per il treno singolo,
				throw new IllegalArgumentException("null trainset for single train");
		}
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (percorso == null) //controlla la presenza del percorso treno
			throw new IllegalArgumentException("null train path for single train");
		
		// The only case let through with an empty path is daPassaggio 1; every other combination
		// is filtered below. Unlike the single-property setters, negative or zero daPassaggio is
		// not rejected here.
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			// A path's last passaggio is its end, so a change starting there or later would cover
			// no section; the call does nothing in that case.
			if ((daPassaggio >= percorso.getLast().passaggio)) //siamo a fine corsa
				return;
		}
		
		// If a caller already opened an action group, this method joins it and leaves the commit
		// to that caller; otherwise it opens and commits its own group, so all the changes below
		// undo as one step.
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		// The backup is taken before any change so the action group can restore the state; a
		// family train is backed up as a whole family, keyed by its family id.
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dt = io.mapTreni.get(idTreno);
		dt.setComposizioneTreno(composizione, daPassaggio);
		dt.setRangoTreno(rango, daPassaggio);
		dt.setPesoTrailerTreno(pesoTrailer, daPassaggio);
		dt.setLunghezzaTrailerTreno(lunghezzaTrailer, daPassaggio);
		dt.setPesoTotaleTreno(pesoTotale, daPassaggio);
		dt.setLunghezzaTotaleTreno(lunghezzaTotale, daPassaggio);
		dt.setVelocitaMassimaTreno(velocitaMassima, daPassaggio);
		
		// Changing the composition invalidates the RTC time and folder of the train; the
		// single-property setters below do not make this call.
		resetRTCTimeAndFolder(idTreno);
		
		// Marks the train, or for a family train its whole family, as modified; a set, so repeated
		// edits add it once.
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
			
	}

	/**
	 * Removes the composition change that starts at daPassaggio, inside one action group.
	 */
	@Override
	@SuppressWarnings("element-type-mismatch")
	public void rimuoviComposizioneTreno(IDTreno idTreno, int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		// The composition at passage 1 is the starting one and can never be removed; the call
		// returns before any permission check.
		if (daPassaggio == 1) //non puoi eliminare la composizione a partenza
			return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dts = io.mapTreni.get(idTreno);
		dts.rimuoviComposizioneTreno(daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}
	 
	/**
	 * Sets the rank from daPassaggio onwards. On a non-empty path daPassaggio must lie in 1 ..
	 * last passaggio - 1, else nothing changes; on an empty path only passage 1 is accepted. The
	 * other single-property setters follow the same rules.
	 */
	@Override
	@SuppressWarnings("element-type-mismatch")
	public void setRangoTreno(IDTreno idTreno, IDatiRango rango, int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
		
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			// Example: with a last passaggio of 5, values 1 to 4 go through, while 0, -1 and 5
			// return without changes.
			if ((daPassaggio >= percorso.getLast().passaggio) || //siamo a fine corsa
					(daPassaggio <= 0)) //oppure passaggio negativo
				return;
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dt = io.mapTreni.get(idTreno);
		dt.setRangoTreno(rango, daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}

	@Override
	@SuppressWarnings("element-type-mismatch")
	public void setLunghezzaTrailerTreno(IDTreno idTreno, Double lunghezza,	int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
		
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			if ((daPassaggio >= percorso.getLast().passaggio) || //siamo a fine corsa
					(daPassaggio <= 0)) //oppure passaggio negativo
				return;
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dt = io.mapTreni.get(idTreno);
		dt.setLunghezzaTrailerTreno(lunghezza, daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}

	@Override
	@SuppressWarnings("element-type-mismatch")
	public void setPesoTrailerTreno(IDTreno idTreno, Double peso,
			int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
		
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			if ((daPassaggio >= percorso.getLast().passaggio) || //siamo a fine corsa
					(daPassaggio <= 0)) //oppure passaggio negativo
				return;
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dt = io.mapTreni.get(idTreno);
		dt.setPesoTrailerTreno(peso, daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}

	@Override
	@SuppressWarnings("element-type-mismatch")
	public void setLunghezzaTotaleTreno(IDTreno idTreno, Double lunghezza,	int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
		
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			if ((daPassaggio >= percorso.getLast().passaggio) || //siamo a fine corsa
					(daPassaggio <= 0)) //oppure passaggio negativo
				return;
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dt = io.mapTreni.get(idTreno);
		dt.setLunghezzaTotaleTreno(lunghezza, daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}
	
	@Override
	@SuppressWarnings("element-type-mismatch")
	public void setPesoTotaleTreno(IDTreno idTreno, Double peso,
			int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
	
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
		
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			if ((daPassaggio >= percorso.getLast().passaggio) || //siamo a fine corsa
					(daPassaggio <= 0)) //oppure passaggio negativo
				return;
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dt = io.mapTreni.get(idTreno);
		dt.setPesoTotaleTreno(peso, daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}
	
	@Override
	@SuppressWarnings("element-type-mismatch")
	public void setVelocitaMassimaTreno(IDTreno idTreno, Double vMax,
			int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
	
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
		
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			if ((daPassaggio >= percorso.getLast().passaggio) || //siamo a fine corsa
					(daPassaggio <= 0)) //oppure passaggio negativo
				return;
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dt = io.mapTreni.get(idTreno);
		dt.setVelocitaMassimaTreno(vMax, daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}
	
	/**
	 * Compacts the composition changes of a train. The object in the map is cast to the single or
	 * family data class according to the id, so the two must match.
	 */
	@Override
	public void compattaComposizioneTreno(IDTreno idTreno)
			throws PermessiException
	{
		if (idTreno == null) return;
	
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
		{
			io.azioniManager.backupTreno(idTreno);
			
			DatiTrenoSingolo dts = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
			
			dts.compattaComposizioneTreno();
			
			resetRTCTimeAndFolder(idTreno);
			
			io.treniModificati.add(idTreno);
		}
		else
		{
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
			
			DatiTrenoFamiglia dtf = (DatiTrenoFamiglia)io.mapTreni.get(idTreno);
			
			dtf.compattaComposizioneTreno();
			
			resetRTCTimeAndFolder(idTreno);
			
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		}
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}
	
	/**
	 * Replaces the periodicity of a single train; a family train throws
	 * UnsupportedOperationException. The list passed in is changed in place: entries are removed
	 * and idTreno is set on each.
	 */
	@Override
	public void setPeriodicitaTreno(IDTreno idTreno,
			List<DatiPeriodicitaTreno> ldpt) throws PermessiException
	{
		if (io.isEditabile() == false) return;
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		if (idTreno.isTrenoSingolo()) //treno singolo
		{
			final LinkedList<DatiPercorsoLocalita> percorso = getPercorso(idTreno);
			
			if (percorso == null) return;
			if (percorso.isEmpty()) return;
			
			io.permessi.checkPermessoTrenoLocalita(idTreno); //checkiamo permessi treni e di localita`
			
			int ultimoPassaggio = percorso.getLast().passaggio;
			int passaggioPrec = 0;
			
			//controlliamo se le periodicita` sono o meno uguali
			final LinkedList<DatiPeriodicitaTreno> oldDPT = io.mapPeriodicitaTreni.get(idTreno);
			boolean uguali = true;
			// If the new list equals the stored one, element by element and in order, nothing is
			// backed up or marked modified.
			if ((oldDPT == null) || (ldpt.size() != oldDPT.size()))
				uguali = false;
			else
				for (int x=0;x<ldpt.size();x++)
				{
					DatiPeriodicitaTreno dpt1 = ldpt.get(x);
					DatiPeriodicitaTreno dpt2 = oldDPT.get(x);
					
					if ((dpt1.daPassaggio != dpt2.daPassaggio) ||
						(Objects.equals(dpt1.idServizio, dpt2.idServizio) == false) ||
									(Arrays.equals(dpt1.occorrenze, dpt2.occorrenze) == false))
						uguali = false;
				}
			
			if (uguali) return;
			
			//controlliamo se le periodicita` sono valide o meno
			final Iterator<DatiPeriodicitaTreno> iDPT = ldpt.iterator();
			
			while (iDPT.hasNext())
			{
				final DatiPeriodicitaTreno dpt = iDPT.next();
				
				dpt.idTreno = idTreno;
				
				// An entry with a service id drops its own occurrences, so the two are never kept
				// together.
				if (dpt.idServizio != null)
					dpt.occorrenze = null;
				
				// Entries must start before the last passaggio and strictly after the previous
				// kept entry. Example: with last passaggio 6 and starts 1, 3, 3, 7, 2, only 1 and
				// 3 are kept.
				if (dpt.daPassaggio >= ultimoPassaggio) //controlliamo passaggio
				{
					iDPT.remove(); //elimina le occorrenze non valide
					continue;
				}
				
				if (dpt.daPassaggio <= passaggioPrec) //controlliamo passaggio all'indietro
				{
					iDPT.remove(); //elimina le occorrenze non valide
					continue;
				}
				
				passaggioPrec = dpt.daPassaggio;
			} //while
			
			//assegniamo l'id treno alle periodicita` rimaste
			for (DatiPeriodicitaTreno dpt : ldpt)
				dpt.idTreno = idTreno;
			
			final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
			
			if (gruppoAzioniAperto == false)
				io.azioniManager.iniziaGruppoAzioni();
			
			io.azioniManager.backupTreno(idTreno);
			
			// A copy of the filtered list is stored, so later changes to the caller's list do not
			// reach the map.
			io.mapPeriodicitaTreni.put(idTreno, new LinkedList<DatiPeriodicitaTreno>(ldpt));

			// Cached periodicity of this train is derived from the stored list and must be dropped
			// after the change.
			io.cache.invalidaCachePeriodicita(idTreno, null);
			
			io.treniModificati.add(idTreno); 
			
			if (gruppoAzioniAperto == false)
				io.azioniManager.commitGruppoAzioni();
			
		}
		else //se e' un treno famiglia
		{
			throw new UnsupportedOperationException("Not supported yet.");
		}
		
		
		
	}
	
	/**
	 * Sets a single periodicity from passage 1, active on every day of the scenario. A path with
	 * fewer than two localities is left as it is; a family train throws
	 * UnsupportedOperationException.
	 */
	@Override
	public void setPeriodicitaTrenoDefault(IDTreno idTreno)
			throws PermessiException
	{
		if (io.isEditabile() == false) return;
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		if (idTreno.isTrenoSingolo()) //treno singolo
		{
			final LinkedList<DatiPercorsoLocalita> percorso = getPercorso(idTreno);
			
			if (percorso == null) return;
			if (percorso.size() > 1)
			{
				io.permessi.checkPermessoTrenoLocalita(idTreno); //checkiamo permessi treni e di localita`
				
				final LinkedList<DatiPeriodicitaTreno> ldpt = new LinkedList<>();
				
				// One flag per scenario day; all true means the train runs every day.
				boolean[] occorrenze = new boolean[io.trenoBase.datiScenario.durata];
				
				for (int x=0;x<occorrenze.length;x++)
					occorrenze[x] = true;
				
				final DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTreno, 1, occorrenze);
				
				ldpt.add(dpt);
				
				final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
				
				if (gruppoAzioniAperto == false)
					io.azioniManager.iniziaGruppoAzioni();
				
				io.azioniManager.backupTreno(idTreno);
				
				io.mapPeriodicitaTreni.put(idTreno, ldpt);
				
				io.cache.invalidaCachePeriodicita(idTreno, null);
				
				io.treniModificati.add(idTreno); 
				
				if (gruppoAzioniAperto == false)
					io.azioniManager.commitGruppoAzioni();
			}
		}
		else //se e' un treno famiglia
		{
			throw new UnsupportedOperationException("Not supported yet.");
		}
	}
	
	/**
	 * Deletes one train through the set-based deletion, so the same checks apply.
	 */
	@Override
	public void eliminaTreno(IDTreno idTreno) throws PermessiException
	{
		if (io.isEditabile() == false) return;
		final HashSet<IDTreno> s = new HashSet<>();
		s.add(idTreno);
		eliminaTreni(s);
	}
}
