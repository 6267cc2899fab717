/*
 * Shows a timetable graph of one corridor with historical run data drawn over planned train paths:
 * delay bands, mean and median runs, secondary delays and trains that ran without a plan. Most
 * package setters cast the content layer to LayerContenutoStoricoTracce, pass it data, draw flags,
 * colours or widths, and often call repaint. aggiornaContenutoStoricoTracce loads planned paths
 * and run data either from an InterfacciaFile or from the timetable interface plus the database,
 * derives statistics through TracceCircolato and hands all results to the layer; the days, train
 * ids, taglioCode, percentuali and data sources must be set before it runs. The popup menus
 * remember the clicked train and open child windows, which are kept so updateTrainsList and
 * aggiornaSottoGrafici can forward later changes to them.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.base.orario.EditorOrarioFamiglia;
import com.cymelia.base.orario.EditorOrarioTreno;
import com.cymelia.circolato.CircolatoMain;
import com.cymelia.circolato.CircolatoSenzaPianificato;
import com.cymelia.circolato.StatisticheCorridoio;
import com.cymelia.circolato.StatisticheStazione;
import com.cymelia.circolato.TimeIntervalSource;
import com.cymelia.circolato.analisiHeadway.AnalisiHeadway;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.IDTrenoFile;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.orari.Rete;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.ritardisecondari.LettoreRitardiSecondari;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.TimeInterval;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Passes itself as `this` to the child windows it opens, and receives train-list updates as a
 * TrainsListListener.
 */
@SuppressWarnings("serial")
public class StoricoTracce extends OrarioGraficoBase implements		TimeIntervalSource, TrainsListListener {

	/**
	 * Day numbers passed to TracceCircolato for run data and secondary delays; null until
	 * setListaGiorni is called.
	 */
	private Set<Integer> setGiorni;

	/**
	 * Null means data comes from the timetable interface; non-null switches loading, the train
	 * menu and train-number lookup to file mode.
	 */
	private InterfacciaFile interfacciaFile;

	// Id del treno su cui e' stato chiamato il menu'
	private IDTreno idTreno = null;

	// Finestra con statistiche
	private StatisticheCorridoio statisticheCorridoio = null;

	// Finestra con statistiche
	private StatisticheStazione statisticheStazione = null;

	/**
	 * Only the last window opened from the menu is kept, and only that one gets forwarded updates;
	 * the same holds for analisiHeadway and the two statistics windows.
	 */
	private CircolatoMain circolatoMain = null;
	
	private AnalisiHeadway analisiHeadway = null;
	
	// Giorni abilitati.
	private boolean[] giornate;

	// Prima e ultima giornata che devono essere caricate e proiettate
	private int giornoIniziale;
	/**
	 * With giornoIniziale, the inclusive day range handed to leggiCircolato in file mode and to
	 * the statistics windows.
	 */
	private int giornoFinale;

	// Giornata da cui caricare il pianificato
	private int giornataPianificato;
	
	/**
	 * Optional source for the TimeIntervalSource methods; when null, those methods return fixed
	 * fallbacks.
	 */
	private TimeIntervalSource timeIntervalSource;

	/**
	 * Planned trains to show. In file mode an empty set keeps every path; in timetable mode every
	 * path not in the set is removed, so an empty set leaves none. The default empty set cannot be
	 * modified.
	 */
	private Set<IDTreno> idTreni = Collections.emptySet();

	// Sono i treni del pianificato di cui caricare il circolato.
	private Set<IDTreno> idTreniCircolato = Collections.emptySet();
	
	/**
	 * Reader handed to TracceCircolato.getRitardiSecondari in both loading modes.
	 */
	private LettoreRitardiSecondari ritardiSecondari;
	
	/**
	 * pt, rete, ct and con are read only by the timetable-mode call to getCircolatiArco.
	 */
	private PianificatoTreni pt;
	
	private Rete rete;
	
	private CircolatoTreni ct;
	
	private DBConnector con;
	
	/**
	 * Passed unchanged to both run-data loaders.
	 */
	private int taglioCode;
		
	/**
	 * Passed to calcolaBarre to build the delay bands; this class does not read its contents.
	 */
	private int[][] percentuali;
	
