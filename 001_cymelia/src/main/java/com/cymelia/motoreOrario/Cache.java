/*
 * Rebuilds the lookup tables that an InterfacciaOrarioImpl derives from its primary maps of
 * trains, families, family routes, periodicities, connections and rolling stock. While doing so it
 * also creates the trains of each family, regenerates their routes, renames duplicate numbers and
 * deletes trains or connections that no longer fit. Almost all of this state lives on the shared
 * io object; only the day-to-trains map is kept here. The route pass must run before the
 * periodicity pass, since periodicity reads each train's regenerated route and the per-family
 * train sets the route pass fills. A full periodicity rebuild ends by rebuilding the connection
 * tables, whose day bitmasks read the periodicity intervals. Several invalidate methods take null
 * for a full rebuild or a single id for a partial refresh, and reject both ids at once.
 */
package com.cymelia.motoreOrario;

import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.motoreOrario.helper.CalcolatorePeriodicita;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.IntervalloPercorsoGiorno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiRotabiliTreno;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Keeps one cache of its own, the day-to-trains map. Every other table it maintains is a field of
 * the InterfacciaOrarioImpl it was built with, so its methods read and rewrite that object's state
 * directly.
 */
public class Cache {
  	/**
  	 * Owner of the primary maps, the change sets (treniModificati, famiglieModificate and so on)
  	 * and most caches; every method works through it.
  	 */
  	private InterfacciaOrarioImpl io;
  	/**
  	 * Day index to the trains running on that day. Adds check containsKey, so only days
  	 * pre-created by a full periodicity rebuild (0 to durata-1) are ever filled; before that
  	 * rebuild nothing is recorded here.
  	 */
  	private HashMap<Integer,HashSet<IDTreno>>cacheMapGiornateTreno=new HashMap<>();
  	
	protected Cache(InterfacciaOrarioImpl interfacciaOrario){
		this.io=interfacciaOrario;
	}
	
	/**
	 * Groups io.mapArchi by line into cacheMapLineaArchi. Clearing first drops arcs that changed
	 * line; arcs with a null idLinea belong to no group.
	 */
	public void invalidaCacheArchi(){
		io.linee.cacheMapLineaArchi.clear();
		for(DatiArco da:io.mapArchi.values()){
			if(da.idLinea!=null){
				HashSet<DatiArco>sda=io.linee.cacheMapLineaArchi.get(da.idLinea);
				if(sda==null){
					sda=new HashSet<DatiArco>();
					io.linee.cacheMapLineaArchi.put(da.idLinea,sda);
				}
				sda.add(da);
			}
		}
	}

	public void invalidaCachePercorsiEPeriodicita(IDTreno idTreno,Integer idFamiglia){
		// Routes first: the periodicity pass reads the routes regenerated here and the family
		// train sets in cacheTreniFamiglia.
		invalidaCachePercorsi(idTreno,idFamiglia);
		invalidaCachePeriodicita(idTreno,idFamiglia);
	}
		
	public void invalidaCachePercorsi(IDTreno idTreno,Integer idFamiglia) {
		// Exactly one of three modes: both null is a full rebuild, one id refreshes just that
		// train or that family, both set is rejected.
		if(idTreno!=null&&idFamiglia!=null)throw new IllegalArgumentException("idTreno!=null && idFamiglia!=null");
		if(idTreno==null&&idFamiglia==null){
			invalidaCachePercorsi();
		}else{
			if(idTreno!=null)invalidaCachePercorsi(idTreno);
			if(idFamiglia!=null)invalidaCachePercorsi(idFamiglia);
		}
	}


	/**
	 * Refreshes the routes of every listed family before any of their periodicities, so each
	 * periodicity pass sees finished train sets and routes; a null set is rejected.
	 */
	public void invalidaCachePercorsi(Set<Integer>idFamiglie) {
		if(idFamiglie==null)throw new IllegalArgumentException("idTreno!=null && idFamiglia!=null");
		for(int idFamiglia:idFamiglie){
			invalidaCachePercorsi(idFamiglia);
		}
		for(int idFamiglia:idFamiglie){
			invalidaCachePeriodicita(null,idFamiglia);
		}
	}


	/**
	 * Full route rebuild. It clears the station, arc and family-train indexes, indexes single
	 * trains from their stored routes and groups family trains by family. It then reconciles each
	 * family's trains with its corsa counts, creating missing trains and deleting surplus ones,
	 * and finally regenerates and indexes the routes of active family trains.
	 */
	private void invalidaCachePercorsi() {
		io.cacheTreniFamiglia.clear();
		io.cacheMapPercorsoLocalita.clear();
		io.cacheMapPercorsoArco.clear();
		for(Entry<IDTreno,DatiTreno>eIDT:io.mapTreni.entrySet()){
			IDTreno idTreno=eIDT.getKey();
			
			// Trains marked for deletion never enter any index and are dropped from mapTreni after
			// the loop.
			if(!io.treniDaEliminare.contains(idTreno)){//controllo se il treno deve essere eliminato
				// A single train carries its own route; a family train's route is rebuilt from the
				// family route further down, so here it is only grouped by family.
				if(idTreno.isTrenoSingolo()){
					for(DatiPercorsoLocalita dpl:eIDT.getValue().getPercorsoTreno()){
						HashSet<IDTreno>hid=io.cacheMapPercorsoLocalita.get(dpl.idLocalita);
						if(hid==null){
							hid=new HashSet<IDTreno>();
							io.cacheMapPercorsoLocalita.put(dpl.idLocalita,hid);
						}
						hid.add(idTreno);
						// Every route entry indexes its station; only entries carrying an arc also
						// index that arc.
						if(dpl.datiPercorsoArco!=null){
							DatiPercorsoArco dpa=dpl.datiPercorsoArco;
							hid=io.cacheMapPercorsoArco.get(dpa.idArco);
							if(hid==null){
								hid=new HashSet<IDTreno>();
								io.cacheMapPercorsoArco.put(dpa.idArco,hid);
							}
							hid.add(idTreno);
						}
					}
				}else{
					HashSet<IDTreno>setTreniFamiglia=io.cacheTreniFamiglia.get(idTreno.getIDFamiglia());
					if(setTreniFamiglia==null){
						setTreniFamiglia=new HashSet<IDTreno>();
						io.cacheTreniFamiglia.put(idTreno.getIDFamiglia(),setTreniFamiglia);
					}
					setTreniFamiglia.add(idTreno);
				}
			}
		}
		// Rimuove i treni da eliminare
		for(IDTreno idT:io.treniDaEliminare)
			io.mapTreni.remove(idT);/* TODO dati da cancellare */
		/* Durante il ciclo si vuole rigenerare i percorsi */
		HashSet<IDTreno>treniFamigliaDaEliminare=new HashSet<IDTreno>();
		for(Entry<Integer,DatiFamigliaTreni>eif:io.mapFamiglie.entrySet()){
			int idFamiglia=eif.getKey();
			DatiFamigliaTreni dft=eif.getValue();
			// Every family, even one with no trains, gets a set here, so later code such as
			// cacheTreniFamiglia.get in the periodicity pass finds a non-null entry.
			HashSet<IDTreno>setTreniFamiglia=io.cacheTreniFamiglia.get(idFamiglia);
			if(setTreniFamiglia==null){
				setTreniFamiglia=new HashSet<IDTreno>();
				io.cacheTreniFamiglia.put(idFamiglia,setTreniFamiglia);
			}
			if(!io.famiglieDaEliminare.contains(idFamiglia)){//controllo se la famiglia deve essere eliminata
				LinkedList<DatiFamigliaPercorsoLocalita>percorsoFamiglia=io.percorsoFamiglie.get(idFamiglia);
				
				// A family with no route or a single station is marked for deletion and its trains
				// are left as they are.
				if(percorsoFamiglia==null||percorsoFamiglia.size()<2){
					io.famiglieDaEliminare.add(idFamiglia);
				}else{//La famiglia ha un percorso da due o più stazioni
					// Starts by treating every current train as surplus; each train matched to a
					// corsa index is taken out, and whatever remains at the end is deleted.
					HashSet<IDTreno>setTreniDaCancellare=new HashSet<IDTreno>(setTreniFamiglia);
					// Example: numeroCorse 3 with trains at indexes 0 and 2 keeps both and creates
					// one for index 1. If two trains share an index, only one is taken out of the
					// surplus set and the other is deleted.
					for(int i=0;i<dft.numeroCorse;++i){
						IDTreno idTrenoCorr=null;
						for(IDTreno idT:setTreniDaCancellare){
							DatiTrenoFamiglia dtf=(DatiTrenoFamiglia)io.mapTreni.get(idT);
							if(dtf.progressivaTrenoFamiglia!=null
									&&dtf.progressivaTrenoFamiglia==i){
								idTrenoCorr=idT;
							}
						}
						if(idTrenoCorr!=null){
							//Trovato un treno che è già corretto
							setTreniDaCancellare.remove(idTrenoCorr);
						}else{
							//è necessario creare un nuovo treno (che segue in maniera corretta la cadenzata)
							DatiTrenoFamiglia dtf=new DatiTrenoFamiglia(dft);
							// The new train covers the whole family route, from passage 1 to the
							// route's size, and gets a fresh id from io.
							dtf.idTreno=io.getNuovoIDTreno();
							dtf.idFamiglia=idFamiglia;
							dtf.attivo=true;
							dtf.daPassaggioFamiglia=1;
							dtf.aPassaggioFamiglia=percorsoFamiglia.size();
							dtf.progressivaTrenoFamiglia=i;
							// ricavaPercorsoDaFamiglia later reads the corsa index through this
							// id, so the id is built after the index is set.
							IDTreno idT=new IDTreno(dtf,true);
							setTreniFamiglia.add(idT);//Serve per la cacheMapPeriodicitàTreni(dopo...)
							io.mapTreni.put(idT,dtf);
							// Records the new train and its family in io's change sets.
							io.treniModificati.add(idT);
							io.famiglieModificate.add(idFamiglia);
						}
					}
					//In questa porzione di codice si utilizzano stessi metodi e approccio
					//del precedente, applicati alla "corsa simmetrica" della famiglia
					for(int i=0;i<dft.numeroCorseSimmetrico;++i){
						IDTreno idTrenoCorr=null;
						for(IDTreno idT:setTreniDaCancellare){
							DatiTrenoFamiglia dtf=(DatiTrenoFamiglia)io.mapTreni.get(idT);
							if(dtf.progressivaTrenoFamigliaSimmetrico!=null
									&&dtf.progressivaTrenoFamigliaSimmetrico==i){
								idTrenoCorr=idT;
							}
						}
						if(idTrenoCorr!=null){
							//Trovato un treno che è già corretto
							setTreniDaCancellare.remove(idTrenoCorr);
						}else{
							//è necessario creare un nuovo treno (che segue in maniera corretta la cadenzata)
							DatiTrenoFamiglia dtf=new DatiTrenoFamiglia(dft);
							dtf.idTreno=io.getNuovoIDTreno();
							dtf.idFamiglia=idFamiglia;
							dtf.attivo=true;
							dtf.daPassaggioFamiglia=1;
							dtf.aPassaggioFamiglia=percorsoFamiglia.size();
							dtf.progressivaTrenoFamigliaSimmetrico=i;
							IDTreno idT=new IDTreno(dtf,true);
							setTreniFamiglia.add(idT);//Serve per la cacheMapPeriodicitàTreni(dopo...)
							io.mapTreni.put(idT,dtf);
							io.treniModificati.add(idT);
							io.famiglieModificate.add(idFamiglia);
						}
					}
					//Eliminare i treni dalla lista di treni da mantere info famiglia + cacheMapGiornateTreno
					for(IDTreno idT:setTreniDaCancellare){
						for(HashSet<IDTreno>hdt:cacheMapGiornateTreno.values()){
							hdt.remove(idT);
						}
						// values().remove drops one number entry mapping to this train.
						io.cacheMapNumeriTreno.values().remove(idT);
						for(HashSet<IDTreno>hdt:io.cacheMapPercorsoArco.values()){
							hdt.remove(idT);
						}
						for(HashSet<IDTreno>hdt:io.cacheMapPercorsoLocalita.values()){
							hdt.remove(idT);
						}
						io.cacheMapPeriodicitaTreni.remove(idT);
						// The entry is setTreniFamiglia itself, so the loop below works only on
						// kept and newly created trains, whose data is still in mapTreni.
						io.cacheTreniFamiglia.get(idFamiglia).remove(idT);
						io.mapTreni.remove(idT);
						io.treniDaEliminare.add(idT);
						treniFamigliaDaEliminare.add(idT);
					}
					//Ricalcola cacheMapPercorsoLocalita Cache per questi treni
					for(IDTreno idTreno:setTreniFamiglia){
					  DatiTrenoFamiglia dtf=(DatiTrenoFamiglia)io.mapTreni.get(idTreno);
					  // An inactive train gets an empty route and is not indexed at any station or
					  // arc; an active one uses the per-train track overrides in
					  // io.piazzamentiDiversi.
					  if(dtf.attivo){
							LinkedList<DatiPercorsoLocalita>percorso=ricavaPercorsoDaFamiglia(idTreno,
							    io.mapFamiglie.get(idTreno.getIDFamiglia()),
							    percorsoFamiglia,io.piazzamentiDiversi.get(idTreno));
						  dtf.setPercorsoRigenerato(percorso);
							for(DatiPercorsoLocalita dpl:percorso){
								HashSet<IDTreno>hid=io.cacheMapPercorsoLocalita.get(dpl.idLocalita);
								if(hid==null){
									hid=new HashSet<IDTreno>();
									io.cacheMapPercorsoLocalita.put(dpl.idLocalita,hid);
								}
								hid.add(idTreno);
								if(dpl.datiPercorsoArco!=null){
									DatiPercorsoArco dpa=dpl.datiPercorsoArco;
									hid=io.cacheMapPercorsoArco.get(dpa.idArco);
									if(hid==null){
										hid=new HashSet<IDTreno>();
										io.cacheMapPercorsoArco.put(dpa.idArco,hid);
									}
									hid.add(idTreno);
								}
							}
						}else{
						  dtf.setPercorsoRigenerato(Collections.<DatiPercorsoLocalita>emptyList());
					  }
					}
				}
			}
		}
		for(IDTreno idT:treniFamigliaDaEliminare){
			io.mapTreni.remove(idT);//TODO dati da eliminare
		}
	}

