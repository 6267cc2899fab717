/*
 * Swing window that shows an OrarioGraficoBase panel filling its content pane, and passes every
 * key press received by the frame or any of its child components on to that panel. Saved frame
 * settings come from trenoBase.getValoriSalvati; they are loaded once the components are built and
 * written back on close. The full constructor exits the program when the text bundle is missing or
 * has another version string. Closing runs close(), which closes the panel, saves and disposes;
 * showing queues a resize of the panel's graphic layer.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomExportDialog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.WindowConstants;

public class FinestraOrarioGraficoBase extends TrenoFrame implements AcceleratedWindow
{
	private static String nomeModulo = "FinestraOrarioGraficoBase";


	// <editor-fold defaultstate="collapsed" desc="Dichiarazioni delle variabili">
	private TrenoBase trenoBase;
	private ResourceBundle testi;
	InterfacciaOrario interfacciaOrario;

	/** Variabile contenente l'istanza del pannello orario grafico
	 * effettivo.*/
	private OrarioGraficoBase orarioGraficoBase;
	// </editor-fold>



	/** Costruttore senza parametri: costruisce soltanto i componenti
	 * della finestra. */
	public FinestraOrarioGraficoBase()
	{
		initComponents();
	}

	public FinestraOrarioGraficoBase(TrenoBase tb, InterfacciaOrario interfacciaOrario, String descrizioneTitolo)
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

		//Costruisce i componenti della finestra
		initComponents();
		setTitle(MessageFormat.format(testi.getString("OrarioGraficoBase.titoloFinestra"), descrizioneTitolo));
		caricaDati();
		// Called after initComponents so the panel and its children already exist; components
		// added later get no listener.
		addKeyPressedListener(this);
	}

	private void addKeyPressedListener(Component c)
	{
		// Null children are skipped; each component gets its own listener that calls
		// orarioGraficoBase.formKeyPressed.
		if (c != null)
			c.addKeyListener(new KeyAdapter()
			{
				public void keyPressed(KeyEvent evt)
				{
					orarioGraficoBase.formKeyPressed(evt);
				}
			});
		// Recurses depth-first through every container, so a key pressed in any nested component
		// reaches the panel.
		if (c instanceof Container)
			for (Component c2 : ((Container) c).getComponents())
				addKeyPressedListener(c2);
	}

	private void salvaDati()
	{
		// Values are kept in trenoBase under nomeModulo rather than in the global defaults.
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
		SalvataggiFrame.salva(this, valoriSalvati);
	}

	private void caricaDati()
	{
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
		SalvataggiFrame.carica(this, valoriSalvati);
	}	

	/*
	 * Getter della variabile orarioGraficoBase.
	 */
	public OrarioGraficoBase getOrarioGraficoBase()
	{
		return orarioGraficoBase;
	}

	private void initComponents()
	{
		orarioGraficoBase = new OrarioGraficoBase(trenoBase, interfacciaOrario);

		// <editor-fold defaultstate="collapsed" desc="Inizio configurazione componenti">

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// On a close request this listener runs close(), so the panel closes and settings are
		// saved; DISPOSE_ON_CLOSE also disposes the frame.
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent evt)
			{
				formWindowClosing(evt);
			}
		});

		GroupLayout orarioGraficoBaseLayout = new GroupLayout(orarioGraficoBase);
		orarioGraficoBase.setLayout(orarioGraficoBaseLayout);
		// Preferred panel size of 500 by 500 that can grow without bound, then stretched over the
		// whole content pane.
		orarioGraficoBaseLayout.setHorizontalGroup(
				orarioGraficoBaseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 500, Short.MAX_VALUE)
				);
		orarioGraficoBaseLayout.setVerticalGroup(
				orarioGraficoBaseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 500, Short.MAX_VALUE)
				);


		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(orarioGraficoBase, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(orarioGraficoBase, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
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
		orarioGraficoBase.close();
		salvaDati();
		this.dispose();
	}

	public void save()
	{
	}

	public void print()
	{
		// Exports the panel at its current on-screen width and height.
		CustomExportDialog export = new CustomExportDialog(
				orarioGraficoBase.trenoBase.trenoMain,
				this.getTitle(),
				orarioGraficoBase,
				null,
				orarioGraficoBase.getWidth(),
				orarioGraficoBase.getHeight()
		);
		export.setVisible(true);
	}

	public void setVisible(boolean aFlag)
	{
		super.setVisible(aFlag);
		// Deferred so the layer recomputes its geometry after the events queued by showing the
		// window.
		EventQueue.invokeLater(orarioGraficoBase.layerOrarioGrafico::resizedEvent);
	}
};
