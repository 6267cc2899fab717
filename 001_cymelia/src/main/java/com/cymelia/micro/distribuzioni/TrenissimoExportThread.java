/*
 * Runs a background export that writes the simulation timetable files and updates the simulation
 * settings, reporting each step to the parent Distribuzioni. doInBackground builds the train list
 * from the bundles, drops trains that have an Off condition and computes the progress total. It
 * then rewrites settings.xml and passes the per-train performances to ExportUtils2, which writes
 * the index, connections and train files. In stochastic mode it attaches distributions looked up
 * from assignmentsMap to every route stop, collects the uniform and lognormal distributions it
 * creates, and writes them to the distributions file afterwards, so that file depends on the train
 * loop having run first. A non-null subset limits the export to the selected trains and skips the
 * index, settings and distributions steps; done() then unlocks the parent and hands it the result.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.micro.DatiExportTimetable;
import com.cymelia.micro.DatiPrestazioneMicro;
import com.cymelia.micro.ExportUtils2;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Questo thread effettua l'esportazione temporanea dei dati per la simulazione Trenissimo.
 */
class TrenissimoExportThread extends SwingWorker
{
	/**
	 * Receives progress values, status messages, log entries and the final result, and is unlocked
	 * in done().
	 */
	private Distribuzioni parent;
	private ResourceBundle testi;
    private File cartellaTimetable;
    private File cartellaSimulation;
    private List<TrenissimoTimeFixRow> timeFixesList;
    private List<TrenissimoTrainOffRow> trainsOffList;
    /**
     * Seeds keyed by single route stop; they end up inside each stochastic stop wrapper.
     */
    private Map<DatiPercorsoLocalita, String> mapSeedLocalitaTreni;
    /**
     * Seeds keyed by train, passed once per train as its performance seed.
     */
    private Map<IDTreno, String> mapSeedPerformanceTreni;
    private InterfacciaOrario io;
    private TrenoBase tb;
    private IDatiTipoCodice tipoCodice;
	/**
	 * Train groups; supplies the full list of exported trains and the bundle lookup used by every
	 * distribution search.
	 */
	private Map<DatiTrainBundle, List<IDTreno>> mapBundleTreni;
	/**
	 * Deterministic values per bundle; its key set, not mapBundleTreni's, drives the train-file
	 * loop.
	 */
	private Map<DatiTrainBundle, DeterministicTrainGroupPerformance> driverPerformanceMap;
	private double adhesion;
	private Map<StationTrainsetPair, StepUpValue> stepUpMap;
	private int defaultTurnbackTime;
	private boolean requirePlatforms; 
	private boolean seeding; 
	private Collection<Distribution> distributionsCollection; 
	/**
	 * Configured distributions per assignment type, each with the assignments that select it by
	 * bundle, peak and station load factor.
	 */
	private Map<DistributionAssignmentType, Map<Distribution, List<Assignment>>> assignmentsMap; 
	/**
	 * Optional per-bundle ranges (min/max acceleration, braking, cruising, delay and early
	 * deltas); a missing bundle means no stochastic ranges.
	 */
	private Map<DatiTrainBundle, Map<ColumnDescriptor, Double>> stochasticDriverPerformancesMap; 
	/**
	 * A null variance selects a uniform distribution for acceleration, otherwise a lognormal one;
	 * the same holds for the two fields below.
	 */
	private Double lognormalAccelerationVariance; 
	private Double lognormalBrakingVariance; 
	private Double lognormalCruisingVariance;
	private boolean isDelaysFromWTT;
	/**
	 * Null means a full export; otherwise only these trains get train files and the index,
	 * settings and distributions steps are skipped.
	 */
	private Set<IDTreno> subset;
	private Date selectedDate;
	/**
	 * Whole hours; converted to seconds (hour × 3600) for the startTime element.
	 */
	private int startHour;
	/**
	 * Whole hours; written as an ISO-8601 duration in settings.xml.
	 */
	private int duration;
	private AreaSimulazione simArea;
	private boolean isStochastic;
	
    /**
     * Station ids handed to both ExportUtils2 instances so they know which stations lie inside the
     * simulation area.
     */
    private final Set<Integer> idStazioniInAreaSimulazione;
    
    /**
     * Assigns each argument to its field as given; all the work happens later in doInBackground.
     */
    TrenissimoExportThread(
    		Distribuzioni parent, 
    		ResourceBundle testi, 
    		File cartellaTimetable, 
    		File cartellaSimulation, 
    		List<TrenissimoTimeFixRow> timeFixesList, 
    		List<TrenissimoTrainOffRow> trainsOffList, 
    		Map<DatiPercorsoLocalita, String> mapSeedLocalitaTreni, 
    		Map<IDTreno, String> mapSeedPerformanceTreni, 
    		InterfacciaOrario io, 
    		TrenoBase tb, 
    		IDatiTipoCodice tipoCodice, 
    		com.cymelia.micro.DBConnector con, 
    		boolean isStochastic,
    		Date selectedDate, 
    		int startHour, 
    		int duration, 
    		AreaSimulazione simArea, 
    		Map<DatiTrainBundle, List<IDTreno>> mapBundleTreni, 
    		Map<DatiTrainBundle, DeterministicTrainGroupPerformance> driverPerformanceMap, 
    		double adhesion, 
    		int defaultTurnbackTime, 
    		boolean requirePlatforms, 
    		boolean seeding, 
    		Map<StationTrainsetPair, StepUpValue> stepUpMap, 
    		Collection<Distribution> distributionsList, 
    		Map<DistributionAssignmentType, Map<Distribution, List<Assignment>>> assignmentsMap, 
    		Map<DatiTrainBundle, Map<ColumnDescriptor, Double>> stochasticDriverPerformancesMap, 
    		Double lognormalAccelerationVariance, 
    		Double lognormalBrakingVariance, 
    		Double lognormalCruisingVariance, 
    		boolean isDelaysFromWTT, 
    		Set<Integer> idStazioniInAreaSimulazione, 
    		Set<IDTreno> subset
    		)
    {
    	this.parent = parent;
    	this.testi = testi;
        this.cartellaTimetable = cartellaTimetable;
        this.cartellaSimulation = cartellaSimulation;
        this.timeFixesList = timeFixesList;
        this.trainsOffList = trainsOffList;
        this.mapSeedLocalitaTreni = mapSeedLocalitaTreni;
        this.mapSeedPerformanceTreni = mapSeedPerformanceTreni;
        this.io = io;
        this.tb = tb;
        this.tipoCodice = tipoCodice;
        this.isStochastic = isStochastic;
        this.mapBundleTreni = mapBundleTreni;
        this.driverPerformanceMap = driverPerformanceMap;
        this.adhesion = adhesion;
        this.selectedDate = selectedDate;
        this.startHour = startHour;
        this.duration = duration;
        this.simArea = simArea;
        this.stepUpMap = stepUpMap;
        this.defaultTurnbackTime = defaultTurnbackTime;
        this.requirePlatforms = requirePlatforms;
        this.seeding = seeding;
        this.distributionsCollection = distributionsList;
        this.assignmentsMap = assignmentsMap;
        this.stochasticDriverPerformancesMap = stochasticDriverPerformancesMap;
        this.lognormalAccelerationVariance = lognormalAccelerationVariance;
        this.lognormalBrakingVariance = lognormalBrakingVariance;
        this.lognormalCruisingVariance = lognormalCruisingVariance;
        this.isDelaysFromWTT = isDelaysFromWTT;
        this.idStazioniInAreaSimulazione = idStazioniInAreaSimulazione;
        this.subset = subset;
    }
    
