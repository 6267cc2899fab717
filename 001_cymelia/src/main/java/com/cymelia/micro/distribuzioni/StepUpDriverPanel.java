/*
 * Swing panel that builds a table of values keyed by station and trainset pairs. The user ticks
 * stations and trainsets in two checkbox lists, types a time and an optional threshold, and the
 * add button stores one value for every ticked station paired with every ticked trainset. The
 * table model stepUpTM holds the rows and their own checked state; the lower controls set the time
 * or threshold on those checked rows, check or uncheck the rows highlighted in the table, delete
 * the checked rows, or paste through copyPaste. initialize must run before any other package
 * method or button, because it creates stepUpTM and copyPaste and fills both lists. The two
 * checked-item sets outlive list rebuilds, so rebuilding a list restores its ticks.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SearchField;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Panel whose lists and text fields supply input, and whose StepUpTableModel holds all table data.
 * Other classes read that data with getStepUpDriverValuesMap and replace it with
 * updateStepUpDriverData.
 */
public class StepUpDriverPanel extends javax.swing.JPanel {

	/**
	 * Stored by initialize. It is read again only in the list rebuilds, which take the station
	 * names and the compositions from it.
	 */
	private InterfacciaOrario io;
	/**
	 * Bundle that supplies every visible label and every error or confirm message. It must be set
	 * before any button handler runs, because the handlers read their messages from it.
	 */
	private ResourceBundle testi;
	
	/**
	 * Maps each displayed station name to its locality ID. updateStationsList replaces the whole
	 * map each time, and the checkbox listeners look names up in whichever map is current when a
	 * box is toggled.
	 */
	private Map<String,Integer> mapNomiLocalita;
	/**
	 * Maps each trainset description to its composition. updateTrainsetsList clears and refills
	 * it, so it only holds descriptions for the current tipoCodice.
	 */
	private Map<String,IDatiComposizione> mapNomiTrainset;
	/**
	 * Locality IDs currently ticked. The set is kept across updateStationsList calls, so an ID
	 * ticked before a rebuild shows as ticked again if it is still listed. IDs no longer in
	 * mapNomiLocalita stay in the set, but getSelectedStationTrainsetPairs ignores them because it
	 * walks the map's keys.
	 */
	private Set<Integer> setLocalitaSelezionate;
	/**
	 * Compositions currently ticked, kept across trainset-list rebuilds in the same way as
	 * setLocalitaSelezionate. Entries missing from mapNomiTrainset are skipped when pairs are
	 * built.
	 */
	private Set<IDatiComposizione> setTrainsetSelezionati;
	
	/**
	 * Model behind jTableStepUpTimes. It owns the rows, their checked flags and the per-pair
	 * values. It stays null until initialize runs.
	 */
	private StepUpTableModel stepUpTM;
	/**
	 * Paste handler bound to the same table and model. updateStepUpTable keeps its tipoCodice in
	 * step with the model.
	 */
	private StepUpDriverCopyPasteActionListener copyPaste;
	
    /**
     * Builds the widgets first, then creates empty name maps and selection sets. The lists stay
     * empty and the buttons unusable until initialize is called.
     */
    public StepUpDriverPanel() {
        initComponents();
        
        // The two maps are replaced or refilled by the list updates, but they start empty so that
        // a search before initialize finds nothing instead of failing.
        mapNomiLocalita = new HashMap<String,Integer>();
        mapNomiTrainset = new HashMap<String,IDatiComposizione>();
        setLocalitaSelezionate = new HashSet<Integer>();
        setTrainsetSelezionati = new HashSet<IDatiComposizione>();
    }
    
