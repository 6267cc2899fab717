/*
 * Calls ImportaCircolatoLinea.importa directly, with no window, on a CSV of passages at stations
 * for one train. It then reads tblCircolatoLinea to check where each passage was placed. The
 * parameters say which column holds the train number, the date, the time and the station. The last
 * row names a station that the scenario lacks, so only two passages are counted.
 */
package com.cymelia.importazioni.circolatoLinea;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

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
 * The line actual data import: a passage at a station is stored at the start of the arc the
 * train takes from it, and at the end of the last arc for its last station.
 */
class ImportaCircolatoLineaTest {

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
    void passagesAtStationsBecomePointsOnTheArcs() throws Exception {
        IDTreno idTreno = s.treno("9961", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        File file = File.createTempFile("linea", ".csv");
        // The rows give ALFA at 08:01, GAMMA at 08:26 and DELTA at 08:30; DELTA is not one of the
        // line's stations.
        Files.write(file.toPath(), List.of("9961;02/01/2024;08:01:00;ALFA", "9961;02/01/2024;08:26:00;GAMMA", "9961;02/01/2024;08:30:00;DELTA"));
        ParametriCircolatoLinea p = new ParametriCircolatoLinea();
        p.separatore = ";";
        // Station names in the file are matched through the scenario's code type.
        p.idTipoCodice = s.tipoCodice.getID();
        p.charset = "UTF-8";
        p.formatoDate = new SimpleDateFormat("dd/MM/yyyy");
        p.formatoOre = new MyTimeFormat("HH:mm:ss");
        // Columns are counted from 0 in the order train, date, time, station.
        p.colonnaNumeroTreno = 0;
        p.colonnaData = 1;
        p.colonnaOra = 2;
        p.colonnaLocalita = 3;
        ImportaCircolatoLinea importa = new ImportaCircolatoLinea(s.trenoBase);
        // The count of 2 covers the ALFA and GAMMA rows; the DELTA row is not imported.
        assertEquals(2, importa.importa(file, p));
        importa.close();

        List<int[]> passaggi = new ArrayList<>();
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("SELECT \"Giornata\", \"IDArco\", \"Progressiva\", \"Ora\""
                + " FROM \"tblCircolatoLinea\" WHERE \"IDTreno\"=? ORDER BY \"Ora\"")) {
            ps.setInt(1, idTreno.getIDTreno());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    passaggi.add(new int[]{rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4)});
                }
            }
        }
        assertEquals(2, passaggi.size());
        // ALFA opens the ALFA–BETA arc, so its passage is stored at kilometre 0; 8 * 3600 + 60 is
        // 08:01.
        assertArrayEquals(new int[]{1, s.idArco(s.id("ALFA"), s.id("BETA")), 0, 8 * 3600 + 60}, passaggi.get(0));
        // GAMMA ends the route, so its passage is stored at 9999, the end of BETA–GAMMA; 8 * 3600
        // + 1560 is 08:26.
        assertArrayEquals(new int[]{1, s.idArco(s.id("BETA"), s.id("GAMMA")), 9999, 8 * 3600 + 1560}, passaggi.get(1));
    }
}
