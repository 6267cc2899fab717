/*
 * Builds a histogram window for trains running over a chosen stretch of a corridor. It can chart
 * departure or arrival clock times, stop durations, running times, or headways between consecutive
 * trains. The Aggiorna button drives the main path: createDataset calls calcola, which reads the
 * day range, weekday boxes, time window, direction and selected corridor rows, queries
 * DBConnector, and hands one integer of seconds per train to a consumer; createDataset buckets
 * those values and addSerie turns them into the chart series, the mean/median markers and the text
 * report. The CSV button reuses calcola to write the raw values to a file instead. The corridor
 * list holds the origin station of each arc in percorso plus the destination of the last arc, so
 * row index percorso.size() stands for the final station, and settings persist in the shared
 * TrenoMain.defaultData.salvataggi map under the "CircolatoSenzaPianificato" key.
 */
package com.cymelia.circolato;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCircolatoTrenoLocalita;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorrenzaTrenoLocalita;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.statistics.Statistics;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;
import org.jfree.ui.VerticalAlignment;

/**
 * Most of the state lives in the Swing controls and is read fresh on each update; the chart
 * objects (dataset, seriesDataset, jfreechart) are built once and only refilled afterwards.
 */
public class CircolatoSenzaPianificato extends TrenoFrame implements TimetableRefreshable {

