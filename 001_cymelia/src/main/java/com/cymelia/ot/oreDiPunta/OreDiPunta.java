/*
 * Shows and edits peak-hour intervals, grouped by train category and an integer key, in a table
 * backed by OreDiPuntaTableModel, with a CreaRushHourPanel above it that supplies new entries
 * through addRushHourList. The constructor loads the current intervals from
 * interfacciaOrario.getPerditempi() and restores the panel rows and the selected code type from
 * the values saved under "CreaRushHour". Additions and deletions are not written at once. They are
 * collected in addedElements and removedElements, and save() sends them to the perditempi object
 * before saving the data through interfacciaOrario. close() writes the panel state back to the
 * saved values and then releases the interface.
 */
package com.cymelia.ot.oreDiPunta;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CelleVerificateCellRenderer;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IntervalloTemporale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

public class OreDiPunta extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {
        /**
         * Obtained from the factory with this window as the owner and released again in close().
         */
        private InterfacciaOrario interfacciaOrario;
	private TrenoBase tb;
	private ResourceBundle testi;
	private IDatiTipoCodice tipoCodice;
	/**
	 * Filling and preselecting the combo box in the constructor can fire its action listener;
	 * while this is false, jComboBoxTipiCodiceActionPerformed does nothing.
	 */
	private boolean inizializzato = false;
	private List<IDatiTipoCodice> listTipiCodice;
        
	private OreDiPuntaTableModel oreDiPuntaTableModel;
        /**
         * Entries added since the last successful save; an entry that is later deleted before
         * saving is dropped from here instead of being queued in removedElements.
         */
        private List<EnteOraPunta> addedElements;
        /**
         * Entries deleted since the last successful save; re-adding an equal entry takes it out of
         * here, so the matching relies on EnteOraPunta's equals.
         */
        private List<EnteOraPunta> removedElements;
        
        /** Creates new form OreDiPunta */
        public OreDiPunta() {
            initComponents();
        }
        
	/** Creates new form OreDiPunta */
	public OreDiPunta(TrenoBase tb) {
		this.tb = tb;
                // Must be set before initComponents, which passes interfacciaOrario and tb to the
                // CreaRushHourPanel it creates.
                interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		try {
                    testi = ResourceBundle.getBundle("com.cymelia.ot.oreDiPunta.testi", TrenoMain.lingua);
                    // The process exits if the bundle cannot be found or if its VersioneProgramma
                    // string differs from TrenoMain.versioneProgramma.
                    if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                        System.exit(0);
                    }
		} catch (MissingResourceException e) {
                    System.exit(0);
		}
                // The outer map is keyed by train category and the inner map by an integer key,
                // with a set of time intervals for each key.
                Map<IDatiCategoriaTreno, Map<Integer, Set<IntervalloTemporale>>> oreDiPunta = interfacciaOrario.getPerditempi().leggiOreDiPunta();
                // The model has to exist before initComponents, because that method installs it as
                // the model of jTableOreDiPunta.
                oreDiPuntaTableModel = new OreDiPuntaTableModel(testi, oreDiPunta, interfacciaOrario.getDatiComuni().getCategorieTreni(), interfacciaOrario.getInfrastruttura().mapArchi(), this);
                
		initComponents();
                
		setTitle(testi.getString("OreDiPunta.titolo"));
		jLabelPeakEdges.setText(testi.getString("OreDiPunta.etichettaTitolo"));
		jLabelTipoCodice.setText(testi.getString("OreDiPunta.tipoCodice"));
		jButtonSalva.setText(testi.getString("OreDiPunta.salva"));
		jButtonAnnulla.setText(testi.getString("OreDiPunta.Annulla"));
		jButtonDelete.setText(testi.getString("OreDiPunta.elimina"));
		
		// The combo box holds only the descriptions; the selection is mapped back to an
		// IDatiTipoCodice by comparing description strings.
		listTipiCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
		jComboBoxTipiCodice.removeAllItems();
		for( IDatiTipoCodice dtc : listTipiCodice )
		{
			jComboBoxTipiCodice.addItem(dtc.getDescrizione());
		}
		