	/**
	 * Refreshes one train: its id is taken out of the station and arc indexes and put back from
	 * its current route. A train no longer in mapTreni, or one whose deletion is pending, stays
	 * out.
	 */
	private void invalidaCachePercorsi(IDTreno idTrenoRef){
		for(HashSet<IDTreno>hid:io.cacheMapPercorsoLocalita.values()){
			hid.remove(idTrenoRef);
		}
		for(HashSet<IDTreno>hid:io.cacheMapPercorsoArco.values()){
			hid.remove(idTrenoRef);
		}
    DatiTreno dt=io.mapTreni.get(idTrenoRef);
    if(dt==null){
    	//treno eliminato: rimuovi id treno dalla cache
    	for(HashSet<IDTreno>sidt:io.cacheMapPercorsoLocalita.values())
    		sidt.remove(idTrenoRef);
    	for(HashSet<IDTreno>sidt:io.cacheMapPercorsoArco.values())
    		sidt.remove(idTrenoRef);
    	return;
    }
		// A single train is re-indexed from its stored route; a null route leaves it unindexed.
		if(idTrenoRef.isTrenoSingolo()){
			if(io.treniDaEliminare.contains(idTrenoRef))return; // Questo treno non va messo in cache, verrà eliminato
			LinkedList<DatiPercorsoLocalita>percorso=io.mapTreni.get(idTrenoRef).getPercorsoTreno();
			if(percorso!=null){
				for(DatiPercorsoLocalita dpl:percorso){
					HashSet<IDTreno>hid=io.cacheMapPercorsoLocalita.get(dpl.idLocalita);
					if(hid==null){
						hid=new HashSet<IDTreno>();
						io.cacheMapPercorsoLocalita.put(dpl.idLocalita,hid);
					}
					hid.add(idTrenoRef);
					if(dpl.datiPercorsoArco!=null){
						DatiPercorsoArco dpa=dpl.datiPercorsoArco;
						hid=io.cacheMapPercorsoArco.get(dpa.idArco);
						if(hid==null){
							hid=new HashSet<IDTreno>();
							io.cacheMapPercorsoArco.put(dpa.idArco,hid);
						}
						hid.add(idTrenoRef);
					}
				}
			}
		}
		if(!idTrenoRef.isTrenoSingolo()){
			// If the family is marked for deletion, the train stays out of the indexes and its
			// route is not rebuilt.
			if(io.famiglieDaEliminare.contains(idTrenoRef.getIDFamiglia()))return; //Il treno verrà eliminato dalla famiglia. Il percorso non va ricalcolato
			LinkedList<DatiFamigliaPercorsoLocalita>percorsoFamiglia=io.percorsoFamiglie.get(idTrenoRef.getIDFamiglia());
			if(percorsoFamiglia!=null){
				DatiTrenoFamiglia dtf=(DatiTrenoFamiglia)dt;
				if(dtf.attivo){
		      // The family train's route is regenerated from the family route and stored on the
		      // train before being indexed, exactly as in the full rebuild.
		      LinkedList<DatiPercorsoLocalita>percorso=ricavaPercorsoDaFamiglia(idTrenoRef,
		          io.mapFamiglie.get(idTrenoRef.getIDFamiglia()),
		          percorsoFamiglia,io.piazzamentiDiversi.get(idTrenoRef));
		      dtf.setPercorsoRigenerato(percorso);
		      for(DatiPercorsoLocalita dpl:percorso){
		        HashSet<IDTreno>hid=io.cacheMapPercorsoLocalita.get(dpl.idLocalita);
		        if(hid==null){
		          hid=new HashSet<IDTreno>();
		          io.cacheMapPercorsoLocalita.put(dpl.idLocalita,hid);
		        }
		        hid.add(idTrenoRef);
		        if(dpl.datiPercorsoArco!=null){
		          DatiPercorsoArco dpa=dpl.datiPercorsoArco;
		          hid=io.cacheMapPercorsoArco.get(dpa.idArco);
		          if(hid==null){
		            hid=new HashSet<IDTreno>();
		            io.cacheMapPercorsoArco.put(dpa.idArco,hid);
		          }
		          hid.add(idTrenoRef);
		        }
		      }
				}else{
		      dtf.setPercorsoRigenerato(Collections.<DatiPercorsoLocalita>emptyList());//non necessario!=null
				}
			}
		}
	}

	/**
	 * Refreshes one family: its trains are taken out of the indexes, then reconciled with the
	 * current corsa counts and re-indexed. If the family no longer exists in mapFamiglie, its
	 * trains' periodicity, connection and day entries are dropped instead.
	 */
	private void invalidaCachePercorsi(int idFamigliaRef){
		HashSet<IDTreno>setTreniFamiglia=io.cacheTreniFamiglia.get(idFamigliaRef);
		// With no cached set, the family's trains are found by scanning mapTreni for non-single
		// ids of this family.
		if(setTreniFamiglia==null){
			//Elementi da eliminare non in cache, rimetti in cache
			setTreniFamiglia=new HashSet<IDTreno>();
			for(IDTreno idT:io.mapTreni.keySet()){
				if(!idT.isTrenoSingolo() && idT.getIDFamiglia()==idFamigliaRef)
					setTreniFamiglia.add(idT);
			}
		  io.cacheTreniFamiglia.put(idFamigliaRef,setTreniFamiglia);
		}
		if(!setTreniFamiglia.isEmpty()){
			for(HashSet<IDTreno>hid:io.cacheMapPercorsoLocalita.values()){
				hid.removeAll(setTreniFamiglia);
			}
			for(HashSet<IDTreno>hid:io.cacheMapPercorsoArco.values()){
				hid.removeAll(setTreniFamiglia);
			}
		}
		if(io.mapFamiglie.containsKey(idFamigliaRef)){
			DatiFamigliaTreni dft=io.mapFamiglie.get(idFamigliaRef);
			LinkedList<DatiFamigliaPercorsoLocalita>percorso=io.percorsoFamiglie.get(idFamigliaRef);
			// A family without a route is marked for deletion and its trains stay out of the
			// indexes.
			if(percorso==null){
				//Le famiglie di treni da eliminare sono quelle di cui non si conosce il percorso
				io.famiglieDaEliminare.add(idFamigliaRef);
			}else{
				//Famiglia con percorso da rigenerare.
				
				//Attenzione: il numero di corse potrebbe essere stato cambiato!
				Iterator<IDTreno>iTreno=setTreniFamiglia.iterator();
				while(iTreno.hasNext()){
					IDTreno idT=iTreno.next();
					DatiTrenoFamiglia dtf=(DatiTrenoFamiglia)io.mapTreni.get(idT);
					// An id whose train is already gone from mapTreni is just dropped from the
					// set.
					if(dtf==null){
						iTreno.remove();
						continue;
					}
					if(dtf.progressivaTrenoFamiglia!=null&&dtf.progressivaTrenoFamiglia>=dft.numeroCorse){
						iTreno.remove();
						//cancella per sempre
						io.treniDaEliminare.add(idT);
						io.mapTreni.remove(idT);
					}
					if(dtf.progressivaTrenoFamigliaSimmetrico!=null&&dtf.progressivaTrenoFamigliaSimmetrico>=dft.numeroCorseSimmetrico){
						//TODO è proprio come le righe sopra... scrivere codice una volta sola!
						iTreno.remove();
						//cancella per sempre
						io.treniDaEliminare.add(idT);
						io.mapTreni.remove(idT);
					}
				}
				//Rigenera corse non ancora presenti
				setTreniFamiglia.clear();
				for(Entry<IDTreno,DatiTreno>e:io.mapTreni.entrySet()){
					if(!e.getKey().isTrenoSingolo()){
						DatiTrenoFamiglia dtf=(DatiTrenoFamiglia)e.getValue();
						if(dtf.idFamiglia==idFamigliaRef)setTreniFamiglia.add(e.getKey());
					}
				}
				// Same matching as the full rebuild: any index 0 to numeroCorse-1 with no train
				// gets a new one covering the whole family route.
				for(int x=0;x<dft.numeroCorse;++x){
					DatiTrenoFamiglia dtf=null;
					for(IDTreno idT:setTreniFamiglia){
						DatiTrenoFamiglia dtf1=(DatiTrenoFamiglia)io.mapTreni.get(idT);
						if(dtf1.progressivaTrenoFamiglia!=null&&dtf1.progressivaTrenoFamiglia==x)
							dtf=dtf1;
					}
					if(dtf==null){
						dtf=new DatiTrenoFamiglia(dft);
						dtf.idTreno=io.getNuovoIDTreno();
						dtf.idFamiglia=idFamigliaRef;
						dtf.attivo=true;
						dtf.daPassaggioFamiglia=1;
						dtf.aPassaggioFamiglia=percorso.size();
						dtf.progressivaTrenoFamiglia=x;
						IDTreno idT=new IDTreno(dtf,true);
						setTreniFamiglia.add(idT);
						io.mapTreni.put(idT,dtf);
					}
				}
				for(int x=0;x<dft.numeroCorseSimmetrico;++x){
					DatiTrenoFamiglia dtf=null;
					for(IDTreno idT:setTreniFamiglia){
						DatiTrenoFamiglia dtf1=(DatiTrenoFamiglia)io.mapTreni.get(idT);
						if(dtf1.progressivaTrenoFamigliaSimmetrico!=null
								&&dtf1.progressivaTrenoFamigliaSimmetrico==x){
							dtf=dtf1;
						}
					}
					if(dtf==null){
						dtf=new DatiTrenoFamiglia(dft);
						dtf.idTreno=io.getNuovoIDTreno();
						dtf.idFamiglia=idFamigliaRef;
						dtf.attivo=true;
						dtf.daPassaggioFamiglia=1;
						dtf.aPassaggioFamiglia=percorso.size();
						dtf.progressivaTrenoFamigliaSimmetrico=x;
						IDTreno idT=new IDTreno(dtf,true);
						setTreniFamiglia.add(idT);
						io.mapTreni.put(idT,dtf);
					}
				}
		    // Regenerates each train's route with the family data passed in; inactive trains get
		    // an empty route and no index entries.
		    for(IDTreno idTreno:setTreniFamiglia){
		    	DatiTrenoFamiglia dtf=(DatiTrenoFamiglia)io.mapTreni.get(idTreno);
          if(dtf.attivo){
	          LinkedList<DatiPercorsoLocalita>percorsoTreno=ricavaPercorsoDaFamiglia(idTreno,dft,percorso,io.piazzamentiDiversi.get(idTreno));
			      dtf.setPercorsoRigenerato(percorsoTreno);
	          for(DatiPercorsoLocalita dpl:percorsoTreno){
	            HashSet<IDTreno>hid=io.cacheMapPercorsoLocalita.get(dpl.idLocalita);
	            if(hid==null){
	              hid=new HashSet<IDTreno>();
	              io.cacheMapPercorsoLocalita.put(dpl.idLocalita,hid);
	            }
	            hid.add(idTreno);
	            if(dpl.datiPercorsoArco!=null){
	              DatiPercorsoArco dpa=dpl.datiPercorsoArco;
	              hid=io.cacheMapPercorsoArco.get(dpa.idArco);
	              if(hid==null){
	                hid=new HashSet<IDTreno>();
	                io.cacheMapPercorsoArco.put(dpa.idArco,hid);
	              }
	              hid.add(idTreno);
	            }
	          }
          }else{
	          dtf.setPercorsoRigenerato(Collections.<DatiPercorsoLocalita>emptyList());//non necessario
          }
		    }
			}
		}else{
			//famiglia non più presente: rimuovi i suoi treni dalle cache
			for(IDTreno idT:setTreniFamiglia){
				io.cacheMapPeriodicitaTreni.remove(idT);
				io.cacheMapGiriTreniTreno.remove(idT);
			}
			for(HashSet<IDTreno>hdt:cacheMapGiornateTreno.values()){
				Iterator<IDTreno>iIDT=hdt.iterator();
				while(iIDT.hasNext()){
					IDTreno idT=iIDT.next();
					if(!idT.isTrenoSingolo() && idT.getIDFamiglia()==idFamigliaRef)
						iIDT.remove();
				}
			}
			io.cacheTreniFamiglia.remove(idFamigliaRef);
		}
	}

