/*
 * A modal Swing dialog for building a Distribution. The user picks one of six distribution
 * families, enters either mean, variance and translation or the family's own parameters, and can
 * add start and end cuts and a tail. The Genera button checks the fields and fills a single
 * Distribution object, created on first use and updated in place after that. That object then
 * computes a histogram with bin width step, and the dialog redraws a JFreeChart bar chart and a
 * mean, variance and standard deviation label. OK hands the object to the parent Distribuzioni
 * frame and closes; the InterfacciaDistribuzione helper picked by the family combo decides which
 * parameter rows are shown. Field values carry over between openings through a map in
 * TrenoMain.defaultData.salvataggi, which is loaded in the constructor and saved on all three
 * close paths (OK, cancel, title-bar close).
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.ZoomableChartPanel;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;

import java.awt.Color;
import java.awt.Dimension;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.jfree.data.xy.XYBarDataset;

/**
 * Finestra per la generazione di distribuzioni statistiche.
 */
public class GeneraDistribuzioneDialog extends JDialog {

    // Istanza del bundle di lingua del frame
    private java.util.ResourceBundle testi;
    
    // Distribuzione
    public Distribution distribution;
    
    /**
     * Bar-chart dataset shown in the plot. It is null until the first createDataset call, which
     * wraps seriesDataset in an XYBarDataset and attaches it to the plot; later calls reuse it.
     */
    private org.jfree.data.xy.IntervalXYDataset dataset;
    /**
     * Series collection inside dataset. Each createDataset call empties it and adds one fresh
     * series, so the chart shows exactly one series at a time.
     */
    private org.jfree.data.xy.XYSeriesCollection seriesDataset;
    /**
     * Built by createChart during initComponents. createDataset reads its plot, so it must be set
     * before the first createDataset call, which is why the constructor calls initComponents
     * first.
     */
    private org.jfree.chart.JFreeChart jfreechart;
    
    /**
     * Set to true only on the OK path, just before the parent is notified and the dialog closes.
     * Cancel and the title-bar close leave it false.
     */
    protected boolean ok;
    
    /**
     * Histogram bin width. It is passed to calculateHistogram, used for bar and statistics
     * midpoints (key + step/2), used as the unit the cut and tail fields are snapped to, and used
     * to widen the chart bars. Snapping takes a remainder by it, so it must not be zero, and OK
     * only closes the dialog when it is positive.
     */
    protected int step;
    
    /**
     * Name given to the Distribution created by the first Genera press. It plays no part when
     * useDistribution has already supplied the object.
     */
    private String name;

    /* Interfaccia per l'implementazione delle distribuzioni */
    InterfacciaDistribuzione distr = null;
    
    //frame padre
    private Distribuzioni parent;
    
// GESTIONE GUI
    
    public GeneraDistribuzioneDialog(JFrame parent,Distribuzioni parentDistribuzioni, String name, ResourceBundle testi, int step) {
        // Modal dialog: showing it blocks the caller until the dialog is disposed.
        super(parent, true);
        // The parent frame may be null; updateDistributionView checks for that before notifying
        // it.
        this.parent = parentDistribuzioni;
        // With no distribution, OK runs generation instead of closing. This lasts until Genera
        // succeeds or useDistribution supplies one.
        this.distribution = null;
        this.name = name;
        this.testi = testi;
        // These fields must be set before initComponents and createDataset run, because both read
        // testi and createDataset also reads step.
        this.step = step;
        // init components
        initComponents();
        
        // With null it builds the dataset, attaches it to the chart made in initComponents and
        // shows an empty series.
        createDataset(null);
        
        // Inserisce le costanti prese dal file di lingua
        setTitle(testi.getString("CostruzioneDistribuzioni.titolo"));
        jLabelDistribuzioni.setText(testi.getString("CostruzioneDistribuzioni.distribuzioni"));
        // Called while the distribution combo is still empty, so the selected index is -1, no
        // helper is chosen and the handler returns early. distr is first set when
        // definisciJCBDistribuzioni fills the combo.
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
        
        // Selecting the first input-type entry fires its item listener. That runs
        // aggiornaRichiestaParametri with distr still null, so the parameter rows start hidden and
        // the unsupported-input message shows.
        definisciJCBTipoInput();
        // Must follow definisciJCBTipoInput. Selecting the first family fires the item listener,
        // which creates the Normale helper and rebuilds the parameter rows using the input-type
        // combo that is already filled.
        definisciJCBDistribuzioni();

        // applico i valori memorizzati l'ultima volta che la finestra è stata chiusa
        if (TrenoMain.defaultData.salvataggi.get("GeneraDistribuzioneDialog") == null) {
            // The inner map is created on the first opening and reused by later instances, since
            // it lives in the shared salvataggi map under this fixed key.
            TrenoMain.defaultData.salvataggi.put("GeneraDistribuzioneDialog", new HashMap<String, Object>());
        }
        // Read back after the optional put, so both branches end with the same map object, which
        // formWindowClosing fetches again under the same key.
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("GeneraDistribuzioneDialog");
        // Runs after both combos are filled, so any restored selection has entries to choose from.
        SalvataggiFrame.carica(this, valoriSalvati);
        
        // The statistics label stays hidden until aggiornaMediaVarianzaDevStd first writes to it.
        jLabelMeanVarianceStDev.setVisible(false);
    }
    
    /** Update the distribution view of the parent frame */
    private void updateDistributionView(){
    		// Without a parent, OK still sets ok and closes the dialog, but no one is told about
    		// the distribution.
    		if (parent != null){
    			parent.updateDistributionView(distribution);
    		}
    }
    
