/*
 * Tests the infrastructure windows Linee, Corridoi, Archi and Localita, and the dialog that
 * creates a corridor from a train or group, on one scenario opened on the event thread. Each test
 * builds its window through ScenarioDiProva.chiama and drives it with esegui, finding buttons and
 * checkboxes by their localised labels. Most tests then reopen the scenario with riapri, so the
 * assertions read the database through a new engine rather than the window's memory. The helper
 * colonna finds a model column by the value shown in a row, and modificaRapida ticks a window's
 * quick-edit checkbox before its table is edited. Lines and stations added by one test stay in the
 * shared scenario, and s.idLinea is put back after each added line.
 */
package com.cymelia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.fondamentali.comboBoxModels.DescrizioniTipiCodiceComboBoxModel;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiCorridoio;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Infrastructure > Lines (Linee), Corridors (Corridoi) and Arcs (Archi) windows on a scenario
 * with line L1 from ALFA to GAMMA and corridor C1 along it: a change made in the window is saved by
 * its Save button and read back from the database by a fresh engine.
 */
@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class InfrastrutturaFinestreTest {

    /**
     * Shared by every test; s.idLinea must keep L1's id, so tests that add a line restore it.
     */
    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // Opened on the event thread: the windows save from there.
        s = ScenarioDiProva.chiama(() -> {
            // L1 is 10000 long through ALFA, BETA and GAMMA, giving two arcs: ALFA–BETA and
            // BETA–GAMMA.
            ScenarioDiProva scenario = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
            // C1 runs along both arcs, so L1 is in use by a corridor.
            scenario.corridoio("C1", "ALFA", "BETA", "GAMMA");
            return scenario;
        });
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** The model column of the table whose row holds that value in that column. */
    private static int colonna(TableModel m, int riga, Object valore) {
        // Scans model columns, not view columns; callers convert the result with
        // convertColumnIndexToView.
        for (int c = 0; c < m.getColumnCount(); c++) {
            if (valore.equals(m.getValueAt(riga, c))) {
                return c;
            }
        }
        // Throws instead of returning -1, which would address a wrong column.
        throw new IllegalArgumentException("no column with " + valore);
    }

    private static void modificaRapida(java.awt.Container finestra, String chiave) {
        String testo = s.trenoBase.testi.getString(chiave);
        // doClick toggles the box, so a second call on the same window would untick it.
        ScenarioDiProva.componente(finestra, JCheckBox.class, c -> testo.equals(c.getText())).doClick();
    }

    @Test
    void savesALineRenamedInTheTable() throws Exception {
        Linee finestra = ScenarioDiProva.chiama(() -> new Linee(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            modificaRapida(finestra, "Linee.modificaRapida");
            JTable tabella = ScenarioDiProva.trova(finestra, JTable.class);
            // Row 0 is expected to hold L1; the column is the model column showing "L1", converted
            // to a view index for JTable.setValueAt.
            tabella.setValueAt("Linea Uno", 0, tabella.convertColumnIndexToView(colonna(tabella.getModel(), 0, "L1")));
            ScenarioDiProva.clicca(finestra.getContentPane(), s.trenoBase.testi.getString("Generic.salva"));
            finestra.close();
        });

        // A new engine reads the database, so the assertion sees what Save wrote.
        ScenarioDiProva.esegui(() -> s.riapri(s.trenoBase));
        assertEquals("Linea Uno", s.io.getInfrastruttura().mapLinee().get(s.idLinea).getDescrizione(s.tipoCodice));
    }

    @Test
    void reportsTheCorridorThatBlocksTheDeletionOfALineWhileAnArcHasNoLine() throws Exception {
        ScenarioDiProva.esegui(() -> {
            int idLinea = s.idLinea;
            // Passing a null name adds DELTA–EPSILON as an arc that belongs to no line; linea
            // overwrites s.idLinea, hence the restore.
            s.linea(null, 5000, "DELTA", "EPSILON");
            s.idLinea = idLinea;
        });
        Linee finestra = ScenarioDiProva.chiama(() -> new Linee(s.trenoBase));
        // L1, the only line, is used by corridor C1: the deletion is confirmed, then refused.
        List<String> messaggi = ScenarioDiProva.conDialoghi(() -> {
            ScenarioDiProva.trova(finestra, JTable.class).setRowSelectionInterval(0, 0);
            ScenarioDiProva.clicca(finestra.getContentPane(), s.trenoBase.testi.getString("Linee.elimina"));
        }, d -> ScenarioDiProva.componente(d, JButton.class, 0).doClick());
        ScenarioDiProva.esegui(finestra::close);

        // Two messages, the confirmation and the refusal; the refusal names C1, the corridor that
        // uses L1.
        assertEquals(2, messaggi.size());
        assertTrue(messaggi.get(1).contains("C1"), messaggi.get(1));
    }

    @Test
    void savesTheCopyOfACorridor() throws Exception {
        Corridoi finestra = ScenarioDiProva.chiama(() -> new Corridoi(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.trova(finestra, JTable.class).setRowSelectionInterval(0, 0);
            ScenarioDiProva.clicca(finestra.getContentPane(), s.trenoBase.testi.getString("Corridoi.copia"));
            // The copy exists only in the window until Save writes it.
            ScenarioDiProva.clicca(finestra.getContentPane(), s.trenoBase.testi.getString("Corridoi.salva"));
            finestra.close();
        });

        ScenarioDiProva.esegui(() -> s.riapri(s.trenoBase));
        IDatiCorridoio originale = null;
        IDatiCorridoio copia = null;
        for (IDatiCorridoio c : s.io.getInfrastruttura().mapCorridoi().values()) {
            if (c.getNomeCorridoio().equals("C1")) {
                originale = c;
            } else if (c.getNomeCorridoio().equals("C1 (copy)")) {
                copia = c;
            }
        }
        assertNotNull(originale);
        assertNotNull(copia);
        assertEquals(archi(originale), archi(copia));
        // The copy holds both arcs in line order, ALFA–BETA then BETA–GAMMA.
        assertEquals(List.of(s.idArco(s.id("ALFA"), s.id("BETA")), s.idArco(s.id("BETA"), s.id("GAMMA"))), archi(copia));
    }

    @Test
    void letsAGroupBeChosenForANewCorridorWhenThereIsNoTrain() throws Exception {
        // Create from train or train group, as Corridoi opens it on a scenario with two groups and no train.
        CreaCorridoioDaTrenoOFamigliaDialog dialogo = ScenarioDiProva.chiama(() -> new CreaCorridoioDaTrenoOFamigliaDialog(s.trenoMain, true, s.trenoBase, s.io,
                s.trenoBase.testi, new TreeMap<>(), new TreeMap<>(Map.of("G1", 1, "G2", 2)), Set.of("C1")));
        // The groups combo is the one whose first item is G1, and the train map passed to the
        // dialog is empty.
        JComboBox<?> gruppi = ScenarioDiProva.componente(dialogo, JComboBox.class, c -> c.getItemCount() > 0 && "G1".equals(c.getItemAt(0)));
        ScenarioDiProva.esegui(dialogo::dispose);

        // The groups combo stays enabled even though there is no train to choose.
        assertTrue(gruppi.isEnabled());
    }

    private static List<Integer> archi(IDatiCorridoio corridoio) {
        // Arc ids in the order the corridor holds them.
        return corridoio.getDatiCorridoioArchi().stream().map(dca -> dca.idArco).collect(Collectors.toList());
    }

    @Test
    void keepsThePlacementsWhenARefusedChangeOfTypeIsCancelled() throws Exception {
        IDTreno treno = ScenarioDiProva.chiama(() -> {
            int binario = s.binario("BETA", "1", 1);
            // Train 9901 is placed on track 1 of BETA; the new type Fermata is marked as a halt,
            // and all of it is saved before the window opens.
            IDTreno t = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
            s.piazza(t, s.id("BETA"), binario);
            s.io.getDatiComuni().getTipiDiLocalita().nuovoTipoDiLocalita("Fermata").setHalt();
            s.salva();
            return t;
        });
        // Stop 1 of the route is BETA; its placement is read before the edit.
        Integer binario = s.io.getTreni().getPercorso(treno).get(1).idBinarioPiazzamento;
        Localita finestra = ScenarioDiProva.chiama(() -> new Localita(s.trenoBase));
        EditorLocalita editor = ScenarioDiProva.chiama(() -> new EditorLocalita(finestra, s.io.getInfrastruttura().mapLocalita().get(s.id("BETA")), s.tipoCodice));
        // BETA becomes a stop named ALFA: the change is confirmed, then refused for the duplicate name.
        String ok = UIManager.getString("OptionPane.okButtonText");
        ScenarioDiProva.conDialoghi(() -> {
            for (JComboBox<?> c : ScenarioDiProva.componenti(editor, JComboBox.class)) {
                // Only the combo that currently shows the station type is switched to Fermata.
                if (c.getModel() instanceof DescrizioniTipiCodiceComboBoxModel && ((DescrizioniTipiCodiceComboBoxModel<?>) c.getModel()).getSelectedObject().equals(s.tipoStazione)) {
                    ((DescrizioniTipiCodiceComboBoxModel<?>) c.getModel()).setSelectedItem("Fermata");
                }
            }
            // The row is the position of the code type, and column 1 is its description; naming
            // BETA "ALFA" duplicates an existing name.
            ScenarioDiProva.trova(editor, JTable.class).setValueAt("ALFA", s.io.getDatiComuni().getDatiTipiCodice().getTipiCodice().indexOf(s.tipoCodice), 1);
            ScenarioDiProva.clicca(editor.getContentPane(), s.trenoBase.testi.getString("Generic.OK"));
        }, d -> ScenarioDiProva.componente(d, JButton.class, b -> ok.equals(b.getText())).doClick());
        ScenarioDiProva.esegui(() -> {
            // Cancel after the refusal must leave the engine unchanged, placement included.
            ScenarioDiProva.clicca(editor.getContentPane(), s.trenoBase.testi.getString("Generic.Annulla"));
            finestra.close();
        });

        // A null placement would make the equality below trivially true.
        assertNotNull(binario);
        assertEquals(binario, s.io.getTreni().getPercorso(treno).get(1).idBinarioPiazzamento);
    }

    @Test
    void setsTheManagerChosenWithARightClickOnItsColumn() throws Exception {
        // The new manager FNM is added to the common data before the window opens.
        int fnm = ScenarioDiProva.chiama(() -> s.io.getDatiComuni().getGestori().aggiungiGestore(s.tipoCodice, "FNM", true, false, Color.RED).getID());
        Localita finestra = ScenarioDiProva.chiama(() -> new Localita(s.trenoBase));
        JPopupMenu menu = ScenarioDiProva.chiama(() -> {
            modificaRapida(finestra, "Localita.modificaRapida");
            JTable tabella = ScenarioDiProva.trova(finestra, JTable.class);
            int riga = 0;
            // Walks model rows until it reaches the one for GAMMA.
            while (((LocalitaTableModel) tabella.getModel()).leggiIDLocalita(riga) != s.id("GAMMA")) {
                riga++;
            }
            // Selection and getCellRect take view indexes, so the model row is converted.
            riga = tabella.convertRowIndexToView(riga);
            tabella.setRowSelectionInterval(riga, riga);
            // The manager column comes right after the code columns.
            Rectangle cella = tabella.getCellRect(riga, tabella.convertColumnIndexToView(3 + s.io.getDatiComuni().getDatiTipiCodice().getTipiCodice().size()), true);
            // A single right click (BUTTON3) at the centre of GAMMA's manager cell, dispatched
            // straight to the table.
            tabella.dispatchEvent(new MouseEvent(tabella, MouseEvent.MOUSE_CLICKED, 0, 0, (int) cella.getCenterX(), (int) cella.getCenterY(), 1, false, MouseEvent.BUTTON3));
            // The popup is a private field of Localita, so it is read by reflection after the
            // click.
            Field campo = Localita.class.getDeclaredField("jPopupMenuTipoLoc");
            campo.setAccessible(true);
            return (JPopupMenu) campo.get(finestra);
        });
        ScenarioDiProva.esegui(() -> {
            // The menu item is chosen by its text, FNM.
            ScenarioDiProva.componente(menu, JMenuItem.class, v -> "FNM".equals(v.getText())).doClick();
            ScenarioDiProva.clicca(finestra.getContentPane(), s.trenoBase.testi.getString("Generic.salva"));
            finestra.close();
        });

        ScenarioDiProva.esegui(() -> s.riapri(s.trenoBase));
        // GAMMA's manager after the reopen must be FNM's id.
        assertEquals(fnm, s.io.getInfrastruttura().mapLocalita().get(s.id("GAMMA")).idGestore);
    }

    @Test
    void savesTheLengthOfAnArcEditedInTheTable() throws Exception {
        // Arc ALFA–BETA; column 0 of the arcs model holds arc ids.
        int idArco = s.idArco(s.id("ALFA"), s.id("BETA"));
        Archi finestra = ScenarioDiProva.chiama(() -> new Archi(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            modificaRapida(finestra, "Archi.modificaRapida");
            JTable tabella = ScenarioDiProva.trova(finestra, JTable.class);
            TableModel m = tabella.getModel();
            int riga = -1;
            for (int r = 0; r < m.getRowCount(); r++) {
                // Keeps the last matching row; it stays -1 if the arc is not listed.
                if (Integer.valueOf(idArco).equals(m.getValueAt(r, 0))) {
                    riga = r;
                }
            }
            int lunghezza = -1;
            for (int c = 0; c < m.getColumnCount(); c++) {
                // The length column is found by its localised header.
                if (m.getColumnName(c).equals(s.trenoBase.testi.getString("Archi.lunghezza"))) {
                    lunghezza = c;
                }
            }
            // The length is typed as text, as an editor would commit it, and is read back as the
            // integer 12345.
            tabella.setValueAt("12345", tabella.convertRowIndexToView(riga), tabella.convertColumnIndexToView(lunghezza));
            ScenarioDiProva.clicca(finestra.getContentPane(), s.trenoBase.testi.getString("Generic.salva"));
            finestra.close();
        });

        ScenarioDiProva.esegui(() -> s.riapri(s.trenoBase));
        assertEquals(12345, s.io.getInfrastruttura().mapArchi().get(idArco).lunghezza);
    }

    @Test
    void deletesTheUnusedStationsAfterADeleteWithNothingSelected() throws Exception {
        // linea overwrites s.idLinea, so L1's id is kept and put back.
        int l1 = s.idLinea;
        // A one-station line of length 0, so OMEGA lies on no arc.
        int omega = ScenarioDiProva.chiama(() -> s.linea(null, 0, "OMEGA").id("OMEGA"));
        s.idLinea = l1;
        Localita finestra = ScenarioDiProva.chiama(() -> new Localita(s.trenoBase));
        // Delete is clicked with no row selected; Delete unused is clicked next.
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), s.trenoBase.testi.getString("Localita.elimina")));
        // OMEGA, on no arc, is unused: Delete unused, confirmed.
        ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra.getContentPane(), s.trenoBase.testi.getString("Localita.eliminaInutilizzate")),
                d -> ScenarioDiProva.componente(d, JButton.class, b -> b.getText().equals(UIManager.getString("OptionPane.okButtonText"))).doClick());
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.clicca(finestra.getContentPane(), s.trenoBase.testi.getString("Generic.salva"));
            finestra.close();
        });

        ScenarioDiProva.esegui(() -> s.riapri(s.trenoBase));
        // The reopened engine must not know OMEGA any more.
        assertFalse(s.io.getInfrastruttura().mapLocalita().containsKey(omega));
    }
}