	/**
	 * Returns the live cached set, so a caller that changes it changes the cache; an unknown day
	 * gets a new empty set that is not stored.
	 */
	public HashSet<IDTreno>getTreniGiorno(int giornata){
		HashSet<IDTreno>ret=cacheMapGiornateTreno.get(giornata);
		if(ret==null)ret=new HashSet<IDTreno>();
		return ret;
	}
	
	/**
	 * Rebuilds periodicity intervals and the day map. With both ids null it starts over for every
	 * train and family and ends by rebuilding the connection tables. With one id it recomputes
	 * that train or family and refreshes each connection naming the affected trains.
	 */
	public void invalidaCachePeriodicita(IDTreno idTreno,Integer idFamiglia){
		if(idTreno!=null&&idFamiglia!=null)throw new IllegalArgumentException("idTreno!=null && idFamiglia!=null");
		if(idTreno==null&&idFamiglia==null){
			//Ricalcola da zero tutta la cache delle periodicità
			io.cacheMapPeriodicitaTreni.clear();
			cacheMapGiornateTreno.clear();
			// Pre-creates one empty set per scenario day; later adds are limited to these days.
			for(int d=0;d<io.trenoBase.datiScenario.durata;++d){
				HashSet<IDTreno>hid=new HashSet<IDTreno>();
				cacheMapGiornateTreno.put(d,hid);
			}
			for(Entry<IDTreno,DatiTreno>eildt:io.mapTreni.entrySet()){
				IDTreno idT=eildt.getKey();
				if(idT.isTrenoSingolo()){
				    //E' di treno singolo
				    elaboraCachePeriodicitaTrenoSingolo(idT,eildt.getValue().getPercorsoTreno());
				}
		    }
			for(Entry<Integer,LinkedList<DatiFamigliaPercorsoLocalita>>eildpl:io.percorsoFamiglie.entrySet()){
				int idF=eildpl.getKey();
				// The route rebuild must have run, so that every family with a route has a set in
				// cacheTreniFamiglia.
				for(IDTreno idT:io.cacheTreniFamiglia.get(idF)){
					io.cacheMapPeriodicitaTreni.remove(idT);
				}
				LinkedList<DatiFamigliaPercorsoLocalita>percorsoFam=eildpl.getValue();
				elaboraCachePeriodicitaFamiglia(idF,percorsoFam);
			}
			// Connection bitmasks are computed from cacheMapPeriodicitaTreni, so they are rebuilt
			// once all intervals exist.
			invalidaCacheGiriTreno();
		}
		if(idTreno!=null){
			for(HashSet<IDTreno>setTreni:cacheMapGiornateTreno.values()){
				setTreni.remove(idTreno);
			}
			DatiTreno dt=io.mapTreni.get(idTreno);
			// A train gone from mapTreni just loses its intervals; the day sets were already
			// cleaned above.
			if(dt==null){
				io.cacheMapPeriodicitaTreni.remove(idTreno);
				return;//rimuovi idTreno, nel caso presente nella cache
			}else if(idTreno.isTrenoSingolo()){ // E' il treno singolo con id idTreno
				// A fresh empty set replaces the old intervals, so the recompute starts from
				// nothing.
				io.cacheMapPeriodicitaTreni.put(idTreno,new HashSet<IntervalloPercorsoGiorno>());//azzera le periodicità di idTreno
				LinkedList<DatiPercorsoLocalita>percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
				elaboraCachePeriodicitaTrenoSingolo(idTreno,percorso);					
			}else if(dt.attivo){
				//E' un treno di famiglia
				LinkedList<DatiFamigliaPercorsoLocalita>percorsoFam=
						io.percorsoFamiglie.get(idTreno.getIDFamiglia());
				// An active family train makes the whole family recompute, since family
				// periodicities are applied to all its trains together.
				elaboraCachePeriodicitaFamiglia(idTreno.getIDFamiglia(),percorsoFam);
			}else{
				//Treno di famiglia disattivato, rimuovi
				io.cacheMapPeriodicitaTreni.remove(idTreno);
			}
	        HashSet<Integer>corrispondenze=io.cacheMapGiriTreniTreno.get(idTreno);
	        if(corrispondenze!=null){
	        	// Copied because invalidaCacheGiriTreno(int) removes connection ids from the sets
	        	// in cacheMapGiriTreniTreno, this one included, while the loop runs.
	        	corrispondenze=new HashSet<Integer>(corrispondenze);
	            for(int idCorrispondenza:corrispondenze){
	            	io.cache.invalidaCacheGiriTreno(idCorrispondenza);
	            }
	        }
		}
		// A family not in mapFamiglie is skipped here; its entries are removed by the route
		// refresh.
		if(idFamiglia!=null && io.mapFamiglie.containsKey(idFamiglia)){
			for(IDTreno idT:io.cacheTreniFamiglia.get(idFamiglia)){
				io.cacheMapPeriodicitaTreni.remove(idT);	
			}
			for(HashSet<IDTreno>setTreni:cacheMapGiornateTreno.values()){
				Iterator<IDTreno>iIDT=setTreni.iterator();
				while(iIDT.hasNext()){
					IDTreno idT=iIDT.next();
					if(!idT.isTrenoSingolo() && idT.getIDFamiglia().intValue()==idFamiglia.intValue())
						iIDT.remove();
				}
			}
			LinkedList<DatiFamigliaPercorsoLocalita>percorsoFam=io.percorsoFamiglie.get(idFamiglia);
			elaboraCachePeriodicitaFamiglia(idFamiglia,percorsoFam);
	    	HashSet<Integer>corrispondenzeTot=new HashSet<Integer>();
			// Gathers the connections of every family train, so each is recomputed once even when
			// several trains share it.
			for(IDTreno idT:io.cacheTreniFamiglia.get(idFamiglia)){
				HashSet<Integer>corrispondenze=io.cacheMapGiriTreniTreno.get(idT);
				if(corrispondenze!=null) corrispondenzeTot.addAll(corrispondenze);
			}
			for(int idCorrispondenza:corrispondenzeTot){
				io.cache.invalidaCacheGiriTreno(idCorrispondenza);
			}
		}
	}

    /**
     * Computes the day intervals of one single train. An empty route yields none, and an inactive
     * train gets one interval over its whole route with every day false. An active train has each
     * periodicity entry cover passages from its daPassaggio up to the next entry's daPassaggio,
     * the last one up to the route end.
     */
    private void elaboraCachePeriodicitaTrenoSingolo(IDTreno idT,LinkedList<DatiPercorsoLocalita>percorso){
    	if(!idT.isTrenoSingolo())throw new IllegalArgumentException("Mi aspettavo un treno singolo!");
    	if(percorso == null)throw new IllegalArgumentException("Il percorso non può essere null");
        HashSet<IntervalloPercorsoGiorno>sipg=io.cacheMapPeriodicitaTreni.get(idT);
		if(sipg==null){
			sipg=new HashSet<IntervalloPercorsoGiorno>();
			io.cacheMapPeriodicitaTreni.put(idT,sipg);
		}else{
			sipg.clear();
		}
	  if(percorso.isEmpty())return;
	  if(io.mapTreni.get(idT).attivo){
	    LinkedList<DatiPeriodicitaTreno>ldpt=io.mapPeriodicitaTreni.get(idT);
	    if(ldpt!=null){
		    Iterator<DatiPeriodicitaTreno>idpt=ldpt.iterator();
		    while(idpt.hasNext()){
					DatiPeriodicitaTreno dpt=idpt.next();
					// Removes, from io.mapPeriodicitaTreni itself, entries starting at or after
					// the last passage. Example: with a 5-passage route, an entry with daPassaggio
					// 5 is removed.
					if(dpt.daPassaggio>=percorso.size()){
						idpt.remove();	
					}
		    }
			DatiPeriodicitaTreno dptPrecedente=null;
			for(DatiPeriodicitaTreno dpt:ldpt){
				if(dptPrecedente!=null){
					cicloTrenoSingolo(idT,percorso,dptPrecedente,dpt);
				}
				dptPrecedente=dpt;
			}
			if(dptPrecedente!=null){
				cicloTrenoSingolo(idT,percorso,dptPrecedente,null);
			}
	    }
	  }else{
			// An inactive train gets no entry in the day map.
			IntervalloPercorsoGiorno ipg=new IntervalloPercorsoGiorno(1,percorso.getLast().passaggio,
		    new boolean[io.trenoBase.datiScenario.durata]/*full false*/);
			sipg.add(ipg);
	  }
    }

