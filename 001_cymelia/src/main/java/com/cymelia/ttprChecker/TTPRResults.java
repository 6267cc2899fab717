/*
 * Shows the outcome of a TTPR check run in a window, as text and as tables, and exports it to a
 * file. The constructor loads the localized texts, builds the two table models over the tabular
 * results file, lays out the components, restores saved divider positions and then fills the text
 * areas and count labels from the result map. A text tab puts passed and failed lines side by side
 * in a split pane, and a table tab does the same with two sortable tables. The export button
 * writes txt, csv, xls or xlsx through the matching export method. Closing the window stores the
 * divider positions for the next opening.
 */
package com.cymelia.ttprChecker;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.poi.TableWriter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.io.FileUtils;

public class TTPRResults extends TrenoFrame {
	/**
	 * Source of the saved-values map, read in the constructor and again when the window closes.
	 */
	private TrenoBase tb;
	/**
	 * Localized texts; the constructor ends the program if the bundle is missing or its version
	 * text differs from the running program's version.
	 */
	private ResourceBundle testi;
	/**
	 * Saved settings for this window, loaded once in the constructor; the export handler reads and
	 * updates the last save directory here.
	 */
	private Map<String, Object> valoriSalvati;

	/**
	 * Results file whose contents the csv export copies byte for byte, with no conversion through
	 * the table models.
	 */
	private final File tabularResultsFile;
	/**
	 * Both models read the same results file; the boolean argument is true for the passed set and
	 * false for the failed set, so the two tables show the two halves of one result.
	 */
	private final TTPRResultsTableModel passedChecksTM, failedChecksTM;

	/**
	 * The result map must hold a list under both PASSED and FAILED, because writeResults reads
	 * both without a null check.
	 */
	public TTPRResults(TrenoBase tb, Map<TTPRResultType, List<String>> results, File tabularResultsFile) {
		try {
			// Exit with status 0 on a version mismatch or missing bundle, before any window state
			// is built.
			testi = ResourceBundle.getBundle("com.cymelia.ttprChecker.testi", TrenoMain.lingua);
			if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		} catch(MissingResourceException e) {
			System.exit(0);
		}
		this.tb=tb;

		this.tabularResultsFile = tabularResultsFile;
		// The models have to exist before initComponents, which hands them to the two tables;
		// built afterwards, the tables would get null models.
		passedChecksTM = new TTPRResultsTableModel(testi, tabularResultsFile, true);
		failedChecksTM = new TTPRResultsTableModel(testi, tabularResultsFile, false);

		// Components must exist before initLabels and before saved divider positions are applied
		// to them.
		initComponents();
		initLabels();
	
		// The key groups these settings under one name shared by this window and
		// formWindowClosing.
		valoriSalvati = tb.getValoriSalvatiCrossDatabase("TTPRCheckerResults");
		SalvataggiFrame.carica(this, valoriSalvati);
		// getOrDefault with a null default acts like get: a missing key leaves the variable null,
		// and the layout defaults of 285 set in initComponents stay.
		Integer textDividerLocation = (Integer)valoriSalvati.getOrDefault("TextDividerLocation", null);
		Integer tableDividerLocation = (Integer)valoriSalvati.getOrDefault("TableDividerLocation", null);
		if(textDividerLocation != null)
			jSplitPaneText.setDividerLocation(textDividerLocation);
		if(tableDividerLocation != null)
			jSplitPaneTable.setDividerLocation(tableDividerLocation);

		// Sorters only reorder the view; the models keep their order, so the spreadsheet exports
		// receive unsorted model rows.
		TableRowSorter<TTPRResultsTableModel> trsPassed = new TableRowSorter<>(passedChecksTM);
		jTablePassedChecks.setRowSorter(trsPassed);
		
		TableRowSorter<TTPRResultsTableModel> trsFailed = new TableRowSorter<>(failedChecksTM);
		jTableFailedChecks.setRowSorter(trsFailed);

		// Index 0 and 1 follow the order of addTab in initComponents: text tab first, table tab
		// second.
		jTabbedPane1.setTitleAt(0, testi.getString("TextTab"));
		jTabbedPane1.setTitleAt(1, testi.getString("TableTab"));

		// Filled last, once the labels and text areas are in place.
		writeResults(results);
	}

	private void initLabels() {
		setTitle(testi.getString("CheckResults"));

		jButtonExport.setText(testi.getString("ExportToFile"));
	}

