/*
 * Imports train families from an XML file into the scenario behind InterfacciaOrario. Each name in
 * the file (category, collection, manager, trainset, station, track, line, service) is matched
 * first to a scenario object, then through a caller-supplied mapping, then to a default when the
 * matching flag allows it. esegui always runs a checking pass that records family names and
 * unmatched names without creating families. When creaExport is set and nothing is unmatched, a
 * second pass inside one action group rebuilds each path, creates the family and its trains,
 * numbers them and applies per-train placements. The getters and valutaRisultati then expose the
 * unmatched sets, the counts and the error messages.
 */
package com.cymelia.famiglieImportExport;

import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita.TipologiaPiazzamento;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;

/**
 * Result sets and the error list are created only in the constructor, so calling esegui twice on
 * one instance adds to the first run's results rather than replacing them.
 */
public class ImportFamiglie {
	
	/**
	 * Scenario access used for every lookup and every write during the import.
	 */
	private InterfacciaOrario io;
	private ImportFamiglieHandlerFrame parentFrame;
	/**
	 * Code type used to read the descriptions of scenario objects, which are the strings matched
	 * against names from the file.
	 */
	private IDatiTipoCodice tipoCodice;
	/**
	 * When false, esegui stops after the checking pass; the short constructor also copies this
	 * value into every fallback flag.
	 */
	private boolean creaExport;
	private String importFilePath;
	
	/**
	 * Each flag below lets a missing item fall back to a scenario default, and each mapping turns
	 * a name from the file into a scenario object; the mapping is consulted only after the
	 * scenario lookup by name fails, and the default only after the mapping also misses.
	 */
	private boolean usaCategoriaDefaultSeMancante;
	private Map<String,IDatiCategoriaTreno> mappingCategorie;

	private boolean usaCollezioneDefaultSeMancante;
	private Map<String,DatiCollezione> mappingCollezioni;
	
	private boolean usaGestoreDefaultSeMancante;
	private Map<String,IDatiGestore> mappingGestori;
	
	private boolean usaComposizioneDefaultSeMancante;
	private Map<String,IDatiComposizione> mappingComposizioni;
	/**
	 * Rank names are resolved only through this map; an unknown rank name yields a null rank,
	 * which is not counted as an unmatched item.
	 */
	private Map<String,IDatiRango> mappingRanghi;

	/**
	 * True drops an unknown station from the rebuilt path; false makes the whole path of that
	 * family fail.
	 */
	private boolean saltaLocalitaSeMancante;
	private Map<String,DatiLocalita> mappingLocalita;
	
	private boolean usaBinarioDefaultSeMancante;
	/**
	 * Keyed first by scenario station, then by the track name found in the file.
	 */
	private Map<DatiLocalita,Map<String,DatiBinario>> mappingBinari;
	
	private boolean usaPeriodicitaDefaultSeMancante;
	/**
	 * Maps a service code from the file to a scenario periodicity id.
	 */
	private Map<String,Integer> mappingPeriodicita;
	
	private boolean usaLineaDefaultSeMancante;
	private Map<String,DatiLinea> mappingLinee;
	
	/**
	 * Code type string read from the file, null until esegui has parsed it.
	 */
	private String tipoCodiceLetto;
	
	/**
	 * Names of the families processed after the name filter, filled in both passes.
	 */
	private Set<String> setNomiFamiglieTrovate;
	/**
	 * Names with no match and no fallback; any non-empty set among those tested after the first
	 * pass stops esegui before anything is written.
	 */
	private Set<String> setCategorieNonCorrispondenti;
	private Set<String> setCollezioniNonCorrispondenti;
	private Set<String> setGestoriNonCorrispondenti;
	private Set<String> setComposizioniNonCorrispondenti;
	private Set<String> setLocalitaNonCorrispondenti;
	/**
	 * Unknown track names grouped by the station where they were requested.
	 */
	private Map<DatiLocalita,Set<String>> mapBinariNonCorrispondenti;
	private Set<String> setPeriodicitaNonCorrispondenti;
	private Set<String> setLineeNonCorrispondenti;
	/**
	 * Every message is added during the second pass, so the checking pass can run the same logic
	 * without duplicating messages.
	 */
	private List<String> listErrori;
	
	/**
	 * Optional filter of family descriptions to import; null imports every family in the file.
	 */
	private Set<String> setNomiFamiglie;
	/**
	 * Counters passed to the parent frame by valutaRisultati; both are reset when the second pass
	 * starts.
	 */
	private int nFamiglieImportate;
	private int nTotal;
	
	/**
	 * Localised texts, also used for the program version check in the constructor.
	 */
	private ResourceBundle testi;
	
	/**
	 * Passes creaExport as every fallback flag and null as every mapping, so an exporting run
	 * accepts defaults and skips unknown stations, while a checking-only run falls back to
	 * nothing.
	 */
	public ImportFamiglie(InterfacciaOrario io, String importFilePath, ImportFamiglieHandlerFrame parentFrame,IDatiTipoCodice tipoCodice,
			boolean creaExport,Set<String> setNomiFamiglie) {
		this(io,importFilePath,parentFrame,tipoCodice,creaExport,
				null,creaExport,
				null,creaExport,
				null,creaExport,
				null,
				null,creaExport,
				null,creaExport,
				null,creaExport,
				null,creaExport,
				null,creaExport,
				setNomiFamiglie);
	}

