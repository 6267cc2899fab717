/*
 * Swing window for editing a table, built from the caller's station names, before a compliancy
 * check is created. The table is backed by FixDatiTableModel, and its location column is edited
 * through a combo holding every location name of the chosen code type. Changing the code type
 * re-reads it, refills the rolling-stock combo by longest case-insensitive common prefix with the
 * given name, rebuilds the column editor and asks the model to refresh its selections. Lines of a
 * tab, semicolon or comma separated file can pre-fill rows. Confirm, cancel and window closing
 * each hide the frame, hand the result to the CompliancyCheck sender through creaRequisiti, and
 * dispose it.
 */
package com.cymelia.compliancycheck;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

public class FixDati extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {

    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    /**
     * Location names of the current code type, sorted case-insensitively; rebuilt by each
     * updateTable call and null until the first one.
     */
    private List<String> nomiLocalitaList;
    /**
     * Receives the outcome through creaRequisiti when the window is confirmed, cancelled or
     * closed.
     */
    private CompliancyCheck sender;
    private TrenoBase tb;
    /**
     * Current code type. It chooses the names in the location editor, the rolling-stock
     * descriptions and the model's selections, and it falls back to the default obligatory type
     * whenever it ends up null.
     */
    private IDatiTipoCodice tipoCodice;
    private int selectedComboBoxIndex;
    private FixDatiTableModel fixDatiTM;
    /**
     * Rolling stock name from the caller; null hides the whole rolling-stock row, otherwise it is
     * the target of the prefix match in aggiornaComboRollingStock.
     */
    private String rollingStock;

    /**
     * Shared map of saved settings; only the key DirectoryApri is read here, and it is set to null
     * when that directory cannot be applied.
     */
    private Map<String, Object> valoriSalvati;

