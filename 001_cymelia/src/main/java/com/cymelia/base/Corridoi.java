/*
 * Manages the corridor list window: a table of corridors from the timetable infrastructure,
 * filtered by station text and labelled with the descriptions of the chosen code type, plus
 * buttons that create, edit, delete, copy, reverse, import and export corridors. The constructor
 * gets an InterfacciaOrario from the factory and builds the combo and table models before
 * initComponents wires them into the widgets. Closing the window stores the code type, the frame
 * state and the column layout, then releases that interface. Every change goes through
 * interfacciaOrario.getInfrastruttura() and is followed by a reload of the table model. Selecting
 * a row broadcasts the corridor's arcs, and timetable refreshes reload the table when corridors
 * changed.
 */
package com.cymelia.base;

import com.cymelia.base.eventi.SelezioneArcoEvent;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.BetterTableCellRenderer;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SearchField;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

/**
 * The overridden print, save and close hooks reuse the button and close handlers. dataRefreshed
 * and aggiornaBottoneSalva let outside data changes update the table and the save button.
 */
public final class Corridoi extends TrenoFrame implements ListSelectionListener, AcceleratedWindow, TimetableRefreshable {
	private final TrenoBase trenoBase;
	private final ResourceBundle testi;
	/**
	 * One editor window shared by the new and modify actions; while it is non-null, both actions
	 * show it again instead of opening a second one.
	 */
	protected JFrame creaCorridoio;
	/**
	 * Code type whose descriptions the table, the import matching and the export text use; it is
	 * re-read from the combo model on selection, on new and on close.
	 */
	private IDatiTipoCodice tipoCodice;
	/**
	 * Obtained from the factory for this window in the constructor and released in
	 * formWindowClosing; every read and edit of corridors, arcs, lines and localities goes through
	 * it.
	 */
	private final InterfacciaOrario interfacciaOrario;
	private TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
	private CorridoiTableModel tableModelCorridoi;
	/**
	 * Preferred width per column index, read from and written to the saved values under
	 * "larghezzaCol"; it stays null until a saved map exists.
	 */
	private Map<Integer,Integer> larghezzaCol;
	/**
	 * Column arrangement taken from and given back to the custom column model, stored under
	 * "mapping".
	 */
	private Map<String,Integer> mapping;
	private CustomTableColumnModel columnModel;

	private JButton jButtonCopia;
	private JButton jButtonCreaDaFamiglia;
	private JButton jButtonElimina;
	private JButton jButtonExport;
	private JButton jButtonImport;
	private JButton jButtonInverti;
	private JButton jButtonModifica;
	private JButton jButtonNuovo;
	private JButton jButtonSalva;
	private JComboBox jComboBoxTipiCodice;
	private JLabel jLabelTipoCodice;
	private JScrollPane jScrollPane2;
	private JTable jTableCorridoi;
	private SearchField searchFieldFiltroStazione;

