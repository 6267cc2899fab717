/*
 * Builds a Swing dialog that saves an Exportable panel to a file in a format picked from a combo
 * box. Five formats (pdf, svg, png, jpg, bmp) are drawn by this class itself, through iText, its
 * own SVG graphics and ImageIO. Other formats come from FreeHEP's ExportFileType registry, and
 * those types write the file themselves. Combo items are descriptions: mapDescrizioneEstensione
 * turns the selected one into an extension, which sets both the file-name suffix and the branch
 * taken in writeFile. Settings carry over between openings in the "CustomExportDialog" map of
 * TrenoMain.defaultData.salvataggi: last extension, file name and the serialized export
 * Properties, read in the constructor and written back in save.
 */
package com.cymelia.fondamentali;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.DefaultFontMapper;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.cymelia.fondamentali.SVG.SVGGraphics2D;
import com.cymelia.fondamentali.SVG.SVGUtils;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.orarioGrafico.TrenoRenderingHintsKey;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.freehep.graphicsbase.util.export.ExportFileType;
import org.freehep.graphicsbase.util.export.ExportFileTypeGroups;

/**
 * Holds the target size in width and height and an optional scaling transform in at, and writeFile
 * hands both to Exportable.paintComponent. A public constructor must run so that width and height
 * are set, since every custom export branch unboxes them.
 */
public class CustomExportDialog extends JDialog {

	TrenoMain trenoMain;	// parent frame
	/**
	 * Scaling used when painting. Null means none has been chosen yet, which makes writeFile run
	 * the size dialog's ok step before drawing. It is reset to null whenever the user picks
	 * another format.
	 */
	AffineTransform at = null;
	/**
	 * Extension read from the saved settings. Once the combo is filled, the constructor selects
	 * the description mapped to it, compared ignoring case.
	 */
	private String estensionePredefinita = null;
	/**
	 * Root of preferences & properties
	 */
	private static final String rootKey = CustomExportDialog.class.getName();
	/**
	 * Preference & property key for the selected LFT
	 */
	private static final String SAVE_AS_TYPE = rootKey + ".SaveAsType";
	/**
	 * Preference & property key for the target file
	 */
	private static final String SAVE_AS_FILE = rootKey + ".SaveAsFile";
	/**
	 * Target size for the custom formats: pixels for images, page units for PDF. origWidth and
	 * origHeight keep the values passed to the constructor.
	 */
	Integer width = null;
	Integer origWidth = null;
	Integer height = null;
	Integer origHeight = null;

	/**
	 * Map for export file types (estensione -> tipo)
	 */
	private Map<String, ExportFileType> mapEstensioneExportFileType = new HashMap<>();
	/**
	 * Maps a combo description to its extension, e.g. "Bitmap (bmp)" to "bmp". Its values also
	 * serve as the set of extensions already offered, which giaInserito checks.
	 */
	private Map<String, String> mapDescrizioneEstensione = new HashMap<>();

	/**
	 * Export options shared with the FreeHEP types and the file chooser. They are loaded from, and
	 * stored back to, the saved settings as the byte output of Properties.store.
	 */
	private Properties props = new Properties();
	private Exportable jPanel;
	private String previousType;
	private String basePath;
	/**
	 * False while the combo is being filled, so the item events fired by addItem and
	 * setSelectedItem in that phase neither clear at nor rewrite the file name.
	 */
	private boolean inizializzato;
	private ResourceBundle testi;
	/**
	 * Passed to every ok call on the size dialog; hideOptionsButton turns it off.
	 */
	private boolean scalaConsentita = true;

	/**
	 * Leaves all UI setup to the private constructor, then records the requested size as both the
	 * current and the original dimensions.
	 */
	public CustomExportDialog(TrenoMain trenoMain, boolean modal, Exportable jPanel, String basePath, int width, int height) {
		this(trenoMain, null, modal, jPanel, basePath);
		this.trenoMain = trenoMain;
		this.width = width;
		this.height = height;
		origWidth = width;
		origHeight = height;
	}

	/**
	 * Shortcut for a modal dialog with the default title.
	 */
	public CustomExportDialog(TrenoMain trenoMain, Exportable jPanel, String basePath, int width, int height) {
		this(trenoMain, null, true, jPanel, basePath, width, height);
		this.trenoMain = trenoMain;
	}

