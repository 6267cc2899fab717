/*
 * Window for importing a Network Rail CIF timetable. The constructor first checks the text bundle
 * and the scenario, and only if both pass does it build the widgets. Saved code-type choices are
 * restored by key, and salvaValori writes those same keys back. Pressing Importa checks the file
 * path, turns the current widget states into an ImportaCIFParametri through getParametri, and
 * hands importa to avvia. importa builds a fresh ImportaCIFTask over the scenario and returns its
 * summary, with addEvent receiving every message of the task.
 */
package com.cymelia.importazioni.NetworkRail.CIF;

import com.cymelia.base.TrenoBase;
import com.cymelia.importazioni.FinestraImportazione;
import com.cymelia.importazioni.ProgressUpdaterFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.GridLayout;
import java.io.File;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Window of the Network Rail CIF timetable import: it gathers the options of ImportaCIFParametri,
 * then runs an ImportaCIFTask on the chosen file (plain or gzipped) on a worker thread. The
 * messages of the task go to a log.
 */
public class ImportaCIF extends FinestraImportazione {

    /**
     * Offered as-is in the description-type combo; the chosen string goes unchanged to
     * setTipoDescrizioneLoc and is also the value saved under TipoDescrizioneLoc.
     */
    private static final String[] TIPI_DESCRIZIONE_LOC = {"TIPLOC code", "National Location code", "TPS Description", "TOPS Location code", "CAPRI Description"};

    private ResourceBundle testi;

    public ImportaCIF(TrenoBase tb) {
        super(tb, "ImportaCIF");
        // The whole program ends with status 0 if the bundle is missing or its VersioneProgramma
        // differs from TrenoMain.versioneProgramma, so no window is ever shown in those cases.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.NetworkRail.CIF.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // When apri returns false the constructor stops here, so initComponents never runs, every
        // widget field stays null and the title is not set.
        if (!apri(true, testi.getString("ImportaCIF.scenarioBloccato"))) {
            return;
        }
        initComponents();
        setTitle(testi.getString("ImportaCIF.titolo"));
    }

    /**
     * The options as chosen in the window. STANOX, CRS and description code types are those with
     * the default names, when they exist.
     */
    ImportaCIFParametri getParametri() {
        ImportaCIFParametri p = new ImportaCIFParametri();
        p.setTipoCodiceLocalita((IDatiTipoCodice) jComboBoxTipoCodiceLocalita.getSelectedItem());
        p.setTipoCodiceCategoria((IDatiTipoCodice) jComboBoxTipoCodiceCategoria.getSelectedItem());
        p.setTipoCodicePlatform((IDatiTipoCodice) jComboBoxTipoCodicePlatform.getSelectedItem());
        p.setTipoCodiceLinea((IDatiTipoCodice) jComboBoxTipoCodiceLinea.getSelectedItem());
        // Without a STANOX code type the location codes stand in for it when naming trains.
        IDatiTipoCodice stanox = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(p.getNomeTipoCodiceStanox());
        p.setTipoCodiceStanox(stanox != null ? stanox : p.getTipoCodiceLocalita());
        // CRS and description code types are looked up only by their default names and are null
        // when no type of that name exists; that null then turns off setScriviCRS and
        // setScriviDesc below.
        p.setTipoCodiceCRS(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(p.getNomeTipoCodiceCrs()));
        p.setTipoCodiceDesc(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(p.getNomeTipoCodiceDesc()));
        p.setTipoDescrizioneLoc((String) jComboBoxTipoDescrizioneLoc.getSelectedItem());
        p.setImportaComposizioni(jCheckBoxImportaComposizioni.isSelected());
        p.setImportaPiazzamenti(jCheckBoxImportaPiazzamenti.isSelected());
        p.setUnisciTreniSimili(jCheckBoxUnisciTreniSimili.isSelected());
        // A code is written only when its code type exists.
        p.setScriviStanox(jCheckBoxScriviCodici.isSelected() && stanox != null);
        p.setScriviCRS(jCheckBoxScriviCodici.isSelected() && p.getTipoCodiceCRS() != null);
        p.setScriviDesc(jCheckBoxScriviCodici.isSelected() && p.getTipoCodiceDesc() != null);
        // Associations are read for one day only, so they need a chosen day.
        p.setGiornataSelezionata(jCheckBoxGiornata.isSelected() ? (Integer) jSpinnerGiornata.getValue() : null);
        // Ticking connections alone does nothing: both the day box and the connections box must be
        // ticked.
        p.setImportaConnections(jCheckBoxGiornata.isSelected() && jCheckBoxImportaConnections.isSelected());
        // These two filters are passed whatever the connections box says; they only take effect
        // through whatever the task does with connections.
        p.setImportaSoloPassengerConnections(jCheckBoxSoloPassengerConnections.isSelected());
        p.setImportaSoloPermanent(jCheckBoxSoloPermanent.isSelected());
        p.setVerboseLog(jCheckBoxVerboseLog.isSelected());
        p.setModoRigoroso(jCheckBoxModoRigoroso.isSelected());
        // With an empty collection combo the selected item is null, so the runs-as-required
        // collection id keeps the default of ImportaCIFParametri.
        DatiCollezione collezione = (DatiCollezione) jComboBoxCollezione.getSelectedItem();
        if (collezione != null) {
            p.setRunsAsRequiredCollectionId(collezione.idCollezione);
        }
        return p;
    }

