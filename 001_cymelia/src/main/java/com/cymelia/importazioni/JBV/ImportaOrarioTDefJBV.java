/*
 * Reads a JBV train definition file and turns each run of consecutive rows with one train number
 * into a new train. The OK handler checks the file and category on the event thread, then avvia
 * runs importa and the save of the timetable on the worker thread. importa maps stations and
 * tracks through the chosen code type and hands each finished group to salvaTreno. salvaTreno
 * extends the path between stations, shifts times past midnight, fixes the ends, interpolates and
 * creates the train. The counters success and skipped are shared by these two methods and reset at
 * each import.
 */
package com.cymelia.importazioni.JBV;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.FinestraImportazione;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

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

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Window of the import of a JBV train definition (TDef) file: semicolon-separated, one row per
 * station of a train, rows of one train together in path order; lines starting with "//" are
 * comments. Columns: 0 train number, 1 station, 2 track, 3 arrival and 4 departure (HH:mm:ss, empty
 * when missing), 5 stop flag ("1" for a stop), 6 minimum dwell in seconds. Between two rows the
 * path is completed with the intermediate stations, whose times are interpolated. Trains get the
 * chosen category; a train whose number exists already is skipped.
 */
public class ImportaOrarioTDefJBV extends FinestraImportazione {

    /**
     * Shared by every window of this class; parse yields an Integer that salvaTreno shifts by
     * 86400 per day, so times are seconds.
     */
    private static final MyTimeFormat timeFormat = new MyTimeFormat("HH:mm:ss");

    private ResourceBundle testi;
    /**
     * Trains created and trains skipped in the current import, reset by importa and raised only in
     * salvaTreno.
     */
    private int success;
    private int skipped;

    public ImportaOrarioTDefJBV(TrenoBase tb) {
        super(tb, "ImportaOrarioTDefJBV");
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.JBV.testi", TrenoMain.lingua);
            // The program ends when the bundle's VersioneProgramma differs from the program
            // version, or when the bundle is missing.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // The scenario must be unlocked; otherwise apri shows the message, takes no interface and
        // no controls are built.
        if (!apri(true, testi.getString("Generic.importazioneTreniSuBloccato"))) {
            return;
        }
        setTitle(testi.getString("ImportaOrarioTDefJBV.titolo"));
        initComponents();
    }

