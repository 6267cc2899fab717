/*
 * Swing window where the user picks a code type, loads a diagram CSV through DatiDiagram and reads
 * its errors and warnings in two text areas. The constructor gets an InterfacciaOrario tied to
 * this window, and close hands it back when the window closes. The code type chosen in the combo
 * is passed to caricaDaCSV to match composition descriptions. The save button asks for
 * confirmation and hands the loaded data to DatiDiagram.salva. Both reset actions put a fresh
 * DatiDiagram in place and clear the text areas, so nothing loaded before survives them.
 */
package com.cymelia.funzioniInterne.diagram;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.datiComuni.datamodel.ITipiCodice;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

/**
 * Schermata di creazione Diagram
 *
 */

public class Diagram extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {
    /**
     * Kept so it can be passed to DatiDiagram.salva when saving.
     */
    private TrenoBase tb;
    /**
     * Taken from the factory for this window; the same instance is used for loading, resetting and
     * saving until close releases it.
     */
    private InterfacciaOrario io;
    /**
     * Replaced by a new instance after each reset, so the loaded rows live only until the next
     * reset or load.
     */
    private DatiDiagram dd;

    /**
     * Chosen code type; its position in tipiCodice matches the combo index because creaCombo adds
     * items in list order.
     */
    private IDatiTipoCodice tipoCodiceSelezionato;
    private ITipiCodice tipiCodice;
    /**
     * Set while creaCombo rebuilds the combo, because removeAllItems and addItem fire action
     * events that would otherwise change the selection.
     */
    private boolean creatingCombo = false;
    
    /**
     * Order matters: tipiCodice and the default selection must exist before creaCombo runs, and
     * initComponents must build the combo first. get(0) throws if the scenario has no code types.
     */
    public Diagram(TrenoBase tb) {
        this.tb = tb;
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        dd = new DatiDiagram();
        tipiCodice = io.getDatiComuni().getDatiTipiCodice();
        tipoCodiceSelezionato = tipiCodice.getTipiCodice().get(0);
        initComponents();
        
        creaCombo();
        setTitle("Creazione diagram");
    }

    /**
     * Refills the combo with one description per code type in list order and keeps the current
     * selection if it is still in the list.
     */
    private void creaCombo() {
        creatingCombo = true;
        creatingCombo = true;

        // Removes the placeholder items that initComponents puts in the model.
        jComboBoxTipiCodice.removeAllItems();
        boolean found = false;
        
        for (IDatiTipoCodice dtc : tipiCodice.getTipiCodice()) {
            jComboBoxTipiCodice.addItem(dtc.getDescrizione());
            
            if (dtc.equals(tipoCodiceSelezionato)) {
                jComboBoxTipiCodice.setSelectedItem(dtc.getID());
                found = true;
            }
        }
        
        // If the previous choice is no longer listed, falls back to the first code type.
        if (!found) {
            tipoCodiceSelezionato = tipiCodice.getTipiCodice().get(0);
        }
        
        creatingCombo = false;
        creatingCombo = false;
    }
    