    /**
     * Imports the file with the given options and returns the task's summary. Runs on the worker
     * thread.
     */
    String importa(File file, ImportaCIFParametri parametri) throws Exception {
        // Each import gets a new task and a new ProgressUpdaterFrame, so nothing carries over
        // between two runs of the same window.
        ImportaCIFTask task = new ImportaCIFTask(parametri, trenoBase.datiScenario, io, new ProgressUpdaterFrame(this), this::addEvent);
        return task.doImport(file, file.getName());
    }

    private void initComponents() {
        jTextFieldFile = new JTextField(30);
        JButton jButtonSfoglia = new JButton(testi.getString("ImportaCIF.sfoglia"));
        // The keys are the same ones salvaValori writes, which pairs each combo with its saved
        // code type.
        jComboBoxTipoCodiceLocalita = comboTipoCodice("TipoCodiceLocalita", null);
        jComboBoxTipoCodiceCategoria = comboTipoCodice("TipoCodiceCategoria", null);
        jComboBoxTipoCodicePlatform = comboTipoCodice("TipoCodicePlatform", null);
        jComboBoxTipoCodiceLinea = comboTipoCodice("TipoCodiceLinea", null);
        jComboBoxTipoDescrizioneLoc = new JComboBox<>(TIPI_DESCRIZIONE_LOC);
        // A non-editable JComboBox ignores setSelectedItem for a string not in its list, so a
        // saved value that matches none of TIPI_DESCRIZIONE_LOC leaves the first entry selected.
        if (valoriSalvati().get("TipoDescrizioneLoc") != null) {
            jComboBoxTipoDescrizioneLoc.setSelectedItem(valoriSalvati().get("TipoDescrizioneLoc"));
        }
        jComboBoxCollezione = new JComboBox<>();
        // The combo lists every collection of the rolling-stock data in the order of that map's
        // values, and the first one added becomes the selected item.
        for (DatiCollezione dc : io.getRotabili().mapCollezioni().values()) {
            jComboBoxCollezione.addItem(dc);
        }
        jCheckBoxGiornata = new JCheckBox(testi.getString("ImportaCIF.giornata"));
        // Days run from 0 to durata - 1, e.g. 0..6 for a 7-day scenario. Math.max keeps the
        // maximum at 0 when durata is 0, since SpinnerNumberModel throws IllegalArgumentException
        // if the maximum is below the initial value.
        jSpinnerGiornata = new JSpinner(new SpinnerNumberModel(0, 0, Math.max(0, trenoBase.datiScenario.durata - 1), 1));
        jCheckBoxImportaComposizioni = new JCheckBox(testi.getString("ImportaCIF.importaComposizioni"));
        // Platform import and merging of similar trains start ticked; every other option starts
        // unticked and is not restored from saved values.
        jCheckBoxImportaPiazzamenti = new JCheckBox(testi.getString("ImportaCIF.importaPiazzamenti"), true);
        jCheckBoxUnisciTreniSimili = new JCheckBox(testi.getString("ImportaCIF.unisciTreniSimili"), true);
        jCheckBoxScriviCodici = new JCheckBox(testi.getString("ImportaCIF.scriviCodici"));
        jCheckBoxImportaConnections = new JCheckBox(testi.getString("ImportaCIF.importaConnections"));
        jCheckBoxSoloPassengerConnections = new JCheckBox(testi.getString("ImportaCIF.soloPassengerConnections"));
        jCheckBoxSoloPermanent = new JCheckBox(testi.getString("ImportaCIF.soloPermanent"));
        jCheckBoxVerboseLog = new JCheckBox(testi.getString("ImportaCIF.verboseLog"));
        jCheckBoxModoRigoroso = new JCheckBox(testi.getString("ImportaCIF.modoRigoroso"));
        JButton jButtonImporta = new JButton(testi.getString("ImportaCIF.importa"));
        JButton jButtonChiudi = new JButton(testi.getString("ImportaCIF.chiudi"));
        jButtonSfoglia.addActionListener(evt -> scegliFile(jTextFieldFile, null));
        jButtonImporta.addActionListener(evt -> jButtonImportaActionPerformed());
        jButtonChiudi.addActionListener(evt -> close());

        JPanel pannelloTipi = new JPanel(new GridLayout(0, 2, 5, 5));
        pannelloTipi.add(new JLabel(testi.getString("ImportaCIF.tipoCodiceLocalita")));
        pannelloTipi.add(jComboBoxTipoCodiceLocalita);
        pannelloTipi.add(new JLabel(testi.getString("ImportaCIF.tipoDescrizioneLocalita")));
        pannelloTipi.add(jComboBoxTipoDescrizioneLoc);
        pannelloTipi.add(new JLabel(testi.getString("ImportaCIF.tipoCodiceCategoria")));
        pannelloTipi.add(jComboBoxTipoCodiceCategoria);
        pannelloTipi.add(new JLabel(testi.getString("ImportaCIF.tipoCodicePlatform")));
        pannelloTipi.add(jComboBoxTipoCodicePlatform);
        pannelloTipi.add(new JLabel(testi.getString("ImportaCIF.tipoCodiceLinea")));
        pannelloTipi.add(jComboBoxTipoCodiceLinea);
        pannelloTipi.add(new JLabel(testi.getString("ImportaCIF.collezioneRunsAsRequired")));
        pannelloTipi.add(jComboBoxCollezione);
        pannelloTipi.add(jCheckBoxGiornata);
        pannelloTipi.add(jSpinnerGiornata);
        JPanel pannelloOpzioni = new JPanel(new GridLayout(0, 2, 5, 0));
        pannelloOpzioni.setBorder(BorderFactory.createEtchedBorder());
        // The grid has two columns, so the boxes fill it row by row in this order.
        for (JCheckBox cb : new JCheckBox[]{jCheckBoxImportaComposizioni, jCheckBoxImportaPiazzamenti, jCheckBoxUnisciTreniSimili,
            jCheckBoxScriviCodici, jCheckBoxImportaConnections, jCheckBoxSoloPassengerConnections, jCheckBoxSoloPermanent,
            jCheckBoxVerboseLog, jCheckBoxModoRigoroso}) {
            pannelloOpzioni.add(cb);
        }
        JPanel pannelloCentro = new JPanel();
        pannelloCentro.setLayout(new javax.swing.BoxLayout(pannelloCentro, javax.swing.BoxLayout.Y_AXIS));
        pannelloCentro.add(pannelloTipi);
        pannelloCentro.add(pannelloOpzioni);
        componi(pannelloFile(testi.getString("ImportaCIF.file"), jTextFieldFile, jButtonSfoglia), pannelloCentro, jButtonImporta, jButtonChiudi);
    }