    /**
     * Returns SUCCESS, TRAIN_EXPORT_ERROR when at least one train failed, or GENERIC_ERROR when an
     * IOException stops the export.
     */
    @Override
    protected Object doInBackground() throws Exception
    {
    	// Set when any single train throws; the loop goes on with the other trains and only the
    	// final result changes.
    	boolean isFatalErrorWritten = false;
    	
    	// Tells the parent an export is in progress before any file is touched.
    	parent.setInCaricamento(testi.getString("TrenissimoExport.exportStarted"));
    	
    	// Definizione lista degli idTreno
    	List<IDTreno> idtList = new ArrayList<>();
    	// Collects every train of every bundle; a train listed in two bundles appears twice.
    	for(DatiTrainBundle dgt: this.mapBundleTreni.keySet())
    		idtList.addAll(this.mapBundleTreni.get(dgt));
    	
    	// Set di treni con "Off condition"
    	Set<IDTreno> turnedOffTrainsSet = new HashSet<>();
    	// trainsOffList may be null, in which case no train is excluded.
    	if(this.trainsOffList != null)
    		for(TrenissimoTrainOffRow ttor: this.trainsOffList)
    			turnedOffTrainsSet.add(ttor.getIdTreno());
    	
    	// Rimozione dei treni con "Off condition" dalla lista dei treni
    	idtList.removeAll(turnedOffTrainsSet);
    	
        try
        {
        	// Calcolo e impostazioni barra di progresso
        	int nStepTot = 0;
        	// Example: no subset, bundles of 3 and 4 trains, both folders set: 1 index + 1
        	// connections + 7 trains + 1 settings = 10 steps.
        	if(this.cartellaTimetable != null)
        	{
        		// The index file is written only in a full export, so it counts as a step only
        		// then.
        		nStepTot += ((this.subset == null)? 1: 0);						// File indice
        		nStepTot += 1;						// File connessioni
        		// With a subset, one step per selected train, matching the loop below, which skips
        		// unselected trains before advancing the progress.
        		if(this.subset != null)
        			nStepTot += this.subset.size();					// File di tutti i treni selezionati
        		else
        			for(DatiTrainBundle dgt: this.mapBundleTreni.keySet())
        				nStepTot += this.mapBundleTreni.get(dgt).size();	// File dei treni
        	}
        	// The settings file is rewritten here, before the bar maximum is set; a failure is
        	// only logged and the export continues.
        	if(this.cartellaSimulation != null && this.subset == null)
        	{
        		nStepTot ++;		// Aggiornamento file settings
			    if(!this.aggiornaFileSettings())
			    {
			    	this.parent.writeLog(TrenissimoExportMessage.genericError(testi.getString("MicroExport.erroreAggiornamentoFileSettings")));
			    }
        	}
    		// The bar is reset to zero only after the total is known.
    		this.parent.setProgressoMassimo(nStepTot);
    		int i = 0;
    		this.parent.setProgresso(i);
        	
        	// udSet gathers uniform ranges and nonUniformDistributions gathers lognormal ones;
        	// both are filled during the train loop and written together at the end.
        	Set<UniformDistribution> udSet = new HashSet<>();
        	Set<Distribution> nonUniformDistributions = new HashSet<>();
        	UniformDistribution driverPersonalityDistr = null;
        	// A single driver-personality range on [0, 1], shared by every stochastic train and
        	// later added to udSet.
        	driverPersonalityDistr = new UniformDistribution(0.0, 1.0);
        	
	        // Scrittura file di connessioni, treni e indice
        	if(this.cartellaTimetable != null)
        	{
		        // Log messages from this writer are forwarded to the parent's log.
		        ExportUtils2 timetableExportUtils = new ExportUtils2(this.cartellaTimetable, this.io, this.tipoCodice, (TrenissimoExportMessage t) -> this.parent.writeLog(t));
		        
		        // Imposto gli id delle stazioni nell'area di simulazione
		        timetableExportUtils.setIdStazioniInAreaSimulazione(this.idStazioniInAreaSimulazione);
		        
		        // Imposto i valori di Step Up (se ci sono)
		        timetableExportUtils.setStepUpValues(this.stepUpMap);
		        
		        // Imposto il parametro relativo agli eventuali ritardi (impostato da WTT o meno)
		        timetableExportUtils.setDelaysFromWTT(this.isDelaysFromWTT);
		        
		        // Imposto eventuali fissaggi di orari di transito impostati dall'utente
		        timetableExportUtils.setTimeFixes(this.timeFixesList);
		        
		        // Imposto il turnback time
		        timetableExportUtils.setDefaultTurnbackTime(this.defaultTurnbackTime);
		        
		        // Imposto l'opzione della piattaforma
		        timetableExportUtils.setRequirePlatforms(this.requirePlatforms);
		        
		        // Imposto l'opzione del seed
		        timetableExportUtils.setSeeding(this.seeding);
		        
	        	// Scrittura file indice
	        	if(this.subset == null)
	        	{
	        		// The index file takes the scenario data and the chosen date, start hour,
	        		// duration and area.
	        		this.parent.setMessaggio(testi.getString("TrenissimoExport.scritturaFileIndex"));
	        		timetableExportUtils.scriviFileIndex(this.tb.datiScenario, new DatiExportTimetable(this.selectedDate, this.startHour, this.duration, this.simArea));
			        i++;
			        this.parent.setProgresso(i);
	        	}
	    	    
		        // Scrivo file connessioni
			    this.parent.setMessaggio(testi.getString("TrenissimoExport.scritturaFileConnection"));
			    // Connections use the whole list minus Off trains, even when a subset is set.
			    timetableExportUtils.scriviFileConnections(idtList);
			    i++;
			    this.parent.setProgresso(i);
			    
		        // Scrivo file treni
		        this.parent.setMessaggio(testi.getString("TrenissimoExport.scritturaFileTreni"));
		        // For each bundle, its deterministic values and optional stochastic ranges are
		        // fetched once and used for all of its trains.
		        for(DatiTrainBundle dgt: this.driverPerformanceMap.keySet())
		        {
		        	// May be null; then every stochastic parameter below stays null for this
		        	// bundle's trains.
		        	Map<ColumnDescriptor, Double> sdpMap = this.stochasticDriverPerformancesMap.get(dgt);
		        	DeterministicTrainGroupPerformance dtgp = this.driverPerformanceMap.get(dgt);
		        	
		            // Trains come from mapBundleTreni for the same bundle key.
		            for(IDTreno idTreno: this.mapBundleTreni.get(dgt))
		            {
		            	// Trains outside the subset are skipped before the progress moves, so the
		            	// count matches subset.size().
		            	if(this.subset != null && !this.subset.contains(idTreno))
		            		continue;
		            	
					    // Progress advances before the Off and inactive checks, so skipped trains
					    // still count as one completed step.
					    i++;
					    this.parent.setProgresso(i);
					    
		            	// Se il treno è nella lista di quelli con condizione di Off, lo salto
		            	if(turnedOffTrainsSet.contains(idTreno))
		            		continue;

		            	// Inactive trains are logged and skipped but do not mark the export as
		            	// failed.
		            	if(!this.io.getTreni().isTrenoAttivo(idTreno))
		            	{
		            		this.parent.writeLog(TrenissimoExportMessage.errorInactiveTrain(idTreno, io.getTreni().getNumeroTreno(idTreno)));
		            		continue;
		            	}
		            	// Each train has its own try, so one failing train does not stop the rest.
		            	try
		            	{
				            // The base performance comes from the bundle's deterministic values
				            // plus the global adhesion; in stochastic mode the distributions below
				            // are passed alongside it.
				            DatiPrestazioneMicro dpm = new DatiPrestazioneMicro();
				            dpm.setAccelerazione(dtgp.getAcceleration());
				            dpm.setFrenatura(dtgp.getBraking());
				            dpm.setRegime(dtgp.getCruising());
				            dpm.setVMaxConvoglio(dtgp.getMaxTrainSpeed());
				            dpm.setAderenza(this.adhesion);
				            
				            // Stochastic mode wraps every route stop with its distributions and
				            // seed; deterministic mode passes the plain route.
				            if(this.isStochastic)
				            {
				                // Se eseguo export micro stocastico cerco l'idTreno nella mappa dei seed.
				                LinkedList<DatiPercorsoLocalitaStochMicro> percorsoStocastico = this.getPercorsoStocastico(this.io.getTreni().getPercorso(idTreno));
				                // Every parameter left null here reaches the writer as null,
				                // meaning the bundle provided no value for it.
				                Distribution accStoch = null;
				                Distribution braStoch = null;
				                Distribution cruStoch = null;
				                UniformDistribution delDistr = null;
				                UniformDistribution earDistr = null;
				                Double delThreshold = null;
				                Double earThreshold = null;
				                
				                // The same three-branch pattern follows for acceleration, braking
				                // and cruising.
				                if(sdpMap != null)
				                {
				                    // Acceleration min e max
				                    Double minAcc = sdpMap.get(ColumnDescriptor.getMinAccelerationDescriptor(testi));
				                    Double maxAcc = sdpMap.get(ColumnDescriptor.getMaxAccelerationDescriptor(testi));
				                
				                    // Both bounds are needed; if either is missing, accStoch stays
				                    // null.
				                    if(minAcc != null && maxAcc != null)
				                    {
				                        // Se la flag lognormal è diversa da null, allora creo una distribuzione lognormale a partire dai valori ottenuti
				                        if(this.lognormalAccelerationVariance != null)
				                        {
				                            // Lognormal built from the range; its histogram is
				                            // computed before it is stored for the distributions
				                            // file.
				                            accStoch = this.createLognormalFromUniform(minAcc, maxAcc, this.lognormalAccelerationVariance);
				                            accStoch.calculateHistogram(1);
				                            nonUniformDistributions.add(accStoch);
				                        }
				                        else // Altrimenti creo una distribuzione uniforme
				                        {
				                            // Example: bounds 0.5 and 1.2 give the name
				                            // "UNIFORM_0.5_1.2"; the same range also goes into
				                            // udSet for the distributions file.
				                            accStoch = new Distribution("UNIFORM_" + minAcc + "_" + maxAcc, false, minAcc, maxAcc, 0.0, DistributionType.UNIFORM);
		                                    udSet.add(new UniformDistribution(minAcc, maxAcc));
				                        }
				                    }
				                
				                    // Braking min e max
				                    Double minBra = sdpMap.get(ColumnDescriptor.getMinBrakingDescriptor(testi));
				                    Double maxBra = sdpMap.get(ColumnDescriptor.getMaxBrakingDescriptor(testi));
				                
				                    if(minBra != null && maxBra != null)
				                    {
				                        // Se la flag lognormal è diversa da null, allora creo una distribuzione lognormale a partire dai valori ottenuti
				                        if(this.lognormalBrakingVariance != null)
				                        {
				                            // Same lognormal treatment as acceleration, using the
				                            // braking variance.
				                            braStoch = this.createLognormalFromUniform(minBra, maxBra, this.lognormalBrakingVariance);
				                            braStoch.calculateHistogram(1);
				                            nonUniformDistributions.add(braStoch);
				                        }
				                        else // Altrimenti creo una distribuzione uniforme
				                        {
				                            // Uniform braking range, named and collected like the
				                            // acceleration one.
				                            braStoch = new Distribution("UNIFORM_" + minBra + "_" + maxBra, false, minBra, maxBra, 0.0, DistributionType.UNIFORM);
		                                    udSet.add(new UniformDistribution(minBra, maxBra));
				                        }
				                    }
				                
				                    // Cruising min e max
				                    Double minCru = sdpMap.get(ColumnDescriptor.getMinCruisingDescriptor(testi));
				                    Double maxCru = sdpMap.get(ColumnDescriptor.getMaxCruisingDescriptor(testi));
		
				                    if(minCru != null && maxCru != null)
				                    {
				                        // Se la flag lognormal è diversa da null, allora creo una distribuzione lognormale a partire dai valori ottenuti
				                        if(this.lognormalCruisingVariance != null)
				                        {
				                            // Same lognormal treatment, using the cruising
				                            // variance.
				                            cruStoch = this.createLognormalFromUniform(minCru, maxCru, this.lognormalCruisingVariance);
				                            cruStoch.calculateHistogram(1);
				                            nonUniformDistributions.add(cruStoch);
				                        }
				                        else // Altrimenti creo una distribuzione uniforme
				                        {
				                            // Uniform cruising range, named and collected like the
				                            // others.
				                            cruStoch = new Distribution("UNIFORM_" + minCru + "_" + maxCru, false, minCru, maxCru, 0.0, DistributionType.UNIFORM);
		                                    udSet.add(new UniformDistribution(minCru, maxCru));
				                        }
				                    }
		
				                    // Delay threshold e delta
				                    delThreshold = sdpMap.get(ColumnDescriptor.getDelayThreshold(testi));
				                    Double minDelayDelta = sdpMap.get(ColumnDescriptor.getMinDelayDelta(testi));
				                    Double maxDelayDelta = sdpMap.get(ColumnDescriptor.getMaxDelayDelta(testi));
		
				                    // The threshold is kept only together with both delta bounds,
				                    // so the writer gets either both threshold and distribution or
				                    // neither.
				                    if(delThreshold == null || minDelayDelta == null || maxDelayDelta == null)
				                    {
				                        delThreshold = null;
				                    }
				                    else
				                    {
				                        delDistr = new UniformDistribution(minDelayDelta, maxDelayDelta);
				                    }
		
				                    // Early threshold e delta
				                    earThreshold = sdpMap.get(ColumnDescriptor.getEarlyThreshold(testi));
				                    Double minEarlyDelta = sdpMap.get(ColumnDescriptor.getMinEarlyDelta(testi));
				                    Double maxEarlyDelta = sdpMap.get(ColumnDescriptor.getMaxEarlyDelta(testi));
		
				                    // Same all-or-nothing rule for the early-arrival threshold and
				                    // its delta range.
				                    if(earThreshold == null || minEarlyDelta == null || maxEarlyDelta == null)
				                    {
				                        earThreshold = null;
				                    }
				                    else
				                    {
				                        earDistr = new UniformDistribution(minEarlyDelta, maxEarlyDelta);
				                    }
				                }
		
				                // Stop seeds are already inside percorsoStocastico; only the
				                // train-level performance seed is passed here.
				                timetableExportUtils.scriviOrarioTrenoStocastico(idTreno, this.getDatiBundleTreniFromIDTreno(idTreno), percorsoStocastico, dpm, accStoch, braStoch, cruStoch, delThreshold, delDistr, earThreshold, earDistr, driverPersonalityDistr, this.getSeedPerformanceTreno(idTreno));
				            }
				            else
				            {
				                // Se eseguo export micro deterministico, non passo alcun seed
				            	timetableExportUtils.scriviOrarioTreno(idTreno, this.getDatiBundleTreniFromIDTreno(idTreno), this.io.getTreni().getPercorso(idTreno), dpm);
				            }
		            	}
		            	catch(NullPointerException ex)
		            	{
		            		// FIXME Gestire correttamente l'errore e il relativo warning
		            		ex.printStackTrace();
		            		// A NullPointerException marks the export as failed without adding a
		            		// log entry for this train.
		            		isFatalErrorWritten = true;
		            	}
		            	catch(Exception ex)
		            	{
		            		// FIXME Gestire correttamente l'errore
		            		System.out.println("Exception thrown: " + ex.getMessage());
		            		// Other exceptions mark the export as failed and log the train id and
		            		// number.
		            		isFatalErrorWritten = true;
		            		this.parent.writeLog(TrenissimoExportMessage.genericTrainError(idTreno, this.io.getTreni().getNumeroTreno(idTreno), ex));
		            	}
		            }
		        }
        	}
	        
	        // Scrittura file distribuzioni
	        if(this.cartellaTimetable != null && this.subset == null)
	        {
	        	// This second writer only writes distributions; it logs to the console and
	        	// receives only the area, step-up, delay and time-fix settings.
	        	ExportUtils2 timetableExportUtils = new ExportUtils2(this.cartellaTimetable, this.io, this.tipoCodice, System.out::println);
	        	
		        // Imposto gli id delle stazioni nell'area di simulazione
		        timetableExportUtils.setIdStazioniInAreaSimulazione(this.idStazioniInAreaSimulazione);
	        	
		        // Imposto i valori di Step Up (se ci sono)
		        timetableExportUtils.setStepUpValues(this.stepUpMap);
	        	
		        // Imposto il parametro relativo agli eventuali ritardi (impostato da WTT o meno)
		        timetableExportUtils.setDelaysFromWTT(this.isDelaysFromWTT);
	        	
		        // Imposto eventuali fissaggi di orari di transito impostati dall'utente
		        timetableExportUtils.setTimeFixes(this.timeFixesList);
	        	
		        // The distributions file exists only in stochastic mode; deterministic exports add
		        // no step here.
		        if(this.isStochastic)
		        {
			        // Raccolta delle distribuzioni uniformi dei driver
			        Set<Distribution> dSet = new HashSet<>();
			        for(DistributionAssignmentType dat: this.assignmentsMap.keySet())
			        	dSet.addAll(this.assignmentsMap.get(dat).keySet());
			        
			        // The delay and early delta ranges of every bundle with stochastic values are
			        // added, including bundles whose trains were all skipped.
			        for(DatiTrainBundle dgt: this.stochasticDriverPerformancesMap.keySet())
			        {
			        	ColumnDescriptor cdMinDel = ColumnDescriptor.getMinDelayDelta(testi);
			        	ColumnDescriptor cdMaxDel = ColumnDescriptor.getMaxDelayDelta(testi);
			        	ColumnDescriptor cdMinEar = ColumnDescriptor.getMinEarlyDelta(testi);
			        	ColumnDescriptor cdMaxEar = ColumnDescriptor.getMaxEarlyDelta(testi);
			        	Map<ColumnDescriptor, Double> sdpMap = this.stochasticDriverPerformancesMap.get(dgt);
		        		// Each range is added only when both of its bounds exist.
		        		if(sdpMap.get(cdMinDel) != null && sdpMap.get(cdMaxDel) != null)
		        			udSet.add(new UniformDistribution(sdpMap.get(cdMinDel), sdpMap.get(cdMaxDel)));
		        		if(sdpMap.get(cdMinEar) != null && sdpMap.get(cdMaxEar) != null)
		        			udSet.add(new UniformDistribution(sdpMap.get(cdMinEar), sdpMap.get(cdMaxEar)));
			        }
			        
		        	// Aggiungo la personalità dei driver
		        	udSet.add(driverPersonalityDistr);
		        	
	        	    // The personality range and all ranges collected so far are in udSet by this
	        	    // point.
	        	    this.parent.setMessaggio(testi.getString("TrenissimoExport.scritturaFileDistribuzioni"));
		        	
			        // The configured distributions are written in the same non-uniform set as the
			        // lognormal ones built during the train loop.
			        nonUniformDistributions.addAll(this.distributionsCollection);
	        	    timetableExportUtils.scriviFileDistribuzioni(nonUniformDistributions, udSet);
				    // This extra step is not included in nStepTot.
				    i++;
				    this.parent.setProgresso(i);
		        }
	        }
        } 
        catch (IOException ex) 
        {
        	// FIXME Gestire correttamente l'errore
            ex.printStackTrace();
            // Any IOException ends the whole export with GENERIC_ERROR; other exceptions escape
            // and are handled when done() calls get().
            return TrenissimoExportResult.GENERIC_ERROR;
        }
    	
    	// Se in fase di esportazione treni è stato rilevato un problema, restituisce TRAIN_EXPORT_ERROR
    	if(isFatalErrorWritten)
	    	return TrenissimoExportResult.TRAIN_EXPORT_ERROR;
    	else
    		return TrenissimoExportResult.SUCCESS;
    }
    
