/*
 * Writes a simulation's courses XML, its timetable file and, when distributions are manual, a
 * distributions XML, all on a separate thread. The caller sets the protected fields and then
 * starts the thread. run first turns every reduced route into OT entries, which means rounding
 * times, moving them past midnight and setting dwell and delay values. It then writes one course
 * and one timetable entry per train, with connections and departure distributions, and after that
 * one per shunting movement. The OT route map is built before any train is written because
 * connection checks read other trains' entries. distribuzioniInserite makes sure each distribution
 * name is written once.
 */
package com.cymelia.ot;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.ParserPrestazioni;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ot.distribuzioni.DatiDistribuzione;
import com.cymelia.ot.distribuzioni.DatiGruppo;
import com.cymelia.ot.distribuzioni.DatiRitardoSosta;
import com.cymelia.ot.oreDiPunta.OreDiPunta;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.w3c.dom.Document;

public class CalcoloCourses extends Thread{
	
	private TrenoBase trenoBase;
	private InterfacciaOrario interfacciaOrario;
	private DBConnector con;
	private ResourceBundle testi;
	/**
	 * Location data keyed by id, passed unchanged to every timetable entry the writer adds.
	 */
	private Map<Integer, DatiLocalitaFileSimulazione> mapDatiLocalitaZonaSimulazione;
	private ParserLog log;

	private String formatoOutput;

	protected boolean calcolaConnections;
	protected boolean distribuzioniFake;
	/**
	 * Rounding mode applied by arrotonda to every arrival and departure; null leaves times
	 * unchanged.
	 */
	protected CreaCourses.TipoArrotondamento tipoArrotondamento;
	/**
	 * Rounding step in the same units as the times, for example 60 to round to whole minutes when
	 * times are seconds.
	 */
	protected int tempoArrotondamento;
	protected HashMap<DatiManovra, DatiCostruzioneManovra> mapManovre;
	protected String file;
	/**
	 * Reduced route of each train; its keys decide which trains are written and which counterpart
	 * trains count in connections.
	 */
	protected Map<IDTreno, LinkedList<DatiPercorsoLocalita>> mapPercorsiRidotti;
	/**
	 * Built in run from mapPercorsiRidotti, one OT route per train, before any train is written.
	 */
	private Map<IDTreno, LinkedList<DatiPercorsoLocalitaOT>> mapPercorsiRidottiOT;
	/**
	 * Maps a train number to its main itinerary name; when the map is null the train number itself
	 * follows the I: prefix.
	 */
	protected HashMap<String, String> mapCorrispondenzeTreniItinerari;
	/**
	 * Hour of the day at which the simulation starts; first departures earlier than it are moved
	 * to the next day.
	 */
	protected Integer orarioInizioSimulazione;
	protected IDatiTipoCodice tipoRailML;
	/**
	 * Extra itinerary names per train, appended after the main itinerary in the course.
	 */
	protected Map<IDTreno, LinkedHashSet <String>> itinerariSecondari;
	protected List<DatiTDSMinimo> tdsMinimi;
	protected boolean distribuzioniManuali;
	protected boolean composizioneConClassifica;
	/**
	 * Level of minimum dwell calculation: above 1 the route's own minimum dwell replaces the
	 * scheduled one, above 2 the tdsMinimi table is used.
	 */
	protected int calcoloTDSMin;
	protected Map<Integer, DatiGruppo> mapGruppi;
	/**
	 * Distributions keyed by location type id and then group id; type 0 stands for a train's first
	 * passage.
	 */
	protected Map<Integer, Map<Integer, DatiDistribuzione>> mapDistribuzioniOnPeak;
	protected Map<Integer, Map<Integer, DatiDistribuzione>> mapDistribuzioniOffPeak;
	/**
	 * Rounding value handed to DistribuzioniFile with every distribution written.
	 */
	protected int arrotondamento;
	/**
	 * Group of each train; starts empty, and trains without a group get no distributions or dwell
	 * statistics.
	 */
	protected Map<IDTreno, Integer> mapTrenoGruppo;
	/**
	 * Dwell statistics per group; when a location matches, they replace the minimum dwell and set
	 * the mean delay.
	 */
	protected HashMap<Integer, LinkedList<DatiRitardoSosta>> mapDatiRitardiSoste;
	/**
	 * Names of distributions already written; created only when distributions are manual.
	 */
	private HashSet<String> distribuzioniInserite;
	/**
	 * Created lazily when needed and reset at the start of each run.
	 */
	private OreDiPunta oreDiPunta;
	/**
	 * Simulation area; its localitaComprese choose the passage whose composition describes a
	 * train.
	 */
	private AreaSimulazione setSimulazione;
	/**
	 * When true a train's kind is its name rather than its category description, and a shunting
	 * movement's kind is empty.
	 */
	protected boolean esportaCommentComeKind;

	/**
	 * Stores the collaborators only; run returns without writing anything unless tipoRailML and a
	 * non-empty file have been set.
	 */
	public CalcoloCourses(TrenoBase tb, InterfacciaOrario interfacciaOrario, DBConnector con, ParserLog log,
			ResourceBundle testi, Map<Integer, DatiLocalitaFileSimulazione> mapDLZS, 
			String formatoOutput, AreaSimulazione setSimulazione
			){
		this.trenoBase=tb;
		this.interfacciaOrario=interfacciaOrario;
		this.con=con;
		this.log=log;
		this.testi=testi;
		this.mapTrenoGruppo=new HashMap<IDTreno, Integer>();
		this.mapDatiLocalitaZonaSimulazione=mapDLZS;
		this.formatoOutput=formatoOutput;
		this.setSimulazione = setSimulazione;
		this.esportaCommentComeKind = esportaCommentComeKind;
	}



