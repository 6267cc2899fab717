/*
 * Builds a Swing window that gathers per-train delay records at one station of a corridor of arcs
 * and passes the same list to five chart panels in a tabbed pane. Records come from an
 * InterfacciaFile when one is given to the constructor, and otherwise from the timetable interface
 * through PianificatoTreni and CircolatoTreni. The constructor fills the station combo, indexes
 * which trains touch each station, restores saved options and shows empty charts. The update
 * button or updateDatesTimes rebuilds the list and pushes it with titles and subtitles. Closing
 * the window saves the options and releases the timetable interface.
 */
package com.cymelia.circolato;

import com.cymelia.base.TrainGroupsListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.orari.CircolatoException;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.DatiRitardiPassaggio;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * The three listener interfaces are served by dataRefreshed, updateTrainsList and
 * updateTrainGroupsList near the end of the class. The two list callbacks only overwrite the train
 * text area, so their effect shows up at the next recomputation. dataRefreshed rebuilds the
 * per-station train index when trains or families change.
 */
public class StatisticheStazione extends TrenoFrame implements TimetableRefreshable, TrainsListListener, TrainGroupsListListener {

    /**
     * Chosen by getTipoDiRitardo from the localized text in the delay-type combo. DEPARTURE reads
     * departure delays, ARRIVAL reads arrival delays, and STOP reads departure delay minus arrival
     * delay at the same passage. STOP also uses the planned arrival time as the record time.
     */
    private enum TipoRitardo {ARRIVAL, DEPARTURE, STOP};
    /**
     * Set only by the update button. Null means no cut. Otherwise the database path keeps only
     * values strictly below it: with 300, a delay of 299 is counted and a delay of 300 is dropped.
     */
    private Integer taglioCode;
    /**
     * Loaded in the constructor before any label or combo item is set. getTipoDiRitardo compares
     * the selected combo text against strings from this bundle, so the combo items must come from
     * the same bundle.
     */
    private ResourceBundle testi;
    private InterfacciaFile interfacciaFile;
    /**
     * True exactly when a file interface was passed. It selects the file branch in
     * getRitardiTreni, in both list buttons and in the constructor's category lookup.
     */
    private boolean usaFile;
    /**
     * giornoInizio and giornoFine form an inclusive range of day numbers. getGiornate walks this
     * range. In file mode it is also passed to leggiRitardiCircolatoPerGiornata and shown as raw
     * numbers in the dates subtitle.
     */
    private int giornoInizio;
    private int giornoFine;
    /**
     * In database mode, this day's trains are listed when the train area is empty and no
     * timeInterval is set. It also feeds the planned-date subtitle.
     */
    private int giornataPianificato;
    /**
     * May be null. When set, the database path lists trains by periodicity instead of by day. It
     * also shifts planned times forward by whole days until they are not before the interval
     * start.
     */
    private TimeInterval timeInterval;
    /**
     * mappaNomiStazioni maps a display name to a station id, and mappaNomiStazioniInversa maps an
     * id back to its name. definisciComboBoxStazioni rebuilds both together. If two stations share
     * a display name, the later one wins in the name-to-id map. The key set of the inverse map
     * decides which stations mapTreniPassaggi tracks.
     */
    private Map<String,Integer> mappaNomiStazioni;
    private Map<Integer,String> mappaNomiStazioniInversa;
    /**
     * Order matters: combo index i stands for the provenance of arc i, and the index equal to the
     * size stands for the destination of the last arc. jButtonUpdateListTrainNodesActionPerformed
     * relies on this.
     */
    private LinkedList<DatiCorridoioArco> corridoio;
    /**
     * For each station in the combo, the set of trains whose route passes it at least once.
     * getRitardiTreniDaDb intersects it with the listed trains so that actual data are loaded only
     * for trains touching the selected station.
     */
    private Map<Integer,Set<IDTreno>> mapTreniPassaggi;
    /**
     * Starts as the provenance station of the first corridor arc. It changes only through the
     * station combo listener, which maps the selected name back to an id.
     */
    private int idLocalitaSelezionata;
    /**
     * May be null. Null hides the category radio buttons and disables every category filter in the
     * two list buttons.
     */
    private String numeroTreno;
    private IDatiTipoCodice tipoCodice;
    private TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    /**
     * pt is shared with ct, which is built on top of it. pt is refreshed in dataRefreshed. ct is
     * loaded on demand by each database recomputation rather than at construction.
     */
    private PianificatoTreni pt;
    private CircolatoTreni ct;

    /** Creates new form StatisticheStazione */
    public StatisticheStazione() {
        // Only builds the form. testi, the data interfaces and the station maps stay null.
        initComponents();
    }