    private IDatiTipoCodice getTipoCodice() {
        IDatiTipoCodice tipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipoCodice.getSelectedItem());
        // A name that finds no code type falls back to the required default code type.
        return tipoCodice != null ? tipoCodice : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
    }

    /** Lists the categories that have a description in the chosen code type. */
    private void aggiornaCategorie() {
        jComboBoxCategoria.removeAllItems();
        for (IDatiCategoriaTreno dct : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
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
        // Station names are matched exactly, after trimming, against the names in the chosen code
        // type.
        Map<String, Integer> mapNomiLocalita = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
        UtilitaModificaPercorsoTreno umpt = new UtilitaModificaPercorsoTreno(io);
        String numeroTreno = null;
        LinkedList<TDefPercorsoLocalita> fermate = new LinkedList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("windows-1252")))) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                if (line.startsWith("//") || line.trim().isEmpty()) {
                    continue;
                }
                // The limit -1 keeps trailing empty fields: "101;OSL;;;;" gives six fields and
                // passes the check below, where without it only two would remain. Rows with fewer
                // than six fields are dropped without a message.
                String[] campi = line.split(";", -1);
                if (campi.length < 6) {
                    continue;
                }
                // A train ends where the trimmed number in column 0 changes, so only consecutive
                // rows form one train; its stops are saved before the list is cleared.
                if (numeroTreno != null && !numeroTreno.equals(campi[0].trim())) {
                    salvaTreno(numeroTreno, fermate, idCategoria, umpt);
                    fermate.clear();
                }
                // The number is taken before the station check, so a row with an unknown station
                // still belongs to its train; only that row is logged and left out.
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
                // Only exactly "1" marks a stop; any other value is a passing.
                tdpl.ferma = campi[5].trim().equals("1");
                // The dwell is read only for stops; a value that is not a whole number is ignored
                // and the field keeps its default.
                if (tdpl.ferma && campi.length > 6 && !campi[6].trim().isEmpty()) {
                    try {
                        tdpl.tempoMinimoSosta = Integer.parseInt(campi[6].trim());
                    } catch (NumberFormatException ex) {
                    }
                }
                fermate.add(tdpl);
            }
        }
        // Flushes the last train, since no later row changes the number; numeroTreno stays null
        // when no row got past the field check.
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
        Map<Integer, DatiBinario> binari = io.getInfrastruttura().getBinariStazione(idLocalita);
        if (binari != null) {
            for (DatiBinario db : binari.values()) {
                if (nome.equals(db.getDescrizione(tipoCodice))) {
                    return db.idBinario;
                }
            }
        }
        return null;
    }

    /**
     * An empty or unparsable time gives null, which salvaTreno treats as a missing time.
     */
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
        // Skips a train whose number exists already or that kept fewer than two known stations,
        // since a path needs two ends.
        if (io.getTreni().getIDTrenoDaNumero(numeroTreno) != null || fermate.size() < 2) {
            addEvent(MessageFormat.format(testi.getString("ImportaOrarioJBVOTFormat.percorsoTrenoImpossibile"), numeroTreno));
            skipped++;
            return;
        }
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        int giorno = 0;
        int oraPrecedente = Integer.MIN_VALUE;
        for (TDefPercorsoLocalita tdpl : fermate) {
            // The first kept station starts the path; each later one is reached by
            // prolungaPercorsoFinoALocalita along the fewest arcs, which may add stations in
            // between.
            if (percorso.isEmpty()) {
                DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                dpl.idLocalita = tdpl.idLocalita;
                dpl.passaggio = 1;
                percorso.add(dpl);
            } else if (umpt.prolungaPercorsoFinoALocalita(percorso, tdpl.idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, null)
                    != UtilitaModificaPercorsoTreno.Risultato.OK) {
                // A station that cannot be reached from the path so far drops the whole train.
                addEvent(MessageFormat.format(testi.getString("ImportaOrarioJBVOTFormat.percorsoTrenoImpossibile"), numeroTreno));
                skipped++;
                return;
            }
            // Only the last entry, the station of this row, gets the row's data; the stations
            // added in between get none here.
            DatiPercorsoLocalita dpl = percorso.getLast();
            // A missing arrival takes the departure and a missing departure takes the arrival;
            // with both missing the entry has no times and is marked interpolated.
            Integer arrivo = tdpl.oraArrivo != null ? tdpl.oraArrivo : tdpl.oraPartenza;
            Integer partenza = tdpl.oraPartenza != null ? tdpl.oraPartenza : tdpl.oraArrivo;
            // giorno holds the days passed, in seconds, and oraPrecedente starts at
            // Integer.MIN_VALUE so the first timed station never moves. Example: the previous
            // departure is 23:50:00 (85800) and this row arrives at 00:10:00 (600) and leaves at
            // 00:12:00 (720). Since 600 < 85800, giorno becomes 86400, the arrival 87000 and the
            // departure 87120. A departure earlier than its own arrival (23:58 then 00:02) moves
            // one day alone, and the next row's check then raises giorno.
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
        // The ends are set after the loop: the first entry becomes the departure with no arrival
        // time, and the last becomes the arrival with no departure time and no outgoing arc.
        DatiPercorsoLocalita prima = percorso.getFirst();
        prima.tipoPassaggio = TipoPassaggio.PARTENZA;
        prima.oraArrivo = null;
        DatiPercorsoLocalita ultima = percorso.getLast();
        ultima.tipoPassaggio = TipoPassaggio.ARRIVO;
        ultima.oraPartenza = null;
        ultima.datiPercorsoArco = null;
        // Interpolation runs on the whole path, after its ends are set.
        UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(io, percorso, true);
        try {
            // A failure while creating the train or setting its category logs it and counts it as
            // skipped.
            IDTreno idTreno = io.getTreni().creaNuovoTreno(numeroTreno, percorso);
            io.getTreni().setCategoriaTreno(idTreno, idCategoria);
            success++;
        } catch (Exception ex) {
            addEvent(MessageFormat.format(testi.getString("ImportaOrarioJBVOTFormat.percorsoTrenoImpossibile"), numeroTreno));
            skipped++;
        }
    }

    private void initComponents() {
        jTextFieldFile = new JTextField(30);
        JButton jButtonSfoglia = new JButton(testi.getString("ImportaOrarioJVBOTFormat.sfoglia"));
        jComboBoxTipoCodice = new JComboBox<>();
        // The combo lists code type names; the saved selection is the name stored by salvaValori.
        for (String descr : io.getDatiComuni().getNomiTipiCodice().keySet()) {
            jComboBoxTipoCodice.addItem(descr);
        }
        if (valoriSalvati().get("TipoCodice") != null) {
            jComboBoxTipoCodice.setSelectedItem(valoriSalvati().get("TipoCodice"));
        }
        jComboBoxCategoria = new JComboBox<>();
        aggiornaCategorie();
        JButton jButtonOK = new JButton(testi.getString("ImportaOrarioJVBOTFormat.carica"));
        JButton jButtonAnnulla = new JButton(testi.getString("Generic.Annulla"));
        jButtonSfoglia.addActionListener(evt -> scegliFile(jTextFieldFile, new SimpleFilter("txt", "csv")));
        jComboBoxTipoCodice.addActionListener(evt -> aggiornaCategorie());
        jButtonOK.addActionListener(evt -> jButtonOKActionPerformed());
        jButtonAnnulla.addActionListener(evt -> close());
        componi(pannelloFile(testi.getString("ImportaOrarioTDefJBV.file"), jTextFieldFile, jButtonSfoglia),
                griglia(2, testi.getString("ImportaOrarioJVBOTFormat.tipoCodice"), jComboBoxTipoCodice,
                        testi.getString("ImportaOrarioJVBOTFormat.categoriaPredefinita"), jComboBoxCategoria),
                jButtonOK, jButtonAnnulla);
    }

    /**
     * The file and category are checked and resolved on the event thread before avvia starts the
     * worker, so the worker uses these values and not the combos.
     */
    private void jButtonOKActionPerformed() {
        File file = new File(jTextFieldFile.getText().trim());
        if (!file.isFile()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaOrarioJVBOTFormat.fileJBVOTNonValido"),
                    testi.getString("ImportaOrarioJVBOTFormat.fileJBVOTNonValidoTitolo"), 2);
            return;
        }
        IDatiTipoCodice tipoCodice = getTipoCodice();
        IDatiCategoriaTreno categoria = io.getDatiComuni().getCategorieTreni().getCategoriaDaNome(tipoCodice, (String) jComboBoxCategoria.getSelectedItem());
        if (categoria == null) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaOrarioJVBOTFormat.classificaNonValida"),
                    testi.getString("ImportaOrarioJVBOTFormat.classificaNonValidaTitolo"), 2);
            return;
        }
        avvia(testi.getString("ImportaOrarioJVBOTFormat.caricamentoFile"), () -> {
            importa(file, tipoCodice, categoria.getID());
            // The timetable is saved after each import that reads to the end, even when no train
            // was created; an IOException skips the save and is logged by avvia.
            PersistenzaHelper.salvaDatiComuniEOrario(io, this);
            return null;
        }, null);
    }

    @Override
    protected void salvaValori(Map<String, Object> valoriSalvati) {
        valoriSalvati.put("TipoCodice", jComboBoxTipoCodice.getSelectedItem());
    }

    private JComboBox<String> jComboBoxCategoria;
    private JComboBox<String> jComboBoxTipoCodice;
    private JTextField jTextFieldFile;
}
