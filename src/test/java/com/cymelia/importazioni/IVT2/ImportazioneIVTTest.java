package com.cymelia.importazioni.IVT2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The IVT line import, through its window: the localities of the file become new stations of a
 * new line, which starts at the existing station the user chooses; its arcs, each way, are as long
 * as the kilometres between them, and the line gets its kilometres.
 */
class ImportazioneIVTTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea(null, 1000, "ALFA").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** A row of the IVT file: position, kilometre, speeds of rank 1 each way and the locality. */
    private static String riga(int posizione, String km, String localita) {
        return posizione + "\t\t\t" + km + "\t\t100\t\t\t\t100\t\t\t\t0\t\t\t\t\t" + localita;
    }

    @Test
    void theLocalitiesOfTheFileBecomeALine() throws Exception {
        File file = File.createTempFile("ivt", ".txt");
        Files.write(file.toPath(), List.of("// Export of Itinerary L1", riga(1000, "1.0", "BETA"), riga(1500, "1.5", ""), riga(2000, "2.0", "GAMMA")));
        ImportazioneIVT finestra = ScenarioDiProva.chiama(() -> new ImportazioneIVT(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            // The fields of the reverse file, the forward file and the description file, in that order.
            ScenarioDiProva.componente(finestra.getContentPane(), PlaceHolderTextField.class, 1).setText(file.getAbsolutePath());
            JTable nomi = ScenarioDiProva.componente(finestra.getContentPane(), JTable.class, 0);
            nomi.getModel().setValueAt("IVT1", 0, 1);
            // Speeds of the first rank column each way only, as rank R.
            JTable ranghi = ScenarioDiProva.componente(finestra.getContentPane(), JTable.class, 1);
            for (int r = 0; r < ranghi.getRowCount(); r++) {
                ranghi.getModel().setValueAt(r == 0 || r == ranghi.getRowCount() / 2, r, 0);
            }
        });
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Import"));
        // The first station of the line: ALFA, at kilometre 0.
        SelezioneLocalitaInizialeDialog[] dialogo = new SelezioneLocalitaInizialeDialog[1];
        ScenarioDiProva.aspetta(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof SelezioneLocalitaInizialeDialog && w.isShowing()) {
                    dialogo[0] = (SelezioneLocalitaInizialeDialog) w;
                }
            }
            return dialogo[0] != null;
        });
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(dialogo[0].getContentPane(), JComboBox.class, 0).setSelectedItem("ALFA");
            ScenarioDiProva.componente(dialogo[0].getContentPane(), PlaceHolderTextField.class, x -> x.isEnabled() && x != null).setText("0");
            ScenarioDiProva.clicca(dialogo[0].getContentPane(), "OK");
        });
        ScenarioDiProva.aspetta(() -> s.io.getInfrastruttura().mapArchi().size() == 4 && !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);

        Map<String, Integer> localita = s.io.getInfrastruttura().getMapNomiLocalita(s.tipoCodice.getID());
        assertNotNull(localita.get("BETA"));
        DatiLinea linea = null;
        for (DatiLinea dl : s.io.getInfrastruttura().mapLinee().values()) {
            if ("IVT1".equals(dl.getDescrizione(s.tipoCodice))) {
                linea = dl;
            }
        }
        assertNotNull(linea);
        DatiArco alfaBeta = s.arco("ALFA", "BETA");
        assertEquals(1000, alfaBeta.lunghezza);
        assertEquals(linea.getID(), alfaBeta.idLinea);
        assertEquals(2, (int) s.arco("GAMMA", "BETA").progressivo);
        List<DatiLineaProgressive> progressive = s.io.getInfrastruttura().getProgressiveLinea(linea.getID());
        assertEquals(1, progressive.size());
        assertEquals(0, progressive.get(0).nuovaProgressiva);
        s.salva();
    }

    @Test
    void aReverseFileWithOneLocalityAsksForTheFirstStation() throws Exception {
        s.io.getDatiComuni().getTipiDiArco().nuovoTipoDiArco("Doppio").setTipo(DatiTipoDiArco.TipoDiArco.FDD);
        File dir = File.createTempFile("ivt", ".txt");
        Files.write(dir.toPath(), List.of("// Export of Itinerary L2", riga(1000, "1.0", ""), riga(2000, "2.0", "DELTA")));
        File inv = File.createTempFile("ivt", ".txt");
        Files.write(inv.toPath(), List.of("// Export of Itinerary L2", riga(1000, "2.0", ""), riga(2000, "1.0", "ALFA")));
        ImportazioneIVT finestra = ScenarioDiProva.chiama(() -> new ImportazioneIVT(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(finestra.getContentPane(), PlaceHolderTextField.class, 0).setText(inv.getAbsolutePath());
            ScenarioDiProva.componente(finestra.getContentPane(), PlaceHolderTextField.class, 1).setText(dir.getAbsolutePath());
            ScenarioDiProva.componente(finestra.getContentPane(), JTable.class, 0).getModel().setValueAt("IVT2", 0, 1);
            ScenarioDiProva.componente(finestra.getContentPane(), JComboBox.class, c -> ((DefaultComboBoxModel<?>) c.getModel()).getIndexOf("Doppio") >= 0).setSelectedItem("Doppio");
            JTable ranghi = ScenarioDiProva.componente(finestra.getContentPane(), JTable.class, 1);
            for (int r = 0; r < ranghi.getRowCount(); r++) {
                ranghi.getModel().setValueAt(r == 0 || r == ranghi.getRowCount() / 2, r, 0);
            }
            ScenarioDiProva.clicca(finestra.getContentPane(), "Import");
        });
        // The first station is asked for, instead of the import stopping without a word.
        SelezioneLocalitaInizialeDialog[] dialogo = new SelezioneLocalitaInizialeDialog[1];
        ScenarioDiProva.aspetta(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof SelezioneLocalitaInizialeDialog && w.isShowing()) {
                    dialogo[0] = (SelezioneLocalitaInizialeDialog) w;
                }
            }
            return dialogo[0] != null;
        });
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(dialogo[0].getContentPane(), "Cancel"));
        ScenarioDiProva.aspetta(() -> !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);
    }

    @Test
    void aFailedImportLeavesNoLineArcsOrLocalities() throws Exception {
        File primo = File.createTempFile("ivt", ".txt");
        Files.write(primo.toPath(), List.of("// Export of Itinerary L3", riga(1000, "1.0", "KAPPA"), riga(2000, "2.0", "MU")));
        importa(primo, "IVT3");
        int archi = s.io.getInfrastruttura().mapArchi().size();
        // A second line from ALFA through the new LAMBDA to KAPPA and MU: its arcs ALFA - LAMBDA and
        // LAMBDA - KAPPA are added, then the arc KAPPA - MU is the first line's.
        File secondo = File.createTempFile("ivt", ".txt");
        Files.write(secondo.toPath(), List.of("// Export of Itinerary L4", riga(1000, "1.0", "LAMBDA"), riga(2000, "2.0", "KAPPA"), riga(3000, "3.0", "MU")));
        importa(secondo, "IVT4");

        assertNull(s.io.getInfrastruttura().getMapNomiLocalita(s.tipoCodice.getID()).get("LAMBDA"));
        assertEquals(archi, s.io.getInfrastruttura().mapArchi().size());
        for (DatiLinea dl : s.io.getInfrastruttura().mapLinee().values()) {
            assertNotEquals("IVT4", dl.getDescrizione(s.tipoCodice));
        }
        // The first line goes too, so that the other cases find the scenario as it was; the scenario
        // is opened again first, as the arcs taken back were never stored and cannot be deleted.
        ScenarioDiProva.esegui(() -> s.riapri(s.trenoBase));
        for (DatiLinea dl : s.io.getInfrastruttura().mapLinee().values()) {
            if ("IVT3".equals(dl.getDescrizione(s.tipoCodice))) {
                s.io.getInfrastruttura().eliminaLinea(dl.getID());
            }
        }
        s.io.getInfrastruttura().eliminaLocalita(s.id("KAPPA"));
        s.io.getInfrastruttura().eliminaLocalita(s.id("MU"));
        s.salva();
    }

    /** Imports the file, speeds of rank R each way, as the line of that name from ALFA at kilometre 0. */
    private static void importa(File file, String linea) throws Exception {
        ImportazioneIVT finestra = ScenarioDiProva.chiama(() -> new ImportazioneIVT(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(finestra.getContentPane(), PlaceHolderTextField.class, 1).setText(file.getAbsolutePath());
            ScenarioDiProva.componente(finestra.getContentPane(), JTable.class, 0).getModel().setValueAt(linea, 0, 1);
            JTable ranghi = ScenarioDiProva.componente(finestra.getContentPane(), JTable.class, 1);
            for (int r = 0; r < ranghi.getRowCount(); r++) {
                ranghi.getModel().setValueAt(r == 0 || r == ranghi.getRowCount() / 2, r, 0);
            }
            ScenarioDiProva.clicca(finestra.getContentPane(), "Import");
        });
        SelezioneLocalitaInizialeDialog[] dialogo = new SelezioneLocalitaInizialeDialog[1];
        ScenarioDiProva.aspetta(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof SelezioneLocalitaInizialeDialog && w.isShowing()) {
                    dialogo[0] = (SelezioneLocalitaInizialeDialog) w;
                }
            }
            return dialogo[0] != null;
        });
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(dialogo[0].getContentPane(), JComboBox.class, 0).setSelectedItem("ALFA");
            ScenarioDiProva.componente(dialogo[0].getContentPane(), PlaceHolderTextField.class, x -> x.isEnabled() && x != null).setText("0");
            ScenarioDiProva.clicca(dialogo[0].getContentPane(), "OK");
        });
        ScenarioDiProva.aspetta(() -> !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);
    }
}