    /**
     * Example: min 1.0, max 5.0 gives a third argument of 1.0 + (2/3)·4.0 ≈ 3.667 and integer
     * arguments round(2.5) = 3 and round(5.0) = 5; the name records min, max and variance.
     */
    private Distribution createLognormalFromUniform(double min, double max, double variance)
    {
        return new Distribution("LOGNORMAL_UNIFORM_" + min + "_" + max + "_" + variance, true, min + (2.0/3.0)*(max - min), variance, 0.0, DistributionType.LOGNORMAL, (int)Math.round(max/2.0), (int)Math.round(max), null, null, null, false);
    }
    
    /**
     * Builds one stochastic wrapper per stop, in route order, each holding its four distributions
     * (any of them may be null) and the stop seed.
     */
    private LinkedList<DatiPercorsoLocalitaStochMicro> getPercorsoStocastico(LinkedList<DatiPercorsoLocalita> dplList)
    {
    	// A new list is built; the input route is only read.
    	LinkedList<DatiPercorsoLocalitaStochMicro> dplStochList = new LinkedList<>();
    	for(DatiPercorsoLocalita dpl: dplList)
    		dplStochList.add(new DatiPercorsoLocalitaStochMicro(
    				this.getInitialDelayDistribution(dpl), 
    				this.getDwellTimeDelayDistribution(dpl), 
    				this.getDepartureInaccuracyDistribution(dpl), 
    				this.getConnectionDelayDistribution(dpl), 
    				this.getSeedLocalitaTreno(dpl), 
    				dpl));
    	return dplStochList;
    }
    