	/**
	 * Turns one periodicity entry of a single train into day intervals and day-map entries. The
	 * start day is the departure time at the entry's first passage divided by 86400 (passages are
	 * 1-based). The end day is the arrival at the next entry's start, or at the route end. Days
	 * come from the entry's own occorrenze, or from the service periodicity in
	 * mapPeriodicitaServizi when occorrenze is null.
	 */
	private void cicloTrenoSingolo(IDTreno idT,LinkedList<DatiPercorsoLocalita>percorso
	    ,DatiPeriodicitaTreno dpt,DatiPeriodicitaTreno dptSuccessivo){
		if(percorso.size() < 2)return; //Non genero periodicita' per treni a passaggio singolo
		//TODO se un treno si avvera non partire/arrivare puntualmente, anche se di ora (es. 10.00) si ottiene giornataInizio !=
		//e quindi viene spezzata la periodicità? Verificare.
		int giornataInizio=percorso.get(dpt.daPassaggio-1).oraPartenza/86400;
		int giornataFine	=(dptSuccessivo==null)?percorso.getLast().oraArrivo/86400:
		percorso.get(dptSuccessivo.daPassaggio-1).oraArrivo/86400;
		//cambiano giornata tra partenza di dpl.daPassaggio
		//e arrivo all'ultimo passaggio o alla periodicità successiva
		HashSet<IntervalloPercorsoGiorno>sipg=io.cacheMapPeriodicitaTreni.get(idT);
		// Whole stretch within one day: a single interval, with the occorrenze shifted by the
		// start day when they are given.
		if(giornataInizio==giornataFine){
			/** tutto il treno cade nella stessa giornata */
			int daPassaggio=dpt.daPassaggio;
			int aPassaggio=(dptSuccessivo==null)?percorso.getLast().passaggio:dptSuccessivo.daPassaggio;
			if(dpt.occorrenze==null){
				IntervalloPercorsoGiorno ipg=new IntervalloPercorsoGiorno(
				    daPassaggio,aPassaggio,io.mapPeriodicitaServizi.get(dpt.idServizio),giornataInizio);
				sipg.add(ipg);
			}else{
				boolean[] giornate=CalcolatorePeriodicita.shiftOccorrenze(dpt.occorrenze,giornataInizio);
				IntervalloPercorsoGiorno ipg=new IntervalloPercorsoGiorno(daPassaggio,aPassaggio,giornate);
				sipg.add(ipg);
			}
		}else{
			/** va spezzato il percorso tra diverse giornate per ragioni di precisone **/
			//PUNTI DI SPLIT DATI DAI DA PASSAGGIO CHE SI SUSSEGUONO NEL PERCORSO
			LinkedList<Integer>separazioni=new LinkedList<Integer>();
			
			// Example: entry from passage 1 on a 4-passage route, departures at 82000 and 85000,
			// passage 3 at 88000 and final arrival at 90000. The split points are [0, 2, 4],
			// giving interval 1-2 on day 0 and 3-4 on day 1.
			int ultimoPassaggio=(dptSuccessivo==null)?percorso.getLast().passaggio:dptSuccessivo.daPassaggio;
			/** AGGIUNGI PUNTI DI SPEZZAMENTO PARTENZE STAZIONI INTERMEDIE PASSAGGIO / GIORNATE SIGNIFICATIVI **/
			int giornataPrecedente=giornataInizio;
			
			/** AGGIUNTA CONTROLLO PER PREVENTIVA AGGIUNTA DA PASSAGGIO **/
			separazioni.addLast(dpt.daPassaggio-1);
			
			// A split point is the index of the first passage whose departure, or arrival when
			// there is no departure, falls on a later day than the previous one.
			for(int x=dpt.daPassaggio-1;x<ultimoPassaggio;++x){
			    DatiPercorsoLocalita dpl=percorso.get(x);
			    int ora=dpl.oraPartenza!=null?dpl.oraPartenza:dpl.oraArrivo;
			    if(ora/86400>giornataPrecedente){
				    giornataPrecedente=ora/86400;
				    separazioni.addLast(dpl.passaggio-1);
			    }
			}
			/** AGGIUNTA CONTROLLO PER SUCCESSIVA AGGIUNTA A PASSAGGIO (oppure ultimo passaggio) **/
			int aPassaggio=(dptSuccessivo==null)?percorso.getLast().passaggio:dptSuccessivo.daPassaggio;
			// Closes the list with the last passage, unless the loop already added it.
			if(!separazioni.contains(aPassaggio))
				separazioni.addLast(aPassaggio);
			/** Crea intervalli giornata accorpando i punti separazioni derivati sopra **/
			int separazionePrecedente=-1;
			// Each consecutive pair of split points becomes one interval, and the day increases by
			// one per interval.
			int dd=giornataInizio;
		    for(int p:separazioni){
			    if(separazionePrecedente>=0){
			    	IntervalloPercorsoGiorno ipg;
					if(dpt.occorrenze==null){
						ipg=new IntervalloPercorsoGiorno(separazionePrecedente+1,p,io.mapPeriodicitaServizi.get(dpt.idServizio),dd);
					}else{
						boolean[] giornate=CalcolatorePeriodicita.shiftOccorrenze(dpt.occorrenze,dd);
						ipg=new IntervalloPercorsoGiorno(separazionePrecedente+1,p,giornate);
					}
					++dd;
				    sipg.add(ipg);
                }
			    separazionePrecedente=p;
		    }
	    }
        /** CACHEGIORNATETRENO **/
        boolean[] occorrenze=(dpt.occorrenze==null)
        	?io.mapPeriodicitaServizi.get(dpt.idServizio).getBitmask():dpt.occorrenze;
        // For each active day d, the days from d plus the start day to d plus the end day are
        // marked. Example: d=2, start 0, end 1 marks days 2 and 3; days outside the pre-created
        // range are skipped.
        for(int d=0;d<io.trenoBase.datiScenario.durata;++d){
            if(occorrenze[d]){
                for(int dd=d+giornataInizio;dd<=d+giornataFine;++dd){
                    if(cacheMapGiornateTreno.containsKey(dd)){
                        HashSet<IDTreno>hid=cacheMapGiornateTreno.get(dd);
                        hid.add(idT);
                    }
                }
            }
        }
	}
	
    /**
     * Ricalcola le periodicità e le giornate dei treni della famiglia a partire
     * dalle periodicità della famiglia.
     */
	private void elaboraCachePeriodicitaFamiglia(Integer idFamiglia,LinkedList<DatiFamigliaPercorsoLocalita>percorsoFam){
		LinkedList<DatiPeriodicitaFamiglia>ldpf=io.mapPeriodicitaFamiglie.get(idFamiglia);
    	DatiFamigliaTreni dft=io.mapFamiglie.get(idFamiglia);
    	// The family's train set comes from cacheTreniFamiglia, filled by the route pass.
    	HashSet<IDTreno>setTreniFamiglia=io.cacheTreniFamiglia.get(idFamiglia);
    	HashMap<IDTreno,DatiTrenoFamiglia>setDatiTreniFamiglia=new HashMap<IDTreno,DatiTrenoFamiglia>();
    	for(IDTreno idT:setTreniFamiglia){
    		setDatiTreniFamiglia.put(idT,(DatiTrenoFamiglia)io.mapTreni.get(idT));
    	}
    	if(percorsoFam==null||percorsoFam.isEmpty()){
    		return;//non fare niente
    	}
    	if(ldpf!=null&&!ldpf.isEmpty()){
    		for(IDTreno idT:setTreniFamiglia){
    			HashSet<IntervalloPercorsoGiorno>sipgPrec=io.cacheMapPeriodicitaTreni.get(idT);
    			if(sipgPrec!=null)sipgPrec.clear();
    		}
			DatiPeriodicitaFamiglia dpfPrecedente=null;
			for(DatiPeriodicitaFamiglia dpf:ldpf){
				if(dpfPrecedente!=null){			
					//cicla treni famiglia e loro corsa
					for(Entry<IDTreno,DatiTrenoFamiglia>eidtf:setDatiTreniFamiglia.entrySet()){
						IDTreno idT=eidtf.getKey();
						DatiTrenoFamiglia dtf=eidtf.getValue();
						int giornataInizio,giornataFine;
						// A normal corsa runs the family route forwards, starting at
						// partenzaPrimoTreno plus index times cadenza.
						if(dtf.progressivaTrenoFamiglia!=null){
							int shiftTreno=dft.partenzaPrimoTreno+dtf.progressivaTrenoFamiglia*dft.cadenza;
							giornataInizio=(percorsoFam.get(dpfPrecedente.daPassaggio-1).oraPartenza
									+shiftTreno)/86400;
							giornataFine=(percorsoFam.getLast().oraArrivo+shiftTreno)/86400;
						}else{
							// A symmetric corsa runs the route backwards, so times are mirrored
							// around the last arrival tdp: the periodicity's start station is
							// reached late and the route's last station is passed first.
							int tdp=percorsoFam.getLast().oraArrivo;				
							int shiftTreno=dft.partenzaPrimoTrenoSimmetrico+dtf.progressivaTrenoFamigliaSimmetrico*dft.cadenza;
						        if (percorsoFam.size()>1) { //TODO non calcolare la periodicità se il percorso famiglia ha treni ad un altro passaggio...!
							giornataFine=(tdp-percorsoFam.get(dpfPrecedente.daPassaggio-1).oraPartenza
									+shiftTreno)/86400;
							giornataInizio=(tdp-percorsoFam.getLast().oraArrivo+shiftTreno)/86400;
						        } else {
							    // On a single-station route the day comes from the shift alone.
							    giornataFine = giornataInizio = shiftTreno/86400;
						        }
						}
						elaboraCachePeriodicitaFamiglia2(idT,giornataInizio,giornataFine,dpfPrecedente,dpf);
					}							
				}
				dpfPrecedente=dpf;
			}
			// The last periodicity reaches the end of the route, so its successor is null.
			if(dpfPrecedente!=null){//ciclo residuale dell'ultima periodicità
				//cicla treni famiglia e loro corsa
				for(Entry<IDTreno,DatiTrenoFamiglia>eidtf:setDatiTreniFamiglia.entrySet()){
					IDTreno idT=eidtf.getKey();
					DatiTrenoFamiglia dtf=eidtf.getValue();
					int giornataInizio,giornataFine;
					if(dtf.progressivaTrenoFamiglia!=null){
						int shiftTreno=dft.partenzaPrimoTreno+dtf.progressivaTrenoFamiglia*dft.cadenza;
                        if (percorsoFam.size() > 1) {
							giornataInizio=(percorsoFam.get(dpfPrecedente.daPassaggio-1).oraPartenza
									+shiftTreno)/86400;
							giornataFine=(percorsoFam.getLast().oraArrivo+shiftTreno)/86400;
						} else {
							giornataFine = giornataInizio = shiftTreno/86400;
						}
					}else{
						// tdp stays 0 for a single-station route, which has no final arrival to
						// mirror around.
						int tdp = 0;
						if (percorsoFam.size() > 1) { //TODO non calcolare la periodicità se il percorso famiglia ha treni ad un altro passaggio...!
							tdp=percorsoFam.getLast().oraArrivo;				
						}
						int shiftTreno=dft.partenzaPrimoTrenoSimmetrico+dtf.progressivaTrenoFamigliaSimmetrico*dft.cadenza;
						giornataFine=(tdp-percorsoFam.get(dpfPrecedente.daPassaggio-1).oraPartenza
								+shiftTreno)/86400;
						giornataInizio=shiftTreno/86400;
					}
					elaboraCachePeriodicitaFamiglia2(idT,giornataInizio,giornataFine,dpfPrecedente,null);
				}
			}
    	}
	}

	/**
	 * Adds one family train's days and intervals for one periodicity. A service id unknown in
	 * mapPeriodicitaServizi adds nothing. The day map is filled even when the train's route has
	 * fewer than two passages and gets no interval.
	 */
	private void elaboraCachePeriodicitaFamiglia2(IDTreno idT,int giornataInizio,
			int giornataFine,DatiPeriodicitaFamiglia dpf,DatiPeriodicitaFamiglia dpfSuccessivo){
		if(!io.mapPeriodicitaServizi.containsKey(dpf.idServizio))return;
		IDatiPeriodicitaServizio dps=io.mapPeriodicitaServizi.get(dpf.idServizio);
		/** CACHEGIORNATETRENO **/
		for(int d=0;d<io.trenoBase.datiScenario.durata;++d){
			if(dps.getBitmask()[d]){
				for(int dd=d+giornataInizio;dd<=d+giornataFine;++dd){
					if(cacheMapGiornateTreno.containsKey(dd)){
						HashSet<IDTreno>hid=cacheMapGiornateTreno.get(dd);
						hid.add(idT);
					}
				}
			}
		}
		/** CACHEPERIODICITÀ*/
		HashSet<IntervalloPercorsoGiorno>sipg=io.cacheMapPeriodicitaTreni.get(idT);
		if(sipg==null){
			sipg=new HashSet<IntervalloPercorsoGiorno>();
			io.cacheMapPeriodicitaTreni.put(idT,sipg);
		}
		LinkedList<DatiPercorsoLocalita>percorso=io.mapTreni.get(idT).getPercorsoTreno();
		if(percorso==null||percorso.size()<2)return; //Non genero periodicita' per treni a passaggio singolo
		if(giornataInizio==giornataFine){
			//tutto il treno cade nella stessa giornata 
			int daPassaggio=dpf.daPassaggio;
			int aPassaggio=(dpfSuccessivo==null)?percorso.getLast().passaggio:dpfSuccessivo.daPassaggio;
			IntervalloPercorsoGiorno ipg=new IntervalloPercorsoGiorno(
					daPassaggio,aPassaggio,dps,giornataInizio);
			sipg.add(ipg);
		}else{
			// Unlike the single-train case, split points are passage numbers and the boundary
			// passage closes one interval and opens the next. Example: start 1, day change at
			// passage 3 and end 4 give [1, 3, 4], so 1-3 on the start day and 3-4 on the next.
			LinkedList<Integer>separazioni=new LinkedList<Integer>();
			int ultimoPassaggio=(dpfSuccessivo==null)?percorso.getLast().passaggio:dpfSuccessivo.daPassaggio;
			int giornataPrecedente=giornataInizio;
			separazioni.addLast(dpf.daPassaggio);
			for(int x=dpf.daPassaggio-1;x<ultimoPassaggio;++x){
				DatiPercorsoLocalita dpl=percorso.get(x);
				int ora=dpl.oraPartenza!=null?dpl.oraPartenza:dpl.oraArrivo;
				if(ora/86400>giornataPrecedente){
					giornataPrecedente=ora/86400;
					separazioni.addLast(dpl.passaggio);
				}
			}
			separazioni.addLast(dpfSuccessivo==null?percorso.getLast().passaggio:dpfSuccessivo.daPassaggio);
			//crea intervalli su giornTreno da punto1 a punto2
			int separazionePrecedente=-1;
			int dd=giornataInizio;
		    for(int p:separazioni){
			    // The first element only seeds separazionePrecedente; intervals start from the
			    // second one.
			    if(separazionePrecedente>0){
				    IntervalloPercorsoGiorno ipg=new IntervalloPercorsoGiorno(separazionePrecedente,p,dps,dd);
					++dd;
				    sipg.add(ipg);
			    }
			    separazionePrecedente=p;
		    }
	    }
	}

