/*
 * Runs a railway network diagnostic on its own thread and fills two table models with alarm rows.
 * The caller builds the worker, sets thresholds and colour bands through the setters, and assigns
 * the table models and optional renderers before starting the thread. run loads timetable
 * statistics through ElaborazioneStatistiche and asks it for several alarm families (I, M, Mnn, F,
 * Sum) per arc, each split into departure, arrival and running-time variants. Each value is turned
 * into a green-to-red colour and, with readable arc and line descriptions, appended as a row to
 * the models and renderers. It works either once per train or once over all trains together, then
 * marks both models loaded and unlocks the form.
 */
package com.cymelia.graforete;

import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiArco;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Fields are filled by the constructor and the setters on the caller's thread and then read by
 * run; setters called after start() may or may not be seen by the running thread.
 */
public class DiagnosticaReteWorker extends Thread
{
  //Oggetti necessarii al funzionamento
  private InterfacciaOrario interfacciaOrario;
  /**
   * Database connection passed unchanged to every caricaDati call.
   */
  private DBConnector con;
  /**
   * When null in per-train mode, the train number comes from the timetable interface instead of
   * this file interface; in aggregated mode it is passed to caricaDati as is, null included.
   */
  private InterfacciaFile iFile;
  /**
   * Arc identifiers handed to caricaDati to restrict which arcs are loaded.
   */
  private Set<Integer> archi;
  /**
   * Bounds passed unchanged to caricaDati together with the arc set.
   */
  private int circolatoDa, circolatoA;
  /**
   * Per-day flags passed unchanged to caricaDati.
   */
  private boolean[] giornateOK;
  /**
   * In per-train mode each element gets its own statistics run; in aggregated mode the whole set
   * is copied into one list.
   */
  private Set<IDTreno> listaTreni;
  /**
   * Chooses between one statistics run per train (true) and one run over all trains (false).
   */
  private boolean trenoPerTreno;
  /**
   * Source of locality names used to build the "origin - destination" arc description.
   */
  private DatiInfrastrutturaGR datiLocalita;
  /**
   * Arc id to arc data; supplies the arc's end localities, its line id and its direction of use.
   */
  private Map<Integer, DatiArco> mapArchi;
  /**
   * Line id to line data, whose description map is read with idTipoCodice.
   */
  private Map<Integer, DatiLinea> mapLinee;
  /**
   * Line id to a pair of locality ids: arcs used as DN take the pair's value, all others take its
   * key, as the line-end station.
   */
  private Map<Integer, com.cymelia.fondamentali.Pair<Integer,Integer>> mapLineeOD;
  /**
   * Key that picks which description to show from each description map, for both lines and
   * localities.
   */
  private int idTipoCodice;
  
  
  /**
   * Receives progress updates during run and is unlocked with sblocca at its end.
   */
  private DiagnosticaReteForm form;
  
  //Modelli delle tabelle e relativi renderer delle celle
  protected DiagnosticaReteTM drTM1, drTM2;
  /**
   * Colour renderers are optional: when null, rows are still added to the matching model but no
   * colours are recorded. When present, they get one colour row for each model row, so row order
   * stays aligned.
   */
  protected DiagnosticaReteCellRenderer drcr1, drcr2;

  /**
   * Cut values for arc-based statistics; the percentage becomes 100 when set negative through
   * setTagliCode.
   */
  private int taglioCode, taglioCodePercentuale;
  /**
   * Cut values used for station (dwell) statistics, with the same negative-to-100 rule for the
   * percentage.
   */
  private int taglioCodeSoste, taglioCodeSostePercentuale;
  private int sogliaStazioniI, sogliaPAI, sogliaPercorrenzaI;
  /**
   * Parameter pairs for the F alarm family, one pair each for stations, departures and arrivals
   * together, and running time.
   */
  private int dMaxStazioni, pStazioni, dMaxPA, pPA, dMaxPercorrenza, pPercorrenza;
  private int coloreIRitardoMin, coloreIRitardoMid, coloreIRitardoMax;
  /**
   * Colour bands for M and Mnn alarms on departures and arrivals, in ascending order Min <= Mid <=
   * Max.
   */
  private int coloreMRitardoMin, coloreMRitardoMid, coloreMRitardoMax;
  /**
   * Colour bands for F alarms on departures and arrivals, ascending order.
   */
  private int coloreFRitardoMin, coloreFRitardoMid, coloreFRitardoMax;
  /**
   * Colour bands for Sum alarms on departures and arrivals, ascending order.
   */
  private int coloreSumRitardoMin, coloreSumRitardoMid, coloreSumRitardoMax;
  private int coloreIStazioneMin, coloreIStazioneMid, coloreIStazioneMax;
  /**
   * Colour bands for M and Mnn station alarms, also used for their running-time alarms; ascending
   * order.
   */
  private int coloreMStazioneMin, coloreMStazioneMid, coloreMStazioneMax;
  /**
   * Colour bands for F station and F running-time alarms, ascending order.
   */
  private int coloreFStazioneMin, coloreFStazioneMid, coloreFStazioneMax;
  /**
   * Colour bands for Sum station and Sum running-time alarms, ascending order.
   */
  private int coloreSumStazioneMin, coloreSumStazioneMid, coloreSumStazioneMax;
  
  //
  //COSTRUTTORE
  //
  
