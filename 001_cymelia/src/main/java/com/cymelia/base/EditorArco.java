/*
 * Modal Swing dialog that creates a new arc between two localities, or edits an existing one, and
 * passes the result to the infrastructure held by InterfacciaOrario. The constructor loads the
 * localized texts, fills the combo boxes from the common data and the infrastructure in leggiTipi,
 * then copies the arc's current values into the fields in caricaDati. The OK handler works in the
 * other direction: it maps the selected descriptions back to ids and validates each one, stopping
 * at the first failure with a warning. It then fills in the per-code descriptions and calls
 * aggiungiArco or modificaArco. Cancel, window closing and a successful OK all end in the same
 * handler, which stores the dialog's saved values under "EditorArco" and disposes the dialog.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura.ErroreCreazioneElementoInfra;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Implements AcceleratedWindow through print, save and close; save and close run the same handlers
 * as the OK and Cancel buttons.
 */
public class EditorArco extends JDialog implements AcceleratedWindow {

    private TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;

    /**
     * Code type whose descriptions fill every combo box and are matched back to ids in the OK
     * handler; the table model edits the descriptions for every code type.
     */
    private IDatiTipoCodice tipoCodice;

    /**
     * Localities indexed by id, read from the infrastructure in leggiTipi; caricaDati and the OK
     * handler both depend on it being set first.
     */
    private Map<Integer, DatiLocalita> mapDatiLocalita;

    private Map<Integer, DatiTipoDiArco> mapTipiDiArco;

    /**
     * Arc being edited, or null for a new one; the OK handler replaces it with a fresh DatiArco on
     * every press.
     */
    private DatiArco datiArco;
    /**
     * Fixed at construction from whether datiArco was null, so a rejected OK on a new arc still
     * takes the add path the next time.
     */
    private boolean nuovoArco;
    private EditorArcoTableModel eatm;

    private Archi parent;

