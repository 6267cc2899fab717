/*
 * Shows, for one station picked by name, the shunting moves of the trains that pass through it and
 * lets the user edit that station's list of depots. The constructor gets a timetable interface
 * from InterfacciaOrarioFactory, restores the saved code type, builds the name-to-id maps from the
 * infrastructure and installs a sortable ManovreTableModel. Pressing Aggiorna reads the station's
 * trains, routes, train pairings and moves, then hands them all to the table model. The code-type
 * combo box drives the language of every name. The selected station id, the maps and tipoCodice
 * are shared by all handlers. Closing saves the frame state and releases the interface.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiTipoCodice;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.TableRowSorter;

public class Manovre extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

	/**
	 * Localised strings taken from TrenoBase; every visible label, title and dialog text is read
	 * from here.
	 */
	private ResourceBundle testi;
	private TrenoBase trenoBase;

	private InterfacciaOrario interfacciaOrario;

	/**
	 * Routes through the selected station, replaced on each Aggiorna and passed to the table
	 * model.
	 */
	private Set<DatiPercorsoLocalita> listaDatiPercorso;
	private Set<IDTreno> setTreni;
	private Map<Integer, DatiLocalita> mapDatiLocalita;
	/**
	 * Station names (under the current code type) mapped to locality ids; refilled by
	 * aggiornaNomiStazione.
	 */
	private HashMap<String, Integer> mapNomiLocalitaConSegnaliPartenza;
	/**
	 * Names of every locality that has a description under the current code type, stations or not,
	 * mapped to their ids; all name lookups from combo boxes and dialogs go through this map.
	 */
	private HashMap<String, Integer> mapNomiLocalita;
	private IDatiTipoCodice tipoCodice;

	/**
	 * Id of the station last loaded with Aggiorna; 0 until then, so the depot handlers return
	 * early unless 0 is a real key of mapDatiLocalita.
	 */
	private int idLocalitaSelezionata = 0;
	private int idDepositoSelezionato = 0;
	private ManovreTableModel manovreTableModel;
	private TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
	private javax.swing.JButton jButtonAggiorna;
	private javax.swing.JButton jButtonAggiungiDeposito;
	private javax.swing.JButton jButtonRimuoviDeposito;
	private javax.swing.JButton jButtonSalva;
	private javax.swing.JComboBox<String> jComboBoxStazione;
	private javax.swing.JComboBox jComboBoxTipiCodice;
	private javax.swing.JComboBox<String> jComboDepositi;
	private javax.swing.JLabel jLabelDepositi;
	private javax.swing.JLabel jLabelLocalita;
	private javax.swing.JLabel jLabelTipoCodice;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JSeparator jSeparator2;
	private javax.swing.JTable jTableManovre;

    /**
     * Builds only the widgets: testi, interfacciaOrario, the maps and the table model stay null,
     * and the null check in the code-type listener keeps that listener inert.
     */
    public Manovre() {
        initComponents();
    }

	public Manovre(TrenoBase tb) {
		testi = tb.testi;
		trenoBase = tb;

		// The interface is obtained per frame and must be released with
		// releaseInterfacciaOrario(this) on close, as formWindowClosing does.
		interfacciaOrario = InterfacciaOrarioFactory
				.getInterfacciaOrario(tb, this);
		listaDatiPercorso = new HashSet<DatiPercorsoLocalita>();
		tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(interfacciaOrario
				.getDatiComuni().getDatiTipiCodice().getTipiCodice());
		
		initComponents();
		
		// Done right after initComponents, because jButtonSalva does not exist before it.
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
		jComboBoxTipiCodice.setModel(tipoCodiceComboBoxModel);

		setTitle(testi.getString("Manovre.titolo"));

		jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
		jLabelLocalita.setText(testi.getString("Manovre.localita"));
		jButtonAggiorna.setText(testi.getString("Manovre.aggiorna"));
		jButtonSalva.setText(testi.getString("Manovre.salva"));
		jLabelDepositi.setText(testi.getString("Manovre.depositi"));
		jButtonAggiungiDeposito.setText(testi.getString("Manovre.aggiungiDeposito"));
		jButtonRimuoviDeposito.setText(testi.getString("Manovre.rimuoviDeposito"));

		Map<String, Object> valoriSalvati = tb.getValoriSalvati("Manovre");
		SalvataggiFrame.carica(this, valoriSalvati);
		
		// TipoCodice may have been stored as a String (by Aggiorna) or as an Integer (on close);
		// going through toString then parseInt accepts both, and a missing value selects id 0.
		int idTipoCodice = valoriSalvati.get("TipoCodice") != null ? Integer
				.parseInt(valoriSalvati.get("TipoCodice").toString()) : 0;
		tipoCodiceComboBoxModel.setSelectedItemId(idTipoCodice);
		
		// Must run before aggiornaNomiStazione and the table model, which both read tipoCodice.
		tipoCodice = tipoCodiceComboBoxModel.getSelectedItem();
		mapDatiLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
		mapNomiLocalitaConSegnaliPartenza = new HashMap<String, Integer>();
		mapNomiLocalita = new HashMap<String, Integer>();
		// Fills the station combo and both name maps; mapDatiLocalita must already be set here,
		// since the loop iterates it.
		aggiornaNomiStazione();
		
		new ExcelAdapter(jTableManovre);
		manovreTableModel = new ManovreTableModel(testi);
		// Replaces the placeholder model built in initComponents.
		jTableManovre.setModel(manovreTableModel);
		manovreTableModel.selezionaTipoCodice(tipoCodice);
		// Gives the table Delete-key clearing of the selected cells.
		ManovreKL kl = new ManovreKL(jTableManovre);
		jTableManovre.addKeyListener(kl);
		
		TableRowSorter<ManovreTableModel> trs = new TableRowSorter<ManovreTableModel>(
				manovreTableModel);
		// Column 0 is ordered with ComparatoreNumeroTreno instead of plain string order; the other
		// columns use the sorter's defaults.
		trs.setComparator(0, new ComparatoreNumeroTreno<String>(true));
		jTableManovre.setRowSorter(trs);
	}

    /**
     * Builds and lays out the widgets. Every placeholder text and the four-row table model set
     * here are replaced by the full constructor.
     */
    private void initComponents() {

        jLabelLocalita = new javax.swing.JLabel();
        jComboBoxStazione = new javax.swing.JComboBox<>();
        jLabelDepositi = new javax.swing.JLabel();
        jComboDepositi = new javax.swing.JComboBox<>();
        jButtonAggiungiDeposito = new javax.swing.JButton();
        jButtonRimuoviDeposito = new javax.swing.JButton();
        jLabelTipoCodice = new javax.swing.JLabel();
        jComboBoxTipiCodice = new javax.swing.JComboBox<>();
        jButtonAggiorna = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        jSeparator2 = new javax.swing.JSeparator();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableManovre = new RXTable();
        jButtonSalva = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // Closing goes through formWindowClosing so that settings are saved and the interface is
        // released before disposal.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelLocalita.setText("locccccccccccccc");

        jLabelDepositi.setText("dposssssssss");

        jComboDepositi.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboDepositiActionPerformed(evt);
            }
        });

        jButtonAggiungiDeposito.setText("jButton1");
        jButtonAggiungiDeposito.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAggiungiDepositoActionPerformed(evt);
            }
        });

        jButtonRimuoviDeposito.setText("jButton2");
        jButtonRimuoviDeposito.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRimuoviDepositoActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("tipo codice");

        jComboBoxTipiCodice.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jButtonAggiorna.setText("jButton1");
        jButtonAggiorna.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAggiornaActionPerformed(evt);
            }
        });

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jTableManovre.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null, null},
                {null, null, null, null, null},
                {null, null, null, null, null},
                {null, null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4", "Title 5"
            }
        ));
        // Cell selection with multiple intervals lets the user pick scattered cells, which
        // ManovreKL then clears together.
        jTableManovre.setCellSelectionEnabled(true);
        jTableManovre.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(jTableManovre);

        jButtonSalva.setText("jButton1");
        jButtonSalva.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, 542, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelDepositi, javax.swing.GroupLayout.PREFERRED_SIZE, 107, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboDepositi, javax.swing.GroupLayout.PREFERRED_SIZE, 174, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jButtonAggiungiDeposito, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE)
                            .addComponent(jButtonRimuoviDeposito, javax.swing.GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE)))
                    .addComponent(jSeparator2, javax.swing.GroupLayout.DEFAULT_SIZE, 530, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 530, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jLabelTipoCodice, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelLocalita, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jComboBoxTipiCodice, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxStazione, 0, 195, Short.MAX_VALUE))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonAggiorna)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonSalva)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelLocalita)
                    .addComponent(jComboBoxStazione, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAggiorna)
                    .addComponent(jButtonSalva))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonAggiungiDeposito)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelDepositi)
                    .addComponent(jButtonRimuoviDeposito)
                    .addComponent(jComboDepositi, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

	/**
	 * Events fired while the constructor is still setting the model and selection, before
	 * mapDatiLocalita is assigned, are ignored. Order matters: aggiornaNomiStazione rereads
	 * tipoCodice from the model, and the depot list and the table then use that new value.
	 */
	private void jComboBoxTipiCodiceItemStateChanged(java.awt.event.ItemEvent evt) {
		if (mapDatiLocalita != null) {
			aggiornaNomiStazione();
			aggiornaListaDepositi();
			manovreTableModel.selezionaTipoCodice(tipoCodice);
		}
	}

	private void jButtonAggiornaActionPerformed(java.awt.event.ActionEvent evt) {
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("Manovre");
		// Stored as a String here; the constructor's parsing accepts it.
		valoriSalvati.put("TipoCodice", Integer.toString(tipoCodice.getID()));
		// The station name is looked up in mapNomiLocalita, which holds every station name too,
		// because aggiornaNomiStazione puts stations in both maps.
		idLocalitaSelezionata = mapNomiLocalita.get(jComboBoxStazione.getSelectedItem().toString());
		// Trains through the station are read first, because the route query needs that set.
		setTreni = interfacciaOrario.getViste().leggiDatiTrenoDaLocalita(idLocalitaSelezionata, null);
		listaDatiPercorso = interfacciaOrario.getViste().leggiDatiPercorsoDaLocalita(setTreni, idLocalitaSelezionata);
		aggiornaListaDepositi();
		aggiornaManovre();
	}

	/**
	 * Asks for a depot of the loaded station, chosen among all locality names (not only stations),
	 * and records it in the infrastructure.
	 */
	private void jButtonAggiungiDepositoActionPerformed(
			java.awt.event.ActionEvent evt) {
		
		// Nothing is done until a station has been loaded with Aggiorna.
		if (!mapDatiLocalita.containsKey(idLocalitaSelezionata))
			return;

		String nomeLoc = mapDatiLocalita.get(idLocalitaSelezionata).getDescrizione(tipoCodice);
		
		LinkedList<String> temp = new LinkedList<String>(mapNomiLocalita.keySet());
		Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
		// The choices are sorted case-insensitively and the station's own name is preselected.
		String res = (String) TrenoOptionPane.showInputDialog(
				this, 
				MessageFormat.format(testi.getString("Manovre.depositoDi"), nomeLoc), 
				"", 
				5, 
				null, 
				temp.toArray(), 
				nomeLoc);
		
		// Cancelling gives res == null; mapNomiLocalita never holds a null key (null descriptions
		// are skipped), so idDeposito is null and nothing is added. Picking the station itself is
		// rejected by the second test, which unboxes idDeposito and compares values.
		Integer idDeposito = mapNomiLocalita.get(res);
		if (idDeposito != null && idDeposito != idLocalitaSelezionata)
			interfacciaOrario.getInfrastruttura().aggiungiDeposito(idLocalitaSelezionata, idDeposito);
		
		// Refreshed even when nothing was added.
		aggiornaListaDepositi();
	}

	private void jButtonRimuoviDepositoActionPerformed(
			java.awt.event.ActionEvent evt) {

		// Needs both a loaded station and a selected depot.
		if (!mapDatiLocalita.containsKey(idLocalitaSelezionata)
				|| jComboDepositi.getSelectedItem() == null)
			return;

		idDepositoSelezionato = mapNomiLocalita.get(jComboDepositi
				.getSelectedItem().toString());
		
		// eliminaDeposito returning false is shown as the "deposit in use" warning; the combo is
		// then left as it is.
		boolean error = !interfacciaOrario.getInfrastruttura().eliminaDeposito(
						idLocalitaSelezionata, idDepositoSelezionato);
		
		if (error) {
			TrenoOptionPane.showMessageDialog(this,
											  testi.getString("Manovre.depositoInUso"), 
											  "",
											  TrenoOptionPane.WARNING_MESSAGE);
		} else {
			aggiornaListaDepositi();
		}
	}

	/**
	 * Fires on every change to the combo's contents, including removeAllItems and addItem in
	 * aggiornaListaDepositi; the null check skips the moment when the list is empty.
	 */
	private void jComboDepositiActionPerformed(java.awt.event.ActionEvent evt) {
		Object o = jComboDepositi.getSelectedItem();
		if (o == null)
			return;
		
		idDepositoSelezionato = mapNomiLocalita.get(o.toString());
	}

	private void formWindowClosing(java.awt.event.WindowEvent evt) {
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("Manovre");
		// Stored as an Integer; the constructor accepts this form too.
		valoriSalvati.put("TipoCodice", tipoCodice.getID());
		SalvataggiFrame.salva(this, valoriSalvati);
		// After this call the frame must not touch interfacciaOrario any more, so dispose comes
		// last.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		this.dispose();
	}

	private void jButtonSalvaActionPerformed(java.awt.event.ActionEvent evt) {
		save();
	}

	/**
	 * Rebuilds the station combo and both name maps in the names of the current code type. A
	 * locality with no description under that code type is left out of everything. When two
	 * localities share a description, the later one in iteration order wins in the maps, while the
	 * combo lists the name twice.
	 */
	private void aggiornaNomiStazione() {
		
		// Cleared before the null check, so with no code type selected the combo stays empty.
		jComboBoxStazione.removeAllItems();
		
		tipoCodice = tipoCodiceComboBoxModel.getSelectedItem();
		if (tipoCodice == null) {
			return;
		}
		
		// Stays empty unless the loaded station is still a station with a name under the new code
		// type; in that case it keeps the selection, e.g. id 12 loaded, switching code type
		// reselects id 12's new name.
		String localitaSelezionata = "";
		mapNomiLocalitaConSegnaliPartenza.clear();
		mapNomiLocalita.clear();
		LinkedList<String> temp = new LinkedList<String>();
		Iterator<DatiLocalita> iDL = mapDatiLocalita.values().iterator();
		
		while (iDL.hasNext()) {
			DatiLocalita dl = iDL.next();
			String s = dl.getDescrizione(tipoCodice);
			
			if (s == null)
				continue;
			
			// only stations are offered in the station combo box
			if (interfacciaOrario.getInfrastruttura().isStazione(dl.idLocalita))
			{
				temp.add(s);
				mapNomiLocalitaConSegnaliPartenza.put(s, dl.idLocalita);
				if (idLocalitaSelezionata == dl.idLocalita)
					localitaSelezionata = s;
			}
			
			mapNomiLocalita.put(s, dl.idLocalita);
		}
		
		Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
		Iterator<String> iS = temp.iterator();
		while (iS.hasNext()) {
			String s = iS.next();
			jComboBoxStazione.addItem(s);
			if (s.equals(localitaSelezionata))
				jComboBoxStazione.setSelectedItem(s);
		}
	}

	/**
	 * Lists the depots of the loaded station by their names under the current code type, sorted
	 * case-insensitively; a null depot set leaves the combo empty, and depots with no name under
	 * this code type are skipped.
	 */
	private void aggiornaListaDepositi() {
		jComboDepositi.removeAllItems();
		
		LinkedList<String> temp = new LinkedList<String>();
		Set<Integer> setDepositi = interfacciaOrario.getInfrastruttura().getDepositiLocalita(idLocalitaSelezionata);
		if (setDepositi != null) {
			Iterator<Integer> iID = setDepositi.iterator();
			
			while (iID.hasNext()) {
				int idDep = iID.next();
				// Depot ids are looked up in mapDatiLocalita, the same infrastructure map, so
				// every id returned by getDepositiLocalita is expected to be a key there.
				DatiLocalita dl = mapDatiLocalita.get(idDep);
				String s = dl.getDescrizione(tipoCodice);
				if (s != null)
					temp.add(s);
			}
			
			Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
			Iterator<String> iT = temp.iterator();
			while (iT.hasNext())
				jComboDepositi.addItem(iT.next());
		}
	}

	/**
	 * For each train pairing at the loaded station, collects its shunting moves into one list,
	 * then hands routes, pairings and moves to the table model in a single call, which rebuilds
	 * the table.
	 */
	private void aggiornaManovre() {
		Set<DatiTrenoCorrispondente> setGiroTreni = interfacciaOrario.getManovre().getGiroTreniLoc(idLocalitaSelezionata);
		List<DatiManovra> listaDatiManovra = new LinkedList<DatiManovra>();
		Iterator<DatiTrenoCorrispondente> iDTC = setGiroTreni.iterator();
		
		while (iDTC.hasNext()) {
			DatiTrenoCorrispondente dtc = iDTC.next();
			Set<DatiManovra> setDM = interfacciaOrario.getManovre().getManovre(dtc.getIDCorrispondenza());
			listaDatiManovra.addAll(setDM);
		}

		manovreTableModel.usaDati(listaDatiPercorso, interfacciaOrario, mapDatiLocalita, setGiroTreni, listaDatiManovra);
	}

	public void print() {
		
	}

	public void save() {
		PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
	}

	/**
	 * Passes a null event, which formWindowClosing never reads.
	 */
	public void close() {
		formWindowClosing(null);
	}

	/**
	 * Only the save button is refreshed; the table keeps its data until Aggiorna is pressed again.
	 */
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
	}

	public void aggiornaBottoneSalva() {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
	}

}