    /**
     * Creates new form CircolatoSenzaPianificato
     */
    @SuppressWarnings("LeakingThisInConstructor")
    public CircolatoSenzaPianificato(TrenoBase tb, int idTipoCodice, List<DatiCorridoioArco> percorso,
            String numeroTreno, InterfacciaFile iFile, TimeIntervalSource timeIntervalSource, InterfacciaOrario io) {

        // The factory receives this frame, and formWindowClosing passes the same frame to
        // releaseInterfacciaOrario, so the two calls must stay paired; every station lookup in
        // this class goes through this instance rather than the io argument.
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        this.idTipoCodice = idTipoCodice;
        // Every database read in this window goes through this connector, which is bound to the
        // connection and to the current scenario id taken from the TrenoBase.
        this.con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        this.trenoBase = tb;

        // Creates the per-window settings map on first open so that caricaDati, salvaDati, the CSV
        // export and the close handler can all fetch it by key and use it without a null check.
        if (TrenoMain.defaultData.salvataggi.get("CircolatoSenzaPianificato") == null) {
            TrenoMain.defaultData.salvataggi.put("CircolatoSenzaPianificato", new HashMap<>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("CircolatoSenzaPianificato");

        this.percorso = percorso;
        // Bucket width in seconds used by createDataset; it is only a starting value, because
        // jButtonAggiornaActionPerformed parses jTextArrotondamento before every chart build and
        // keeps this value only when that parse fails.
        this.arrotondamento = 30;

        // Supplies the first and last giornata (day numbers) of the analysed period; both calcola
        // and the train-number refresh read it on every call, so changes made elsewhere are picked
        // up without reopening the window.
        this.timeIntervalSource = timeIntervalSource;

        // Start date of the scenario; it anchors the weekday calculation in giornataInizioScenario
        // and the dates printed in the chart subtitle.
        this.inizioScenario = tb.datiScenario.dataInizio;

        // The text bundle must exist and its VersioneProgramma entry must equal
        // TrenoMain.versioneProgramma; otherwise the whole application ends through System.exit(0)
        // instead of opening the window.
        try {
            this.testi = ResourceBundle.getBundle("com.cymelia.circolato.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // Both datasets must exist before initComponents, because initComponents calls
        // createChart(dataset) to build the chart panel; the 1.0/3 bar width is only initial and
        // createDataset resets it to the bucket width on each update.
        this.seriesDataset = new XYSeriesCollection();
        this.dataset = new XYBarDataset(seriesDataset, 1.0 / 3);
        initComponents();

        // Restores generic frame state from the saved map; it has to run after initComponents so
        // that the components it applies values to already exist.
        SalvataggiFrame.carica(this, valoriSalvati);

        // Localised texts replace the placeholder labels set by the form code, so any new control
        // needs both a bundle key and a line here.
        setTitle(testi.getString("CircolatoMain.titolo"));
        jRadioButtonPartenza.setText(testi.getString("CircolatoMain.partenza"));
        jRadioButtonArrivo.setText(testi.getString("CircolatoMain.arrivo"));
        jRadioButtonSosta.setText(testi.getString("CircolatoMain.sosta"));
        jRadioButtonIntertempoPartenza.setText(testi.getString("CircolatoSenzaPianificato.intertempoInPartenza"));
        jRadioButtonIntertempoArrivo.setText(testi.getString("CircolatoSenzaPianificato.intertempoInArrivo"));
        jRadioButtonPercorrenza.setText(testi.getString("CircolatoMain.percorrenza"));
        jLabelCorridoio.setText(testi.getString("CircolatoMain.corridoio"));
        jButtonAggiorna.setText(testi.getString("CircolatoMain.aggiorna"));
        jLabelListaTreni.setText(testi.getString("PanelDatiScenario.treni"));
        jButtonRefreshTrainNumbers.setText(testi.getString("StatisticheCorridoio.modificaListaTreni"));
        jRadioButtonDirectionDown.setText(testi.getString("CircolatoMain.direzioneGiu"));
        jRadioButtonDirectionUp.setText(testi.getString("CircolatoMain.direzioneSu"));
        jButtonEsportaCSV.setText(testi.getString("CircolatoMain.esportaCSV"));
        jCheckMedia.setText(testi.getString("CircolatoMain.mostraMedia"));
        jCheckMediana.setText(testi.getString("CircolatoMain.mostraMediana"));
        jLabelArrotondamento.setText(testi.getString("CircolatoMain.arrotondamento"));
        jCheckLunedi.setText(testi.getString("CircolatoMain.lunedi"));
        jCheckMartedi.setText(testi.getString("CircolatoMain.martedi"));
        jCheckMercoledi.setText(testi.getString("CircolatoMain.mercoledi"));
        jCheckGiovedi.setText(testi.getString("CircolatoMain.giovedi"));
        jCheckVenerdi.setText(testi.getString("CircolatoMain.venerdi"));
        jCheckSabato.setText(testi.getString("CircolatoMain.sabato"));
        jCheckDomenica.setText(testi.getString("CircolatoMain.domenica"));

        // Runs after initComponents because it writes into the text fields and radio buttons; the
        // statistic radio it selects decides which branch calcola takes on the first update.
        caricaDati();

        // The list model is set before compilaCorridoio fills it, and row 0 is selected afterwards
        // so getSelectedIndices() is never empty when the first update or refresh reads element
        // [0].
        lm = new DefaultListModel<>();
        jListCorridoio.setModel(lm);
        compilaCorridoio();
        jListCorridoio.setSelectedIndex(0);

        // Pre-fills the train filter from the caller; an empty string here means calcola queries
        // by time window instead of by train numbers.
        jTextAreaTrainNumbers.setText(numeroTreno);
    }

    /**
     * Builds the chart and window title from the selected statistic, whether a train list was
     * typed, and the origin and destination names resolved for the current direction; the station
     * names are looked up with idTipoCodice so they use the same naming code as the corridor list.
     */
    String getChartTitle() {
        // Collapses commas, newlines and the whitespace around them into single commas, e.g.
        // "101\n 102 ,103" becomes "101,102,103"; the result is only tested for emptiness or
        // inserted into the arrival title.
        String treni = jTextAreaTrainNumbers.getText().trim().replaceAll("\\s*[\n,]+\\s*", ",");
        final int idOrigine = getIdLocalitaOrigine();
        final int idDestinazione = getIdLocalitaDestinazione();
        String nomeLocalitaOrigine = interfacciaOrario.getInfrastruttura().getNomeLocalita(idOrigine, idTipoCodice);
        String nomeLocalitaDestinazione = interfacciaOrario.getInfrastruttura().getNomeLocalita(idDestinazione, idTipoCodice);

        // Each statistic chooses between two bundle keys: with an empty train list the key ending
        // in "Filtro" is formatted with both station names, and with a list the plain key is used,
        // which for departures and stops takes only the origin name.
        if (jRadioButtonPartenza.isSelected()) {
            if (treni.isEmpty()) {
                return MessageFormat.format(testi.getString("CircolatoSenzaPianificato.titoloIstogrammaPartenzaFiltro"),
                        nomeLocalitaOrigine, nomeLocalitaDestinazione);
            } else {
                return MessageFormat.format(testi.getString("CircolatoSenzaPianificato.titoloIstogrammaPartenza"),
                        nomeLocalitaOrigine);
            }

        } else if (jRadioButtonArrivo.isSelected()) {
            if (treni.isEmpty()) {
                return MessageFormat.format(testi.getString("CircolatoSenzaPianificato.titoloIstogrammaArrivoFiltro"),
                        nomeLocalitaDestinazione, nomeLocalitaOrigine);
            } else {
                // For arrivals with a train list, the title is formatted with the destination name
                // and the comma-joined train numbers produced above.
                return MessageFormat.format(testi.getString("CircolatoSenzaPianificato.titoloIstogrammaArrivo"),
                        nomeLocalitaDestinazione, treni);
            }

        } else if (jRadioButtonSosta.isSelected()) {
            if (treni.isEmpty()) {
                return MessageFormat.format(testi.getString("CircolatoSenzaPianificato.titoloIstogrammaSostaFiltro"),
                        nomeLocalitaOrigine, nomeLocalitaDestinazione);
            } else {
                return MessageFormat.format(testi.getString("CircolatoSenzaPianificato.titoloIstogrammaSosta"),
                        nomeLocalitaOrigine);
            }
        } else if (jRadioButtonPercorrenza.isSelected()) {
            if (treni.isEmpty()) {
                return MessageFormat.format(testi.getString("CircolatoSenzaPianificato.titoloIstogrammaTempoPercorrenzaFiltro"),
                        nomeLocalitaOrigine, nomeLocalitaDestinazione);
            } else {
                return MessageFormat.format(testi.getString("CircolatoSenzaPianificato.titoloIstogrammaTempoPercorrenza"),
                        nomeLocalitaOrigine, nomeLocalitaDestinazione);
            }

        } else if (jRadioButtonIntertempoPartenza.isSelected()) {
            return MessageFormat.format(testi.getString("CircolatoSenzaPianificato.titoloIstogrammaIntertempoPartenzaFiltro"),
                    nomeLocalitaOrigine, nomeLocalitaDestinazione);
        } else if (jRadioButtonIntertempoArrivo.isSelected()) {
            return MessageFormat.format(testi.getString("CircolatoSenzaPianificato.titoloIstogrammaIntertempoArrivoFiltro"),
                    nomeLocalitaDestinazione, nomeLocalitaOrigine);
        } else {
            // Reached only if none of the six statistic radios is selected;
            // jButtonAggiornaActionPerformed checks for a selection before calling createDataset,
            // which is the only caller of this method.
            throw new IllegalStateException("dimensione non selezioanta");
        }
    }

    /**
     * Calcola i valori della statistica selezionata
     *
     * @param treni i numeri dei treni da analizzare
     * @param c il consumer che riceve ogni singolo valore calcolato
     */
    private void calcola(Set<String> treni, Consumer<Integer> c) {
        // The day range and the weekday checkboxes are combined by selezioneGiornate into the set
        // of giornata numbers passed to every query below.
        final int giornoInizio = timeIntervalSource.getGiornoInizioCircolato();
        final int giornoFine = timeIntervalSource.getGiornoFineCircolato();

        final Collection<Integer> giornate = selezioneGiornate(giornoInizio, giornoFine);

        // Defaults cover the whole day in seconds, 0 to 86400; a time field that is empty or that
        // LocalTime.parse rejects leaves its default in place without any message.
        int tempoInizio = 0;
        int tempoFine = 86400;
        String tempoInizioString = placeHolderOraInizio.getText();
        if (!tempoInizioString.isEmpty()) {
            try {
                // LocalTime.parse accepts "HH:mm" or "HH:mm:ss", so "07:30" gives 27000 seconds
                // and "07:30:15" gives 27015.
                LocalTime localTime = LocalTime.parse(tempoInizioString);
                tempoInizio = localTime.toSecondOfDay();
            } catch (Exception e) {

            }
        }
        String tempoFineString = placeHolderOraFine.getText();
        if (!tempoFineString.isEmpty()) {
            try {
                LocalTime localTime = LocalTime.parse(tempoFineString);
                tempoFine = localTime.toSecondOfDay();
            } catch (Exception e) {

            }
        }

        final int idLocalitaOrigine;
        final int idLocalitaDestinazione;
        // Down uses the first selected corridor row as origin and the last as destination, Up
        // swaps them; with a single selected row both ids are the same station.
        if (jRadioButtonDirectionDown.isSelected()) {
            idLocalitaOrigine = getIdPrimaLocalitaSelezionata();
            idLocalitaDestinazione = getIdUltimaLocalitaSelezionata();
        } else {
            idLocalitaDestinazione = getIdPrimaLocalitaSelezionata();
            idLocalitaOrigine = getIdUltimaLocalitaSelezionata();
        }

        Collection<DatiCircolatoTrenoLocalita> passaggiTreniSenzaPianificato;

        Collection<DatiPercorrenzaTrenoLocalita> datiPercorrenza;

        //#1 compongo dataset intertempi
        if (jRadioButtonIntertempoPartenza.isSelected()) {
            // Headway at departure queries the origin station with VersoArco.TO and the
            // destination as the other end of the stretch, always within the time window.
            passaggiTreniSenzaPianificato = con.leggiTreniSenzaPianificato(tempoInizio, tempoFine, idLocalitaOrigine, DBConnector.VersoArco.TO, idLocalitaDestinazione, giornate);
            // Grouping by giornata makes each day a separate sequence, so the gap between the last
            // train of one day and the first of the next is never counted.
            Map<Integer, List<DatiCircolatoTrenoLocalita>> treniPerGiornata = passaggiTreniSenzaPianificato.stream().collect(Collectors.groupingBy(DatiCircolatoTrenoLocalita::getGiornata));
            for (List<DatiCircolatoTrenoLocalita> value : treniPerGiornata.values()) {
                // The reduce walks the day's trains in departure order and returns the later
                // element each time, so every call sees one neighbouring pair (t, u); the final
                // reduced value is discarded and only the consumer calls matter.
                value.stream().sorted(Comparator.comparing(DatiCircolatoTrenoLocalita::getOraPartenza)).sequential().reduce(new BinaryOperator<DatiCircolatoTrenoLocalita>() {
                    @Override
                    public DatiCircolatoTrenoLocalita apply(DatiCircolatoTrenoLocalita t, DatiCircolatoTrenoLocalita u) {
                        int intertempo = u.oraPartenza - t.oraPartenza;
                        // Zero gaps and gaps of 3600 seconds or more are dropped; departures at
                        // 08:00:00, 08:10:00, 08:10:00 and 10:00:00 emit only 600, since the
                        // second pair gives 0 and the third gives 6600.
                        if (intertempo != 0 && intertempo < 3600) {
                            c.accept(intertempo);
                        }
                        return u;
                    }
                });
            }
            //#2 compongo data set intertempi
        } else if (jRadioButtonIntertempoArrivo.isSelected()) {
            // Headway at arrival queries the destination station with VersoArco.FROM and the
            // origin as the other end, then pairs trains in departure-time order and takes the
            // difference of their arrival times, with the same filter of non-zero gaps under one
            // hour.
            passaggiTreniSenzaPianificato = con.leggiTreniSenzaPianificato(tempoInizio, tempoFine, idLocalitaDestinazione, DBConnector.VersoArco.FROM, idLocalitaOrigine, giornate);
            Map<Integer, List<DatiCircolatoTrenoLocalita>> treniPerGiornata = passaggiTreniSenzaPianificato.stream().collect(Collectors.groupingBy(DatiCircolatoTrenoLocalita::getGiornata));
            for (List<DatiCircolatoTrenoLocalita> value : treniPerGiornata.values()) {
                value.stream().sorted(Comparator.comparing(DatiCircolatoTrenoLocalita::getOraPartenza)).sequential().reduce(new BinaryOperator<DatiCircolatoTrenoLocalita>() {
                    @Override
                    public DatiCircolatoTrenoLocalita apply(DatiCircolatoTrenoLocalita t, DatiCircolatoTrenoLocalita u) {
                        int intertempo = u.oraArrivo - t.oraArrivo;
                        if (intertempo != 0 && intertempo < 3600) {
                            c.accept(intertempo);
                        }
                        return u;
                    }
                });
            }
        } else if (jRadioButtonPercorrenza.isSelected()) {
            // Running time uses the time window only when no train list is given; with a list,
            // just the listed trains, the two stations and the days are passed.
            datiPercorrenza = treni.isEmpty() ? con.leggiPercorrenzaTreniSenzaPianificato(tempoInizio, tempoFine, idLocalitaOrigine, idLocalitaDestinazione, giornate)
                    : con.leggiPercorrenzaTreniSenzaPianificato(treni, idLocalitaOrigine, idLocalitaDestinazione, giornate);
            for (DatiPercorrenzaTrenoLocalita datoPercorrenza : datiPercorrenza) {
                // Seconds from departure at the origin to arrival at the destination, e.g. 36000
                // and 38700 give 2700, shown later as 45 minutes.
                int tempoViaggio = datoPercorrenza.oraArrivoDestinazione - datoPercorrenza.oraPartenzaOrigine;
                c.accept(tempoViaggio);
            }
        }//#3 compongo dataset arrivi
        else if (jRadioButtonArrivo.isSelected()) {
            // When a train list is given, only the destination station is queried, and the time window
            // does not apply.
            passaggiTreniSenzaPianificato = treni.isEmpty() ? con.leggiTreniSenzaPianificato(tempoInizio, tempoFine, idLocalitaOrigine, DBConnector.VersoArco.TO, idLocalitaDestinazione, giornate)
                    : con.leggiTreniSenzaPianificato(treni, Collections.singleton(idLocalitaDestinazione), giornate);
            // The modulo folds times past midnight back into one day, so 90000 seconds becomes
            // 3600 and is charted at 01:00:00.
            passaggiTreniSenzaPianificato.stream().mapToInt(e -> e.oraArrivo % 86400).boxed().forEach(c);
        } else if (jRadioButtonPartenza.isSelected()) {
            // Departures mirror arrivals with the ends swapped: the window query asks for the
            // destination with VersoArco.FROM and the origin, and a train list narrows the query
            // to the origin station alone.
            passaggiTreniSenzaPianificato = treni.isEmpty() ? con.leggiTreniSenzaPianificato(tempoInizio, tempoFine, idLocalitaDestinazione, DBConnector.VersoArco.FROM, idLocalitaOrigine, giornate)
                    : con.leggiTreniSenzaPianificato(treni, Collections.singleton(idLocalitaOrigine), giornate);
            passaggiTreniSenzaPianificato.stream().mapToInt(e -> e.oraPartenza % 86400).boxed().forEach(c);
        } else if (jRadioButtonSosta.isSelected()) {
            // solo soste effettive: arrivo e partenza noti e diversi
            passaggiTreniSenzaPianificato = treni.isEmpty() ? con.leggiTreniSenzaPianificato(tempoInizio, tempoFine, idLocalitaOrigine, DBConnector.VersoArco.TO, idLocalitaDestinazione, giornate)
                    : con.leggiTreniSenzaPianificato(treni, Collections.singleton(idLocalitaOrigine), giornate);
            // A value of -1 marks an unknown time; passages missing either time, or with equal
            // arrival and departure, become -1 and are filtered out, so arrival 3600 and departure
            // 3720 yield a 120 second stop.
            passaggiTreniSenzaPianificato.stream().mapToInt(e -> e.oraArrivo == -1 || e.oraPartenza == -1 || e.oraPartenza == e.oraArrivo
                    ? -1 : (e.oraPartenza - e.oraArrivo)).filter(i -> i != -1).boxed().forEach(c);
        }

    }

    private void createDataset() {
        // Copied from the field, which the Aggiorna handler has just refreshed from the rounding
        // text box.
        final int interval = arrotondamento;//secondi
        XYPlot xyplot = jfreechart.getXYPlot();
        // Markers and the report are cleared first so that a rebuild, including one that finds no
        // values, never shows leftovers from the previous chart.
        xyplot.clearDomainMarkers();
        jTextReport.setText("");

        // Splits on commas and newlines with their surrounding whitespace; the LinkedHashSet drops
        // duplicates but keeps typing order, and removing "" handles an empty text area, whose
        // split yields one empty string, e.g. "101, 102\n101" gives {101, 102}.
        String[] treniArray = jTextAreaTrainNumbers.getText().trim().split("\\s*[\n,]+\\s*");
        Set<String> treni = new LinkedHashSet<>(Arrays.asList(treniArray));
        treni.remove("");
        List<Integer> values = new ArrayList<>();
        TreeMap<Integer, Long> distribution = new TreeMap<>();
        // Each value is kept raw for the statistics and counted in the bucket value / interval;
        // with interval 60, 3725 seconds falls in bucket 62, later drawn at 62 * 60 * 1000 =
        // 3,720,000 ms.
        calcola(treni, value -> {
            values.add(value);
            distribution.merge(value / interval, 1L, Long::sum);
        });

        // The flag is true for the duration-type statistics (running time, headways, stops), so
        // addSerie prints mean and median as words rather than as a clock time.
        addSerie(values, distribution, xyplot, interval, jRadioButtonPercorrenza.isSelected()
                || jRadioButtonIntertempoPartenza.isSelected() || jRadioButtonIntertempoArrivo.isSelected()
                || jRadioButtonSosta.isSelected());

        ValueAxis valueAxis = xyplot.getRangeAxis();
        // Both branches let the range axis rescale itself and only change its label, choosing
        // between count and percentage wording and between plain and cumulative wording.
        if (jCheckPercent.isSelected()) {
            valueAxis.setAutoRange(true);
            if (jCheckCumulative.isSelected()) {
                valueAxis.setLabel(testi.getString("CircolatoSenzaPianificato.cumulativaPercentuale"));
            } else {
                valueAxis.setLabel(testi.getString("CircolatoSenzaPianificato.percentuale"));
            }

        } else {
            valueAxis.setAutoRange(true);
            if (jCheckCumulative.isSelected()) {
                valueAxis.setLabel(testi.getString("CircolatoSenzaPianificato.cumulativaTreni"));
            } else {
                valueAxis.setLabel(testi.getString("CircolatoSenzaPianificato.treni"));
            }
        }

        // The cast holds because createChart asks ChartFactory for a date axis; x values are
        // milliseconds, so the axis treats them as instants after the epoch.
        DateAxis dateAxis = (DateAxis) xyplot.getDomainAxis();
        if (jRadioButtonSosta.isSelected() || jRadioButtonPercorrenza.isSelected()
                || jRadioButtonIntertempoPartenza.isSelected() || jRadioButtonIntertempoArrivo.isSelected()) {
            // Durations start at zero and the auto range spans at least ten buckets, e.g. 600 s
            // with an interval of 60; the 5% margins keep the edge bars off the borders.
            dateAxis.setLowerBound(0);
            dateAxis.setAutoRangeMinimumSize(interval * 1000 * 10, false);
            dateAxis.setAutoRange(true);
            dateAxis.setUpperMargin(0.05);
            dateAxis.setLowerMargin(0.05);
            // Formats tick values as total minutes and seconds without wrapping into hours, so
            // 5400 seconds reads "90:00"; parse is never needed because the axis only formats.
            dateAxis.setDateFormatOverride(new DateFormat() {

                @Override
                public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
                    long time = date.getTime() / 1000;
                    long seconds = time % 60;
                    long minutes = time / 60;
                    return toAppendTo.append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds));
                }

                @Override
                public Date parse(String source, ParsePosition pos) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });
            // UTC keeps the epoch-millisecond values from shifting with the local time zone, so
            // 3600 seconds is always labelled one hour.
            dateAxis.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            dateAxis.setAutoRange(true);
            dateAxis.setUpperMargin(0.05);
            dateAxis.setLowerMargin(0.05);
            // Clock mode shows hours modulo 24 with minutes and seconds, so the value 27015
            // seconds is labelled 07:30:15.
            dateAxis.setDateFormatOverride(new DateFormat() {

                @Override
                public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
                    long time = date.getTime() / 1000;
                    long seconds = time % 60;
                    long minutes = time / 60 % 60;
                    long hours = (time / 60 / 60) % 24;
                    return toAppendTo.append(String.format("%02d", hours)).append(":").append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds));
                }

                @Override
                public Date parse(String source, ParsePosition pos) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });
            dateAxis.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        // The domain axis labels are fixed English strings, unlike the range axis labels, which
        // come from the bundle.
        if (jRadioButtonSosta.isSelected()) {
            dateAxis.setLabel("Stop time (mm:ss)");
        } else if (jRadioButtonPercorrenza.isSelected()) {
            dateAxis.setLabel("Running time (mm:ss)");
        } else if (jRadioButtonIntertempoPartenza.isSelected() || jRadioButtonIntertempoArrivo.isSelected()) {
            dateAxis.setLabel("Headway time (mm:ss)");
        } else {
            dateAxis.setLabel("Time (hh:mm:ss)");
        }
        // The same title is put on the chart and on the window, so both change whenever the
        // statistic, the direction or the train list changes.
        jfreechart.setTitle(getChartTitle());
        this.setTitle(getChartTitle());
        // Subtitles are rebuilt from scratch on every update; without this call each refresh would
        // add a second copy of each line.
        jfreechart.clearSubtitles();

