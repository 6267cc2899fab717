package com.cymelia.importazioni.JBV;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Window of the import of a JBV train definition (TDef) file: semicolon-separated, one row per
 * station of a train, rows of one train together in path order; lines starting with "//" are
 * comments. Columns: 0 train number, 1 station, 2 track, 3 arrival and 4 departure (HH:mm:ss, empty
 * when missing), 5 stop flag ("1" for a stop), 6 minimum dwell in seconds. Between two rows the
 * path is completed with the intermediate stations, whose times are interpolated. Trains get the
 * chosen category; a train whose number exists already is skipped.
 */
public class ImportaOrarioTDefJBV extends TrenoFrame implements TimetableRefreshable {

    private static final String nomeModulo = "ImportaOrarioTDefJBV";
    private static final MyTimeFormat timeFormat = new MyTimeFormat("HH:mm:ss");

    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private InterfacciaOrario interfacciaOrario;
    private ParserLog log;
    private int success;
    private int skipped;

    public ImportaOrarioTDefJBV(TrenoBase tb) {
        trenoBase = tb;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.JBV.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        if (!tb.datiScenario.editabile) {
            TrenoOptionPane.showMessageDialog(tb.trenoMain, testi.getString("Generic.importazioneTreniSuBloccato"), "", 2);
            return;
        }
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        initComponents();
        setTitle(testi.getString("ImportaOrarioTDefJBV.titolo"));
        for (String descr : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()) {
            jComboBoxTipoCodice.addItem(descr);
        }
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(nomeModulo);
        if (valoriSalvati.get("TipoCodice") != null) {
            jComboBoxTipoCodice.setSelectedItem(valoriSalvati.get("TipoCodice"));
        }
        aggiornaCategorie();
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    private IDatiTipoCodice getTipoCodice() {
        IDatiTipoCodice tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipoCodice.getSelectedItem());
        return tipoCodice != null ? tipoCodice : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
    }

