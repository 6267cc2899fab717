package com.cymelia.importazioni.RFI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The TNaz train imports, through their windows: each train of the TNaz file becomes a train of
 * its classification and of the manager the customers file gives it, along the arcs between its
 * stations, running on the days of its periodicity records; with the additional files, the length
 * of its trainset comes from the spreadsheet of the setting codes.
 */
class ImportaTreniDaTNazTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // TNaz and RFI names in the one code type; RFI is manager "83", the stations are S0001...
        s = ScenarioDiProva.apri().datiComuni().linea(null, 5000, "S0001", "S0002", "S0003").chiudiMessaggi();
        // The customers file gives the manager as 083, and the scenario's manager is the one
        // described as 83.
        s.gestore.setDescrizione(s.tipoCodice, "83");
        s.composizione.setDescrizione(s.tipoCodice, "Tipo E464 90");
        s.salva();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    private static String campo(String testo, int larghezza) {
        // Pads to the width without cutting, so longer text shifts the later fields.
        return String.format("%-" + larghezza + "s", testo);
    }

    /** A stop of the train: station, passage, kind (PN, FN, AN), arrival and departure hhmmss. */
    private static String fermata(String numero, String stazione, String passaggio, String tipo, String arrivo, String partenza) {
        // Times go in as hh:mm:ss from the hhmmss given, so 081200 becomes 08:12:00.
        return "05" + numero + "  " + stazione + campo("Stazione " + stazione, 16) + "   " + passaggio + campo("", 9) + tipo + "    "
                + arrivo.substring(0, 2) + ":" + arrivo.substring(2, 4) + ":" + arrivo.substring(4) + partenza.substring(0, 2) + ":"
                + partenza.substring(2, 4) + ":" + partenza.substring(4) + "0000" + campo("", 5) + "00000" + campo("", 9);
    }

    /** The records of a train running every day from 2 to 5 January 2024. */
    private static List<String> treno(String numero, String... altri) {
        // The 06 record gives the periodicity from 20240102 to 20240105.
        List<String> righe = new java.util.ArrayList<>(List.of("01" + numero + campo("", 20),
                "02" + numero + "    " + campo("REG", 24),
                fermata(numero, "S0001", "001", "PN", "000000", "080000"),
                fermata(numero, "S0002", "002", "FN", "081000", "081200"),
                fermata(numero, "S0003", "003", "AN", "082500", "000000"),
                "04" + numero + "     " + campo("Regionale " + numero, 27) + campo("", 57) + "1  N",
                "06" + numero + "  1" + campo("", 21) + "001" + campo("", 24) + "2024010220240105" + "100"));
        righe.addAll(Arrays.asList(altri));
        return righe;
    }

    /**
     * Writes the trains and a one-row customers file, runs the import, and closes the window once
     * the import ends.
     */
    private static ImportaTreniDaTNazFilesAggiuntivi importa(ImportaTreniDaTNazFilesAggiuntivi finestra, List<String> treni, String numero) throws Exception {
        File fileTreni = File.createTempFile("tnaz", ".txt");
        Files.write(fileTreni.toPath(), treni);
        File clienti = File.createTempFile("clienti", ".txt");
        // One row: the train number followed by its manager, 083.
        Files.write(clienti.toPath(), List.of(numero + "083"));
        ScenarioDiProva.esegui(() -> {
            finestra.jTextFileTNaz.setText(fileTreni.getAbsolutePath());
            finestra.jTextFileClienti.setText(clienti.getAbsolutePath());
            ScenarioDiProva.clicca(finestra.getContentPane(), "OK");
        });
        // The import gives the cancel button back, as exit, at its end.
        ScenarioDiProva.aspetta(() -> finestra.jButtonAnnulla.isEnabled());
        ScenarioDiProva.esegui(finestra::close);
        return finestra;
    }

    @Test
    void theTrainsOfTheFileBecomeTrains() throws Exception {
        importa(ScenarioDiProva.chiama(() -> new ImportaTreniDaTNaz(s.trenoBase)), treno("12345"), "12345");

        IDTreno idTreno = s.idTreno("12345");
        assertEquals(List.of("S0001", "S0002", "S0003"), s.stazioni(idTreno));
        assertEquals(ScenarioDiProva.secondi("08:12"), s.io.getTreni().getPercorso(idTreno).get(1).oraPartenza);
        assertEquals(s.categoria.getID(), s.io.getTreni().getCategoriaTreno(idTreno));
        assertEquals(s.idGestore, s.io.getTreni().getGestoreTreno(idTreno));
        assertEquals("Regionale 12345", s.io.getTreni().getNomeTreno(idTreno));
        // Index 0 is 1 January, so the train runs from index 1 (2 January) to index 4 (5 January).
        boolean[] giorni = Arrays.copyOf(s.io.getTreni().getPeriodicitaTreno(idTreno).getFirst().occorrenze, 7);
        assertArrayEquals(new boolean[]{false, true, true, true, true, false, false}, giorni);
    }

    @Test
    void theSettingCodesGiveTheLengthOfTheTrainset() throws Exception {
        File codici = File.createTempFile("codici", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet foglio = wb.createSheet();
            // Row 5 holds the code in column 3, 300 in column 6 and 250 in column 9.
            XSSFRow riga = foglio.createRow(5);
            riga.createCell(3).setCellValue("E464");
            // As a spreadsheet program stores the whole number 300.
            riga.createCell(6).setCellValue(300);
            riga.getCell(6).getCTCell().setV("300");
            // 250 is the length the trainset gets. The 300 matches the 00300 t of the record.
            riga.createCell(9).setCellValue(250);
            try (FileOutputStream out = new FileOutputStream(codici)) {
                wb.write(out);
            }
        }
        // From the first station: an E464 of 300 t, 90% braked, 160 km/h, rank R.
        String composizione = "14" + "54321" + "  " + "S0001" + campo("", 17) + campo("E464", 40) + "00300" + "090" + "160" + "R";
        ImportaTreniDaTNazFilesAggiuntivi finestra = ScenarioDiProva.chiama(() -> new ImportaTreniDaTNazFilesAggiuntivi(s.trenoBase));
        // The codes file field is the text field that is neither the TNaz field, nor the customers
        // field, nor a placeholder field.
        ScenarioDiProva.esegui(() -> ScenarioDiProva.componente(finestra.getContentPane(), javax.swing.JTextField.class,
                x -> x != finestra.jTextFileTNaz && x != finestra.jTextFileClienti && !(x instanceof com.cymelia.fondamentali.PlaceHolderTextField))
                .setText(codici.getAbsolutePath()));
        importa(finestra, treno("54321", composizione), "54321");

        IDatiCambioComposizioneTreno dcct = s.io.getTreni().getComposizioneTreno(s.idTreno("54321"), 1);
        // The trainset is the scenario's own, described in the code type as Tipo E464 90.
        assertEquals(s.composizione.getID(), dcct.getComposizione().getID());
        assertEquals(250.0, dcct.getLunghezzaTotale());
        // 160 km/h comes from the record.
        assertEquals(160.0, dcct.getVelocitaMassima());
    }
}