	/**
	 * Leaves every field at its default and builds no layers, so layerOrarioGrafico is not set by
	 * this constructor.
	 */
	public StoricoTracce() {
	}

	/**
	 * Builds the layers right after the superclass constructor, so the setters that cast the
	 * content layer can be used as soon as this returns.
	 */
	public StoricoTracce(TrenoBase tb, InterfacciaOrario interfacciaOrario,
			int idCorridoio, boolean[] giornate, int giornataPianificato) {
		super(tb, interfacciaOrario, false);
		this.giornate = giornate;
		this.giornataPianificato = giornataPianificato;
		inizializzaLayers();
	}

	/**
	 * Both day getters return the range stored by setGiornoIniziale and setGiornoFinale.
	 */
	@Override
	public int getGiornoInizioCircolato() {
		return giornoIniziale;
	}

	@Override
	public int getGiornoFineCircolato() {
		return giornoFinale;
	}

	/**
	 * Day whose plan is loaded; passed to StatisticheStazione and to its later date updates.
	 */
	void setGiornataPianificato(int giornataPianificato) {
		this.giornataPianificato = giornataPianificato;
	}

	public int getGiornataPianificato() {
		return giornataPianificato;
	}

	/**
	 * Adds the storico layer at level 1 and its content layer at level 2; every cast to
	 * LayerContenutoStoricoTracce in this class depends on the content layer made here.
	 */
	@Override
	void inizializzaLayers() {
		layerOrarioGrafico = new LayerStoricoTracce(this);
		aggiungiLayer(layerOrarioGrafico, 1);
		aggiungiLayer(layerOrarioGrafico.layerContenuto, 2);
	}

	/**
	 * Returns the same set object given to setListaGiorni, so changes to it are seen by the next
	 * load.
	 */
	Set<Integer> getListaGiorni() {
		return setGiorni;
	}

	void setListaGiorni(Set<Integer> giornate) {
		setGiorni = giornate;
	}

	void setGiornoIniziale(int giornoIniziale) {
		this.giornoIniziale = giornoIniziale;
	}

	void setGiornoFinale(int giornoFinale) {
		this.giornoFinale = giornoFinale;
	}