    /**
     * listaArchi must be non-empty, because its first element is read with iterator().next(). The
     * steps run in a fixed order: bundle, components, combos, train index, saved values, panels,
     * category labels, and finally registration with trenoBase.
     */
    public StatisticheStazione(TrenoBase trenoBase, IDatiTipoCodice tipoCodice, List<DatiCorridoioArco> listaArchi, String numeroTreno, InterfacciaFile iFile, int giornoInizioCircolato, int giornoFineCircolato, int giornataPianificato, TimeInterval timeInterval) {
        this.trenoBase = trenoBase;
        // The factory is keyed on this window; the matching releaseInterfacciaOrario call is in
        // formWindowClosing.
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
        // Interfaccia dati
        corridoio = new LinkedList<DatiCorridoioArco>(listaArchi);
        interfacciaFile = iFile;
        this.tipoCodice = tipoCodice;
        usaFile = iFile != null;
        // The first arc's id is looked up in the infrastructure arc map, and its provenance
        // station becomes the initial selection.
        idLocalitaSelezionata = interfacciaOrario.getInfrastruttura().mapArchi().get(listaArchi.iterator().next().idArco).idLocalitaProvenienza;
        this.numeroTreno = numeroTreno;
        giornoInizio = giornoInizioCircolato;
        giornoFine = giornoFineCircolato;
        this.giornataPianificato = giornataPianificato;
        this.timeInterval = timeInterval;
        pt = new PianificatoTreni(interfacciaOrario, trenoBase);
        ct = new CircolatoTreni(interfacciaOrario, trenoBase, pt);
        // If the bundle is missing, or its VersioneProgramma entry differs from
        // TrenoMain.versioneProgramma, the whole process exits with status 0 before any component
        // is built.
        try {
            // Carica testi internazionalizzati
            testi = ResourceBundle.getBundle("com.cymelia.circolato.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // Components must exist before the setText calls below replace the placeholder texts from
        // the form editor.
        initComponents();
        jTextAreaListaTreni.setText("");
        // Inizializza componenti internazionalizzati
        setTitle(testi.getString("StatisticheStazione.titolo"));
        jLabelStazione.setText(testi.getString("StatisticheStazione.stazione"));
        // This must run before the train index loop below, because that loop takes its station
        // keys from mappaNomiStazioniInversa, which is filled here.
        definisciComboBoxStazioni();
        jLabelTipoDiRitardo.setText(testi.getString("StatisticheStazione.tipoRitardo"));
        // Adding the first item to the empty delay combo selects it and fires
        // jComboBoxTipoRitardoActionPerformed. That handler calls getTipoDiRitardo, so testi must
        // already be loaded.
        definisciComboTipiRitardo();
        jButtonAggiorna.setText(testi.getString("StatisticheStazione.aggiorna"));
        jLabelTaglioCode.setText(testi.getString("StatisticheStazione.taglioCode"));
        jCheckLunedi.setText(testi.getString("StatisticheStazione.lunedi"));
        jCheckMartedi.setText(testi.getString("StatisticheStazione.martedi"));
        jCheckMercoledi.setText(testi.getString("StatisticheStazione.mercoledi"));
        jCheckGiovedi.setText(testi.getString("StatisticheStazione.giovedi"));
        jCheckVenerdi.setText(testi.getString("StatisticheStazione.venerdi"));
        jCheckSabato.setText(testi.getString("StatisticheStazione.sabato"));
        jCheckDomenica.setText(testi.getString("StatisticheStazione.domenica"));
        jLabelSubtitles.setText(testi.getString("StatisticheStazione.sottotitoli"));
        jLabelStep.setText(testi.getString("StatisticheStazione.step"));
        jCheckBoxSubtitleShowDOW.setText(testi.getString("StatisticheStazione.sottotitoliDayOfWeek"));
        jCheckBoxSubtitleShowTrains.setText(testi.getString("StatisticheStazione.sottotitoliTrains"));
        jCheckBoxSubtitleShowPlannedDate.setText(testi.getString("StatisticheStazione.sottotitoliPlannedDate"));
        jCheckBoxSubtitleShowDates.setText(testi.getString("StatisticheStazione.sottotitoliDates"));
        jCheckBoxDirezioneInversa.setText(testi.getString("StatisticheStazione.direzioneSu"));
        jCheckBoxDirezioneNormale.setText(testi.getString("StatisticheStazione.direzioneGiu"));
        jLabelTrainsList.setText(testi.getString("StatisticheStazione.listaTreni"));
        jCheckBoxIncludePasses.setText(testi.getString("StatisticheStazione.includiTransiti"));
        jCheckBoxIncludeTrainsWithoutActualData.setText(testi.getString("StatisticheStazione.includiTreniSenzaCircolato"));
        // Tab indexes 0 to 4 follow the order in which initComponents adds the panels, so titles
        // and panels stay paired only while that order is kept.
        jTabbedPaneGraphs.setTitleAt(0,testi.getString("StatisticheStazione.graficoMedieTemporali"));
        jTabbedPaneGraphs.setTitleAt(1,testi.getString("StatisticheStazione.graficoMedieTemporaliTriangoli"));
        jTabbedPaneGraphs.setTitleAt(2,testi.getString("StatisticheStazione.graficoMedieOrdinate"));
        jTabbedPaneGraphs.setTitleAt(3,testi.getString("StatisticheStazione.graficoPuntualitaSecondi"));
        jTabbedPaneGraphs.setTitleAt(4,testi.getString("StatisticheStazione.graficoPuntualitaPercentuale"));
        // Crea insieme dei treni in transito o fermata da una data località
        mapTreniPassaggi = new HashMap<Integer,Set<IDTreno>>();
        // Crea array con tutte le località di partenza
        for (Integer idLoc : mappaNomiStazioniInversa.keySet()) {
            // Each tracked station gets an empty set first, so the get on the next loop never
            // returns null for a station that passed the containsKey check.
            mapTreniPassaggi.put(idLoc, new HashSet<IDTreno>());
        }
        // Cicla per ogni treno
        for (IDTreno idt : interfacciaOrario.getTreni().getListaIDTreni()) {
            // Cicla per ogni passaggio
            for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idt)) {
                // Controlla se la località è tra le partenze
                if (mappaNomiStazioniInversa.containsKey(dpl.idLocalita)) {
                    // Aggiungi
                    mapTreniPassaggi.get(dpl.idLocalita).add(idt);
                }
            }
        }
        // Legge valori salvati
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossDatabase("StatisticheStazione");
        // Inserisce valori salvati nelle componenti
        SalvataggiFrame.carica(this, valoriSalvati);
        // Valori default
        jCheckBoxIncludePasses.setSelected((Boolean)valoriSalvati.getOrDefault("includiTransiti", false));
        // Both include options default to false. The weekday and subtitle checkboxes below default
        // to true.
        jCheckBoxIncludeTrainsWithoutActualData.setSelected((Boolean)valoriSalvati.getOrDefault("includiSenzaCircolato", false));
        try {
            // taglioCode is saved as raw text, and the empty-string concatenation turns a missing
            // key into an empty field, which the update button reads as no cut.
            jTextTaglioCode.setText("" + valoriSalvati.getOrDefault("taglioCode", ""));
        } catch(NumberFormatException e) {}
        jCheckDomenica.setSelected((Boolean)valoriSalvati.getOrDefault("domenica", true));
        jCheckLunedi.setSelected((Boolean)valoriSalvati.getOrDefault("lunedi", true));
        jCheckMartedi.setSelected((Boolean)valoriSalvati.getOrDefault("martedi", true));
        jCheckMercoledi.setSelected((Boolean)valoriSalvati.getOrDefault("mercoledi", true));
        jCheckGiovedi.setSelected((Boolean)valoriSalvati.getOrDefault("giovedi", true));
        jCheckVenerdi.setSelected((Boolean)valoriSalvati.getOrDefault("venerdi", true));
        jCheckSabato.setSelected((Boolean)valoriSalvati.getOrDefault("sabato", true));
        jCheckBoxSubtitleShowDOW.setSelected((Boolean)valoriSalvati.getOrDefault("subtitleDow", true));
        jCheckBoxSubtitleShowPlannedDate.setSelected((Boolean)valoriSalvati.getOrDefault("subtitlePlannedDate", true));
        jCheckBoxSubtitleShowDates.setSelected((Boolean)valoriSalvati.getOrDefault("subtitleDates", true));
        jCheckBoxSubtitleShowTrains.setSelected((Boolean)valoriSalvati.getOrDefault("subtitleTrainsList", true));
        try {
            // A stored value that is not a Boolean raises a ClassCastException. It is swallowed
            // here, so the checkbox keeps its form-editor state, which is selected.
            jCheckBoxDirezioneNormale.setSelected((Boolean)valoriSalvati.getOrDefault("direzioneNormale", true));
        } catch (Exception e) {}
        try {
            jCheckBoxDirezioneInversa.setSelected((Boolean)valoriSalvati.getOrDefault("direzioneInversa", true));
        } catch (Exception e) {}
        // Defaults to 60 when no step was saved. The spinner model itself accepts any integer from
        // 1 upward.
        jSpinnerStep.setValue((Integer)valoriSalvati.getOrDefault("step", 60));
        // Crea dataset
        String placeholder = testi.getString("StatisticheStazione.placeholder");
        // The panels start from an empty list, the localized placeholder and empty titles. Real
        // data reach them only through createDataset or updateDatesTimes. Only the per-time panel
        // also receives the spinner step.
        List<DatoStatisticaStazione> ritardiTreni = Collections.<DatoStatisticaStazione>emptyList();
        statisticheStazionePanelGrafico.initialize(trenoBase, interfacciaOrario, interfacciaFile, testi, ritardiTreni,(Integer)jSpinnerStep.getValue(), placeholder,"","","","");
        statisticheStazionePanelGraficoRitardiMediTriangoli1.initialize(trenoBase, interfacciaOrario, interfacciaFile, testi, ritardiTreni, placeholder,"","","","");
        statisticheStazionePanelGraficoRitardiMediOrdinati1.initialize(interfacciaOrario, interfacciaFile, testi, ritardiTreni, null, placeholder,"", "", "", "");
        // Legend visibility is set here and set again in createDataset: hidden for the ordered
        // chart, shown for both punctuality charts.
        statisticheStazionePanelGraficoRitardiMediOrdinati1.showLegend(false);
        statisticheStazionePanelControlloPuntualitaSecondi1.initialize(trenoBase, interfacciaOrario, interfacciaFile, testi, ritardiTreni, placeholder,"", "", "", "");
        statisticheStazionePanelControlloPuntualitaSecondi1.showLegend(true);
        statisticheStazionePanelControlloPuntualitaPercentuale1.initialize(trenoBase, interfacciaOrario, interfacciaFile, testi, ritardiTreni, placeholder,"","","","");
        statisticheStazionePanelControlloPuntualitaPercentuale1.showLegend(true);
        // Imposta nome pulsanti categorie di treno
        jButtonUpdateList.setText(testi.getString("CircolatoMain.tuttiITreni"));
        jButtonUpdateListTrainNodes.setText(testi.getString("CircolatoMain.treniNodo"));
        // Without a train number there is no category to filter on. The radio buttons are hidden,
        // and tutteCategorie stays selected as set in initComponents.
        if (this.numeroTreno == null) {
            jRadioButtonCategoriaCorrente.setVisible(false);
            jRadioButtonTutteCategorie.setVisible(false);
        } else {
            String cat = "";
            // Every glob match overwrites cat, so the label ends with the description of the last
            // match's category, or stays empty when nothing matches.
            if (usaFile) {
                for (IDTreno idT : interfacciaFile.getIDTrenoDaNumeroGlob(this.numeroTreno)) {
                    int categoriaRef = interfacciaFile.getCategoriaTreno(idT);
                    IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(categoriaRef);
                    cat = dct.getDescrizione(tipoCodice);
                }
            } else {
                // In database mode the number is looked up exactly. An unknown number leaves cat
                // empty, and the label is still formatted with it.
                IDTreno idT = interfacciaOrario.getTreni().getIDTrenoDaNumero(this.numeroTreno);
                if (idT != null) {
                    int categoriaRef = interfacciaOrario.getTreni().getCategoriaTreno(idT);
                    IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(categoriaRef);
                    cat = dct.getDescrizione(tipoCodice);
                }
            }
            jRadioButtonCategoriaCorrente.setText(MessageFormat.format(testi.getString("CircolatoMain.categoriaCorrente"), cat));
        }
        jRadioButtonTutteCategorie.setText(testi.getString("CircolatoMain.tutteCategorie"));
        // Segnala a TrenoBase che questa finestra è aperta
        trenoBase.aggiungiFinestraAperta(this);
    }

