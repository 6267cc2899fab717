/*
 * Collects the options of a RailML 2.2 timetable import in a Swing form and runs the import on a
 * background thread. The constructor loads the texts and the collection model, then initComponents
 * builds the form. OK goes through avviaImportazione to importa, which checks the file and the
 * interpolated-passage count, packs the form into an InformazioniImportazione22 through
 * generaInformazioniImportazione, and hands it to RailMLReader22FR.importa. While that runs,
 * addEvent feeds the log, and annullaTask reaches the running import only through ii22. At the end
 * the window shows the counts from Out and unlocks.
 */
package com.cymelia.funzioniInterne.railmlFR;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.TreeParserLog2;
import com.cymelia.fondamentali.comboBoxModels.CollezioneComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.GridLayout;
import java.io.File;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Import of the RailML 2.2 timetable of the Paris-Est lines (SNCF), an internal tool: the file is
 * read by RailMLReader22FR with the tipi codice chosen here. The texts are those of the RailML
 * import.
 */
public class RailMLImportFR extends TrenoFrame implements TimetableRefreshable {

    /**
     * The base passed to the constructor; it is copied into every InformazioniImportazione22 so
     * the reader receives it with the options.
     */
    private TrenoBase trenoBase;
    /**
     * Obtained from InterfacciaOrarioFactory with this window as owner; close releases it, so
     * nothing may use it after close.
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Texts of the RailML import bundle in TrenoMain.lingua; every label, title and message of the
     * form is read from it.
     */
    private ResourceBundle testi;
    /**
     * Built from the rolling-stock collections plus an entry labelled with the 'do not set a
     * collection' text; generaInformazioniImportazione takes the selected collection object from
     * here rather than from the combo.
     */
    private CollezioneComboBoxModel collezioneComboBoxModel;
    /**
     * Non-null while an import runs: OK does nothing meanwhile.
     */
    private Thread threadImportazione = null;
    /**
     * Created anew by importa before each run, and addEvent writes into it; before the first
     * import it is null, so addEvent relies on importa having set it.
     */
    private TreeParserLog2 log;
    /**
     * Set just before the reader starts and cleared in the finally block of importa, so it is
     * non-null only while the reader runs.
     */
    private InformazioniImportazione22 ii22 = null;

    /**
     * The values of the source filter of a trainPart (its processStatus).
     */
    protected static enum Source {
        planned,
        actual,
        calculated
    }

    /**
     * Order matters: the timetable interface is needed for the code types and collections, the
     * texts for the collection model and the labels, so both come before initComponents.
     */
    public RailMLImportFR(TrenoBase tb) {
        this.trenoBase = tb;
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        try {
            testi = ResourceBundle.getBundle("com.cymelia.railml.testi", TrenoMain.lingua);
            // A bundle whose VersioneProgramma differs from the running program, or no bundle at
            // all, ends the whole program with exit status 0 before the window exists.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        collezioneComboBoxModel = CollezioneComboBoxModel.creaNuovo(
                interfacciaOrario.getRotabili().mapCollezioni().values(),
                testi.getString("RailMLImport.nonImpostareCollezione"));
        initComponents();
    }