	/**
	 * Maps train numbers to trains. The full rebuild registers every number of single trains and
	 * the computed number of family trains. On a clash it renames the later number with a marker,
	 * records the change, and restarts the whole rebuild, once per clash. A partial refresh drops
	 * the train's or family's entries and re-adds them, throwing NumeroTrenoDuplicatoException on
	 * a clash; entries added before the clash remain.
	 */
	public void invalidaCacheNumeriTreno(IDTreno idTreno,Integer idFamiglia)throws NumeroTrenoDuplicatoException{
		if(idTreno!=null && idFamiglia!=null)throw new IllegalArgumentException("idTreno!=null && idFamiglia!=null");
		if(idTreno==null&&idFamiglia==null){
			io.cacheMapNumeriTreno.clear();
			for(Entry<IDTreno,DatiTreno>eidt:io.mapTreni.entrySet()){
				if(eidt.getValue() instanceof DatiTrenoSingolo){
					for(DatiCambioNumero dcn:((DatiTrenoSingolo)eidt.getValue()).cambiNumero){
						// A number counts as free if unmapped or already mapped to this same
						// train, since a train may list one number more than once.
						if(dcn.numero!=null && (io.cacheMapNumeriTreno.get(dcn.numero)==null || io.cacheMapNumeriTreno.get(dcn.numero).equals(eidt.getKey()))){
							io.cacheMapNumeriTreno.put(dcn.numero,eidt.getKey());
						}else if(dcn.numero!=null){
							// Example: two single trains both numbered 123 leave the second one
							// seen as 123 with the marker appended, marked in treniModificati, and
							// the rebuild runs again.
							dcn.numero=dcn.numero+"###duplicate###";
							io.treniModificati.add(eidt.getKey());
							invalidaCacheNumeriTreno(null,null);
							return;
						}
					}
				}else{
					DatiTrenoFamiglia dtf=(DatiTrenoFamiglia)eidt.getValue();
					String numero=io.treni.getNumeroTreno(eidt.getKey(),dtf);
					if(numero!=null && (io.cacheMapNumeriTreno.get(numero)==null || io.cacheMapNumeriTreno.get(numero).equals(eidt.getKey()))){
						io.cacheMapNumeriTreno.put(numero,eidt.getKey());
					}else if(numero!=null){
						// For a family train the marked number is stored in the train's
						// numeroTreno and the family is recorded as modified.
						dtf.numeroTreno=numero+"###duplicate###";
						io.famiglieModificate.add(dtf.idFamiglia);
						invalidaCacheNumeriTreno(null,null);
						return;
					}
				}
			}
		}else{
			if(idTreno!=null){
				for(Iterator<Entry<String,IDTreno>>iESI=io.cacheMapNumeriTreno.entrySet().iterator();
						iESI.hasNext();){
					if(iESI.next().getValue().equals(idTreno))iESI.remove();
				}
				DatiTreno dt=io.mapTreni.get(idTreno);
				if(dt instanceof DatiTrenoSingolo){
					for(DatiCambioNumero dcn:((DatiTrenoSingolo)dt).cambiNumero){
						if(dcn.numero!=null && (io.cacheMapNumeriTreno.get(dcn.numero)==null || io.cacheMapNumeriTreno.get(dcn.numero).equals(idTreno))){
							io.cacheMapNumeriTreno.put(dcn.numero,idTreno);
						}else{
							throw new NumeroTrenoDuplicatoException("Un treno ha lo stesso numero di un altro treno");
						}
					}
				}
			}
			if(idFamiglia!=null){
				for(Iterator<Entry<String,IDTreno>>iESI=io.cacheMapNumeriTreno.entrySet().iterator();
						iESI.hasNext();){
					Entry<String,IDTreno>esi=iESI.next();
					// Objects.equals because single-train ids may give a null family.
					if(Objects.equals(esi.getValue().getIDFamiglia(),idFamiglia))iESI.remove();
				}
				if(io.mapFamiglie.containsKey(idFamiglia)){
					HashSet<IDTreno>setTreni=io.cacheTreniFamiglia.get(idFamiglia);
					// With no cached set, the family's trains are gathered from mapTreni by
					// idFamiglia and stored in the cache.
					if(setTreni==null){
						setTreni=new HashSet<IDTreno>();
						io.cacheTreniFamiglia.put(idFamiglia,setTreni);
						for(Entry<IDTreno,DatiTreno>eidt:io.mapTreni.entrySet()){
							if(eidt.getValue() instanceof DatiTrenoFamiglia){
								DatiTrenoFamiglia dtf=(DatiTrenoFamiglia)eidt.getValue();
								if(dtf.idFamiglia==idFamiglia.intValue()){
									setTreni.add(eidt.getKey());
								}
							}
						}		
					}
					for(IDTreno idT:setTreni){
						DatiTrenoFamiglia dtf=(DatiTrenoFamiglia)io.mapTreni.get(idT);
						if(dtf!=null){
							String numero=io.treni.getNumeroTreno(idT,dtf);
							if(numero!=null && (io.cacheMapNumeriTreno.get(numero)==null || io.cacheMapNumeriTreno.get(numero).equals(idT))){
								io.cacheMapNumeriTreno.put(numero,idT);
							}else{
								throw new NumeroTrenoDuplicatoException("Un treno di questa famiglia ha lo stesso numero di un altro treno");
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Ricalcola i nomi delle famiglie una ad una, elemento per elemento
	 */
	public void invalidaCacheNomiFamiglia(Integer idFamiglia){
	    if(idFamiglia==null){
	    	io.cacheMapNomiFamiglia.clear();
	    	for(DatiFamigliaTreni dft:io.mapFamiglie.values()){
	    		// A family with no description, or with a description already used by another
	    		// family, makes the rebuild throw.
	    		if(dft.descrizione==null ||
	    				(io.cacheMapNomiFamiglia.get(dft.descrizione)!=null && io.cacheMapNomiFamiglia.get(dft.descrizione).intValue()!=dft.idFamiglia)
	    		){
	    			System.out.println("Errore irreversibile: famiglia senza descrizione");
					throw new IllegalStateException("Errore irreversibile: famiglia senza descrizione");
	    		}
	    		io.cacheMapNomiFamiglia.put(dft.descrizione,dft.idFamiglia);
	    	}
	    }else{
	    	//rimuovi da cache elementi che hanno id cache
	    	for(Iterator<Entry<String,Integer>>iESI=io.cacheMapNomiFamiglia.entrySet().iterator();
	    		iESI.hasNext();){
	    		// Drops every description mapped to this id, so a renamed family leaves no stale
	    		// name before its current one is added.
	    		if(iESI.next().getValue().intValue()==idFamiglia.intValue())iESI.remove();
	    	}
	    	DatiFamigliaTreni dft=io.mapFamiglie.get(idFamiglia);
	    	if(dft!=null){
	    		if(dft.descrizione==null ||
	    				(io.cacheMapNomiFamiglia.get(dft.descrizione)!=null && io.cacheMapNomiFamiglia.get(dft.descrizione).intValue()!=dft.idFamiglia)
	    		){
	    			System.out.println("Errore irreversibile: famiglia senza descrizione");
					throw new IllegalStateException("Errore irreversibile: famiglia senza descrizione");
	    		}
				io.cacheMapNomiFamiglia.put(dft.descrizione, idFamiglia);
			}
	    }
	}
	
	// Ricalcola cache
	public void invalidaCachePercorsoFamiglia(Integer idFamiglia){
		if (idFamiglia == null) {
			io.cacheMapPercorsoFamiglie.clear();
			for (LinkedList<DatiFamigliaPercorsoLocalita> ldfpl : io.percorsoFamiglie.values()) {
				for (DatiFamigliaPercorsoLocalita dfpl : ldfpl) {
					if (dfpl.datiFamigliaPercorsoArco != null) {
						HashSet<Integer> si = io.cacheMapPercorsoFamiglie.get(dfpl.datiFamigliaPercorsoArco.idArco);
						if(si==null){
							si=new HashSet<Integer>();
							io.cacheMapPercorsoFamiglie.put(dfpl.datiFamigliaPercorsoArco.idArco, si);
						}
						si.add(dfpl.idFamiglia);
						si = io.cacheMapPercorsoFamiglie.get(dfpl.datiFamigliaPercorsoArco.idArcoInverso);
						if(si==null){
							si=new HashSet<Integer>();
							io.cacheMapPercorsoFamiglie.put(dfpl.datiFamigliaPercorsoArco.idArcoInverso, si);
						}
						si.add(dfpl.idFamiglia);
					}
				}
			}
		} else {
			// rimuovi da cache elementi che hanno da modificare
			for (Iterator<Entry<Integer, HashSet<Integer>>> ieisi = io.cacheMapPercorsoFamiglie.entrySet().iterator(); ieisi.hasNext();) {
				Entry<Integer, HashSet<Integer>> eisi = ieisi.next();
				eisi.getValue().remove(idFamiglia);
				if (eisi.getValue().isEmpty()) ieisi.remove();
			}
			/* Parte replicata da sopra per creazione cache */
			LinkedList<DatiFamigliaPercorsoLocalita> ldfpl = io.percorsoFamiglie.get(idFamiglia);
			if (ldfpl != null) {
				for (DatiFamigliaPercorsoLocalita dfpl : ldfpl) {
					if (dfpl.datiFamigliaPercorsoArco != null) {
						HashSet<Integer> si = io.cacheMapPercorsoFamiglie.get(dfpl.datiFamigliaPercorsoArco.idArco);
						if (si == null) {
							si = new HashSet<Integer>();
							io.cacheMapPercorsoFamiglie.put(dfpl.datiFamigliaPercorsoArco.idArco, si);
						}
						si.add(dfpl.idFamiglia);
						si = io.cacheMapPercorsoFamiglie.get(dfpl.datiFamigliaPercorsoArco.idArcoInverso);
						if (si == null) {
							si = new HashSet<Integer>();
							io.cacheMapPercorsoFamiglie.put(dfpl.datiFamigliaPercorsoArco.idArcoInverso, si);
						}
						si.add(dfpl.idFamiglia);
					}
				}
			}
		}
	}

	/**
	 * Builds a log text with the connection id, the station's default description and the numbers
	 * of arriving and departing trains; used only in messages.
	 */
	private String getDescrizioneConnection(DatiTrenoCorrispondente dtc) {
		
		// connection ID + station + ingoing + outgoing
		return "(id = " 
				+ dtc.getIDCorrispondenza()
				+ ", station "
				+ io.getInfrastruttura().mapLocalita().get(dtc.idLocalita).getDescrizioneDefault() 
				+ ", IN trains = "
				+ "[" +  String.join(", ", dtc.idTreniInArrivo.stream().map(tpc -> io.getTreni().getNumeroTreno(tpc.getIDTreno())).collect(Collectors.toList())) + "]" 
				+ ", OUT trains = "
				+ "[" +  String.join(", ", dtc.idTreniInPartenza.stream().map(tpc -> io.getTreni().getNumeroTreno(tpc.getIDTreno())).collect(Collectors.toList())) + "]" 
				+ ")";
		
	}
 
	//Ricalcola l'intera cache su elementi vecchi
	public void invalidaCacheGiriTreno(){

		io.cacheMapGiriTreniTreno = new HashMap<>(); // cacheMapGiriTreniTreno : Mappa che associa ad un id_treno, gli id_corrispondenze in cui è indicato questo treno
		io.cacheMapGiriTreniLocalita = new HashMap<>(); // cacheMapGiriTreniLocalita : Mappa che associa una stazione ad una lista di id_corrispondenze di cui quella stazione fa parte

		HashSet<Integer> setCorrispondenzeDaEliminare = new HashSet();
		
		// Connections that fail are collected first and removed after the loop, since removing
		// from mapGiriTreni while iterating its values would throw
		// ConcurrentModificationException.
		for(DatiTrenoCorrispondente dtc:io.mapGiriTreni.values()){
			HashSet<Integer> set = cicloInvalidaCacheGiriTreno(dtc);
			setCorrispondenzeDaEliminare.addAll(set);
		}
		
		if (!setCorrispondenzeDaEliminare.isEmpty()) {
			for (int idCorrispondenza : setCorrispondenzeDaEliminare){
				io.mapGiriTreni.remove(idCorrispondenza);
				io.mapManovre.remove(idCorrispondenza);
			}
			io.corrispondenzeModificate.addAll(setCorrispondenzeDaEliminare);
			System.err.println("Deleted turnarounds: " +  setCorrispondenzeDaEliminare.toString());

		}

	}
	
	/***
	 * Invalida la porzione di cache relativa al giro di una CORRISPONDENZA
	 * @param idCorrispondenza
	 */
	public void invalidaCacheGiriTreno(int idCorrispondenza){


		/*
		 * TODO efficienza: cercare mappa collegata per idCorrispondenza
		 */
		for(HashSet<Integer> sInt:io.cacheMapGiriTreniTreno.values()){
			for(Iterator<Integer> iInt=sInt.iterator();iInt.hasNext();){
				Integer i=iInt.next();
				// i is unboxed here, so the comparison is by value.
				if(i==idCorrispondenza)iInt.remove();
			}
		}
		for(HashSet<Integer> sInt:io.cacheMapGiriTreniLocalita.values()){
			for(Iterator<Integer> iInt=sInt.iterator();iInt.hasNext();){
				Integer i=iInt.next();
				if(i==idCorrispondenza)iInt.remove();
			}
		}
		DatiTrenoCorrispondente dtc=io.mapGiriTreni.get(idCorrispondenza);
		// A connection already gone from mapGiriTreni stays only removed.
		if(dtc==null)return;
		
		boolean errore = !cicloInvalidaCacheGiriTreno(dtc).isEmpty();
		if(errore){
			for(TrenoPassaggioCorrispondenza tp:dtc.idTreniInArrivo){
				HashSet<Integer> giriTreno=io.cacheMapGiriTreniTreno.get(tp.getIDTreno());
				if(giriTreno!=null)giriTreno.remove(idCorrispondenza);
			}
			for(TrenoPassaggioCorrispondenza tp:dtc.idTreniInPartenza){
				HashSet<Integer> giriTreno=io.cacheMapGiriTreniTreno.get(tp.getIDTreno());
				if(giriTreno!=null)giriTreno.remove(idCorrispondenza);
			}
			io.mapGiriTreni.remove(idCorrispondenza);
			io.mapManovre.remove(idCorrispondenza);
			if(io.cacheMapGiriTreniLocalita.containsKey(dtc.idLocalita)){
				io.cacheMapGiriTreniLocalita.get(dtc.idLocalita).remove(idCorrispondenza);
			}
			if(dtc.isNuovo()) io.corrispondenzeModificate.remove(idCorrispondenza);
			else 			  io.corrispondenzeModificate.add(idCorrispondenza);
		}
		
	}


	/**
	 * Calcola il giro della singola connection utilizzando la cache dei treni
	 * @param dtc
	 * @return gli id delle corrispondenze da eliminare
	 */
	private HashSet<Integer> cicloInvalidaCacheGiriTreno(DatiTrenoCorrispondente dtc) {

		HashSet<Integer> setCorrispondenzeDaEliminare = new HashSet<Integer>();


		Integer primoBinarioNonNull=null;
		HashSet<Integer> binariFissi = new HashSet<>();
		HashSet<Integer>stazioni=new HashSet<Integer>();


		// ID Tutti i treni in arrivo
		for(TrenoPassaggioCorrispondenza tp:dtc.idTreniInArrivo){
			// A missing train marks the connection for deletion, but checking goes on for the
			// other trains.
			if(io.mapTreni.containsKey(tp.getIDTreno())){
				DatiPercorsoLocalita dpl=io.getViste().leggiDatiTrenoPassaggio(tp.getIDTreno(),tp.getPassaggio());
				if(dpl==null){
					System.out.println("Connection "+getDescrizioneConnection(dtc)+" has wrong pass " + tp.getPassaggio() + 
							" reference for incoming train "+io.getTreni().getNumeroTreno(tp.getIDTreno()));
					setCorrispondenzeDaEliminare.add(dtc.getIDCorrispondenza());
				}else{
					stazioni.add(dpl.idLocalita);
					Integer idBinarioPiazzamento = io.getTreni().getIdBinarioPiazzamentoCalcolato(dpl.idTreno,dpl.passaggio);
					if(idBinarioPiazzamento!=null){
						if(primoBinarioNonNull==null)primoBinarioNonNull=idBinarioPiazzamento;
						// A track that isPiazzamentoCalcolato reports as not computed counts as
						// fixed.
						if(!io.getTreni().isPiazzamentoCalcolato(dpl.idTreno,dpl.passaggio)) binariFissi.add(idBinarioPiazzamento);
					}
				}
			}else{
				System.out.println("Removing connection "+getDescrizioneConnection(dtc)
				+" due to train id not found");
				setCorrispondenzeDaEliminare.add(dtc.getIDCorrispondenza());
			}
		}

		// ID Tutti i treni in partenza
		for(TrenoPassaggioCorrispondenza tp:dtc.idTreniInPartenza){
			if(io.mapTreni.containsKey(tp.getIDTreno())){
				DatiPercorsoLocalita dpl=io.getViste().leggiDatiTrenoPassaggio(tp.getIDTreno(),tp.getPassaggio());
				if(dpl==null){
					System.out.println("Connection "+getDescrizioneConnection(dtc)+" has wrong pass " + tp.getPassaggio()+" reference for outgoing train #" + 
							io.getTreni().getNumeroTreno(tp.getIDTreno()));
					setCorrispondenzeDaEliminare.add(dtc.getIDCorrispondenza());
				}else{
					stazioni.add(dpl.idLocalita);
					Integer idBinarioPiazzamento = io.getTreni().getIdBinarioPiazzamentoCalcolato(dpl.idTreno,dpl.passaggio);
					if(idBinarioPiazzamento!=null){
						if(primoBinarioNonNull==null)primoBinarioNonNull=idBinarioPiazzamento;
						if(!io.getTreni().isPiazzamentoCalcolato(dpl.idTreno,dpl.passaggio)) binariFissi.add(idBinarioPiazzamento);
					}
				}
			}else{
				System.out.println("Removing connection "+getDescrizioneConnection(dtc)
				+" due to train id not found");
				setCorrispondenzeDaEliminare.add(dtc.getIDCorrispondenza());
			}
		}
		
		// Rejected when tracks disagree, when no track is known, or when the passages span zero or
		// several stations.
		if((binariFissi.size()>1||primoBinarioNonNull==null||stazioni.size()!=1)){
			System.out.println("Removing connection "+getDescrizioneConnection(dtc)
			+" due to "+(binariFissi.size()!=1?"track not found ":"")+(stazioni.size()!=1?"station not found ":"")
			);
			setCorrispondenzeDaEliminare.add(dtc.getIDCorrispondenza());
		}else{
			int idBinarioDellaConnection;
			if (binariFissi.size() > 0) {
				idBinarioDellaConnection = binariFissi.iterator().next();
			} else {
				idBinarioDellaConnection = primoBinarioNonNull; //per associare un binario alla corrispondenza
			}
			// The table entries for trains and station are made before the bitmask check, so a
			// later error leaves them in place for the caller to clean.
			dtc.setIDBinario(idBinarioDellaConnection);
			//Calcola cacheMapGiriTreniTreno
			for(TrenoPassaggioCorrispondenza tp:dtc.idTreniInArrivo){
				HashSet<Integer>hsi=io.cacheMapGiriTreniTreno.get(tp.getIDTreno());
			    if(hsi==null){
			        hsi=new HashSet<Integer>();
			        io.cacheMapGiriTreniTreno.put(tp.getIDTreno(),hsi);
			    }
			    hsi.add(dtc.getIDCorrispondenza());
		    }
			for(TrenoPassaggioCorrispondenza tp:dtc.idTreniInPartenza){
			    HashSet<Integer>hsi=io.cacheMapGiriTreniTreno.get(tp.getIDTreno());
			    if(hsi==null){
			        hsi=new HashSet<Integer>();
			        io.cacheMapGiriTreniTreno.put(tp.getIDTreno(),hsi);
			    }
			    hsi.add(dtc.getIDCorrispondenza());
		    }
		    HashSet<Integer>hdtc=io.cacheMapGiriTreniLocalita.get(dtc.idLocalita);
		    if(hdtc==null){
		        hdtc=new HashSet<Integer>();
		        io.cacheMapGiriTreniLocalita.put(dtc.idLocalita,hdtc);
		    }
		    hdtc.add(dtc.getIDCorrispondenza());
		    
			// Ricalcola offset e bitmask della corrispondenza
		    boolean errore=ricalcolaOffsetEBitmask(dtc);
		    if(errore) {
				System.out.println("Removing connection "+getDescrizioneConnection(dtc)
				+" due to error recalculating offset and bitmask");
				setCorrispondenzeDaEliminare.add(dtc.getIDCorrispondenza());
			
			}
		}
		return setCorrispondenzeDaEliminare;
	}
	
	/**
	 * Maps each rolling-stock item to every train whose composition changes include it, rebuilt
	 * from scratch over mapTreni.
	 */
	public void invalidaCacheRotabili() {
		io.cacheMapRotabileTreni.clear();
		for(IDTreno idTreno:io.mapTreni.keySet()) {
			List<IDatiCambioComposizioneTreno> ldcc = io.mapTreni.get(idTreno).getComposizioneTreno(true);
			for(IDatiCambioComposizioneTreno dcc:ldcc) {
				List<IDatiRotabiliTreno>ldr=dcc.getRotabili();
				for(IDatiRotabiliTreno dr:ldr) {
					IDatiRotabile rotabile=dr.getRotabile();
					HashSet<IDTreno>setT=io.cacheMapRotabileTreni.get(rotabile);
					if(setT==null) {
						setT=new HashSet<IDTreno>();
						io.cacheMapRotabileTreni.put(rotabile,setT);
					}
					setT.add(idTreno);
				}
			}
		}
	}
	
	/**
	 *  ricalcola offset e bitmask
	 *  - La bitmask visibile nell'interfaccia è la (AND) bitmaskTreni PER TUTTI I TIPI DI PASSAGGIO
	 *  - L'offset giornata è associato ai singoli passaggi della interconnessione:
	 *  	- Trova il treno che con la sua offset giornata è compatibile con tutti gli altri.
	 *  	- Se nessun treno è compatibile con tutti gli altri, la bitmask si calcola in OR
	 *  	  sui treni e i singoli treni riportano tutti offset 0.
	 * @param dtc
	 * @return true se si verifica qualche errore.
	 */
	private boolean ricalcolaOffsetEBitmask(DatiTrenoCorrispondente dtc){
		TrenoPassaggioCorrispondenza tpMigliore=null;
		int durataMigliore=Integer.MAX_VALUE;
		//trova il treno compatibile con tutti gli altri con durata min(il più corto)
		for(TrenoPassaggioCorrispondenza tpArr:dtc.idTreniInArrivo){
			TrenoPassaggioCorrispondenza ultimoTP=null;
			Integer oraZero=getOraNoArrotondare24h(tpArr, true);
			// Any missing arrival or departure time counts as an error.
			if (oraZero==null) return true;
		    TreeSet<Integer> orari=new TreeSet<Integer>();
		    for(TrenoPassaggioCorrispondenza tp:dtc.idTreniInArrivo){
				Integer ora=getOraNoArrotondare24h(tp,true);
				if(ora==null) return true;
		        if(ora<oraZero)ora+=86400;
		        orari.add(ora);
		        // Each time is compared with the current maximum after insertion, so on equal
		        // times the train seen later becomes ultimoTP.
		        if(ora.intValue()==orari.last().intValue())ultimoTP=tp;
		    }
			for(TrenoPassaggioCorrispondenza tp:dtc.idTreniInPartenza){
				Integer ora=getOraNoArrotondare24h(tp,false);
				if (ora==null) return true;
				if (ora<oraZero) ora+=86400;
				orari.add(ora);
				if (ora.intValue()==orari.last().intValue())ultimoTP=tp;
			}
			//verifica che il treno più ultimo sia in partenza, così da poter calcolare l'offserGiornata associata...
			if(dtc.idTreniInPartenza.contains(ultimoTP)){
				int durata=orari.last()-oraZero;
				if(durata<durataMigliore){
					durataMigliore=durata;
					tpMigliore=tpArr;
				}
			}
		}
		if(tpMigliore!=null){
			//ha trovato una durata minima della corrispondenza con un treno in arrivo
			boolean[] bitmask=new boolean[io.trenoBase.datiScenario.durata];
			for(int giorno=0;giorno<io.trenoBase.datiScenario.durata;++giorno){
				bitmask[giorno]=true;
			}
			int oraZero=getOraNoArrotondare24h(tpMigliore, true);
			for(TrenoPassaggioCorrispondenza tpArr:dtc.idTreniInArrivo){
				// A train with no intervals leaves the bitmask unchanged.
				HashSet<IntervalloPercorsoGiorno>setIPG=io.cacheMapPeriodicitaTreni.getOrDefault(tpArr.getIDTreno(),new HashSet<IntervalloPercorsoGiorno>());
				// A train with no entry in cacheMapPeriodicitaTreni is read as having no
				// intervals.
				for(IntervalloPercorsoGiorno ipg:setIPG){
					// The passage must lie within the interval, both ends included, so a boundary
					// passage shared by two intervals is checked against both.
					if(tpArr.getPassaggio()>=ipg.daPassaggio&&tpArr.getPassaggio()<=ipg.aPassaggio){
						int oraArr=getOraNoArrotondare24h(tpArr, true);
						int offset=0;
						// A time earlier than the reference belongs to the next day, so the
						// train's days are read one day ahead. Example: B above gets offset 1, so
						// day g reads its day g+1, and the last scenario day becomes false.
						if(oraArr<oraZero)offset=1;
						tpArr.offsetGiornata=offset;
						for(int giorno=0;giorno<io.trenoBase.datiScenario.durata;++giorno){
							if(giorno+offset<io.trenoBase.datiScenario.durata)
								bitmask[giorno]&=ipg.getGiornate()[giorno+offset];
							else
								bitmask[giorno]=false;
						}
					}
				}
			}
			for(TrenoPassaggioCorrispondenza tpDep:dtc.idTreniInPartenza){
			    HashSet<IntervalloPercorsoGiorno>setIPG=io.cacheMapPeriodicitaTreni.getOrDefault(tpDep.getIDTreno(),new HashSet<IntervalloPercorsoGiorno>());
					for(IntervalloPercorsoGiorno ipg:setIPG){
					if(tpDep.getPassaggio()>=ipg.daPassaggio&&tpDep.getPassaggio()<=ipg.aPassaggio){
						int oraDep=getOraNoArrotondare24h(tpDep, false);
						int offset=0;
						if(oraDep<oraZero)offset=1;
						tpDep.offsetGiornata=offset;
						for(int giorno=0;giorno<io.trenoBase.datiScenario.durata;++giorno){
							if(giorno+offset<io.trenoBase.datiScenario.durata)
								bitmask[giorno]&=ipg.getGiornate()[giorno+offset];
							else
								bitmask[giorno]=false;
						}
					}
				}
			}
			dtc.bitmask=bitmask;
		}else{
			// Without a reference train, a connection with no manoeuvre in mapManovre is an error;
			// one with a manoeuvre falls back to OR over the trains' days, with every offset set
			// to 0.
			if(!io.mapManovre.containsKey(dtc.getIDCorrispondenza())){
				System.out.println("Giro contenente errori? Treno"+dtc.idTreniInArrivo+" "+dtc.idTreniInPartenza);
				/* TODO 
				 * TODO qui invece che eliminare le connection poste sul nulla, sarebbe il caso di creare una manovra 
				 */
				return true;
			}
			// The bitmask starts all false (Java default) and is then OR-ed with the days of every train.
			boolean[] bitmask=new boolean[io.trenoBase.datiScenario.durata];
			for(TrenoPassaggioCorrispondenza tpArr:dtc.idTreniInArrivo){
				HashSet<IntervalloPercorsoGiorno>setIPG=io.cacheMapPeriodicitaTreni.getOrDefault(tpArr.getIDTreno(),new HashSet<IntervalloPercorsoGiorno>());
				for(IntervalloPercorsoGiorno ipg:setIPG){
					if(tpArr.getPassaggio()>=ipg.daPassaggio&&tpArr.getPassaggio()<=ipg.aPassaggio){						
						for(int giorno=0;giorno<io.trenoBase.datiScenario.durata;++giorno){
							bitmask[giorno]|=ipg.getGiornate()[giorno];
						}
					}
				}
				tpArr.offsetGiornata=0;
			}
			for(TrenoPassaggioCorrispondenza tpDep:dtc.idTreniInPartenza){
			    HashSet<IntervalloPercorsoGiorno>setIPG=io.cacheMapPeriodicitaTreni.getOrDefault(tpDep.getIDTreno(),new HashSet<IntervalloPercorsoGiorno>());
					for(IntervalloPercorsoGiorno ipg:setIPG){
					if(tpDep.getPassaggio()>=ipg.daPassaggio&&tpDep.getPassaggio()<=ipg.aPassaggio){						
						for(int giorno=0;giorno<io.trenoBase.datiScenario.durata;++giorno){
							bitmask[giorno]|=ipg.getGiornate()[giorno];
						}
					}
				}
				tpDep.offsetGiornata=0;
			}
			dtc.bitmask=bitmask;
		}
		return false;
	}
	
	/**
	 * The same time folded into one day: 90000 becomes 3600.
	 */
	private Integer getOra(TrenoPassaggioCorrispondenza tp,boolean arrivo){
		Integer ora=getOraNoArrotondare24h(tp,arrivo);
		return ora==null?null:ora%86400;
	}

	/**
	 * Reads a passage's arrival or departure time from the train's current route, with 1-based
	 * passages. It returns null when the train, the route, the passage or the requested time is
	 * missing.
	 */
	private Integer getOraNoArrotondare24h(TrenoPassaggioCorrispondenza tp,boolean arrivo){
		if (!io.mapTreni.containsKey(tp.getIDTreno())) return null;
		List<DatiPercorsoLocalita>percorso=io.mapTreni.get(tp.getIDTreno()).getPercorsoTreno();
		if((percorso==null)||(percorso.size()<tp.getPassaggio()))return null;
		DatiPercorsoLocalita dpl=percorso.get(tp.getPassaggio()-1);
		if(dpl==null)return null;
		if(arrivo){
			if(dpl.oraArrivo==null)return null;
			return dpl.oraArrivo;
		}else{
			if(dpl.oraPartenza==null)return null;
			return dpl.oraPartenza;
		}
	}
	
	/**
	 * Builds a family train's route from the family route: returns null for a single train and an
	 * empty list when there is no family route or the train is inactive. A normal corsa copies
	 * stations forwards with times shifted by its corsa; a symmetric corsa walks them backwards
	 * with mirrored times and inverse arcs. The overrides map passed in is changed in place when
	 * an override proves stale; a null map is replaced by a new one that is then discarded.
	 */
	public LinkedList<DatiPercorsoLocalita>ricavaPercorsoDaFamiglia(IDTreno idT,
	  DatiFamigliaTreni df,LinkedList<DatiFamigliaPercorsoLocalita>percorsoFamiglia
	  ,Map<Integer,DatiPercorsoPiazzamento>piazzamentiDiversi){
		if(idT.isTrenoSingolo())return null;
	  if(piazzamentiDiversi==null)piazzamentiDiversi=new HashMap<>();//evita l'iteratore null pointer ;-)
		LinkedList<DatiPercorsoLocalita>percorso=new LinkedList<DatiPercorsoLocalita>();
		if(percorsoFamiglia!=null && !percorsoFamiglia.isEmpty()){
			//Gestione treno di normale
			DatiTreno dt=io.mapTreni.get(idT);
			if(idT.getProgressivaTrenoFamiglia()!=null&&dt.isAttivo()){
				// Example: index 2, cadenza 1800 and partenzaPrimoTreno 3600 shift every family
				// time by 7200.
				int shiftOrario=idT.getProgressivaTrenoFamiglia()*df.cadenza+df.partenzaPrimoTreno;
				for(DatiFamigliaPercorsoLocalita dfpl:percorsoFamiglia){
					DatiPercorsoLocalita dpl=new DatiPercorsoLocalita();
					dpl.idTreno=idT;
					dpl.idLocalita=dfpl.idLocalita;
					// Passages are renumbered from daPassaggioFamiglia. Example: with da 2 and a 4
					// on a 6-passage family route, family passages 2 to 4 become 1 to 3. Passage 1
					// becomes 0, and passages 5 and 6 keep 0; all of these are left out below.
					if(dfpl.passaggio<=dt.getAPassaggioFamiglia()){
						//il parziale non si considera nel numero!
						dpl.passaggio=dfpl.passaggio-dt.getDaPassaggioFamiglia()+1;					
					}
					dpl.tempoDiSostaAddizionale=dfpl.tempoDiSostaAddizionale;
					dpl.tempoDiSostaMinimo=dfpl.tempoDiSostaMinimo;
					dpl.tempoDiSostaSupplementare=dfpl.tempoDiSostaSupplementare;
					// The train's first and last passages are forced to departure and arrival
					// unless the family has a transit there.
					if(dfpl.passaggio==dt.getDaPassaggioFamiglia()){
						if(dfpl.tipoPassaggio.isTransito()){
							dpl.tipoPassaggio=TipoPassaggio.TRANSITO;
						}else{
							dpl.tipoPassaggio=TipoPassaggio.PARTENZA;
						}
					}else if(dfpl.passaggio==dt.getAPassaggioFamiglia()){
						if(dfpl.tipoPassaggio.isTransito()){
							dpl.tipoPassaggio=TipoPassaggio.TRANSITO;
						}else{
							dpl.tipoPassaggio=TipoPassaggio.ARRIVO;
						}
					}else{
						dpl.tipoPassaggio=dfpl.tipoPassaggio;
					}
					// Default and static tracks remove any per-train override for that family
					// passage and record the family as changed.
					if(dfpl.isPiazzamentoDefault1()){
						dpl.idBinarioPiazzamento=null;
						//cancella un'eventuale cosa messa nei piazzamenti diversi
						if(piazzamentiDiversi.remove(dfpl.passaggio)!=null){
							io.famiglieModificate.add(idT.getIDFamiglia());
							io.percorsiFamiglieModificate.add(idT.getIDFamiglia());
							System.out.println("Removed wrong custom track for train "+io.getTreni().getNumeroTreno(idT)+" at pass "+dpl.passaggio);
						}
					}
					if(dfpl.isPiazzamentoStatico1()){
						dpl.idBinarioPiazzamento=dfpl.getPiazzamento1();
						//cancella un'eventuale cosa messa nei piazzamenti diversi
						if(piazzamentiDiversi.remove(dfpl.passaggio)!=null){
							io.famiglieModificate.add(idT.getIDFamiglia());
							io.percorsiFamiglieModificate.add(idT.getIDFamiglia());
							System.out.println("Removed wrong custom track for train "+io.getTreni().getNumeroTreno(idT)+" at pass "+dpl.passaggio);
						}
					}
					// An override is used only if its track exists at the station in
					// io.mapDatiBinari; otherwise it is removed and the passage gets no track.
					if(dfpl.isPiazzamentoDiverso1()){
						DatiPercorsoPiazzamento dpp=piazzamentiDiversi.get(dfpl.passaggio);
						if(dpp==null){
							dpl.idBinarioPiazzamento=dfpl.getPiazzamento1();//non deve mai accadere
						}else{
							Map<Integer, DatiBinario> mapBinariLocalita = io.mapDatiBinari.get(dpl.idLocalita);
							if (mapBinariLocalita != null && mapBinariLocalita.containsKey(dpp.idBinario)) {
								dpl.idBinarioPiazzamento=dpp.idBinario;
							} else {
								//Elimina dal file binari diversi treno per il passaggio interessato
								piazzamentiDiversi.remove(dfpl.passaggio);
								io.famiglieModificate.add(idT.getIDFamiglia());
								io.percorsiFamiglieModificate.add(idT.getIDFamiglia());
								System.out.println("Removed wrong custom track for train "+io.getTreni().getNumeroTreno(idT)+" at pass "+dpl.passaggio);
								dpl.idBinarioPiazzamento=null;
							}
						}
					}
					dpl.oraArrivo=(dfpl.oraArrivo==null)?null:dfpl.oraArrivo+shiftOrario;
					dpl.oraPartenza=(dfpl.oraPartenza==null)?null:dfpl.oraPartenza+shiftOrario;
					dpl.arrivoPubblicato=(dfpl.arrivoPubblicato==null)?null:dfpl.arrivoPubblicato+shiftOrario;
					dpl.partenzaPubblicata=(dfpl.partenzaPubblicata==null)?null:dfpl.partenzaPubblicata+shiftOrario;
					dpl.orarioInterpolato=dfpl.orarioInterpolato;
					// No arc is taken from the train's last passage onward, so a shortened train
					// does not leave over its final station.
					if(dfpl.datiFamigliaPercorsoArco!=null&&dfpl.passaggio<dt.getAPassaggioFamiglia()){
						DatiPercorsoArco dpa=new DatiPercorsoArco();
						dpl.datiPercorsoArco=dpa;
						dpa.idTreno=idT;
						dpa.passaggio=dpl.passaggio;
						// When the family's percentage flag is set and both values exist, the
						// extra time is turned into seconds from the arc's length through
						// UtilitaInterpolazioneOrario; otherwise the stored value is copied.
						if(!df.allungamentiPercentualiAdd 
								 || dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale==null 
								 || dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo==null) {
							dpa.tempoPercorrenzaAddizionale=dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
						} else {
							DatiArco arco = io.getInfrastruttura().mapArchi().get(dfpl.datiFamigliaPercorsoArco.idArco);
							int sommaLunghezzeArchi = arco.lunghezza; //non so come sommare le lunghezze da qui....
							int tpA = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(
									dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale,
									dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo, sommaLunghezzeArchi);
							dpa.tempoPercorrenzaAddizionale = tpA;
						}
						dpa.tempoPercorrenzaMinimo=dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
						if(!df.allungamentiPercentualiSupp
								 || dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare==null 
								 || dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo==null) {
							dpa.tempoPercorrenzaSupplementare=dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
						} else {
							DatiArco arco = io.getInfrastruttura().mapArchi().get(dfpl.datiFamigliaPercorsoArco.idArco);
							int sommaLunghezzeArchi = arco.lunghezza; //non so come sommare le lunghezze da qui....
							int tpS = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(
									dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare,
									dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo,
									sommaLunghezzeArchi);
							dpa.tempoPercorrenzaSupplementare=tpS;
						}
						dpa.tempoPercorrenzaUlteriore=dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
	          dpa.setVelocitaImpostazione(dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione());
	          dpa.setVelocitaMassima(dfpl.datiFamigliaPercorsoArco.getVelocitaMassima());
	          dpa.setServiceCode(dfpl.datiFamigliaPercorsoArco.getServiceCode());
	          dpa.idArco=dfpl.datiFamigliaPercorsoArco.idArco;
						//NOTA: non controlliamo la coerenza... dovrebbe essere fatto dagli input java a monte.
					}
					if(dpl.passaggio>0)percorso.addLast(dpl);
				}
			}
			if(idT.getProgressivaTrenoFamigliaSimmetrico()!=null&&dt.isAttivo()){
				int shiftArrivo=0;
				// A single-station route has no last arrival to mirror around, so the shift stays
				// 0.
				if (percorsoFamiglia.size() > 1) 
				    shiftArrivo = percorsoFamiglia.getLast().oraArrivo;
				int shiftArrivoPubblicato=shiftArrivo;
				// Unboxing a null arrivoPubblicato throws NullPointerException, which is caught so
				// the published shift keeps the plain arrival shift.
				try {
				    shiftArrivoPubblicato = percorsoFamiglia.getLast().arrivoPubblicato;
				} catch (NullPointerException e){
				    //arrivo pubblicato==null: NO STAMPA
				}
				int corsaSimmetrica=idT.getProgressivaTrenoFamigliaSimmetrico();
				DatiPercorsoLocalita dplPrecedente=null;
				// Walked backwards, so the entry at the family's last passage becomes the train's
				// first.
				for(Iterator<DatiFamigliaPercorsoLocalita>iDFPL=percorsoFamiglia.descendingIterator();
						iDFPL.hasNext();){
					DatiFamigliaPercorsoLocalita dfpl=iDFPL.next();
					DatiPercorsoLocalita dpl=new DatiPercorsoLocalita();
					dpl.idTreno=idT;
					// Example: da 1 and a 6 map family passage 6 to 1 and passage 1 to 6. Passages
					// before da stay 0, and passages after a come out at 0 or below; both are left
					// out below.
					if(dfpl.passaggio>=dt.getDaPassaggioFamiglia()){
						//il parziale non si considera nel numero!
						dpl.passaggio=dt.getAPassaggioFamiglia()-dfpl.passaggio+1;
					}
					dpl.idLocalita=dfpl.idLocalita;
					if(dpl.passaggio==1){
						if(dfpl.tipoPassaggio.isTransito()){
							dpl.tipoPassaggio=TipoPassaggio.TRANSITO;
						}else{
							dpl.tipoPassaggio=TipoPassaggio.PARTENZA;
						}
					}else if(dfpl.passaggio==dt.getDaPassaggioFamiglia()){
						if(dfpl.tipoPassaggio.isTransito()){
							dpl.tipoPassaggio=TipoPassaggio.TRANSITO;
						}else{
							dpl.tipoPassaggio=TipoPassaggio.ARRIVO;
						}
					}else{
						dpl.tipoPassaggio=TipoPassaggio.inverti(dfpl.tipoPassaggio);
					}
					// Departure and arrival swap and mirror. Example: last arrival 7200, family
					// arrival 3600, partenzaPrimoTrenoSimmetrico 36000, cadenza 3600, corsa 1 and
					// no asymmetry give a departure of 43200.
					if(dfpl.oraArrivo!=null){
						dpl.oraPartenza=shiftArrivo-dfpl.oraArrivo+df.partenzaPrimoTrenoSimmetrico
								+df.cadenza*corsaSimmetrica-dfpl.assimmetriaArrivo;
					}
					if(dfpl.oraPartenza!=null){
						dpl.oraArrivo=shiftArrivo-dfpl.oraPartenza+df.partenzaPrimoTrenoSimmetrico
								+df.cadenza*corsaSimmetrica-dfpl.assimmetriaPartenza;
					}
					
					if(dfpl.arrivoPubblicato!=null){
						dpl.arrivoPubblicato=shiftArrivoPubblicato-dfpl.arrivoPubblicato+df.partenzaPrimoTrenoSimmetrico
								+df.cadenza*corsaSimmetrica;
					}
					if(dfpl.partenzaPubblicata!=null){
						dpl.partenzaPubblicata=shiftArrivoPubblicato-dfpl.partenzaPubblicata+df.partenzaPrimoTrenoSimmetrico
								+df.cadenza*corsaSimmetrica;
					}
					// Dwell times are copied only where the inverted passage type is a stop.
					if(dpl.tipoPassaggio.isFermata()){
						dpl.tempoDiSostaMinimo=dfpl.tempoDiSostaMinimo;
						dpl.tempoDiSostaAddizionale=dfpl.tempoDiSostaAddizionale;
						dpl.tempoDiSostaSupplementare=dfpl.tempoDiSostaSupplementare;
					}
					// Walking backwards, the family arc from this station to the next one is the
					// arc leaving the entry built just before. That entry gets the inverse arc id
					// and the inverse service code.
					if(dfpl.datiFamigliaPercorsoArco!=null&&dplPrecedente!=null){
						dplPrecedente.datiPercorsoArco=new DatiPercorsoArco();
						dplPrecedente.datiPercorsoArco.idTreno=idT;
						dplPrecedente.datiPercorsoArco.passaggio=dplPrecedente.passaggio;
						dplPrecedente.datiPercorsoArco.idArco=dfpl.datiFamigliaPercorsoArco.idArcoInverso;
						dplPrecedente.datiPercorsoArco.tempoPercorrenzaMinimo=dfpl.datiFamigliaPercorsoArco.
								tempoPercorrenzaMinimo;
						dplPrecedente.datiPercorsoArco.tempoPercorrenzaAddizionale=dfpl.datiFamigliaPercorsoArco.
								tempoPercorrenzaAddizionale;
						dplPrecedente.datiPercorsoArco.tempoPercorrenzaSupplementare=dfpl.datiFamigliaPercorsoArco.
								tempoPercorrenzaSupplementare;
						dplPrecedente.datiPercorsoArco.tempoPercorrenzaUlteriore=dfpl.datiFamigliaPercorsoArco.
							tempoPercorrenzaUlteriore;
						dplPrecedente.datiPercorsoArco.setVelocitaImpostazione(dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione());
						dplPrecedente.datiPercorsoArco.setVelocitaMassima(dfpl.datiFamigliaPercorsoArco.getVelocitaMassima());
						dplPrecedente.datiPercorsoArco.setServiceCode(dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso());
						//NOTA: non controlliamo la coerenza... dovrebbe essere fatto dagli input java a monte.
					}
					if(dfpl.isPiazzamentoDefault2()){
						dpl.idBinarioPiazzamento=null;
						//cancella un'eventuale cosa messa nei piazzamenti diversi
						if(piazzamentiDiversi.remove(dfpl.passaggio)!=null){
							io.famiglieModificate.add(idT.getIDFamiglia());
							io.percorsiFamiglieModificate.add(idT.getIDFamiglia());
							System.out.println("Removed wrong custom track for train "+io.getTreni().getNumeroTreno(idT)+" at pass "+dpl.passaggio);
						}
					}
					if(dfpl.isPiazzamentoStatico2()){
						dpl.idBinarioPiazzamento=dfpl.getPiazzamento2();
						//cancella un'eventuale cosa messa nei piazzamenti diversi
						if(piazzamentiDiversi.remove(dfpl.passaggio)!=null){
							io.famiglieModificate.add(idT.getIDFamiglia());
							io.percorsiFamiglieModificate.add(idT.getIDFamiglia());
							System.out.println("Removed wrong custom track for train "+io.getTreni().getNumeroTreno(idT)+" at pass "+dpl.passaggio);
						}
					}
					if(dfpl.isPiazzamentoDiverso2()){
						DatiPercorsoPiazzamento dpp=piazzamentiDiversi.get(dfpl.passaggio);
						if(dpp==null){
							dpl.idBinarioPiazzamento=dfpl.getPiazzamento2();//non deve mai accadere
						}else{
							Map<Integer, DatiBinario> mapBinariLocalita = io.mapDatiBinari.get(dpl.idLocalita);
							if (mapBinariLocalita != null && mapBinariLocalita.containsKey(dpp.idBinario)) {
								dpl.idBinarioPiazzamento=dpp.idBinario;
							} else {
								//Elimina dal file binari diversi treno per il passaggio interessato
								piazzamentiDiversi.remove(dfpl.passaggio);
								io.famiglieModificate.add(idT.getIDFamiglia());
								io.percorsiFamiglieModificate.add(idT.getIDFamiglia());
								System.out.println("Removed wrong custom track for train "+io.getTreni().getNumeroTreno(idT)+" at pass "+dpl.passaggio);
								dpl.idBinarioPiazzamento=null;
							}
						}
					}
					dpl.orarioInterpolato=dfpl.orarioInterpolato;
					if(dpl.passaggio>0)percorso.addLast(dpl);
					dplPrecedente=dpl;
				}
				// A first entry that departs keeps no arrival time, and a last entry that arrives
				// keeps no departure time.
				if(!percorso.isEmpty()){
					if(percorso.getFirst().tipoPassaggio==TipoPassaggio.PARTENZA)
						percorso.getFirst().oraArrivo=null;
					if(percorso.getLast().tipoPassaggio==TipoPassaggio.ARRIVO)
						percorso.getLast().oraPartenza=null;
				}
			}
			// The final station of the built route never keeps an outgoing arc.
			if(!percorso.isEmpty())percorso.getLast().datiPercorsoArco=null;
			return percorso;
		}
		return percorso;
	}
}
