/*
 * Builds a fixed-size window that exports circolato data to a CSV file for a chosen date range and
 * code type, passing the export itself to a ThreadExportCircolato worker. The constructor lays out
 * the widgets and opens a timetable interface. It then builds the PianificatoTreni, Rete and
 * CircolatoTreni objects on that interface, restores the user's last choices and loads localized
 * texts. Each choice is stored as soon as it changes, in a map kept in
 * TrenoMain.defaultData.salvataggi and nested by database catalog and scenario id, and is read
 * back when the window next opens. The export button chains file choice, date-to-day conversion,
 * train-list parsing and the worker; dataRefreshed refreshes the network and planned data, and
 * close releases the timetable interface.
 */
package com.cymelia.circolato.export;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.orari.CircolatoExceptionCode;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.orari.Rete;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Acts as the listener for timetable refreshes (dataRefreshed) and for train-list pushes
 * (updateTrainsList), besides being the export window.
 */
public class ExportCircolato extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow, TrainsListListener
{
    // Variabili globali
    private TrenoBase tb;
    /**
     * Localized texts; the constructor ends the whole process if this bundle is missing or belongs
     * to a different program version, so every later getString call can assume it is loaded.
     */
    private ResourceBundle testi;

    /**
     * Map under the "ExportCircolato" key of the global saved values; it holds, per catalog name,
     * a map from scenario id to a map from parameter name to value.
     */
    private Map<String,Object> valoriSalvati;
    /**
     * Progress dialog created anew for each export; the worker's done hook hides it.
     */
    private DialogCaricamento dialogCaricamento;

    // Motore orario
    private InterfacciaOrario io;
    /**
     * Reference to the window, needed inside the anonymous worker subclass, where this would mean
     * the worker rather than the frame.
     */
    private ExportCircolato ecFrame = this;
    private PianificatoTreni pt;
    private CircolatoTreni ct;
    private Rete rete;

    /**
     * Maps each code-type name shown in the combo box to its numeric id; filled by
     * definisciJCBIDTipoCodice.
     */
    private Map<String,Integer> tipiCodici;
    /**
     * Id of the selected code type, passed to the export worker; it stays null until
     * definisciJCBIDTipoCodice has run.
     */
    private Integer idTipoCodice;
    
    // ***** VARIABILI AUSILIARIE *****

    // Se true, jcbIDTipoCodice è già stata definita.
    private boolean jcbIdTipoCodiceDefinita;

    // ***** VARIABILI DI LAYOUT *****

    // Lancia l'esportazione dei dati
    private javax.swing.JButton esportaJB;

    // Se true, entrano solo i dati che si riferiscono ai treni presenti
    // nella lista
    private javax.swing.JCheckBox filtraJCB;

    // Lista di treni da esportare
    private javax.swing.JTextArea filtroTreniJTA;

    // Label di filtroTreniJTA
    private javax.swing.JLabel filtroTreniJL;

    // Elenca i tipi di codice disponibili
    private javax.swing.JComboBox<String> idTipoCodiceJCB;

    // Label di idTipoCodice
    private javax.swing.JLabel idTipoCodiceJL;

    // Se true, si esportano anche i dati delle giornate senza circolato.
    private javax.swing.JCheckBox includiSenzaCircolatoJCB;

    // Se true, si calcolano le interpolazioni. "filtraJCB" viene forzata, poi.
    private javax.swing.JCheckBox interpolaJCB;

    // Label della data di inizio
    private javax.swing.JLabel dataInizioJT;

    // Data di inizio dell'esportazione
    private com.michaelbaranov.microba.calendar.DatePicker dataInizioSelezionataJDP;

    // Label della data di fine
    private javax.swing.JLabel dataFineJT;

    // Data di ultimo giorno dell'esportazione.
    private com.michaelbaranov.microba.calendar.DatePicker dataFineSelezionataJDP;

    /**
     * Scroll container for filtroTreniJTA.
     */
    private javax.swing.JScrollPane jScrollPane1;