    /**
     * Binds the panel to its data in a fixed order. It stores io and testi, relabels every control
     * from the bundle, installs the real table model with a row sorter, fills both checkbox lists,
     * and then creates the paste handler, which needs the finished table and model. A key missing
     * from the bundle makes getString throw MissingResourceException and leaves the panel half set
     * up.
     */
    void initialize(InterfacciaOrario io, ResourceBundle testi, IDatiTipoCodice tipoCodice) {
    	this.io = io;
    	this.testi = testi;
    	
    	// Replaces the placeholder captions set in initComponents with localized text. The time
    	// label and the threshold check box in the lower section reuse the same keys as their
    	// counterparts above.
    	jLabelTitle.setText(testi.getString("StepUpDriver.stepUpDriverTitle"));
    	jLabelAddFromLists.setText(testi.getString("StepUpDriver.addFromList"));
    	jLabelSetForSelectedRows.setText(testi.getString("StepUpDriver.setForSelected"));
    	jLabelStations.setText(testi.getString("StepUpDriver.stations"));
    	jLabelTrainsets.setText(testi.getString("StepUpDriver.trainsets"));
    	jLabelStepUpTime.setText(testi.getString("StepUpDriver.time"));
    	jLabelThreshold.setText(testi.getString("StepUpDriver.threshold"));
    	// The icon is loaded from the classpath. getResource returns null if the image is missing,
    	// and ImageIcon then fails.
    	jLabelThreshold.setIcon(new ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/questionmark.png")));
    	jLabelThreshold.setToolTipText(testi.getString("StepUpDriver.thresholdTooltip"));
    	jButtonAddTime.setText(testi.getString("StepUpDriver.add"));
    	jButtonCheckSelected.setText(testi.getString("StepUpDriver.check"));
    	jButtonUncheckSelected.setText(testi.getString("StepUpDriver.uncheck"));
    	jButtonDeleteChecked.setText(testi.getString("StepUpDriver.deleteSelected"));
    	jButtonClearSelectionsFromMainTable.setText(testi.getString("StepUpDriver.clearSelection"));
    	jButtonSetTime.setText(testi.getString("StepUpDriver.setTime"));
    	jButtonSetThreshold.setText(testi.getString("StepUpDriver.setThreshold"));
    	jLabelStepUpTimeSet.setText(testi.getString("StepUpDriver.time"));
    	jCheckBoxThresholdSet.setText(testi.getString("StepUpDriver.threshold"));
    	jButtonSelectAllInMainTable.setText(testi.getString("StepUpDriver.selectAll"));
    	jButtonPaste.setText(testi.getString("StepUpDriver.paste"));
    	placeHolderTextFieldStation.setPlaceholder(testi.getString("StepUpDriver.search"));
    	placeHolderTextFieldTrainset.setPlaceholder(testi.getString("StepUpDriver.search"));
    	
    	// The real model replaces the four-column placeholder model that initComponents put on the
    	// table.
    	stepUpTM = new StepUpTableModel(io, testi, tipoCodice);
    	jTableStepUpTimes.setModel(stepUpTM);
    	// Sorting happens only in the view. Code that acts on highlighted rows must translate view
    	// indices to model indices, which getSortedConvertedSelectedRows does.
    	jTableStepUpTimes.setRowSorter(new TableRowSorter<StepUpTableModel>(stepUpTM));
    	
    	// Station names are read per tipoCodice ID, while trainset names need the whole tipoCodice
    	// object, because the description of each composition depends on it.
    	updateStationsList(tipoCodice.getID());
    	updateTrainsetsList(tipoCodice);
    	
    	// Created last because it takes the table and the model that were just installed.
    	copyPaste = new StepUpDriverCopyPasteActionListener(jTableStepUpTimes, stepUpTM, io, tipoCodice);
    }
    
    /**
     * Switches the table and the paste handler to a new tipoCodice. It must only be called after
     * initialize, since both stepUpTM and copyPaste are null before that. The checkbox lists are
     * not rebuilt here; callers use updateStationsList and updateTrainsetsList for that.
     */
    void updateStepUpTable(IDatiTipoCodice tipoCodice) {
    	stepUpTM.setTipoCodice(tipoCodice);
    	copyPaste.aggiornaTipoCodice(tipoCodice);
    }
    
    /**
     * Rebuilds the station checkbox list for one tipoCodice ID: it fetches a fresh name-to-ID map,
     * sorts the names, and creates one check box per name, ticked if its ID is already in
     * setLocalitaSelezionate. Example: if ID 7 was ticked and the new map still maps a name to 7,
     * that box appears ticked again.
     */
    void updateStationsList(int idTipoCodice) {
    	jListStations.removeAll();
    	LinkedList<JCheckBox> jcbList = new LinkedList<JCheckBox>();
    	// The field is swapped for the returned map, so later lookups by the listeners and by pair
    	// building use this map.
    	mapNomiLocalita = io.getInfrastruttura().getMapNomiLocalita(idTipoCodice);
    	
		// Sorting by natural String order places upper case before lower case, so the list order
		// can differ from the case-insensitive order that searchJList uses.
		List<String> nomi = new ArrayList<String>(mapNomiLocalita.keySet());
		Collections.sort(nomi);
		
    	for(final String nome : nomi) {
    		JCheckBox jcb = new JCheckBox(nome);
    		// The tick state is set before the listener is attached, so restoring it does not fire
    		// itemStateChanged or change the set.
    		jcb.setSelected(setLocalitaSelezionate.contains(mapNomiLocalita.get(nome)));
    		// Each box adds or removes its locality ID when toggled. The ID is looked up by name
    		// at event time, which matters because mapNomiLocalita can be replaced later.
    		jcb.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					// Any state change other than SELECTED is treated as a deselection and removes
					// the ID.
					if(e.getStateChange()==ItemEvent.SELECTED)
						setLocalitaSelezionate.add(mapNomiLocalita.get(nome));
					else
						setLocalitaSelezionate.remove(mapNomiLocalita.get(nome));
				}
    		});
    		jcbList.add(jcb);
    	}
    	
    	// Installs the new boxes as the list data. This replaces the whole list model, so the
    	// previous boxes and their listeners are no longer shown.
    	jListStations.setListData(jcbList.toArray(new JCheckBox[jcbList.size()]));
    }
    
    /**
     * Rebuilds the trainset checkbox list from all compositions in serial order. It uses each
     * composition's description for tipoCodice as the display name, then sorts the names and
     * restores ticks from setTrainsetSelezionati in the same way as the station list.
     */
    void updateTrainsetsList(IDatiTipoCodice tipoCodice) {
    	jListTrainsets.removeAll();
    	LinkedList<JCheckBox> jcbList = new LinkedList<JCheckBox>();
    	
    	// Cleared first so that descriptions from a previous tipoCodice do not linger.
    	mapNomiTrainset.clear();
    	// Compositions are visited in serial order. When two compositions share a description, the
    	// later one overwrites the earlier in the map, so only the last of them gets a check box.
    	for(IDatiComposizione comp : io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
    		String nomeTrainset = comp.getDescrizione(tipoCodice);
    		// A composition with no description for this tipoCodice gets no check box and can
    		// never be paired.
    		if(nomeTrainset != null)
    			mapNomiTrainset.put(comp.getDescrizione(tipoCodice), comp);
    	}
    	
		// Names are sorted independently of the serial order used while filling the map.
		List<String> nomi = new ArrayList<String>(mapNomiTrainset.keySet());
		Collections.sort(nomi);
    	
    	for(final String nome : nomi) {
    		JCheckBox jcb = new JCheckBox(nome);
    		// A composition counts as ticked if the set contains it. Membership is decided by the
    		// composition type's equals and hashCode.
    		jcb.setSelected(setTrainsetSelezionati.contains(mapNomiTrainset.get(nome)));
    		jcb.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					// As with stations, the composition is looked up by name at event time in the
					// current mapNomiTrainset.
					if(e.getStateChange()==ItemEvent.SELECTED)
						setTrainsetSelezionati.add(mapNomiTrainset.get(nome));
					else
						setTrainsetSelezionati.remove(mapNomiTrainset.get(nome));
				}
    		});
    		jcbList.add(jcb);
    	}
    	
    	// Replaces the list contents with the rebuilt boxes.
    	jListTrainsets.setListData(jcbList.toArray(new JCheckBox[jcbList.size()]));
    }

    /**
     * Builds and lays out every widget with placeholder captions and wires each button, check box
     * and search field to its handler method below. Real captions and the table model are set
     * later by initialize.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All components are created first so that the layout code below can refer to any of them.
        jPanelSettings = new JPanel();
        jPanelSettingsGrid = new JPanel();
        jPanelStations = new JPanel();
        jScrollPaneStations = new JScrollPane();
        jListStations = new CheckBoxList();
        jLabelStations = new JLabel();
        placeHolderTextFieldStation = new SearchField();
        jPanelTrainsets = new JPanel();
        jScrollPaneStationsTrainsets = new JScrollPane();
        jListTrainsets = new CheckBoxList();
        jLabelTrainsets = new JLabel();
        placeHolderTextFieldTrainset = new SearchField();
        jPanelTime = new JPanel();
        jLabelStepUpTime = new JLabel();
        jTextFieldTime = new JTextField();
        jTextFieldThreshold = new JTextField();
        jPanelAddTime = new JPanel();
        jButtonAddTime = new JButton();
        jPanelAddTime1 = new JPanel();
        jLabelAddFromLists = new JLabel();
        jLabelThreshold = new JLabel();
        jPanelTable = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTableStepUpTimes = new RXTable();
        jPanel1 = new JPanel();
        jButtonCheckSelected = new JButton();
        jButtonUncheckSelected = new JButton();
        jButtonDeleteChecked = new JButton();
        jButtonClearSelectionsFromMainTable = new JButton();
        jButtonSelectAllInMainTable = new JButton();
        jButtonPaste = new JButton();
        jPanel2 = new JPanel();
        jPanel4 = new JPanel();
        jPanel5 = new JPanel();
        jLabelSetForSelectedRows = new JLabel();
        jPanel3 = new JPanel();
        jButtonSetTime = new JButton();
        jButtonSetThreshold = new JButton();
        jTextFieldThresholdSet = new JTextField();
        jCheckBoxThresholdSet = new JCheckBox();
        jLabelStepUpTimeSet = new JLabel();
        jTextFieldTimeSet = new JTextField();
        jLabelTitle = new JLabel();

        // The top area is a one-row grid holding the station and trainset panels side by side at
        // equal widths, with 5 pixels between them.
        jPanelSettings.setLayout(new GridLayout(1, 0));

        jPanelSettingsGrid.setLayout(new GridLayout(1, 0, 5, 0));

        // The lists sit inside scroll panes, so long station or trainset lists scroll instead of
        // growing the panel.
        jScrollPaneStations.setViewportView(jListStations);

        jLabelStations.setText("stations");

        // Searching runs on every key release, so the list jumps to the best match as the user
        // types.
        placeHolderTextFieldStation.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                placeHolderTextFieldStationKeyReleased(evt);
            }
        });

        // Stacks the caption, the scrolling list and the search field vertically. The list absorbs
        // any extra height.
        GroupLayout jPanelStationsLayout = new GroupLayout(jPanelStations);
        jPanelStations.setLayout(jPanelStationsLayout);
        jPanelStationsLayout.setHorizontalGroup(
            jPanelStationsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPaneStations, GroupLayout.DEFAULT_SIZE, 211, Short.MAX_VALUE)
            .addGroup(jPanelStationsLayout.createSequentialGroup()
                .addComponent(jLabelStations)
                .addGap(0, 0, Short.MAX_VALUE))
            .addComponent(placeHolderTextFieldStation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanelStationsLayout.setVerticalGroup(
            jPanelStationsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanelStationsLayout.createSequentialGroup()
                .addComponent(jLabelStations)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPaneStations, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(placeHolderTextFieldStation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // The trainset column below uses the same layout as this station column.
        jPanelSettingsGrid.add(jPanelStations);

        jScrollPaneStationsTrainsets.setViewportView(jListTrainsets);

        jLabelTrainsets.setText("trainsets");

        placeHolderTextFieldTrainset.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                placeHolderTextFieldTrainsetKeyReleased(evt);
            }
        });

        GroupLayout jPanelTrainsetsLayout = new GroupLayout(jPanelTrainsets);
        jPanelTrainsets.setLayout(jPanelTrainsetsLayout);
        jPanelTrainsetsLayout.setHorizontalGroup(
            jPanelTrainsetsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPaneStationsTrainsets, GroupLayout.DEFAULT_SIZE, 211, Short.MAX_VALUE)
            .addGroup(jPanelTrainsetsLayout.createSequentialGroup()
                .addComponent(jLabelTrainsets)
                .addGap(0, 0, Short.MAX_VALUE))
            .addComponent(placeHolderTextFieldTrainset, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanelTrainsetsLayout.setVerticalGroup(
            jPanelTrainsetsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanelTrainsetsLayout.createSequentialGroup()
                .addComponent(jLabelTrainsets)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPaneStationsTrainsets, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(placeHolderTextFieldTrainset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        jPanelSettingsGrid.add(jPanelTrainsets);

        // The grid goes into jPanelSettings, which is itself a one-row grid with only this child.
        jPanelSettings.add(jPanelSettingsGrid);

        jLabelStepUpTime.setText("time");

        jButtonAddTime.setText("add");
        // The add button reads jTextFieldTime and jTextFieldThreshold and adds values for the
        // ticked pairs.
        jButtonAddTime.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddTimeActionPerformed(evt);
            }
        });

        GroupLayout jPanelAddTimeLayout = new GroupLayout(jPanelAddTime);
        jPanelAddTime.setLayout(jPanelAddTimeLayout);
        jPanelAddTimeLayout.setHorizontalGroup(
            jPanelAddTimeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelAddTimeLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonAddTime)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelAddTimeLayout.setVerticalGroup(
            jPanelAddTimeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelAddTimeLayout.createSequentialGroup()
                .addComponent(jButtonAddTime)
                .addGap(0, 0, 0))
        );

        // jPanelAddTime1 holds no components. It only reserves space: at least 127 by 23 pixels
        // once the layout is resolved.
        GroupLayout jPanelAddTime1Layout = new GroupLayout(jPanelAddTime1);
        jPanelAddTime1.setLayout(jPanelAddTime1Layout);
        jPanelAddTime1Layout.setHorizontalGroup(
            jPanelAddTime1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 127, Short.MAX_VALUE)
        );
        jPanelAddTime1Layout.setVerticalGroup(
            jPanelAddTime1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 23, Short.MAX_VALUE)
        );

        jLabelAddFromLists.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabelAddFromLists.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelAddFromLists.setText("add from list");

        // The caption is replaced in initialize, which also adds an icon and a tooltip.
        jLabelThreshold.setText("jLabel1");

        GroupLayout jPanelTimeLayout = new GroupLayout(jPanelTime);
        jPanelTime.setLayout(jPanelTimeLayout);
        jPanelTimeLayout.setHorizontalGroup(
            jPanelTimeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelTimeLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelTimeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelAddFromLists, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelAddTime, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelAddTime1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanelTimeLayout.createSequentialGroup()
                        .addGap(0, 39, Short.MAX_VALUE)
                        .addGroup(jPanelTimeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, jPanelTimeLayout.createSequentialGroup()
                                .addComponent(jLabelStepUpTime)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jTextFieldTime, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                            .addGroup(GroupLayout.Alignment.TRAILING, jPanelTimeLayout.createSequentialGroup()
                                .addComponent(jLabelThreshold)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextFieldThreshold, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)))))
                .addContainerGap())
        );
        jPanelTimeLayout.setVerticalGroup(
            jPanelTimeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelTimeLayout.createSequentialGroup()
                .addContainerGap(23, Short.MAX_VALUE)
                .addComponent(jLabelAddFromLists)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelTimeLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelStepUpTime)
                    .addComponent(jTextFieldTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelTimeLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldThreshold, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelThreshold))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanelAddTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jPanelAddTime1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // Placeholder model with four empty rows. initialize replaces it with stepUpTM.
        jTableStepUpTimes.setModel(new DefaultTableModel(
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
        // The table scrolls within jScrollPane1. In the table panel layout it gets a default
        // height of 65 and takes any spare height.
        jScrollPane1.setViewportView(jTableStepUpTimes);

        jButtonCheckSelected.setText("check");
        jButtonCheckSelected.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCheckSelectedActionPerformed(evt);
            }
        });

        jButtonUncheckSelected.setText("uncheck");
        jButtonUncheckSelected.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonUncheckSelectedActionPerformed(evt);
            }
        });

        jButtonDeleteChecked.setText("delete");
        jButtonDeleteChecked.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteCheckedActionPerformed(evt);
            }
        });

        jButtonClearSelectionsFromMainTable.setText("clear");
        jButtonClearSelectionsFromMainTable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearSelectionsFromMainTableActionPerformed(evt);
            }
        });

        jButtonSelectAllInMainTable.setText("select all");
        jButtonSelectAllInMainTable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSelectAllInMainTableActionPerformed(evt);
            }
        });

        jButtonPaste.setText("paste");
        jButtonPaste.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPasteActionPerformed(evt);
            }
        });

        // Puts the row-action buttons in one row. A stretchable gap before the paste button pushes
        // paste and delete to the right edge.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jButtonCheckSelected)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonUncheckSelected)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonSelectAllInMainTable)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonClearSelectionsFromMainTable)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonPaste)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonDeleteChecked))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCheckSelected)
                    .addComponent(jButtonUncheckSelected)
                    .addComponent(jButtonDeleteChecked)
                    .addComponent(jButtonClearSelectionsFromMainTable)
                    .addComponent(jButtonSelectAllInMainTable)
                    .addComponent(jButtonPaste))
                .addGap(0, 0, 0))
        );

        jLabelSetForSelectedRows.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabelSetForSelectedRows.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelSetForSelectedRows.setText("set for selected");

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelSetForSelectedRows, GroupLayout.PREFERRED_SIZE, 381, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabelSetForSelectedRows)
        );

        jButtonSetTime.setText("set");
        jButtonSetTime.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSetTimeActionPerformed(evt);
            }
        });

        jButtonSetThreshold.setText("set");
        jButtonSetThreshold.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSetThresholdActionPerformed(evt);
            }
        });

        // The threshold field in the lower section starts disabled and is enabled only while
        // jCheckBoxThresholdSet is ticked.
        jTextFieldThresholdSet.setEnabled(false);

        jCheckBoxThresholdSet.setText("threshold");
        // Toggling the check box only enables or disables the threshold field. The threshold is
        // applied when jButtonSetThreshold is pressed.
        jCheckBoxThresholdSet.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxThresholdSetActionPerformed(evt);
            }
        });

        jLabelStepUpTimeSet.setText("time");

        // Puts the lower set-for-checked controls in one row: time label, field and set button,
        // then a 40-pixel gap, then the threshold check box, field and set button.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelStepUpTimeSet)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jTextFieldTimeSet, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonSetTime)
                .addGap(40, 40, 40)
                .addComponent(jCheckBoxThresholdSet)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jTextFieldThresholdSet, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonSetThreshold)
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jCheckBoxThresholdSet)
                        .addComponent(jTextFieldThresholdSet, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonSetTime)
                        .addComponent(jButtonSetThreshold))
                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelStepUpTimeSet)
                        .addComponent(jTextFieldTimeSet, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addGap(0, 0, 0))
        );

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Stacks the set-for-checked section, the table and the button row. The section and the
        // button row keep their preferred heights, and the table takes what is left.
        GroupLayout jPanelTableLayout = new GroupLayout(jPanelTable);
        jPanelTable.setLayout(jPanelTableLayout);
        jPanelTableLayout.setHorizontalGroup(
            jPanelTableLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelTableLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(jPanelTableLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(10, 10, 10))
            .addGroup(jPanelTableLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanelTableLayout.setVerticalGroup(
            jPanelTableLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelTableLayout.createSequentialGroup()
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 65, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jLabelTitle.setText("step-up driv");

        // Root layout: title on top, then the two lists beside the add panel, then the table panel
        // filling the remaining space.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTitle)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jPanelSettings, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10))
            .addComponent(jPanelTable, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTitle)
                .addGap(15, 15, 15)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPanelTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(jPanelTable, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Adds one value, a time plus an optional threshold, to every ticked station and trainset
     * pair. It stops with an error message if either number does not parse, and asks before
     * replacing pairs that already hold a different value. Example: time "5" with an empty
     * threshold field gives StepUpValue(5). Time "5" with threshold "x" shows the
     * invalid-threshold message and adds nothing.
     */
    private void jButtonAddTimeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAddTimeActionPerformed
    	int time;
    	try {
    		// An empty time field also throws NumberFormatException and is reported as an invalid
    		// time.
    		time = Integer.parseInt(jTextFieldTime.getText());
    	}
    	catch(NumberFormatException e) {
    		TrenoOptionPane.showMessageDialog(this, testi.getString("StepUpDriver.invalidTimeValue"), testi.getString("StepUpDriver.error"), 2);
    		return;
    	}
		StepUpValue stepUpValue;
    	// An empty threshold field means the value is built from the time alone. Whitespace-only
    	// text is not empty and fails to parse.
    	if(jTextFieldThreshold.getText().isEmpty())
    		stepUpValue = new StepUpValue(time);
    	else {
    		try {
    			int threshold = Integer.parseInt(jTextFieldThreshold.getText());
    			stepUpValue = new StepUpValue(time, threshold);
    		}
    		catch(NumberFormatException e) {
    			TrenoOptionPane.showMessageDialog(this, testi.getString("StepUpDriver.invalidThresholdValue"), testi.getString("StepUpDriver.error"), 2);
        		return;
    		}
    	}
    	
    	// add new value to all selected station-trainset pairs
    	List<StationTrainsetPair> stpList = getSelectedStationTrainsetPairs();
    	
    	// if a value for these pairs already exists, ask whether to overwrite it
    	boolean overwrite = false;
    	// The question is only asked when the model reports that some of these pairs already hold
    	// a value different from the new one. Otherwise overwrite stays false.
    	if(stepUpTM.containsKeysWithDifferentValues(stpList, stepUpValue)) {
    		int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("StepUpDriver.overwriteExistingValuesYesNo"), testi.getString("StepUpDriver.existingValues"), 8);
    		// A dialog result of 13 abandons the whole add, so nothing is stored.
    		if(res == 13)
    			return;
    		// Only a result of 11 sets overwrite. Any other result that did not abort passes false
    		// to addValues.
    		overwrite = (res==11);
    	}
    	
    	// The same StepUpValue instance is passed for every pair in the list.
    	stepUpTM.addValues(stpList, stepUpValue, overwrite);
    }//GEN-LAST:event_jButtonAddTimeActionPerformed

    /**
     * Keeps the threshold field's enabled state in step with the check box each time it is
     * clicked.
     */
    private void jCheckBoxThresholdSetActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxThresholdSetActionPerformed
    	jTextFieldThresholdSet.setEnabled(jCheckBoxThresholdSet.isSelected());
    }//GEN-LAST:event_jCheckBoxThresholdSetActionPerformed

	/**
	 * Returns every pair of a ticked station with a ticked trainset, ordered by station name and
	 * then by trainset name. Example: ticked stations A and B with ticked trainsets X and Z out of
	 * X, Y, Z gives (A,X), (A,Z), (B,X), (B,Z). If either side has nothing ticked, the list is
	 * empty.
	 */
	private List<StationTrainsetPair> getSelectedStationTrainsetPairs() {
		List<String> nomiStazioni = new ArrayList<String>(mapNomiLocalita.keySet());
		Collections.sort(nomiStazioni);
		List<String> nomiTrainset = new ArrayList<String>(mapNomiTrainset.keySet());
		Collections.sort(nomiTrainset);

		List<StationTrainsetPair> stpList = new ArrayList<StationTrainsetPair>();
		// Walking the map keys rather than the selection sets means ticked entries no longer shown
		// in the lists are left out.
		for(String station : nomiStazioni) {
			int idLoc = mapNomiLocalita.get(station);
			// The inner loop over trainsets only runs for ticked stations, so the result size is
			// the number of ticked stations times the number of ticked trainsets.
			if(setLocalitaSelezionate.contains(idLoc))
				for(String trainset : nomiTrainset) {
					IDatiComposizione comp = mapNomiTrainset.get(trainset);
					if(setTrainsetSelezionati.contains(comp))
						stpList.add(new StationTrainsetPair(idLoc, comp));
				}
		}
		// A new list is returned on each call. Callers may keep or change it without touching the
		// panel's state.
		return stpList;
	}
	
    /**
     * Sets the time on every row the model reports as checked, not on the rows highlighted in the
     * table. Any parse failure, including an empty field, shows the invalid-time message and
     * changes nothing.
     */
    private void jButtonSetTimeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSetTimeActionPerformed
    	int time;
    	try {
    		time = Integer.parseInt(jTextFieldTimeSet.getText());
    	}
    	catch(Exception e) {
    		TrenoOptionPane.showMessageDialog(this, testi.getString("StepUpDriver.invalidTimeValue"), testi.getString("StepUpDriver.error"), 2);
    		return;
    	}
    	
    	// The checked keys are read at click time, so rows checked after the time was typed are
    	// included.
    	stepUpTM.setTimeForRows(stepUpTM.getSelectedKeys(), time);
    }//GEN-LAST:event_jButtonSetTimeActionPerformed

    /**
     * Unchecks all rows in the model. The rows and their values are untouched.
     */
    private void jButtonClearSelectionsFromMainTableActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearSelectionsFromMainTableActionPerformed
    	stepUpTM.clearRowsSelection();
    }//GEN-LAST:event_jButtonClearSelectionsFromMainTableActionPerformed

    /**
     * Sets or removes the threshold on the model's checked rows. With the check box ticked, the
     * field must hold an integer. With it unticked, threshold stays null and null is passed on, so
     * the threshold is removed rather than changed.
     */
    private void jButtonSetThresholdActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSetThresholdActionPerformed
    	Integer threshold = null;
    	// The try block is the whole body of this if. An unticked box skips validation entirely.
    	if(jCheckBoxThresholdSet.isSelected())
	    	try {
	    		// An empty field is rejected explicitly and lands in the same error message as a
	    		// parse failure.
	    		if(jTextFieldThresholdSet.getText().isEmpty())
	    			throw new NumberFormatException();
	    		threshold = Integer.parseInt(jTextFieldThresholdSet.getText());
	    	}
	    	catch(Exception e) {
	    		TrenoOptionPane.showMessageDialog(this, testi.getString("StepUpDriver.invalidThresholdValue"), testi.getString("StepUpDriver.error"), 2);
	    		return;
	    	}
    	
    	// Reached with a parsed Integer when the box is ticked, or with null when it is not.
    	stepUpTM.setThresholdForRows(stepUpTM.getSelectedKeys(), threshold);
    }//GEN-LAST:event_jButtonSetThresholdActionPerformed

	/**
	 * Converts the table's highlighted view rows to model indices and sorts them ascending.
	 * Conversion is needed because the row sorter can reorder the view. Example: view rows 0 and 2
	 * may map to model rows 5 and 1, which this returns as [1, 5].
	 */
	private List<Integer> getSortedConvertedSelectedRows() {
		// get selected rows (mapped to the main table model)
    	List<Integer> convertedSelRows = new ArrayList<Integer>();
    	// getSelectedRows returns an empty array when nothing is highlighted, which gives an empty
    	// list.
    	for(int row : jTableStepUpTimes.getSelectedRows())
    		convertedSelRows.add(jTableStepUpTimes.convertRowIndexToModel(row));
    	// Ascending order is what selectRows and deselectRows receive.
    	Collections.sort(convertedSelRows);
		return convertedSelRows;
	}

    /**
     * Marks the highlighted rows as checked in the model, so that the set buttons and delete then
     * act on them.
     */
    private void jButtonCheckSelectedActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCheckSelectedActionPerformed
    	stepUpTM.selectRows(getSortedConvertedSelectedRows());
    }//GEN-LAST:event_jButtonCheckSelectedActionPerformed

    private void jButtonUncheckSelectedActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonUncheckSelectedActionPerformed
    	stepUpTM.deselectRows(getSortedConvertedSelectedRows());
    }//GEN-LAST:event_jButtonUncheckSelectedActionPerformed

    /**
     * Removes every row checked in the model, whether or not it is highlighted in the table.
     */
    private void jButtonDeleteCheckedActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteCheckedActionPerformed
    	stepUpTM.deleteSelectedRows();
    }//GEN-LAST:event_jButtonDeleteCheckedActionPerformed

    /**
     * Checks every model row.
     */
    private void jButtonSelectAllInMainTableActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSelectAllInMainTableActionPerformed
    	stepUpTM.selectAll();
    }//GEN-LAST:event_jButtonSelectAllInMainTableActionPerformed

    /**
     * The search text is trimmed, so leading or trailing spaces do not affect the prefix match.
     */
    private void placeHolderTextFieldStationKeyReleased(KeyEvent evt) {//GEN-FIRST:event_placeHolderTextFieldStationKeyReleased
    	searchJList(jListStations, mapNomiLocalita.keySet(), placeHolderTextFieldStation.getText().trim());
    }//GEN-LAST:event_placeHolderTextFieldStationKeyReleased

    private void placeHolderTextFieldTrainsetKeyReleased(KeyEvent evt) {//GEN-FIRST:event_placeHolderTextFieldTrainsetKeyReleased
    	searchJList(jListTrainsets, mapNomiTrainset.keySet(), placeHolderTextFieldTrainset.getText().trim());
    }//GEN-LAST:event_placeHolderTextFieldTrainsetKeyReleased

    /**
     * Hands the paste action to copyPaste, which was bound to this table and model in initialize.
     */
    private void jButtonPasteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPasteActionPerformed
    	copyPaste.paste();
    }//GEN-LAST:event_jButtonPasteActionPerformed
    
    // selects and scrolls to the entry whose name shares the longest prefix with the text
    private void searchJList(JList<JCheckBox> jList, Set<String> setNomi, String text) {
		// Empty text, including text that was only spaces before trimming, leaves the list
		// selection unchanged.
		if(!text.isEmpty()) {
			String bestMatch = null;
			int matchingChars = 0;
			List<String> listNomi = new ArrayList<String>(setNomi);
			// Names are ranked case-insensitively, and the strict greater-than below keeps the
			// first of any tied names. Example: for "ro" among Rho, Roma and Rovigo, Rho shares 1
			// character, and Roma and Rovigo share 2 each, so Roma wins because it comes first.
			Collections.sort(listNomi, String.CASE_INSENSITIVE_ORDER);
			for(String name : listNomi) {
				int matchingLength = getNCommonCharsAtBeginning(text, name);
				// A match must share at least one leading character to beat the starting value of
				// 0. Text that matches no name's first character leaves bestMatch null.
				if(matchingLength > matchingChars) {
					bestMatch = name;
					matchingChars = matchingLength;
				}
			}
			// The list is scanned for the box whose caption equals the best name, ignoring case.
			// The first such box is highlighted and scrolled into view.
			if(bestMatch != null)
				for(int i=0; i<jList.getModel().getSize(); i++)
					if(jList.getModel().getElementAt(i).getText().toLowerCase().equals(bestMatch.toLowerCase())) {
						jList.setSelectedIndex(i);
						jList.ensureIndexIsVisible(i);
						break;
					}
		}
    }
    
    /**
     * Counts how many leading characters two strings share, ignoring case. Example: "Verona" and
     * "verbania" agree on v, e and r, then differ at o versus b, giving 3.
     */
    private int getNCommonCharsAtBeginning(String first, String second) {
    	// Characters are compared one at a time as lower-cased one-character substrings.
    	for(int i=0; i<Math.min(first.length(), second.length()); i++) 
    		if(!first.substring(i, i+1).toLowerCase().equals(second.substring(i, i+1).toLowerCase())) 
    			return i;
    	// When one string is a prefix of the other, the result is the shorter length. For example,
    	// "Ve" and "Verona" give 2, and an empty string gives 0.
    	return Math.min(first.length(), second.length());
    }
    
    /**
     * Empties the given selection set when it is not null, then unticks every ticked box in the
     * list and calls updateUI so that the unticked state is repainted. Unticking fires the boxes'
     * item listeners, which remove their entries from the panel's sets.
     */
    private void clearCheckBoxList(JList<JCheckBox> listToClear, Set<?> setToClear) {
		if(setToClear!=null)
			setToClear.clear();
		// Only boxes that are currently ticked are changed, so unticked ones fire no events.
		for(int i=0; i<listToClear.getModel().getSize(); i++) 
			if(listToClear.getModel().getElementAt(i).isSelected())
				listToClear.getModel().getElementAt(i).setSelected(false);
		listToClear.updateUI();
    }

    /**
     * Exposes the table's pair-to-value data in the order the model keeps it, by delegating to
     * stepUpTM.
     */
    LinkedHashMap<StationTrainsetPair, StepUpValue> getStepUpDriverValuesMap() {
    	return stepUpTM.getStepUpDriverValuesMapCopy();
    }
    
    /**
     * Replaces the table's data with the given map, via the model. It needs initialize to have
     * run.
     */
    void updateStepUpDriverData(LinkedHashMap<StationTrainsetPair, StepUpValue> mapStepUpDriver) {
    	stepUpTM.updateData(mapStepUpDriver);
    }
    
    /**
     * Widget fields, assigned in initComponents and referenced by the layout, the handlers and
     * initialize.
     */
    private JButton jButtonAddTime;
    private JButton jButtonCheckSelected;
    private JButton jButtonClearSelectionsFromMainTable;
    private JButton jButtonDeleteChecked;
    private JButton jButtonPaste;
    private JButton jButtonSelectAllInMainTable;
    private JButton jButtonSetThreshold;
    private JButton jButtonSetTime;
    private JButton jButtonUncheckSelected;
    private JCheckBox jCheckBoxThresholdSet;
    private JLabel jLabelAddFromLists;
    private JLabel jLabelSetForSelectedRows;
    private JLabel jLabelStations;
    private JLabel jLabelStepUpTime;
    private JLabel jLabelStepUpTimeSet;
    private JLabel jLabelThreshold;
    private JLabel jLabelTitle;
    private JLabel jLabelTrainsets;
    private JList<JCheckBox> jListStations;
    private JList<JCheckBox> jListTrainsets;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanelAddTime;
    private JPanel jPanelAddTime1;
    private JPanel jPanelSettings;
    private JPanel jPanelSettingsGrid;
    private JPanel jPanelStations;
    private JPanel jPanelTable;
    private JPanel jPanelTime;
    private JPanel jPanelTrainsets;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPaneStations;
    private JScrollPane jScrollPaneStationsTrainsets;
    /**
     * Declared as JTable but created as RXTable. initialize gives it stepUpTM and a row sorter.
     */
    private JTable jTableStepUpTimes;
    private JTextField jTextFieldThreshold;
    private JTextField jTextFieldThresholdSet;
    private JTextField jTextFieldTime;
    private JTextField jTextFieldTimeSet;
    /**
     * Both search fields are created as SearchField. Their placeholder text comes from the bundle
     * in initialize.
     */
    private PlaceHolderTextField placeHolderTextFieldStation;
    private PlaceHolderTextField placeHolderTextFieldTrainset;
    // End of variables declaration//GEN-END:variables
}
