/*
 * Builds a comparison window that shows, for each scenario set up in a ConfrontoScenari dialog, a
 * delay statistic per selected locality and timing as a bar chart and a line chart, plus a table
 * with every statistic. The constructor creates both charts on two shared datasets and restores
 * the window and split positions from TrenoMain.defaultData.salvataggi. createDatasets reads the
 * dialog's current controls and gets one DatiConfronto1 per scenario tab from
 * creaListaDatiConfronto. It then fills each scenario's train-passage map, loads
 * ElaborazioneStatistiche lazily per timing, and writes chart values and table cells. The charts
 * must exist before createDatasets, setGraphTitle or updateColors touch them, and closing the
 * window writes the layout back to the same saved-values map.
 */
package com.cymelia.circolato;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFileException;
import com.cymelia.fondamentali.interfacciaFile.ScenarioMismatchException;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.io.File;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Classe che visualizza l'interfaccia con grafici e tabella per le statistiche
 * calcolate in ConfrontoScenari per le localita' selezionate: il grafico a barre e
 * il grafico a linee riportano le localita' sull'asse X e la statistica scelta
 * sull'asse Y, con una serie per ogni scenario da confrontare
 */
public class ConfrontoScenariFormCorridoi extends TrenoFrame implements AcceleratedWindow {

    /**
     * Bound to the bar chart in initComponents; createDatasets clears and refills it, so the chart
     * redraws from it without being rebuilt.
     */
    private DefaultCategoryDataset graficoBarreDataset;
    /**
     * Same role as graficoBarreDataset for the line chart; both datasets always get the same
     * values.
     */
    private DefaultCategoryDataset graficoLineeDataset;
    /**
     * Source of every input: tabs with the scenario panels, statistic-type tab, radio buttons,
     * text fields, selected localities, texts and the schedule interface.
     */
    private ConfrontoScenari confrontoScenari;
    private JFreeChart graficoBarre;
    private JFreeChart graficoLinee;
    private ResourceBundle testi;
    /**
     * Riferimento all'interfaccia del motore orario
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Null means the charts use the generic title key; otherwise the name is inserted into a
     * localized pattern when the charts are created.
     */
    private String graphTitle = null;

    /**
     * The datasets and testi must be assigned before initComponents, because it builds the charts
     * from the datasets and reads their titles and axis labels from testi.
     */
    public ConfrontoScenariFormCorridoi(ConfrontoScenari confrontoScenari) {
        interfacciaOrario = confrontoScenari.interfacciaOrario;
        graficoBarreDataset = new DefaultCategoryDataset();
        graficoLineeDataset = new DefaultCategoryDataset();
        this.confrontoScenari = confrontoScenari;
        testi = confrontoScenari.testi;
        initComponents();
        jSplitPaneMain.setDividerLocation(0.5);
        setTitle(testi.getString("ConfrontoScenari.analisiPerCorridoio"));

        // Creates this class's entry on first opening, so that SalvataggiFrame.carica here and
        // formWindowClosing later always find a map to read and write.
        if (TrenoMain.defaultData.salvataggi.get(ConfrontoScenariFormCorridoi.class.getSimpleName()) == null) {
            TrenoMain.defaultData.salvataggi.put(ConfrontoScenariFormCorridoi.class.getSimpleName(), new HashMap<String, Object>());
        }

        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(ConfrontoScenariFormCorridoi.class.getSimpleName());
        SalvataggiFrame.carica(this, valoriSalvati);
        // Divider positions are saved as pixel Integers under class-name-prefixed keys; on first
        // opening they are absent and the proportional defaults 0.75 and 0.5 are used instead.
        Integer mainDividerLocation = (Integer) valoriSalvati.get(ConfrontoScenariFormCorridoi.class.getSimpleName() + ".mainSplitLocation");
        Integer topDividerLocation = (Integer) valoriSalvati.get(ConfrontoScenariFormCorridoi.class.getSimpleName() + ".topSplitLocation");
        if (mainDividerLocation != null) {
            jSplitPaneMain.setDividerLocation(mainDividerLocation);
        } else {
            jSplitPaneMain.setDividerLocation(0.75);
        }
        if (topDividerLocation != null) {
            jSplitPaneTop.setDividerLocation(topDividerLocation);
        } else {
            jSplitPaneTop.setDividerLocation(0.5);
        }

        new ExcelAdapter(jTableStatistiche);
    }

