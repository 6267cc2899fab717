/*
 * Calls ImportazioneCircolatoTreno.importa directly on a CSV with a header and three rows of train
 * X1, which has no planned timetable. It then reads the stored actual train and its stations, in
 * order, through a join on tblCircolatoTreno and tblCircolatoTrenoLocalita. The parameters set the
 * separator, one skipped header line, the date and time formats, and separate arrival and
 * departure columns.
 */
package com.cymelia.importazioni.circolatoSenzaPianificato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.base.ScenarioDiProva;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The import of actual trains without a planned timetable: the rows of a train on a day become
 * an actual train with its stations and times from the start of the scenario.
 */
class ImportazioneCircolatoTrenoTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theRowsOfATrainBecomeAnActualTrain() throws Exception {
        File file = File.createTempFile("circolato", ".csv");
        // The first row has no arrival and the last has no departure.
        Files.write(file.toPath(), List.of("treno;data;stazione;arrivo;partenza",
                "X1;02/01/2024;ALFA;;08:00:00", "X1;02/01/2024;BETA;08:10:00;08:11:00", "X1;02/01/2024;GAMMA;08:20:00;"));
        ParametriCircolatoTreno p = new ParametriCircolatoTreno();
        p.separatore = ";";
        // The header line is skipped, so it is not read as a train.
        p.skipRighe = 1;
        p.idTipoCodice = s.tipoCodice.getID();
        p.charset = "UTF-8";
        p.formatoDate = new SimpleDateFormat("dd/MM/yyyy");
        p.formatoOre = new MyTimeFormat("HH:mm:ss");
        // Arrival and departure come from their own columns, 3 and 4.
        p.oraArrivoOraPartenza = true;
        p.righeInOrdineTemporale = true;
        p.colonnaNumeroTreno = 0;
        p.colonnaData = 1;
        p.colonnaLocalita = 2;
        p.colonnaOraArrivo = 3;
        p.colonnaOraPartenza = 4;
        ImportazioneCircolatoTreno importa = new ImportazioneCircolatoTreno(s.trenoBase);
        // The three rows share the same train and date, so they make one actual train.
        assertEquals(1, importa.importa(file, p));
        importa.close();

        List<int[]> fermate = new ArrayList<>();
        // Stops are ordered by Progressivo, the order stored for them along the train.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("SELECT t.\"GiornataInizio\", l.\"IDLocalita\", l.\"OraArrivo\", l.\"OraPartenza\""
                + " FROM \"tblCircolatoTreno\" t JOIN \"tblCircolatoTrenoLocalita\" l ON l.\"IDCircolatoTreno\"=t.\"IDTrenoCircolato\""
                + " WHERE t.\"Nome\"='X1' ORDER BY l.\"Progressivo\"");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                fermate.add(new int[]{rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4)});
            }
        }
        assertEquals(3, fermate.size());
        // Day 1 (2 January): times count from the start of the scenario.
        assertArrayEquals(new int[]{1, s.id("ALFA"), 86400 + 8 * 3600, 86400 + 8 * 3600}, fermate.get(0));
        // BETA: 86400 + 28800 + 600 = 115800 for the 08:10 arrival and 115860 for the 08:11
        // departure.
        assertArrayEquals(new int[]{1, s.id("BETA"), 86400 + 8 * 3600 + 600, 86400 + 8 * 3600 + 660}, fermate.get(1));
        // GAMMA has no departure in the file, and both times come back as its arrival, 116400.
        // ALFA, in the same way, takes its departure for both.
        assertArrayEquals(new int[]{1, s.id("GAMMA"), 86400 + 8 * 3600 + 1200, 86400 + 8 * 3600 + 1200}, fermate.get(2));
    }
}