    private void initComponents() {
        // Closing is routed through close, so a running import is cancelled and the timetable
        // interface released instead of the window only disappearing.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                close();
            }
        });
        setTitle(testi.getString("RailMLImport.titolo") + " - Paris-Est");

        jTextFieldNomeFile = new JTextField(30);
        jButtonSfogliaFile = new JButton(testi.getString("RailMLImport.sfoglia"));
        jButtonSfogliaFile.addActionListener(evt -> sfogliaFile());
        jComboBoxTipoCodiceOCP = new JComboBox<>();
        jComboBoxTipoCodiceAbbrevation = new JComboBox<>();
        jComboBoxTipoCodiceCategorie = new JComboBox<>();
        jComboBoxTipoCodiceBinari = new JComboBox<>();
        // The four code-type combos get the same descriptions in the same order; getTipoCodice
        // later maps the chosen description back to its code type by name.
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            jComboBoxTipoCodiceOCP.addItem(dtc.getDescrizione());
            jComboBoxTipoCodiceAbbrevation.addItem(dtc.getDescrizione());
            jComboBoxTipoCodiceCategorie.addItem(dtc.getDescrizione());
            jComboBoxTipoCodiceBinari.addItem(dtc.getDescrizione());
        }
        // The default category names depend on the category code type, so changing it refills that
        // list.
        jComboBoxTipoCodiceCategorie.addActionListener(evt -> aggiornaCategoriaPredefinita());
        // Periodicity, skipping inactive trains and families start checked; the two force options
        // start unchecked.
        jCheckBoxImportaPeriodicita = new JCheckBox(testi.getString("RailMLImport.importaPeriodicita22"), true);
        jCheckBoxSkipTreniInattivi = new JCheckBox(testi.getString("RailMLImport.skipTreniInattivi22"), true);
        jCheckBoxImportaFamiglie = new JCheckBox(testi.getString("RailMLImport.importaFamiglie22"), true);
        jCheckBoxForzaImportTreniSenzaCategoria = new JCheckBox(testi.getString("RailMLImport.forzaImportazioneTreniSenzaCategoria22"), false);
        jComboBoxCategoriaPredefinita = new JComboBox<>();
        jCheckBoxForzaImportFamiglieSenzaPeriodicita = new JCheckBox(testi.getString("RailMLImport.forzaImportazioneFamigliaSenzaPeriodicita22"), false);
        jComboBoxPeriodicitaFamigliaPredefinita = new JComboBox<>();
        // Filled with the keys of the full service-name map; generaInformazioniImportazione looks
        // the chosen key up again in the same map to get the service id.
        for (String descr : interfacciaOrario.getPeriodicita().getNomiCompletiServizi().keySet()) {
            jComboBoxPeriodicitaFamigliaPredefinita.addItem(descr);
        }
        jComboBoxCollezione = new JComboBox(collezioneComboBoxModel);
        // Default maximum of interpolated passages; the text is parsed only when an import starts.
        jTextFieldMaxPassInt = new JTextField("5");
        jButtonOK = new JButton(testi.getString("Generic.OK"));
        jButtonOK.addActionListener(evt -> avviaImportazione());
        jButtonAnnulla = new JButton(testi.getString("Generic.Annulla"));
        jButtonAnnulla.addActionListener(evt -> close());

        // Two-column grid filled left to right, so each label sits beside its control; the empty
        // label completes the families row, which puts each force checkbox next to its default
        // combo.
        JPanel pannello = new JPanel(new GridLayout(0, 2, 4, 4));
        pannello.add(new JLabel(testi.getString("RailMLImport.nomeFile")));
        JPanel pannelloFile = new JPanel(new GridLayout(1, 2, 4, 4));
        pannelloFile.add(jTextFieldNomeFile);
        pannelloFile.add(jButtonSfogliaFile);
        pannello.add(pannelloFile);
        pannello.add(new JLabel(testi.getString("RailMLImport.tipoCodiceOCP22")));
        pannello.add(jComboBoxTipoCodiceOCP);
        pannello.add(new JLabel(testi.getString("RailMLImport.tipoCodiceAbbrevation22")));
        pannello.add(jComboBoxTipoCodiceAbbrevation);
        pannello.add(new JLabel(testi.getString("RailMLImport.tipoCodiceCategorie22")));
        pannello.add(jComboBoxTipoCodiceCategorie);
        pannello.add(new JLabel(testi.getString("RailMLImport.tipoCodiceBinari22")));
        pannello.add(jComboBoxTipoCodiceBinari);
        pannello.add(jCheckBoxImportaPeriodicita);
        pannello.add(jCheckBoxSkipTreniInattivi);
        pannello.add(jCheckBoxImportaFamiglie);
        pannello.add(new JLabel());
        pannello.add(jCheckBoxForzaImportTreniSenzaCategoria);
        pannello.add(jComboBoxCategoriaPredefinita);
        pannello.add(jCheckBoxForzaImportFamiglieSenzaPeriodicita);
        pannello.add(jComboBoxPeriodicitaFamigliaPredefinita);
        pannello.add(new JLabel(testi.getString("RailMLImport.collezioni")));
        pannello.add(jComboBoxCollezione);
        pannello.add(new JLabel(testi.getString("RailMLImport.maxPassaggiInterpolati")));
        pannello.add(jTextFieldMaxPassInt);
        pannello.add(jButtonOK);
        pannello.add(jButtonAnnulla);
        getContentPane().add(pannello);

        // The category listener was added after the combos were filled, so the default categories
        // must be loaded once here for the code type selected at start.
        aggiornaCategoriaPredefinita();
        pack();
    }

    /**
     * Returns the code type whose name is the selected description; aggiornaCategoriaPredefinita
     * treats a null result by leaving the category list empty.
     */
    private IDatiTipoCodice getTipoCodice(JComboBox<String> combo) {
        return interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) combo.getSelectedItem());
    }

    /**
     * Lists the categories by their description in the tipo codice chosen for the categories.
     */
    private void aggiornaCategoriaPredefinita() {
        // Cleared first so that no category of a previously chosen code type remains.
        jComboBoxCategoriaPredefinita.removeAllItems();
        IDatiTipoCodice dtc = getTipoCodice(jComboBoxTipoCodiceCategorie);
        if (dtc == null) {
            return;
        }
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            // A category with no description in this code type is left out, since
            // generaInformazioniImportazione finds the default category again by that description.
            if (dct.getDescrizione(dtc) != null) {
                jComboBoxCategoriaPredefinita.addItem(dct.getDescrizione(dtc));
            }
        }
    }

    private void sfogliaFile() {
        JFileChooser jfc = new JFileChooser();
        jfc.setDialogTitle(testi.getString("RailMLImport.selezionaFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setFileFilter(new SimpleFilter(".xml", ".railml"));
        // Only the chosen path is copied into the text field; the file itself is checked when the
        // import starts.
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            jTextFieldNomeFile.setText(jfc.getSelectedFile().getPath());
        }
    }

    private void avviaImportazione() {
        // One import at a time: a click while one runs does nothing, and importa clears the field
        // in its finally block.
        if (threadImportazione != null) {
            return;
        }
        // importa runs off the event thread, so the window can show its loading state while the
        // reader works.
        threadImportazione = new Thread(this::importa);
        threadImportazione.start();
    }

    /**
     * Runs on the import thread: checks the file and the options, imports and reports the counts.
     */
    private void importa() {
        try {
            // Spaces around the typed path are dropped; a path that is not a readable regular file
            // stops with a warning, and the finally block still unlocks the window and clears the
            // thread.
            File file = new File(jTextFieldNomeFile.getText().trim());
            if (!file.isFile() || !file.canRead()) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("RailMLImport.fileRailMLNonValido"),
                        testi.getString("RailMLImport.fileRailMLNonValidoTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            int maxPassInterpolati;
            try {
                // An empty field or text such as "5.5" stops the import with a warning; a negative
                // number is not rejected here.
                maxPassInterpolati = Integer.parseInt(jTextFieldMaxPassInt.getText());
            } catch (NumberFormatException nfe) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("RailMLImport.numeroPassaggiInterpolatiNonValido"),
                        testi.getString("RailMLImport.errore"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Null means the missing-default warning has already been shown, so nothing more is
            // reported.
            InformazioniImportazione22 ii = generaInformazioniImportazione(file);
            if (ii == null) {
                return;
            }
            log = new TreeParserLog2();
            // Published before the reader starts, so a cancel during the run sets the flag of this
            // very import.
            ii22 = ii;
            setInCaricamento(testi.getString("RailMLImport.importazioneInCorso"));
            setIndeterminate(true);
            setAnnullabile(false);
            // Blocks this thread until the reader returns; isAnnullato is volatile because
            // annullaTask may set it from another thread during this call.
            RailMLReader22FR.importa(interfacciaOrario, ii, maxPassInterpolati, this);
            // The cancel flag chooses text and title; both texts receive the imported count as {0}
            // and the not-imported count as {1}, for example 120 and 3.
            TrenoOptionPane.showMessageDialog(this,
                    MessageFormat.format(testi.getString(ii.isAnnullato ? "RailMLImport.annullato" : "RailMLImport.completato"),
                            ii.out.importati, ii.out.nonImportati),
                    testi.getString(ii.isAnnullato ? "RailMLImport.annullatoTitolo" : "RailMLImport.completatoTitolo"),
                    JOptionPane.PLAIN_MESSAGE);
        } finally {
            // Runs after an early return or an exception too: the cancel target is dropped, the
            // window unlocked and a new import allowed.
            ii22 = null;
            sblocca();
            threadImportazione = null;
        }
    }

    /**
     * The options of the import, from the form. Null when a default that is asked for is missing.
     */
    private InformazioniImportazione22 generaInformazioniImportazione(File file) {
        // numeroTrenoDaID, nomeArcoDaSection and usaNumeroTrenoAggiuntivo are never set here and
        // stay false; source and timetablePeriodRef stay null.
        InformazioniImportazione22 ii = new InformazioniImportazione22();
        ii.file = file;
        ii.rmi = this;
        ii.trenoBase = trenoBase;
        ii.tipoCodiceOCP = getTipoCodice(jComboBoxTipoCodiceOCP);
        // The abbreviation combo feeds tipoCodiceCode.
        ii.tipoCodiceCode = getTipoCodice(jComboBoxTipoCodiceAbbrevation);
        ii.tipoCodiceCategoria = getTipoCodice(jComboBoxTipoCodiceCategorie);
        ii.tipoCodiceBinari = getTipoCodice(jComboBoxTipoCodiceBinari);
        ii.importaPeriodicita = jCheckBoxImportaPeriodicita.isSelected();
        ii.skipTreniInattivi = jCheckBoxSkipTreniInattivi.isSelected();
        ii.importaFamiglia = jCheckBoxImportaFamiglie.isSelected();
        ii.datiCollezione = collezioneComboBoxModel.getSelectedObject();
        ii.forzaImportazioneTreniSenzaCategoria = jCheckBoxForzaImportTreniSenzaCategoria.isSelected();
        if (ii.forzaImportazioneTreniSenzaCategoria) {
            // Forcing trains without category needs a default category; when none is listed, for
            // example because no category has a description in the chosen code type, the import
            // stops with a warning.
            if (jComboBoxCategoriaPredefinita.getSelectedItem() == null) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("RailMLImport.categoriaNulla"),
                        testi.getString("RailMLImport.categoriaNullaTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return null;
            }
            IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni()
                    .getCategoriaDaNome(ii.tipoCodiceCategoria, (String) jComboBoxCategoriaPredefinita.getSelectedItem());
            // A name that matches no category leaves the id null even with forcing on.
            ii.idCategoriaPredefinita = dct == null ? null : dct.getID();
        }
        // Forcing families without periodicity applies only when families are imported; otherwise
        // the checkbox is ignored and no default service is asked for.
        ii.forzaImportazioneFamiglieSenzaPeriodicita = jCheckBoxForzaImportFamiglieSenzaPeriodicita.isSelected() && ii.importaFamiglia;
        if (ii.forzaImportazioneFamiglieSenzaPeriodicita) {
            if (jComboBoxPeriodicitaFamigliaPredefinita.getSelectedItem() == null) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("RailMLImport.periodicitaFamigliaNulla"),
                        testi.getString("RailMLImport.periodicitaFamigliaNullaTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return null;
            }
            ii.idServizioFamigliaPredefinita = interfacciaOrario.getPeriodicita().getNomiCompletiServizi()
                    .get((String) jComboBoxPeriodicitaFamigliaPredefinita.getSelectedItem());
        }
        return ii;
    }

    /**
     * A message of the reader, shown in the import log.
     */
    protected void addEvent(String tipoEvento, String messaggio) {
        // Forwards a reader message to the log of the current import, which importa creates before
        // the reader runs.
        log.addEvent(tipoEvento, messaggio);
    }

    @Override
    public void annullaTask() {
        // With no import running only the frame's own task is cancelled; otherwise the running
        // import's flag is set as well.
        super.annullaTask();
        if (ii22 != null) {
            ii22.isAnnullato = true;
        }
    }

    private void close() {
        // Order: close the frame, cancel any running import, release the timetable interface,
        // dispose; the import thread is not waited for.
        super.closeTrenoFrame();
        annullaTask();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        this.dispose();
    }

    /**
     * Refreshes are ignored, so the code types, categories and services listed when the form was
     * built stay as they were.
     */
    @Override
    public void dataRefreshed(DataRefreshedList drl) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * The options of one import, with the window that runs it, its cancel flag and its counts.
     * The train number is the train's (not its id or additional number), arcs come from the
     * ocps, and every timetable period and source is read.
     */
    protected class InformazioniImportazione22 {

        IDatiTipoCodice tipoCodiceOCP;
        IDatiTipoCodice tipoCodiceCode;
        IDatiTipoCodice tipoCodiceCategoria;
        IDatiTipoCodice tipoCodiceBinari;
        boolean importaPeriodicita;
        boolean skipTreniInattivi;
        boolean forzaImportazioneTreniSenzaCategoria;
        boolean forzaImportazioneFamiglieSenzaPeriodicita;
        /**
         * Set only when forcing trains without category; null otherwise, or when the chosen name
         * matched no category.
         */
        Integer idCategoriaPredefinita;
        /**
         * Set only when forcing families without periodicity applies; null otherwise.
         */
        Integer idServizioFamigliaPredefinita;
        boolean numeroTrenoDaID;
        boolean nomeArcoDaSection;
        boolean importaFamiglia;
        boolean usaNumeroTrenoAggiuntivo;
        Source source;
        File file;
        RailMLImportFR rmi;
        TrenoBase trenoBase;
        /**
         * Set by annullaTask from another thread and read by the import thread, hence volatile.
         */
        volatile boolean isAnnullato;
        String timetablePeriodRef;
        /**
         * Each import has its own counters, filled during the run and read by importa for the
         * final message.
         */
        Out out = new Out();
        DatiCollezione datiCollezione;
    }

    /**
     * Trains imported and not imported.
     */
    protected class Out {

        int importati;
        int nonImportati;
    }

    private JButton jButtonAnnulla;
    private JButton jButtonOK;
    private JButton jButtonSfogliaFile;
    private JCheckBox jCheckBoxForzaImportFamiglieSenzaPeriodicita;
    private JCheckBox jCheckBoxForzaImportTreniSenzaCategoria;
    private JCheckBox jCheckBoxImportaFamiglie;
    private JCheckBox jCheckBoxImportaPeriodicita;
    private JCheckBox jCheckBoxSkipTreniInattivi;
    private JComboBox<String> jComboBoxCategoriaPredefinita;
    @SuppressWarnings("rawtypes")
    private JComboBox jComboBoxCollezione;
    private JComboBox<String> jComboBoxPeriodicitaFamigliaPredefinita;
    private JComboBox<String> jComboBoxTipoCodiceAbbrevation;
    private JComboBox<String> jComboBoxTipoCodiceBinari;
    private JComboBox<String> jComboBoxTipoCodiceCategorie;
    private JComboBox<String> jComboBoxTipoCodiceOCP;
    private JTextField jTextFieldMaxPassInt;
    private JTextField jTextFieldNomeFile;
}