	public CustomExportDialog(TrenoMain trenoMain, String title, boolean modal, Exportable jPanel, String basePath, int width, int height) {
		this(trenoMain, title, modal, jPanel, basePath);
		this.trenoMain = trenoMain;
		this.width = width;
		this.height = height;
		origWidth = width;
		origHeight = height;
	}

	/**
	 * Shortcut for a modal dialog with a composed title.
	 */
	public CustomExportDialog(TrenoMain trenoMain, String title, Exportable jPanel, String basePath, int width, int height) {
		this(trenoMain, title, true, jPanel, basePath, width, height);
		this.trenoMain = trenoMain;
	}

	/**
	 * Does the setup shared by the public constructors, in an order that matters. The texts must
	 * load before the buttons are labelled. The saved settings and Properties must be read before
	 * the combo is filled, so the last FreeHEP type can be reselected. The file field must hold a
	 * name before jComboBoxTypeItemStateChangedMethod adds the extension.
	 */
	private CustomExportDialog(TrenoMain trenoMain, String title, boolean modal, Exportable jPanel, String basePath) {
		super(trenoMain, modal);

		this.trenoMain = trenoMain;

		// The data contained in the Resource Bundle
		try {
			// A missing bundle, or one whose VersioneProgramma differs from
			// TrenoMain.versioneProgramma, ends the whole program with exit code 0.
			testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);

			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
				System.exit(0);
			}

		} catch (MissingResourceException e) {
			System.exit(0);
		}

		initComponents();

		if (title == null) {
			this.setTitle(testi.getString("CustomExportDialog.titolo"));
		} else {
			this.setTitle(MessageFormat.format(testi.getString("CustomExportDialog.titoloComposito"), title));
		}

		jButtonOK.setText(testi.getString("CustomExportDialog.salva"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		jButtonSfoglia.setText(testi.getString("CustomExportDialog.selezionaFile"));
		jButtonOpzioni.setText(testi.getString("CustomExportDialog.opzioni"));

		this.jPanel = jPanel;

		this.basePath = basePath;

		// risistemo eventuale estensione predefinita prima proprio del salvataggio
		if (TrenoMain.defaultData.salvataggi.get("CustomExportDialog") == null) {
			TrenoMain.defaultData.salvataggi.put("CustomExportDialog", new HashMap<>());
		}
		if (TrenoMain.defaultData.salvataggi.get("CustomExportDialog").get("EstensionePredefinita") != null) {
			estensionePredefinita = (String) TrenoMain.defaultData.salvataggi.get("CustomExportDialog").get("EstensionePredefinita");
		}
		// The stored file name, or "out" when there is none, replaces the basePath argument.
		this.basePath = "out";
		if (TrenoMain.defaultData.salvataggi.get("CustomExportDialog").get("NomeFile") != null) {
			this.basePath = (String) TrenoMain.defaultData.salvataggi.get("CustomExportDialog").get("NomeFile");;
		}

		// Hands the dialog and its settings map to SalvataggiFrame.carica, paired with the
		// SalvataggiFrame.salva calls on save, cancel and window close.
		SalvataggiFrame.carica(this, TrenoMain.defaultData.salvataggi.get("CustomExportDialog"));

		// A read failure leaves props holding whatever was read and is otherwise ignored.
		try {
			// prendo le proprietà dal cestino salvataggi
			byte[] data = (byte[]) TrenoMain.defaultData.salvataggi.get("CustomExportDialog").get("Properties");
			if (data != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				props.load(bais);
				bais.close();
			}
		} catch (IOException e) {
		}

		// The custom formats go in first, so giaInserito later skips any FreeHEP type that offers
		// one of the same five extensions.
		jComboBoxType.removeAllItems();

		// Add extensions
		addCustomExtensionsToList();

		addAllExportFileTypes();
		jTextFile.setText(this.basePath);
		// Adds the selected extension to the name, e.g. a saved "orario" with png selected becomes
		// "orario.png".
		jComboBoxTypeItemStateChangedMethod();

		// Every description whose extension matches is selected in turn. Because inizializzato is
		// now true, a change fires the item handler, which clears at and rewrites the file suffix.
		if (estensionePredefinita != null) {
			for (Map.Entry<String, String> e : mapDescrizioneEstensione.entrySet()) {
				if (e.getValue().equalsIgnoreCase(estensionePredefinita)) {
					jComboBoxType.setSelectedItem(e.getKey());
				}
			}
		}

		Action enterAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save();
			}
		};

		Action escapeAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};

		// Enter and Escape are bound on the root pane, so they work whichever child has focus. The
		// text field also handles both keys in jTextFileKeyReleased.
		InputMap inputMap = this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = this.getRootPane().getActionMap();

		if (inputMap != null && actionMap != null) {

			inputMap.put(KeyStroke.getKeyStroke('\n'), "enter");
			inputMap.put(KeyStroke.getKeyStroke('\u001b'), "escape");

			actionMap.put("enter", enterAction);
			actionMap.put("escape", escapeAction);

		}

	}

	/**
	 * Besides hiding the button, this makes every later ok call on the size dialog receive false.
	 */
	public void hideOptionsButton() {
		jButtonOpzioni.setEnabled(false);
		jButtonOpzioni.setVisible(false);
		scalaConsentita = false;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated
	// Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jButtonOK = new javax.swing.JButton();
		jButtonOpzioni = new javax.swing.JButton();
		jTextFile = new javax.swing.JTextField();
		jButtonSfoglia = new javax.swing.JButton();
		jComboBoxType = new javax.swing.JComboBox<String>();
		jButtonAnnulla = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jButtonOK.setText("jButtonOK"); // NOI18N
		jButtonOK.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jButtonOpzioni.setText("jButton1"); // NOI18N
		jButtonOpzioni.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonOpzioniActionPerformed(evt);
			}
		});

		jTextFile.setText("jTextField1"); // NOI18N
		jTextFile.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jTextFileKeyReleased(evt);
			}
		});

		jButtonSfoglia.setText("jButton2"); // NOI18N
		jButtonSfoglia.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSfogliaActionPerformed(evt);
			}
		});

		jComboBoxType.addItemListener(new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jComboBoxTypeItemStateChanged(evt);
			}
		});

		jButtonAnnulla.setText("jButtonAnnulla"); // NOI18N
		jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonAnnullaActionPerformed(evt);
			}
		});

		// Lays out two rows, each a stretching field or combo with a button beside it, and then
		// the OK and Cancel buttons. The two right-hand buttons share one column width.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
												.addComponent(jComboBoxType, javax.swing.GroupLayout.Alignment.LEADING,
														0, 438, Short.MAX_VALUE)
												.addComponent(jTextFile, javax.swing.GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE))
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
												.addComponent(jButtonOpzioni, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.addComponent(jButtonSfoglia, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)))
								.addGroup(layout.createSequentialGroup().addComponent(jButtonOK)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 327, Short.MAX_VALUE)
										.addComponent(jButtonAnnulla)))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jTextFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(jButtonSfoglia))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jComboBoxType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(jButtonOpzioni))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(jButtonOK)
								.addComponent(jButtonAnnulla))
						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonOKActionPerformed
		save();
	}// GEN-LAST:event_jButtonOKActionPerformed

	/**
	 * Returns early and leaves the dialog open when the user declines to overwrite or when writing
	 * throws. Any Throwable, including a null width unboxed in writeFile, is reported in a message
	 * box. Only a finished write stores the options, extension and file name and closes the
	 * dialog.
	 */
	void save() {
		// The check lowercases the typed name but not the extension, so "PLAN.PDF" already matches
		// pdf and is kept as it is.
		if (!jTextFile.getText().toLowerCase().endsWith("." + currentType())) {
			jTextFile.setText(jTextFile.getText() + "." + currentType());
		}

		try {
			if (!writeFile(jPanel, currentType())) {
				return;
			}

		} catch (Throwable x) {
			String message = testi.getString("CustomExportDialog.erroreScritturaFile");
			String title = testi.getString("CustomExportDialog.erroreScritturaFileTitolo");
			TrenoOptionPane.showMessageDialog(this, message, title, 2);
			return;
		}

		// salvo le properties nel cestino
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			props.store(baos, "");
			TrenoMain.defaultData.salvataggi.get("CustomExportDialog").put("Properties", baos.toByteArray());
			baos.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		TrenoMain.defaultData.salvataggi.get("CustomExportDialog").put("EstensionePredefinita",
				mapDescrizioneEstensione.get(jComboBoxType.getSelectedItem()));
		TrenoMain.defaultData.salvataggi.get("CustomExportDialog").put("NomeFile", jTextFile.getText());
		SalvataggiFrame.salva(this, TrenoMain.defaultData.salvataggi.get("CustomExportDialog"));

		// chiude la finestra come con Annulla
		jButtonAnnullaActionPerformed(null);

	}

	/**
	 * Replaces at with a pure scale from the old size to the new one. For example, 800 by 600 to
	 * 1200 by 300 gives factors 1.5 and 0.5. Any non-null at also stops writeFile from running the
	 * size dialog's ok step. An old size of zero gives infinite or NaN factors.
	 */
	void impostaTrasformazioneAffine(double widthPrima, double heightPrima, double widthDopo, double heightDopo) {

		// creates an affine transform for user settings:
		at = new AffineTransform(1, 0, 0, 1, 0, 0);
		at.scale(widthDopo / widthPrima, heightDopo / heightPrima);

	}

	/**
	 * For a FreeHEP format, shows that type's own option panel; on confirmation, applies it to
	 * props and lets the type adjust the file name. For the custom formats, opens the size dialog
	 * instead, which receives this dialog.
	 */
	private void jButtonOpzioniActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonOpzioniActionPerformed
		if (!jButtonOpzioni.isEnabled()) {
			return;
		}
		ExportFileType eft = mapEstensioneExportFileType.get(currentType());

		if (eft != null) {

			JPanel panel = eft.createOptionPanel(props);
			int rc = TrenoOptionPane.showConfirmDialog(CustomExportDialog.this, panel,
					"Options for " + eft.getDescription(), 10, 5);
			// Only result 11 applies the options; any other answer leaves props unchanged.
			if (rc == 11) {
				eft.applyChangedOptions(panel, props);

				File f1 = new File(jTextFile.getText());
				File f2 = eft.adjustFilename(f1, eft.getFileExtension(f1), props);
				// A disabled file field keeps its text even when the type suggests another name.
				if (!f1.equals(f2) && jTextFile.isEnabled()) {
					jTextFile.setText(f2.toString());
				}

			}

		} else {
			// mostra la dialog di scelta della dimensione.
			CustomExportImageSizeDialog dialog = new CustomExportImageSizeDialog(trenoMain, true, testi, this);
			dialog.setVisible(true);
		}
	}// GEN-LAST:event_jButtonOpzioniActionPerformed

	/**
	 * Clearing at makes the next custom export run the size dialog's ok step again, so a scale
	 * chosen under one format is dropped on switching.
	 */
	private void jComboBoxTypeItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jComboBoxTypeItemStateChanged
		if (!inizializzato) {
			return;
		}

		at = null;
		jComboBoxTypeItemStateChangedMethod();

	}// GEN-LAST:event_jComboBoxTypeItemStateChanged

	/**
	 * Swaps or adds the suffix for the selected extension. For example, "orario.svg" with png
	 * selected becomes "orario.png", and "orario" becomes "orario.png". A name that already ends
	 * with the suffix is left alone.
	 */
	void jComboBoxTypeItemStateChangedMethod() {
		if (!jTextFile.getText().toLowerCase().endsWith("." + currentType())) {
			String nuovoNome = null;
			if (jTextFile.getText().contains(".")) {
				nuovoNome = jTextFile.getText().substring(0, jTextFile.getText().lastIndexOf(".")) + "." + currentType();
			} else {
				nuovoNome = jTextFile.getText() + "." + currentType();
			}
			jTextFile.setText(nuovoNome);
		}
		previousType = currentType();
	}

	/**
	 * Opens a save chooser limited to the current extension. It starts in the folder of the file
	 * last chosen here, as recorded in props.
	 */
	private void jButtonSfogliaActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonSfogliaActionPerformed
		final JFileChooser jfc = new JFileChooser();

		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogTitle(testi.getString("CustomExportDialog.titolo"));
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfc.setFileFilter(new SimpleFilter(currentType()));
		jfc.setApproveButtonText(testi.getString("Generic.OK"));

		if (props.getProperty(SAVE_AS_FILE) != null) {
			jfc.setCurrentDirectory(new File(props.get(SAVE_AS_FILE).toString()).getParentFile());
		}

		int response = jfc.showSaveDialog(CustomExportDialog.this);
		if (response == JFileChooser.APPROVE_OPTION) {
			String file = jfc.getSelectedFile().getAbsolutePath();

			// If the file name does not have the extension, add it
			String s = file;
			if (!s.endsWith("." + currentType())) {
				s += "." + currentType();
			}
			jTextFile.setText(s);
			// Recorded at once, so a second Browse in this dialog opens in the same folder even
			// before anything is saved.
			props.setProperty(SAVE_AS_FILE, s);
		}
	}// GEN-LAST:event_jButtonSfogliaActionPerformed

	/**
	 * Saves the window through SalvataggiFrame.salva but not props, the file name or the
	 * extension; only save writes those.
	 */
	private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonAnnullaActionPerformed
		SalvataggiFrame.salva(this, TrenoMain.defaultData.salvataggi.get("CustomExportDialog"));
		dispose();
	}// GEN-LAST:event_jButtonAnnullaActionPerformed

	/**
	 * Escape here disposes directly, skipping the window-state save that the cancel button does.
	 */
	private void jTextFileKeyReleased(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_jTextFileKeyReleased
		if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
			save();
		}
		if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE) {
			dispose();
		}
	}// GEN-LAST:event_jTextFileKeyReleased

	/**
	 * Same steps as the cancel button, so closing from the title bar also keeps the window state.
	 */
	private void formWindowClosing(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_formWindowClosing
		SalvataggiFrame.salva(this, TrenoMain.defaultData.salvataggi.get("CustomExportDialog"));
		dispose();
	}// GEN-LAST:event_formWindowClosing

	/**
	 * Adds one combo item per FreeHEP export type, grouped as ExportFileTypeGroups reports them
	 * and sorted within each group. Each item is labelled "description (first extension)". A type
	 * with no extensions gets an empty extension and a label ending in "()". Only the first type
	 * seen for a given extension is kept. The previously saved type, compared with the file filter
	 * description ignoring case, is reselected.
	 */
	public final void addAllExportFileTypes() {
		inizializzato = false;
		String s;
		String lastFileType = props.getProperty(SAVE_AS_TYPE);
		try {
			ExportFileTypeGroups groups = new ExportFileTypeGroups(getExportFileTypes());

			for (Object group : groups.getGroupNames()) {
				List exportTypes = groups.getExportFileTypes(group.toString());
				if (exportTypes.size() > 0) {
					Collections.sort(exportTypes);
					Iterator j = exportTypes.iterator();
					while (j.hasNext()) {
						ExportFileType eft = (ExportFileType) j.next();

						s = eft.getDescription() + " (";
						String[] exts = eft.getExtensions();
						String ext = "";
						// Keeps only the first extension, if there is one.
						for (int x = 0; x < Math.min(exts.length, 1); x++) {
							ext = exts[x];
						}
						s += ext + ")";
						// evito che le estensioni si duplichino
						if (!giaInserito(ext)) {
							jComboBoxType.addItem(s);
							mapDescrizioneEstensione.put(s, ext);
							mapEstensioneExportFileType.put(ext, eft);
							if (lastFileType != null && lastFileType.equalsIgnoreCase(eft.getFileFilter().getDescription())) {
								jComboBoxType.setSelectedItem(s);
							}
						}
					}
				}
			}

		} catch (UnsatisfiedLinkError error) {
			// A native-library failure is printed to standard output and the types added so far
			// remain; inizializzato is set to true afterwards either way.
			System.out.println("errore java.lang.UnsatisfiedLinkError catturato");
		}
		inizializzato = true;
	}

	/**
	 * Queries the FreeHEP registry with the java.awt.graphicsenv system property removed. The
	 * finally block puts the old value back only when one was set. An IllegalArgumentException
	 * yields an empty list, which leaves only the custom formats.
	 */
	private List<ExportFileType> getExportFileTypes() {
		String oldGraphicsEnv = System.getProperty("java.awt.graphicsenv");
		try {
			System.clearProperty("java.awt.graphicsenv");
			return ExportFileType.getExportFileTypes();
		} catch (IllegalArgumentException ex) {
			return Collections.EMPTY_LIST;
		} finally {
			if (oldGraphicsEnv != null) {
				System.setProperty("java.awt.graphicsenv", oldGraphicsEnv);
			}
		}
	}

	/**
	 * Add 'extensions' to {@link #jComboBoxType}
	 */
	protected final void addCustomExtensionsToList() {
		// Add free extensions to extension list
		mapDescrizioneEstensione.put("Portable Document Format (pdf)", "pdf");
		mapDescrizioneEstensione.put("Scalable Vector Graphic (svg)", "svg");
		mapDescrizioneEstensione.put("Portable Network Graphic (png)", "png");
		mapDescrizioneEstensione.put("Joint Photographic Experts Group (jpg)", "jpg");
		mapDescrizioneEstensione.put("Bitmap (bmp)", "bmp");

		// HashMap iteration decides the combo order here, not the order of the puts above.
		for (Map.Entry<String, String> e : mapDescrizioneEstensione.entrySet()) {
			jComboBoxType.addItem(e.getKey());
		}
	}

	/**
	 * Compares the lowercased extension with every extension already mapped, the custom ones
	 * included. An empty extension counts as present once any type without extensions has been
	 * added.
	 */
	boolean giaInserito(String s) {

		return mapDescrizioneEstensione.values().contains(s.toLowerCase());
	}

	/**
	 * Writes Graphics to the specified file.
	 */
	protected boolean writeFile(Exportable parent, String ext) throws IOException {
		// Returns false only when the user does not confirm replacing an existing file; only
		// result 11 continues. Otherwise it returns true after writing, or for PDF after printing
		// a DocumentException. Other I/O failures propagate to save. An extension that matches no
		// branch writes nothing and still returns true.
		File f = new File(jTextFile.getText());
		if (f.exists()) {
			// mostro avviso di sovrascrittura
			int ok = TrenoOptionPane.showConfirmDialog(CustomExportDialog.this, testi.getString("CustomExportDialog.sostituisci"), "", 7);
			if (ok != 11) {
				return false;
			}
		}

		ExportFileType t = mapEstensioneExportFileType.get(ext);
		// FreeHEP path: the type writes the file itself, and the target and extension are kept in
		// props for the chooser and the next opening.
		if (t != null) {

			t.exportToFile(f, (JPanel) parent, this, props, "LFT");
			props.put(SAVE_AS_FILE, jTextFile.getText());
			props.put(SAVE_AS_TYPE, currentType());

		} else if (ext.toLowerCase().equals("pdf")) {
			try {

				// With no scale chosen yet, runs the size dialog's ok step without making the
				// dialog visible. It receives this dialog and scalaConsentita.
				if (at == null) {
					new CustomExportImageSizeDialog(trenoMain, true, testi, this).ok(scalaConsentita);
				}

				// The PDF page and the template both use width by height as the drawing area, and
				// the template is placed at the page origin.
				Document document = new Document(new Rectangle(width, height));
				FileOutputStream fos = new FileOutputStream(f);

				PdfWriter writer = PdfWriter.getInstance(document, fos);
				document.open();
				PdfContentByte cb = writer.getDirectContent();

				PdfTemplate tp = cb.createTemplate(width, height);
				Graphics2D g2d = tp.createGraphics(width, height, new DefaultFontMapper());

				// Set before painting so paintComponent can read it from g2d; each custom branch
				// does the same.
				g2d.setRenderingHint(TrenoRenderingHintsKey.PRINT_MODE, true);

				// ottengo la dimensione dell'oggetto in ingresso
				if (!((JPanel) parent).isDisplayable()) {
					// imposto direttamente, anche se è un trucco, la dimensione rettangolare presa come dimensione della stampa.
					((JPanel) parent).setSize(new Dimension(width, height));
					((JPanel) parent).doLayout();
				}

				if (at == null) {
					new CustomExportImageSizeDialog(trenoMain, true, testi, this).ok(scalaConsentita);
				}

				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

				// Painting goes through Exportable.paintComponent with the chosen transform and
				// the target size, not through Swing's own paint.
				parent.paintComponent(g2d, at, new Dimension(width, height));

				// The graphics is disposed before the template is added, and the document is
				// closed before its stream so iText can finish writing to it.
				g2d.dispose();
				tp.sanityCheck();
				cb.addTemplate(tp, 0, 0);
				cb.sanityCheck();

				document.close();
				fos.close();

			} catch (DocumentException ex) {
				ex.printStackTrace();
			}
		} else if (ext.toLowerCase().equals("svg")) {

			if (at == null) {
				new CustomExportImageSizeDialog(trenoMain, true, testi, this).ok(scalaConsentita);
			}

			// The SVG canvas is width by height; the drawing builds up in g2d and is written out
			// as a single element.
			SVGGraphics2D g2d = new SVGGraphics2D(width, height);

			if (!((JPanel) parent).isDisplayable()) {
				// imposto direttamente, anche se è un trucco, la dimensione rettangolare presa come dimensione della stampa.
				((JPanel) parent).setSize(new Dimension(width, height));
				((JPanel) parent).doLayout();
			}

			g2d.setRenderingHint(TrenoRenderingHintsKey.PRINT_MODE, true);

			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			parent.paintComponent(g2d, at, new Dimension(width, height));

			SVGUtils.writeToSVG(f, g2d.getSVGElement());
		} else if (ext.toLowerCase().equals("png")) {

			if (at == null) {
				new CustomExportImageSizeDialog(trenoMain, true, testi, this).ok(scalaConsentita);
			}

			// TYPE_INT_RGB has no alpha channel and starts all black, so any area the panel leaves
			// unpainted comes out black.
			BufferedImage bimg = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = bimg.createGraphics();

			g2d.setRenderingHint(TrenoRenderingHintsKey.PRINT_MODE, true);

			// ottengo la dimensione dell'oggetto in ingresso
			if (!((JPanel) parent).isDisplayable()) {
				// imposto direttamente, anche se è un trucco, la dimensione rettangolare presa come dimensione della stampa.
				((JPanel) parent).setSize(new Dimension(width, height));
				((JPanel) parent).doLayout();
			}

			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			parent.paintComponent(g2d, at, new Dimension(width, height));

			// ImageIO picks the encoder from the format name given here.
			ImageIO.write(bimg, "png", f);
		} else if (ext.toLowerCase().equals("jpg")) {

			if (at == null) {
				new CustomExportImageSizeDialog(trenoMain, true, testi, this).ok(scalaConsentita);
			}

			// Same steps as png, encoded by ImageIO's jpg writer.
			BufferedImage bimg = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = bimg.createGraphics();

			g2d.setRenderingHint(TrenoRenderingHintsKey.PRINT_MODE, true);

			// ottengo la dimensione dell'oggetto in ingresso
			if (!((JPanel) parent).isDisplayable()) {
				// imposto direttamente, anche se è un trucco, la dimensione rettangolare presa come dimensione della stampa.
				((JPanel) parent).setSize(new Dimension(width, height));
				((JPanel) parent).doLayout();
			}

			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			parent.paintComponent(g2d, at, new Dimension(width, height));

			ImageIO.write(bimg, "jpg", f);
		} else if (ext.toLowerCase().equals("bmp")) {

			if (at == null) {
				new CustomExportImageSizeDialog(trenoMain, true, testi, this).ok(scalaConsentita);
			}

			// Same steps as png, encoded by ImageIO's bmp writer.
			BufferedImage bimg = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = bimg.createGraphics();

			g2d.setRenderingHint(TrenoRenderingHintsKey.PRINT_MODE, true);

			// ottengo la dimensione dell'oggetto in ingresso
			if (!((JPanel) parent).isDisplayable()) {
				// imposto direttamente, anche se è un trucco, la dimensione rettangolare presa come dimensione della stampa.
				((JPanel) parent).setSize(new Dimension(width, height));
				((JPanel) parent).doLayout();
			}

			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			parent.paintComponent(g2d, at, new Dimension(width, height));

			ImageIO.write(bimg, "bmp", f);
		}

		// Also reached when ext matches none of the branches, in which case no file is written.
		return true;
	}

	/**
	 * Maps the selected combo description to its extension. Returns null when nothing is selected
	 * or the description is unknown.
	 */
	private String currentType() {
		mapDescrizioneEstensione.get(jComboBoxType.getSelectedItem());
		return mapDescrizioneEstensione.get(jComboBoxType.getSelectedItem());

	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButtonAnnulla;
	private javax.swing.JButton jButtonOK;
	private javax.swing.JButton jButtonOpzioni;
	private javax.swing.JButton jButtonSfoglia;
	private javax.swing.JComboBox<String> jComboBoxType;
	private javax.swing.JTextField jTextFile;
	// End of variables declaration//GEN-END:variables

}