    /**
     * Prende in ingresso una distribuzione e popola la finestra con i parametri di tale distribuzione
     * 
     * @param d
     */
    public void useDistribution(Distribution d) {
    	
    	// Index 0 is mean, variance and translation input and 1 is the family's own parameters,
    	// matching definisciJCBTipoInput. Changing the index reruns aggiornaRichiestaParametri
    	// through the item listener.
    	jComboBoxSelezionaTipoInput.setSelectedIndex(d.mvtParams ? 0 : 1);
    	
    	// This mapping must match the item order in definisciJCBDistribuzioni and the switch in
    	// getSelectedDistributionType. A type outside these six, such as AUTO, leaves -1, which
    	// clears the combo selection and leaves distr as it was.
    	int index = -1;
    	switch (d.type) {
		case NORMAL: 
			index = 0; 
			break;
		case LOGNORMAL: 
			index = 1;
			break;
		case LOGLOGISTIC: 
			index = 2;
			break;
		case EXPONENTIAL: 
			index = 3;
			break;
		case WEIBULL:
			index = 4;
			break;
		case GAMMA:
			index = 5;
			break;
		}
    	// The item listener replaces distr with the helper for this family and rebuilds the
    	// parameter rows.
    	jComboBoxDistribuzione.setSelectedIndex(index);
    	
    	// p1 to p3 go straight into the three fields whatever the input mode. String concatenation
    	// uses Java's default double text, so 2.0 shows as "2.0".
    	jTextV1.setText(""+d.p1);
    	jTextV2.setText(""+d.p2);
    	jTextV3.setText(""+d.p3);
    	
    	// A null cut leaves the field text as it was and only unticks the box, so an older value
    	// can stay visible without being applied.
    	if (d.startCut != null) jTextFieldStartCut.setText(""+d.startCut);
    	jCheckBoxApplyStartCut.setSelected(d.startCut != null);
    	
    	// The end cut follows the same rule: the box is ticked exactly when the distribution has
    	// an end cut.
    	if (d.endCut != null) jTextFieldEndCut.setText(""+d.endCut);
    	jCheckBoxApplyEndCut.setSelected(d.endCut != null);
    	
    	// setSelected does not fire the radio's action listener, so the unit label is switched
    	// here by hand to match the absolute-value choice.
    	if (d.tailStart != null) {
    		jTextFieldStartTail.setText(""+d.tailStart);
    		jLabelPercentualeOValoreAssoluto.setText(testi.getString("CostruzioneDistribuzioni.valore"));
    		jRadioButtonStartTailAbsoluteValue.setSelected(true);
    	}
    	// A percentage start for the tail is written after an absolute one, so it takes priority
    	// in the text field and in the selected radio button.
    	if (d.tailStartPct != null) {
    		jTextFieldStartTail.setText(d.tailStartPct.toString());
    		jLabelPercentualeOValoreAssoluto.setText("%");
    		jRadioButtonStartTailPercentage.setSelected(true);
    	}
    	// The end-tail field shows tailEnd plus one step, so tailEnd 300 with step 60 shows 360.
    	if (d.tailEnd != null) jTextFieldEndTail.setText((d.tailEnd+step)+"");
    	jCheckBoxApplyTail.setSelected(d.tailEnd != null);
    	
    	// When startCutToTail is false nothing changes here, so the start-cut radio keeps its
    	// current choice.
    	if (d.startCutToTail) jRadioButtonTaglioInizialeInCoda.setSelected(true);
    	
    	// forzo il calcolo delle statistiche e visualizzo il grafico
    	this.distribution = d;
    	// The distribution was stored just before, so a later OK hands this same object to the
    	// parent without regenerating. Both calls read d.histogram, so d must already hold a
    	// computed histogram.
    	createDataset(distribution.histogram);
    	aggiornaMediaVarianzaDevStd(distribution.histogram);
    	
    }
    
    /** definizione della scelta Media-Varianza-Traslazione vs. parametri specifici della distribuzione */
    private void definisciJCBTipoInput(){
    	// Entry order matters: index 0 is what the generate handler turns into true, the
    	// mean/variance/translation flag passed to Distribution.update.
    	jComboBoxSelezionaTipoInput.addItem(testi.getString("CostruzioneDistribuzioni.mediaVarianzaTraslazione"));
    	jComboBoxSelezionaTipoInput.addItem(testi.getString("CostruzioneDistribuzioni.parametri"));
    	// Forces the first entry even if adding it already selected it, so this mode is the
    	// starting point before saved values are applied.
    	jComboBoxSelezionaTipoInput.setSelectedIndex(0);
    }
    
