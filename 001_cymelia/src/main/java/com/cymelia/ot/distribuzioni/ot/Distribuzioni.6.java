package com.cymelia.ot.distribuzioni.ot;

import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.DistribuzioniFile;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow,TimetableRefreshable,TrainsListListener {

    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private int arrotondamento = ARROTONDAMENTO_DEFAULT;
    
    private int giornoInizioCircolato;
    private int giornoFineCircolato;
    
    private DistributionsManagerTableModel managerTM;
    private Map<Integer,AssignDistributionsTableModel> assignmentTMMap;
    
    private boolean editing = false;
    private Color lastRandomColor = null;
    
    private Random random = null;
    
    private Date dateFrom = null;
    private Date dateTo = null;
    private Integer tailCut = null;
    private List<Boolean> weekdays = null; 
    private Integer delayThrTop = null;
    private Integer delayThrBottom = null;
    private Boolean cutStopsMinTime = null;
    
    private File saveFileTreno = null;
    private File saveFileOT = null;
    private File saveFileR = null;

    private Set<Distribution> cuttingDistributions = new HashSet<>();
    
    private int completeOperation;

    private JComboBox<String> jComboBoxDistributions;
    private JTable jTableDistributionsManager;

    /**
     * Collects CUSTOM distributions selected in both assignment tables (keys 0 and 1) and opens
     * one CutFrame over the widest range they span. For example, bounds [10,40] and [0,30] give a
     * cut range of 0..40.
     */
    private void jButtonCutAllSelectedCustomActionPerformed(ActionEvent evt) {
        Integer minValue = null;
        Integer maxValue = null;
        Set<Distribution> selectedDistributions = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            for (Distribution d : assignmentTMMap.get(i).getSelectedDistributions()) {
                // Only CUSTOM distributions with both a min and a max count. Any other selected
                // distribution is left out of the cut and does not widen the range.
                if (d.type == DistributionType.CUSTOM) {
                    Integer dMin = d.getMin();
                    Integer dMax = d.getMax();
                    if (dMin != null && dMax != null) {
                        if (minValue == null) minValue = dMin;
                        else if (minValue > dMin) minValue = dMin;
                        if (maxValue == null) maxValue = dMax;
                        else if (maxValue < dMax) maxValue = dMax;
                        selectedDistributions.add(d);
                    }
                }
            }
        }
        // Nothing qualifying was selected, so the current cut set stays as it was.
        if (selectedDistributions.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("TaglioDistribuzioni.nessunaDistribuzioneCustomSelezionata"), "", 2);
            return;
        } 
        // The set is replaced, not merged, so a later updateDistributionView() applies the cut
        // only to this selection.
        cuttingDistributions.clear();
        cuttingDistributions.addAll(selectedDistributions);
        CutFrame cFrame = new CutFrame(this, minValue, maxValue, arrotondamento);
        cFrame.setVisible(true);
        // This frame stays disabled while CutFrame is open.
        setEnabled(false);
    }
    
    private void jButtonGenerateFromRealActionPerformed(java.awt.event.ActionEvent evt) {
        // Marks which operation the settings frame is completing.
        completeOperation = 2;
        RealDistributionsSettingsFrame settingsFrame = new RealDistributionsSettingsFrame(this, trenoBase);
        // The last used parameters are handed back so the settings frame reopens with them. Any of
        // them may still be null.
        settingsFrame.setParameters(dateFrom, dateTo, tailCut, weekdays, delayThrTop, delayThrBottom, cutStopsMinTime);
        setEnabled(false);
        settingsFrame.setVisible(true);
    }

    private void jButtonRemoveAssignmentsActionPerformed(java.awt.event.ActionEvent evt) {
        assignmentTMMap.get(0).removeSelectedAssignments();
        assignmentTMMap.get(1).removeSelectedAssignments();
        // The combo box is rebuilt so its entries match what the tables now hold.
        redefineDistributionsComboBox();
    }

    private void jTableAssignDistributionsOnPeakKeyReleased(java.awt.event.KeyEvent evt) {
        onPeakTableNavigated();
    }
    
    private void jTableAssignDistributionsOffPeakKeyReleased(java.awt.event.KeyEvent evt) {
        offPeakTableNavigated();
    }

    private void jButtonDeleteUnusedDistributionsActionPerformed(java.awt.event.ActionEvent evt) {
        int r = TrenoOptionPane.showConfirmDialog(this, testi.getString("ManagerDistribuzioni.ConfermaEliminazioneDistribuzioniInutilizzate"), testi.getString("ManagerDistribuzioni.Conferma"), 7, 5);
        if (r == 11) {
            // Only distributions still assigned in some table survive. The combo box is rebuilt
            // whether or not the user confirmed.
            managerTM.keepDistributions(getUsedDistributions());
        }
        redefineDistributionsComboBox();
    }
    
    private void jButtonExportSelectedDistributionsActionPerformed(java.awt.event.ActionEvent evt) {
        ExportDistribuzioniDialog edd = new ExportDistribuzioniDialog(trenoBase, this, true, jTableDistributionsManager.getSelectedRows());
        edd.setVisible(true);
    }

    private void jButtonExportAllDistributionsActionPerformed(java.awt.event.ActionEvent evt) {
        int count = jTableDistributionsManager.getRowCount();
        // Export of every row is done by passing each view index 0..count-1. Each is mapped to the
        // model later.
        int[] allRows = new int[count];
        for (int i = 0; i < count; i++) {
            allRows[i] = i;
        }
        ExportDistribuzioniDialog edd = new ExportDistribuzioniDialog(trenoBase, this, true, allRows);
        edd.setVisible(true);
    }

    private void jButtonAddCopyActionPerformed(java.awt.event.ActionEvent evt) {
        List<Integer> selection = getSortedSelectedRows();
        // No selection can arrive as an empty list or as a single -1, and both mean there is
        // nothing to copy.
        if (selection.isEmpty() || (selection.size() == 1 && selection.get(0) == -1)) return;
        // The distributions are gathered before any are added, so the added rows do not shift the
        // indices being read.
        List<Distribution> dList = new ArrayList<>();
        for (int sel : selection) {
            dList.add(managerTM.getIthDistribution(sel));
        }
        for (Distribution d : dList) {
            // EMPTY and AUTO entries are never copied.
            if (d.type == DistributionType.EMPTY || d.type == DistributionType.AUTO) {
                continue;
            }
            managerTM.addDistribution(new Distribution(d));
        }
        redefineDistributionsComboBox();
        // Selects the last row, which is where addDistribution put the newest copy.
        jTableDistributionsManager.setRowSelectionInterval(managerTM.getRowCount() - 1, managerTM.getRowCount() - 1);
    }

    private void jButtonReplaceWithFittedDistributionsActionPerformed(ActionEvent evt) {
        // Counts how many assignments were swapped for a distribution named "<name> - fit". For
        // example, "Peak A" is replaced by "Peak A - fit" when that entry exists.
        int n = 0;
        for (int p : assignmentTMMap.keySet()) {
            for (Distribution d : assignmentTMMap.get(p).getUsedDistributions()) {
                Integer fitPos = managerTM.getDistributionPositionByName(d.getName() + " - fit");
                if (fitPos != null) {
                    // The found position is treated as a view index and converted to the model
                    // before lookup.
                    Distribution fit = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(fitPos));
                    n += assignmentTMMap.get(p).replaceDistribution(d, fit);
                }
            }
        }
        String errorMessage = "";
        // With zero replacements, an explanation is appended and the dialog is shown as an error
        // instead.
        if (n == 0) errorMessage = "\n\n" + testi.getString("ManagerDistribuzioni.spiegazioneSostituzioneConFit");
        TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("ManagerDistribuzioni.risultatoSostituzioneConFit"), n) + errorMessage, errorMessage.equals("") ? "" : testi.getString("Distribuzioni.Errore"), errorMessage.equals("") ? 11 : 2);
    }

    /**
     * Writes a plain-text ".trenodistr" file. Each distribution starts with "distr;parametric" or
     * "distr;custom", followed by "key;value" lines.
     */
    void esportaDistribuzioniTreno(int[] rows) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("trenodistr");
        jfc.setFileFilter(filter);

        if (TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory") != null)
        	jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory"));

        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            saveFileTreno = jfc.getSelectedFile();
            // Appends the extension when the chosen name lacks it. The overwrite check below then
            // tests the final name.
            if (!saveFileTreno.getAbsolutePath().endsWith(".trenodistr")) {
                saveFileTreno = new File(saveFileTreno.getAbsolutePath() + ".trenodistr");
            }
            if (saveFileTreno.exists()) {
                int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("ManagerDistribuzioni.ConfermaSovrascritturaFile"), testi.getString("ManagerDistribuzioni.Conferma"), 7);
                if (res != 11) {
                    return;
                }
            }
            // The directory is remembered only after the user has accepted a possible overwrite.
            TrenoMain.defaultData.salvataggi.get("Distribuzioni2").put("Directory", jfc.getSelectedFile().getParentFile());
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(saveFileTreno))) {
                for (int r : rows) {
                    // Rows are view indices from the table, so each is mapped to the model before
                    // lookup.
                    Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(r));
                    bw.write("distr;");
                    if (d.isParametric()) {
                        bw.write("parametric");
                        bw.newLine();
                        bw.write("name;" + d.getName());
                        bw.newLine();
                        bw.write("dtype;" + d.type);
                        bw.newLine();
                        bw.write("ptype;" + (d.mvtParams ? "mvt" : "abc"));
                        bw.newLine();
                        bw.write("p1;" + d.p1);
                        bw.newLine();
                        bw.write("p2;" + d.p2);
                        bw.newLine();
                        bw.write("p3;" + d.p3);
                        bw.newLine();
                        // Optional parameters are written only when set, so a reader must treat
                        // each of these lines as optional.
                        if (d.startCut != null) {
                            bw.write("startCut;" + d.startCut);
                            bw.newLine();
                        }
                        if (d.endCut != null) {
                            bw.write("endCut;" + d.endCut);
                            bw.newLine();
                        }
                        if (d.tailStart != null) {
                            bw.write("tailStart;" + d.tailStart);
                            bw.newLine();
                        }
                        if (d.tailStartPct != null) {
                            bw.write("tailStartPct;" + d.tailStartPct);
                            bw.newLine();
                        }
                        if (d.tailEnd != null) {
                            bw.write("tailEnd;" + d.tailEnd);
                            bw.newLine();
                        }
                        // This flag is written only when true.
                        if (d.startCutToTail) {
                            bw.write("startCutToTail;" + d.startCutToTail);
                            bw.newLine();
                        }
                    } else {
                        bw.write("custom");
                        bw.newLine();
                        bw.write("name;" + d.getName());
                        bw.newLine();
                        // Custom distributions are stored as one "entry;key;count" line per
                        // histogram bucket.
                        for (Map.Entry<Integer, Integer> e : d.histogram.entrySet()) {
                            bw.write("entry;" + e.getKey() + ";" + e.getValue());
                            bw.newLine();
                        }
                    }
                }
            } catch (Exception e) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ExportDistribuzioni.erroreExportTreno"), "", 2);
                return;
            }
            TrenoOptionPane.showMessageDialog(this, testi.getString("ExportDistribuzioni.confermaExportTreno"), "", 3);
        }
    }

    void esportaDistribuzioniOT(int[] rows) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("xml");
        jfc.setFileFilter(filter);

        if (TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory") != null)
        	jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory"));

        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            saveFileOT = jfc.getSelectedFile();
            if (!saveFileOT.getAbsolutePath().endsWith(".xml")) {
                saveFileOT = new File(saveFileOT.getAbsolutePath() + ".xml");
            }
            if (saveFileOT.exists()) {
                int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("ManagerDistribuzioni.ConfermaSovrascritturaFile"), testi.getString("ManagerDistribuzioni.Conferma"), 7);
                if (res != 11) {
                    return;
                }
            }
            TrenoMain.defaultData.salvataggi.get("Distribuzioni2").put("Directory", jfc.getSelectedFile().getParentFile());

            // All selected distributions go into one XML document, which is written once at the
            // end.
            Document doc = DistribuzioniFile.creaFileDistribuzioni();

            for (int i = 0; i < rows.length; i++) {
                Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(rows[i]));
                // The rounding step is passed along so the histogram keys can be interpreted as
                // buckets of that width.
                DistribuzioniFile.aggiungiDistribuzione(doc, d.name, d.histogram, arrotondamento);
            }

            try {
                TransformerFactory transfac = TransformerFactory.newInstance();
                Transformer trans = transfac.newTransformer();
                trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
                trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                trans.setOutputProperty(OutputKeys.INDENT, "yes");
                // Sets the indentation width to 4. This property is specific to the Apache/JDK
                // transformer.
                trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

                String filename = saveFileOT.getAbsolutePath();
                // The file name already ends in ".xml" from the check above, so this repeats that
                // guarantee.
                if (!filename.endsWith(".xml")) {
                    filename = filename + ".xml";
                }
                FileOutputStream fos = new FileOutputStream(filename);
                StreamResult result = new StreamResult(fos);
                DOMSource source = new DOMSource(doc);
                trans.transform(source, result);
                fos.close();
            } catch (Exception e) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ExportDistribuzioni.erroreExportOT"), "", 2);
                return;
            }

            TrenoOptionPane.showMessageDialog(this, testi.getString("ExportDistribuzioni.confermaExportOT"), "", 3);

        }
    }

    void esportaDistribuzioniR(int[] rows) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);

        if (TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory") != null)
        	jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory"));

        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            saveFileR = jfc.getSelectedFile();
            if (!saveFileR.getAbsolutePath().endsWith(".csv")) {
                saveFileR = new File(saveFileR.getAbsolutePath() + ".csv");
            }
            if (saveFileR.exists()) {
                int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("ManagerDistribuzioni.ConfermaSovrascritturaFile"), testi.getString("ManagerDistribuzioni.Conferma"), 7);
                if (res != 11) {
                    return;
                }
            }
            TrenoMain.defaultData.salvataggi.get("Distribuzioni2").put("Directory", jfc.getSelectedFile().getParentFile());

            try {
                // Writes a semicolon-separated CSV with one distribution per row.
                PrintWriter pw = new PrintWriter(saveFileR, "UTF-8");
                // The header gets as many "k;v" pairs as the largest histogram has buckets.
                // Shorter rows simply end earlier.
                int nCols = 0;
                for (int r : rows) {
                    Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(r));
                    if (d.histogram.size() > nCols) {
                        nCols = d.histogram.size();
                    }
                }

                pw.write("name");
                for (int c = 0; c < nCols; c++) {
                    pw.write(";k;v");
                }
                pw.write("\n");
                for (int r : rows) {
                    Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(r));
                    pw.write(d.name);
                    for (Integer key : d.histogram.keySet()) {
                        // Each key is written as the centre of its bucket. For example, key 60
                        // with rounding 30 is written as 75.0.
                        pw.write(";" + (key + (double) arrotondamento / 2) + ";" + d.histogram.get(key));
                    }
                    pw.write("\n");
                }
                pw.close();
            } catch (Exception e) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ExportDistribuzioni.erroreExportR"), "", 2);
                return;
            }

            TrenoOptionPane.showMessageDialog(this, testi.getString("ExportDistribuzioni.confermaExportR"), "", 3);

        }
    }

    /**
     * Picks a random colour with each channel in 56..255. It retries while the colour is too close
     * to the last colour: all channels within 50, or a total channel distance under 100.
     */
    private Color getRandomColor() {
        // The generator is seeded from the clock once, on first use.
        if (random == null) random = new Random(System.currentTimeMillis());
        int lastR = -100, lastG = -100, lastB = -100;
        if (lastRandomColor != null) {
            lastR = lastRandomColor.getRed();
            lastG = lastRandomColor.getGreen();
            lastB = lastRandomColor.getBlue();
        }
        int r, g, b;
        do {
            // nextInt(200) gives 0..199, so each channel falls in 56..255.
            r = 56 + random.nextInt(200);
            g = 56 + random.nextInt(200);
            b = 56 + random.nextInt(200);
        } while (Math.abs(r - lastR) < 50 && Math.abs(g - lastG) < 50 && Math.abs(b - lastB) < 50 || Math.abs(r - lastR) + Math.abs(g - lastG) + Math.abs(b - lastB) < 100 || r + g + b < 120);
        lastR = r;
        lastG = g;
        lastB = b;
        return new Color(r, g, b);
    }

    private void clearAssignments(boolean peak) {
        int r = TrenoOptionPane.showConfirmDialog(this, testi.getString("ManagerDistribuzioni.ConfermaClear"), testi.getString("ManagerDistribuzioni.Conferma"), 7, 5);
        if (r == 11) {
            // Key 0 holds the peak table and key 1 the off-peak table.
            assignmentTMMap.get(peak ? 0 : 1).clear();
        }
    }

    private Distribution getSelectedDistribution() {
        // With no selection there is nothing to return.
        if (jComboBoxDistributions.getSelectedIndex() == -1) return null;
        // Combo entry 0 is the AUTO choice, so the manager entries are offset by one.
        if (jComboBoxDistributions.getSelectedIndex() == 0) {
            return new Distribution("AUTO");
        } else {
            return managerTM.getIthDistribution(jComboBoxDistributions.getSelectedIndex() - 1);
        }
    }

    /**
     * In edit mode the incoming distribution replaces the selected row and edit mode ends.
     * Otherwise it is added as a new entry and its name goes into the combo box.
     */
    public void updateDistributionView(Distribution d) {
        // A null result, such as a cancelled dialog, leaves everything unchanged.
        if (d == null) return;
        if (editing) {
            managerTM.changeDistribution(jTableDistributionsManager.convertRowIndexToModel(jTableDistributionsManager.getSelectedRow()), d);
            editing = false;
        } else {
            String name = managerTM.addDistribution(d);
            jComboBoxDistributions.addItem(name);
        }
        updateManagerHistogram();
    }
    
    public void updateDistributionView() {
        if (editing) {
            // Every distribution in the cut set is written into the currently selected row.
            for (Distribution d : cuttingDistributions) {
                managerTM.changeDistribution(jTableDistributionsManager.convertRowIndexToModel(jTableDistributionsManager.getSelectedRow()), d);
            }
        }
        updateManagerHistogram();
    }

    /**
     * Returns the scenario-relative day numbers between dateFrom and dateTo whose weekday is
     * enabled in giornateOK. Any exception returns null.
     */
    private Set<Integer> giornate(boolean[] giornateOK) {
        try {
            // Day numbers are offsets from the scenario start date, and these fields keep the
            // computed range.
            giornoInizioCircolato = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, dateFrom);
            giornoFineCircolato = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, dateTo);
            int giornoSettimanaleInizioOrario = CalcoliDate.calcolaGiornoSettimanale(trenoBase.datiScenario.dataInizio, 0);
            Set<Integer> listaGiorni = new HashSet<>();
            try {
                for (int giorno = giornoInizioCircolato; giorno <= giornoFineCircolato; giorno++) {
                    // Shifts each day by the weekday of the scenario start to pick its slot in the
                    // 7-entry array.
                    if (giornateOK[(giorno + giornoSettimanaleInizioOrario) % 7]) {
                        listaGiorni.add(giorno);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {

            }
            return listaGiorni;
        } catch (Exception e) {
            return null;
        }
    }

}
