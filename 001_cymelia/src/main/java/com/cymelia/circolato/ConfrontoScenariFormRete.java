/*
 * Compares several timetable scenarios over a chosen set of stations, one time slot at a time, and
 * shows the result as a table, a bar chart and a line chart. createDatasets reads every parameter
 * from the shared ConfrontoScenari panel and builds one DatiConfronto3 per scenario tab through
 * creaListaDatiConfronto. It then cuts each train's route down to the selected stations and has
 * ElaborazioneStatisticheRete compute one statistic per slot. The same values go into both chart
 * datasets and the table. Window state lives in TrenoMain.defaultData.salvataggi under one key,
 * which the constructor creates before formWindowClosing can read it.
 */
package com.cymelia.circolato;

import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.FasciaOraria;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFileException;
import com.cymelia.fondamentali.interfacciaFile.ScenarioMismatchException;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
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

public class ConfrontoScenariFormRete extends TrenoFrame implements AcceleratedWindow {
    /**
     * Both datasets are cleared and filled in the same loop with the same values, so the two
     * charts always show the same numbers in different forms.
     */
    private DefaultCategoryDataset graficoBarreDataset;
    private DefaultCategoryDataset graficoLineeDataset;
    /**
     * Supplies every input this window reads: text fields, radio buttons, scenario tabs, selected
     * stations, resource texts and the connection passed on to the statistics.
     */
    private ConfrontoScenari confrontoScenari;
    /**
     * Assigned as a side effect of the creaGrafico methods during initComponents; createDatasets
     * and updateColors read their plots, so they must not run before initComponents.
     */
    private JFreeChart graficoBarre;
    private JFreeChart graficoLinee;
    private ResourceBundle testi;
    private OraParser oraParser;
    private InterfacciaOrario interfacciaOrario;

    public ConfrontoScenariFormRete(ConfrontoScenari confrontoScenari) {
        interfacciaOrario = confrontoScenari.interfacciaOrario;
        graficoBarreDataset = new DefaultCategoryDataset();
        graficoLineeDataset = new DefaultCategoryDataset();
        this.confrontoScenari = confrontoScenari;
        testi = confrontoScenari.testi;
        oraParser = new StandardOraParser();
        // testi and both datasets must already be set here, because building the charts reads axis
        // labels from testi and binds each chart to its dataset.
        initComponents();
        jSplitPaneMain.setDividerLocation(0.5);
        setTitle(testi.getString("ConfrontoScenari.analisiPerRete"));

        // Creates the per-window map on first opening, so the reads below and the write in
        // formWindowClosing always find a map under this key.
        if (TrenoMain.defaultData.salvataggi.get("ConfrontoScenariFormRete") == null)
            TrenoMain.defaultData.salvataggi.put("ConfrontoScenariFormRete", new HashMap<>());
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ConfrontoScenariFormRete");
        SalvataggiFrame.carica(this, valoriSalvati);
        // These are pixel positions stored as Integer by formWindowClosing; on first opening they
        // are absent and the proportional defaults 0.75 and 0.5 are used instead.
        Integer mainDividerLocation = (Integer) valoriSalvati.get("ConfrontoScenariFormRete.mainSplitLocation");
        Integer topDividerLocation = (Integer) valoriSalvati.get("ConfrontoScenariFormRete.topSplitLocation");
        if (mainDividerLocation != null)
            jSplitPaneMain.setDividerLocation(mainDividerLocation);
        else
            jSplitPaneMain.setDividerLocation(0.75);
        if (topDividerLocation != null)
            jSplitPaneTop.setDividerLocation(topDividerLocation);
        else
            jSplitPaneTop.setDividerLocation(0.5);
        // Attached to this JTable instance; createDatasets later replaces only the table's model,
        // never the table itself.
        new ExcelAdapter(jTableStatistiche);
    }