  public DiagnosticaReteWorker(InterfacciaOrario interfacciaOrario, 
                               InterfacciaFile iFile,
                               DBConnector con,
                               DiagnosticaReteForm form, 
                               Set<Integer> archi, int circolatoDa, int circolatoA,
                               boolean[] giornateOK, 
                               Set<IDTreno> listaTreni, boolean trenoPerTreno, 
                               DatiInfrastrutturaGR datiLocalita, Map<Integer,DatiArco> mapArchi,
                               Map<Integer, DatiLinea> mapLinee, Map<Integer, com.cymelia.fondamentali.Pair<Integer,Integer>> mapLineeOD,
                               int idTipoCodice)
  {
    this.interfacciaOrario = interfacciaOrario;
    this.iFile = iFile;
    this.con = con;
    this.form = form;
    
    this.archi = archi;
    this.circolatoDa = circolatoDa;
    this.circolatoA = circolatoA;
    this.giornateOK = giornateOK;
    this.listaTreni = listaTreni;
    this.trenoPerTreno = trenoPerTreno;
    this.datiLocalita = datiLocalita;
    this.mapArchi = mapArchi;
    this.mapLinee = mapLinee;
    this.mapLineeOD = mapLineeOD;
    this.idTipoCodice = idTipoCodice;
  }
  
  //
  //METODI "SET"
  //
  
  public void setTagliCode(int taglioCode, int taglioCodePercentuale, int taglioCodeSoste, int taglioCodeSostePercentuale)
  {
    // The plain cut values are stored unchanged.
    this.taglioCode = taglioCode;
    // A negative percentage is replaced by 100, so passing -1 stores 100; zero and positive values
    // are kept.
    this.taglioCodePercentuale = (taglioCodePercentuale < 0) ? 100 : taglioCodePercentuale;
    this.taglioCodeSoste = taglioCodeSoste;
    // Same negative-to-100 replacement for the dwell percentage.
    this.taglioCodeSostePercentuale = (taglioCodeSostePercentuale < 0) ? 100 : taglioCodeSostePercentuale;
  }
  
  /**
   * The three values feed allarmeStazioniI and allarmeArchiI; sogliaPA serves both the departure
   * and the arrival call.
   */
  public void setSoglieI(int sogliaStazioni, int sogliaPA, int sogliaPercorrenza)
  {
    this.sogliaStazioniI = sogliaStazioni;
    this.sogliaPAI = sogliaPA;
    this.sogliaPercorrenzaI = sogliaPercorrenza;
  }
  
  /**
   * Each dMax/p pair is passed to one allarmeStazioniF or allarmeArchiF call; the PA pair serves
   * both departures and arrivals.
   */
  public void setSoglieF(int dMaxStazioni, int pStazioni,
                         int dMaxPA, int pPA,
                         int dMaxPercorrenza, int pPercorrenza)
  {
    this.dMaxStazioni = dMaxStazioni;
    this.pStazioni = pStazioni;
    this.dMaxPA = dMaxPA;
    this.pPA = pPA;
    this.dMaxPercorrenza = dMaxPercorrenza;
    this.pPercorrenza = pPercorrenza;
  }
  
  /**
   * The three arguments become sogliaVerde, sogliaGiallo and sogliaRosso in coloreDaPercentualeI,
   * so they must be non-increasing.
   */
  public void setColoriIRitardo(int sogliaMin, int sogliaMid, int sogliaHigh)
  {
    this.coloreIRitardoMin = sogliaMin;
    this.coloreIRitardoMid = sogliaMid;
    this.coloreIRitardoMax = sogliaHigh;
  }
  
  /**
   * Arguments become the ascending green, yellow and red limits of coloreDaPercentualeMF for M and
   * Mnn departures and arrivals.
   */
  public void setColoriMRitardo(int sogliaMin, int sogliaMid, int sogliaHigh)
  {
    this.coloreMRitardoMin = sogliaMin;
    this.coloreMRitardoMid = sogliaMid;
    this.coloreMRitardoMax = sogliaHigh;
  }
  
  /**
   * Ascending limits for F departure and arrival colours.
   */
  public void setColoriFRitardo(int sogliaMin, int sogliaMid, int sogliaHigh)
  {
    this.coloreFRitardoMin = sogliaMin;
    this.coloreFRitardoMid = sogliaMid;
    this.coloreFRitardoMax = sogliaHigh;
  }
  
  /**
   * Ascending limits for Sum departure and arrival colours.
   */
  public void setColoriSumRitardo(int sogliaMin, int sogliaMid, int sogliaHigh)
  {
    this.coloreSumRitardoMin = sogliaMin;
    this.coloreSumRitardoMid = sogliaMid;
    this.coloreSumRitardoMax = sogliaHigh;
  }

  public void setColoriIStazione(int sogliaMin, int sogliaMid, int sogliaHigh)
  {
    this.coloreIStazioneMin = sogliaMin;
    this.coloreIStazioneMid = sogliaMid;
    this.coloreIStazioneMax = sogliaHigh;
  }
  
  /**
   * Ascending limits for M and Mnn station and running-time colours.
   */
  public void setColoriMStazione(int sogliaMin, int sogliaMid, int sogliaHigh)
  {
    this.coloreMStazioneMin = sogliaMin;
    this.coloreMStazioneMid = sogliaMid;
    this.coloreMStazioneMax = sogliaHigh;
  }
  
  /**
   * Ascending limits for F station and running-time colours.
   */
  public void setColoriFStazione(int sogliaMin, int sogliaMid, int sogliaHigh)
  {
    this.coloreFStazioneMin = sogliaMin;
    this.coloreFStazioneMid = sogliaMid;
    this.coloreFStazioneMax = sogliaHigh;
  }
  
  /**
   * Ascending limits for Sum station and running-time colours.
   */
  public void setColoriSumStazione(int sogliaMin, int sogliaMid, int sogliaHigh)
  {
    this.coloreSumStazioneMin = sogliaMin;
    this.coloreSumStazioneMid = sogliaMid;
    this.coloreSumStazioneMax = sogliaHigh;
  }
  //
  //CORPO DEL PROGRAMMA
  //
  
