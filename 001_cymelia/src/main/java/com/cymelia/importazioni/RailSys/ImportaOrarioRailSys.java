/*
 * Lets the user pick an XML file and a code type, then runs the import on a worker thread. The
 * constructor needs apri to accept the scenario, otherwise the window stays without controls.
 * Import checks that the path names an existing file, then one task runs importa and afterwards
 * saves the timetable, so saving happens only if parsing did not throw. importa streams the file
 * through SAX with a RailSysFileParser as the content handler.
 */
package com.cymelia.importazioni.RailSys;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.FinestraImportazione;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.xml.parsers.SAXParserFactory;

/**
 * Window of the import of a RailSys timetable (XML): the trains of the file are created in the
 * scenario by a RailSysFileParser, station, category and trainset names being read in the chosen
 * code type; then the timetable is saved.
 */
public class ImportaOrarioRailSys extends FinestraImportazione {

    public ImportaOrarioRailSys(TrenoBase tb) {
        super(tb, "ImportaOrarioRailSys");
        if (!apri(true, "Scenario must be unlocked!")) {
            return;
        }
        setTitle("RailSys timetable import");
        initComponents();
    }

    /**
     * Reads the file into the timetable; the caller saves it. Runs on the worker thread.
     */
    void importa(File file, IDatiTipoCodice tipoCodice) throws Exception {
        // The log window is created on the first import and reused by later imports from this
        // window.
        if (log == null) {
            log = new ParserLog();
            log.setVisible(true);
        }
        RailSysFileParser parser = new RailSysFileParser(new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario),
                io, tipoCodice, log, trenoBase.datiScenario);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // External entities and external DTD loading are switched off, so only the chosen file is
        // read and a DOCTYPE pointing elsewhere is not fetched.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.newSAXParser().parse(file, parser);
    }

    private void initComponents() {
        jTextFieldFile = new JTextField(30);
        JButton jButtonSfoglia = new JButton("Select");
        jComboBoxTipoCodice = comboTipoCodice("TipoCodice", null);
        JButton jButtonImporta = new JButton("Import");
        JButton jButtonChiudi = new JButton("Close");
        jButtonSfoglia.addActionListener(evt -> scegliFile(jTextFieldFile, new SimpleFilter("xml")));
        jButtonImporta.addActionListener(evt -> jButtonImportaActionPerformed());
        jButtonChiudi.addActionListener(evt -> close());
        componi(pannelloFile("File", jTextFieldFile, jButtonSfoglia), griglia(2, "Type name", jComboBoxTipoCodice), jButtonImporta, jButtonChiudi);
    }

    private void jButtonImportaActionPerformed() {
        // The text is trimmed; an empty field yields a path that is not a file and ends here with
        // the error dialog.
        File file = new File(jTextFieldFile.getText().trim());
        if (!file.isFile()) {
            TrenoOptionPane.showMessageDialog(this, "File not found", "Error", 2);
            return;
        }
        // Read on the event thread before the task starts, so the worker never touches the combo.
        IDatiTipoCodice tipoCodice = (IDatiTipoCodice) jComboBoxTipoCodice.getSelectedItem();
        avvia("Importing...", () -> {
            importa(file, tipoCodice);
            PersistenzaHelper.salvaDatiComuniEOrario(io, this);
            return null;
        }, null);
    }

    @Override
    protected void salvaValori(Map<String, Object> valoriSalvati) {
        salvaTipoCodice(valoriSalvati, "TipoCodice", jComboBoxTipoCodice);
    }

    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JTextField jTextFieldFile;
}
