/*
 * Swing dialog that works on a set of selected trains or a set of selected families through an
 * InterfacciaOrario. With trains, it copies each train under its number plus a suffix, or turns
 * each train into a new family. With families, it copies each family under a suffixed name
 * (optionally with the route reversed), or dissolves the families into standalone trains.
 * jButtonOKActionPerformed dispatches on the selected radio button, and each operation returns
 * true to keep the dialog open. Every way of closing runs jButtonAnnullaActionPerformed, which
 * saves the form and releases the interface.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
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
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.TipoPassaggio;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.xml.bind.DatatypeConverter;

/**
 * Of the window interfaces, only close does real work: it closes exactly like the Cancel button.
 * print, save, dataRefreshed and aggiornaBottoneSalva are empty.
 */
public class DuplicaTreniMultipli extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {
	/**
	 * Resource bundle taken from TrenoBase, source of every label, title and warning shown. It
	 * stays null when the dialog is built with the no-argument constructor.
	 */
	private ResourceBundle testi;
	/**
	 * Obtained from InterfacciaOrarioFactory with this window as owner and handed back in
	 * jButtonAnnullaActionPerformed. Every read and edit of trains, families and infrastructure
	 * goes through it.
	 */
	private InterfacciaOrario interfacciaOrario;
	/**
	 * Set only by the train constructor and read by trenoInTreno and trenoInFamiglia. The family
	 * constructor leaves it null and disables both radio buttons that would use it.
	 */
	private Set<IDTreno> idTreniOld;
	/**
	 * Set only by the family constructor and read by famigliaInFamiglia, famigliaInFamigliaInversa
	 * and famigliaInTreni. The train constructor leaves it null and disables the family options
	 * that would reach it.
	 */
	private Set<Integer> idFamiglieOld;

	/**
	 * Builds only the widgets. testi, interfacciaOrario and both ID sets stay null, so none of the
	 * operations can run from this instance.
	 */
	public DuplicaTreniMultipli() {
		initComponents();
	}

	/**
	 * Shared setup for both public constructors. It gets the interface, builds the widgets,
	 * restores saved form values, replaces placeholder texts and sets the initial enabling; the
	 * caller then adjusts the controls for its mode.
	 */
	private DuplicaTreniMultipli(TrenoBase tb) {
		testi = tb.testi;
		// The factory receives this frame as owner; the matching releaseInterfacciaOrario(this)
		// call happens when the dialog closes.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

		initComponents();

		// SALVATAGGIO VALORI MASCHERA
		Map<String, Object> valoriSalvati = tb.getValoriSalvati("DuplicaTreniMultipli");
		// Restores form values stored under the key "DuplicaTreniMultipli", the same key under
		// which jButtonAnnullaActionPerformed saves them on close. This runs after initComponents,
		// so restored values replace the defaults set there.
		SalvataggiFrame.carica(this, valoriSalvati);

		// TESTI
		setTitle(testi.getString("DuplicaTreni.titolo"));
		// The localized strings overwrite the placeholder texts such as "jLabel1" that
		// initComponents assigns.
		jRadioButtonTrenoInTreno.setText(testi.getString("DuplicaTreni.trenoInTreno"));
		jLabelDesinenzaNuovoNumero.setText(testi.getString("DuplicaTreni.desinenzaNuovoNumero"));
		jLabelShift.setText(testi.getString("DuplicaTreni.shift"));
		jRadioButtonTrenoInFamiglia.setText(testi.getString("DuplicaTreni.trenoInFamiglia"));
		jRadioButtonFamigliaInFamiglia.setText(testi.getString("DuplicaTreni.famigliaInFamiglia"));
		jLabelDesinenzaNuovaFamiglia.setText(testi.getString("DuplicaTreni.desinenzaNuovaFamiglia"));
		jCheckBoxInverti.setText(testi.getString("DuplicaTreni.ribalta"));
		jRadioButtonCancellaFamigliaInTreni.setText(testi.getString("DuplicaTreni.famigliaInTreni"));
		jLabelCycleTime.setText(testi.getString("DuplicaTreni.cycleTime"));
		jLabelNCourses.setText(testi.getString("DuplicaTreni.nCourses"));
		jButtonOK.setText(testi.getString("Generic.OK"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));

		// DEFAULT BEHAVIOR
		jTextFieldCycleTime.setEnabled(false);
		// Cycle time and course count start disabled because initComponents preselects
		// jRadioButtonTrenoInTreno; updateControlsEnabling enables them when the train-to-family
		// option is clicked.
		jTextFieldNCourses.setEnabled(false);

		// Repacks after the texts change, since the localized labels can be wider than the
		// placeholders used by pack() in initComponents.
		smartPack();
	}

	/**
	 * Costruttore da treni da duplicare.
	 * 
	 * @param idTreniOld
	 * @param tb
	 */
	public DuplicaTreniMultipli(Set<IDTreno> idTreniOld, TrenoBase tb) {
		// this(tb) runs first, so the saved form values are already loaded when the overrides
		// below apply.
		this(tb);
		this.idTreniOld = idTreniOld;

		// In train mode the family-only options are disabled: family copy, its reverse checkbox
		// and its suffix field, and the family dissolve option.
		jRadioButtonFamigliaInFamiglia.setEnabled(false);
		jCheckBoxInverti.setEnabled(false);
		jLabelDesinenzaNuovaFamiglia.setEnabled(false);
		jTextDesinenzaNuovaFamiglia.setEnabled(false);
		
		// Written after the saved values are restored, so the train suffix always starts as "_2".
		// For example, train 1234 would be copied as 1234_2.
		jTextDesinenzaNuovoNumero.setText("_2");
		jRadioButtonCancellaFamigliaInTreni.setEnabled(false);
		
		// Packs again because the enabling and field texts changed after the shared constructor's
		// pack.
		smartPack();
	}

	/**
	 * Costruttore da famiglie da duplicare o cancellare.
	 * 
	 * @param tb
	 * @param idFamiglieOld
	 */
	public DuplicaTreniMultipli(TrenoBase tb, Set<Integer> idFamiglieOld) {
		// As in the train constructor, the shared setup runs before the mode-specific overrides.
		this(tb);
		this.idFamiglieOld = idFamiglieOld;
		
		// In family mode the train-only controls are disabled: train copy with its suffix and
		// shift, and train-to-family with its cycle time and course count.
		jRadioButtonTrenoInTreno.setEnabled(false);
		jLabelDesinenzaNuovoNumero.setEnabled(false);
		jTextDesinenzaNuovoNumero.setEnabled(false);
		jRadioButtonTrenoInFamiglia.setEnabled(false);
		jTextFieldCycleTime.setEnabled(false);
		jTextFieldNCourses.setEnabled(false);

		// Set after the saved values load, so the family suffix always starts as "_2".
		jTextDesinenzaNuovaFamiglia.setText("_2");
		// Selecting family copy is required here because the default selection,
		// jRadioButtonTrenoInTreno, has just been disabled; without this the OK button would run
		// trenoInTreno with a null idTreniOld.
		jRadioButtonFamigliaInFamiglia.setSelected(true);
		
		smartPack();
	}