    /**
     * Linear scan over all bundles, run for every stop and distribution type; the first bundle
     * whose list contains the train wins, and null means none does.
     */
    private DatiTrainBundle getDatiBundleTreniFromIDTreno(IDTreno idTreno)
    {
    	for(DatiTrainBundle dgt: this.mapBundleTreni.keySet())
    		if(this.mapBundleTreni.get(dgt).contains(idTreno))
    			return dgt;
    	return null;
    }
    
    /**
     * Returns the first INITIAL_DELAY distribution with an assignment for the train's bundle whose
     * descriptor is on-peak when the stop's departure is at peak, or off-peak otherwise.
     */
    private Distribution getInitialDelayDistribution(DatiPercorsoLocalita dpl)
    {
    	// Se non esiste l'idArco o se non c'è la DistributionAssignmentType.INITIAL_DELAY, facciamo ritornare null 
    	if(dpl == null || dpl.oraPartenza == null || dpl.datiPercorsoArco == null || this.assignmentsMap == null || !this.assignmentsMap.containsKey(DistributionAssignmentType.INITIAL_DELAY))
    		return null;
		
    	// Ricerca del trainBundle cui appartiene il treno dpl.idTreno
    	DatiTrainBundle dgt = this.getDatiBundleTreniFromIDTreno(dpl.idTreno);
		// A train in no bundle gets no distribution.
		if(dgt == null)
			return null;
    	
    	// Determinazione dell'ora di punta per l'arco di dpl
    	boolean isPeak = io.getPerditempi().isInOraDiPunta(io.getTreni().getCategoriaTreno(dpl.idTreno), dpl.datiPercorsoArco.idArco, dpl.oraPartenza);
    	
    	// Determinazione delle distribuzioni per DistributionAssignmentType.INITIAL_DELAY
    	ColumnDescriptor cdPeak = ColumnDescriptor.getDescrittoreOnPeakAsList(this.testi).get(0);
        // Only the first descriptor of each list is used for the comparison.
        ColumnDescriptor cdOffPeak = ColumnDescriptor.getDescrittoreOffPeakAsList(this.testi).get(0);
    	// The search follows the map's iteration order, so with overlapping assignments the first
    	// match found is returned.
    	Map<Distribution, List<Assignment>> initialDelayDistributions = this.assignmentsMap.get(DistributionAssignmentType.INITIAL_DELAY);
    	for(Distribution d: initialDelayDistributions.keySet())
    		for(Assignment a: initialDelayDistributions.get(d))
    			if(((a.columnDescriptor.equals(cdPeak) && isPeak) || (a.columnDescriptor.equals(cdOffPeak) && !isPeak)) && a.trainBundleId.equals(dgt.getBundleId()))
    				return d;
    	
    	return null;
    }
    