    /**
     * Replaces the three day fields and rebuilds the station index from a new map. It then
     * recomputes the records and pushes them to all five panels. It reuses the last taglioCode
     * accepted by the update button and leaves timeInterval unchanged.
     */
    public void updateDatesTimes(final int giornataPianificato, final int inizioCircolato, final int fineCircolato) {
        this.giornataPianificato = giornataPianificato;
        this.giornoInizio = inizioCircolato;
        this.giornoFine = fineCircolato;
        // Aggiorna insieme dei treni in transito o fermata da una data località
        mapTreniPassaggi = new HashMap<Integer,Set<IDTreno>>();
        // Crea array con tutte le località di partenza
        for (Integer idLoc : mappaNomiStazioniInversa.keySet()) {
            mapTreniPassaggi.put(idLoc, new HashSet<IDTreno>());
        }
        // Cicla per ogni treno
        for (IDTreno idt : interfacciaOrario.getTreni().getListaIDTreni()) {
            // Cicla per ogni passaggio
            for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idt)) {
                // Controlla se la località è tra le partenze
                if (mappaNomiStazioniInversa.containsKey(dpl.idLocalita)) {
                    // Aggiungi
                    mapTreniPassaggi.get(dpl.idLocalita).add(idt);
                }
            }
        }
        // Crea dataset
        List<DatoStatisticaStazione> ritardiTreni = getRitardiTreni();
        statisticheStazionePanelGrafico.updateData(ritardiTreni,(Integer)jSpinnerStep.getValue(), getGraphTitle(), getDowSubtitle(), getPlannedDateSubtitle(), getDatesSubtitle(), getTrainsListSubtitle());
        statisticheStazionePanelGraficoRitardiMediTriangoli1.updateData(ritardiTreni, getGraphTitle(), getDowSubtitle(), getPlannedDateSubtitle(), getDatesSubtitle(), getTrainsListSubtitle());
        statisticheStazionePanelGraficoRitardiMediOrdinati1.updateData(ritardiTreni, null, getGraphTitle(), getDowSubtitle(), getPlannedDateSubtitle(), getDatesSubtitle(), getTrainsListSubtitle());
        statisticheStazionePanelControlloPuntualitaSecondi1.updateData(ritardiTreni, getGraphTitle(), getDowSubtitle(), getPlannedDateSubtitle(), getDatesSubtitle(), getTrainsListSubtitle());
        statisticheStazionePanelControlloPuntualitaPercentuale1.updateData(ritardiTreni, getGraphTitle(), getDowSubtitle(), getPlannedDateSubtitle(), getDatesSubtitle(), getTrainsListSubtitle());
    }

    /**
     * The single dispatch point used by both createDataset and updateDatesTimes, so the chosen
     * source follows usaFile.
     */
    private List<DatoStatisticaStazione> getRitardiTreni() {
        if (usaFile) {
            return getRitardiTreniDaFile();
        }
        return getRitardiTreniDaDb();
    }

    /**
     * Builds one record per passage of each listed train at the selected station, with the
     * matching per-day delays read from the file interface. Records keep the file's per-day values
     * as they are.
     */
    private List<DatoStatisticaStazione> getRitardiTreniDaFile() {
        List<DatoStatisticaStazione> dssList = new ArrayList<DatoStatisticaStazione>();
        // Legge lista treni
        Set<IDTreno> setTreni = new HashSet<IDTreno>(interfacciaFile.getIDTrenoDaNumeroGlobMultiplo(jTextAreaListaTreni.getText().trim().isEmpty() ? "*" : jTextAreaListaTreni.getText()));
        TipoRitardo tr = getTipoDiRitardo();
        // Per ogni treno
        for (IDTreno idt : setTreni) {
            // Per ogni passaggio del treno
            for (DatiPercorsoLocalita dpl : interfacciaFile.getPercorso(idt)) {
                // Se passaggio nella località desiderata...
                if (dpl.idLocalita == idLocalitaSelezionata &&
                        (tr != TipoRitardo.STOP || (dpl.oraArrivo != null && dpl.oraPartenza != null)) &&
                        (tr != TipoRitardo.ARRIVAL || dpl.oraArrivo != null) &&
                        (tr != TipoRitardo.DEPARTURE || dpl.oraPartenza != null)) {
                    // Legge ritardi
                    Map<Integer,Integer> mapArriviCircolato = null;
                    // Each map goes from day number to delay, read for the inclusive day range.
                    // Only the maps the delay type needs are read: DEPARTURE leaves the arrival
                    // map null, and ARRIVAL leaves the departure map null.
                    Map<Integer,Integer> mapPartenzeCircolato = null;
                    if (tr != TipoRitardo.DEPARTURE) {
                        mapArriviCircolato = interfacciaFile.leggiRitardiCircolatoPerGiornata(idt, dpl.passaggio, true, giornoInizio, giornoFine);
                    }
                    if (tr != TipoRitardo.ARRIVAL) {
                        mapPartenzeCircolato = interfacciaFile.leggiRitardiCircolatoPerGiornata(idt, dpl.passaggio, false, giornoInizio, giornoFine);
                    }
                    // A record is added when the map holds at least one value or when trains
                    // without actual data are included. A null map then becomes an empty delay
                    // list.
                    switch (tr) {
                        case DEPARTURE:
                            if ((mapPartenzeCircolato != null && !mapPartenzeCircolato.values().isEmpty()) || jCheckBoxIncludeTrainsWithoutActualData.isSelected())
                                dssList.add(new DatoStatisticaStazione(dpl.oraPartenza, idt, dpl, mapPartenzeCircolato == null ? new ArrayList<Integer>() : new ArrayList(mapPartenzeCircolato.values())));
                            break;
                        case ARRIVAL:
                            if ((mapArriviCircolato != null && !mapArriviCircolato.values().isEmpty()) || jCheckBoxIncludeTrainsWithoutActualData.isSelected())
                                dssList.add(new DatoStatisticaStazione(dpl.oraArrivo, idt, dpl, mapArriviCircolato == null ? new ArrayList<Integer>() : new ArrayList(mapArriviCircolato.values())));
                            break;
                        // For each day found in both maps, the arrival delay is subtracted from
                        // the departure delay. Example: day 5 with arrival 120 and departure 300
                        // gives 180. A day present in only one map is left out.
                        case STOP:
                            // Differenza tra ritardo in partenza e in arrivo per ogni giornata presente in entrambi
                            List<Integer> listRitardiStop = new ArrayList<Integer>();
                            if (mapPartenzeCircolato != null && mapArriviCircolato != null) {
                                for (Integer gg : mapArriviCircolato.keySet()) {
                                    if (mapPartenzeCircolato.containsKey(gg)) {
                                        listRitardiStop.add(mapPartenzeCircolato.get(gg) - mapArriviCircolato.get(gg));
                                    }
                                }
                            }
                            if (!listRitardiStop.isEmpty() || jCheckBoxIncludeTrainsWithoutActualData.isSelected())
                                dssList.add(new DatoStatisticaStazione(dpl.oraArrivo, idt, dpl, listRitardiStop));
                            break;
                    }
                }
            }
        }
        return dssList;
    }

    /**
     * Chooses the trains, loads actual data for those touching the selected station, and then
     * walks each passage at the station over the selected days. The result is one record per
     * passage, holding the delays that survive the type and cut rules.
     */
    private List<DatoStatisticaStazione> getRitardiTreniDaDb() {
        // Crea lista ritardi
        List<DatoStatisticaStazione> listRitardi = new ArrayList<DatoStatisticaStazione>();
        // Ottieni treni con passaggio in stazione
        Set<IDTreno> setTreni;
        // Any text, even whitespace only, is treated as a list of number patterns. Only truly
        // empty text falls back to the periodicity or day listing.
        if (!jTextAreaListaTreni.getText().isEmpty()) {
            // Treni elencati
            setTreni = new HashSet<IDTreno>(interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaListaTreni.getText()));
        } else {
            if (timeInterval != null) {
                // Modalità refresh con periodicità
                setTreni = interfacciaOrario.getViste().elencaTreniConPeriodicita(timeInterval);
            } else {
                // Modalità refresh con treni nel giorno
                setTreni = interfacciaOrario.getViste().elencaTreniGiorno(giornataPianificato);
            }
        }
        // Refresh della mappa
        try {
            // getOrDefault covers a selected station missing from the index. The intersection
            // limits loading to listed trains that touch the station. Loading is restricted to the
            // selected days and to this one location. A CircolatoException from the load or from
            // calcolaInterpolazioni prints its trace, and the empty list is returned.
            Set<IDTreno> setTreniDaCaricare = new HashSet<IDTreno>(mapTreniPassaggi.getOrDefault(idLocalitaSelezionata, new HashSet<IDTreno>()));
            setTreniDaCaricare.retainAll(setTreni);
            ct.caricaDatiFiniCompletatiDaGrezzo(setTreniDaCaricare, getGiornate(), new HashSet<Integer>(Collections.singleton(idLocalitaSelezionata)));
            ct.calcolaInterpolazioni();
        } catch (CircolatoException ce) {
            ce.printStackTrace();
            return listRitardi;
        }
        // Prepara lista archi corridoio
        Set<Integer> setArchiCorridoioDirezione = new HashSet<>();
        for (DatiCorridoioArco dca : corridoio) {
            if (jCheckBoxDirezioneNormale.isSelected()) {
                setArchiCorridoioDirezione.add(dca.idArco);
            } else {
                setArchiCorridoioDirezione.add(dca.idArcoInverso);
            }
        }
        // Processa ogni treno
        TipoRitardo tipoRitardo = getTipoDiRitardo();
        // All listed trains are walked, not only the loaded ones. A train that passes the station
        // twice yields two separate records, one per passage number.
        for (IDTreno idt : setTreni) {
            for (Integer pass : pt.getPassaggiLocalita(idt, idLocalitaSelezionata)) {
                List<Integer> ritardiContati = new ArrayList<Integer>();
                // Passage numbers from pt are used as 1-based positions in the route list, hence
                // pass-1.
                DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(idt).get(pass-1);
                // STOP always skips transits. The other types skip them unless the include-passes
                // box is checked. So DEPARTURE with the box checked keeps a transit, and STOP with
                // the box checked still skips it.
                if (dpl.tipoPassaggio == TipoPassaggio.TRANSITO && (!jCheckBoxIncludePasses.isSelected() || tipoRitardo == TipoRitardo.STOP)) continue; //Esclude i treni in transito se non è esplicitata l'opzione
                // Mette in conto la quantità di ritardo del treno in questo giorno e ora
                Integer orarioPianificato;
                // DEPARTURE takes the planned departure time as the record time. ARRIVAL and STOP
                // both take the planned arrival time, matching the file path.
                if (tipoRitardo == TipoRitardo.DEPARTURE) {
                    orarioPianificato = interfacciaOrario.getTreni().getPercorso(idt).get(pass-1).oraPartenza;
                } else {
                    // Se ora di stop o ora di arrivo
                    orarioPianificato =  interfacciaOrario.getTreni().getPercorso(idt).get(pass-1).oraArrivo;
                }
                // A passage without the needed planned time produces no record, even when trains
                // without actual data are included.
                if (orarioPianificato == null) continue; // Arco di ingresso?
                // Times before the interval start are pushed forward a day at a time. Example:
                // with a start of 79200, a planned time of 3600 becomes 90000, so after-midnight
                // trains sort after the interval start.
                while (timeInterval != null && timeInterval.getSecondiInizio() > orarioPianificato) {
                    orarioPianificato += 86400;
                }
                // Legge i ritardi nell'arco specificato
                for (Integer gg : getGiornate()) {
                    // Se valido
                    DatiRitardiPassaggio ritardo = null;
                    try {
                        ritardo = ct.getRitardiPassaggioTrenoGiornata(idt, gg, pass);
                    } catch (Exception e) {
                        // Treno circolato?
                        e.printStackTrace();
                    }
                    if (ritardo != null) {
                        // Switch su tipo di ritardo richiesto
                        switch (tipoRitardo) {
                            // The value must be present and below the cut. With taglioCode 600, a
                            // departure delay of 450 is counted and 600 is dropped. A null cut
                            // accepts every non-null value.
                            case DEPARTURE:
                                // Differenza di partenza
                                if (ritardo.getDifferenzaPartenza() != null) {
                                    // Controlla taglio code
                                    if (taglioCode == null || ritardo.getDifferenzaPartenza() < taglioCode) {
                                        ritardiContati.add(ritardo.getDifferenzaPartenza());
                                    }
                                }
                                break;
                            case ARRIVAL:
                                // Differenza di arrivo
                                if (ritardo.getDifferenzaArrivo() != null) {
                                    // Controlla taglio code
                                    if (taglioCode == null || ritardo.getDifferenzaArrivo() < taglioCode) {
                                        ritardiContati.add(ritardo.getDifferenzaArrivo());
                                    }
                                }
                                break;
                            // The cut applies to the difference itself. Example: arrival 100 and
                            // departure 700 give 600, which is dropped under a cut of 600 and kept
                            // when there is no cut.
                            case STOP:
                                // Differenza tra partenza e arrivo (se esistono entrambe)
                                if (ritardo.getDifferenzaPartenza() != null && ritardo.getDifferenzaArrivo() != null) {
                                    // Controlla taglio code
                                    if (taglioCode == null || ritardo.getDifferenzaPartenza() - ritardo.getDifferenzaArrivo() < taglioCode) {
                                        ritardiContati.add(ritardo.getDifferenzaPartenza() - ritardo.getDifferenzaArrivo());
                                    }
                                }
                                break;
                        }
                    }
                }
                // An empty list still produces a record when trains without actual data are
                // included. This lets the charts see scheduled passages that have no measurements.
                if (!ritardiContati.isEmpty() || jCheckBoxIncludeTrainsWithoutActualData.isSelected()) {
                    // Aggiungi lista
                    listRitardi.add(new DatoStatisticaStazione(orarioPianificato, idt, dpl, ritardiContati));
                }
            }
        }
        // Ritardi ottenuti
        return listRitardi;
    }

    /**
     * Compares the selected text with the localized departure and arrival strings. Any other text,
     * including the stop string, maps to STOP.
     */
    private TipoRitardo getTipoDiRitardo() {
        // Tipo di passaggio
        String selStr = (String) jComboBoxTipoRitardo.getSelectedItem();
        TipoRitardo tipoRitardo;
        if (selStr.equals(testi.getString("StatisticheStazione.ritardoPartenza"))) {
            tipoRitardo = TipoRitardo.DEPARTURE;
        } else if (selStr.equals(testi.getString("StatisticheStazione.ritardoArrivo"))) {
            // Arrivo
            tipoRitardo = TipoRitardo.ARRIVAL;
        } else {
            // Fermata
            tipoRitardo = TipoRitardo.STOP;
        }
        return tipoRitardo;
    }

    /**
     * Walks the inclusive day range and keeps days whose weekday box is checked. getDay numbers
     * weekdays 0 for Sunday through 6 for Saturday, as the case comments show. Example: days 10 to
     * 16 with only Saturday and Sunday checked give two days. An empty range, or no boxes checked,
     * gives an empty set.
     */
    private Set<Integer> getGiornate() {
        // Crea array dei giorni
        Set<Integer> setGiornate = new HashSet<>();
        // Aggiungi le giornate dei giorni della settimana selezionati
        for (int gg = this.giornoInizio; gg <= this.giornoFine; gg++) {
            switch (trenoBase.datiScenario.dataDaGiornata(gg).getDay()) {
                case 0:
                    // Domenica
                    if (jCheckDomenica.isSelected()) setGiornate.add(gg);
                    break;
                case 1:
                    // Lunedì
                    if (jCheckLunedi.isSelected()) setGiornate.add(gg);
                    break;
                case 2:
                    // Martedì
                    if (jCheckMartedi.isSelected()) setGiornate.add(gg);
                    break;
                case 3:
                    // Mercoledì
                    if (jCheckMercoledi.isSelected()) setGiornate.add(gg);
                    break;
                case 4:
                    // Giovedì
                    if (jCheckGiovedi.isSelected()) setGiornate.add(gg);
                    break;
                case 5:
                    // Venerdì
                    if (jCheckVenerdi.isSelected()) setGiornate.add(gg);
                    break;
                case 6:
                    // Sabato
                    if (jCheckSabato.isSelected()) setGiornate.add(gg);
                    break;
            }
        }
        // Ok
        return setGiornate;
    }

    /**
     * Clears and refills both maps in place and then repopulates the combo. Arcs A→B then B→C give
     * the stations A, B, C in that order. An arc missing from the infrastructure map is skipped.
     */
    private void definisciComboBoxStazioni() {
        if (mappaNomiStazioni == null)
            mappaNomiStazioni = new HashMap<String,Integer>();
        else
            mappaNomiStazioni.clear();
        if (mappaNomiStazioniInversa == null)
            mappaNomiStazioniInversa = new HashMap<Integer,String>();
        else
            mappaNomiStazioniInversa.clear();
        jComboBoxStazione.removeAllItems();
        String descLoc;
        int idLoc;
        for (DatiCorridoioArco dca : corridoio) {
            DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco);
            if (da != null) {
                // Only the first arc found in the map contributes its provenance station. Every
                // arc then adds its destination. The map entries are written before addItem
                // because selecting an item fires the combo listener, which reads
                // mappaNomiStazioni.
                if (jComboBoxStazione.getItemCount() == 0) {
                    idLoc = da.idLocalitaProvenienza;
                    descLoc = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLoc, tipoCodice.getID());
                    mappaNomiStazioni.put(descLoc, idLoc);
                    mappaNomiStazioniInversa.put(idLoc, descLoc);
                    jComboBoxStazione.addItem(descLoc);
                }
                idLoc = da.idLocalitaDestinazione;
                descLoc = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLoc, tipoCodice.getID());
                mappaNomiStazioni.put(descLoc, idLoc);
                mappaNomiStazioniInversa.put(idLoc, descLoc);
                jComboBoxStazione.addItem(descLoc);
            }
        }
        // Selecting the first added item moved the selection through the listener, so the station
        // from idLocalitaSelezionata is selected again here.
        jComboBoxStazione.setSelectedItem(mappaNomiStazioniInversa.get(idLocalitaSelezionata));
    }

    /**
     * The item order is departure, arrival, stop. getTipoDiRitardo identifies the choice by text,
     * so these strings must stay identical to the ones it compares.
     */
    private void definisciComboTipiRitardo() {
        jComboBoxTipoRitardo.removeAllItems();
        jComboBoxTipoRitardo.addItem(testi.getString("StatisticheStazione.ritardoPartenza"));
        jComboBoxTipoRitardo.addItem(testi.getString("StatisticheStazione.ritardoArrivo"));
        jComboBoxTipoRitardo.addItem(testi.getString("StatisticheStazione.ritardoFermata"));
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupCategorie = new ButtonGroup();
        jPanelOpzioni = new JPanel();
        jPanel1 = new JPanel();
        jLabelTaglioCode = new JLabel();
        jComboBoxStazione = new JComboBox<>();
        jButtonAggiorna = new JButton();
        jPanel10 = new JPanel();
        jCheckGiovedi = new JCheckBox();
        jCheckMercoledi = new JCheckBox();
        jCheckMartedi = new JCheckBox();
        jCheckLunedi = new JCheckBox();
        jPanel11 = new JPanel();
        jCheckDomenica = new JCheckBox();
        jCheckSabato = new JCheckBox();
        jCheckVenerdi = new JCheckBox();
        jTextTaglioCode = new JTextField();
        jLabelStazione = new JLabel();
        jLabelTipoDiRitardo = new JLabel();
        jComboBoxTipoRitardo = new JComboBox<>();
        jCheckBoxIncludePasses = new JCheckBox();
        jCheckBoxIncludeTrainsWithoutActualData = new JCheckBox();
        jPanel2 = new JPanel();
        jCheckBoxSubtitleShowDOW = new JCheckBox();
        jCheckBoxSubtitleShowDates = new JCheckBox();
        jCheckBoxSubtitleShowPlannedDate = new JCheckBox();
        jCheckBoxSubtitleShowTrains = new JCheckBox();
        jLabelSubtitles = new JLabel();
        jPanel3 = new JPanel();
        jSpinnerStep = new JSpinner();
        jLabelStep = new JLabel();
        jPanel8 = new JPanel();
        jRadioButtonCategoriaCorrente = new JRadioButton();
        jRadioButtonTutteCategorie = new JRadioButton();
        jCheckBoxDirezioneNormale = new JCheckBox();
        jCheckBoxDirezioneInversa = new JCheckBox();
        jLabelTrainsList = new JLabel();
        jScrollPane4 = new JScrollPane();
        jTextAreaListaTreni = new JTextArea();
        jButtonUpdateList = new JButton();
        jButtonUpdateListTrainNodes = new JButton();
        jTabbedPaneGraphs = new JTabbedPane();
        statisticheStazionePanelGrafico = new StatisticheStazionePanelGraficoRitardiMediPerTempo();
        statisticheStazionePanelGraficoRitardiMediTriangoli1 = new StatisticheStazionePanelGraficoRitardiMediTriangoli();
        statisticheStazionePanelGraficoRitardiMediOrdinati1 = new StatisticheStazionePanelGraficoRitardiMediOrdinati();
        statisticheStazionePanelControlloPuntualitaSecondi1 = new StatisticheStazionePanelControlloPuntualitaSecondi();
        statisticheStazionePanelControlloPuntualitaPercentuale1 = new StatisticheStazionePanelControlloPuntualitaPercentuale();

        // The window is disposed on close, and the listener below runs formWindowClosing first, so
        // the options are saved and the timetable interface is released before disposal.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createEtchedBorder());

        jLabelTaglioCode.setText("jLabel1");

        // This listener fires on programmatic selection too, for example when addItem fills an
        // empty combo. That is why definisciComboBoxStazioni fills the name map before adding
        // items.
        jComboBoxStazione.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jComboBoxStazioneActionPerformed(evt);
            }
        });

        jButtonAggiorna.setText("jButton1");
        jButtonAggiorna.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAggiornaActionPerformed(evt);
            }
        });

        jCheckGiovedi.setSelected(true);
        jCheckGiovedi.setText("jCheckBox1");

        jCheckMercoledi.setSelected(true);
        jCheckMercoledi.setText("jCheckBox1");

        jCheckMartedi.setSelected(true);
        jCheckMartedi.setText("jCheckBox1");

        jCheckLunedi.setSelected(true);
        jCheckLunedi.setText("jCheckBox1");

        GroupLayout jPanel10Layout = new GroupLayout(jPanel10);
        jPanel10.setLayout(jPanel10Layout);
        jPanel10Layout.setHorizontalGroup(
            jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel10Layout.createSequentialGroup()
                .addGroup(jPanel10Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jCheckGiovedi, GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jCheckLunedi)
                        .addComponent(jCheckMartedi)
                        .addComponent(jCheckMercoledi)))
                .addContainerGap(48, Short.MAX_VALUE))
        );
        jPanel10Layout.setVerticalGroup(
            jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel10Layout.createSequentialGroup()
                .addComponent(jCheckLunedi)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckMartedi)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckMercoledi)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckGiovedi)
                .addGap(0, 0, 0))
        );

        jCheckDomenica.setText("jCheckBox1");

        jCheckSabato.setText("jCheckBox1");

        jCheckVenerdi.setSelected(true);
        jCheckVenerdi.setText("jCheckBox1");

        GroupLayout jPanel11Layout = new GroupLayout(jPanel11);
        jPanel11.setLayout(jPanel11Layout);
        jPanel11Layout.setHorizontalGroup(
            jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel11Layout.createSequentialGroup()
                .addGroup(jPanel11Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jCheckDomenica, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jCheckVenerdi, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jCheckSabato, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(48, Short.MAX_VALUE))
        );
        jPanel11Layout.setVerticalGroup(
            jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel11Layout.createSequentialGroup()
                .addComponent(jCheckVenerdi)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckSabato)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckDomenica)
                .addGap(0, 0, 0))
        );

        jTextTaglioCode.setBorder(BorderFactory.createEtchedBorder());

        jLabelStazione.setText("staz");

        jLabelTipoDiRitardo.setText("del type");

        jComboBoxTipoRitardo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTipoRitardoActionPerformed(evt);
            }
        });

        jCheckBoxIncludePasses.setText("incl pass");

        jCheckBoxIncludeTrainsWithoutActualData.setText("incl no actual");

        jCheckBoxSubtitleShowDOW.setSelected(true);
        jCheckBoxSubtitleShowDOW.setText("Days of week");

        jCheckBoxSubtitleShowDates.setSelected(true);
        jCheckBoxSubtitleShowDates.setText("Dates");

        jCheckBoxSubtitleShowPlannedDate.setSelected(true);
        jCheckBoxSubtitleShowPlannedDate.setText("Plan date");

        jCheckBoxSubtitleShowTrains.setSelected(true);
        jCheckBoxSubtitleShowTrains.setText("Train list");

        jLabelSubtitles.setText("Subtitles");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxSubtitleShowPlannedDate)
                    .addComponent(jCheckBoxSubtitleShowDOW)
                    .addComponent(jCheckBoxSubtitleShowTrains)
                    .addComponent(jCheckBoxSubtitleShowDates)
                    .addComponent(jLabelSubtitles))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabelSubtitles)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxSubtitleShowDOW)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxSubtitleShowPlannedDate)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jCheckBoxSubtitleShowDates)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxSubtitleShowTrains)
                .addContainerGap())
        );

        // Initial 60, minimum 1, no maximum, increment 30. The constructor then overwrites the
        // value with the saved step or with 60.
        jSpinnerStep.setModel(new SpinnerNumberModel(60, 1, null, 30));

        jLabelStep.setText("st");

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabelStep)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSpinnerStep)
                .addGap(0, 0, 0))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jSpinnerStep, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelStep))
                .addGap(0, 0, 0))
        );

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jButtonAggiorna, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabelStazione)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxStazione, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabelTipoDiRitardo)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxTipoRitardo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jCheckBoxIncludePasses)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jCheckBoxIncludeTrainsWithoutActualData))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGap(44, 44, 44))
                            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(jPanel10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
                        .addComponent(jPanel11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabelTaglioCode)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jTextTaglioCode))
                    .addComponent(jPanel3, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxStazione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelStazione))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoDiRitardo)
                    .addComponent(jComboBoxTipoRitardo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxIncludePasses)
                    .addComponent(jCheckBoxIncludeTrainsWithoutActualData))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonAggiorna)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTaglioCode)
                    .addComponent(jTextTaglioCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPanel11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // A 2x2 grid: the two category radio buttons form the first row and the two direction
        // checkboxes the second, in insertion order.
        jPanel8.setLayout(new GridLayout(2, 2));

        // Both radio buttons share one group, so they are mutually exclusive. tutteCategorie
        // starts selected, so with no train number no category filter ever applies.
        buttonGroupCategorie.add(jRadioButtonCategoriaCorrente);
        jRadioButtonCategoriaCorrente.setText("categoria corrente");
        jPanel8.add(jRadioButtonCategoriaCorrente);

        buttonGroupCategorie.add(jRadioButtonTutteCategorie);
        jRadioButtonTutteCategorie.setSelected(true);
        jRadioButtonTutteCategorie.setText("tutte categorie");
        jPanel8.add(jRadioButtonTutteCategorie);

        jCheckBoxDirezioneNormale.setSelected(true);
        jCheckBoxDirezioneNormale.setText("norm");
        jPanel8.add(jCheckBoxDirezioneNormale);

        jCheckBoxDirezioneInversa.setSelected(true);
        jCheckBoxDirezioneInversa.setText("inv");
        jPanel8.add(jCheckBoxDirezioneInversa);

        jLabelTrainsList.setText("t list");

        jScrollPane4.setBorder(BorderFactory.createEtchedBorder());

        jTextAreaListaTreni.setColumns(20);
        jTextAreaListaTreni.setRows(1);
        jScrollPane4.setViewportView(jTextAreaListaTreni);

        jButtonUpdateList.setText("Refresh train list");
        jButtonUpdateList.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonUpdateListActionPerformed(evt);
            }
        });

        jButtonUpdateListTrainNodes.setText("Refresh train list (selected station)");
        jButtonUpdateListTrainNodes.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonUpdateListTrainNodesActionPerformed(evt);
            }
        });

        GroupLayout jPanelOpzioniLayout = new GroupLayout(jPanelOpzioni);
        jPanelOpzioni.setLayout(jPanelOpzioniLayout);
        jPanelOpzioniLayout.setHorizontalGroup(
            jPanelOpzioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOpzioniLayout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(jPanelOpzioniLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelOpzioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelOpzioniLayout.createSequentialGroup()
                        .addComponent(jLabelTrainsList)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(jScrollPane4)
                    .addGroup(jPanelOpzioniLayout.createSequentialGroup()
                        .addGroup(jPanelOpzioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jPanel8, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonUpdateListTrainNodes, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonUpdateList, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap())))
        );
        jPanelOpzioniLayout.setVerticalGroup(
            jPanelOpzioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOpzioniLayout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonUpdateList)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonUpdateListTrainNodes)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelTrainsList)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane4))
        );

        GroupLayout statisticheStazionePanelGraficoLayout = new GroupLayout(statisticheStazionePanelGrafico);
        statisticheStazionePanelGrafico.setLayout(statisticheStazionePanelGraficoLayout);
        statisticheStazionePanelGraficoLayout.setHorizontalGroup(
            statisticheStazionePanelGraficoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 573, Short.MAX_VALUE)
        );
        statisticheStazionePanelGraficoLayout.setVerticalGroup(
            statisticheStazionePanelGraficoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 663, Short.MAX_VALUE)
        );

        // The insertion order fixes the indexes named by setTitleAt in the constructor: mean by
        // time, triangles, ordered, punctuality in seconds, punctuality in percent.
        jTabbedPaneGraphs.addTab("tab1", statisticheStazionePanelGrafico);

        GroupLayout statisticheStazionePanelGraficoRitardiMediTriangoli1Layout = new GroupLayout(statisticheStazionePanelGraficoRitardiMediTriangoli1);
        statisticheStazionePanelGraficoRitardiMediTriangoli1.setLayout(statisticheStazionePanelGraficoRitardiMediTriangoli1Layout);
        statisticheStazionePanelGraficoRitardiMediTriangoli1Layout.setHorizontalGroup(
            statisticheStazionePanelGraficoRitardiMediTriangoli1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 573, Short.MAX_VALUE)
        );
        statisticheStazionePanelGraficoRitardiMediTriangoli1Layout.setVerticalGroup(
            statisticheStazionePanelGraficoRitardiMediTriangoli1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 663, Short.MAX_VALUE)
        );

        jTabbedPaneGraphs.addTab("tab5", statisticheStazionePanelGraficoRitardiMediTriangoli1);

        GroupLayout statisticheStazionePanelGraficoRitardiMediOrdinati1Layout = new GroupLayout(statisticheStazionePanelGraficoRitardiMediOrdinati1);
        statisticheStazionePanelGraficoRitardiMediOrdinati1.setLayout(statisticheStazionePanelGraficoRitardiMediOrdinati1Layout);
        statisticheStazionePanelGraficoRitardiMediOrdinati1Layout.setHorizontalGroup(
            statisticheStazionePanelGraficoRitardiMediOrdinati1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 573, Short.MAX_VALUE)
        );
        statisticheStazionePanelGraficoRitardiMediOrdinati1Layout.setVerticalGroup(
            statisticheStazionePanelGraficoRitardiMediOrdinati1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 663, Short.MAX_VALUE)
        );

        jTabbedPaneGraphs.addTab("tab4", statisticheStazionePanelGraficoRitardiMediOrdinati1);
        jTabbedPaneGraphs.addTab("tab2", statisticheStazionePanelControlloPuntualitaSecondi1);
        jTabbedPaneGraphs.addTab("tab3", statisticheStazionePanelControlloPuntualitaPercentuale1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTabbedPaneGraphs)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelOpzioni, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelOpzioni, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jTabbedPaneGraphs))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Parses the cut before recomputing. Empty text clears it. Text such as "5m" shows a warning
     * and returns before createDataset, and taglioCode keeps its previous value because the
     * assignment is never reached. Negative numbers are accepted as they are.
     */
    private void jButtonAggiornaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAggiornaActionPerformed
        // Prova ad ottenere il taglio delle code
        try {
            if (jTextTaglioCode.getText().isEmpty()) {
                taglioCode = null;
            } else {
                taglioCode = Integer.parseInt(jTextTaglioCode.getText());
            }
        } catch (NumberFormatException ex) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("StatisticheStazione.erroreNumero"), "", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Crea dataset
        createDataset();
    }//GEN-LAST:event_jButtonAggiornaActionPerformed

    /**
     * Writes each option under the same key the constructor reads back, with taglioCode stored as
     * raw text even if it does not parse. Then it saves the generic frame state, releases the
     * timetable interface and disposes the window.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Salva valori inseriti nel database cross-scenario
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossDatabase("StatisticheStazione");
        valoriSalvati.put("includiTransiti", jCheckBoxIncludePasses.isSelected());
        valoriSalvati.put("includiSenzaCircolato", jCheckBoxIncludeTrainsWithoutActualData.isSelected());
        valoriSalvati.put("taglioCode", jTextTaglioCode.getText());
        valoriSalvati.put("domenica", jCheckDomenica.isSelected());
        valoriSalvati.put("lunedi", jCheckLunedi.isSelected());
        valoriSalvati.put("martedi", jCheckMartedi.isSelected());
        valoriSalvati.put("mercoledi", jCheckMercoledi.isSelected());
        valoriSalvati.put("giovedi", jCheckGiovedi.isSelected());
        valoriSalvati.put("venerdi", jCheckVenerdi.isSelected());
        valoriSalvati.put("sabato", jCheckSabato.isSelected());
        valoriSalvati.put("subtitleDow", jCheckBoxSubtitleShowDOW.isSelected());
        valoriSalvati.put("subtitlePlannedDate", jCheckBoxSubtitleShowPlannedDate.isSelected());
        valoriSalvati.put("subtitleDates", jCheckBoxSubtitleShowDates.isSelected());
        valoriSalvati.put("subtitleTrainsList", jCheckBoxSubtitleShowTrains.isSelected());
        valoriSalvati.put("step", (Integer)jSpinnerStep.getValue());
        valoriSalvati.put("direzioneNormale", jCheckBoxDirezioneNormale.isSelected());
        valoriSalvati.put("direzioneInversa", jCheckBoxDirezioneInversa.isSelected());
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }//GEN-LAST:event_formWindowClosing

    private void jComboBoxStazioneActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxStazioneActionPerformed
        // The selected name is mapped back to its station id. The new station takes effect only at
        // the next recomputation.
        idLocalitaSelezionata = mappaNomiStazioni.get((String)jComboBoxStazione.getSelectedItem());
    }//GEN-LAST:event_jComboBoxStazioneActionPerformed

    private void jComboBoxTipoRitardoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipoRitardoActionPerformed
        // For STOP the database path skips transits regardless of this option, so the box is
        // disabled while STOP is selected.
        jCheckBoxIncludePasses.setEnabled(getTipoDiRitardo() != TipoRitardo.STOP);
    }//GEN-LAST:event_jComboBoxTipoRitardoActionPerformed

    /**
     * Fills the train area with the numbers of trains running on any corridor arc in the checked
     * directions over the whole day window 0 to 86400. An optional category filter applies, and
     * the numbers are sorted and joined one per line.
     */
    private void jButtonUpdateListActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonUpdateListActionPerformed
        List<Integer> listaArchiDiretti = new ArrayList<Integer>();
        List<Integer> listaArchiInversi = new ArrayList<Integer>();
        Iterator<DatiCorridoioArco> iArco = corridoio.iterator();
        DatiCorridoioArco dca;
        while (iArco.hasNext()) {
            // Lettura dati di percorso arco
            dca = iArco.next();
            // Aggiunta alle liste degli archi
            listaArchiDiretti.add(dca.idArco);
            listaArchiInversi.add(dca.idArcoInverso);
        }
        // Recupera dati da mostrare
        List<String> treniVisualizzatiTemp = new ArrayList<String>();
        if (usaFile) {
            HashSet<DatiPercorso> sdp = new HashSet<>();
            // Each checked direction adds its trains read from the file over the whole day. The
            // set removes a route reported for both directions.
            if (jCheckBoxDirezioneNormale.isSelected()) sdp.addAll(interfacciaFile.leggiTreni(0, 86400, listaArchiDiretti));
            if (jCheckBoxDirezioneInversa.isSelected()) sdp.addAll(interfacciaFile.leggiTreni(0, 86400, listaArchiInversi));
            HashSet<IDTreno> setTreni = new HashSet<IDTreno>();
            // Categories are collected from every train matching the number pattern, so a pattern
            // matching trains of two categories keeps both.
            if (this.numeroTreno != null &&  jRadioButtonCategoriaCorrente.isSelected()) {
                HashSet<Integer> categorie = new HashSet<>();
                // È stata selezionata una categoria, leggi elenco categorie (per compatibilità con tipi di mezzo)
                for (IDTreno idT : interfacciaFile.getIDTrenoDaNumeroGlob(this.numeroTreno)) {
                    categorie.add(interfacciaFile.getCategoriaTreno(idT));
                }
                // Costruisci lista treni
                for (DatiPercorso dp : sdp) {
                    if (categorie.contains(interfacciaFile.getCategoriaTreno(dp.idTreno))) {
                        setTreni.add(dp.idTreno);
                    }
                }
            } else {
                // Aggiungi tutti i treni come sono
                for (DatiPercorso dp : sdp) {
                    setTreni.add(dp.idTreno);
                }
            }
            // Crea lista dei numeri
            for (IDTreno idT : setTreni) {
                treniVisualizzatiTemp.add(interfacciaFile.getNumeroTreno(idT));
            }
        } else {
            HashSet<IDTreno> setTreni = new HashSet<IDTreno>();
            if (jCheckBoxDirezioneNormale.isSelected()) {
                setTreni.addAll(interfacciaOrario.getViste().getTreniArco(new HashSet(listaArchiDiretti), 0, 86400));
            }
            if (jCheckBoxDirezioneInversa.isSelected()) {
                setTreni.addAll(interfacciaOrario.getViste().getTreniArco(new HashSet(listaArchiInversi), 0, 86400));
            }
            // Database mode uses the exact number's single category. If the number is unknown, no
            // filtering happens and every train found stays.
            if (this.numeroTreno != null &&  jRadioButtonCategoriaCorrente.isSelected()) {
                // È stata selezionata una categoria
                IDTreno idT = interfacciaOrario.getTreni().getIDTrenoDaNumero(this.numeroTreno);
                if (idT != null) {
                    // Il treno esiste
                    int categoriaRef = interfacciaOrario.getTreni().getCategoriaTreno(idT);
                    // Toglie dall'insieme tutti i treni che non appartengono alla categoria
                    Iterator<IDTreno> iT = setTreni.iterator();
                    int cat;
                    // Cicla per ogni treno
                    while (iT.hasNext()) {
                        idT = iT.next();
                        // Preleva categoria
                        cat = interfacciaOrario.getTreni().getCategoriaTreno(idT);
                        // Se la categoria non è idonea allora rimuovi il treno dalla lista
                        if (cat != categoriaRef) iT.remove();
                    }
                }
            }
            // Crea lista dei numeri
            for (IDTreno idT : setTreni) {
                treniVisualizzatiTemp.add(interfacciaOrario.getTreni().getNumeroTreno(idT));
            }
        }
        // Ordina la lista secondo il numero
        Comparator<String> comparatoreTreni = new ComparatoreNumeroTreno<>();
        // Numbers are sorted by ComparatoreNumeroTreno and joined with newlines without a trailing
        // one. Example: 3 numbers give "a\nb\nc".
        Collections.sort(treniVisualizzatiTemp, comparatoreTreni);
        // Passa l'insieme di treni alla stringa
        Iterator<String> is = treniVisualizzatiTemp.iterator();
        String s = "";
        while (is.hasNext()) {
            s += is.next();
            if (is.hasNext()) s += "\n";
        }
        // Imposta la stringa
        jTextAreaListaTreni.setText(s);
    }//GEN-LAST:event_jButtonUpdateListActionPerformed

    /**
     * Lists trains at the selected station rather than along the whole corridor. Combo index i <
     * size uses the provenance of arc i and the arcs on both sides of it. Example: with 3 arcs,
     * index 1 uses arcs 0 and 1, and index 3 uses the destination of arc 2 and only arc 2.
     */
    private void jButtonUpdateListTrainNodesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonUpdateListTrainNodesActionPerformed
        // Preleva automaticamente la lista dei treni
        int localita = -1;
        int index = jComboBoxStazione.getSelectedIndex();
        HashSet<Integer> archiUp = new HashSet<Integer>();
        HashSet<Integer> archiDown = new HashSet<Integer>();
        if (index <= corridoio.size()) {
            if (index == corridoio.size()) {
                // È l'ultima stazione della tratta
                localita = interfacciaOrario.getInfrastruttura().mapArchi().get(corridoio.get(index - 1).idArco).idLocalitaDestinazione;
                archiUp.add(corridoio.get(index - 1).idArcoInverso);
                archiDown.add(corridoio.get(index - 1).idArco);
            } else {
                // Riferimento alla stazione selezionata
                localita = interfacciaOrario.getInfrastruttura().mapArchi().get(corridoio.get(index).idArco).idLocalitaProvenienza;
                archiUp.add(corridoio.get(index).idArcoInverso);
                archiDown.add(corridoio.get(index).idArco);
                // Archi in ingresso alla stazione, se esiste una stazione precedente
                if (index > 0) {
                    archiUp.add(corridoio.get(index - 1).idArcoInverso);
                    archiDown.add(corridoio.get(index - 1).idArco);
                }
            }
        }
        // Recupera dati da mostrare
        List<String> treniVisualizzatiTemp = new ArrayList<String>();
        if (usaFile) {
            // Crea l'insieme dei numeri dei treni
            HashSet<String> trains = new HashSet<>();
            // Crea l'insieme di categorie
            HashSet<Integer> categorie = new HashSet<>();
            // With no train number or all categories chosen, every known category is included.
            // Otherwise the categories of the pattern's matches are used. The train numbers
            // returned by leggiTreniCategorie go straight into the list.
            if (this.numeroTreno == null || jRadioButtonTutteCategorie.isSelected()) {
                // Cercare tutte le categorie
                for (IDatiCategoriaTreno id : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                    categorie.add(id.getID());
                }
            } else {
                // Cercare la categoria del treno in base al numero
                for (IDTreno idT : interfacciaFile.getIDTrenoDaNumeroGlob(this.numeroTreno)) {
                    categorie.add(interfacciaFile.getCategoriaTreno(idT));
                }
            }
            // Cerca l'insieme dei treni
            trains.addAll(interfacciaFile.leggiTreniCategorie(0, 86400, Collections.singleton(localita), categorie));
            // Sostituisco la lista
            treniVisualizzatiTemp.addAll(trains);
        } else {
            // L'insieme dei treni dichiarato
            HashSet<IDTreno> setTreni = new HashSet<IDTreno>();
            // Treni nella stazione
            Set<IDTreno> listTreni = interfacciaOrario.getViste().getTreniLoc(Collections.singleton(localita));
            // Both directions checked keeps every train at the station. One checked keeps only
            // trains whose passage there lies on an arc of that direction, and a passage with no
            // arc data is not kept. Neither checked leaves the set empty.
            if (jCheckBoxDirezioneNormale.isSelected() && jCheckBoxDirezioneInversa.isSelected()) {
                setTreni.addAll(listTreni);
            } else {
                //Elenco di passaggi nella linea determinata
                Set<DatiPercorsoLocalita> sdpl = interfacciaOrario.getViste().leggiDatiPercorsoDaLocalita(listTreni, localita);
                if (jCheckBoxDirezioneNormale.isSelected()) {
                    // Aggiungi solo i treni dichiarati in direzione "giù"
                    for (DatiPercorsoLocalita dpl : sdpl) {
                        if (dpl.datiPercorsoArco != null && archiDown.contains(dpl.datiPercorsoArco.idArco)) {
                            setTreni.add(dpl.idTreno);
                        }
                    }
                }
                if (jCheckBoxDirezioneInversa.isSelected()) {
                    // Aggiungi solo i treni dichiarati in direzione "su"
                    for (DatiPercorsoLocalita dpl : sdpl) {
                        if (dpl.datiPercorsoArco != null && archiUp.contains(dpl.datiPercorsoArco.idArco)) {
                            setTreni.add(dpl.idTreno);
                        }
                    }
                }
            }
            if (this.numeroTreno != null &&  jRadioButtonCategoriaCorrente.isSelected()) {
                // È stata selezionata una categoria
                IDTreno idT = interfacciaOrario.getTreni().getIDTrenoDaNumero(this.numeroTreno);
                if (idT != null) {
                    // Il treno esiste
                    int categoriaRef = interfacciaOrario.getTreni().getCategoriaTreno(idT);
                    // Toglie dall'insieme tutti i treni che non appartengono alla categoria
                    Iterator<IDTreno> iT = setTreni.iterator();
                    int cat;
                    // Cicla per ogni treno
                    while (iT.hasNext()) {
                        idT = iT.next();
                        // Preleva categoria
                        cat = interfacciaOrario.getTreni().getCategoriaTreno(idT);
                        // Se la categoria non è idonea allora rimuovi il treno dalla lista
                        if (cat != categoriaRef) iT.remove();
                    }
                }
            }
            // Crea lista dei numeri
            for (IDTreno idT : setTreni) {
                treniVisualizzatiTemp.add(interfacciaOrario.getTreni().getNumeroTreno(idT));
            }
        }
        // Ordina la lista secondo il numero
        Comparator<String> comparatoreTreni = new ComparatoreNumeroTreno<>();
        Collections.sort(treniVisualizzatiTemp, comparatoreTreni);
        // Passa l'insieme di treni alla stringa
        Iterator<String> is = treniVisualizzatiTemp.iterator();
        String s = "";
        while (is.hasNext()) {
            s += is.next();
            if (is.hasNext()) s += "\n";
        }
        // Imposta la stringa
        jTextAreaListaTreni.setText(s);
    }//GEN-LAST:event_jButtonUpdateListTrainNodesActionPerformed

    public void setListaTreni(String treni) {
        // Replaces the train area text. The records change only at the next recomputation.
        jTextAreaListaTreni.setText(treni);
    }

    /**
     * Same data flow as updateDatesTimes, but also reapplies legend visibility and repaints each
     * panel. Titles and subtitles are rebuilt for every panel from the current widget state.
     */
    private void createDataset() {
        // Crea dataset
        List<DatoStatisticaStazione> ritardiTreni = getRitardiTreni();
        statisticheStazionePanelGrafico.updateData(ritardiTreni, (Integer)jSpinnerStep.getValue(), getGraphTitle(), getDowSubtitle(), getPlannedDateSubtitle(), getDatesSubtitle(), getTrainsListSubtitle());
        statisticheStazionePanelGrafico.repaint();
        statisticheStazionePanelGraficoRitardiMediTriangoli1.updateData(ritardiTreni, getGraphTitle(), getDowSubtitle(), getPlannedDateSubtitle(), getDatesSubtitle(), getTrainsListSubtitle());
        statisticheStazionePanelGraficoRitardiMediTriangoli1.repaint();
        statisticheStazionePanelGraficoRitardiMediOrdinati1.updateData(ritardiTreni, null, getGraphTitle(), getDowSubtitle(), getPlannedDateSubtitle(), getDatesSubtitle(), getTrainsListSubtitle());
        statisticheStazionePanelGraficoRitardiMediOrdinati1.showLegend(false);
        statisticheStazionePanelGraficoRitardiMediOrdinati1.repaint();
        statisticheStazionePanelControlloPuntualitaPercentuale1.updateData(ritardiTreni, getGraphTitle(), getDowSubtitle(), getPlannedDateSubtitle(), getDatesSubtitle(), getTrainsListSubtitle());
        statisticheStazionePanelControlloPuntualitaPercentuale1.showLegend(true);
        statisticheStazionePanelControlloPuntualitaPercentuale1.repaint();
        statisticheStazionePanelControlloPuntualitaSecondi1.updateData(ritardiTreni, getGraphTitle(), getDowSubtitle(), getPlannedDateSubtitle(), getDatesSubtitle(), getTrainsListSubtitle());
        statisticheStazionePanelControlloPuntualitaSecondi1.showLegend(true);
        statisticheStazionePanelControlloPuntualitaSecondi1.repaint();
    }

    private String getGraphTitle() {
        String stringKey = "StatisticheStazione.";
        // The resource key depends on the delay type, and the selected station's name fills the
        // pattern, so the title follows the current combos.
        switch (getTipoDiRitardo()) {
            case DEPARTURE:
                stringKey += "departureTitle";
                break;
            case ARRIVAL:
                stringKey += "arrivalTitle";
                break;
            default:
                stringKey += "stopTitle";
                break;
        }
        return MessageFormat.format(testi.getString(stringKey), interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalitaSelezionata, tipoCodice.getID()));
    }

    private String getDowSubtitle() {
        // Returns null when the subtitle is off. Otherwise it joins the abbreviations of the
        // checked days, starting from Sunday, with ", ". With no day checked, the pattern is
        // filled with an empty string.
        if (!jCheckBoxSubtitleShowDOW.isSelected()) return null;
        String dowStr = "";
        if (jCheckDomenica.isSelected()) dowStr += testi.getString("StatisticheStazione.domenicaAbbr");
        if (jCheckLunedi.isSelected()) {
            if (!dowStr.isEmpty()) dowStr += ", ";
            dowStr += testi.getString("StatisticheStazione.lunediAbbr");
        }
        if (jCheckMartedi.isSelected()) {
            if (!dowStr.isEmpty()) dowStr += ", ";
            dowStr += testi.getString("StatisticheStazione.martediAbbr");
        }
        if (jCheckMercoledi.isSelected()) {
            if (!dowStr.isEmpty()) dowStr += ", ";
            dowStr += testi.getString("StatisticheStazione.mercolediAbbr");
        }
        if (jCheckGiovedi.isSelected()) {
            if (!dowStr.isEmpty()) dowStr += ", ";
            dowStr += testi.getString("StatisticheStazione.giovediAbbr");
        }
        if (jCheckVenerdi.isSelected()) {
            if (!dowStr.isEmpty()) dowStr += ", ";
            dowStr += testi.getString("StatisticheStazione.venerdiAbbr");
        }
        if (jCheckSabato.isSelected()) {
            if (!dowStr.isEmpty()) dowStr += ", ";
            dowStr += testi.getString("StatisticheStazione.sabatoAbbr");
        }
        return MessageFormat.format(testi.getString("StatisticheStazione.dowTitle"), dowStr);
    }

    private String getPlannedDateSubtitle() {
        if (!jCheckBoxSubtitleShowPlannedDate.isSelected()) return null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // Formats the planned day as day/month/year.
        return MessageFormat.format(testi.getString("StatisticheStazione.plannedDateTitle"), sdf.format(trenoBase.datiScenario.dataDaGiornata(giornataPianificato)));
    }

    private String getDatesSubtitle() {
        if (!jCheckBoxSubtitleShowDates.isSelected()) return null;
        // In file mode the raw day numbers are shown. In database mode both ends of the range are
        // converted to dates.
        if (interfacciaFile != null) {
            return MessageFormat.format(testi.getString("StatisticheStazione.simulationPeriodTitle"), giornoInizio, giornoFine);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return MessageFormat.format(testi.getString("StatisticheStazione.datesTitle"), sdf.format(trenoBase.datiScenario.dataDaGiornata(giornoInizio)), sdf.format(trenoBase.datiScenario.dataDaGiornata(giornoFine)));
    }

    private String getTrainsListSubtitle() {
        if (!jCheckBoxSubtitleShowTrains.isSelected()) return null;
        // An empty area is shown as "*", and newlines become spaces so the whole list fits on one
        // subtitle line.
        return MessageFormat.format(testi.getString("StatisticheStazione.trainsListTitle"), jTextAreaListaTreni.getText().isEmpty() ? "*" : jTextAreaListaTreni.getText().replace("\n", " "));
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // Acts only when modified trains or families are reported. It refreshes pt and refills the
        // existing per-station sets in place, keeping the station keys, so records are not
        // recomputed until the next update.
        if ((dataRefreshedList.treniModificati != null && !dataRefreshedList.treniModificati.isEmpty()) || (dataRefreshedList.famiglieModificate != null && !dataRefreshedList.famiglieModificate.isEmpty())) {
            pt.refresh();
            // Aggiorna insieme dei treni in transito o fermata da una data località
            for (Integer idLoc : this.mapTreniPassaggi.keySet()) {
                this.mapTreniPassaggi.get(idLoc).clear();
            }
            // Cicla per ogni treno
            for (IDTreno idt : interfacciaOrario.getTreni().getListaIDTreni()) {
                // Cicla per ogni passaggio
                for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idt)) {
                    // Controlla se la località è tra le partenze
                    if (mappaNomiStazioniInversa.containsKey(dpl.idLocalita)) {
                        // Aggiungi
                        this.mapTreniPassaggi.get(dpl.idLocalita).add(idt);
                    }
                }
            }
        }
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    @Override
    public void updateTrainsList(String trainsList) {
        // Commas with any following whitespace become newlines: "101, 102,103" becomes three
        // lines.
        jTextAreaListaTreni.setText(trainsList.replaceAll(",\\s*", "\n"));
    }

    @Override
    public void updateTrainGroupsList(String trainGroupsList) {
        String trainsList = "";
        // The split needs at least one whitespace after each comma, so "A, B" names two groups
        // while "A,B" is a single name. A group's trains are listed only when its description
        // exactly equals a selected name, in the order the families are iterated.
        Set<String> selectedGroups = new HashSet<String>(Arrays.asList(trainGroupsList.split(",\\s+")));
        Set<Integer> listGroupIds = interfacciaOrario.getFamiglie().getListaIDFamiglie();
        for (Integer idFamiglia : listGroupIds) {
            String famDesc = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
            if (selectedGroups.contains(famDesc)) {
                for (IDTreno idTrain : interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia)) {
                    if (!trainsList.isEmpty()) trainsList += "\n";
                    trainsList += interfacciaOrario.getTreni().getNumeroTreno(idTrain);
                }
            }
        }
        jTextAreaListaTreni.setText(trainsList);
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup buttonGroupCategorie;
    private JButton jButtonAggiorna;
    private JButton jButtonUpdateList;
    private JButton jButtonUpdateListTrainNodes;
    private JCheckBox jCheckBoxDirezioneInversa;
    private JCheckBox jCheckBoxDirezioneNormale;
    private JCheckBox jCheckBoxIncludePasses;
    private JCheckBox jCheckBoxIncludeTrainsWithoutActualData;
    private JCheckBox jCheckBoxSubtitleShowDOW;
    private JCheckBox jCheckBoxSubtitleShowDates;
    private JCheckBox jCheckBoxSubtitleShowPlannedDate;
    private JCheckBox jCheckBoxSubtitleShowTrains;
    private JCheckBox jCheckDomenica;
    private JCheckBox jCheckGiovedi;
    private JCheckBox jCheckLunedi;
    private JCheckBox jCheckMartedi;
    private JCheckBox jCheckMercoledi;
    private JCheckBox jCheckSabato;
    private JCheckBox jCheckVenerdi;
    private JComboBox<String> jComboBoxStazione;
    private JComboBox<String> jComboBoxTipoRitardo;
    private JLabel jLabelStazione;
    private JLabel jLabelStep;
    private JLabel jLabelSubtitles;
    private JLabel jLabelTaglioCode;
    private JLabel jLabelTipoDiRitardo;
    private JLabel jLabelTrainsList;
    private JPanel jPanel1;
    private JPanel jPanel10;
    private JPanel jPanel11;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel8;
    private JPanel jPanelOpzioni;
    private JRadioButton jRadioButtonCategoriaCorrente;
    private JRadioButton jRadioButtonTutteCategorie;
    private JScrollPane jScrollPane4;
    private JSpinner jSpinnerStep;
    private JTabbedPane jTabbedPaneGraphs;
    private JTextArea jTextAreaListaTreni;
    private JTextField jTextTaglioCode;
    private StatisticheStazionePanelControlloPuntualitaPercentuale statisticheStazionePanelControlloPuntualitaPercentuale1;
    private StatisticheStazionePanelControlloPuntualitaSecondi statisticheStazionePanelControlloPuntualitaSecondi1;
    private StatisticheStazionePanelGraficoRitardiMediPerTempo statisticheStazionePanelGrafico;
    private StatisticheStazionePanelGraficoRitardiMediOrdinati statisticheStazionePanelGraficoRitardiMediOrdinati1;
    private StatisticheStazionePanelGraficoRitardiMediTriangoli statisticheStazionePanelGraficoRitardiMediTriangoli1;
    // End of variables declaration//GEN-END:variables

}
