/*
 * Swing window that hosts a CircolatoLinea panel filling its content pane, restoring its saved
 * frame settings when opened and storing them when closed. The full constructor checks the
 * localized text bundle first and ends the program if it is missing or has another version string,
 * then builds the components, sets the title and loads saved values. Closing goes through close(),
 * which closes the panel, saves and disposes; showing queues a resize of the panel's graphic
 * layer.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomExportDialog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;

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

public class FinestraCircolatoLinea extends TrenoFrame implements AcceleratedWindow
{
	/**
	 * Key of this window's entry in TrenoMain.defaultData.salvataggi.
	 */
	private static String nomeModulo = "FinestraCircolatoLinea";
	
	
	// <editor-fold defaultstate="collapsed" desc="Dichiarazioni delle variabili">
	private TrenoBase trenoBase;
	private ResourceBundle testi;
	InterfacciaOrario interfacciaOrario;
	
	/** Variabile contenente l'istanza del pannello circolato linea
	 * effettivo.*/
	private CircolatoLinea circolatoLinea;
	
	// </editor-fold>







	
	
	/** Costruttore senza parametri: costruisce soltanto i componenti
	 * della finestra. */
	public FinestraCircolatoLinea()
	{
		// The fields are still null here, so the panel is built with null trenoBase and
		// interfacciaOrario, and no saved values are loaded.
		initComponents();
	}
	
	public FinestraCircolatoLinea(TrenoBase tb, InterfacciaOrario interfacciaOrario, String descrizioneTitolo)
	{
		this.trenoBase = tb;
		this.interfacciaOrario = interfacciaOrario;
		try
		{
			testi = ResourceBundle.getBundle("com.cymelia.orarioGrafico.testi", TrenoMain.lingua);
			// A bundle whose VersioneProgramma differs from the running program's version ends the
			// process with no message.
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		}
		catch (MissingResourceException e)
		{
			System.exit(0);
		}

		//Costruisce i componenti della finestra
		initComponents();
		// MessageFormat fills the placeholders of the localized title pattern with
		// descrizioneTitolo.
		setTitle(MessageFormat.format(testi.getString("CircolatoLinea.titoloFinestra"), descrizioneTitolo));
		caricaDati();
	}

	private void initComponents()
	{
		
		circolatoLinea = new CircolatoLinea(trenoBase, interfacciaOrario);

		// <editor-fold defaultstate="collapsed" desc="Inizio configurazione componenti">

		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// DO_NOTHING_ON_CLOSE leaves all closing work to this listener, so the panel is closed and
		// settings saved before the frame is disposed.
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent evt)
			{
				formWindowClosing(evt);
			}
		});
		
		GroupLayout circolatoLineaLayout = new GroupLayout(circolatoLinea);
		circolatoLinea.setLayout(circolatoLineaLayout);
		// Gives the panel a preferred size of 420 by 322 that can grow without bound; the outer
		// layout then stretches it over the whole content pane.
		circolatoLineaLayout.setHorizontalGroup(
				circolatoLineaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 420, Short.MAX_VALUE)
				);
		circolatoLineaLayout.setVerticalGroup(
				circolatoLineaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 322, Short.MAX_VALUE)
				);
		
		
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(circolatoLinea, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(circolatoLinea, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				);
		
		// </editor-fold>
		
		pack();
	}

	private void formWindowClosing(WindowEvent evt)
	{
		this.close();
	}
	
	/*
	* Getter della variabile circolatoLinea.
	*/
	public CircolatoLinea getCircolatoLinea()
	{
		return circolatoLinea;
	}

	private void salvaDati()
	{
		// Uses the map that caricaDati created under nomeModulo; SalvataggiFrame writes the
		// frame's state into it.
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
		SalvataggiFrame.salva(this, valoriSalvati);
	}
	
	private void caricaDati()
	{
		// Adds an empty map on first use, so loading restores nothing and a later save has a map
		// to fill.
		if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo))
			TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());

		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);

		SalvataggiFrame.carica(this, valoriSalvati);
	}	
	
	public void close()
	{
		circolatoLinea.close();
		salvaDati();
		this.dispose();
	}
	
	public void save()
	{
	}
	
	public void print()
	{
		// The export dialog gets the panel itself and its current pixel size, so the output
		// matches what is on screen.
		CustomExportDialog export = new CustomExportDialog(
				circolatoLinea.trenoBase.trenoMain,
				this.getTitle(),
				circolatoLinea,
				null,
				circolatoLinea.getWidth(),
				circolatoLinea.getHeight()
				);
		export.setVisible(true);
	}
	
	public void setVisible(boolean aFlag)
	{
		super.setVisible(aFlag);
		// The method reference binds the current layer now, but resizedEvent runs later, after the
		// events queued by showing the window.
		EventQueue.invokeLater(circolatoLinea.layerOrarioGrafico::resizedEvent);
	}
};