	/**
	 * Null mappings are replaced by empty HashMaps so esegui can call get on them without null
	 * checks.
	 */
	@SuppressWarnings("unchecked")
	public ImportFamiglie(InterfacciaOrario io, String importFilePath, ImportFamiglieHandlerFrame parentFrame,IDatiTipoCodice tipoCodice,
			boolean usaCategoriaDefaultSeMancante,
			Map<String,IDatiCategoriaTreno> mappingCategorie,
			boolean usaCollezioneDefaultSeMancante,
			Map<String,DatiCollezione> mappingCollezioni,
			boolean usaGestoreDefaultSeMancante,
			Map<String,IDatiGestore> mappingGestori,
			boolean usaComposizioneDefaultSeMancante,
			Map<String,IDatiComposizione> mappingComposizioni,
			Map<String,IDatiRango> mappingRanghi,
			boolean saltaLocalitaSeMancante,
			Map<String,DatiLocalita> mappingLocalita,
			boolean usaBinarioDefaultSeMancante,
			Map<DatiLocalita,Map<String,DatiBinario>> mappingBinari,
			boolean usaPeriodicitaDefaultSeMancante,
			Map<String,Integer> mappingPeriodicita,
			boolean usaLineaDefaultSeMancante,
			Map<String,DatiLinea> mappingLinee,
			boolean creaExport,
			Set<String> setNomiFamiglie) {
		this.io = io;
		this.importFilePath = importFilePath;
		this.parentFrame = parentFrame;
		this.tipoCodice = tipoCodice;
		this.creaExport = creaExport;
		
		this.usaCategoriaDefaultSeMancante = usaCategoriaDefaultSeMancante;
		this.mappingCategorie = mappingCategorie != null ? mappingCategorie : new HashMap<String,IDatiCategoriaTreno>();
		
		this.usaCollezioneDefaultSeMancante = usaCollezioneDefaultSeMancante;
		this.mappingCollezioni = mappingCollezioni != null ? mappingCollezioni : new HashMap<String,DatiCollezione>();
		
		this.usaGestoreDefaultSeMancante = usaGestoreDefaultSeMancante;
		this.mappingGestori = mappingGestori != null ? mappingGestori : new HashMap<String,IDatiGestore>();
		
		this.usaComposizioneDefaultSeMancante = usaComposizioneDefaultSeMancante;
		this.mappingComposizioni = mappingComposizioni != null ? mappingComposizioni : new HashMap<String,IDatiComposizione>();
		this.mappingRanghi = mappingRanghi != null ? mappingRanghi : new HashMap<String,IDatiRango>();
		
		this.saltaLocalitaSeMancante = saltaLocalitaSeMancante;
		this.mappingLocalita = mappingLocalita != null ? mappingLocalita : new HashMap<String,DatiLocalita>();
		
		this.usaBinarioDefaultSeMancante = usaBinarioDefaultSeMancante;
		this.mappingBinari = mappingBinari != null ? mappingBinari : new HashMap<DatiLocalita,Map<String,DatiBinario>>();
		
		this.usaPeriodicitaDefaultSeMancante = usaPeriodicitaDefaultSeMancante;
		this.mappingPeriodicita = mappingPeriodicita != null ? mappingPeriodicita : new HashMap<String,Integer>();
		
		this.usaLineaDefaultSeMancante = usaLineaDefaultSeMancante;
		this.mappingLinee = mappingLinee != null ? mappingLinee : new HashMap<String,DatiLinea>();

		// Kept as given, so null here means no filtering.
		this.setNomiFamiglie = setNomiFamiglie;
		
		tipoCodiceLetto = null;
		setNomiFamiglieTrovate = new HashSet<>();
		setCategorieNonCorrispondenti = new HashSet<>();
		setCollezioniNonCorrispondenti = new HashSet<>();
		setGestoriNonCorrispondenti = new HashSet<>();
		setComposizioniNonCorrispondenti = new HashSet<>();
		setLocalitaNonCorrispondenti = new HashSet<>();
		mapBinariNonCorrispondenti = new HashMap<>();
		setPeriodicitaNonCorrispondenti = new HashSet<>();
		setLineeNonCorrispondenti = new HashSet<>();
		listErrori = new ArrayList<>();
		
		// Loads the texts for TrenoMain.lingua; if the bundle's VersioneProgramma entry differs
		// from TrenoMain.versioneProgramma, the JVM exits with status 0 during construction.
		testi = ResourceBundle.getBundle("com.cymelia.famiglieImportExport.testi",TrenoMain.lingua);
		if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
			System.exit(0);
	}

	
	/**
	 * Parses the file, builds name lookups from the scenario, then walks the families once to
	 * check them and, if allowed, a second time to create them; it throws when the file cannot be
	 * read or a family cannot be created.
	 */
	protected void esegui() throws Exception{
		UtilitaModificaPercorsoTreno utilitaPercorso = new UtilitaModificaPercorsoTreno(io);		
		
		XSDatiFamiglie xsf = null;
		FamiglieXStream fxs = new FamiglieXStream();
		FileInputStream fis = new FileInputStream(importFilePath);
		
		// The cast requires the XML root to map to XSDatiFamiglie; any other root type raises a
		// ClassCastException.
		xsf = (XSDatiFamiglie)fxs.fromXML(fis);
		
		tipoCodiceLetto = xsf.getTipoCodice();
		
		// The collection with idCollezione 0 is the default; if the scenario has none, the default
		// stays null and a family that needs it fails on collection.
		DatiCollezione collezioneDefault = null;
		Map<String,DatiCollezione> mapCollezioni = new HashMap<>();
		for(DatiCollezione dc:io.getRotabili().mapCollezioni().values()){
			mapCollezioni.put(dc.descrizione, dc);
			if(dc.idCollezione==0)
				collezioneDefault = dc;
		}

		// Keys are descriptions under tipoCodice; when two trainsets share a description, put
		// keeps the later one in serial order.
		Map<String,IDatiComposizione> mapComposizioni = new HashMap<>();
		for(IDatiComposizione dc:io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
			mapComposizioni.put(dc.getDescrizione(tipoCodice), dc);
		
		Map<String,DatiLocalita> mapLocalita = new HashMap<>();
		for(DatiLocalita dl:io.getInfrastruttura().mapLocalita().values())
			mapLocalita.put(dl.getDescrizione(tipoCodice), dl);
		
		Map<String,DatiLinea> mapLinee = new HashMap<>();
		for(DatiLinea dl:io.getInfrastruttura().mapLinee().values())
			mapLinee.put(dl.getDescrizione(tipoCodice), dl);

		// Groups arcs by line id so getDatiArcoDiretto and getDatiArcoInverso only scan the arcs
		// of one line.
		Map<Integer,Set<DatiArco>> mapArchiLinee = new HashMap<>();
		for(DatiArco da:io.getInfrastruttura().mapArchi().values()){
			if(!mapArchiLinee.containsKey(da.idLinea))
				mapArchiLinee.put(da.idLinea, new HashSet<DatiArco>());
			mapArchiLinee.get(da.idLinea).add(da);
		}
		
		// Pass 0 only checks; pass 1 exists only when creaExport is true and is reached only if
		// the checking pass left every tested unmatched set empty.
		for(int i=0;i<(creaExport ? 2 : 1);i++){
			
			if(i==1){
				// Writes happen only in pass 1, so the action group covers exactly the created
				// families and their trains.
				io.getAzioniManager().iniziaGruppoAzioni();
				
				nFamiglieImportate = 0;
				// With a filter of 3 names, nTotal is 3 even if the file holds fewer of them;
				// without a filter, it is the number of families seen in pass 0.
				nTotal = setNomiFamiglie!=null ? setNomiFamiglie.size() : setNomiFamiglieTrovate.size();
			}
			
			for(XSFamigliaTreni xsFamigliaTreni:xsf.getFamiglie()){
				
				// Families outside the filter are skipped in both passes, so they neither count as
				// found nor report unmatched items.
				if(setNomiFamiglie!=null){
					if(!setNomiFamiglie.contains(xsFamigliaTreni.getDescrizione()))
						continue;
				}

				setNomiFamiglieTrovate.add(xsFamigliaTreni.getDescrizione());
				
				// Maps the pass number from the file to the 1-based position in the rebuilt path;
				// skipped or unreachable stations get no entry.
				Map<Integer,Integer> mappingPassaggi = new HashMap<>();
				
				String nomeCategoria = xsFamigliaTreni.getCategoria();
				String nomeCollezione = xsFamigliaTreni.getCollezione();
				String nomeGestore = xsFamigliaTreni.getGestore();
				Set<Integer> progressiveSimmetria = xsFamigliaTreni.getProgressiveSimmetria();
				
				// Per-train placements keyed by the train id from the file, collected before the
				// family exists and applied after its trains are created.
				Map<Integer,List<DatiPercorsoPiazzamento>> piazzamentiCustomCorse = new HashMap<>();
				
				// Tracked apart from gestore because a family with no manager name in the file is
				// valid with a null manager.
				boolean isGestoreValido = true;
				
				IDatiCategoriaTreno categoria = io.getDatiComuni().getCategorieTreni().getCategoriaDaNome(tipoCodice, nomeCategoria);
				DatiCollezione collezione = mapCollezioni.get(nomeCollezione);
				IDatiGestore gestore = io.getDatiComuni().getGestori().cercaGestore(tipoCodice, nomeGestore);
				{
					// Category fallback: scenario name, then mapping, then the first ordered
					// category when the flag is set and the list is not empty; otherwise the name
					// is recorded and category stays null.
					if(categoria == null){
						if((categoria = mappingCategorie.get(nomeCategoria)) == null){
							if(usaCategoriaDefaultSeMancante && !io.getDatiComuni().getCategorieTreni().getCategorieOrdinate().isEmpty())
								categoria = io.getDatiComuni().getCategorieTreni().getCategorieOrdinate().get(0);
							else
								setCategorieNonCorrispondenti.add(nomeCategoria);
						}
					}
					
					// Collection fallback uses collezioneDefault, which may itself be null.
					if(collezione == null){
						if((collezione = mappingCollezioni.get(nomeCollezione)) == null){
							if(usaCollezioneDefaultSeMancante)
								collezione = collezioneDefault;
							else
								setCollezioniNonCorrispondenti.add(nomeCollezione);
						}
					}
					
					// Only a named but unknown manager can invalidate the family; a missing name
					// leaves gestore null and valid.
					if(gestore == null && nomeGestore!=null){
						if((gestore = mappingGestori.get(nomeGestore)) == null){
							if(usaGestoreDefaultSeMancante && !io.getDatiComuni().getGestori().leggiGestoriOrdinati().isEmpty())
								gestore = io.getDatiComuni().getGestori().leggiGestoriOrdinati().get(0);
							else{
								setGestoriNonCorrispondenti.add(nomeGestore);
								isGestoreValido = false;
							}
						}
					}
				}
				
				// Setting percorso to null marks the path as failed, but the loop keeps going so
				// unmatched names from later stations are still recorded.
				LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<>();
				if(xsFamigliaTreni.getListFamigliaPercorsoLocalita()!=null){
					watch:
					for(XSFamigliaPercorsoLocalita xsFpl:xsFamigliaTreni.getListFamigliaPercorsoLocalita()){
						
						boolean toSkip = false;
						// A rebuilt path cannot begin with a transit or an arrival; for example,
						// if the first station is unknown and skipped, a following TRANSITO entry
						// is skipped too until a departing entry starts the path.
						if(percorso!=null && percorso.isEmpty() && 
								(xsFpl.getTipoPassaggio().equals(TipoPassaggio.TRANSITO.toString()) ||
										xsFpl.getTipoPassaggio().equals(TipoPassaggio.ARRIVO.toString()))){
							if(i==1)
								listErrori.add("Skipping pass "+xsFpl.getPassaggio()+" of train group "+xsFamigliaTreni.getDescrizione()+" due to skipped station at train group beginning");
							toSkip = true;
						}
						
						// Station lookup by description, then through mappingLocalita.
						DatiLocalita dl = mapLocalita.get(xsFpl.getCodiceLocalita());
						Integer idBinario1 = null;
						Integer idBinario2 = null;
						if(dl == null)
							dl = mappingLocalita.get(xsFpl.getCodiceLocalita());
						// An unknown station either fails the path or, with
						// saltaLocalitaSeMancante, only drops this entry; dl stays null so the
						// entry is skipped further down.
						if(dl == null){
							if(!saltaLocalitaSeMancante){
								setLocalitaNonCorrispondenti.add(xsFpl.getCodiceLocalita());
								percorso = null;
							}
							else{
								if(i==1)
				            		listErrori.add("Skipping pass "+xsFpl.getPassaggio()+" (station "+xsFpl.getCodiceLocalita()+") of train group "+xsFamigliaTreni.getDescrizione()+", as requested");
							}
						}
						else{
							Map<String,DatiBinario> mapBinari = mappingBinari.get(dl);
							// The first track is matched by description among the station's
							// tracks, then through the per-station mapping; if both miss, the name
							// is recorded and the path fails unless defaults are allowed, in which
							// case no first placement is set.
							if(xsFpl.getBinario1()!=null){
				            	DatiBinario b1 = null;
				            	if(io.getInfrastruttura().getBinariStazione(dl.idLocalita)!=null){
									for(DatiBinario db:io.getInfrastruttura().getBinariStazione(dl.idLocalita).values())
										if(db.getDescrizione(tipoCodice).equals(xsFpl.getBinario1())){
											b1 = db;
											break;
										}
				            	}
				            	else if(i==1)
			                		listErrori.add("Unable to import track for train group "+xsFamigliaTreni.getDescrizione()+", track not defined at station "+dl.getDescrizione(tipoCodice));
								if(b1 == null){
									if(mapBinari!=null)
										b1 = mapBinari.get(xsFpl.getBinario1());
									if(b1 == null){
										if(!mapBinariNonCorrispondenti.containsKey(dl))
											mapBinariNonCorrispondenti.put(dl, new HashSet<>());
										mapBinariNonCorrispondenti.get(dl).add(xsFpl.getBinario1());
										if(!usaBinarioDefaultSeMancante)
											percorso = null;
									}
								}
								if(b1!=null)
									idBinario1 = b1.idBinario;
							}
							// Same lookup and failure rule as the first track, applied to the
							// second placement.
							if(xsFpl.getBinario2()!=null){
				            	DatiBinario b2 = null;
				            	if(io.getInfrastruttura().getBinariStazione(dl.idLocalita)!=null){
									for(DatiBinario db:io.getInfrastruttura().getBinariStazione(dl.idLocalita).values())
										if(db.getDescrizione(tipoCodice).equals(xsFpl.getBinario2())){
											b2 = db;
											break;
										}
				            	}
				            	else if(i==1)
			                		listErrori.add("Unable to import track for train group "+xsFamigliaTreni.getDescrizione()+", track not defined at station "+dl.getDescrizione(tipoCodice));
								if(b2 == null){
									if(mapBinari!=null)
										b2 = mapBinari.get(xsFpl.getBinario2());
									if(b2 == null){
										if(!mapBinariNonCorrispondenti.containsKey(dl))
											mapBinariNonCorrispondenti.put(dl, new HashSet<>());
										mapBinariNonCorrispondenti.get(dl).add(xsFpl.getBinario2());
										if(!usaBinarioDefaultSeMancante)
											percorso = null;
									}
								}
								if(b2!=null)
									idBinario2 = b2.idBinario;
							}
						}
						// Arc data for the edge leaving this station; it stays null when the file
						// gives no arc or no arc can be found.
						DatiFamigliaPercorsoArco dfpa = null;
						
						XSFamigliaPercorsoArco xsFpa = xsFpl.getFamigliaPercorsoArco();
						
						if(xsFpa!=null && dl!=null){
					    	DatiLinea dLineaRichiesta;
						    // Line lookup by description, then through mappingLinee;
						    // dLineaRichiesta keeps the requested line for the rerouting messages.
						    DatiLinea dLinea = dLineaRichiesta = mapLinee.get(xsFpa.getNomeLinea());
							if(dLinea == null && xsFpa.getNomeLinea()!=null){
								dLinea = dLineaRichiesta = mappingLinee.get(xsFpa.getNomeLinea());
								if(dLinea==null){
									if(usaLineaDefaultSeMancante){
										//non ho trovato la linea, ma l'ho ricostruita in modo automatico dopo aver 
										//individuato la località a cui andrò successivamente
									    XSFamigliaPercorsoLocalita xsfplNext = xsFamigliaTreni.getListFamigliaPercorsoLocalita().get(xsFpl.getPassaggio());
									    DatiLocalita dlNext = mapLocalita.get(xsfplNext.getCodiceLocalita());
										if(dlNext == null)
											dlNext = mappingLocalita.get(xsfplNext.getCodiceLocalita());
										
										if(dlNext != null){
											//passo per l'analisi degli archi
											TreeMap<Integer,DatiArco> daCandidati = new TreeMap<>();
											for(DatiArco da:io.getInfrastruttura().mapArchi().values()){
												if(da.idLocalitaProvenienza == dl.idLocalita){
													if(da.idLocalitaDestinazione == dlNext.idLocalita)
														daCandidati.put(da.idArco, da);
												}
											}
											if(!daCandidati.isEmpty())
												dLinea = io.getInfrastruttura().mapLinee().get(daCandidati.values().iterator().next().idLinea);
										}
										if(dLinea==null && (dlNext!=null || !saltaLocalitaSeMancante) && !usaLineaDefaultSeMancante){
											percorso = null;
											
											if(i==1)
					                    		listErrori.add("Unable to create a correct path for train group "+xsFamigliaTreni.getDescrizione()+
					                    				", no valid outgoing edge was found between "+dl.getDescrizione(tipoCodice)+
					                    				" and "+(dlNext!=null ? dlNext.getDescrizione(tipoCodice) : xsfplNext.getCodiceLocalita()));
											else if(dLinea!=null && i==1){
												if(dLinea.equals(dLineaRichiesta))
													listErrori.add("Path for train group "+xsFamigliaTreni.getDescrizione()+
															" between "+dl.getDescrizione(tipoCodice)+" and "+
															(dlNext!=null ? dlNext.getDescrizione(tipoCodice) : xsfplNext.getCodiceLocalita())+
															" subject to automatic rerouting due to lack of direct connection between them. Line indication "+
															dLinea.getDescrizione(tipoCodice)+" will be ignored.");
												else
													listErrori.add("Path for train group "+xsFamigliaTreni.getDescrizione()+
															" between "+dl.getDescrizione(tipoCodice)+" and "+
															(dlNext!=null ? dlNext.getDescrizione(tipoCodice) : xsfplNext.getCodiceLocalita())+
															" routed on line "+
															dLinea.getDescrizione(tipoCodice)+" instead of line "+dLineaRichiesta.getDescrizione(tipoCodice)+" due to missing path on it");
											}
										}
									}
									else{
										// With no line and no default, the block below is skipped
										// and dfpa stays null, which the edge check after the loop
										// reports unless this station ends the path.
										setLineeNonCorrispondenti.add(xsFpa.getNomeLinea());
									}
								}
							}

							// Arc data is built when a line is known, defaults are allowed or the
							// file names no line; with no line, the lookup by a null id finds no
							// arc set, so both arcs come back null.
							if(dLinea!=null || usaLineaDefaultSeMancante || xsFpa.getNomeLinea()==null){
								// The forward arc is the first arc of the line leaving this
								// station and the inverse arc the first one entering it, in the
								// set's iteration order.
								DatiArco da = getDatiArcoDiretto(dl.idLocalita,mapArchiLinee.get(dLinea==null ? null : dLinea.getID()));
								DatiArco daInverso = getDatiArcoInverso(dl.idLocalita,mapArchiLinee.get(dLinea==null ? null : dLinea.getID()));
								
								// If either arc is missing and defaults are allowed, the line is
								// chosen again from the direct arcs towards the next station,
								// lowest arc id first.
								if((da==null || daInverso==null)
										&& usaLineaDefaultSeMancante){
									//non ho trovato la linea, ma l'ho ricostruita in modo automatico dopo aver 
									//individuato la località a cui andrò successivamente
								    XSFamigliaPercorsoLocalita xsfplNext = xsFamigliaTreni.getListFamigliaPercorsoLocalita().get(xsFpl.getPassaggio());
								    DatiLocalita dlNext = mapLocalita.get(xsfplNext.getCodiceLocalita());
									if(dlNext == null)
										dlNext = mappingLocalita.get(xsfplNext.getCodiceLocalita());
									
									if(dlNext != null){
										//passo per l'analisi degli archi
										TreeMap<Integer,DatiArco> daCandidati = new TreeMap<>();
										for(DatiArco da2:io.getInfrastruttura().mapArchi().values()){
											if(da2.idLocalitaProvenienza == dl.idLocalita){
												if(da2.idLocalitaDestinazione == dlNext.idLocalita)
													daCandidati.put(da2.idArco, da2);
											}
										}
										if(!daCandidati.isEmpty())
											dLinea = io.getInfrastruttura().mapLinee().get(daCandidati.values().iterator().next().idLinea);
									}
									if(dLinea==null && (dlNext!=null || !saltaLocalitaSeMancante) && !usaLineaDefaultSeMancante){
										percorso = null;
										if(i==1)
				                    		listErrori.add("Unable to create a correct path for train group "+xsFamigliaTreni.getDescrizione()
				                    				+", no valid outgoing edge was found between "+dl.getDescrizione(tipoCodice)
				                    				+" and "+(dlNext!=null ? dlNext.getDescrizione(tipoCodice) : xsfplNext.getCodiceLocalita()));
									}
									else if(dLinea!=null)
										if(i==1){
											if(dLinea.equals(dLineaRichiesta))
												listErrori.add("Path for train group "+xsFamigliaTreni.getDescrizione()+
														" between "+dl.getDescrizione(tipoCodice)+" and "+
														(dlNext!=null ? dlNext.getDescrizione(tipoCodice) : xsfplNext.getCodiceLocalita())+
														" subject to automatic rerouting due to lack of direct connection between them. Line indication "+
														dLinea.getDescrizione(tipoCodice)+" will be ignored.");
											else
												listErrori.add("Path for train group "+xsFamigliaTreni.getDescrizione()+
														" between "+dl.getDescrizione(tipoCodice)+" and "+
														(dlNext!=null ? dlNext.getDescrizione(tipoCodice) : xsfplNext.getCodiceLocalita())+
														" routed on line "+
														dLinea.getDescrizione(tipoCodice)+" instead of line "+(dLineaRichiesta!=null ? dLineaRichiesta.getDescrizione(tipoCodice) : xsFpa.getNomeLinea())+" due to missing path on it");

										}
								}
									
								// Both directions are required; null time fields become 0 only
								// when the family has mandatory margins, and are otherwise kept
								// null.
								if(da!=null && daInverso!=null){
									dfpa = new DatiFamigliaPercorsoArco();
									dfpa.idArco = da.idArco;
									dfpa.idArcoInverso = daInverso.idArco;
									dfpa.tempoPercorrenzaAddizionale = xsFpa.getTempoPercorrenzaAddizionale()==null && xsFamigliaTreni.isAllungamentiObbligatori() ?
											Integer.valueOf(0) : xsFpa.getTempoPercorrenzaAddizionale();
									dfpa.tempoPercorrenzaMinimo = xsFpa.getTempoPercorrenzaMinimo()==null && xsFamigliaTreni.isAllungamentiObbligatori() ?
											Integer.valueOf(0) : xsFpa.getTempoPercorrenzaMinimo();
									dfpa.tempoPercorrenzaSupplementare = xsFpa.getTempoPercorrenzaSupplementare()==null && xsFamigliaTreni.isAllungamentiObbligatori() ?
											Integer.valueOf(0) : xsFpa.getTempoPercorrenzaSupplementare();
									dfpa.tempoPercorrenzaUlteriore = xsFpa.getTempoPercorrenzaUlteriore()==null && xsFamigliaTreni.isAllungamentiObbligatori() ?
											Integer.valueOf(0) : xsFpa.getTempoPercorrenzaUlteriore();
									dfpa.setVelocitaImpostazione(xsFpa.getVelocitaImpostazione());
									dfpa.setVelocitaImpostazioneInversa(xsFpa.getVelocitaImpostazioneInversa());
									dfpa.setVelocitaMassima(xsFpa.getVelocitaMassima());
									dfpa.setVelocitaMassimaInversa(xsFpa.getVelocitaMassimaInversa());
									dfpa.setServiceCode(xsFpa.getServiceCode());
									dfpa.setServiceCodeInverso(xsFpa.getServiceCodeInverso());
								}
							}
						}
						// Entries marked to skip, entries of a failed path and unknown stations
						// add nothing to the path.
						if(toSkip || percorso==null || dl == null)
							continue watch;
						
						DatiFamigliaPercorsoLocalita dfpl = null;
						
						// The line of the last arc already in the path, or else of this entry's
						// arc, is passed on so that extending the path favours staying on it.
						Integer idLineaPreferita = null;
						if(!percorso.isEmpty() && percorso.getLast().datiFamigliaPercorsoArco!=null){
							int idArco = percorso.getLast().datiFamigliaPercorsoArco.idArco;
							idLineaPreferita = io.getInfrastruttura().mapArchi().get(idArco).idLinea;
						}
						if(idLineaPreferita == null && dfpa!=null){
							idLineaPreferita = io.getInfrastruttura().mapArchi().get(dfpa.idArco).idLinea;
						}
						
						// The first kept station starts the path directly without a search.
						if(percorso.isEmpty()){
							dfpl = new DatiFamigliaPercorsoLocalita();
							percorso.add(dfpl);
						}
						else{
							int lunghezzaPercorsoPrima = percorso.size();
							// Extends the path up to this station, weighting routes by the number
							// of arcs crossed; comparing sizes tells whether the station was
							// reached.
							utilitaPercorso.prolungaPercorsoFamigliaFinoALocalita(percorso,dl.idLocalita,UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI,idLineaPreferita);

							if(percorso.size() > lunghezzaPercorsoPrima)
								dfpl = percorso.getLast();
							else{
								//non ho aggiunto fermate, è una stazione che non attraverso
								DatiFamigliaPercorsoArco dfpaPrec = percorso.get(percorso.size()-1).datiFamigliaPercorsoArco;
								// Margins of the unreachable station's arc are added to the
								// previous arc; for example, a previous minimum of 120 and a file
								// minimum of 60 give 180.
								if(dfpaPrec!=null && xsFpa!=null){
									dfpaPrec.tempoPercorrenzaMinimo = sommaIntegerPossibiliNull(dfpaPrec.tempoPercorrenzaMinimo,xsFpa.getTempoPercorrenzaMinimo(),xsFamigliaTreni.isAllungamentiObbligatori());
									dfpaPrec.tempoPercorrenzaAddizionale = sommaIntegerPossibiliNull(dfpaPrec.tempoPercorrenzaAddizionale,xsFpa.getTempoPercorrenzaAddizionale(),xsFamigliaTreni.isAllungamentiObbligatori());
									dfpaPrec.tempoPercorrenzaSupplementare = sommaIntegerPossibiliNull(dfpaPrec.tempoPercorrenzaSupplementare,xsFpa.getTempoPercorrenzaSupplementare(),xsFamigliaTreni.isAllungamentiObbligatori());
									dfpaPrec.tempoPercorrenzaUlteriore = sommaIntegerPossibiliNull(dfpaPrec.tempoPercorrenzaUlteriore,xsFpa.getTempoPercorrenzaUlteriore(),xsFamigliaTreni.isAllungamentiObbligatori());
								}
				            	if(i==1)
				            		listErrori.add("Station "+dl.getDescrizione(tipoCodice)+" skipped along path of train group "+xsFamigliaTreni.getDescrizione()+" as it is unreachable");
							}
						}
						if(dfpl!=null){
							// The 1-based position in the rebuilt path, which is also what
							// mappingPassaggi stores for this file pass.
							dfpl.passaggio = percorso.size();
								
							// Adjusts the previous arc's margins so its total run time matches
							// this station's arrival time from the file.
							if(dfpl.passaggio > 1)
								fixMargini(xsFamigliaTreni,percorso.get(dfpl.passaggio-2),xsFpl.getArrivo());
							
							mappingPassaggi.put(xsFpl.getPassaggio(), dfpl.passaggio);
							// valueOf throws IllegalArgumentException when the file holds a name
							// that is not a TipoPassaggio constant.
							dfpl.tipoPassaggio = TipoPassaggio.valueOf(xsFpl.getTipoPassaggio());
							dfpl.idLocalita = dl.idLocalita;
							dfpl.oraArrivo = xsFpl.getArrivo();
							dfpl.oraPartenza = xsFpl.getPartenza();
							dfpl.tempoDiSostaMinimo = xsFpl.getTempoDiSostaMinimo();
							dfpl.tempoDiSostaAddizionale = xsFpl.getTempoDiSostaAddizionale();
							dfpl.tempoDiSostaSupplementare = xsFpl.getTempoDiSostaSupplementare();
							dfpl.assimmetriaPartenza = xsFpl.getAsimmetriaPartenza();
							dfpl.assimmetriaArrivo = xsFpl.getAsimmetriaArrivo();
							if(idBinario1!=null)
								dfpl.setPiazzamento1(idBinario1);
							if(xsFpl.getTipologiaPiazzamento1()!=null)
								dfpl.setTipologiaPiazzamento1(TipologiaPiazzamento.valueOf(xsFpl.getTipologiaPiazzamento1()));
							if(idBinario2!=null)
								dfpl.setPiazzamento2(idBinario2);
							if(xsFpl.getTipologiaPiazzamento2()!=null)
								dfpl.setTipologiaPiazzamento2(TipologiaPiazzamento.valueOf(xsFpl.getTipologiaPiazzamento2()));
							dfpl.tempoDiSostaMassimo = xsFpl.getTempoDiSostaMassimo();
							dfpl.arrivoPubblicato = xsFpl.getArrivoPubblicato();
							dfpl.partenzaPubblicata = xsFpl.getPartenzaPubblicata();
							dfpl.orarioInterpolato = xsFpl.isOrarioInterpolato();
							// The arc is attached only when it starts at this station; otherwise
							// the entry keeps no arc and the edge check reports it.
							if(dfpa!=null && io.getInfrastruttura().mapArchi().get(dfpa.idArco).idLocalitaProvenienza==dfpl.idLocalita){
								dfpl.datiFamigliaPercorsoArco = dfpa;
								dfpa.passaggio = dfpl.passaggio;
							}
						}
					}
				} else{
					// A family with no station list has no path and is reported as failing on
					// path.
					percorso = null;
				}
				
				// A path needs at least two stations to be stored.
				if(percorso!=null && percorso.size() <= 1){
					if(i==1)
						listErrori.add("Unable to import train group "+xsFamigliaTreni.getDescrizione()+
								", too few passes were imported. The infrastructure on which it is running may have changed?");
					percorso = null;
				}
				// Example: A, B, C(TRANSITO), D(TRANSITO) is cut to A, B and B becomes the
				// arrival; if fewer than two stations remain the path fails.
				if(percorso!=null && !percorso.getLast().tipoPassaggio.isArrivo()){
					//il percorso termina su un transito: rimuovo i transiti finali
					while(!percorso.isEmpty() && percorso.getLast().tipoPassaggio.isTransito())
						percorso.removeLast();
					if(percorso.size() < 2){
						if(i==1)
			        		listErrori.add("Unable to import train group "+xsFamigliaTreni.getDescrizione()+
			        				": it was cut at the end, and the search for a feasible new end station resulted in a complete removal of the train group");
			        	percorso = null;
					}
					else{
						// The new last stop needs no outgoing arc or second placement and must end
						// as an arrival.
						percorso.getLast().datiFamigliaPercorsoArco = null;
						percorso.getLast().setPiazzamento2(null);
						percorso.getLast().tipoPassaggio = TipoPassaggio.ARRIVO;
						if(i==1)
			        		listErrori.add("Train group "+xsFamigliaTreni.getDescrizione()+
			        				" was cut and now arrives at "+io.getInfrastruttura().getNomeLocalita(percorso.getLast().idLocalita,tipoCodice.getID()));
					}
				}
		
				if(percorso!=null){
					//verifico che gli archi siano sensati
					boolean isValid = true;
					// Each pair j, j+1 needs an arc from j to j+1 and an inverse arc from j+1 to
					// j; the last station is not checked because it has no outgoing edge.
					for(int j=0;j<percorso.size()-1;j++){
						if(percorso.get(j).datiFamigliaPercorsoArco == null){
			            	if(i==1)
					        	listErrori.add("Unable to create a correct path for train group "+xsFamigliaTreni.getDescrizione()+
					        			", no valid outgoing edge was found between "+io.getInfrastruttura().getNomeLocalita(percorso.get(j).idLocalita,tipoCodice.getID())
					        			+" and "+io.getInfrastruttura().getNomeLocalita(percorso.get(j+1).idLocalita,tipoCodice.getID()));
							isValid = false;
						}
						else{
							DatiArco da = io.getInfrastruttura().mapArchi().get(percorso.get(j).datiFamigliaPercorsoArco.idArco);
							DatiArco daInv = io.getInfrastruttura().mapArchi().get(percorso.get(j).datiFamigliaPercorsoArco.idArcoInverso);
							if(da.idLocalitaProvenienza != percorso.get(j).idLocalita || da.idLocalitaDestinazione != percorso.get(j+1).idLocalita ||
									daInv.idLocalitaDestinazione != percorso.get(j).idLocalita || daInv.idLocalitaProvenienza != percorso.get(j+1).idLocalita){
				            	if(i==1)
						        	listErrori.add("Unable to create a correct path for train group "+xsFamigliaTreni.getDescrizione()+
						        			", no valid outgoing edge was found between "+io.getInfrastruttura().getNomeLocalita(percorso.get(j).idLocalita,tipoCodice.getID())
						        			+" and "+io.getInfrastruttura().getNomeLocalita(percorso.get(j+1).idLocalita,tipoCodice.getID()));
								isValid = false;
							}
						}
					}
					if(!isValid)
						percorso = null;
					else if(i==1){
						// The cut-at-start message is also given when the first station of the
						// file could not be matched at all.
						DatiLocalita primaLocalita = mapLocalita.get(xsFamigliaTreni.getListFamigliaPercorsoLocalita().get(0).getCodiceLocalita());
						if(primaLocalita == null)
							primaLocalita = mappingLocalita.get(xsFamigliaTreni.getListFamigliaPercorsoLocalita().get(0).getCodiceLocalita());
						if(primaLocalita == null || percorso.getFirst().idLocalita != primaLocalita.getID())
			        		listErrori.add("Train group "+xsFamigliaTreni.getDescrizione()+
			        				" was cut and now departs from "+io.getInfrastruttura().getNomeLocalita(percorso.getFirst().idLocalita,tipoCodice.getID()));
					}
				}

				List<IDatiCambioComposizioneFamiglia> listDatiCambioComposizione = new ArrayList<>();
				if(xsFamigliaTreni.getListComposizioniFamiglia()!=null){	
					for(XSComposizioneFamiglia xsComposizione:xsFamigliaTreni.getListComposizioniFamiglia()){
						IDatiComposizione dc = trovaComposizione(mapComposizioni, xsComposizione.getNomeComposizione());
						// Setting the list to null marks the trainset as failed for this family.
						if(dc == null){
							setComposizioniNonCorrispondenti.add(xsComposizione.getNomeComposizione());
							listDatiCambioComposizione = null;
						}
						if(dc!=null && listDatiCambioComposizione!=null){
							// Example: imported file passes {1, 3, 5} and a change from pass 2
							// uses pass 3; from pass 6 nothing follows, so the trainset list
							// fails.
							Integer primoPassaggioVecchio = null;
							if(!mappingPassaggi.containsKey(xsComposizione.getDaPassaggio())){
								//se il passaggio non è stato importato, cerco il primo passaggio successivo importato
								for(Integer pass:mappingPassaggi.keySet())
									if(xsComposizione.getDaPassaggio()<pass)
										if(primoPassaggioVecchio==null || pass<primoPassaggioVecchio)
											primoPassaggioVecchio = pass;
							}
							else
								primoPassaggioVecchio = xsComposizione.getDaPassaggio();
							if(primoPassaggioVecchio==null)
								listDatiCambioComposizione = null;
							else{
								// Built with the new pass number from mappingPassaggi, not the
								// pass number from the file.
								DatiCambioComposizioneFamiglia dccf = new DatiCambioComposizioneFamiglia(mappingPassaggi.get(primoPassaggioVecchio),null,dc);
								// Rank comes only from mappingRanghi and may be null.
								dccf.setRango(mappingRanghi.get(xsComposizione.getNomeRango()));
								dccf.setPesoTrailer(xsComposizione.getPesoTrailer());
								dccf.setLunghezzaTrailer(xsComposizione.getLunghezzaTrailer());
								dccf.setPesoTotale(xsComposizione.getPesoTotale());
								dccf.setLunghezzaTotale(xsComposizione.getLunghezzaTotale());
								dccf.setVelocitaMassima(xsComposizione.getVelocitaMassima());
								
								listDatiCambioComposizione.add(dccf);
							}
						}
					}
				} else{
					listDatiCambioComposizione = null;
				}
		
				LinkedList<DatiPeriodicitaFamiglia> listPeriodicita = new LinkedList<>();
				for(XSPeriodicitaFamiglia xsPeriodicita:xsFamigliaTreni.getListPeriodicitaFamiglia()){
					// Service lookup: scenario descriptions, then mappingPeriodicita, then the
					// first scenario service when defaults are allowed.
					Integer idPeriodicita = io.getPeriodicita().getDescrizioniServizi().get(xsPeriodicita.getCodiceServizio());
					if(idPeriodicita == null){
						idPeriodicita = mappingPeriodicita.get(xsPeriodicita.getCodiceServizio());
						if(idPeriodicita == null && usaPeriodicitaDefaultSeMancante){
							try{
								// findFirst on an empty map throws NoSuchElementException, which
								// leaves the id null so the code is recorded as unmatched.
								idPeriodicita = io.getPeriodicita().getDescrizioniServizi().values().stream().findFirst().get();
							} catch (NoSuchElementException e){
								
							}
						}
					}
					// Once the list is null, later services are still checked and recorded when
					// unmatched but are no longer added.
					if(idPeriodicita == null){
						setPeriodicitaNonCorrispondenti.add(xsPeriodicita.getCodiceServizio());
						listPeriodicita = null;
					}
					else if(listPeriodicita!=null){
						Integer primoPassaggioVecchio = null;
						if(!mappingPassaggi.containsKey(xsPeriodicita.getDaPassaggio())){
							//se il passaggio non è stato importato, cerco il primo passaggio successivo importato
							for(Integer pass:mappingPassaggi.keySet())
								if(xsPeriodicita.getDaPassaggio()<pass)
									if(primoPassaggioVecchio==null || pass<primoPassaggioVecchio)
										primoPassaggioVecchio = pass;
						}
						else
							primoPassaggioVecchio = xsPeriodicita.getDaPassaggio();
						if(primoPassaggioVecchio==null)
							listPeriodicita = null;
						else{
							DatiPeriodicitaFamiglia dPer = new DatiPeriodicitaFamiglia();
							dPer.idServizio = idPeriodicita;
							dPer.daPassaggio = mappingPassaggi.get(primoPassaggioVecchio);
							
							listPeriodicita.add(dPer);
						}
					}
				}
				
				//provo a caricare i binari nel caso di piazzamenti pertreno:
				//la procedura per cui guardo anche se percorso!=null CI DEVE ESSERE per forza!!!
				//(guarda ad esempio il caso in cui la famiglia viene tagliata nel processo di importazione)
				if(percorso!=null){
					// Placement passes refer to the rebuilt path, so they can only be converted
					// when a path exists.
					for(XSTrenoFamiglia xsTreno:xsFamigliaTreni.getListTrenoFamiglia()){
						if(xsTreno.getDatiPercorsoPiazzamento()!=null){
							for (XSDatiPercorsoPiazzamento xdpp:xsTreno.getDatiPercorsoPiazzamento()) {
								// The placement pass is relative to the train's first family pass;
								// for a train starting at family pass 4, placement pass 2 is file
								// pass 5, then mapped to the rebuilt path.
								Integer passaggioConvertito = mappingPassaggi.get(xdpp.getPassaggio()+xsTreno.getDaPassaggioFamiglia()-1);
								if(passaggioConvertito != null){
									// Direct trains, which have a direct progressive, use the
									// first placement; symmetric trains use the second.
									if(xsTreno.getProgressivaTrenoFamiglia()!=null){
										// Only stations whose first placement is PERTRENO take
										// per-train tracks; the entry sits at index
										// passaggioConvertito-1.
										if(percorso.get(passaggioConvertito-1).getTipologiaPiazzamento1()==TipologiaPiazzamento.PERTRENO){
											int idLoc = percorso.get(passaggioConvertito-1).idLocalita;
											Integer idBinario = null;
											if(io.getInfrastruttura().getBinariStazione(idLoc)==null){
				            					if(i==1)
				            						listErrori.add("Unable to import custom track for train "+xsTreno.getNumero()+
				            								", track not defined at station "+io.getInfrastruttura().getNomeLocalita(idLoc,tipoCodice.getID()));
											}
											else{
												// The loop does not stop at a match, so the last
												// track with that description is kept.
												for(DatiBinario db:io.getInfrastruttura().getBinariStazione(idLoc).values()){
													if(Objects.equals(db.getDescrizione(tipoCodice),xdpp.getNomeBinario()))
														idBinario = db.idBinario;
												}
											}
											
											if(idBinario!=null){
												if(!piazzamentiCustomCorse.containsKey(xsTreno.getIdTreno()))
													piazzamentiCustomCorse.put(xsTreno.getIdTreno(), new ArrayList<>());
												DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
												dpp.passaggioFamiglia = passaggioConvertito;
												dpp.idBinario = idBinario;
												piazzamentiCustomCorse.get(xsTreno.getIdTreno()).add(dpp);
											}
										}	
									}
									else{
										// Counts from the end of the rebuilt path, so converted
										// pass 1 reads the last entry, and checks the second
										// placement.
										if(percorso.get(percorso.size()-passaggioConvertito).getTipologiaPiazzamento2()==TipologiaPiazzamento.PERTRENO){
											int idLoc = percorso.get(percorso.size()-passaggioConvertito).idLocalita;
											Integer idBinario = null;
											if(io.getInfrastruttura().getBinariStazione(idLoc)==null){
				            					if(i==1)
				            						listErrori.add("Unable to import custom track for train "+xsTreno.getNumero()+
				            								", track not defined at station "+io.getInfrastruttura().getNomeLocalita(idLoc,tipoCodice.getID()));
											}
											else{
												for(DatiBinario db:io.getInfrastruttura().getBinariStazione(idLoc).values()){
													if(Objects.equals(db.getDescrizione(tipoCodice),xdpp.getNomeBinario()))
														idBinario = db.idBinario;
												}
											}
											
											if(idBinario!=null){
												if(!piazzamentiCustomCorse.containsKey(xsTreno.getIdTreno()))
													piazzamentiCustomCorse.put(xsTreno.getIdTreno(), new ArrayList<>());
												DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
												dpp.passaggioFamiglia = passaggioConvertito;
												dpp.idBinario = idBinario;
												piazzamentiCustomCorse.get(xsTreno.getIdTreno()).add(dpp);
											}
										}	
									}
								}
							}
						}
					}
				}
				
			
				// Any failed part skips the family; example message: "Skipped train group X:
				// errors on category, path".
				if(categoria==null || collezione==null ||
						!isGestoreValido || listDatiCambioComposizione==null || percorso==null || listPeriodicita==null){
					if(i==1){
						String strDescrizioneErrori = "";
						String separator = "";
						if(categoria == null){
							strDescrizioneErrori += "category";
							separator = ", ";
						}
						if(collezione == null){
							strDescrizioneErrori += separator+"collection";
							separator = ", ";
						}
						if(!isGestoreValido){
							strDescrizioneErrori += separator+"IM/TOC";
							separator = ", ";
						}
						if(listDatiCambioComposizione==null){
							strDescrizioneErrori += separator+"trainset";
							separator = ", ";
						}
						if(percorso==null){
							strDescrizioneErrori += separator+"path";
							separator = ", ";
						}
						if(listPeriodicita==null){
							strDescrizioneErrori += separator+"operating days";
							separator = ", ";
						}

						listErrori.add("Skipped train group "+xsFamigliaTreni.getDescrizione()+": errors on "+strDescrizioneErrori);
					}
					
				}
				else{
					if(i==1){
						// A null id aborts esegui with an exception before commitGruppoAzioni is
						// reached.
						Integer idFamiglia = io.getFamiglie().creaNuovaFamiglia();
						if(idFamiglia == null)
							throw new Exception("Scenario not editable");

						// Stores the new id on the parsed family so the renumbering loop at the
						// end of pass 1 can find the created families.
						xsFamigliaTreni.setIdFamigliaImportata(idFamiglia);
						String descrizione = xsFamigliaTreni.getDescrizione();
						Integer n = null;
						// Finds a free description: "Name", then "Name_2", "Name_3" and so on.
						while(io.getFamiglie().getFamigliaDaDescrizione(descrizione)!=null){
							if(n==null)
								n = 2;
							else
								n++;
							descrizione = xsFamigliaTreni.getDescrizione()+"_"+n;
						}
						
						io.getFamiglie().setDescrizioneFamiglia(idFamiglia, descrizione);
						io.getFamiglie().setAllungamentiObbligatori(idFamiglia, xsFamigliaTreni.isAllungamentiObbligatori());
						io.getFamiglie().setAllungamentiCalcolati(idFamiglia, xsFamigliaTreni.isAllungamentiCalcolati());
						io.getFamiglie().setAllungamentiPercentualiAdd(idFamiglia, xsFamigliaTreni.isAllungamentiPercentualiAdd());
						io.getFamiglie().setAllungamentiPercentualiSupp(idFamiglia, xsFamigliaTreni.isAllungamentiPercentualiSupp());
						
						// Stamps the new family id on every path entry before the path is stored.
						for(DatiFamigliaPercorsoLocalita dfpl:percorso)
							dfpl.idFamiglia = idFamiglia;
						
						// With mandatory margins, null additional, supplementary and further times
						// become 0; the minimum time is left as it is.
						if(xsFamigliaTreni.isAllungamentiObbligatori()){
							for(DatiFamigliaPercorsoLocalita dfpl:percorso){
								if(dfpl.datiFamigliaPercorsoArco != null){
									if(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null)
										dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = 0;
									if(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null)
										dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = 0;
									if(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null)
										dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = 0;
								}
							}
						}
						
						// Interpolation runs on the path before it is stored with
						// setPercorsoFamiglia.
						UtilitaInterpolazioneOrario.applicaInterpolazioniOrarioFamiglia(io, percorso,true,xsFamigliaTreni.isAllungamentiObbligatori(),
								xsFamigliaTreni.isAllungamentiPercentualiAdd(),xsFamigliaTreni.isAllungamentiPercentualiSupp());
					
						io.getFamiglie().setPercorsoFamiglia(idFamiglia, percorso);
						io.getFamiglie().setCadenzaFamiglia(idFamiglia, xsFamigliaTreni.getCadenza());
						io.getFamiglie().setCategoriaFamiglia(idFamiglia, categoria.getID());
						
						if(gestore!=null)
							io.getFamiglie().setGestoreFamiglia(idFamiglia, gestore.getID());

						io.getFamiglie().setDatiCalcoloTDP(idFamiglia, xsFamigliaTreni.getDatiCalcoloTDP());
						
						io.getFamiglie().setPartenzaPrimoTreno(idFamiglia, xsFamigliaTreni.getPartenzaPrimoTreno());
						// These two counts also bound the deactivation loops at the end of the
						// family.
						int numeroCorseDirette = xsFamigliaTreni.getNumeroCorse();
						io.getFamiglie().setNumeroCorse(idFamiglia, numeroCorseDirette);
						
						io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idFamiglia, xsFamigliaTreni.getPartenzaPrimoTrenoSimmetrico());
						int numeroCorseInverse = xsFamigliaTreni.getNumeroCorseSimmetrico();
						io.getFamiglie().setNumeroCorseSimmetrico(idFamiglia, numeroCorseInverse);
						
						if(xsFamigliaTreni.getBufferPrima()!=null)
							io.getFamiglie().setBufferPrima(idFamiglia, xsFamigliaTreni.getBufferPrima());
						io.getFamiglie().setCollezioneFamiglia(idFamiglia, collezione.idCollezione);
						
						if(xsFamigliaTreni.getProgressiveSimmetria()!=null){
							// Pass numbers above zero are converted to rebuilt positions; passes
							// that were not imported produce a message instead.
							for(int p:progressiveSimmetria){
								if(p>0){
									if(mappingPassaggi.containsKey(p))
										io.getFamiglie().setProgressiveSimmetria(idFamiglia, mappingPassaggi.get(p));
									else
										listErrori.add("Invalid locked station at pass "+p);
								}
							}
						}
						
						// Gives every train of the family a temporary number, the uppercase hex of
						// an MD5 digest over the train id, "MD5" and the scenario id; the loop
						// after the families recomputes it to find trains that were never
						// renumbered.
						MessageDigest md=MessageDigest.getInstance("MD5");
						for(IDTreno idT:io.getFamiglie().getTreniFamiglia(idFamiglia)){
							md.reset();
							md.update((idT.getIDTreno()+"MD5"+io.getIDScenario()).getBytes());
							byte[] digest=md.digest();
						    String myHash = DatatypeConverter.printHexBinary(digest).toUpperCase();
							io.getTreni().setNumeroTreno(idT, myHash);		
						}
						
						if(xsFamigliaTreni.getNumeroPrimoTreno()!=null){
							io.getFamiglie().setNumeroPrimoTreno(idFamiglia, xsFamigliaTreni.getNumeroPrimoTreno());
						}

						io.getFamiglie().setShiftSimmetrico(idFamiglia, xsFamigliaTreni.getShiftSimmetrico());

						io.getFamiglie().setStepSomma(idFamiglia, xsFamigliaTreni.getStepSomma());

						// Colour is read from the hex string in the file.
						io.getFamiglie().setColoreFamiglia(idFamiglia, DatiCategoriaTreno.daStringaHexAColore(xsFamigliaTreni.getColore()));
						
						// An empty trainset list is valid but sets no composition.
						if(!listDatiCambioComposizione.isEmpty())
							io.getFamiglie().setComposizioneFamiglia(idFamiglia, listDatiCambioComposizione);
						
						// Each periodicity entry gets the new family id before the list is stored.
						for(DatiPeriodicitaFamiglia dpf:listPeriodicita)
							dpf.idFamiglia = idFamiglia;
						io.getFamiglie().setPeriodicitaFamiglia(listPeriodicita);

						// Collects the progressive indices listed in the file so that unlisted
						// trains can be deactivated afterwards.
						Set<Integer> progressiveTreniDiretti = new HashSet<>();
						Set<Integer> progressiveTreniInversi = new HashSet<>();
						for(XSTrenoFamiglia xsTreno:xsFamigliaTreni.getListTrenoFamiglia()){
							IDTreno idt;
							if(xsTreno.getProgressivaTrenoFamiglia()!=null){
									idt = io.getFamiglie().getTrenoFamigliaDaProgressivaTrenoFamiglia(idFamiglia,xsTreno.getProgressivaTrenoFamiglia());
								progressiveTreniDiretti.add(xsTreno.getProgressivaTrenoFamiglia());
							}
							else{
								idt = io.getFamiglie().getTrenoFamigliaDaProgressivaTrenoFamigliaSimmetrico(idFamiglia,xsTreno.getProgressivaTrenoFamigliaSimmetrico());
								progressiveTreniInversi.add(xsTreno.getProgressivaTrenoFamigliaSimmetrico());
							}
							// A train pass that was not imported falls back to the path length;
							// for a 6-station path, both ends default to 6.
							int daPassaggioFamiglia = mappingPassaggi.getOrDefault(xsTreno.getDaPassaggioFamiglia(),percorso.size());
							int aPassaggioFamiglia = mappingPassaggi.getOrDefault(xsTreno.getaPassaggioFamiglia(),percorso.size());
							
							io.getTreni().setDaPassaggioFamiglia(idt, daPassaggioFamiglia);
							io.getTreni().setAPassaggioFamiglia(idt, aPassaggioFamiglia);
							// The number is written only when it differs from the current one.
							if(!Objects.equals(io.getTreni().getNumeroTreno(idt), xsTreno.getNumero()))
								io.getTreni().setNumeroTreno(idt, xsTreno.getNumero());
							io.getTreni().setTrenoAttivo(idt, xsTreno.isTrenoAttivo());
							io.getTreni().setColoreTreno(idt, DatiCategoriaTreno.daStringaHexAColore(xsTreno.getColore()));
							
							for(XSComposizioneTreno xsct:xsTreno.getCambiComposizione()){
								IDatiComposizione composizione = trovaComposizione(mapComposizioni, xsct.getNomeComposizione());
								IDatiRango rango = mappingRanghi.get(xsct.getNomeRango());
								io.getTreni().setComposizioneTreno(idt, composizione, xsct.getDaPassaggio(),rango,
										xsct.getPesoTrailer(),xsct.getLunghezzaTrailer(),xsct.getPesoTotale(),
										xsct.getLunghezzaTotale(),xsct.getVelocitaMassima());
							}
							
							// Custom tracks apply only to active trains, and only for family
							// passes within the stored path.
							if(piazzamentiCustomCorse.containsKey(xsTreno.getIdTreno()) && xsTreno.isTrenoAttivo())
								for(DatiPercorsoPiazzamento dpp:piazzamentiCustomCorse.get(xsTreno.getIdTreno())){
									if(dpp.passaggioFamiglia<=io.getFamiglie().getPercorsoFamiglia(idFamiglia).size())
										try {
											// Converts the family pass to the train's own pass
											// before setting the track.
											io.getTreni().setPiazzamento(idt, io.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idt, dpp.passaggioFamiglia), dpp.idBinario);
										} catch (PiazzamentoException ex) {
											String nomeLocalita = io.getInfrastruttura().getNomeLocalita(io.getFamiglie().getPercorsoFamiglia(idFamiglia).get(dpp.passaggioFamiglia-1).idLocalita, tipoCodice.getID());
											listErrori.add("Unable to import track for train group "+xsFamigliaTreni.getDescrizione()+" at "+nomeLocalita+". Not a Station nor a Junction.");
										}
								}
						}
						
						// Example: with 5 direct trains and the file listing progressives 0 and 2,
						// trains 1, 3 and 4 are set inactive.
						for(int indiceProgressiva=0;indiceProgressiva<numeroCorseDirette;indiceProgressiva++){
							if(!progressiveTreniDiretti.contains(indiceProgressiva)){
								IDTreno idt = io.getFamiglie().getTrenoFamigliaDaProgressivaTrenoFamiglia(idFamiglia,indiceProgressiva);
								io.getTreni().setTrenoAttivo(idt, false);
							}
						}
						
						for(int indiceProgressiva=0;indiceProgressiva<numeroCorseInverse;indiceProgressiva++){
							if(!progressiveTreniInversi.contains(indiceProgressiva)){
								IDTreno idt = io.getFamiglie().getTrenoFamigliaDaProgressivaTrenoFamigliaSimmetrico(idFamiglia,indiceProgressiva);
								io.getTreni().setTrenoAttivo(idt, false);
							}
						}
								
						nFamiglieImportate++;
					}
				}
				
			}
			
			// After the checking pass, any unmatched name ends the loop, so no family is written
			// and the caller can read the unmatched sets.
			if(i==0 && (!setCategorieNonCorrispondenti.isEmpty() || !setCollezioniNonCorrispondenti.isEmpty() ||
					!setGestoriNonCorrispondenti.isEmpty() || !setComposizioniNonCorrispondenti.isEmpty() ||
					!setLineeNonCorrispondenti.isEmpty() || !setLocalitaNonCorrispondenti.isEmpty() ||
					!setPeriodicitaNonCorrispondenti.isEmpty()))
				break;
			
			if(i==1){
				//i treni che hanno ancora il numero hash provvisorio tornano al numero di default, se questo è libero
				for(XSFamigliaTreni xsFamigliaTreni:xsf.getFamiglie()){
					int idFamiglia = xsFamigliaTreni.getIdFamigliaImportata();
					// Only families created in this run have an imported id set.
					if(idFamiglia > 0){
						MessageDigest md=MessageDigest.getInstance("MD5");
						for(IDTreno idT:io.getFamiglie().getTreniFamiglia(idFamiglia)){
							md.reset();
							md.update((idT.getIDTreno()+"MD5"+io.getIDScenario()).getBytes());
							byte[] digest=md.digest();
						    String myHash = DatatypeConverter.printHexBinary(digest).toUpperCase();
						    // A train whose number still equals the recomputed hash kept its
						    // temporary number because the file gave it no other.
						    if(myHash.equals(io.getTreni().getNumeroTreno(idT))){
						    	String numeroAutogenerato = io.getTreni().getNumeroTrenoDefault(idT);
								// The hash number is cleared only when the default number is not
								// used by another train; otherwise a message asks for a rename.
								if(io.getTreni().getIDTrenoDaNumero(numeroAutogenerato)==null)
									io.getTreni().setNumeroTreno(idT, null);
								else
									listErrori.add("Train with hash number: "+myHash+". You should rename it");
							}
						}
					}
				}
			}
		}
		