    // Costruttore
    public ExportCircolato(TrenoBase tb)
    {
        // Widgets must exist before anything below fills them, so layout comes first.
        initComponents();

        this.tb = tb;

        // The window passes itself as the owner of the timetable interface; close hands the same
        // reference back to releaseInterfacciaOrario.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        // Order matters: the network is taken from the planned data, and CircolatoTreni is built
        // on top of the planned data.
        pt = new PianificatoTreni(io, tb);
        rete = pt.getRete();
        ct = new CircolatoTreni(io, tb, pt);

        // Keeps the combo box handler from saving anything while definisciJCBIDTipoCodice is still
        // filling the list.
        jcbIdTipoCodiceDefinita = false;

        // The saved-values map must be in place before inizializzaElementi, because
        // getParametroSalvato reads it.
        valoriSalvati = TrenoMain.defaultData.salvataggi.get("ExportCircolato");
        if (valoriSalvati == null) {
            // The fresh map is put into the global store and then read back, so the field and the
            // store share one map object.
            TrenoMain.defaultData.salvataggi.put("ExportCircolato", new HashMap<String,Object>());
            valoriSalvati = TrenoMain.defaultData.salvataggi.get("ExportCircolato");
        }

        try {
            testi = ResourceBundle.getBundle("com.cymelia.circolato.export.testi", TrenoMain.lingua);
            // Any mismatch between the bundle's VersioneProgramma entry and the running program
            // version ends the process with status 0.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException mre) {
            System.exit(0);
        }

        // Restores saved values first; caricaTesti then replaces the placeholder English texts set
        // in initComponents.
        inizializzaElementi();
        caricaTesti();
    }

    // Layout (autogenerato)
    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        dataInizioJT = new javax.swing.JLabel();
        dataInizioSelezionataJDP = new com.michaelbaranov.microba.calendar.DatePicker();
        dataFineJT = new javax.swing.JLabel();
        dataFineSelezionataJDP = new com.michaelbaranov.microba.calendar.DatePicker();
        interpolaJCB = new javax.swing.JCheckBox();
        filtraJCB = new javax.swing.JCheckBox();
        esportaJB = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        filtroTreniJTA = new javax.swing.JTextArea();
        filtroTreniJL = new javax.swing.JLabel();
        idTipoCodiceJCB = new javax.swing.JComboBox<String>();
        idTipoCodiceJL = new javax.swing.JLabel();
        includiSenzaCircolatoJCB = new javax.swing.JCheckBox();

        // Closing is routed through formWindowClosing to close(), so the timetable interface is
        // released before the frame is disposed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        dataInizioJT.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        // Placeholder text; caricaTesti overwrites this and the other labels from the bundle.
        dataInizioJT.setText("start date");