    /**
     * Order matters: fixDatiTM must exist before initComponents installs it as the table model,
     * and the combos must exist before they are filled. tipoCodice must be non-null on entry,
     * since its ID is read before any fallback.
     */
    public FixDati(Set<String> nomiStazioni, String rollingStock, 
            CompliancyCheck sender, InterfacciaOrario interfacciaOrario,
            IDatiTipoCodice tipoCodice, Map<String, Object> valoriSalvati) {
        // Creo l'oggetto che contiene i testi e controllo la versione di TRENO
        this.sender = sender;
        this.tb = tb;
        nomiLocalitaList = null;
        selectedComboBoxIndex = 0;
        this.rollingStock = rollingStock;
        this.tipoCodice = tipoCodice;
        this.valoriSalvati = valoriSalvati;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.compliancycheck.testi", TrenoMain.lingua);
            // A missing bundle or a VersioneProgramma different from TrenoMain.versioneProgramma
            // ends the whole process with System.exit(0), so no frame is shown.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                // versione di TRENO non valida. Chiudo.
                System.exit(0);
            }
        } // Nel caso ci fosse un errore chiudo il programma
        catch (MissingResourceException e) {
            System.exit(0);
        }
        this.setTitle(testi.getString("CompliancyCheck.TitoloFixDati"));
        this.interfacciaOrario = interfacciaOrario;
        
        fixDatiTM = new FixDatiTableModel(testi, interfacciaOrario, nomiStazioni, 
                tipoCodice.getID());

        initComponents();
        // The type-code item listener is already registered at this point, so filling and
        // selecting that combo runs jComboBoxTipoCodiceItemStateChanged, which refreshes
        // tipoCodice, the rolling-stock combo, the column editor and the model selections.
        definisciComboBoxTipoCodice();
        this.jLabelRollingStock.setText(testi.getString("CompliancyCheck.rollingStock"));
        // With no rolling stock the label, name and combo are hidden, and showCompliancyCheckForm
        // then reports null because it tests the combo's visibility.
        if (rollingStock == null) {
            jLabelRollingStock.setVisible(false);
            jLabelRollingStockNome.setVisible(false);
            jComboBoxRollingStock.setVisible(false);
        } else {
            this.jLabelRollingStockNome.setText(rollingStock);
            aggiornaComboRollingStock();
        }
        this.jLabelTipoCodice.setText(testi.getString("CompliancyCheck.tipoCodice"));
        this.jLabelStazioni.setText(testi.getString("CompliancyCheck.stazioni"));
        this.jButtonConferma.setText(testi.getString("CompliancyCheck.conferma"));
        this.jButtonCancella.setText(testi.getString("CompliancyCheck.annulla"));
        this.jButtonFixFromFile.setText(testi.getString("CompliancyCheck.fixDaFile"));

        // Rebuilds the column-1 editor from the tipoCodice in force after the combos were set up.
        updateTable();

        // Ordinamento naturale sulle prime tre colonne
        TableRowSorter<FixDatiTableModel> trs = new TableRowSorter<>(fixDatiTM);
        // naturalOrder casts cell values to Comparable, so the model must return mutually
        // comparable values in columns 0 to 2, or sorting throws ClassCastException.
        trs.setComparator(0, Comparator.naturalOrder());
        trs.setComparator(1, Comparator.naturalOrder());
        trs.setComparator(2, Comparator.naturalOrder());        
        jTableDati.setRowSorter(trs);
    }

    /**
     * Builds a fresh combo holding every location name of the current code type and installs it as
     * the editor of column 1. A renderer showing the clickForCombo tooltip is installed with it,
     * and updateUI makes the table pick both up; the model data is not touched here.
     */
    private void updateTable() {

        JComboBox jcb = new JComboBox();

        final Map<String, Integer> nomiLocalita = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
        nomiLocalitaList = new LinkedList<>();

        nomiLocalitaList.addAll(nomiLocalita.keySet());
        // Case-insensitive order puts, for example, "alpha" before "Beta", whereas natural String
        // order would put every capitalised name first.
        nomiLocalitaList.sort(String.CASE_INSENSITIVE_ORDER);

        for (String nomeLocalita : nomiLocalitaList) {
            jcb.addItem(nomeLocalita);
        }

        // Editor a combo per la colonna delle località
        jTableDati.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(jcb));

        // Tooltip per la colonna delle località
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setToolTipText(testi.getString("CompliancyCheck.clickForCombo"));
        jTableDati.getColumnModel().getColumn(1).setCellRenderer(renderer);

        jTableDati.updateUI();

    }

    /**
     * Fills the code type combo with the description of every code type, then selects the
     * description of tipoCodice. A null tipoCodice is first replaced by the default obligatory
     * type; if no type equals it, the combo keeps whatever selection adding the items produced.
     */
    private void definisciComboBoxTipoCodice() {
        jComboBoxTipoCodice.removeAllItems();
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            jComboBoxTipoCodice.addItem(dtc.getDescrizione());
        }
        if (tipoCodice == null) {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }
        // Seleziono l'elemento attuale della combo
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            if (dtc.equals(tipoCodice)) {
                jComboBoxTipoCodice.setSelectedItem(dtc.getDescrizione());
                break;
            }
        }
    }

    /**
     * Lists the description under tipoCodice of each composition in serial order, skipping those
     * with none, and selects the entry sharing the longest case-insensitive prefix with
     * rollingStock. Ties keep the earlier entry, and no match selects index 0. For example, with
     * rollingStock "AB12" and entries "AB34" and "AB12 X", the prefixes are 2 and 4, so index 1 is
     * chosen.
     */
    private void aggiornaComboRollingStock() {
        jComboBoxRollingStock.removeAllItems();
        int selectedIndex = 0;
        int selectedIndexCount = 0;
        int i = 0;
        for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
            String nomeRs = dc.getDescrizione(tipoCodice);
            if (nomeRs != null) {
                jComboBoxRollingStock.addItem(nomeRs);
                // Prima di cambiare il rolling stock selezionato
                // controllo se ne esiste uno più simile al vecchio
                // di quello attuale
                int currentCount = countSameStartString(nomeRs, rollingStock);
                if (currentCount > selectedIndexCount) {
                    selectedIndex = i;
                    selectedIndexCount = currentCount;
                }
                i++;
            }
        }
        // An empty list leaves the combo with no selection, and showCompliancyCheckForm then
        // passes null.
        if (jComboBoxRollingStock.getItemCount() > 0) {
            jComboBoxRollingStock.setSelectedIndex(selectedIndex);
        }
    }

    // Numero di caratteri iniziali in comune tra le due stringhe, senza distinzione di maiuscole
    public static int countSameStartString(String str1, String str2) {
        // Either string being null gives 0, which aggiornaComboRollingStock relies on when
        // rollingStock is null.
        if (str1 == null || str2 == null) {
            return 0;
        }
        // Grows the prefix of str2 one character at a time while str1 still starts with it,
        // stopping at the shorter length. For example, "Abcd" and "abXd" match "a" and "ab", then
        // fail on "abx", returning 2; an empty string gives 0.
        int i = 0;
        while (i < Math.min(str1.length(), str2.length())) {
            if (str1.toLowerCase().startsWith(str2.toLowerCase().substring(0, i + 1))) {
                i++;
            } else {
                return i;
            }
        }
        return i;
    }

    private void cambiaTipoCodice() {
        // Resolves tipoCodice from the selected description. An exception from the lookup, such as
        // no selected item, is swallowed and leaves the previous tipoCodice in place; a null
        // afterwards falls back to the default obligatory type.
        selectedComboBoxIndex = jComboBoxTipoCodice.getSelectedIndex();
        try {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(
                    jComboBoxTipoCodice.getSelectedItem().toString());
        } catch (Exception e) {

        }
        if (tipoCodice == null) {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }
    }

    /**
     * Timetable refreshes are ignored, so the names and rolling stock shown stay as loaded.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {

    }

    // Visualizza la finestra con i requisiti di compliancy check
    public void showCompliancyCheckForm(boolean correzioniEffettuate, Map<String,String> nomiConfermati) {
        // Hides the frame before handing over; each caller in this class disposes it right after
        // this method returns.
        this.setVisible(false);
        String rollingStockCorretto = null;
        // The combo is hidden only when no rolling stock was given, so in that case null is
        // passed.
        if (jComboBoxRollingStock.isVisible()) {
            rollingStockCorretto = (String) jComboBoxRollingStock.getSelectedItem();
        }
        // correzioniEffettuate is true only from confirm; cancel and window closing pass false
        // with an empty map.
        sender.creaRequisiti(nomiConfermati, rollingStockCorretto, tipoCodice, correzioniEffettuate);
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane2 = new JScrollPane();
        jTableDati = new JTable();
        jButtonConferma = new JButton();
        jButtonCancella = new JButton();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipoCodice = new JComboBox<>();
        jLabelRollingStock = new JLabel();
        jLabelRollingStockNome = new JLabel();
        jComboBoxRollingStock = new JComboBox<>();
        jLabelStazioni = new JLabel();
        jButtonFixFromFile = new JButton();

        // The title-bar close does nothing by itself; the window listener below routes it to
        // formWindowClosing, which reports to the sender as cancel does.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(400, 300));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // fixDatiTM must be built before this point; JTable.setModel throws
        // IllegalArgumentException on null.
        jTableDati.setModel(fixDatiTM);
        jScrollPane2.setViewportView(jTableDati);

        jButtonConferma.setText("ok");
        jButtonConferma.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonConfermaActionPerformed(evt);
            }
        });

        jButtonCancella.setText("cancel");
        jButtonCancella.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonCancellaActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("tipo codice");

        // The listener reacts to every item event, deselections included, because the handler does
        // not check the event's state change.
        jComboBoxTipoCodice.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxTipoCodiceItemStateChanged(evt);
            }
        });

        jLabelRollingStock.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelRollingStock.setText("rolling stock");

        jLabelRollingStockNome.setText("nome rolling stock");

        jLabelStazioni.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelStazioni.setText("stazioni");

        jButtonFixFromFile.setText("fix from file");
        jButtonFixFromFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonFixFromFileActionPerformed(evt);
            }
        });

        // Horizontally, the table spans the width with 10-pixel gaps, while the rolling-stock row,
        // the type-code row, the centred labels and buttons, and the file button sit in their own
        // groups.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(104, 104, 104)
                        .addComponent(jLabelRollingStockNome)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxRollingStock, 0, 111, Short.MAX_VALUE)
                        .addGap(100, 100, 100))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabelTipoCodice)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)))
                .addGap(10, 10, 10))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelStazioni)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonConferma)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jButtonCancella))
                    .addComponent(jLabelRollingStock, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonFixFromFile)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Top to bottom: type code, rolling-stock label, name and combo, stations label, the table
        // (307 pixels preferred and the only part that grows), confirm and cancel, then the file
        // button.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(24, 24, 24)
                .addComponent(jLabelRollingStock)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelRollingStockNome)
                    .addComponent(jComboBoxRollingStock, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(13, 13, 13)
                .addComponent(jLabelStazioni)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonConferma)
                    .addComponent(jButtonCancella))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonFixFromFile)
                .addContainerGap())
        );

        pack();
    }//GEN-END:initComponents

    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Same outcome as cancel: the sender gets no corrections and an empty map, then the frame
        // is disposed.
        showCompliancyCheckForm(false, new HashMap<>());
        this.close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonCancellaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancellaActionPerformed
        annullaClick(evt);
    }//GEN-LAST:event_jButtonCancellaActionPerformed

    private void jButtonConfermaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonConfermaActionPerformed
        confermaClick(evt);
    }//GEN-LAST:event_jButtonConfermaActionPerformed

    private void jComboBoxTipoCodiceItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxTipoCodiceItemStateChanged
        // Seleziono il nuovo tipo codice
        cambiaTipoCodice();
        aggiornaComboRollingStock();
        updateTable();
        fixDatiTM.aggiornaSelezioni(tipoCodice.getID());
    }//GEN-LAST:event_jComboBoxTipoCodiceItemStateChanged

    private void jButtonFixFromFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonFixFromFileActionPerformed
        // Seleziono il file da cui leggere. 
        JFileChooser fileChooser = new JFileChooser();

        // Any failure in this try, from the chooser to reading the file, ends in one warning
        // dialog; rows already set by earlier lines stay set.
        try {
            // Aggiorno il path del JFileChooser
            if (valoriSalvati.get("DirectoryApri") != null) {
                try {
                    fileChooser.setCurrentDirectory(new File(valoriSalvati.get("DirectoryApri").toString()));
                } catch (Exception e) {
                    // A saved directory that cannot be applied is forgotten, so the next import
                    // starts from the default directory.
                    valoriSalvati.put("DirectoryApri", null);
                }
            }
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.updateUI();
            // The approve button uses the apriApproveButton text, and any outcome other than
            // approve leaves the table unchanged.
            if (fileChooser.showDialog(this, testi.getString("CompliancyCheck.apriApproveButton"))
                    != JFileChooser.APPROVE_OPTION) {
                return; // Non ho selezionato alcun file. 
            }
            File file = fileChooser.getSelectedFile();

            // The file is read as UTF-8 and closed by try-with-resources, even when trySet throws.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) {

                    // split drops trailing empty fields: "X;Y,Z" gives three fields and calls
                    // trySet("X", "Y"), while "X;" gives one field and is skipped.
                    String[] lineSplit = line.split("\\t|;|,");
                    
                    // Lines with fewer than two fields, blank ones included, are ignored; a
                    // leading separator gives an empty first field that is still passed on, and
                    // fields after the second are dropped.
                    if (lineSplit.length>=2) {
                        
                        // Cerco il campo
                        fixDatiTM.trySet(lineSplit[0], lineSplit[1]);
                        
                    }

                }
            }

        } catch (Exception ex) {
            // The message is the same for every cause, so the underlying exception is not shown.
            TrenoOptionPane.showMessageDialog(
                this, testi.getString("CompliancyCheck.erroreCaricamentoGenerico"),
                testi.getString("CompliancyCheck.erroreCaricamentoGenericoTitolo"),
                JOptionPane.WARNING_MESSAGE);
        }

    }//GEN-LAST:event_jButtonFixFromFileActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonCancella;
    private JButton jButtonConferma;
    private JButton jButtonFixFromFile;
    /**
     * Visible only when a rolling stock name was given; showCompliancyCheckForm reads it only
     * then.
     */
    private JComboBox<String> jComboBoxRollingStock;
    private JComboBox<String> jComboBoxTipoCodice;
    private JLabel jLabelRollingStock;
    private JLabel jLabelRollingStockNome;
    private JLabel jLabelStazioni;
    private JLabel jLabelTipoCodice;
    private JScrollPane jScrollPane2;
    private JTable jTableDati;
    // End of variables declaration//GEN-END:variables

    private void annullaClick(ActionEvent evt) {
        showCompliancyCheckForm(false, new HashMap<>());
        this.close();
    }

    private void confermaClick(ActionEvent evt) {
        
        // The table model's confirmed names become the map handed to the sender, together with the
        // true corrections flag.
        showCompliancyCheckForm(true, fixDatiTM.getNomiConfermati());        
        this.close();
    }

    /**
     * Printing and saving do nothing for this window.
     */
    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
        // dispose releases the frame; every exit path reaches it right after
        // showCompliancyCheckForm.
        dispose();
    }

}
