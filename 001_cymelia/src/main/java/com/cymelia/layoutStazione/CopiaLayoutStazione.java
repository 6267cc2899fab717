/*
 * A modal dialog that replaces the current station's layout with a copy of another locality's
 * layout, taken from any scenario. The constructor fills the scenario and locality combos, and
 * changing the scenario reloads the locality list from a per-scenario cache. ok resolves the
 * selection and calls copia. copia reads the source data, either from the in-memory infrastructure
 * or from con. It checks that both stations have the same mix of incident arcs, deletes and
 * recreates the tracks, pairs source arcs with current arcs, and rebuilds the locality-arc data,
 * straight routes and station matrix through those id maps.
 */
package com.cymelia.layoutStazione;

import com.cymelia.fondamentali.DatiMatriceStazione;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

public class CopiaLayoutStazione extends javax.swing.JDialog 
{
	/**
	 * Localized strings for the labels, title and buttons; also passed to Generale.messaggio for
	 * the result message.
	 */
	ResourceBundle testi;
	/**
	 * Owner window and source of all state used here: the panel's current locality and code type,
	 * trenoBase's scenario and saved values, con for other scenarios, and interfacciaOrario for
	 * the live infrastructure.
	 */
	LayoutStazione layoutStazione;
	/**
	 * Stays false until the constructor has filled both combos, because filling and selecting
	 * combo items fires action events. jComboBoxScenarioActionPerformed returns at once while it
	 * is false.
	 */
	boolean inizializzato=false;

	/**
	 * Scenario description to id, sorted by description; the scenario combo shows the keys, and
	 * the selected text is turned back into an id through this map.
	 */
	TreeMap<String,Integer> mapScenari;
	/**
	 * Cache from scenario id to a case-insensitive map of locality description to locality, filled
	 * once per scenario the user selects.
	 */
	Map<Integer,TreeMap<String,DatiLocalita>> mapIdScenarioDescrizioneLocalita=new HashMap<Integer,TreeMap<String,DatiLocalita>>();
	
	/**
	 * Selects which description of each locality is shown and used as the key; localities with no
	 * description for this code type are left out of the lists.
	 */
	IDatiTipoCodice tipoCodice;;