    /** Lists the categories that have a description in the chosen code type. */
    private void aggiornaCategorie() {
        jComboBoxCategoria.removeAllItems();
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            if (dct.getDescrizione(getTipoCodice()) != null) {
                jComboBoxCategoria.addItem(dct.getDescrizione(getTipoCodice()));
            }
        }
    }

    /**
     * Reads the file and creates its trains; the caller saves the timetable. Runs on the worker
     * thread.
     *
     * @return the number of trains created
     */
    int importa(File file, IDatiTipoCodice tipoCodice, int idCategoria) throws IOException {
        success = 0;
        skipped = 0;
        Map<String, Integer> mapNomiLocalita = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
        UtilitaModificaPercorsoTreno umpt = new UtilitaModificaPercorsoTreno(interfacciaOrario);
        String numeroTreno = null;
        LinkedList<TDefPercorsoLocalita> fermate = new LinkedList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("windows-1252")))) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                if (line.startsWith("//") || line.trim().isEmpty()) {
                    continue;
                }
                String[] campi = line.split(";", -1);
                if (campi.length < 6) {
                    continue;
                }
                if (numeroTreno != null && !numeroTreno.equals(campi[0].trim())) {
                    salvaTreno(numeroTreno, fermate, idCategoria, umpt);
                    fermate.clear();
                }
                numeroTreno = campi[0].trim();
                Integer idLocalita = mapNomiLocalita.get(campi[1].trim());
                if (idLocalita == null) {
                    addEvent(MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.localitaTrenoIgnorata"), campi[1].trim(), numeroTreno));
                    continue;
                }
                TDefPercorsoLocalita tdpl = new TDefPercorsoLocalita();
                tdpl.idLocalita = idLocalita;
                tdpl.idBinarioPiazzamento = cercaBinario(idLocalita, campi[2].trim(), tipoCodice);
                tdpl.oraArrivo = parsaOra(campi[3].trim());
                tdpl.oraPartenza = parsaOra(campi[4].trim());
                tdpl.ferma = campi[5].trim().equals("1");
                if (tdpl.ferma && campi.length > 6 && !campi[6].trim().isEmpty()) {
                    try {
                        tdpl.tempoMinimoSosta = Integer.parseInt(campi[6].trim());
                    } catch (NumberFormatException ex) {
                    }
                }
                fermate.add(tdpl);
            }
        }
        if (numeroTreno != null) {
            salvaTreno(numeroTreno, fermate, idCategoria, umpt);
        }
        addEvent(MessageFormat.format(testi.getString("ImportaOrarioJVBOTFormat.progresso"), success, skipped));
        return success;
    }

    private Integer cercaBinario(int idLocalita, String nome, IDatiTipoCodice tipoCodice) {
        if (nome.isEmpty()) {
            return null;
        }
        Map<Integer, DatiBinario> binari = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
        if (binari != null) {
            for (DatiBinario db : binari.values()) {
                if (nome.equals(db.getDescrizione(tipoCodice))) {
                    return db.idBinario;
                }
            }
        }
        return null;
    }

    private static Integer parsaOra(String ora) {
        try {
            return ora.isEmpty() ? null : timeFormat.parse(ora);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds the path from the file's stations and creates the train. A time earlier than the one
     * before means the next day.
     */
    private void salvaTreno(String numeroTreno, LinkedList<TDefPercorsoLocalita> fermate, int idCategoria, UtilitaModificaPercorsoTreno umpt) {
        if (interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno) != null || fermate.size() < 2) {
            addEvent(MessageFormat.format(testi.getString("ImportaOrarioJBVOTFormat.percorsoTrenoImpossibile"), numeroTreno));
            skipped++;
            return;
        }
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        int giorno = 0;
        int oraPrecedente = Integer.MIN_VALUE;
        for (TDefPercorsoLocalita tdpl : fermate) {
            if (percorso.isEmpty()) {
                DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                dpl.idLocalita = tdpl.idLocalita;
                dpl.passaggio = 1;
                percorso.add(dpl);
            } else if (umpt.prolungaPercorsoFinoALocalita(percorso, tdpl.idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, null)
                    != UtilitaModificaPercorsoTreno.Risultato.OK) {
                addEvent(MessageFormat.format(testi.getString("ImportaOrarioJBVOTFormat.percorsoTrenoImpossibile"), numeroTreno));
                skipped++;
                return;
            }
            DatiPercorsoLocalita dpl = percorso.getLast();
            Integer arrivo = tdpl.oraArrivo != null ? tdpl.oraArrivo : tdpl.oraPartenza;
            Integer partenza = tdpl.oraPartenza != null ? tdpl.oraPartenza : tdpl.oraArrivo;
            if (arrivo != null) {
                if (arrivo + giorno < oraPrecedente) {
                    giorno += 86400;
                }
                arrivo += giorno;
                if (partenza + giorno < arrivo) {
                    partenza += 86400;
                }
                partenza += giorno;
                oraPrecedente = partenza;
            }
            dpl.oraArrivo = arrivo;
            dpl.oraPartenza = partenza;
            dpl.orarioInterpolato = arrivo == null;
            dpl.idBinarioPiazzamento = tdpl.idBinarioPiazzamento;
            dpl.tempoDiSostaMinimo = tdpl.tempoMinimoSosta;
            dpl.tipoPassaggio = tdpl.ferma ? TipoPassaggio.FERMATA : TipoPassaggio.TRANSITO;
        }
        DatiPercorsoLocalita prima = percorso.getFirst();
        prima.tipoPassaggio = TipoPassaggio.PARTENZA;
        prima.oraArrivo = null;
        DatiPercorsoLocalita ultima = percorso.getLast();
        ultima.tipoPassaggio = TipoPassaggio.ARRIVO;
        ultima.oraPartenza = null;
        ultima.datiPercorsoArco = null;
        UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(interfacciaOrario, percorso, true);
        try {
            IDTreno idTreno = interfacciaOrario.getTreni().creaNuovoTreno(numeroTreno, percorso);
            interfacciaOrario.getTreni().setCategoriaTreno(idTreno, idCategoria);
            success++;
        } catch (Exception ex) {
            addEvent(MessageFormat.format(testi.getString("ImportaOrarioJBVOTFormat.percorsoTrenoImpossibile"), numeroTreno));
            skipped++;
        }
    }

    private void addEvent(String s) {
        if (log == null) {
            log = new ParserLog();
            log.setVisible(true);
        }
        log.addEvent(s);
    }

    private void initComponents() {
        jTextFieldFile = new JTextField(30);
        jButtonSfoglia = new JButton(testi.getString("ImportaOrarioJVBOTFormat.sfoglia"));
        jComboBoxTipoCodice = new JComboBox<>();
        jComboBoxCategoria = new JComboBox<>();
        jButtonOK = new JButton(testi.getString("ImportaOrarioJVBOTFormat.carica"));
        jButtonAnnulla = new JButton(testi.getString("Generic.Annulla"));

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                close();
            }
        });
        jButtonSfoglia.addActionListener(evt -> jButtonSfogliaActionPerformed());
        jComboBoxTipoCodice.addActionListener(evt -> aggiornaCategorie());
        jButtonOK.addActionListener(evt -> jButtonOKActionPerformed());
        jButtonAnnulla.addActionListener(evt -> close());

        JPanel pannelloFile = new JPanel(new BorderLayout(5, 5));
        pannelloFile.add(new JLabel(testi.getString("ImportaOrarioTDefJBV.file")), BorderLayout.WEST);
        pannelloFile.add(jTextFieldFile, BorderLayout.CENTER);
        pannelloFile.add(jButtonSfoglia, BorderLayout.EAST);
        JPanel pannelloOpzioni = new JPanel(new GridLayout(0, 2, 5, 5));
        pannelloOpzioni.add(new JLabel(testi.getString("ImportaOrarioJVBOTFormat.tipoCodice")));
        pannelloOpzioni.add(jComboBoxTipoCodice);
        pannelloOpzioni.add(new JLabel(testi.getString("ImportaOrarioJVBOTFormat.categoriaPredefinita")));
        pannelloOpzioni.add(jComboBoxCategoria);
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jButtonOK);
        pannelloBottoni.add(jButtonAnnulla);
        JPanel pannello = new JPanel(new BorderLayout(5, 5));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(pannelloFile, BorderLayout.NORTH);
        pannello.add(pannelloOpzioni, BorderLayout.CENTER);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        getContentPane().add(pannello);
        pack();
    }

    private void jButtonSfogliaActionPerformed() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        JFileChooser jfc = new JFileChooser();
        jfc.setFileFilter(new SimpleFilter("txt", "csv"));
        if (valoriSalvati.get("Directory") != null) {
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        }
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            jTextFieldFile.setText(jfc.getSelectedFile().getAbsolutePath());
            valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }

    private void jButtonOKActionPerformed() {
        File file = new File(jTextFieldFile.getText().trim());
        if (!file.isFile()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaOrarioJVBOTFormat.fileJBVOTNonValido"),
                    testi.getString("ImportaOrarioJVBOTFormat.fileJBVOTNonValidoTitolo"), 2);
            return;
        }
        IDatiTipoCodice tipoCodice = getTipoCodice();
        IDatiCategoriaTreno categoria = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaDaNome(tipoCodice, (String) jComboBoxCategoria.getSelectedItem());
        if (categoria == null) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaOrarioJVBOTFormat.classificaNonValida"),
                    testi.getString("ImportaOrarioJVBOTFormat.classificaNonValidaTitolo"), 2);
            return;
        }
        setInCaricamento(testi.getString("ImportaOrarioJVBOTFormat.caricamentoFile"));
        setIndeterminate(true);
        setAnnullabile(false);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                importa(file, tipoCodice, categoria.getID());
                return null;
            }

            @Override
            protected void done() {
                sblocca();
                try {
                    get();
                    PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, ImportaOrarioTDefJBV.this);
                } catch (Exception ex) {
                    addEvent(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
                }
                if (log != null) {
                    log.finish();
                }
            }
        }.execute();
    }

    public void close() {
        if (getGlassPane().isVisible()) {
            return;
        }
        super.closeTrenoFrame();
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        valoriSalvati.put("TipoCodice", jComboBoxTipoCodice.getSelectedItem());
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    private JButton jButtonAnnulla;
    private JButton jButtonOK;
    private JButton jButtonSfoglia;
    private JComboBox<String> jComboBoxCategoria;
    private JComboBox<String> jComboBoxTipoCodice;
    private JTextField jTextFieldFile;
}