    /**
     * Returns the DWELL_TIME distribution whose assignment matches the peak state through its own
     * peak flag, the stop's station load factor id through its descriptor value, and the train's
     * bundle.
     */
    private Distribution getDwellTimeDelayDistribution(DatiPercorsoLocalita dpl)
    {
    	// Se non esiste l'idArco o se non c'è la DistributionAssignmentType.DWELL_TIME facciamo ritornare null 
    	if(dpl == null || dpl.oraPartenza == null || dpl.datiPercorsoArco == null || this.assignmentsMap == null || !this.assignmentsMap.containsKey(DistributionAssignmentType.DWELL_TIME))
    		return null;
    	
    	// Ricerca del trainBundle cui appartiene il treno dpl.idTreno
    	DatiTrainBundle dgt = this.getDatiBundleTreniFromIDTreno(dpl.idTreno);
		// Without a bundle no assignment can match.
		if(dgt == null)
			return null;
    	
    	// Determinazione dell'ora di punta per l'arco di dpl
    	boolean isPeak = io.getPerditempi().isInOraDiPunta(io.getTreni().getCategoriaTreno(dpl.idTreno), dpl.datiPercorsoArco.idArco, dpl.oraPartenza);
    	// The stop's station must be present in the infrastructure map to read its load factor.
    	int idStationLoadFactor = this.io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getStationLoadFactor().getID();
    	
    	// Determinazione delle distribuzioni per DistributionAssignmentType.DWELL_TIME
    	Map<Distribution, List<Assignment>> dwellTimeDistributions = this.assignmentsMap.get(DistributionAssignmentType.DWELL_TIME);
    	// An assignment with a null peak flag never matches; otherwise the Boolean is compared by
    	// value with isPeak.
    	for(Distribution d: dwellTimeDistributions.keySet())
    		for(Assignment a: dwellTimeDistributions.get(d))
    			if(a.peak != null && a.peak == isPeak && a.columnDescriptor.getValue().equals(idStationLoadFactor) && a.trainBundleId.equals(dgt.getBundleId()))
    				return d;
    	
    	return null;
    }
    