		// Reached after either pass, including a run that stopped after the checking pass.
		io.getAzioniManager().commitGruppoAzioni();
	}
	
	/**
	 * Sets the margins of dfpl's outgoing arc so that minimum plus margins equals the next arrival
	 * minus dfpl's departure; for example, departure 1000 and next arrival 1300 give 300, and with
	 * minimum 240, additional 20 in seconds and the rest null, the supplementary time becomes 40.
	 */
	@SuppressWarnings("unused")
	void fixMargini(XSFamigliaTreni xsFamigliaTreni,DatiFamigliaPercorsoLocalita dfpl,int oraArrivoNext){
		if(dfpl!=null && dfpl.datiFamigliaPercorsoArco!=null && dfpl.oraPartenza!=null){
			int tempoPercorrenza = oraArrivoNext-dfpl.oraPartenza;
			
			DatiFamigliaPercorsoArco dfpa = dfpl.datiFamigliaPercorsoArco;
			// Without a minimum time there is no base to compare against, so the arc is left
			// unchanged.
			if(dfpa.tempoPercorrenzaMinimo==null)
				return;
			int tempoPercorrenzaCalcolato = dfpa.tempoPercorrenzaMinimo;
			
			// Percentage margins are converted to seconds from the minimum time and the arc length
			// before being added.
			if(dfpa.tempoPercorrenzaAddizionale!=null)
				if(xsFamigliaTreni.isAllungamentiPercentualiAdd())
					tempoPercorrenzaCalcolato += UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpa.tempoPercorrenzaAddizionale, 
							dfpa.tempoPercorrenzaMinimo, io.getInfrastruttura().mapArchi().get(dfpa.idArco).lunghezza);
				else
					tempoPercorrenzaCalcolato += dfpa.tempoPercorrenzaAddizionale;
			
			if(dfpa.tempoPercorrenzaSupplementare!=null)
				if(xsFamigliaTreni.isAllungamentiPercentualiSupp())
					tempoPercorrenzaCalcolato += UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpa.tempoPercorrenzaSupplementare, 
							dfpa.tempoPercorrenzaMinimo, io.getInfrastruttura().mapArchi().get(dfpa.idArco).lunghezza);
				else
					tempoPercorrenzaCalcolato += dfpa.tempoPercorrenzaSupplementare;
			
			tempoPercorrenzaCalcolato += dfpa.tempoPercorrenzaUlteriore==null ? 0 : dfpa.tempoPercorrenzaUlteriore;
			
			// The difference, which may be negative, goes into the supplementary time when it is
			// in seconds, otherwise into the further time.
			if(tempoPercorrenzaCalcolato != tempoPercorrenza){
				if(!xsFamigliaTreni.isAllungamentiPercentualiSupp())
					dfpa.tempoPercorrenzaSupplementare = sommaIntegerPossibiliNull(dfpa.tempoPercorrenzaSupplementare,tempoPercorrenza-tempoPercorrenzaCalcolato,true);
				else
					dfpa.tempoPercorrenzaUlteriore = sommaIntegerPossibiliNull(dfpa.tempoPercorrenzaUlteriore,tempoPercorrenza-tempoPercorrenzaCalcolato,true);
			}
		}
	}
	
	/**
	 * Lookup order is the scenario names first, then the caller's mapping, then the first trainset
	 * by serial if defaults are allowed; null when none applies.
	 */
	private IDatiComposizione trovaComposizione(Map<String,IDatiComposizione> mapComposizioni, String nome){
		// Also used for per-train trainset changes, where a null result is passed on to
		// setComposizioneTreno instead of failing the family.
		IDatiComposizione dc = mapComposizioni.get(nome);
		if(dc == null)
			dc = mappingComposizioni.get(nome);
		if(dc == null && usaComposizioneDefaultSeMancante && !io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().isEmpty())
			dc = io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().get(0);
		return dc;
	}

	/**
	 * Treats a single null as 0: (null, 5) gives 5, (3, 4) gives 7; two nulls give 0 only when
	 * setZeroIfNull is true, otherwise null.
	 */
	private Integer sommaIntegerPossibiliNull(Integer n1,Integer n2,boolean setZeroIfNull){
		if(n1==null && n2==null)
			return setZeroIfNull ? 0 : null;
		return (n1!=null ? n1 : 0) + (n2!=null ? n2 : 0);
	}
	
	/**
	 * Returns the first arc of the set leaving the given station, or null for a null set or no
	 * match; with several matches, the set's iteration order decides.
	 */
	private DatiArco getDatiArcoDiretto(int idLocalitaUscente,Set<DatiArco> setArchi){
		if(setArchi==null)
			return null;
		for(DatiArco da:setArchi)
			if(da.idLocalitaProvenienza == idLocalitaUscente)
				return da;
		return null;
	}
	
	/**
	 * Returns the first arc of the set entering the given station, with the same null and
	 * iteration-order rules as getDatiArcoDiretto.
	 */
	private DatiArco getDatiArcoInverso(int idLocalitaEntrante,Set<DatiArco> setArchi){
		if(setArchi==null)
			return null;
		for(DatiArco da:setArchi)
			if(da.idLocalitaDestinazione == idLocalitaEntrante)
				return da;
		return null;
	}
	
	/**
	 * Reports the counters and messages from the last esegui call to the parent frame; before
	 * esegui both counters are 0.
	 */
	protected void valutaRisultati(){
		parentFrame.importFamiglieCompleted(nFamiglieImportate,nTotal,listErrori);
	}

	/**
	 * The getters return the live collections filled by esegui, not copies.
	 */
	public Set<String> getSetNomiFamiglieTrovate() {
		return setNomiFamiglieTrovate;
	}

	public Set<String> getSetCategorieNonCorrispondenti() {
		return setCategorieNonCorrispondenti;
	}

	public Set<String> getSetCollezioniNonCorrispondenti() {
		return setCollezioniNonCorrispondenti;
	}

	public Set<String> getSetGestoriNonCorrispondenti() {
		return setGestoriNonCorrispondenti;
	}

	public Set<String> getSetComposizioniNonCorrispondenti() {
		return setComposizioniNonCorrispondenti;
	}

	public Set<String> getSetLocalitaNonCorrispondenti() {
		return setLocalitaNonCorrispondenti;
	}

	public Set<String> getSetPeriodicitaNonCorrispondenti() {
		return setPeriodicitaNonCorrispondenti;
	}

	public Set<String> getSetLineeNonCorrispondenti() {
		return setLineeNonCorrispondenti;
	}

	public List<String> getListErrori() {
		return listErrori;
	}

	/**
	 * Null until esegui has parsed the file.
	 */
	String getTipoCodice(){
		return tipoCodiceLetto;
	}
}
