package com.cymelia.motoreOrario.treni;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.Pair;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.RerouteException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TreniImpl implements Treni {

	private final InterfacciaOrarioImpl io;


	@Override
	public void reroute(final IDTreno idTreno, final int passaggioInizio, final int passaggioFine, final List<DatiArco> listaArchi) throws PermessiException, RerouteException, ConflittoCorrispondenzeException {
		if ( !io.isEditabile ( ) ) return;
		if ( !idTreno.isTrenoSingolo ( ) ) throw new IllegalArgumentException ( "Cannot reroute course from train group" );
		final LinkedList <DatiPercorsoLocalita> percorso = new LinkedList <> ( io.mapTreni.get ( idTreno ).getPercorsoTreno ( ) );
		if ( percorso == null ) throw new IllegalArgumentException ( "Train does not exist" );
		if ( passaggioInizio < 1 || passaggioFine > percorso.size ( ) || passaggioInizio > passaggioFine ) throw new IllegalArgumentException ( "Invalid rerouting passes" );
		io.permessi.checkPermessoTreno ( idTreno );
		// vede se ci sono composizioni tra i punti che si e' scelto di interpolare
		for ( final IDatiCambioComposizioneTreno idcct : getComposizioneTreno ( idTreno, false ) ) {
			final DatiCambioComposizioneTreno dcct = ( DatiCambioComposizioneTreno ) idcct;
			// Composition and operating-day changes strictly inside the section are rejected
			// before anything is modified. This way no action group is opened and no backup is
			// taken for a reroute that cannot happen.
			if ( dcct.getDaPassaggio ( ) > passaggioInizio && dcct.getDaPassaggio ( ) < passaggioFine ) throw new RerouteException ( "Trainset change at pass " + dcct.getDaPassaggio ( ) + " for train " + getNumeroTreno ( idTreno ) );
		}
		for  ( final DatiPeriodicitaTreno dpt : getPeriodicitaTreno ( idTreno ) ) {
			if ( dpt.daPassaggio > passaggioInizio && dpt.daPassaggio < passaggioFine ) throw new RerouteException ( "Operating days change at pass " + dpt.daPassaggio + " for train " + getNumeroTreno ( idTreno ) );
		}
		// da qui le modifiche
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto ( );
		if ( !gruppoAzioniAperto ) io.azioniManager.iniziaGruppoAzioni ( );
		// The train is backed up before any change, so the whole reroute can be undone as one
		// step.
		io.azioniManager.backupTreno ( idTreno );
		final Integer velocitaImpostazione = percorso.get( passaggioInizio - 1 ).datiPercorsoArco.getVelocitaImpostazione();
		final Integer velocitaMassima = percorso.get( passaggioInizio - 1 ).datiPercorsoArco.getVelocitaMassima();
		// lettura tempi di margine da utilizzare per il nuovo percorso
		Integer margine1 = null, margine2 = null, margine3 = null;
		// Sums each margin kind over the arcs being replaced, skipping null values. A kind stays
		// null only if every replaced arc has null for it. For example, added margins of 2, null
		// and 3 give 5.
		for ( int i = passaggioInizio; i < passaggioFine; i++ ) {
			final DatiPercorsoLocalita dpl = percorso.get( i - 1 );
			final DatiPercorsoArco dpa = dpl.datiPercorsoArco;
			if ( dpa == null ) continue;
			if ( margine1 == null ) margine1 = dpa.tempoPercorrenzaAddizionale;
			else if ( dpa.tempoPercorrenzaAddizionale != null ) margine1 += dpa.tempoPercorrenzaAddizionale;
			if ( margine2 == null ) margine2 = dpa.tempoPercorrenzaSupplementare;
			else if ( dpa.tempoPercorrenzaSupplementare != null ) margine2 += dpa.tempoPercorrenzaSupplementare;
			if ( margine3 == null ) margine3 = dpa.tempoPercorrenzaUlteriore;
			else if ( dpa.tempoPercorrenzaUlteriore != null ) margine3 += dpa.tempoPercorrenzaUlteriore;
		}
		// creazione del tratto di percorso
		final LinkedList <DatiPercorsoLocalita> aggiuntaIntermedia = new LinkedList <> ( );
		String serviceCode = null;
		for ( int i = 0; i < listaArchi.size ( ); i++ ) {
			final DatiArco da = listaArchi.get( i );
			DatiPercorsoLocalita dpl;
			if ( i == 0 ) {
				// riutilizzo i dati della localita di inizio interpolazione
				dpl = new DatiPercorsoLocalita ( percorso.get ( passaggioInizio - 1 ) );
				serviceCode = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.getServiceCode ( );
			} else {
				dpl = new DatiPercorsoLocalita ( );
				dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
				dpl.orarioInterpolato = true;
			}
			// Passes are 1-based and the new section starts numbering at passaggioInizio.
			dpl.passaggio = i + passaggioInizio;
			dpl.idLocalita = da.idLocalitaProvenienza;
			dpl.datiPercorsoArco = new DatiPercorsoArco ( );
			dpl.datiPercorsoArco.idArco = da.idArco;
			dpl.datiPercorsoArco.passaggio = dpl.passaggio;
			dpl.datiPercorsoArco.setVelocitaImpostazione(velocitaImpostazione);
			dpl.datiPercorsoArco.setVelocitaMassima(velocitaMassima);
			dpl.datiPercorsoArco.setServiceCode(serviceCode);
			if ( i == 0 ) {
				// The summed margins go only on the first new arc, so the total travel margin
				// stays the same however many arcs replace the old ones.
				if ( margine1 != null ) dpl.datiPercorsoArco.tempoPercorrenzaAddizionale = margine1; 
				if ( margine2 != null ) dpl.datiPercorsoArco.tempoPercorrenzaSupplementare = margine2; 
				if ( margine3 != null ) dpl.datiPercorsoArco.tempoPercorrenzaUlteriore = margine3; 
			}
			aggiuntaIntermedia.add ( dpl );
			// Permission is checked for each locality that is added here and, below, for each one
			// that is removed.
			io.permessi.checkPermessoLocalita ( dpl.idLocalita );
		}
		// rimozione del tratto da rimpiazzare
		for ( int x = 0; x < passaggioFine - passaggioInizio; x++ ) {
			final DatiPercorsoLocalita dpl = percorso.remove ( passaggioInizio - 1 );
			io.permessi.checkPermessoLocalita ( dpl.idLocalita );
		}
		// aggiunta del tratto sostitutivo
		percorso.addAll ( passaggioInizio - 1, aggiuntaIntermedia );
		// modifica numerazione dei tratti successivi al tratto nuovo
		for ( int i = passaggioFine; i < percorso.size ( ); i++ ) {
			percorso.get( i ).passaggio = i + 1;
			if ( percorso.get( i ).datiPercorsoArco != null ) percorso.get( i ).datiPercorsoArco.passaggio = i + 1;
		}
		try {
			UtilitaInterpolazioneOrario.applicaInterpolazioniOrario ( io, percorso, true );
		} catch ( final IllegalArgumentException iae ) {
			System.err.println ( "Exception interpolating train " + io.getTreni ( ).getNumeroTreno ( idTreno ) );
			throw iae;
		}
		// controlla se ha allungato o accorciato il percorso 
		if ( passaggioFine - passaggioInizio != listaArchi.size ( ) ) {
			// controllo cambi di composizione
			for ( final IDatiCambioComposizioneTreno idcct : getComposizioneTreno ( idTreno, false ) ) {
				final DatiCambioComposizioneTreno dcct = ( DatiCambioComposizioneTreno ) idcct;
				if ( dcct.getDaPassaggio ( ) >= passaggioFine ) {
					dcct.setDaPassaggio ( dcct.getDaPassaggio ( ) + listaArchi.size ( ) - ( passaggioFine - passaggioInizio ) );
				}
			}
			// controllo cambi di periodicita'
			for  ( final DatiPeriodicitaTreno dpt : getPeriodicitaTreno ( idTreno ) ) {
				if ( dpt.daPassaggio >= passaggioFine ) dpt.daPassaggio += listaArchi.size ( ) - ( passaggioFine - passaggioInizio );
			}
			// controllo cambi di numero
			final Set <DatiCambioNumero> dcnToRemove = new HashSet <> ( );
			for ( final DatiCambioNumero dcn : getCambiNumero ( idTreno ) ) {
				if ( dcn.daPassaggio >= passaggioFine ) {
					dcn.daPassaggio += listaArchi.size ( ) - ( passaggioFine - passaggioInizio );
				} else if ( dcn.daPassaggio > passaggioInizio ) {
					dcnToRemove.add ( dcn );
				}
			}
			if ( !dcnToRemove.isEmpty ( ) ) ( ( DatiTrenoSingolo ) io.mapTreni.get ( idTreno ) ).cambiNumero.removeAll ( dcnToRemove );
		}
		// controlla dati percorso treno
		controllaPercorsoTreno ( idTreno, percorso );
		// copia percorso
		final LinkedList <DatiPercorsoLocalita> percorsoVecchio = io.mapTreni.get ( idTreno ).getPercorsoTreno ( );
		percorsoVecchio.clear ( );
		percorsoVecchio.addAll ( percorso );
		// Net change in the number of passes. For example, replacing 3 arcs with 5 new ones gives
		// delta 2. Passes from passaggioFine onward, and corrispondenze after passaggioInizio,
		// move by this amount.
		final int delta = listaArchi.size ( ) - ( passaggioFine - passaggioInizio );
		if ( delta != 0 ) {
			// mofica corrispondenze
			final HashSet <DatiTrenoCorrispondente> corrispondenzeModificate = new HashSet <> ( );
			for ( final DatiTrenoCorrispondente dtc : io.manovre.getGiroTreni ( idTreno ) ) {
				boolean mod = false;
				{
					final HashSet <TrenoPassaggioCorrispondenza> tpcModificati = new HashSet <> ( );
					// Matching entries are removed through the iterator and the shifted copies are
					// added after the loop. Adding them during iteration would modify the set
					// while it is being iterated.
					for ( final Iterator <TrenoPassaggioCorrispondenza> iTC = dtc.idTreniInArrivo.iterator ( ); iTC.hasNext ( ); ) {
						final TrenoPassaggioCorrispondenza tpc = iTC.next ( );
						if ( tpc.getPassaggio ( ) > passaggioInizio ) {
							if ( tpc.getIDTreno ( ).equals ( idTreno ) ) {
								// A new object is built because the pass value is given only
								// through the constructor.
								final TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza ( tpc.getIDTreno ( ), tpc.getPassaggio ( ) + delta, tpc.getInArrivo ( ), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata );
								iTC.remove ( );
								tpcModificati.add ( tpcNew );
								mod = true;
							}
						}
					}
					dtc.idTreniInArrivo.addAll ( tpcModificati );
				}
				{
					final HashSet <TrenoPassaggioCorrispondenza> tpcModificati = new HashSet <> ( );
					for ( final Iterator <TrenoPassaggioCorrispondenza> iTC = dtc.idTreniInPartenza.iterator ( ); iTC.hasNext ( ); ) {
						final TrenoPassaggioCorrispondenza tpc = iTC.next ( );
						if ( tpc.getPassaggio ( ) > passaggioInizio ) {
							if ( tpc.getIDTreno ( ).equals ( idTreno ) ) {
								final TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza ( tpc.getIDTreno ( ), tpc.getPassaggio ( ) + delta, tpc.getInArrivo ( ), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata );
								iTC.remove ( );
								tpcModificati.add ( tpcNew );
								mod = true;
							}
						}
					}
					dtc.idTreniInPartenza.addAll ( tpcModificati );
				}
				if ( mod ) corrispondenzeModificate.add ( dtc );
			}
			// Only corrispondenze that actually changed are written back.
			for ( final DatiTrenoCorrispondente dtc : corrispondenzeModificate ) io.getManovre ( ).setGiroTreni ( dtc );
		}
		// Marks the train, and its route, as modified and clears the cached routes and periodicity
		// for it.
		resetRTCTimeAndFolder ( idTreno );
		io.treniModificati.add ( idTreno );
		io.percorsiTreniModificati.add ( idTreno );
		io.cache.invalidaCachePercorsiEPeriodicita ( idTreno, null );
		if ( !gruppoAzioniAperto ) io.azioniManager.commitGruppoAzioni ( );
	}


	@Override
	public int getPassaggioFamigliaDaPassaggioTreno ( final IDTreno idTreno, final int passaggioTreno ) {
		if ( idTreno == null ) throw new IllegalArgumentException ( "null train" );
		if ( idTreno.isTrenoSingolo ( ) ) throw new IllegalArgumentException ( "train cannot be single train" );
		return getPassaggioFamigliaDaPassaggioTreno ( idTreno, passaggioTreno, getDaPassaggioFamiglia ( idTreno ).intValue ( ), getAPassaggioFamiglia ( idTreno ).intValue ( ) ); 
	}


	/**
	 * A symmetric family train runs the family route in reverse. For example, with da=4 and a=10,
	 * train pass 2 maps to 5 going forward and to 9 in reverse.
	 */
	private int getPassaggioFamigliaDaPassaggioTreno ( final IDTreno idTreno, final int passaggioTreno, final int daPassaggioFamiglia, final int aPassaggioFamiglia ) {
		if ( idTreno.getProgressivaTrenoFamigliaSimmetrico ( ) == null ) {
			return passaggioTreno + daPassaggioFamiglia - 1;
		} else {
			return aPassaggioFamiglia - passaggioTreno + 1;
		}
	}


	@Override
	public int getPassaggioTrenoDaPassaggioFamiglia(final IDTreno idTreno, final int passaggioFamiglia) {
		if (idTreno == null) {
			throw new IllegalArgumentException("null train");
		}
		if (idTreno.isTrenoSingolo()) {
			throw new IllegalArgumentException("train cannot be single train");
		}
		return getPassaggioTrenoDaPassaggioFamiglia (idTreno, passaggioFamiglia, getDaPassaggioFamiglia(idTreno).intValue(), getAPassaggioFamiglia(idTreno).intValue());
	}
	
	/**
	 * Inverse of the mapping above. It returns -1 when the family pass lies outside the range
	 * covered by the train. For example, going forward with da=4 and a=10, family pass 3 gives -1.
	 */
	public int getPassaggioTrenoDaPassaggioFamiglia(final IDTreno idTreno, final int passaggioFamiglia, final int daPassaggioFamiglia, final int aPassaggioFamiglia) {
		if (idTreno.getProgressivaTrenoFamigliaSimmetrico() == null) {
			final int ret = passaggioFamiglia - daPassaggioFamiglia + 1;
			if (ret > 0 && passaggioFamiglia <= aPassaggioFamiglia) {
				return ret;
			} else {
				return -1;
			}
		} else {
			final int ret = aPassaggioFamiglia - passaggioFamiglia + 1;
			if (ret > 0 && passaggioFamiglia >= daPassaggioFamiglia) {
				return ret;
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * Calcola i piazzamenti di default per le localita stazione dei treni che non hanno già un binario di piazzamento.
	 */
	public void setPiazzamentiDefault() {
		// calcolo per ogni coppia di archi il binario di default
		final Map<Pair<Integer, Integer>, Integer> mapPiazzamentiDefault = new HashMap<>();
		for (final IDTreno idt : getListaIDTreni()) {
			// Arc entering the train's first locality, taken from the family route. A forward
			// train uses the arc before its first family pass. A return train uses the inverse of
			// the arc after its last family pass. It stays null when neither case applies.
			Integer idArcoIn = null;
			if (idt.getIDFamiglia() != null) {
				if (io.treni.getDaPassaggioFamiglia(idt).intValue()>1 && idt.getProgressivaTrenoFamiglia() != null) {
                    idArcoIn =  ((DatiFamigliaPercorsoLocalita) io.famiglie.getPercorsoFamiglia(idt.getIDFamiglia()).get(io.treni.getDaPassaggioFamiglia(idt).intValue() - 2)).datiFamigliaPercorsoArco.idArco;
                } else if (io.treni.getAPassaggioFamiglia(idt).intValue() < io.famiglie.getPercorsoFamiglia(idt.getIDFamiglia()).size() && idt.isTrenoRitorno()) {
                    idArcoIn =  ((DatiFamigliaPercorsoLocalita) io.famiglie.getPercorsoFamiglia(idt.getIDFamiglia()).get(io.treni.getAPassaggioFamiglia(idt).intValue() - 1)).datiFamigliaPercorsoArco.idArcoInverso;
                }
			}
			for (final DatiPercorsoLocalita dpl : getPercorso(idt)) {
				final Integer idArcoOut = dpl.datiPercorsoArco == null ? null : Integer.valueOf(dpl.datiPercorsoArco.idArco);
				if (((DatiLocalita) io.getInfrastruttura().mapLocalita().get(dpl.idLocalita)).getTipo().isStazione() && dpl.idBinarioPiazzamento == null) {
                    // A binario already set on the family pass (slot 1 or 2, depending on the
                    // train) takes priority over the computed default.
                    Integer idBinario = null;
                    if (idt.getIDFamiglia() != null) {
                        if (idt.getProgressivaTrenoFamiglia() != null) {
                            idBinario = io.percorsoFamiglie.get(idt.getIDFamiglia()).get(io.treni.getPassaggioFamigliaDaPassaggioTreno(idt, dpl.passaggio) - 1).getPiazzamento1();
                        } else {
                            idBinario = io.percorsoFamiglie.get(idt.getIDFamiglia()).get(io.treni.getPassaggioFamigliaDaPassaggioTreno(idt, dpl.passaggio) - 1).getPiazzamento2();
                        }
                    }
                    if (idBinario == null) {
    					// Defaults are cached by the pair of incoming and outgoing arcs. A null
    					// result is cached too, so a station without matrices is looked up only
    					// once per pair.
    					final Pair<Integer, Integer> archiPair = new Pair<>(idArcoIn, idArcoOut);
    					if (!mapPiazzamentiDefault.containsKey(archiPair)) {
    						final MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
    						if (ms == null) {
    							mapPiazzamentiDefault.put(archiPair, null);
    						} else {
    							final List<Integer> binariDefault = ms.leggiSceltaDefaultBinari(idArcoIn, idArcoOut, dpl.tipoPassaggio, false);
    							// The first binario in the default choice is used. When there is
    							// none, the result is null.
    							final Integer binarioDefault = binariDefault != null && !binariDefault.isEmpty() ? binariDefault.get(0) : null;
    							mapPiazzamentiDefault.put(archiPair, binarioDefault);
    						}
    					}
    					dpl.idBinarioPiazzamento = mapPiazzamentiDefault.get(archiPair);
    					// Each computed default is also recorded per train and pass in
    					// piazzamentiDiversi.
    					if (!io.piazzamentiDiversi.containsKey(idt)) {
    						io.piazzamentiDiversi.put(idt, new HashMap<Integer, DatiPercorsoPiazzamento>());
    					}
    					final DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
    					dpp.idTreno = idt;
    					dpp.passaggioFamiglia = dpl.passaggio;
    					dpp.idBinario = dpl.idBinarioPiazzamento;
                        io.piazzamentiDiversi.get(idt).put(dpl.passaggio, dpp);
                    } else {
                        dpl.idBinarioPiazzamento = idBinario;
                    }
                    // The family pass is marked as placed per train, in the slot that matches the
                    // train.
                    if (idt.getIDFamiglia() != null) {
                        if (idt.getProgressivaTrenoFamiglia() != null) {
                            io.percorsoFamiglie.get(idt.getIDFamiglia()).get(getPassaggioFamigliaDaPassaggioTreno(idt, dpl.passaggio) - 1).setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.PERTRENO);
                        } else {
                            io.percorsoFamiglie.get(idt.getIDFamiglia()).get(getPassaggioFamigliaDaPassaggioTreno(idt, dpl.passaggio) - 1).setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.PERTRENO);
                        }
                    }
				}
				// The outgoing arc of this locality becomes the incoming arc of the next one.
				idArcoIn = idArcoOut;
			}
		}
	}

}