	/**
	 * This setter, setMedie and setMediane do not repaint; in aggiornaContenutoStoricoTracce the
	 * repaint requested by setDatiRitardiSecondari is queued, and Swing runs it after the
	 * remaining setters.
	 */
	void setFasce(Map<IDTreno, Map<Integer, Set<FasciaRitardo>>> fasce) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setFasceDaDisegnare(fasce);
	}

	/**
	 * Writes the layer field directly, replacing the previous map.
	 */
	void setMedie(
			Map<IDTreno, Map<Integer, ElementoPercorsoArcoRelativo>> medie) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.medieDaDisegnare = medie;
	}

	void setMediane(
			Map<IDTreno, Map<Integer, ElementoPercorsoArcoRelativo>> mediane) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.medianeDaDisegnare = mediane;
	}

	// Imposta nel layer giusto la mappa degli elementi dei circolati. Vuole la lista.
	void setCircolati(List<ElementoPercorsoArcoRelativo> listaCircolatiArco) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		
		// Bisogna passargli la mappa da disegnare con l'albero. Ora arriva la lista.
		Map<IDTreno, Map<Integer, Set<ElementoPercorsoArcoRelativo>>> mapCircolati = new HashMap<>();
		
		//Cancella i circolati nella lista degli oggetti sovrastanti, per 
		//evitare errori in hover
		lcst.clearOggettiHover(); 
		
		// Groups by train, then by passaggio. Example: elements (A,1), (A,1'), (A,2) give A -> {1:
		// two elements, 2: one element}; elements equal under equals collapse in the HashSet.
		for (ElementoPercorsoArcoRelativo eca : listaCircolatiArco) {
			if (! mapCircolati.containsKey(eca.idTreno)) {
				mapCircolati.put(eca.idTreno, new HashMap<>());
			}
			if (! mapCircolati.get(eca.idTreno).containsKey(eca.passaggio)) {
				mapCircolati.get(eca.idTreno).put(eca.passaggio, new HashSet<>());
			}
			mapCircolati.get(eca.idTreno).get(eca.passaggio).add(eca);
		}
		lcst.setCircolatoDaDisegnare(mapCircolati);
	}
		
	/**
	 * This toggle and the ones below change only what the layer paints, not the loaded data, so no
	 * reload happens.
	 */
	void setDisegnaRitardi(boolean selected) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.disegnaFasceRitardi = selected;
		repaint();
	}

	void setDisegnaCircolato(boolean selected) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setDisegnaCircolato(selected);
		repaint();
	}
	
	void setDisegnaRitardiSecondari(boolean disegna){
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setDisegnaRitardiSecondari(disegna);
		repaint();
	}
	
	void setDisegnaPartePrimariaRitardiSecondari(boolean disegna){
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setDisegnaPartePrimariaRitardiSecondari(disegna);
		repaint();
	}
	
	
	void setDisegnaMedia(boolean selected) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.disegnaMedie = selected;
		repaint();
	}

	void setDisegnaMediana(boolean selected) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.disegnaMediane = selected;
		repaint();
	}

	void setDisegnaPianificato(boolean selected) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setDisegnaPianificato(selected);
		repaint();
	}

	/**
	 * Colour of the mean lines; setColoreMediane does the same for medians.
	 */
	void setColoreMedie(Color colore) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.coloreMedia = colore;
		repaint();
	}

	void setColoreMediane(Color colore) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.coloreMediana = colore;
		repaint();
	}

	/**
	 * Sets the two end colours of the percentile bands in the layer;
	 * aggiornaContenutoStoricoTracce still passes yellow and red to calcolaBarre.
	 */
	void setColorePercentili(Color da, Color a) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.colorePercentiliDa = da;
		lcst.colorePercentiliA = a;
		repaint();
	}

	/**
	 * Needs the layers to exist, because it writes the train source straight into the content
	 * layer.
	 */
	void setInterfacciaFile(InterfacciaFile interfacciaFile) { 
		this.interfacciaFile = interfacciaFile;
		// Se il file e' nullo, internamente il circolato riporterà i dati dell'orario
		layerOrarioGrafico.layerContenuto.interfacciaTreni = interfacciaFile == null ? layerOrarioGrafico.layerContenuto.interfacciaOrario.getTreni() : interfacciaFile; 
	}

	/**
	 * File mode is decided only by whether an InterfacciaFile was set.
	 */
	boolean isCaricatoDaFile() {
		return interfacciaFile != null;
	}
	
	public InterfacciaFile getInterfacciaFile() {
		return interfacciaFile;
	}
	
	/**
	 * Forwards the planned elements so the layer rebuilds its map of train numbers.
	 */
	void aggiornaMappaNumeriTreno(List<ElementoPercorsoArcoAssoluto> pianificato) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.aggiornaMappaNumeriTreno(pianificato);
	}

	/**
	 * The first item is disabled and only shows the train name as a heading; the only action opens
	 * the histogram for this unplanned train.
	 */
	public JPopupMenu getMenuTrenoSenzaPianificato(String nomeTreno) {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem jMenuItemNomeTreno = new JMenuItem(testi.getString("OrarioGraficoBase.treno") + " " + nomeTreno);
		jMenuItemNomeTreno.setEnabled(false);
		menu.add(jMenuItemNomeTreno);
		
		JMenuItem voceIstogramma = new JMenuItem(testi.getString("StoricoTracce.apriIstogramma"));
		voceIstogramma.addActionListener(e -> voceIstogrammaSenzaPianificatoActionPerformed(nomeTreno, e));
		
		menu.add(voceIstogramma);
		
		return menu;
	}
	
	/**
	 * Opens a new window on each click; it receives the code-type id, the corridor, the file
	 * source if any, and this panel.
	 */
	void voceIstogrammaSenzaPianificatoActionPerformed(String nomeTreno, java.awt.event.ActionEvent evt) {		
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		CircolatoSenzaPianificato circolatoSenzaPianificato = new CircolatoSenzaPianificato(trenoBase, lcst.getTipoCodice().getID(),
				getListaDatiCorridoio(), nomeTreno , interfacciaFile, this, interfacciaOrario);
		circolatoSenzaPianificato.setVisible(true);
	}
	
	/**
	 * Stored as given, with no copy.
	 */
	public void setIdTreni(Set<IDTreno> idTreni) {
		this.idTreni = idTreni;
	}

	/**
	 * When non-empty, voceMostraAncheQuestoActionPerformed adds to this set, so it must be
	 * modifiable.
	 */
	public void setIdTreniCircolato(Set<IDTreno> idTreniCircolato) {
		this.idTreniCircolato = idTreniCircolato;
	}

	public void setRitardiSecondari(LettoreRitardiSecondari ritardiSecondari) {
		this.ritardiSecondari = ritardiSecondari;
	}
	
	public void setPianificatoTreni(PianificatoTreni pt) {
		this.pt = pt;
	}
	
	public void setRete(Rete rete) {
		this.rete = rete;
	}
	
	public void setCircolatoTreni(CircolatoTreni ct) {
		this.ct = ct;
	}
	
	public void setDBConnector(DBConnector con) {
		this.con = con;
	}
	
	public void setTaglioCode(int taglioCode) {
		this.taglioCode = taglioCode;
	}
	
	public void setPercentuali(int[][] percentuali) {
		this.percentuali = percentuali;
	}
	
	public int[][] getPercentuali() {
		return percentuali;
	}

	/**
	 * Takes both directions of every corridor arc; the HashSet drops repeats, so arcs (5,6) and
	 * (6,5) give {5,6}.
	 */
	private Collection<Integer> getArchiCorridoio(LinkedList<DatiCorridoioArco> l) {
		Collection<Integer> c = new HashSet<Integer>();
		for (DatiCorridoioArco dca : l) {
			c.add(dca.idArco);
			c.add(dca.idArcoInverso);
		}
		return c;
	}
	
		
	/**
	 * Reloads everything for the current interval and corridor arcs and replaces all data in the
	 * content layer.
	 */
	public void aggiornaContenutoStoricoTracce() {
		TimeInterval timeInterval = getTimeInterval();
		TreeSet<DatiPercorso> percorsi;
		
		List <ElementoPercorsoArcoRelativo> listaCircolatiArco = null;
		
		Collection<Integer> archiCorridoio = getArchiCorridoio(getListaDatiCorridoio());
		
		// In file mode, planned paths and run data both come from the file; otherwise paths come
		// from the timetable views and run data from TracceCircolato.
		if (isCaricatoDaFile()) {
			InterfacciaFile iFile = getInterfacciaFile();
			percorsi = iFile.leggiTreni(timeInterval.getTempoInizio(), timeInterval.getTempoFine(), archiCorridoio);
			
			// Read a second time with the same interval and arcs so this selection can be filtered
			// by idTreniCircolato instead of idTreni.
			TreeSet<DatiPercorso> percorsiCircolato = iFile.leggiTreni(timeInterval.getTempoInizio(), timeInterval.getTempoFine(), archiCorridoio);
			
			// Se e' stata data una lista di idTreni, eliminiamo i treni che non
			// vi sono presenti.
			
			if (! idTreni.isEmpty()) {
				// Filtered only when a list was given, so an empty idTreni keeps every train in
				// this mode.
				percorsi.removeIf(datiPercorso -> ! idTreni.contains(datiPercorso.idTreno));
			}
			if (! idTreniCircolato.isEmpty()) {
				percorsiCircolato.removeIf(datiPercorso -> ! idTreniCircolato.contains(datiPercorso.idTreno));
			}
			
			// Run data is limited to the day range and cut with taglioCode.
			listaCircolatiArco = iFile.leggiCircolato(percorsiCircolato, giornoIniziale, giornoFinale, taglioCode);
			
		} else {
			// Kept only if the train's collection is permitted and the train is in idTreni; an
			// empty idTreni leaves no planned paths here.
			percorsi = interfacciaOrario.getViste().getPercorsi(
					getTimeInterval(), archiCorridoio);
			
			// Togliamo i treni che non sono della collezione permessa.
			percorsi.removeIf(datiPercorso -> ! getCollezioniPermesse().contains(interfacciaOrario.getTreni().getCollezioneTreno(datiPercorso.idTreno)) );

			// Eliminiamo i treni che non sono presenti nella lista di idTreni.
			
			percorsi.removeIf(datiPercorso -> ! idTreni.contains(datiPercorso.idTreno));

			// Same query again, filtered by idTreniCircolato; an empty set leaves no run data,
			// which is why voceMostraAncheQuesto builds a new set in this mode.
			TreeSet<DatiPercorso> percorsiCircolato = interfacciaOrario.getViste().getPercorsi(
					getTimeInterval(), archiCorridoio);		

			percorsiCircolato.removeIf(datiPercorso -> ! getCollezioniPermesse().contains(interfacciaOrario.getTreni().getCollezioneTreno(datiPercorso.idTreno)) );
			percorsiCircolato.removeIf(datiPercorso -> ! idTreniCircolato.contains(datiPercorso.idTreno));
			
			// Needs pt, rete, ct, con and setGiorni set beforehand; a null result is handled
			// below.
			listaCircolatiArco = TracceCircolato.getCircolatiArco(trenoBase, interfacciaOrario, pt, rete, ct, 
					percorsiCircolato,
					getListaDatiCorridoio(), taglioCode, setGiorni, con);
			
			// A null result shows the error dialog and is replaced by an empty list, so the
			// statistics below and setCircolati find no circulated data.
			if (listaCircolatiArco == null) {
				// The 3 is the message type passed to TrenoOptionPane.
				TrenoOptionPane.showMessageDialog(this, testi.getString("ControlloStoricoTracce.erroreCaricamentoCircolato"), 3);
				listaCircolatiArco = new LinkedList<>();
			}

		}
		// Secondary delays are looked up for the planned paths, not for the run-data selection.
		Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> mapDatiRitardiSecondari = 
				TracceCircolato.getRitardiSecondari(ritardiSecondari, percorsi,	setGiorni);
					
		// Per train and passaggio base statistics from the run list; fasce, medie and mediane all
		// derive from this map, not from the list.
		Map<IDTreno, Map<Integer, DatoStatisticaTraccia>> mapStatisticheBase = 
			TracceCircolato.statisticheBase(listaCircolatiArco);

		// Bands use the stored percentuali and fixed yellow-to-red end colours.
		Map<IDTreno, Map<Integer, Set<FasciaRitardo>>> fasce = 
			TracceCircolato.calcolaBarre(mapStatisticheBase, getPercentuali(), Color.YELLOW, Color.RED);
		
		// Mean and median take null as their second argument.
		Map<IDTreno, Map<Integer, ElementoPercorsoArcoRelativo>> medie = 
			TracceCircolato.statisticheMedia(mapStatisticheBase, null);

		Map<IDTreno, Map<Integer, ElementoPercorsoArcoRelativo>> mediane = 
			TracceCircolato.statisticheMediana(mapStatisticheBase, null);
		
		// setCircolati is last; it clears the hover objects before the new runs are installed.
		setDatiRitardiSecondari(mapDatiRitardiSecondari);
		setFasce(fasce);
		setMedie(medie);
		setMediane(mediane);
		setCircolati(listaCircolatiArco);
	}

	


	/**
	 * Stores the clicked train so the handlers can read it later; headway analysis is offered only
	 * when data does not come from a file.
	 */
	@Override
	public JPopupMenu getMenuTreno(IDTreno idTreno) {
		this.idTreno = idTreno;

		JPopupMenu menu = new JPopupMenu();

		JMenuItem voceSchedaTreno = new JMenuItem(testi.getString("StoricoTracce.apriSchedaTreno"));
		JMenuItem voceIstogramma = new JMenuItem(testi.getString("StoricoTracce.apriIstogramma"));
		JMenuItem voceAnalisiHeadway = new JMenuItem(testi.getString("StoricoTracce.apriAnalisiHeadway"));
		JMenuItem voceStatisticheCorridoio = new JMenuItem(testi.getString("StoricoTracce.apriStatisticheCorridoio"));
		JMenuItem voceStatisticheStazione = new JMenuItem(testi.getString("StoricoTracce.apriStatisticheStazione"));
		JMenuItem voceMostraSoloQuesto = new JMenuItem(testi.getString("StoricoTracce.mostraSoloQuesto"));
		JMenuItem voceMostraAncheQuesto = new JMenuItem(testi.getString("StoricoTracce.mostraAncheQuesto"));
		JMenuItem voceNonMostrareQuesto = new JMenuItem(testi.getString("StoricoTracce.nonMostrareQuesto"));

		voceSchedaTreno.addActionListener((ActionEvent e) -> voceSchedaTrenoActionPerformed(e));
		voceIstogramma.addActionListener((ActionEvent e) -> voceIstogrammaActionPerformed(e));
		voceAnalisiHeadway.addActionListener((ActionEvent e) -> voceAnalisiHeadwayActionPerformed(e));
		voceStatisticheCorridoio.addActionListener((ActionEvent e) -> voceStatisticheCorridoioActionPerformed(e));
		voceStatisticheStazione.addActionListener((ActionEvent e) -> voceStatisticheStazioneActionPerformed(e));
		voceMostraSoloQuesto.addActionListener((ActionEvent e) -> voceMostraSoloQuestoActionPerformed(e));
		voceMostraAncheQuesto.addActionListener((ActionEvent e) -> voceMostraAncheQuestoActionPerformed(e));
		voceNonMostrareQuesto.addActionListener((ActionEvent e) -> voceNonMostrareQuestoActionPerformed(e));
		
		menu.add(voceSchedaTreno);
		menu.add(voceIstogramma);
		if (interfacciaFile == null) {
			menu.add(voceAnalisiHeadway);
		}
		menu.add(voceStatisticheCorridoio);
		menu.add(voceStatisticheStazione);
		menu.add(new JSeparator());
		menu.add(voceMostraSoloQuesto);
		menu.add(voceMostraAncheQuesto);
		menu.add(voceNonMostrareQuesto);

		return menu;
	}

	/**
	 * File ids are first mapped to database ids; with no match an error is shown and nothing
	 * opens.
	 */
	private void voceSchedaTrenoActionPerformed(java.awt.event.ActionEvent evt) {
		if (idTreno == null)
			return;

		IDTreno idTreno;

		if (this.idTreno instanceof IDTrenoFile) {
			idTreno = interfacciaFile.getIDTrenoDB((IDTrenoFile) this.idTreno);
			if (idTreno == null) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("LayerContenutoOrarioGrafico.matchNonEsistente"),
						testi.getString("LayerContenutoOrarioGrafico.errore"), 2);
				return;
			}
		} else 
			idTreno = this.idTreno;

		// A single train opens its timetable editor; otherwise the family editor opens showing
		// this train. Both reuse a window already registered in trenoBase.
		if (idTreno.isTrenoSingolo()) {
			EditorOrarioTreno eo = trenoBase.getFinestraOrarioTreno(idTreno);
			// A new editor is registered in trenoBase so the next click finds and reuses it.
			if (eo == null) { // Ce ne creo una nuova e la aggiungo alla lista
				// della trenoBase
				eo = new EditorOrarioTreno(idTreno, trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
				trenoBase.aggiungiFinestraOrarioTreno(idTreno, eo);
			}
			eo.setVisible(true);
			eo.toFront();
			eo.setState(JFrame.NORMAL);
		} else {
			// Se esiste, apriamo la finestra con i valori
			idTreno.getIDFamiglia();
			// The family editor is keyed by family id, so all trains of one family share it.
			EditorOrarioFamiglia eo = trenoBase.getFinestraOrarioFamiglia(idTreno.getIDFamiglia());
			if (eo == null) { // Ne creiamo una nuova...
				eo = new EditorOrarioFamiglia(idTreno.getIDFamiglia(), null, trenoBase,
						layerOrarioGrafico.layerContenuto.getTipoCodice());
				trenoBase.aggiungiFinestraOrarioFamiglia(idTreno.getIDFamiglia(), eo);
			}
			eo.setTrenoVisualizzato(idTreno);
			eo.setVisible(true);
			eo.toFront();
			eo.setState(JFrame.NORMAL);
		}
		// Runs only after an editor was shown; the early returns above skip it.
		sblocca();
	}

	/**
	 * Changes only what the layer shows; no reload.
	 */
	@SuppressWarnings("unused")
	private void voceMostraSoloQuestoActionPerformed(java.awt.event.ActionEvent evt) {
		if (idTreno == null)
			return;
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.mostraSoloQuestoTreno(idTreno);
		repaint();
	}

	@SuppressWarnings("unused")
	private void voceMostraAncheQuestoActionPerformed(java.awt.event.ActionEvent evt) {
		if (idTreno == null)
			return;
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.mostraAncheQuestoTreno(idTreno);
		
		// The set is reloaded only when the train was not already in it, so repeated clicks on the
		// same train do not reload the data. An empty set already keeps every train when data
		// comes from a file; otherwise it is replaced by a new set holding this train. A non-empty
		// set must be modifiable.
		if (idTreniCircolato.isEmpty()) {
			if (! isCaricatoDaFile()) {
				idTreniCircolato = new HashSet<>(Collections.singleton(idTreno));
				aggiornaContenutoStoricoTracce();
			}
		} else if (idTreniCircolato.add(idTreno)) {
			aggiornaContenutoStoricoTracce();
		}
		
		repaint();
	}

	@SuppressWarnings("unused")
	private void voceNonMostrareQuestoActionPerformed(java.awt.event.ActionEvent evt) {
		if (idTreno == null)
			return;
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.nonMostrareQuestoTreno(idTreno);
		repaint();
	}

	/**
	 * Creates a new histogram window on each click, replacing the reference kept for updates.
	 */
	private void voceIstogrammaActionPerformed(java.awt.event.ActionEvent evt) {
		if (idTreno == null)
			return;
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		
		circolatoMain = new CircolatoMain(trenoBase, lcst.getTipoCodice(), getListaDatiCorridoio(), getNumeroTreno() , interfacciaFile, this,
				interfacciaOrario);
		circolatoMain.updateTrainsList(getNumeroTreno());
		circolatoMain.setVisible(true);
	}
	
	/**
	 * Gets the enabled days and the corridor id besides the usual train and corridor data.
	 */
	private void voceAnalisiHeadwayActionPerformed(java.awt.event.ActionEvent evt) {
		if (idTreno == null)
			return;
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		analisiHeadway = new AnalisiHeadway(trenoBase, lcst.getTipoCodice().getID(), getIDCorridoio(), giornate, getListaDatiCorridoio(),
				getNumeroTreno(), this, interfacciaOrario);
		analisiHeadway.setVisible(true);
	}

	/**
	 * File ids are resolved through the file, all others through the timetable trains.
	 */
	private String getNumeroTreno() {
		return idTreno instanceof IDTrenoFile ? interfacciaFile.getNumeroTreno(idTreno) : interfacciaOrario.getTreni().getNumeroTreno(idTreno);
	}

	/**
	 * Gets the day range current at the time of the click; aggiornaSottoGrafici can update it
	 * later.
	 */
	private void voceStatisticheCorridoioActionPerformed(java.awt.event.ActionEvent evt) {
		if (idTreno == null)
			return;
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
			statisticheCorridoio = new StatisticheCorridoio(trenoBase, lcst.getTipoCodice(), getListaDatiCorridoio(), getNumeroTreno() ,
					interfacciaFile, giornoIniziale, giornoFinale);
			statisticheCorridoio.setVisible(true);
		}

	/**
	 * Also gets the planned day and current interval, and the clicked train as its starting list.
	 */
	private void voceStatisticheStazioneActionPerformed(java.awt.event.ActionEvent evt) {
		if (idTreno == null)
			return;
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		statisticheStazione = new StatisticheStazione(trenoBase, lcst.getTipoCodice(), getListaDatiCorridoio(), getNumeroTreno() ,
					interfacciaFile, giornoIniziale, giornoFinale, giornataPianificato, getTimeInterval());
		statisticheStazione.setListaTreni(getNumeroTreno());
		statisticheStazione.setVisible(true);
	}

	/**
	 * Only sets the flag, with no repaint; setColoreCircolatiFisso repaints.
	 */
	void setColoreCircolatoFisso(boolean b) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.isColoreCircolatoFisso = b;
	}
	
	void setColoreCircolatiFisso(Color colore) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.coloreCircolatoFisso = colore;
		repaint();
	}
	
	/**
	 * Map of unplanned trains, keyed by an integer, passed as given to the layer.
	 */
	public void setTreniSenzaPianificato(Map<Integer, TreeSet<DatiPercorsoTrenoSenzaPianificato>> mapTreniSenzaPianificato) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setTreniSenzaPianificato(mapTreniSenzaPianificato);
	}
	
	/**
	 * This setter and the ones below it up to setSpessoreCircolatoSenzaPianificato do not repaint.
	 */
	void setDisegnaTreniSenzaPianificato(boolean b) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setDisegnaTreniSenzaPianificato(b);
	}
	
	void setColoreCircolatoSenzaPianificato(Color colore) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setColoreCircolatoSenzaPianificato(colore);
	}
	
	void setMostraEtichetteTreniSenzaPianificato(boolean b) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setMostraEtichetteTreniSenzaPianificato(b);
	}
	
	/**
	 * The width values are boxed Float, passed to the layer unchanged.
	 */
	void setSpessoreMedia(Float spessore) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setSpessoreMedia(spessore);
	}
	
	void setSpessoreMediana(Float spessore) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setSpessoreMediana(spessore);
	}
	
	void setSpessorePianificato(Float spessore) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setSpessorePianificato(spessore);
	}
	
	void setSpessoreCircolatoSenzaPianificato(Float spessore) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setSpessoreCircolatoSenzaPianificato(spessore);
	}

	
	/**
	 * Goes to the storico layer itself, not its content layer.
	 */
	public void setVisualizzazioneEtichettaTrenoCircolato(VisualizzazioneEtichettaTreno visualizzazioneEtichettaTreno) {
		((LayerStoricoTracce) layerOrarioGrafico).setVisualizzazioneEtichettaTrenoCircolato(visualizzazioneEtichettaTreno);
	}
	
	/**
	 * Forwards the list to every child window opened so far; windows never opened are still null
	 * and are skipped.
	 */
	@Override
	public void updateTrainsList(String trainsList) {
		if (analisiHeadway != null)
			analisiHeadway.updateTrainsList(trainsList);
		if (statisticheCorridoio != null)
			statisticheCorridoio.updateTrainsList(trainsList);
		if (statisticheStazione != null)
			statisticheStazione.updateTrainsList(trainsList);
		if (circolatoMain != null)
			circolatoMain.updateTrainsList(trainsList);
		
	}
	
	/**
	 * Only the station and corridor statistics windows take the new days; the station one also
	 * gets the planned day.
	 */
	void aggiornaSottoGrafici() {
		if (statisticheStazione != null) {
			statisticheStazione.updateDatesTimes(giornataPianificato, giornoIniziale, giornoFinale);
		}
		
		if (statisticheCorridoio != null) {
			statisticheCorridoio.updateDatesTimes(giornoIniziale, giornoFinale);
		}
	}
	
	/**
	 * Unlike setFasce, this repaints at once.
	 */
	void setDatiRitardiSecondari(
			Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> mapDatiRitardiSecondari) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setDatiRitardiSecondari(mapDatiRitardiSecondari);
		repaint();
	}
	
	/**
	 * Sets how transparent non-selected secondary delays are drawn, then repaints.
	 */
	void setTrasparenzaRitardiSecondariNonSelezionati(int trasparenza) {
		LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) layerOrarioGrafico.layerContenuto;
		lcst.setTrasparenzaRitardiSecondariNonSelezionati(trasparenza);
		repaint();
	}
	
	// Metodi di TimeIntervalSource: delegano alla sorgente impostata, se presente.
		
	public void setTimeIntervalSource(TimeIntervalSource timeIntervalSource) {
		this.timeIntervalSource = timeIntervalSource;
	}

	/**
	 * Falls back to the current time; getDataInizio and getDataFine do the same.
	 */
	@Override
	public Date getData() {
		if (timeIntervalSource != null)
			return timeIntervalSource.getData();
		return new Date();
	}

	/**
	 * Falls back to an empty string, as getDurata does.
	 */
	@Override
	public String getOraInizio() {
		if (timeIntervalSource != null)
			return timeIntervalSource.getOraInizio();
		return "";
	}

	@Override
	public String getDurata() {
		if (timeIntervalSource != null)
			return timeIntervalSource.getDurata();
		return "";
	}

	@Override
	public Date getDataInizio() {
		if (timeIntervalSource != null)
			return timeIntervalSource.getDataInizio();
		return new Date();
	}

	@Override
	public Date getDataFine() {
		if (timeIntervalSource != null)
			return timeIntervalSource.getDataFine();
		return new Date();
	}

	/**
	 * Fallback is seven entries, all false, so no day counts as enabled.
	 */
	@Override
	public boolean[] getEnabledDays() {
		if (timeIntervalSource != null)
			return timeIntervalSource.getEnabledDays();
		return new boolean[] { false, false, false, false, false, false, false };
	}

}