    /**
     * Stores the title for charts not yet created and retitles existing ones with the raw string,
     * whereas creaGraficoBarre and creaGraficoLinee wrap it in the graficoCorridoioNome pattern.
     */
    void setGraphTitle(String graphTitle) {
        this.graphTitle = graphTitle;
        if (graficoBarre != null) {
            graficoBarre.setTitle(graphTitle);
        }
        if (graficoLinee != null) {
            graficoLinee.setTitle(graphTitle);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Creazione grafici">
    /**
     * Inizializza il grafico di tipo 'bar'
     * @param dataset il dataset con i dati col quale disegnare il diagramma a barre
     * @return il grafico dalla forma specificata
     */
    private JFreeChart creaGraficoBarre(CategoryDataset dataset) {
        // With graphTitle null the generic corridor title is used, otherwise the name becomes
        // argument {0} of the pattern; the three trailing flags turn on the legend and turn off
        // tooltips and URLs.
        graficoBarre = ChartFactory.createBarChart(graphTitle == null ? testi.getString("ConfrontoScenariForm.graficoCorridoio")
                : MessageFormat.format(testi.getString("ConfrontoScenariForm.graficoCorridoioNome"), graphTitle),
                testi.getString("ConfrontoScenariForm.localita"),
                testi.getString("ConfrontoScenari.Ip"), dataset,
                PlotOrientation.VERTICAL, true, false, false);

        graficoBarre.setBackgroundPaint(Color.white);

        // createBarChart builds a CategoryPlot with a NumberAxis range and a BarRenderer, which
        // makes the casts here and below hold.
        CategoryPlot plot = (CategoryPlot) graficoBarre.getPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setRangeGridlinePaint(Color.lightGray);
        NumberAxis rangeAxis = ((NumberAxis) plot.getRangeAxis());

        // tick dell'asse y solo su valori interi
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(false);
        // StandardBarPainter fills bars flatly; with outlines off, bars are plain colored blocks
        // whose color updateColors can set per scenario.
        renderer.setBarPainter(new StandardBarPainter());

        CategoryAxis domainAxis = plot.getDomainAxis();
        // Locality names with their timing suffix can be long, so category labels are rotated
        // vertical to keep them from overlapping.
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);

        return graficoBarre;
    }

    /**
     * Inizializza il grafico di tipo 'line'
     * @param dataset il dataset con i dati col quale disegnare il diagramma a linee
     * @return il grafico dalla forma specificata
     */
    private JFreeChart creaGraficoLinee(CategoryDataset dataset) {
        // Configured like the bar chart except for bar-specific settings; the thicker line strokes
        // are set per series in createDatasets once the series count is known.
        graficoLinee = ChartFactory.createLineChart(graphTitle == null ? testi.getString("ConfrontoScenariForm.graficoCorridoio")
                : MessageFormat.format(testi.getString("ConfrontoScenariForm.graficoCorridoioNome"), graphTitle),
                testi.getString("ConfrontoScenariForm.localita"),
                testi.getString("ConfrontoScenari.Ip"), dataset,
                PlotOrientation.VERTICAL, true, false, false);

        graficoLinee.setBackgroundPaint(Color.white);

        CategoryPlot plot = (CategoryPlot) graficoLinee.getPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setRangeGridlinePaint(Color.lightGray);
        NumberAxis rangeAxis = ((NumberAxis) plot.getRangeAxis());

        // tick dell'asse y solo su valori interi
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);

        return graficoLinee;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Creazione dataset">
    /**
     * Crea i dataset che contengono i dati per la visualizzazione dei grafici e il
     * modello della tabella, calcolando le statistiche per ogni scenario
     * @return false se i dati inseriti non sono validi
     */
    protected boolean createDatasets() {

        // Clearing first keeps repeated calls from mixing series of an earlier run with the new
        // one; it also requires the charts built in initComponents.
        graficoBarreDataset.clear();
        graficoLineeDataset.clear();

        // <editor-fold defaultstate="collapsed" desc="Impostazione assi y grafico">
        // modifica la label sull'asse verticale a seconda della statistica considerata
        // (I, M/M+ oppure Sum)
        if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 0) {
            CategoryPlot xyplot1 = (CategoryPlot) graficoBarre.getPlot();
            xyplot1.getRangeAxis().setLabel(MessageFormat.format(testi.getString("ConfrontoScenariForm.I"), confrontoScenari.getI()));
            CategoryPlot xyplot2 = (CategoryPlot) graficoLinee.getPlot();
            xyplot2.getRangeAxis().setLabel(MessageFormat.format(testi.getString("ConfrontoScenariForm.I"), confrontoScenari.getI()));
        }
        if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 1) {
            // The axis label follows jRadioButtonMediaNN, while the plotted values further down
            // are chosen by jRadioButtonMedia.
            if (confrontoScenari.jRadioButtonMediaNN.isSelected()) {
                CategoryPlot xyplot1 = (CategoryPlot) graficoBarre.getPlot();
                xyplot1.getRangeAxis().setLabel(testi.getString("ConfrontoScenariForm.NNM"));
                CategoryPlot xyplot2 = (CategoryPlot) graficoLinee.getPlot();
                xyplot2.getRangeAxis().setLabel(testi.getString("ConfrontoScenariForm.NNM"));
            } else {
                CategoryPlot xyplot1 = (CategoryPlot) graficoBarre.getPlot();
                xyplot1.getRangeAxis().setLabel(testi.getString("ConfrontoScenariForm.M"));
                CategoryPlot xyplot2 = (CategoryPlot) graficoLinee.getPlot();
                xyplot2.getRangeAxis().setLabel(testi.getString("ConfrontoScenariForm.M"));
            }
        }
        if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 2) {
            CategoryPlot xyplot1 = (CategoryPlot) graficoBarre.getPlot();
            xyplot1.getRangeAxis().setLabel(testi.getString("ConfrontoScenariForm.Sum"));
            CategoryPlot xyplot2 = (CategoryPlot) graficoLinee.getPlot();
            xyplot2.getRangeAxis().setLabel(testi.getString("ConfrontoScenariForm.Sum"));
        }
        // </editor-fold>

        int sogliaRitardoPerStimaTop = Integer.MAX_VALUE,
        sogliaRitardoPerStimaBottom = Integer.MIN_VALUE;
        try {
            sogliaRitardoPerStimaBottom = Integer.parseInt(confrontoScenari.jTextArriviSosteBottom.getText());
        } catch (NumberFormatException ex) {
        }
        try {
            sogliaRitardoPerStimaTop = Integer.parseInt(confrontoScenari.jTextArriviSosteTop.getText());
        } catch (NumberFormatException ex) {
        }

        // Null means creaListaDatiConfronto has already shown a warning, so this simply stops
        // without touching the table.
        List<DatiConfronto1> listaDatiScenario = creaListaDatiConfronto();
        if (listaDatiScenario == null) {
            return false;
        }

        // One string per selected locality, in the same order as localitaSelezionate, holding the
        // letters A, S and D for arrival, stop and departure.
        String[] tipiQuery = confrontoScenari.getTipiQuery();

        // <editor-fold defaultstate="collapsed" desc="Tabella con tutti i dati relativi al confronto">
        // acquisizione delle stazioni selezionate, insieme con i tipi di query (a/s/d)
        Map<Integer, String> mapLocalita = new HashMap<Integer, String>();
        // Descriptions are taken in the chosen code type and become the chart category names and
        // table row labels.
        IDatiTipoCodice tipoCodice = confrontoScenari.tipoCodice;
        for (int idLoc : confrontoScenari.localitaSelezionate) {
            mapLocalita.put(idLoc, interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc).getDescrizione(tipoCodice));
        }

        // per ogni scenario una colonna per ogni indice I richiesto, piu' una per M, una per M+ e una per Sum
        int numeroScenari = confrontoScenari.jTabbedScenari.getComponentCount();
        DefaultTableModel tableModel = new DefaultTableModel();
        int numeroColonne = confrontoScenari.jTextIndicatoriI.getText().split(",").length;
        numeroColonne += 3;
        numeroColonne *= numeroScenari;
        // una riga per ogni checkbox selezionata (arrivo/sosta/partenza), piu' due righe di intestazione

        int numeroRighe = confrontoScenari.tableModelSelezioneStatisticheLocalita.getNumeroCheckBoxSelezionate();
        // Column 0 holds row labels; rows 0 and 1 are headers with the scenario name and the
        // statistic name, so data starts at row 2.
        tableModel.setColumnCount(numeroColonne + 1);
        tableModel.setRowCount(numeroRighe + 2);

        // colonnaAttuale is the first column of the current scenario's block and moves right by
        // one block per scenario; riga is reset to 2 for each scenario.
        int colonnaAttuale = 1, riga = 2;

        // Parallel lists with one entry per table row in display order: listLocalita holds the
        // locality id and tipoQuery its timing code, 1 departure, 2 arrival, 3 stop.
        LinkedList<Integer> listLocalita = new LinkedList<Integer>();
        LinkedList<Integer> tipoQuery = new LinkedList<Integer>();
        Iterator iInt = confrontoScenari.localitaSelezionate.iterator();
        // Walks selected localities and query strings in step, stopping at the shorter. For
        // example "AD" for a station adds two rows, "(a)" then departure, and appends two entries
        // to each list.
        for (int localitaCorrente = 0; iInt.hasNext() && localitaCorrente < tipiQuery.length; localitaCorrente++) {
            int idLoc = (Integer) iInt.next();
            String stazione = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc).getDescrizione(tipoCodice);
            if (tipiQuery[localitaCorrente].contains("A")) {
                listLocalita.add(idLoc);
                tipoQuery.add(2);
                tableModel.setValueAt(stazione + " (a)", riga, 0);
                riga++;
            }
            if (tipiQuery[localitaCorrente].contains("S")) {
                listLocalita.add(idLoc);
                tipoQuery.add(3);
                tableModel.setValueAt(stazione + " (s)", riga, 0);
                riga++;
            }
            if (tipiQuery[localitaCorrente].contains("D")) {
                listLocalita.add(idLoc);
                tipoQuery.add(1);
                tableModel.setValueAt(stazione + ' ' + testi.getString("ConfrontoScenari.dep"), riga, 0);
                riga++;
            }
        }
        // Resets to the first data row so the per-scenario loop writes its values on the rows
        // labeled above.
        riga = 2;
        // </editor-fold>

        // per ogni scenario calcola i passaggi dei treni nelle localita' e le relative statistiche
        for (DatiConfronto1 datiScenario : listaDatiScenario) {
            // datiScenario.mapStazioneTrenoPassaggio contiene per ogni localita' il passaggio di ogni treno

            for (int idLocalita : mapLocalita.keySet()) {

                // For one scenario and locality, maps each listed train to the passage it makes
                // there; trains not found are left out.
                Map<IDTreno, Integer> mapTrenoPassaggio = new HashMap<IDTreno, Integer>();

                for (String numeroTreno : datiScenario.listTreni) {
                    // recupera l'id_treno partendo dal numero di treno attraverso l'interfaccia file
                    // di datiScenario
                    if (datiScenario.nomeFile != null) {
                        // File scenarios resolve the number and the passage through that
                        // scenario's own file interface; a number unknown to the file yields null
                        // and is skipped.
                        IDTreno idTreno = datiScenario.interfacciaFile.leggiIDTrenoDaNumero(numeroTreno);
                        if (idTreno != null) {
                            int passaggio = datiScenario.interfacciaFile.leggiPassaggio(idTreno, idLocalita, 1);
                            mapTrenoPassaggio.put(idTreno, passaggio);
                        }
                    // recupera l'id_treno partendo dal numero di treno attraverso l'interfaccia orario
                    } else {
                        // Scenarios without a file use the current schedule, and the passage is
                        // that of the train's first occurrence of the locality; a null dpl means
                        // the train does not pass it.
                        IDTreno idTreno = confrontoScenari.interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
                        if (idTreno != null) {
                            // recupera i dati del treno nella prima occorrenza della localita'
                            DatiPercorsoLocalita dpl = confrontoScenari.interfacciaOrario.getViste().leggiDatiTrenoPrimaLocalita(idTreno, idLocalita);
                            if (dpl != null) {
                                mapTrenoPassaggio.put(idTreno, dpl.passaggio);
                            }
                        }
                    }
                }

                // Replaces any earlier map for the locality, so the per-locality passage data
                // always reflect this run's train list.
                datiScenario.mapStazioneTrenoPassaggio.put(idLocalita, mapTrenoPassaggio);
            }

            // per ogni timing (A/S/D) richiesto, carica le statistiche non ancora elaborate
            for (int tQuery : tipoQuery) {

                // carica i dati
                if (((confrontoScenari.tableModelSelezioneStatisticheLocalita.almenoUnaPartenzaSelezionata() && tQuery == 1)
                        || (confrontoScenari.tableModelSelezioneStatisticheLocalita.almenoUnArrivoSelezionato() && tQuery == 2)
                        || (confrontoScenari.tableModelSelezioneStatisticheLocalita.almenoUnaFermataSelezionata() && tQuery == 3))
                        && datiScenario.elaborazioneStatistiche[tQuery] == null) {
                    datiScenario.elaborazioneStatistiche[tQuery] = new ElaborazioneStatistiche();
                    // One load is given the passages of every locality in
                    // mapStazioneTrenoPassaggio, so the statistic maps read below return values
                    // keyed by locality id for all rows.
                    datiScenario.elaborazioneStatistiche[tQuery].caricaDati(datiScenario.interfacciaFile, confrontoScenari.con, confrontoScenari.interfacciaOrario,
                            datiScenario.mapStazioneTrenoPassaggio, tQuery,
                            datiScenario.giornoInizio, datiScenario.giornoFine, datiScenario.giornateOK,
                            sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom);
                }


            }

            // tipoQuery.size() coincide con listLocalita.size()
            for (int qq = 0; qq < tipoQuery.size(); qq++) {
                int idLocalita = listLocalita.get(qq).intValue(),
                        tipQuery = tipoQuery.get(qq).intValue();

                String tipoQueryString = null;
                // The suffix matches the row labels, so a chart category reads the same as its
                // table row.
                switch (tipQuery) {
                    case 1:
                        tipoQueryString = " " + testi.getString("ConfrontoScenari.dep");
                        break;
                    case 2:
                        tipoQueryString = " (a)";
                        break;
                    case 3:
                        tipoQueryString = " (s)";
                        break;
                    default:
                        tipoQueryString = "errore";
                }

                // statistica per bar-chart / line-chart (una sola)
                if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 0) {
                    // A null index stops the whole build; values already added to the datasets for
                    // earlier rows or scenarios stay in them.
                    Integer indiceI = confrontoScenari.getIndiceI(this);
                    if (indiceI == null) return false;
                    Map<Integer, Double> statisticaI = datiScenario.elaborazioneStatistiche[tipQuery].statisticaI(indiceI, datiScenario.taglioCode);
                    // The scenario name is the series (row key) and locality plus suffix the
                    // category, so each scenario draws one bar or line point per row; a missing
                    // value is added as null and leaves a gap.
                    graficoBarreDataset.addValue(statisticaI.get(idLocalita), datiScenario.nomeScenario, mapLocalita.get(idLocalita) + tipoQueryString); // statistica I in ogni localita'
                    graficoLineeDataset.addValue(statisticaI.get(idLocalita), datiScenario.nomeScenario, mapLocalita.get(idLocalita) + tipoQueryString); // statistica I in ogni localita'
                }

                // statistica per bar-chart / line-chart (una sola)
                if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 1) {
                    Map<Integer, Double> statisticaM = null;
                    // Selected plots the mean over all delays; otherwise only non-negative delays
                    // are averaged.
                    if (confrontoScenari.jRadioButtonMedia.isSelected()) {
                        // tutti i ritardi
                        statisticaM = datiScenario.elaborazioneStatistiche[tipQuery].statisticaM(datiScenario.taglioCode);
                    } else {
                        // solo i ritardi non negativi
                        statisticaM = datiScenario.elaborazioneStatistiche[tipQuery].statisticaMNonNeg(datiScenario.taglioCode);
                    }
                    graficoBarreDataset.addValue(statisticaM.get(idLocalita), datiScenario.nomeScenario, mapLocalita.get(idLocalita) + tipoQueryString); // statistica M in ogni localita'
                    graficoLineeDataset.addValue(statisticaM.get(idLocalita), datiScenario.nomeScenario, mapLocalita.get(idLocalita) + tipoQueryString); // statistica M in ogni localita'
                }

                // statistica per bar-chart / line-chart (una sola)
                if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 2) {
                    Map<Integer, Double> statisticaSum = datiScenario.elaborazioneStatistiche[tipQuery].statisticaSum(datiScenario.taglioCode);
                    graficoBarreDataset.addValue(statisticaSum.get(idLocalita), datiScenario.nomeScenario, mapLocalita.get(idLocalita) + tipoQueryString); // statistica sum in ogni localita'
                    graficoLineeDataset.addValue(statisticaSum.get(idLocalita), datiScenario.nomeScenario, mapLocalita.get(idLocalita) + tipoQueryString); // statistica sum in ogni localita'
                }


                // inserimento dati nella tabella: indici I, M, M+ e Sum per ogni localita'
                int colonnaAttualeTemp = colonnaAttuale;
                // With "50,80" and colonnaAttuale 6 the cells go to columns 6 (I50) and 7 (I80),
                // then M at 8, M+ at 9 and Sum at 10.
                if (!confrontoScenari.jTextIndicatoriI.getText().isEmpty()) {
                    String[] indicatoriI = confrontoScenari.jTextIndicatoriI.getText().split(",");
                    try {
                        for (int x = 0; x < indicatoriI.length; x++) {
                            int indice = Integer.parseInt(indicatoriI[x]);
                            Map<Integer, Double> statisticaI = datiScenario.elaborazioneStatistiche[tipQuery].statisticaI(indice, datiScenario.taglioCode);
                            tableModel.setValueAt(datiScenario.nomeScenario, 0, colonnaAttualeTemp);
                            tableModel.setValueAt(testi.getString("ConfrontoScenari.Ii") + indice, 1, colonnaAttualeTemp);
                            Double valoreI = statisticaI.get(idLocalita);
                            if (valoreI != null) {
                                // Values are rounded to whole numbers for the table; a locality
                                // with no value leaves its cell empty.
                                tableModel.setValueAt(Math.round(valoreI), riga, colonnaAttualeTemp);
                            }
                            colonnaAttualeTemp++;
                        }
                    } catch (NumberFormatException ex) {
                        // A non-integer entry aborts the build after the warning, and chart values
                        // added so far are not cleared.
                        TrenoOptionPane.showMessageDialog(this, testi.getString("ConfrontoScenariForm.erroreNumero"), "", JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                }

                // M, M+ and Sum are filled for every row and scenario regardless of which
                // statistic the charts show.
                Map<Integer, Double> statisticaM = datiScenario.elaborazioneStatistiche[tipQuery].statisticaM(datiScenario.taglioCode);
                tableModel.setValueAt(datiScenario.nomeScenario, 0, colonnaAttualeTemp);
                tableModel.setValueAt(testi.getString("ConfrontoScenari.Mi"), 1, colonnaAttualeTemp);
                Double valoreM = statisticaM.get(idLocalita);
                if (valoreM != null) {
                    tableModel.setValueAt(Math.round(valoreM), riga, colonnaAttualeTemp);
                }
                colonnaAttualeTemp++;

                Map<Integer, Double> statisticaMnn = datiScenario.elaborazioneStatistiche[tipQuery].statisticaMNonNeg(datiScenario.taglioCode);
                tableModel.setValueAt(datiScenario.nomeScenario, 0, colonnaAttualeTemp);
                tableModel.setValueAt("M+", 1, colonnaAttualeTemp);
                Double valoreMnn = statisticaMnn.get(idLocalita);
                if (valoreMnn != null) {
                    tableModel.setValueAt(Math.round(valoreMnn), riga, colonnaAttualeTemp);
                }
                colonnaAttualeTemp++;

                Map<Integer, Double> statisticaSum = datiScenario.elaborazioneStatistiche[tipQuery].statisticaSum(datiScenario.taglioCode);
                tableModel.setValueAt(datiScenario.nomeScenario, 0, colonnaAttualeTemp);
                tableModel.setValueAt(testi.getString("ConfrontoScenari.Sum"), 1, colonnaAttualeTemp);
                Double valoreSum = statisticaSum.get(idLocalita);
                if (valoreSum != null) {
                    tableModel.setValueAt(Math.round(valoreSum), riga, colonnaAttualeTemp);
                }
                colonnaAttualeTemp++;

                riga++;
            }
            // riga returns to the first data row for the next scenario, and colonnaAttuale skips
            // one block; the width must match the per-scenario count used to size the table.
            riga = 2;
            colonnaAttuale += confrontoScenari.jTextIndicatoriI.getText().split(",").length + 3; // 3 = M+ + M + Sum
        }
        // linee del grafico piu' spesse
        Stroke strk = new BasicStroke(3.0F);
        // Every series gets the 3-pixel stroke; it is applied after filling because the series
        // count is only known then.
        CategoryPlot plot = (CategoryPlot) graficoLinee.getPlot();
        CategoryItemRenderer renderer = plot.getRenderer();
        for (int x = 0; x < graficoLineeDataset.getRowCount(); x++) {
            renderer.setSeriesStroke(x, strk);
        }
        // The freshly built model replaces the previous one; default headers are blanked because
        // rows 0 and 1 already carry the scenario and statistic names.
        jTableStatistiche.setModel(tableModel);
        // rimuove le intestazioni di default delle colonne
        for (int x = 0; x < jTableStatistiche.getColumnCount(); x++) {
            jTableStatistiche.getColumnModel().getColumn(x).setHeaderValue("");
        }

        ((ChartPanel) jPanelGraficoBarre).setMinimumDrawWidth(0);
        ((ChartPanel) jPanelGraficoBarre).setMinimumDrawHeight(0);
        ((ChartPanel) jPanelGraficoBarre).setMaximumDrawWidth(7680);
        ((ChartPanel) jPanelGraficoBarre).setMaximumDrawHeight(4320);
        ((ChartPanel) jPanelGraficoLinee).setMinimumDrawWidth(0);
        ((ChartPanel) jPanelGraficoLinee).setMinimumDrawHeight(0);
        ((ChartPanel) jPanelGraficoLinee).setMaximumDrawWidth(7680);
        ((ChartPanel) jPanelGraficoLinee).setMaximumDrawHeight(4320);
        return true;
    }
    // </editor-fold>

    private void initComponents() {

        jSplitPaneMain = new JSplitPane();
        jPanel1 = new javax.swing.JPanel();
        jSplitPaneTop = new JSplitPane();
        // Creating the charts here also assigns the graficoBarre and graficoLinee fields, which
        // createDatasets, setGraphTitle and updateColors dereference.
        jPanelGraficoBarre = new ChartPanel(creaGraficoBarre(graficoBarreDataset));
        jPanelGraficoLinee = new ChartPanel(creaGraficoLinee(graficoLineeDataset));
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableStatistiche = new javax.swing.JTable();

        // Disposal happens on close, but the listener runs formWindowClosing first, so the layout
        // is saved before the window goes away.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {

            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // These pixel values are only initial; the constructor overrides both dividers with saved
        // or proportional positions after initComponents returns.
        jSplitPaneMain.setDividerLocation(300);
        jSplitPaneMain.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPaneMain.setResizeWeight(0.5);

        jSplitPaneTop.setDividerLocation(40);
        jSplitPaneTop.setPreferredSize(new java.awt.Dimension(600, 400));

        javax.swing.GroupLayout jPanelGraficoBarreLayout = new javax.swing.GroupLayout(jPanelGraficoBarre);
        jPanelGraficoBarre.setLayout(jPanelGraficoBarreLayout);
        jPanelGraficoBarreLayout.setHorizontalGroup(
            jPanelGraficoBarreLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jPanelGraficoBarreLayout.setVerticalGroup(
            jPanelGraficoBarreLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        jSplitPaneTop.setLeftComponent(jPanelGraficoBarre);

        javax.swing.GroupLayout jPanelGraficoLineeLayout = new javax.swing.GroupLayout(jPanelGraficoLinee);
        jPanelGraficoLinee.setLayout(jPanelGraficoLineeLayout);
        jPanelGraficoLineeLayout.setHorizontalGroup(
            jPanelGraficoLineeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jPanelGraficoLineeLayout.setVerticalGroup(
            jPanelGraficoLineeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        jSplitPaneTop.setRightComponent(jPanelGraficoLinee);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPaneTop, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPaneTop, javax.swing.GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE)
        );

        jSplitPaneMain.setLeftComponent(jPanel1);

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // The table starts with no rows or columns and is filled only when createDatasets installs
        // its own model.
        jTableStatistiche.setModel(new javax.swing.table.DefaultTableModel(new Object[][]{}, new String[]{}));
        jScrollPane1.setViewportView(jTableStatistiche);

        jSplitPaneMain.setRightComponent(jScrollPane1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPaneMain)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPaneMain, javax.swing.GroupLayout.DEFAULT_SIZE, 551, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Writes to the map the constructor created and loaded from, so a reopened window gets the
     * same size and dividers; evt is not used, which lets close() pass null.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {

        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(ConfrontoScenariFormCorridoi.class.getSimpleName());
        SalvataggiFrame.salva(this, valoriSalvati);
        // Stored as Integer pixel positions, the type the constructor casts them back to.
        valoriSalvati.put(ConfrontoScenariFormCorridoi.class.getSimpleName() + ".mainSplitLocation", jSplitPaneMain.getDividerLocation());
        valoriSalvati.put(ConfrontoScenariFormCorridoi.class.getSimpleName() + ".topSplitLocation", jSplitPaneTop.getDividerLocation());
        dispose();
    }

    /**
     * Crea la lista dei dati di confronto, uno per ogni scenario, a partire dai pannelli
     * dei singoli scenari
     * @return la lista dei dati di confronto, oppure null in caso di dati non validi o
     * di errore nella lettura di un file
     */
    private List<DatiConfronto1> creaListaDatiConfronto() {
        // One entry per scenario tab in tab order, which also sets the series order in the charts;
        // any invalid tab discards the whole list after a warning and returns null.
        List<DatiConfronto1> listaDatiScenario = new ArrayList<DatiConfronto1>();
        for (int x = 0; x < confrontoScenari.jTabbedScenari.getComponentCount(); x++) {
            // Every tab of jTabbedScenari is expected to be a PanelDatiScenario.
            PanelDatiScenario pds = (PanelDatiScenario) confrontoScenari.jTabbedScenari.getComponentAt(x);
            try {
                DatiConfronto1 datiConfronto = new DatiConfronto1();
                datiConfronto.nomeScenario = pds.jTextEtichetta.getText();
                // An empty label becomes the localized word for scenario plus the 1-based tab
                // position, e.g. "... 2" for the second tab.
                if (datiConfronto.nomeScenario.equals("")) {
                    datiConfronto.nomeScenario = testi.getString("ConfrontoScenari.scenario") + ' ' + (x + 1);
                }
                if (pds.isUsaFile()) {
                    datiConfronto.nomeFile = pds.jTextNomeFile.getText();
                } else {
                    datiConfronto.nomeFile = null;
                }
                // An empty cut field means no cut (Integer.MAX_VALUE); non-numeric text throws
                // NumberFormatException, caught below.
                String tc = pds.jTextTaglioCode.getText();
                if (tc.isEmpty()) {
                    datiConfronto.taglioCode = Integer.MAX_VALUE;
                } else {
                    datiConfronto.taglioCode = Integer.parseInt(tc);
                }

                // scenario senza file: lista treni e giornate determinate al momento
                if (datiConfronto.nomeFile == null) {
                    // Without a file, trains and day range come from the panel, and the weekday
                    // filter is computed below against the current schedule's start date.
                    datiConfronto.listTreni.addAll(pds.getNumeriTrenoSelezionatiAsList(false, null));
                    Date dataInizioScenario = confrontoScenari.trenoBase.datiScenario.dataInizio;
                    datiConfronto.giornoInizio = pds.getGiornoCircolatoDa();
                    datiConfronto.giornoFine = pds.getGiornoCircolatoA();

                    // acquisizione dei giorni della settimana e costruzione array con i giorni per i quali generare la statistica
                    boolean[] selezioneGiornate = new boolean[7];

                    // selezioneGiornate runs Monday at index 0 to Sunday at index 6, unlike
                    // Calendar, which numbers Sunday 1 to Saturday 7.
                    selezioneGiornate[0] = pds.jCheckLunedi.isSelected();
                    selezioneGiornate[1] = pds.jCheckMartedi.isSelected();
                    selezioneGiornate[2] = pds.jCheckMercoledi.isSelected();
                    selezioneGiornate[3] = pds.jCheckGiovedi.isSelected();
                    selezioneGiornate[4] = pds.jCheckVenerdi.isSelected();
                    selezioneGiornate[5] = pds.jCheckSabato.isSelected();
                    selezioneGiornate[6] = pds.jCheckDomenica.isSelected();

                    // costruisce array delle giornate a partire da Da e A
                    datiConfronto.giornateOK = new boolean[(datiConfronto.giornoFine - datiConfronto.giornoInizio + 1)];
                    // genera il Calendar con la data da cui parte lo scenario
                    Calendar dayOfWeek = new GregorianCalendar();
                    dayOfWeek.setTime(dataInizioScenario);
                    // Weekday of the scenario's start date as Calendar.DAY_OF_WEEK, 1 Sunday to 7
                    // Saturday.
                    int giornataInizioScenario = dayOfWeek.get(Calendar.DAY_OF_WEEK);
                    // scorre i giorni da considerare per la statistica
                    int giornoSettimanale;
                    // giornateOK[i] marks whether day giornoInizio + i is kept. With the start
                    // date on a Wednesday (4) and giornoInizio 0, i = 0 gives (4+0+0-1)%7 = 3,
                    // case 4, Wednesday; each step of i moves one weekday, wrapping from Saturday
                    // to Sunday. A negative remainder falls to default and marks the day false.
                    for (int i = 0; i < (datiConfronto.giornoFine - datiConfronto.giornoInizio + 1); i++) {
                        giornoSettimanale = (giornataInizioScenario + i + datiConfronto.giornoInizio - 1) % 7;
                        switch (giornoSettimanale + 1) {
                            case 1: // sunday
                                datiConfronto.giornateOK[i] = selezioneGiornate[6];
                                break;
                            case 2: // monday
                                datiConfronto.giornateOK[i] = selezioneGiornate[0];
                                break;
                            case 3: // tuesday
                                datiConfronto.giornateOK[i] = selezioneGiornate[1];
                                break;
                            case 4: // wednesday
                                datiConfronto.giornateOK[i] = selezioneGiornate[2];
                                break;
                            case 5: // thursday
                                datiConfronto.giornateOK[i] = selezioneGiornate[3];
                                break;
                            case 6: // friday
                                datiConfronto.giornateOK[i] = selezioneGiornate[4];
                                break;
                            case 7: // saturday
                                datiConfronto.giornateOK[i] = selezioneGiornate[5];
                                break;
                            default:
                                datiConfronto.giornateOK[i] = false;
                        }
                    }
                } // scenario con file: dati letti dal file
                else {
                    // A file scenario loads its file once here; the loaded interface is reused for
                    // train lookup and for every statistics load of this run.
                    datiConfronto.interfacciaFile = InterfacciaFile.createNew(new File(pds.jTextNomeFile.getText()), interfacciaOrario, true);

                    try {
                        datiConfronto.interfacciaFile.caricaFile();
                    } catch (InterfacciaFileException ex) {
                        Logger.getLogger(ConfrontoScenariFormCorridoi.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                        TrenoOptionPane.showMessageDialog(this, testi.getString("ConfrontoScenari.erroreFile"), "", JOptionPane.WARNING_MESSAGE);
                        return null;
                    } catch (ScenarioMismatchException ex) {
                        Logger.getLogger(ConfrontoScenariFormRete.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                        TrenoOptionPane.showMessageDialog(this, testi.getString("ConfrontoScenari.erroreScenarioMismatch"), "", JOptionPane.WARNING_MESSAGE);
                        return null;
                    }

                    // Train numbers are selected through the file interface; this branch does not
                    // build a weekday filter.
                    datiConfronto.listTreni.addAll(pds.getNumeriTrenoSelezionatiAsList(true, datiConfronto.interfacciaFile));
                    datiConfronto.giornoInizio = pds.getGiornoCircolatoDa();
                    datiConfronto.giornoFine = pds.getGiornoCircolatoA();
                }

                listaDatiScenario.add(datiConfronto);
            } catch (NumberFormatException ex) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ConfrontoScenariForm.erroreNumero"), "", JOptionPane.WARNING_MESSAGE);
                return null;
            } catch (NegativeArraySizeException ex) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ConfrontoScenariForm.erroreNumero"), "", JOptionPane.WARNING_MESSAGE);
                return null;
            }
        }
        return listaDatiScenario;
    }

    /**
     * Does nothing for this window.
     */
    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    /**
     * Takes the same path as the close button: saves layout and disposes; the null event is fine
     * since formWindowClosing ignores it.
     */
    @Override
    public void close() {
        formWindowClosing(null);
    }

    /**
     * Series x is painted with tab x's color; series appear in the datasets in tab order because
     * createDatasets adds scenarios in that order. A null color leaves the renderer's default for
     * that series.
     */
    void updateColors() {
        CategoryPlot barrePlot = (CategoryPlot) graficoBarre.getPlot();
        CategoryPlot lineePlot = (CategoryPlot) graficoLinee.getPlot();

        CategoryItemRenderer barreRenderer = barrePlot.getRenderer();
        CategoryItemRenderer lineeRenderer = lineePlot.getRenderer();
        for (int x = 0; x < confrontoScenari.jTabbedScenari.getComponentCount(); x++) {
            PanelDatiScenario pds = (PanelDatiScenario) confrontoScenari.jTabbedScenari.getComponentAt(x);
            Color colore = pds.coloreScenario.getColore();
            if (colore != null) {
                barreRenderer.setSeriesPaint(x, colore);
                lineeRenderer.setSeriesPaint(x, colore);
            }
        }
    }

    // Variables declaration - do not modify
    private javax.swing.JPanel jPanel1;
    /**
     * Holds a ChartPanel, which the casts at the end of createDatasets depend on.
     */
    private JPanel jPanelGraficoBarre;           // grafico con diagramma a barre
    private JPanel jPanelGraficoLinee;           // grafico con diagramma a linee
    private JSplitPane jSplitPaneMain;
    private JSplitPane jSplitPaneTop;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTableStatistiche;
    // End of variables declaration
}
