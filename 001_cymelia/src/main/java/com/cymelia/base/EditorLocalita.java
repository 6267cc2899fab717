/*
 * A modal dialog that creates a new locality or edits an existing one. The constructor builds a
 * working DatiLocalita, fills the combo models from the shared data of interfacciaOrario, loads
 * localized texts and restores saved dialog values, then fills the fields through caricaDati. The
 * OK handler runs a chain of checks: line endpoints, composition changes, type-change
 * confirmations, mandatory names, coordinates, gestore and the border-station flag. Any failing
 * check returns and leaves the dialog open. On success it adds or modifies the locality in the
 * Infrastruttura and, for an existing locality, resets or clears dependent train data. Every way
 * of closing ends in the Annulla handler, which stores the dialog's saved values and disposes the
 * window.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreDatiStationLoadFactor;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleHTMLEdit;
import com.cymelia.fondamentali.comboBoxModels.DescrizioniTipiCodiceComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TrenoComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura.ErroreCreazioneElementoInfra;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Implements AcceleratedWindow. Its close routes to the same cancel path as the Annulla button,
 * while print and save have empty bodies.
 */
public class EditorLocalita extends JDialog implements AcceleratedWindow{
    
    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    /**
     * Owner of the map of saved dialog values (key "EditorLocalita"), the scenario editability
     * flag and the texts given to the table model.
     */
    private TrenoBase trenoBase;
    private IDatiTipoCodice tipoCodice;
    /**
     * Working data edited by the dialog. It is either a fresh DatiLocalita or one built from the
     * caller's instance, and it only reaches the infrastructure through aggiungiLocalita or
     * modificaLocalita when OK succeeds.
     */
    private DatiLocalita datiLocalita;
    /**
     * True when the constructor received null. It makes OK call aggiungiLocalita instead of
     * modificaLocalita and skips the RTC reset and placement clearing that follow a modification.
     */
    private boolean localitaNuova;
    private DescrizioniTipiCodiceComboBoxModel<IDatiGestore> gestoriComboBoxModel;
    private DescrizioniTipiCodiceComboBoxModel<IDatiTipoDiLocalita> tipiDiLocalitaComboBoxModel;
    private TrenoComboBoxModel<IDatiStationLoadFactor> stationLoadFactorComboBoxModel;
    /**
     * Table model holding one description per code type. OK reads it through getMappaDescrizioni
     * to check mandatory names and to write every description into datiLocalita.
     */
    private EditorLocalitaTableModel eltm;
    /**
     * Passed as the owner window of the comment editor opened by the comment button.
     */
    private Localita localita; // window associata
    
    /** Creates new form EditorLocalita 
     *
     */
    public EditorLocalita() {
        // Builds only the Swing components. No data is loaded, no texts are set and no saved
        // values are restored.
        initComponents();
    }
    
