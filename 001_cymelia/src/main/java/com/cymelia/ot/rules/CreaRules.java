/*
 * Swing window that takes a trafIT input path and a rules output path, keeps both in the saved
 * values between sessions, and on the create button runs the static creaRules. That method parses
 * the input with SAX through TrafitReader, works out from the parsed paths which routes share a
 * path, and passes exclusion rules and route links to RulesWriter. The window reports the rule-set
 * count, or the exception message, in a dialog.
 */
package com.cymelia.ot.rules;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Window that turns the paths of a trafIT file into OpenTrack route rules: each route gets its own
 * rule set, which excludes, one rule per route, every route that no path shares with it. A train
 * that took a route can then go on only along the routes of the paths through it.
 */
public class CreaRules extends TrenoFrame {

	private ResourceBundle testi;
	/**
	 * Saved values obtained from tb under the key "CreaRules"; salvaValori puts the "FileTrafit"
	 * and "FileRules" paths into it before each run and before it goes to SalvataggiFrame.salva on
	 * close.
	 */
	private Map<String, Object> valoriSalvati;

	private JLabel jLabelFileTrafit;
	private JTextField jTextFieldFileTrafit;
	private JButton jButtonSfogliaTrafit;
	private JLabel jLabelFileRules;
	private JTextField jTextFieldFileRules;
	private JButton jButtonSfogliaRules;
	private JButton jButtonCrea;

	public CreaRules(TrenoBase tb) {
		try {
			testi = ResourceBundle.getBundle("com.cymelia.ot.testi", TrenoMain.lingua);
			// The text bundle must match the running program version; a mismatch or a missing
			// bundle ends the whole program before any window is built.
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
		}
		catch (MissingResourceException e) {System.exit(0);}
		valoriSalvati = tb.getValoriSalvati("CreaRules");
		initComponents();
		setTitle(testi.getString("CreaRules.titolo"));
		jLabelFileTrafit.setText(testi.getString("CreaRules.fileTrafit"));
		jLabelFileRules.setText(testi.getString("CreaRules.fileRules"));
		jButtonSfogliaTrafit.setText(testi.getString("CreaRules.sfoglia"));
		jButtonSfogliaRules.setText(testi.getString("CreaRules.sfoglia"));
		jButtonCrea.setText(testi.getString("CreaRules.crea"));
		// A path not yet saved shows as an empty field.
		jTextFieldFileTrafit.setText((String) valoriSalvati.getOrDefault("FileTrafit", ""));
		jTextFieldFileRules.setText((String) valoriSalvati.getOrDefault("FileRules", ""));
		SalvataggiFrame.carica(this, valoriSalvati);
	}