	/**
	 * Joins each list with single line feeds and no trailing one, so ["a","b"] becomes "a\nb" and
	 * an empty list gives an empty area. The count inserted into both labels is the list size,
	 * e.g. 2 here.
	 */
	private void writeResults(Map<TTPRResultType, List<String>> results) {
		String text = "";
		for(String line: results.get(TTPRResultType.PASSED)) {
			if(!text.isEmpty())
				text += "\n";
			text += line;
		}
		jTextAreaPassedChecks.setText(text);
		// Moving the caret to the start keeps the view scrolled to the first line instead of the
		// end of the set text.
		jTextAreaPassedChecks.setCaretPosition(0);
		// MessageFormat puts the count into the localized pattern at its placeholder; the same
		// string is shared by the text-tab and table-tab labels.
		String passedStr = MessageFormat.format(testi.getString("PassedChecks"), results.get(TTPRResultType.PASSED).size());
		jLabelPassedChecks.setText(passedStr);
		jLabelTablePassedChecks.setText(passedStr);
	
		// Reset so the failed text does not continue the passed text.
		text = "";
		for(String line: results.get(TTPRResultType.FAILED)) {
			if(!text.isEmpty())
				text += "\n";
			text += line;
		}
		jTextAreaFailedChecks.setText(text);
		jTextAreaFailedChecks.setCaretPosition(0);
		String failedStr = MessageFormat.format(testi.getString("FailedChecks"), results.get(TTPRResultType.FAILED).size());
		jLabelFailedChecks.setText(failedStr);
		jLabelTableFailedChecks.setText(failedStr);
	}