	/**
	 * Creates the widgets and builds four bordered panels, one per operation, each headed by a
	 * radio button. It registers the listeners, lays everything out with GroupLayout and packs.
	 */
	private void initComponents() {

		// buttonGroup1 holds all four radio buttons, so at most one is selected at a time;
		// jButtonOKActionPerformed relies on that to run a single operation.
		buttonGroup1 = new javax.swing.ButtonGroup();
		jButtonOK = new javax.swing.JButton();
		jButtonAnnulla = new javax.swing.JButton();
		jPanel1 = new javax.swing.JPanel();
		jRadioButtonTrenoInTreno = new javax.swing.JRadioButton();
		jLabelDesinenzaNuovoNumero = new javax.swing.JLabel();
		jTextDesinenzaNuovoNumero = new javax.swing.JTextField();
		jLabelShift = new javax.swing.JLabel();
		jTextShift = new javax.swing.JTextField();
		jPanel2 = new javax.swing.JPanel();
		jRadioButtonTrenoInFamiglia = new javax.swing.JRadioButton();
		jLabelCycleTime = new javax.swing.JLabel();
		jTextFieldCycleTime = new javax.swing.JTextField();
		jLabelNCourses = new javax.swing.JLabel();
		jTextFieldNCourses = new javax.swing.JTextField();
		jSeparator1 = new javax.swing.JSeparator();
		jPanel3 = new javax.swing.JPanel();
		jRadioButtonFamigliaInFamiglia = new javax.swing.JRadioButton();
		jLabelDesinenzaNuovaFamiglia = new javax.swing.JLabel();
		jTextDesinenzaNuovaFamiglia = new javax.swing.JTextField();
		jCheckBoxInverti = new javax.swing.JCheckBox();
		jPanel4 = new javax.swing.JPanel();
		jRadioButtonCancellaFamigliaInTreni = new javax.swing.JRadioButton();

		// The window does not close by itself; the listener below sends the close request through
		// jButtonAnnullaActionPerformed, so the form is saved and the interface released like on
		// Cancel.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		// Placeholder text, replaced by a resource string in the private constructor.
		jButtonOK.setText("jButtonOK");
		jButtonOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jButtonAnnulla.setText("jButtonAnnulla");
		jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonAnnullaActionPerformed(evt);
			}
		});

		jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

		buttonGroup1.add(jRadioButtonTrenoInTreno);
		// Train copy is the default selection, matching the fields left enabled by the
		// constructors.
		jRadioButtonTrenoInTreno.setSelected(true);
		jRadioButtonTrenoInTreno.setText("jRadioButtonNuovoTreno");
		// Enabling is refreshed from mouseClicked listeners on the radio buttons, which call
		// updateControlsEnabling.
		jRadioButtonTrenoInTreno.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jRadioButtonTrenoInTrenoMouseClicked(evt);
			}
		});

		jLabelDesinenzaNuovoNumero.setText("jLabel1");

		jLabelShift.setText("jLabelShift");

		// Default time shift, read with Integer.parseInt in trenoInTreno; any non-integer text
		// there stops the operation with a warning.
		jTextShift.setText("0");

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// Panel 1 puts the train-copy radio button on top, with a row below holding the suffix
		// label, the suffix field (preferred width 140) and the shift label and field (preferred
		// width 69).
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jRadioButtonTrenoInTreno)
								.addGroup(
										jPanel1Layout
												.createSequentialGroup()
												.addComponent(jLabelDesinenzaNuovoNumero)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(jTextDesinenzaNuovoNumero, javax.swing.GroupLayout.PREFERRED_SIZE,
														140, javax.swing.GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jLabelShift)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jTextShift, javax.swing.GroupLayout.PREFERRED_SIZE, 69,
														javax.swing.GroupLayout.PREFERRED_SIZE)))
						.addContainerGap(117, Short.MAX_VALUE)));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanel1Layout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(jRadioButtonTrenoInTreno)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										jPanel1Layout
												.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addGroup(
														jPanel1Layout
																.createParallelGroup(
																		javax.swing.GroupLayout.Alignment.BASELINE)
																.addComponent(jLabelShift)
																.addComponent(jTextShift,
																		javax.swing.GroupLayout.PREFERRED_SIZE,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		javax.swing.GroupLayout.PREFERRED_SIZE))
												.addGroup(
														jPanel1Layout
																.createParallelGroup(
																		javax.swing.GroupLayout.Alignment.BASELINE)
																.addComponent(jLabelDesinenzaNuovoNumero)
																.addComponent(jTextDesinenzaNuovoNumero,
																		javax.swing.GroupLayout.PREFERRED_SIZE,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		javax.swing.GroupLayout.PREFERRED_SIZE)))
								.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		jPanel2.setBorder(javax.swing.BorderFactory.createEtchedBorder());

		// The train-to-family button joins the same group, which deselects train copy when it is
		// picked.
		buttonGroup1.add(jRadioButtonTrenoInFamiglia);
		jRadioButtonTrenoInFamiglia.setText("jRadioButtonDaTrenoAFamiglia");
		jRadioButtonTrenoInFamiglia.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jRadioButtonTrenoInFamigliaMouseClicked(evt);
			}
		});

		jLabelCycleTime.setText("cTime");

		// Default cycle time text. trenoInFamiglia parses it as an int and passes it unchanged to
		// setCadenzaFamiglia.
		jTextFieldCycleTime.setText("3600");

		jLabelNCourses.setText("nCourses");

		// Default course count text. trenoInFamiglia parses it and passes it to setNumeroCorse for
		// each new family.
		jTextFieldNCourses.setText("1");

		javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		// Panel 2 is a single row: radio button, cycle-time label and field, then course-count
		// label and field, each field with preferred width 60.
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				jPanel2Layout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(jRadioButtonTrenoInFamiglia)
						.addGap(18, 18, 18)
						.addComponent(jLabelCycleTime)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jTextFieldCycleTime, javax.swing.GroupLayout.PREFERRED_SIZE, 60,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jLabelNCourses)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jTextFieldNCourses, javax.swing.GroupLayout.PREFERRED_SIZE, 60,
								javax.swing.GroupLayout.PREFERRED_SIZE).addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanel2Layout
								.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										jPanel2Layout
												.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addGroup(
														jPanel2Layout
																.createParallelGroup(
																		javax.swing.GroupLayout.Alignment.BASELINE)
																.addComponent(jLabelNCourses)
																.addComponent(jTextFieldNCourses,
																		javax.swing.GroupLayout.PREFERRED_SIZE,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		javax.swing.GroupLayout.PREFERRED_SIZE))
												.addGroup(
														jPanel2Layout
																.createParallelGroup(
																		javax.swing.GroupLayout.Alignment.BASELINE)
																.addComponent(jRadioButtonTrenoInFamiglia)
																.addComponent(jLabelCycleTime)
																.addComponent(jTextFieldCycleTime,
																		javax.swing.GroupLayout.PREFERRED_SIZE,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		javax.swing.GroupLayout.PREFERRED_SIZE)))
								.addContainerGap()));

		jPanel3.setBorder(javax.swing.BorderFactory.createEtchedBorder());

		buttonGroup1.add(jRadioButtonFamigliaInFamiglia);
		jRadioButtonFamigliaInFamiglia.setText("jRadioButtonNuovaFamiglia");
		jRadioButtonFamigliaInFamiglia.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jRadioButtonFamigliaInFamigliaMouseClicked(evt);
			}
		});

		jLabelDesinenzaNuovaFamiglia.setText("jLabelNuovoNome");

		// The checkbox chooses between famigliaInFamiglia (unchecked) and
		// famigliaInFamigliaInversa (checked) when family copy is selected.
		jCheckBoxInverti.setText("jCheckBox1");

		javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		// Panel 3 puts the family-copy radio button over a row with the suffix label, the suffix
		// field (preferred width 140) and the reverse checkbox.
		jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanel3Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										jPanel3Layout
												.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(jRadioButtonFamigliaInFamiglia)
												.addGroup(
														jPanel3Layout
																.createSequentialGroup()
																.addComponent(jLabelDesinenzaNuovaFamiglia)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(jTextDesinenzaNuovaFamiglia,
																		javax.swing.GroupLayout.PREFERRED_SIZE, 140,
																		javax.swing.GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(jCheckBoxInverti))).addContainerGap(84, Short.MAX_VALUE)));
		jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanel3Layout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(jRadioButtonFamigliaInFamiglia)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										jPanel3Layout
												.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(jLabelDesinenzaNuovaFamiglia)
												.addComponent(jTextDesinenzaNuovaFamiglia,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(jCheckBoxInverti))
								.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		jPanel4.setBorder(javax.swing.BorderFactory.createEtchedBorder());

		// The dissolve option is the fourth member of buttonGroup1 and has no input fields of its
		// own.
		buttonGroup1.add(jRadioButtonCancellaFamigliaInTreni);
		jRadioButtonCancellaFamigliaInTreni.setText("jRadioButtonCancellaFamigliaTieniTreni");
		jRadioButtonCancellaFamigliaInTreni.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jRadioButtonCancellaFamigliaInTreniMouseClicked(evt);
			}
		});

		javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanel4Layout.createSequentialGroup().addContainerGap()
								.addComponent(jRadioButtonCancellaFamigliaInTreni).addContainerGap(187, Short.MAX_VALUE)));
		jPanel4Layout.setVerticalGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanel4Layout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(jRadioButtonCancellaFamigliaInTreni)
								.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally, all panels and the separator share one stretchable column, and OK and
		// Cancel sit at its two ends with a flexible gap between them.
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addComponent(jSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE)
												.addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(jButtonOK)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																		javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																.addComponent(jButtonAnnulla))).addContainerGap()));
		// Vertically, the order is panel 1, panel 2, separator, panel 3, panel 4, then the button
		// row.
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jButtonOK).addComponent(jButtonAnnulla))
						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		pack();
	}

	/**
	 * Cancel handler and the single close path: it is also reached from the window-close listener,
	 * from close(), and from OK after a successful operation.
	 */
	private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {
		// SALVATAGGIO VALORI MASCHERA
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("DuplicaTreniMultipli");
		// Saves the form into TrenoMain.defaultData.salvataggi before dispose, while the widgets
		// still hold what the user entered.
		SalvataggiFrame.salva(this, valoriSalvati);

		// Hands the interface back to the factory; this pairs with the getInterfacciaOrario call
		// in the private constructor.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);

		// Closes through TrenoFrame first, then disposes the Swing window.
		super.closeTrenoFrame();
		dispose();
	}

	/**
	 * Runs the operation of the selected radio button. Each operation returns true when it reports
	 * a problem, and that keeps the dialog open for correction.
	 */
	private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {
		// If no radio button is selected, no operation runs, errore stays false, and the dialog
		// closes.
		boolean errore = false;

		if (jRadioButtonTrenoInTreno.isSelected())
			errore = trenoInTreno();

		if (jRadioButtonTrenoInFamiglia.isSelected())
			errore = trenoInFamiglia();

		if (jRadioButtonFamigliaInFamiglia.isSelected()) {
			// With family copy selected, the reverse checkbox picks between the reversing copy and
			// the plain copy.
			if (jCheckBoxInverti.isSelected())
				errore = famigliaInFamigliaInversa();
			else
				errore = famigliaInFamiglia();
		}

		if (jRadioButtonCancellaFamigliaInTreni.isSelected())
			errore = famigliaInTreni();

		// On success the dialog closes through the Cancel path, so the form values are saved then
		// as well.
		if (!errore)
			jButtonAnnullaActionPerformed(null);
	}

	private void formWindowClosing(java.awt.event.WindowEvent evt) {
		// Closing the window behaves exactly like pressing Cancel.
		jButtonAnnullaActionPerformed(null);
	}

	private void jRadioButtonTrenoInTrenoMouseClicked(java.awt.event.MouseEvent evt) {
		updateControlsEnabling();
	}

	private void jRadioButtonTrenoInFamigliaMouseClicked(java.awt.event.MouseEvent evt) {
		updateControlsEnabling();
	}

	private void jRadioButtonFamigliaInFamigliaMouseClicked(java.awt.event.MouseEvent evt) {
		updateControlsEnabling();
	}

	private void jRadioButtonCancellaFamigliaInTreniMouseClicked(java.awt.event.MouseEvent evt) {
		updateControlsEnabling();
	}

	/**
	 * Enables each input field only while its own radio button is selected. The suffix and shift
	 * fields follow train copy, cycle time and course count follow train-to-family, and the family
	 * suffix and reverse checkbox follow family copy. Radio buttons that a constructor disabled
	 * are not touched here.
	 */
	private void updateControlsEnabling() {
		jTextDesinenzaNuovoNumero.setEnabled(jRadioButtonTrenoInTreno.isSelected());
		jTextShift.setEnabled(jRadioButtonTrenoInTreno.isSelected());
		jTextFieldCycleTime.setEnabled(jRadioButtonTrenoInFamiglia.isSelected());
		jTextFieldNCourses.setEnabled(jRadioButtonTrenoInFamiglia.isSelected());
		jTextDesinenzaNuovaFamiglia.setEnabled(jRadioButtonFamigliaInFamiglia.isSelected());
		jCheckBoxInverti.setEnabled(jRadioButtonFamigliaInFamiglia.isSelected());
	}

	/**
	 * Copies each train in idTreniOld under its number plus the suffix, with times moved by the
	 * shift. It validates the inputs, checks every target number, then creates all copies in one
	 * action group. It returns true on any problem.
	 */
	private boolean trenoInTreno() {
		String desinenzaNumeroTreno = jTextDesinenzaNuovoNumero.getText();

		// An empty suffix would give each copy the same number as its source, so it is rejected
		// before anything else.
		if (desinenzaNumeroTreno.isEmpty()) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("DuplicaTreni.erroreNuovoNumeroMancante"), "",
					JOptionPane.WARNING_MESSAGE);
			return true;
		}

		try {
			// The numbering helper rejects characters that cannot appear in a train number; its
			// message is shown under the invalid-name title.
			interfacciaOrario.getNumeriTrenoHelper().checkInvalidCharsInSuffix(desinenzaNumeroTreno);
		} catch (IllegalTrainNumberException ex) {
			TrenoOptionPane.showMessageDialog(this, ex.getMessage(), testi.getString("Orario.nomeTrenoNonValido"),
					JOptionPane.WARNING_MESSAGE);
			return true;
		}

		int shift = 0;
		try {
			// The shift must parse as an int. Empty or non-numeric text, such as "", throws
			// NumberFormatException and stops the operation; negative values are accepted.
			shift = Integer.parseInt(jTextShift.getText());
		} catch (NumberFormatException ex) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("DuplicaTreni.erroreShiftMancante"), "",
					JOptionPane.WARNING_MESSAGE);
			return true;
		}

		// TEST ESISTENZA NUOVO NUMERO
		for (IDTreno idTOld : idTreniOld) {
			// Every target number is checked before any change is made, so a clash such as 1234_2
			// already existing stops the operation with nothing duplicated.
			String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTOld);
			IDTreno idT = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno + desinenzaNumeroTreno);

			if (idT != null) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("DuplicaTreni.erroreNumeroDuplicato"), "",
						JOptionPane.WARNING_MESSAGE);
				return true;
			}
		}

		try {
			// All copies are created inside one action group opened here and closed by
			// commitGruppoAzioni below.
			interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();

			for (IDTreno idTOld : idTreniOld) {
				// The new number is the source number with the suffix appended, for example "1234"
				// + "_2" gives "1234_2".
				String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTOld) + desinenzaNumeroTreno;

				// The engine performs the copy itself, applying the shift to the times.
				interfacciaOrario.getTreni().duplicaTreno(idTOld, numeroTreno, shift);
			}

			interfacciaOrario.getAzioniManager().commitGruppoAzioni();

			// Success: returning false lets jButtonOKActionPerformed close the dialog.
			return false;
		} catch (VincoloOrarioException | PermessiException | IllegalTrainNumberException | NoTrainSetDefinedException ex) {
			// Any engine rejection is shown as a warning, and the method falls through to return
			// true.
			TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
		}

		return true;
	}

	/**
	 * Turns each train in idTreniOld into a new family named after the train's number. The
	 * family's route is copied with times made relative to the first departure, and the family
	 * gets the cycle time and course count from the form. Validation runs in three passes
	 * (numbers, names, compositions) before the family-creation loop.
	 */
	private boolean trenoInFamiglia() {
		int cycleTime = 0;
		int nCourses = 0;
		try {
			// Both numeric fields are parsed before anything else; a non-integer in either stops
			// the operation with a specific warning.
			cycleTime = Integer.parseInt(jTextFieldCycleTime.getText());
		} catch (NumberFormatException ex) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("DuplicaTreni.erroreCycleTimeMancante"), "",
					JOptionPane.WARNING_MESSAGE);
			return true;
		}

		try {
			nCourses = Integer.parseInt(jTextFieldNCourses.getText());
		} catch (NumberFormatException ex) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("DuplicaTreni.erroreNCoursesMancante"), "",
					JOptionPane.WARNING_MESSAGE);
			return true;
		}

		// VERIFICA FAMIGLIA
		for (IDTreno idTOld : idTreniOld) {
			// Each family will take the train's number as its description, so an existing family
			// with that description stops the operation before any family is created.
			String nuovoNomeFamiglia = interfacciaOrario.getTreni().getNumeroTreno(idTOld);

			if (interfacciaOrario.getFamiglie().getFamigliaDaDescrizione(nuovoNomeFamiglia) != null) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("DuplicaTreni.erroreNuovaFamigliaMancante"), "",
						JOptionPane.WARNING_MESSAGE);
				return true;
			}
		}

		// Arc map of the infrastructure, read repeatedly below to find each arc's line,
		// progressive and use when looking up the opposite-direction arc.
		Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
		// VERIFICA COMPOSIZIONE TRENO
		for (IDTreno idTOld : idTreniOld) {
			// A train with no composition or an empty one needs a fallback. If the timetable has
			// no compositions at all, the operation stops; otherwise the user is asked to confirm.
			List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTOld, true);

			if ((ldcc == null) || ldcc.isEmpty()) {
				if (interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().isEmpty()) {
					TrenoOptionPane.showMessageDialog(this, testi.getString("DuplicaTreni.erroreComposizioniVuoto"), "",
							JOptionPane.WARNING_MESSAGE);
					return true;
				}
				int opt = TrenoOptionPane.showConfirmDialog(this,
						testi.getString("DuplicaTreni.erroreComposizioneMancante"), "", 7);

				// A return of 12 from the confirm dialog stops the operation. Any other value
				// continues, and that family later receives getComposizioneDefault().
				if (opt == 12)
					return true;
			}
		}

		// CREAZIONE FAMIGLIE
		try {
			// All families are created inside one action group.
			interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();

			for (IDTreno idTOld : idTreniOld) {
				String nuovoNomeFamiglia = interfacciaOrario.getTreni().getNumeroTreno(idTOld);

				// Percorso famiglia
				LinkedList<DatiPercorsoLocalita> ldpl = interfacciaOrario.getTreni().getPercorso(idTOld);
				// The first location's departure is the reference time for the whole family. For
				// example, with a first departure of 28800, a later arrival at 29400 is stored as
				// 600. An empty route would make getFirst throw NoSuchElementException.
				int oraPartenza = ldpl.getFirst().oraPartenza;

				// The new family is created first, with mandatory allowances switched on, and only
				// then named.
				int idFamigliaNew = interfacciaOrario.getFamiglie().creaNuovaFamiglia();
				interfacciaOrario.getFamiglie().setAllungamentiObbligatori(idFamigliaNew, true);
				try {
					interfacciaOrario.getFamiglie().setDescrizioneFamiglia(idFamigliaNew, nuovoNomeFamiglia);
				} catch (NumeroTrenoDuplicatoException | IllegalTrainNumberException ex) {
					// If naming fails, the just-created family is deleted and the group committed
					// before warning. Families created for earlier trains in this loop are in the
					// same group and are committed with it.
					HashSet<Integer> h = new HashSet<>();
					h.add(idFamigliaNew);
					interfacciaOrario.getFamiglie().eliminaFamiglie(h);
					interfacciaOrario.getAzioniManager().commitGruppoAzioni();
					TrenoOptionPane.showMessageDialog(this, testi.getString("DuplicaTreni.erroreNuovaFamigliaMancante"), "",
							JOptionPane.WARNING_MESSAGE);
					return true;
				}
                
                // Family route under construction; it gets one entry per location of the train's
                // route, in the same order.
                LinkedList<DatiFamigliaPercorsoLocalita> ldfpl = new LinkedList<>();

                // Values of the previous arc along the route, carried forward to fill the
                // inverse-direction fields of the next arc.
                Integer velocitaImpostazionePrec = null;
                Integer velocitaMassimaPrec = null;
                String serviceCodePrec = null;

                for (DatiPercorsoLocalita dpl : ldpl) {
                    DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();

                    // Location data is copied field by field. The train's stabling track, when
                    // present, becomes the family's first stabling slot.
                    dfpl.tipoPassaggio = dpl.tipoPassaggio;
                    if (dpl.idBinarioPiazzamento != null)
                        dfpl.setPiazzamento1(dpl.idBinarioPiazzamento);
                    dfpl.idLocalita = dpl.idLocalita;
                    // Arrival and departure are shifted by oraPartenza, and null stays null. The
                    // first location's departure therefore becomes 0.
                    if (dpl.oraArrivo == null)
                        dfpl.oraArrivo = null;
                    else
                        dfpl.oraArrivo = dpl.oraArrivo - oraPartenza;
                    if (dpl.oraPartenza == null)
                        dfpl.oraPartenza = null;
                    else
                        dfpl.oraPartenza = dpl.oraPartenza - oraPartenza;
                    dfpl.passaggio = dpl.passaggio;
                    dfpl.tempoDiSostaAddizionale = dpl.tempoDiSostaAddizionale;
                    dfpl.tempoDiSostaMinimo = dpl.tempoDiSostaMinimo;
                    dfpl.tempoDiSostaSupplementare = dpl.tempoDiSostaSupplementare;
                    // The maximum stop time is not taken from the train; the family entry gets
                    // null.
                    dfpl.tempoDiSostaMassimo = null;
                    // Published times are shifted by the same reference as the operational times;
                    // for example, a published departure of 29700 becomes 900.
                    dfpl.arrivoPubblicato = dpl.arrivoPubblicato == null ? null : dpl.arrivoPubblicato - oraPartenza;
                    dfpl.partenzaPubblicata = dpl.partenzaPubblicata == null ? null : dpl.partenzaPubblicata - oraPartenza;
                    dfpl.orarioInterpolato = dpl.orarioInterpolato;

                    // Only locations that carry an arc get family arc data; the running-time
                    // fields and the forward speeds and service code come straight from the
                    // train's arc.
                    if (dpl.datiPercorsoArco != null) {
                        DatiFamigliaPercorsoArco dfpa = new DatiFamigliaPercorsoArco();
                        dfpa.idArco = dpl.datiPercorsoArco.idArco;
                        dfpa.passaggio = dpl.datiPercorsoArco.passaggio;
                        dfpa.tempoPercorrenzaMinimo = dpl.datiPercorsoArco.tempoPercorrenzaMinimo;
                        dfpa.tempoPercorrenzaAddizionale = dpl.datiPercorsoArco.tempoPercorrenzaAddizionale;
                        dfpa.tempoPercorrenzaSupplementare = dpl.datiPercorsoArco.tempoPercorrenzaSupplementare;
                        dfpa.tempoPercorrenzaUlteriore = dpl.datiPercorsoArco.tempoPercorrenzaUlteriore;

						dfpa.setVelocitaImpostazione(dpl.datiPercorsoArco.getVelocitaImpostazione());
                        dfpa.setVelocitaMassima(dpl.datiPercorsoArco.getVelocitaMassima());
                        dfpa.setServiceCode(dpl.datiPercorsoArco.getServiceCode());

						// Inverse speed and service code are taken from the previous arc on the
						// route. The first arc gets null for both.
						dfpa.setVelocitaImpostazioneInversa(velocitaImpostazionePrec);
                        dfpa.setVelocitaMassimaInversa(velocitaMassimaPrec);
                        dfpa.setServiceCodeInverso(serviceCodePrec);

                        // The carried values are updated after use, so the next arc sees this
                        // arc's values.
                        velocitaImpostazionePrec = dpl.datiPercorsoArco.getVelocitaImpostazione();
                        velocitaMassimaPrec = dpl.datiPercorsoArco.getVelocitaMassima();
                        serviceCodePrec = dpl.datiPercorsoArco.getServiceCode();

                        // How the opposite-direction arc is found depends on whether this arc has
                        // a line.
                        Integer     idLinea = mapArchi.get(dpl.datiPercorsoArco.idArco).idLinea;
                        if (idLinea == null) {
                            DatiArco arco1 = mapArchi.get(dpl.datiPercorsoArco.idArco);
                            for (DatiArco arco2 : mapArchi.values()) {
                                // Without a line, the opposite arc is any arc whose endpoints are
                                // this arc's endpoints swapped. The scan covers the whole map, and
                                // the last match found wins.
                                if ((arco1.idLocalitaProvenienza == arco2.idLocalitaDestinazione)
                                        && (arco1.idLocalitaDestinazione == arco2.idLocalitaProvenienza)) {
                                    dfpa.idArcoInverso = arco2.idArco;
                                }
                            }
                        }
                        else {
                            // With a line, the arc's use is flipped (DN to IN, IN to DN, IC to DC,
                            // DC to IC), and the opposite arc is one with the same progressive and
                            // the flipped use.
                            DatiArco da = mapArchi.get(dpl.datiPercorsoArco.idArco);
                            // A null progressive counts as 0, and that skips the search below, as
                            // does a use outside the four handled values; in either case
                            // idArcoInverso is left unset.
                            int progressivo = (da.progressivo == null) ? 0 : da.progressivo;
                            IDatiArco.UsoArco usoArco = null;
                            if (da.usoArco.equals(IDatiArco.UsoArco.DN))
                                usoArco = IDatiArco.UsoArco.IN;
                            if (da.usoArco.equals(IDatiArco.UsoArco.IN))
                                usoArco = IDatiArco.UsoArco.DN;
							if (da.usoArco.equals(IDatiArco.UsoArco.IC))
                                usoArco = IDatiArco.UsoArco.DC;
                            if (da.usoArco.equals(IDatiArco.UsoArco.DC))
                                usoArco = IDatiArco.UsoArco.IC;
                            // The scan covers all arcs, and the last one matching both the
                            // progressive and the flipped use wins.
                            if ((progressivo > 0) && (usoArco != null))
                                for (DatiArco da2 : mapArchi.values())
                                    if ((da2.progressivo != null)
                                            && (da2.progressivo == progressivo)
                                            && (da2.usoArco.equals(usoArco)))
                                        dfpa.idArcoInverso = da2.idArco;
                        }
                        dfpl.datiFamigliaPercorsoArco = dfpa;
                    }
					else {
						// A location without an arc clears the carried setting speed and service
						// code, so the next arc gets null for those inverse fields.
						velocitaImpostazionePrec = null;
						serviceCodePrec = null;
					}

                    ldfpl.add(dfpl);
                }

                // The whole route is stored at once, after every location has been converted.
                interfacciaOrario.getFamiglie().setPercorsoFamiglia(idFamigliaNew, ldfpl);
				
				// Composizione famiglia
				List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTOld, true);
				
				// A train without a composition gets the default composition; the user accepted
				// this in the confirm step above.
				if ((ldcc == null) || ldcc.isEmpty())
					interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamigliaNew,
							interfacciaOrario.getRotabili().getComposizioneDefault());
				else {
					List<IDatiCambioComposizioneFamiglia> ldccf = new ArrayList<>();
					
					// Each train composition change becomes a family composition change at the
					// same daPassaggio, with null passed as the second argument and the other
					// values copied.
					for (IDatiCambioComposizioneTreno dcct : ldcc)
						ldccf.add(new DatiCambioComposizioneFamiglia(dcct.getDaPassaggio(), null, 
								dcct.getComposizioneModel(), dcct.getRango(), dcct.getPesoTrailer(),
								dcct.getLunghezzaTrailer(), dcct.getPesoTotale(), dcct.getLunghezzaTotale(),
								dcct.getVelocitaMassima()));
					
					interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamigliaNew, ldccf);
				}				
									
				// The remaining family attributes are copied from the train (category, operator,
				// collection, colour) or taken from the form (cycle time and course count).
				interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamigliaNew,
						interfacciaOrario.getTreni().getCategoriaTreno(idTOld));
				interfacciaOrario.getFamiglie().setCadenzaFamiglia(idFamigliaNew, cycleTime);
				interfacciaOrario.getFamiglie().setGestoreFamiglia(idFamigliaNew,
						interfacciaOrario.getTreni().getGestoreTreno(idTOld));
				// The first train's departure is the original absolute departure used as the
				// reference for the relative route times.
				interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(idFamigliaNew, oraPartenza);
				interfacciaOrario.getFamiglie().setCollezioneFamiglia(idFamigliaNew,
						interfacciaOrario.getTreni().getCollezioneTreno(idTOld));
				interfacciaOrario.getFamiglie().setColoreFamiglia(idFamigliaNew,
						interfacciaOrario.getTreni().getColoreTreno(idTOld, false));
				interfacciaOrario.getFamiglie().setNumeroCorse(idFamigliaNew, nCourses);

				// Periodicita' famiglia
				LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.getTreni().getPeriodicitaTreno(idTOld);

				// Only the first periodicity entry is used, and only if it has a service. It
				// becomes one family periodicity entry starting at passaggio 1; trains without a
				// periodicity or a service get none.
				if ((ldpt != null) && !ldpt.isEmpty()) {
					Integer idServizio = ldpt.getFirst().idServizio;
					if (idServizio != null) {
						LinkedList<DatiPeriodicitaFamiglia> ldpf = new LinkedList<>();
						DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
						dpf.daPassaggio = 1;
						dpf.idFamiglia = idFamigliaNew;
						dpf.idServizio = idServizio;
						ldpf.add(dpf);
						interfacciaOrario.getFamiglie().setPeriodicitaFamiglia(ldpf);
					}
				}
			}

			// Commits every family created in this call as one group.
			interfacciaOrario.getAzioniManager().commitGruppoAzioni();

		} catch (VincoloOrarioException | PermessiException | NumeroTrenoDuplicatoException ex) {
			// Exceptions from family creation are shown and keep the window open.
			interfacciaOrario.getAzioniManager().commitGruppoAzioni();
			// The engine's message is shown, and returning true keeps the dialog open.
			TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
			return true;
		}

		// No error: the window may close.
		return false;
	}

	/**
	 * Copies each family in idFamiglieOld under its description plus the suffix, using the
	 * engine's duplicaFamiglia. Validation of the suffix and of every new name comes first, then
	 * all copies are made in one action group.
	 */
	private boolean famigliaInFamiglia() {
		String desinenzaNomeFamiglia = jTextDesinenzaNuovaFamiglia.getText();

		// An empty suffix would reproduce the existing name, so it is rejected.
		if (desinenzaNomeFamiglia.isEmpty()) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.descrizioneFamigliaNonValida"),
					testi.getString("Orario.descrizioneFamigliaNonValida"), JOptionPane.WARNING_MESSAGE);
			return true;
		}

		try {
			// The same character check as for train numbers is applied to the family suffix.
			interfacciaOrario.getNumeriTrenoHelper().checkInvalidCharsInSuffix(desinenzaNomeFamiglia);
		} catch (IllegalTrainNumberException ex) {
			TrenoOptionPane.showMessageDialog(this, ex.getMessage(),
					testi.getString("Orario.descrizioneFamigliaNonValida"), JOptionPane.WARNING_MESSAGE);
			return true;
		}

		String nomeFamiglia = "";
		// VERIFICA FAMIGLIE
		for (Integer idFamOld : idFamiglieOld) {
			// Every target name is checked before any copy is made, for example "R10" + "_2"
			// giving "R10_2". A clash stops the whole operation with nothing created.
			nomeFamiglia = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamOld);

			if (interfacciaOrario.getFamiglie().getFamigliaDaDescrizione(nomeFamiglia + desinenzaNomeFamiglia) != null) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("DuplicaTreni.erroreNuovaFamigliaMancante"), "",
						JOptionPane.WARNING_MESSAGE);
				return true;
			}
		}

		// CREAZIONE FAMIGLIE
		try {
			// All copies are made inside one action group.
			interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
			for (Integer idFamOld : idFamiglieOld) {
				// The target name is built the same way as in the check above.
				String nuovoNomeFamiglia = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamOld.intValue())
						+ desinenzaNomeFamiglia;

				Integer idF = interfacciaOrario.getFamiglie().getFamigliaDaDescrizione(nuovoNomeFamiglia);

				if (idF != null) {
					TrenoOptionPane.showMessageDialog(this, testi.getString("DuplicaTreni.erroreNuovaFamigliaMancante"),
							"", JOptionPane.WARNING_MESSAGE);
				}
				// The engine copies the family under the new name.
				interfacciaOrario.getFamiglie().duplicaFamiglia(idFamOld, nuovoNomeFamiglia);
			}
			interfacciaOrario.getAzioniManager().commitGruppoAzioni();

			// Success: returning false lets the dialog close.
			return false;
		} catch (VincoloOrarioException | PermessiException | NumeroTrenoDuplicatoException | IllegalTrainNumberException ex) {
			TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
		}

		return true;
	}

	/**
	 * Creates, for each family in idFamiglieOld, a new family under the suffixed name whose route
	 * runs in the opposite direction. Positions are mirrored, times are measured back from the old
	 * last arrival, arcs are swapped to their inverse, and settings are copied. The trains of the
	 * new family then get mirrored from and to positions.
	 */
	private boolean famigliaInFamigliaInversa() {
		String desinenzaNomeFamiglia = jTextDesinenzaNuovaFamiglia.getText();

		// Same suffix validation as in famigliaInFamiglia: an empty suffix is rejected, and so are
		// invalid characters.
		if (desinenzaNomeFamiglia.isEmpty()) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.descrizioneFamigliaNonValida"), "",
					JOptionPane.WARNING_MESSAGE);
			return true;
		}

		try {
			interfacciaOrario.getNumeriTrenoHelper().checkInvalidCharsInSuffix(desinenzaNomeFamiglia);
		} catch (IllegalTrainNumberException ex) {
			TrenoOptionPane.showMessageDialog(this, ex.getMessage(),
					testi.getString("Orario.descrizioneFamigliaNonValida"), JOptionPane.WARNING_MESSAGE);
			return true;
		}

		// VERIFICA FAMIGLIE
		for (Integer idFamOld : idFamiglieOld) {
			// Each target name is checked before any family is created; one clash stops the
			// operation.
			String nuovoNomeFamiglia = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamOld.intValue())
					+ desinenzaNomeFamiglia;

			Integer idF = interfacciaOrario.getFamiglie().getFamigliaDaDescrizione(nuovoNomeFamiglia);

			if (idF != null) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("DuplicaTreni.erroreNuovaFamigliaMancante"), "",
						JOptionPane.WARNING_MESSAGE);
				return true;
			}
		}

		// CREAZIONE FAMIGLIE
		try {
			// All reversed families are created inside one action group.
			interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();

			for (Integer idFamOld : idFamiglieOld) {
				String nuovoNomeFamiglia = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamOld.intValue())
						+ desinenzaNomeFamiglia;
				// The old route is the source of the reversal; its size is used below to mirror
				// positions.
				LinkedList<DatiFamigliaPercorsoLocalita> percorsoFam = interfacciaOrario.getFamiglie()
						.getPercorsoFamiglia(idFamOld);

				// The family is created and named first, so the setters below have an ID to write
				// to.
				int idFamigliaNew = interfacciaOrario.getFamiglie().creaNuovaFamiglia();
				interfacciaOrario.getFamiglie().setDescrizioneFamiglia(idFamigliaNew, nuovoNomeFamiglia);

				// Allowance flags are copied unchanged from the old family.
				interfacciaOrario.getFamiglie().setAllungamentiObbligatori(idFamigliaNew,
						interfacciaOrario.getFamiglie().isAllungamentiObbligatori(idFamOld));
				interfacciaOrario.getFamiglie().setAllungamentiCalcolati(idFamigliaNew,
						interfacciaOrario.getFamiglie().isAllungamentiCalcolati(idFamOld));
				interfacciaOrario.getFamiglie().setAllungamentiPercentualiAdd(idFamigliaNew,
						interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamOld));
				interfacciaOrario.getFamiglie().setAllungamentiPercentualiSupp(idFamigliaNew,
						interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamOld));

				// Percorso famiglia
				DatiFamigliaPercorsoLocalita lastDfpl = percorsoFam.getLast();
				// The old last arrival is the end time that reversed times are measured from.
				LinkedList<DatiFamigliaPercorsoLocalita> percorsoFam2 = new LinkedList<>();

				// Arc of the previous old location, already converted. Each old arc is attached to
				// the following location in the reversed route.
				DatiFamigliaPercorsoArco dfpa2Prec = null;
				// The old route is walked from first to last, and each converted entry is pushed
				// to the front of the new list, which therefore runs from old last to old first.
				for (DatiFamigliaPercorsoLocalita dfpl : percorsoFam) {
					DatiFamigliaPercorsoLocalita dfpl2 = new DatiFamigliaPercorsoLocalita();

					dfpl2.idFamiglia = idFamigliaNew;
					dfpl2.idLocalita = dfpl.idLocalita;
					// Positions are mirrored as size - p + 1. With 5 locations, old 1 becomes 5,
					// old 2 becomes 4, and old 5 becomes 1.
					dfpl2.passaggio = percorsoFam.size() - dfpl.passaggio + 1;
					// The passage type is turned around by TipoPassaggio.inverti.
					dfpl2.tipoPassaggio = TipoPassaggio.inverti(dfpl.tipoPassaggio);

					// Old departure becomes new arrival and old arrival becomes new departure,
					// both measured back from the old last arrival. With a last arrival of 3000, a
					// stop arriving at 900 and leaving at 1000 gets arrival 2000 and departure
					// 2100.
					if (dfpl.oraPartenza != null)
						dfpl2.oraArrivo = lastDfpl.oraArrivo - dfpl.oraPartenza;

					if (dfpl.oraArrivo != null)
						dfpl2.oraPartenza = lastDfpl.oraArrivo - dfpl.oraArrivo;

					// Stop times and interpolation flag are copied unchanged; the published times
					// copied here are replaced below whenever the old values are present.
					dfpl2.tempoDiSostaMinimo = dfpl.tempoDiSostaMinimo;
					dfpl2.tempoDiSostaAddizionale = dfpl.tempoDiSostaAddizionale;
					dfpl2.tempoDiSostaSupplementare = dfpl.tempoDiSostaSupplementare;
					dfpl2.tempoDiSostaMassimo = dfpl.tempoDiSostaMassimo;
					dfpl2.arrivoPubblicato = dfpl.arrivoPubblicato;
					dfpl2.partenzaPubblicata = dfpl.partenzaPubblicata;
					dfpl2.orarioInterpolato = dfpl.orarioInterpolato;
					// First and second stabling slots and their types are swapped, because the
					// train meets them in the opposite order.
					dfpl2.setTipologiaPiazzamento1(dfpl.getTipologiaPiazzamento2());
					dfpl2.setTipologiaPiazzamento2(dfpl.getTipologiaPiazzamento1());
					dfpl2.setPiazzamento1(dfpl.getPiazzamento2());
					dfpl2.setPiazzamento2(dfpl.getPiazzamento1());

					// Published times are mirrored like the operational ones: an old published
					// departure of 1000 with last arrival 3000 gives a published arrival of 2000.
					if (dfpl.partenzaPubblicata != null)
						dfpl2.arrivoPubblicato = lastDfpl.oraArrivo - dfpl.partenzaPubblicata;
					if (dfpl.arrivoPubblicato != null)
						dfpl2.partenzaPubblicata = lastDfpl.oraArrivo - dfpl.arrivoPubblicato;

					// The arc built from the previous old location is placed on this entry and
					// renumbered to this entry's mirrored position. The first old location
					// therefore gets no arc.
					dfpl2.datiFamigliaPercorsoArco = dfpa2Prec;
					if (dfpa2Prec != null)
						dfpl2.datiFamigliaPercorsoArco.passaggio = dfpl2.passaggio;

					// A new arc object is prepared from this location's arc, to be attached to the
					// next old location in the loop.
					if (dfpl.datiFamigliaPercorsoArco != null) {
						dfpa2Prec = new DatiFamigliaPercorsoArco();
						dfpa2Prec.idFamiglia = idFamigliaNew;
						// Arc and inverse arc IDs swap places, so the new family runs over the
						// opposite-direction arc.
						dfpa2Prec.idArco = dfpl.datiFamigliaPercorsoArco.idArcoInverso;
						dfpa2Prec.idArcoInverso = dfpl.datiFamigliaPercorsoArco.idArco;

						// Running times, speeds and service codes are copied into the same slots,
						// forward values to forward and inverse values to inverse.
						dfpa2Prec.tempoPercorrenzaMinimo = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
						dfpa2Prec.tempoPercorrenzaAddizionale = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
						dfpa2Prec.tempoPercorrenzaSupplementare = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
						dfpa2Prec.tempoPercorrenzaUlteriore = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
						dfpa2Prec.setVelocitaImpostazione(dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione());
						dfpa2Prec.setVelocitaImpostazioneInversa(dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa());
						dfpa2Prec.setVelocitaMassima(dfpl.datiFamigliaPercorsoArco.getVelocitaMassima());
						dfpa2Prec.setVelocitaMassimaInversa(dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa());
						dfpa2Prec.setServiceCode(dfpl.datiFamigliaPercorsoArco.getServiceCode());
						dfpa2Prec.setServiceCodeInverso(dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso());
					}

					// addFirst yields the reversed order without a second pass.
					percorsoFam2.addFirst(dfpl2);
				}
				// The reversed route is stored before the other attributes, which are then copied
				// from the old family.
				interfacciaOrario.getFamiglie().setPercorsoFamiglia(idFamigliaNew, percorsoFam2);
				// Composition, category, TDP data, cycle time, operator, course counts, first
				// departures, collection and colour are copied from the old family unchanged.
				interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamigliaNew,
						interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFamOld.intValue()));
				interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamigliaNew,
						interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamOld));
				interfacciaOrario.getFamiglie().setDatiCalcoloTDP(idFamigliaNew,
						interfacciaOrario.getFamiglie().getDatiCalcoloTDP(idFamOld));
				interfacciaOrario.getFamiglie().setCadenzaFamiglia(idFamigliaNew,
						interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamOld));
				interfacciaOrario.getFamiglie().setGestoreFamiglia(idFamigliaNew,
						interfacciaOrario.getFamiglie().getGestoreFamiglia(idFamOld));
				interfacciaOrario.getFamiglie().setNumeroCorseSimmetrico(idFamigliaNew,
						interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(idFamOld));
				interfacciaOrario.getFamiglie().setNumeroCorse(idFamigliaNew,
						interfacciaOrario.getFamiglie().getNumeroCorse(idFamOld));

				interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(idFamigliaNew,
						interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(idFamOld));
				interfacciaOrario.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idFamigliaNew,
						interfacciaOrario.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idFamOld));
				interfacciaOrario.getFamiglie().setCollezioneFamiglia(idFamigliaNew,
						interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamOld));
				interfacciaOrario.getFamiglie().setColoreFamiglia(idFamigliaNew,
						interfacciaOrario.getFamiglie().getColoreFamiglia(idFamOld));

				// Periodicita' famiglia
				LinkedList<DatiPeriodicitaFamiglia> ldpf = interfacciaOrario.getFamiglie()
						.getPeriodicitaFamiglia(idFamOld);
				// Each periodicity entry returned for the old family has its family ID set to the
				// new family before the list is stored.
				for (DatiPeriodicitaFamiglia dpf : ldpf)
					dpf.idFamiglia = idFamigliaNew;
				interfacciaOrario.getFamiglie().setPeriodicitaFamiglia(ldpf);

				// progressive simmetria
				for (int i : interfacciaOrario.getFamiglie().getProgressiveSimmetria(idFamOld))
					interfacciaOrario.getFamiglie().setProgressiveSimmetria(idFamigliaNew, percorsoFam.size() - i + 1);

				// Scorro i treni per cambio dei da a passaggio
				Set<IDTreno> treniFamigliaOld = interfacciaOrario.getFamiglie().getTreniFamiglia(idFamOld);
				// The symmetry progressives were mirrored just above as size - i + 1 (with 5
				// locations, 2 becomes 4). The old and new train sets fetched here are then paired
				// through their progressive numbers.
				Set<IDTreno> treniFamigliaNew = interfacciaOrario.getFamiglie().getTreniFamiglia(idFamigliaNew);

				// For every old train, the from and to positions are mirrored once and applied to
				// each new train paired with it.
				for (IDTreno idTold : treniFamigliaOld) {
					// The from and to positions are mirrored and swapped. The mirrored values are
					// written to the matching new train as from and to, so the from value comes
					// from the old to position.
					int daPassaggio = percorsoFam.size()
							- interfacciaOrario.getTreni().getAPassaggioFamiglia(idTold) + 1;

					// Mirrored from the old from position. With 5 locations, an old train running
					// 1 to 3 gives new from 3 and new to 5.
					int aPassaggio = percorsoFam.size() - interfacciaOrario.getTreni().getDaPassaggioFamiglia(idTold) + 1;

					// Rintraccio i treni della famiglia new da aggiornare
					for (IDTreno idTnew : treniFamigliaNew) {
						// A new train is paired with an old one when its progressive equals the
						// old train's symmetric progressive.
						if ((idTnew.getProgressivaTrenoFamiglia() != null)
								&& (idTold.getProgressivaTrenoFamigliaSimmetrico() != null)
								&& (idTnew.getProgressivaTrenoFamiglia().equals(idTold.getProgressivaTrenoFamigliaSimmetrico()))) {
							interfacciaOrario.getTreni().setDaPassaggioFamiglia(idTnew, daPassaggio);
							interfacciaOrario.getTreni().setAPassaggioFamiglia(idTnew, aPassaggio);
						}
						// It is also paired the other way round, when its symmetric progressive
						// equals the old train's progressive; null progressives never match.
						if ((idTnew.getProgressivaTrenoFamigliaSimmetrico() != null)
								&& (idTold.getProgressivaTrenoFamiglia() != null)
								&& (idTnew.getProgressivaTrenoFamigliaSimmetrico().equals(idTold.getProgressivaTrenoFamiglia()))) {
							interfacciaOrario.getTreni().setDaPassaggioFamiglia(idTnew, daPassaggio);
							interfacciaOrario.getTreni().setAPassaggioFamiglia(idTnew, aPassaggio);
						}
					}
				}
			}
			// Commits the reversed families and the train updates as one group.
			interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		} catch (VincoloOrarioException | PermessiException | NumeroTrenoDuplicatoException | IllegalTrainNumberException ex) {
			// The engine's message is shown as a warning.
			TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
		}
		return false;
	}

	/**
	 * Dissolves each family in idFamiglieOld into standalone trains. It copies every train of the
	 * families with more than one location, deletes the families, then gives each copy its source
	 * train's number. Everything happens in one action group, and the method returns true on
	 * failure.
	 */
	private boolean famigliaInTreni() {
		// CREAZIONE TRENI
		try {
			interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
			// Maps each new train to the number of its source train, read while the source still
			// exists and applied after the families are deleted.
			Map<IDTreno, String> mapNumeri = new HashMap<>();
			// MD5 digest used to build the temporary train numbers below; NoSuchAlgorithmException
			// is among the caught exceptions.
			MessageDigest md = MessageDigest.getInstance("MD5");

			for (Integer idFamOld : idFamiglieOld) {
				// The family's trains are copied into a list and sorted, so new trains are created
				// in IDTreno order.
				List<IDTreno> listTreni = new ArrayList<>(interfacciaOrario.getFamiglie().getTreniFamiglia(idFamOld.intValue()));
				Collections.sort(listTreni);

				for (IDTreno idTrenoOld : listTreni) {
					LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTrenoOld);
					// Trains whose route has one location or none are not recreated.
					if (percorso.size() > 1) {
						// The new train takes the old route and copies buffer, category,
						// collection and colour.
						IDTreno idTrenoNew = interfacciaOrario.getTreni().creaNuovoTreno();
						interfacciaOrario.getTreni().setPercorsoTreno(idTrenoNew, percorso);
						interfacciaOrario.getTreni().setBufferPrima(idTrenoNew,
								interfacciaOrario.getTreni().getBufferPrima(idTrenoOld));
						interfacciaOrario.getTreni().setCategoriaTreno(idTrenoNew,
								interfacciaOrario.getTreni().getCategoriaTreno(idTrenoOld));
						interfacciaOrario.getTreni().setCollezioneTreno(idTrenoNew,
								interfacciaOrario.getTreni().getCollezioneTreno(idTrenoOld));
						interfacciaOrario.getTreni().setColoreTreno(idTrenoNew,
								interfacciaOrario.getTreni().getColoreTreno(idTrenoOld, true));

						// Composition changes are applied one by one at their original
						// daPassaggio.
						for (IDatiCambioComposizioneTreno dcc : interfacciaOrario.getTreni().getComposizioneTreno(idTrenoOld,
								true)) {
							interfacciaOrario.getTreni().setComposizioneTreno(idTrenoNew, dcc.getComposizioneModel(),
									dcc.getDaPassaggio(), dcc.getRango(), dcc.getPesoTrailer(), dcc.getLunghezzaTrailer(),
									dcc.getPesoTotale(), dcc.getLunghezzaTotale(), dcc.getVelocitaMassima());
						}

						// Operator, name, periodicity and active flag are copied before numbering.
						interfacciaOrario.getTreni().setGestoreTreno(idTrenoNew,
								interfacciaOrario.getTreni().getGestoreTreno(idTrenoOld));
						interfacciaOrario.getTreni().setNomeTreno(idTrenoNew,
								interfacciaOrario.getTreni().getNomeTreno(idTrenoOld));
						interfacciaOrario.getTreni().setPeriodicitaTreno(idTrenoNew,
								interfacciaOrario.getTreni().getPeriodicitaTreno(idTrenoOld));
						interfacciaOrario.getTreni().setTrenoAttivo(idTrenoNew,
								interfacciaOrario.getTreni().isTrenoAttivo(idTrenoOld));

						// Numero provvisorio univoco, sostituito da quello originale dopo l'eliminazione delle famiglie
						md.reset();
						// The digest input is the old train ID, the text "MD5" and the scenario ID
						// joined as a string, so different source trains give different inputs.
						md.update((idTrenoOld.getIDTreno() + "MD5" + interfacciaOrario.getIDScenario()).getBytes());
						byte[] digest = md.digest();
						// The digest is turned into hexadecimal text and then upper-cased; that
						// text becomes the new train's number for now.
						String myHash = DatatypeConverter.printHexBinary(digest).toUpperCase();
						interfacciaOrario.getTreni().setNumeroTreno(idTrenoNew, myHash);

						// The original number is recorded now because the source train is read
						// only before the families are deleted.
						mapNumeri.put(idTrenoNew, interfacciaOrario.getTreni().getNumeroTreno(idTrenoOld));
					}
				}
			}
			// All families are deleted in one call, after every copy exists.
			interfacciaOrario.getFamiglie().eliminaFamiglie(idFamiglieOld);
			// Recupero i numeri treno originali
			for (Map.Entry<IDTreno, String> eis : mapNumeri.entrySet())
				interfacciaOrario.getTreni().setNumeroTreno(eis.getKey(), eis.getValue());
			// Commits the copies, the family deletion and the renumbering as one group.
			interfacciaOrario.getAzioniManager().commitGruppoAzioni();

			// Success: returning false lets the dialog close.
			return false;
		} catch (VincoloOrarioException | PermessiException | IllegalTrainNumberException | NoSuchAlgorithmException
				| NoTrainSetDefinedException ex) {
			// Failures in the engine or in getting the digest are shown, and the dialog stays
			// open.
			TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
			return true;
		}
	}

	// Variables declaration - do not modify
	private javax.swing.ButtonGroup buttonGroup1;
	/**
	 * Widgets created in initComponents; the constructors and handlers change their text,
	 * selection and enabling.
	 */
	private javax.swing.JButton jButtonAnnulla;
	private javax.swing.JButton jButtonOK;
	private javax.swing.JCheckBox jCheckBoxInverti;
	private javax.swing.JLabel jLabelCycleTime;
	private javax.swing.JLabel jLabelDesinenzaNuovaFamiglia;
	private javax.swing.JLabel jLabelDesinenzaNuovoNumero;
	private javax.swing.JLabel jLabelNCourses;
	private javax.swing.JLabel jLabelShift;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JPanel jPanel4;
	private javax.swing.JRadioButton jRadioButtonCancellaFamigliaInTreni;
	private javax.swing.JRadioButton jRadioButtonFamigliaInFamiglia;
	private javax.swing.JRadioButton jRadioButtonTrenoInFamiglia;
	private javax.swing.JRadioButton jRadioButtonTrenoInTreno;
	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JTextField jTextDesinenzaNuovaFamiglia;
	private javax.swing.JTextField jTextDesinenzaNuovoNumero;
	private javax.swing.JTextField jTextFieldCycleTime;
	private javax.swing.JTextField jTextFieldNCourses;
	private javax.swing.JTextField jTextShift;
	// End of variables declaration//GEN-END:variables

	@Override
	public void close() {
		// Closing from outside follows the Cancel path, so the form is saved and the interface
		// released.
		jButtonAnnullaActionPerformed(null);		
	}

	/**
	 * Printing is a no-op for this dialog.
	 */
	@Override
	public void print() {
		// Do nothing	
	}

	/**
	 * Saving is a no-op; changes are committed by the OK operations.
	 */
	@Override
	public void save() {
		// Do nothing		
	}

	/**
	 * Timetable refresh notifications are ignored.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		// Do nothing	
	}

	/**
	 * The save button update is a no-op for this dialog.
	 */
	@Override
	public void aggiornaBottoneSalva() {
		// Do nothing	
	}
}
