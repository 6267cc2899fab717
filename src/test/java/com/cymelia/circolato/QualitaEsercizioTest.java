package com.cymelia.circolato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.interfacciaFile.IDTrenoFile;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.interfacciaFile.TrenoTeoricoPercorso;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiTrenoSingolo;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The quality of service analyses without the file checkbox, on the actual running of the
 * database: trains 9901 and 9903 on line L1 (ALFA, BETA, GAMMA), 20 minutes apart, on days 0 and 1
 * of the scenario (1 and 2 January 2024) and a day 2 left out of the chosen dates.
 */
class QualitaEsercizioTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
        IDTreno t1 = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        IDTreno t2 = s.treno("9903", "ALFA 08:20", "BETA 08:30 08:32", "GAMMA 08:45");
        // Arrivals at BETA (passage 2): 08:11 and 08:30 on day 0 (9903 leaves 10 minutes late), 08:10
        // and 08:35 on day 1.
        s.registraCircolato(t1, 2, 0, 60, 60);
        s.registraCircolato(t2, 2, 0, 0, 600);
        s.registraCircolato(t1, 2, 1, 0, 0);
        s.registraCircolato(t2, 2, 1, 300, 300);
        s.registraCircolato(t1, 2, 2, 900, 900);
        // Arrivals at GAMMA (passage 3).
        s.registraCircolato(t1, 3, 0, 60, null);
        s.registraCircolato(t1, 3, 1, 300, null);
        s.registraCircolato(t1, 3, 2, 900, null);
        s.registraCircolato(t2, 3, 0, -30, null);
        s.registraCircolato(t2, 3, 1, 0, null);
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** Opens the window, types the dates of days 0 and 1, lets the test fill the rest, calculates; the result table. */
    private static TableModel calcola(int scheda, java.util.function.Consumer<QualitaEsercizio> compila) throws Exception {
        return ScenarioDiProva.chiama(() -> {
            QualitaEsercizio q = new QualitaEsercizio(s.trenoBase);
            q.setVisible(true);
            List<JTextField> campi = ScenarioDiProva.componenti(q, JTextField.class);
            campi.removeIf(c -> !c.getText().equals("dd/mm/yyyy"));
            campi.get(0).setText("01/01/2024");
            campi.get(1).setText("02/01/2024");
            ScenarioDiProva.trova(q, JTabbedPane.class).setSelectedIndex(scheda);
            compila.accept(q);
            ScenarioDiProva.clicca(q, "Calculate");
            q.close();
            for (Window w : Window.getWindows()) {
                if (w instanceof QualitaEsercizioForm && w.isShowing()) {
                    TableModel risultato = ScenarioDiProva.trova((QualitaEsercizioForm) w, JTable.class).getModel();
                    w.dispose();
                    return risultato;
                }
            }
            return null;
        });
    }

    @Test
    void headwaysAtAStationOfTheLineAreMeasuredOnTheRecordedArrivals() throws Exception {
        TableModel r = calcola(0, q -> {
            ScenarioDiProva.componente(q, JComboBox.class, c -> c.getItemCount() == 3).setSelectedItem("BETA");
            TableModel fasce = ScenarioDiProva.componente(q, JTable.class, 0).getModel();
            // 08:00-09:00, planned headway 20 minutes, threshold 20 minutes.
            String[] riga = {"0800", "0900", "1200", "1200", "1200", "1200"};
            for (int c = 0; c < riga.length; c++) {
                fasce.setValueAt(riga[c], 0, c);
            }
        });
        assertNotNull(r);
        // One headway a day: 19 minutes on day 0 (within the threshold), 25 on day 1 (5 beyond plan).
        assertEquals("1.0", r.getValueAt(0, 2));
        assertEquals("0.5", r.getValueAt(0, 3));
        assertEquals("150.0", r.getValueAt(0, 4));
    }

    @Test
    void delaysAtDestinationAreCountedOnTheRecordedArrivalsOfTheChosenDays() throws Exception {
        TableModel r = calcola(1, q -> {
            JTabbedPane schede = ScenarioDiProva.trova(q, JTabbedPane.class);
            ScenarioDiProva.trova((Container) schede.getComponentAt(1), JTextField.class).setText("120");
            TableModel righe = ScenarioDiProva.componente(q, JTable.class, 1).getModel();
            righe.setValueAt("9901, 9903", 0, 0);
            righe.setValueAt("GAMMA", 0, 1);
        });
        assertNotNull(r);
        // Delays 60, 300, -30 and 0 over two days; the 900 of day 2 is left out.
        assertEquals("2.0", r.getValueAt(0, 0));
        assertEquals("1.5", r.getValueAt(0, 1));
        assertEquals("75.0", r.getValueAt(0, 2));
        assertEquals("90.0", r.getValueAt(0, 3));
        assertEquals("82.5", r.getValueAt(0, 4));
    }

    /** A simulation file train: its number, then (station, planned time) per passage. */
    private static IDTrenoFile trenoFile(InterfacciaFile f, String numero, Object... fermate) {
        DatiTrenoSingolo dts = new DatiTrenoSingolo();
        DatiCambioNumero dcn = new DatiCambioNumero();
        dcn.numero = numero;
        dts.cambiNumero.add(dcn);
        LinkedList<TrenoTeoricoPercorso> percorso = new LinkedList<>();
        for (int i = 0; i < fermate.length; i += 2) {
            TrenoTeoricoPercorso ttp = new TrenoTeoricoPercorso();
            ttp.passaggio = i / 2 + 1;
            ttp.idLocalita = s.id((String) fermate[i]);
            ttp.giornataPartenza = 0;
            ttp.oraPartenza = (Integer) fermate[i + 1];
            percorso.add(ttp);
        }
        f.aggiungiTreno(dts, "ETR", percorso);
        return f.leggiIDTrenoDaNumero(numero);
    }

    /** The delays at BETA of the given trains, read from the file for runs 0 to 1 with a 120 s threshold. */
    private static TableModel ritardiDaFile(File file, String treni) throws Exception {
        return calcola(1, q -> {
            ScenarioDiProva.trova(q, JCheckBox.class).setSelected(true);
            ScenarioDiProva.componente(q, JTextField.class, c -> c.getText().startsWith("01/")).setText("0");
            ScenarioDiProva.componente(q, JTextField.class, c -> c.getText().startsWith("02/")).setText("1");
            JTabbedPane schede = ScenarioDiProva.trova(q, JTabbedPane.class);
            ScenarioDiProva.trova((Container) schede.getComponentAt(1), JTextField.class).setText("120");
            // The file field is the one left empty.
            ScenarioDiProva.componente(q, JTextField.class, c -> c.getText().isEmpty()).setText(file.getPath());
            TableModel righe = ScenarioDiProva.componente(q, JTable.class, 1).getModel();
            righe.setValueAt(treni, 0, 0);
            righe.setValueAt("BETA", 0, 1);
        });
    }

    @Test
    void delaysAtDestinationFromAFileSkipATrainThatStartsAtTheStation() throws Exception {
        File file = File.createTempFile("qualita", ".circolato");
        InterfacciaFile f = new InterfacciaFile(file, s.io, false);
        // 2101 arrives at BETA 90 s late on run 0; 2103 starts at BETA, so it has only a departure there.
        f.aggiungiOccorrenzaCircolato(trenoFile(f, "2101", "ALFA", 7 * 3600, "BETA", 7 * 3600 + 600), 0, 2, true, 90);
        f.aggiungiOccorrenzaCircolato(trenoFile(f, "2103", "BETA", 7 * 3600 + 1800, "GAMMA", 7 * 3600 + 2400), 0, 1, false, 30);
        f.salvaFile();
        TableModel r = ritardiDaFile(file, "2101, 2103");
        assertNotNull(r);
        assertEquals("1.0", r.getValueAt(0, 0));
        assertEquals("90.0", r.getValueAt(0, 4));
    }

    @Test
    void delaysAtDestinationFromAFileAreCountedOnTheChosenRunsOnly() throws Exception {
        File file = File.createTempFile("qualita", ".circolato");
        InterfacciaFile f = new InterfacciaFile(file, s.io, false);
        IDTrenoFile t = trenoFile(f, "2105", "ALFA", 7 * 3600, "BETA", 7 * 3600 + 600);
        // Arrivals at BETA on runs 0 and 1, and on run 5, after the chosen runs 0 to 1.
        f.aggiungiOccorrenzaCircolato(t, 0, 2, true, 90);
        f.aggiungiOccorrenzaCircolato(t, 1, 2, true, 30);
        f.aggiungiOccorrenzaCircolato(t, 5, 2, true, 900);
        f.salvaFile();
        TableModel r = ritardiDaFile(file, "2105");
        assertNotNull(r);
        assertEquals("60.0", r.getValueAt(0, 4));
    }
}