    /**
     * Builds a vertical bar chart with a legend but without tooltips or URLs, and stores it in
     * graficoBarre as well as returning it. Integer tick units keep the value axis labels whole.
     * Category labels are rotated 90 degrees so long slot labels fit. StandardBarPainter draws
     * flat bars instead of the default gradient.
     */
    private JFreeChart creaGraficoBarre(CategoryDataset dataset) {
        graficoBarre = ChartFactory.createBarChart("", testi.getString("ConfrontoScenariForm.fasciaOraria"), testi.getString("ConfrontoScenari.Ip"), dataset, PlotOrientation.VERTICAL, true, false, false);
        graficoBarre.setBackgroundPaint(Color.white);
        CategoryPlot plot = (CategoryPlot) graficoBarre.getPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setRangeGridlinePaint(Color.lightGray);
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(false);
        renderer.setBarPainter(new StandardBarPainter());
        CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
        return graficoBarre;
    }

    /**
     * Same setup as the bar chart but as a line chart, kept in graficoLinee; it has no bar
     * renderer, so no outline or painter settings apply.
     */
    private JFreeChart creaGraficoLinee(CategoryDataset dataset) {
        graficoLinee = ChartFactory.createLineChart("", testi.getString("ConfrontoScenariForm.fasciaOraria"), testi.getString("ConfrontoScenari.Ip"), dataset, PlotOrientation.VERTICAL, true, false, false);
        graficoLinee.setBackgroundPaint(Color.white);
        CategoryPlot plot = (CategoryPlot) graficoLinee.getPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setRangeGridlinePaint(Color.lightGray);
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
        return graficoLinee;
    }