    /** Creates new form EditorLocalita 
     *
     *
     */
    protected EditorLocalita(Localita l, DatiLocalita datiLocalita, IDatiTipoCodice tipoCodice) {
        // Modal with the Localita window as owner, so making this dialog visible blocks the caller
        // until it is disposed.
        super(l, true);
        trenoBase=l.trenoBase;
        interfacciaOrario=l.interfacciaOrario;
        // A null argument means "create a new locality": DatiLocalita(true) is built and
        // localitaNuova is set. Otherwise edits go to a new DatiLocalita constructed from the
        // given one.
        if (datiLocalita == null) {
            this.datiLocalita=new DatiLocalita(true);
            localitaNuova=true;
        } else {
            this.datiLocalita=new DatiLocalita(datiLocalita);
            localitaNuova=false;
        }
        
        this.tipoCodice=tipoCodice;
        // Gestore choices come from elencaGestoriIM and are described in the code type passed by
        // the caller, as are the locality types below.
        gestoriComboBoxModel = new DescrizioniTipiCodiceComboBoxModel<>(interfacciaOrario.getDatiComuni().getGestori().elencaGestoriIM());
        gestoriComboBoxModel.setTipoCodice(tipoCodice);
        tipiDiLocalitaComboBoxModel=new DescrizioniTipiCodiceComboBoxModel<>(interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati());
        tipiDiLocalitaComboBoxModel.setTipoCodice(tipoCodice);
        stationLoadFactorComboBoxModel = new TrenoComboBoxModel<>(interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor(), new ComparatoreDatiStationLoadFactor());
        // Preselects the locality's own load factor, or the first entry of the list when it has
        // none. This needs a non-empty list; otherwise get(0) throws IndexOutOfBoundsException.
        stationLoadFactorComboBoxModel.setSelectedItem(this.datiLocalita.getStationLoadFactor()!=null?this.datiLocalita.getStationLoadFactor():interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor().get(0));

        // The texts must be loaded before any label is set. The process ends with System.exit(0)
        // when the bundle for TrenoMain.lingua is missing or its VersioneProgramma entry differs
        // from TrenoMain.versioneProgramma.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.base.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        
        // Must run after the three combo models are built, because initComponents installs those
        // models into the combo boxes.
        initComponents();
        // Restores values stored under "EditorLocalita". The Annulla handler writes them back into
        // the same map on every close.
        Map<String, Object> m = trenoBase.getValoriSalvati("EditorLocalita");
        SalvataggiFrame.carica(this, m);
        
        setTitle(testi.getString("EditorLocalita.titolo"));
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jLabelIDLocalita.setText(testi.getString("EditorLocalita.idLocalita"));
        jLabelTabellaNomi.setText(testi.getString("EditorLocalita.tabellaNomi"));
        jLabelGestore.setText(testi.getString("EditorLocalita.gestore"));
        jLabelTipologiaLocalita.setText(testi.getString("EditorLocalita.tipologia"));
        jLabelStationLoadFactor.setText(testi.getString("EditorLocalita.stationLoadFactor"));
        jLabelLatitudine.setText(testi.getString("EditorLocalita.latitudine"));
        jLabelLongitudine.setText(testi.getString("EditorLocalita.longitudine"));
        jCheckBoxStazioneDiConfine.setText(testi.getString("EditorLocalita.stazioneDiConfine"));
        jButtonComment.setText(testi.getString("EditorLocalita.comment"));
        
        // Replaces the placeholder table model installed by initComponents. It uses
        // trenoBase.testi, not the bundle loaded above.
        eltm=new EditorLocalitaTableModel(interfacciaOrario, trenoBase.testi);
        jTable.setModel(eltm);
        
        // Makes the JTable stop cell editing when it loses focus, so a name still being typed when
        // OK is clicked reaches eltm before the OK handler reads it.
        jTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        
        // Must follow the creation of eltm, since caricaDati fills the table through
        // eltm.setMappaDescrizioni.
        caricaDati();
        
        // In a non-editable scenario only the locality type combo is locked.
        if (!trenoBase.datiScenario.editabile) {
            jComboTipologia.setEnabled(false); // l'utente può comunque cambiare gestore
        }
        
    }
    
