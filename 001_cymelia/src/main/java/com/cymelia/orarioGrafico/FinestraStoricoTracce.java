/*
 * Swing window hosting a StoricoTracce panel built for one corridor id, a per-day boolean array
 * and a planned-day index. It also listens for train-list changes and passes them on to that
 * panel. The constructor checks the text bundle's version and exits if it is missing or differs.
 * It then stores the three panel parameters, builds the components, sets the title and restores
 * saved frame settings. Closing runs close(), which closes the panel, saves and disposes; showing
 * queues a resize of the panel's graphic layer.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomExportDialog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.treni.Treni;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.WindowConstants;

public class FinestraStoricoTracce extends TrenoFrame implements AcceleratedWindow, TrainsListListener
{
	/**
	 * Key of this window's entry in TrenoMain.defaultData.salvataggi.
	 */
	private static String nomeModulo = "FinestraStoricoTracce";


	// <editor-fold defaultstate="collapsed" desc="Dichiarazioni delle variabili">
	private TrenoBase trenoBase;
	private ResourceBundle testi;
	private int idCorridoio;
	/**
	 * The caller's array is stored as given, not copied.
	 */
	private boolean[] giornate;
	private int giornataPianificato;
	InterfacciaOrario interfacciaOrario;

	/**
	 * Variabile contenente l'istanza del pannello storico tracce effettivo.
	 */
	private StoricoTracce storicoTracce;
	// </editor-fold>

	/**
	 * Costruttore senza parametri: costruisce soltanto i componenti della
	 * finestra.
	 */
	public FinestraStoricoTracce()
	{
		// Corridor, days and planned day still hold their defaults here, so the panel is built
		// with 0, null and 0.
		initComponents();
	}

	public FinestraStoricoTracce(TrenoBase tb, InterfacciaOrario interfacciaOrario, String descrizioneTitolo, int idCorridoio, boolean[] giornate, int giornataPianificato)
	{
		this.trenoBase = tb;
		this.interfacciaOrario = interfacciaOrario;
		try
		{
			testi = ResourceBundle.getBundle("com.cymelia.orarioGrafico.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		}
		catch (MissingResourceException e)
		{
			System.exit(0);
		}

		// These must be set before initComponents, which passes them to the StoricoTracce
		// constructor; assigning them later would build the panel with 0, null and 0.
		this.idCorridoio = idCorridoio;
		this.giornate = giornate;
		this.giornataPianificato = giornataPianificato;

		// Costruisce i componenti della finestra
		initComponents();
		setTitle(MessageFormat.format(testi.getString("StoricoTracce.titoloFinestra"), descrizioneTitolo));
		caricaDati();
	}


	/*
	 * Getter della variabile storicoTracce.
	 */
	public StoricoTracce getStoricoTracce()
	{
		return storicoTracce;
	}

	private void salvaDati()
	{
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
		SalvataggiFrame.salva(this, valoriSalvati);
	}

	private void caricaDati()
	{
		// Adds an empty map the first time, so loading restores nothing and salvaDati later finds
		// a map to fill.
		if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo))
			TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());

		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);

		SalvataggiFrame.carica(this, valoriSalvati);
	}

	private void initComponents()
	{
		storicoTracce = new StoricoTracce(trenoBase, interfacciaOrario, idCorridoio, giornate, giornataPianificato);

		// <editor-fold defaultstate="collapsed" desc="Inizio configurazione componenti">

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// On a close request this runs close(), so the panel closes and settings are saved;
		// DISPOSE_ON_CLOSE also disposes the frame.
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent evt)
			{
				formWindowClosing(evt);
			}
		});

		GroupLayout storicoTracceLayout = new GroupLayout(storicoTracce);
		storicoTracce.setLayout(storicoTracceLayout);
		storicoTracceLayout.setHorizontalGroup(
				storicoTracceLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 500, Short.MAX_VALUE)
		);
		storicoTracceLayout.setVerticalGroup(
				storicoTracceLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 500, Short.MAX_VALUE)
		);


		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The panel, aligned to the trailing edge, fills the content pane in both directions; its
		// own preferred size is 500 by 500.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(storicoTracce, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(storicoTracce, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);

		// </editor-fold>

		pack();
	}

	private void formWindowClosing(WindowEvent evt)
	{
		this.close();
	}

	public void close()
	{
		storicoTracce.close();
		salvaDati();
		this.dispose();
	}

	public void save()
	{
	}

	public void print()
	{
		// Exports the panel at its current pixel size.
		CustomExportDialog export = new CustomExportDialog(
				storicoTracce.trenoBase.trenoMain,
				this.getTitle(),
				storicoTracce,
				null,
				storicoTracce.getWidth(),
				storicoTracce.getHeight()
		);
		export.setVisible(true);
	}

	public void setVisible(boolean aFlag)
	{
		super.setVisible(aFlag);
		// Deferred so the layer recomputes its geometry after the events already queued by showing
		// the window.
		EventQueue.invokeLater(storicoTracce.layerOrarioGrafico::resizedEvent);
	}

	public void updateTrainsList(String trainsList)
	{
		// Passes the new train list to the panel and does nothing while the panel does not exist.
		if (storicoTracce != null)
			storicoTracce.updateTrainsList(trainsList);
	}

	void setUsaColoriTreni(Treni.SelezioneColoreTrenoEnum usaColoriTreni)
	{
		// Package-private; passes the train colour choice straight to the panel, with the same
		// null guard.
		if (storicoTracce != null)
			storicoTracce.setUsaColoriTreni(usaColoriTreni);
	}


}