	/**
	 * Builds all OT routes first, then writes the trains, then fills in the missing distributions
	 * and writes the shunting movements, and finally saves the documents and closes the log.
	 */
	@Override
	public void run() {

		// Without a RailML code type or an output base name there is nothing to write.
		if (tipoRailML == null) {
			return;
		} else if (this.file == null) {
			return;
		} else if (this.file.equals("")) {
			return;
		}
		// An empty map makes every per-train lookup return null, which scriviCorsaOrarioTreno
		// turns into an empty set.
		if (itinerariSecondari == null) {
			itinerariSecondari = new HashMap<IDTreno, LinkedHashSet<String>>();
		}
		// Cleared so that each run builds its own peak hours object on first use.
		this.oreDiPunta = null;
		Document documentoCorse=CorseFile.creaFileCorse();
		OrarioFile orarioFile=new OrarioFile(log, testi);
		// The timetable file is opened here under the base name and stays open while the trains
		// and movements are added, until chiudi below.
		orarioFile.creaFileOrario(file+"-timetable.xml", formatoOutput);
		Document documentoDistribuzioni=null;
		if (distribuzioniManuali) {
			documentoDistribuzioni=DistribuzioniFile.creaFileDistribuzioni();
			distribuzioniInserite=new HashSet<String>();
		}
		
		// Every route must be converted before writing, because connection checks look up the
		// counterpart train's OT route and its passage entries.
		this.mapPercorsiRidottiOT=new HashMap<IDTreno, LinkedList<DatiPercorsoLocalitaOT>>();
		for (IDTreno idTreno: mapPercorsiRidotti.keySet()) {
			mapPercorsiRidottiOT.put(idTreno, generaPercorsoRidottoOT(idTreno));
		}
		
		for (IDTreno idTreno: mapPercorsiRidottiOT.keySet()) {
			scriviCorsaOrarioTreno(idTreno, documentoCorse, orarioFile, documentoDistribuzioni, itinerariSecondari.get(idTreno));
		}
		// Runs after the trains so that distributions already attached to passages are not written
		// twice.
		if (documentoDistribuzioni!=null) {
			scriviDistribuzioniMancanti(documentoDistribuzioni);
		}
		
		// Movements come after the trains and use the same courses document and timetable file.
		if (mapManovre!=null) {
			for (DatiCostruzioneManovra dcm: mapManovre.values()) {
				scriviCorsaManovra(documentoCorse, orarioFile, dcm);
			}
		}

		CorseFile.salva(file+"-courses.xml", documentoCorse, formatoOutput);
		orarioFile.chiudi();
		if (documentoDistribuzioni!=null) {
			DistribuzioniFile.salva(file+"-distributions.xml", documentoDistribuzioni, formatoOutput);
		}

		log.addEvent(" ");
		log.finish();

	}



	/**
	 * Adds every on-peak and then every off-peak distribution that no train passage has written
	 * yet. For group name G1 and type 0 on peak the name is M-G1-<BEGIN>-P. A null name, from an
	 * unknown group or a missing type description, is skipped.
	 */
	private void scriviDistribuzioniMancanti(Document documentoDistribuzioni) {
		if (documentoDistribuzioni==null) return;
		String nomeDistribuzione;
		if (mapDistribuzioniOnPeak!=null) {
			for (Integer idTipoLoc: mapDistribuzioniOnPeak.keySet()) {
				for (Integer idGruppo: mapDistribuzioniOnPeak.get(idTipoLoc).keySet()) {
					nomeDistribuzione=generaNomeDistribuzione(idGruppo, idTipoLoc, true);
					if (nomeDistribuzione!=null) {
						if (!distribuzioniInserite.contains(nomeDistribuzione)) {
							DistribuzioniFile.aggiungiDistribuzione(documentoDistribuzioni, nomeDistribuzione, mapDistribuzioniOnPeak.get(idTipoLoc).get(idGruppo).percentualiDistribuzione, arrotondamento);
							distribuzioniInserite.add(nomeDistribuzione);
						}
					}
				}
			}
		}
		if (mapDistribuzioniOffPeak!=null) {
			for (Integer idTipoLoc: mapDistribuzioniOffPeak.keySet()) {
				for (Integer idGruppo: mapDistribuzioniOffPeak.get(idTipoLoc).keySet()) {
					nomeDistribuzione=generaNomeDistribuzione(idGruppo, idTipoLoc, false);
					if (nomeDistribuzione!=null) {
						if (!distribuzioniInserite.contains(nomeDistribuzione)) {
							DistribuzioniFile.aggiungiDistribuzione(documentoDistribuzioni, nomeDistribuzione, mapDistribuzioniOffPeak.get(idTipoLoc).get(idGruppo).percentualiDistribuzione, arrotondamento);
							distribuzioniInserite.add(nomeDistribuzione);
						}
					}
				}
			}
		}
	}



