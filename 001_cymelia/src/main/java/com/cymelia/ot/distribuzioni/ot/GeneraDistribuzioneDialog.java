/*
 * Lets a user build one of six parametric distributions and preview its histogram before handing
 * it to a Distribuzioni view. The user picks a type and an input mode (mean, variance and shift,
 * or the type's own parameters), optionally a start cut, an end cut and a tail, and then presses
 * Genera. The fields are validated, a Distribution is created once or updated in place, and its
 * histogram is computed with the dialog's step and drawn as percentages in a JFreeChart bar chart,
 * with mean, variance and deviation shown above it. OK passes the distribution to the parent view
 * and closes; every close saves the field values into a map in TrenoMain.defaultData, which the
 * constructor restores from. Histograms map bin starts to frequencies in thousandths.
 */
package com.cymelia.ot.distribuzioni.ot;

import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.ot.distribuzioni.Esponenziale;
import com.cymelia.ot.distribuzioni.Gamma;
import com.cymelia.ot.distribuzioni.InterfacciaDistribuzione;
import com.cymelia.ot.distribuzioni.Loglogistica;
import com.cymelia.ot.distribuzioni.Lognormale;
import com.cymelia.ot.distribuzioni.Normale;
import com.cymelia.ot.distribuzioni.Weibull;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class GeneraDistribuzioneDialog extends javax.swing.JDialog {
	/**
	 * Source of the label, button, chart and warning texts that the constructor and the handlers
	 * set.
	 */
	private ResourceBundle testi;

	/**
	 * Null until the first successful Genera or a call to useDistribution; after that, each Genera
	 * updates the same object in place. It is public so the opener can read it, together with ok,
	 * once the dialog has closed.
	 */
	public Distribution distribution;

	/**
	 * Bar-chart view over seriesDataset, built once by createDataset and then only resized; being
	 * non-null is what marks the chart as already wired.
	 */
	private IntervalXYDataset dataset;
	/**
	 * Holds one series at a time: createDataset clears it and adds the fresh series on every call.
	 */
	private XYSeriesCollection seriesDataset;
	/**
	 * The chart most recently built by createChart; createDataset reads its plot only on its first
	 * call, to attach the dataset.
	 */
	private JFreeChart jfreechart;

	/**
	 * Set to true only in the OK handler, just before the dialog closes with a generated
	 * distribution; Annulla and the close box never set it.
	 */
	protected boolean ok;
	/**
	 * Bin width in the units of the histogram keys. It gives the bar centres (key + step/2), the
	 * multiples that cut and tail fields snap to, and the offset shown in the tail-end field. OK
	 * closes the dialog only when step is positive, and the snapping code divides by it.
	 */
	protected int step;
	/**
	 * Given to every Distribution this dialog creates, and stamped onto the distribution again
	 * before it is handed to the parent view.
	 */
	private String name;
	/**
	 * Instance for the current combo entry, queried only for which input mode it accepts and for
	 * its parameter names; null until an entry is first selected.
	 */
	InterfacciaDistribuzione distr = null;
	/**
	 * May be null; in that case OK still closes the dialog but no view is told about the result.
	 */
	private Distribuzioni parent;

	/**
	 * Creates new form GeneraDistribuzioneDialog
	 */
	public GeneraDistribuzioneDialog(JFrame parent,	Distribuzioni parentDistribuzioni, String name, ResourceBundle testi, int step) {
		// Modal: a caller's setVisible(true) blocks until dispose, after which ok and distribution
		// can be read.
		super(parent, true);
		this.parent = parentDistribuzioni;
		distribution = null;
		this.name = name;
		this.testi = testi;
		this.step = step;
		// Must come first: it creates every widget and, through createChart, the chart panel that
		// is displayed, still with no data.
		initComponents();
		// Attaches the shared dataset to the plot of the chart that initComponents just built and
		// starts it with an empty series; createDataset needs jfreechart to be non-null here.
		createDataset(null);
		createChart(dataset);
		// titolo
		setTitle(testi.getString("CostruzioneDistribuzioni.titolo"));
		jLabelDistribuzioni.setText(testi.getString("CostruzioneDistribuzioni.distribuzioni"));
		// aggiorna i campi dei parametri per la distribuzione selezionata
		jComboBoxDistribuzioneItemStateChanged(null);
		jButtonOK.setText(testi.getString("Generic.OK"));
		jButtonGenera.setText(testi.getString("CostruzioneDistribuzioni.generaIstogramma"));
		jLabelV1.setText(testi.getString("CostruzioneDistribuzioni.media"));
		jLabelV2.setText(testi.getString("CostruzioneDistribuzioni.varianza"));
		jLabelV3.setText(testi.getString("CostruzioneDistribuzioni.traslazione"));
		jLabelTaglioIniziale.setText(testi.getString("CostruzioneDistribuzioni.taglioIniziale"));
		jLabelTaglioFinale.setText(testi.getString("CostruzioneDistribuzioni.taglioFinale"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		jLabelInizioCoda.setText(testi.getString("CostruzioneDistribuzioni.inizioCoda"));
		jLabelFineCoda.setText(testi.getString("CostruzioneDistribuzioni.fineCoda"));
		jRadioButtonRedistribuisciTaglioIniziale.setText(testi.getString("CostruzioneDistribuzioni.redistribuisciTaglioIniziale"));
		jRadioButtonTaglioInizialeInCoda.setText(testi.getString("CostruzioneDistribuzioni.taglioInizialeInCoda"));
		jRadioButtonStartTailAbsoluteValue.setText(testi.getString("CostruzioneDistribuzioni.codeParametriFissi"));
		jRadioButtonStartTailPercentage.setText(testi.getString("CostruzioneDistribuzioni.codeParametriPercentuali"));
		jLabelAbsoluteValue.setText(testi.getString("CostruzioneDistribuzioni.valore"));
		jLabelInputNonSupportato.setText(testi.getString("CostruzioneDistribuzioni.inputNonSupportato"));
		jCheckBoxApplyStartCut.setText(testi.getString("CostruzioneDistribuzioni.applicaTaglioIniziale"));
		jCheckBoxApplyEndCut.setText(testi.getString("CostruzioneDistribuzioni.applicaTaglioFinale"));
		jCheckBoxApplyTail.setText(testi.getString("CostruzioneDistribuzioni.applicaCoda"));
		
		// Input mode first, distributions second. Adding the first entry to each combo selects it
		// and fires its item listener, so when the distribution combo fires, the mode combo
		// already reads index 0 and aggiornaRichiestaParametri can lay out the fields for the
		// Normale entry.
		definisciJCBTipoInput();
		definisciJCBDistribuzioni();

		// carica salvataggi
		if (TrenoMain.defaultData.salvataggi.get("GeneraDistribuzioneDialog") == null) {
			TrenoMain.defaultData.salvataggi.put("GeneraDistribuzioneDialog", new HashMap<String, Object>());
		}
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("GeneraDistribuzioneDialog");
		// Loads into this dialog the values saved when it was last closed.
		SalvataggiFrame.carica(this, valoriSalvati);
		
		jLabelMeanVarianceStDev.setVisible(false); // all'inizio non viene mostrato ma solo dopo aver cambiato parametri e clicckato su genera
	}

	/**
	 * Called only from OK, where distribution is non-null. Renames the distribution to this
	 * dialog's name, overwriting any name carried by a distribution loaded through
	 * useDistribution, then passes it to the parent view.
	 */
	private void updateDistributionView() {
		if (parent != null) {
			distribution.name = name;
			parent.updateDistributionView(distribution);
		}
	}

	/**
	 * Loads an existing distribution into every control, then adopts it as the current one, so a
	 * later Genera updates that same object. The index mapping mirrors
	 * getSelectedDistributionType; a type without a case, such as AUTO, gives -1 and clears the
	 * selection. Cut and tail texts are overwritten only when a value is present, but their check
	 * boxes always follow presence. d.histogram must be non-null, since the statistics loop
	 * iterates it.
	 */
	public void useDistribution(Distribution d) {
		// true means the distribution was built from mean, variance and shift (entry 0); false
		// means native parameters (entry 1). Changing the selection fires the listener that relays
		// out the parameter fields.
		jComboBoxSelezionaTipoInput.setSelectedIndex(d.mvtParams ? 0 : 1);
		int index = -1;
		switch (d.type) {
			case NORMAL:index = 0;break;
			case LOGNORMAL:index = 1;break;
			case LOGLOGISTIC:index = 2;break;
			case EXPONENTIAL:index = 3;break;
			case WEIBULL:index = 4;break;
			case GAMMA:index = 5;break;
			default:break;
		}
		// A valid index fires jComboBoxDistribuzioneItemStateChanged, which rebuilds distr and the
		// parameter labels before the texts below are filled.
		jComboBoxDistribuzione.setSelectedIndex(index);
		//parametri 1,2,3
		jTextV1.setText(""+d.p1);
		jTextV2.setText(""+d.p2);
		jTextV3.setText(""+d.p3);
		//taglio iniziale
		if (d.startCut != null) jTextFieldStartCut.setText(""+d.startCut);
		jCheckBoxApplyStartCut.setSelected(d.startCut != null);
		//taglio finale
		if (d.endCut != null) jTextFieldEndCut.setText(""+d.endCut);
		jCheckBoxApplyEndCut.setSelected(d.endCut != null);
		//start tail
		if (d.tailStart != null) {
			jTextFieldStartTail.setText(""+d.tailStart);
			jLabelPercentualeOValoreAssoluto.setText(testi.getString("CostruzioneDistribuzioni.valore"));
			jRadioButtonStartTailAbsoluteValue.setSelected(true);
		}
		// When both are set, the percentage text replaces the absolute one, and so does the
		// selected radio button.
		if (d.tailStartPct != null) {
			jTextFieldStartTail.setText(d.tailStartPct.toString());
			jLabelPercentualeOValoreAssoluto.setText("%");
			jRadioButtonStartTailPercentage.setSelected(true);
		}
		//end tail
		if (d.tailEnd != null) jTextFieldEndTail.setText(""+(d.tailEnd+step));
		jCheckBoxApplyTail.setSelected(d.tailEnd != null);
		//isStartCutToTail
		if (d.startCutToTail) jRadioButtonTaglioInizialeInCoda.setSelected(true);
		//aggiorno l'istogramma
		distribution = d;
		// Replaces the plotted series and refreshes the statistics label from the stored
		// histogram, without recalculating it.
		createDataset(distribution.histogram);
		aggiornaMediaVarianzaDevStd(distribution.histogram);
	}

	/**
	 * Entry 0 means mean, variance and shift; entry 1 means native parameters. Genera,
	 * useDistribution and aggiornaRichiestaParametri all test these two indices.
	 */
	private void definisciJCBTipoInput() {
		jComboBoxSelezionaTipoInput.addItem(testi.getString("CostruzioneDistribuzioni.mediaVarianzaTraslazione"));
		jComboBoxSelezionaTipoInput.addItem(testi.getString("CostruzioneDistribuzioni.parametri"));
		jComboBoxSelezionaTipoInput.setSelectedIndex(0);
	}

	/**
	 * Entry order must match the switches in useDistribution, getSelectedDistributionType and
	 * jComboBoxDistribuzioneItemStateChanged, which all map indices 0 to 5 in this order.
	 */
	private void definisciJCBDistribuzioni() {
		jComboBoxDistribuzione.addItem(testi.getString("CostruzioneDistribuzioni.Normale"));
		jComboBoxDistribuzione.addItem(testi.getString("CostruzioneDistribuzioni.Lognormale"));
		jComboBoxDistribuzione.addItem(testi.getString("CostruzioneDistribuzioni.Loglogistica"));
		jComboBoxDistribuzione.addItem(testi.getString("CostruzioneDistribuzioni.Esponenziale"));
		jComboBoxDistribuzione.addItem(testi.getString("CostruzioneDistribuzioni.Weibull"));
		jComboBoxDistribuzione.addItem(testi.getString("CostruzioneDistribuzioni.Gamma"));
		jComboBoxDistribuzione.setSelectedIndex(0);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {
		buttonGroupUsoTaglioIniziale = new javax.swing.ButtonGroup();
		buttonGroupTipoValoreInizioCoda = new javax.swing.ButtonGroup();
		jLabelDistribuzioni = new javax.swing.JLabel();
		jComboBoxDistribuzione = new javax.swing.JComboBox();
		jTextV1 = new javax.swing.JTextField();
		jTextV2 = new javax.swing.JTextField();
		jLabelV1 = new javax.swing.JLabel();
		jLabelV2 = new javax.swing.JLabel();
		// The displayed ChartPanel comes from createChart while dataset is still null; the
		// constructor's createDataset call attaches its data afterwards.
		jPanelGrafico = createChart(dataset);
		jButtonGenera = new javax.swing.JButton();
		jButtonOK = new javax.swing.JButton();
		jButtonAnnulla = new javax.swing.JButton();
		jLabelV3 = new javax.swing.JLabel();
		jTextV3 = new javax.swing.JTextField();
		jComboBoxSelezionaTipoInput = new javax.swing.JComboBox();
		jLabelInputNonSupportato = new javax.swing.JLabel();
		jLabelMeanVarianceStDev = new javax.swing.JLabel();
		jPanelTagliECode = new javax.swing.JPanel();
		jPanelTaglioIniziale = new javax.swing.JPanel();
		jLabelTaglioIniziale = new javax.swing.JLabel();
		jTextFieldStartCut = new javax.swing.JTextField();
		jCheckBoxApplyStartCut = new javax.swing.JCheckBox();
		jRadioButtonRedistribuisciTaglioIniziale = new javax.swing.JRadioButton();
		jRadioButtonTaglioInizialeInCoda = new javax.swing.JRadioButton();
		jPanel4 = new javax.swing.JPanel();
		jPanelStartTail = new javax.swing.JPanel();
		jLabelInizioCoda = new javax.swing.JLabel();
		jTextFieldStartTail = new javax.swing.JTextField();
		jLabelPercentualeOValoreAssoluto = new javax.swing.JLabel();
		jRadioButtonStartTailAbsoluteValue = new javax.swing.JRadioButton();
		jRadioButtonStartTailPercentage = new javax.swing.JRadioButton();
		jPanel1 = new javax.swing.JPanel();
		jLabelFineCoda = new javax.swing.JLabel();
		jTextFieldEndTail = new javax.swing.JTextField();
		jLabelAbsoluteValue = new javax.swing.JLabel();
		jCheckBoxApplyTail = new javax.swing.JCheckBox();
		jPanelTaglioIniziale1 = new javax.swing.JPanel();
		jLabelTaglioFinale = new javax.swing.JLabel();
		jTextFieldEndCut = new javax.swing.JTextField();
		jCheckBoxApplyEndCut = new javax.swing.JCheckBox();

		// Dispose rather than hide; the window listener below still routes the close box through
		// formWindowClosing, so field values are saved on each of the three ways of closing.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setMinimumSize(new java.awt.Dimension(800, 600));
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		// Placeholder text, replaced from the resource bundle in the constructor.
		jLabelDistribuzioni.setText("jLabel1");

		jComboBoxDistribuzione.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jComboBoxDistribuzioneItemStateChanged(evt);
			}
		});

		jLabelV1.setText("jLabel2");

		jLabelV2.setText("jLabel3");

		jPanelGrafico.setBackground(new java.awt.Color(255, 255, 255));

		javax.swing.GroupLayout jPanelGraficoLayout = new javax.swing.GroupLayout(jPanelGrafico);
		jPanelGrafico.setLayout(jPanelGraficoLayout);
		jPanelGraficoLayout.setHorizontalGroup(
			jPanelGraficoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGap(0, 0, Short.MAX_VALUE)
		);
		jPanelGraficoLayout.setVerticalGroup(
			jPanelGraficoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGap(0, 242, Short.MAX_VALUE)
		);

		jButtonGenera.setText("jButton1");
		jButtonGenera.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonGeneraActionPerformed(evt);
			}
		});

		jButtonOK.setText("jButton2");
		jButtonOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jButtonAnnulla.setText("jButton1");
		jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonAnnullaActionPerformed(evt);
			}
		});

		jLabelV3.setText("jLabel4");

		jComboBoxSelezionaTipoInput.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jComboBoxSelezionaTipoInputItemStateChanged(evt);
			}
		});

		jLabelInputNonSupportato.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabelInputNonSupportato.setText("unsupported string");

		jLabelMeanVarianceStDev.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabelMeanVarianceStDev.setText("mean variance standard deviation");

		jLabelTaglioIniziale.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
		jLabelTaglioIniziale.setText("cut");

		jTextFieldStartCut.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusLost(java.awt.event.FocusEvent evt) {
				jTextFieldStartCutFocusLost(evt);
			}
		});

		jCheckBoxApplyStartCut.setText("apply start");
		jCheckBoxApplyStartCut.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

		buttonGroupUsoTaglioIniziale.add(jRadioButtonRedistribuisciTaglioIniziale);
		// Redistributing the start cut is the default; the tail option has to be picked
		// explicitly.
		jRadioButtonRedistribuisciTaglioIniziale.setSelected(true);
		jRadioButtonRedistribuisciTaglioIniziale.setText("redistribute start cut");

		buttonGroupUsoTaglioIniziale.add(jRadioButtonTaglioInizialeInCoda);
		jRadioButtonTaglioInizialeInCoda.setText("start cut to tail");

		javax.swing.GroupLayout jPanelTaglioInizialeLayout = new javax.swing.GroupLayout(jPanelTaglioIniziale);
		jPanelTaglioIniziale.setLayout(jPanelTaglioInizialeLayout);
		jPanelTaglioInizialeLayout.setHorizontalGroup(
			jPanelTaglioInizialeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanelTaglioInizialeLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanelTaglioInizialeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jCheckBoxApplyStartCut, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(jPanelTaglioInizialeLayout.createSequentialGroup()
						.addGroup(jPanelTaglioInizialeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(jRadioButtonTaglioInizialeInCoda)
							.addComponent(jRadioButtonRedistribuisciTaglioIniziale))
						.addContainerGap(12, Short.MAX_VALUE))))
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelTaglioInizialeLayout.createSequentialGroup()
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(jLabelTaglioIniziale)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jTextFieldStartCut, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanelTaglioInizialeLayout.setVerticalGroup(
			jPanelTaglioInizialeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanelTaglioInizialeLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(jCheckBoxApplyStartCut)
				.addGap(8, 8, 8)
				.addGroup(jPanelTaglioInizialeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelTaglioIniziale, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jTextFieldStartCut, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jRadioButtonRedistribuisciTaglioIniziale)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jRadioButtonTaglioInizialeInCoda)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		jLabelInizioCoda.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
		jLabelInizioCoda.setText("jLabelStartTail");

		jTextFieldStartTail.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusLost(java.awt.event.FocusEvent evt) {
				jTextFieldStartTailFocusLost(evt);
			}
		});

		// Matches the percentage radio, which is selected by default below; the two radio handlers
		// swap this unit label.
		jLabelPercentualeOValoreAssoluto.setText("%");

		buttonGroupTipoValoreInizioCoda.add(jRadioButtonStartTailAbsoluteValue);
		jRadioButtonStartTailAbsoluteValue.setText("abs val");
		jRadioButtonStartTailAbsoluteValue.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioButtonStartTailAbsoluteValueActionPerformed(evt);
			}
		});

		buttonGroupTipoValoreInizioCoda.add(jRadioButtonStartTailPercentage);
		jRadioButtonStartTailPercentage.setSelected(true);
		jRadioButtonStartTailPercentage.setText("pct");
		jRadioButtonStartTailPercentage.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioButtonStartTailPercentageActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout jPanelStartTailLayout = new javax.swing.GroupLayout(jPanelStartTail);
		jPanelStartTail.setLayout(jPanelStartTailLayout);
		jPanelStartTailLayout.setHorizontalGroup(
			jPanelStartTailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanelStartTailLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanelStartTailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(jPanelStartTailLayout.createSequentialGroup()
						.addComponent(jLabelInizioCoda)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jTextFieldStartTail, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabelPercentualeOValoreAssoluto))
					.addComponent(jRadioButtonStartTailAbsoluteValue)
					.addComponent(jRadioButtonStartTailPercentage))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanelStartTailLayout.setVerticalGroup(
			jPanelStartTailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelStartTailLayout.createSequentialGroup()
				.addGap(10, 10, 10)
				.addGroup(jPanelStartTailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelInizioCoda, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jTextFieldStartTail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelPercentualeOValoreAssoluto))
				.addGap(5, 5, 5)
				.addComponent(jRadioButtonStartTailPercentage)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jRadioButtonStartTailAbsoluteValue)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		jLabelFineCoda.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
		jLabelFineCoda.setText("jLabelEndTail");

		jTextFieldEndTail.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusLost(java.awt.event.FocusEvent evt) {
				jTextFieldEndTailFocusLost(evt);
			}
		});

		// The tail end has no percentage option: getFineCoda always reads it as a whole number.
		jLabelAbsoluteValue.setText("(abs val)");

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addGap(10, 10, 10)
				.addComponent(jLabelFineCoda)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jTextFieldEndTail, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jLabelAbsoluteValue)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addGap(10, 10, 10)
				.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jTextFieldEndTail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelFineCoda, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelAbsoluteValue))
			)
		);

		jCheckBoxApplyTail.setText("apply tail");
		jCheckBoxApplyTail.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

		javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(
			jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel4Layout.createSequentialGroup()
				.addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jCheckBoxApplyTail, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(jPanel4Layout.createSequentialGroup()
						.addComponent(jPanelStartTail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(10, 10, 10)
						.addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
				.addGap(0, 0, 0))
		);
		jPanel4Layout.setVerticalGroup(
			jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel4Layout.createSequentialGroup()
				.addComponent(jCheckBoxApplyTail)
				.addGap(0, 0, 0)
				.addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jPanelStartTail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGap(10, 10, 10))
		);

		jLabelTaglioFinale.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
		jLabelTaglioFinale.setText("cut");

		jTextFieldEndCut.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusLost(java.awt.event.FocusEvent evt) {
				jTextFieldEndCutFocusLost(evt);
			}
		});

		jCheckBoxApplyEndCut.setText("apply end");
		jCheckBoxApplyEndCut.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

		javax.swing.GroupLayout jPanelTaglioIniziale1Layout = new javax.swing.GroupLayout(jPanelTaglioIniziale1);
		jPanelTaglioIniziale1.setLayout(jPanelTaglioIniziale1Layout);
		jPanelTaglioIniziale1Layout.setHorizontalGroup(
			jPanelTaglioIniziale1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanelTaglioIniziale1Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanelTaglioIniziale1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(jPanelTaglioIniziale1Layout.createSequentialGroup()
						.addComponent(jLabelTaglioFinale)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jTextFieldEndCut, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addComponent(jCheckBoxApplyEndCut))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanelTaglioIniziale1Layout.setVerticalGroup(
			jPanelTaglioIniziale1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanelTaglioIniziale1Layout.createSequentialGroup()
				.addComponent(jCheckBoxApplyEndCut)
				.addGap(7, 7, 7)
				.addGroup(jPanelTaglioIniziale1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelTaglioFinale, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jTextFieldEndCut, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		javax.swing.GroupLayout jPanelTagliECodeLayout = new javax.swing.GroupLayout(jPanelTagliECode);
		jPanelTagliECode.setLayout(jPanelTagliECodeLayout);
		jPanelTagliECodeLayout.setHorizontalGroup(
			jPanelTagliECodeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanelTagliECodeLayout.createSequentialGroup()
				.addContainerGap(77, Short.MAX_VALUE)
				.addComponent(jPanelTaglioIniziale, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(15, 15, 15)
				.addComponent(jPanelTaglioIniziale1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(15, 15, 15)
				.addComponent(jPanel4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(77, Short.MAX_VALUE))
		);
		jPanelTagliECodeLayout.setVerticalGroup(
			jPanelTagliECodeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelTagliECodeLayout.createSequentialGroup()
				.addGroup(jPanelTagliECodeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
					.addComponent(jPanelTaglioIniziale, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanelTaglioIniziale1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addGap(10, 10, 10))
		);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabelMeanVarianceStDev, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			.addGroup(layout.createSequentialGroup()
				.addGap(10, 10, 10)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jPanelTagliECode, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap())
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(jPanelGrafico, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addGroup(layout.createSequentialGroup()
								.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
									.addComponent(jLabelDistribuzioni, javax.swing.GroupLayout.PREFERRED_SIZE, 145, javax.swing.GroupLayout.PREFERRED_SIZE)
									.addComponent(jComboBoxDistribuzione, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
									.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
											.addComponent(jLabelV1)
											.addComponent(jLabelV2)
											.addComponent(jLabelV3))
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
											.addComponent(jTextV1)
											.addComponent(jTextV2)
											.addComponent(jTextV3, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)))
									.addComponent(jComboBoxSelezionaTipoInput, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 140, javax.swing.GroupLayout.PREFERRED_SIZE))
								)
							.addGroup(layout.createSequentialGroup()
								.addComponent(jButtonOK)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jButtonGenera)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jButtonAnnulla))
							.addComponent(jLabelInputNonSupportato, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addGap(10, 10, 10))))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(10, 10, 10)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabelDistribuzioni)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jComboBoxDistribuzione, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addGroup(layout.createSequentialGroup()
						.addComponent(jComboBoxSelezionaTipoInput, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
							.addComponent(jTextV1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addComponent(jLabelV1))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
							.addComponent(jTextV2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addComponent(jLabelV2))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
							.addComponent(jLabelV3)
							.addComponent(jTextV3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
				.addGap(2, 2, 2)
				.addComponent(jPanelTagliECode, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(5, 5, 5).addComponent(jLabelInputNonSupportato, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jLabelMeanVarianceStDev, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelGrafico, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jButtonOK)
					.addComponent(jButtonGenera)
					.addComponent(jButtonAnnulla))
				.addGap(10, 10, 10))
		);

		pack();
	}// </editor-fold>

	/**
	 * Builds or updates the distribution from the current fields, then redraws. Validation runs
	 * first, so every parse below works on text that has already parsed once. When a check box is
	 * off, its value is passed as null. By radio, the start tail goes to exactly one of two
	 * arguments: absolute text is rounded to an int (12.6 becomes 13), and a percentage is passed
	 * as a Double. Moving the start cut into the tail needs the tail box, the start cut box and
	 * the tail radio all on.
	 */
	private void jButtonGeneraActionPerformed(java.awt.event.ActionEvent evt) {
		// genera elimina il vecchio istogramma e genera quello nuovo
		if (parametriValidi()) {// controllo se parametri sono validi
			// Created only once; a distribution loaded through useDistribution is updated in place
			// rather than replaced.
			if (distribution == null) {
				distribution = new Distribution(name);
			}
			distribution.update(
					jComboBoxSelezionaTipoInput.getSelectedIndex() == 0,
					Double.parseDouble(jTextV1.getText()),
					Double.parseDouble(jTextV2.getText()),
					Double.parseDouble(jTextV3.getText()),
					getSelectedDistributionType(),
					jCheckBoxApplyStartCut.isSelected() ? getTaglioIniziale(false) : null,
					jCheckBoxApplyEndCut.isSelected() ? getTaglioFinale(false) : null,
					jCheckBoxApplyTail.isSelected() ? (jRadioButtonStartTailAbsoluteValue.isSelected() ? Integer.valueOf((int) Math.round(Double.parseDouble(jTextFieldStartTail.getText()))) : null) : null,
					jCheckBoxApplyTail.isSelected() ? (jRadioButtonStartTailPercentage.isSelected() ? Double.valueOf(Double.parseDouble(jTextFieldStartTail.getText())) : null) : null,
					jCheckBoxApplyTail.isSelected() ? Integer.valueOf(Integer.parseInt(jTextFieldEndTail.getText())) : null,
					jCheckBoxApplyTail.isSelected() && jCheckBoxApplyStartCut.isSelected() && jRadioButtonTaglioInizialeInCoda.isSelected());
			// The histogram is computed with this dialog's step; a null result leaves the previous
			// chart and statistics on screen.
			distribution.calculateHistogram(step);
			if (distribution.histogram != null) {
				createDataset(distribution.histogram);
				aggiornaMediaVarianzaDevStd(distribution.histogram);
			}
		}
	}

	/**
	 * Checks in a fixed order that the fields parse, and stops at the first failure after a single
	 * warning. All three parameter fields are parsed even when aggiornaRichiestaParametri has
	 * hidden some, so a one-parameter type still needs numbers in the hidden ones.
	 */
	private boolean parametriValidi() {
		try {
			Double.parseDouble(jTextV1.getText());
			Double.parseDouble(jTextV2.getText());
			Double.parseDouble(jTextV3.getText());
		} catch (Exception e) { // non posso leggere parametri
			TrenoOptionPane.showMessageDialog(this,	testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumerici"),
							testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumericiTitolo"),
							JOptionPane.WARNING_MESSAGE);
			return false;
		}
		if (jCheckBoxApplyStartCut.isSelected()) {
			// The getters, called with true, show their own warning, so a null here only needs to
			// return.
			if (getTaglioIniziale(true) == null) {
				return false; // taglio iniziale non lecito
			}
			// Sending the start cut into the tail is refused unless a tail is applied.
			if (jRadioButtonTaglioInizialeInCoda.isSelected()
					&& !jCheckBoxApplyTail.isSelected()) {
				TrenoOptionPane.showMessageDialog(	this,
								testi.getString("CostruzioneDistribuzioni.erroreRedistribuzioneTaglioInizialeInCoda"),
								testi.getString("CostruzioneDistribuzioni.errore"),
								JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}

		if (jCheckBoxApplyEndCut.isSelected() && getTaglioFinale(true) == null) {
			return false; // taglio finale non lecito
		}

		// controlli su start tail e end tail
		if (jCheckBoxApplyTail.isSelected()) {
			// Here the start tail is accepted as any decimal, whatever the radio; the absolute
			// case is rounded later, in Genera.
			if (getInizioCoda(true) == null) {
				return false; // inizio coda non lecito
			}
			if (getFineCoda(true) == null) {
				return false; // fine coda non lecito
			}
		}
		return true;
	}

	/**
	 * Maps the combo index to the type in the order of definisciJCBDistribuzioni; no selection
	 * (-1) gives AUTO.
	 */
	private DistributionType getSelectedDistributionType() {
		switch (jComboBoxDistribuzione.getSelectedIndex()) {
			case 0: return DistributionType.NORMAL;
			case 1: return DistributionType.LOGNORMAL;
			case 2: return DistributionType.LOGLOGISTIC;
			case 3: return DistributionType.EXPONENTIAL;
			case 4: return DistributionType.WEIBULL;
			case 5: return DistributionType.GAMMA;
			default: return DistributionType.AUTO;
		}
	}

	/**
	 * Treats each key as a bin start and each value as thousandths, and uses the bin centre key +
	 * step/2. Mean = sum(x f)/1000 and variance = sum(x² f)/1000 - mean². Example with step 10 and
	 * {0: 400, 10: 600}: centres 5 and 15, mean 11, second moment 145, variance 24, deviation
	 * 4.899. Frequencies summing to less than 1000 are not topped up here, unlike the extra bar
	 * createDataset draws. The map must be non-null.
	 */
	private void aggiornaMediaVarianzaDevStd(Map<Integer, Integer> istogrammaVisualizzato) {
		String strMedia, strVarianza, strDeviazioneStandard;
		strMedia = testi.getString("CostruzioneDistribuzioni.media");
		strVarianza = testi.getString("CostruzioneDistribuzioni.varianza");
		strDeviazioneStandard = testi.getString("CostruzioneDistribuzioni.deviazioneStandard");
		DecimalFormat df = new DecimalFormat("0.000");
		double media, varianza;
		media = varianza = 0;
		//calcolo media e varianza dai centri delle classi, con frequenze in millesimi
		for (Integer x : istogrammaVisualizzato.keySet()) {
			// 2d forces floating division: with step 5 the centre offset is 2.5, not 2.
			double xd = x+step/2d;
			media += xd * istogrammaVisualizzato.get(x);
			varianza += xd * xd * istogrammaVisualizzato.get(x);
		}
		media = media/1000d;
		varianza = varianza/1000d - media*media;
		jLabelMeanVarianceStDev.setVisible(true);
		jLabelMeanVarianceStDev
				.setText(strMedia + " " + df.format(media) + " " + strVarianza + " "
						+ df.format(varianza) + " " + strDeviazioneStandard + " "
						+ df.format(Math.sqrt(varianza)));
	}

	/**
	 * Runs for both the deselected and the selected event of each change; both read the current
	 * index, so the second run repeats the first. For index -1 no case matches, so distr keeps its
	 * previous instance; it is null only before the first selection.
	 */
	private void jComboBoxDistribuzioneItemStateChanged(java.awt.event.ItemEvent evt) {
		switch (jComboBoxDistribuzione.getSelectedIndex()) {
			case 0: distr = new Normale();break;
			case 1: distr = new Lognormale(); break;
			case 2: distr = new Loglogistica(); break;
			case 3: distr = new Esponenziale(); break;
			case 4: distr = new Weibull(); break;
			case 5: distr = new Gamma(); break;
		}
		if (distr == null)
			return;
		aggiornaRichiestaParametri();
	}

	/**
	 * A first OK with nothing generated acts as Genera and keeps the dialog open, so OK must be
	 * pressed again to accept. Once a distribution exists, OK accepts it as last generated: fields
	 * edited since the last Genera are not applied. With a step of 0 or less, OK does nothing.
	 */
	private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {
		// se la distribuzione non è ancora stata generata, OK la genera senza chiudere
		if (distribution == null) {
			jButtonGeneraActionPerformed(evt);
		} else {
			if (step > 0) {
				ok = true;
				updateDistributionView();
				formWindowClosing(null);
			}
		}		
	}

	/**
	 * Shared by the close box, Annulla and OK, so evt may be null. Saves the field values into the
	 * map the constructor created, then disposes.
	 */
	private void formWindowClosing(java.awt.event.WindowEvent evt) {
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("GeneraDistribuzioneDialog");
		SalvataggiFrame.salva(this, valoriSalvati);
		dispose();
	}

	/**
	 * Leaves ok untouched, so a distribution generated before cancelling stays in the field; the
	 * caller tells an accepted result apart by ok, not by distribution.
	 */
	private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {
		formWindowClosing(null);
	}

	/**
	 * Switching between mean/variance/shift and native parameters relays out the three parameter
	 * rows and may disable Genera.
	 */
	private void jComboBoxSelezionaTipoInputItemStateChanged(java.awt.event.ItemEvent evt) {
		aggiornaRichiestaParametri();
	}

	/**
	 * Only the unit label changes; the typed number stays, and Genera reads it according to the
	 * selected radio.
	 */
	private void jRadioButtonStartTailPercentageActionPerformed(java.awt.event.ActionEvent evt) {
		jLabelPercentualeOValoreAssoluto.setText("%");
	}

	private void jRadioButtonStartTailAbsoluteValueActionPerformed(java.awt.event.ActionEvent evt) {
		jLabelPercentualeOValoreAssoluto.setText(testi.getString("CostruzioneDistribuzioni.valore"));
	}

	/**
	 * Snaps the start cut to the nearest multiple of step when focus leaves the field; unparsable
	 * text is left as is, with no warning.
	 */
	private void jTextFieldStartCutFocusLost(java.awt.event.FocusEvent evt) {
		correggiValoriAMultipliStep(jTextFieldStartCut,getTaglioIniziale(false));
	}

	/**
	 * Only absolute start tails are snapped; a percentage is left as typed. A fractional value is
	 * first rounded and written back, then snapped: with step 5, 12.6 becomes 13 and then 15. A
	 * value such as 12.0 equals its floor, so its text keeps the decimal point unless snapping
	 * rewrites it.
	 */
	private void jTextFieldStartTailFocusLost(java.awt.event.FocusEvent evt) {
		if (jRadioButtonStartTailAbsoluteValue.isSelected()) {
			Double inizio = getInizioCoda(false);
			if (inizio != null) {
				if (!inizio.equals(Math.floor(inizio))) {
					inizio = (double) Math.round(inizio);
					jTextFieldStartTail.setText(""+Math.round(inizio));
				}
				int inizioInt = (int) Math.round(inizio);
				correggiValoriAMultipliStep(jTextFieldStartTail, inizioInt);
			}
		}
	}

	/**
	 * Same snapping for the tail end, which accepts only whole numbers.
	 */
	private void jTextFieldEndTailFocusLost(java.awt.event.FocusEvent evt) {
		correggiValoriAMultipliStep(jTextFieldEndTail,getFineCoda(false));
	}

	private void jTextFieldEndCutFocusLost(java.awt.event.FocusEvent evt) {
		correggiValoriAMultipliStep(jTextFieldEndCut,getTaglioFinale(false));
	}
	
	/**
	 * Rounds to the nearest multiple of step with Math.round, so halves go toward positive
	 * infinity: with step 10, 23 becomes 20, 25 becomes 30 and -25 becomes -20. Null, or a value
	 * already on a multiple, leaves the field untouched. The remainder test throws
	 * ArithmeticException when step is 0.
	 */
	private void correggiValoriAMultipliStep(JTextField campo, Integer valore){
		if (valore != null && valore % step != 0) {
			campo.setText(""+((int)(Math.round(valore/(double)step)*step)));
		}
	}

	/**
	 * Returns the start tail as a Double because it may be a percentage; Double.parseDouble
	 * tolerates surrounding spaces. Null means the text is unparsable, with a warning only when
	 * one is asked for.
	 */
	private Double getInizioCoda(boolean showErrorMessage) {
		double start;
		try {
			start = Double.parseDouble(jTextFieldStartTail.getText());
		} catch (Exception e) { // non posso leggere valori
			if (showErrorMessage) {
				TrenoOptionPane.showMessageDialog(
					this,
					testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumerici"),
					testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumericiTitolo"),
					JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}
		return start;
	}

	/**
	 * Integer.parseInt rejects decimals and surrounding spaces, so "120.0" or " 120" return null.
	 */
	private Integer getFineCoda(boolean showErrorMessage) {
		int end;
		try {
			end = Integer.parseInt(jTextFieldEndTail.getText());
		} catch (Exception e) { // non posso leggere valori
			if (showErrorMessage) {
				TrenoOptionPane.showMessageDialog(
					this,
					testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumerici"),
					testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumericiTitolo"),
					JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}
		return end;
	}

	/**
	 * Same contract for the start cut: null on unparsable text, with the warning only when
	 * showErrorMessage is true; the focus handlers pass false to stay silent.
	 */
	private Integer getTaglioIniziale(boolean showErrorMessage) {
		int cut;
		try {
			cut = Integer.parseInt(jTextFieldStartCut.getText());
		} catch (Exception e) {
			if (showErrorMessage) {
				TrenoOptionPane.showMessageDialog(
					this,
					testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumerici"),
					testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumericiTitolo"),
					JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}
		return cut;
	}

	/**
	 * End cut counterpart; Genera passes false because parametriValidi has already warned about
	 * bad text.
	 */
	private Integer getTaglioFinale(boolean showErrorMessage) {
		int cut;
		try {
			cut = Integer.parseInt(jTextFieldEndCut.getText());
		} catch (Exception e) {
			if (showErrorMessage) {
				TrenoOptionPane.showMessageDialog(
					this,
					testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumerici"),
					testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumericiTitolo"),
					JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}
		return cut;
	}

	/**
	 * Hides all three parameter rows and disables Genera, then re-enables what the mode and the
	 * type allow. Mode 0 is allowed only if distr supports mean, variance and shift, and then
	 * shows all three rows with fixed labels. Mode 1 is always allowed and shows one row per
	 * parameter name, labelled with it. Any other index, or a null distr, leaves the unsupported
	 * notice showing. Hidden fields keep their text.
	 */
	private void aggiornaRichiestaParametri() {
		jLabelV1.setVisible(false);
		jLabelV2.setVisible(false);
		jLabelV3.setVisible(false);

		jTextV1.setVisible(false);
		jTextV2.setVisible(false);
		jTextV3.setVisible(false);

		jButtonGenera.setEnabled(false);
		jLabelInputNonSupportato.setVisible(true);
		if (distr == null)
			return;
		if (jComboBoxSelezionaTipoInput.getSelectedIndex() == 0
				|| jComboBoxSelezionaTipoInput.getSelectedIndex() == 1) {
			if (distr.setMediaVarianzaTraslazioneDisponibile()
					|| jComboBoxSelezionaTipoInput.getSelectedIndex() == 1) {
				jLabelInputNonSupportato.setVisible(false);
				jButtonGenera.setEnabled(true);

				if (jComboBoxSelezionaTipoInput.getSelectedIndex() == 0) {
					jLabelV1.setVisible(true);
					jLabelV2.setVisible(true);
					jLabelV3.setVisible(true);

					jTextV1.setVisible(true);
					jTextV2.setVisible(true);
					jTextV3.setVisible(true);

					jLabelV1.setText(testi.getString("CostruzioneDistribuzioni.media"));
					jLabelV2.setText(testi.getString("CostruzioneDistribuzioni.varianza"));
					jLabelV3.setText(testi.getString("CostruzioneDistribuzioni.traslazione"));

				}
				else {
					// Up to three names fill rows V1 to V3 in order; names beyond the third are
					// ignored, and a shorter list leaves the remaining rows hidden.
					List<String> params = distr.getListaParametri();
					for (int i = 0; i < params.size(); i++) {
						String p = params.get(i);
						switch (i) {
							case 0:
								jLabelV1.setVisible(true);
								jTextV1.setVisible(true);
								jLabelV1.setText(p);
								break;
							case 1:
								jLabelV2.setVisible(true);
								jTextV2.setVisible(true);
								jLabelV2.setText(p);
								break;
							case 2:
								jLabelV3.setVisible(true);
								jTextV3.setVisible(true);
								jLabelV3.setText(p);
								break;
						}
					}
				}
			}
		}
		return;
	}

	// CREAZIONE IMMAGINE +++++++++++++++++++++++++++++++++++++++++++++++++++//
	private ChartPanel createChart(IntervalXYDataset intervalxydataset) {
		
		// Untitled vertical XY bar chart without a legend. Tooltips are off in the factory call,
		// and the bundle's tooltip format is installed on the renderer below instead, with integer
		// formatting for the y value. initComponents places the returned panel; the chart itself
		// stays in jfreechart.
		jfreechart = ChartFactory.createXYBarChart("", testi.getString("Distribuzioni.secondi"), false,
			   testi.getString("Distribuzioni.treni"), intervalxydataset, PlotOrientation.VERTICAL, false, false, false);
		jfreechart.setBackgroundPaint(Color.white);
		XYPlot plot = jfreechart.getXYPlot();
		XYItemRenderer itemRenderer = plot.getRenderer();
		StandardXYToolTipGenerator tooltipGenerator = new StandardXYToolTipGenerator(testi.getString("Distribuzioni.commentoBarra1Sec"), new DecimalFormat(),
				new DecimalFormat("0"));
		itemRenderer.setBaseToolTipGenerator(tooltipGenerator);

		// The factory installs an XYBarRenderer, so the cast holds. A margin of 0.5 trims half of
		// each bar's width: with the dataset width of 2 x step set in createDataset, a bar centred
		// at key + step/2 is drawn from key to key + step, covering its whole bin.
		XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer();
		renderer.setMargin(0.5);
		plot.setBackgroundPaint(Color.lightGray);
		plot.setRangeGridlinePaint(Color.white);
		
		ChartPanel chartPanel = new ChartPanel(jfreechart);
		chartPanel.setPreferredSize(new java.awt.Dimension(454, 219));
		return chartPanel;
	}

	/**
	 * Turns a histogram of thousandths into a series of percentages. The first call creates the
	 * dataset pair and attaches it to jfreechart's plot; later calls only replace the series,
	 * which the displayed chart already shows. A null map yields an empty series, which clears the
	 * chart.
	 */
	protected final void createDataset(Map<Integer, Integer> datiIstogramma) {
		if (dataset == null) {
			seriesDataset = new XYSeriesCollection();
			dataset = new XYBarDataset(seriesDataset, 0.3333333333333333);
			XYPlot plot = jfreechart.getXYPlot();
			plot.getRangeAxis().setLabel(testi.getString("Distribuzioni.label"));
			plot.setDataset(dataset);
		}
		XYSeries serie = new XYSeries(testi.getString("Distribuzioni.didascalia"));
		if (datiIstogramma != null){
			// frequenze in millesimi: quanto manca a 1000 va in un'ultima barra
			int percentuale = 1000;
			// Starts at -step so that, for an empty map, the leftover bar lands at -step + step =
			// 0.
			int ultimoValore = -step;
			for (Iterator<Map.Entry<Integer, Integer>> iterator = datiIstogramma.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<Integer, Integer> entry = iterator.next();
				// Keys are bin starts, so each bar sits at its bin centre; value / 10 turns
				// thousandths into percent, so 400 becomes 40.0. ultimoValore ends as the last key
				// the iterator returns, which decides where any leftover bar goes.
				serie.add(entry.getKey()+step/2d, entry.getValue() / 10d);
				percentuale -= entry.getValue();
				ultimoValore = entry.getKey();
			}
			// Example with step 10 and {0: 400, 10: 550}: bars at 5 and 15 with heights 40.0 and
			// 55.0; 50 thousandths are left and drawn as 5.0 at 10 + 10 = 20. An empty map leaves
			// all 1000, drawn as 100.0 at 0; sums of 1000 or more add nothing.
			if (percentuale > 0) {
				serie.add(ultimoValore+step, percentuale / 10d);
			}
		}
		// Removing before adding keeps a single series, so the old histogram never shows beside
		// the new one; the bar width is then reset to 2 x step, which the renderer margin halves.
		seriesDataset.removeAllSeries();
		seriesDataset.addSeries(serie);
		((XYBarDataset) dataset).setBarWidth(step * 2.0);
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.ButtonGroup buttonGroupTipoValoreInizioCoda;
	/**
	 * Groups the two radios, redistribute or send to the tail; they are only read when the start
	 * cut box is on.
	 */
	private javax.swing.ButtonGroup buttonGroupUsoTaglioIniziale;
	private javax.swing.JButton jButtonAnnulla;
	private javax.swing.JButton jButtonGenera;
	private javax.swing.JButton jButtonOK;
	private javax.swing.JCheckBox jCheckBoxApplyEndCut;
	private javax.swing.JCheckBox jCheckBoxApplyStartCut;
	private javax.swing.JCheckBox jCheckBoxApplyTail;
	/**
	 * Entries follow the fixed order of definisciJCBDistribuzioni; every type mapping in this
	 * dialog relies on these indices.
	 */
	private javax.swing.JComboBox jComboBoxDistribuzione;
	private javax.swing.JComboBox<String> jComboBoxSelezionaTipoInput;
	private javax.swing.JLabel jLabelAbsoluteValue;
	private javax.swing.JLabel jLabelDistribuzioni;
	private javax.swing.JLabel jLabelFineCoda;
	private javax.swing.JLabel jLabelInizioCoda;
	private javax.swing.JLabel jLabelInputNonSupportato;
	private javax.swing.JLabel jLabelMeanVarianceStDev;
	private javax.swing.JLabel jLabelPercentualeOValoreAssoluto;
	private javax.swing.JLabel jLabelTaglioFinale;
	private javax.swing.JLabel jLabelTaglioIniziale;
	private javax.swing.JLabel jLabelV1;
	private javax.swing.JLabel jLabelV2;
	private javax.swing.JLabel jLabelV3;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel4;
	private javax.swing.JPanel jPanelGrafico;
	private javax.swing.JPanel jPanelStartTail;
	private javax.swing.JPanel jPanelTagliECode;
	private javax.swing.JPanel jPanelTaglioIniziale;
	private javax.swing.JPanel jPanelTaglioIniziale1;
	private javax.swing.JRadioButton jRadioButtonRedistribuisciTaglioIniziale;
	private javax.swing.JRadioButton jRadioButtonStartTailAbsoluteValue;
	/**
	 * Selected by default; the unit label swap and the Genera parsing both depend on which of the
	 * two start-tail radios is on.
	 */
	private javax.swing.JRadioButton jRadioButtonStartTailPercentage;
	private javax.swing.JRadioButton jRadioButtonTaglioInizialeInCoda;
	private javax.swing.JTextField jTextFieldEndCut;
	/**
	 * Whole number only; useDistribution shows the stored tail end plus step here.
	 */
	private javax.swing.JTextField jTextFieldEndTail;
	private javax.swing.JTextField jTextFieldStartCut;
	/**
	 * Holds an absolute value or a percentage, depending on the start-tail radio.
	 */
	private javax.swing.JTextField jTextFieldStartTail;
	/**
	 * With the next two fields, its meaning follows the input mode: mean, variance and shift in
	 * mode 0, the distribution's own parameters in mode 1. Genera always parses all three as
	 * doubles.
	 */
	private javax.swing.JTextField jTextV1;
	private javax.swing.JTextField jTextV2;
	private javax.swing.JTextField jTextV3;
	// End of variables declaration//GEN-END:variables
}