    /**
     * Creates the widgets and the GroupLayout. The label and button texts set here are
     * placeholders that the full constructor overwrites with localized ones.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jLabelIDLocalita = new JLabel();
        jTextLocalita = new JTextField();
        jLabelGestore = new JLabel();
        jComboGestori = new JComboBox<>();
        jLabelTipologiaLocalita = new JLabel();
        jComboTipologia = new JComboBox<>();
        jLabelLatitudine = new JLabel();
        jTextLatitudine = new JTextField();
        jLabelLongitudine = new JLabel();
        jTextLongitudine = new JTextField();
        jButtonOK = new JButton();
        jButtonAnnulla = new JButton();
        jLabelTabellaNomi = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTable = new RXTable();
        jCheckBoxStazioneDiConfine = new JCheckBox();
        jLabelStationLoadFactor = new JLabel();
        jComboBoxStationLoadFactor = new JComboBox<>();
        jButtonComment = new JButton();

        // Closing from the title bar disposes the window, and the listener below first sends it
        // through the Annulla handler so the saved values are stored.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The comment editor temporarily turns this off so its own window can appear above the
        // dialog.
        setAlwaysOnTop(true);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelIDLocalita.setText("IDLocalita");

        // The id is shown read-only; the dialog never changes idLocalita.
        jTextLocalita.setEditable(false);

        jLabelGestore.setText("Gestore");

        jComboGestori.setModel(gestoriComboBoxModel);
        jComboGestori.setMaximumSize(new Dimension(55, 22));
        jComboGestori.setMinimumSize(new Dimension(55, 18));

        jLabelTipologiaLocalita.setText("Tipologia");

        jComboTipologia.setModel(tipiDiLocalitaComboBoxModel);
        jComboTipologia.setMaximumSize(new Dimension(55, 22));
        jComboTipologia.setMinimumSize(new Dimension(55, 18));

        jLabelLatitudine.setText("Latitudine");

        jLabelLongitudine.setText("Longitudine");

        jButtonOK.setText("jButton1");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton2");
        jButtonAnnulla.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jLabelTabellaNomi.setText("jLabel1");

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        // Placeholder four-by-four model, replaced by eltm in the full constructor.
        jTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(jTable);

        jCheckBoxStazioneDiConfine.setText("jCheckBox1");

        jLabelStationLoadFactor.setText("stat load factor");

        jComboBoxStationLoadFactor.setModel(stationLoadFactorComboBoxModel);

        jButtonComment.setText("comment");
        jButtonComment.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCommentActionPerformed(evt);
            }
        });

        // Horizontally, each field, combo and the table can stretch from a preferred width of 499
        // up to Short.MAX_VALUE. Vertically, label and field pairs are stacked, with only the
        // table's scroll pane growing beyond its preferred 107.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE)
                        .addComponent(jComboTipologia, 0, 499, Short.MAX_VALUE)
                        .addComponent(jComboGestori, 0, 499, Short.MAX_VALUE)
                        .addComponent(jTextLongitudine, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE)
                        .addComponent(jTextLatitudine, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jButtonOK)
                            .addPreferredGap(ComponentPlacement.RELATED, 353, Short.MAX_VALUE)
                            .addComponent(jButtonAnnulla))
                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                            .addComponent(jButtonComment)
                            .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jCheckBoxStazioneDiConfine))
                        .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(jTextLocalita, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelTabellaNomi)
                                .addComponent(jLabelIDLocalita)
                                .addComponent(jLabelGestore)
                                .addComponent(jLabelTipologiaLocalita)
                                .addComponent(jLabelLatitudine)
                                .addComponent(jLabelLongitudine)
                                .addComponent(jLabelStationLoadFactor))
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addComponent(jComboBoxStationLoadFactor, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelIDLocalita)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jTextLocalita, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabelTabellaNomi)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabelGestore)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jComboGestori, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabelTipologiaLocalita)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jComboTipologia, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabelStationLoadFactor)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jComboBoxStationLoadFactor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabelLatitudine)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jTextLatitudine, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabelLongitudine)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jTextLongitudine, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jCheckBoxStazioneDiConfine)
                        .addComponent(jButtonComment))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jButtonAnnulla)
                        .addComponent(jButtonOK))
                    .addContainerGap())
        );

        // Sizes the dialog to its preferred layout; SalvataggiFrame.carica in the constructor runs
        // after this and may change it.
        pack();
    }//GEN-END:initComponents
    
    /**
     * Shared closing path for Annulla, the title-bar close, close() and a successful OK. It stores
     * the dialog values under "EditorLocalita", hides the window and disposes it, without touching
     * the infrastructure.
     */
    private void jButtonAnnullaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        Map<String, Object> m = trenoBase.getValoriSalvati("EditorLocalita");
        SalvataggiFrame.salva(this, m);
        setVisible(false);
        dispose();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed
    