    /**
     * Builds and lays out the controls: code type row, load button, error and warning areas, save
     * button, and the two reset buttons.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTextAreaErrori = new JTextArea();
        jLabelErrori = new JLabel();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipiCodice = new JComboBox<>();
        jLabelWarning = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTextAreaWarning = new JTextArea();
        jPanel1 = new JPanel();
        jButtonSalva = new JButton();
        jPanel2 = new JPanel();
        jButtonCaricaDatiDaCsv = new JButton();
        jPanel3 = new JPanel();
        jButtonEliminaGiri = new JButton();
        jButtonEliminaDepotInutilizzati = new JButton();

        // The window is disposed on close, and the listener below also runs close so the
        // InterfacciaOrario is released.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jTextAreaErrori.setColumns(20);
        jTextAreaErrori.setRows(5);
        jScrollPane1.setViewportView(jTextAreaErrori);

        jLabelErrori.setText("Lista errori");

        jLabelTipoCodice.setText("Tipo codice");

        // Placeholder model; creaCombo replaces its items right after construction.
        jComboBoxTipiCodice.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboBoxTipiCodice.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTipiCodiceActionPerformed(evt);
            }
        });

        jLabelWarning.setText("Lista warning");

        jTextAreaWarning.setColumns(20);
        jTextAreaWarning.setRows(5);
        jScrollPane2.setViewportView(jTextAreaWarning);

        jButtonSalva.setText("Salva su Treno");
        jButtonSalva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        // Each button panel centres its button with two flexible gaps that share the extra width.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonSalva)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jButtonSalva)
                .addGap(0, 0, 0))
        );

        jButtonCaricaDatiDaCsv.setText("Carica da csv");
        jButtonCaricaDatiDaCsv.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCaricaDatiDaCsvActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonCaricaDatiDaCsv)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The load button sits at the bottom of its panel, with all extra height above it.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(jButtonCaricaDatiDaCsv))
        );

        jButtonEliminaGiri.setText("Elimina giri materiale correnti");
        jButtonEliminaGiri.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEliminaGiriActionPerformed(evt);
            }
        });

        jButtonEliminaDepotInutilizzati.setText("Elimina depot inutilizzati");
        jButtonEliminaDepotInutilizzati.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEliminaDepotInutilizzatiActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonEliminaGiri)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonEliminaDepotInutilizzati)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonEliminaGiri)
                    .addComponent(jButtonEliminaDepotInutilizzati)))
        );

        // Controls are stacked top to bottom: code type row, load panel, errors, warnings, save
        // panel, reset panel. Only the two scroll panes and the flexible gaps grow when the window
        // is resized.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTipoCodice)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxTipiCodice, 0, 335, Short.MAX_VALUE))
                    .addComponent(jScrollPane2)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelErrori, GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelWarning, GroupLayout.Alignment.LEADING))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel3, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jLabelErrori)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 88, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(jLabelWarning)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the window to the preferred sizes set by the layout above.
        pack();
    }// </editor-fold>                        

    /**
     * Skipped while creaCombo is rebuilding the list, so programmatic changes do not overwrite the
     * selection.
     */
    private void jComboBoxTipiCodiceActionPerformed(ActionEvent evt) {                                                    
        if (creatingCombo) {
            return;
        }

        try {
            // With no selection getSelectedIndex returns -1 and get throws, which the catch
            // swallows, so the previous selection stays.
            tipoCodiceSelezionato = tipiCodice.getTipiCodice().get(jComboBoxTipiCodice.getSelectedIndex());
        } catch (Exception e) {
        }
    }                                                   

    /**
     * Asks for confirmation, then runs DatiDiagram.salva. An exception is shown as an error dialog
     * and stops before the completion message.
     */
    private void jButtonSalvaActionPerformed(ActionEvent evt) {                                             
        int res = TrenoOptionPane.showConfirmDialog(
                this,
                "Sei sicuro di voler caricare i dati in TRENO?\n" + 
                "In caso di dati non corretti, potrebbero verificarsi situazioni anomale relative al rostering dei treni!",
                "Conferma",
                10);

        if (res != 11) {
            return;
        }

        try {
            dd.salva(tb, io);
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, "Errore: " + e.getMessage(), "Errore", 2);
            return;
        }