    /**
     * Unlike the delay types, this one needs no arc and ignores peak hours: it matches only on
     * station load factor and bundle.
     */
    private Distribution getDepartureInaccuracyDistribution(DatiPercorsoLocalita dpl)
    {
    	// Se non c'è l'ora di partenza o se non c'è la DistributionAssignmentType.DEPARTURE_INACCURACY facciamo ritornare null 
    	if(dpl == null || dpl.oraPartenza == null || this.assignmentsMap == null || !this.assignmentsMap.containsKey(DistributionAssignmentType.DEPARTURE_INACCURACY))
    		return null;
		
    	// Ricerca del trainBundle cui appartiene il treno dpl.idTreno
    	DatiTrainBundle dgt = this.getDatiBundleTreniFromIDTreno(dpl.idTreno);
		// A train in no bundle gets no distribution.
		if(dgt == null)
			return null;
    	
    	// Determinazione dello station load factor della località di dpl
    	int idStationLoadFactor = this.io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getStationLoadFactor().getID();
    	
    	// Determinazione delle distribuzioni per DistributionAssignmentType.DEPARTURE_INACCURACY
    	Map<Distribution, List<Assignment>> departureInaccuracyDistributions = this.assignmentsMap.get(DistributionAssignmentType.DEPARTURE_INACCURACY);
    	// The first assignment in iteration order matching load factor and bundle decides the
    	// distribution.
    	for(Distribution d: departureInaccuracyDistributions.keySet())
    		for(Assignment a: departureInaccuracyDistributions.get(d))
    			if(a.columnDescriptor.getValue().equals(idStationLoadFactor) && a.trainBundleId.equals(dgt.getBundleId()))
    				return d;
    	
    	return null;
    }
    
