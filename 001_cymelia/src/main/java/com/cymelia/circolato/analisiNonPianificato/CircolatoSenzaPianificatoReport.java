/*
 * Lets the user load a CSV report template, view what it parsed, and then write a CSV report in
 * the background. The constructor gets a timetable interface and builds one ReportInputModel. It
 * wraps that model in a table model and four list models, installs renderers and restores the
 * saved window state. Load template runs a ReportInputParserWorker, whose result replaces the
 * shared input model and every view model built on it. Analyze picks an output file and runs a
 * ReportOutputCreatorWorker, kept in swingWorker until it finishes, is cancelled or the window
 * closes. Last-used folders and the selected code type are kept in the module's saved-values map.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.BetterTableCellRenderer;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.FunctionalListCellRenderer;
import com.cymelia.fondamentali.tabelle.FunctionalTableCellRenderer;
import com.cymelia.fondamentali.worker.BetterSwingWorker;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListModel;
import javax.swing.table.TableModel;

import org.apache.commons.io.FilenameUtils;

/**
 * The "circulating without scheduled" report creator frame.
 */
@SuppressWarnings("CyclicClassDependency")
public class CircolatoSenzaPianificatoReport extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

	/**
	 * Supplies the saved-values map for MODULE_NAME. For the analysis it also supplies the
	 * scenario start date, the scenario id and the database connection.
	 */
	private TrenoBase trenoBase;
	/**
	 * Obtained from the factory for this frame and released in formWindowClosing. It provides the
	 * code types for the combo and is handed to the template parser.
	 */
	private InterfacciaOrario interfacciaOrario;

	/**
	 * The selected code type decides how localities, categories and category sets are described in
	 * the table. It is saved under "TipoCodice" and passed to both workers.
	 */
	private TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
	/**
	 * Wraps the current reportInputModel. A new one is built whenever a template is loaded.
	 */
	private ReportInputTrainSetTableModel reportInputTrainSetTableModel;

	/**
	 * These four list models also wrap the current reportInputModel. They are rebuilt together
	 * with the table model so the views never show two different inputs.
	 */
	private ListModel<DayOfWeek> reportInputDayOfWeekListModel;
	private ListModel<LocalDateInclusion> reportInputDatesListModel;
	private ListModel<ReportMeasure> reportMeasuresListModel;
	private ListModel<ReportStatistic> reportStatisticsListModel;

	/**
	 * Starts empty. It is replaced by the parser's result when a template loads, and the Analyze
	 * worker reads whichever instance is current when the worker is created.
	 */
	private ReportInputModel reportInputModel;
	/**
	 * The running report writer, or null when none runs. It is cleared on done, on cancel and on
	 * close; Cancel is enabled only while it is set.
	 */
	private ReportOutputCreatorWorker swingWorker;


	/**
	 * Builds only the widgets. The models and the timetable interface stay null and no saved
	 * values are read.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public CircolatoSenzaPianificatoReport() {
		initComponents();
	}

	/**
	 * Creates a new instance.
	 * @param tb The base where the frame has been activated from.
	 */
	public CircolatoSenzaPianificatoReport(final TrenoBase tb) {
		super();

		// The interface must exist before the combo model, which reads the list of code types from
		// it.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		trenoBase = tb;

		tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());

		// Every view model wraps this one instance. They must all exist before initComponents,
		// which passes them to setModel.
		reportInputModel = new ReportInputModel();
		reportInputTrainSetTableModel = new ReportInputTrainSetTableModel(reportInputModel);
		reportInputDayOfWeekListModel = new ReportInputDayOfWeekListModel(reportInputModel);
		reportInputDatesListModel = new ReportInputDatesListModel(reportInputModel);
		reportMeasuresListModel = new ReportMeasuresListModel(reportInputModel);
		reportStatisticsListModel = new ReportStatisticsListModel(reportInputModel);

		// Each time the model reports an "empty" change, Analyze is enabled only if at least one
		// train set is present.
		reportInputModel.addPropertyChangeListener(evt -> {
			if ("empty".equals(evt.getPropertyName())) {
				jButtonAnalyze.setEnabled(!reportInputModel.getTrainSets().isEmpty());
			}
		});

		// Runs after the models are built, and before the renderers, because
		// jTableReportInputTrainSet exists only once this returns.
		initComponents();

		// Each table renderer wraps a BetterTableCellRenderer and turns the cell value of one
		// column class into the text to show.
		jTableReportInputTrainSet.setDefaultRenderer(DatiTipoCodice.class,
				new FunctionalTableCellRenderer<>(
						new BetterTableCellRenderer(),
						DatiTipoCodice::getDescrizione
				)
		);

		// The code type is read each time a cell is painted, so the text follows the combo's
		// current selection.
		jTableReportInputTrainSet.setDefaultRenderer(DatiLocalita.class,
				new FunctionalTableCellRenderer<DatiLocalita>(
						new BetterTableCellRenderer(),
						datiLocalita -> datiLocalita.getDescrizione(tipoCodiceComboBoxModel.getSelectedItem())
				)
		);

		jTableReportInputTrainSet.setDefaultRenderer(TrenoPianificato.class,
				new FunctionalTableCellRenderer<>(
						new BetterTableCellRenderer(),
						TrenoPianificato::getNumeroTreno
				)
		);

		// Looks up the category description by the id of the selected code type, not by the code
		// type object.
		jTableReportInputTrainSet.setDefaultRenderer(DatiCategoriaTreno.class,
				new FunctionalTableCellRenderer<DatiCategoriaTreno>(
						new BetterTableCellRenderer(),
						datiCategoriaTreno -> datiCategoriaTreno.mappaDescrizioni.get(tipoCodiceComboBoxModel.getSelectedItemId())
				)
		);

		// A category set gives its own text for the selected code type.
		jTableReportInputTrainSet.setDefaultRenderer(CategorieSelezionate.class,
				new FunctionalTableCellRenderer<CategorieSelezionate>(
						new BetterTableCellRenderer(),
						categorieSelezionate -> categorieSelezionate.toString(tipoCodiceComboBoxModel.getSelectedItem())
				)
		);

		// Shows a duration as a clock time by adding it to midnight, so 1h30m prints as 01:30:00.
		// Durations of 24h or more wrap: 25h prints as 01:00:00.
		jTableReportInputTrainSet.setDefaultRenderer(Duration.class,
				new FunctionalTableCellRenderer<Duration>(
						new BetterTableCellRenderer(),
						duration -> LocalTime.MIDNIGHT.plus(duration).format(DateTimeFormatter.ISO_LOCAL_TIME)
				)
		);


		// Statistics and measures are listed by their names.
		jListReportStatistics.setCellRenderer(
				new FunctionalListCellRenderer<>(
						new DefaultListCellRenderer(),
						ReportStatistic::getName
				)
		);

		jListReportMeasures.setCellRenderer(
				new FunctionalListCellRenderer<>(
						new DefaultListCellRenderer(),
						ReportMeasure::getName
				)
		);


		//noinspection DuplicateStringLiteralInspection
		final Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(MODULE_NAME);
		// Restores the frame state from the module map first. The code type id is restored only if
		// the combo handler saved one earlier under the same "TipoCodice" key.
		SalvataggiFrame.carica(this, valoriSalvati);

		//noinspection DuplicateStringLiteralInspection
		if (valoriSalvati.containsKey("TipoCodice")) {
			//noinspection DuplicateStringLiteralInspection
			tipoCodiceComboBoxModel.setSelectedItemId((Integer) valoriSalvati.get("TipoCodice"));
		}


	}

	/**
	 * Returns the current table model, which is replaced each time a template loads.
	 */
	public TableModel getReportInputTableModel() {
		return reportInputTrainSetTableModel;
	}

	/**
	 * Returns the model in use right now. A later template load swaps it, so callers should not
	 * keep the reference.
	 */
	public ReportInputModel getReportInputModel() {
		return reportInputModel;
	}

	/**
	 * No printing is done here; the report only reaches disk through Analyze.
	 */
	@Override
	public void print() {
	}

	/**
	 * Nothing to save here; the window state is stored by formWindowClosing.
	 */
	@Override
	public void save() {
	}

	/**
	 * Goes through the same path as the window's close button, so the worker is cancelled, the
	 * state saved and the interface released. The event is passed as null, and formWindowClosing
	 * never reads it.
	 */
	@Override
	public void close() {
		this.formWindowClosing(null);
	}

	/**
	 * Timetable refreshes do not change this frame's views.
	 */
	@Override
	public void dataRefreshed(
			@SuppressWarnings("UnusedParameters") final DataRefreshedList dataRefreshedList) {
	}

	/**
	 * Takes no action for this frame.
	 */
	@Override
	public void aggiornaBottoneSalva() {
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jScrollPane1 = new JScrollPane();
		jTableReportInputTrainSet = new JTable();
		jLabelTipoCodice = new JLabel();
		jComboBoxTipoCodice = new JComboBox<>();
		jButtonAnalyze = new JButton();
		jButtonLoadTemplate = new JButton();
		jScrollPane2 = new JScrollPane();
		jListReportInputDatesExceptions = new JList<>();
		jScrollPane3 = new JScrollPane();
		jListReportInputDaysOfWeek = new JList<>();
		jProgressBar1 = new JProgressBar();
		label1 = new Label();
		label2 = new Label();
		label3 = new Label();
		jScrollPane4 = new JScrollPane();
		jListReportMeasures = new JList<>();
		jScrollPane5 = new JScrollPane();
		jListReportStatistics = new JList<>();
		label4 = new Label();
		label5 = new Label();
		jButtonCancel = new JButton();


		// Closing also runs the windowClosing listener below. formWindowClosing disposes the
		// window itself after its cleanup.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Traffic without timetable report");
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(
					final java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		// The table and all four lists are disabled, so they can be looked at but not edited or
		// selected. Their content comes only from a loaded template.
		jTableReportInputTrainSet.setModel(reportInputTrainSetTableModel);
		jTableReportInputTrainSet.setEnabled(false);
		jScrollPane1.setViewportView(jTableReportInputTrainSet);

		jLabelTipoCodice.setText("Type name");

		jComboBoxTipoCodice.setModel(tipoCodiceComboBoxModel);
		jComboBoxTipoCodice.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(
					final java.awt.event.ActionEvent evt) {
				jComboBoxTipoCodiceActionPerformed(evt);
			}
		});

		jButtonAnalyze.setText("Analyze");
		jButtonAnalyze.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(
					final java.awt.event.ActionEvent evt) {
				jButtonAnalyzeActionPerformed(evt);
			}
		});

		jButtonLoadTemplate.setText("Load template");
		jButtonLoadTemplate.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(
					final java.awt.event.ActionEvent evt) {
				jButtonLoadTemplateActionPerformed(evt);
			}
		});

		jListReportInputDatesExceptions.setModel(reportInputDatesListModel);
		jListReportInputDatesExceptions.setEnabled(false);
		jScrollPane2.setViewportView(jListReportInputDatesExceptions);

		jListReportInputDaysOfWeek.setModel(reportInputDayOfWeekListModel);
		jListReportInputDaysOfWeek.setEnabled(false);
		jScrollPane3.setViewportView(jListReportInputDaysOfWeek);

		// Text painting is on from the start. Later the bar shows the stage text, then "Done" or
		// "Cancelled".
		jProgressBar1.setString("");
		jProgressBar1.setStringPainted(true);

		label1.setText("Days of week");

		label2.setText("Special dates");

		label3.setText("Measures");

		jListReportMeasures.setModel(reportMeasuresListModel);
		jListReportMeasures.setEnabled(false);
		jScrollPane4.setViewportView(jListReportMeasures);

		jListReportStatistics.setModel(reportStatisticsListModel);
		jListReportStatistics.setEnabled(false);
		jScrollPane5.setViewportView(jListReportStatistics);

		label4.setText("Statistics");

		label5.setText("Train groups");

		jButtonCancel.setText("Cancel");
		// Stays disabled until an analysis starts, so jButtonCancelActionPerformed only runs while
		// swingWorker is set.
		jButtonCancel.setEnabled(false);
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				jButtonCancelActionPerformed(evt);
			}
		});

		// Columns: the train-group table across the full width, four label-and-list columns below
		// it, and one bottom row holding the code type, Load template, a stretching progress bar,
		// Cancel and Analyze.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addGap(6, 6, 6)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
												.addGap(12, 12, 12)
												.addComponent(jLabelTipoCodice)
												.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addGap(18, 18, 18)
												.addComponent(jButtonLoadTemplate)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jProgressBar1, GroupLayout.DEFAULT_SIZE, 163, Short.MAX_VALUE)
												.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(jButtonCancel)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jButtonAnalyze))
										.addComponent(jScrollPane1)
										.addGroup(layout.createSequentialGroup()
												.addComponent(label5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addGap(0, 0, Short.MAX_VALUE))
										.addGroup(layout.createSequentialGroup()
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(label1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE,
																0, Short.MAX_VALUE))
												.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(label2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE,
																0, Short.MAX_VALUE))
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(label3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(jScrollPane4, GroupLayout.PREFERRED_SIZE,
																0, Short.MAX_VALUE))
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(label4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(jScrollPane5, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
								)
								.addGap(6, 6, 6))
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(label5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGap(0, 0, 0)
								.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 178, Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(label1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(label2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(label3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(label4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addGap(2, 2, 2)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
										.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE)
										.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE)
										.addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE)
										.addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(jButtonAnalyze)
												.addComponent(jButtonCancel))
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(jLabelTipoCodice)
												.addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addComponent(jButtonLoadTemplate)
												.addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE, 29,
														GroupLayout.PREFERRED_SIZE)))
								.addContainerGap())
		);

		// Sizes the window to the preferred sizes set by the layout.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * The steps run in this order: cancel the worker, save the frame state into the module map,
	 * release the timetable interface, dispose.
	 */
	private void formWindowClosing(@SuppressWarnings("UnusedParameters") final WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
		// The worker is cancelled and cleared before dispose, so no report keeps running for a
		// closed window.
		if (swingWorker != null) {
			swingWorker.cancel(true);
			swingWorker = null;
		}
		//noinspection DuplicateStringLiteralInspection
		final Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(MODULE_NAME);
		SalvataggiFrame.salva(this, valoriSalvati);

		// Stacca l'interfaccia
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);

		// Chiude la finestra
		dispose();
	}//GEN-LAST:event_formWindowClosing

	/**
	 * Opens in the last template folder saved under "templateFilePath", or "." if none was saved.
	 * Only .csv files are shown.
	 */
	private void jButtonLoadTemplateActionPerformed(
			@SuppressWarnings("UnusedParameters") final ActionEvent evt) {//GEN-FIRST:event_jButtonLoadTemplateActionPerformed
		//noinspection DuplicateStringLiteralInspection
		final Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(MODULE_NAME);
		final File templateFilePath = new File((String) valoriSalvati.getOrDefault("templateFilePath", "."));

		final JFileChooser templateFileChooser = new JFileChooser(templateFilePath);
		templateFileChooser.setFileFilter(new SimpleFilter(".csv"));
		templateFileChooser.setDialogTitle("Load report template");

		final int dialogResult = templateFileChooser.showOpenDialog(this);

		if (JFileChooser.APPROVE_OPTION == dialogResult) {
			final File choosenFile = templateFileChooser.getSelectedFile();
			// Saves the folder, not the file. It is stored before parsing, so it is remembered
			// even if the parse fails.
			valoriSalvati.put("templateFilePath", templateFileChooser.getCurrentDirectory().getAbsolutePath());

			try {
				// The parser receives the interface, the current code type and the patterns
				// "yyyy/MM/dd" and "HH:mm" that the template's dates and times are read with.
				final ReportInputParserWorker worker =
						new ReportInputParserWorker(
								interfacciaOrario,
								tipoCodiceComboBoxModel.getSelectedItem(),
								"yyyy/MM/dd",
								"HH:mm",
								choosenFile
						) {
							// Set once the user stops the parse or the worker is cancelled. Later
							// message and error dialogs are then skipped, so the user is not asked
							// again.
							private boolean cancelRequested = false;

							@Override
							protected void onDone(final ReportInputModel model) {
								// Replaces the shared model and then builds new view models around
								// it. The old view models still point at the previous input, so
								// each one is rebuilt and set on its widget.
								reportInputModel = model;
								reportInputTrainSetTableModel = new ReportInputTrainSetTableModel(reportInputModel);
								jTableReportInputTrainSet.setModel(reportInputTrainSetTableModel);
								reportInputDatesListModel = new ReportInputDatesListModel(reportInputModel);
								jListReportInputDatesExceptions.setModel(reportInputDatesListModel);
								reportInputDayOfWeekListModel = new ReportInputDayOfWeekListModel(reportInputModel);
								jListReportInputDaysOfWeek.setModel(reportInputDayOfWeekListModel);
								reportMeasuresListModel = new ReportMeasuresListModel(reportInputModel);
								jListReportMeasures.setModel(reportMeasuresListModel);
								reportStatisticsListModel = new ReportStatisticsListModel(reportInputModel);
								jListReportStatistics.setModel(reportStatisticsListModel);
							}

							@BetterSwingWorker.OnEvent
							protected void onEvent(final String message) {
								if (cancelRequested) {
									return;
								}
								final int dialogResult = TrenoOptionPane.showConfirmDialog(
										CircolatoSenzaPianificatoReport.this,
										message + "\n Continue?",
										"Error",
										7,
										2);
								if (dialogResult == 12) {
									this.cancel(true);
									cancelRequested = true;
								}
							}

							@Override
							protected synchronized void onError(final RuntimeException ex) {
								if (cancelRequested) {
									return;
								}
								ex.printStackTrace();
								TrenoOptionPane.showMessageDialog(
										CircolatoSenzaPianificatoReport.this,
										ex.getMessage(),
										"Error",
										2);
							}

							@Override
							protected void onCancelled() {
								cancelRequested = true;
							}

						};
				// Starts the parse; results and problems come back through the overrides above.
				worker.execute();

			} catch (@SuppressWarnings("OverlyBroadCatchBlock") final Exception e) {
				TrenoOptionPane.showMessageDialog(
						this,
						"Error reading template file",
						"Error",
						2);
			}
		}

	}//GEN-LAST:event_jButtonLoadTemplateActionPerformed

	/**
	 * Opens in the last output folder saved under "outputFilePath", or "." if none was saved.
	 */
	private void jButtonAnalyzeActionPerformed(
			@SuppressWarnings("UnusedParameters") final ActionEvent evt) {//GEN-FIRST:event_jButtonAnalyzeActionPerformed
		//noinspection DuplicateStringLiteralInspection
		final Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(MODULE_NAME);
		final File templateFilePath = new File((String) valoriSalvati.getOrDefault("outputFilePath", "."));

		final JFileChooser templateFileChooser = new JFileChooser(templateFilePath);
		templateFileChooser.setFileFilter(new SimpleFilter(".csv"));
		templateFileChooser.setDialogTitle("Save report");

		final int dialogResult = templateFileChooser.showSaveDialog(this);

		if (JFileChooser.APPROVE_OPTION == dialogResult) {
			File choosenFile = templateFileChooser.getSelectedFile();

			//noinspection DuplicateStringLiteralInspection
			if (!"csv".equalsIgnoreCase(FilenameUtils.getExtension(choosenFile.getName()))) {
				choosenFile = new File(choosenFile.getAbsolutePath() + ".csv");
			}

			// Checks the final name after the extension is added. Any answer other than 11 returns
			// before the folder is saved or any work starts.
			if (choosenFile.exists()) {
				final int response = TrenoOptionPane.showConfirmDialog(
						null,
						"Do you want to replace the existing file?",
						"Confirm",
						7,
						5);
				if (response != 11) {
					return;
				}
			}

			// The output folder is remembered only once the overwrite question, if any, has been
			// answered to go on.
			valoriSalvati.put("outputFilePath", templateFileChooser.getCurrentDirectory().getAbsolutePath());

			try {

				// The worker gets the output file, the connection, the scenario id, the scenario
				// start date as a LocalDate, the current code type and the current input model.
				final LocalDate scenarioStartDate = trenoBase.datiScenario.dataInizio.toLocalDate();

				swingWorker = new ReportOutputCreatorWorker(
						choosenFile,
						trenoBase.trenoMain.connection,
						trenoBase.datiScenario.idScenario,
						scenarioStartDate,
						tipoCodiceComboBoxModel.getSelectedItem(),
						reportInputModel) {

					// Done and Cancelled both restore the buttons, reset the bar and clear
					// swingWorker. They differ only in the text shown.
					@Override
					protected void onDone(final ReportOutputModel model) {
						jButtonAnalyze.setEnabled(true);
						jButtonCancel.setEnabled(false);
						jProgressBar1.setValue(0);
						jProgressBar1.setString("Done");
						CircolatoSenzaPianificatoReport.this.swingWorker = null;
					}

					@Override
					protected void onCancelled() {
						jButtonAnalyze.setEnabled(true);
						jButtonCancel.setEnabled(false);
						jProgressBar1.setValue(0);
						jProgressBar1.setString("Cancelled");
						CircolatoSenzaPianificatoReport.this.swingWorker = null;
					}

					@Override
					protected void onProgress(
							final int totalProgress,
							final int stageProgress,
							final boolean indeterminate,
							final int stageNumber,
							final String stageName,
							final String message
					) {
						// The bar value is the total progress and the text shows the stage. For
						// stage "Reading" at 40% with a null message, the text is "Reading (40%)
						// ".
						jProgressBar1.setValue(totalProgress);
						jProgressBar1.setIndeterminate(indeterminate);
						jProgressBar1.setString(String.format("%s (%d%%) %s", stageName, stageProgress, (message == null) ? "" : message));
					}

					@BetterSwingWorker.OnEvent
					protected void onEvent(final Throwable throwable) {
						final int dialogResult = TrenoOptionPane.showConfirmDialog(
								CircolatoSenzaPianificatoReport.this,
								throwable.getMessage() + "\n Continue?",
								"Error",
								7,
								2);
						if (dialogResult == 12) {
							this.cancel(true);
						}
					}

					@Override
					protected void onError(final RuntimeException ex) {
						TrenoOptionPane.showMessageDialog(
								CircolatoSenzaPianificatoReport.this,
								ex.getMessage(),
								"Error",
								2);
						jButtonAnalyze.setEnabled(true);
					}

				};

				// The buttons are switched before the worker starts, so Analyze cannot start a
				// second run while one is active.
				jButtonAnalyze.setEnabled(false);
				jButtonCancel.setEnabled(true);
				swingWorker.execute();

			} catch (@SuppressWarnings("BroadCatchBlock") final Exception e) {
				TrenoOptionPane.showMessageDialog(
						this,
						"Error reading template file",
						"Error",
						2);
			}
		}
	}//GEN-LAST:event_jButtonAnalyzeActionPerformed

	/**
	 * Saves the selected code type id under "TipoCodice", which the constructor reads back next
	 * time.
	 */
	private void jComboBoxTipoCodiceActionPerformed(
			@SuppressWarnings("UnusedParameters") final ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipoCodiceActionPerformed
		//noinspection DuplicateStringLiteralInspection
		final Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(MODULE_NAME);
		valoriSalvati.put("TipoCodice", tipoCodiceComboBoxModel.getSelectedItemId());
	}//GEN-LAST:event_jComboBoxTipoCodiceActionPerformed

	/**
	 * Asks the running worker to stop. Its onCancelled then resets the buttons and the bar and
	 * clears swingWorker.
	 */
	private void jButtonCancelActionPerformed(
			@SuppressWarnings("UnusedParameters") final ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
		swingWorker.cancel(true);
	}//GEN-LAST:event_jButtonCancelActionPerformed

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton jButtonAnalyze;
	private JButton jButtonCancel;
	private JButton jButtonLoadTemplate;
	/**
	 * Backed by tipoCodiceComboBoxModel, whose selection is read by the renderers and both
	 * workers.
	 */
	private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
	private JLabel jLabelTipoCodice;
	private JList<LocalDateInclusion> jListReportInputDatesExceptions;
	private JList<DayOfWeek> jListReportInputDaysOfWeek;
	private JList<ReportMeasure> jListReportMeasures;
	private JList<ReportStatistic> jListReportStatistics;
	private JProgressBar jProgressBar1;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JScrollPane jScrollPane3;
	private JScrollPane jScrollPane4;
	private JScrollPane jScrollPane5;
	private JTable jTableReportInputTrainSet;
	private Label label1;
	private Label label2;
	private Label label3;
	private Label label4;
	private Label label5;
	// End of variables declaration//GEN-END:variables
	// </editor-fold>

	@SuppressWarnings("PublicField")
	public static final String PROP_TEMPLATE_LOADED = "templateLoaded";

	/**
	 * The key under which trenoBase keeps this frame's saved values. The constructor, the close
	 * path and every handler use it, so they all read and write the same map.
	 */
	private static final String MODULE_NAME = "CircolatoSenzaPianificatoReport";
}