        TrenoOptionPane.showMessageDialog(this, "Completato!", "Fatto", 3);     
    }                                            

    private void jButtonEliminaGiriActionPerformed(ActionEvent evt) {                                                   
        int res = TrenoOptionPane.showConfirmDialog(
                this, 
                "Sei sicuro di voler eliminare tutti i giri materiale attualmente presenti?\n" + 
                "I dati caricati da csv verranno resettati e le cancellazioni immediatamente salvate!",
                "Attenzione", 
                10);

        if (res != 11) {
            return;
        }

        // Clears the rotabili and writes shared data and timetable at once, so this cannot be
        // undone from this screen.
        io.getRotabili().resetRotabili();
        PersistenzaHelper.salvaDatiComuniEOrario(io, this);
        // The loaded rows were checked against the rotabili just removed, so they are dropped
        // along with their messages.
        dd = new DatiDiagram();
        jTextAreaErrori.setText("");
        jTextAreaWarning.setText("");

        TrenoOptionPane.showMessageDialog(this, "Operazione completata!", 3);
    }                                                  

    /**
     * Lets the user pick one file, loads it with the selected code type, and shows errors and
     * warnings, one per line.
     */
    private void jButtonCaricaDatiDaCsvActionPerformed(ActionEvent evt) {                                                       
        JFileChooser jfc = new JFileChooser();
        jfc.setMultiSelectionEnabled(false);

        int res = jfc.showDialog(this, "Carica");

        // Only cancel returns here; a missing selection is caught by the null check below.
        if (res == JFileChooser.CANCEL_OPTION) {
            return;
        }

        File f = jfc.getSelectedFile();
        
        if(f == null){
            return;
        }
        
        // Each load replaces the rows from any earlier load in dd.
        RisultatiCaricamento ris = dd.caricaDaCSV(f, tipoCodiceSelezionato, io);

        String testoErrori = "";

        for (String err : ris.getErrori()) {
            // Adds a newline only between messages, so the text has no leading or trailing blank
            // line.
            if (!testoErrori.isEmpty()) {
                testoErrori += "\n";
            }

            testoErrori += err;
        }

        jTextAreaErrori.setText(testoErrori);

        String testoWarning = "";

        for (String warning : ris.getWarning()) {
            if (!testoWarning.isEmpty()) {
                testoWarning += "\n";
            }

            testoWarning += warning;
        }

        jTextAreaWarning.setText(testoWarning);

        // The count is the number of map entries left after all removals, not the number of lines
        // read: a five-line file with one unknown train reports 4.
        TrenoOptionPane.showMessageDialog(
                this, 
                "Caricamento completato, sono state caricate " + dd.getListDatiDiagram().size() + " righe", 
                4);              
    }                                                     

    /**
     * After confirmation, drops the loaded data and clears both message areas, then shows its
     * closing message.
     */
    private void jButtonEliminaDepotInutilizzatiActionPerformed(ActionEvent evt) {                                                                
        int res = TrenoOptionPane.showConfirmDialog(
                this, 
                "Sei sicuro di voler eliminare tutti i depot inutilizzati?\n" + 
                "I dati caricati da csv verranno resettati e le cancellazioni immediatamente salvate!",
                "Attenzione", 
                10);

        if (res != 11) {
            return;
        }
        
        dd = new DatiDiagram();
        jTextAreaErrori.setText("");
        jTextAreaWarning.setText("");

        TrenoOptionPane.showMessageDialog(this, "Operazione non eseguita: rivedere il codice", 4);          
    }                                                               

    /**
     * Runs on the window-closing event, before the window is disposed.
     */
    private void formWindowClosing(WindowEvent evt) {                                   
        close();
    }                                  

    // Variables declaration - do not modify                     
    private JButton jButtonCaricaDatiDaCsv;
    private JButton jButtonEliminaDepotInutilizzati;
    private JButton jButtonEliminaGiri;
    private JButton jButtonSalva;
    private JComboBox<String> jComboBoxTipiCodice;
    private JLabel jLabelErrori;
    private JLabel jLabelTipoCodice;
    private JLabel jLabelWarning;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTextArea jTextAreaErrori;
    private JTextArea jTextAreaWarning;
    // End of variables declaration                   

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    /**
     * These interface methods are empty, so the window does not react to timetable refreshes or to
     * the shared save and print commands.
     */
    @Override
    public void aggiornaBottoneSalva() {
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }
    
    @Override
    public void close() {
        // Releases the InterfacciaOrario obtained in the constructor; it runs when the window
        // closes.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
    }
    
}
