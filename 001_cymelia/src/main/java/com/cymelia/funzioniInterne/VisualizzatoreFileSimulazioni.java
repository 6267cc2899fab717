/*
 * Lists the train numbers stored in one or more simulation files that the user picks. The Select
 * button fills a comma-separated path field, and the Read button splits that field back into
 * paths. Each file is loaded through the timetable interface that the constructor obtains from the
 * factory. The numbers of its trains, or an error line, are written into the text area. The same
 * interface is handed back to the factory when the window closes, so it lives exactly as long as
 * this frame.
 */
package com.cymelia.funzioniInterne;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFileException;
import com.cymelia.fondamentali.interfacciaFile.ScenarioMismatchException;
import com.cymelia.fondamentali.interfacciaFile.TrenoSimulato;
import com.cymelia.fondamentali.interfacciaFile.TrenoTeorico;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class VisualizzatoreFileSimulazioni extends TrenoFrame implements TimetableRefreshable {

    private InterfacciaOrario io;
    
    /**
     * The interface is registered against this frame. Every file read uses it, and
     * formWindowClosing gives the same registration back.
     */
    public VisualizzatoreFileSimulazioni(TrenoBase tb) {
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        initComponents();
        setTitle("What stay in the sim");
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jTextFieldFilePath = new JTextField();
        jButtonSelectFiles = new JButton();
        jScrollPane1 = new JScrollPane();
        jTextAreaTrainNumbers = new JTextArea();
        jLabelTrainNumbers = new JLabel();
        jButtonReadFiles = new JButton();

        // Default closing is disabled, so the window listener is the only way the frame closes,
        // and it always releases the interface before disposing.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
            
            
        });

        jButtonSelectFiles.setText("Select files");
        jButtonSelectFiles.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonSelectFilesActionPerformed(evt);
            }
            
            
        });

        jTextAreaTrainNumbers.setColumns(20);
        jTextAreaTrainNumbers.setRows(5);
        jScrollPane1.setViewportView(jTextAreaTrainNumbers);

        jLabelTrainNumbers.setText("Train numbers:");

        jButtonReadFiles.setText("Read files");
        jButtonReadFiles.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonReadFilesActionPerformed(evt);
            }
            
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the path field and Select button share a row and the label sits on its own
        // row. The text area is at least 380 wide and stretches. Two equal flexible gaps centre
        // the Read button.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jTextFieldFilePath)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonSelectFiles))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTrainNumbers)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonReadFiles)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically, from the top: path row, Read button, label, then the scroll pane, which is
        // the only part that grows beyond its preferred height of 195.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldFilePath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSelectFiles))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonReadFiles)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabelTrainNumbers)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 195, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Opens a multi-selection chooser restricted to files, filtered on the two simulation
     * suffixes. It writes the chosen absolute paths into the path field for the Read handler to
     * parse.
     */
    private void jButtonSelectFilesActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        jfc.setMultiSelectionEnabled(true);
        jfc.setFileFilter(new SimpleFilter(".bin.gz", ".stoch.gz"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        int returnVal = jfc.showOpenDialog(this);
        // Any result other than cancel replaces the field text. The paths are joined with ", ",
        // which the Read handler undoes by splitting on the comma and trimming.
        if (returnVal != JFileChooser.CANCEL_OPTION) {
            jTextFieldFilePath.setText(String.join(", ", Arrays.asList(jfc.getSelectedFiles()).stream().map(f -> f.getAbsolutePath()).collect(Collectors.toList())));
        }
    }

    /**
     * Rebuilds the text area from scratch on each click. Every path gets either a missing-file
     * line or a header followed by its train numbers or an error line. All lines are shown
     * together at the end.
     */
    private void jButtonReadFilesActionPerformed(ActionEvent evt) {
        jTextAreaTrainNumbers.setText("");
        // Splitting drops trailing empty pieces, so a field holding only "," gives length 0. An
        // empty field gives one empty piece, which only the trim test catches.
        String fileNames[] = jTextFieldFilePath.getText().split(",");
        if (fileNames.length == 0 || jTextFieldFilePath.getText().trim().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, "No files specified", JOptionPane.WARNING_MESSAGE);
            return;
        }
        List<String> outputLines = new ArrayList<String>();
        for (String path : fileNames) {
            // Trimming removes the space that the ", " join leaves in front of every path after
            // the first, e.g. " b.stoch.gz".
            File f = new File(path.trim());
            if (!f.exists()) {
                // A missing file adds this one line and no blank separator, unlike files that
                // exist.
                outputLines.add("File " + path.trim() + " does not exist");
            } else {
                outputLines.add("*** FILE " + path.trim() + " ***");
                try {
                    // The file must be loaded with caricaFile before its trains can be read.
                    InterfacciaFile iFile = InterfacciaFile.createNew(f, io, true);
                    iFile.caricaFile();
                    int nTreni = 0;
                    Map<TrenoTeorico, TrenoSimulato> mapCircolato = iFile.leggiCircolatoInTrenoSimulato();
                    // Only the keys' numbers are printed, in the map's iteration order. The
                    // simulated-train values are not shown.
                    for (TrenoTeorico tt : mapCircolato.keySet()) {
                        nTreni++;
                        String numeroTreno = tt.numero;
                        outputLines.add(numeroTreno);
                    }
                } catch (InterfacciaFileException ex) {
                    outputLines.add("File " + path.trim() + " read error");
                } catch (ScenarioMismatchException ex) {
                    outputLines.add("File " + path.trim() + " scenario mismatch error");
                }
                // Because lines are joined with "\n", this entry leaves a blank line between one
                // file's block and the next.
                outputLines.add("\n");
            }
        }
        jTextAreaTrainNumbers.setText(String.join("\n",outputLines));
        TrenoOptionPane.showMessageDialog(this, "Done!", JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * Returns this frame's interface registration to the factory, then disposes the window.
     */
    private void formWindowClosing(WindowEvent evt) {
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        this.dispose();
    }

    /**
     * The frame only reads files on demand, so timetable refresh notifications and save-button
     * updates are ignored.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }
    
    /**
     * Created and laid out in initComponents. The path field is the only state passed between the
     * two button handlers.
     */
    private JButton jButtonReadFiles;
    private JButton jButtonSelectFiles;
    private JLabel jLabelTrainNumbers;
    private JScrollPane jScrollPane1;
    private JTextArea jTextAreaTrainNumbers;
    private JTextField jTextFieldFilePath;
}
