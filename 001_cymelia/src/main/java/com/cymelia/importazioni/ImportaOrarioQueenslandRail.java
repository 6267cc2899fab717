/*
 * Builds a window that hands a chosen CSV file to an ImportaOrarioQueenslandRailThread. The
 * constructor checks the text bundle and takes the timetable interface only on an unlocked
 * scenario; only then does it build the connector and the controls. The code type combo drives the
 * category list. Open file starts the thread with both choices, the interface, the connector and a
 * log of its own. On closing, the chosen code type name is saved.
 */
package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.IDatiCategoriaTreno;

import java.io.File;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Window for the import of a Queensland Rail planned timetable from a semicolon-separated file
 * (one row per stop): the twin of ImportaCircolatoQueenslandRail for planned data. The reading
 * runs on an ImportaOrarioQueenslandRailThread.
 */
public class ImportaOrarioQueenslandRail extends FinestraImportazione {

    private ResourceBundle testi;
    private DBConnector con;

    public ImportaOrarioQueenslandRail(TrenoBase tb) {
        super(tb, "ImportaOrarioQueenslandRail");
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.testi", TrenoMain.lingua);
            // The bundle's VersioneProgramma must equal the program version; otherwise, as when
            // the bundle is missing, the whole program ends.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // On a locked scenario apri shows the message and takes no interface, so neither the
        // connector nor the controls are built.
        if (!apri(true, testi.getString("Generic.importazioneTreniSuBloccato"))) {
            return;
        }
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        initComponents();
    }

    /** Lists the categories by their description in the chosen code type. */
    private void aggiornaCategorie() {
        jComboBoxCategoria.removeAllItems();
        for (IDatiCategoriaTreno dct : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            // Descriptions are looked up in the code type named by the selected entry; categories
            // without one in that type are left out of the list.
            String descr = dct.getDescrizione(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipiCodice.getSelectedItem()));
            if (descr != null) jComboBoxCategoria.addItem(descr);
        }
    }

    /**
     * Starts the import of the file on its own thread and returns it; the trains get the chosen
     * category and station names are read in the chosen code type.
     */
    ImportaOrarioQueenslandRailThread importa(File f) {
        ImportaOrarioQueenslandRailThread thread = new ImportaOrarioQueenslandRailThread(io);
        thread.f = f;
        thread.tipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipiCodice.getSelectedItem());
        thread.categoria = io.getDatiComuni().getCategorieTreni().getCategoriaDaNome(thread.tipoCodice, (String) jComboBoxCategoria.getSelectedItem());
        // The thread gets a log of its own, shown at once, apart from the window's log field.
        thread.log = new ParserLog();
        thread.log.setVisible(true);
        thread.sup = this;
        thread.con = con;
        thread.trenoBase = trenoBase;
        // The thread is started directly, not through avvia, so the window is not blocked while it
        // runs.
        thread.start();
        return thread;
    }

    private void initComponents() {
        jComboBoxTipiCodice = new JComboBox<>();
        for (String descrTipoCodice : io.getDatiComuni().getNomiTipiCodice().keySet()) {
            jComboBoxTipiCodice.addItem(descrTipoCodice);
        }
        // The saved value is the code type name stored by salvaValori; a non-editable JComboBox
        // ignores a name no longer in its list, leaving the first entry selected.
        if (valoriSalvati().get("TipoCodice") != null) jComboBoxTipiCodice.setSelectedItem(valoriSalvati().get("TipoCodice"));
        jComboBoxCategoria = new JComboBox<>();
        // The category combo is filled before the listener below is attached; from then on, each
        // change of code type refills it.
        aggiornaCategorie();
        JButton jButtonApriFile = new JButton("Open file");
        JButton jButtonAnnulla = new JButton(testi.getString("Generic.Annulla"));
        setResizable(false);
        jComboBoxTipiCodice.addActionListener(evt -> aggiornaCategorie());
        jButtonApriFile.addActionListener(evt -> {
            File[] scelti = scegliFile(JFileChooser.FILES_ONLY, false, new SimpleFilter("csv"));
            if (scelti != null) {
                importa(scelti[0]);
            }
        });
        jButtonAnnulla.addActionListener(evt -> close());
        componi(new JPanel(), griglia(2, "Type name", jComboBoxTipiCodice, "Category", jComboBoxCategoria), jButtonApriFile, jButtonAnnulla);
    }

    @Override
    protected void salvaValori(Map<String, Object> valoriSalvati) {
        valoriSalvati.put("TipoCodice", jComboBoxTipiCodice.getSelectedItem());
    }

    private JComboBox<String> jComboBoxCategoria;
    private JComboBox<String> jComboBoxTipiCodice;
}