    private void jButtonImportaActionPerformed() {
        // The typed path is trimmed first; isFile is false for a missing path and for a directory,
        // and either case stops here with a message.
        File file = new File(jTextFieldFile.getText().trim());
        if (!file.isFile()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCIF.fileNonValido"), "", 2);
            return;
        }
        // The options are read here on the Swing event thread and captured by the lambda, so the
        // worker uses exactly this snapshot even if the window changes while the import runs.
        ImportaCIFParametri parametri = getParametri();
        avvia(testi.getString("ImportaCIF.titolo"), () -> importa(file, parametri), this::addEvent);
    }

    @Override
    protected void salvaValori(Map<String, Object> valoriSalvati) {
        // Only the four code-type combos and the description string are saved; the check boxes,
        // the day and the collection start from their defaults each time the window opens.
        salvaTipoCodice(valoriSalvati, "TipoCodiceLocalita", jComboBoxTipoCodiceLocalita);
        salvaTipoCodice(valoriSalvati, "TipoCodiceCategoria", jComboBoxTipoCodiceCategoria);
        salvaTipoCodice(valoriSalvati, "TipoCodicePlatform", jComboBoxTipoCodicePlatform);
        salvaTipoCodice(valoriSalvati, "TipoCodiceLinea", jComboBoxTipoCodiceLinea);
        valoriSalvati.put("TipoDescrizioneLoc", jComboBoxTipoDescrizioneLoc.getSelectedItem());
    }

    private JCheckBox jCheckBoxGiornata;
    private JCheckBox jCheckBoxImportaComposizioni;
    private JCheckBox jCheckBoxImportaConnections;
    private JCheckBox jCheckBoxImportaPiazzamenti;
    private JCheckBox jCheckBoxModoRigoroso;
    private JCheckBox jCheckBoxScriviCodici;
    private JCheckBox jCheckBoxSoloPassengerConnections;
    private JCheckBox jCheckBoxSoloPermanent;
    private JCheckBox jCheckBoxUnisciTreniSimili;
    private JCheckBox jCheckBoxVerboseLog;
    private JComboBox<DatiCollezione> jComboBoxCollezione;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceCategoria;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceLinea;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceLocalita;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodicePlatform;
    private JComboBox<String> jComboBoxTipoDescrizioneLoc;
    private JSpinner jSpinnerGiornata;
    private JTextField jTextFieldFile;
}
