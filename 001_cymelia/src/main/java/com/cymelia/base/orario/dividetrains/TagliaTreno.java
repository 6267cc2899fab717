/*
 * Splits single trains and train families at a chosen location into consecutive pieces, creating
 * each piece as a new train or family that gets a slice of the route plus copies of the source's
 * attributes. The user fills the two text areas, by hand or through updateTrainsList and
 * updateTrainGroupsList, and picks a code type, which fills the location combo through
 * mapNomiLocalita. Pressing the button runs tagliaTreniSingoli and then tagliaFamiglie, each
 * inside its own action group of the timetable interface, and shows both summaries in one dialog.
 * The constructor restores the chosen code type and location, and closing the window saves them
 * again and releases the interface obtained in the constructor.
 */
package com.cymelia.base.orario.dividetrains;

import com.cymelia.base.TrainGroupsListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

@SuppressWarnings({"unused", "serial"})
public class TagliaTreno extends TrenoFrame implements TimetableRefreshable, TrainsListListener, TrainGroupsListListener {

	// Key under which this window's saved values are read in the constructor and written back in
	// formWindowClosing.
	private final String NOME_MODULO = "com.cymelia.base.orario.dividetrains.TagliaTreno";
	// Timetable interface the factory gives this frame in the constructor; formWindowClosing hands
	// it back with the same frame, and every read and edit goes through it.
	private InterfacciaOrario io;
	private final TipoCodiceComboBoxModel tipoCodiceModel;
	// Location name to location id for the selected code type. jComboBoxTipoCodiceItemStateChanged
	// rebuilds it, the TreeMap keeps the names sorted, and both cut methods and the save use it to
	// turn the selected combo text back into an id.
	private TreeMap<String, Integer> mapNomiLocalita; //la segnalo per riempirla dinamicamente
	private final TrenoBase tb;
	private ResourceBundle testi;

	public TagliaTreno(TrenoBase tb) {
		this.tb = tb;
		// Registers this frame with the factory, so formWindowClosing must release it with the
		// same frame.
		io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

		try {
			testi = ResourceBundle.getBundle("com.cymelia.base.orario.dividetrains.testi", TrenoMain.lingua);
			// A missing bundle, or a version string that differs from the running program,
			// terminates the whole JVM and not just this window.
			if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
				System.exit(0);
			}
		} catch (MissingResourceException e) {
			System.exit(0);
		}

		//prendo i valori salvati
		Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);

		// The model must exist before initComponents, which installs it in the code type combo.
		tipoCodiceModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());

		initComponents();

		setTitle(testi.getString("TagliaTreno.title"));
		jScrollPaneTreniSingoli.setToolTipText(testi.getString("TagliaTreno.treniSingoli"));
		((TitledBorder) jScrollPaneTreniSingoli.getBorder()).setTitle(testi.getString("TagliaTreno.treniSingoli"));
		jScrollPaneFamiglie.setToolTipText(testi.getString("TagliaTreno.famiglia"));
		((TitledBorder) jScrollPaneFamiglie.getBorder()).setTitle(testi.getString("TagliaTreno.famiglia"));

		jLabelStazione.setText(testi.getString("TagliaTreno.stazione"));
		jLabelTypeName.setText(testi.getString("TagliaTreno.tipoCodice"));
		jButtonTaglia.setText(testi.getString("TagliaTreno.dividi"));

		// Fills the location combo for the code type selected at start, replacing the placeholder
		// items set in initComponents; it returns at once if no type is selected.
		jComboBoxTipoCodiceItemStateChanged(null);

		//tipo codice
		if(valoriSalvati.containsKey("jComboBoxTipoCodice")) {
			// The type is restored before the location on purpose: selecting it fires the item
			// listener, which rebuilds the location list that the restore below searches.
			IDatiTipoCodice lastUsedTypeCode = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId((int) valoriSalvati.get("jComboBoxTipoCodice")); 
			if(lastUsedTypeCode != null) {
				jComboBoxTipoCodice.setSelectedItem(lastUsedTypeCode);
			} else {
				// A saved id that no longer resolves falls back to the first type.
				jComboBoxTipoCodice.setSelectedIndex(0);
			}
		}
		//stazione
		if(valoriSalvati.containsKey("jComboBoxLoc") && jComboBoxTipoCodice.getSelectedItem() != null) {
			// The saved location is an id, so it is turned back into a name under the currently
			// selected code type, because the combo holds names.
			String nomeLocalita = io.getInfrastruttura().getNomeLocalita((int) valoriSalvati.get("jComboBoxLoc"), tipoCodiceModel.getSelectedItemId());
			if(nomeLocalita != null) {
				jComboBoxLoc.setSelectedItem(nomeLocalita);
			} else {
				jComboBoxLoc.setSelectedIndex(0);
			}
		}

		//controllo le dimensioni e la posizione del salvataggio.
		SalvataggiFrame.carica(this, valoriSalvati);

	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		//DA FARE

	}

	@Override
	public void aggiornaBottoneSalva() {

	}