  public void run()
  {
    // Reassigned per train in per-train mode, assigned once in aggregated mode.
    ElaborazioneStatistiche elaborazioneStatistiche;
    
    //Senza i modelli delle tabelle non c'e' nulla da caricare
    if(drTM1 == null || drTM2 == null)return;
    
    
    // Both branches append rows; only the per-train branch fills the train-number column and the
    // station columns.
    if(trenoPerTreno)
    {
      // Progress maximum is the number of trains, and the index is reported before each train is
      // processed.
      form.setProgressoMassimo(listaTreni.size());
      int i = 0;
      
      //Elaborazione treno per treno      
      for(IDTreno idTreno: listaTreni)
      {
        // Reported value starts at 0, so after the last train the bar shows size minus one until
        // the form is unlocked.
        form.setProgresso(i++);
        
        // A fresh statistics object per train, whose train list holds only the current train, so
        // every alarm map below covers that train alone.
        elaborazioneStatistiche = new ElaborazioneStatistiche(interfacciaOrario);
        ArrayList<IDTreno> aListTreni = new ArrayList<IDTreno>();
        elaborazioneStatistiche.listaTreni = aListTreni;
        aListTreni.add(idTreno);
        
        //FASE CRUCIALE: caricamento dati e gestione degli allarmi        
        String numeroTreno;
        // Without a file interface the train number comes from the timetable and caricaDati
        // receives null for the file.
        if(iFile == null)
        {
          numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
          elaborazioneStatistiche.caricaDati(null, con, archi, circolatoDa, circolatoA,
                                             giornateOK);
        }
        else
        {
          //Recupera il numero treno
          numeroTreno = iFile.getNumeroTreno(idTreno);
          // With a file interface both the train number and the loaded data come from that file.
          elaborazioneStatistiche.caricaDati(iFile, con, archi, circolatoDa, circolatoA,
                                             giornateOK);
        }

        // Station alarms use the dwell cuts; the last argument of the arc calls picks the variant
        // stored as departures (1), arrivals (2) and running time (3).
        Map<Integer,Double> allarmiIStazioni = elaborazioneStatistiche.allarmeStazioniI(sogliaStazioniI, taglioCodeSoste, taglioCodeSostePercentuale);
        Map<Integer,Double> allarmiIArchiPartenze = elaborazioneStatistiche.allarmeArchiI(sogliaPAI, taglioCode, taglioCodePercentuale, 1);
        Map<Integer,Double> allarmiIArchiArrivi = elaborazioneStatistiche.allarmeArchiI(sogliaPAI, taglioCode, taglioCodePercentuale, 2);
        Map<Integer,Double> allarmiIArchiPercorrenza = elaborazioneStatistiche.allarmeArchiI(sogliaPercorrenzaI, taglioCode, taglioCodePercentuale, 3);

        // M alarms take no threshold, only the cut values and the variant code.
        Map<Integer,Double> allarmiMStazioni = elaborazioneStatistiche.allarmeStazioniM(taglioCodeSoste, taglioCodeSostePercentuale);
        Map<Integer,Double> allarmiMArchiPartenze = elaborazioneStatistiche.allarmeArchiM(taglioCode, taglioCodePercentuale, 1);
        Map<Integer,Double> allarmiMArchiArrivi = elaborazioneStatistiche.allarmeArchiM(taglioCode, taglioCodePercentuale, 2);
        Map<Integer,Double> allarmiMArchiPercorrenza = elaborazioneStatistiche.allarmeArchiM(taglioCode, taglioCodePercentuale, 3);

        // Mnn alarms follow the same call pattern as M.
        Map<Integer,Double> allarmiMnnStazioni = elaborazioneStatistiche.allarmeStazioniMnn(taglioCodeSoste, taglioCodeSostePercentuale);
        Map<Integer,Double> allarmiMnnArchiPartenze = elaborazioneStatistiche.allarmeArchiMnn(taglioCode, taglioCodePercentuale, 1);
        Map<Integer,Double> allarmiMnnArchiArrivi = elaborazioneStatistiche.allarmeArchiMnn(taglioCode, taglioCodePercentuale, 2);
        Map<Integer,Double> allarmiMnnArchiPercorrenza = elaborazioneStatistiche.allarmeArchiMnn(taglioCode, taglioCodePercentuale, 3);
        
        // F alarms add the dMax/p pair; running time uses its own pair while departures and
        // arrivals share the PA pair.
        Map<Integer,Double> allarmiFStazioni = elaborazioneStatistiche.allarmeStazioniF(dMaxStazioni, pStazioni, taglioCodeSoste, taglioCodeSostePercentuale);
        Map<Integer,Double> allarmiFArchiPartenze = elaborazioneStatistiche.allarmeArchiF(dMaxPA, pPA, taglioCode, taglioCodePercentuale, 1);
        Map<Integer,Double> allarmiFArchiArrivi = elaborazioneStatistiche.allarmeArchiF(dMaxPA, pPA, taglioCode, taglioCodePercentuale, 2);
        Map<Integer,Double> allarmiFArchiPercorrenza = elaborazioneStatistiche.allarmeArchiF(dMaxPercorrenza, pPercorrenza, taglioCode, taglioCodePercentuale, 3);
        
        // Sum alarms follow the M call pattern.
        Map<Integer,Double> allarmiSumStazioni = elaborazioneStatistiche.allarmeStazioniSum(taglioCodeSoste, taglioCodeSostePercentuale);
        Map<Integer,Double> allarmiSumArchiPartenze = elaborazioneStatistiche.allarmeArchiSum(taglioCode, taglioCodePercentuale, 1);
        Map<Integer,Double> allarmiSumArchiArrivi = elaborazioneStatistiche.allarmeArchiSum(taglioCode, taglioCodePercentuale, 2);
        Map<Integer,Double> allarmiSumArchiPercorrenza = elaborazioneStatistiche.allarmeArchiSum(taglioCode, taglioCodePercentuale, 3);
        
        // Occurrence counts exist only for variants 1 and 2, shown next to departure and arrival
        // rows respectively.
        Map<Integer,Integer> occorrenzePartenza = elaborazioneStatistiche.occorrenze(taglioCode, taglioCodePercentuale, 1);
        Map<Integer,Integer> occorrenzeArrivo = elaborazioneStatistiche.occorrenze(taglioCode, taglioCodePercentuale, 2);       
        
        //Aggiunge gli allarmi, scorrendo uno qualsiasi dei set
        for(int idArco: allarmiIArchiArrivi.keySet())
        {
          // Formatter with at most two decimals, built for each arc.
          NumberFormat nf = NumberFormat.getInstance();
          nf.setMaximumFractionDigits(2);
          
          //ARCHI
          Double allarmeIPercorrenza = allarmiIArchiPercorrenza.get(idArco);
          // Each colour is computed from the same map lookup as the value above it, so a missing
          // value gives a null colour.
          Color coloreIPercorrenza = coloreDaPercentualeI(allarmiIArchiPercorrenza.get(idArco), coloreIStazioneMin, coloreIStazioneMid, coloreIStazioneMax);
          Double allarmeIArrivo = allarmiIArchiArrivi.get(idArco);
          Color coloreIArrivo = coloreDaPercentualeI(allarmiIArchiArrivi.get(idArco), coloreIRitardoMin, coloreIRitardoMid, coloreIRitardoMax);
          Double allarmeIPartenze = allarmiIArchiPartenze.get(idArco);
          Color coloreIPartenze = coloreDaPercentualeI(allarmiIArchiPartenze.get(idArco), coloreIRitardoMin, coloreIRitardoMid, coloreIRitardoMax);
          
          // Station alarms are looked up by the same arc id as the arc alarms.
          Double allarmeIStazioni = allarmiIStazioni.get(idArco);
          Color coloreIStazioni = coloreDaPercentualeI(allarmiIStazioni.get(idArco), coloreIStazioneMin, coloreIStazioneMid, coloreIStazioneMax);
          
          Double allarmeMPercorrenza = allarmiMArchiPercorrenza.get(idArco);
          // M running time is coloured with the station bands, M departures and arrivals with the
          // delay bands.
          Color coloreMPercorrenza = coloreDaPercentualeMF(allarmiMArchiPercorrenza.get(idArco), coloreMStazioneMin, coloreMStazioneMid, coloreMStazioneMax);
          Double allarmeMArrivo = allarmiMArchiArrivi.get(idArco);
          Color coloreMArrivo = coloreDaPercentualeMF(allarmiMArchiArrivi.get(idArco), coloreMRitardoMin, coloreMRitardoMid, coloreMRitardoMax);
          Double allarmeMPartenze = allarmiMArchiPartenze.get(idArco);
          Color coloreMPartenze = coloreDaPercentualeMF(allarmiMArchiPartenze.get(idArco), coloreMRitardoMin, coloreMRitardoMid, coloreMRitardoMax);
          
          Double allarmeMStazioni = allarmiMStazioni.get(idArco);
          Color coloreMStazioni = coloreDaPercentualeMF(allarmiMStazioni.get(idArco), coloreMStazioneMin, coloreMStazioneMid, coloreMStazioneMax);
          
          Double allarmeMnnPercorrenza = allarmiMnnArchiPercorrenza.get(idArco);
          // Mnn values reuse the M colour bands.
          Color coloreMnnPercorrenza = coloreDaPercentualeMF(allarmiMnnArchiPercorrenza.get(idArco), coloreMStazioneMin, coloreMStazioneMid, coloreMStazioneMax);
          Double allarmeMnnArrivo = allarmiMnnArchiArrivi.get(idArco);
          Color coloreMnnArrivo = coloreDaPercentualeMF(allarmiMnnArchiArrivi.get(idArco), coloreMRitardoMin, coloreMRitardoMid, coloreMRitardoMax);
          Double allarmeMnnPartenze = allarmiMnnArchiPartenze.get(idArco);
          Color coloreMnnPartenze = coloreDaPercentualeMF(allarmiMnnArchiPartenze.get(idArco), coloreMRitardoMin, coloreMRitardoMid, coloreMRitardoMax);          
          
          Double allarmeMnnStazioni = allarmiMnnStazioni.get(idArco);
          Color coloreMnnStazioni = coloreDaPercentualeMF(allarmiMnnStazioni.get(idArco), coloreMStazioneMin, coloreMStazioneMid, coloreMStazioneMax);
          
          Double allarmeFPercorrenza = allarmiFArchiPercorrenza.get(idArco);
          // F running time uses the F station bands, F departures and arrivals the F delay bands.
          Color coloreFPercorrenza = coloreDaPercentualeMF(allarmiFArchiPercorrenza.get(idArco), coloreFStazioneMin, coloreFStazioneMid, coloreFStazioneMax);
          Double allarmeFArrivo = allarmiFArchiArrivi.get(idArco);
          Color coloreFArrivo = coloreDaPercentualeMF(allarmiFArchiArrivi.get(idArco), coloreFRitardoMin, coloreFRitardoMid, coloreFRitardoMax);
          Double allarmeFPartenze = allarmiFArchiPartenze.get(idArco);
          Color coloreFPartenze = coloreDaPercentualeMF(allarmiFArchiPartenze.get(idArco), coloreFRitardoMin, coloreFRitardoMid, coloreFRitardoMax);                    
          
          Double allarmeFStazioni = allarmiFStazioni.get(idArco);
          Color coloreFStazioni = coloreDaPercentualeMF(allarmiFStazioni.get(idArco), coloreFStazioneMin, coloreFStazioneMid, coloreFStazioneMax);
          
          Double allarmeSumPercorrenza = allarmiSumArchiPercorrenza.get(idArco);
          // Sum running time uses the Sum station bands, Sum departures and arrivals the Sum delay
          // bands.
          Color coloreSumPercorrenza = coloreDaPercentualeMF(allarmiSumArchiPercorrenza.get(idArco), coloreSumStazioneMin, coloreSumStazioneMid, coloreSumStazioneMax);
          Double allarmeSumArrivo = allarmiSumArchiArrivi.get(idArco);
          Color coloreSumArrivo = coloreDaPercentualeMF(allarmiSumArchiArrivi.get(idArco), coloreSumRitardoMin, coloreSumRitardoMid, coloreSumRitardoMax);
          Double allarmeSumPartenze = allarmiSumArchiPartenze.get(idArco);
          Color coloreSumPartenze = coloreDaPercentualeMF(allarmiSumArchiPartenze.get(idArco), coloreSumRitardoMin, coloreSumRitardoMid, coloreSumRitardoMax);          
          
          Double allarmeSumStazioni = allarmiSumStazioni.get(idArco);
          Color coloreSumStazioni = coloreDaPercentualeMF(allarmiSumStazioni.get(idArco), coloreSumStazioneMin, coloreSumStazioneMid, coloreSumStazioneMax);
          
          //DescrizioniArco
          String descrizioneArco = null;
          // Line description and line-end station stay null when the arc has no line or no
          // description for idTipoCodice.
          String descrizioneLinea = null;
          String descrizioneStazioneFineLinea = null;
          
          // Counts may be null when the arc has no entry in the occurrence maps; null is passed
          // into the row as is.
          Integer nOccorrenzeArrivo = occorrenzeArrivo.get(idArco);
          Integer nOccorrenzePartenza = occorrenzePartenza.get(idArco);
          
          // Line data is read only for arcs present in mapArchi that carry a line id.
          if(mapArchi.containsKey(idArco) && mapArchi.get(idArco).idLinea != null)
          {
            // The line id is expected in mapLinee; otherwise dl is null and the next line throws.
            DatiLinea dl = mapLinee.get(mapArchi.get(idArco).idLinea);
            if(dl.mappaDescrizioni.containsKey(idTipoCodice))
              descrizioneLinea = dl.mappaDescrizioni.get(idTipoCodice);
            if(mapLineeOD.containsKey(mapArchi.get(idArco).idLinea))
            {
              // Direction decides which end of the line is shown: DN arcs take the pair's value,
              // every other use takes its key.
              Integer idLoc = (mapArchi.get(idArco).usoArco == IDatiArco.UsoArco.DN)?
                mapLineeOD.get(mapArchi.get(idArco).idLinea).getValue():
                mapLineeOD.get(mapArchi.get(idArco).idLinea).getKey();
              // The locality must be in the infrastructure map, or the lookup fails.
              if(idLoc != null)
                descrizioneStazioneFineLinea =
                  interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc).mappaDescrizioni.get(idTipoCodice);
            }
          }
          
          // A NullPointerException, for example from an arc absent from mapArchi, is caught here
          // and leaves the arc description null or half-built.
          String descrizioneLocalitaStart = null;
          try
          {
            descrizioneLocalitaStart = datiLocalita.getNomeLoc(mapArchi.get(idArco).idLocalitaProvenienza);
            descrizioneArco = descrizioneLocalitaStart +
              " - " + datiLocalita.getNomeLoc(mapArchi.get(idArco).idLocalitaDestinazione);
          }
          catch(NullPointerException e){}

          
          // Table 1 gets a row when any I, M or F running-time or arrival alarm exists; Mnn and
          // Sum values are carried along but do not trigger a row.
          if(allarmeIPercorrenza != null || allarmeMPercorrenza != null || allarmeFPercorrenza != null ||
             allarmeIArrivo != null || allarmeMArrivo != null || allarmeFArrivo != null)
          {
            // Running-time values fill the first five alarm columns and arrival values the last
            // five, in the order I, M, Mnn, F, Sum.
            drTM1.aggiungiEntry(numeroTreno, nOccorrenzeArrivo, descrizioneArco, descrizioneLinea, descrizioneStazioneFineLinea,
                                allarmeIPercorrenza, allarmeMPercorrenza, allarmeMnnPercorrenza, allarmeFPercorrenza, allarmeSumPercorrenza,
                                allarmeIArrivo, allarmeMArrivo, allarmeMnnArrivo, allarmeFArrivo, allarmeSumArrivo);
            // The colour row mirrors the value row column by column, keeping the renderer aligned
            // with the model.
            if(drcr1 != null)
              drcr1.aggiungiEntry(coloreIPercorrenza, coloreMPercorrenza, coloreMnnPercorrenza, coloreFPercorrenza, coloreSumPercorrenza,
                                  coloreIArrivo, coloreMArrivo, coloreMnnArrivo, coloreFArrivo, coloreSumArrivo);
          }
          
          // Table 2 gets a row when any I, M or F departure or station alarm exists.
          if(allarmeIPartenze != null || allarmeMPartenze != null || allarmeFPartenze != null ||
             allarmeIStazioni != null || allarmeMStazioni != null || allarmeFStazioni != null)
          {
            // Station values fill the first alarm group and departure values the second, with the
            // departure occurrence count.
            drTM2.aggiungiEntry(numeroTreno, nOccorrenzePartenza, descrizioneArco, descrizioneLinea, descrizioneStazioneFineLinea,
                                allarmeIStazioni, allarmeMStazioni, allarmeMnnStazioni, allarmeFStazioni, allarmeSumStazioni,
                                allarmeIPartenze, allarmeMPartenze, allarmeMnnPartenze, allarmeFPartenze, allarmeSumPartenze);
            // Matching colour row for table 2, in the same column order as the values.
            if(drcr2 != null)
              drcr2.aggiungiEntry(coloreIStazioni, coloreMStazioni, coloreMnnStazioni, coloreFStazioni, coloreSumStazioni,
                                  coloreIPartenze, coloreMPartenze, coloreMnnPartenze, coloreFPartenze, coloreSumPartenze);
          }
        }
      }
    }
    else
    {
      // Aggregated mode: one statistics object over a copy of every selected train.
      elaborazioneStatistiche = new ElaborazioneStatistiche(interfacciaOrario);
      elaborazioneStatistiche.listaTreni = new ArrayList<IDTreno>(listaTreni);
      // The file interface is passed as it is, so a null here behaves like the timetable branch
      // above.
      elaborazioneStatistiche.caricaDati(iFile, con, archi, circolatoDa, circolatoA,
                                         giornateOK);
      
      // Only arc alarms are computed here; station alarms are not requested in this mode.
      Map<Integer,Double> allarmiIArchiPartenze = elaborazioneStatistiche.allarmeArchiI(sogliaPAI, taglioCode, taglioCodePercentuale, 1);
      Map<Integer,Double> allarmiIArchiArrivi = elaborazioneStatistiche.allarmeArchiI(sogliaPAI, taglioCode, taglioCodePercentuale, 2);
      Map<Integer,Double> allarmiIArchiPercorrenza = elaborazioneStatistiche.allarmeArchiI(sogliaPercorrenzaI, taglioCode, taglioCodePercentuale, 3);

      Map<Integer,Double> allarmiMArchiPartenze = elaborazioneStatistiche.allarmeArchiM(taglioCode, taglioCodePercentuale, 1);
      Map<Integer,Double> allarmiMArchiArrivi = elaborazioneStatistiche.allarmeArchiM(taglioCode, taglioCodePercentuale, 2);
      Map<Integer,Double> allarmiMArchiPercorrenza = elaborazioneStatistiche.allarmeArchiM(taglioCode, taglioCodePercentuale, 3);

      Map<Integer,Double> allarmiMnnArchiPartenze = elaborazioneStatistiche.allarmeArchiMnn(taglioCode, taglioCodePercentuale, 1);
      Map<Integer,Double> allarmiMnnArchiArrivi = elaborazioneStatistiche.allarmeArchiMnn(taglioCode, taglioCodePercentuale, 2);
      Map<Integer,Double> allarmiMnnArchiPercorrenza = elaborazioneStatistiche.allarmeArchiMnn(taglioCode, taglioCodePercentuale, 3);
      
      Map<Integer,Double> allarmiFArchiPartenze = elaborazioneStatistiche.allarmeArchiF(dMaxPA, pPA, taglioCode, taglioCodePercentuale, 1);
      Map<Integer,Double> allarmiFArchiArrivi = elaborazioneStatistiche.allarmeArchiF(dMaxPA, pPA, taglioCode, taglioCodePercentuale, 2);
      Map<Integer,Double> allarmiFArchiPercorrenza = elaborazioneStatistiche.allarmeArchiF(dMaxPercorrenza, pPercorrenza, taglioCode, taglioCodePercentuale, 3);
      
      // Same variant codes as in per-train mode: 1 departures, 2 arrivals, 3 running time.
      Map<Integer,Double> allarmiSumArchiPartenze = elaborazioneStatistiche.allarmeArchiSum(taglioCode, taglioCodePercentuale, 1);
      Map<Integer,Double> allarmiSumArchiArrivi = elaborazioneStatistiche.allarmeArchiSum(taglioCode, taglioCodePercentuale, 2);
      Map<Integer,Double> allarmiSumArchiPercorrenza = elaborazioneStatistiche.allarmeArchiSum(taglioCode, taglioCodePercentuale, 3);
      
      Map<Integer,Integer> occorrenzePartenza = elaborazioneStatistiche.occorrenze(taglioCode, taglioCodePercentuale, 1);
      Map<Integer,Integer> occorrenzeArrivo = elaborazioneStatistiche.occorrenze(taglioCode, taglioCodePercentuale, 2);
      
      form.setProgressoMassimo(allarmiIArchiArrivi.keySet().size());
      int i = 0;
      
      //Aggiunge gli allarmi, scorrendo uno qualsiasi dei set
      for(int idArco: allarmiIArchiArrivi.keySet())
      {
        // Index reported before each arc, starting at 0.
        form.setProgresso(i++);
        
        // Same two-decimal formatter as in per-train mode, one per arc.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        
        //ARCHI
        Double allarmeIPercorrenza = allarmiIArchiPercorrenza.get(idArco);
        Color coloreIPercorrenza = coloreDaPercentualeI(allarmiIArchiPercorrenza.get(idArco), coloreIStazioneMin, coloreIStazioneMid, coloreIStazioneMax);
        Double allarmeIArrivo = allarmiIArchiArrivi.get(idArco);
        Color coloreIArrivo = coloreDaPercentualeI(allarmiIArchiArrivi.get(idArco), coloreIRitardoMin, coloreIRitardoMid, coloreIRitardoMax);
        Double allarmeIPartenze = allarmiIArchiPartenze.get(idArco);
        Color coloreIPartenze = coloreDaPercentualeI(allarmiIArchiPartenze.get(idArco), coloreIRitardoMin, coloreIRitardoMid, coloreIRitardoMax);
         
        Double allarmeMPercorrenza = allarmiMArchiPercorrenza.get(idArco);
        Color coloreMPercorrenza = coloreDaPercentualeMF(allarmiMArchiPercorrenza.get(idArco), coloreMStazioneMin, coloreMStazioneMid, coloreMStazioneMax);
        Double allarmeMArrivo = allarmiMArchiArrivi.get(idArco);
        Color coloreMArrivo = coloreDaPercentualeMF(allarmiMArchiArrivi.get(idArco), coloreMRitardoMin, coloreMRitardoMid, coloreMRitardoMax);
        Double allarmeMPartenze = allarmiMArchiPartenze.get(idArco);
        Color coloreMPartenze = coloreDaPercentualeMF(allarmiMArchiPartenze.get(idArco), coloreMRitardoMin, coloreMRitardoMid, coloreMRitardoMax);
        
        Double allarmeMnnPercorrenza = allarmiMnnArchiPercorrenza.get(idArco);
        Color coloreMnnPercorrenza = coloreDaPercentualeMF(allarmiMnnArchiPercorrenza.get(idArco), coloreMStazioneMin, coloreMStazioneMid, coloreMStazioneMax);
        Double allarmeMnnArrivo = allarmiMnnArchiArrivi.get(idArco);
        Color coloreMnnArrivo = coloreDaPercentualeMF(allarmiMnnArchiArrivi.get(idArco), coloreMRitardoMin, coloreMRitardoMid, coloreMRitardoMax);
        Double allarmeMnnPartenze = allarmiMnnArchiPartenze.get(idArco);
        Color coloreMnnPartenze = coloreDaPercentualeMF(allarmiMnnArchiPartenze.get(idArco), coloreMRitardoMin, coloreMRitardoMid, coloreMRitardoMax);          
        
        Double allarmeFPercorrenza = allarmiFArchiPercorrenza.get(idArco);
        Color coloreFPercorrenza = coloreDaPercentualeMF(allarmiFArchiPercorrenza.get(idArco), coloreFStazioneMin, coloreFStazioneMid, coloreFStazioneMax);
        Double allarmeFArrivo = allarmiFArchiArrivi.get(idArco);
        Color coloreFArrivo = coloreDaPercentualeMF(allarmiFArchiArrivi.get(idArco), coloreFRitardoMin, coloreFRitardoMid, coloreFRitardoMax);
        Double allarmeFPartenze = allarmiFArchiPartenze.get(idArco);
        Color coloreFPartenze = coloreDaPercentualeMF(allarmiFArchiPartenze.get(idArco), coloreFRitardoMin, coloreFRitardoMid, coloreFRitardoMax);                    
        
        Double allarmeSumPercorrenza = allarmiSumArchiPercorrenza.get(idArco);
        Color coloreSumPercorrenza = coloreDaPercentualeMF(allarmiSumArchiPercorrenza.get(idArco), coloreSumStazioneMin, coloreSumStazioneMid, coloreSumStazioneMax);
        Double allarmeSumArrivo = allarmiSumArchiArrivi.get(idArco);
        Color coloreSumArrivo = coloreDaPercentualeMF(allarmiSumArchiArrivi.get(idArco), coloreSumRitardoMin, coloreSumRitardoMid, coloreSumRitardoMax);
        Double allarmeSumPartenze = allarmiSumArchiPartenze.get(idArco);
        Color coloreSumPartenze = coloreDaPercentualeMF(allarmiSumArchiPartenze.get(idArco), coloreSumRitardoMin, coloreSumRitardoMid, coloreSumRitardoMax);          
        
        // Occurrence counts are null for arcs missing from the count maps.
        Integer nOccorrenzeArrivo = occorrenzeArrivo.get(idArco);
        Integer nOccorrenzePartenza = occorrenzePartenza.get(idArco);
        
        //DescrizioniArco
        String descrizioneArco = null;
        // Arc description is built before the line data here, and a NullPointerException again
        // leaves it null.
        try
        {
        descrizioneArco = datiLocalita.getNomeLoc(mapArchi.get(idArco).idLocalitaProvenienza) +
          " - " + datiLocalita.getNomeLoc(mapArchi.get(idArco).idLocalitaDestinazione);
        }
        catch(NullPointerException e){}
        String descrizioneLinea = null;
        String descrizioneStazioneFineLinea = null;
        // Same line and line-end lookup as in per-train mode.
        if(mapArchi.containsKey(idArco) && mapArchi.get(idArco).idLinea != null)
        {
          DatiLinea dl = mapLinee.get(mapArchi.get(idArco).idLinea);
          if(dl.mappaDescrizioni.containsKey(idTipoCodice))
            descrizioneLinea = dl.mappaDescrizioni.get(idTipoCodice);
          if(mapLineeOD.containsKey(mapArchi.get(idArco).idLinea))
          {
            // DN arcs show the pair's value as line end, all others its key.
            Integer idLoc = (mapArchi.get(idArco).usoArco == IDatiArco.UsoArco.DN)?
              mapLineeOD.get(mapArchi.get(idArco).idLinea).getValue():
              mapLineeOD.get(mapArchi.get(idArco).idLinea).getKey();
            // Skipped when the chosen end of the pair is null.
            if(idLoc != null)
              descrizioneStazioneFineLinea =
                interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc).mappaDescrizioni.get(idTipoCodice);
          }
        }

        // Same table 1 rule as in per-train mode.
        if(allarmeIPercorrenza != null || allarmeMPercorrenza != null || allarmeFPercorrenza != null ||
           allarmeIArrivo != null || allarmeMArrivo != null || allarmeFArrivo != null)
        {
          // No train number in aggregated rows, so the first column is null.
          drTM1.aggiungiEntry(null, nOccorrenzeArrivo, descrizioneArco, descrizioneLinea, descrizioneStazioneFineLinea,
                              allarmeIPercorrenza, allarmeMPercorrenza, allarmeMnnPercorrenza, allarmeFPercorrenza, allarmeSumPercorrenza,
                              allarmeIArrivo, allarmeMArrivo, allarmeMnnArrivo, allarmeFArrivo, allarmeSumArrivo);
          if(drcr1 != null)
            drcr1.aggiungiEntry(coloreIPercorrenza, coloreMPercorrenza, coloreMnnPercorrenza, coloreFPercorrenza, coloreSumPercorrenza,
                                coloreIArrivo, coloreMArrivo, coloreMnnArrivo, coloreFArrivo, coloreSumArrivo);
        }
        
        // The condition checks only the I, M and F departure alarms.
        if(allarmeIPartenze != null || allarmeMPartenze != null || allarmeFPartenze != null ||
           allarmeIPartenze != null || allarmeMPartenze != null || allarmeFPartenze != null)
        {
          // The five station columns are null because no station alarms exist in this mode.
          drTM2.aggiungiEntry(null, nOccorrenzePartenza, descrizioneArco, descrizioneLinea, descrizioneStazioneFineLinea,
                              null, null, null, null, null,
                              allarmeIPartenze, allarmeMPartenze, allarmeMnnPartenze, allarmeFPartenze, allarmeSumPartenze);
          // Null colours fill the station columns so the renderer row keeps the same shape as the
          // model row.
          if(drcr2 != null)
            drcr2.aggiungiEntry(null, null, null, null, null,
                                coloreIPartenze, coloreMPartenze, coloreMnnPartenze, coloreFPartenze, coloreSumPartenze);
        }
      }
      
    }
    
    // Reached after either mode, telling both models that no more rows will be appended.
    drTM1.setLoadingCompleted();
    drTM2.setLoadingCompleted();
    
    // Unlocks the form only after loading completes; the early return at the top skips this call.
    form.sblocca();
  }
  
  //Soglie decrescenti: verde sopra sogliaVerde, sfumatura verso il giallo e poi verso il rosso
  private Color coloreDaPercentualeI(Double percentuale, double sogliaVerde, double sogliaGiallo, double sogliaRosso)
  {
    // A missing alarm value yields no colour rather than a default.
    if(percentuale == null)
      return null;
    
    // Bands must be non-increasing (green >= yellow >= red); any other order yields null.
    if(sogliaVerde < sogliaGiallo || sogliaGiallo < sogliaRosso)
      return null;
    
    // Equal limits never reach a division: when a value is below an equal pair, the branch that
    // would divide by their zero difference is skipped.
    if(percentuale >= sogliaVerde)
      return Color.GREEN;
    else if(percentuale >= sogliaGiallo)
    {
      // Red grows from 0 to 255 between green and yellow; with green 90, yellow 70 and value 80, x
      // = 10*255/20 = 127.5, rounded to 128, giving (128,255,0).
      double x = (sogliaVerde - percentuale)*255d/(sogliaVerde - sogliaGiallo);
      return new Color((int)Math.round(x), 255, 0);
    }
    else if(percentuale >= sogliaRosso)
    {
      // Green falls from 255 to 0 between yellow and red; with yellow 70, red 50 and value 60, 255
      // - 127.5 rounds to 128, giving (255,128,0).
      double x = (sogliaGiallo - percentuale)*255d/(sogliaGiallo - sogliaRosso);
      return new Color(255, (int)Math.round(255d - x), 0);
    }
    else
      return Color.red;
  }
  
  //Soglie crescenti: verde sotto sogliaVerde, sfumatura verso il giallo e poi verso il rosso
  private Color coloreDaPercentualeMF(Double percentuale, double sogliaVerde, double sogliaGiallo, double sogliaRosso)
  {
    // No value, no colour.
    if(percentuale == null)
      return null;
    
    // Bands must be non-decreasing (green <= yellow <= red); otherwise null is returned.
    if(sogliaVerde > sogliaGiallo || sogliaGiallo > sogliaRosso)
      return null;
    
    // Values at or below the green limit are pure green; equal limits skip the interpolation that
    // would divide by zero.
    if(percentuale <= sogliaVerde)
      return Color.GREEN;
    else if(percentuale <= sogliaGiallo)
    {
      // With green 10, yellow 30 and value 20, x = 10*255/20 = 127.5, rounded to 128, giving
      // (128,255,0).
      double x = (percentuale - sogliaVerde)*255d/(sogliaGiallo - sogliaVerde);
      return new Color((int)Math.round(x), 255, 0);
    }
    else if(percentuale <= sogliaRosso)
    {
      // With yellow 30, red 50 and value 45, x = 15*255/20 = 191.25; 255 - 191.25 = 63.75 rounds
      // to 64, giving (255,64,0).
      double x = (percentuale - sogliaGiallo)*255d/(sogliaRosso - sogliaGiallo);
      return new Color(255, (int)Math.round(255d - x), 0);
    }
    else
      return Color.red;
  }
  
  /**
   * Linear scan of every timetable train, returning the first whose id equals the argument, or
   * null when none does; a null argument throws at the equals call.
   */
  private IDTreno getIDTrenoDaId(Integer id)
  {
    for(IDTreno idTreno: interfacciaOrario.getTreni().getListaIDTreni())
      if(id.equals(idTreno.getIDTreno()))
        return idTreno;
    
    return null;
  }
}