    /**
     * Rebuilds the table and both datasets from the current panel settings. Returns false when a
     * scenario cannot be read or no index is available, and true after everything is filled. The
     * units are mixed: divisione in minutes, oraInizio and durata in hours, and slot bounds
     * converted to seconds.
     */
    protected boolean createDatasets() {
        graficoBarreDataset.clear();
        graficoLineeDataset.clear();
        // These three parse without a catch, so non-numeric text makes the NumberFormatException
        // leave this method.
        int divisione = Integer.parseInt(confrontoScenari.jTextDivisione.getText());
        int oraInizio = Integer.parseInt(confrontoScenari.jTextOraInizio.getText());
        int durata = Integer.parseInt(confrontoScenari.jTextDurata.getText());
        List<DatiConfronto3> listaDatiConfronto = creaListaDatiConfronto(oraInizio, divisione);
        if (listaDatiConfronto == null) return false;

        DefaultTableModel tableModel = new DefaultTableModel();
        int numeroScenari = listaDatiConfronto.size();
        tableModel.setColumnCount(numeroScenari * 2 + 1);
        // Example: durata 3 and divisione 20 give 180 / 20 = 9 slots; integer division drops a
        // partial last slot, so 50-minute slots over 2 hours give 2 slots.
        int totaleFasce = (durata * 60) / divisione;
        for (int f = 0; f < totaleFasce; f++) {
            // The row array is shorter than the column count, but DefaultTableModel resizes each
            // added row to the model's column count.
            Object[] o = new Object[numeroScenari + 1];
            tableModel.addRow(o);
            // Slot bounds are in seconds from midnight: with oraInizio 6 and divisione 20, slot 1
            // spans 21600 + 1200 = 22800 to 21600 + 2400 = 24000.
            String s = oraParser.format((f * divisione * 60) + (oraInizio * 3600)) + " - " + oraParser.format(((f + 1) * divisione * 60) + (oraInizio * 3600));
            tableModel.setValueAt(s, f, 0);
        }
        //Grafico
        if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 0) {
            CategoryPlot xyplot = (CategoryPlot) graficoBarre.getPlot();
            xyplot.getRangeAxis().setLabel(MessageFormat.format(testi.getString("ConfrontoScenariForm.I"), confrontoScenari.getI()));
            xyplot = (CategoryPlot) graficoLinee.getPlot();
            xyplot.getRangeAxis().setLabel(MessageFormat.format(testi.getString("ConfrontoScenariForm.I"), confrontoScenari.getI()));
        }
        if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 1) {
            if (confrontoScenari.jRadioButtonMediaNN.isSelected()) {
                CategoryPlot xyplot = (CategoryPlot) graficoBarre.getPlot();
                xyplot.getRangeAxis().setLabel(testi.getString("ConfrontoScenariForm.NNM"));
                xyplot = (CategoryPlot) graficoLinee.getPlot();
                xyplot.getRangeAxis().setLabel(testi.getString("ConfrontoScenariForm.NNM"));
            } else {
                CategoryPlot xyplot = (CategoryPlot) graficoBarre.getPlot();
                xyplot.getRangeAxis().setLabel(testi.getString("ConfrontoScenariForm.M"));
                xyplot = (CategoryPlot) graficoLinee.getPlot();
                xyplot.getRangeAxis().setLabel(testi.getString("ConfrontoScenariForm.M"));
            }
        }
        if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 2) {
            CategoryPlot xyplot = (CategoryPlot) graficoBarre.getPlot();
            xyplot.getRangeAxis().setLabel(testi.getString("ConfrontoScenariForm.Sum"));
            xyplot = (CategoryPlot) graficoLinee.getPlot();
            xyplot.getRangeAxis().setLabel(testi.getString("ConfrontoScenariForm.Sum"));
        }

        // Each bound defaults to the far end of the int range, so an empty or non-numeric field
        // leaves that side unbounded instead of failing.
        int sogliaK = Integer.MAX_VALUE;
        int sogliaKN = Integer.MIN_VALUE;
        try {
            sogliaKN = Integer.parseInt(confrontoScenari.jTextArriviSosteBottom.getText());
        } catch (NumberFormatException e) {
        }
        try {
            sogliaK = Integer.parseInt(confrontoScenari.jTextArriviSosteTop.getText());
        } catch (NumberFormatException e) {
        }
        int colonnaAttuale = 0;
        int tipoQuery = 0;//1: partenze 2: arrivi 3: soste
        // When more than one button is selected the last test wins; when none is selected
        // tipoQuery stays 0.
        if (confrontoScenari.jRadioButtonPartenza.isSelected())
            tipoQuery = 1;
        if (confrontoScenari.jRadioButtonArrivo.isSelected())
            tipoQuery = 2;
        if (confrontoScenari.jRadioButtonSosta.isSelected())
            tipoQuery = 3;
        // For each scenario, builds mapTrenoPercorso from the listed train numbers. File scenarios
        // resolve numbers through their own InterfacciaFile, and others through the loaded
        // timetable. Numbers that resolve to no train are skipped. Each route is reduced to the
        // stops whose station is in localitaSelezionate, keeping route order.
        for (DatiConfronto3 dc : listaDatiConfronto) {
            for (Iterator<String> iString = dc.setTreni.iterator(); iString.hasNext(); ) {
                String treno = iString.next();
                if (dc.nomeFile != null) {
                    IDTreno idTreno = dc.interfacciaFile.leggiIDTrenoDaNumero(treno);
                    if (idTreno != null) {
                        LinkedList<DatiPercorsoLocalita> percorso = dc.interfacciaFile.getPercorso(idTreno);
                        LinkedList<DatiPercorsoLocalita> percorso2 = new LinkedList<DatiPercorsoLocalita>();
                        for (DatiPercorsoLocalita dpl : percorso) {
                            if (confrontoScenari.localitaSelezionate.contains(dpl.idLocalita)) {
                                percorso2.add(dpl);
                            }
                        }
                        dc.mapTrenoPercorso.put(idTreno, percorso2);
                    }
                } else {
                    IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(treno);
                    if (idTreno != null) {
                        LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                        LinkedList<DatiPercorsoLocalita> percorso2 = new LinkedList<DatiPercorsoLocalita>();
                        for (DatiPercorsoLocalita dpl : percorso) {
                            if (confrontoScenari.localitaSelezionate.contains(dpl.idLocalita)) {
                                percorso2.add(dpl);
                            }
                        }
                        dc.mapTrenoPercorso.put(idTreno, percorso2);
                    }
                }

            }
            // Only slots with no ElaborazioneStatisticheRete yet are loaded, so a slot already
            // computed on this scenario object is not queried again.
            for (int f = 0; f < totaleFasce; f++) {
                if (dc.elaborazioneStatistiche[f] == null) {
                    dc.elaborazioneStatistiche[f] = new ElaborazioneStatisticheRete();
                    int oraDa = f * dc.divisione + dc.oraInizio;
                    int oraA = (f + 1) * dc.divisione + dc.oraInizio;
                    // 86400 is the number of seconds in a day, so a slot starting at or after
                    // midnight wraps: 87000 to 88200 becomes 600 to 1800. A slot starting before
                    // midnight keeps an end beyond 86400, for example 85800 to 87000.
                    if (oraDa >= 86400) {
                        oraDa = oraDa % 86400;
                        oraA = oraA % 86400;
                    }
                    dc.elaborazioneStatistiche[f].caricaDati(dc.interfacciaFile, confrontoScenari.con, dc.mapTrenoPercorso, tipoQuery, oraDa, oraA, dc.giornoInizio, dc.giornoFine, dc.giornateOK, sogliaK, sogliaKN);
                }
            }
            Map<Integer, Double> statistica = new HashMap<Integer, Double>();
            Map<Integer, Integer> contaTreni = new HashMap<Integer, Integer>();

            // Read per scenario but from the same field.
            Integer indiceI = confrontoScenari.getIndiceI(this);
            // Returning here leaves the datasets holding only the scenarios processed so far, and
            // the table keeps its previous model.
            if (indiceI == null) return false;
            // Each branch fills, for every slot, the statistic and the train count, both limited
            // by the scenario's taglioCode; Integer.MAX_VALUE there means the field was left
            // empty.
            if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 0)
                for (int f = 0; f < totaleFasce; f++) {
                    statistica.put(f, dc.elaborazioneStatistiche[f].statisticaI(indiceI, dc.taglioCode));
                    contaTreni.put(f, dc.elaborazioneStatistiche[f].contaTreni(dc.taglioCode));
                }


            if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 1) {
                if (confrontoScenari.jRadioButtonMedia.isSelected())
                    for (int f = 0; f < totaleFasce; f++) {
                        statistica.put(f, dc.elaborazioneStatistiche[f].statisticaM(dc.taglioCode));
                        contaTreni.put(f, dc.elaborazioneStatistiche[f].contaTreni(dc.taglioCode));
                    }
                if (confrontoScenari.jRadioButtonMediaNN.isSelected())
                    for (int f = 0; f < totaleFasce; f++) {
                        statistica.put(f, dc.elaborazioneStatistiche[f].statisticaMNonNeg(dc.taglioCode));
                        contaTreni.put(f, dc.elaborazioneStatistiche[f].contaTreni(dc.taglioCode));
                    }
            }
            if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 2)
                for (int f = 0; f < totaleFasce; f++) {
                    statistica.put(f, dc.elaborazioneStatistiche[f].statisticaSum(dc.taglioCode));
                    contaTreni.put(f, dc.elaborazioneStatistiche[f].contaTreni(dc.taglioCode));
                }


            if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 3) {}

            for (int f = 0; f < totaleFasce; f++) {
                // d and i stay null when the selected tab and radio buttons match none of the
                // branches above; the cells then stay empty and a null value goes into the
                // datasets.
                Double d = statistica.get(f);
                Integer i = contaTreni.get(f);
                if (d != null && i != null) {
                    // NaN is shown as "-" with no train count, but it still reaches the charts
                    // unchanged.
                    if (d.isNaN()) {
                        tableModel.setValueAt("-", f, colonnaAttuale + 1);
                    } else {

                        // Rounded to the nearest whole number, halves upward: 12.5 becomes "13",
                        // shown as "13%" on tab 0.
                        String s = Long.toString(Math.round(d));
                        if (confrontoScenari.jTabbedTipoStatistica.getSelectedIndex() == 0) {
                            s = s + "%";
                        }
                        // Scenario k writes its statistic to column 2k+1 and its count to 2k+2,
                        // since colonnaAttuale advances by 2 per scenario: scenario 0 uses columns
                        // 1 and 2, scenario 1 uses columns 3 and 4.
                        tableModel.setValueAt(s, f, colonnaAttuale + 1);
                        tableModel.setValueAt(i, f, colonnaAttuale + 2);
                    }
                }
                // The category key uses the same second-based bounds as the row label, and the
                // scenario name is the series key. Two scenarios with the same name therefore
                // write into one series, and the later one overwrites the earlier values, while
                // the table keeps both.
                FasciaOraria fo = new FasciaOraria((f * divisione * 60) + (oraInizio * 3600), ((f + 1) * divisione * 60) + (oraInizio * 3600));
                graficoBarreDataset.addValue(d, dc.nomeScenario, fo);
                graficoLineeDataset.addValue(d, dc.nomeScenario, fo);
            }
            colonnaAttuale += 2;
        }
        // setModel rebuilds the column model from the new model, so the header texts must be set
        // after it; headers set earlier would be lost.
        jTableStatistiche.setModel(tableModel);
        jTableStatistiche.getColumnModel().getColumn(0).setHeaderValue(
                confrontoScenari.testi.getString("ConfrontoScenariForm.fasciaOraria"));
        colonnaAttuale = 0;
        for (DatiConfronto3 dc : listaDatiConfronto) {
            jTableStatistiche.getColumnModel().getColumn(colonnaAttuale + 1).setHeaderValue(
                    dc.nomeScenario + " " + confrontoScenari.testi.getString("ConfrontoScenariForm.statistica"));
            jTableStatistiche.getColumnModel().getColumn(colonnaAttuale + 2).setHeaderValue(
                    dc.nomeScenario + " " + confrontoScenari.testi.getString("ConfrontoScenariForm.numeroTreni"));
            colonnaAttuale += 2;
        }
        // Widening ChartPanel's draw-size limits to 0 through 7680x4320 makes the charts render at
        // the panel's real size across that range, instead of being scaled from a clamped drawing
        // size.
        jPanelGraficoBarre.setMinimumDrawWidth(0);
        jPanelGraficoBarre.setMinimumDrawHeight(0);
        jPanelGraficoBarre.setMaximumDrawWidth(7680);
        jPanelGraficoBarre.setMaximumDrawHeight(4320);
        jPanelGraficoLinee.setMinimumDrawWidth(0);
        jPanelGraficoLinee.setMinimumDrawHeight(0);
        jPanelGraficoLinee.setMaximumDrawWidth(7680);
        jPanelGraficoLinee.setMaximumDrawHeight(4320);
        return true;
    }

    /**
     * Creates the components and lays them out. The chart panels wrap the charts made by
     * creaGraficoBarre and creaGraficoLinee, which also sets the chart fields used elsewhere.
     */
    private void initComponents() {
        jSplitPaneMain = new JSplitPane();
        jPanelTop = new JPanel();
        jSplitPaneTop = new JSplitPane();
        jPanelGraficoBarre = new ChartPanel(creaGraficoBarre(graficoBarreDataset));
        jPanelGraficoLinee = new ChartPanel(creaGraficoLinee(graficoLineeDataset));
        jScrollPane1 = new JScrollPane();
        jTableStatistiche = new JTable();

        // Closing both disposes the frame and goes through formWindowClosing, which saves state
        // before calling dispose itself.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Pixel default for the designer layout; the constructor overrides it with a saved or
        // proportional position.
        jSplitPaneMain.setDividerLocation(250);
        jSplitPaneMain.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // A weight of 0.5 splits extra height evenly between the charts and the table when the
        // window is resized.
        jSplitPaneMain.setResizeWeight(0.5);

        GroupLayout jPanelGraficoBarreLayout = new GroupLayout(jPanelGraficoBarre);
        jPanelGraficoBarre.setLayout(jPanelGraficoBarreLayout);
        jPanelGraficoBarreLayout.setHorizontalGroup(
                jPanelGraficoBarreLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 224, Short.MAX_VALUE)
        );
        jPanelGraficoBarreLayout.setVerticalGroup(
                jPanelGraficoBarreLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 247, Short.MAX_VALUE)
        );

        jSplitPaneTop.setLeftComponent(jPanelGraficoBarre);

        GroupLayout jPanelGraficoLineeLayout = new GroupLayout(jPanelGraficoLinee);
        jPanelGraficoLinee.setLayout(jPanelGraficoLineeLayout);
        jPanelGraficoLineeLayout.setHorizontalGroup(
                jPanelGraficoLineeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 224, Short.MAX_VALUE)
        );
        jPanelGraficoLineeLayout.setVerticalGroup(
                jPanelGraficoLineeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 247, Short.MAX_VALUE)
        );

        jSplitPaneTop.setRightComponent(jPanelGraficoLinee);

        GroupLayout jPanelTopLayout = new GroupLayout(jPanelTop);
        jPanelTop.setLayout(jPanelTopLayout);
        jPanelTopLayout.setHorizontalGroup(
                jPanelTopLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelTopLayout.createSequentialGroup()
                                .addGap(0, 0, 0)
                                .addComponent(jSplitPaneTop)
                                .addGap(0, 0, 0))
        );
        jPanelTopLayout.setVerticalGroup(
                jPanelTopLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelTopLayout.createSequentialGroup()
                                .addGap(0, 0, 0)
                                .addComponent(jSplitPaneTop, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE)
                                .addGap(0, 0, 0))
        );

        jSplitPaneMain.setLeftComponent(jPanelTop);

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        // Lets the user sort rows by clicking a header. The empty initial model leaves the table
        // blank until createDatasets supplies one.
        jTableStatistiche.setAutoCreateRowSorter(true);
        jTableStatistiche.setModel(new DefaultTableModel(
                new Object[][]{
                },
                new String[]{

                }
        ));
        jScrollPane1.setViewportView(jTableStatistiche);

        jSplitPaneMain.setRightComponent(jScrollPane1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jSplitPaneMain)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jSplitPaneMain, GroupLayout.DEFAULT_SIZE, 486, Short.MAX_VALUE)
                                .addContainerGap())
        );

        // Sizes the frame to its preferred size; the chart panels ask for at least 224x247 through
        // their layouts.
        pack();
    }

    /**
     * Relies on the map created in the constructor. It stores the divider positions as Integer,
     * which the constructor reads back with a cast. evt is never read, so close() can pass null.
     */
    private void formWindowClosing(WindowEvent evt) {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ConfrontoScenariFormRete");
        SalvataggiFrame.salva(this, valoriSalvati);
        valoriSalvati.put("ConfrontoScenariFormRete.mainSplitLocation", jSplitPaneMain.getDividerLocation());
        valoriSalvati.put("ConfrontoScenariFormRete.topSplitLocation", jSplitPaneTop.getDividerLocation());
        dispose();
    }

    /**
     * Builds one DatiConfronto3 per component of the scenario tab pane, in tab order, casting each
     * to PanelDatiScenario. Any bad number, negative day range or file load error shows a warning
     * and returns null, which discards the whole list.
     */
    private List<DatiConfronto3> creaListaDatiConfronto(int oraInizio, int divisione) {
        List<DatiConfronto3> listaDatiScenario = new ArrayList<DatiConfronto3>();
        for (int x = 0; x < confrontoScenari.jTabbedScenari.getComponentCount(); x++) {
            PanelDatiScenario pds = (PanelDatiScenario) confrontoScenari.jTabbedScenari.getComponentAt(x);
            try {
                DatiConfronto3 datiConfronto = new DatiConfronto3(oraInizio, divisione);
                datiConfronto.nomeScenario = pds.jTextEtichetta.getText();
                // An empty label becomes the scenario text followed by the 1-based tab position,
                // for example "… 2" for the second tab.
                if (datiConfronto.nomeScenario.equals(""))
                    datiConfronto.nomeScenario = confrontoScenari.testi.getString("ConfrontoScenari.scenario") + " " + (x + 1);
                if (pds.isUsaFile())
                    datiConfronto.nomeFile = pds.jTextNomeFile.getText();
                else
                    datiConfronto.nomeFile = null;
                String tc = pds.jTextTaglioCode.getText();
                // An empty cutoff becomes Integer.MAX_VALUE, so no cut is applied; non-numeric
                // text throws NumberFormatException, which the catch below handles.
                if (tc.isEmpty())
                    datiConfronto.taglioCode = Integer.MAX_VALUE;
                else
                    datiConfronto.taglioCode = Integer.parseInt(tc);
                if (datiConfronto.nomeFile == null) {
                    datiConfronto.setTreni.addAll(pds.getNumeriTrenoSelezionatiAsList(false, null));
                    // Every non-file tab uses the start date of the base scenario, so weekdays are
                    // counted from that single date.
                    Date dataInizioScenario = confrontoScenari.trenoBase.datiScenario.dataInizio;
                    datiConfronto.giornoInizio = pds.getGiornoCircolatoDa();
                    datiConfronto.giornoFine = pds.getGiornoCircolatoA();
                    boolean[] selezioneGiornate = new boolean[7];
                    selezioneGiornate[0] = pds.jCheckLunedi.isSelected();
                    selezioneGiornate[1] = pds.jCheckMartedi.isSelected();
                    selezioneGiornate[2] = pds.jCheckMercoledi.isSelected();
                    selezioneGiornate[3] = pds.jCheckGiovedi.isSelected();
                    selezioneGiornate[4] = pds.jCheckVenerdi.isSelected();
                    selezioneGiornate[5] = pds.jCheckSabato.isSelected();
                    selezioneGiornate[6] = pds.jCheckDomenica.isSelected();
                    // One flag per day from giornoInizio to giornoFine inclusive: 3 to 9 gives 7
                    // flags. An end one less than the start gives an empty array, and a lower end
                    // gives a negative size that the NegativeArraySizeException catch turns into a
                    // warning.
                    datiConfronto.giornateOK = new boolean[datiConfronto.giornoFine - datiConfronto.giornoInizio + 1];
                    Calendar dayOfWeek = new GregorianCalendar();
                    dayOfWeek.setTime(dataInizioScenario);
                    int giornataInizioScenario = dayOfWeek.get(Calendar.DAY_OF_WEEK);
                    for (int i = 0; i < datiConfronto.giornoFine - datiConfronto.giornoInizio + 1; i++) {
                        // Day number 0 falls on the scenario's start date. Calendar numbers Sunday
                        // as 1 to Saturday as 7, so with a Wednesday start (4), day 0 gives (4 + 0
                        // - 1) % 7 = 3, and adding 1 gives 4, Wednesday again. A negative sum
                        // gives a negative remainder in Java, which matches no case and falls to
                        // the default.
                        int giornoSettimanale = (giornataInizioScenario + i + datiConfronto.giornoInizio - 1) % 7;
                        switch (giornoSettimanale + 1) {
                            case Calendar.SUNDAY:
                                datiConfronto.giornateOK[i] = selezioneGiornate[6];
                                break;
                            case Calendar.MONDAY:
                                datiConfronto.giornateOK[i] = selezioneGiornate[0];
                                break;
                            case Calendar.TUESDAY:
                                datiConfronto.giornateOK[i] = selezioneGiornate[1];
                                break;
                            case Calendar.WEDNESDAY:
                                datiConfronto.giornateOK[i] = selezioneGiornate[2];
                                break;
                            case Calendar.THURSDAY:
                                datiConfronto.giornateOK[i] = selezioneGiornate[3];
                                break;
                            case Calendar.FRIDAY:
                                datiConfronto.giornateOK[i] = selezioneGiornate[4];
                                break;
                            case Calendar.SATURDAY:
                                datiConfronto.giornateOK[i] = selezioneGiornate[5];
                                break;
                            default:
                                datiConfronto.giornateOK[i] = false;
                        }
                    }
                } else {//file
                    // File scenarios get no weekday mask here. The file must be loaded before its
                    // train numbers are read, because the selection below is resolved against this
                    // InterfacciaFile.
                    datiConfronto.interfacciaFile = InterfacciaFile.createNew(new File(pds.jTextNomeFile.getText()), interfacciaOrario, true);
                    // Both load failures are logged as SEVERE, then shown to the user as a
                    // warning, and stop the whole list with null.
                    try {
                        datiConfronto.interfacciaFile.caricaFile();
                    } catch (InterfacciaFileException ex) {
                        Logger.getLogger(ConfrontoScenariFormRete.class.getName())
                                .log(Level.SEVERE, ex.getMessage(), ex);
                        TrenoOptionPane.showMessageDialog(this, testi.getString("ConfrontoScenari.erroreFile"), "", JOptionPane.WARNING_MESSAGE);
                        return null;
                    } catch (ScenarioMismatchException ex) {
                        Logger.getLogger(ConfrontoScenariFormRete.class.getName())
                                .log(Level.SEVERE, ex.getMessage(), ex);
                        TrenoOptionPane.showMessageDialog(this, testi.getString("ConfrontoScenari.erroreScenarioMismatch"), "", JOptionPane.WARNING_MESSAGE);
                        return null;
                    }
                    datiConfronto.setTreni.addAll(pds.getNumeriTrenoSelezionatiAsList(true, datiConfronto.interfacciaFile));
                    datiConfronto.giornoInizio = pds.getGiornoCircolatoDa();
                    datiConfronto.giornoFine = pds.getGiornoCircolatoA();
                }
                listaDatiScenario.add(datiConfronto);
            } catch (NumberFormatException ex) {
                TrenoOptionPane.showMessageDialog(this, confrontoScenari.testi.getString("ConfrontoScenariForm.erroreNumero"), "", JOptionPane.WARNING_MESSAGE);
                return null;
            } catch (NegativeArraySizeException ex) {
                TrenoOptionPane.showMessageDialog(this, confrontoScenari.testi.getString("ConfrontoScenariForm.erroreNumero"), "", JOptionPane.WARNING_MESSAGE);
                return null;
            }
        }
        return listaDatiScenario;
    }


    private ChartPanel jPanelGraficoBarre;
    private ChartPanel jPanelGraficoLinee;
    private JScrollPane jScrollPane1;
    private JSplitPane jSplitPaneMain;
    private JTable jTableStatistiche;
    private JPanel jPanelTop;
    private JSplitPane jSplitPaneTop;

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
        // Goes through the same path as the window's close button, so split positions and window
        // values are saved before dispose.
        formWindowClosing(null);
    }

    /**
     * Series index x is taken as tab x. This matches the datasets because series are added in the
     * same tab order, as long as scenario names are unique. A null colour leaves that series with
     * the renderer's default paint. The colour is set on the renderers, so it stays in place when
     * the datasets are rebuilt.
     */
    void updateColors() {
        CategoryPlot g1 = (CategoryPlot) graficoBarre.getPlot();
        CategoryPlot g2 = (CategoryPlot) graficoLinee.getPlot();
        CategoryItemRenderer r1 = g1.getRenderer();
        CategoryItemRenderer r2 = g2.getRenderer();
        for (int x = 0; x < confrontoScenari.jTabbedScenari.getComponentCount(); x++) {
            PanelDatiScenario pds = (PanelDatiScenario) confrontoScenari.jTabbedScenari.getComponentAt(x);
            Color colore = pds.coloreScenario.getColore();
            if (colore != null) {
                r1.setSeriesPaint(x, colore);
                r2.setSeriesPaint(x, colore);
            }
        }

    }
}