		// caricaDati sets tipoCodice, so it must run before tipoCodice is passed to the model and
		// the panel below.
		caricaDati();
                
		oreDiPuntaTableModel.setTipoCodice(tipoCodice);
		creaRushHourPanel2.setTipoCodice(tipoCodice);
		// Only from here on do combo box changes update tipoCodice.
		inizializzato = true;
                
		jTableOreDiPunta.setDefaultRenderer(Object.class, new CelleVerificateCellRenderer());
		
		new com.cymelia.fondamentali.ExcelAdapter(jTableOreDiPunta);
                
                // isOreDiPuntaEditabile returns true, so this read-only branch is not taken.
                if(!isOreDiPuntaEditabile()){
                    jButtonSalva.setVisible(false);
                    jButtonDelete.setVisible(false);
                    jButtonAnnulla.setVisible(false);
                    creaRushHourPanel2.setNotEditable();
                    oreDiPuntaTableModel.setNotEditable();
                }
                
                addedElements = new ArrayList<>();
                removedElements = new ArrayList<>();
                
		// Sets the initial enabled state of the save button.
		aggiornaBottoneSalva();
	}
        
        private boolean isOreDiPuntaEditabile(){
            return true;
        }
	
	/**
	 * Restores the code type by matching the saved idTipoCodice against each type's ID, and falls
	 * back to the mandatory default type when no key or no match is found. The panel rows are
	 * rebuilt by splitting the saved "tabella" string on newlines; for example, "r1\nr2" becomes
	 * two rows. A missing or empty string adds no rows.
	 */
	private void caricaDati() {
		Map<String, Object> valoriSalvati = tb.getValoriSalvati("CreaRushHour");
		if (valoriSalvati.containsKey("idTipoCodice")) {
			// The value is stored as an Integer by salvaDati, through the autoboxed
			// tipoCodice.getID().
			int idtc = (Integer) valoriSalvati.get("idTipoCodice");
			for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
				if (dtc.getID() == idtc) {
					tipoCodice = dtc;
					jComboBoxTipiCodice.setSelectedItem(tipoCodice.getDescrizione());
					break;
				}
			}
		}
		// Covers both a missing key and an ID that no longer matches any type.
		if (tipoCodice == null) {
			tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
			jComboBoxTipiCodice.setSelectedItem(tipoCodice.getDescrizione());
		}
		creaRushHourPanel2.setTipoCodice(tipoCodice);
		if (valoriSalvati.containsKey("tabella")) {
			String tabella = (String) valoriSalvati.get("tabella");
			if (tabella != null && !tabella.isEmpty()) {
				List<String> tabList = Arrays.asList(tabella.split("\n"));
				creaRushHourPanel2.addRows(tabList);
			}
		}
		SalvataggiFrame.carica(this, valoriSalvati);
	}

	/**
	 * Joins the panel output with newlines and no trailing separator; for example, ["r1","r2"]
	 * gives "r1\nr2", and an empty output gives "", which caricaDati skips on the next load.
	 */
	private void salvaDati() {
		Map<String, Object> valoriSalvati = tb.getValoriSalvati("CreaRushHour");
		String tabellaStr = "";
		for (String strOut : creaRushHourPanel2.getStringaOutput()) {
			if (!tabellaStr.isEmpty()) {
				tabellaStr += "\n";
			}
			tabellaStr += strOut;
		}
		valoriSalvati.put("tabella", tabellaStr);
		valoriSalvati.put("idTipoCodice", tipoCodice.getID());
		SalvataggiFrame.salva(this, valoriSalvati);
	}

	/** This method is called from within the constructor to
         * initialize the form.
         * WARNING: Do NOT modify this code. The content of this method is
         * always regenerated by the Form Editor.
         */
        @SuppressWarnings("unchecked")
        // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
        private void initComponents() {

            jSplitPaneMain = new javax.swing.JSplitPane();
            // The panel is given this window, the timetable interface and tb; the last argument is
            // null.
            creaRushHourPanel2 = new CreaRushHourPanel(this, interfacciaOrario, tb, null);
            jPanelLegacy = new javax.swing.JPanel();
            jScrollPane1 = new javax.swing.JScrollPane();
            jTableOreDiPunta = new javax.swing.JTable();
            jButtonSalva = new javax.swing.JButton();
            jButtonAnnulla = new javax.swing.JButton();
            jLabelTipoCodice = new javax.swing.JLabel();
            jComboBoxTipiCodice = new javax.swing.JComboBox<>();
            jButtonDelete = new javax.swing.JButton();
            jLabelPeakEdges = new javax.swing.JLabel();

            // Closing from the title bar does not dispose the window by itself; formWindowClosing
            // decides, and only close() disposes it.
            setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
            addWindowListener(new java.awt.event.WindowAdapter() {
                public void windowClosing(java.awt.event.WindowEvent evt) {
                    formWindowClosing(evt);
                }
            });

            jSplitPaneMain.setDividerLocation(250);
            jSplitPaneMain.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
            jSplitPaneMain.setResizeWeight(0.5);
            jSplitPaneMain.setTopComponent(creaRushHourPanel2);

            jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

            // oreDiPuntaTableModel must already be built when this runs, which the TrenoBase
            // constructor ensures.
            jTableOreDiPunta.setModel(oreDiPuntaTableModel);
            jScrollPane1.setViewportView(jTableOreDiPunta);

            jButtonSalva.setText("save");
            jButtonSalva.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSalvaActionPerformed(evt);
                }
            });

            jButtonAnnulla.setText("jButton2");
            jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonAnnullaActionPerformed(evt);
                }
            });

            jLabelTipoCodice.setText("jLabel1");

            jComboBoxTipiCodice.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
            jComboBoxTipiCodice.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jComboBoxTipiCodiceActionPerformed(evt);
                }
            });

            jButtonDelete.setText("del");
            jButtonDelete.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonDeleteActionPerformed(evt);
                }
            });

            jLabelPeakEdges.setText("peak edges");

            javax.swing.GroupLayout jPanelLegacyLayout = new javax.swing.GroupLayout(jPanelLegacy);
            jPanelLegacy.setLayout(jPanelLegacyLayout);
            jPanelLegacyLayout.setHorizontalGroup(
                jPanelLegacyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelLegacyLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanelLegacyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 778, Short.MAX_VALUE)
                        .addGroup(jPanelLegacyLayout.createSequentialGroup()
                            .addComponent(jButtonSalva)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jButtonDelete)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonAnnulla))
                        .addGroup(jPanelLegacyLayout.createSequentialGroup()
                            .addGroup(jPanelLegacyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(jPanelLegacyLayout.createSequentialGroup()
                                    .addComponent(jLabelTipoCodice)
                                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addComponent(jLabelPeakEdges))
                            .addGap(0, 0, Short.MAX_VALUE)))
                    .addContainerGap())
            );
            jPanelLegacyLayout.setVerticalGroup(
                jPanelLegacyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelLegacyLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelPeakEdges)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 282, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanelLegacyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelTipoCodice)
                        .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanelLegacyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonAnnulla)
                        .addComponent(jButtonSalva)
                        .addComponent(jButtonDelete))
                    .addContainerGap())
            );

            jSplitPaneMain.setRightComponent(jPanelLegacy);

            javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
            getContentPane().setLayout(layout);
            layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jSplitPaneMain)
            );
            layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jSplitPaneMain, javax.swing.GroupLayout.DEFAULT_SIZE, 635, Short.MAX_VALUE)
            );
        }// </editor-fold>//GEN-END:initComponents
		
        private void formWindowClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowClosing
        {//GEN-HEADEREND:event_formWindowClosing
            // With unsaved table edits, the window stays open unless the confirmation dialog
            // returns 11; without unsaved edits it closes straight away.
            if (oreDiPuntaTableModel.hasUnsavedEdits() && TrenoOptionPane.showConfirmDialog(this, testi.getString("OreDiPunta.confirmCloseWithoutSave"), testi.getString("OreDiPunta.unsavedDataTitle"), 10) != 11) {
                return;
            }
            close();
        }//GEN-LAST:event_formWindowClosing

        private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonAnnullaActionPerformed
        {//GEN-HEADEREND:event_jButtonAnnullaActionPerformed
            // Closes without the unsaved-edits prompt; close() still stores the panel rows and
            // code type, but pending table additions and deletions are not sent.
            close();
        }//GEN-LAST:event_jButtonAnnullaActionPerformed

        private void jButtonSalvaActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonSalvaActionPerformed
        {//GEN-HEADEREND:event_jButtonSalvaActionPerformed
            save();
        }//GEN-LAST:event_jButtonSalvaActionPerformed

        private void jComboBoxTipiCodiceActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jComboBoxTipiCodiceActionPerformed
        {//GEN-HEADEREND:event_jComboBoxTipiCodiceActionPerformed
            // Scans every type, so if two types share a description the last one wins; if none
            // matches, tipoCodice keeps its previous value.
            if (inizializzato) {
                for (IDatiTipoCodice dtc : listTipiCodice) {
                    if (dtc.getDescrizione().equals(jComboBoxTipiCodice.getSelectedItem().toString())) {
                        tipoCodice = dtc;
                    }
                }
                oreDiPuntaTableModel.setTipoCodice(tipoCodice);
                creaRushHourPanel2.setTipoCodice(tipoCodice);
            }
        }//GEN-LAST:event_jComboBoxTipiCodiceActionPerformed

    private void jButtonDeleteActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonDeleteActionPerformed
    {//GEN-HEADEREND:event_jButtonDeleteActionPerformed
        // Selected view indices are converted to model indices, so deletion still hits the right
        // entries when the table is sorted or filtered.
        List<Integer> rows = new LinkedList<>();
        for (int row : jTableOreDiPunta.getSelectedRows()) {
            rows.add(jTableOreDiPunta.convertRowIndexToModel(row));
        }
        // Rows are handled from the highest index down, so removing one row does not shift the
        // indices still to be removed; for example, with rows 2 and 5 selected, row 5 goes first
        // and then row 2.
        Collections.sort(rows, Collections.reverseOrder());
        for (int row : rows) {
            // Indices beyond the entry list are left out of the pending-change bookkeeping, but
            // they are still passed to deleteRow below.
            if (row >= getListaEnteOraPunta().size()) {
                continue;
            }
            EnteOraPunta eop = getListaEnteOraPunta().get(row);
            // An entry added in this session and not yet saved is simply forgotten; any other
            // entry is queued for removal on save.
            if (addedElements.contains(eop))
                addedElements.remove(eop);
            else
                removedElements.add(eop);
        }
        // All entries are read and recorded before any row is deleted, because
        // getListaEnteOraPunta returns the model's live list, which deleteRow changes.
        for (int row : rows) {
            oreDiPuntaTableModel.deleteRow(row);
        }
        oreDiPuntaTableModel.fireTableDataChanged();
        // The save button is refreshed so that it reflects the edits just made.
        aggiornaBottoneSalva();
    }//GEN-LAST:event_jButtonDeleteActionPerformed

        // Variables declaration - do not modify//GEN-BEGIN:variables
        private com.cymelia.ot.oreDiPunta.CreaRushHourPanel creaRushHourPanel2;
        private javax.swing.JButton jButtonAnnulla;
        private javax.swing.JButton jButtonDelete;
        private javax.swing.JButton jButtonSalva;
        private javax.swing.JComboBox<String> jComboBoxTipiCodice;
        private javax.swing.JLabel jLabelPeakEdges;
        private javax.swing.JLabel jLabelTipoCodice;
        private javax.swing.JPanel jPanelLegacy;
        private javax.swing.JScrollPane jScrollPane1;
        private javax.swing.JSplitPane jSplitPaneMain;
        private javax.swing.JTable jTableOreDiPunta;
        // End of variables declaration//GEN-END:variables

	@Override
	public void print()
	{
	}

	/**
	 * Stops before sending anything if the model reports invalid values. Otherwise removals are
	 * sent to the perditempi object before additions, and then common data and timetable are saved
	 * together.
	 */
	@Override
	public void save()
	{
		// check value errors
                if(oreDiPuntaTableModel.hasInvalidValues()){
                    TrenoOptionPane.showMessageDialog(this, testi.getString("OreDiPunta.valoriNonValidiInTabella"), testi.getString("OreDiPunta.errore"), 2);
                    return;
                }
                for (EnteOraPunta removed : removedElements) {
                    interfacciaOrario.getPerditempi().eliminaOraDiPunta(removed.categoriaTreno, removed.idArco, removed.it.inizio, removed.it.fine);
                }
                for (EnteOraPunta added : addedElements) {
                    interfacciaOrario.getPerditempi().aggiungiOraDiPunta(added.categoriaTreno, added.idArco, added.it.inizio, added.it.fine);
                }
                
		switch( interfacciaOrario.salvaDatiComuniEOrario() )
		{
			// These four results share one generic error message; the pending lists and the
			// model's unsaved state are left unchanged.
			case ERRORE_SALVATAGGIO_TRENI:
			case ERRORE_SALVATAGGIO_GENERICO:
			case ERRORE_DATI_IN_USO:
			case VALORI_VUOTI_NON_PERMESSI:
				TrenoOptionPane.showMessageDialog( this, testi.getString("OreDiPunta.unableToSave"), testi.getString("OreDiPunta.errore"), 2 );
				break;
			case SCENARIO_BLOCCATO:
				TrenoOptionPane.showMessageDialog( this, testi.getString("OreDiPunta.unableToSaveLockedScenario"), testi.getString("OreDiPunta.errore"), 2 );
				break;
			// Any other result counts as success: the model is marked saved, the button state is
			// refreshed and the pending lists and the peak-hour cache are cleared.
			default:
                            oreDiPuntaTableModel.dataSaved();
                            aggiornaBottoneSalva();
                            clearCache();
                            TrenoOptionPane.showMessageDialog(this, testi.getString("OreDiPunta.salvataggioCompletato"), testi.getString("OreDiPunta.done"), 3 );
                            break;
		}
	}
        
        /**
         * Runs only after a successful save, so the same pending changes are not sent twice.
         */
        private void clearCache(){
            addedElements.clear();
            removedElements.clear();
            interfacciaOrario.getPerditempi().clearCacheOreDiPunta();
        }

	@Override
	public void close()
	{
		// The panel state is stored first, while the interface is still held, then the interface
		// is released and the window disposed.
		salvaDati();
		InterfacciaOrarioFactory.releaseInterfacciaOrario( this );
		dispose();
	}
        
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
            // A data refresh can change whether saving is allowed, so only the save button state
            // is recomputed here.
            aggiornaBottoneSalva();
	}
        
	@Override
	public void aggiornaBottoneSalva()
	{
            // Unsaved table edits always enable the button; otherwise the two-argument overload
            // decides from interfacciaOrario.
            if (oreDiPuntaTableModel.hasUnsavedEdits()) {
                jButtonSalva.setEnabled(true);
            } else {
                aggiornaBottoneSalva( interfacciaOrario, jButtonSalva );
            }
	}
        
        /**
         * Adds the entries to the table and records them as pending. For example, an entry deleted
         * earlier and then added again is taken out of removedElements, so neither a removal nor
         * an addition is sent for it on save.
         */
        void addRushHourList(List<EnteOraPunta> eopList){
            oreDiPuntaTableModel.addListEnteOraPunta(eopList);
            for (EnteOraPunta eop : eopList) {
                if (removedElements.contains(eop))
                    removedElements.remove(eop);
                else
                    addedElements.add(eop);
            }
            aggiornaBottoneSalva();
        }
        
        /**
         * Returns the model's own list, whose positions match the model row indices used by the
         * delete handler.
         */
        List<EnteOraPunta> getListaEnteOraPunta(){
            return oreDiPuntaTableModel.getListEnteOraPunta();
        }
}
