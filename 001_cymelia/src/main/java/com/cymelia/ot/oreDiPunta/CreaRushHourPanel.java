/*
 * Swing panel for editing a table of rush-hour list rows, kept in a ListeRushHourTableModel, and
 * for turning those rows into EnteOraPunta entries handed to the OreDiPunta parent. The buttons
 * and a right-click popup menu add and remove rows. Save and load move rows as CSV lines through
 * the model's getStringaOutput and addRows, and remember the last folder used in tb's
 * cross-database values under "CreaRushHour" / "Directory". Create validates the table and runs
 * calcolaRushHour on each list. It then drops repeated entries, rejects the batch if any entry
 * intersects one the parent already holds, and only then calls parent.addRushHourList. The popup
 * items act on selectedRows, which the right-click handler fills before the menu is shown.
 */
package com.cymelia.ot.oreDiPunta;

import com.cymelia.base.BOMBufferedReader;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.CelleVerificateCellRenderer;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class CreaRushHourPanel extends javax.swing.JPanel {

	//datiGenerali
	private OreDiPunta parent;
	/**
	 * Timetable interface, passed to the model and used to build entry descriptions in the
	 * intersection error message.
	 */
	private InterfacciaOrario io;
	/**
	 * Source of the cross-database saved values map in which the save and load dialogs keep their
	 * last directory.
	 */
	private TrenoBase tb;
	/**
	 * Localized texts, loaded in the full constructor; every label, button and dialog string comes
	 * from here.
	 */
	private ResourceBundle testi;
	private IDatiTipoCodice tipoCodice;
	
	/**
	 * Holds the table rows; every add, remove, load, save and create operation goes through this
	 * model.
	 */
	private ListeRushHourTableModel rushHourListeTM;
	/**
	 * Row indices targeted by the popup menu items, rebuilt by setSelectedRows on each right-click
	 * that lands on the table.
	 */
	private List<Integer> selectedRows;
	
	/**
	 * Builds only the model, with this panel as its owner, and the components; parent, io, tb,
	 * testi, tipoCodice and selectedRows stay null.
	 */
	public CreaRushHourPanel() {
		rushHourListeTM = new ListeRushHourTableModel(this);
		initComponents();
	}
	
	/**
	 * The model must exist before initComponents, because initComponents installs rushHourListeTM
	 * as the table model.
	 */
	public CreaRushHourPanel(OreDiPunta parent, InterfacciaOrario io, TrenoBase tb, IDatiTipoCodice tipoCodice) {
		this.parent = parent;
		this.io = io;
		this.tb = tb;
		// The bundle locale follows TrenoMain.lingua, so the texts match the application language
		// that is current when the panel is built.
		this.testi = ResourceBundle.getBundle("com.cymelia.ot.oreDiPunta.testi", TrenoMain.lingua);
		this.tipoCodice = tipoCodice;
		rushHourListeTM = new ListeRushHourTableModel(this, io, tb, tipoCodice, testi);
		initComponents();
		// Set after initComponents, since the table object only exists from that point.
		jTableListeRushHour.setDefaultRenderer(Object.class, new CelleVerificateCellRenderer());
		selectedRows = new ArrayList<>();
		
		// These texts replace the placeholder strings that initComponents assigns.
		jLabelRushHourCreatorFromLists.setText(testi.getString("CreaRushHour.etichettaTitolo"));
		
		jButtonAddRow.setText(testi.getString("CreaRushHour.addRow"));
		jButtonDeleteSelected.setText(testi.getString("CreaRushHour.deleteSelectedRows"));
		jButtonClear.setText(testi.getString("CreaRushHour.clear"));
		
		jButtonSave.setText(testi.getString("CreaRushHour.saveToFile"));
		jButtonLoad.setText(testi.getString("CreaRushHour.load"));
		jButtonCreateRushHourData.setText(testi.getString("CreaRushHour.create"));
		
		jMenuItemAddRows.setText(testi.getString("CreaRushHour.addRows"));
		jMenuItemDeleteRows.setText(testi.getString("CreaRushHour.deleteRow"));
	}
	
	/**
	 * Updates both the panel and its model, because the panel field is used separately for
	 * descriptions in the create check.
	 */
	public void setTipoCodice(IDatiTipoCodice tipoCodice) {
		this.tipoCodice = tipoCodice;
		rushHourListeTM.setTipoCodice(tipoCodice);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPopupMenu = new javax.swing.JPopupMenu();
        jMenuItemAddRows = new javax.swing.JMenuItem();
        jMenuItemDeleteRows = new javax.swing.JMenuItem();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableListeRushHour = new RXTable();
        jButtonAddRow = new javax.swing.JButton();
        jButtonDeleteSelected = new javax.swing.JButton();
        jButtonClear = new javax.swing.JButton();
        jLabelRushHourCreatorFromLists = new javax.swing.JLabel();
        jButtonLoad = new javax.swing.JButton();
        jButtonSave = new javax.swing.JButton();
        jButtonCreateRushHourData = new javax.swing.JButton();

        jMenuItemAddRows.setText("jMenuItem1");
        jMenuItemAddRows.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemAddRowsActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemAddRows);

        jMenuItemDeleteRows.setText("jMenuItem1");
        jMenuItemDeleteRows.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemDeleteRowsActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemDeleteRows);

        // Binds the table to the model built in the constructor; a no-arg build passes the reduced
        // model made there.
        jTableListeRushHour.setModel(rushHourListeTM);
        // Only mouse clicks are forwarded here; the handler reacts to the right button alone and
        // opens the popup menu.
        jTableListeRushHour.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableListeRushHourMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTableListeRushHour);

        jButtonAddRow.setText("add");
        jButtonAddRow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddRowActionPerformed(evt);
            }
        });

        jButtonDeleteSelected.setText("del sel");
        jButtonDeleteSelected.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDeleteSelectedActionPerformed(evt);
            }
        });

        jButtonClear.setText("cl");
        jButtonClear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonClearActionPerformed(evt);
            }
        });

        jLabelRushHourCreatorFromLists.setText("creator");

        jButtonLoad.setText("load");
        jButtonLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonLoadActionPerformed(evt);
            }
        });

        jButtonSave.setText("save");
        jButtonSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSaveActionPerformed(evt);
            }
        });

        jButtonCreateRushHourData.setText("create");
        jButtonCreateRushHourData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCreateRushHourDataActionPerformed(evt);
            }
        });

        // Generated layout: the title sits on top, the table stretches to fill the space, and the
        // buttons sit on one baseline row below it. Flexible gaps on both sides of the create
        // button push it between the edit buttons and the save/load pair.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 482, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelRushHourCreatorFromLists)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonAddRow)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonDeleteSelected)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonClear)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonCreateRushHourData)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonSave)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonLoad)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelRushHourCreatorFromLists)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAddRow)
                    .addComponent(jButtonDeleteSelected)
                    .addComponent(jButtonClear)
                    .addComponent(jButtonLoad)
                    .addComponent(jButtonSave)
                    .addComponent(jButtonCreateRushHourData))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonAddRowActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAddRowActionPerformed
        // Appends one row through the model; the model decides what a new row contains.
        rushHourListeTM.addRow();
    }//GEN-LAST:event_jButtonAddRowActionPerformed

    private void jButtonDeleteSelectedActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteSelectedActionPerformed
        // Asks for confirmation first; any return value other than 11 leaves the table untouched.
        int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("CreaRushHour.confirmDelete"), testi.getString("CreaRushHour.confirmDeleteTitle"), 10);
        if(res != 11) return;
        rushHourListeTM.removeRows(jTableListeRushHour.getSelectedRows());
    }//GEN-LAST:event_jButtonDeleteSelectedActionPerformed

    private void jButtonClearActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonClearActionPerformed
        int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("CreaRushHour.confirmClear"), testi.getString("CreaRushHour.confirmDeleteTitle"), 10);
        if(res != 11) return;
        // Builds the index list {0, 1, ..., n-1} so clearing reuses the same removeRows path as a
        // selective delete. For example, 3 rows give {0, 1, 2}.
        int[] allRows = new int[rushHourListeTM.getRowCount()];
        for(int i = 0; i < rushHourListeTM.getRowCount(); i++) allRows[i] = i;
        rushHourListeTM.removeRows(allRows);
    }//GEN-LAST:event_jButtonClearActionPerformed

    private void jMenuItemAddRowsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemAddRowsActionPerformed
        // askHowMany returns null only on cancel. Otherwise the model gets the first targeted row
        // index and a count of 1 or more.
        Integer intVal = askHowMany(testi.getString("CreaRushHour.addRowsText"));
        if(intVal != null) rushHourListeTM.addRows(selectedRows.get(0), intVal);
    }//GEN-LAST:event_jMenuItemAddRowsActionPerformed

    private void jMenuItemDeleteRowsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemDeleteRowsActionPerformed
        // Unboxes the targeted indices into the int[] that removeRows expects; no confirmation is
        // asked here, unlike the delete button.
        rushHourListeTM.removeRows(selectedRows.stream().mapToInt(i -> i).toArray());
    }//GEN-LAST:event_jMenuItemDeleteRowsActionPerformed

    private void jTableListeRushHourMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTableListeRushHourMouseClicked
        // Reacts only to the right button. The popup opens only when setSelectedRows found at
        // least one row, so the popup items can rely on selectedRows holding an element.
        if(evt.getButton() == MouseEvent.BUTTON3) {
        	setSelectedRows(evt);
        	if(!selectedRows.isEmpty()) {
        		jPopupMenu.show(jTableListeRushHour, evt.getPoint().x, evt.getPoint().y);
        	}
        }
    }//GEN-LAST:event_jTableListeRushHourMouseClicked

    private void jButtonSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSaveActionPerformed
        JFileChooser jfc = new JFileChooser();
    	// Only files matching the "csv" filter are offered, since the all-files filter is turned
    	// off.
    	jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);
        // Restores the last used folder if one was saved; an invalid stored value is ignored and
        // the chooser keeps its default folder.
        if(tb.getValoriSalvatiCrossDatabase("CreaRushHour").get("Directory") != null) {
        	try {jfc.setCurrentDirectory(new File((String)tb.getValoriSalvatiCrossDatabase("CreaRushHour").get("Directory")));} catch(Exception e) {}
        }
        int response = jfc.showSaveDialog(this);
        if(response == JFileChooser.APPROVE_OPTION) {
        	File saveFile = jfc.getSelectedFile();
        	if(saveFile == null) return;
        	// Appends the extension when it is missing, so "turni" is saved as "turni.csv"; the
        	// overwrite check then runs on the final name.
        	if(!saveFile.getAbsolutePath().endsWith(".csv")) saveFile = new File(saveFile.getAbsolutePath() + ".csv");
        	// Any answer other than 11 to the overwrite question cancels the save without writing.
        	if(saveFile.exists()) {
        		int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("CreaRushHour.confermaSovrascrivi"), testi.getString("CreaRushHour.confermaSovrascriviTitolo"), 7);
        		if(res != 11) return;
        	}
        	// Stores the folder of the chosen file. Adding ".csv" does not change the parent
        	// folder, so this matches where the file is written.
        	tb.getValoriSalvatiCrossDatabase("CreaRushHour").put("Directory", jfc.getSelectedFile().getParent());
        	try {
        		// Writes UTF-8, one model output string per line. Any exception during the write
        		// shows the error dialog in place of the completion message.
        		PrintWriter pw = new PrintWriter(saveFile, StandardCharsets.UTF_8.name());
				for(String str : rushHourListeTM.getStringaOutput()) {
					pw.println(str);
				}
				pw.close();
				TrenoOptionPane.showMessageDialog(this, testi.getString("CreaRushHour.scritturaFileCompletata"), testi.getString("CreaRushHour.completato"), 3);
			} catch (Exception e) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("CreaRushHour.erroreScritturaFile"), testi.getString("CreaRushHour.errore"), 2);
			}
        	
        }
    }//GEN-LAST:event_jButtonSaveActionPerformed

    private void jButtonLoadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonLoadActionPerformed
    	JFileChooser jfc = new JFileChooser();
    	jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        // Several files can be picked; their lines are merged in selection order into one list
        // before any row is added.
        jfc.setMultiSelectionEnabled(true);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);
        try {
        	if(tb.getValoriSalvatiCrossDatabase("CreaRushHour").get("Directory") != null) {
        		try {jfc.setCurrentDirectory(new File((String)tb.getValoriSalvatiCrossDatabase("CreaRushHour").get("Directory")));} catch(Exception e) {}
        	}
        } catch(Exception e) {}
        int response = jfc.showOpenDialog(this);
        if(response == JFileChooser.APPROVE_OPTION) {
        	// Remembers the folder of the first selected file.
        	tb.getValoriSalvatiCrossDatabase("CreaRushHour").put("Directory", jfc.getSelectedFile().getParent());
        	List<String> righe = new ArrayList<>();
        	for(File f : jfc.getSelectedFiles()) {
        		try {
        			// Each file is read as UTF-8 through BOMBufferedReader, and blank lines are
        			// skipped so they do not become empty rows.
        			try(BOMBufferedReader br = BOMBufferedReader.create(f, StandardCharsets.UTF_8)) {
        				String line = null;
        				while((line=br.readLine()) != null) {
                    		if(!line.isEmpty()) righe.add(line);
                    	}
        			}
				} catch (Exception ex) {
					ex.printStackTrace();
					TrenoOptionPane.showMessageDialog(this, testi.getString("CreaRushHour.erroreLetturaFile"), testi.getString("CreaRushHour.errore"), 2);
				}
        	}
        	// All collected lines reach the model in one call, after every file has been tried.
        	rushHourListeTM.addRows(righe);
        }
    }//GEN-LAST:event_jButtonLoadActionPerformed

    private void jButtonCreateRushHourDataActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCreateRushHourDataActionPerformed
    	// check valori validi
    	if(rushHourListeTM.hasInvalidValues()) {
    		TrenoOptionPane.showMessageDialog(parent, testi.getString("CreaRushHour.valoriNonValidiInTabella"), testi.getString("CreaRushHour.errore"), 2);
    		return;
    	}
    	
    	// Marks each category/arc/interval key already accepted, so only the first entry with a
    	// given key reaches eopList.
    	Map<String, Boolean> rushHourDuplicatesCheck = new HashMap<>();
    	boolean warningStatus = false;
    	
    	List<EnteOraPunta> eopList = new ArrayList<>();
    	// prepara rush hour
    	for(ListaRushHour lrh : rushHourListeTM.getListaRushHour()) {
    		try {
    			// Each list computes its own entries. The first exception shows its message and
    			// aborts the whole create, so nothing is passed to the parent.
    			lrh.calcolaRushHour();
    		} catch(Exception e) {
    			TrenoOptionPane.showMessageDialog(parent, e.getMessage(), 2);
    			return;
    		}
    		
    		for(EnteOraPunta eop : lrh.getListaOreDiPunta()) {
    			// Example key: category ID 5, arc 12, interval 480 to 540 gives "5, 12, 480, 540".
    			// A later entry with the same four values, from this list or from another one, is
    			// dropped.
    			String rushHourKey = eop.categoriaTreno.getID() + ", " + eop.idArco + ", " + eop.it.inizio + ", " + eop.it.fine + "";
    			if(!rushHourDuplicatesCheck.getOrDefault(rushHourKey, false)) {
    				eopList.add(eop);
    				rushHourDuplicatesCheck.put(rushHourKey, true);
    			} else {
    				//duplicato
    				warningStatus = true;
    			}
    		}
    		if(warningStatus) {
    			TrenoOptionPane.showMessageDialog(parent, testi.getString("CreaRushHour.rushHourDuplicati"), "", 4);
    		}
    		
    	}
    	// verifica rush hour intersecanti con già presenti
    	
    	List<Pair<EnteOraPunta, EnteOraPunta>> listPunteIntersecanti = getOrePuntaIntersecantiConEsistenti(eopList);
    	// Any overlap with existing entries blocks the whole batch; the message lists the new and
    	// existing entries pairwise.
    	if(!listPunteIntersecanti.isEmpty()) {
    		String descPunteIntersecanti = "";
    		// At most 50 pairs are spelled out. For example, 73 pairs give 50 lines plus the
    		// eAltriN text with 23.
    		final int maxN = 50;
    		for(int i = 0; i < Math.min(maxN, listPunteIntersecanti.size()); i++) {
    			if(i > 0) descPunteIntersecanti += "\n";
    			descPunteIntersecanti += "(" + listPunteIntersecanti.get(i).getKey().getDescription(io, tipoCodice) + ", " +
    						listPunteIntersecanti.get(i).getValue().getDescription(io, tipoCodice) + ")";
    		}
    		if(listPunteIntersecanti.size() > maxN) {
    			descPunteIntersecanti += MessageFormat.format(testi.getString("CreaRushHour.eAltriN"), listPunteIntersecanti.size() - maxN);
    		}
    		TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("CreaRushHour.errorePunteIntersecanti"), descPunteIntersecanti), 2);
    		return;
    	}
    	
    	// ok
    	parent.addRushHourList(eopList);
    }//GEN-LAST:event_jButtonCreateRushHourDataActionPerformed

    /**
     * Verifica se ci sono rush hour intersecanti con le altre rush hour già presenti
     * @param listDaVerificare la lista di rush hour delle quali verificare l'intersezione
     * @return la lista delle coppie (nuova, esistente) che si intersecano
     */
    private List<Pair<EnteOraPunta, EnteOraPunta>> getOrePuntaIntersecantiConEsistenti(List<EnteOraPunta> listDaVerificare) {
    	List<Pair<EnteOraPunta, EnteOraPunta>> listIntersecting = new ArrayList<>();
    	// Compares every existing entry with every new one, in existing-first order. Overlaps
    	// among the new entries themselves are not checked here.
    	for(EnteOraPunta eopOld : parent.getListaEnteOraPunta()) {
    		for(EnteOraPunta eop : listDaVerificare) {
    			if(eop.isIntersectingWith(eopOld)) {
    				listIntersecting.add(new Pair<>(eop, eopOld));
    			}
    		}
    	}
    	return listIntersecting;
    }
    
    /**
     * Imposta la lista di righe selezionate nella tabella.
     * @param evt l'evento di mouseclick (dove ho fatto click con il tasto destro)
     */
    private void setSelectedRows(MouseEvent evt) {
    	// An existing table selection takes priority, wherever the click happened. Only when
    	// nothing is selected does the row under the pointer become the target.
    	if(jTableListeRushHour.getSelectedRows().length > 0) {
    		selectedRows = Arrays.stream(jTableListeRushHour.getSelectedRows()).boxed().collect(Collectors.toList());
    	} else {
    		int row = jTableListeRushHour.rowAtPoint(evt.getPoint());
    		int col = jTableListeRushHour.columnAtPoint(evt.getPoint());
    		selectedRows = new ArrayList<>();
    		// rowAtPoint or columnAtPoint returns -1 when the click falls outside the table cells;
    		// selectedRows is then left empty and the popup is not shown.
    		if(row == -1 || col == -1) {
    			return;
    		} else {
    			selectedRows.add(row);
    		}
    	}
    }
    
    /**
     * Domanda all'utente un int. Se l'utente entra un valore non numerico o non positivo, continua a chiedere.
     * @param message il messaggio da mostrare all'utente
     * @return il valore chiesto all'utente, null se l'utente annulla
     */
    private Integer askHowMany(String message) {
    	Integer intVal = null;
    	do {
    		// Proposes "1" as the default; a null return means the user cancelled, which ends the
    		// prompt with null.
    		String val = TrenoOptionPane.showInputDialog(this, message, "1");
    		if(val == null) return null;
    		try {
    			intVal = Integer.parseInt(val);
    		} catch(NumberFormatException e) {
    			// niente, richiedi
    		}
    		// Zero and negative values are reset to null, just like text that fails to parse, so
    		// input such as "0", "-3" or "abc" makes the loop ask again.
    		if(intVal != null && intVal <= 0) intVal = null;
    	} while(intVal == null);
    	return intVal;
    }
    
    
    // GUI getter/setter
    void addRows(List<String> tabList) {
    	// Lets the owning dialog fill the table from string lines, using the same model path as
    	// file loading.
    	rushHourListeTM.addRows(tabList);
    }
    /**
     * Gives the same lines that the save button writes to a CSV file.
     */
    List<String> getStringaOutput() {
    	return rushHourListeTM.getStringaOutput();
    }
    /**
     * Hides all six action buttons; the table and its right-click popup menu are not changed here.
     */
    void setNotEditable() {
    	jButtonAddRow.setVisible(false);
    	jButtonClear.setVisible(false);
    	jButtonCreateRushHourData.setVisible(false);
    	jButtonDeleteSelected.setVisible(false);
    	jButtonLoad.setVisible(false);
    	jButtonSave.setVisible(false);
    }

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton jButtonAddRow;
    private javax.swing.JButton jButtonClear;
    private javax.swing.JButton jButtonCreateRushHourData;
    private javax.swing.JButton jButtonDeleteSelected;
    private javax.swing.JButton jButtonLoad;
    private javax.swing.JButton jButtonSave;
    private javax.swing.JLabel jLabelRushHourCreatorFromLists;
    private javax.swing.JMenuItem jMenuItemAddRows;
    private javax.swing.JMenuItem jMenuItemDeleteRows;
    private javax.swing.JPopupMenu jPopupMenu;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Declared as JTable, but initComponents creates an RXTable for it.
     */
    private javax.swing.JTable jTableListeRushHour;
    // End of variables declaration//GEN-END:variables
}
