/*
 * Fills in the timetable of stations flagged as interpolated along an ordered route. Running-time
 * margins (additional, supplementary, further) are spread over the arcs between two
 * non-interpolated stations in proportion to arc length, and each interpolated station then gets a
 * pass time placed by its distance-weighted share of the surrounding run. Both entry points change
 * the list elements in place in the same order: margins first, then pass times, then minimum
 * running and dwell times derived from the new times, and finally the interpolated flags may be
 * cleared. Arc lengths are read from the infrastructure's arc map, keyed by the arc id on each
 * station's outgoing arc data. The family variant can treat additional and supplementary margins
 * as encoded allowances and ends with a super-arc pass, while two small converters translate
 * between such encoded allowances and seconds.
 */
package com.cymelia.motoreOrario.helper;

import com.google.common.base.Preconditions;
import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless holder of static helpers; every method works only on its arguments.
 */
public class UtilitaInterpolazioneOrario {

	/**
	 * Distribuisce i margini sugli archi delle stazioni interpolate in proporzione alla lunghezza
	 * degli archi e calcola l'orario delle stazioni interpolate con l'algoritmo peso-distanza.
	 * 
	 * @param percorso
	 */
	public static void applicaInterpolazioniOrario(InterfacciaOrario interfacciaOrario, List<DatiPercorsoLocalita> percorso, boolean nonToccareFlagOrarioInterpolato) {
		// Delegates with marginiObbligatori set to true, so null arc margins become zero and
		// minimum running times are recomputed from the new times.
		applicaInterpolazioniOrario(interfacciaOrario, percorso, nonToccareFlagOrarioInterpolato, true);
	}
	/**
	 * Each element's datiPercorsoArco describes the arc leaving that station toward the next one.
	 * It must be non-null for every station but the last, and its idArco must resolve in the
	 * infrastructure arc map. Times are seconds within a day, with 86400 added wherever a later
	 * time reads smaller than an earlier one.
	 */
	public static void applicaInterpolazioniOrario(InterfacciaOrario interfacciaOrario, List<DatiPercorsoLocalita> percorso, boolean nonToccareFlagOrarioInterpolato, boolean marginiObbligatori) {
		// An empty route is returned untouched.
		if(percorso.isEmpty())
			return;
		
		// The first and last stations anchor every interpolated run, so neither may be
		// interpolated. This guarantees that the forward and backward scans below always stop on a
		// real station instead of running off the list.
		if(percorso.get(0).orarioInterpolato)
			throw new IllegalArgumentException("interpolation at first station not allowed");
		
		if(percorso.get(percorso.size()-1).orarioInterpolato)
			throw new IllegalArgumentException("interpolation at last station not allowed");
		
		
		// addizionale
		for(int idxPartenza = 0; idxPartenza < percorso.size() - 1; idxPartenza++) {
			// Additional-margin pass. Each station followed by an interpolated one starts a run
			// that ends at the next non-interpolated station.
			DatiPercorsoLocalita dplPartenza = percorso.get(idxPartenza);
			DatiPercorsoArco dpaPartenza = dplPartenza.datiPercorsoArco;
			
			// se ho di che distribuire e la successiva è interpolata
			if(dpaPartenza.tempoPercorrenzaAddizionale != null && percorso.get(idxPartenza+1).orarioInterpolato) {
				// A non-null margin on the arc leaving the last real station is pooled with
				// whatever the run's interpolated arcs already hold, then spread back over them by
				// length.
				int idxArrivo = idxPartenza;
				int margineTotale = dpaPartenza.tempoPercorrenzaAddizionale;
				
				// lunghezza di partenza
				int lunghezzaTotale = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(idxArrivo).datiPercorsoArco.idArco).lunghezza;
				
				// cerco fino alla prossima stazione non interpolata
				while(percorso.get(idxArrivo+1).orarioInterpolato) {
					// idxArrivo ends on the last interpolated station of the run, whose arc
					// reaches the next real station. Null margins inside the run count as zero.
					idxArrivo++;
					DatiPercorsoArco dpa = percorso.get(idxArrivo).datiPercorsoArco;
					
					// addizionale
					margineTotale += dpa.tempoPercorrenzaAddizionale == null ? 0 : dpa.tempoPercorrenzaAddizionale;
					
					// lunghezza
					lunghezzaTotale += interfacciaOrario.getInfrastruttura().mapArchi().get(dpa.idArco).lunghezza;
					
				}
				
				// resto scelto in maniera arbitraria sull'addizionale finale
				int margineResiduo = margineTotale;
				// Each arc receives round(total × length / total length). Math.round can push the
				// shares above or below the total, and the difference lands on the last arc.
				// Example: a total of 5 over two arcs of length 1000 gives round(2.5) = 3 twice, a
				// residual of −1, so the arcs end with 3 and 2.
				for(int idxInterpolato = idxPartenza; idxInterpolato <= idxArrivo; idxInterpolato++) {
					DatiPercorsoArco arcoInterpolato = percorso.get(idxInterpolato).datiPercorsoArco;
					int lunghezzaArco = interfacciaOrario.getInfrastruttura().mapArchi().get(arcoInterpolato.idArco).lunghezza;
					int margineInterpolato = Math.round((float) margineTotale * lunghezzaArco / (float) lunghezzaTotale);
					percorso.get(idxInterpolato).datiPercorsoArco.tempoPercorrenzaAddizionale = margineInterpolato;
					margineResiduo -= margineInterpolato;
					
				}
				// The residual correction keeps the sum of the run's margins equal to the pooled
				// total.
				DatiPercorsoArco datiPercorsoArco = percorso.get(idxArrivo).datiPercorsoArco;
				datiPercorsoArco.tempoPercorrenzaAddizionale = datiPercorsoArco.tempoPercorrenzaAddizionale + margineResiduo;
				
				// Jumping to the run's last station makes the loop increment land on the next real
				// station, so no station of the run is handled twice.
				idxPartenza = idxArrivo;
			}
			
			// When the starting arc carries no margin, the margins of the following interpolated
			// arcs are cleared rather than kept. idxPartenza advances to the run's last station.
			if(dpaPartenza.tempoPercorrenzaAddizionale == null && percorso.get(idxPartenza+1).orarioInterpolato) {
				
				// se non ho di che distribuire l'addizionale, scordatela!
				
				while(percorso.get(idxPartenza+1).orarioInterpolato) {
					percorso.get(idxPartenza+1).datiPercorsoArco.tempoPercorrenzaAddizionale = null;
					idxPartenza++;
					
				}
				
			}
			
		}
		
		
		// ora faccio supplementare
		for(int idxPartenza = 0; idxPartenza < percorso.size() - 1; idxPartenza++) {
			// Supplementary-margin pass, with the same pooling, rounding and residual rule as the
			// additional pass and independent of it. A run may distribute supplementary time even
			// when its additional margin was cleared.
			DatiPercorsoLocalita dplPartenza = percorso.get(idxPartenza);
			DatiPercorsoArco dpaPartenza = dplPartenza.datiPercorsoArco;
			
			if(dpaPartenza.tempoPercorrenzaSupplementare != null && percorso.get(idxPartenza+1).orarioInterpolato) {
				int idxArrivo = idxPartenza;
				int margineTotale = dpaPartenza.tempoPercorrenzaSupplementare;
				
				// lunghezza di partenza
				int lunghezzaTotale = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(idxArrivo).datiPercorsoArco.idArco).lunghezza;
				
				// cerco fino alla prossima stazione non interpolata
				while(percorso.get(idxArrivo+1).orarioInterpolato) {
					idxArrivo++;
					DatiPercorsoArco dpa = percorso.get(idxArrivo).datiPercorsoArco;
					
					// supplementare
					margineTotale += dpa.tempoPercorrenzaSupplementare == null ? 0 : dpa.tempoPercorrenzaSupplementare;
					
					// lunghezza
					lunghezzaTotale += interfacciaOrario.getInfrastruttura().mapArchi().get(dpa.idArco).lunghezza;
					
				}
				
				// resto scelto in maniera arbitraria sul supplementare finale
				int margineResiduo = margineTotale;
				for(int idxInterpolato = idxPartenza; idxInterpolato <= idxArrivo; idxInterpolato++) {
					DatiPercorsoArco arcoInterpolato = percorso.get(idxInterpolato).datiPercorsoArco;
					int lunghezzaArco = interfacciaOrario.getInfrastruttura().mapArchi().get(arcoInterpolato.idArco).lunghezza;
					int margineInterpolato = Math.round((float) margineTotale * lunghezzaArco / (float) lunghezzaTotale);
					percorso.get(idxInterpolato).datiPercorsoArco.tempoPercorrenzaSupplementare = margineInterpolato;
					margineResiduo -= margineInterpolato;
					
				}
				DatiPercorsoArco datiPercorsoArco = percorso.get(idxArrivo).datiPercorsoArco;
				datiPercorsoArco.tempoPercorrenzaSupplementare = datiPercorsoArco.tempoPercorrenzaSupplementare + margineResiduo;
				
				idxPartenza = idxArrivo;
			}
			