	public Corridoi(final TrenoBase tb) {
		trenoBase=tb;
		testi = tb.testi;
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

		// Both models must exist before initComponents, which hands them to the combo box and the
		// table; creating them afterwards would leave the widgets with null models.
		tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
		tableModelCorridoi = new CorridoiTableModel(interfacciaOrario,testi);

		initComponents();

		// Sets the save button's state as soon as the widgets exist; dataRefreshed and
		// aggiornaBottoneSalva repeat the same call later.
		aggiornaBottoneSalva(interfacciaOrario,jButtonSalva);

		// The generated code set placeholder texts; these lines replace them with texts from the
		// resource bundle.
		setTitle(testi.getString("Corridoi.titolo"));
		jButtonSalva.setText(testi.getString("Corridoi.salva"));
		jButtonElimina.setText(testi.getString("Corridoi.elimina"));
		jButtonNuovo.setText(testi.getString("Corridoi.nuovo"));
		jButtonCreaDaFamiglia.setText(testi.getString("Corridoi.nuovoDaFamiglia"));
		jButtonModifica.setText(testi.getString("Corridoi.modifica"));
		jButtonCopia.setText(testi.getString("Corridoi.copia"));
		jButtonInverti.setText(testi.getString("Corridoi.inverti"));
		jButtonExport.setText(testi.getString("Corridoi.esporta"));
		jButtonImport.setText(testi.getString("Corridoi.importa"));
		jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
		searchFieldFiltroStazione.setPlaceholder(testi.getString("Corridoi.cercaPerStazione"));

		//carico salvataggi
		Map<String,Object> valoriSalvati = trenoBase.getValoriSalvati("Corridoi");
		// A missing "TipoCodice" entry falls back to ID 0; the stored value is parsed from its
		// string form, so it works whether it was kept as a number or as text.
		int idTipoCodice = (valoriSalvati.get("TipoCodice")==null)?0:Integer.parseInt(valoriSalvati.get("TipoCodice").toString());
		tipoCodiceComboBoxModel.setSelectedItemId(idTipoCodice);
		// Read back from the model instead of being built from the ID, so tipoCodice matches what
		// the combo shows.
		tipoCodice = tipoCodiceComboBoxModel.getSelectedItem();
		SalvataggiFrame.carica(this, valoriSalvati);


		BetterTableCellRenderer betterTableCellRenderer = new BetterTableCellRenderer();
		// Replaces the column model JTable created with the custom one; the saved mapping and
		// widths below are applied to this model.
		columnModel = new CustomTableColumnModel(jTableCorridoi);
		jTableCorridoi.setColumnModel(columnModel);
		jTableCorridoi.setDefaultRenderer(Object.class,betterTableCellRenderer);

		tableModelCorridoi.setTipoCodice(tipoCodice);
		jTableCorridoi.getSelectionModel().addListSelectionListener(this);

		// Sorting happens in the view only, so every handler converts selected view rows with
		// convertRowIndexToModel before asking the model for a corridor.
		TableRowSorter<CorridoiTableModel> trs= new TableRowSorter<CorridoiTableModel>(tableModelCorridoi);
		//comparatori apposti
		trs.setComparator(0, new ComparatoreNumeroTreno<Integer>());
		trs.setComparator(1, String.CASE_INSENSITIVE_ORDER);
		trs.setComparator(2, String.CASE_INSENSITIVE_ORDER);
		trs.setComparator(3, String.CASE_INSENSITIVE_ORDER);
		jTableCorridoi.setRowSorter(trs);


		// Saved values come back as plain objects and are cast to the map types formWindowClosing
		// writes.
		if (valoriSalvati.get("larghezzaCol")!=null){
			larghezzaCol = (Map<Integer,Integer>)valoriSalvati.get("larghezzaCol");
		}
		if (valoriSalvati.get("mapping")!=null){
			mapping = (Map<String,Integer>)valoriSalvati.get("mapping");
		}
		// When no widths were saved, larghezzaCol is null and the first get throws. The empty
		// catch then leaves the table with the mapping, if any, and its default widths. A saved
		// map with fewer entries than columns stops the loop the same way, keeping the widths
		// already applied.
		try{
			columnModel.setMapping(mapping);
			for (int x = 0; x < columnModel.getColumnCount(true); x++) {
				columnModel.getColumn(x, true).setPreferredWidth(larghezzaCol.get(x));
			}

		}catch(Exception e1){}

		// Each insert, removal or attribute change pushes the whole current text to the table
		// model's filter, so the filter follows the field after every keystroke.
		searchFieldFiltroStazione.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				tableModelCorridoi.setFiltro(searchFieldFiltroStazione.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				tableModelCorridoi.setFiltro(searchFieldFiltroStazione.getText());
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				tableModelCorridoi.setFiltro(searchFieldFiltroStazione.getText());
			}
		});
	}
	/**
	 * Builds the widgets, wires each button to its handler and lays them out. The table fills the
	 * top, the code type combo and the station search field sit beneath it, and the action buttons
	 * form the bottom row. Texts set here are placeholders that the constructor overwrites.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jButtonSalva = new JButton();
        jButtonNuovo = new JButton();
        jButtonElimina = new JButton();
        jButtonModifica = new JButton();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipiCodice = new JComboBox<>();
        searchFieldFiltroStazione = new SearchField();
        jButtonCreaDaFamiglia = new JButton();
        jScrollPane2 = new JScrollPane();
        jTableCorridoi = new RXTable();
        jButtonInverti = new JButton();
        jButtonCopia = new JButton();
        jButtonExport = new JButton();
        jButtonImport = new JButton();

        // The close box does nothing by itself; windowClosing calls formWindowClosing, which saves
        // settings, releases the interface and disposes the frame.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonSalva.setText("save");
        jButtonSalva.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonNuovo.setText("new");
        jButtonNuovo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonNuovoActionPerformed(evt);
            }
        });

        jButtonElimina.setText("del");
        jButtonElimina.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonEliminaActionPerformed(evt);
            }
        });

        jButtonModifica.setText("mod");
        jButtonModifica.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonModificaActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel1");

        // Uses the model built in the constructor, so the combo already holds the code types when
        // the layout is packed.
        jComboBoxTipiCodice.setModel(tipoCodiceComboBoxModel);
        jComboBoxTipiCodice.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTipiCodiceActionPerformed(evt);
            }
        });

        jButtonCreaDaFamiglia.setText("new tg");
        jButtonCreaDaFamiglia.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonCreaDaFamigliaActionPerformed(evt);
            }
        });

        // The table model is set here, but the constructor later replaces the column model and
        // adds the row sorter.
        jTableCorridoi.setModel(tableModelCorridoi);
        // Double clicks are forwarded to the modify handler.
        jTableCorridoi.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableCorridoiMouseClicked(evt);
            }
        });
        jScrollPane2.setViewportView(jTableCorridoi);

        jButtonInverti.setText("Invert");
        jButtonInverti.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonInvertiActionPerformed(evt);
            }
        });

        jButtonCopia.setText("cop");
        jButtonCopia.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonCopiaActionPerformed(evt);
            }
        });

        jButtonExport.setText("exp");
        jButtonExport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonExportActionPerformed(evt);
            }
        });

        jButtonImport.setText("imp");
        jButtonImport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonImportActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane2)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jLabelTipoCodice)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(searchFieldFiltroStazione, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonSalva)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 36, Short.MAX_VALUE)
                        .addComponent(jButtonNuovo)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCreaDaFamiglia)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonModifica)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonElimina)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCopia)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonInverti)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonImport)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonExport)))
                .addContainerGap())
        );

        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 312, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(searchFieldFiltroStazione, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelTipoCodice)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSalva)
                    .addComponent(jButtonElimina)
                    .addComponent(jButtonModifica)
                    .addComponent(jButtonNuovo)
                    .addComponent(jButtonCreaDaFamiglia)
                    .addComponent(jButtonInverti)
                    .addComponent(jButtonCopia)
                    .addComponent(jButtonExport)
                    .addComponent(jButtonImport))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

	/**
	 * Deletes every selected corridor after confirmation. Rows are handled from the highest
	 * selected view index down, so the rows still to process come before the one just removed, and
	 * the model reloads after each deletion.
	 */
	private void jButtonEliminaActionPerformed(ActionEvent evt) {
		if(jTableCorridoi.getSelectedRowCount()>0){
			// Deletion goes ahead only when the confirm dialog returns 11.
			int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("Corridoi.confermaElimina"), "" , 7);
			if (res != 11) {
				return;
			}

			int[] selRows = jTableCorridoi.getSelectedRows();
			for(int i = selRows.length - 1; i >= 0; i--){
				DatiCorridoioPannello datiCorridoio = tableModelCorridoi.getDatiCorridoio(jTableCorridoi.convertRowIndexToModel(selRows[i]));
				interfacciaOrario.getInfrastruttura().eliminaCorridoio(datiCorridoio.getCorridoio());
				tableModelCorridoi.ricaricaCorridoi();
			}
		}
		// Runs even when nothing was selected; the table then only repaints unchanged data.
		tableModelCorridoi.fireTableDataChanged();
	}

	/**
	 * The editor gets null as its corridor, which opens it for a new one, along with the code type
	 * selected at this moment. An existing editor, whether opened by new or by modify, is only
	 * shown again and keeps the code type it was created with.
	 */
	private void jButtonNuovoActionPerformed(ActionEvent evt) {
		if(creaCorridoio == null){
			tipoCodice = tipoCodiceComboBoxModel.getSelectedItem();
			creaCorridoio=new EditorCorridoio(trenoBase,null,this,tipoCodice);
		}
		creaCorridoio.setVisible(true);
	}

	/**
	 * Also called by close() with a null event. It hides and drops the editor, stores the code
	 * type ID, the frame state, the column mapping and the current column widths in the "Corridoi"
	 * saved values, then releases the interface taken in the constructor and disposes the frame.
	 * The column data are read before dispose. Example: three columns 120, 80 and 200 pixels wide
	 * are stored as {0=120, 1=80, 2=200}.
	 */
	private void formWindowClosing(WindowEvent evt) {
		if(creaCorridoio != null){
			creaCorridoio.setVisible(false);
			creaCorridoio = null;
		}
		tipoCodice=tipoCodiceComboBoxModel.getSelectedItem();
		Map<String,Object> valoriSalvati = trenoBase.getValoriSalvati("Corridoi");
		valoriSalvati.put("TipoCodice", tipoCodice.getID());
		SalvataggiFrame.salva(this,valoriSalvati);
		mapping = columnModel.getMapping();
		//trovo larghezze per salvare
		larghezzaCol=new HashMap<Integer,Integer>();
		for (int x = 0; x < columnModel.getColumnCount(true); x++) {
			larghezzaCol.put(x, columnModel.getColumn(x,true).getWidth());
		}
		valoriSalvati.put("larghezzaCol", larghezzaCol);
		valoriSalvati.put("mapping", mapping);
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	/**
	 * Editable timetables save common data and timetable together through PersistenzaHelper;
	 * otherwise only the corridors are saved through the interface.
	 */
	private void jButtonSalvaActionPerformed(ActionEvent evt) {
		if (interfacciaOrario.isEditabile()){
			PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
		} else {
			interfacciaOrario.salvaCorridoi();
		}
	}

	/**
	 * With no editor, opens one on the first selected row's corridor using the current code type.
	 * An existing editor that is still displayable is brought back. One that has been disposed is
	 * forgotten, so nothing is shown on this call and the next call creates a fresh editor.
	 */
	private void jButtonModificaActionPerformed(ActionEvent evt) {
		if(creaCorridoio==null){
			DatiCorridoioPannello datiCorridoio = tableModelCorridoi.getDatiCorridoio(jTableCorridoi.convertRowIndexToModel(jTableCorridoi.getSelectedRow()));
			creaCorridoio = new EditorCorridoio(trenoBase,datiCorridoio.getCorridoio(),this,tipoCodice);
			creaCorridoio.setVisible(true);
		}
		if(creaCorridoio!=null){
			if(creaCorridoio.isDisplayable()){
				creaCorridoio.setVisible(true);
			}else{
				creaCorridoio=null;
			}
		}
	}

	/**
	 * Creates a corridor from a stretch of a train's or a family's path chosen in a modal dialog.
	 * Trains are keyed by their number and families by their description, both ignoring case, so
	 * when two keys differ only in case only the last one put is kept. When there are neither
	 * trains nor families, nothing happens.
	 */
	private void jButtonCreaDaFamigliaActionPerformed(ActionEvent evt) {
		TreeMap<String, IDTreno> mapNomiTreni = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (IDTreno idt : interfacciaOrario.getTreni().getListaIDTreni()) {
			mapNomiTreni.put(interfacciaOrario.getTreni().getNumeroTreno(idt), idt);
		}
		Set<Integer> setIDFamiglie = interfacciaOrario.getFamiglie().getListaIDFamiglie();
		TreeMap<String,Integer> mapNomiFamiglie = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int idFamiglia : setIDFamiglie) {
			String descrizione = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
			mapNomiFamiglie.put(descrizione, idFamiglia);
		}

		if (mapNomiTreni.isEmpty() && mapNomiFamiglie.isEmpty()) {
			return;
		}

		// Existing corridor names are passed so the dialog can refuse a name that is already in
		// use.
		Set<String> nomiCorridoiProibiti = new HashSet<>();
		for(IDatiCorridoio dc : interfacciaOrario.getInfrastruttura().mapCorridoi().values()) {
			nomiCorridoiProibiti.add(dc.getNomeCorridoio());
		}

		//dialog per scegliere il treno o la famiglia da cui creare il corridoio
		CreaCorridoioDaTrenoOFamigliaDialog inDialog = new CreaCorridoioDaTrenoOFamigliaDialog(this, true, trenoBase, interfacciaOrario, testi, mapNomiTreni, mapNomiFamiglie, nomiCorridoiProibiti);
		// The dialog is created modal, so setVisible blocks until it closes and the getters below
		// read the user's choice.
		inDialog.setVisible(true);
		Object o = inDialog.getSelectedValue();
		String nomeCorridoio = inDialog.getNomeCorridoio();
		Integer daPassaggio = inDialog.getDaPassaggio();
		Integer aPassaggio = inDialog.getAPassaggio();
		// A missing choice, an empty name or a missing bound ends the action without changes.
		if(o == null || nomeCorridoio == null || nomeCorridoio.isEmpty() || daPassaggio == null || aPassaggio == null){
			return;
		}
		LinkedList<DatiCorridoioArco> ldca = new LinkedList<>();
		//CASO CORRIDOI CON TRENO
		if(o instanceof IDTreno) {
			IDTreno idt = (IDTreno) o;
			List<DatiPercorsoLocalita> dplList = interfacciaOrario.getTreni().getPercorso(idt);
			if(dplList == null) {
				return;
			}
			// Keeps arcs with passaggio from daPassaggio inclusive up to aPassaggio exclusive,
			// each using its passaggio as progressivo. The loop stops at the first stop at or past
			// aPassaggio, so the path must come in ascending passaggio order. Stops without an arc
			// are skipped. Example: daPassaggio 2 and aPassaggio 5 keep the arcs at passaggio 2, 3
			// and 4.
			for(DatiPercorsoLocalita dpl : dplList) {
				if(dpl.passaggio >= aPassaggio) {
					break;
				}
				if(dpl.datiPercorsoArco == null || dpl.passaggio < daPassaggio) {
					continue;
				}
				// Train paths carry no inverse arc, so it is looked up by geometry. A missing
				// inverse aborts the whole creation with a message naming the arc ID.
				DatiArco arcoInv = getArcoInverso(dpl.datiPercorsoArco.idArco);
				if(arcoInv == null) {
					TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Corridoi.arcoInversoMalformato"), dpl.datiPercorsoArco.idArco), 2);
					return;
				}
				DatiCorridoioArco dca = new DatiCorridoioArco();
				dca.idArco = dpl.datiPercorsoArco.idArco;
				dca.idArcoInverso = arcoInv.idArco;
				dca.progressivo = dpl.passaggio;
				ldca.add(dca);
			}
			//CASO CORRIDOI CON FAMIGLIA
		}else if(o instanceof Integer){
			Integer idFamiglia = (Integer) o;
			LinkedList<DatiFamigliaPercorsoLocalita> ldfpl = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
			// An empty family path ends the action without changes.
			if (ldfpl.isEmpty()) {
				return;
			}
			for(DatiFamigliaPercorsoLocalita dfpl : ldfpl) {
				if(dfpl.passaggio >= aPassaggio) {
					break;
				}
				if(dfpl.datiFamigliaPercorsoArco == null || dfpl.passaggio < daPassaggio) {
					continue;
				}
				DatiCorridoioArco dca = new DatiCorridoioArco();
				dca.idArco = dfpl.datiFamigliaPercorsoArco.idArco;
				dca.idArcoInverso = dfpl.datiFamigliaPercorsoArco.idArcoInverso;
				dca.progressivo = dfpl.passaggio;
				ldca.add(dca);
			}
		} else {
			// Any other selection type is ignored.
			return;
		}

		// Compares every pair of distinct steps (different progressivo) and refuses the corridor
		// when an arc appears twice, or when one step's arc is another step's inverse, meaning the
		// path runs over the same track in both directions. Example: step 3 on arc 10 and step 6
		// on arc 11, whose inverse is 10, are rejected by the second test. The check is quadratic
		// in the number of steps.
		for(DatiCorridoioArco datiCorridoioArco1 : ldca) {
			for(DatiCorridoioArco datiCorridoioArco2 : ldca) {
				if(datiCorridoioArco1.progressivo==datiCorridoioArco2.progressivo) {
					continue;
				}
				if(datiCorridoioArco1.idArco==datiCorridoioArco2.idArco){
					String nomeArco = interfacciaOrario.getInfrastruttura().mapArchi().get(datiCorridoioArco1.idArco).getDescrizione(tipoCodice);
					TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Corridoi.DoppioPassaggioPerarco"), nomeArco), 2);
					return;
				}
				if(datiCorridoioArco1.idArco==datiCorridoioArco2.idArcoInverso){
					String nomeArco = interfacciaOrario.getInfrastruttura().mapArchi().get(datiCorridoioArco1.idArco).getDescrizione(tipoCodice);
					TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Corridoi.DoppioPassaggioPerarco"), nomeArco), 2);
					return;
				}
			}
		}
		// creaNuovoCorridoio may return null, in which case no path is set; the table reloads
		// either way.
		IDatiCorridoio dcNew = interfacciaOrario.getInfrastruttura().creaNuovoCorridoio(nomeCorridoio);
		if(dcNew != null) {
			interfacciaOrario.getInfrastruttura().setPercorsoCorridoio(dcNew, ldca);
		}
		tableModelCorridoi.ricaricaCorridoi();
	}

	/**
	 * Ritorna l'arco inverso a quello specificato se esiste, null altrimenti.
	 * Un arco {@code arcoInv} è l'inverso dell'arco specificato se possiede la direzione opposta e lo stesso ID linea.
	 * @param idArco L'ID dell'arco da invertire.
	 * @return L'arco invertito se esiste, null altrimenti.
	 */
	private DatiArco getArcoInverso(int idArco) {
		// An unknown arc, or one without a line, has no inverse. Otherwise the search returns the
		// first arc, in the map's iteration order, on the same line with origin and destination
		// swapped. If several arcs qualify, that order decides which one is returned.
		DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
		if(da == null || da.idLinea == null) {
			return null;
		}
		//cerco l'arco che collega da.idLocalitaDestinazione con da.idLocalitaProvenienza
		for(DatiArco arcoInv : interfacciaOrario.getInfrastruttura().mapArchi().values() ) {
			if(arcoInv.idLinea == null || !arcoInv.idLinea.equals(da.idLinea)) {
				continue;
			}
			if(arcoInv.idLocalitaDestinazione != da.idLocalitaProvenienza) {
				continue;
			}
			if(arcoInv.idLocalitaProvenienza != da.idLocalitaDestinazione) {
				continue;
			}
			return arcoInv;
		}
		return null;
	}

	/**
	 * Changing the code type relabels the table; editors already open keep the code type they were
	 * created with.
	 */
	private void jComboBoxTipiCodiceActionPerformed(ActionEvent evt) {
		tipoCodice=tipoCodiceComboBoxModel.getSelectedItem();
		tableModelCorridoi.setTipoCodice(tipoCodice);
	}

	private void jTableCorridoiMouseClicked(MouseEvent evt) {
		if(evt.getClickCount()==2){
			jButtonModificaActionPerformed(null);
		}
	}

	/**
	 * Creates a new corridor named after the first selected one plus " (inverse)". It walks the
	 * original arcs from last to first, swaps each arc with its inverse and renumbers progressivo
	 * from 1. Example: steps 1:a/ai, 2:b/bi, 3:c/ci become 1:ci/c, 2:bi/b, 3:ai/a.
	 */
	private void jButtonInvertiActionPerformed(ActionEvent evt) {
		if(jTableCorridoi.getSelectedRowCount()>0){
			DatiCorridoioPannello datiCorridoio = tableModelCorridoi.getDatiCorridoio(jTableCorridoi.convertRowIndexToModel(jTableCorridoi.getSelectedRow()));
			String newName = datiCorridoio.getName().concat(" (inverse)");
			IDatiCorridoio dc = datiCorridoio.getCorridoio();
			LinkedList<DatiCorridoioArco> archiCorridoioOriginale = dc.getDatiCorridoioArchi();
			LinkedList<DatiCorridoioArco> archiCorridoioInverso = new LinkedList<DatiCorridoioArco>();
			DatiCorridoioArco arcoOriginale;
			DatiCorridoioArco arcoInverso;
			int progressivo = 1;
			for (Iterator<DatiCorridoioArco> iterator = archiCorridoioOriginale.descendingIterator(); iterator.hasNext();) {
				arcoOriginale = iterator.next();
				arcoInverso = new DatiCorridoioArco();
				arcoInverso.progressivo = progressivo++;
				arcoInverso.idArco = arcoOriginale.idArcoInverso;
				arcoInverso.idArcoInverso = arcoOriginale.idArco;
				archiCorridoioInverso.add(arcoInverso);
			}
			// bloccoRefresh is set only around creating the corridor and setting its path, and is
			// cleared before the explicit reload below.
			tableModelCorridoi.bloccoRefresh = true;
			IDatiCorridoio dcNew = interfacciaOrario.getInfrastruttura().creaNuovoCorridoio(newName);
			if(dcNew!=null) {
				interfacciaOrario.getInfrastruttura().setPercorsoCorridoio(dcNew, archiCorridoioInverso);
			}
			tableModelCorridoi.bloccoRefresh = false;
			tableModelCorridoi.ricaricaCorridoi();
		}
	}

	/**
	 * Copies the first selected corridor under a name not yet in use, keeping its arcs and inverse
	 * arcs in the same order with progressivo renumbered from 1.
	 */
	private void jButtonCopiaActionPerformed(ActionEvent evt) {
		if(jTableCorridoi.getSelectedRowCount()>0){
			DatiCorridoioPannello datiCorridoio = tableModelCorridoi.getDatiCorridoio(jTableCorridoi.convertRowIndexToModel(jTableCorridoi.getSelectedRow()));
			String baseName = datiCorridoio.getName().concat(" (copy)");
			String newName = baseName;
			int i = 1;
			// Names are compared trimmed and lower-cased, so "Main (copy)" clashes with " main
			// (COPY)". Example: with "A (copy)" and "A (copy) 2" taken, i goes from 1 to 2, "A
			// (copy) 2" is taken, then i becomes 3 and "A (copy) 3" is used.
			List<String> nomiCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi().values().stream().map(dc -> dc.getNomeCorridoio().trim().toLowerCase()).collect(Collectors.toList());
			while(nomiCorridoi.contains(newName.trim().toLowerCase())) {
				i++;
				newName = baseName + " " + i;
			}
			IDatiCorridoio dc = datiCorridoio.getCorridoio();
			LinkedList<DatiCorridoioArco> archiCorridoioOriginale = dc.getDatiCorridoioArchi();
			LinkedList<DatiCorridoioArco> archiCorridoioCopia = new LinkedList<DatiCorridoioArco>();
			DatiCorridoioArco arcoOriginale;
			DatiCorridoioArco arcoCopia;
			int progressivo = 1;
			for (Iterator<DatiCorridoioArco> iterator = archiCorridoioOriginale.iterator(); iterator.hasNext();) {
				arcoOriginale = iterator.next();
				arcoCopia = new DatiCorridoioArco();
				arcoCopia.progressivo = progressivo++;
				arcoCopia.idArco = arcoOriginale.idArco;
				arcoCopia.idArcoInverso = arcoOriginale.idArcoInverso;
				archiCorridoioCopia.add(arcoCopia);
			}
			IDatiCorridoio dcNew = interfacciaOrario.getInfrastruttura().creaNuovoCorridoio(newName);
			if(dcNew != null) {
				interfacciaOrario.getInfrastruttura().setPercorsoCorridoio(dcNew, archiCorridoioCopia);
			}
			tableModelCorridoi.ricaricaCorridoi();
		}
	}

	/**
	 * Writes the selected corridors to a semicolon-separated file with a header and one row per
	 * corridor arc: corridor name, progressivo, origin and destination descriptions in the current
	 * code type, arc ID, inverse arc ID and line description. The import handler reads columns 0
	 * to 3 and 6 of this layout.
	 */
	private void jButtonExportActionPerformed(ActionEvent evt) {
		List<Integer> corridoiSelezionati = new ArrayList<>();
		int nExport = 0;
		for(int row : jTableCorridoi.getSelectedRows()) {
			corridoiSelezionati.add(tableModelCorridoi.getDatiCorridoio(jTableCorridoi.convertRowIndexToModel(row)).getCorridoio().getID());
		}
		// With no selection an error is shown and no file dialog opens.
		if(corridoiSelezionati.isEmpty()) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("Corridoi.nessunCorridoioSelezionato"), testi.getString("Corridoi.errore"), 2);
			return;
		}
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setAcceptAllFileFilterUsed(false);
			SimpleFilter.configureMultipleFilters(fileChooser, new String[] {".csv"});
			if(fileChooser.showDialog(this, testi.getString("Corridoi.esporta")) != JFileChooser.APPROVE_OPTION)
				return;
			String fn = fileChooser.getSelectedFile().getCanonicalPath();
			// The .csv extension is added only when missing, checked ignoring case, so "out.CSV"
			// is kept as it is.
			if (!fn.toLowerCase().endsWith(".csv"))
				fn += ".csv";
			File f = new File(fn);
			// An existing file is overwritten only when the confirm dialog returns 11.
			if(f.exists()) {
				int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("Corridoi.sostituireFileEsistente"), testi.getString("Corridoi.sostituireFileEsistenteTitolo"), 9, 4);
				if (res != 11) {
					return;
				}
			}
			fw = new FileWriter(f);
			bw = new BufferedWriter(fw);
			bw.write("Corr;Prog;Orig;Dest;Edge;Inv.edge;Line\n");
			Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
			Map<Integer, HashSet<Integer>> mapArchiUscenti = new HashMap<>();
			for(DatiArco da : mapArchi.values()) {
				HashSet<Integer> sArco = mapArchiUscenti.get(da.idLocalitaProvenienza);
				if(sArco == null) {
					sArco = new HashSet<>();
					mapArchiUscenti.put(da.idLocalitaProvenienza, sArco);
				}
				sArco.add(da.idArco);
			}
			Map<Integer, DatiLinea> mapLinee = new HashMap<>(interfacciaOrario.getInfrastruttura().mapLinee());
			Map<Integer, DatiLocalita> mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
			Map<Integer, IDatiCorridoio> mapCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();
			// Corridors are written in the map's key order, not in the order they were selected;
			// nExport counts corridors, not rows.
			for(Integer idCorridoio : mapCorridoi.keySet()) {
				if(!corridoiSelezionati.contains(idCorridoio)) {
					continue;
				}
				nExport ++;
				IDatiCorridoio dc = mapCorridoi.get(idCorridoio);
				String nomeCorridoio = dc.getNomeCorridoio();
				// A null name is written as an empty first field.
				if(nomeCorridoio == null)
					nomeCorridoio = "";
				LinkedList<DatiCorridoioArco> corridoio = dc.getDatiCorridoioArchi();
				for (DatiCorridoioArco dca : corridoio) {
					String orig, dest, linea="";
					// Origin and destination are found through the arc map and the locality map; a
					// lookup that misses throws and ends the export with the generic error.
					orig = mapLocalita.get(mapArchi.get(dca.idArco).idLocalitaProvenienza).getDescrizione(tipoCodice);
					dest = mapLocalita.get(mapArchi.get(dca.idArco).idLocalitaDestinazione).getDescrizione(tipoCodice);
					// If the arc has no line or the line is unknown, the lookup throws and the
					// line field stays empty.
					try {
						linea = mapLinee.get(mapArchi.get(dca.idArco).idLinea).getDescrizione(tipoCodice);
					} catch (Exception e) { }
					bw.write(nomeCorridoio + ";" + dca.progressivo + ";" + orig + ";" + dest + ";" + dca.idArco + ";" + dca.idArcoInverso + ";" + linea + "\n");
				}
			}
		} catch (Exception e) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("Corridoi.erroreExport"), testi.getString("Corridoi.errore"), 2);
			return;
		} finally {
			// Closing the BufferedWriter flushes it and also closes the underlying FileWriter, so
			// the second close has no further effect and its errors are ignored.
			try { if(bw != null) bw.close(); } catch (Exception e) { }
			try { if(fw != null) fw.close(); } catch (Exception e) { }
		}
		TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Corridoi.exportCompletato"), nExport), testi.getString("Corridoi.exportCompletatoTitolo"), 3);
	}

	/**
	 * Reads a file in the export layout and creates one corridor per name, provided every row for
	 * that name checks out. A corridor with any bad row is skipped entirely and keeps the message
	 * of its first error. Rows must be grouped by corridor with progressivo 1, 2, 3 and so on, and
	 * each row's origin must equal the previous row's destination.
	 */
	private void jButtonImportActionPerformed(ActionEvent evt) {
		try {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setAcceptAllFileFilterUsed(false);
			SimpleFilter.configureMultipleFilters(fileChooser, new String[] {".csv"});
			if(fileChooser.showDialog(this, testi.getString("Corridoi.importa")) != JFileChooser.APPROVE_OPTION)
				return;
			File f = new File(fileChooser.getSelectedFile().getCanonicalPath());
			if(!f.exists()) {
				return;
			}
			BufferedReader br = new BufferedReader(new FileReader(f));
			String line = null;
			int oldProg = 0;
			String oldDest = null;
			Map<String, List<Integer>> mapCorridoi = new HashMap<>();
			Map<String, List<Integer>> mapCorridoiInv = new HashMap<>();
			List<DatiLinea> dlList = new ArrayList<DatiLinea>(interfacciaOrario.getInfrastruttura().mapLinee().values());
			Map<String, String> skippedCorridors = new HashMap<>();
			Map<String, String> skippedOrig = new HashMap<>();
			Map<String, String> skippedDest = new HashMap<>();
			Map<String, String> skippedLine = new HashMap<>();
			Map<Integer, DatiLocalita> mapLocalita=interfacciaOrario.getInfrastruttura().mapLocalita();
			// Skips the header row the export writes.
			br.readLine();
			while( (line = br.readLine()) != null) {
				// The -1 limit keeps trailing empty fields, so a row whose line column is empty
				// still yields seven fields and brIn[6] is the empty string.
				String[] brIn = line.split(";", -1);
				String nomeCorridoio = brIn[0];
				if(skippedCorridors.containsKey(nomeCorridoio)) {
					continue;
				}
				int prog = Integer.parseInt(brIn[1]);
				String orig = brIn[2];
				String dest = brIn[3];
				String progLine = brIn[6];
				// oldDest is the previous row's destination, whichever corridor that row belonged
				// to. For every row after a corridor's first, it must equal this row's origin or
				// the corridor is skipped.
				if(prog!=1&&oldDest!=null){
					//assicuro che le località di partenza e di arrivo di ogni arco siano contigue per lo stesso corridoio
					if (!oldDest.equals(orig)){
						skippedCorridors.put(nomeCorridoio, MessageFormat.format(testi.getString("Corridoi.erroreImportCorridoiArchiNonContigui"),prog,nomeCorridoio));
						continue;
					}
				}
				// A name for which getCorridoioDaNome finds an existing corridor is refused.
				if(interfacciaOrario.getInfrastruttura().getCorridoioDaNome(nomeCorridoio) != null) {
					skippedCorridors.put(nomeCorridoio, MessageFormat.format(testi.getString("Corridoi.erroreImportCorridoiNomeUsato"), nomeCorridoio));
					continue;
				}
				// The first row seen for a name must have progressivo 1; it opens empty direct and
				// inverse lists and resets the expected counter.
				if(!mapCorridoi.containsKey(nomeCorridoio)) {
					if(prog != 1) {
						skippedCorridors.put(nomeCorridoio, MessageFormat.format(testi.getString("Corridoi.erroreImportCorridoiProgressivaNuovaLinea"), nomeCorridoio));
						continue;
					}
					mapCorridoi.put(nomeCorridoio, new LinkedList<Integer>());
					mapCorridoiInv.put(nomeCorridoio, new LinkedList<Integer>());
					oldProg=0;
				}
				// Each row must carry the previous progressivo plus one. Example: rows 1, 2 and 4
				// of a corridor are accepted up to 2, and row 4 skips the corridor because 2+1 is
				// not 4.
				if(oldProg+1 != prog) {
					skippedCorridors.put(nomeCorridoio, MessageFormat.format(testi.getString("Corridoi.erroreImportCorridoiProgressivaNonConsecutiva"), nomeCorridoio));
					continue;
				}
				// Scans all arcs that have a line for a direct arc from orig to dest and an
				// inverse arc from dest to orig, matching locality descriptions in the current
				// code type. An arc whose line description equals the row's line reduces that
				// direction's set to itself and stops further matching there. The scan ends once
				// both directions match exactly. Example: arcs A to B on lines L1 and L2 with row
				// line L2 leave foundDir as the L2 arc alone; with row line L3, both stay and the
				// row fails.
				Set<Integer> foundDir = new HashSet<>();
				boolean exactDir = false;
				Set<Integer> foundInv = new HashSet<>();
				boolean exactInv = false;
				for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
					if(!exactDir && da.idLinea != null && interfacciaOrario.getInfrastruttura().mapLocalita().containsKey(da.idLocalitaProvenienza) && mapLocalita.get(da.idLocalitaProvenienza).getDescrizione(tipoCodice)!=null && mapLocalita.get(da.idLocalitaProvenienza).getDescrizione(tipoCodice).equals(orig) && mapLocalita.containsKey(da.idLocalitaDestinazione) && mapLocalita.get(da.idLocalitaDestinazione).getDescrizione(tipoCodice)!=null && mapLocalita.get(da.idLocalitaDestinazione).getDescrizione(tipoCodice).equals(dest)) {
						foundDir.add(da.idArco);
						for(DatiLinea dl : dlList) {
							if(dl.getID()==da.idLinea && dl.getDescrizione(tipoCodice)!=null && dl.getDescrizione(tipoCodice).equals(progLine)){
								foundDir.clear();
								foundDir.add(da.idArco);
								exactDir=true;
								break;
							}
						}
						if(exactDir && exactInv)
							break;
					}
					if(!exactInv && da.idLinea != null && interfacciaOrario.getInfrastruttura().mapLocalita().containsKey(da.idLocalitaProvenienza) && mapLocalita.get(da.idLocalitaProvenienza).getDescrizione(tipoCodice)!=null && mapLocalita.get(da.idLocalitaProvenienza).getDescrizione(tipoCodice).equals(dest) && mapLocalita.containsKey(da.idLocalitaDestinazione) && mapLocalita.get(da.idLocalitaDestinazione).getDescrizione(tipoCodice)!=null && mapLocalita.get(da.idLocalitaDestinazione).getDescrizione(tipoCodice).equals(orig)) {
						foundInv.add(da.idArco);
						for(DatiLinea dl : dlList) {
							if(dl.getID()==da.idLinea && dl.getDescrizione(tipoCodice)!=null && dl.getDescrizione(tipoCodice).equals(progLine)){
								foundInv.clear();
								foundInv.add(da.idArco);
								exactInv=true;
								break;
							}
						}
						if(exactDir && exactInv)
							break;
					}
				}
				// A row is accepted only with exactly one direct and one inverse arc. No
				// candidate, or several without a line match, skips the corridor and records the
				// row's origin, destination and line.
				if(foundDir.size()==1 && foundInv.size()==1) {
					mapCorridoi.get(nomeCorridoio).add(foundDir.iterator().next());
					mapCorridoiInv.get(nomeCorridoio).add(foundInv.iterator().next());
				} else {
					skippedCorridors.put(nomeCorridoio, MessageFormat.format(testi.getString("Corridoi.erroreImportCorridoiArcoNonTrovato"), orig, dest, progLine, nomeCorridoio));
					skippedOrig.put(nomeCorridoio, orig);
					skippedDest.put(nomeCorridoio, dest);
					skippedLine.put(nomeCorridoio, progLine);
				}
				// These are updated even after a failed row; later rows of a skipped corridor are
				// dropped at the top of the loop.
				oldProg=prog;
				oldDest=dest;
			}

			// Builds each remaining corridor with progressivo from 1, pairing the n-th direct arc
			// with the n-th inverse arc collected for it.
			for(String nomeCorr : mapCorridoi.keySet()) {
				if(skippedCorridors.containsKey(nomeCorr)) {
					continue;
				}
				List<Integer> listArchi = mapCorridoi.get(nomeCorr);
				LinkedList<DatiCorridoioArco> dcaList = new LinkedList<DatiCorridoioArco>();
				DatiCorridoioArco dca;
				int prog = 1;
				for(Integer idArco : listArchi) {
					dca = new DatiCorridoioArco();
					dca.idArco = idArco;
					dca.idArcoInverso = mapCorridoiInv.get(nomeCorr).get(prog-1);
					dca.progressivo = prog;
					dcaList.add(dca);
					prog++;
				}
				IDatiCorridoio dc = interfacciaOrario.getInfrastruttura().creaNuovoCorridoio(nomeCorr);
				if(dc != null) {
					interfacciaOrario.getInfrastruttura().setPercorsoCorridoio(dc, dcaList);
				}
			}
			// The summary receives the number created, the number skipped and the per-corridor
			// errors joined by newlines. The title and message type switch to the partial-import
			// variant when mapCorridoi holds more names than were skipped.
			if(!skippedCorridors.isEmpty()) {
				String errorMessage = "";
				for(String corrName : skippedCorridors.keySet()) {
					if(!errorMessage.isEmpty()) {
						errorMessage += "\n";
					}
					errorMessage += skippedCorridors.get(corrName);
				}
				TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Corridoi.erroreImportCorridoiArchiNonTrovati"), mapCorridoi.size()-skippedCorridors.size(), skippedCorridors.size(), errorMessage), (mapCorridoi.size()>skippedCorridors.size()) ? testi.getString("Corridoi.erroreImportParziale") : testi.getString("Corridoi.erroreImport"), (mapCorridoi.size()>skippedCorridors.size()) ? 4 : 2);
			} else {
				TrenoOptionPane.showMessageDialog(this, testi.getString("Corridoi.importCorridoiCompletato"), testi.getString("Corridoi.importCorridoiCompletatoTitolo"), 3);
			}
		} catch (Exception e) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("Corridoi.erroreImportGenerico"), testi.getString("Corridoi.erroreImport"), 2);
			e.printStackTrace();
			return;
		}
		tableModelCorridoi.ricaricaCorridoi();
	}

	/**
	 * Waits for the final selection event, then gathers idArco and idArcoInverso of every arc of
	 * the first selected corridor into a set and publishes it as a SelezioneArcoEvent. Example:
	 * arcs 10/11 and 12/13 give {10, 11, 12, 13}. Clearing the selection publishes nothing.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {
			return;
		}
		if (jTableCorridoi.getSelectedRowCount() > 0) {
			DatiCorridoioPannello datiCorridoio = tableModelCorridoi.getDatiCorridoio(jTableCorridoi.convertRowIndexToModel(jTableCorridoi.getSelectedRow()));
			List<DatiCorridoioArco> archiCorridoio = datiCorridoio.getCorridoio().getDatiCorridoioArchi();
			Set<Integer> selectedEdges = archiCorridoio.stream().flatMap(v -> Stream.of(v.idArco, v.idArcoInverso)).collect(Collectors.toSet());
			trenoBase.trenoMain.callEvent(SelezioneArcoEvent.class, selectedEdges);
		}
	}

	/**
	 * Has no effect for this window.
	 */
	@Override
	public void print() {}

	/**
	 * Same as pressing the save button.
	 */
	@Override
	public void save() {
		jButtonSalvaActionPerformed(null);
	}

	/**
	 * Same path as the window's close box, including saving the settings and disposing the frame.
	 */
	@Override
	public void close() {
		formWindowClosing(null);
	}

	/**
	 * Every refresh updates the save button; the table reloads only when the refresh reports
	 * modified corridors.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);

		if(dataRefreshedList.corridoiModificati != null) {
			tableModelCorridoi.ricaricaCorridoi();
		}
	}

	/**
	 * Refreshes the save button state on request, with the same call the constructor makes.
	 */
	@Override
	public void aggiornaBottoneSalva() {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
	}
}
