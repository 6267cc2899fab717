package com.cymelia.importazioni.SMAch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SNCF SMA actual running import, through its window: each row's delay lands on the planned
 * train's passage at the station, on the side its passage code gives, and a passage after
 * midnight counts for the day the train set off.
 */
class ImportazioneCircolatoSNCFSMATest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // The file names a station by two fields, joined with "+".
        s = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "87+ALFA", "87+BETA", "87+GAMMA").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theDelaysOfTheRowsBecomeActualRunning() throws Exception {
        IDTreno diurno = s.treno("9901", "87+ALFA 08:00", "87+BETA 08:10 08:12", "87+GAMMA 08:25");
        // Times past midnight are written as 24:00 and later, on the day the train sets off.
        IDTreno notturno = s.treno("9902", "87+ALFA 23:50", "87+BETA 24:00 24:01", "87+GAMMA 24:10");
        s.blocca();
        File file = File.createTempFile("sma", ".csv");
        // O and D rows give a departure delay, and A and T rows give an arrival delay. The 9999
        // row matches no planned train.
        Files.write(file.toPath(), List.of("Id;Train;Date;Uic;Station;Passage;Time;Delay",
                "1;9901;02/01/2024;87;ALFA;O;08:00;2", "2;9901;02/01/2024;87;BETA;A;08:10;3", "3;9901;02/01/2024;87;BETA;D;08:12;4",
                "4;9901;02/01/2024;87;GAMMA;T;08:25;-1", "5;9999;02/01/2024;87;ALFA;O;08:00;1", "6;9902;03/01/2024;87;GAMMA;T;00:10;5"));
        ImportazioneCircolatoSNCFSMA finestra = ScenarioDiProva.chiama(() -> new ImportazioneCircolatoSNCFSMA(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.trova(finestra.getContentPane(), PlaceHolderTextField.class).setText(file.getAbsolutePath());
            @SuppressWarnings("unchecked")
            JComboBox<String> tipoCodice = ScenarioDiProva.componente(finestra.getContentPane(), JComboBox.class, 0);
            // The code type chosen here is the one the line's station names were stored under.
            tipoCodice.setSelectedItem(s.tipoCodice.getDescrizione());
            ScenarioDiProva.clicca(finestra.getContentPane(), "OK");
        });
        // The rows land after the click returns. The wait ends once the file's last row, the night
        // train's, is stored.
        ScenarioDiProva.aspetta(() -> {
            try {
                return s.circolato(notturno).size() == 1;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        ScenarioDiProva.esegui(finestra::close);

        List<int[]> circolato = s.circolato(diurno);
        assertEquals(3, circolato.size());
        assertArrayEquals(new int[]{1, 1, -99999, 120}, circolato.get(0));
        // BETA has both an arrival row (3 minutes, 180) and a departure row (4 minutes, 240).
        assertArrayEquals(new int[]{2, 1, 180, 240}, circolato.get(1));
        assertArrayEquals(new int[]{3, 1, -60, -99999}, circolato.get(2));
        // 00:10 of 3 January is the arrival of the train that left on 2 January.
        assertArrayEquals(new int[]{3, 1, 300, -99999}, s.circolato(notturno).get(0));
    }
}
