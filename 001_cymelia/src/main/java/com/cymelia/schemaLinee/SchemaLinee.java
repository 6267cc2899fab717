/*
 * Builds and runs the window for editing a line diagram: a drawing panel (prm, a PanelSchemaLinee)
 * beside a tabbed side bar of file, editing and view controls plus a code-type selector. Nearly
 * every handler writes a field or calls a method on prm, then asks it to rebuild its back buffer
 * and repaint, so prm holds the diagram state and the frame only relays user input. The
 * constructor loads localized texts, builds the components, restores settings saved under
 * "SchemaLinee", registers the frame for program events, installs keyboard bindings and finally
 * pushes every control value into prm. Train-selection events colour the arcs and localities that
 * the selected trains pass through. Closing asks for confirmation, writes the settings back and
 * releases the timetable interface.
 */
package com.cymelia.schemaLinee;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomExportDialog;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Main frame of the line diagram editor; also receives keyboard accelerators, train-selection
 * events and timetable refresh notices through the interfaces it implements.
 */
public class SchemaLinee
		extends TrenoFrame
		implements AcceleratedWindow, SelezioneTrenoEvent, TimetableRefreshable
{
	/**
	 * Program context passed in by the caller; supplies saved settings, the main object used to
	 * register and unregister events, and the argument for the timetable interface.
	 */
	protected TrenoBase trenoBase;
	/**
	 * Localized texts for every label and dialog; loaded in the constructor, and the frame exits
	 * the program if it cannot be loaded.
	 */
	ResourceBundle testi;
	/**
	 * Timetable interface obtained from the factory for this frame; released in close() and used
	 * for localities, trains and the code types.
	 */
	protected InterfacciaOrario interfacciaOrario;
	/**
	 * Model shared by the code-type combo box and the drawing panel; its selected item is sent to
	 * prm whenever the selection changes, and its id is saved on close.
	 */
	private TipoCodiceComboBoxModel tipoCodiceModel;

	// percorsi dei treni già caricati, con gli archi di uscita delle località
	private Map<IDTreno, LinkedList<DatiPercorsoLocalita>> mapTrenoPercorsoLocalitaEsteso = new HashMap<>();

	/** Creates new form SchemaLinee */
	public SchemaLinee()
	{
		// In this constructor trenoBase, interfacciaOrario and tipoCodiceModel are still null when
		// initComponents runs, so the panel and the combo box are built with null values.
		initComponents();
	}

	/** Creates new form SchemaLinee */
	public SchemaLinee(TrenoBase tb)
	{
		// trenoBase and interfacciaOrario must be set before initComponents, because that method
		// builds prm with both of them.
		this.trenoBase = tb;
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

		// carica bundle dei testi
		try
		{
			// The bundle must carry a "VersioneProgramma" key equal to the running program
			// version; a different value or a missing bundle ends the process through
			// System.exit(0).
			this.testi = ResourceBundle.getBundle("com.cymelia.schemaLinee.testi", TrenoMain.lingua);
			if (!this.testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
			{
				System.exit(0);
			}
		}
		catch (MissingResourceException e)
		{
			System.exit(0);
		}

		// modello dei tipi codice
		tipoCodiceModel = new TipoCodiceComboBoxModel(this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());

		// Components start with placeholder texts; the lines below replace them with localized
		// strings, so initComponents has to come first.
		initComponents();

		// cambio i testi della finestra
		this.jTabbedPane1.setTitleAt(0, this.testi.getString("SchemaLinee.file"));
		this.jTabbedPane1.setTitleAt(1, this.testi.getString("SchemaLinee.operazioni"));
		this.jTabbedPane1.setTitleAt(2, this.testi.getString("SchemaLinee.vistaControlli"));

		this.jButtonAddLabel.setText(this.testi.getString("SchemaLinee.aggiungiLabel"));
		this.jButtonAddLine.setText(this.testi.getString("SchemaLinee.aggiungiLinea"));
		this.jButtonAddStation.setText(this.testi.getString("SchemaLinee.aggiungiStazione"));
		this.jButtonExport.setText(this.testi.getString("SchemaLinee.esporta"));
		this.jButtonNew.setText(this.testi.getString("SchemaLinee.nuovo"));
		this.jButtonOpen.setText(this.testi.getString("SchemaLinee.apri"));
		this.jButtonSave.setText(this.testi.getString("SchemaLinee.salva"));
		this.jButtonSaveAs.setText(this.testi.getString("SchemaLinee.salvaCome"));

		this.jCheckBoxMostraGriglia.setText(this.testi.getString("SchemaLinee.mostraGriglia"));
		this.jCheckBoxMostraLabel.setText(this.testi.getString("SchemaLinee.mostraLabels"));
		this.jCheckBoxSnap.setText(this.testi.getString("SchemaLinee.snap"));
		this.jLabelTypeName.setText(this.testi.getString("SchemaLinee.tipoCodice"));
		this.jCheckBoxMostraFermate.setText(this.testi.getString("SchemaLinee.mostraFermate"));

		this.jButtonSelezionaTutteLeEtichette.setText(this.testi.getString("SchemaLinee.selezionaTutteEtichette"));
		this.jButtonSelezionaTutteLeLocalita.setText(this.testi.getString("SchemaLinee.selezionaTutteLocalita"));
		this.jButtonCaricaElencoNodi.setText(this.testi.getString("SchemaLinee.caricaElencoNodi"));
		this.jButtonResetElencoNodi.setText(this.testi.getString("SchemaLinee.svuotaElencoNodi"));
		this.jLabel2.setText(this.testi.getString("SchemaLinee.scalaFermate"));
		this.placeHolderTextFieldSnap.setPlaceholder(this.testi.getString("SchemaLinee.snapMetri"));

		this.setTitle(this.testi.getString("SchemaLinee.titolo"));

		// carica valori salvati e imposta la grandezza dell'oggetto grafico
		Map<String, Object> valoriSalvati = tb.getValoriSalvati("SchemaLinee");
		// Restores the window geometry through SalvataggiFrame before the individual control
		// values are applied.
		SalvataggiFrame.carica(this, valoriSalvati);
		if (valoriSalvati.containsKey("mostraGriglia"))
		{
			// setSelected fires the item listener only when the state really changes, so prm gets
			// the value here only in that case; aggiornaPRM at the end covers the rest.
			this.jCheckBoxMostraGriglia.setSelected((Boolean) valoriSalvati.get("mostraGriglia"));
		}
		if (valoriSalvati.containsKey("mostraLabels"))
		{
			this.jCheckBoxMostraLabel.setSelected((Boolean) valoriSalvati.get("mostraLabels"));
		}
		if (valoriSalvati.containsKey("Snap"))
		{
			this.jCheckBoxSnap.setSelected((Boolean) valoriSalvati.get("Snap"));
		}
		if (valoriSalvati.containsKey("mostraFermate"))
		{
			this.jCheckBoxMostraFermate.setSelected((Boolean) valoriSalvati.get("mostraFermate"));
		}
		if (valoriSalvati.containsKey("scalaFermate"))
		{
			// A spinner value that differs from the default 100 fires jSpinner2StateChanged right
			// away.
			this.jSpinner2.setValue((Integer) valoriSalvati.get("scalaFermate"));
		}
		if (valoriSalvati.containsKey("TipoCodice"))
		{
			try
			{
				// Any exception, for example when the saved id no longer matches a code type, is
				// ignored and the model keeps its current selection.
				tipoCodiceModel.setSelectedItemId((Integer) valoriSalvati.get("TipoCodice"));
			}
			catch (Exception ex)
			{
			}
		}
		// Sent to prm explicitly because the restored selection may not have gone through the
		// combo box action listener.
		this.prm.setTipoCodice(tipoCodiceModel.getSelectedItem());
		if (valoriSalvati.containsKey("CustomSnap"))
		{
			// setText fires no key event, so the snap size typed here reaches prm only when
			// aggiornaPRM calls the key handler.
			this.placeHolderTextFieldSnap.setText(valoriSalvati.get("CustomSnap").toString());
		}

		// Registers the frame for generic program events such as train selection; close() removes
		// it again.
		tb.trenoMain.aggiungiEvento(this);
		aggiungiKeyBindings();

		// applica tutte le impostazioni
		aggiornaPRM();
	}

	private ButtonGroup buttonGroup2;
	private ButtonGroup buttonGroup3;
	private JButton jButtonAddLabel;
	private JButton jButtonAddLine;
	private JButton jButtonAddStation;
	private JButton jButtonCaricaElencoNodi;
	private JButton jButtonExport;
	private JButton jButtonNew;
	private JButton jButtonOpen;
	private JButton jButtonResetElencoNodi;
	private JButton jButtonSave;
	private JButton jButtonSaveAs;
	private JButton jButtonSelezionaTutteLeEtichette;
	private JButton jButtonSelezionaTutteLeLocalita;
	private JCheckBox jCheckBoxMostraFermate;
	private JCheckBox jCheckBoxMostraGriglia;
	private JCheckBox jCheckBoxMostraLabel;
	private JCheckBox jCheckBoxSnap;
	private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
	private JLabel jLabel2;
	private JLabel jLabelTypeName;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JSeparator jSeparator1;
	private JSeparator jSeparator2;
	private JSpinner jSpinner2;
	private JTabbedPane jTabbedPane1;
	private PlaceHolderTextField placeHolderTextFieldSnap;
	protected PanelSchemaLinee prm;

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">                          
	private void initComponents()
	{

		buttonGroup2 = new ButtonGroup();
		buttonGroup3 = new ButtonGroup();
		jPanel1 = new JPanel();
		jTabbedPane1 = new JTabbedPane();
		jPanel2 = new JPanel();
		jButtonNew = new JButton();
		jButtonOpen = new JButton();
		jButtonSave = new JButton();
		jButtonSaveAs = new JButton();
		jButtonExport = new JButton();
		jButtonCaricaElencoNodi = new JButton();
		jButtonResetElencoNodi = new JButton();
		jPanel3 = new JPanel();
		jButtonAddLine = new JButton();
		jButtonAddLabel = new JButton();
		jButtonSelezionaTutteLeEtichette = new JButton();
		jSeparator2 = new JSeparator();
		jButtonSelezionaTutteLeLocalita = new JButton();
		jButtonAddStation = new JButton();
		jPanel4 = new JPanel();
		jSeparator1 = new JSeparator();
		jCheckBoxSnap = new JCheckBox();
		jCheckBoxMostraGriglia = new JCheckBox();
		jCheckBoxMostraLabel = new JCheckBox();
		jCheckBoxMostraFermate = new JCheckBox();
		jSpinner2 = new JSpinner();
		jLabel2 = new JLabel();
		placeHolderTextFieldSnap = new PlaceHolderTextField();
		jComboBoxTipoCodice = new JComboBox<>();
		jLabelTypeName = new JLabel();
		// prm is built from trenoBase and interfacciaOrario as they stand at this moment, so the
		// calling constructor decides whether they are set.
		prm = new PanelSchemaLinee(trenoBase, interfacciaOrario, this);

		// The close button does nothing by itself; windowClosing calls formWindowClosing, which
		// asks for confirmation before close() runs.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setMinimumSize(new Dimension(700, 630));
		addWindowFocusListener(new WindowFocusListener()
		{
			public void windowGainedFocus(WindowEvent evt)
			{
			}

			// Losing focus goes to formWindowLostFocus, which clears the shift and control state
			// held by prm.
			public void windowLostFocus(WindowEvent evt)
			{
				formWindowLostFocus(evt);
			}
		});
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent evt)
			{
				formWindowClosing(evt);
			}
		});

		jPanel1.setBorder(BorderFactory.createEtchedBorder());

		// File tab texts such as "new" are overwritten in the constructor with localized strings.
		jButtonNew.setText("new");
		jButtonNew.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonNewActionPerformed(evt);
			}
		});

		jButtonOpen.setText("open");
		jButtonOpen.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonOpenActionPerformed(evt);
			}
		});

		jButtonSave.setText("save");
		jButtonSave.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonSaveActionPerformed(evt);
			}
		});

		jButtonSaveAs.setText("saveAs");
		jButtonSaveAs.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonSaveAsActionPerformed(evt);
			}
		});

		jButtonExport.setText("export");
		jButtonExport.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonExportActionPerformed(evt);
			}
		});

		jButtonCaricaElencoNodi.setText("carica elenco nodi");
		jButtonCaricaElencoNodi.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonCaricaElencoNodiActionPerformed(evt);
			}
		});

		jButtonResetElencoNodi.setText("reset elenco nodi");
		jButtonResetElencoNodi.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonResetElencoNodiActionPerformed(evt);
			}
		});

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jButtonNew, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonOpen, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonSave, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonSaveAs, GroupLayout.DEFAULT_SIZE, 219, Short.MAX_VALUE)
						.addComponent(jButtonExport, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonCaricaElencoNodi, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonResetElencoNodi, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addContainerGap())
		);
		jPanel2Layout.setVerticalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jButtonNew)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jButtonOpen)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jButtonSave)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jButtonSaveAs)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jButtonExport)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 548, Short.MAX_VALUE)
					.addComponent(jButtonResetElencoNodi)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jButtonCaricaElencoNodi)
					.addContainerGap())
		);

		jTabbedPane1.addTab("...", jPanel2);

		jButtonAddLine.setText("...");
		jButtonAddLine.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonAddLineActionPerformed(evt);
			}
		});

		jButtonAddLabel.setText("...");
		jButtonAddLabel.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonAddLabelActionPerformed(evt);
			}
		});

		jButtonSelezionaTutteLeEtichette.setText("...");
		jButtonSelezionaTutteLeEtichette.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonSelezionaTutteLeEtichetteActionPerformed(evt);
			}
		});

		jButtonSelezionaTutteLeLocalita.setText("...");
		jButtonSelezionaTutteLeLocalita.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonSelezionaTutteLeLocalitaActionPerformed(evt);
			}
		});

		jButtonAddStation.setText("...");
		jButtonAddStation.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonAddStationActionPerformed(evt);
			}
		});

		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(
			jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel3Layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jButtonAddStation, GroupLayout.DEFAULT_SIZE, 219, Short.MAX_VALUE)
						.addComponent(jButtonAddLine, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonAddLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jSeparator2)
						.addComponent(jButtonSelezionaTutteLeLocalita, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonSelezionaTutteLeEtichette, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addContainerGap())
		);
		jPanel3Layout.setVerticalGroup(
			jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel3Layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jButtonAddStation)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jButtonAddLine)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jButtonAddLabel)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jButtonSelezionaTutteLeLocalita)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jButtonSelezionaTutteLeEtichette)
					.addContainerGap(590, Short.MAX_VALUE))
		);

		jTabbedPane1.addTab("...", jPanel3);

		// Snap, grid, labels and stops start selected; restored settings may change them in the
		// constructor.
		jCheckBoxSnap.setSelected(true);
		jCheckBoxSnap.setText("...");
		jCheckBoxSnap.addItemListener(new java.awt.event.ItemListener()
		{
			public void itemStateChanged(java.awt.event.ItemEvent evt)
			{
				jCheckBoxSnapItemStateChanged(evt);
			}
		});

		jCheckBoxMostraGriglia.setSelected(true);
		jCheckBoxMostraGriglia.setText("...");
		jCheckBoxMostraGriglia.addItemListener(new java.awt.event.ItemListener()
		{
			public void itemStateChanged(java.awt.event.ItemEvent evt)
			{
				jCheckBoxMostraGrigliaItemStateChanged(evt);
			}
		});

		jCheckBoxMostraLabel.setSelected(true);
		jCheckBoxMostraLabel.setText("...");
		jCheckBoxMostraLabel.addItemListener(new java.awt.event.ItemListener()
		{
			public void itemStateChanged(java.awt.event.ItemEvent evt)
			{
				jCheckBoxMostraLabelItemStateChanged(evt);
			}
		});

		jCheckBoxMostraFermate.setSelected(true);
		jCheckBoxMostraFermate.setText("jCheckBox1");
		jCheckBoxMostraFermate.addItemListener(new java.awt.event.ItemListener()
		{
			public void itemStateChanged(java.awt.event.ItemEvent evt)
			{
				jCheckBoxMostraFermateItemStateChanged(evt);
			}
		});

		// Stop scale spinner: default 100, range 0 to 1000, step 1; jSpinner2StateChanged turns
		// the value into a scale factor for prm.
		jSpinner2.setModel(new SpinnerNumberModel(100, 0, 1000, 1));
		jSpinner2.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent evt)
			{
				jSpinner2StateChanged(evt);
			}
		});

		jLabel2.setText("jLabel2");

		// Listening on key release means the text already holds the typed character when it is
		// parsed.
		placeHolderTextFieldSnap.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent evt)
			{
				placeHolderTextFieldSnapKeyReleased(evt);
			}
		});

		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(
			jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel4Layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jSeparator1)
						.addGroup(jPanel4Layout.createSequentialGroup()
							.addComponent(jSpinner2, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE))
						.addComponent(jCheckBoxSnap, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(jPanel4Layout.createSequentialGroup()
							.addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jCheckBoxMostraLabel)
								.addComponent(jCheckBoxMostraGriglia)
								.addComponent(jCheckBoxMostraFermate))
							.addGap(0, 0, Short.MAX_VALUE))
						.addComponent(placeHolderTextFieldSnap, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addContainerGap())
		);
		jPanel4Layout.setVerticalGroup(
			jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel4Layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jCheckBoxMostraGriglia)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(jCheckBoxMostraLabel)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(jCheckBoxMostraFermate)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jSpinner2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabel2))
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jCheckBoxSnap)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(placeHolderTextFieldSnap, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(584, Short.MAX_VALUE))
		);

		jTabbedPane1.addTab("...", jPanel4);

		// Installs the shared tipoCodiceModel; in the no-argument constructor it is still null at
		// this point.
		jComboBoxTipoCodice.setModel(tipoCodiceModel);
		jComboBoxTipoCodice.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jComboBoxTipoCodiceActionPerformed(evt);
			}
		});

		jLabelTypeName.setText("...");

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jTabbedPane1)
				.addGroup(jPanel1Layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(jPanel1Layout.createSequentialGroup()
							.addComponent(jLabelTypeName)
							.addGap(0, 0, Short.MAX_VALUE))
						.addComponent(jComboBoxTipoCodice, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addContainerGap())
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jLabelTypeName)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jTabbedPane1))
		);

		GroupLayout prmLayout = new GroupLayout(prm);
		prm.setLayout(prmLayout);
		// Minimum width 646 for the drawing panel; it has no children and only reserves space in
		// the layout.
		prmLayout.setHorizontalGroup(
			prmLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 646, Short.MAX_VALUE)
		);
		prmLayout.setVerticalGroup(
			prmLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addComponent(prm, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(prm, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);

		pack();
	}// </editor-fold>                        

	/**
	 * Shows a confirmation dialog; close() runs only when the result is 11, any other result
	 * leaves the window open.
	 */
	private void formWindowClosing(WindowEvent evt)
	{                                    
		int res = TrenoOptionPane.showConfirmDialog(this, this.testi.getString("SchemaLinee.sicuroDiVolerContinuare"), this.testi.getString("SchemaLinee.sicuroDiVolerContinuareTitolo"), 10, 5);
		if (res != 11)
		{
			return;
		}

		close();
	}                                   

	/**
	 * Forwards the newly selected code type to the drawing panel, doing nothing when prm is null.
	 */
	private void jComboBoxTipoCodiceActionPerformed(ActionEvent evt)
	{                                                   
		if (prm != null)
		{
			prm.setTipoCodice(tipoCodiceModel.getSelectedItem());
		}
	}                                                  

	/**
	 * prm.salva receives the flag: true for "save as", which asks for a file, false for a plain
	 * save.
	 */
	private void salva(boolean chiediFile)
	{
		prm.salva(chiediFile);
	}

	/**
	 * Key release events are not delivered while the window is unfocused, so shift and control are
	 * cleared here to keep prm from holding them as still pressed.
	 */
	private void formWindowLostFocus(WindowEvent evt)
	{                                     
		prm.shiftUp();
		prm.ctrlUp();
	}                                    

	/**
	 * Parses the text as the snap step and uses it as both grid cell width and height, then
	 * redraws; for example "25" gives SNAP, LARGHEZZA_CELLA_GRIGLIA and ALTEZZA_CELLA_GRIGLIA of
	 * 25.0.
	 */
	private void placeHolderTextFieldSnapKeyReleased(KeyEvent evt)
	{                                               

		try
		{
			prm.SNAP = Double.parseDouble(placeHolderTextFieldSnap.getText());
			prm.LARGHEZZA_CELLA_GRIGLIA = prm.SNAP;
			prm.ALTEZZA_CELLA_GRIGLIA = prm.SNAP;

			prm.ridisegnaBackBuffer();
			prm.repaint();
		}
		catch (Exception ex)
		{
			// Reached when the text cannot be parsed, for example when it is empty; only SNAP goes
			// back to the default, the grid cell sizes keep their previous values and no redraw
			// happens.
			prm.SNAP = PanelSchemaLinee.SNAP_PREDEFINITO;
		}

	}                                              

	/**
	 * Scale factor is the spinner value times 0.005 divided by 2: 100 gives 0.25 and 1000 gives
	 * 2.5, so with the range 0 to 1000 the factor runs from 0 to 2.5.
	 */
	private void jSpinner2StateChanged(ChangeEvent evt)
	{                                       
		double scala = (Integer) jSpinner2.getValue() * 0.005 / 2;
		if (scala < .0)
		{
			scala = .0;
		}
		// The factor multiplies the panel's default stop scale; a factor of 0 gives a stop scale
		// of 0.
		prm.scalaFermate = PanelSchemaLinee.SCALA_FERMATE_DEFAULT * scala;

		prm.ridisegnaBackBuffer();
		prm.repaint();
	}                                      

	/**
	 * Each of these checkbox handlers reads the checkbox itself rather than the event, so
	 * aggiornaPRM can call it with a null event.
	 */
	private void jCheckBoxMostraFermateItemStateChanged(ItemEvent evt)
	{                                                 
		prm.mostraFermate = this.jCheckBoxMostraFermate.isSelected();

		prm.ridisegnaBackBuffer();
		prm.repaint();
	}                                                

	private void jCheckBoxMostraLabelItemStateChanged(ItemEvent evt)
	{                                                 
		// The "show labels" checkbox sets the panel flag for additional labels.
		prm.mostraEtichetteAggiuntive = this.jCheckBoxMostraLabel.isSelected();

		prm.ridisegnaBackBuffer();
		prm.repaint();
	}                                                

	private void jCheckBoxMostraGrigliaItemStateChanged(ItemEvent evt)
	{                                                   
		prm.mostraGriglia = this.jCheckBoxMostraGriglia.isSelected();

		prm.ridisegnaBackBuffer();
		prm.repaint();
	}                                                  

	/**
	 * Turns snapping on or off; the snap step itself comes from
	 * placeHolderTextFieldSnapKeyReleased.
	 */
	private void jCheckBoxSnapItemStateChanged(ItemEvent evt)
	{                                               
		prm.snap = this.jCheckBoxSnap.isSelected();

		prm.ridisegnaBackBuffer();
		prm.repaint();
	}                                              

	/**
	 * Selection is done inside prm; the redraw afterwards shows the new selection.
	 */
	private void jButtonSelezionaTutteLeLocalitaActionPerformed(ActionEvent evt)
	{                                                                
		prm.selezionaTutteLeLocalita();

		prm.ridisegnaBackBuffer();
		prm.repaint();
	}                                               

	private void jButtonSelezionaTutteLeEtichetteActionPerformed(ActionEvent evt)
	{                                                                 
		prm.selezionaTutteLeEtichette();

		prm.ridisegnaBackBuffer();
		prm.repaint();
	}                                                

	/**
	 * escape() is called first to end any pending insert or selection, then the panel is put into
	 * label-insert mode.
	 */
	private void jButtonAddLabelActionPerformed(ActionEvent evt)
	{                                               
		prm.escape();
		prm.etichettaDaInserire = true;
		prm.ridisegnaBackBuffer();
		prm.repaint();
	}                                              

	private void jButtonAddLineActionPerformed(ActionEvent evt)
	{                                              
		// Dialog receives the lines already inserted, the lines known to the panel and the
		// selected code-type id; when it sets nonVisualizzare the method returns without showing
		// it.
		AggiungiLinea al = new AggiungiLinea(this, true, testi, prm.setLineeMesoInserite, prm.mapLinee.values(), this.tipoCodiceModel.getSelectedItemId());
		if (al.nonVisualizzare)
		{
			return;
		}
		al.setVisible(true);

		// premutoOk is read right after setVisible returns; on OK any pending operation is
		// cancelled and the chosen line id and direction become the next line to insert.
		if (al.premutoOk)
		{
			prm.escape();
			prm.idLineaDaInserire = al.idLineaSelezionata;
			prm.lineaDaInserireRovescia = al.lineaRovescia;
		}
	}                                             

	/**
	 * Export and print share the same dialog, opened in print().
	 */
	private void jButtonExportActionPerformed(ActionEvent evt)
	{                                              
		print();
	}                                             

	private void jButtonSaveAsActionPerformed(ActionEvent evt)
	{                                              
		salva(true);
	}                                             

	private void jButtonSaveActionPerformed(ActionEvent evt)
	{                                              
		salva(false);
	}                                             

	/**
	 * Opening a file is handled entirely by the panel.
	 */
	private void jButtonOpenActionPerformed(ActionEvent evt)
	{                                              
		prm.apriFileSchemaLinee();
	}                                             

	private void jButtonNewActionPerformed(ActionEvent evt)
	{                                              
		// Yes/No options; options[1], No, is the preselected choice.
		Object[] options =
		{
			this.testi.getString("Generic.Si"), this.testi.getString("Generic.No")
		};
		int dialogResult = TrenoOptionPane.showOptionDialog(this, this.testi.getString("SchemaLinee.SicuroDiVolerContinuare"), this.testi.getString("SchemaLinee.Attenzione"),
			7, 4, null, options, options[1]);

		// Any result other than 11 keeps the diagram but still redraws it; with 11 the panel is
		// reset before the redraw.
		if (dialogResult != 11)
		{
			prm.ridisegnaBackBuffer();
			prm.repaint();
			return;
		}
		prm.reset();
		prm.ridisegnaBackBuffer();
		prm.repaint();
	}                                             

	private void jButtonAddStationActionPerformed(ActionEvent evt)
	{                                                 
		// The locality map is copied into a new HashMap so that retainAll below removes entries
		// only from the copy, not from the infrastructure map.
		Map<Integer, DatiLocalita> locs = new HashMap<>(interfacciaOrario.getInfrastruttura().mapLocalita());
		// A null setIdLocalitaUtilizzabili means no node list is loaded and every locality is
		// offered; otherwise only localities whose id is in the set stay.
		if (prm.setIdLocalitaUtilizzabili != null)
		{
			locs.keySet().retainAll(prm.setIdLocalitaUtilizzabili);
		}

		AggiungiLocalita al = new AggiungiLocalita(this, true, testi, prm.setLineeMesoInserite, locs.values(), this.tipoCodiceModel.getSelectedItemId());
		if (al.nonVisualizzare)
		{
			return;
		}
		al.setVisible(true);

		// On OK any pending operation is cancelled and the chosen locality becomes the next one to
		// insert.
		if (al.premutoOk)
		{
			prm.escape();
			prm.idLocalitaDaInserire = al.idLocalitaSelezionata;
		}
	}                                                

	private void jButtonCaricaElencoNodiActionPerformed(ActionEvent evt)
	{                                                   
		Object[] options =
		{
			this.testi.getString("Generic.Si"), this.testi.getString("Generic.No")
		};
		int dialogResult = TrenoOptionPane.showOptionDialog(this, this.testi.getString("SchemaLinee.SicuroDiVolerContinuare"), this.testi.getString("SchemaLinee.Attenzione"),
			7, 4, null, options, options[1]);

		// With a result other than 11 nothing is loaded and the panel is just redrawn.
		if (dialogResult != 11)
		{
			prm.ridisegnaBackBuffer();
			prm.repaint();
			return;
		}
		// The panel is reset and its back buffer rebuilt only when loading the node list reports
		// success; the repaint below happens in both cases.
		if (prm.caricaListaLocalitaDiramazione())
		{
			prm.reset();
			prm.ridisegnaBackBuffer();
		}
		prm.repaint();
	}                                                  

	private void jButtonResetElencoNodiActionPerformed(ActionEvent evt)
	{                                                   
		// Clearing the set removes the locality filter, so the add-locality dialog offers every
		// locality again.
		prm.setIdLocalitaUtilizzabili = null;
		prm.repaint();
	}                                                  

	@Override
	public void print()
	{
		// The export dialog receives the panel and its current width and height as the size of the
		// exported image.
		CustomExportDialog export = new CustomExportDialog(this.trenoBase.trenoMain, prm, null, prm.getWidth(), prm.getHeight());
		export.setVisible(true);
	}

	@Override
	public void save()
	{
		// Accelerator save does a plain save without asking for a file, like the save button.
		salva(false);
	}

	@Override
	public void close()
	{
		// Writes the view settings into the same map that the constructor reads, under the same
		// keys, so they are restored on the next opening.
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("SchemaLinee");
		valoriSalvati.put("mostraGriglia", this.jCheckBoxMostraGriglia.isSelected());
		valoriSalvati.put("mostraLabels", this.jCheckBoxMostraLabel.isSelected());
		valoriSalvati.put("Snap", this.jCheckBoxSnap.isSelected());
		valoriSalvati.put("mostraFermate", this.jCheckBoxMostraFermate.isSelected());
		valoriSalvati.put("scalaFermate", (Integer) this.jSpinner2.getValue());
		valoriSalvati.put("CustomSnap", this.placeHolderTextFieldSnap.getText());

		// Window geometry is stored through SalvataggiFrame, mirroring SalvataggiFrame.carica in
		// the constructor.
		SalvataggiFrame.salva(this, valoriSalvati);

		valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItemId());

		// The frame is unregistered before the timetable interface is released and the window
		// disposed, so no further train events reach it.
		this.trenoBase.trenoMain.rimuoviEvento(this);

		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		this.dispose();

		// prm.close() runs after dispose(); the panel still exists as an object and closes its own
		// resources.
		prm.close();
	}

	/**
	 * Binds keys on the root pane with WHEN_IN_FOCUSED_WINDOW, so they work whichever child
	 * component holds the focus.
	 */
	private void aggiungiKeyBindings()
	{
		Action shiftPressAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				prm.shiftDown();
			}
		};
		Action shiftReleaseAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				prm.shiftUp();
			}
		};
		Action ctrlPressAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				prm.ctrlDown();
			}
		};
		Action ctrlReleaseAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				prm.ctrlUp();
			}
		};
		Action deleteReleaseAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				prm.delete(true);
			}
		};
		Action escapeReleaseAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				prm.escape();
			}
		};
		Action aReleaseAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				prm.selectAll();
			}
		};

		// Both maps are checked for null; when either is missing no bindings are installed.
		InputMap inputMap = this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = this.getRootPane().getActionMap();

		if ((inputMap != null) && (actionMap != null))
		{
			// A shift press already carries SHIFT_DOWN_MASK, while its release no longer does,
			// hence mask on the press bindings and 0 on the release ones; the extra entries cover
			// shift pressed or released while control is held.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, KeyEvent.SHIFT_DOWN_MASK, false), "shiftPress");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK, false), "shiftPress");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0, true), "shiftRelease");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, KeyEvent.CTRL_DOWN_MASK, true), "shiftRelease");

			// Same scheme for control: CTRL_DOWN_MASK on press, 0 on release, plus the variants
			// with shift held.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK, false), "ctrlPress");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK, false), "ctrlPress");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, 0, true), "ctrlRelease");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, KeyEvent.SHIFT_DOWN_MASK, true), "ctrlRelease");

			// Delete and escape fire on release when pressed alone or with shift, and on press
			// when control is held; all four keystrokes map to one action.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "deleteRelease");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_DOWN_MASK, true), "deleteRelease");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_DOWN_MASK, false), "deleteRelease");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK, false), "deleteRelease");

			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), "escapeRelease");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, KeyEvent.SHIFT_DOWN_MASK, true), "escapeRelease");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, KeyEvent.CTRL_DOWN_MASK, false), "escapeRelease");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK, false), "escapeRelease");

			// Control+A fires on press and selects every item in the panel.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK, false), "aRelease");

			actionMap.put("shiftPress", shiftPressAction);
			actionMap.put("shiftRelease", shiftReleaseAction);

			actionMap.put("ctrlPress", ctrlPressAction);
			actionMap.put("ctrlRelease", ctrlReleaseAction);

			actionMap.put("deleteRelease", deleteReleaseAction);

			actionMap.put("escapeRelease", escapeReleaseAction);

			actionMap.put("aRelease", aReleaseAction);
		}
	}

	/**
	 * Aggiorna il prm in base alle impostazioni dei componenti aggiuntivi
	 */
	private void aggiornaPRM()
	{
		// Each handler is called with a null event; all of them read the controls directly, so the
		// null is never dereferenced. Each call also redraws the panel.
		jCheckBoxMostraGrigliaItemStateChanged(null);
		jCheckBoxMostraLabelItemStateChanged(null);
		jCheckBoxMostraFermateItemStateChanged(null);
		jCheckBoxSnapItemStateChanged(null);
		// Applies the snap text restored in the constructor, which setText alone did not pass to
		// prm.
		placeHolderTextFieldSnapKeyReleased(null);
		jSpinner2StateChanged(null);
	}

	@Override
	public void genericTrenoEvent(Class<?> gteClass, Object data)
	{
		// Only a HashSet sent with the SelezioneTrenoEvent class is handled; other events or data
		// just lead to the repaint at the end.
		if (gteClass.equals(SelezioneTrenoEvent.class) && (data != null) && (data instanceof HashSet))
		{
			@SuppressWarnings("unchecked")
			HashSet<IDTreno> treniSelezionati = (HashSet<IDTreno>) data;
			// A set, so that localities and arcs shared by several selected trains are counted
			// once.
			Collection<DatiPercorsoLocalita> cdple = new HashSet<>();
			for (IDTreno idTreno : treniSelezionati)
			{
				// carica nella mappa i dati estesi, se non sono ancora presenti
				if (!mapTrenoPercorsoLocalitaEsteso.containsKey(idTreno))
				{
					// Each train's route is fetched from the timetable only the first time it is
					// selected and then reused from the map for the rest of the frame's life.
					mapTrenoPercorsoLocalitaEsteso.put(idTreno, interfacciaOrario.getTreni().getPercorso(idTreno));
				}
				// aggiunge i dati estesi alla lista da usare per la colorazione
				cdple.addAll(mapTrenoPercorsoLocalitaEsteso.get(idTreno));
			}

			// colora gli archi e le località attraversati
			Set<Integer> setArchi = new HashSet<>();
			Set<Integer> setLocalita = new HashSet<>();
			// Every route entry adds its locality; an arc id is added only when the entry has arc
			// data, so an entry without an outgoing arc adds only the locality.
			for (DatiPercorsoLocalita dple : cdple)
			{
				setLocalita.add(dple.idLocalita);

				if (dple.datiPercorsoArco != null)
				{
					setArchi.add(dple.datiPercorsoArco.idArco);
				}
			}
			// Colouring is recomputed from the current selection alone; an empty selection passes
			// empty sets to both methods.
			prm.coloraArchiAttraversatiDaTreni(setArchi);
			prm.coloraLocalitaAttraversateDaTreni(setLocalita);
		}

		// Repaint runs for every event, handled or not.
		this.repaint();
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList)
	{
	}

	@Override
	public void aggiornaBottoneSalva()
	{
	}
}