    /**
     * Builds the whole component tree and its GroupLayouts, then packs the frame; the texts set
     * here are placeholders that initLabels and the constructor replace with localized ones.
     */
    private void initComponents() {

        jButtonExport = new JButton();
        jTabbedPane1 = new JTabbedPane();
        jPanel1 = new JPanel();
        jSplitPaneText = new JSplitPane();
        jPanelPassedChecks = new JPanel();
        jLabelPassedChecks = new JLabel();
        jScrollPanePassedChecks = new JScrollPane();
        jTextAreaPassedChecks = new JTextArea();
        jPanelFailedChecks = new JPanel();
        jLabelFailedChecks = new JLabel();
        jScrollPaneFailedChecks = new JScrollPane();
        jTextAreaFailedChecks = new JTextArea();
        jPanelTable = new JPanel();
        jSplitPaneTable = new JSplitPane();
        jPanelTablePassedChecks = new JPanel();
        jLabelTablePassedChecks = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTablePassedChecks = new JTable();
        jPanelTableFailedChecks = new JPanel();
        jLabelTableFailedChecks = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTableFailedChecks = new JTable();

        // The window is disposed, not hidden, on close; the listener below runs before that to
        // save the divider positions.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                TTPRResults.this.formWindowClosing(evt);
            }
        });

        jButtonExport.setText("export");
        jButtonExport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonExportActionPerformed(evt);
            }
        });

        // A resize weight of 0.5 gives each side half of any extra width when the window grows.
        jSplitPaneText.setDividerLocation(285);
        jSplitPaneText.setResizeWeight(0.5);

        jLabelPassedChecks.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelPassedChecks.setText("Passed checks");

        jTextAreaPassedChecks.setColumns(20);
        jTextAreaPassedChecks.setRows(5);
        jScrollPanePassedChecks.setViewportView(jTextAreaPassedChecks);

        GroupLayout jPanelPassedChecksLayout = new GroupLayout(jPanelPassedChecks);
        jPanelPassedChecks.setLayout(jPanelPassedChecksLayout);
        jPanelPassedChecksLayout.setHorizontalGroup(
            jPanelPassedChecksLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabelPassedChecks, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanelPassedChecksLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPanePassedChecks, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanelPassedChecksLayout.setVerticalGroup(
            jPanelPassedChecksLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelPassedChecksLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelPassedChecks)
                .addGap(10, 10, 10)
                .addComponent(jScrollPanePassedChecks, GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE)
                .addContainerGap())
        );

        jSplitPaneText.setLeftComponent(jPanelPassedChecks);

        jLabelFailedChecks.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelFailedChecks.setText("Failed checks");

        // Only the failed-checks area is made read-only here.
        jTextAreaFailedChecks.setEditable(false);
        jTextAreaFailedChecks.setColumns(20);
        jTextAreaFailedChecks.setRows(5);
        jScrollPaneFailedChecks.setViewportView(jTextAreaFailedChecks);

        GroupLayout jPanelFailedChecksLayout = new GroupLayout(jPanelFailedChecks);
        jPanelFailedChecks.setLayout(jPanelFailedChecksLayout);
        jPanelFailedChecksLayout.setHorizontalGroup(
            jPanelFailedChecksLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabelFailedChecks, GroupLayout.DEFAULT_SIZE, 284, Short.MAX_VALUE)
            .addGroup(jPanelFailedChecksLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPaneFailedChecks)
                .addContainerGap())
        );
        jPanelFailedChecksLayout.setVerticalGroup(
            jPanelFailedChecksLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanelFailedChecksLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelFailedChecks)
                .addGap(10, 10, 10)
                .addComponent(jScrollPaneFailedChecks, GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE)
                .addContainerGap())
        );

        jSplitPaneText.setRightComponent(jPanelFailedChecks);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPaneText, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 575, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPaneText, GroupLayout.DEFAULT_SIZE, 462, Short.MAX_VALUE)
        );

        jTabbedPane1.addTab("tab3", jPanel1);

        jSplitPaneTable.setDividerLocation(285);
        jSplitPaneTable.setResizeWeight(0.5);

        jLabelTablePassedChecks.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelTablePassedChecks.setText("Passed checks");

        // These models must already be set in the fields; see the constructor.
        jTablePassedChecks.setModel(passedChecksTM
        );
        jScrollPane1.setViewportView(jTablePassedChecks);

        GroupLayout jPanelTablePassedChecksLayout = new GroupLayout(jPanelTablePassedChecks);
        jPanelTablePassedChecks.setLayout(jPanelTablePassedChecksLayout);
        jPanelTablePassedChecksLayout.setHorizontalGroup(
            jPanelTablePassedChecksLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanelTablePassedChecksLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelTablePassedChecksLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(jLabelTablePassedChecks, GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelTablePassedChecksLayout.setVerticalGroup(
            jPanelTablePassedChecksLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelTablePassedChecksLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTablePassedChecks)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane1)
                .addContainerGap())
        );

        jSplitPaneTable.setLeftComponent(jPanelTablePassedChecks);

        jLabelTableFailedChecks.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelTableFailedChecks.setText("Failed checks");

        jTableFailedChecks.setModel(failedChecksTM
        );
        jScrollPane2.setViewportView(jTableFailedChecks);

        GroupLayout jPanelTableFailedChecksLayout = new GroupLayout(jPanelTableFailedChecks);
        jPanelTableFailedChecks.setLayout(jPanelTableFailedChecksLayout);
        jPanelTableFailedChecksLayout.setHorizontalGroup(
            jPanelTableFailedChecksLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelTableFailedChecksLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelTableFailedChecksLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelTableFailedChecks, GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE)
                    .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelTableFailedChecksLayout.setVerticalGroup(
            jPanelTableFailedChecksLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelTableFailedChecksLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTableFailedChecks)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane2)
                .addContainerGap())
        );

        jSplitPaneTable.setRightComponent(jPanelTableFailedChecks);

        GroupLayout jPanelTableLayout = new GroupLayout(jPanelTable);
        jPanelTable.setLayout(jPanelTableLayout);
        jPanelTableLayout.setHorizontalGroup(
            jPanelTableLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPaneTable)
        );
        jPanelTableLayout.setVerticalGroup(
            jPanelTableLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPaneTable)
        );

        jTabbedPane1.addTab("tab2", jPanelTable);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Flexible zero-minimum gaps on both sides keep the export button centered below the tabs.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonExport)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jTabbedPane1))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTabbedPane1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonExport)
                .addGap(8, 8, 8))
        );

        // pack sizes the frame from the preferred sizes above, before the constructor restores
        // saved settings.
        pack();
    }

    /**
     * Flow: pick a file and format, derive the final name, store the directory, confirm overwrite,
     * then dispatch on the format. Any exception from these steps shows one error dialog and skips
     * the success message.
     */
    private void jButtonExportActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        // A saved directory that can no longer be used is ignored and the chooser keeps its
        // default start folder.
        if(valoriSalvati.containsKey("SaveDirectory")) {
			try {
				jfc.setCurrentDirectory(new File((String)valoriSalvati.get("SaveDirectory")));
            } catch(Exception e) {}
        }
        jfc.setMultiSelectionEnabled(false);
		// Without the accept-all filter, every selectable filter is a SimpleFilter, which the cast
		// below relies on.
		jfc.setAcceptAllFileFilterUsed(false);
		SimpleFilter.configureMultipleFilters(jfc, "xlsx", "xls", "csv", "txt");
        // Only an explicit cancel stops here.
        if(jfc.showSaveDialog(this) == JFileChooser.CANCEL_OPTION)
            return;
		try {
			String fileName = jfc.getSelectedFile().getAbsolutePath();
			// The format comes from the chosen filter, not from what the user typed. Example:
			// typing "report" with the xlsx filter gives "report.xlsx"; typing "report.xlsx" keeps
			// the name as is.
			String extension = ((SimpleFilter)jfc.getFileFilter()).getExtensions().get(0);
			if(!fileName.endsWith(extension))
				fileName += "." + extension;
            // Stores the absolute path with the file name cut off, keeping the trailing separator:
            // "/home/u/out/report" with name "report" gives "/home/u/out/". This happens before
            // the overwrite check, so a declined overwrite still remembers the folder.
            valoriSalvati.put("SaveDirectory", jfc.getSelectedFile().getAbsolutePath().substring(0, jfc.getSelectedFile().getAbsolutePath().length() - jfc.getSelectedFile().getName().length()));

            File exportFile = new File(fileName);
            // TrenoOptionPane uses its own option and result codes
            if(exportFile.exists() && TrenoOptionPane.showConfirmDialog(this, testi.getString("OverwriteFileAreYouSure"), testi.getString("Confirm"), 7) != 11)
                return;
			// The four cases match the four filter extensions configured above; no other value
			// reaches this point.
			switch (extension) {
				case "txt":
                    exportTxt(exportFile);
					break;
				case "csv":
                    exportCsv(exportFile);
					break;
				case "xls":
                    exportXls(exportFile);
					break;
				case "xlsx":
                    exportXlsx(exportFile);
                    break;
			}
		} catch(Exception e) {
            // Reached for write errors and also for failures earlier in the block, such as the
            // filter cast.
            TrenoOptionPane.showMessageDialog(this, testi.getString("ErrorWritingFile"), testi.getString("Error"), 2);
            return;
		}
        // Shown only when the chosen export returned normally.
        TrenoOptionPane.showMessageDialog(this, testi.getString("FileSuccessfullyWritten"), testi.getString("Done"), 3);
    }

    /**
     * Fetches the settings map again by the same key, adds both divider positions and hands it to
     * SalvataggiFrame for saving; the constructor reads these keys back.
     */
    private void formWindowClosing(WindowEvent evt) {
		Map<String, Object> valoriSalvati = tb.getValoriSalvatiCrossDatabase("TTPRCheckerResults");
		valoriSalvati.put("TextDividerLocation", jSplitPaneText.getDividerLocation());
		valoriSalvati.put("TableDividerLocation", jSplitPaneTable.getDividerLocation());
		SalvataggiFrame.salva(this, valoriSalvati);
    }

    private JButton jButtonExport;
    private JLabel jLabelFailedChecks;
    private JLabel jLabelPassedChecks;
    private JLabel jLabelTableFailedChecks;
    private JLabel jLabelTablePassedChecks;
    private JPanel jPanel1;
    private JPanel jPanelFailedChecks;
    private JPanel jPanelPassedChecks;
    private JPanel jPanelTable;
    private JPanel jPanelTableFailedChecks;
    private JPanel jPanelTablePassedChecks;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPaneFailedChecks;
    private JScrollPane jScrollPanePassedChecks;
    private JSplitPane jSplitPaneTable;
    private JSplitPane jSplitPaneText;
    private JTabbedPane jTabbedPane1;
    private JTable jTableFailedChecks;
    private JTable jTablePassedChecks;
    private JTextArea jTextAreaFailedChecks;
    private JTextArea jTextAreaPassedChecks;

	/**
	 * Writes failed checks before passed ones, each under a fixed English heading with a blank
	 * line between sections. Line feeds inside the area text become CRLF, while newLine uses the
	 * platform separator. FileWriter replaces any existing file.
	 */
	private void exportTxt(File file) throws IOException {
		try(BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
			bw.write("FAILED CHECKS");
			bw.newLine();
			bw.write(jTextAreaFailedChecks.getText().replace("\n", "\r\n"));
            bw.newLine();
			bw.newLine();
			bw.write("PASSED CHECKS");
			bw.newLine();
			bw.write(jTextAreaPassedChecks.getText().replace("\n", "\r\n"));
		} catch(IOException ioe) {
			throw ioe;
		}
	}

	/**
	 * Ignores the models and the displayed text and copies the source results file as it is.
	 */
	private void exportCsv(File file) throws IOException {
		FileUtils.copyFile(tabularResultsFile, file);
	}

	/**
	 * Writes one sheet per model, passed first and failed second, named by the localized titles at
	 * the same positions in the titles list.
	 */
	private void exportXls(File file) throws Exception {
		TableWriter tw = new TableWriter();
		tw.supportXLS();
		List<TableModel> tms = new ArrayList<>();
		tms.add(passedChecksTM);
		tms.add(failedChecksTM);
		List<String> titles = new ArrayList<>();
		titles.add(testi.getString("Passed"));
		titles.add(testi.getString("Failed"));
		tw.writeXLSFile(file, tms, titles);
	}

	/**
	 * Same as exportXls but in the newer format: the two lists must stay the same length and in
	 * the same order so each sheet gets its title.
	 */
	private void exportXlsx(File file) throws Exception {
		TableWriter tw = new TableWriter();
		tw.supportXLSX();
		List<TableModel> tms = new ArrayList<>();
		tms.add(passedChecksTM);
		tms.add(failedChecksTM);
		List<String> titles = new ArrayList<>();
		titles.add(testi.getString("Passed"));
		titles.add(testi.getString("Failed"));
		tw.writeXLSXFile(file, tms, titles);
	}
}
