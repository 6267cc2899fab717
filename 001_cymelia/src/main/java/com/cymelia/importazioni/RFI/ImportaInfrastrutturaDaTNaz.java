/*
 * Collects the inputs for an infrastructure import and launches it on a background worker. The
 * constructor takes a timetable interface from the factory, checks that the text bundle matches
 * the program version, refuses to go on when the scenario is not editable, then builds the form,
 * restores saved values and fills both code-type combo boxes. The Apri button picks the main text
 * file and remembers its folder. The Go button checks the preconditions, resolves both files and
 * both code types, and hands them to an ImportaInfrastruttura worker. Closing the window saves the
 * form values and releases the interface.
 */
package com.cymelia.importazioni.RFI;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

public class ImportaInfrastrutturaDaTNaz extends TrenoFrame implements TimetableRefreshable {
    private TrenoBase trenoBase;
    /**
     * Obtained from the factory with this frame as the key; each exit path shown hands it back
     * with releaseInterfacciaOrario (the locked-scenario return and formWindowClosing).
     */
    private InterfacciaOrario io;
    private ResourceBundle testi;
    

    /**
     * Creates new form ImportaInfrastrutturaDaTNaz
     */
    public ImportaInfrastrutturaDaTNaz(TrenoBase tb) {
    	
        this.trenoBase=tb;
        this.io= InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        try {
            // The bundle is looked up for the program's language; a missing bundle or key, or a
            // version string that differs, ends the whole program with System.exit(0), not just
            // this window.
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.RFI.testi", TrenoMain.lingua);
            String versione=testi.getString("VersioneProgramma");
            if (!versione.equals(TrenoMain.versioneProgramma))
                System.exit(0);

        } catch (MissingResourceException e) {
            System.exit(0);
        }
        
        // The warning text comes from testi, which is known to be loaded here because the block
        // above exits otherwise; returning before initComponents means no form is built for a
        // locked scenario.
        if (!tb.datiScenario.editabile) {
        	TrenoOptionPane.showMessageDialog(this, testi.getString("Generic.importazioneInfrastrutturaSuBloccato"), "",JOptionPane.WARNING_MESSAGE);
            InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
            return;
        }
        
        initComponents();

		// The key "ImportaInfrastrutturaRFI" is shared with formWindowClosing and with the
		// directory memory in jButtonApriActionPerformed, so all three read and write the same
		// map.
		Map<String,Object> valoriSalvati=trenoBase.getValoriSalvati("ImportaInfrastrutturaRFI");
		SalvataggiFrame.carica(this,valoriSalvati);


        // These texts replace the placeholder labels that initComponents set.
        this.jButtonGo.setText("Go");
        this.setTitle("Importa Infrastruttura RFI");
        this.jButtonApri.setText("Apri");
        this.jLabelTipoDatiTNaz.setText("tipo TNaz");
        this.jLabelTipoDatiRFI.setText("tipo RFI");
        this.jLabelStato.setText(" ");
        
        // The placeholder items "Item 1".."Item 4" are dropped, and both combos get the same
        // code-type descriptions in the same order; jButtonGoActionPerformed turns the selected
        // text back into a code type by name.
        jComboBoxTipiCodiceTNaz.removeAllItems();
        jComboBoxTipiCodiceRFI.removeAllItems();
        for (IDatiTipoCodice dtc:io.getDatiComuni().getDatiTipiCodice().getTipiCodice())
        {
        	jComboBoxTipiCodiceTNaz.addItem(dtc.getDescrizione());
        	jComboBoxTipiCodiceRFI.addItem(dtc.getDescrizione());
        }
        
        // Without the LFT entitlement the lines-file field is hidden, and Go then treats whatever
        // path it holds like any other: an entry that is not an existing file means no lines file.
        if (!TrenoMain.getLicenza().hasEntitlement("LFT"))
        	jTextLineeRFI.setVisible(false);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jButtonApri = new JButton();
        jTextFile = new JTextField();
        jButtonGo = new JButton();
        jLabelStato = new JLabel();
        jLabelTipoDatiTNaz = new JLabel();
        jComboBoxTipiCodiceTNaz = new JComboBox<>();
        jLabelTipoDatiRFI = new JLabel();
        jComboBoxTipiCodiceRFI = new JComboBox<>();
        jTextLineeRFI = new JTextField();

        // Closing is handled by hand so that formWindowClosing can save values and release the
        // interface before disposing the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        this.jButtonApri.setText("jButtonApri");
        jButtonApri.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonApriActionPerformed(evt);
            }
        });

        this.jButtonGo.setText("jButtonGo");
        jButtonGo.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonGoActionPerformed(evt);
            }
        });

        this.jLabelStato.setText("jLabel1");

        this.jLabelTipoDatiTNaz.setText("jLabel1");
        this.jComboBoxTipiCodiceTNaz.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        

        this.jLabelTipoDatiRFI.setText("jLabel2");
        
        
        this.jComboBoxTipiCodiceRFI.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        // Horizontally, the two path fields stack with Apri to their right, the label/combo pairs
        // form two columns, and the status label stretches across the full width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelStato, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jButtonGo)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                    .addComponent(jLabelTipoDatiRFI, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jLabelTipoDatiTNaz, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jComboBoxTipiCodiceTNaz, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jComboBoxTipiCodiceRFI, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jTextLineeRFI, GroupLayout.Alignment.LEADING)
                            .addComponent(jTextFile, GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonApri)))
                .addContainerGap())
        );
        // Vertically, the gap before the status label prefers 68 and can grow without limit, which
        // keeps the status label and Go at the bottom when the window is enlarged.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonApri)
                    .addComponent(jTextFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoDatiTNaz)
                    .addComponent(jComboBoxTipiCodiceTNaz, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoDatiRFI)
                    .addComponent(jComboBoxTipiCodiceRFI, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextLineeRFI, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 68, Short.MAX_VALUE)
                .addComponent(jLabelStato)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonGo)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
 		// Values are saved before the interface is released and the frame disposed, so the next
 		// window opened under the same key gets them back.
 		Map<String,Object> valoriSalvati=trenoBase.getValoriSalvati("ImportaInfrastrutturaRFI");
		SalvataggiFrame.salva(this,valoriSalvati);
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        this.dispose();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonApriActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonApriActionPerformed
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle("apri");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The "txt" filter is the one selected at first, but the accept-all filter stays
        // available, so any file can still be chosen.
        FileFilter filter = new SimpleFilter("txt");
        jfc.setFileFilter(filter);

        // valori salvati
		if (trenoBase.getValoriSalvati("ImportaInfrastrutturaRFI").get("Directory") != null)
			jfc.setCurrentDirectory((File) trenoBase.getValoriSalvati("ImportaInfrastrutturaRFI").get("Directory"));

        
        int response = jfc.showOpenDialog(this);

        if (response == JFileChooser.APPROVE_OPTION) {
            // Only the main path is filled here; the lines-file field has no chooser and is typed
            // by hand.
            this.jTextFile.setText(jfc.getSelectedFile().getPath());  
			trenoBase.getValoriSalvati("ImportaInfrastrutturaRFI").put("Directory", jfc.getSelectedFile().getParentFile());
        }
        

        
    }//GEN-LAST:event_jButtonApriActionPerformed

    private void jButtonGoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonGoActionPerformed
        // The worker gives every location it creates the first entry of this list (get(0)), so an
        // empty list stops the import here with a warning instead.
        if (this.io.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor().isEmpty()) {

            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("ImportaInfrastrutturaRFI.stationLoadFactorMancanti"),  JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        File fileTNaz = new File(this.jTextFile.getText()); 
        
        // When the main file does not exist or is a folder, nothing happens: no message is shown
        // and the status label is left as it was.
        if (fileTNaz.exists() && fileTNaz.isFile())
        {
        	// An empty field gives a File for the empty path, which does not exist, so fileLinee
        	// becomes null; the worker then builds no line mapping and the arcs it creates get no
        	// line.
        	File fileLinee = new File(this.jTextLineeRFI.getText());
        	if (!fileLinee.exists() || !fileLinee.isFile())
        		fileLinee=null;

            this.jLabelStato.setText("importazione In Corso");
            
            // Both code types are resolved from the currently selected descriptions, so each combo
            // needs a selection at this point.
            ImportaInfrastruttura imp=new ImportaInfrastruttura(this, io,
            		fileTNaz,
                    fileLinee,
                    io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(this.jComboBoxTipiCodiceTNaz.getSelectedItem().toString()),
                    io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(this.jComboBoxTipiCodiceRFI.getSelectedItem().toString()));
            // Runs on a worker thread. Its done() sets jLabelStato to "finito", or to the error that stopped it.
            imp.execute();
 
        }

    }//GEN-LAST:event_jButtonGoActionPerformed




    /**
     * Kept empty, so calls to this hook change nothing in this window.
     */
    @Override
    public void aggiornaBottoneSalva() {


    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonApri;
    private JButton jButtonGo;
    private JComboBox<String> jComboBoxTipiCodiceRFI;
    private JComboBox<String> jComboBoxTipiCodiceTNaz;
    /**
     * Protected rather than private, so ImportaInfrastruttura in the same package can set the
     * status text from its done().
     */
    protected JLabel jLabelStato;
    private JLabel jLabelTipoDatiRFI;
    private JLabel jLabelTipoDatiTNaz;
    private JTextField jTextFile;
    /**
     * Holds the path of the optional CSV of lines; a value that is not an existing file means the
     * import runs without lines.
     */
    private JTextField jTextLineeRFI;
    // End of variables declaration//GEN-END:variables




	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		
	}



}