//<editor-fold defaultstate="collapsed" desc="Generated Code">
    // Variables declaration - do not modify
    private ButtonGroup buttonGroupBis;
    private JButton jButtonTaglia;
    private JComboBox<String> jComboBoxLoc;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JLabel jLabelStazione;
    private JLabel jLabelTypeName;
    private JScrollPane jScrollPaneFamiglie;
    private JScrollPane jScrollPaneTreniSingoli;
    private JSplitPane jSplitPane1;
    // Family patterns, read by getIDFamigliaDaNumeroGlobMultiplo in tagliaFamiglie and the list
    // listeners.
    private JTextArea jTextAreaFamiglie;
    // Train number patterns, read by getIDTrenoDaNumeroGlobMultiplo in both cut methods and in
    // updateTrainsList.
    private JTextArea jTextTreni;
   // End of variables declaration

   private void initComponents() {
      this.buttonGroupBis = new ButtonGroup();
      this.jComboBoxLoc = new JComboBox<>();
      this.jLabelStazione = new JLabel();
      this.jButtonTaglia = new JButton();
      this.jComboBoxTipoCodice = new JComboBox<>();
      this.jLabelTypeName = new JLabel();
      this.jSplitPane1 = new JSplitPane();
      this.jScrollPaneTreniSingoli = new JScrollPane();
      this.jTextTreni = new JTextArea();
      this.jScrollPaneFamiglie = new JScrollPane();
      this.jTextAreaFamiglie = new JTextArea();
      // The window never closes by itself; formWindowClosing saves the values, releases the
      // interface and disposes the frame.
      this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      this.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent evt) {
            formWindowClosing(evt);
         }
      });
      // Placeholder items, cleared by jComboBoxTipoCodiceItemStateChanged before the constructor
      // returns.
      this.jComboBoxLoc.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
      this.jLabelStazione.setText("Stazione");
      this.jButtonTaglia.setText("Taglia");
      this.jButtonTaglia.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            jButtonTagliaActionPerformed(evt);
         }
      });
      // Installs the model built in the constructor, which is why initComponents must run after
      // it.
      this.jComboBoxTipoCodice.setModel(tipoCodiceModel);
      this.jComboBoxTipoCodice.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent evt) {
            jComboBoxTipoCodiceItemStateChanged(evt);
         }
      });
      this.jLabelTypeName.setText("Type name");
      this.jSplitPane1.setDividerLocation(270);
      this.jScrollPaneTreniSingoli.setBorder(BorderFactory.createTitledBorder(null, "Treni singoli"));
      this.jTextTreni.setColumns(20);
      this.jTextTreni.setRows(5);
      this.jScrollPaneTreniSingoli.setViewportView(this.jTextTreni);
      this.jSplitPane1.setLeftComponent(this.jScrollPaneTreniSingoli);
      this.jScrollPaneFamiglie.setBorder(BorderFactory.createTitledBorder(null, "Famiglie"));
      this.jTextAreaFamiglie.setColumns(20);
      this.jTextAreaFamiglie.setRows(5);
      this.jScrollPaneFamiglie.setViewportView(this.jTextAreaFamiglie);
      this.jSplitPane1.setRightComponent(this.jScrollPaneFamiglie);
      GroupLayout layout = new GroupLayout(this.getContentPane());
      this.getContentPane().setLayout(layout);
      // The -2, -1, -2 triples are GroupLayout PREFERRED_SIZE, DEFAULT_SIZE and PREFERRED_SIZE, so
      // both combos keep their preferred width, and the stretchable 195 gap pushes the code type
      // controls and the button to the right.
      layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(this.jSplitPane1).addGroup(layout.createSequentialGroup().addComponent(this.jLabelStazione).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.jComboBoxLoc, -2, -1, -2).addPreferredGap(ComponentPlacement.RELATED, 195, Short.MAX_VALUE).addComponent(this.jLabelTypeName).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.jComboBoxTipoCodice, -2, -1, -2).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.jButtonTaglia))).addContainerGap()));
      layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(this.jSplitPane1, -1, 179, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(this.jComboBoxLoc, -2, -1, -2).addComponent(this.jLabelStazione).addComponent(this.jButtonTaglia).addComponent(this.jComboBoxTipoCodice, -2, -1, -2).addComponent(this.jLabelTypeName)).addContainerGap()));
      this.pack();
   }

// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
    //Metto i dati da salvare

	Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);

	// tipo codice
	valoriSalvati.put("jComboBoxTipoCodice", ((IDatiTipoCodice) jComboBoxTipoCodice.getSelectedItem()).getID());
	// stazione
	valoriSalvati.put("jComboBoxLoc", mapNomiLocalita.get(jComboBoxLoc.getSelectedItem().toString()));

	//salvo i dati
	SalvataggiFrame.salva(this, valoriSalvati);

//QUESTO UNO DEVE FARLO OBBLIGATORIAMENTE PER CHIUDERLO

	// bisogna liberare l'interfaccia orario
	InterfacciaOrarioFactory.releaseInterfacciaOrario(this);

	// Disposal comes only after the values are saved and the interface is released, because the
	// close operation set in initComponents leaves closing entirely to this handler.
	this.dispose();

    }//GEN-LAST:event_formWindowClosing

    // Joins the completion text and both summaries into one dialog, one per line.
    private void jButtonTagliaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonTagliaActionPerformed
	// Trains are cut before families, and each helper opens and commits its own action group, so
	// the two are committed separately.
	String msgTreniSingoli = tagliaTreniSingoli();
	String msgFamiglie = tagliaFamiglie();
	
	String opCompleted = testi.getString("TagliaTreno.operationCompleted");
	TrenoOptionPane.showMessageDialog(this, String.join("\n", opCompleted, msgTreniSingoli, msgFamiglie), 3);

    }//GEN-LAST:event_jButtonTagliaActionPerformed
    
    // Cuts each single train listed in jTextTreni at every intermediate pass through the selected
    // location. Cut points are taken in route order and the route length is added as a final end,
    // so each piece runs from the previous end to the next one, both inclusive, and the cut entry
    // both ends one piece and starts the next. The result reports trains cut against trains
    // examined.
    private String tagliaTreniSingoli() {
    		Collection<IDTreno> treni = new HashSet<>();

    		if(!jTextTreni.getText().trim().isEmpty()) {
    			// Only single trains are taken here, since trains inside a family are cut through
    			// their family in tagliaFamiglie; the HashSet drops duplicates coming from
    			// overlapping patterns.
    			treni.addAll(io.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextTreni.getText())
    					.stream()
    					.filter(IDTreno::isTrenoSingolo)
    					.collect(Collectors.toSet()));
    		}

    		int idLoc = mapNomiLocalita.get(jComboBoxLoc.getSelectedItem().toString());
		
		// mappa per i passaggi di taglio per ogni treno
		Map<IDTreno, List<Integer>> mapPassaggiTagli = new HashMap<>();
		
		// aggiungo i passaggi di taglio per ogni treno alla mappa
		for (IDTreno idT : treni) {
			// Every listed train gets an entry, possibly empty, so the lookup in the cutting loop
			// always finds one.
			mapPassaggiTagli.put(idT, new ArrayList<>());
			List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idT);
			for(DatiPercorsoLocalita dpl: percorso) {
				// The first and last entries are never cut points, because a cut there would leave
				// a one-entry piece. A 6-entry route passing the location at entries 1 and 4 gives
				// the single cut point 4.
				if(dpl.idLocalita == idLoc && dpl.passaggio > 1 && dpl.passaggio < percorso.size()) {
					mapPassaggiTagli.get(idT).add(dpl.passaggio);
				}
			}
		}

		int nTreniTagliati = 0;
		
		// percorsi dei treni dei nuovi pezzi (per andare di pari passo con i nuovi passaggi)
		Map<IDTreno, List<DatiPercorsoLocalita>> percorsiTreni = new HashMap<>();
		
		// All trains created below go into one action group, opened here and committed after the
		// loop, even when nothing is cut.
		io.getAzioniManager().iniziaGruppoAzioni();
		
		for (IDTreno idT : treni) {
			
			List<Integer> passaggiTaglio = mapPassaggiTagli.get(idT);
			
			// Trains with no intermediate pass through the location are left alone and not counted
			// as cut.
			if(!passaggiTaglio.isEmpty()) {
				
				int passStart = 1;
				int pezzoNumero = 0;
				
				List<Integer> passaggiFine = new ArrayList<>(passaggiTaglio);
				// Cut points [3] on a 6-entry route give the ends [3, 6], so the pieces are
				// entries 1..3 and 3..6.
				passaggiFine.add(io.getTreni().getPercorso(idT).size());
				
				String suffisso = "";
				Integer numeroSuffisso = null;
				
				// Looks for a suffix under which the checked piece names are all free, trying the
				// empty suffix first and then _2, _3 and so on; suffisso keeps the value from the
				// accepted round.
				while (true) {
					boolean isOk = true;
					for (int pezzo=1; pezzo<passaggiFine.size(); pezzo++) {
						suffisso = numeroSuffisso == null ? "" : "_"+numeroSuffisso;
						if(io.getTreni().getIDTrenoDaNumero(io.getTreni().getNumeroTreno(idT) + suffisso + "-" + pezzo + "°") != null) {
							isOk = false;
							break;
						}
					}
					// numeroSuffisso advances even on success, but only suffisso is used after the
					// loop.
					numeroSuffisso = numeroSuffisso == null ? 2 : numeroSuffisso+1;
					if(isOk) break;
				}
				
				// qua voglio creare tutte le copie con il percorso ridotto ai passaggi di taglio con gli stessi attributi del treno originale
				for (int passEnd:passaggiFine) {
					pezzoNumero++;
					
					// The source route is fetched once per train and reused for every piece of
					// that train.
					percorsiTreni.putIfAbsent(idT, new ArrayList<>(io.getTreni().getPercorso(idT)));
					List<DatiPercorsoLocalita> percorso = percorsiTreni.get(idT);
					
					// creo il percorso del treno
					LinkedList<DatiPercorsoLocalita> percorsoNuovo = new LinkedList<>();
					
					// creo il percorso tagliando ancora
					int newPass = 1;
					// Piece 3..6 copies source entries 3 to 6, list indexes 2 to 5, and renumbers
					// them 1 to 4.
					for (int pass=passStart;pass<=passEnd;pass++) {
						DatiPercorsoLocalita dpl = new DatiPercorsoLocalita(percorso.get(pass-1));
						dpl.passaggio = newPass;
						
						// se è il primo o l'ultimo e sono interpolati, li rimetto a inseriti
						if(dpl.orarioInterpolato && (pass == passStart || pass == passEnd)) {
							dpl.orarioInterpolato = false;
						}
						
						percorsoNuovo.add(dpl);
						newPass++;
					}

					try {
						
						//creo un nuovo treno
						IDTreno newIDT = io.getTreni().creaNuovoTreno();
						io.getTreni().setNomeTreno(newIDT, io.getTreni().getNomeTreno(idT));
						
						// The Roman piece number is appended and the result made unique: for train
						// 123 with an empty suffix, piece 2 becomes 123-II, or 123-II_2 if that
						// number is already taken.
						String trainNumber = getNuovoNumeroTreno(io.getTreni().getNumeroTreno(idT) + suffisso + "-" + getRomanNumeral(pezzoNumero));
						
						io.getTreni().setNumeroTreno(newIDT, trainNumber);
						
						io.getTreni().setPercorsoTreno(newIDT, percorsoNuovo);
						
						io.getTreni().setCategoriaTreno(newIDT, io.getTreni().getCategoriaTreno(idT));
						
						io.getTreni().setCollezioneTreno(newIDT, io.getTreni().getCollezioneTreno(idT));
						
						io.getTreni().setGestoreTreno(newIDT, io.getTreni().getGestoreTreno(idT));
						
						//periodicità
						LinkedList<DatiPeriodicitaTreno> dptList = io.getTreni().getPeriodicitaTreno(idT);
						TreeMap<Integer, DatiPeriodicitaTreno> newDptMap = new TreeMap<>();
						// li salvo in una mappa con la chiave = il passaggio
						for (DatiPeriodicitaTreno dpt: dptList) {
							//li faccio se il passaggio è prima della parte che lascio indietro
							if(dpt.daPassaggio < passEnd) {
								
								//se dpt.daPassaggio sarà 0 lo faccio passare a 1 (può essere già 1 se la differenza col passaggio di partenza è >1)
								int newDptPass = Math.max(dpt.daPassaggio - passStart + 1, 1);
								// Periodicity entries that start before passEnd are shifted by
								// passStart-1 and clamped to 1. With passStart 4, pass 1 gives
								// max(-2,1)=1, pass 3 gives max(0,1)=1 and pass 5 gives 2, while
								// with passEnd 6 an entry from pass 6 on is dropped. Entries that
								// clamp to the same key overwrite each other, so the last one in
								// the source list wins.
								newDptMap.put(newDptPass, 
										//se è una periodicità identifcata da un servizio setto quello
										dpt.idServizio != null ? 
										new DatiPeriodicitaTreno(newIDT, newDptPass, dpt.idServizio):
										//altrimenti ricreo una stringa numerica
										new DatiPeriodicitaTreno(newIDT, newDptPass, dpt.occorrenze)
								);
							}
						}
						// The TreeMap hands the entries over in ascending pass order.
						io.getTreni().setPeriodicitaTreno(newIDT, new LinkedList<>(newDptMap.values()));
						
						List<IDatiCambioComposizioneTreno> ldcc = io.getTreni().getComposizioneTreno(idT, false);
						TreeMap<Integer, IDatiComposizione> mapPassaggiComposizioni = new TreeMap<>();
						for (IDatiCambioComposizioneTreno dcc: ldcc) {
							if(dcc.getDaPassaggio() < passEnd) {
								// Same shift and clamp as for periodicity; the TreeMap keeps one
								// composition per new pass, the last one put.
								int newCompPass = Math.max(dcc.getDaPassaggio() - passStart + 1, 1);
								DatiCambioComposizioneTreno newDcc = new DatiCambioComposizioneTreno((DatiCambioComposizioneTreno) dcc);
								newDcc.setDaPassaggio(newCompPass);
								
								mapPassaggiComposizioni.put(newCompPass, dcc.getComposizioneModel());
							}
						}
						for (int p:mapPassaggiComposizioni.keySet()) {
							// Compositions are set one pass at a time, in ascending order.
							io.getTreni().setComposizioneTreno(newIDT, mapPassaggiComposizioni.get(p), p);
						}
						
					} catch (PermessiException | IllegalTrainNumberException | NoTrainSetDefinedException ex) {
						// A failure only shows the message, and the loop goes on to the next
						// piece; the train still counts as cut.
						TrenoOptionPane.showMessageDialog(this, ex.getMessage(), 2);
					}
					
					//setto il nuovo inizio col fine del treno precedente
					passStart = passEnd;
					
				}
				
				nTreniTagliati++;
				
			}
			
		}
		
		io.getAzioniManager().commitGruppoAzioni();
		
		// The message's two placeholders receive the number of trains cut and the number of trains
		// examined.
		return MessageFormat.format(testi.getString("TagliaTreno.trainsDivisionMessage"), nTreniTagliati, treni.size());
	}
	
	// Returns number if no train has it, otherwise the first free of number_2, number_3 and so on;
	// each try replaces the counter rather than extending the previous one.
	private String getNuovoNumeroTreno(String number) {
		String trainNumber = number;
		int i=2;
		while((io.getTreni().getIDTrenoDaNumero(trainNumber) != null)) {
			trainNumber = number + "_" + i;
			i++;
		}
		return trainNumber;
	}
	
	// Family counterpart of tagliaTreniSingoli, with the same cut points, inclusive piece ends,
	// suffix search and clamped pass shifting, applied to family routes and descriptions. Families
	// come from jTextAreaFamiglie and from the families of any group trains listed in jTextTreni.
	private String tagliaFamiglie() {
		//prendo le famiglie selezionate
		Collection<Integer> famiglie = new HashSet<>();
		
		//aggiungo le famiglie dalla prima lista
		if(!jTextAreaFamiglie.getText().trim().isEmpty()) {
			famiglie.addAll(io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(jTextAreaFamiglie.getText()));
		}
		
		//aggiungo le famiglie dei treni
		if(!jTextTreni.getText().trim().isEmpty()) {
			Collection<IDTreno> treni = io.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextTreni.getText());
			for(IDTreno idTreno: treni) {
				// Single trains are cut by tagliaTreniSingoli, so here only their families matter,
				// and a train with no family id is skipped.
				if(!idTreno.isTrenoSingolo() && idTreno.getIDFamiglia() != null) {
					famiglie.add(idTreno.getIDFamiglia());
				}
			}
		}
		
		int idLoc = mapNomiLocalita.get(jComboBoxLoc.getSelectedItem().toString());
		
		//mappa per i passaggi di taglio per ogni famiglia
		Map<Integer, List<Integer>> mapPassaggiTagli = new HashMap<>();
		
		for (int idF:famiglie) {
			mapPassaggiTagli.put(idF, new ArrayList<>());
			List<DatiFamigliaPercorsoLocalita> percorso = io.getFamiglie().getPercorsoFamiglia(idF);
			for (DatiFamigliaPercorsoLocalita dfpl:percorso) {
				// As for trains, the first and last route entries are never cut points.
				if(dfpl.idLocalita == idLoc && dfpl.passaggio > 1 && dfpl.passaggio < percorso.size()) {
					mapPassaggiTagli.get(idF).add(dfpl.passaggio);
				}
			}
		}
		
		int nFamiglieTagliate = 0;
		
		//percorsi dei treni dei nuovi pezzi (per andare di pari passo con i nuovi passaggi)
		Map<Integer, List<DatiFamigliaPercorsoLocalita>> percorsiTreni = new HashMap<>();
		
		io.getAzioniManager().iniziaGruppoAzioni();
		
		for (int idF:famiglie) {
			
			List<Integer> passaggiTaglio = mapPassaggiTagli.get(idF);
			
			if(!passaggiTaglio.isEmpty()) {
				
				int passStart = 1;
				int pezzoNumero = 0;
				List<Integer> passaggiFine = new ArrayList<>(passaggiTaglio);
				passaggiFine.add(io.getFamiglie().getPercorsoFamiglia(idF).size());
				
				String suffisso = "";
				Integer numeroSuffisso = null;
				
				// Same suffix search as for trains, checked against family descriptions.
				while (true) {
					boolean isOk = true;
					for (int pezzo=1; pezzo<passaggiFine.size(); pezzo++) {
						suffisso = numeroSuffisso == null ? "" : "_"+numeroSuffisso;
						if(io.getFamiglie().getFamigliaDaDescrizione(io.getFamiglie().getDescrizioneFamiglia(idF) + suffisso + "-" + pezzo + "°") != null) {
							isOk = false;
							break;
						}
					}
					numeroSuffisso = numeroSuffisso == null ? 2 : numeroSuffisso+1;
					if(isOk) break;
				}

				// qua voglio creare tutte le copie con il percorso ridotto ai passaggi di taglio con gli stessi attributi del treno originale
				for (int passEnd: passaggiFine) {
					pezzoNumero++;
					
					percorsiTreni.putIfAbsent(idF, new ArrayList<>(io.getFamiglie().getPercorsoFamiglia(idF)));
					List<DatiFamigliaPercorsoLocalita> percorso = percorsiTreni.get(idF);
					
					//creo il percorso del treno
					LinkedList<DatiFamigliaPercorsoLocalita> percorsoNuovo = new LinkedList<>();
					
					//creo il percorso tagliando ancora
					int newPass = 1;
					for (int pass=passStart;pass<=passEnd;pass++) {
						DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita(percorso.get(pass-1));
						dfpl.passaggio = newPass;
						
						//se è il primo o l'ultimo e sono interpolati, li rimetto a inseriti
						if(dfpl.orarioInterpolato && (pass == passStart || pass == passEnd)) {
							dfpl.orarioInterpolato = false;
						}
						
						percorsoNuovo.add(dfpl);
						newPass++;
					}
					
					try {
						
						//creo una nuova famiglia
						Integer newFamiglia = io.getFamiglie().creaNuovaFamiglia();
						
						// The four allungamenti flags are copied unchanged.
						io.getFamiglie().setAllungamentiCalcolati(newFamiglia, io.getFamiglie().isAllungamentiCalcolati(idF));
						io.getFamiglie().setAllungamentiObbligatori(newFamiglia, io.getFamiglie().isAllungamentiObbligatori(idF));
						io.getFamiglie().setAllungamentiPercentualiAdd(newFamiglia, io.getFamiglie().isAllungamentiPercentualiAdd(idF));
						io.getFamiglie().setAllungamentiPercentualiSupp(newFamiglia, io.getFamiglie().isAllungamentiPercentualiSupp(idF));
						
						// Buffer and RTC data are copied only when the source value is not null.
						if(io.getFamiglie().getBufferPrima(idF) != null) io.getFamiglie().setBufferPrima(newFamiglia, io.getFamiglie().getBufferPrima(idF));
						
						io.getFamiglie().setColoreFamiglia(newFamiglia, io.getFamiglie().getColoreFamiglia(idF));
						io.getFamiglie().setCommentoFamiglia(newFamiglia, io.getFamiglie().getCommentoFamiglia(idF));
						
						// The description is built like a train number, from source description,
						// suffix, '-' and Roman piece number, and made unique by
						// getNuovoNomeFamiglia.
						String descrizioneFamiglia = getNuovoNomeFamiglia(io.getFamiglie().getDescrizioneFamiglia(idF) + suffisso + "-" + getRomanNumeral(pezzoNumero));
						
						io.getFamiglie().setDescrizioneFamiglia(newFamiglia, descrizioneFamiglia);
						
						io.getFamiglie().setCadenzaFamiglia(newFamiglia, io.getFamiglie().getCadenzaFamiglia(idF));
						
						io.getFamiglie().setCategoriaFamiglia(newFamiglia, io.getFamiglie().getCategoriaFamiglia(idF));
						io.getFamiglie().setCollezioneFamiglia(newFamiglia, io.getFamiglie().getCollezioneFamiglia(idF));
						io.getFamiglie().setGestoreFamiglia(newFamiglia, io.getFamiglie().getGestoreFamiglia(idF));
						
						io.getFamiglie().setDatiCalcoloTDP(newFamiglia, io.getFamiglie().getDatiCalcoloTDP(idF));
						
						io.getFamiglie().setNumeroCorse(newFamiglia, io.getFamiglie().getNumeroCorse(idF));
						io.getFamiglie().setNumeroCorseSimmetrico(newFamiglia, io.getFamiglie().getNumeroCorseSimmetrico(idF));
						io.getFamiglie().setNumeroPrimoTreno(newFamiglia, io.getFamiglie().getNumeroPrimoTreno(idF));
						if(io.getFamiglie().getPartenzaPrimoTreno(idF) != null) {
							// The piece's first-train departure is the source value plus the
							// departure time at the piece's first entry, and the symmetric one
							// adds the arrival time at its last entry; with passStart 4 the
							// departure of source entry 4 is added.
							io.getFamiglie().setPartenzaPrimoTreno(newFamiglia, io.getFamiglie().getPartenzaPrimoTreno(idF) + percorso.get(passStart-1).oraPartenza);
						}
						if(io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idF) != null) {
							io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(newFamiglia, io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idF) + percorso.get(passEnd-1).oraArrivo);
						}
						
						// Every symmetry progressive of the source is set on the new family, one
						// call each.
						for (int progressivaSimmetria:io.getFamiglie().getProgressiveSimmetria(idF)) {
							io.getFamiglie().setProgressiveSimmetria(newFamiglia, progressivaSimmetria);
						}
						
						if(io.getFamiglie().getRTCTime(idF) != null) {
							io.getFamiglie().setRTCTimeAndFolder(newFamiglia, io.getFamiglie().getRTCTime(idF), io.getFamiglie().getRTCFolder(idF));
						}
						io.getFamiglie().setShiftSimmetrico(newFamiglia, io.getFamiglie().getShiftSimmetrico(idF));
						io.getFamiglie().setStepSomma(newFamiglia, io.getFamiglie().getStepSomma(idF));
						
						// The route is set after all the copied attributes.
						io.getFamiglie().setPercorsoFamiglia(newFamiglia, percorsoNuovo);
						
						//periodicità
						LinkedList<DatiPeriodicitaFamiglia> dpfList = io.getFamiglie().getPeriodicitaFamiglia(idF);
						TreeMap<Integer, DatiPeriodicitaFamiglia> newDpfMap = new TreeMap<>();
						//li salvo in una mappa con la chiave = il passaggio
						for (DatiPeriodicitaFamiglia dpf: dpfList) {
							//li faccio se il passaggio è prima della parte che lascio indietro
							if(dpf.daPassaggio < passEnd) {
								
								//se dpt.daPassaggio sarà 0 lo faccio passare a 1 (può essere già 1 se la differenza col passaggio di partenza è >1)
								int newDptPass = Math.max(dpf.daPassaggio - passStart + 1, 1);
								
								// Each family periodicity is rebuilt from idServizio only, with
								// the same clamp to 1 and the same rule that the last entry for a
								// key wins.
								DatiPeriodicitaFamiglia dpfNew = new DatiPeriodicitaFamiglia();
								dpfNew.idFamiglia = newFamiglia;
								dpfNew.daPassaggio = newDptPass;
								dpfNew.idServizio = dpf.idServizio;
								newDpfMap.put(newDptPass, dpfNew);
							}
						}
						// Each entry carries the new family id itself, so no family argument is
						// passed.
						io.getFamiglie().setPeriodicitaFamiglia(new LinkedList<>(newDpfMap.values()));
						
						List<IDatiCambioComposizioneFamiglia> ldcc = io.getFamiglie().getComposizioneFamiglia(idF);
						List<IDatiCambioComposizioneFamiglia> newComposizioni = new ArrayList<>();
						for (IDatiCambioComposizioneFamiglia dcc: ldcc) {
							if(dcc.getDaPassaggio() < passEnd) {
								int newCompPass = Math.max(dcc.getDaPassaggio() - passStart + 1, 1);
								// Compositions go into a plain list, one per qualifying source
								// entry, so entries clamped to the same pass are not merged.
								newComposizioni.add(new DatiCambioComposizioneFamiglia(newCompPass, null, dcc.getComposizione()));
							}
						}
						io.getFamiglie().setComposizioneFamiglia(newFamiglia, newComposizioni);
						
						//setto treni attivi e inattivi dei treni figli
						for (IDTreno idt:io.getFamiglie().getTreniFamiglia(idF)) {
							if(idt.getProgressivaTrenoFamiglia() != null) {
								io.getTreni().setTrenoAttivo(io.getFamiglie().getTrenoFamigliaDaProgressivaTrenoFamiglia(newFamiglia, idt.getProgressivaTrenoFamiglia()), io.getTreni().isTrenoAttivo(idt));
							} else if(idt.getProgressivaTrenoFamigliaSimmetrico() != null) {
								io.getTreni().setTrenoAttivo(io.getFamiglie().getTrenoFamigliaDaProgressivaTrenoFamigliaSimmetrico(newFamiglia, idt.getProgressivaTrenoFamigliaSimmetrico()), io.getTreni().isTrenoAttivo(idt));
							}
						}
						
					} catch (PermessiException | NumeroTrenoDuplicatoException | VincoloOrarioException | IllegalTrainNumberException ex) {
						// A failure only shows the message, and the loop goes on to the next
						// piece; the family still counts as cut.
						TrenoOptionPane.showMessageDialog(this, ex.getMessage(), 2);
					}
					
					//setto il nuovo inizio col fine del treno precedente
					passStart = passEnd;
					
				}
				
				nFamiglieTagliate++;
				
			}
			
		}

		io.getAzioniManager().commitGruppoAzioni();
		
		// The message's two placeholders receive the number of families cut and the number of
		// families examined.
		return MessageFormat.format(testi.getString("TagliaTreno.groupsDivisionMessage"), nFamiglieTagliate, famiglie.size());
	}
	
	// Returns name if no family has that description, otherwise the first free of name_2, name_3
	// and so on.
	private String getNuovoNomeFamiglia(String name) {
		String groupName = name;
		int i=2;
		while((io.getFamiglie().getFamigliaDaDescrizione(groupName) != null)) {
			groupName = name + "_" + i;
			i++;
		}
		return groupName;
	}
	
	// Greedy conversion. The LinkedHashMap keeps the values in descending insertion order, and
	// each step appends a symbol as many times as it fits and keeps the remainder. 14 gives X with
	// remainder 4, then IV, so XIV; 0 gives an empty string.
	private static String getRomanNumeral(int decimalNumber) {
		//creo map
		LinkedHashMap<String, Integer> roman_numerals = new LinkedHashMap<>();
		roman_numerals.put("M", 1000);
		roman_numerals.put("CM", 900);
		roman_numerals.put("D", 500);
		roman_numerals.put("CD", 400);
		roman_numerals.put("C", 100);
		roman_numerals.put("XC", 90);
		roman_numerals.put("L", 50);
		roman_numerals.put("XL", 40);
		roman_numerals.put("X", 10);
		roman_numerals.put("IX", 9);
		roman_numerals.put("V", 5);
		roman_numerals.put("IV", 4);
		roman_numerals.put("I", 1);
		String res = "";
		for(Map.Entry<String, Integer> entry : roman_numerals.entrySet()){
			int matches = decimalNumber/entry.getValue();
			res+=repeatStringNTimes(entry.getKey(), matches);
			decimalNumber = decimalNumber%entry.getValue();
		}
		return res;
	}

	// Returns null for a null s and an empty string when n is zero or negative.
	private static String repeatStringNTimes(String s, int n) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	// Rebuilds the location list for the selected code type, which discards the current location
	// choice. With no type selected it returns early and leaves mapNomiLocalita unchanged, so the
	// map is still null before the first fill. Swing item listeners also fire on deselection, so
	// one change can rebuild the list twice.
	private void jComboBoxTipoCodiceItemStateChanged(ItemEvent evt) {
		if (jComboBoxTipoCodice.getSelectedItem() == null) {
			return;
		}
		int idTC = tipoCodiceModel.getSelectedItemId();
		mapNomiLocalita = new TreeMap<String, Integer>(io.getInfrastruttura().getMapNomiLocalita(idTC));

		jComboBoxLoc.removeAllItems();
		for (String s : mapNomiLocalita.keySet()) {
			jComboBoxLoc.addItem(s);
		}
	}

	@Override
	public void updateTrainsList(String trainsList) {
		// prendo i treni selezionati
				Collection<IDTreno> treni = io.getTreni().getIDTrenoDaNumeroGlobMultiplo(trainsList);

				jTextTreni.setText(treni.stream()
						.filter(IDTreno::isTrenoSingolo)
						.map(t->io.getTreni().getNumeroTreno(t))
						.collect(Collectors.joining("\n")));

				// prendo le famiglie selezionate
				Set<Integer> famiglie = new LinkedHashSet<>();

				// aggiungo le famiglie dalla prima lista
				if (!jTextAreaFamiglie.getText().trim().isEmpty()) {
					famiglie.addAll(io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(jTextAreaFamiglie.getText()));
				}

				// aggiungo le famiglie dei treni
				for (IDTreno idTreno : treni) {
					if (!idTreno.isTrenoSingolo() && idTreno.getIDFamiglia() != null) {
						famiglie.add(idTreno.getIDFamiglia());
					}
				}

				jTextAreaFamiglie.setText(String.join("\n", famiglie.stream().map(i->io.getFamiglie().getDescrizioneFamiglia(i)).collect(Collectors.toList())));

	}
	
	// Adds the families matched by trainGroupsList to those already in the family area, keeping
	// their order and dropping duplicates, and rewrites the area as descriptions; the train area
	// is untouched.
	@Override
	public void updateTrainGroupsList(String trainGroupsList) {
		// prendo le famiglie selezionate
		Set<Integer> famiglie = new LinkedHashSet<>();

		// aggiungo le famiglie dalla prima lista
		if (!jTextAreaFamiglie.getText().trim().isEmpty()) {
			famiglie.addAll(io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(jTextAreaFamiglie.getText()));
		}

		famiglie.addAll(io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(trainGroupsList));

		jTextAreaFamiglie.setText(String.join("\n", famiglie.stream().map(i->io.getFamiglie().getDescrizioneFamiglia(i)).collect(Collectors.toList())));
		
	}

}