    /**
     * The dialog is modal to parent; the interface to the timetable engine is taken from parent
     * rather than passed in.
     */
    protected EditorArco(Archi parent, DatiArco datiArco, TrenoBase trenoBase, IDatiTipoCodice tipoCodice) {
        super(parent, true);
        this.parent = parent;
        this.datiArco = datiArco;
        this.nuovoArco = datiArco == null;
        this.trenoBase = trenoBase;
        this.interfacciaOrario = parent.interfacciaOrario;
        this.mapTipiDiArco = interfacciaOrario.getDatiComuni().mapTipiDiArco();


        // Terminates the whole program, with no message, when the bundle for TrenoMain.lingua is
        // missing or its VersioneProgramma differs from TrenoMain.versioneProgramma.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.base.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        initComponents();
        // The panel holding the locality, manager, type and length fields is hidden, but its
        // components are still filled and read by the OK handler.
        jPanelEditingAvanzato.setVisible(false);

        // Assigned after initComponents but before leggiTipi and caricaDati, which both read
        // descriptions through it.
        this.tipoCodice = tipoCodice;

        // Values kept under the key "EditorArco" are loaded here, and the Cancel handler saves
        // them back under the same key.
        Map<String, Object> valoriSalvati = this.trenoBase.getValoriSalvati("EditorArco");
        SalvataggiFrame.carica(this, valoriSalvati);

        setTitle(testi.getString("EditorArco.titolo"));
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jLabelIDArco.setText(testi.getString("EditorArco.idArco"));
        jLabelLocalitaPartenza.setText(testi.getString("EditorArco.localitaPartenza"));
        jLabelLocalitaDestinazione.setText(testi.getString("EditorArco.localitaDestinazione"));
        jLabelGestore.setText(testi.getString("EditorArco.nomeGestore"));
        jLabelTipologia.setText(testi.getString("EditorArco.tipologia"));
        jLabelLunghezza.setText(testi.getString("EditorArco.lunghezza"));

        // The table model holds the descriptions of the arc, one per code type, and is read back
        // through getMappaDescrizioni when OK is pressed.
        eatm = new EditorArcoTableModel(interfacciaOrario, trenoBase.testi);

        jTable.setModel(eatm);
        // Makes the table stop editing when it loses focus, so a description still being typed is
        // committed before the OK handler reads the model.
        jTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // leggiTipi must run before caricaDati: caricaDati selects items that must already be in
        // the combos and reads mapDatiLocalita, which leggiTipi sets.
        leggiTipi();

        caricaDati();

        // In a read-only scenario OK is disabled; the OK handler checks the same flag again
        // because save() calls it directly.
        if (!this.trenoBase.datiScenario.editabile) {
            jButtonOK.setEnabled(false);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        jButtonOK = new JButton();
        jButtonAnnulla = new JButton();
        jTextArco = new JTextField();
        jLabelIDArco = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTable = new RXTable();
        jPanelEditingAvanzato = new JPanel();
        jComboGestori = new JComboBox<>();
        jLabelTipologia = new JLabel();
        jLabelLunghezza = new JLabel();
        jComboLocalitaDestinazione = new JComboBox<>();
        jComboLocalitaProvenienza = new JComboBox<>();
        jTextLunghezza = new JTextField();
        jLabelGestore = new JLabel();
        jLabelLocalitaPartenza = new JLabel();
        jComboTipologia = new JComboBox<>();
        jLabelLocalitaDestinazione = new JLabel();

        // Closing the window disposes it, and the listener below also routes the close through the
        // Cancel handler so the saved values are stored.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                formWindowClosing(evt);
            }
        });

        jButtonOK.setText("jButton1");
        jButtonOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton1");
        jButtonAnnulla.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jTextArco.setEditable(false);

        jLabelIDArco.setText("IDArco");

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        // This model and the item lists below are replaced in the constructor and in leggiTipi
        // before the dialog is shown.
        jTable.setModel(new DefaultTableModel(
            new Object[][]
            {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String[]
            {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(jTable);

        jComboGestori.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboGestori.setMaximumSize(new Dimension(55, 22));
        jComboGestori.setMinimumSize(new Dimension(55, 18));

        jLabelTipologia.setText("Tipologia");

        jLabelLunghezza.setText("Lunghezza");

        jComboLocalitaDestinazione.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboLocalitaDestinazione.setMaximumSize(new Dimension(55, 22));
        jComboLocalitaDestinazione.setMinimumSize(new Dimension(55, 18));

        jComboLocalitaProvenienza.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboLocalitaProvenienza.setMaximumSize(new Dimension(55, 22));
        jComboLocalitaProvenienza.setMinimumSize(new Dimension(55, 18));

        // A new arc whose length field is left untouched parses as 0.
        jTextLunghezza.setText("0");

        jLabelGestore.setText("Gestore");

        jLabelLocalitaPartenza.setText("Partenza");

        jComboTipologia.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboTipologia.setMaximumSize(new Dimension(55, 22));
        jComboTipologia.setMinimumSize(new Dimension(55, 18));

        jLabelLocalitaDestinazione.setText("Destinazione");

        // The advanced panel stacks label and field pairs vertically: departure, destination,
        // manager, type and length.
        GroupLayout jPanelEditingAvanzatoLayout = new GroupLayout(jPanelEditingAvanzato);
        jPanelEditingAvanzato.setLayout(jPanelEditingAvanzatoLayout);
        jPanelEditingAvanzatoLayout.setHorizontalGroup(
            jPanelEditingAvanzatoLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelEditingAvanzatoLayout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jPanelEditingAvanzatoLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jTextLunghezza)
                        .addGroup(jPanelEditingAvanzatoLayout.createSequentialGroup()
                            .addGroup(jPanelEditingAvanzatoLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(jLabelLunghezza)
                                .addComponent(jLabelTipologia)
                                .addComponent(jLabelLocalitaPartenza)
                                .addComponent(jLabelLocalitaDestinazione)
                                .addComponent(jLabelGestore))
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addComponent(jComboTipologia, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jComboGestori, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jComboLocalitaDestinazione, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jComboLocalitaProvenienza, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGap(0, 0, 0))
        );
        jPanelEditingAvanzatoLayout.setVerticalGroup(
            jPanelEditingAvanzatoLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelEditingAvanzatoLayout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addComponent(jLabelLocalitaPartenza)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jComboLocalitaProvenienza, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jLabelLocalitaDestinazione)
                    .addGap(1, 1, 1)
                    .addComponent(jComboLocalitaDestinazione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabelGestore)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jComboGestori, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabelTipologia)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jComboTipologia, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(jLabelLunghezza)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jTextLunghezza, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 0, 0))
        );

        // Vertical order of the content pane: arc id label, read-only id field, description table,
        // advanced panel, then the OK and Cancel row.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                .addComponent(jTextArco, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelIDArco, GroupLayout.Alignment.LEADING)
                                .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING))
                            .addGap(3, 3, 3))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jButtonOK)
                            .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonAnnulla))
                        .addComponent(jPanelEditingAvanzato, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelIDArco)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jTextArco, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jPanelEditingAvanzato, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jButtonOK)
                        .addComponent(jButtonAnnulla))
                    .addContainerGap())
        );

        pack();
    }

    /**
     * Validation steps run in sequence and each one returns early with a warning; only when all
     * pass and the add or modify call returns OK is the dialog closed.
     */
    private void jButtonOKActionPerformed(ActionEvent evt)
    {
        if (!trenoBase.datiScenario.editabile) {
            return;
        }

        boolean nuovo = false;

        // A new arc starts from DatiArco(true), an existing one from a DatiArco built from the
        // current object, and all following assignments go to that new object.
        if (nuovoArco) {
            nuovo = true;
            datiArco = new DatiArco(true);
        } else {
            datiArco = new DatiArco(datiArco);
        }

        try {

            // Names are matched against each locality's description for tipoCodice. If two
            // localities share a description, the one iterated last wins. A null selection throws
            // and is caught below, leaving both ids as they were.
            String nomePartenza = jComboLocalitaProvenienza.getSelectedItem().toString();
            String nomeDestinazione = jComboLocalitaDestinazione.getSelectedItem().toString();

            Iterator<DatiLocalita> iDatiLocalita = mapDatiLocalita.values().iterator();
            while (iDatiLocalita.hasNext()) {
                DatiLocalita dl = iDatiLocalita.next();
                String nomeLoc = dl.getDescrizione(tipoCodice);
                if (nomeLoc == null) {
                    continue;
                }
                if (nomeLoc.equals(nomePartenza)) {
                    datiArco.idLocalitaProvenienza = dl.idLocalita;
                }
                if (nomeLoc.equals(nomeDestinazione)) {
                    datiArco.idLocalitaDestinazione = dl.idLocalita;
                }
            }
        } catch (NullPointerException e) {
        }
        try {
            // The length must parse as an int: "150" gives 150, while "" or "15a" throw
            // NumberFormatException and end in the warning of the catch below.
            datiArco.lunghezza = Integer.parseInt(jTextLunghezza.getText());
            {
                // The manager is looked up by its description in the selected code type; no match
                // aborts, and for a new arc datiArco is reset to null.
                IDatiGestore gestore = interfacciaOrario.getDatiComuni().getGestori().cercaGestore(tipoCodice, jComboGestori.getSelectedItem().toString());
                if (gestore == null) {
                    TrenoOptionPane.showMessageDialog(this,
                            testi.getString("EditorArco.erroreGestore"),
                            "",
                            JOptionPane.WARNING_MESSAGE);
                    if (nuovo) {
                        datiArco = null;
                    }
                    return;
                }
                datiArco.idGestore = gestore.getID();
            }
            {
                // The type is set from every type whose description equals the selection, so the
                // last match wins; types without a description are skipped by the caught
                // exception.
                for (DatiTipoDiArco dtda : mapTipiDiArco.values()) {
                    try {
                        if (dtda.getDescrizione(tipoCodice).equals(jComboTipologia.getSelectedItem().toString())) {
                            datiArco.setTipo(dtda);
                        }
                    } catch (NullPointerException e) {
                    }
                }
            }
        } catch (NumberFormatException ex) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("EditorArco.erroreNumero"),
                    "",
                    JOptionPane.WARNING_MESSAGE);
            // Only a new arc is reset to null; an existing arc keeps the partly updated object
            // until the next OK press rebuilds it.
            if (nuovo) {
                datiArco = null;
            }
            return;
        }

        // Selecting the same description in both locality combos yields the same id here, and the
        // arc is rejected.
        if (datiArco.idLocalitaProvenienza == datiArco.idLocalitaDestinazione) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("EditorArco.erroreProvenienzaUgualeDestinazione"),
                    testi.getString("EditorArco.errore"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        boolean found = false;

        // If no type description matched above, this checks the type the DatiArco already had.
        for (IDatiTipoDiArco idtda : interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()) {
            if (idtda.equals(datiArco.getTipo())) {
                found = true;
                break;
            }
        }

        if (!found) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("EditorArco.erroreTipoDiArco"),
                    testi.getString("EditorArco.errore"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The manager id is verified again against the managers' own list, independently of the
        // description lookup above.
        if (!interfacciaOrario.getDatiComuni().getGestori().esisteGestore(datiArco.idGestore)) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("EditorArco.erroreGestore"),
                    testi.getString("EditorArco.errore"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Both locality ids must be keys of the infrastructure map; an id that was never matched
        // by name fails here unless it is a valid key.
        if (!interfacciaOrario.getInfrastruttura().mapLocalita().containsKey(datiArco.idLocalitaProvenienza)) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("EditorArco.erroreLocalitaProvenienza"),
                    testi.getString("EditorArco.errore"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (!interfacciaOrario.getInfrastruttura().mapLocalita().containsKey(datiArco.idLocalitaDestinazione)) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("EditorArco.erroreLocalitaDestinazione"),
                    testi.getString("EditorArco.errore"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // This dialog does not set the line, so the check only applies to an idLinea carried over
        // from the existing arc; null passes.
        if (datiArco.idLinea!=null && !interfacciaOrario.getInfrastruttura().mapLinee().containsKey(datiArco.idLinea)) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("EditorArco.erroreLinea"),
                    testi.getString("EditorArco.errore"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Every code type flagged as mandatory must have a non-blank description in the table,
        // otherwise the warning names that code type.
        for (Map.Entry<IDatiTipoCodice, String> e : eatm.getMappaDescrizioni().entrySet()) {
            if (e.getKey().isObbligatorio() && (e.getValue() == null || e.getValue().trim().isEmpty())) {
                TrenoOptionPane.showMessageDialog(this,
                        MessageFormat.format(testi.getString("EditorArco.tipoCodiceObbligatorioDefaultMancante"), e.getKey().getDescrizione()),
                        testi.getString("EditorLocalita.errore"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        

        
                // Code types left blank inherit the default mandatory code's description with a
                // leading '~'; for example, if the default is "Nord" and another code is empty,
                // that code is set to "~Nord".
                String descrizioneTipoCodiceObbligatorioDefault = eatm.getMappaDescrizioni().get(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
                for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                    String desc = eatm.getMappaDescrizioni().get(dtc);
                    if (desc == null || desc.trim().isEmpty()) {
                        desc = '~'+descrizioneTipoCodiceObbligatorioDefault;
                    }
                    datiArco.setDescrizione(dtc, desc);
                }        

        // A new arc is added and an existing one is modified. Each known error code shows its own
        // message, and any result other than OK keeps the dialog open for correction.
        if (nuovo) {
            ErroreCreazioneElementoInfra ret = interfacciaOrario.getInfrastruttura().aggiungiArco(datiArco);
            if (ret == ErroreCreazioneElementoInfra.ALTRO) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("EditorArco.datiNonValidiCreazione"),
                        testi.getString("EditorArco.errore"),
                        JOptionPane.WARNING_MESSAGE);
            }
            if (ret == ErroreCreazioneElementoInfra.NOME_OBBLIGATORIO_DUPLICATO) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("EditorArco.erroreNomeDuplicato"), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
            }
            if (ret == ErroreCreazioneElementoInfra.NOME_OBBLIGATORIO_VUOTO) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("EditorArco.erroreNomeVuoto"), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
            }
            if (ret != ErroreCreazioneElementoInfra.OK) {
                return;
            }
        } else {
            ErroreCreazioneElementoInfra ret = interfacciaOrario.getInfrastruttura().modificaArco(datiArco);
            if (ret == ErroreCreazioneElementoInfra.ALTRO) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("EditorArco.datiNonValidiModifica"),
                        testi.getString("EditorArco.errore"),
                        JOptionPane.WARNING_MESSAGE);
            }
            if (ret == ErroreCreazioneElementoInfra.NOME_OBBLIGATORIO_DUPLICATO) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("EditorArco.erroreNomeDuplicato"), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
            }
            if (ret == ErroreCreazioneElementoInfra.NOME_OBBLIGATORIO_VUOTO) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("EditorArco.erroreNomeVuoto"), testi.getString("EditorLocalita.errore"), JOptionPane.WARNING_MESSAGE);
            }
            if (ret != ErroreCreazioneElementoInfra.OK) {
                return;
            }

    
        }

        // Reached only after a successful add or modify; closing goes through the Cancel handler
        // so the saved values are written.
        jButtonAnnullaActionPerformed(null);
    }

    /**
     * Shared closing path for Cancel, the window close box, close(), and a successful OK: it
     * stores the saved values, hides the dialog and disposes it.
     */
    private void jButtonAnnullaActionPerformed(ActionEvent evt)
    {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("EditorArco");
        SalvataggiFrame.salva(this, valoriSalvati);
        setVisible(false);
        dispose();
    }

    private void formWindowClosing(WindowEvent evt)
    {
        jButtonAnnullaActionPerformed(null);
    }

    /**
     * Fills the three combo boxes and sets mapDatiLocalita. Managers and localities are sorted
     * case-insensitively, while types keep the map's iteration order.
     */
    private void leggiTipi() {
        // gestori
        jComboGestori.removeAllItems();

        // The list returned for the managers is cleared and reused below for the locality names.
        List<String> tempList = interfacciaOrario.getDatiComuni().getGestori().elencaGestoriIM(tipoCodice);
        Collections.sort(tempList, String.CASE_INSENSITIVE_ORDER);

        for (String s : tempList) {
            jComboGestori.addItem(s);
        }
        // localita'
        jComboLocalitaProvenienza.removeAllItems();
        jComboLocalitaDestinazione.removeAllItems();

        mapDatiLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();

        tempList.clear();
        // Localities without a description in tipoCodice are left out of both combos, so they
        // cannot be chosen from this dialog.
        for (DatiLocalita dl : mapDatiLocalita.values()) {
            String s = dl.getDescrizione(tipoCodice);
            if (s != null) {
                tempList.add(s);
            }
        }

        Collections.sort(tempList, String.CASE_INSENSITIVE_ORDER);

        for (String s : tempList) {
            jComboLocalitaProvenienza.addItem(s);
            jComboLocalitaDestinazione.addItem(s);
        }
        // tipi
        jComboTipologia.removeAllItems();
        // Type descriptions are added unfiltered, including any null description.
        for (DatiTipoDiArco dtda : mapTipiDiArco.values()) {
            jComboTipologia.addItem(dtda.getDescrizione(tipoCodice));
        }
    }

    /**
     * Copies the arc into the fields; for a new arc only the description table is reset, so the id
     * field stays empty and the length keeps its initial "0".
     */
    private void caricaDati() {
        if (datiArco == null) {
            eatm.setMappaDescrizioni(null);
        } else {
            eatm.setMappaDescrizioni(datiArco);

            jTextArco.setText(Integer.toString(datiArco.idArco));
            jTextLunghezza.setText(Integer.toString(datiArco.lunghezza));

            // Selection is by description; a value absent from a non-editable combo leaves its
            // current selection unchanged.
            jComboGestori.setSelectedItem(interfacciaOrario.getDatiComuni().getGestori().leggiDescrizione(datiArco.idGestore, tipoCodice.getID()));

            IDatiTipoDiArco dtda = datiArco.getTipo();
            if (dtda != null) {
                jComboTipologia.setSelectedItem(dtda.getDescrizione(tipoCodice));
            }

            // An id of 0 is treated as "no locality" and leaves the combo at its first item.
            if (datiArco.idLocalitaProvenienza != 0) {
                jComboLocalitaProvenienza.setSelectedItem(mapDatiLocalita.get(datiArco.idLocalitaProvenienza).getDescrizione(tipoCodice));
            }

            if (datiArco.idLocalitaDestinazione != 0) {
                jComboLocalitaDestinazione.setSelectedItem(mapDatiLocalita.get(datiArco.idLocalitaDestinazione).getDescrizione(tipoCodice));
            }
        }
    }

    /**
     * No printing is done for this dialog.
     */
    @Override
    public void print() {
    }

    /**
     * Saving runs the full OK validation and closes the dialog only on success.
     */
    @Override
    public void save() {
        jButtonOKActionPerformed(null);
    }

    /**
     * Closing discards unsaved edits through the Cancel handler.
     */
    @Override
    public void close() {
        jButtonAnnullaActionPerformed(null);
    }
    // Variables declaration
    private JButton jButtonAnnulla;
    /**
     * Protected, unlike the other components, so code in the same package or in subclasses can
     * reach the OK button.
     */
    protected JButton jButtonOK;
    private JComboBox<String> jComboGestori;
    private JComboBox<String> jComboLocalitaDestinazione;
    private JComboBox<String> jComboLocalitaProvenienza;
    private JComboBox<String> jComboTipologia;
    private JLabel jLabelGestore;
    private JLabel jLabelIDArco;
    private JLabel jLabelLocalitaDestinazione;
    private JLabel jLabelLocalitaPartenza;
    private JLabel jLabelLunghezza;
    private JLabel jLabelTipologia;
    private JPanel jPanelEditingAvanzato;
    private JScrollPane jScrollPane1;
    private JTable jTable;
    private JTextField jTextArco;
    private JTextField jTextLunghezza;
    // End of variables declaration
}