        dataInizioSelezionataJDP.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dataInizioSelezionataJDPActionPerformed(evt);
            }
        });

        dataFineJT.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        dataFineJT.setText("end date");

        dataFineSelezionataJDP.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dataFineSelezionataJDPActionPerformed(evt);
            }
        });

        interpolaJCB.setText("calculate interpolations");
        interpolaJCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                interpolaJCBActionPerformed(evt);
            }
        });

        filtraJCB.setText("filter data");
        filtraJCB.setMaximumSize(new java.awt.Dimension(135, 23));
        filtraJCB.setMinimumSize(new java.awt.Dimension(135, 23));
        filtraJCB.setPreferredSize(new java.awt.Dimension(135, 23));
        filtraJCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filtraJCBActionPerformed(evt);
            }
        });

        esportaJB.setText("export");
        esportaJB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                esportaJBActionPerformed(evt);
            }
        });

        filtroTreniJTA.setColumns(20);
        filtroTreniJTA.setLineWrap(true);
        filtroTreniJTA.setRows(5);
        filtroTreniJTA.setWrapStyleWord(true);
        jScrollPane1.setViewportView(filtroTreniJTA);

        filtroTreniJL.setText("selected trains (specify train numbers)");

        idTipoCodiceJCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                idTipoCodiceJCBActionPerformed(evt);
            }
        });

        idTipoCodiceJL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        idTipoCodiceJL.setText("type name");

        includiSenzaCircolatoJCB.setText("include data without actual");

        // Vertical order: dates, code type, the three check boxes, the train list, and the export
        // button at the bottom.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addComponent(jScrollPane1)
                .addGap(20, 20, 20))
            .addGroup(layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addComponent(filtroTreniJL)
                .addContainerGap(154, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(dataInizioJT, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(dataFineJT, javax.swing.GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
                    .addComponent(idTipoCodiceJL, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(idTipoCodiceJCB, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(dataFineSelezionataJDP, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(dataInizioSelezionataJDP, javax.swing.GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(interpolaJCB, javax.swing.GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                    .addComponent(filtraJCB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(includiSenzaCircolatoJCB, javax.swing.GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(esportaJB)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(dataInizioJT, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(dataInizioSelezionataJDP, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(dataFineSelezionataJDP, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(dataFineJT, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(idTipoCodiceJCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(idTipoCodiceJL))
                .addGap(18, 18, 18)
                .addComponent(filtraJCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(interpolaJCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(includiSenzaCircolatoJCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 29, Short.MAX_VALUE)
                .addComponent(filtroTreniJL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 123, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(esportaJB)
                .addContainerGap())
        );

        // Sizes the fixed-size window to the preferred sizes of the layout.
        pack();
    }//GEN-END:initComponents

	// Data di inizio impostata.
    private void dataInizioSelezionataJDPActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_dataInizioSelezionataJDPActionPerformed
    {//GEN-HEADEREND:event_dataInizioSelezionataJDPActionPerformed
        // Stores the picked date for the current catalog and scenario; inizializzaElementi
        // restores it when the window next opens.
        salvaParametro("exportCircolato.DataInizioSelezionata", dataInizioSelezionataJDP.getDate());
    }//GEN-LAST:event_dataInizioSelezionataJDPActionPerformed

    // Data di fine impostata.
    private void dataFineSelezionataJDPActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_dataFineSelezionataJDPActionPerformed
    {//GEN-HEADEREND:event_dataFineSelezionataJDPActionPerformed
        salvaParametro("exportCircolato.DataFineSelezionata", dataFineSelezionataJDP.getDate());
    }//GEN-LAST:event_dataFineSelezionataJDPActionPerformed

    // Quando la finestra viene chiusa.
    private void formWindowClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowClosing
    {//GEN-HEADEREND:event_formWindowClosing
        // Same path as the window's own close(): release the timetable interface, then dispose.
        close();
    }//GEN-LAST:event_formWindowClosing

    // Se true, attivo l'interpolamento.
    private void interpolaJCBActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_interpolaJCBActionPerformed
    {//GEN-HEADEREND:event_interpolaJCBActionPerformed
        // Interpolation requires filtering, so selecting it forces the filter box on as well.
        if (interpolaJCB.isSelected())
        {
            filtraJCB.setSelected(true);
            // setSelected does not fire this box's action listener, so the forced filter value is
            // saved here explicitly.
            salvaParametro("exportCircolato.filtra", filtraJCB.isSelected());
        }

        salvaParametro("exportCircolato.interpola", interpolaJCB.isSelected());
    }//GEN-LAST:event_interpolaJCBActionPerformed

    // Se true, attivo il filtraggio sui dati.
    private void filtraJCBActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_filtraJCBActionPerformed
    {//GEN-HEADEREND:event_filtraJCBActionPerformed
        // The reverse rule: turning filtering off also clears interpolation, so interpolate-on
        // with filter-off is never left selected by these two handlers.
        if (!filtraJCB.isSelected())
        {
            interpolaJCB.setSelected(false);
            salvaParametro("exportCircolato.interpola", interpolaJCB.isSelected());
        }

        salvaParametro("exportCircolato.filtra", filtraJCB.isSelected());
    }//GEN-LAST:event_filtraJCBActionPerformed

    // Esporta, sempre che l'utente abbia scelto il file.
    private void esportaJBActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_esportaJBActionPerformed
    {//GEN-HEADEREND:event_esportaJBActionPerformed
        // A null result means the user cancelled the save dialog, and nothing is exported.
        String saveFile = selezionaFile();

        if (saveFile == null) {
            return;
        }

        // Both dates become day offsets from the scenario start date, the time scale the planned
        // data uses.
        Integer giornataInizioSelezionata = getGiornataSelezionata(dataInizioSelezionataJDP);
        Integer giornataFineSelezionata = getGiornataSelezionata(dataFineSelezionataJDP);

        // The free-text train list, which updateTrainsList can also fill, is turned into train ids
        // here, at export time.
        Collection<IDTreno> collTreni = io.getTreni().getIDTrenoDaNumeroGlobMultiplo(filtroTreniJTA.getText());

        dialogCaricamento = new DialogCaricamento(this, true);
        // The worker receives every setting as a value read at the moment of the click, so later
        // changes in the window do not affect a running export.
        ThreadExportCircolato tec = new ThreadExportCircolato(this, tb, io, pt, ct, rete, idTipoCodice, giornataInizioSelezionata,
                                        giornataFineSelezionata, saveFile, collTreni, filtraJCB.isSelected(), interpolaJCB.isSelected(),
                                        includiSenzaCircolatoJCB.isSelected())
        {
            // Runs when the worker finishes: hides the progress dialog, then shows the completion
            // message.
            protected void done()
            {
                dialogCaricamento.setVisible(false);
                TrenoOptionPane.showMessageDialog(ecFrame, testi.getString("exportCircolato.exportCompletato"),
                                                  testi.getString("exportCircolato.exportCompletatoTitolo"), 11);
            }

            // Only the first published chunk is inspected; an empty batch shows nothing.
            protected void process(List chunks)
            {
                if (chunks.size() > 0)
                {
                    // A first chunk that is not a CircolatoExceptionCode leaves this null, and the
                    // generic error text is used.
                    CircolatoExceptionCode exceptionType = null;

                    if (CircolatoExceptionCode.class.isInstance(chunks.get(0))) {
                        exceptionType = (CircolatoExceptionCode) chunks.get(0);
                    }

                    String chiaveTesto = "exportCircolato.erroreGenericoCalcoloRitardi";

                    if (exceptionType != null)
                    {
                        // Two codes have their own text; any other code keeps the generic key
                        // chosen above.
                        switch (exceptionType) {
                            case DATI_CIRCOLATO_NON_CORRETTI:        chiaveTesto = "exportCircolato.importCircolatoSporco"; break;
                            case CARICAMENTO_CIRCOLATO:        chiaveTesto = "exportCircolato.importCircolatoFallito"; break;
                        }
                    }

                    TrenoOptionPane.showMessageDialog(ecFrame, testi.getString(chiaveTesto),
                                                      testi.getString("exportCircolato.erroreGenericoTitolo"), 2);
                }
            }
        };

        // The worker is started before the dialog is shown; done is what hides the dialog again.
        tec.execute();

        dialogCaricamento.setVisible(true);
    }//GEN-LAST:event_esportaJBActionPerformed

    // Se cambia la selezione, si salva il tipo selezionato.
    private void idTipoCodiceJCBActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_idTipoCodiceJCBActionPerformed
    {//GEN-HEADEREND:event_idTipoCodiceJCBActionPerformed
        // Ignores the events fired while the list is being filled, so the saved choice is not
        // overwritten by the first item added.
        if (jcbIdTipoCodiceDefinita)
        {
            String selItem = (String)idTipoCodiceJCB.getSelectedItem();

            // A selection with no matching id, such as one left over from an emptied list, changes
            // nothing.
            if (!tipiCodici.containsKey(selItem)) {
                return;
            }

            // The id drives the export, and the name is what gets saved, so the choice is restored
            // by name.
            idTipoCodice = tipiCodici.get(selItem);
            salvaParametro("exportCircolato.tipoCodice", selItem);
        }
    }//GEN-LAST:event_idTipoCodiceJCBActionPerformed

    // Ritorna il percorso e nome del file da esportare.
    // null se l'operazione viene annullata
    private String selezionaFile()
    {
        // Recreates the saved-values entry if it is absent, so the lookup below always finds a
        // map.
        if (!TrenoMain.defaultData.salvataggi.containsKey("ExportCircolato")) {
            TrenoMain.defaultData.salvataggi.put("ExportCircolato", new HashMap<String, Object>());
        }

        Map<String,Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ExportCircolato");

        JFileChooser fileChooser = new JFileChooser();

        fileChooser.setDialogTitle(testi.getString("exportCircolato.titoloFinestraSalvataggio"));
        // Only .csv is offered and the accept-all filter is removed; the path is returned as the
        // user typed it, with no extension added.
        fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("CSV files", "csv"));
        fileChooser.setAcceptAllFileFilterUsed(false);

        // Opens the dialog in the directory used for the last export, if one was stored.
        if (valoriSalvati.get("DirectoryExport") != null) {
            fileChooser.setCurrentDirectory((File)valoriSalvati.get("DirectoryExport"));
        }

        int userSelection = fileChooser.showSaveDialog(this);
        File fileToSave = fileChooser.getSelectedFile();

        // Cancel, close or error all count as no selection.
        if (userSelection != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        // Memorizzo la directory scelta
        valoriSalvati.put("DirectoryExport", fileChooser.getCurrentDirectory());
        // Puts the map back under the same key; the directory is kept per window, not per catalog
        // or scenario.
        TrenoMain.defaultData.salvataggi.put("ExportCircolato", valoriSalvati);

        return fileToSave.getAbsolutePath();
    }

    // Definisce la jcb con i tipi di codici.
    private void definisciJCBIDTipoCodice()
    {
        // Clears old entries so the method can run again without duplicating names.
        idTipoCodiceJCB.removeAllItems();

        // Riempio la jcb col nome dei tipi codici
        tipiCodici = io.getDatiComuni().getNomiTipiCodice();

        // The combo box order follows the key order of the returned map.
        for (String key: tipiCodici.keySet()) {
            idTipoCodiceJCB.addItem(key);
        }

        // Seleziono l'ultimo tipo codice usato
        try
        {
            // A missing saved value comes back as null, not as an exception. A saved value that is
            // missing or no longer among the known code types is sent to the first-entry fallback.
            String tipoCodice = (String)getParametroSalvato("exportCircolato.tipoCodice");

            // An empty list skips the check; otherwise the throw sends the code to the catch
            // block.
            if (idTipoCodiceJCB.getItemCount() > 0 && !tipiCodici.containsKey(tipoCodice)) {
                throw new IllegalArgumentException(String.valueOf(tipoCodice));
            }

            idTipoCodiceJCB.setSelectedItem(tipoCodice);
            idTipoCodice = tipiCodici.get(tipoCodice);
        }

        catch (Exception e)
        {
            // Falls back to the first entry; the flag is still false here, so the fallback is not
            // saved until the user picks a type.
            idTipoCodiceJCB.setSelectedIndex(0);

            try {
                // Any failure in this lookup is ignored, leaving idTipoCodice as it was.
                idTipoCodice = tipiCodici.get(idTipoCodiceJCB.getItemAt(0));
            } catch (Exception e2) {}
        }

        // From here on, user changes to the combo box update idTipoCodice and are saved.
        jcbIdTipoCodiceDefinita = true;
    }

    // Ritorna la data in formato temporale PianificatoTreni
    private Integer getGiornataSelezionata(com.michaelbaranov.microba.calendar.DatePicker datePicker)
    {
        // Both the start and end pickers go through this, so both bounds share the same
        // scenario-based origin.
        return CalcoliDate.differenzaDate(tb.datiScenario.dataInizio, datePicker.getDate());
    }

    // Definisce un elemento data col valore indicato.
    // @param dp		L'elemento Data
    // @param valore	La data da impostare; in caso di errore si usa l'inizio scenario
    private void definisciDatePicker(DatePicker dp, Date valore)
    {
        // Fixed day/month/year display; the None button is hidden so that a date is always shown.
        dp.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        dp.setShowNoneButton(false);

        // Days outside the scenario's start and end dates are blocked by this veto policy.
        CustomVetoPolicy vp = new CustomVetoPolicy(tb.datiScenario.dataInizio, tb.datiScenario.dataFine);

        dp.setVetoPolicy(vp);

        // If the wanted date cannot be set, the scenario start is tried instead, and a second
        // failure is ignored, leaving the picker as it was.
        try {dp.setDate(valore);}
        catch (Exception e) {

            try {dp.setDate(tb.datiScenario.dataInizio);}
            catch (Exception e2) {}
        }
    }

    // Definisce gli elementi.
    private void inizializzaElementi()
    {
        // Date
        Date dataSel;

        // Casting a missing value gives null rather than an exception, so the scenario date here
        // is used only when the stored object is not a Date.
        try {dataSel = (Date)getParametroSalvato("exportCircolato.DataInizioSelezionata");}
        catch (Exception e1) {dataSel = tb.datiScenario.dataInizio;}

        // Failures while setting up the picker are ignored so the rest of the window still
        // initializes.
        try {definisciDatePicker(dataInizioSelezionataJDP, dataSel);} catch (Exception e2) {}

        // The end picker falls back to the scenario end date, not the start.
        try {dataSel = (Date)getParametroSalvato("exportCircolato.DataFineSelezionata");}
        catch (Exception e3) {dataSel = tb.datiScenario.dataFine;}

        try {definisciDatePicker(dataFineSelezionataJDP, dataSel);} catch (Exception e4) {}

        // Checkbox
        boolean cbSel = false;

        // Unboxing a missing (null) value throws, so an unset box comes out as false.
        try {cbSel = (Boolean)getParametroSalvato("exportCircolato.interpola");}
        catch (Exception e) {cbSel = false;}

        // setSelected does not fire the action listeners, so restoring the boxes saves nothing and
        // does not apply the filter/interpolate coupling.
        interpolaJCB.setSelected(cbSel);

        try {cbSel = (Boolean)getParametroSalvato("exportCircolato.filtra");}
        catch (Exception e) {cbSel = false;}

        // The includiSenzaCircolato box is neither restored nor saved, so it always starts
        // unchecked.
        filtraJCB.setSelected(cbSel);

        // Jcb tipi codice
        definisciJCBIDTipoCodice();
    }

	// Carica i testi per la lingua
	private void caricaTesti()
	{
        // Every key read here must exist in the bundle; a missing key throws from getString.
        setTitle(testi.getString("exportCircolato.titolo"));
        dataInizioJT.setText(testi.getString("exportCircolato.dataInizio"));
        dataFineJT.setText(testi.getString("exportCircolato.dataFine"));
        interpolaJCB.setText(testi.getString("exportCircolato.interpola"));
        filtraJCB.setText(testi.getString("exportCircolato.filtra"));
        includiSenzaCircolatoJCB.setText(testi.getString("exportCircolato.includiSenzaCircolato"));
        esportaJB.setText(testi.getString("exportCircolato.esporta"));
        filtroTreniJL.setText(testi.getString("exportCircolato.filtroTreni"));
        idTipoCodiceJL.setText(testi.getString("exportCircolato.idTipoCodice"));
	}

	// Recupera il parametro salvato
	protected Object getParametroSalvato(String nomeParametro)
	{
		// Any missing level (catalog, scenario or parameter) or a failed catalog lookup gives null
		// instead of an exception.
		try
		{
            // Values are kept apart by database catalog and scenario, so each scenario remembers
            // its own choices.
            String nomeDb = tb.trenoMain.connection.getCatalog();
            int idScenario = tb.datiScenario.idScenario;

			Map<Integer,Object> mapDb = (Map<Integer,Object>)valoriSalvati.get(nomeDb);
			Map<String,Object> mapScenario = (Map<String,Object>)mapDb.get(idScenario);

			return mapScenario.get(nomeParametro);
        }

		catch (Exception e)
		{
			return null;
		}
	}

	// Salva il valore del parametro
	protected void salvaParametro(String nomeParametro, Object valore)
	{
		// Creates the catalog and scenario levels on first use; any failure is ignored and the
		// value is simply not stored.
		try
		{
            String nomeDb = tb.trenoMain.connection.getCatalog();
            int idScenario = tb.datiScenario.idScenario;

            if (!valoriSalvati.containsKey(nomeDb))
                valoriSalvati.put(nomeDb, new HashMap<Integer,Object>());

			Map<Integer,Object> mapDb = (Map<Integer,Object>)valoriSalvati.get(nomeDb);

            if (!mapDb.containsKey(idScenario))
                mapDb.put(idScenario, new HashMap<String,Object>());

			Map<String,Object> mapScenario = (Map<String,Object>)mapDb.get(idScenario);

			mapScenario.put(nomeParametro, valore);

			// Puts the catalog map back under its key; it is the same map object, so the stored
			// contents do not change.
			valoriSalvati.put(nomeDb, mapDb);
		}

		catch (Exception e) {}
	}

	/**
	 * Called when the timetable data is refreshed, to rebuild only what the change affects.
	 */
	public void dataRefreshed(DataRefreshedList dataRefreshedList) 
	{
		// Se è stata modificata l'infrastruttura, refresha la rete
		if (dataRefreshedList.infrastrutturaModificata) {
			// Infrastructure changes refresh the network only.
			rete.refresh();
		}

		// Se è stato modificato un treno o una famiglia, refresha il pianificato
		if (!dataRefreshedList.famiglieModificate.isEmpty() || !dataRefreshedList.treniModificati.isEmpty()) {
			// Train or family changes refresh the planned data; the CircolatoTreni object is not
			// refreshed here.
			pt.refresh();
		}
	}

    /**
     * Save and print are not offered in this window: the save button hook does nothing and print
     * and save throw.
     */
    public void aggiornaBottoneSalva() {}
    public void print() {throw new UnsupportedOperationException("Not supported yet.");}
    public void save() {throw new UnsupportedOperationException("Not supported yet.");}

    public void close()
    {
        // Releases the timetable interface that was taken in the constructor, then disposes the
        // window.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void updateTrainsList(String trainsList) {
        // Replaces, not appends to, the train list used by the filter at the next export.
        filtroTreniJTA.setText(trainsList);
    }
}
