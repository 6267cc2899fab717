/*
 * Creates planned trains from a CSV file with one row per station. The window lets the user pick,
 * for each value key, the column that holds it, or apply the export layout. getParametri starts
 * from the export parameters and overrides them with those choices. importa turns each record into
 * a RigaCSVPianificato through leggiRiga and gathers consecutive rows with the same train number.
 * salvaTreno then grows the train's path station by station through UtilitaModificaPercorsoTreno,
 * places the times on a running day clock, interpolates added stations and creates the train. The
 * import button runs importa, then saves common data and timetable through PersistenzaHelper.
 */
package com.cymelia.importazioni.csv;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.FinestraImportazione;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Window of the import of a planned timetable from a CSV file with one row per station of a
 * train. The user tells which column holds each value; "CSV export layout" sets the columns of
 * the files written by CsvExport. Rows of one train follow each other in path order; between two
 * rows the path is completed with the intermediate stations, whose times are interpolated.
 */
public class ImportaPianificatoCSV extends FinestraImportazione {

    /**
     * The CSVWriter keys of the values that can be read, in the column order of the files CsvExport
     * writes (passage and arc length, written there, are not read back).
     */
    private static final String[] CHIAVI_COLONNE = {"numeroTreno", "localita", "oraArrivo", "oraPartenza", "tipoPassaggio", "binario",
        "linea", "classifica", "composizione", "colore", "tempoDiSostaMinimo", "tempoDiSostaAddizionale", "tempoDiSostaSupplementare",
        "tempoPercorrenzaMinimo", "tempoPercorrenzaAggiunto", "tempoPercorrenzaSupplementare", "tempoPercorrenzaUlteriore", "serviceCode",
        "publishedArrival", "publishedDeparture", "interpolation", "trainComment", "collection", "toc", "tpSpeed", "maxSpeed",
        "operatingDays"};
    /**
     * Entry i is the zero-based export column of key i of CHIAVI_COLONNE, so both arrays must keep
     * 27 entries in the same order. After trainComment the numbers jump: collection (key 22) is
     * column 23 and toc (key 23) is column 25.
     */
    private static final int[] COLONNE_ESPORTAZIONE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 23, 25, 26,
        27, 28};

    /**
     * Texts of the window and its messages. The constructor ends the application if they cannot be
     * loaded.
     */
    private ResourceBundle testi;
    /**
     * Trains created and trains not created in the current import; importa resets both and reports
     * them at the end. Unreadable rows are not counted in skipped.
     */
    private int success, skipped;

    public ImportaPianificatoCSV(TrenoBase tb) {
        super(tb, "ImportaPianificatoCSV");
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.csv.testi", TrenoMain.lingua);
            // A missing bundle, or one whose VersioneProgramma differs from the running program,
            // stops the whole application through System.exit, not only this window.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // When apri returns false, the constructor returns before the title and components are
        // set.
        if (!apri(true, testi.getString("ImportaPianificatoCSV.scenarioBloccato"))) {
            return;
        }
        setTitle(testi.getString("ImportaPianificatoCSV.titolo"));
        initComponents();
    }

    /**
     * The parameters of the files written by CsvExport: separator, one header row, times as
     * HH:mm:ss, durations in seconds, names in the given code type.
     */
    ParametriPianificatoCSV parametriEsportazione(IDatiTipoCodice tipoCodice, String separatore) {
        ParametriPianificatoCSV p = new ParametriPianificatoCSV();
        p.separatore = separatore;
        // Exported files carry one header row.
        p.skipRighe = 1;
        p.idTipoCodice = tipoCodice.getID();
        p.charset = Charset.defaultCharset().name();
        p.formatoOre = new MyTimeFormat("HH:mm:ss");
        p.oraArrivoOraPartenza = true;
        p.righeInOrdineTemporale = true;
        // The first ordered category is the default for rows without a known category. With no TOC
        // at all the default TOC is 0, which salvaTreno treats as none.
        p.idCategoriaPredefinita = io.getDatiComuni().getCategorieTreni().getCategorieOrdinate().get(0).getID();
        List<IDatiGestore> toc = io.getDatiComuni().getGestori().elencaGestoriTOC();
        p.idTOCPredefinito = toc.isEmpty() ? 0 : toc.get(0).getID();
        // Boxed copy of the export columns, because impostaColonne takes null for an absent
        // column.
        Integer[] colonne = new Integer[CHIAVI_COLONNE.length];
        for (int i = 0; i < colonne.length; i++) {
            colonne[i] = COLONNE_ESPORTAZIONE[i];
        }
        impostaColonne(p, colonne);
        // Exported durations are whole seconds, read with Integer.valueOf instead of the time
        // format.
        p.minStopTimeInSecondi = p.recStopTimeInSecondi = p.suppStopTimeInSecondi = true;
        p.minRunningTimeInSecondi = p.addRunningTimeInSecondi = p.suppRunningTimeInSecondi = p.perfRunningTimeInSecondi = true;
        return p;
    }

    /** Sets the columns, in the order of CHIAVI_COLONNE; null for a value not in the file. */
    private static void impostaColonne(ParametriPianificatoCSV p, Integer[] c) {
        // c must follow the order of CHIAVI_COLONNE; a reordered key would read the wrong column.
        p.colonnaNumeroTreno = c[0];
        // The station column alone uses -1 for none; every other value keeps null.
        p.colonnaLocalita = c[1] == null ? -1 : c[1];
        p.colonnaOraArrivo = c[2];
        p.colonnaOraPartenza = c[3];
        p.colonnaStopType = c[4];
        p.colonnaPiazzamenti = c[5];
        p.colonnaLinea = c[6];
        p.colonnaCategoria = c[7];
        p.colonnaComposizione = c[8];
        p.colonnaColore = c[9];
        p.colonnaMinStopTime = c[10];
        p.colonnaRecStopTime = c[11];
        p.colonnaSuppStopTime = c[12];
        p.colonnaMinRunningTime = c[13];
        p.colonnaAddRunningTime = c[14];
        p.colonnaSuppRunningTime = c[15];
        p.colonnaPerfRunningTime = c[16];
        p.colonnaServiceCode = c[17];
        p.colonnaOraArrivoPub = c[18];
        p.colonnaOraPartenzaPub = c[19];
        p.colonnaInterpolazione = c[20];
        p.colonnaCommento = c[21];
        p.colonnaCollezione = c[22];
        p.colonnaTOC = c[23];
        p.colonnaVelocitaImpostazione = c[24];
        p.colonnaVelocitaMassima = c[25];
        p.colonnaPeriodicita = c[26];
    }

    /**
     * Reads the file and creates its trains; the caller saves the timetable. A train whose number
     * exists already, or whose path cannot be built, is skipped and logged.
     *
     * @return the number of trains created
     */
    int importa(File file, ParametriPianificatoCSV p) throws IOException {
        // Counters restart with each import, so the final message covers only this file.
        success = 0;
        skipped = 0;
        IDatiTipoCodice tipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId(p.idTipoCodice);
        Map<String, Integer> mapLocalita = io.getInfrastruttura().getMapNomiLocalita(p.idTipoCodice);
        // One path helper serves all trains of the file.
        UtilitaModificaPercorsoTreno umpt = new UtilitaModificaPercorsoTreno(io);
        try (Reader reader = new InputStreamReader(new FileInputStream(file), Charset.forName(p.charset));
                CSVParser parser = new CSVParser(reader, CSVFormat.RFC4180.withDelimiter(p.separatore.charAt(0)))) {
            List<RigaCSVPianificato> righeTreno = new ArrayList<>();
            long numeroRiga = 0;
            for (CSVRecord record : parser) {
                // Counts CSV records rather than physical lines, and passes over the first
                // skipRighe of them.
                numeroRiga++;
                if (numeroRiga <= p.skipRighe) {
                    continue;
                }
                RigaCSVPianificato riga;
                try {
                    // A row that fails to parse is logged with its record number and dropped. The
                    // rows around it still join the current train, and skipped does not grow.
                    riga = leggiRiga(record, p, tipoCodice, mapLocalita);
                } catch (Exception ex) {
                    addEvent(MessageFormat.format(testi.getString("ImportaPianificatoCSV.rigaNonValida"), numeroRiga, ex.getMessage()));
                    continue;
                }
                // Only the train number ends a group, not the date, so the rows of a train must be
                // consecutive. The same number later in the file starts a new group that is
                // handled as a separate train.
                if (!righeTreno.isEmpty() && !righeTreno.get(0).numeroTreno.equals(riga.numeroTreno)) {
                    salvaTreno(righeTreno, p, umpt);
                    righeTreno = new ArrayList<>();
                }
                righeTreno.add(riga);
            }
            // The last group has no following row to close it, so it is saved here.
            if (!righeTreno.isEmpty()) {
                salvaTreno(righeTreno, p, umpt);
            }
        }
        addEvent(MessageFormat.format(testi.getString("ImportaPianificatoCSV.completato"), success, skipped));
        return success;
    }

    /**
     * An empty cell, read as null, gives a null time rather than an error.
     */
    private static Integer ora(String s, MyTimeFormat formato) throws ParseException {
        return s == null ? null : formato.parse(s);
    }

    /**
     * A duration in seconds is parsed as a whole number, so "90" gives 90 while "1:30" throws
     * NumberFormatException and drops the row. Otherwise the time format parses it.
     */
    private static Integer durata(String s, boolean inSecondi, MyTimeFormat formato) throws ParseException {
        if (s == null) {
            return null;
        }
        return inSecondi ? Integer.valueOf(s) : formato.parse(s);
    }

    private RigaCSVPianificato leggiRiga(CSVRecord record, ParametriPianificatoCSV p, IDatiTipoCodice tipoCodice,
            Map<String, Integer> mapLocalita) throws Exception {
        RigaCSVPianificato r = new RigaCSVPianificato();
        r.numeroTreno = p.numeroTrenoFisso != null ? p.numeroTrenoFisso : valore(record, p.colonnaNumeroTreno);
        if (r.numeroTreno == null) {
            throw new Exception(testi.getString("CSVWriter.numeroTreno"));
        }
        r.nomeLocalita = valore(record, p.colonnaLocalita);
        r.idLocalita = mapLocalita.get(r.nomeLocalita);
        // When localitaComprese is given, a station outside it is rejected like an unknown one.
        if (r.idLocalita == null || (p.localitaComprese != null && !p.localitaComprese.contains(r.idLocalita))) {
            throw new Exception(testi.getString("CSVWriter.localita") + " " + r.nomeLocalita);
        }
        r.oraArrivo = ora(valore(record, p.colonnaOraArrivo), p.formatoOre);
        r.oraPartenza = ora(valore(record, p.colonnaOraPartenza), p.formatoOre);
        String tipo = valore(record, p.colonnaStopType);
        r.tipoPassaggio = tipo == null ? null : TipoPassaggio.fromCSV(tipo);
        String binario = valore(record, p.colonnaPiazzamenti);
        // Looks for the track among the station's tracks by its description in the chosen code
        // type. If several match, the last one iterated wins; no match leaves the track unset.
        if (binario != null) {
            Map<Integer, DatiBinario> binari = io.getInfrastruttura().getBinariStazione(r.idLocalita);
            if (binari != null) {
                for (DatiBinario db : binari.values()) {
                    if (binario.equals(db.mappaDescrizioniBinario.get(p.idTipoCodice))) {
                        r.idBinarioPiazzamento = db.idBinario;
                    }
                }
            }
        }
        String linea = valore(record, p.colonnaLinea);
        // The fixed line is the fallback; a matching line description overrides it, and the last
        // match wins.
        r.idLinea = p.idLineaFissa;
        if (linea != null) {
            for (DatiLinea dl : io.getInfrastruttura().mapLinee().values()) {
                if (linea.equals(dl.mappaDescrizioni.get(p.idTipoCodice))) {
                    r.idLinea = dl.getID();
                }
            }
        }
        String categoria = valore(record, p.colonnaCategoria);
        IDatiCategoriaTreno dct = categoria == null ? null : io.getDatiComuni().getCategorieTreni().getCategoriaDaNome(tipoCodice, categoria);
        r.idCategoria = dct != null ? dct.getID() : p.idCategoriaPredefinita;
        String composizione = valore(record, p.colonnaComposizione);
        // An empty cell takes the fixed composition; a named one is looked up in the chosen code
        // type.
        r.composizione = composizione == null ? p.composizioneFissa
                : io.getDatiComuni().getComposizioni().getComposizioneDaNome(composizione, tipoCodice);
        String colore = valore(record, p.colonnaColore);
        r.color = colore == null ? null : DatiCategoriaTreno.daStringaHexAColore(colore);
        r.minStopTime = durata(valore(record, p.colonnaMinStopTime), p.minStopTimeInSecondi, p.formatoOre);
        r.recStopTime = durata(valore(record, p.colonnaRecStopTime), p.recStopTimeInSecondi, p.formatoOre);
        r.suppStopTime = durata(valore(record, p.colonnaSuppStopTime), p.suppStopTimeInSecondi, p.formatoOre);
        r.minRunningTime = durata(valore(record, p.colonnaMinRunningTime), p.minRunningTimeInSecondi, p.formatoOre);
        r.addRunningTime = durata(valore(record, p.colonnaAddRunningTime), p.addRunningTimeInSecondi, p.formatoOre);
        r.suppRunningTime = durata(valore(record, p.colonnaSuppRunningTime), p.suppRunningTimeInSecondi, p.formatoOre);
        r.perfRunningTime = durata(valore(record, p.colonnaPerfRunningTime), p.perfRunningTimeInSecondi, p.formatoOre);
        r.serviceCode = valore(record, p.colonnaServiceCode);
        r.oraArrivoPub = ora(valore(record, p.colonnaOraArrivoPub), p.formatoOre);
        r.oraPartenzaPub = ora(valore(record, p.colonnaOraPartenzaPub), p.formatoOre);
        // Boolean.parseBoolean gives true only for "true", ignoring case. An empty cell or any
        // other text means not interpolated.
        r.interpolato = Boolean.parseBoolean(valore(record, p.colonnaInterpolazione));
        r.commento = valore(record, p.colonnaCommento);
        String collezione = valore(record, p.colonnaCollezione);
        // As with the line, the fixed collection is replaced by the last collection whose
        // description matches.
        r.idCollezione = p.idCollezioneFissa;
        if (collezione != null) {
            for (DatiCollezione dc : io.getRotabili().mapCollezioni().values()) {
                if (collezione.equals(dc.descrizione)) {
                    r.idCollezione = dc.idCollezione;
                }
            }
        }
        String toc = valore(record, p.colonnaTOC);
        IDatiGestore gestore = toc == null ? null : io.getDatiComuni().getGestori().cercaGestore(tipoCodice, toc);
        // An empty or unmatched TOC falls back to the default, which may be 0.
        r.idToc = gestore != null ? gestore.getID() : p.idTOCPredefinito;
        String velocita = valore(record, p.colonnaVelocitaImpostazione);
        r.velocitaImpostazione = velocita == null ? null : Integer.valueOf(velocita);
        velocita = valore(record, p.colonnaVelocitaMassima);
        r.velocitaMassima = velocita == null ? null : Integer.valueOf(velocita);
        String periodicita = valore(record, p.colonnaPeriodicita);
        // An empty cell takes the fixed periodicity; otherwise the cell is looked up by full
        // service name.
        r.idPeriodicita = periodicita == null ? p.idPeriodicitaFissa : io.getPeriodicita().getNomiCompletiServizi().get(periodicita);
        return r;
    }

    /**
     * Builds the path of one train from its rows and creates the train. With rows in temporal
     * order, a time earlier than the one before means the next day.
     */
    private void salvaTreno(List<RigaCSVPianificato> righe, ParametriPianificatoCSV p, UtilitaModificaPercorsoTreno umpt) {
        String numeroTreno = righe.get(0).numeroTreno;
        // An existing train number is never overwritten; the whole group is skipped.
        if (io.getTreni().getIDTrenoDaNumero(numeroTreno) != null) {
            addEvent(MessageFormat.format(testi.getString("ImportaPianificatoCSV.trenoPresente"), numeroTreno));
            skipped++;
            return;
        }
        // One row cannot make a path, since the train needs a start and an end station.
        if (righe.size() < 2) {
            addEvent(MessageFormat.format(testi.getString("ImportaPianificatoCSV.percorsoNonValido"), numeroTreno));
            skipped++;
            return;
        }
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        int giorno = 0;
        Integer oraPrecedente = null;
        boolean interpolare = false;
        for (int i = 0; i < righe.size(); i++) {
            RigaCSVPianificato r = righe.get(i);
            // The first row seeds the path with its station alone.
            if (percorso.isEmpty()) {
                DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                dpl.idLocalita = r.idLocalita;
                dpl.passaggio = 1;
                percorso.add(dpl);
            } else {
                // Size before extension, used to see how many stations the extension added.
                int lunghezza = percorso.size();
                // Extends the path from its last station to the row's station, weighing routes by
                // the number of arcs crossed and using the line of the previous row.
                UtilitaModificaPercorsoTreno.Risultato risultato = umpt.prolungaPercorsoFinoALocalita(percorso, r.idLocalita,
                        UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, righe.get(i - 1).idLinea);
                // A failed extension skips the train, and so does one that adds nothing, as when
                // two consecutive rows name the same station.
                if (risultato != UtilitaModificaPercorsoTreno.Risultato.OK || percorso.size() == lunghezza) {
                    addEvent(MessageFormat.format(testi.getString("ImportaPianificatoCSV.percorsoNonValido"), numeroTreno));
                    skipped++;
                    return;
                }
                // More than one added station means intermediate stations without times, so
                // interpolation runs once the path is complete.
                interpolare |= percorso.size() - lunghezza > 1;
            }
            // Only the row's own station gets the row's values; intermediate stations added by the
            // extension get none.
            DatiPercorsoLocalita dpl = percorso.getLast();
            Integer arrivo = r.oraArrivo;
            Integer partenza = r.oraPartenza;
            // Each time present is compared with the previous one, and a day is added when it goes
            // back. For example, departure 86100 then arrival 120: 120 < 86100, so giorno becomes
            // 86400 and the arrival is 86520, and later times keep that offset. Missing times
            // neither move the clock nor update oraPrecedente.
            if (p.righeInOrdineTemporale) {
                if (arrivo != null) {
                    if (oraPrecedente != null && arrivo + giorno < oraPrecedente) {
                        giorno += 86400;
                    }
                    arrivo += giorno;
                    oraPrecedente = arrivo;
                }
                if (partenza != null) {
                    if (oraPrecedente != null && partenza + giorno < oraPrecedente) {
                        giorno += 86400;
                    }
                    partenza += giorno;
                    oraPrecedente = partenza;
                }
            }
            // The first station has no arrival and the last no departure, whatever the file says.
            dpl.oraArrivo = i == 0 ? null : arrivo;
            dpl.oraPartenza = i == righe.size() - 1 ? null : partenza;
            dpl.arrivoPubblicato = r.oraArrivoPub;
            dpl.partenzaPubblicata = r.oraPartenzaPub;
            dpl.idBinarioPiazzamento = r.idBinarioPiazzamento;
            dpl.tempoDiSostaMinimo = r.minStopTime;
            dpl.tempoDiSostaAddizionale = r.recStopTime;
            dpl.tempoDiSostaSupplementare = r.suppStopTime;
            dpl.orarioInterpolato = r.interpolato;
            if (i == 0) {
                dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
            } else if (i == righe.size() - 1) {
                dpl.tipoPassaggio = TipoPassaggio.ARRIVO;
            } else if (r.tipoPassaggio != null) {
                dpl.tipoPassaggio = r.tipoPassaggio;
            } else {
                // An intermediate row without a stop type becomes a transit when arrival and
                // departure are equal, both null included, and a stop otherwise.
                dpl.tipoPassaggio = java.util.Objects.equals(arrivo, partenza) ? TipoPassaggio.TRANSITO : TipoPassaggio.FERMATA;
            }
            // The values of the arc leaving this station; the arc itself is set when the path
            // is extended to the next row.
            if (i < righe.size() - 1) {
                // An existing arc object is kept; a new one is made only when there is none.
                if (dpl.datiPercorsoArco == null) {
                    dpl.datiPercorsoArco = new DatiPercorsoArco();
                }
                dpl.datiPercorsoArco.tempoPercorrenzaMinimo = r.minRunningTime;
                dpl.datiPercorsoArco.tempoPercorrenzaAddizionale = r.addRunningTime;
                dpl.datiPercorsoArco.tempoPercorrenzaSupplementare = r.suppRunningTime;
                dpl.datiPercorsoArco.tempoPercorrenzaUlteriore = r.perfRunningTime;
                dpl.datiPercorsoArco.setVelocitaImpostazione(r.velocitaImpostazione);
                dpl.datiPercorsoArco.setVelocitaMassima(r.velocitaMassima);
                dpl.datiPercorsoArco.setServiceCode(r.serviceCode);
            } else {
                // The last station leaves on no arc.
                dpl.datiPercorsoArco = null;
            }
        }
        // Only trains whose path gained intermediate stations are interpolated.
        if (interpolare) {
            UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(io, percorso, true);
        }
        // Train-level values come from the first row only; the same columns in later rows are
        // ignored.
        RigaCSVPianificato prima = righe.get(0);
        try {
            IDTreno idTreno = io.getTreni().creaNuovoTreno(numeroTreno, percorso);
            io.getTreni().setCategoriaTreno(idTreno, prima.idCategoria);
            // A TOC of 0, the default when none exists, leaves the TOC as creaNuovoTreno set it.
            if (prima.idToc > 0) {
                io.getTreni().setGestoreTreno(idTreno, prima.idToc);
            }
            if (prima.idCollezione != null) {
                io.getTreni().setCollezioneTreno(idTreno, prima.idCollezione);
            }
            if (prima.composizione != null) {
                io.getTreni().setComposizioneTreno(idTreno, prima.composizione);
            }
            if (prima.idPeriodicita != null) {
                io.getTreni().setPeriodicitaTreno(idTreno, Collections.singletonList(new DatiPeriodicitaTreno(idTreno, 1, prima.idPeriodicita)));
            }
            // The comment column becomes the train's name.
            if (prima.commento != null) {
                io.getTreni().setNomeTreno(idTreno, prima.commento);
            }
            if (prima.color != null) {
                io.getTreni().setColoreTreno(idTreno, prima.color);
            }
            success++;
        } catch (Exception ex) {
            addEvent(MessageFormat.format(testi.getString("ImportaPianificatoCSV.trenoNonImportato"), numeroTreno, ex.getMessage()));
            skipped++;
        }
    }

    /** Lists the categories and TOCs by their description in the chosen code type. */
    private void aggiornaCategorieETOC() {
        // Category and TOC descriptions depend on the code type, so the lists are rebuilt whenever
        // it changes. With no code type they stay empty.
        IDatiTipoCodice tipoCodice = (IDatiTipoCodice) jComboBoxTipoCodice.getSelectedItem();
        jComboBoxCategoria.removeAllItems();
        jComboBoxTOC.removeAllItems();
        if (tipoCodice == null) {
            return;
        }
        for (IDatiCategoriaTreno dct : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            jComboBoxCategoria.addItem(dct.getDescrizione(tipoCodice));
        }
        for (IDatiGestore dg : io.getDatiComuni().getGestori().elencaGestoriTOC()) {
            jComboBoxTOC.addItem(dg.getDescrizione(tipoCodice));
        }
    }

    /** Fills the column choices with the header of the file, one "n: name" a column. */
    private void leggiIntestazione() {
        List<String[]> righe = leggiPrimeRighe(jTextFieldFile, jTextFieldSeparatore, 1);
        if (righe != null && !righe.isEmpty()) {
            offriColonne(righe.get(0), jComboBoxColonne);
        }
    }

    /** Selects the columns of the files CsvExport writes. */
    private void impostaLayoutEsportazione() {
        for (int i = 0; i < jComboBoxColonne.length; i++) {
            // Index 0 is the none entry, so column n sits at index n + 1. A combo with too few
            // columns for the layout keeps its choice; for example, collection, export column 23,
            // is set only when the combo holds at least 25 items.
            if (jComboBoxColonne[i].getItemCount() > COLONNE_ESPORTAZIONE[i] + 1) {
                jComboBoxColonne[i].setSelectedIndex(COLONNE_ESPORTAZIONE[i] + 1);
            }
        }
        jSpinnerSkipRighe.setValue(1);
    }

    /** The parameters as chosen in the window. */
    private ParametriPianificatoCSV getParametri() {
        // Starts from the export parameters, so options the window does not offer, such as
        // durations in seconds and rows in temporal order, keep those values.
        IDatiTipoCodice tipoCodice = (IDatiTipoCodice) jComboBoxTipoCodice.getSelectedItem();
        ParametriPianificatoCSV p = parametriEsportazione(tipoCodice, jTextFieldSeparatore.getText());
        Integer[] colonne = new Integer[CHIAVI_COLONNE.length];
        for (int i = 0; i < colonne.length; i++) {
            colonne[i] = colonna(jComboBoxColonne[i]);
        }
        impostaColonne(p, colonne);
        p.skipRighe = (Integer) jSpinnerSkipRighe.getValue();
        p.formatoOre = new MyTimeFormat(jTextFieldFormatoOre.getText());
        // The default category and TOC are found again from their description. When a lookup finds
        // nothing, the export default stays.
        IDatiCategoriaTreno dct = io.getDatiComuni().getCategorieTreni().getCategoriaDaNome(tipoCodice, (String) jComboBoxCategoria.getSelectedItem());
        if (dct != null) {
            p.idCategoriaPredefinita = dct.getID();
        }
        IDatiGestore dg = jComboBoxTOC.getSelectedItem() == null ? null
                : io.getDatiComuni().getGestori().cercaGestore(tipoCodice, (String) jComboBoxTOC.getSelectedItem());
        if (dg != null) {
            p.idTOCPredefinito = dg.getID();
        }
        return p;
    }

    private void initComponents() {
        jTextFieldFile = new JTextField(30);
        JButton jButtonSfoglia = new JButton(testi.getString("ImportaPianificatoCSV.sfoglia"));
        // Restores the separator saved by salvaValori, or a comma when none was saved.
        jTextFieldSeparatore = new JTextField((String) valoriSalvati().getOrDefault("Separatore", ","), 3);
        jSpinnerSkipRighe = new JSpinner(new SpinnerNumberModel(1, 0, 1000, 1));
        jTextFieldFormatoOre = new JTextField("HH:mm:ss", 8);
        jComboBoxTipoCodice = comboTipoCodice("TipoCodice", null);
        jComboBoxCategoria = new JComboBox<>();
        jComboBoxTOC = new JComboBox<>();
        // Filled by the loop below; aggiornaCategorieETOC runs before that and does not touch
        // these combos.
        jComboBoxColonne = new JComboBox[CHIAVI_COLONNE.length];
        aggiornaCategorieETOC();
        JButton jButtonLayoutEsportazione = new JButton(testi.getString("ImportaPianificatoCSV.layoutEsportazione"));
        JButton jButtonImporta = new JButton(testi.getString("ImportaPianificatoCSV.importa"));
        JButton jButtonChiudi = new JButton(testi.getString("Generic.Annulla"));
        jButtonSfoglia.addActionListener(evt -> {
            if (scegliFile(jTextFieldFile, new com.cymelia.fondamentali.SimpleFilter("csv", "txt"))) {
                leggiIntestazione();
            }
        });
        jTextFieldSeparatore.addActionListener(evt -> leggiIntestazione());
        jComboBoxTipoCodice.addActionListener(evt -> aggiornaCategorieETOC());
        jButtonLayoutEsportazione.addActionListener(evt -> impostaLayoutEsportazione());
        jButtonImporta.addActionListener(evt -> jButtonImportaActionPerformed());
        jButtonChiudi.addActionListener(evt -> close());

        JPanel pannelloOpzioni = griglia(2, testi.getString("ImportaPianificatoCSV.separatore"), jTextFieldSeparatore,
                testi.getString("ImportaPianificatoCSV.righeDaSaltare"), jSpinnerSkipRighe,
                testi.getString("ImportaPianificatoCSV.formatoOre"), jTextFieldFormatoOre,
                testi.getString("ImportaPianificatoCSV.tipoCodice"), jComboBoxTipoCodice,
                testi.getString("ImportaPianificatoCSV.categoriaPredefinita"), jComboBoxCategoria,
                testi.getString("ImportaPianificatoCSV.tocPredefinito"), jComboBoxTOC);
        JPanel pannelloColonne = new JPanel(new GridLayout(0, 2, 5, 2));
        for (int i = 0; i < CHIAVI_COLONNE.length; i++) {
            // Each combo holds only the none entry until a header is read. Its label comes from
            // the bundle key "CSVWriter." plus the value key, so every key in CHIAVI_COLONNE needs
            // a bundle entry.
            jComboBoxColonne[i] = new JComboBox<>(new String[]{NESSUNA});
            pannelloColonne.add(new JLabel(testi.getString("CSVWriter." + CHIAVI_COLONNE[i])));
            pannelloColonne.add(jComboBoxColonne[i]);
        }
        JScrollPane scrollColonne = new JScrollPane(pannelloColonne);
        scrollColonne.setPreferredSize(new java.awt.Dimension(450, 300));
        JPanel pannelloAlto = new JPanel(new BorderLayout(5, 5));
        pannelloAlto.add(pannelloFile(testi.getString("ImportaPianificatoCSV.file"), jTextFieldFile, jButtonSfoglia), BorderLayout.NORTH);
        pannelloAlto.add(pannelloOpzioni, BorderLayout.CENTER);
        componi(pannelloAlto, scrollColonne, jButtonLayoutEsportazione, jButtonImporta, jButtonChiudi);
    }

    private void jButtonImportaActionPerformed() {
        File file = new File(jTextFieldFile.getText().trim());
        // Index 0 is none, so the first two combos, train number and station, must each have a
        // column chosen.
        if (!file.isFile() || jComboBoxColonne[0].getSelectedIndex() <= 0 || jComboBoxColonne[1].getSelectedIndex() <= 0) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoCSV.parametriNonValidi"), "", 2);
            return;
        }
        // The parameters are captured before the task starts, so later edits in the window do not
        // affect it.
        ParametriPianificatoCSV p = getParametri();
        avvia(testi.getString("ImportaPianificatoCSV.titolo"), () -> {
            importa(file, p);
            // Saving follows the import in the same task, even when no train was created.
            PersistenzaHelper.salvaDatiComuniEOrario(io, this);
            return null;
        }, null);
    }

    @Override
    protected void salvaValori(Map<String, Object> valoriSalvati) {
        // The code type is stored only when one is selected. The separator is always stored, and
        // initComponents restores it.
        if (jComboBoxTipoCodice.getSelectedItem() != null) {
            salvaTipoCodice(valoriSalvati, "TipoCodice", jComboBoxTipoCodice);
        }
        valoriSalvati.put("Separatore", jTextFieldSeparatore.getText());
    }

    private JComboBox<String> jComboBoxCategoria;
    private JComboBox<String>[] jComboBoxColonne;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JComboBox<String> jComboBoxTOC;
    private JSpinner jSpinnerSkipRighe;
    private JTextField jTextFieldFile;
    private JTextField jTextFieldFormatoOre;
    private JTextField jTextFieldSeparatore;
}