    /**
     * Runs the checks in a fixed order; each failure shows a warning and returns, leaving the
     * dialog open with edits still in place. Some fields of datiLocalita (descriptions,
     * coordinates, gestore, type) are already written before the later checks and the add or
     * modify call, so a failure after them leaves those fields updated in the working copy.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // Does nothing while jButtonOK is disabled. The field is protected, so code outside this
        // class can disable it.
        if (!jButtonOK.isEnabled()) return;
        
        IDatiTipoDiLocalita nuovoTipo = tipiDiLocalitaComboBoxModel.getSelectedObject();
        // With no type selected, OK does nothing and shows no message.
        if (nuovoTipo==null) return;
        
        // A locality whose new type is neither a station nor a junction may not be the first or
        // last point of a line. For each line, the first arc's provenienza and the last arc's
        // destinazione are compared with this id. For example, with arcs 5→8 and 8→9, locality 5
        // or 9 is rejected while 8 passes. The first match names the line in the warning, and each
        // arc list must be non-empty for get(0) to work.
        if (!(nuovoTipo.isStazione() || nuovoTipo.isBivio())) { // controllo estremi linea
            Map<Integer, List<DatiArco>> daMap = interfacciaOrario.getInfrastruttura().mapArchiDirettiLinee();
            for (int idLinea : daMap.keySet()) {
                List<DatiArco> daList = daMap.get(idLinea);
                if (daList.get(0).idLocalitaProvenienza == datiLocalita.idLocalita) {
                    TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("EditorLocalita.primaLocalitaPerLinea"), interfacciaOrario.getInfrastruttura().mapLinee().get(idLinea).getDescrizione(tipoCodice)), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (daList.get(daList.size()-1).idLocalitaDestinazione == datiLocalita.idLocalita) {
                    TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("EditorLocalita.ultimaLocalitaPerLinea"), interfacciaOrario.getInfrastruttura().mapLinee().get(idLinea).getDescrizione(tipoCodice)), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
        }

        // Leaving the station or junction kind is refused while any train changes composition
        // here. For each train, getDaPassaggio()-1 indexes its route, so daPassaggio 4 checks
        // route element 3, and passages with daPassaggio of 1 or less are not checked. A train is
        // added once per matching change, so its number can repeat in the list.
        if (datiLocalita.getTipo()!=null && (datiLocalita.getTipo().isStazione() || datiLocalita.getTipo().isBivio()) &&
                !(nuovoTipo.isStazione() || nuovoTipo.isBivio())) {
            
            List<String> listTrainNumbers=new ArrayList<String>();
            for(IDTreno idt:interfacciaOrario.getTreni().getListaIDTreni()) {
                for(IDatiCambioComposizioneTreno dcct:interfacciaOrario.getTreni().getComposizioneTreno(idt, true)) {
                    if(dcct.getDaPassaggio()>1 && interfacciaOrario.getTreni().getPercorso(idt).get(dcct.getDaPassaggio()-1).idLocalita==datiLocalita.idLocalita) {
                        listTrainNumbers.add(interfacciaOrario.getTreni().getNumeroTreno(idt));
                    }
                }
            }
            if(!listTrainNumbers.isEmpty()) {
                listTrainNumbers.sort(String.CASE_INSENSITIVE_ORDER);
                // Lists at most 100 numbers, with a line break before every tenth. For example,
                // 130 trains print numbers 0 to 99 on ten lines and then the andNMore text with
                // 30.
                final int maxInRow=10;
                final int maxRows=10;
                String outStr="";
                for(int i=0;i<listTrainNumbers.size() && i<maxInRow*maxRows;i++) {
                    if(i>0) {
                        outStr+=", ";
                        if(i%maxInRow==0) outStr+="\n";
                    }
                    outStr+=listTrainNumbers.get(i);
                }
                if(listTrainNumbers.size()>maxInRow*maxRows) {
                    outStr+="\n"+MessageFormat.format(testi.getString("EditorLocalita.andNMore"), listTrainNumbers.size()-maxInRow*maxRows);
                }
                TrenoOptionPane.showMessageDialog(EditorLocalita.this, MessageFormat.format(testi.getString("EditorLocalita.erroreComposizioniDefinite"), outStr), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            
        }
        
        // Changing away from station asks for confirmation and goes on only when the dialog
        // returns 11; the junction check below works the same way.
        if (datiLocalita.getTipo()!=null && datiLocalita.getTipo().isStazione() &&
                !nuovoTipo.isStazione()) {
            if (TrenoOptionPane.showConfirmDialog(this, testi.getString("EditorLocalita.warningDaStazioneAdAltro"), testi.getString("EditorLocalita.warning"), 10) != 11) return;
        }

        if (datiLocalita.getTipo()!=null && datiLocalita.getTipo().isBivio() &&
                !nuovoTipo.isBivio()) {
            if (TrenoOptionPane.showConfirmDialog(this, testi.getString("EditorLocalita.warningDaBivioAdAltro"), testi.getString("EditorLocalita.warning"), 10) != 11) return;
        }
        
        // Only code types present in the table's map are checked. The first mandatory one whose
        // text is null or blank is named in the warning.
        for (Entry<IDatiTipoCodice, String> e : eltm.getMappaDescrizioni().entrySet()) {
            if (e.getKey().isObbligatorio()) {
                if (e.getValue()==null || e.getValue().trim().isEmpty()) {
                    TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("EditorLocalita.tipoCodiceObbligatorioDefaultMancante"), e.getKey().getDescrizione()), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
        }
        
        // Each known code type gets a description. A blank one becomes "~" followed by the default
        // mandatory type's text, so with that text "Nord" a blank entry is stored as "~Nord". If
        // the map has no entry for the default type, string concatenation yields "~null".
        final String descrizioneTipoCodiceObbligatorioDefault = eltm.getMappaDescrizioni().get(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
        for(IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            String desc=eltm.getMappaDescrizioni().get(dtc);
            if(desc == null || desc.trim().isEmpty()) {
                desc="~"+descrizioneTipoCodiceObbligatorioDefault;
            }
            datiLocalita.setDescrizione(dtc, desc);
        }
        
        // An empty field stores null. Any other text goes through Double.parseDouble, and text
        // that does not parse, including spaces only, jumps to the NumberFormatException handler
        // below.
        try {
            String latitudine = jTextLatitudine.getText();
            if (latitudine.equals("")) {
                datiLocalita.latitudine = null;
            } else {
                datiLocalita.latitudine = Double.parseDouble(latitudine);
            }
            
            String longitudine = jTextLongitudine.getText();
            if (longitudine.equals("")) {
                datiLocalita.longitudine = null;
            } else {
                datiLocalita.longitudine = Double.parseDouble(longitudine);
            }
            
            try {
                IDatiGestore g = gestoriComboBoxModel.getSelectedObject();
                // A missing selection stops the save, and idGestore keeps its previous value in
                // the working copy.
                if (g == null) {
                    // nessun gestore selezionato, devo emettere un avviso
                    TrenoOptionPane.showMessageDialog(this, testi.getString("EditorLocalita.erroreGestore"), "", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                datiLocalita.idGestore=g.getID();
            } catch (NullPointerException npe) {
                // prosegue senza impostare il gestore
            }
            
            // Whether the type of the locality changed, read before the new type is set.
            final boolean tipoCambiato = datiLocalita.getTipo()!=null && !datiLocalita.getTipo().equals(nuovoTipo);
            
            // The type is written only after tipoCambiato has been computed from the old one.
            datiLocalita.setTipo(nuovoTipo);
            
            // Clearing the border-station flag is refused when any train passage here is a first
            // passage that is not a departure, or a last passage (no datiPercorsoArco) that is not
            // an arrival. It is also refused when the route of any family in the list fails to
            // start with PARTENZA and end with ARRIVO. When refused, the message is shown, the
            // flag is forced to true and the save goes on.
            if (!jCheckBoxStazioneDiConfine.isSelected()) {
            // non e' da spuntare, controllo se sono soddisfatti i vincoli per toglierlo (partenza+arrivo per treni birilli ed ogni passaggio
            // per le linee di famiglie
            boolean blocca = false;
            for(DatiPercorsoLocalita dpl:interfacciaOrario.getViste().leggiDatiPercorsoDaLocalita(interfacciaOrario.getTreni().getListaIDTreni(), datiLocalita.idLocalita)) {
                if ((dpl.passaggio==1 && !dpl.tipoPassaggio.isPartenza()) ||
                        (dpl.datiPercorsoArco==null && !dpl.tipoPassaggio.isArrivo())) {
                    blocca=true;}
            }
            if (!blocca) {
            for (int idFamiglia : interfacciaOrario.getFamiglie().getListaIDFamiglie()) {
                LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
                if (percorso.getFirst().tipoPassaggio!=TipoPassaggio.PARTENZA || percorso.getLast().tipoPassaggio!=TipoPassaggio.ARRIVO) {
                    blocca=true;
                }
            }
            }
            if (blocca) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("EditorLocalita.erroreStazioneConfine"), 4);
                datiLocalita.stazioneDiConfine=true;
            } else {
                datiLocalita.stazioneDiConfine=false;
            }
            } else {
                datiLocalita.stazioneDiConfine=true;
            }
            
            // Stores whatever the load factor combo holds, cast to IDatiStationLoadFactor.
            datiLocalita.setStationLoadFactor((IDatiStationLoadFactor)jComboBoxStationLoadFactor.getSelectedItem());
            
            // ALTRO, NOME_OBBLIGATORIO_DUPLICATO and NOME_OBBLIGATORIO_VUOTO each get their own
            // message. Any other non-OK result returns without a message, and in every non-OK case
            // the dialog stays open.
            if (localitaNuova) {
                Infrastruttura.ErroreCreazioneElementoInfra ret=interfacciaOrario.getInfrastruttura().aggiungiLocalita(datiLocalita);
                if (ret == ErroreCreazioneElementoInfra.ALTRO) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("EditorLocalita.erroreCreaLocalita"), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
                }
                if (ret == ErroreCreazioneElementoInfra.NOME_OBBLIGATORIO_DUPLICATO) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("EditorLocalita.erroreNomeDuplicato"), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
                }
                if (ret == ErroreCreazioneElementoInfra.NOME_OBBLIGATORIO_VUOTO) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("EditorLocalita.erroreNomeVuoto"), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
                }
                if (ret != ErroreCreazioneElementoInfra.OK) return;
            } else {
                Infrastruttura.ErroreCreazioneElementoInfra ret=interfacciaOrario.getInfrastruttura().modificaLocalita(datiLocalita);
                if (ret == ErroreCreazioneElementoInfra.ALTRO) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("EditorLocalita.erroreModificaLocalita"), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
                }
                if (ret == ErroreCreazioneElementoInfra.NOME_OBBLIGATORIO_DUPLICATO) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("EditorLocalita.erroreNomeDuplicato"), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
                }
                if (ret == ErroreCreazioneElementoInfra.NOME_OBBLIGATORIO_VUOTO) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("EditorLocalita.erroreNomeVuoto"), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
                }
                if (ret != ErroreCreazioneElementoInfra.OK) return;
                
                // Runs only for an existing locality whose type actually changed, after
                // modificaLocalita returned OK.
                if(tipoCambiato) { // cambiato il tipo di localita
                    interfacciaOrario.getInfrastruttura().resetRTCFamiglieETreniSingoliPerLocalita(datiLocalita.idLocalita);
                }
                
                // Runs on every successful modification to fermata or other, even without a type
                // change. All the placement resets form one action group between
                // iniziaGruppoAzioni and commitGruppoAzioni. A passage whose reset throws is
                // skipped and the loop goes on with the rest.
                if(nuovoTipo.isFermata() || nuovoTipo.isOther()) {
                    // fermate non possono avere arrivi/partenze su treni: si azzera il piazzamento dei passaggi in questa localita
                    interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                    for(DatiPercorsoLocalita dpl:interfacciaOrario.getViste().leggiDatiPercorsoDaLocalita(interfacciaOrario.getTreni().getListaIDTreni(), datiLocalita.idLocalita)) {
                        try {
                            interfacciaOrario.getTreni().setPiazzamento(dpl.idTreno, dpl.passaggio, null);
                        } catch (PiazzamentoException | PermessiException e) {
                        }
                    }
                    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                }
            }

            // Success closes through the cancel path, which stores the dialog values and disposes
            // the window.
            jButtonAnnullaActionPerformed(null);
        } catch (NumberFormatException ex) {
            // Re-enables OK and keeps the dialog open so the coordinates can be corrected.
            jButtonOK.setEnabled(true);
            TrenoOptionPane.showMessageDialog(this, testi.getString("EditorLocalita.erroreNumero"), "", JOptionPane.WARNING_MESSAGE);
        }
    }//GEN-LAST:event_jButtonOKActionPerformed
    
    /**
     * Closing from the title bar behaves exactly like Annulla: nothing is saved to the
     * infrastructure.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        jButtonAnnullaActionPerformed(null);
    }//GEN-LAST:event_formWindowClosing

    /**
     * Drops always-on-top while the HTML editor is shown, then restores the previous state. It
     * takes editor.getBytes() as the new comment of the working copy, which reaches the
     * infrastructure only when OK succeeds.
     */
    private void jButtonCommentActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCommentActionPerformed
        boolean oldAlwaysOnTop=isAlwaysOnTop();
        setAlwaysOnTop(false);
        final SimpleHTMLEdit editor = new SimpleHTMLEdit(localita, datiLocalita.getCommento());
        editor.setAlwaysOnTop(true);
        editor.setVisible(true);
        setAlwaysOnTop(oldAlwaysOnTop);
        final byte[] newCommentBytes = editor.getBytes();
        this.datiLocalita.setCommento(newCommentBytes);
    }//GEN-LAST:event_jButtonCommentActionPerformed
    
    /**
     * Copies the working data into the widgets. Null coordinates leave their fields empty, the
     * gestore is selected by idGestore, and the type is selected by its description in tipoCodice.
     * A new locality, which has no type yet, keeps the combo model's default selection.
     */
    private void caricaDati() {
        if (datiLocalita != null) {
            jTextLocalita.setText(Integer.toString(datiLocalita.idLocalita));
            eltm.setMappaDescrizioni(datiLocalita);
            if(datiLocalita.latitudine!=null) jTextLatitudine.setText(Double.toString(datiLocalita.latitudine));
            if(datiLocalita.longitudine!=null) jTextLongitudine.setText(Double.toString(datiLocalita.longitudine));
            gestoriComboBoxModel.setSelectedItem(datiLocalita.idGestore);
            if (datiLocalita.getTipo()!=null) {
                tipiDiLocalitaComboBoxModel.setSelectedItem(datiLocalita.getTipo().getDescrizione(tipoCodice));
            }
            jCheckBoxStazioneDiConfine.setSelected(datiLocalita.stazioneDiConfine);
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonAnnulla;
    private JButton jButtonComment;
    /**
     * Protected, so code outside this class can read or change it; the OK handler checks its
     * enabled state first.
     */
    protected JButton jButtonOK;
    private JCheckBox jCheckBoxStazioneDiConfine;
    private JComboBox<IDatiStationLoadFactor> jComboBoxStationLoadFactor;
    private JComboBox jComboGestori;
    private JComboBox jComboTipologia;
    private JLabel jLabelGestore;
    private JLabel jLabelIDLocalita;
    private JLabel jLabelLatitudine;
    private JLabel jLabelLongitudine;
    private JLabel jLabelStationLoadFactor;
    private JLabel jLabelTabellaNomi;
    private JLabel jLabelTipologiaLocalita;
    private JScrollPane jScrollPane1;
    private JTable jTable;
    private JTextField jTextLatitudine;
    private JTextField jTextLocalita;
    private JTextField jTextLongitudine;
    // End of variables declaration//GEN-END:variables
    
    @Override
    public void print() {
    }
    
    @Override
    public void save() {
    }
    
    @Override
    public void close() {
        // Routes through the Annulla handler, so closing by accelerator stores the dialog values
        // and discards unsaved edits.
        jButtonAnnullaActionPerformed(null);
    }
    
}
