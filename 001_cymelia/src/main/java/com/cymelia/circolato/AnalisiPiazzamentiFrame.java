/*
 * Shows per-track analysis in a window, with a bar-chart panel on the left and a sortable table
 * backed by RendicontazioneTableModel on the right. Callers first pass the track map through
 * setDatiBinari, then call either setTrenoSingolo or setTrenoAggregato. These switch the model
 * between a per-number map and a percentage map, fire table events and install a new row sorter.
 * Window settings are loaded by SalvataggiFrame from a map kept under "AnalisiPiazzamentiFrame" in
 * TrenoMain.defaultData.salvataggi, and saved back to it when the window closes.
 */
package com.cymelia.circolato;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.DatiBinario;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.TableRowSorter;

public class AnalisiPiazzamentiFrame extends TrenoFrame implements AcceleratedWindow {

	/**
	 * Read by the table; the setters below fill its fields directly rather than through methods.
	 */
	private RendicontazioneTableModel rendicontazioneTableModel;
	private TableRowSorter<RendicontazioneTableModel> trs;

	protected AnalisiPiazzamentiPanel analisiPiazzamentiPanel;
	private JScrollPane jScrollPane1;
	private JTable jTableRendicontazione;

    /**
     * Builds only the components; it creates no model, loads no saved settings and installs no
     * sorter.
     */
    public AnalisiPiazzamentiFrame() {
        initComponents();
    }

    public AnalisiPiazzamentiFrame(int idTipoCodice, ResourceBundle testi) {
    	// Created before initComponents because initComponents hands this model to the table.
    	rendicontazioneTableModel = new RendicontazioneTableModel(idTipoCodice, testi);

        initComponents();
        // Creates the settings map on first use, so both carica here and salva in
        // formWindowClosing find a map under this key.
        if (TrenoMain.defaultData.salvataggi.get("AnalisiPiazzamentiFrame") == null)
        	TrenoMain.defaultData.salvataggi.put("AnalisiPiazzamentiFrame", new HashMap<>());
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("AnalisiPiazzamentiFrame");
        SalvataggiFrame.carica(this, valoriSalvati);

        setTitle(testi.getString("AnalisiPiazzamentiFrame.titolo"));

        trs = new TableRowSorter<RendicontazioneTableModel>(rendicontazioneTableModel);
	    // Columns 0 and 1 are sorted with ComparatoreNumeroTreno instead of the sorter's default
	    // comparison.
	    trs.setComparator(0, new ComparatoreNumeroTreno<String>());
	    trs.setComparator(1, new ComparatoreNumeroTreno<String>());
        jTableRendicontazione.setRowSorter(trs);

        new ExcelAdapter(jTableRendicontazione);
    }

    private void initComponents() {
        analisiPiazzamentiPanel = new AnalisiPiazzamentiPanel();
        jScrollPane1 = new JScrollPane();
        jTableRendicontazione = new JTable();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Closing the window runs formWindowClosing, which saves the settings and disposes the
        // window; close() takes the same path.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        GroupLayout analisiPiazzamentiPanelLayout = new GroupLayout(analisiPiazzamentiPanel);
        analisiPiazzamentiPanel.setLayout(analisiPiazzamentiPanelLayout);
        analisiPiazzamentiPanelLayout.setHorizontalGroup(
            analisiPiazzamentiPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 460, Short.MAX_VALUE)
        );
        analisiPiazzamentiPanelLayout.setVerticalGroup(
            analisiPiazzamentiPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 379, Short.MAX_VALUE)
        );

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        jTableRendicontazione.setModel(rendicontazioneTableModel);
        jScrollPane1.setViewportView(jTableRendicontazione);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The table column keeps a fixed preferred width of 303 pixels, while the chart panel
        // takes any extra horizontal space.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(analisiPiazzamentiPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 303, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(analisiPiazzamentiPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE))
                .addContainerGap())
        );

        pack();
    }

    private void formWindowClosing(WindowEvent evt) {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("AnalisiPiazzamentiFrame");
        SalvataggiFrame.salva(this, valoriSalvati);

		dispose();
    }

    /**
     * Hands the same track map to both the panel and the model, and both sort by DatiBinario's
     * natural order, so tracks line up between chart and table. No table event is fired here; the
     * table refreshes when one of the two setters below fires.
     */
    protected void setDatiBinari(Map<Integer, DatiBinario> datiBinari) {
    	analisiPiazzamentiPanel.setDatiBinari(datiBinari);

    	rendicontazioneTableModel.datiBinari = datiBinari;

    	rendicontazioneTableModel.listaDatiBinari = new LinkedList<>(datiBinari.values());
    	Collections.sort(rendicontazioneTableModel.listaDatiBinari);
    }

    protected void setTrenoSingolo(Map<Integer, Integer> mapNumeri) {
    	rendicontazioneTableModel.mapNumeri = mapNumeri;
    	// Clears the other mode's map, so only one of mapNumeri and mapPercentualiTrenoPerTreno is
    	// set at a time.
    	rendicontazioneTableModel.mapPercentualiTrenoPerTreno = null;

    	rendicontazioneTableModel.fireTableDataChanged();
    	// A structure change makes the existing sorter drop its per-column comparators, so a new
    	// sorter with both comparators is installed below.
    	rendicontazioneTableModel.fireTableStructureChanged();

        trs = new TableRowSorter<RendicontazioneTableModel>(rendicontazioneTableModel);
	    trs.setComparator(0, new ComparatoreNumeroTreno<String>());
	    trs.setComparator(1, new ComparatoreNumeroTreno<String>());
        jTableRendicontazione.setRowSorter(trs);
    }

    protected void setTrenoAggregato(Map<String, Double> mapPercentualiTrenoPerTreno) {
    	rendicontazioneTableModel.mapNumeri = null;
    	rendicontazioneTableModel.mapPercentualiTrenoPerTreno = mapPercentualiTrenoPerTreno;

    	// The percentage map's keys become the row list, ordered with ComparatoreNumeroTreno.
    	rendicontazioneTableModel.numeroTreni = new LinkedList<>(mapPercentualiTrenoPerTreno.keySet());
    	Collections.sort(rendicontazioneTableModel.numeroTreni, new ComparatoreNumeroTreno<>());

    	rendicontazioneTableModel.fireTableDataChanged();
    	rendicontazioneTableModel.fireTableStructureChanged();

        trs = new TableRowSorter<RendicontazioneTableModel>(rendicontazioneTableModel);
	    trs.setComparator(0, new ComparatoreNumeroTreno<String>());
	    trs.setComparator(1, new ComparatoreNumeroTreno<String>());
        jTableRendicontazione.setRowSorter(trs);
    }

	/**
	 * Printing and saving do nothing for this window; close() saves settings and disposes, like
	 * the window's close button.
	 */
	@Override
	public void print() {	}

	@Override
	public void save() { }

	@Override
	public void close() {
		formWindowClosing(null);
	}
}