        // Days are listed Sunday first in a fixed order, whatever order the checkboxes appear in
        // on screen.
        if (jCheckBoxSubtitleShowDOW.isSelected()) {
            StringBuilder sb = new StringBuilder();
            if (jCheckDomenica.isSelected()) {
                sb.append(" | SUN");
            }
            if (jCheckLunedi.isSelected()) {
                sb.append(" | MON");
            }
            if (jCheckMartedi.isSelected()) {
                sb.append(" | TUE");
            }
            if (jCheckMercoledi.isSelected()) {
                sb.append(" | WED");
            }
            if (jCheckGiovedi.isSelected()) {
                sb.append(" | THR");
            }
            if (jCheckVenerdi.isSelected()) {
                sb.append(" | FRI");
            }
            if (jCheckSabato.isSelected()) {
                sb.append(" | SAT");
            }
            // substring(2) removes the leading " |" that every appended entry starts with, so the
            // line begins with the first ticked day.
            jfreechart.addSubtitle(new TextTitle(sb.substring(2), new Font("Tahoma", 0, 12), Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
        }
        if (jCheckBoxSubtitleShowDates.isSelected()) {
            StringBuilder sb = new StringBuilder();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            // Both giornata numbers are converted to calendar dates from the scenario start, e.g.
            // "01/03/2021 - 07/03/2021", using the same source as calcola.
            sb.append(sdf.format(CalcoliDate.dataDaGiornata(inizioScenario, timeIntervalSource.getGiornoInizioCircolato())));
            sb.append(" - ");
            sb.append(sdf.format(CalcoliDate.dataDaGiornata(inizioScenario, timeIntervalSource.getGiornoFineCircolato())));
            // The time window is appended only when both fields have text; their text is shown as
            // typed, even if calcola could not parse it and fell back to the full day.
            if (!placeHolderOraInizio.getText().isEmpty() && !placeHolderOraFine.getText().isEmpty()) {
                sb.append(" ").append(placeHolderOraInizio.getText()).append(" - ").append(placeHolderOraFine.getText());
            }
            jfreechart.addSubtitle(new TextTitle(sb.toString(), new Font("Tahoma", 0, 12), Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
        }

        // The train list is shown only for one to nine trains, so a long list never crowds the
        // chart header.
        if (jCheckBoxSubtitleShowTrains.isSelected() && treni.size() < 10 && treni.size() > 0) {
            jfreechart.addSubtitle(new TextTitle("Train(s): " + String.join(",", treni), new Font("Tahoma", 0, 10), Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
        }
        // Each bar is as wide as one bucket in milliseconds, so adjacent buckets touch; the 1.0/3
        // width from the constructor is replaced here.
        dataset.setBarWidth(interval * 1000);

    }

    /**
     * Turns the raw values and the bucket counts into the plotted series, the mean and median
     * markers, the statistics report and the percentile outputs; values must come with
     * distribution built from them with the same interval.
     */
    private void addSerie(List<Integer> values, Map<Integer, Long> distribution, XYPlot xyplot, int interval, boolean runningTime) {
        // With no values the chart is emptied and the method returns early, so the report stays
        // blank and the percentile output field keeps its previous text.
        if (values.isEmpty()) {
            seriesDataset.removeAllSeries();
            return;
        }
        boolean percent = jCheckPercent.isSelected();
        boolean cumulative = jCheckCumulative.isSelected();
        XYSeries serie = new XYSeries("Serie");
        // Natural ascending order; both the median and the percentile look-ups below index into
        // this sorted list.
        values.sort(null);
        int count = values.size();
        // Integer arithmetic throughout: values 10, 20, 25 give mean 55 / 3 = 18, and for an even
        // count the median is the upper middle element, so 10, 20, 30, 40 gives 30.
        int mean = values.stream().mapToInt(Integer::intValue).sum() / count;
        int median = values.get(count / 2);
        addMarkers(mean, xyplot, median);
        // Cumulative mode first turns counts into running totals, e.g. buckets {2:3, 5:1} become
        // {2:3, 5:4}.
        if (cumulative) {
            long cumulo = 0;
            TreeMap<Integer, Long> cumulativeDistribution = new TreeMap<>();
            for (Map.Entry<Integer, Long> entry : distribution.entrySet()) {
                cumulo += entry.getValue();
                cumulativeDistribution.put(entry.getKey(), cumulo);
            }
            // Every bucket from first to last is emitted, and floorEntry repeats the previous
            // total for empty ones, so {2:3, 5:4} plots 3, 3, 3, 4 at buckets 2 to 5 with no gaps.
            for (int i = cumulativeDistribution.firstKey(); i <= cumulativeDistribution.lastKey(); i++) {
                Map.Entry<Integer, Long> entry = cumulativeDistribution.floorEntry(i);
                int milliseconds = i * interval * 1000;
                long occorrenze = entry.getValue();
                // In percent mode a count is divided by the total number of values, so 4 of 20
                // trains plots as 20.0.
                serie.add(milliseconds, percent ? occorrenze * 100. / count : occorrenze);
            }
        } else {
            // The non-cumulative series plots only buckets that hold values, so empty buckets
            // simply leave gaps between bars.
            for (Map.Entry<Integer, Long> entry : distribution.entrySet()) {
                int milliseconds = entry.getKey() * interval * 1000;
                long occorrenze = entry.getValue();
                serie.add(milliseconds, percent ? occorrenze * 100. / count : occorrenze);
            }
        }
        // The old series is removed just before the new one is added, so the chart never shows two
        // series at once.
        seriesDataset.removeAllSeries();
        seriesDataset.addSeries(serie);

        // Statistics.getStdDev takes a Number array, hence the copy of the sorted list into
        // Integer[].
        Integer[] valuesArray = new Integer[count];
        values.toArray(valuesArray);
        StringBuilder textStatistics = new StringBuilder();
        // Durations are written as words, e.g. 125 seconds as "2 minutes 5 seconds"; clock
        // statistics show mean and median as HH:mm:ss, while the standard deviation is always
        // written as words.
        if (runningTime) {
            textStatistics.append(String.format("Trains count: %d\nMean: %s\nMedian: %s\nStandard deviation: %s",
                    count,
                    DurationFormatUtils.formatDurationWords(mean * 1000, true, true),
                    DurationFormatUtils.formatDurationWords(median * 1000, true, true),
                    DurationFormatUtils.formatDurationWords((long) (1000 * Statistics.getStdDev(valuesArray)), true, true)));
        } else {
            textStatistics.append(String.format("Trains count: %d\nMean: %s\nMedian: %s\nStandard deviation: %s",
                    count,
                    DurationFormatUtils.formatDuration(mean * 1000, "HH:mm:ss", true),
                    DurationFormatUtils.formatDuration(median * 1000, "HH:mm:ss", true),
                    DurationFormatUtils.formatDurationWords((long) (1000 * Statistics.getStdDev(valuesArray)), true, true)));
        }

        // Percentiles come as a list split on commas, semicolons or spaces; fragments that are not
        // integers are skipped, and the TreeSet sorts and de-duplicates them, so "95, 5;5 x"
        // yields 5 and 95.
        String percentualiText = jTextPercentuali.getText().trim();
        if (!percentualiText.isEmpty()) {
            String[] percentualiTextFragments = percentualiText.split("[,; ]");
            SortedSet<Integer> percentuali = new TreeSet<>();
            for (String percentualiTextFragment : percentualiTextFragments) {
                try {
                    percentuali.add(Integer.parseInt(percentualiTextFragment.trim()));
                } catch (NumberFormatException e) {
                }
            }
            if (!percentuali.isEmpty()) {
                List<Integer> percentualiOutput = new ArrayList<>();
                for (Integer percentuale : percentuali) {
                    // Index is floor(p / 100 * count) clamped to the list bounds: with 20 values
                    // 95% picks index 19, 100% is clamped from 20 to 19 and 0% picks 0.
                    int index = Math.max(0, Math.min((int) (percentuale / 100. * count), count - 1));
                    // The sorted value at that index is turned into milliseconds for the duration
                    // formatters, and the seconds are recovered below for the output field.
                    int milliseconds = values.get(index) * 1000;
                    textStatistics.append("\n").append(percentuale).append("% of trains");
                    if (jRadioButtonPartenza.isSelected()) {
                        textStatistics.append(" departed before ").append(DurationFormatUtils.formatDuration(milliseconds, "HH:mm:ss", true));
                    } else if (jRadioButtonArrivo.isSelected()) {
                        textStatistics.append(" arrived before ").append(DurationFormatUtils.formatDuration(milliseconds, "HH:mm:ss", true));
                    } else if (jRadioButtonSosta.isSelected()) {
                        textStatistics.append(" stopped for less than ").append(DurationFormatUtils.formatDurationWords(milliseconds, true, true));
                    } else if (jRadioButtonPercorrenza.isSelected()) {
                        textStatistics.append(" ran for less than ").append(DurationFormatUtils.formatDurationWords(milliseconds, true, true));
                    } else if (jRadioButtonIntertempoPartenza.isSelected() || jRadioButtonIntertempoArrivo.isSelected()) {
                        textStatistics.append(" had less than ").append(DurationFormatUtils.formatDurationWords(milliseconds, true, true))
                                .append(" of headway");
                    }
                    // The output field gets the plain seconds for each requested percentile,
                    // joined with ", ", in ascending percentile order.
                    percentualiOutput.add(milliseconds / 1000);
                }
                jTextPercentualiOutput.setText(percentualiOutput.stream().map(i -> i.toString()).collect(Collectors.joining(", ")));
            } else {
                jTextPercentualiOutput.setText("");
            }
        } else {
            jTextPercentualiOutput.setText("");
        }
        jTextReport.setText(textStatistics.toString());
    }

    /**
     * Markers are placed on the domain axis in milliseconds to match the series x values; red and
     * green echo the colours of the mean and median checkboxes set in the form code.
     */
    private void addMarkers(int mean, XYPlot xyplot, int median) {
        if (jCheckMedia.isSelected()) {
            Marker media = new ValueMarker(mean * 1000);
            media.setPaint(Color.RED);
            media.setLabel("");
            media.setLabelFont(new Font("Tahoma", 0, 14));
            media.setLabelTextAnchor(TextAnchor.TOP_CENTER);
            media.setStroke(new BasicStroke(2.5f));
            xyplot.addDomainMarker(media);
        }

        if (jCheckMediana.isSelected()) {
            Marker mediana = new ValueMarker(median * 1000);
            mediana.setPaint(Color.green);
            mediana.setLabel("");
            mediana.setLabelFont(new Font("Tahoma", 0, 14));
            mediana.setLabelTextAnchor(TextAnchor.TOP_CENTER);
            mediana.setStroke(new BasicStroke(2.5f));
            xyplot.addDomainMarker(mediana);
        }
    }

    /**
     * Maps a single selected list row to a station id: a row below percorso.size() is the origin
     * of that arc, and the extra last row is the destination of the final arc.
     */
    private int getIdLocalitaSelezionata() {
        int index = jListCorridoio.getSelectedIndex();
        if (index == percorso.size()) {
            return interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(index - 1).idArco).idLocalitaDestinazione;
        }
        return interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(index).idArco).idLocalitaProvenienza;
    }

    /**
     * Resolves the origin with the same direction rule as calcola, so the title names the stations
     * the queries used.
     */
    private int getIdLocalitaOrigine() {
        if (this.jRadioButtonDirectionDown.isSelected()) {
            return getIdPrimaLocalitaSelezionata();
        }
        return getIdUltimaLocalitaSelezionata();
    }

    /**
     * Tests the Up button while getIdLocalitaOrigine tests Down; both radios share one
     * ButtonGroup, so the two methods always pick opposite ends of the selection.
     */
    private int getIdLocalitaDestinazione() {
        if (jRadioButtonDirectionUp.isSelected()) {
            return getIdPrimaLocalitaSelezionata();
        }
        return getIdUltimaLocalitaSelezionata();
    }

    /**
     * Uses the first index of the selection; since the list allows only one contiguous interval,
     * this is the upper end of the selected stretch and requires at least one selected row.
     */
    private int getIdPrimaLocalitaSelezionata() {
        int index = jListCorridoio.getSelectedIndices()[0];
        if (index == percorso.size()) {
            return interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(index - 1).idArco).idLocalitaDestinazione;
        }
        return interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(index).idArco).idLocalitaProvenienza;
    }

    /**
     * Uses the last selected index, the lower end of the contiguous stretch, with the same
     * row-to-station mapping as the other lookups.
     */
    private int getIdUltimaLocalitaSelezionata() {
        int[] indices = jListCorridoio.getSelectedIndices();
        int index = indices[indices.length - 1];
        if (index == percorso.size()) {
            return interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(index - 1).idArco).idLocalitaDestinazione;
        }
        return interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(index).idArco).idLocalitaProvenienza;
    }

    /**
     * Builds the bar chart once and stores it in the jfreechart field, which createDataset later
     * uses for axes, markers, titles and subtitles.
     */
    private JFreeChart createChart(IntervalXYDataset intervalxydataset) {
        //il grafico viene predisposto per essere mostrato
        jfreechart = ChartFactory.createXYBarChart("", testi.getString("CircolatoSenzaPianificato.tempo"), true, testi.getString("CircolatoSenzaPianificato.treni"), intervalxydataset, PlotOrientation.VERTICAL, false, false, false);
        jfreechart.setBackgroundPaint(Color.white);

        XYPlot xyplot = (XYPlot) jfreechart.getPlot();
        XYBarRenderer renderer = (XYBarRenderer) xyplot.getRenderer();
        // Each bar gives up 10% of its width as margin, leaving thin gaps between adjacent
        // buckets; the standard painter draws flat bars without gradients.
        renderer.setMargin(.1);
        xyplot.setBackgroundPaint(Color.white);
        xyplot.setRangeGridlinePaint(Color.lightGray);
        renderer.setDrawBarOutline(false);
        renderer.setBarPainter(new StandardXYBarPainter());

        return jfreechart;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonTipoStatistica = new javax.swing.ButtonGroup();
        buttonGroupCategorie = new javax.swing.ButtonGroup();
        buttonGroupTipoGrafico = new javax.swing.ButtonGroup();
        buttonGroupDirection = new javax.swing.ButtonGroup();
        // The chart panel is created with dataset, so dataset must already be assigned when this
        // method runs; this call also fills the jfreechart field.
        jPanelGrafico = (javax.swing.JPanel)new ChartPanel(createChart(dataset));
        jScrollPane3 = new javax.swing.JScrollPane();

        jListCorridoio = new JList<String>();
        jLabelCorridoio = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jPanel1 = new javax.swing.JPanel();
        jLabelArrotondamento = new javax.swing.JLabel();
        jButtonEsportaCSV = new javax.swing.JButton();
        jTextArrotondamento = new javax.swing.JTextField();
        jSeparator1 = new javax.swing.JSeparator();
        jRadioButtonPercorrenza = new javax.swing.JRadioButton();
        jRadioButtonSosta = new javax.swing.JRadioButton();
        jSeparator2 = new javax.swing.JSeparator();
        jCheckMedia = new javax.swing.JCheckBox();
        jCheckDomenica = new javax.swing.JCheckBox();
        jCheckMediana = new javax.swing.JCheckBox();
        jButtonAggiorna = new javax.swing.JButton();
        jCheckLunedi = new javax.swing.JCheckBox();
        jRadioButtonPartenza = new javax.swing.JRadioButton();
        jCheckMartedi = new javax.swing.JCheckBox();
        jRadioButtonArrivo = new javax.swing.JRadioButton();
        jCheckMercoledi = new javax.swing.JCheckBox();
        jCheckGiovedi = new javax.swing.JCheckBox();
        jCheckVenerdi = new javax.swing.JCheckBox();
        jCheckSabato = new javax.swing.JCheckBox();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jCheckBoxSubtitleShowDOW = new javax.swing.JCheckBox();
        jCheckBoxSubtitleShowTrains = new javax.swing.JCheckBox();
        jCheckBoxSubtitleShowDates = new javax.swing.JCheckBox();
        jButtonRefreshTrainNumbers = new javax.swing.JButton();
        jLabelListaTreni = new javax.swing.JLabel();
        jRadioButtonDirectionDown = new javax.swing.JRadioButton();
        jRadioButtonDirectionUp = new javax.swing.JRadioButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTextAreaTrainNumbers = new javax.swing.JTextArea();
        jCheckPercent = new javax.swing.JCheckBox();
        jCheckCumulative = new javax.swing.JCheckBox();
        jRadioButtonIntertempoPartenza = new javax.swing.JRadioButton();
        placeHolderOraInizio = new com.cymelia.fondamentali.PlaceHolderTextField();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        placeHolderOraFine = new com.cymelia.fondamentali.PlaceHolderTextField();
        jRadioButtonIntertempoArrivo = new javax.swing.JRadioButton();
        jScrollPane4 = new javax.swing.JScrollPane();
        jTextReport = new javax.swing.JTextArea();
        jTextPercentuali = new javax.swing.JTextField();
        jLabelPercentuali = new javax.swing.JLabel();
        jTextPercentualiOutput = new javax.swing.JTextField();
        jLabelPercentuali1 = new javax.swing.JLabel();

        // The closing listener runs formWindowClosing before the frame is disposed, so the
        // settings save and the timetable release happen on every close.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanelGrafico.setPreferredSize(new java.awt.Dimension(680, 425));

        javax.swing.GroupLayout jPanelGraficoLayout = new javax.swing.GroupLayout(jPanelGrafico);
        jPanelGrafico.setLayout(jPanelGraficoLayout);
        jPanelGraficoLayout.setHorizontalGroup(
            jPanelGraficoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jPanelGraficoLayout.setVerticalGroup(
            jPanelGraficoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        jScrollPane3.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // Contiguous selection lets the first and last selected indices define one stretch of the
        // corridor for queries and titles.
        jListCorridoio.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);

        jScrollPane3.setViewportView(jListCorridoio);

        jLabelCorridoio.setText("jLabel1");

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jScrollPane1.setHorizontalScrollBar(null);

        jPanel1.setMaximumSize(new java.awt.Dimension(520, 32767));
        jPanel1.setPreferredSize(new java.awt.Dimension(200, 699));

        jLabelArrotondamento.setText("arrotondamento");

        jButtonEsportaCSV.setText("CSV");
        jButtonEsportaCSV.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEsportaCSVActionPerformed(evt);
            }
        });

        // The values typed in the form code here are only defaults; caricaDati overwrites the
        // rounding text with the saved value or "3600".
        jTextArrotondamento.setText("60");

        buttonTipoStatistica.add(jRadioButtonPercorrenza);
        jRadioButtonPercorrenza.setText("percorrenza");
        jRadioButtonPercorrenza.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonPercorrenzaItemStateChanged(evt);
            }
        });

        buttonTipoStatistica.add(jRadioButtonSosta);
        jRadioButtonSosta.setText("sosta");
        jRadioButtonSosta.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonSostaItemStateChanged(evt);
            }
        });

        jCheckMedia.setForeground(new java.awt.Color(255, 0, 0));
        jCheckMedia.setText("media");

        jCheckDomenica.setSelected(true);
        jCheckDomenica.setText("domenica");
        jCheckDomenica.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);

        jCheckMediana.setForeground(new java.awt.Color(0, 204, 0));
        jCheckMediana.setText("mediana");

        jButtonAggiorna.setText("Aggiorna");
        jButtonAggiorna.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAggiornaActionPerformed(evt);
            }
        });

        jCheckLunedi.setSelected(true);
        jCheckLunedi.setText("lunedi");

        buttonTipoStatistica.add(jRadioButtonPartenza);
        // Departure is the default statistic; caricaDati can move the selection but cannot leave
        // the group with none selected.
        jRadioButtonPartenza.setSelected(true);
        jRadioButtonPartenza.setText("partenza");
        jRadioButtonPartenza.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonPartenzaItemStateChanged(evt);
            }
        });

        jCheckMartedi.setSelected(true);
        jCheckMartedi.setText("martedi");

        buttonTipoStatistica.add(jRadioButtonArrivo);
        jRadioButtonArrivo.setText("arrivo");
        jRadioButtonArrivo.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonArrivoItemStateChanged(evt);
            }
        });

        jCheckMercoledi.setSelected(true);
        jCheckMercoledi.setText("mercoledi");

        jCheckGiovedi.setSelected(true);
        jCheckGiovedi.setText("giovedi");

        jCheckVenerdi.setSelected(true);
        jCheckVenerdi.setText("venerdi");
        jCheckVenerdi.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);

        jCheckSabato.setSelected(true);
        jCheckSabato.setText("sabato");
        jCheckSabato.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);

        jLabel1.setText("Subtitles");

        jCheckBoxSubtitleShowDOW.setSelected(true);
        jCheckBoxSubtitleShowDOW.setText("Days of week");

        jCheckBoxSubtitleShowTrains.setSelected(true);
        jCheckBoxSubtitleShowTrains.setText("Train list");

        jCheckBoxSubtitleShowDates.setSelected(true);
        jCheckBoxSubtitleShowDates.setText("Dates");

        jButtonRefreshTrainNumbers.setText("Refresh");
        jButtonRefreshTrainNumbers.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRefreshTrainNumbersActionPerformed(evt);
            }
        });

        jLabelListaTreni.setText("Direction");

        buttonGroupDirection.add(jRadioButtonDirectionDown);
        jRadioButtonDirectionDown.setSelected(true);
        jRadioButtonDirectionDown.setText("Down");
        jRadioButtonDirectionDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonDirectionDownActionPerformed(evt);
            }
        });

        buttonGroupDirection.add(jRadioButtonDirectionUp);
        jRadioButtonDirectionUp.setText("Up");
        jRadioButtonDirectionUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonDirectionUpActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxSubtitleShowTrains)
                    .addComponent(jLabel1)
                    .addComponent(jCheckBoxSubtitleShowDOW)
                    .addComponent(jCheckBoxSubtitleShowDates))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jButtonRefreshTrainNumbers, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jRadioButtonDirectionUp)
                            .addComponent(jLabelListaTreni)
                            .addComponent(jRadioButtonDirectionDown))
                        .addGap(11, 11, 11)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabelListaTreni))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxSubtitleShowDOW)
                    .addComponent(jRadioButtonDirectionDown))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxSubtitleShowDates)
                    .addComponent(jRadioButtonDirectionUp))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxSubtitleShowTrains)
                    .addComponent(jButtonRefreshTrainNumbers))
                .addContainerGap())
        );

        jTextAreaTrainNumbers.setColumns(20);
        jTextAreaTrainNumbers.setRows(5);
        jScrollPane2.setViewportView(jTextAreaTrainNumbers);

        jCheckPercent.setText("Percent");
        jCheckPercent.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckPercentItemStateChanged(evt);
            }
        });

        jCheckCumulative.setText("Cumulative");
        jCheckCumulative.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckCumulativeItemStateChanged(evt);
            }
        });

        buttonTipoStatistica.add(jRadioButtonIntertempoPartenza);
        jRadioButtonIntertempoPartenza.setText("intertempo in partenza");
        jRadioButtonIntertempoPartenza.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonIntertempoPartenzaItemStateChanged(evt);
            }
        });

        placeHolderOraInizio.setPlaceholder("hh:mm:ss");

        jLabel2.setText("Start time");
        jLabel2.setToolTipText("");

        jLabel3.setText("End time");
        jLabel3.setToolTipText("");

        placeHolderOraFine.setPlaceholder("hh:mm:ss");

        buttonTipoStatistica.add(jRadioButtonIntertempoArrivo);
        jRadioButtonIntertempoArrivo.setText("intertempo in arrivo");
        jRadioButtonIntertempoArrivo.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonIntertempoArrivoItemStateChanged(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckGiovedi, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jCheckMercoledi, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jCheckMartedi, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jCheckLunedi, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jCheckDomenica)
                                    .addComponent(jCheckSabato)
                                    .addComponent(jCheckVenerdi)))
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addComponent(jLabel3)
                                        .addGap(24, 24, 24)
                                        .addComponent(placeHolderOraFine, javax.swing.GroupLayout.PREFERRED_SIZE, 153, javax.swing.GroupLayout.PREFERRED_SIZE))
                                    .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addComponent(jLabel2)
                                        .addGap(18, 18, 18)
                                        .addComponent(placeHolderOraInizio, javax.swing.GroupLayout.PREFERRED_SIZE, 153, javax.swing.GroupLayout.PREFERRED_SIZE))))))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabelArrotondamento)
                                    .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextArrotondamento, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jButtonAggiorna, javax.swing.GroupLayout.PREFERRED_SIZE, 230, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jRadioButtonSosta)
                                    .addComponent(jRadioButtonArrivo)
                                    .addComponent(jRadioButtonPartenza)
                                    .addComponent(jRadioButtonPercorrenza)))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jCheckMedia)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jCheckCumulative)
                                    .addComponent(jCheckMediana))))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addGap(12, 12, 12))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jButtonEsportaCSV, javax.swing.GroupLayout.PREFERRED_SIZE, 230, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jCheckPercent)
                            .addComponent(jRadioButtonIntertempoPartenza)
                            .addComponent(jRadioButtonIntertempoArrivo))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonAggiorna)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelArrotondamento)
                        .addComponent(jTextArrotondamento, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(3, 3, 3)
                        .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonPartenza)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonArrivo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonSosta)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonPercorrenza)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonIntertempoPartenza)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonIntertempoArrivo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckPercent, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jCheckCumulative))
                .addGap(1, 1, 1)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckMedia, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jCheckMediana))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonEsportaCSV)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckLunedi)
                    .addComponent(jCheckVenerdi))
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckMartedi)
                    .addComponent(jCheckSabato))
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckMercoledi)
                    .addComponent(jCheckDomenica))
                .addComponent(jCheckGiovedi)
                .addGap(11, 11, 11)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(placeHolderOraInizio, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                .addGap(4, 4, 4)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(placeHolderOraFine, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 183, Short.MAX_VALUE)
                .addContainerGap())
        );

        jScrollPane1.setViewportView(jPanel1);

        jTextReport.setColumns(20);
        jTextReport.setRows(5);
        jScrollPane4.setViewportView(jTextReport);

        // Default percentiles shown in the report; users can replace them with any integers
        // separated by commas, semicolons or spaces.
        jTextPercentuali.setText("5,25,50,85,95");

        jLabelPercentuali.setText("Percentiles");

        jLabelPercentuali1.setText("[s]");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelGrafico, javax.swing.GroupLayout.DEFAULT_SIZE, 643, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addComponent(jLabelPercentuali, javax.swing.GroupLayout.PREFERRED_SIZE, 72, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextPercentuali, javax.swing.GroupLayout.PREFERRED_SIZE, 163, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabelPercentuali1, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextPercentualiOutput, javax.swing.GroupLayout.DEFAULT_SIZE, 350, Short.MAX_VALUE))
                    .addComponent(jScrollPane4))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelCorridoio)
                    .addComponent(jScrollPane3, javax.swing.GroupLayout.PREFERRED_SIZE, 212, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 272, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(7, 7, 7))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanelGrafico, javax.swing.GroupLayout.DEFAULT_SIZE, 683, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabelPercentuali)
                            .addComponent(jTextPercentuali, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jTextPercentualiOutput, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelPercentuali1))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane4, javax.swing.GroupLayout.PREFERRED_SIZE, 105, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelCorridoio)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 810, Short.MAX_VALUE))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Parses the bucket width before building the chart; non-numeric text keeps the previous
     * width, while zero would make the bucket division in createDataset throw ArithmeticException.
     */
    private void jButtonAggiornaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAggiornaActionPerformed
        try {
            arrotondamento = Integer.parseInt(jTextArrotondamento.getText());
        } catch (NumberFormatException e) {
        }
        // Building only when a statistic is selected keeps getChartTitle from reaching its
        // IllegalStateException branch.
        if (jRadioButtonPartenza.isSelected() || jRadioButtonArrivo.isSelected() || jRadioButtonSosta.isSelected() || jRadioButtonIntertempoPartenza.isSelected() || jRadioButtonIntertempoArrivo.isSelected() || jRadioButtonPercorrenza.isSelected()) {
            createDataset();

        }
        // Settings are saved on every update, not only on close, so a crash still keeps the last
        // used options.
        salvaDati();

    }//GEN-LAST:event_jButtonAggiornaActionPerformed

    /**
     * Stores the generic frame state into the same settings map, then gives the timetable
     * interface back to the factory before hiding the window.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing

        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("CircolatoSenzaPianificato");
        SalvataggiFrame.salva(this, valoriSalvati);

        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        setVisible(false);
    }//GEN-LAST:event_formWindowClosing

    /**
     * Writes one raw value per line for the current statistic by calling calcola directly, so the
     * file ignores the rounding, percent and cumulative options.
     */
    private void jButtonEsportaCSVActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonEsportaCSVActionPerformed
        //viene invocato il filedialog
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogTitle(testi.getString("CircolatoMain.finestraEsportaCSV"));
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        FileFilter filter = new SimpleFilter(".csv");

        jfc.setFileFilter(filter);

        // The last export directory is remembered in the settings map under "Directory" and reused
        // as the chooser's starting folder.
        if (TrenoMain.defaultData.salvataggi.get("CircolatoSenzaPianificato").get("Directory") != null) {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("CircolatoSenzaPianificato").get("Directory"));
        }

        int response = jfc.showSaveDialog(this);

        if (response == JFileChooser.APPROVE_OPTION) {
            String f = jfc.getSelectedFile().getPath();
            // The extension is appended when missing, so choosing "report" writes "report.csv".
            if (!f.endsWith(".csv")) {
                f += ".csv";
            }
            // The directory is recorded before the file is opened, so it is remembered even if the
            // write then fails.
            TrenoMain.defaultData.salvataggi.get("CircolatoSenzaPianificato").put("Directory", jfc.getSelectedFile().getParentFile());
            // Try-with-resources closes and flushes the stream even when calcola throws; failing
            // to open the file lands in the IOException handler.
            try (PrintStream dst = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)))) {
                // Tokenised exactly as in createDataset, so the export covers the same trains as
                // the chart.
                String[] treniArray = jTextAreaTrainNumbers.getText().trim().split("\\s*[\n,]+\\s*");
                Set<String> treni = new LinkedHashSet<>(Arrays.asList(treniArray));
                treni.remove("");
                //#1 compongo dataset intertempi
                if (jRadioButtonIntertempoPartenza.isSelected() || jRadioButtonIntertempoArrivo.isSelected()) {
                    dst.println("Headway (s)");
                    calcola(treni, value -> dst.printf("%d\n", value));
                } else if (jRadioButtonPercorrenza.isSelected()) {
                    dst.println("Running time (s)");
                    calcola(treni, value -> dst.printf("%d\n", value));
                } else if (jRadioButtonSosta.isSelected()) {
                    dst.println("Stop time");
                    calcola(treni, value -> dst.printf("%d\n", value));
                } else {
                    dst.println("Time");
                    calcola(treni, value -> dst.println(DurationFormatUtils.formatDuration(value * 1000, "HH:mm:ss")));
                }
            } catch (IOException ex) {
                // The user sees a warning dialog, and the remembered directory stays updated.
                TrenoOptionPane.showMessageDialog(this, "Errore in scrittura file", "Errore", TrenoOptionPane.WARNING_MESSAGE);
            }
        }
    }//GEN-LAST:event_jButtonEsportaCSVActionPerformed

    /**
     * Item events fire for both the newly selected and the deselected button, so each handler
     * reacts only to SELECTED to avoid running the update twice.
     */
    private void jRadioButtonPercorrenzaItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonPercorrenzaItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateListCorridoioSelectionMode();
        }
    }//GEN-LAST:event_jRadioButtonPercorrenzaItemStateChanged

    /**
     * The train list is disabled for both headway statistics because calcola never reads the train
     * set in those branches; every other statistic re-enables it.
     */
    private void updateListCorridoioSelectionMode() {
        if (jRadioButtonIntertempoPartenza.isSelected() || jRadioButtonIntertempoArrivo.isSelected()) {
            jTextAreaTrainNumbers.setEnabled(false);
        } else {
            jTextAreaTrainNumbers.setEnabled(true);
        }
    }

    /**
     * Replaces the train list with the trains the database finds between two stations for the
     * selected days and time window, using the same parsing defaults as calcola.
     */
    private void jButtonRefreshTrainNumbersActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonRefreshTrainNumbersActionPerformed
        final int giornoInizio = timeIntervalSource.getGiornoInizioCircolato();
        final int giornoFine = timeIntervalSource.getGiornoFineCircolato();
        final Collection<Integer> giornate = selezioneGiornate(giornoInizio, giornoFine);
        int[] selectedIndices = jListCorridoio.getSelectedIndices();
        int tempoInizio = 0;
        int tempoFine = 86400;
        String tempoInizioString = placeHolderOraInizio.getText();
        if (!tempoInizioString.isEmpty()) {
            try {
                LocalTime localTime = LocalTime.parse(tempoInizioString);
                tempoInizio = localTime.toSecondOfDay();
            } catch (Exception e) {

            }
        }
        String tempoFineString = placeHolderOraFine.getText();
        if (!tempoFineString.isEmpty()) {
            try {
                LocalTime localTime = LocalTime.parse(tempoFineString);
                tempoFine = localTime.toSecondOfDay();
            } catch (Exception e) {

            }
        }

        int firstIndex;
        int lastIndex;
        // A multi-row selection uses its two ends directly, just like
        // getIdPrimaLocalitaSelezionata and getIdUltimaLocalitaSelezionata.
        if (selectedIndices.length > 1) {
            firstIndex = selectedIndices[0];
            lastIndex = selectedIndices[selectedIndices.length - 1];
        } else {
            // A single row is widened to a pair of neighbouring stations; with percorso of size 3,
            // row 1 gives rows 1 and 2, and the last row 3 is moved back to rows 2 and 3 so the
            // pair stays on the corridor.
            firstIndex = selectedIndices[0];
            if (firstIndex == percorso.size()) {
                firstIndex--;
            }
            lastIndex = firstIndex + 1;
        }

        int firstStationId;
        // The same row-to-station mapping as the getId lookups: the extra last row resolves to the
        // destination of the final arc, every other row to the origin of its arc.
        if (firstIndex == percorso.size()) {
            firstStationId = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(firstIndex - 1).idArco).idLocalitaDestinazione;
        } else {
            firstStationId = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(firstIndex).idArco).idLocalitaProvenienza;
        }

        int lastStationId;
        if (lastIndex == percorso.size()) {
            lastStationId = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(lastIndex - 1).idArco).idLocalitaDestinazione;
        } else {
            lastStationId = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(lastIndex).idArco).idLocalitaProvenienza;
        }

        // The direction decides which station is passed first, matching the origin and destination
        // order used by calcola; the result is written one train number per line.
        if (jRadioButtonDirectionDown.isSelected()) {
            jTextAreaTrainNumbers.setText(String.join("\n", con.leggiNumeriTrenoPercorso(firstStationId, lastStationId, giornate, tempoInizio, tempoFine)));
        } else {
            jTextAreaTrainNumbers.setText(String.join("\n", con.leggiNumeriTrenoPercorso(lastStationId, firstStationId, giornate, tempoInizio, tempoFine)));
        }

    }//GEN-LAST:event_jButtonRefreshTrainNumbersActionPerformed

    private void jRadioButtonDirectionDownActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonDirectionDownActionPerformed

    }//GEN-LAST:event_jRadioButtonDirectionDownActionPerformed

    private void jRadioButtonDirectionUpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonDirectionUpActionPerformed
    }//GEN-LAST:event_jRadioButtonDirectionUpActionPerformed

    private void jCheckCumulativeItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckCumulativeItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
        }
    }//GEN-LAST:event_jCheckCumulativeItemStateChanged

    private void jCheckPercentItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckPercentItemStateChanged
        if (evt.getStateChange() == ItemEvent.DESELECTED) {
        }
    }//GEN-LAST:event_jCheckPercentItemStateChanged

    private void jRadioButtonPartenzaItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonPartenzaItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateListCorridoioSelectionMode();
        }
    }//GEN-LAST:event_jRadioButtonPartenzaItemStateChanged

    private void jRadioButtonArrivoItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonArrivoItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateListCorridoioSelectionMode();
        }
    }//GEN-LAST:event_jRadioButtonArrivoItemStateChanged

    private void jRadioButtonSostaItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonSostaItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateListCorridoioSelectionMode();
        }
    }//GEN-LAST:event_jRadioButtonSostaItemStateChanged

    private void jRadioButtonIntertempoPartenzaItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonIntertempoPartenzaItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateListCorridoioSelectionMode();
        }
    }//GEN-LAST:event_jRadioButtonIntertempoPartenzaItemStateChanged

    private void jRadioButtonIntertempoArrivoItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonIntertempoArrivoItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateListCorridoioSelectionMode();
        }
    }//GEN-LAST:event_jRadioButtonIntertempoArrivoItemStateChanged
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroupCategorie;
    private javax.swing.ButtonGroup buttonGroupDirection;
    private javax.swing.ButtonGroup buttonGroupTipoGrafico;
    /**
     * Groups the six statistic radios so at most one is selected; calcola, createDataset and
     * getChartTitle all branch on which one it is.
     */
    private javax.swing.ButtonGroup buttonTipoStatistica;
    private javax.swing.JButton jButtonAggiorna;
    private javax.swing.JButton jButtonEsportaCSV;
    private javax.swing.JButton jButtonRefreshTrainNumbers;
    private javax.swing.JCheckBox jCheckBoxSubtitleShowDOW;
    private javax.swing.JCheckBox jCheckBoxSubtitleShowDates;
    private javax.swing.JCheckBox jCheckBoxSubtitleShowTrains;
    private javax.swing.JCheckBox jCheckCumulative;
    private javax.swing.JCheckBox jCheckDomenica;
    private javax.swing.JCheckBox jCheckGiovedi;
    private javax.swing.JCheckBox jCheckLunedi;
    private javax.swing.JCheckBox jCheckMartedi;
    private javax.swing.JCheckBox jCheckMedia;
    private javax.swing.JCheckBox jCheckMediana;
    private javax.swing.JCheckBox jCheckMercoledi;
    private javax.swing.JCheckBox jCheckPercent;
    private javax.swing.JCheckBox jCheckSabato;
    private javax.swing.JCheckBox jCheckVenerdi;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabelArrotondamento;
    private javax.swing.JLabel jLabelCorridoio;
    private javax.swing.JLabel jLabelListaTreni;
    private javax.swing.JLabel jLabelPercentuali;
    private javax.swing.JLabel jLabelPercentuali1;
    private javax.swing.JList<String> jListCorridoio;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanelGrafico;
    private javax.swing.JRadioButton jRadioButtonArrivo;
    private javax.swing.JRadioButton jRadioButtonDirectionDown;
    private javax.swing.JRadioButton jRadioButtonDirectionUp;
    private javax.swing.JRadioButton jRadioButtonIntertempoArrivo;
    private javax.swing.JRadioButton jRadioButtonIntertempoPartenza;
    private javax.swing.JRadioButton jRadioButtonPartenza;
    private javax.swing.JRadioButton jRadioButtonPercorrenza;
    private javax.swing.JRadioButton jRadioButtonSosta;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JTextArea jTextAreaTrainNumbers;
    private javax.swing.JTextField jTextArrotondamento;
    private javax.swing.JTextField jTextPercentuali;
    private javax.swing.JTextField jTextPercentualiOutput;
    private javax.swing.JTextArea jTextReport;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderOraFine;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderOraInizio;
    // End of variables declaration//GEN-END:variables

    private XYBarDataset dataset;

    /**
     * Holds the single series shown by the chart; addSerie empties and refills it, and the dataset
     * wraps it to give the bars their width.
     */
    private XYSeriesCollection seriesDataset;
    /**
     * Assigned inside createChart during initComponents and used afterwards for every axis,
     * marker, title and subtitle change.
     */
    private JFreeChart jfreechart;
    /**
     * Bucket width in seconds; it also sets the bar width and the minimum auto range of duration
     * charts.
     */
    private int arrotondamento;
    /**
     * Arcs of the corridor in list order; the list shows percorso.size() + 1 stations, and a row
     * index equal to the size means the destination of the last arc.
     */
    private java.util.List<DatiCorridoioArco> percorso;
    /**
     * Database access bound to the scenario; every query method here takes station ids, giornata
     * numbers and, where used, a seconds window.
     */
    private DBConnector con;

    private TrenoBase trenoBase;

    /**
     * Localised texts; the constructor exits the application if the bundle is missing or its
     * version does not match.
     */
    private ResourceBundle testi;
    /**
     * Backs jListCorridoio; compilaCorridoio is the only code that fills it.
     */
    private DefaultListModel<String> lm;

    /**
     * Anchor date for turning giornata numbers into weekdays and into the subtitle dates.
     */
    private Date inizioScenario;
    /**
     * Selects which naming code is used for station descriptions in the corridor list and in chart
     * titles.
     */
    private int idTipoCodice;

    /**
     * Gives access to the infrastructure arc and station maps used to turn corridor rows into
     * station ids and names.
     */
    private final InterfacciaOrario interfacciaOrario;
    private final TimeIntervalSource timeIntervalSource;

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {

    }

    @Override
    public void aggiornaBottoneSalva() {

    }

    /**
     * Fills the list with the origin station of each arc in order, then the destination of the
     * last arc, e.g. arcs A→B and B→C give rows A, B, C.
     */
    private void compilaCorridoio() {
        lm.clear();
        Iterator<DatiCorridoioArco> iDCA = percorso.iterator();
        DatiCorridoioArco dca = new DatiCorridoioArco();
        while (iDCA.hasNext()) {
            dca = iDCA.next();
            // The name is found by taking the arc's origin station id from the arc map, that
            // station's record from the station map, and its description for idTipoCodice.
            String riga = interfacciaOrario.getInfrastruttura().mapLocalita().get(interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaProvenienza).mappaDescrizioni.get(idTipoCodice);
            lm.addElement(riga);
        }

        // After the loop dca holds the last arc, whose destination closes the list so the final
        // station can be selected too.
        if (dca != null) {
            String riga = interfacciaOrario.getInfrastruttura().mapLocalita().get(interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaDestinazione).mappaDescrizioni.get(idTipoCodice);
            lm.addElement(riga);
        }
    }

    /**
     * Returns the Calendar weekday of the scenario start, from 1 for Sunday to 7 for Saturday, in
     * the default time zone.
     */
    private int giornataInizioScenario() {
        Calendar dayOfWeek = new GregorianCalendar();
        dayOfWeek.setTime(inizioScenario);
        return dayOfWeek.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Returns the giornata numbers from giornoInizio to giornoFine whose weekday box is ticked; an
     * end before the start yields an empty set, and a TreeSet keeps them ascending.
     */
    private Collection<Integer> selezioneGiornate(int giornoInizio, int giornoFine) {
        // Returns null when called before the checkboxes exist, as happens if this runs before
        // initComponents.
        if (jCheckLunedi == null) {
            return null;
        }

        // Index 0 is Sunday, matching the weekday order produced by the formula below.
        boolean[] selezioneGiornate = new boolean[7];
        selezioneGiornate[0] = jCheckDomenica.isSelected();
        selezioneGiornate[1] = jCheckLunedi.isSelected();
        selezioneGiornate[2] = jCheckMartedi.isSelected();
        selezioneGiornate[3] = jCheckMercoledi.isSelected();
        selezioneGiornate[4] = jCheckGiovedi.isSelected();
        selezioneGiornate[5] = jCheckVenerdi.isSelected();
        selezioneGiornate[6] = jCheckSabato.isSelected();
        Collection<Integer> giornateOK = new TreeSet<>();
        int giornataInizioScenario = giornataInizioScenario();
        for (int i = 0; i < giornoFine - giornoInizio + 1; i++) {
            // Giornata g maps to weekday index (startWeekday + g - 1) % 7, so giornata 0 has the
            // scenario start's weekday; with a Monday start (2), giornata 0 gives 1 (Monday) and
            // giornata 6 gives 0 (Sunday).
            int giornoSettimanale = (giornataInizioScenario + i + giornoInizio - 1) % 7;
            if (selezioneGiornate[giornoSettimanale]) {
                giornateOK.add(i + giornoInizio);
            }

        }
        return giornateOK;

    }

    /**
     * Saves the rounding text, the statistic choice, the mean flag and both time fields under
     * fixed keys that caricaDati reads back.
     */
    private void salvaDati() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("CircolatoSenzaPianificato");

        // clear() empties the whole shared map first, so any other key it held, including the
        // export "Directory" and whatever SalvataggiFrame.salva stored, is gone until written
        // again.
        valoriSalvati.clear();

        valoriSalvati.put("Arrotondamento", jTextArrotondamento.getText());
        valoriSalvati.put("Partenza", jRadioButtonPartenza.isSelected());
        valoriSalvati.put("Arrivo", jRadioButtonArrivo.isSelected());
        valoriSalvati.put("Sosta", jRadioButtonSosta.isSelected());
        valoriSalvati.put("IntertempoPartenza", jRadioButtonIntertempoPartenza.isSelected());
        valoriSalvati.put("IntertempoArrivo", jRadioButtonIntertempoArrivo.isSelected());
        valoriSalvati.put("Percorrenza", jRadioButtonPercorrenza.isSelected());
        valoriSalvati.put("Media", jCheckMedia.isSelected());
        valoriSalvati.put("OraInizio", placeHolderOraInizio.getText());
        valoriSalvati.put("OraFine", placeHolderOraFine.getText());
    }

    /**
     * Restores the values written by salvaDati; a missing rounding value defaults to "3600", so
     * the first chart uses one-hour buckets.
     */
    private void caricaDati() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("CircolatoSenzaPianificato");
        jTextArrotondamento.setText(valoriSalvati.get("Arrotondamento") != null ? valoriSalvati.get("Arrotondamento").toString() : "3600");
        // The statistic radios share a ButtonGroup, which ignores setSelected(false) on the
        // selected button, so with nothing saved Departure stays selected from the form; of
        // several saved true values, the last one applied wins.
        jRadioButtonPartenza.setSelected(valoriSalvati.get("Partenza") != null ? (boolean) valoriSalvati.get("Partenza") : false);
        jRadioButtonArrivo.setSelected(valoriSalvati.get("Arrivo") != null ? (boolean) valoriSalvati.get("Arrivo") : false);
        jRadioButtonSosta.setSelected(valoriSalvati.get("Sosta") != null ? (boolean) valoriSalvati.get("Sosta") : false);
        jRadioButtonIntertempoPartenza.setSelected(valoriSalvati.get("IntertempoPartenza") != null ? (boolean) valoriSalvati.get("IntertempoPartenza") : false);
        jRadioButtonIntertempoArrivo.setSelected(valoriSalvati.get("IntertempoArrivo") != null ? (boolean) valoriSalvati.get("IntertempoArrivo") : false);
        jRadioButtonPercorrenza.setSelected(valoriSalvati.get("Percorrenza") != null ? (boolean) valoriSalvati.get("Percorrenza") : false);
        jCheckMedia.setSelected(valoriSalvati.get("Media") != null ? (boolean) valoriSalvati.get("Media") : false);
        // Time fields get the saved strings, which are null when nothing has been saved yet.
        placeHolderOraInizio.setText(((String) valoriSalvati.get("OraInizio")));
        placeHolderOraFine.setText(((String) valoriSalvati.get("OraFine")));
    }

}