    /**
     * Returns a CONNECTION_DELAY distribution only for the first passage of a stop, and only when
     * some connection in the train's giro lists this train departing at passage 1; then it matches
     * peak or off-peak like the initial delay.
     */
    private Distribution getConnectionDelayDistribution(DatiPercorsoLocalita dpl)
    {
    	// Se non c'è l'ora di partenza o se non c'è la DistributionAssignmentType.CONNECTION_DELAY facciamo ritornare null 
    	if(dpl == null || dpl.oraPartenza == null || this.assignmentsMap == null || !this.assignmentsMap.containsKey(DistributionAssignmentType.CONNECTION_DELAY))
    		return null;
    	
    	// Ricerca del trainBundle cui appartiene il treno dpl.idTreno
    	DatiTrainBundle dgt = this.getDatiBundleTreniFromIDTreno(dpl.idTreno);
		// A train in no bundle gets no distribution.
		if(dgt == null)
			return null;
		
    	// Se il passaggio di dpl non è 1, esco perché cerco solo le Distribution per passaggio 1
    	if(dpl.passaggio != 1)
    		return null;
    	
    	// Se non ci sono connessioni in arrivo alla stazione di dpl, allora esco perché cerco solo le Distribution per passaggio di arrivo
    	List<DatiTrenoCorrispondente> dtcList = this.io.getManovre().getGiroTreni(dpl.idTreno);
    	// With no connections for the train there is nothing to delay.
    	if(dtcList == null || dtcList.isEmpty())
    		return null;
    	else
    	{
    		// Turns true on the first connection listing this train as departing at passage 1;
    		// both loops stop there.
    		boolean hasConnectionAtFirstPass = false;
    		for(DatiTrenoCorrispondente dtc: dtcList)
    		{
    			// Only the departing side of each connection is checked.
    			for(TrenoPassaggioCorrispondenza tpc: dtc.idTreniInPartenza)
    				if(tpc.getIDTreno().equals(dpl.idTreno) && tpc.getPassaggio() == 1)
    				{
    					hasConnectionAtFirstPass = true;
    					break;
    				}
    			// Leaves the outer loop once a match is found.
    			if(hasConnectionAtFirstPass)
    				break;
    		}
    		// Se non ci sono connessioni al primo passaggio esco
    		if(!hasConnectionAtFirstPass)
    			return null;
    	}
    	
    	// Determinazione dell'ora di punta per l'arco di dpl
    	boolean isPeak = io.getPerditempi().isInOraDiPunta(io.getTreni().getCategoriaTreno(dpl.idTreno), dpl.datiPercorsoArco.idArco, dpl.oraPartenza);
    	
    	// Determinazione delle distribuzioni per DistributionAssignmentType.CONNECTION_DELAY
    	ColumnDescriptor cdPeak = ColumnDescriptor.getDescrittoreOnPeakAsList(this.testi).get(0);
        // Only the first descriptor of each list is used for the comparison.
        ColumnDescriptor cdOffPeak = ColumnDescriptor.getDescrittoreOffPeakAsList(this.testi).get(0);
    	// Selection after the connection check is the same peak/off-peak and bundle match used for
    	// the initial delay.
    	Map<Distribution, List<Assignment>> connectionDelayDistributions = this.assignmentsMap.get(DistributionAssignmentType.CONNECTION_DELAY);
    	for(Distribution d: connectionDelayDistributions.keySet())
    		for(Assignment a: connectionDelayDistributions.get(d))
    			if(((a.columnDescriptor.equals(cdPeak) && isPeak) || (a.columnDescriptor.equals(cdOffPeak) && !isPeak)) && a.trainBundleId.equals(dgt.getBundleId()))
    				return d;
    	
    	return null;
    }
    
    /**
     * Null when no seed map was given or the stop has no entry.
     */
    private String getSeedLocalitaTreno(DatiPercorsoLocalita dpl)
    {
    	if(this.mapSeedLocalitaTreni == null)
    		return null;
    	return this.mapSeedLocalitaTreni.get(dpl);
    }
    
    /**
     * Null when no seed map was given or the train has no entry.
     */
    private String getSeedPerformanceTreno(IDTreno idTreno)
    {
    	if(this.mapSeedPerformanceTreni == null)
    		return null;
    	return this.mapSeedPerformanceTreni.get(idTreno);
    }
    
    /**
     * Runs after the background work and always unlocks the parent, even when the export failed.
     */
    @Override
    protected void done()
    {
	    this.parent.sblocca();
	    // Stays GENERIC_ERROR if get() throws, which covers any exception that escaped
	    // doInBackground.
	    TrenissimoExportResult res = TrenissimoExportResult.GENERIC_ERROR; 
        try 
        {
            // Unwraps the value returned by doInBackground.
            res = (TrenissimoExportResult) get();
        } 
        catch (Exception e) 
        {
        	// FIXME Definire la gestione dell'exception, o più precisamente le eccezioni da catturare.
        	this.parent.writeLog(TrenissimoExportMessage.genericWarning(e));
        	e.printStackTrace();
        }
        // The parent receives exactly one result per run.
        this.parent.temporaryDataExportCompleted(res);
    }
    