	/**
	 * Writes one train's course and timetable entry. It resolves the kind, composition, rank and
	 * performance values, then attaches departure distributions to the passages, collects
	 * turnaround and movement connections, and hands all of it to the course and timetable
	 * writers. A train with no known composition is logged and skipped.
	 */
	private void scriviCorsaOrarioTreno(IDTreno idTreno, Document documentoCorse, OrarioFile orarioFile, Document documentoDistribuzioni, LinkedHashSet<String> itinerariSecondari) {

		
		// This parameter shadows the field of the same name; a null value becomes an empty set, so
		// no secondary itineraries are added.
		if (itinerariSecondari==null) {
			itinerariSecondari=new LinkedHashSet<String>();
		}
		
		IDatiCategoriaTreno dct=interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(interfacciaOrario.getTreni().getCategoriaTreno(idTreno));
		String descrizioneCategoria=dct.getDescrizione(tipoRailML);
		String kind;
		if (this.esportaCommentComeKind) {
			kind=interfacciaOrario.getTreni().getNomeTreno(idTreno);
			kind = (kind==null) ? "" : kind;
		} else {
			kind=descrizioneCategoria;
		}

		IDatiComposizione composizione=null;
		IDatiRango rango=null;
		Integer perfOnTime=null;
		Integer perfDelayed=null;
		// If no passage lies inside the area, composizione stays null and the train is dropped
		// further down with the same log message.
		for (DatiPercorsoLocalita dpl: interfacciaOrario.getTreni().getPercorso(idTreno)) {
			if (!setSimulazione.localitaComprese.contains(dpl.idLocalita)) continue;
			// Prende la composizione della prima località compresa nell'area di simulazione
			if (interfacciaOrario.getTreni().getComposizioneTreno(idTreno, dpl.passaggio)==null) {
				log.addEvent(MessageFormat.format(testi.getString("Corse.composizioneIgnota"), interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
				return;
			}
			composizione=interfacciaOrario.getTreni().getComposizioneTreno(idTreno, dpl.passaggio).getComposizione();
			break;
		}
		// A null composition makes getRango throw, and the exception is caught so rango stays null
		// and is handled by the checks below.
		try {
			rango=composizione.getRango();
		} catch (Exception e) {}
		// Performance values exist only for trains that belong to a family, read from the family's
		// TDP data keys OTonTime and OTdelayed. If a value is missing or does not parse, the catch
		// leaves the remaining values null; OTdelayed is not tried once OTonTime fails.
		if (!idTreno.isTrenoSingolo()) {
			if (interfacciaOrario.getFamiglie().getDatiCalcoloTDP(idTreno.getIDFamiglia())!=null) {
				Map<String, String> mapDatiPrestazioni=ParserPrestazioni.stringToMap(interfacciaOrario.getFamiglie().getDatiCalcoloTDP(idTreno.getIDFamiglia()));
				try {
					perfOnTime=Integer.parseInt(mapDatiPrestazioni.get("OTonTime"));
					perfDelayed=Integer.parseInt(mapDatiPrestazioni.get("OTdelayed"));
				} catch (Exception e) {}
			}
		}
		String descrizioneComposizione;
		String descrizioneRango;
		// With composizioneConClassifica set, the category is put in front of the composition, so
		// category IC and composition X give IC X.
		if (composizione!=null && rango!=null) {
			descrizioneComposizione=composizione.getDescrizione(tipoRailML);
			descrizioneRango=rango.getDescrizione(tipoRailML);
			if (this.composizioneConClassifica) {
				descrizioneComposizione=descrizioneCategoria+" "+descrizioneComposizione;
			}
		} else {
			// A missing composition skips the train; a missing rank is only logged and written as
			// an empty string.
			if (composizione==null) {
				log.addEvent(MessageFormat.format(testi.getString("Corse.composizioneIgnota"), interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
				return;
			} else {
				log.addEvent(MessageFormat.format(testi.getString("Corse.rangoIgnoto"), interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
				descrizioneComposizione=composizione.getDescrizione(tipoRailML);
				if (this.composizioneConClassifica) {
					descrizioneComposizione=descrizioneCategoria+" "+descrizioneComposizione;
				}
				descrizioneRango="";
			}
		}
		LinkedList<DatiPercorsoLocalitaOT> percorsoRidottoOT=this.mapPercorsiRidottiOT.get(idTreno);
		// A train whose reduced route is empty gets neither a course nor a timetable entry.
		if (percorsoRidottoOT.size()>0) {
			LinkedList<String> itinerari=new LinkedList<String>();
			if (mapCorrispondenzeTreniItinerari==null) {
				itinerari.add("I:"+interfacciaOrario.getTreni().getNumeroTreno(idTreno));
			} else {
				itinerari.add("I:"+this.mapCorrispondenzeTreniItinerari.get(interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
			}
			itinerari.addAll(itinerariSecondari);
			// The train is treated as already moving when it enters the area, that is when its
			// first OT entry is a transit.
			boolean parteLanciato=percorsoRidottoOT.get(0).tipoPassaggio.isTransito();
			if (this.distribuzioniManuali) {
				// A distribution is considered for the first passage and for every later passage
				// that is neither a transit nor a service stop, in both cases only when an arc is
				// present. Peak or off-peak is judged from the departure time, or from the arrival
				// time when there is no departure.
				if (this.oreDiPunta==null) oreDiPunta=new OreDiPunta(trenoBase);
				Integer idGruppo=mapTrenoGruppo.get(idTreno);
				if (idGruppo!=null) {
					boolean primoPassaggio=true;
					for (DatiPercorsoLocalitaOT dp: percorsoRidottoOT) {
						if (dp.datiPercorsoArco!=null && (!(dp.tipoPassaggio.isTransito() || dp.tipoPassaggio.isFermataServizio()) || primoPassaggio)) {
							boolean onPeak=interfacciaOrario.getPerditempi().isInOraDiPunta(interfacciaOrario.getTreni().getCategoriaTreno(idTreno), dp.datiPercorsoArco.idArco, (dp.oraPartenza==null ? dp.oraArrivo:dp.oraPartenza));
							// Location type 0 marks the first passage, so its distribution is
							// named with <BEGIN> instead of a location type.
							int idTipoLoc=0;
							if (!primoPassaggio) {
								idTipoLoc=interfacciaOrario.getInfrastruttura().getTipoLocalita(dp.idLocalita).getID();
							}
							String nomeDistribuzione=generaNomeDistribuzione(idGruppo, idTipoLoc, onPeak);
							if (nomeDistribuzione!=null) {
								// With distribuzioniFake, missing type maps and group entries are
								// created with the single point 0 to 1000, so every considered
								// passage gets one. Otherwise only distributions with more than
								// one point are written. Once written, the passage refers to the
								// name and loses its minimum dwell.
								if (!distribuzioniInserite.contains(nomeDistribuzione)) {
									Map<Integer, DatiDistribuzione> ddg;
									if (onPeak) {
										ddg=mapDistribuzioniOnPeak.get(idTipoLoc);
									} else {
										ddg=mapDistribuzioniOffPeak.get(idTipoLoc);
									}
									if (ddg==null && distribuzioniFake) {
										ddg=new HashMap<Integer, DatiDistribuzione>();
										if (onPeak) {
											mapDistribuzioniOnPeak.put(idTipoLoc, ddg);
										} else {
											mapDistribuzioniOffPeak.put(idTipoLoc, ddg);
										}
									}
									if (ddg!=null) {
										DatiDistribuzione dd=ddg.get(idGruppo);
										if (dd==null && distribuzioniFake) {
											dd=new DatiDistribuzione();
											dd.idGruppo=idGruppo;
											dd.idTipoLocalita=idTipoLoc;
											dd.percentualiDistribuzione.put(0, 1000);
											ddg.put(idGruppo, dd);
										}
										if (dd!=null && (dd.percentualiDistribuzione.size()>1|| distribuzioniFake)) {
											DistribuzioniFile.aggiungiDistribuzione(documentoDistribuzioni, nomeDistribuzione, dd.percentualiDistribuzione, arrotondamento);
											distribuzioniInserite.add(nomeDistribuzione);
											dp.distribuzionePartenza=nomeDistribuzione;
											dp.tempoDiSostaMinimo=null;
										}
									}
								} else {
									// Already written: the passage refers to the existing name and
									// drops its minimum dwell in the same way.
									dp.distribuzionePartenza=nomeDistribuzione;
									dp.tempoDiSostaMinimo=null;
								}
							}
						}
						// Cleared after the first entry even when it had no arc, so only the very
						// first entry uses type 0.
						primoPassaggio=false;
					}
				}
			}
			if (descrizioneComposizione!=null) {
				String collezione="";
				int idCollezione=interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
				// The course's collection is the description of the train's rolling stock
				// collection, looked up by the train's collection id.
				collezione=interfacciaOrario.getRotabili().mapCollezioni().get(idCollezione).descrizione;
				CorseFile.aggiungiCorsa(documentoCorse, interfacciaOrario.getTreni().getNumeroTreno(idTreno), kind, collezione, descrizioneComposizione, descrizioneRango, parteLanciato, itinerari, perfOnTime, perfDelayed);
			}
			
			List<DatiConnection> listConnections=null;
			if (calcolaConnections) {
				if (listConnections==null) listConnections=new LinkedList<DatiConnection>();
				// Each turnaround correspondence of this train may produce one connection; both
				// loops below scan all arriving and all departing trains of that correspondence.
				List<DatiTrenoCorrispondente> listGiroTreni=interfacciaOrario.getManovre().getGiroTreni(idTreno);
				for (DatiTrenoCorrispondente dtc: listGiroTreni) {
					int passaggioAttesa=-1;
					int passaggioRipresa=-1;
					int idArco1=0;
					int idArco2=0;
					for (TrenoPassaggioCorrispondenza tp: dtc.idTreniInArrivo) {
						try {
							// With passages counted from 1, index passage-2 is the entry before
							// the arrival and holds the arc leading in, and index passage-1 below
							// is the departure entry with its outgoing arc. A failed lookup leaves
							// the arc at 0, and the last train that succeeds sets it.
							idArco1=interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio()-2).datiPercorsoArco.idArco;
						} catch (Exception e) {
						}
						if (tp.getIDTreno().equals(idTreno)) passaggioAttesa=tp.getPassaggio();
					}
					for (TrenoPassaggioCorrispondenza tp: dtc.idTreniInPartenza) {
						try {
							idArco2=interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio()-1).datiPercorsoArco.idArco;
						} catch (Exception e) {
						}
						if (tp.getIDTreno().equals(idTreno)) passaggioRipresa=tp.getPassaggio();
					}
					boolean erroreConnection=false;
					DatiConnection datiConnection=new DatiConnection();
					datiConnection.idTreno=idTreno;
					datiConnection.numeroTreno=interfacciaOrario.getTreni().getNumeroTreno(idTreno);
					// The arrival passage takes precedence when this train both arrives and
					// departs in the same correspondence.
					datiConnection.passaggio=(passaggioAttesa>0) ? passaggioAttesa : passaggioRipresa;
					Boolean r;
					// Same-side arcs, meaning a reversal, are assumed unless both arcs are known
					// and the infrastructure gives an answer; a null answer is logged and keeps
					// the default.
					boolean ribattuta=true;
					if (idArco1!=0 && idArco2!=0) {
						r=interfacciaOrario.getInfrastruttura().archiDalloStessoLato(idArco1, idArco2, dtc.idLocalita);
						if (r==null) {
							log.addEvent(MessageFormat.format(testi.getString("Corse.mancanzaInformazioniDatiArcoLocalita"), interfacciaOrario.getInfrastruttura().getNomeLocalita(dtc.idLocalita, tipoRailML.getID())));
						} else {
							ribattuta=r;
						}
					}
					datiConnection.minConnTime=interfacciaOrario.getPerditempi().calcolaTempoMinimoSosta(composizione, dtc.idLocalita, dct, ribattuta, true, true);

					// This train arrives, so each other departing train that has a reduced route
					// is listed. Both trains must be at the same location and this arrival must
					// come strictly before the other train's departure. The connection is a join
					// when the other passage is a stop and a split otherwise, and any failed check
					// drops it.
					if (passaggioAttesa>0) {
						//Ammissione dei treni di ripresa
						for (TrenoPassaggioCorrispondenza tp: dtc.idTreniInPartenza) {
							if (mapPercorsiRidotti.containsKey(tp.getIDTreno())) {
								if (!tp.getIDTreno().equals(idTreno)) {
									datiConnection.idTrenoInteressato.addLast(tp.getIDTreno());
									datiConnection.primoNumeroTrenoInteressato.addLast(interfacciaOrario.getTreni().getNumeroTreno(tp.getIDTreno()));
									LinkedList<DatiPercorsoLocalitaOT> percorsoCorrispondente=mapPercorsiRidottiOT.get(tp.getIDTreno());
									if (percorsoCorrispondente==null) {
										log.addEvent(MessageFormat.format(testi.getString("Corse.erroreConnections"), interfacciaOrario.getTreni().getNumeroTreno(idTreno), datiConnection.primoNumeroTrenoInteressato, datiConnection.primoNumeroTrenoInteressato));
										erroreConnection=true;
									} else {
										DatiPercorsoLocalitaOT dpl=passaggioDaPercorso(percorsoRidottoOT, passaggioAttesa);
										DatiPercorsoLocalitaOT dplCorrispondente=passaggioDaPercorso(percorsoCorrispondente, tp.getPassaggio());
										if (dpl==null || dplCorrispondente==null) {
											log.addEvent(MessageFormat.format(testi.getString("Corse.erroreConnections"), interfacciaOrario.getTreni().getNumeroTreno(idTreno), datiConnection.primoNumeroTrenoInteressato, datiConnection.primoNumeroTrenoInteressato));
											erroreConnection=true;
										} else if (dplCorrispondente.idLocalita!=dpl.idLocalita || dpl.oraArrivo==null || dplCorrispondente.oraPartenza==null || dpl.oraArrivo>=dplCorrispondente.oraPartenza) {
											log.addEvent(MessageFormat.format(testi.getString("Corse.erroreOrari"), interfacciaOrario.getTreni().getNumeroTreno(idTreno), datiConnection.primoNumeroTrenoInteressato, datiConnection.primoNumeroTrenoInteressato));
											erroreConnection=true;
										} else if (dplCorrispondente.tipoPassaggio.isFermata()) {
											datiConnection.connectionType.addLast("join");
										} else {
											datiConnection.connectionType.addLast("split");
										}
									}
								}
							}
						}
						
					}
					if (passaggioRipresa>0) {
						//Ammissione dei treni di attesa
						for (TrenoPassaggioCorrispondenza tp: dtc.idTreniInArrivo) {
							if (mapPercorsiRidotti.containsKey(tp.getIDTreno())) {
								if (!tp.getIDTreno().equals(idTreno)) {
									datiConnection.connectionType.addLast("join");
									datiConnection.idTrenoInteressato.addLast(tp.getIDTreno());
									datiConnection.primoNumeroTrenoInteressato.addLast(interfacciaOrario.getTreni().getNumeroTreno(tp.getIDTreno()));
								}
								LinkedList<DatiPercorsoLocalitaOT> percorsoCorrispondente=mapPercorsiRidottiOT.get(tp.getIDTreno());
								if (percorsoCorrispondente==null) {
									log.addEvent(MessageFormat.format(testi.getString("Corse.erroreConnections"), interfacciaOrario.getTreni().getNumeroTreno(idTreno), datiConnection.primoNumeroTrenoInteressato, datiConnection.primoNumeroTrenoInteressato));
									erroreConnection=true;
								} else {
									DatiPercorsoLocalitaOT dpl=passaggioDaPercorso(percorsoRidottoOT, passaggioRipresa);
									DatiPercorsoLocalitaOT dplCorrispondente=passaggioDaPercorso(percorsoCorrispondente, tp.getPassaggio());
									if (dpl==null || dplCorrispondente==null) {
										log.addEvent(MessageFormat.format(testi.getString("Corse.erroreConnections"), interfacciaOrario.getTreni().getNumeroTreno(idTreno), datiConnection.primoNumeroTrenoInteressato, datiConnection.primoNumeroTrenoInteressato));
										erroreConnection=true;
									} else if (dplCorrispondente.oraArrivo==null) {
										log.addEvent(MessageFormat.format(testi.getString("Corse.connectionInLocalitaCordone"), interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
									} else if (dplCorrispondente.idLocalita==dpl.idLocalita && dplCorrispondente.oraArrivo<dpl.oraPartenza) {
										//OK
									} else {
										log.addEvent(MessageFormat.format(testi.getString("Corse.erroreOrari"), interfacciaOrario.getTreni().getNumeroTreno(idTreno), datiConnection.primoNumeroTrenoInteressato, datiConnection.primoNumeroTrenoInteressato));
										erroreConnection=true;
									}
								}
							}
						}
					}
					// A connection is kept only when no check failed and this train actually
					// arrives or departs in the correspondence.
					if (!erroreConnection && (passaggioAttesa>0 || passaggioRipresa>0)) {
						listConnections.add(datiConnection);
					}
				}
			}
			// Links this train to shunting movements. A movement applies when exactly one of this
			// train's correspondences with the movement's correspondence id lists the train.
			// Movements that match but not in exactly one correspondence are logged and skipped,
			// and those with no match are skipped silently.
			if (mapManovre!=null) {
				List<DatiTrenoCorrispondente> listaGiroTreni=interfacciaOrario.getManovre().getGiroTreni(idTreno);
				for (DatiCostruzioneManovra dcm: mapManovre.values()) {
					Set<DatiTrenoCorrispondente> corrispondenzeInteressate=new HashSet<DatiTrenoCorrispondente>();
					int matchCorrispondenze=0;
					int passaggio=-1;
					for (DatiTrenoCorrispondente dtc: listaGiroTreni) {
						for (TrenoPassaggioCorrispondenza tp: dtc.idTreniInArrivo) {
							if (dtc.getIDCorrispondenza()==dcm.idCorrispondenza) {
								matchCorrispondenze++;
								if (tp.getIDTreno().equals(idTreno)) {
									corrispondenzeInteressate.add(dtc);
									passaggio=tp.getPassaggio();
								}
							}
						}
						for (TrenoPassaggioCorrispondenza tp: dtc.idTreniInPartenza) {
							if (dtc.getIDCorrispondenza()==dcm.idCorrispondenza) {
								matchCorrispondenze++;
								if (tp.getIDTreno().equals(idTreno)) {
									corrispondenzeInteressate.add(dtc);
									passaggio=tp.getPassaggio();
								}
							}
						}
					}
					if (corrispondenzeInteressate.size()!=1) {
						if (matchCorrispondenze>0) {
							log.addEvent("TODO: corrispondenza ignota");
						}
						continue;
					}
					if (listConnections==null) listConnections=new LinkedList<DatiConnection>();
					DatiTrenoCorrispondente dtc=corrispondenzeInteressate.iterator().next();
					DatiConnection datiConnection=new DatiConnection();
					datiConnection.idTreno=idTreno;
					datiConnection.passaggio=passaggio;
					// Same-side arcs are always assumed for movement connections.
					boolean ribattuta=true;
					datiConnection.minConnTime=interfacciaOrario.getPerditempi().calcolaTempoMinimoSosta(composizione, dtc.idLocalita, dct, ribattuta, true, true);
					// Arriving train and movement from the depot gives join, arriving train and
					// movement into the depot gives split, departing train and movement from the
					// depot gives normal, and departing train and movement into the depot gives
					// split.
					if (dtc.isInArrivo(idTreno)) {
						datiConnection.connectionType.addLast((dcm.arrivoDaDeposito)?"join":"split");
					} else {
						datiConnection.connectionType.addLast((dcm.arrivoDaDeposito)?"normal":"split");
					}
					datiConnection.primoNumeroTrenoInteressato.addLast(dcm.numeroManovra);
					listConnections.add(datiConnection);
				}
			}
			
			// The entry is written even when no connections were collected, in which case the list
			// may be null.
			orarioFile.aggiungiOrarioTreno(idTreno, interfacciaOrario, interfacciaOrario.getTreni().getNumeroTreno(idTreno), percorsoRidottoOT, mapDatiLocalitaZonaSimulazione, listConnections);
		}
	}



	/**
	 * Writes a shunting movement as a course plus a two-passage timetable between its depot and
	 * its location, linking the trains that enter and leave it. Its kind is its own category, or
	 * the first ordered category when it has none. A missing composition or rank is logged and the
	 * course uses Default.
	 */
	private void scriviCorsaManovra(Document documentoCorse, OrarioFile orarioFile, DatiCostruzioneManovra dcm) {
		String kind;
		if (this.esportaCommentComeKind) {
			kind="";
		} else {
			IDatiCategoriaTreno dct=dcm.categoria;
			if (dct!=null) {
				kind=dct.getDescrizione(tipoRailML);
			} else {
				kind=interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate().iterator().next().getDescrizione(tipoRailML);
			}
		}
		IDatiRango rango=null;
		try {
			rango=dcm.composizione.getRango();
		} catch (Exception e) {}
		Integer perfOnTime=null;
		Integer perfDelayed=null;
		String composizione;
		String descrizioneRango;
		if (dcm.composizione!=null && rango!=null) {
			composizione=dcm.composizione.getDescrizione(tipoRailML);
			descrizioneRango=rango.getDescrizione(tipoRailML);
			if (this.composizioneConClassifica) {
				composizione=kind+" "+composizione;
			}
		} else {
			log.addEvent(MessageFormat.format(testi.getString("Corse.composizioneIgnota"), dcm.numeroManovra));
			composizione="Default";
			descrizioneRango="";
		}
		
		List<DatiPercorsoLocalitaOT> percorsoRidotto=new LinkedList<DatiPercorsoLocalitaOT>();
		DatiPercorsoLocalitaOT dpl;
		// From the depot: passage 1 departs the depot and passage 2 arrives at the location;
		// otherwise the order is reversed. The arrival is start plus duration, so 28800 and 300
		// give 29100, and a null duration leaves the arrival null.
		if (dcm.arrivoDaDeposito) {
			dpl=new DatiPercorsoLocalitaOT();
			dpl.idLocalita=dcm.deposito.getID();
			dpl.passaggio=1;
			dpl.tipoPassaggio=TipoPassaggio.PARTENZA;
			dpl.oraPartenza=dcm.oraInizioManovra;
			percorsoRidotto.add(dpl);

			dpl=new DatiPercorsoLocalitaOT();
			dpl.idLocalita=dcm.localita.getID();
			dpl.passaggio=2;
			dpl.tipoPassaggio=TipoPassaggio.ARRIVO;
			if (dcm.durataManovra!=null) {
				dpl.oraArrivo=dcm.oraInizioManovra+dcm.durataManovra;
			}
			percorsoRidotto.add(dpl);
		} else {
			dpl=new DatiPercorsoLocalitaOT();
			dpl.idLocalita=dcm.localita.getID();
			dpl.passaggio=1;
			dpl.tipoPassaggio=TipoPassaggio.PARTENZA;
			dpl.oraPartenza=dcm.oraInizioManovra;
			percorsoRidotto.add(dpl);

			dpl=new DatiPercorsoLocalitaOT();
			dpl.idLocalita=dcm.deposito.getID();
			dpl.passaggio=2;
			dpl.tipoPassaggio=TipoPassaggio.ARRIVO;
			if (dcm.durataManovra!=null) {
				dpl.oraArrivo=dcm.oraInizioManovra+dcm.durataManovra;
			}
			percorsoRidotto.add(dpl);
		}

		LinkedList<String> itinerari=dcm.itinerariManovra;

		boolean parteLanciato=false;
		if (composizione!=null) {
			CorseFile.aggiungiCorsa(documentoCorse, dcm.numeroManovra, kind, "", composizione, descrizioneRango, parteLanciato, itinerari, null, null);
		}
		
		List<DatiConnection> listConnections=new LinkedList<DatiConnection>();
		// Connections sit on the location's passage: passage 2 for a movement from the depot and
		// passage 1 for one into it. Every connection uses the movement's own minimum dwell.
		if (dcm.arrivoDaDeposito) {
			for (String numeroTreno: dcm.numeriTrenoIngresso) {
				DatiConnection dc=new DatiConnection();
				dc.connectionType.addLast("join");
				dc.primoNumeroTrenoInteressato.addLast(numeroTreno);
				dc.numeroTreno=dcm.numeroManovra;
				dc.minConnTime=dcm.tdsMinimo;
				dc.passaggio=2;
				listConnections.add(dc);
			}
			for (String numeroTreno: dcm.numeriTrenoUscita) {
				DatiConnection dc=new DatiConnection();
				dc.connectionType.addLast("split");
				dc.primoNumeroTrenoInteressato.addLast(numeroTreno);
				dc.numeroTreno=dcm.numeroManovra;
				dc.minConnTime=dcm.tdsMinimo;
				dc.passaggio=2;
				listConnections.add(dc);
			}
		} else {
			for (String numeroTreno: dcm.numeriTrenoIngresso) {
				DatiConnection dc=new DatiConnection();
				dc.connectionType.addLast("normal");
				dc.primoNumeroTrenoInteressato.addLast(numeroTreno);
				dc.numeroTreno=dcm.numeroManovra;
				dc.minConnTime=dcm.tdsMinimo;
				dc.passaggio=1;
				listConnections.add(dc);
			}
			for (String numeroTreno: dcm.numeriTrenoUscita) {
				DatiConnection dc=new DatiConnection();
				dc.connectionType.addLast("split");
				dc.primoNumeroTrenoInteressato.addLast(numeroTreno);
				dc.numeroTreno=dcm.numeroManovra;
				dc.minConnTime=dcm.tdsMinimo;
				dc.passaggio=1;
				listConnections.add(dc);
			}
		}
		// The null train id marks an entry that belongs to a movement rather than a timetable
		// train.
		orarioFile.aggiungiOrarioTreno(null, interfacciaOrario, dcm.numeroManovra, percorsoRidotto, mapDatiLocalitaZonaSimulazione, listConnections);
	}



	/**
	 * Copies a train's reduced route into OT entries. It sets the minimum dwell by calcoloTDSMin
	 * level and by group statistics, rounds times, keeps the arrival only where an earlier arc or
	 * a border stop exists, and with a simulation start hour moves times forward by whole days so
	 * they never go backwards.
	 */
	private LinkedList<DatiPercorsoLocalitaOT> generaPercorsoRidottoOT(IDTreno idTreno){
		LinkedList<DatiPercorsoLocalitaOT> percorsoRidottoOT=new LinkedList<DatiPercorsoLocalitaOT>();
		LinkedList<DatiPercorsoLocalita> percorso=mapPercorsiRidotti.get(idTreno);
		int partenzaPrec=-1;
		// With start hour 5, that is 18000 s, a first departure at 3600 comes before it, so a day
		// of 86400 is added. The reference becomes the rounded first arrival, or the departure
		// when there is no arrival, plus 86400.
		if (orarioInizioSimulazione!=null) {
			partenzaPrec=percorso.getFirst().oraPartenza;
			int giorno=(partenzaPrec < orarioInizioSimulazione*3600) ? 24*60*60 : 0 ;
			Integer primaOra=(percorso.getFirst().oraArrivo!=null) ? percorso.getFirst().oraArrivo : percorso.getFirst().oraPartenza;
			partenzaPrec=arrotonda(primaOra)+giorno;
		}
		if (this.oreDiPunta==null && calcoloTDSMin>2) {
			this.oreDiPunta=new OreDiPunta(trenoBase);
		}
		int idClassificaTreno=interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
		DatiPercorsoLocalitaOT dpNew;
		Integer idGruppo;
		int idArcoPrec=0;
		Boolean r;
		for (DatiPercorsoLocalita dp: percorso) {
			dpNew=new DatiPercorsoLocalitaOT();
			dpNew.datiPercorsoArco=dp.datiPercorsoArco;
			dpNew.idTreno=dp.idTreno;
			dpNew.idLocalita=dp.idLocalita;
			dpNew.idBinarioPiazzamento=dp.idBinarioPiazzamento;
			// Only stops with both times get a dwell: a service stop gets 0 and no delay.
			// Otherwise the scheduled dwell applies, so 35880 and 36000 give 120, and the higher
			// levels may replace it.
			if (dp.oraPartenza!=null && dp.oraArrivo!=null && dp.tipoPassaggio.isFermata()) {
				if (dp.tipoPassaggio.isFermataServizio()) {
					dpNew.tempoDiSostaMinimo=0;
					dpNew.ritardoMedioDiSosta=null;
				} else {
					dpNew.tempoDiSostaMinimo=dp.oraPartenza-dp.oraArrivo;
					if (dp.tempoDiSostaMinimo!=null && calcoloTDSMin>1) {
						dpNew.tempoDiSostaMinimo=dp.tempoDiSostaMinimo;
					}
					if (calcoloTDSMin>2) {
						// At level 3 the tdsMinimi row for the train's category and the station's
						// load factor decides. Same-side arcs, meaning a reversal, take
						// deltaTDSGiro. Otherwise the peak value applies, or the off-peak value
						// when one is defined and the arrival is not in a peak. If several rows
						// match, the last one wins.
						r=interfacciaOrario.getInfrastruttura().archiDalloStessoLato(idArcoPrec, (dp.datiPercorsoArco==null) ? 0 : dp.datiPercorsoArco.idArco, dp.idLocalita);
						// ANCORA DA FARE: PRENDERE I VALORI AMMESSI PER LE MOSSE
						for (DatiTDSMinimo dtds: tdsMinimi) {
							if (
									(dtds.getCategoriaTreno().getID()==idClassificaTreno)
									&& (dtds.getStationLoadFactor().getID()==interfacciaOrario.getInfrastruttura().mapLocalita().get(dp.idLocalita).getStationLoadFactor().getID())
								) {
								if ((r!=null) && r) {
									dpNew.tempoDiSostaMinimo=dtds.deltaTDSGiro;
								} else {
									if (dtds.tdsMinimoMorbida==null) {
										dpNew.tempoDiSostaMinimo=dtds.tdsMinimoPunta;
									} else {
										if (interfacciaOrario.getPerditempi().isInOraDiPunta(idClassificaTreno, idArcoPrec, dp.oraArrivo)) {
											dpNew.tempoDiSostaMinimo=dtds.tdsMinimoPunta;
										} else {
											dpNew.tempoDiSostaMinimo=dtds.tdsMinimoMorbida;
										}
									}
								}
							}
						}
					}
				}
			}
			// idArcoPrec is 0 on the first entry, so that arrival is dropped unless the location
			// is a border station where the train stops.
			if (idArcoPrec>0 || (interfacciaOrario.getInfrastruttura().mapLocalita().get(dp.idLocalita).stazioneDiConfine && dp.tipoPassaggio.isFermata())) {
				dpNew.oraArrivo=arrotonda(dp.oraArrivo);
			} else {
				dpNew.oraArrivo=null;
			}
			dpNew.oraPartenza=arrotonda(dp.oraPartenza);
			dpNew.passaggio=dp.passaggio;
			dpNew.tipoPassaggio=dp.tipoPassaggio;
			// Each time is moved forward by whole days until it is not earlier than the previous
			// one, so an arrival of 200 after 86000 becomes 86600.
			if (orarioInizioSimulazione!=null) {
				if (dpNew.oraArrivo!=null) {
					while (dpNew.oraArrivo < partenzaPrec) dpNew.oraArrivo+=24*60*60;
					partenzaPrec=dpNew.oraArrivo;
				}
				if (dpNew.oraPartenza!=null) {
					while (dpNew.oraPartenza < partenzaPrec) dpNew.oraPartenza+=24*60*60;
					partenzaPrec=dpNew.oraPartenza;
				}
			}
			
			idGruppo=mapTrenoGruppo.get(idTreno);
			
			// Group statistics for the same location override the dwell with rounded values,
			// including on transits but never on service stops; the last matching row wins.
			if (idGruppo!=null && mapDatiRitardiSoste!=null && !dp.tipoPassaggio.isFermataServizio()) {
				LinkedList<DatiRitardoSosta> ldrs=mapDatiRitardiSoste.get(idGruppo);
				if (ldrs!=null) {
					for (DatiRitardoSosta drs: ldrs) {
						if (drs.idLocalita==dpNew.idLocalita && drs.tdsMedio!=null && drs.tdsMinimo!=null) {
							dpNew.ritardoMedioDiSosta=(int) Math.round(drs.tdsMedio);
							dpNew.tempoDiSostaMinimo=(int) Math.round(drs.tdsMinimo);
						}
					}
				}
			}
			percorsoRidottoOT.add(dpNew);
			// Remembered so that the next entry knows its incoming arc, which decides both the
			// same-side check and whether it keeps an arrival time.
			idArcoPrec=(dp.datiPercorsoArco==null) ? 0 : dp.datiPercorsoArco.idArco;
		}

		return percorsoRidottoOT;
	}
	
	/**
	 * Rounds a time to a multiple of tempoArrotondamento; null, no mode and nessuno return the
	 * value unchanged. With step 60 the value 125 gives 120 with arrotonda, 120 with tronca and
	 * 180 with eccesso. Any other mode throws.
	 */
	private Integer arrotonda(Integer i) {
		if (i==null) return null;
		if (this.tipoArrotondamento==null) return i;
		if (CreaCourses.TipoArrotondamento.nessuno==this.tipoArrotondamento) return i;
		float t=i;
		if (CreaCourses.TipoArrotondamento.arrotonda==tipoArrotondamento) {
			return Math.round(t/(float)tempoArrotondamento) * tempoArrotondamento;
		} else if (CreaCourses.TipoArrotondamento.tronca==tipoArrotondamento) {
			return (int)Math.floor(t/(float)tempoArrotondamento) * tempoArrotondamento;
		} else if (CreaCourses.TipoArrotondamento.eccesso==tipoArrotondamento) {
			return (int)Math.ceil(t/(float)tempoArrotondamento) * tempoArrotondamento;
		} else {
			throw new RuntimeException("Error in rounding");
		}
	}


	/**
	 * Builds the distribution name M-group-type followed by -P on peak or -OP off peak, using
	 * <BEGIN> for a type id of 0 or less. It returns null when the group is unknown or a name is
	 * null, and callers skip such passages.
	 */
	private String generaNomeDistribuzione(int idGruppo, int idTipoLocalita, boolean onPeak) {
			DatiGruppo dg=mapGruppi.get(idGruppo);
			if (dg==null) return null;
			String nomeGruppo=dg.nome;
			String tipoLoc="<BEGIN>";
			if (idTipoLocalita>0) tipoLoc=interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipoDiLocalitaDaID(idTipoLocalita).getDescrizione(tipoRailML);
			if (nomeGruppo==null || tipoLoc==null) {
				return null;
			} else {
				String s="M-"+nomeGruppo+"-"+tipoLoc;
				s+=(onPeak) ? "-P" : "-OP";
				return s;
			}
	}
	
	/**
	 * Returns the first entry with the given passage number, or null if there is none; the
	 * connection checks treat null as an error.
	 */
	private DatiPercorsoLocalitaOT passaggioDaPercorso(LinkedList<DatiPercorsoLocalitaOT> percorsoRidotto, int passaggio) {
		for (DatiPercorsoLocalitaOT dpl: percorsoRidotto) {
			if (dpl.passaggio==passaggio) return dpl;
		}
		return null;
	}
	
}