			if(dpaPartenza.tempoPercorrenzaSupplementare == null && percorso.get(idxPartenza+1).orarioInterpolato) {
				
				// se non ho di che distribuire il supplementare, scordatela!
				
				while(percorso.get(idxPartenza+1).orarioInterpolato) {
					percorso.get(idxPartenza+1).datiPercorsoArco.tempoPercorrenzaSupplementare = null;
					idxPartenza++;
					
				}
				
			}
			
		}
		
		// ora faccio ulteriore
		for(int idxPartenza = 0; idxPartenza < percorso.size() - 1; idxPartenza++) {
			// Further-margin pass, same walk as the two above.
			DatiPercorsoLocalita dplPartenza = percorso.get(idxPartenza);
			DatiPercorsoArco dpaPartenza = dplPartenza.datiPercorsoArco;
			
			if(dpaPartenza.tempoPercorrenzaUlteriore != null && percorso.get(idxPartenza+1).orarioInterpolato) {
				int idxArrivo = idxPartenza;
				int margineTotale = dpaPartenza.tempoPercorrenzaUlteriore;
				
				// lunghezza di partenza
				int lunghezzaTotale = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(idxArrivo).datiPercorsoArco.idArco).lunghezza;
				
				// cerco fino alla prossima stazione non interpolata
				while(percorso.get(idxArrivo+1).orarioInterpolato) {
					idxArrivo++;
					DatiPercorsoArco dpa = percorso.get(idxArrivo).datiPercorsoArco;
					
					// ulteriore
					margineTotale += dpa.tempoPercorrenzaUlteriore == null ? 0 : dpa.tempoPercorrenzaUlteriore;
					
					// lunghezza
					lunghezzaTotale += interfacciaOrario.getInfrastruttura().mapArchi().get(dpa.idArco).lunghezza;
					
				}
				
				// resto scelto in maniera arbitraria sull'ulteriore finale
				int margineResiduo = margineTotale;
				for(int idxInterpolato = idxPartenza; idxInterpolato <= idxArrivo; idxInterpolato++) {
					DatiPercorsoArco arcoInterpolato = percorso.get(idxInterpolato).datiPercorsoArco;
					int lunghezzaArco = interfacciaOrario.getInfrastruttura().mapArchi().get(arcoInterpolato.idArco).lunghezza;
					// Unlike the two passes above, shares are truncated rather than rounded, so
					// for a non-negative total the residual is never negative and the last arc
					// absorbs it. Example: a total of 10 over three arcs of equal length gives 3,
					// 3 and 3, and the last arc becomes 4.
					int margineInterpolato = (int) ((float) margineTotale * lunghezzaArco / (float) lunghezzaTotale);
					percorso.get(idxInterpolato).datiPercorsoArco.tempoPercorrenzaUlteriore = margineInterpolato;
					margineResiduo -= margineInterpolato;
					
				}
				DatiPercorsoArco datiPercorsoArco = percorso.get(idxArrivo).datiPercorsoArco;
				datiPercorsoArco.tempoPercorrenzaUlteriore = datiPercorsoArco.tempoPercorrenzaUlteriore + margineResiduo;
				
				idxPartenza = idxArrivo;
			}
			
			if(dpaPartenza.tempoPercorrenzaUlteriore == null && percorso.get(idxPartenza+1).orarioInterpolato) {
				
				// se non ho di che distribuire l'ulteriore, scordatela!
				while(percorso.get(idxPartenza+1).orarioInterpolato) {
					percorso.get(idxPartenza+1).datiPercorsoArco.tempoPercorrenzaUlteriore = null;
					idxPartenza++;
					
				}
				
			}
			
		}
		
		
		
		// Proviamo con l'algoritmo peso-distanza
		//
		// per ogni stazione interpolata cerco la stazione non interpolata precedente e quella successiva
		// e ripartisco il tempo tra le due in proporzione alla lunghezza degli archi
		
		for(int posInterpolato = 1; posInterpolato < percorso.size()-1; posInterpolato++) {
			
			// Distance-weighted timing. For every inner interpolated station, the arcs from the
			// previous real station up to it and the arcs from it to the next real station are
			// summed separately.
			DatiPercorsoLocalita dplInterpolato = percorso.get(posInterpolato);
			
			if(dplInterpolato.orarioInterpolato) {
				
				// An interpolated station is never last, so it needs an outgoing arc to weigh the
				// distance ahead.
				if(dplInterpolato.datiPercorsoArco == null)
					throw new IllegalArgumentException("datiPercorsoArco nullo in posizione " + posInterpolato);
				
				int lunghezzaArchiPrecedenti = 0;
				// The station's own outgoing arc counts toward the distance still to run.
				int lunghezzaArchiSuccessivi = interfacciaOrario.getInfrastruttura().mapArchi().get(dplInterpolato.datiPercorsoArco.idArco).lunghezza;
				
				DatiPercorsoLocalita dplPrecedente = null;
				DatiPercorsoLocalita dplSuccessivo = null;
				
				// precedenti
				for(int precedente = posInterpolato-1; precedente >= 0; precedente--) {
					// Walking back adds the arc leaving each earlier station and stops after
					// adding the one that leaves the previous real station; that station becomes
					// the time anchor.
					dplPrecedente = percorso.get(precedente);
					
					if(dplPrecedente.datiPercorsoArco == null)
						throw new IllegalArgumentException("datiPercorsoArco nullo in posizione " + precedente);
					
					lunghezzaArchiPrecedenti += interfacciaOrario.getInfrastruttura().mapArchi().get(dplPrecedente.datiPercorsoArco.idArco).lunghezza;
					
					// questo è l'arco che parte dalla stazione non interpolata
					if(!dplPrecedente.orarioInterpolato) {
						break;
					}
					
					
				}
				
				// successivi
				for(int successivo = posInterpolato+1; successivo < percorso.size(); successivo++) {
					// Walking forward adds the arcs of later interpolated stations and stops on
					// the next real station without counting its arc, since that arc lies beyond
					// the run.
					dplSuccessivo = percorso.get(successivo);
					
					if(!dplSuccessivo.orarioInterpolato)
						break;
					
					if(dplSuccessivo.datiPercorsoArco == null)
						throw new IllegalArgumentException("datiPercorsoArco nullo in posizione " + successivo);
					
					lunghezzaArchiSuccessivi += interfacciaOrario.getInfrastruttura().mapArchi().get(dplSuccessivo.datiPercorsoArco.idArco).lunghezza;
					
				}
				
				
				// porto l'arrivo successivo dopo la partenza precedente (passaggio di mezzanotte)
				int dplSuccPart = dplSuccessivo.oraArrivo;
				// Example: a previous departure of 86100 and a next arrival of 300 become 86100
				// and 86700, a 600-second span. The computed time may therefore exceed 86400 and
				// is stored as is.
				while(dplSuccPart < dplPrecedente.oraPartenza) {
					dplSuccPart += 86400;
					
				}
				
				// Example: previous departure 36000, next arrival 36600, length 2000 behind and
				// 3000 ahead give 36000 + 600 × 0.4 = 36240. The cast truncates the fractional
				// seconds.
				int orario = (int) (dplPrecedente.oraPartenza + (dplSuccPart - dplPrecedente.oraPartenza) * ((float) lunghezzaArchiPrecedenti / (float) (lunghezzaArchiPrecedenti + lunghezzaArchiSuccessivi)));
				
				// Arrival and departure are set equal, and published times are removed because the
				// station becomes a non-stop pass.
				dplInterpolato.oraArrivo = orario;
				
				dplInterpolato.oraPartenza = orario;
				dplInterpolato.arrivoPubblicato = null;
				dplInterpolato.partenzaPubblicata = null;
				
				// Forcing a through pass matches the zero dwell just set, which the dwell split
				// below then leaves alone.
				dplInterpolato.tipoPassaggio = TipoPassaggio.TRANSITO;
				
			}
			
		}
		
		// With mandatory margins, every arc except the one leaving the last station gets non-null
		// margins and a minimum equal to the actual run time minus all three margins.
		if(marginiObbligatori) {
			// imposto a zero dove ci sono margini null
			for(int i = 1; i < percorso.size(); i++) {
				// The arc read belongs to partenza, so the last station's arc is never touched
				// here.
				DatiPercorsoLocalita partenza = percorso.get(i-1);
				DatiPercorsoLocalita arrivo = percorso.get(i);
				DatiPercorsoArco arco = partenza.datiPercorsoArco;
				
				if(arco.tempoPercorrenzaAddizionale == null)
					arco.tempoPercorrenzaAddizionale = 0;
				
				if(arco.tempoPercorrenzaSupplementare == null)
					arco.tempoPercorrenzaSupplementare = 0;
				
				// Run time between consecutive stations, taken from the times just interpolated,
				// with the midnight wrap.
				int tempoPercorrenza = arrivo.oraArrivo - partenza.oraPartenza;
				
				while(tempoPercorrenza < 0) 
					tempoPercorrenza += 86400;
				
				// Example: a run time of 300 with margins of 100, 150 and 80 leaves −30, so below
				// the whole 300 becomes the minimum and the three margins drop to zero.
				if(arco.tempoPercorrenzaUlteriore == null)
					arco.tempoPercorrenzaUlteriore = 0;
				
				// il minimo è ciò che rimane tolti i margini
				arco.tempoPercorrenzaMinimo = tempoPercorrenza - arco.tempoPercorrenzaAddizionale - arco.tempoPercorrenzaSupplementare - arco.tempoPercorrenzaUlteriore;
				
				// se il minimo risulta negativo azzero tutti i margini
				if(arco.tempoPercorrenzaMinimo < 0) {
					// This uses the travel time with the midnight correction applied above,
					// so a run across midnight keeps a non-negative minimum here.
					arco.tempoPercorrenzaMinimo = tempoPercorrenza;
					arco.tempoPercorrenzaAddizionale = 0;
					arco.tempoPercorrenzaSupplementare = 0;
					arco.tempoPercorrenzaUlteriore = 0;
					
				}
				
			}
			
			
			// Dwell split for inner stations only. A zero dwell, as on interpolated passes, leaves
			// a station's dwell fields unchanged.
			for(int i = 1; i < percorso.size()-1; i++) {
				DatiPercorsoLocalita fermata = percorso.get(i);
				
				// Dwell with the same midnight wrap, e.g. arrival 86350 and departure 50 give 100.
				int tempoSosta = fermata.oraPartenza - fermata.oraArrivo;
				while(tempoSosta < 0)
					tempoSosta += 86400;
				
				if(tempoSosta > 0) {
					// sulle fermate di servizio imposta tutto a supplementare
					if(fermata.tipoPassaggio.isFermataServizio()) {
						// Service stops put the whole dwell into the supplementary part.
						fermata.tempoDiSostaMinimo = 0;
						fermata.tempoDiSostaAddizionale = 0;
						fermata.tempoDiSostaSupplementare = tempoSosta;
						
					} else if(fermata.tempoDiSostaMinimo != null) {
						// With a known minimum: if both margins are missing, additional is zero
						// and supplementary takes the rest. Otherwise a set supplementary wins and
						// additional is recomputed; failing that, supplementary is recomputed.
						// Example: dwell 120, minimum 60 and supplementary 30 give additional 30.
						if(fermata.tempoDiSostaAddizionale == null && fermata.tempoDiSostaSupplementare == null) {
							fermata.tempoDiSostaAddizionale = 0;
							fermata.tempoDiSostaSupplementare = tempoSosta - fermata.tempoDiSostaMinimo;
							
						} else if(fermata.tempoDiSostaSupplementare != null) {
							fermata.tempoDiSostaAddizionale = tempoSosta - fermata.tempoDiSostaMinimo - fermata.tempoDiSostaSupplementare;
							
						} else {
							fermata.tempoDiSostaSupplementare = tempoSosta - fermata.tempoDiSostaMinimo - fermata.tempoDiSostaAddizionale;
							
						}
						
					} else {
						// il minimo è mancante
						if(fermata.tempoDiSostaAddizionale == null)
							fermata.tempoDiSostaAddizionale = 0;
						
						// Without a minimum, missing margins count as zero and the minimum is what
						// remains. Example: dwell 90 with additional 20 gives minimum 70.
						if(fermata.tempoDiSostaSupplementare == null)
							fermata.tempoDiSostaSupplementare = 0;
						
						// minimo è ciò che rimane
						fermata.tempoDiSostaMinimo = tempoSosta - fermata.tempoDiSostaAddizionale - fermata.tempoDiSostaSupplementare;
						
					}
					
				}
				
			}
			
		} else {
			// Without mandatory margins, only arcs whose three margins are all set get a
			// recomputed minimum, with the same fallback when it comes out negative.
			for(int i = 1; i < percorso.size(); i++) {
				DatiPercorsoLocalita partenza = percorso.get(i-1);
				DatiPercorsoLocalita arrivo = percorso.get(i);
				DatiPercorsoArco arco = partenza.datiPercorsoArco;
				
				if(arco.tempoPercorrenzaAddizionale != null && arco.tempoPercorrenzaSupplementare != null && arco.tempoPercorrenzaUlteriore != null) {
					int tempoPercorrenza = arrivo.oraArrivo - partenza.oraPartenza;
					
					while(tempoPercorrenza < 0) 
						tempoPercorrenza += 86400;
					
					arco.tempoPercorrenzaMinimo = tempoPercorrenza - arco.tempoPercorrenzaAddizionale - arco.tempoPercorrenzaSupplementare - arco.tempoPercorrenzaUlteriore;
					
					// se il minimo risulta negativo azzero tutti i margini
					if(arco.tempoPercorrenzaMinimo < 0) {
						arco.tempoPercorrenzaMinimo = tempoPercorrenza;
						arco.tempoPercorrenzaAddizionale = 0;
						arco.tempoPercorrenzaSupplementare = 0;
						arco.tempoPercorrenzaUlteriore = 0;
						
					}
					
				} else {
					// margini incompleti: ridistribuisco il minimo sugli archi interpolati
					for(int idxPartenza = 0; idxPartenza < percorso.size() - 1; idxPartenza++) {
						// For an arc with any margin missing, a pass over the whole route pools
						// the minimum running times of each interpolated run and spreads them by
						// length. Each share is truncated and the remainder goes to the run's last
						// arc. The pass runs once for every such arc.
						DatiPercorsoLocalita dplPartenza = percorso.get(idxPartenza);
						DatiPercorsoArco dpaPartenza = dplPartenza.datiPercorsoArco;
						
						if(dpaPartenza.tempoPercorrenzaMinimo == null) // se non ho di che distribuire
							continue;
						
						if(!percorso.get(idxPartenza+1).orarioInterpolato) // se non è interpolato non mi interessa!
							continue;
						

						int idxArrivo = idxPartenza;
						int margineTotale = dpaPartenza.tempoPercorrenzaMinimo;
						
						// lunghezza di partenza
						int lunghezzaTotale = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(idxArrivo).datiPercorsoArco.idArco).lunghezza;
						
						// cerco fino alla prossima stazione non interpolata
						while(percorso.get(idxArrivo+1).orarioInterpolato) {
							idxArrivo++;
							DatiPercorsoArco dpa = percorso.get(idxArrivo).datiPercorsoArco;
							
							// minimo
							margineTotale += dpa.tempoPercorrenzaMinimo == null ? 0 : dpa.tempoPercorrenzaMinimo;
							
							// lunghezza
							lunghezzaTotale += interfacciaOrario.getInfrastruttura().mapArchi().get(dpa.idArco).lunghezza;
							
						}
						
						
						
						// resto scelto in maniera arbitraria sul minimo finale
						int margineResiduo = margineTotale;
						for(int idxInterpolato = idxPartenza; idxInterpolato <= idxArrivo; idxInterpolato++) {
							DatiPercorsoArco arcoInterpolato = percorso.get(idxInterpolato).datiPercorsoArco;
							int lunghezzaArco = interfacciaOrario.getInfrastruttura().mapArchi().get(arcoInterpolato.idArco).lunghezza;
							// Example: a minimum of 100 over lengths 1000 and 2000 gives 33 and
							// 66, and the last becomes 67 after the remainder.
							int margineInterpolato = (int) ((float) margineTotale * lunghezzaArco / (float) lunghezzaTotale);
							percorso.get(idxInterpolato).datiPercorsoArco.tempoPercorrenzaMinimo = margineInterpolato;
							margineResiduo -= margineInterpolato;
							
						}
						DatiPercorsoArco datiPercorsoArco = percorso.get(idxArrivo).datiPercorsoArco;
						datiPercorsoArco.tempoPercorrenzaMinimo = datiPercorsoArco.tempoPercorrenzaMinimo + margineResiduo;
						
						idxPartenza = idxArrivo;
					}
					
				}
				
			}
			
		}
		
		// Unless asked to keep them, the flags are cleared, so a later call treats every station
		// as real.
		if(!nonToccareFlagOrarioInterpolato) {
			for(DatiPercorsoLocalita dpl : percorso)
				dpl.orarioInterpolato = false;
			
		}
		
	}
	
	/**
	 * Same flow on family route data, using datiFamigliaPercorsoArco as the outgoing arc. When
	 * isAllungamentiPercentualiAdd or isAllungamentiPercentualiSupp is true, that margin holds an
	 * encoded allowance, as read by percentualiInSecondiPercorrenza, and it is copied rather than
	 * split across a run.
	 */
	public static void applicaInterpolazioniOrarioFamiglia(InterfacciaOrario interfacciaOrario, List<DatiFamigliaPercorsoLocalita> percorso, boolean nonToccareFlagOrarioInterpolato, boolean marginiObbligatori, boolean isAllungamentiPercentualiAdd, boolean isAllungamentiPercentualiSupp) {
		if(percorso.isEmpty())
			return;
		
		// Same anchoring rule as the base method: real stations must open and close the route.
		if(percorso.get(0).orarioInterpolato)
			throw new IllegalArgumentException("interpolation at first station not allowed");
		
		if(percorso.get(percorso.size()-1).orarioInterpolato)
			throw new IllegalArgumentException("interpolation at last station not allowed");
		
		
		// addizionale
		for(int idxPartenza = 0; idxPartenza < percorso.size() - 1; idxPartenza++) {
			DatiFamigliaPercorsoLocalita dplPartenza = percorso.get(idxPartenza);
			DatiFamigliaPercorsoArco dpaPartenza = dplPartenza.datiFamigliaPercorsoArco;
			
			// se ho di che distribuire e la successiva è interpolata
			if(dpaPartenza.tempoPercorrenzaAddizionale != null && percorso.get(idxPartenza+1).orarioInterpolato) {
				int idxArrivo = idxPartenza;
				
				// An encoded allowance is a rate rather than an amount, so each interpolated arc
				// gets the same code as the run's first arc.
				if(isAllungamentiPercentualiAdd) { // allungamenti percentuali: copio il valore sugli archi interpolati
					while(percorso.get(idxArrivo+1).orarioInterpolato) {
						idxArrivo++;
						DatiFamigliaPercorsoArco dpa = percorso.get(idxArrivo).datiFamigliaPercorsoArco;
						dpa.tempoPercorrenzaAddizionale = dpaPartenza.tempoPercorrenzaAddizionale;
					}
					
				} else {
					
					int margineTotale = dpaPartenza.tempoPercorrenzaAddizionale;
					
					// lunghezza di partenza
					List<Integer> lunghezzeArchi = new ArrayList<>();
					// Lengths are collected in run order so that the weighted split lines up with
					// the arcs.
					lunghezzeArchi.add(interfacciaOrario.getInfrastruttura().mapArchi().get(dpaPartenza.idArco).lunghezza);
					
					// cerco fino alla prossima stazione non interpolata
					while(percorso.get(idxArrivo+1).orarioInterpolato) {
						idxArrivo++;
						DatiFamigliaPercorsoArco dpa = percorso.get(idxArrivo).datiFamigliaPercorsoArco;
						
						// addizionale
						margineTotale += dpa.tempoPercorrenzaAddizionale == null ? 0 : dpa.tempoPercorrenzaAddizionale;
						
						// lunghezza
						lunghezzeArchi.add(interfacciaOrario.getInfrastruttura().mapArchi().get(dpa.idArco).lunghezza);
						
					}
					
					// The helper yields one share per collected length, in the same order, so
					// share k goes to the k-th arc counted from idxPartenza.
					List<Integer> marginiInterpolati = UtilitaArrotondamento.distribuisciValoreSuListaPesata(margineTotale, lunghezzeArchi, false);
					
					for(int idxInterpolato = idxPartenza; idxInterpolato <= idxArrivo; idxInterpolato++) {
						percorso.get(idxInterpolato).datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = marginiInterpolati.get(idxInterpolato-idxPartenza);
					}
					
				}
				
				idxPartenza = idxArrivo;
			}
			
			if(dpaPartenza.tempoPercorrenzaAddizionale == null && percorso.get(idxPartenza+1).orarioInterpolato) {
				
				// se non ho di che distribuire l'addizionale, scordatela!
				
				while(percorso.get(idxPartenza+1).orarioInterpolato) {
					percorso.get(idxPartenza+1).datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = null;
					idxPartenza++;
					
				}
				
			}
			
		}
		
		
		// ora faccio supplementare
		for(int idxPartenza = 0; idxPartenza < percorso.size() - 1; idxPartenza++) {
			DatiFamigliaPercorsoLocalita dplPartenza = percorso.get(idxPartenza);
			DatiFamigliaPercorsoArco dpaPartenza = dplPartenza.datiFamigliaPercorsoArco;
			
			if(dpaPartenza.tempoPercorrenzaSupplementare != null && percorso.get(idxPartenza+1).orarioInterpolato) {
				int idxArrivo = idxPartenza;
				
				if(isAllungamentiPercentualiSupp) { // allungamenti percentuali: copio il valore sugli archi interpolati
					while(percorso.get(idxArrivo+1).orarioInterpolato) {
						idxArrivo++;
						DatiFamigliaPercorsoArco dpa = percorso.get(idxArrivo).datiFamigliaPercorsoArco;
						dpa.tempoPercorrenzaSupplementare = dpaPartenza.tempoPercorrenzaSupplementare;
					}
					
				} else {
					
					int margineTotale = dpaPartenza.tempoPercorrenzaSupplementare;
					
					// lunghezza di partenza
					List<Integer> lunghezzeArchi = new ArrayList<>();
					lunghezzeArchi.add(interfacciaOrario.getInfrastruttura().mapArchi().get(dpaPartenza.idArco).lunghezza);
					
					// cerco fino alla prossima stazione non interpolata
					while(percorso.get(idxArrivo+1).orarioInterpolato) {
						idxArrivo++;
						DatiFamigliaPercorsoArco dpa = percorso.get(idxArrivo).datiFamigliaPercorsoArco;
						
						// supplementare
						margineTotale += dpa.tempoPercorrenzaSupplementare == null ? 0 : dpa.tempoPercorrenzaSupplementare;
						
						// lunghezza
						lunghezzeArchi.add(interfacciaOrario.getInfrastruttura().mapArchi().get(dpa.idArco).lunghezza);
						
					}
					
					List<Integer> marginiInterpolati = UtilitaArrotondamento.distribuisciValoreSuListaPesata(margineTotale, lunghezzeArchi, false);
					
					for(int idxInterpolato = idxPartenza; idxInterpolato <= idxArrivo; idxInterpolato++) {
						percorso.get(idxInterpolato).datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = marginiInterpolati.get(idxInterpolato-idxPartenza);
					}
					
				}
				
				idxPartenza = idxArrivo;
			}
			
			if(dpaPartenza.tempoPercorrenzaSupplementare == null && percorso.get(idxPartenza+1).orarioInterpolato) {
				
				// se non ho di che distribuire il supplementare, scordatela!
				
				while(percorso.get(idxPartenza+1).orarioInterpolato) {
					percorso.get(idxPartenza+1).datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = null;
					idxPartenza++;
					
				}
				
			}
			
		}
		
		// ora faccio ulteriore
		for(int idxPartenza = 0; idxPartenza < percorso.size() - 1; idxPartenza++) {
			DatiFamigliaPercorsoLocalita dplPartenza = percorso.get(idxPartenza);
			DatiFamigliaPercorsoArco dpaPartenza = dplPartenza.datiFamigliaPercorsoArco;
			
			if(dpaPartenza.tempoPercorrenzaUlteriore != null && percorso.get(idxPartenza+1).orarioInterpolato) {
				int idxArrivo = idxPartenza;
				// Further margins have no percentage mode and are always split by length.
				int margineTotale = dpaPartenza.tempoPercorrenzaUlteriore;
				
				// lunghezza di partenza
				List<Integer> lunghezzeArchi = new ArrayList<>();
				lunghezzeArchi.add(interfacciaOrario.getInfrastruttura().mapArchi().get(dpaPartenza.idArco).lunghezza);
				
				// cerco fino alla prossima stazione non interpolata
				while(percorso.get(idxArrivo+1).orarioInterpolato) {
					idxArrivo++;
					DatiFamigliaPercorsoArco dpa = percorso.get(idxArrivo).datiFamigliaPercorsoArco;
					
					// ulteriore
					margineTotale += dpa.tempoPercorrenzaUlteriore == null ? 0 : dpa.tempoPercorrenzaUlteriore;
					
					// lunghezza
					lunghezzeArchi.add(interfacciaOrario.getInfrastruttura().mapArchi().get(dpa.idArco).lunghezza);
					
				}
				
				List<Integer> marginiInterpolati = UtilitaArrotondamento.distribuisciValoreSuListaPesata(margineTotale, lunghezzeArchi, false);
				
				for(int idxInterpolato = idxPartenza; idxInterpolato <= idxArrivo; idxInterpolato++) {
					percorso.get(idxInterpolato).datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = marginiInterpolati.get(idxInterpolato-idxPartenza);
				}
				
				idxPartenza = idxArrivo;
			}
			
			if(dpaPartenza.tempoPercorrenzaUlteriore == null && percorso.get(idxPartenza+1).orarioInterpolato) {
				
				// se non ho di che distribuire l'ulteriore, scordatela!
				while(percorso.get(idxPartenza+1).orarioInterpolato) {
					percorso.get(idxPartenza+1).datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = null;
					idxPartenza++;
					
				}
				
			}
			
		}
		
		// Proviamo con l'algoritmo peso-distanza
		for(int posInterpolato = 1; posInterpolato < percorso.size()-1; posInterpolato++) {
			
			// Same distance-weighted timing as the base method, on family data.
			DatiFamigliaPercorsoLocalita dplInterpolato = percorso.get(posInterpolato);
			
			if(dplInterpolato.orarioInterpolato) {
				
				if(dplInterpolato.datiFamigliaPercorsoArco == null)
					throw new IllegalArgumentException("datiFamigliaPercorsoArco nullo in posizione " + posInterpolato);
				
				int lunghezzaArchiPrecedenti = 0;
				int lunghezzaArchiSuccessivi = interfacciaOrario.getInfrastruttura().mapArchi().get(dplInterpolato.datiFamigliaPercorsoArco.idArco).lunghezza;
				
				DatiFamigliaPercorsoLocalita dplPrecedente = null;
				DatiFamigliaPercorsoLocalita dplSuccessivo = null;
				
				// precedenti
				for(int precedente = posInterpolato-1; precedente >= 0; precedente--) {
					dplPrecedente = percorso.get(precedente);
					
					if(dplPrecedente.datiFamigliaPercorsoArco == null)
						throw new IllegalArgumentException("datiFamigliaPercorsoArco nullo in posizione " + precedente);
					
					lunghezzaArchiPrecedenti += interfacciaOrario.getInfrastruttura().mapArchi().get(dplPrecedente.datiFamigliaPercorsoArco.idArco).lunghezza;
					
					// questo è l'arco che parte dalla stazione non interpolata
					if(!dplPrecedente.orarioInterpolato) {
						break;
					}
					
					
				}
				
				// successivi
				for(int successivo = posInterpolato+1; successivo < percorso.size(); successivo++) {
					dplSuccessivo = percorso.get(successivo);
					
					if(!dplSuccessivo.orarioInterpolato)
						break;
					
					if(dplSuccessivo.datiFamigliaPercorsoArco == null)
						throw new IllegalArgumentException("datiPercorsoArco nullo in posizione " + successivo);
					
					lunghezzaArchiSuccessivi += interfacciaOrario.getInfrastruttura().mapArchi().get(dplSuccessivo.datiFamigliaPercorsoArco.idArco).lunghezza;
					
				}
				
				
				// porto l'arrivo successivo dopo la partenza precedente (passaggio di mezzanotte)
				int dplSuccPart = dplSuccessivo.oraArrivo;
				while(dplSuccPart < dplPrecedente.oraPartenza) {
					dplSuccPart += 86400;
					
				}
				
				int orario = (int) (dplPrecedente.oraPartenza + (dplSuccPart - dplPrecedente.oraPartenza) * ((float) lunghezzaArchiPrecedenti / (float) (lunghezzaArchiPrecedenti + lunghezzaArchiSuccessivi)));
				
				dplInterpolato.oraArrivo = orario;
				
				dplInterpolato.oraPartenza = orario;
				dplInterpolato.arrivoPubblicato = null;
				dplInterpolato.partenzaPubblicata = null;
				
				dplInterpolato.tipoPassaggio = TipoPassaggio.TRANSITO;
				
			}
			
		}
		
		// Unlike the base method, the minimum is recomputed only for arcs whose additional or
		// supplementary margin was null. A missing further margin on its own is zeroed without
		// touching the minimum.
		if(marginiObbligatori) { // questo flag mi dice se devo imporre che ci siano tutti i margini di addizionale/supplementare/ulteriore
			// imposto a zero dove ci sono margini null
			for(int i = 1; i < percorso.size(); i++) {
				DatiFamigliaPercorsoLocalita partenza = percorso.get(i-1);
				DatiFamigliaPercorsoLocalita arrivo = percorso.get(i);
				DatiFamigliaPercorsoArco arco = partenza.datiFamigliaPercorsoArco;
				
				boolean correzione = false;
				if(arco.tempoPercorrenzaAddizionale == null) {
					correzione = true;
					arco.tempoPercorrenzaAddizionale = 0;
					
				}
				
				if(arco.tempoPercorrenzaSupplementare == null) {
					correzione = true;
					arco.tempoPercorrenzaSupplementare = 0;
					
				}
				
				int tempoPercorrenza = arrivo.oraArrivo - partenza.oraPartenza;
				
				while(tempoPercorrenza < 0) 
					tempoPercorrenza += 86400;
				
				if(arco.tempoPercorrenzaUlteriore == null)
					arco.tempoPercorrenzaUlteriore = 0;
				
				// ricalcolo il minimo solo se ho dovuto azzerare addizionale o supplementare
				if(correzione) {
					// Example: a run of 400 with additional now 0, supplementary 60 and further 40
					// gives a minimum of 300.
					arco.tempoPercorrenzaMinimo = tempoPercorrenza - arco.tempoPercorrenzaAddizionale - arco.tempoPercorrenzaSupplementare - arco.tempoPercorrenzaUlteriore;
					
					// se il minimo risulta negativo azzero tutti i margini
					if(arco.tempoPercorrenzaMinimo < 0) {
						arco.tempoPercorrenzaMinimo = tempoPercorrenza;
						arco.tempoPercorrenzaAddizionale = 0;
						arco.tempoPercorrenzaSupplementare = 0;
						arco.tempoPercorrenzaUlteriore = 0;
						
					}
					
				}
				
			}
			
			// Dwell split identical to the base method.
			for(int i = 1; i < percorso.size()-1; i++) {
				DatiFamigliaPercorsoLocalita fermata = percorso.get(i);
				
				int tempoSosta = fermata.oraPartenza - fermata.oraArrivo;
				while(tempoSosta < 0)
					tempoSosta += 86400;
				
				if(tempoSosta > 0) {
					// sulle fermate di servizio imposta tutto a supplementare
					if(fermata.tipoPassaggio.isFermataServizio()) {
						fermata.tempoDiSostaMinimo = 0;
						fermata.tempoDiSostaAddizionale = 0;
						fermata.tempoDiSostaSupplementare = tempoSosta;
						
					} else if(fermata.tempoDiSostaMinimo != null) {
						if(fermata.tempoDiSostaAddizionale == null && fermata.tempoDiSostaSupplementare == null) {
							fermata.tempoDiSostaAddizionale = 0;
							fermata.tempoDiSostaSupplementare = tempoSosta - fermata.tempoDiSostaMinimo;
							
						} else if(fermata.tempoDiSostaSupplementare != null) {
							fermata.tempoDiSostaAddizionale = tempoSosta - fermata.tempoDiSostaMinimo - fermata.tempoDiSostaSupplementare;
							
						} else {
							fermata.tempoDiSostaSupplementare = tempoSosta - fermata.tempoDiSostaMinimo - fermata.tempoDiSostaAddizionale;
							
						}
						
					} else {
						// il minimo è mancante
						if(fermata.tempoDiSostaAddizionale == null)
							fermata.tempoDiSostaAddizionale = 0;
						
						if(fermata.tempoDiSostaSupplementare == null)
							fermata.tempoDiSostaSupplementare = 0;
						
						// minimo è ciò che rimane
						fermata.tempoDiSostaMinimo = tempoSosta - fermata.tempoDiSostaAddizionale - fermata.tempoDiSostaSupplementare;
						
					}
					
				}
				
			}
			
		}
		
		// ridistribuisco il minimo e i margini sui tratti che comprendono stazioni interpolate
		for(int pInizio = 1; pInizio < percorso.size(); pInizio++) {
			// Super-arc pass. Every station but the last starts a span that extends through
			// consecutive interpolated arrivals; arrivo, at pFine-1, ends as the next real
			// station.
			int pFine = pInizio + 1;
			
			DatiFamigliaPercorsoLocalita partenza = percorso.get(pInizio-1);
			DatiFamigliaPercorsoLocalita arrivo = percorso.get(pFine-1);
			
			
			// costruisco un super arco
			List<Integer> lunghezzeArchi = new ArrayList<>();
			lunghezzeArchi.add(interfacciaOrario.getInfrastruttura().mapArchi().get(partenza.datiFamigliaPercorsoArco.idArco).lunghezza);
			
			// Totals start from the first arc's values, with null read as zero through
			// sumIntegers.
			int tdpMinTotale = sumIntegers(0, partenza.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
			int tdpAddTotale = sumIntegers(0, partenza.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale);
			int tdpSuppTotale = sumIntegers(0, partenza.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare);
			int tdpUltTotale = sumIntegers(0, partenza.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore);
			
			int lunghezzaTotale = lunghezzeArchi.get(0);
			
			// Each interpolated arrival adds its outgoing arc to the span. In percentage mode the
			// additional and supplementary values are not summed, because those arcs hold codes
			// copied by the earlier pass.
			while(arrivo.orarioInterpolato) {
				int lunghezzaArco = interfacciaOrario.getInfrastruttura().mapArchi().get(arrivo.datiFamigliaPercorsoArco.idArco).lunghezza;
				lunghezzeArchi.add(lunghezzaArco);
				
				lunghezzaTotale += lunghezzaArco;
				
				tdpMinTotale = sumIntegers(tdpMinTotale, arrivo.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
				
				if(!isAllungamentiPercentualiAdd)
					tdpAddTotale = sumIntegers(tdpAddTotale, arrivo.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale);
				
				if(!isAllungamentiPercentualiSupp)
					tdpSuppTotale = sumIntegers(tdpSuppTotale, arrivo.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare);
				
				tdpUltTotale = sumIntegers(tdpUltTotale, arrivo.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore);
				
				pFine++;
				arrivo = percorso.get(pFine-1);
				
			}
			
			List<Integer> tdpMinTotaleDistribuito = UtilitaArrotondamento.distribuisciValoreSuListaPesata(tdpMinTotale, lunghezzeArchi, false);
			
			// Full redistribution needs all three margins on the span's first arc; otherwise only
			// the minimum is rewritten.
			if(partenza.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null && partenza.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null && partenza.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore != null) {
				int tempoPercorrenza = arrivo.oraArrivo - partenza.oraPartenza;
				
				while(tempoPercorrenza < 0) 
					tempoPercorrenza += 86400;
				
				// Example: code 305 with a minimum total of 600 and a length total of 10000
				// becomes 5% of 600 plus 3 × 10000 / 100000, i.e. round(30.3) = 30 seconds.
				if(isAllungamentiPercentualiAdd)
					tdpAddTotale = percentualiInSecondiPercorrenza(tdpAddTotale, tdpMinTotale, lunghezzaTotale); // converto in secondi
				
				if(isAllungamentiPercentualiSupp)
					tdpSuppTotale = percentualiInSecondiPercorrenza(tdpSuppTotale, tdpMinTotale, lunghezzaTotale); // converto in secondi
				
				List<Integer> tdpAddTotaleDistribuito = UtilitaArrotondamento.distribuisciValoreSuListaPesata(tdpAddTotale, lunghezzeArchi, false);
				List<Integer> tdpSuppTotaleDistribuito = UtilitaArrotondamento.distribuisciValoreSuListaPesata(tdpSuppTotale, lunghezzeArchi, false);
				List<Integer> tdpUltTotaleDistribuito = UtilitaArrotondamento.distribuisciValoreSuListaPesata(tdpUltTotale, lunghezzeArchi, false);
				
				// ora imposto i vari tempi per gli archi
				for(int i = 0; i < tdpMinTotaleDistribuito.size(); i++) {
					// Share i belongs to the arc leaving station pInizio-1+i, the i-th station of
					// the span. In percentage mode, additional and supplementary keep their codes.
					DatiFamigliaPercorsoArco dfpa = percorso.get(pInizio+i-1).datiFamigliaPercorsoArco;
					
					if(dfpa != null) {
						dfpa.tempoPercorrenzaMinimo = tdpMinTotaleDistribuito.get(i);
						
						if(!isAllungamentiPercentualiAdd)
							dfpa.tempoPercorrenzaAddizionale = tdpAddTotaleDistribuito.get(i);
						
						if(!isAllungamentiPercentualiSupp)
							dfpa.tempoPercorrenzaSupplementare = tdpSuppTotaleDistribuito.get(i);
						
						dfpa.tempoPercorrenzaUlteriore = tdpUltTotaleDistribuito.get(i);
					}
					
				}
				
			} else {
				// ora imposto i tempi minimi per gli archi
				for(int i = 0; i < tdpMinTotaleDistribuito.size(); i++) {
					DatiFamigliaPercorsoArco dfpa = percorso.get(pInizio+i-1).datiFamigliaPercorsoArco;
					
					// ignoro dfpa nulli
					if(dfpa != null)
						dfpa.tempoPercorrenzaMinimo = tdpMinTotaleDistribuito.get(i);
					
				}
				
			}
			
		}
		
		if(!nonToccareFlagOrarioInterpolato) {
			for(DatiFamigliaPercorsoLocalita dpl : percorso)
				dpl.orarioInterpolato = false;
			
		}
		
	}
	
	/**
	 * Null-tolerant addition where a null on either side counts as zero, so sumIntegers(0, null)
	 * is 0.
	 */
	private static int sumIntegers(Integer i1, Integer i2) {
		int ii1 = i1 == null ? 0 : i1;
		int ii2 = i2 == null ? 0 : i2;
		
		return ii1 + ii2;
	}
	
	/**
	 * Converte gli allungamenti in secondi di percorrenza: le ultime due cifre sono la percentuale
	 * sul tempo minimo, le cifre restanti l'allungamento chilometrico.
	 * @param percentuali
	 * @param minRunningTime
	 * @param lunghezzaArco
	 * @return
	 */
	public static int percentualiInSecondiPercorrenza(int percentuali, int minRunningTime, int lunghezzaArco) {
		// Guava's checkArgument throws IllegalArgumentException when the length is not positive.
		Preconditions.checkArgument(lunghezzaArco > 0);
		
		// Example: 305 splits into 5, a percentage of minRunningTime, and 3, scaled by
		// lunghezzaArco / 100000. Java's % and / keep the sign, so −305 gives −5 and −3.
		int allungamentoPercentuale = percentuali % 100;
		int allungamentoKilometrico = percentuali / 100;
		
		// The products are taken in double before rounding. Math.round on a double yields a long,
		// hence the cast.
		return (int) Math.round((double) allungamentoPercentuale*minRunningTime/100. + (double) allungamentoKilometrico*lunghezzaArco/100000.);
	}
	
	/**
	  * Converte l'allungamento nella percentuale rispetto al minimo (x 100)
	  *
	  * @param allungamento : allungamento da trasformare
	  * @param min : valore minimo di riferimento
	  * @return null se il minimo è zero
	 */
	public static Integer secondiInPercentuali(int allungamento, int min) {
		// A zero reference has no percentage, so null is returned instead of dividing.
		if(min == 0) // se il minimo è zero come faccio a calcolare la percentuale? Divisione per zero!
			return null;
		else
			return Math.round( 100*allungamento/(min*1.0f));
		
	}
	
}