	private void initComponents() {
		jLabelFileTrafit = new JLabel();
		jTextFieldFileTrafit = new JTextField(40);
		jButtonSfogliaTrafit = new JButton();
		jLabelFileRules = new JLabel();
		jTextFieldFileRules = new JTextField(40);
		jButtonSfogliaRules = new JButton();
		jButtonCrea = new JButton();

		// Closing does nothing by itself, so the listener below can store the paths and the window
		// state before it calls dispose; without that dispose the window would stay open.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				salvaValori();
				SalvataggiFrame.salva(CreaRules.this, valoriSalvati);
				dispose();
			}
		});
		jButtonSfogliaTrafit.addActionListener(evt -> scegliFile(jTextFieldFileTrafit, false));
		jButtonSfogliaRules.addActionListener(evt -> scegliFile(jTextFieldFileRules, true));
		jButtonCrea.addActionListener(this::jButtonCreaActionPerformed);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jLabelFileTrafit)
						.addComponent(jLabelFileRules))
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jTextFieldFileTrafit)
						.addComponent(jTextFieldFileRules))
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jButtonSfogliaTrafit)
						.addComponent(jButtonSfogliaRules)))
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jButtonCrea))
		);
		layout.setVerticalGroup(
			layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelFileTrafit)
					.addComponent(jTextFieldFileTrafit, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jButtonSfogliaTrafit))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelFileRules)
					.addComponent(jTextFieldFileRules, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jButtonSfogliaRules))
				.addComponent(jButtonCrea)
		);
		pack();
	}

	/**
	 * salvataggio picks a save dialog for the rules file and an open dialog for the trafIT file;
	 * on cancel the field keeps its text.
	 */
	private void scegliFile(JTextField campo, boolean salvataggio) {
		JFileChooser jfc = new JFileChooser();
		jfc.setFileFilter(new SimpleFilter("xml"));
		File f = new File(campo.getText());
		// The chooser starts in the folder of the path already typed when that folder exists; an
		// empty or bare file name has no parent and leaves the chooser's default folder.
		if (f.getParentFile() != null && f.getParentFile().isDirectory())
			jfc.setCurrentDirectory(f.getParentFile());
		int risposta = salvataggio ? jfc.showSaveDialog(this) : jfc.showOpenDialog(this);
		if (risposta == JFileChooser.APPROVE_OPTION)
			campo.setText(jfc.getSelectedFile().getPath());
	}

	private void salvaValori() {
		valoriSalvati.put("FileTrafit", jTextFieldFileTrafit.getText());
		valoriSalvati.put("FileRules", jTextFieldFileRules.getText());
	}

	private void jButtonCreaActionPerformed(ActionEvent evt) {
		// The paths are stored before the run, so they are kept even when it throws.
		salvaValori();
		try {
			int nRuleSets = creaRules(new File(jTextFieldFileTrafit.getText()), jTextFieldFileRules.getText());
			TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("CreaRules.completato"), nRuleSets), 3);
		} catch (IOException | SAXException | ParserConfigurationException ex) {
			TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("CreaRules.errore"), ex.getMessage()), 2);
		}
	}

	/**
	 * Reads the paths of the trafIT file and writes the rules file.
	 *
	 * @return the number of rule sets written
	 */
	static int creaRules(File fileTrafit, String fileRules) throws IOException, SAXException, ParserConfigurationException {
		TrafitReader reader = new TrafitReader();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Any read or parse error propagates to jButtonCreaActionPerformed, which shows it;
		// nothing is written in that case.
		factory.newSAXParser().parse(fileTrafit, reader);
		LinkedList<Path> paths = reader.paths;

		// Routes by id, in order of first appearance, and for each route the routes sharing a path
		// with it (itself included).
		Map<String, Set<String>> compatibili = new LinkedHashMap<>();
		for (Path path : paths) {
			for (Route r : path.routes) {
				// Each route's set collects every route on every path it appears in. With paths
				// [A, B] and [B, C]: A -> {A, B}, B -> {A, B, C}, C -> {B, C}.
				Set<String> s = compatibili.computeIfAbsent(r.id, k -> new HashSet<>());
				for (Route r2 : path.routes)
					s.add(r2.id);
			}
		}

		RulesWriter writer = new RulesWriter(fileRules);
		int nRuleSets = 0;
		Map<String, String> ruleSetDaRoute = new HashMap<>();
		for (Map.Entry<String, Set<String>> e : compatibili.entrySet()) {
			String ruleSetID = "RS_" + e.getKey();
			// The inner loop also visits the route itself, but its own id is always in its set, so
			// a route never excludes itself.
			for (String altra : compatibili.keySet()) {
				if (e.getValue().contains(altra))
					continue;
				Set<RuleExclusionCondition> condizioni = new HashSet<>();
				// Each condition set holds a single route, so every excluded route becomes a
				// separate rule of the set. In the example, RS_A gets a rule for C and RS_C a rule
				// for A.
				condizioni.add(new RuleExclusionCondition(altra, null));
				writer.addRuleConditions(ruleSetID, condizioni);
				// A route gets a rule set only when it excludes at least one route; B in the
				// example shares a path with every route, so it gets no rule set and is not
				// linked. The repeated put stores the same value.
				ruleSetDaRoute.put(e.getKey(), ruleSetID);
			}
		}
		// ruleSetDaRoute is a HashMap, so routes are linked in no fixed order, not in order of
		// first appearance. The count equals the routes that received a rule set, 2 in the
		// example.
		for (Map.Entry<String, String> e : ruleSetDaRoute.entrySet()) {
			writer.addRuleRoute(e.getValue(), e.getKey());
			nRuleSets++;
		}
		writer.scrivi(null);
		return nRuleSets;
	}
}