    /**
     * Aggiornamento del file settings.xml (se presente) che sarà contenuto all'interno della cartella da cui si effettuerà la simulazione.
     * In particolare, aggiornerò gli attributi e le informazioni su "Duration", "SimulationArea", "StartDate", "StartTime" andando 
     * a rimpiazzare gli elementi già esistenti presi dall'oldDoc.
     */
    private boolean aggiornaFileSettings()
    {
        // Ricerca vecchio file settings.xml
	    File oldSettingsFile = new File(this.cartellaSimulation.getAbsolutePath() + File.separator + "settings.xml");
	    // Without an existing settings.xml nothing is written and false is returned.
	    if(!oldSettingsFile.exists())
            return false;

        // Inizializzazione del nuovo file
	    File newSettingsFile = new File(this.cartellaSimulation.getAbsolutePath() + File.separator + "settings_temp.xml");
        // Nuovo File di appoggio per la riscrittura del file
        try
        {
            // The temporary file is recreated: if it already exists it is deleted and created
            // again; any remaining failure returns false.
            if(!newSettingsFile.createNewFile())
            {
                if(!newSettingsFile.exists())
                    return false;

                newSettingsFile.delete();
                if(!newSettingsFile.createNewFile())
                    return false;
            }
        }
        catch(IOException ioe)
        {
            // Creation errors stop the update before the old file is read.
            return false;
        }

        // Inizializzazione del DOM
        try
        {
            // The feature flags and setExpandEntityReferences stop the parser from loading
            // external DTDs or expanding entities while reading settings.xml.
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            // Nessuna risoluzione di entità esterne
            dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbfac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbfac.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();

            // Inizializzazione nuovo documento 
            Document newDoc = docBuilder.newDocument();

            // Lettura del vecchio file
            FileInputStream fis = new FileInputStream(oldSettingsFile);
            // The whole old document is parsed before the new one is built.
            Document oldDoc = docBuilder.parse(fis);
            
            // Only the top-level element named settings is rebuilt; every other top-level node is
            // cloned as it is.
            for(int i=0; i<oldDoc.getChildNodes().getLength(); i++)
            {
            	Node itemNode = oldDoc.getChildNodes().item(i);
                if(itemNode.getNodeName().equals("settings"))
                {
                	// The four new values are appended first, so they come before the copied
                	// children in the output.
                	Element newSettingsElement = newDoc.createElement("settings");
                	
                	// Scrittura della <startDate>
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Element newStartDate = newDoc.createElement("startDate");
                    // Example: a selected date in March of some year is written as yyyy-03-dd,
                    // with year and day zero-padded.
                    newStartDate.setTextContent(sdf.format(this.selectedDate));
                    newSettingsElement.appendChild(newStartDate);
                    
                    // Scrittura della <startTime>
                    MyTimeFormat mtf = new MyTimeFormat("HH:mm:ss");
                    Element newStartTime = newDoc.createElement("startTime");
                    // Passes seconds: startHour 7 becomes 25200.
                    newStartTime.setTextContent(mtf.format(this.startHour*3600));
                    newSettingsElement.appendChild(newStartTime);
                    
                    // Scrittura del <duration>
                    Element newDuration = newDoc.createElement("duration");
                    // Example: duration 3 becomes "PT3H"; 36 becomes "PT36H".
                    newDuration.setTextContent(Duration.ofHours(this.duration).toString());
                    newSettingsElement.appendChild(newDuration);
                    
                    // Scrittura del <simulationArea>
            		new DBConnector(this.tb.trenoMain.connection, this.tb.datiScenario.idScenario);
                    Element newSimArea = newDoc.createElement("simulationArea");
                    // The area is stored as attributes, not text.
                    newSimArea.setAttribute("uuid", this.simArea.uuid);
                    newSimArea.setAttribute("name", this.simArea.descrizione);
                    newSettingsElement.appendChild(newSimArea);
                    
                    // Copia di tutti i sottonodi diversi da <startDate>, <startTime>, <duration> e <simulationArea>
                    NodeList oldNodeList = oldDoc.getChildNodes().item(i).getChildNodes();
                    // Whitespace text nodes are dropped so the indenting transformer lays out the
                    // output; the four replaced elements are dropped so they appear once.
                    for(int nNode=0; nNode<oldNodeList.getLength(); nNode++)
                    {
                    	Node oldNode = oldNodeList.item(nNode);
                    	switch(oldNode.getNodeName())
                    	{
                    		case "#text":
                    		case "startDate":
                    		case "startTime":
                    		case "duration":
                    		case "simulationArea":
                    			break;
                    		default:
                    			// A deep clone is made and then adopted, because a node owned by
                    			// the old document cannot be appended to the new one.
                    			Node clonedNode = oldNode.cloneNode(true);
                    			newDoc.adoptNode(clonedNode);
                    			newSettingsElement.appendChild(clonedNode);
                    	}
                    }
                    
                    // Appended only after all of its children are in place.
                    newDoc.appendChild(newSettingsElement);
                }
                else
                {
                	// Copia dei nodi diversi da "settings"
                	Node clonedItem = itemNode.cloneNode(true);
                	// Adoption is needed here for the same reason as for the settings children.
                	newDoc.adoptNode(clonedItem);
                    newDoc.appendChild(clonedItem);
                }
                
            }
            
            // Chiusura legami con vecchio file
            fis.close();

            // Scrittura del nuovo file
            TransformerFactory transfac = TransformerFactory.newInstance();
            // Writes UTF-8 with an XML declaration, indented by four spaces.
            Transformer trans = transfac.newTransformer();
            trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            // The indent amount is an extension property of the Apache/JDK transformer.
            trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            
            FileOutputStream fos = new FileOutputStream(newSettingsFile);

            StreamResult result = new StreamResult(fos);

            DOMSource source = new DOMSource(newDoc);

            // The new document goes to the temporary file first, so the old file stays intact
            // until this write succeeds.
            trans.transform(source, result);
            fos.close();

            // Sostituzione del vecchio file col nuovo
            oldSettingsFile.delete();

            // The old file is deleted first because moveFile fails when the target already exists.
            FileUtils.moveFile(newSettingsFile, oldSettingsFile);

            // True only after the new content has taken the original name.
            return true;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
            // Any parse, write or move failure returns false, and doInBackground only logs it.
            return false;
        }
    }
}