	/**
	 * Creates new form CopiaLayoutStazione
	 */
	public CopiaLayoutStazione(LayoutStazione layoutStazione, boolean modal, ResourceBundle testi)
	{
		super(layoutStazione, modal);
		this.layoutStazione=layoutStazione;
		this.testi=testi;

		// Read before initComponents because the locality lists built below depend on it.
		tipoCodice=layoutStazione.layoutStazionePanel.tipoCodice;

		
		initComponents();

		jLabelScenario.setText(testi.getString("LayoutStazione.scenario"));		
		jLabelLocalita.setText(testi.getString("LayoutStazione.stazione"));

		
		this.setTitle(testi.getString("LayoutStazione.copiaDaTitolo"));

		jButtonOk.setText(testi.getString("Generic.OK"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		
		//popolo gli scenari
		mapScenari=new TreeMap<String,Integer>(layoutStazione.con.leggiScenari());
		//riempio la combo box degli scenari con una lista ordinata
		for(Map.Entry<String,Integer> e:mapScenari.entrySet())
		{
			jComboBoxScenario.addItem(e.getKey());
		}
		
		//seleziono lo scenario corrisponde a quello in cui sono
		//lo ottengo dal treno base, quindi il mio ultimo scenario
		jComboBoxScenario.setSelectedItem(layoutStazione.trenoBase.datiScenario.descrizione);
		
		//popolo anche le localita con lo stesso tipo di codice, ordinati per descrizione, per selezionare l'ultimo scenario
		TreeMap<String,DatiLocalita> mapDescrizioniLocalita=new TreeMap<String,DatiLocalita>(String.CASE_INSENSITIVE_ORDER);
		// The current scenario's localities come from the in-memory infrastructure, not from con.
		// With CASE_INSENSITIVE_ORDER, two descriptions that differ only by case share one key,
		// and the later put wins.
		for (DatiLocalita dl:layoutStazione.interfacciaOrario.getInfrastruttura().mapLocalita().values())
		{
			if (dl.getDescrizione(tipoCodice)!=null)
				mapDescrizioniLocalita.put(dl.getDescrizione(tipoCodice),dl);
		}
		// Seeds the cache so that selecting the current scenario never queries con.
		mapIdScenarioDescrizioneLocalita.put(layoutStazione.trenoBase.datiScenario.idScenario,mapDescrizioniLocalita);
		jComboBoxLocalita.removeAllItems();
		for(Map.Entry<String, DatiLocalita> e:mapDescrizioniLocalita.entrySet())
			jComboBoxLocalita.addItem(e.getKey());
		
		// The same saved-values entry is written by ok, so the last scenario used survives between
		// openings of this dialog.
		Map<String,Object> valoriSalvati=layoutStazione.trenoBase.getValoriSalvati("CopiaLayoutStazione");

		// A saved scenario overrides the default chosen from trenoBase. If the saved description
		// is no longer in the combo, setSelectedItem leaves the current selection as it is.
		if(valoriSalvati.containsKey("ultimoScenario"))
			jComboBoxScenario.setSelectedItem(valoriSalvati.get("ultimoScenario"));
		
		String nome= layoutStazione.layoutStazionePanel.datiLocalitaCorrente.getDescrizione(tipoCodice);
		jComboBoxLocalita.setSelectedItem(nome);
		
		inizializzato=true;
		// Called by hand once inizializzato is true, so that the locality combo matches whichever
		// scenario ended up selected.
		jComboBoxScenarioActionPerformed(null);

		// A null argument centres the dialog on the screen.
		this.setLocationRelativeTo(null);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
    {

        jButtonAnnulla = new javax.swing.JButton();
        jButtonOk = new javax.swing.JButton();
        jComboBoxScenario = new javax.swing.JComboBox<>();
        jComboBoxLocalita = new javax.swing.JComboBox<>();
        jLabelScenario = new javax.swing.JLabel();
        jLabelLocalita = new javax.swing.JLabel();

        // The close button does not dispose directly; windowClosing routes through annulla, the
        // same path as the cancel button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                formWindowClosing(evt);
            }
        });

        jButtonAnnulla.setText("jButton1");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jButtonOk.setText("jButton2");
        jButtonOk.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonOkActionPerformed(evt);
            }
        });

        jComboBoxScenario.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jComboBoxScenarioActionPerformed(evt);
            }
        });

        jLabelScenario.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelScenario.setText("jLabel1");

        jLabelLocalita.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelLocalita.setText("jLabel2");

        // Both combos are fixed at 280 pixels wide and the locality label at 170, while the OK and
        // cancel buttons are pushed to opposite edges.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOk)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(jLabelScenario, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jComboBoxScenario, javax.swing.GroupLayout.PREFERRED_SIZE, 280, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(jLabelLocalita, javax.swing.GroupLayout.PREFERRED_SIZE, 170, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jComboBoxLocalita, javax.swing.GroupLayout.PREFERRED_SIZE, 280, javax.swing.GroupLayout.PREFERRED_SIZE)))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelScenario)
                    .addComponent(jComboBoxScenario, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxLocalita, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelLocalita))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAnnulla)
                    .addComponent(jButtonOk))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt)
    {
    	annulla();
    }

    private void jButtonOkActionPerformed(java.awt.event.ActionEvent evt)
    {
    	ok();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt)
    {
    	annulla();	
    }

    private void jComboBoxScenarioActionPerformed(java.awt.event.ActionEvent evt)
    {
    	// Ignores the events fired while the constructor is still filling the combos.
    	if(!inizializzato)
    		return;
    	// The selected description is mapped back to its id; the combo only holds keys of
    	// mapScenari, so the lookup finds an entry.
    	int idScenario=mapScenari.get(jComboBoxScenario.getSelectedItem().toString());
    	
    	// Cache hit: the list is rebuilt from the stored map without touching con.
    	if(mapIdScenarioDescrizioneLocalita.get(idScenario)!=null)
    	{
			jComboBoxLocalita.removeAllItems();
        	for(Map.Entry<String, DatiLocalita> e:mapIdScenarioDescrizioneLocalita.get(idScenario).entrySet())
    			jComboBoxLocalita.addItem(e.getKey());
    	}
    	else
    	{
    		// Cache miss: the scenario's localities are read through con with the ordered locality
    		// types and the station load factors, filtered by code type like in the constructor,
    		// then cached under the scenario id.
    		TreeMap<String,DatiLocalita> mapDescrizioniLocalita=new TreeMap<String,DatiLocalita>(String.CASE_INSENSITIVE_ORDER);
    		for(DatiLocalita dl:layoutStazione.con.listaLocalita(idScenario, layoutStazione.interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati(),layoutStazione.interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor()))
    		{
				if (dl.getDescrizione(tipoCodice)!=null)
					mapDescrizioniLocalita.put(dl.getDescrizione(tipoCodice),dl);
    		}
			mapIdScenarioDescrizioneLocalita.put(idScenario,mapDescrizioniLocalita);
			jComboBoxLocalita.removeAllItems();
        	for(Map.Entry<String, DatiLocalita> e:mapDescrizioniLocalita.entrySet())
    			jComboBoxLocalita.addItem(e.getKey());
    	}
    	
    }

    void ok()
    {
    	//trovo la localita a partire da scnario e descrizione
    	int idScenario=mapScenari.get(jComboBoxScenario.getSelectedItem().toString());
    	// The cached map for this scenario exists because the combo listener has already run for
    	// the selected scenario; the locality is found by its displayed description.
    	DatiLocalita dl=mapIdScenarioDescrizioneLocalita.get(idScenario).get(jComboBoxLocalita.getSelectedItem().toString());

    	//copio
    	copia(jComboBoxScenario.getSelectedItem().toString(),dl);
    	
    	//salvo l'ultimo scenario
    	Map<String,Object> valoriSalvati=layoutStazione.trenoBase.getValoriSalvati("CopiaLayoutStazione");

    	// Stores the description string, which the constructor later restores with
    	// setSelectedItem. ok does not dispose the dialog itself: copia disposes it on success,
    	// while on a mismatch or a null locality the dialog stays open.
    	valoriSalvati.put("ultimoScenario", jComboBoxScenario.getSelectedItem());
    }
    
	protected void copia(String scenario,DatiLocalita dl)
	{
		// No locality resolved: nothing is changed and the dialog stays open.
		if(dl==null)
			return;
		int idScenario=mapScenari.get(scenario);
		//prendo da scenario e località le info da copiare
		
		int errore=-1;
		
		// Target of the copy: the locality currently shown in the panel.
		int idLocalita=layoutStazione.layoutStazionePanel.datiLocalitaCorrente.idLocalita;
		
		//dati da copiare
		Map<Integer,DatiArcoLocalita> mapDatiArcoLocalitaOth;
		Map<Integer,DatiBinario> mapDatiBinarioOth;
		Set<DatiItinerarioDrittaStazione> setDatiItinerariDrittaStazioneOth;
		Set<DatiItinerarioDrittaBivio> setDatiItinerariDrittaBivioOth;
		MatriciStazione msOth;
		Map<Integer,DatiArco> mapArchiOth;

		
		//in base alla localita di partenza, accedo ai dati correttamente
		if(idScenario==layoutStazione.trenoBase.datiScenario.idScenario)
		{
			//se mi sto copiando da me stesso, esco direttamente
			if(dl.idLocalita==layoutStazione.layoutStazionePanel.datiLocalitaCorrente.idLocalita)
			{dispose();return;}
			//accedo ai dati in memoria
			mapDatiArcoLocalitaOth = layoutStazione.interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaIndet(dl.idLocalita);
			layoutStazione.interfacciaOrario.getInfrastruttura().mapMarciapiedi(dl.idLocalita);
			mapDatiBinarioOth = layoutStazione.interfacciaOrario.getInfrastruttura().getBinariStazione(dl.idLocalita);
		    setDatiItinerariDrittaStazioneOth=layoutStazione.interfacciaOrario.getInfrastruttura().getItinerariDrittaStazione(dl.idLocalita);
		    setDatiItinerariDrittaBivioOth=layoutStazione.interfacciaOrario.getInfrastruttura().getItinerariDrittaBivio(dl.idLocalita);
		    msOth=layoutStazione.interfacciaOrario.getInfrastruttura().getMatriciStazione(dl.idLocalita);
			// A copy of the live arc map is needed because the filter loop below removes entries
			// through its iterator; on the live map that would delete arcs from the
			// infrastructure.
			mapArchiOth = new HashMap<Integer,DatiArco>(layoutStazione.interfacciaOrario.getInfrastruttura().mapArchi());
		}
		else
		{
			// For another scenario, every structure is read from con by the source locality id.
			mapDatiArcoLocalitaOth=layoutStazione.con.leggiDatiArcoLocalita(dl.idLocalita);
			
			Map<Integer,DatiMarciapiede> mapDatiMarciapiedeOth=new HashMap<Integer,DatiMarciapiede>();
			for(DatiMarciapiede dm:layoutStazione.con.leggiMarciapiedi(dl.idLocalita))
				mapDatiMarciapiedeOth.put(dm.idMarciapiede, dm);
				
			mapDatiBinarioOth=layoutStazione.con.leggiBinariStazione(dl.idLocalita);
		    setDatiItinerariDrittaStazioneOth=layoutStazione.con.leggiDatiItinerariDrittaStazione(dl.idLocalita);
		    setDatiItinerariDrittaBivioOth=layoutStazione.con.leggiDatiItinerariDrittaBivio(dl.idLocalita);
		    msOth=layoutStazione.con.leggiMatriciStazione(dl.idLocalita);

			// All arcs of the other scenario are loaded, then cut down to the source's incident
			// arcs by the loop below.
			mapArchiOth = layoutStazione.con.mapArchi(idScenario,layoutStazione.interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati());
		}

		//controllo se la stazione matcha
		int binariSempliceOth=0;
		int binariDoppioDxOth=0;
		int binariDoppioSxOth=0;
		int archiUscitaOth=0;
		// Keeps only arcs touching the source locality and counts them by type and direction. One
		// arc can add to several type counters if its type reports more than one flag. Example:
		// arc A is simple and leaves dl, and arc B is right-hand and enters dl; the counts are
		// simple 1, right 1, left 0, outgoing 1.
		for(Iterator<Map.Entry<Integer, DatiArco>> iEIDA = mapArchiOth.entrySet().iterator(); iEIDA.hasNext();)
		{
			Map.Entry<Integer, DatiArco> eida=iEIDA.next();
			if(eida.getValue().idLocalitaDestinazione!=dl.idLocalita && eida.getValue().idLocalitaProvenienza!=dl.idLocalita)
			{iEIDA.remove();continue;}
			DatiTipoDiArco.TipoDiArco tda=eida.getValue().getTipo().getTipo();
			if(tda.isSemplice())
				binariSempliceOth++;
			if(tda.isDestra())
				binariDoppioDxOth++;
			if(tda.isSinistra())
				binariDoppioSxOth++;
			if(eida.getValue().idLocalitaProvenienza==dl.idLocalita)
				archiUscitaOth++;
		}
		
		//controllo che i tipi collegamento corrispondano, e servendo i nuovi arcoLocalita, se sono lo stesso numero
		if(mapDatiArcoLocalitaOth.size()!=mapArchiOth.size())
		{
			errore=7;
			new Generale().messaggio(layoutStazione,dl,errore,testi,layoutStazione.layoutStazionePanel.tipoCodice);
			return;
		}
		

		//per avere le stesse tipologie di binari con lo stesso numero
		//conto quanti archi incidenti ci sono della stessa tipologia
		int binariSemplice=0;
		int binariDoppioDx=0;
		int binariDoppioSx=0;
		int archiUscita=0;
		
		// The current station's incident arcs, kept for pairing with the source arcs below.
		HashSet<DatiArco> setArchi=new HashSet<DatiArco>();
		
		// The same counting as for the source, run over the current scenario's in-memory arcs and
		// the target locality.
		for(DatiArco da:layoutStazione.interfacciaOrario.getInfrastruttura().mapArchi().values())
		{
			if(da.idLocalitaDestinazione==idLocalita || da.idLocalitaProvenienza==idLocalita)
			{
				setArchi.add(da);
				DatiTipoDiArco.TipoDiArco tda=da.getTipo().getTipo();
				if(tda.isSemplice())
					binariSemplice++;
				if(tda.isDestra())
					binariDoppioDx++;
				if(tda.isSinistra())
					binariDoppioSx++;
				if(da.idLocalitaProvenienza==idLocalita)
					archiUscita++;
			}
		}
		
		// All four counters must match. For example, a source with 2 outgoing arcs cannot be
		// copied onto a station with 1, even when the totals are equal. Both checks run before
		// anything is deleted, so a mismatch leaves the station unchanged.
		if(binariSemplice!=binariSempliceOth || binariDoppioDx!=binariDoppioDxOth || binariDoppioSx!=binariDoppioSxOth || archiUscita!=archiUscitaOth)
		{
			errore=7;
			new Generale().messaggio(layoutStazione,dl,errore,testi,layoutStazione.layoutStazionePanel.tipoCodice);
			return;
		}
		

		//cancello tutto quello che c'è in stazione
		
		Set<DatiBinario> setBinariDaCancellare=new HashSet<DatiBinario>(layoutStazione.interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita).values());
		for(DatiBinario db:setBinariDaCancellare)
			layoutStazione.interfacciaOrario.getInfrastruttura().eliminaBinario(idLocalita, db.idBinario);

		
		//binari
		//vecchio, nuovo
		Map<Integer,Integer> corrispondenzeBinari=new HashMap<Integer,Integer>();
		// Each source track is recreated on the target with the same length, positions and
		// description maps; the new id comes from aggiungiBinario.
		for(DatiBinario db:mapDatiBinarioOth.values())
		{
			//creo il nuovo binario, e lo aggiungo
			DatiBinario dbNew=new DatiBinario(true);
			
			dbNew.idLocalita=idLocalita;
			dbNew.lunghezza=db.lunghezza;
			dbNew.posizioneAsseStazione=db.posizioneAsseStazione;
			dbNew.posizione=db.posizione;
			
			dbNew.mappaDescrizioniBinario.putAll(db.mappaDescrizioniBinario);
			dbNew.mappaDescrizioniSegnaleSx.putAll(db.mappaDescrizioniSegnaleSx);
			dbNew.mappaDescrizioniSegnaleDx.putAll(db.mappaDescrizioniSegnaleDx);
			
			// The returned object is used because it holds the id assigned on insertion, which the
			// old-to-new map records.
			dbNew= layoutStazione.interfacciaOrario.getInfrastruttura().aggiungiBinario(dbNew,false);

			//appoggiato per controllare dopo
			corrispondenzeBinari.put(db.idBinario,dbNew.idBinario);
		}


		//ricordo archi (vecchio , nuovo) idArco
		Map<Integer,DatiArco> corrispondenzeArchi=new HashMap<Integer,DatiArco>();
		//archi
		HashSet<Integer> archiUsati=new HashSet<Integer>();
		// Arcs are paired only by direction and in iteration order of two HashSets, not by type or
		// neighbour. The count checks above ensure the totals and the outgoing counts match.
		for(DatiArco daOth:mapArchiOth.values())
		{
			//arco in uscita dalla localita di origine: lo abbino a un arco in uscita dalla localita corrente
			if(daOth.idLocalitaProvenienza==dl.idLocalita)
			{
				// First unused outgoing arc of the current station; archiUsati keeps a current arc
				// from being paired twice. Example: source outgoing arcs 10 and 11 and current
				// outgoing arcs 20 and 21 give 10 to the first of 20 or 21 met in setArchi, and 11
				// to the other.
				for(DatiArco da:setArchi)
				{
					if(da.idLocalitaProvenienza==idLocalita)
					{
						if(!archiUsati.contains(da.idArco))
						{
							corrispondenzeArchi.put(daOth.idArco,da);
							archiUsati.add(da.idArco);
							break;
						}
					}
				}
			}
			else
			{
			//se sto riuendo elementi di detinazione, al contrario!
				for(DatiArco da:setArchi)
				{
					// Incoming source arcs are paired the same way with incoming current arcs.
					if(da.idLocalitaDestinazione==idLocalita)
					{
						if(!archiUsati.contains(da.idArco))
						{
							corrispondenzeArchi.put(daOth.idArco,da);
							archiUsati.add(da.idArco);
							break;
						}
					}
				}
			}
		}
		
		//archi localita
		HashSet<DatiArcoLocalita> archiLocalitaNew=new HashSet<DatiArcoLocalita>();
		// Each source locality-arc record is copied, then moved to the target locality and to the
		// current arc paired with its source arc.
		for(DatiArcoLocalita dal:mapDatiArcoLocalitaOth.values())
		{
			DatiArcoLocalita dalNew=new DatiArcoLocalita(dal);
			dalNew.idLocalita=idLocalita;
			
			final int idAO=dal.idArco;
			dalNew.idArco=corrispondenzeArchi.get(idAO).idArco;
			
			archiLocalitaNew.add(dalNew);
		}
		
		// The whole set is handed over in one call for the target locality.
		layoutStazione.interfacciaOrario.getInfrastruttura().modificaDatiArcoLocalita(idLocalita,archiLocalitaNew);

		
		//itinerari stazione e bivio
		for(DatiItinerarioDrittaStazione dids:setDatiItinerariDrittaStazioneOth)
		{
			// Each straight station route keeps its shape, with the arc and the track replaced by
			// their counterparts on the target.
			int idArco=corrispondenzeArchi.get(dids.idArco).idArco;
			int idBinarioStazione=corrispondenzeBinari.get(dids.idBinarioStazione);

			layoutStazione.interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(idLocalita, Collections.singleton(idArco),idBinarioStazione);
		}

		for(DatiItinerarioDrittaBivio didb:setDatiItinerariDrittaBivioOth)
		{
			// Both ends of each straight junction route are remapped through the arc pairing.
			int idArcoIngresso=corrispondenzeArchi.get(didb.idArcoIngresso).idArco;
			int idArcoUscita=corrispondenzeArchi.get(didb.idArcoUscita).idArco;

			layoutStazione.interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaBivio(idLocalita,Collections.singleton(idArcoIngresso),Collections.singleton(idArcoUscita));
		}

		// Source matrix entries are added to the target station's existing matrices.
		MatriciStazione msNew=layoutStazione.interfacciaOrario.getInfrastruttura().getMatriciStazione(idLocalita);
		
		for(DatiMatriceStazione dms:msOth.iteratoreDati())
		{
			//recupero i nuovi archi
			DatiArco daIn=corrispondenzeArchi.get(dms.idArcoIngresso);
			DatiArco daOut=corrispondenzeArchi.get(dms.idArcoUscita);
			
			// A null arc in the source entry stays null; any other arc and the track are
			// translated through the id maps.
			msNew.aggiungiSceltaBinario(daIn==null?null:daIn.idArco,daOut==null?null:daOut.idArco, dms.tipoPassaggio, dms.priorita, corrispondenzeBinari.get(dms.idBinarioStazione));
		}
		
		// On this path errore is still -1, while both mismatch checks above pass 7 before
		// returning.
		new Generale().messaggio(layoutStazione,dl,errore,testi,layoutStazione.layoutStazionePanel.tipoCodice);
		dispose();
		
	}





	/**
	 * Cancel and window close: nothing has been changed, so the dialog is only disposed.
	 */
	void annulla()
    {dispose();}
    
    // Variables declaration
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonOk;
    private javax.swing.JComboBox<String> jComboBoxLocalita;
    private javax.swing.JComboBox<String> jComboBoxScenario;
    private javax.swing.JLabel jLabelLocalita;
    private javax.swing.JLabel jLabelScenario;
    // End of variables declaration

}