    /** definizione del menu delle distribuzioni disponibili */
    private void definisciJCBDistribuzioni(){
    	// This order fixes the index mapping used in jComboBoxDistribuzioneItemStateChanged,
    	// getSelectedDistributionType and useDistribution. Adding or moving an entry means
    	// updating all three switches.
    	jComboBoxDistribuzione.addItem(testi.getString("CostruzioneDistribuzioni.Normale"));
        jComboBoxDistribuzione.addItem(testi.getString("CostruzioneDistribuzioni.Lognormale"));
        jComboBoxDistribuzione.addItem(testi.getString("CostruzioneDistribuzioni.Loglogistica"));
        jComboBoxDistribuzione.addItem(testi.getString("CostruzioneDistribuzioni.Esponenziale"));
        jComboBoxDistribuzione.addItem(testi.getString("CostruzioneDistribuzioni.Weibull"));
        jComboBoxDistribuzione.addItem(testi.getString("CostruzioneDistribuzioni.Gamma"));
        // Normale is the starting family before saved values are applied.
        jComboBoxDistribuzione.setSelectedIndex(0);
    }

//<editor-fold defaultstate="collapsed" desc="Generated Code">
       /** This method is called from within the constructor to
        * initialize the form.
        */
       private void initComponents() {
           buttonGroupUsoTaglioIniziale = new javax.swing.ButtonGroup();
           buttonGroupTipoValoreInizioCoda = new javax.swing.ButtonGroup();
           jLabelDistribuzioni = new javax.swing.JLabel();
           jComboBoxDistribuzione = new javax.swing.JComboBox();
           jTextV1 = new javax.swing.JTextField();
           jTextV2 = new javax.swing.JTextField();
           jLabelV1 = new javax.swing.JLabel();
           jLabelV2 = new javax.swing.JLabel();
           // createChart runs here while dataset is still null. Besides returning the panel, it
           // stores the chart in jfreechart for createDataset to attach the real dataset to later.
           jPanelGrafico = createChart(dataset);
           jButtonGenera = new javax.swing.JButton();
           jButtonOK = new javax.swing.JButton();
           jButtonAnnulla = new javax.swing.JButton();
           jLabelV3 = new javax.swing.JLabel();
           jTextV3 = new javax.swing.JTextField();
           jComboBoxSelezionaTipoInput = new javax.swing.JComboBox<>();
           jLabelInputNonSupportato = new javax.swing.JLabel();
           jLabelMeanVarianceStDev = new javax.swing.JLabel();
           jPanelTagliECode = new javax.swing.JPanel(); // pannello che contiene pannello taglio iniziale,taglio finale,e code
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
       
           // A title-bar close first runs the window listener below, which saves the fields and
           // disposes the dialog; the default close operation then disposes it again.
           setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
           // pack at the end of this method sizes the dialog to its preferred layout, but the
           // window is never smaller than this minimum.
           setMinimumSize(new java.awt.Dimension(800, 600));
           addWindowListener(new java.awt.event.WindowAdapter() {
               public void windowClosing(java.awt.event.WindowEvent evt) {
                   formWindowClosing(evt);
               }
           });
       
           // Placeholder texts like this one are overwritten from the bundle in the constructor.
           jLabelDistribuzioni.setText("jLabel1");
       
           // A combo fires both a deselection and a selection event when the choice changes, so
           // the handler runs twice. Both runs read the new index and build the same helper.
           jComboBoxDistribuzione.addItemListener(new java.awt.event.ItemListener() {
               public void itemStateChanged(java.awt.event.ItemEvent evt) {
                   jComboBoxDistribuzioneItemStateChanged(evt);
               }
           });
       
           jLabelV1.setText("jLabel2");
       
           jLabelV2.setText("jLabel3");
       
           jPanelGrafico.setBackground(new java.awt.Color(255, 255, 255));
       
           // This group layout holds no components. The chart panel's preferred size is the one
           // fixed in createChart, because an explicit preferred size takes precedence over the
           // layout's.
           javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanelGrafico);
           jPanelGrafico.setLayout(jPanel3Layout);
           jPanel3Layout.setHorizontalGroup(
        		   jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        		   .addGap(0, 0, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
        		jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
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
       
           // Leaving the field snaps its integer value to the nearest multiple of step; a text
           // that is not an integer is left as typed.
           jTextFieldStartCut.addFocusListener(new java.awt.event.FocusAdapter() {
               public void focusLost(java.awt.event.FocusEvent evt) {
                   jTextFieldStartCutFocusLost(evt);
               }
           });
       
           jCheckBoxApplyStartCut.setText("apply start");
           jCheckBoxApplyStartCut.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
           // The two start-cut radios exclude each other and redistributing is the default.
           // parametriValidi accepts sending the cut to the tail only when the tail box is ticked
           // too.
           buttonGroupUsoTaglioIniziale.add(jRadioButtonRedistribuisciTaglioIniziale);
           jRadioButtonRedistribuisciTaglioIniziale.setSelected(true);
           jRadioButtonRedistribuisciTaglioIniziale.setText("redistribute start cut");
       
           buttonGroupUsoTaglioIniziale.add(jRadioButtonTaglioInizialeInCoda);
           jRadioButtonTaglioInizialeInCoda.setText("start cut to tail");
       
           javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanelTaglioIniziale);
           jPanelTaglioIniziale.setLayout(jPanel2Layout);
           // Start-cut panel: the apply checkbox across the top, then the label and a 50-pixel
           // field on one row, then the two radio buttons.
           jPanel2Layout.setHorizontalGroup(
               jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                   .addGroup(jPanel2Layout.createSequentialGroup()
                       .addContainerGap()
                       .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                           .addComponent(jCheckBoxApplyStartCut, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                           .addGroup(jPanel2Layout.createSequentialGroup()
                               .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                   .addComponent(jRadioButtonTaglioInizialeInCoda)
                                   .addComponent(jRadioButtonRedistribuisciTaglioIniziale))
                               .addContainerGap(12, Short.MAX_VALUE))))
                   .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                       .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                       .addComponent(jLabelTaglioIniziale)
                       .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                       .addComponent(jTextFieldStartCut, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                       .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
               );
               jPanel2Layout.setVerticalGroup(
                   jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                       .addGroup(jPanel2Layout.createSequentialGroup()
                           .addGap(0, 0, 0) // jCheckBoxApplyStartCut è posizionato pixel by pixel rispetto agli altri elementi per
                           						 // questioni estetiche
                           .addComponent(jCheckBoxApplyStartCut)
                           .addGap(8, 8, 8) // jCheckBoxApplyStartCut è posizionato pixel by pixel rispetto agli altri elementi per
							             // questioni estetiche   
                           .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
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
       
           // Snapping on focus loss happens only in absolute mode; a percentage is left as typed.
           jTextFieldStartTail.addFocusListener(new java.awt.event.FocusAdapter() {
               public void focusLost(java.awt.event.FocusEvent evt) {
                   jTextFieldStartTailFocusLost(evt);
               }
           });
       
           jLabelPercentualeOValoreAssoluto.setText("%");
       
           // These two radios exclude each other. They decide whether the start-tail field is read
           // as an absolute value, rounded to an integer, or as a percentage; percentage is the
           // default, matching the "%" label above.
           buttonGroupTipoValoreInizioCoda.add(jRadioButtonStartTailAbsoluteValue);
           jRadioButtonStartTailAbsoluteValue.setText("abs val");
           // The radio listeners only swap the unit label. setSelected calls made in code do not
           // fire them, which is why useDistribution sets the label itself.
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
       
           // Start-tail panel: label, field and unit label on one row, with the percentage radio
           // above the absolute one beneath it.
           javax.swing.GroupLayout jPanel25Layout = new javax.swing.GroupLayout(jPanelStartTail);
           jPanelStartTail.setLayout(jPanel25Layout);
           jPanel25Layout.setHorizontalGroup(
               jPanel25Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                   .addGroup(jPanel25Layout.createSequentialGroup()
                       .addContainerGap()
                       .addGroup(jPanel25Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                           .addGroup(jPanel25Layout.createSequentialGroup()
                               .addComponent(jLabelInizioCoda)
                               .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                               .addComponent(jTextFieldStartTail, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                               .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                               .addComponent(jLabelPercentualeOValoreAssoluto))
                           .addComponent(jRadioButtonStartTailAbsoluteValue)
                           .addComponent(jRadioButtonStartTailPercentage))
                       .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
               );
               jPanel25Layout.setVerticalGroup(
                   jPanel25Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                       .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel25Layout.createSequentialGroup()
                           .addGap(10, 10, 10) // aggiungo 10px di spazio sopra al pannello per questioni estetiche
                           .addGroup(jPanel25Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                               .addComponent(jLabelInizioCoda, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
                               .addComponent(jTextFieldStartTail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                               .addComponent(jLabelPercentualeOValoreAssoluto))
                           .addGap(5, 5, 5) // aggiungo 5px tra la riga superiore e il pulsante percentuale per questioni estetiche
                           .addComponent(jRadioButtonStartTailPercentage)
                           .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                           .addComponent(jRadioButtonStartTailAbsoluteValue)
                           .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                   );
       
           jLabelFineCoda.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
           jLabelFineCoda.setText("jLabelEndTail");
       
           // Leaving the end-tail field snaps it to a multiple of step, like the cut fields.
           jTextFieldEndTail.addFocusListener(new java.awt.event.FocusAdapter() {
               public void focusLost(java.awt.event.FocusEvent evt) {
                   jTextFieldEndTailFocusLost(evt);
               }
           });
       
           // The end tail is always read as a whole absolute value, so this unit label never
           // changes after the constructor sets its text.
           jLabelAbsoluteValue.setText("(abs val)");
       
           // jPanel1 holds the end-tail row: the label, a 50-pixel field and the absolute-value
           // label.
           javax.swing.GroupLayout jPanel24Layout = new javax.swing.GroupLayout(jPanel1);
           jPanel1.setLayout(jPanel24Layout);
           jPanel24Layout.setHorizontalGroup(
               jPanel24Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                   .addGroup(jPanel24Layout.createSequentialGroup()
                       .addGap(10, 10, 10) // aggiungo 10 px a sinistra
                       .addComponent(jLabelFineCoda)
                       .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                       .addComponent(jTextFieldEndTail, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                       .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                       .addComponent(jLabelAbsoluteValue)
                       .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
               );
               jPanel24Layout.setVerticalGroup(
                   jPanel24Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                       .addGroup(jPanel24Layout.createSequentialGroup()
                			.addGap(10, 10, 10) // aggiungo 10 px sopra
                           .addGroup(jPanel24Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                               .addComponent(jTextFieldEndTail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                               .addComponent(jLabelFineCoda, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
                               .addComponent(jLabelAbsoluteValue))
                           ));
			
           // One checkbox enables both the tail start and the tail end. When it is unticked, the
           // generate handler passes null for every tail value and false for sending the start cut
           // to the tail.
           jCheckBoxApplyTail.setText("apply tail");
           jCheckBoxApplyTail.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
       
           // jPanel4 stacks the tail checkbox above the start-tail and end-tail panels, which sit
           // side by side.
           javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel4);
           jPanel4.setLayout(jPanel5Layout);
           jPanel5Layout.setHorizontalGroup(
               jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                   .addGroup(jPanel5Layout.createSequentialGroup()
                       .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                           .addComponent(jCheckBoxApplyTail, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                           .addGroup(jPanel5Layout.createSequentialGroup()
                               .addComponent(jPanelStartTail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                       		   .addGap(10, 10, 10) // spazio tra i due pannelli
                       		   .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                       .addGap(0, 0, 0)));
               jPanel5Layout.setVerticalGroup(
            	   jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel5Layout.createSequentialGroup()
                			.addComponent(jCheckBoxApplyTail)
                           	.addGap(0, 0, 0) // spazio tra il checkbox e i pannelli
                           .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                               .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                               .addComponent(jPanelStartTail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
      		   				   .addGap(10, 10, 10) // aggiungo 10 px sotto    
                           ));
       
           jLabelTaglioFinale.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
           jLabelTaglioFinale.setText("cut");
       
           // Snaps the end cut to a multiple of step when the field loses focus.
           jTextFieldEndCut.addFocusListener(new java.awt.event.FocusAdapter() {
               public void focusLost(java.awt.event.FocusEvent evt) {
                   jTextFieldEndCutFocusLost(evt);
               }
           });
       
           jCheckBoxApplyEndCut.setText("apply end");
           jCheckBoxApplyEndCut.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
       
           // jPanelTaglioIniziale1 holds the end-cut controls: the checkbox on top, then the label
           // and a 50-pixel field.
           javax.swing.GroupLayout jPanel21Layout = new javax.swing.GroupLayout(jPanelTaglioIniziale1);
           jPanelTaglioIniziale1.setLayout(jPanel21Layout);
           jPanel21Layout.setHorizontalGroup(
        		   jPanel21Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                   .addGroup(jPanel21Layout.createSequentialGroup()
                       .addContainerGap()
                       .addGroup(jPanel21Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                           .addGroup(jPanel21Layout.createSequentialGroup()
                               .addComponent(jLabelTaglioFinale)
                               .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                               .addComponent(jTextFieldEndCut, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE))
                           .addComponent(jCheckBoxApplyEndCut))
                       .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
               );
               jPanel21Layout.setVerticalGroup(
                   jPanel21Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                       .addGroup(jPanel21Layout.createSequentialGroup()
                           .addComponent(jCheckBoxApplyEndCut)
                           .addGap(7, 7, 7) // spazio tra il checkbox e la riga sottostante, posizionato pixel by pixel per questioni estetiche
                           .addGroup(jPanel21Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                               .addComponent(jLabelTaglioFinale, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
                               .addComponent(jTextFieldEndCut, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                           .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                   );
               
               // creo il pannello generale che comprende taglio iniziale e finale e code
               javax.swing.GroupLayout jPanelTagliECodeLayout = new javax.swing.GroupLayout(jPanelTagliECode);
	           jPanelTagliECode.setLayout(jPanelTagliECodeLayout);
	           jPanelTagliECodeLayout.setHorizontalGroup(
	        		   jPanelTagliECodeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	                   .addGroup(jPanelTagliECodeLayout.createSequentialGroup()
	                	   .addContainerGap(77, Short.MAX_VALUE) // bilancia costringendo i pannelli al centro
	                	   .addComponent(jPanelTaglioIniziale, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
	           			   .addGap(15, 15, 15) // spazio tra taglio iniziale e taglio finale
	           			   .addComponent(jPanelTaglioIniziale1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
	           			   .addGap(15, 15, 15) // spazio tra taglio finale e code
                		   .addComponent(jPanel4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                		   .addContainerGap(77, Short.MAX_VALUE))); // bilancia lasciando spazio a destra
	               jPanelTagliECodeLayout.setVerticalGroup(
	            	   jPanelTagliECodeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	                   .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE) // i pannelli vengono estesi lungo tutta l'altezza
	       			   .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelTagliECodeLayout.createSequentialGroup()
		                   .addGroup(jPanelTagliECodeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
		           			.addComponent(jPanelTaglioIniziale, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		           			.addComponent(jPanelTaglioIniziale1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		           			.addGap(10, 10, 10) // aggiungo 10 px sotto   
		               ));
       
           // Content pane, top to bottom: the family combo on the left with the input-type combo
           // and three parameter rows on the right, the cuts-and-tails panel, the
           // unsupported-input message, the statistics label, the chart taking all spare height,
           // and the OK, Genera and Annulla buttons.
           javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(getContentPane());
           getContentPane().setLayout(jPanel1Layout);
           jPanel1Layout.setHorizontalGroup(
               jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                   .addGroup(jPanel1Layout.createSequentialGroup()
                       .addContainerGap()
                       .addComponent(jLabelMeanVarianceStDev, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                   .addGroup(jPanel1Layout.createSequentialGroup()
                       .addGap(10, 10, 10) // spazio a sinistra
                       .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                           .addGroup(jPanel1Layout.createSequentialGroup()
                               .addComponent(jPanelTagliECode, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                               .addContainerGap())
                           .addGroup(jPanel1Layout.createSequentialGroup()
                               .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                   .addComponent(jPanelGrafico, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                   .addGroup(jPanel1Layout.createSequentialGroup()
                                       .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                           .addComponent(jLabelDistribuzioni, javax.swing.GroupLayout.PREFERRED_SIZE, 145, javax.swing.GroupLayout.PREFERRED_SIZE)
                                           .addComponent(jComboBoxDistribuzione, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE))
                                       .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                       .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                           .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                               .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                   .addComponent(jLabelV1)
                                                   .addComponent(jLabelV2)
                                                   .addComponent(jLabelV3))
                                               .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                               .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                                   .addComponent(jTextV1)
                                                   .addComponent(jTextV2)
                                                   .addComponent(jTextV3, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                           .addComponent(jComboBoxSelezionaTipoInput, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 140, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                   .addGroup(jPanel1Layout.createSequentialGroup()
                                       .addComponent(jButtonOK)
                                       .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                       .addComponent(jButtonGenera)
                                       .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                       .addComponent(jButtonAnnulla))
                                   .addComponent(jLabelInputNonSupportato, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                               .addGap(10, 10, 10))))); // spazio a destra
                   jPanel1Layout.setVerticalGroup(
                   jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                       .addGroup(jPanel1Layout.createSequentialGroup()
                           .addGap(10, 10, 10) // spazio sopra
                           .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                               .addGroup(jPanel1Layout.createSequentialGroup()
                                   .addComponent(jLabelDistribuzioni)
                                   .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                   .addComponent(jComboBoxDistribuzione, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                               .addGroup(jPanel1Layout.createSequentialGroup()
                                   .addComponent(jComboBoxSelezionaTipoInput, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                   .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                   .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                       .addComponent(jTextV1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                       .addComponent(jLabelV1))
                                   .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                   .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                       .addComponent(jTextV2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                       .addComponent(jLabelV2))
                                   .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                   .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                       .addComponent(jLabelV3)
                                       .addComponent(jTextV3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
                           .addGap(2, 2, 2)
                           .addComponent(jPanelTagliECode, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                           .addGap(5, 5, 5)
                           .addComponent(jLabelInputNonSupportato, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                           .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                           .addComponent(jLabelMeanVarianceStDev, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                           .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                           .addComponent(jPanelGrafico, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                           .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                           .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                               .addComponent(jButtonOK)
                               .addComponent(jButtonGenera)
                               .addComponent(jButtonAnnulla))
                          .addGap(10, 10, 10)) // spazio sotto
                   );
       
           // Sizes the dialog from the components' preferred sizes, including the chart panel's
           // fixed one, within the minimum set above.
           pack();
       }// </editor-fold>                        

    /**
     * Builds or refreshes the distribution from the form and redraws the chart. Nothing changes
     * unless every enabled field parses.
     */
    private void jButtonGeneraActionPerformed(java.awt.event.ActionEvent evt) {                                              
       
    	// parametriValidi has already parsed every field the update call reads for the enabled
    	// options, so those parse calls do not throw; options that are unticked are not parsed at
    	// all.
    	if (parametriValidi()) {
    		// istanzio la distribuzione se non è già stata inizializzata
    		if (distribution == null){
    			// Created once with the dialog's name, and later presses update this same object.
    			// With the tail ticked, the absolute radio sends the start tail as a rounded
    			// Integer (127.6 becomes 128) and the percentage radio sends it as a Double.
    			// Sending the start cut to the tail needs the tail box, the start-cut box and the
    			// tail radio all selected.
    			distribution = new Distribution(name);
    		}
    		// popolo la distribuzione con i parametri definiti nei campi di input
    		distribution.update(
    				jComboBoxSelezionaTipoInput.getSelectedIndex() == 0, 
					Double.parseDouble(jTextV1.getText()),
        			Double.parseDouble(jTextV2.getText()),
        			Double.parseDouble(jTextV3.getText()),
        			getSelectedDistributionType(),
        			jCheckBoxApplyStartCut.isSelected() ? getTaglioIniziale(false):null,
        			jCheckBoxApplyEndCut.isSelected() ? getTaglioFinale(false):null,
        			jCheckBoxApplyTail.isSelected() ? (jRadioButtonStartTailAbsoluteValue.isSelected() ? Integer.valueOf((int) Math.round(Double.parseDouble(jTextFieldStartTail.getText()))):null):null,
        			jCheckBoxApplyTail.isSelected() ? (jRadioButtonStartTailPercentage.isSelected() ? Double.valueOf(Double.parseDouble(jTextFieldStartTail.getText())):null):null,
        			jCheckBoxApplyTail.isSelected() ? Integer.valueOf(Integer.parseInt(jTextFieldEndTail.getText())):null,
        			jCheckBoxApplyTail.isSelected() && jCheckBoxApplyStartCut.isSelected() && jRadioButtonTaglioInizialeInCoda.isSelected());
    		// calcolo l'istogramma
    		distribution.calculateHistogram(step);
    		// calculateHistogram(step) fills distribution.histogram. If the histogram stays null,
    		// the chart and statistics keep their previous contents.
    		if (distribution.histogram != null) {
				// The chart is redrawn first, then the statistics label; both read the same map.
				createDataset(distribution.histogram);
				aggiornaMediaVarianzaDevStd(distribution.histogram);
			}
    	}
          
    }                                             

    /**
     * Checks the fields in a fixed order and stops at the first failure, so each press shows at
     * most one warning.
     */
    private boolean parametriValidi() { 
    	// controllo che i parametri che definiscono la distribuzione siano numeri    	
    	try {
    		// All three parameter fields are parsed even when aggiornaRichiestaParametri has
    		// hidden some of them, so a hidden field must still hold a number. An empty text
    		// throws NumberFormatException and fails.
    		Double.parseDouble(jTextV1.getText());
			Double.parseDouble(jTextV2.getText());
			Double.parseDouble(jTextV3.getText());
		} catch (Exception e) {
			// One warning covers all three fields without saying which one failed.
			TrenoOptionPane.showMessageDialog(this, testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumerici"), 
					testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumericiTitolo"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
    	// controllo che se i tagli sono abilitati i valori siano compilati
    	if (jCheckBoxApplyStartCut.isSelected()) {
    		// getTaglioIniziale(true) shows its own warning on failure, so none is added here.
    		if (getTaglioIniziale(true) == null) return false;
    		// The start-cut-to-tail choice is refused unless the tail box is ticked as well.
    		if (jRadioButtonTaglioInizialeInCoda.isSelected() && !jCheckBoxApplyTail.isSelected()) {
    			TrenoOptionPane.showMessageDialog(this,testi.getString("CostruzioneDistribuzioni.erroreRedistribuzioneTaglioInizialeInCoda"),
    					testi.getString("CostruzioneDistribuzioni.errore"),
    					JOptionPane.WARNING_MESSAGE);
    			return false;
    		}	
    	}
    	if (jCheckBoxApplyEndCut.isSelected()) {
    		if (getTaglioFinale(true) == null) return false;
    	}
    	// controllo che se le code sono abilitate i valori siano compilati
    	if (jCheckBoxApplyTail.isSelected()) {
    		// The start tail is parsed as a double whatever its radio, while the end tail must be
    		// a whole number, so "12.5" passes for the start but fails for the end.
    		if (getInizioCoda(true) == null) {
    			return false;
    		}
    		if (getFineCoda(true) == null) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /** prende il tipo di distribuzione selezionato nel menu */
    private DistributionType getSelectedDistributionType() {
    	// Index order follows definisciJCBDistribuzioni; -1, when nothing is selected, gives AUTO.
    	switch (jComboBoxDistribuzione.getSelectedIndex()){
    	case 0: return DistributionType.NORMAL;
    	case 1: return DistributionType.LOGNORMAL;
    	case 2: return DistributionType.LOGLOGISTIC;
    	case 3: return DistributionType.EXPONENTIAL;
    	case 4: return DistributionType.WEIBULL;
    	case 5: return DistributionType.GAMMA;
    	default: return DistributionType.AUTO;
    	}
    }
    
    /** Aggiorna il pannello di testo contenente media etc */
    private void aggiornaMediaVarianzaDevStd(Map<Integer,Integer> istogrammaVisualizzato){
    	// Histogram keys are bin starts and the values are weights whose full total is
    	// Distribution.DEFINITION. Each bin counts at its midpoint, key + step/2.
    	String strMedia = testi.getString("CostruzioneDistribuzioni.media");
    	String strVarianza = testi.getString("CostruzioneDistribuzioni.varianza");
    	String strDeviazioneStandard = testi.getString("CostruzioneDistribuzioni.deviazioneStandard");
    	// Three decimals, written with the default locale's decimal separator.
    	DecimalFormat df = new DecimalFormat("0.000");
    	double media = 0;
    	double varianza = 0;

    	// Sums the weighted midpoints and the weighted squared midpoints in one pass.
    	for (Integer x : istogrammaVisualizzato.keySet()){
    		// With step 60, key 120 gives midpoint 150. Dividing by 2.0 keeps half steps for odd
    		// steps, so step 45 adds 22.5.
    		double xd = x + step/2.0;
    		media+=(xd*istogrammaVisualizzato.get(x));
    		varianza+=(xd*xd*istogrammaVisualizzato.get(x));
    	}
    	// The divisor is Distribution.DEFINITION, not the sum of the values, so weight missing
    	// from the histogram pulls the mean toward zero instead of being left out.
    	media/=Distribution.DEFINITION;
    	// Variance is the mean of the squares minus the square of the mean. With D = DEFINITION,
    	// step 60 and bins {0: D/2, 60: D/2}, the midpoints are 30 and 90: mean 60, mean of
    	// squares (900 + 8100)/2 = 4500, variance 4500 − 3600 = 900, standard deviation 30.
    	varianza = varianza/Distribution.DEFINITION - media*media;
    	// The first call makes the label visible after the constructor hid it.
    	jLabelMeanVarianceStDev.setVisible(true);
    	jLabelMeanVarianceStDev.setText(strMedia+" "+df.format(media)+" "+strVarianza+" "+df.format(varianza)+" "
    	+strDeviazioneStandard+" "+df.format(Math.sqrt(varianza)));
    }
    
    /**
     * Chooses the helper for the selected family, which only decides which parameter rows and
     * inputs the form offers; the histogram's family comes from getSelectedDistributionType.
     */
    private void jComboBoxDistribuzioneItemStateChanged(java.awt.event.ItemEvent evt) {                                                        
	    // For -1 (the empty combo, or a cleared selection) distr keeps its previous value.
	    switch(jComboBoxDistribuzione.getSelectedIndex()) {
	 	case 0:
	 		distr = new Normale();
	 		break;
	 	case 1:
	 		distr = new Lognormale();
	 		break;
	 	case 2:
	 		distr = new Loglogistica();
	 		break;
	 	case 3:
	 		distr = new Esponenziale();
	 		break;
	 	case 4:
	 		distr = new Weibull();
	 		break;
	 	case 5:
	 		distr = new Gamma();
	 		break;
	 	default:
	 		break;
    	}
    	// With no helper yet, the parameter rows are left exactly as they are.
    	if (distr==null) return;
    	aggiornaRichiestaParametri();
    }                                                       

    /**
     * Without a distribution, OK runs the generate handler and returns with the dialog still open,
     * so a second press is needed to close it. OK does not regenerate: if fields were edited after
     * the last Genera, the parent gets the last generated distribution.
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {                                          
    	
    	// this.distribution == null  --> l'utente non ha premuto il pulsante di generazione dell'istogramma
    	if (distribution == null) {
    		jButtonGeneraActionPerformed(evt);
    		return;
    	}else if (step > 0){
    		this.ok = true;
    		updateDistributionView();
    		// Closing through formWindowClosing saves the fields, as cancel and the title-bar
    		// close do.
    		this.formWindowClosing(null);
    	}
    	
    }                                         

    /**
     * Shared by all three close paths. It fetches the map the constructor stored under this key,
     * saves the dialog's values into it and disposes the dialog.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {                                   
    	// salvo i valori rilevanti per ricaricarli la prossima volta che apro la finestra di generazione di distribuzioni
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("GeneraDistribuzioneDialog");
        SalvataggiFrame.salva(this, valoriSalvati); 
    	
		// rilascio le risorse
        this.dispose();
    }                                  

    /**
     * Cancel leaves ok false and does not notify the parent, but still saves the field values.
     */
    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {                                           
    	
    	formWindowClosing(null);
    }                                          

    /**
     * Switching between mean, variance and translation and the family's own parameters rebuilds
     * the parameter rows.
     */
    private void jComboBoxSelezionaTipoInputItemStateChanged(java.awt.event.ItemEvent evt) {                                                             
    	aggiornaRichiestaParametri();
    }                                                            

    /**
     * Only the unit label changes; the field's text is kept and is read as a percentage on the
     * next Genera.
     */
    private void jRadioButtonStartTailPercentageActionPerformed(java.awt.event.ActionEvent evt) {                                                                
       	jLabelPercentualeOValoreAssoluto.setText("%");
    }                                                               

    /**
     * The text is not snapped to a multiple of step until the field next loses focus.
     */
    private void jRadioButtonStartTailAbsoluteValueActionPerformed(java.awt.event.ActionEvent evt) {                                                                 
    	jLabelPercentualeOValoreAssoluto.setText(testi.getString("CostruzioneDistribuzioni.valore"));
    }                                                                

    /**
     * A start cut that does not parse as an integer, such as "12.5", is left untouched.
     */
    private void jTextFieldStartCutFocusLost(java.awt.event.FocusEvent evt) {                                             
    	
    	correggiValoriAMultipliStep(jTextFieldStartCut, getTaglioIniziale(false));
    }                                            

    /**
     * Works only in absolute mode. A fractional value is first rounded, then snapped, so 127.6
     * becomes 128 and then 120 with step 60.
     */
    private void jTextFieldStartTailFocusLost(java.awt.event.FocusEvent evt) {                                              
    	
    	if (jRadioButtonStartTailAbsoluteValue.isSelected()) {
    		Double inizio = getInizioCoda(false);
	    	if (inizio != null) {
	    		// se l'inizio della coda è non intero lo arrotondo all'intero più vicino
	    		if (!inizio.equals(Math.floor(inizio))) {
					// Math.floor's result autoboxes to Double, so the equals above compares
					// values. Only a fractional entry is rounded and rewritten, as "128" for
					// 127.6.
					inizio = (double) Math.round(inizio);
					jTextFieldStartTail.setText(""+inizio.intValue());
				}
	    		// An entry that is already whole, such as "128.0", skips the rewrite above but is
	    		// still snapped here.
	    		int inizioInt = (int) Math.round(inizio);
	    		correggiValoriAMultipliStep(jTextFieldStartTail, inizioInt);
	    	}
    	}
    }                                             

    /**
     * The end tail is always whole, so it is snapped directly with no rounding step.
     */
    private void jTextFieldEndTailFocusLost(java.awt.event.FocusEvent evt) {                                            

    	correggiValoriAMultipliStep(jTextFieldEndTail, getFineCoda(false));
    }                                           

    /**
     * An end cut that does not parse as an integer is left as typed.
     */
    private void jTextFieldEndCutFocusLost(java.awt.event.FocusEvent evt) {                                           

    	correggiValoriAMultipliStep(jTextFieldEndCut, getTaglioFinale(false));
    }                                          
	
    /**
     * Nel caso in cui il valore in campo non sia un multiplo dello step, lo corregge a un valore che sia multiplo dello step
     * @param campo
     * @param valore
     */
    private void correggiValoriAMultipliStep(JTextField campo, Integer valore) {
    	// The field is left alone when valore is null (unparseable) or already a multiple of step.
    	// Otherwise it is rounded to the nearest multiple: with step 60, 100 gives 1.67 and 120,
    	// 89 gives 60, and the tie 90 gives 120. Math.round sends halves toward positive infinity,
    	// so -90 becomes -60. The remainder needs a non-zero step.
    	if (valore!=null && valore % step != 0) {
			campo.setText(""+(int)(Math.round(valore/(double)step) * step));
		}
    }
    
    /** prende il valore in jTextFieldStartTail */
    private Double getInizioCoda(boolean showErrorMessage) {
    	
    	// The only reader that accepts decimals, since the start tail may be a percentage. On
    	// failure it warns only when asked to and returns null.
    	try {
    		return Double.parseDouble(jTextFieldStartTail.getText());
		} catch (Exception e) {
			if (showErrorMessage) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumerici"), 
						testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumericiTitolo"), JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}
    }
    
    /** prende il valore in jTextFieldEndTail */
    private Integer getFineCoda(boolean showErrorMessage) {
    	
    	// Only whole numbers parse; null means the field is empty or holds no integer.
    	try {
    		return Integer.parseInt(jTextFieldEndTail.getText());
		} catch (Exception e) {
			if (showErrorMessage) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumerici"), 
						testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumericiTitolo"), JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}
    }
    
    /** prende il valore in jTextFieldStartCut */
    private Integer getTaglioIniziale(boolean showErrorMessage) {
    	
    	// Same rule as the other integer readers: null when the start-cut text is not a whole
    	// number.
    	try {
    		return Integer.parseInt(jTextFieldStartCut.getText());
		} catch (Exception e) {
			if (showErrorMessage) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumerici"), 
						testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumericiTitolo"), JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}
    }

    /** prende il valore in jTextFieldEndCut */
    private Integer getTaglioFinale(boolean showErrorMessage) {
    	
    	// Same rule for the end cut; the focus handler passes false so leaving the field never
    	// opens a warning.
    	try {
    		return Integer.parseInt(jTextFieldEndCut.getText());
		} catch (Exception e) {
			if (showErrorMessage) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumerici"), 
						testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumericiTitolo"), JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}
    }
    
    /**
     * Aggiorna le label dei parametri
     */
    private void aggiornaRichiestaParametri() {
    	// Starts from a locked form: all rows hidden, Genera disabled and the unsupported-input
    	// message shown. It then reveals only what the current helper and input mode allow, so an
    	// early return leaves the form locked.
    	jLabelV1.setVisible(false);
		jLabelV2.setVisible(false);
		jLabelV3.setVisible(false);
		jTextV1.setVisible(false);
		jTextV2.setVisible(false);
		jTextV3.setVisible(false);
		jButtonGenera.setEnabled(false);
    	jLabelInputNonSupportato.setVisible(true);
    	// The input-type index is checked for 0 or 1 because it is -1 while that combo is still
    	// empty.
    	if (distr != null && (jComboBoxSelezionaTipoInput.getSelectedIndex() == 0 || jComboBoxSelezionaTipoInput.getSelectedIndex() == 1)) {
    		// In mean, variance and translation mode, a helper that answers false keeps the form
    		// locked; parameter mode has no such check.
    		if (!distr.setMediaVarianzaTraslazioneDisponibile() && jComboBoxSelezionaTipoInput.getSelectedIndex() == 0) {
    			return;
    		}
	    	jLabelInputNonSupportato.setVisible(false);
	    	jButtonGenera.setEnabled(true);
	    	if (jComboBoxSelezionaTipoInput.getSelectedIndex()==0) {
	    		jLabelV1.setVisible(true);
	    		jLabelV2.setVisible(true);
	    		jLabelV3.setVisible(true);
	    		jTextV1.setVisible(true);
	    		jTextV2.setVisible(true);
	    		jTextV3.setVisible(true);
	    		// Labels are reset because parameter mode overwrites them with the family's own
	    		// parameter names.
	    		jLabelV1.setText(testi.getString("CostruzioneDistribuzioni.media"));
	    		jLabelV2.setText(testi.getString("CostruzioneDistribuzioni.varianza"));
	    		jLabelV3.setText(testi.getString("CostruzioneDistribuzioni.traslazione"));
	    	}else{
	    		// Shows one row per name, up to three: names past the third get no row and missing
	    		// names leave rows hidden. Text already in a field is kept when its row reappears.
	    		List<String> params = distr.getListaParametri();
		    	for (int i=0; i<params.size(); i++) {
		    		String p = params.get(i);
		    		switch (i) {
			    		case 0: jLabelV1.setVisible(true); jTextV1.setVisible(true); jLabelV1.setText(p); break;
			    		case 1: jLabelV2.setVisible(true); jTextV2.setVisible(true); jLabelV2.setText(p); break;
			    		case 2: jLabelV3.setVisible(true); jTextV3.setVisible(true); jLabelV3.setText(p); break;
		    		}
		    	}
	    	}
		}
    }
    
    /**
     * Creates a chart.
     *
     * @param intervalxydataset the dataset to display.
     *
     * @return ChartPanel
     */
    private ZoomableChartPanel createChart(final org.jfree.data.xy.IntervalXYDataset intervalxydataset) {
    	// Runs inside initComponents with a null dataset. Besides returning the panel, it stores
    	// the chart in jfreechart, which createDataset depends on.
    	jfreechart = org.jfree.chart.ChartFactory.createXYBarChart(
            "", // chart title
            testi.getString("Distribuzioni.secondi"), // label asse orizzontale
            false, // asse temporale
            testi.getString("Distribuzioni.treni"), // Label dell'asse verticale
            intervalxydataset, // serie da rappresentare
            org.jfree.chart.plot.PlotOrientation.VERTICAL, // Orientazione
            false, // legenda
            false, // tooltips
            false // urls
    	);
    	jfreechart.setBackgroundPaint(Color.white); // sfondo bianco esterno al grafico
    	org.jfree.chart.plot.XYPlot xyplot = jfreechart.getXYPlot();
    	org.jfree.chart.renderer.xy.XYItemRenderer xyitemrenderer = xyplot.getRenderer();
    	xyitemrenderer.setSeriesPaint(0, Color.DARK_GRAY);
		
    	// Tooltips are off in the factory call, but a generator is set on the renderer here.
    	// createDataset replaces it with a cumulative one once a histogram exists.
    	org.jfree.chart.labels.StandardXYToolTipGenerator standardxytooltipgenerator = new org.jfree.chart.labels.StandardXYToolTipGenerator(
    			testi.getString("Distribuzioni.commentoBarra1Sec"),
    			new DecimalFormat(), // negli assi orizontali
    			new DecimalFormat("0.000")); // nell'asse verticale
    	xyitemrenderer.setBaseToolTipGenerator(standardxytooltipgenerator);
    	
		// modifica il colore dei riquadri delle barre, rimuove le ombreggiature, e restringe le barre
		org.jfree.chart.renderer.xy.XYBarRenderer renderer = (org.jfree.chart.renderer.xy.XYBarRenderer)xyplot.getRenderer();
		// The cast above relies on createXYBarChart having installed an XYBarRenderer.
		renderer.setBarPainter(new org.jfree.chart.renderer.xy.StandardXYBarPainter());
		// This trim comes on top of the bar width set through the dataset in createDataset.
		renderer.setMargin(0.5); // riduco la dimensione della barra
		xyplot.setBackgroundPaint(Color.lightGray);
    	xyplot.setRangeGridlinePaint(Color.white);
    	
    	// dimensioni preferite fisse per il pannello del grafico
    	ZoomableChartPanel cp = new ZoomableChartPanel(jfreechart);
    	cp.setPreferredSize(new Dimension(454, 219)); 
    	
    	return cp;
    }
  
    /**
     * Crea o aggiorna il dataset del grafico a partire dall'istogramma.
     */
   	protected final void createDataset(java.util.Map<Integer, Integer> datiIstogramma) {
    	// First call only: builds the collection and wraps it in an XYBarDataset with a starting
    	// bar width of 1/3, which is overridden below. It also labels the value axis and attaches
    	// the dataset to the plot.
    	if (dataset == null) {
	        seriesDataset = new org.jfree.data.xy.XYSeriesCollection();
	        dataset = new org.jfree.data.xy.XYBarDataset(seriesDataset, 1.0/3.0);
	        org.jfree.chart.plot.XYPlot xyplot = jfreechart.getXYPlot();
	        xyplot.getRangeAxis().setLabel(testi.getString("Distribuzioni.label"));
	        xyplot.setDataset(dataset);
    	}
        // A new series is built on every call. With null data it stays empty, which clears the
        // chart.
        org.jfree.data.xy.XYSeries serie = new org.jfree.data.xy.XYSeries(testi.getString("Distribuzioni.didascalia"));
        if (datiIstogramma != null) {
        	org.jfree.chart.plot.XYPlot xyplot = jfreechart.getXYPlot();
        	org.jfree.chart.renderer.xy.XYItemRenderer xyitemrenderer = 
        		xyplot.getRenderer();
    		// The cumulative tooltip generator is given this histogram map, so it is replaced on
    		// each redraw.
    		xyitemrenderer.setBaseToolTipGenerator(
					new XYToolTipDistribuzioneCumulativa(
							testi.getString("Distribuzioni.toolTipDistribuzioneCumulativa"),
							datiIstogramma));

	        // Starts from the full weight Distribution.DEFINITION and subtracts each bin, leaving
	        // the weight that is not in the histogram.
	        int percentuale = (int)Distribution.DEFINITION;
	        // -step matters only for an empty map: the leftover bar then lands at x = 0.
	        int ultimoValore = -step;
	        // le barre sono centrate sull'intervallo (+step/2)
	        Iterator<Map.Entry<Integer, Integer>> iCIRC = datiIstogramma.entrySet().iterator();
	        while (iCIRC.hasNext()) {
	        	java.util.Map.Entry<Integer, Integer> circ = iCIRC.next();
	            // i valori vengono scalati di 10^7
	            serie.add(circ.getKey() + step/2.0,circ.getValue() / Math.pow(10, Distribution.DIGITS));
	            percentuale -= circ.getValue();
	            // After the loop this is the last key the iterator returned, which is the highest
	            // key only if the map iterates in key order.
	            ultimoValore = circ.getKey();
	        }
	        // la parte residua viene aggiunta dopo l'ultimo valore
	        if (percentuale>0) {
	        	// Leftover weight becomes one extra bar one step after the last key, without the
	        	// step/2 shift the others get. With step 60 and last key 600, that bin sits at 630
	        	// and the leftover at 660; nothing is added when the bins already reach
	        	// DEFINITION.
	        	serie.add(ultimoValore+step,percentuale / Math.pow(10, Distribution.DIGITS));
	        }
        }
        // Removing before adding keeps a single series at index 0, the one coloured dark grey in
        // createChart.
        seriesDataset.removeAllSeries();
        seriesDataset.addSeries(serie);
        ((XYBarDataset) dataset).setBarWidth(step * 2.0);
        // Zoom bounds use bin-start keys for x, so the leftover bar lies outside them. The lower y
        // bound is 0 whatever minY is, and the upper one is the largest bin as a percentage of
        // DEFINITION: a bin holding a quarter of it gives 25.
        if (jPanelGrafico != null && jPanelGrafico instanceof ZoomableChartPanel && datiIstogramma != null) {
        	Integer minX = null;
        	Integer maxX = null;
        	Integer minY = null;
        	Integer maxY = null;
        	for (int x : datiIstogramma.keySet()) {
        		if (minX == null || x < minX) minX = x;
        		if (maxX == null || x > maxX) maxX = x;
        		Integer y = datiIstogramma.get(x);
            	if (minY == null || y < minY) minY = y;
            	if (maxY == null || y > maxY) maxY = y;
        	}
        	// All four are non-null only when the map has at least one entry, so an empty
        	// histogram leaves the bounds unchanged.
        	if (minX != null && maxX != null && minY != null && maxY != null) {
        		((ZoomableChartPanel)jPanelGrafico).updateGraphBounds(
        				minX,maxX,
        				0,
        				maxY*100.0/Distribution.DEFINITION);
        	}
        }
    }
    

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroupTipoValoreInizioCoda;
    private javax.swing.ButtonGroup buttonGroupUsoTaglioIniziale;
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonGenera;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JCheckBox jCheckBoxApplyEndCut;
    private javax.swing.JCheckBox jCheckBoxApplyStartCut;
    private javax.swing.JCheckBox jCheckBoxApplyTail;
    /**
     * Raw type; its items are the localized family names added in definisciJCBDistribuzioni.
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
    /**
     * Declared as JPanel but holds the ZoomableChartPanel from createChart; createDataset checks
     * the type before updating zoom bounds.
     */
    private javax.swing.JPanel jPanelGrafico;
    private javax.swing.JPanel jPanelStartTail;
    private javax.swing.JPanel jPanelTagliECode;
    private javax.swing.JPanel jPanelTaglioIniziale;
    private javax.swing.JPanel jPanelTaglioIniziale1;
    private javax.swing.JRadioButton jRadioButtonRedistribuisciTaglioIniziale;
    private javax.swing.JRadioButton jRadioButtonStartTailAbsoluteValue;
    private javax.swing.JRadioButton jRadioButtonStartTailPercentage;
    private javax.swing.JRadioButton jRadioButtonTaglioInizialeInCoda;
    private javax.swing.JTextField jTextFieldEndCut;
    private javax.swing.JTextField jTextFieldEndTail;
    private javax.swing.JTextField jTextFieldStartCut;
    private javax.swing.JTextField jTextFieldStartTail;
    private javax.swing.JTextField jTextV1;
    private javax.swing.JTextField jTextV2;
    private javax.swing.JTextField jTextV3;
    // End of variables declaration//GEN-END:variables
    
}
