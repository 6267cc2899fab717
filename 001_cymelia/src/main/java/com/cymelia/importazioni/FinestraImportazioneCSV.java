package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Component;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * The window of an import of a CSV file whose columns the user chooses: the file, its separator,
 * the header rows to skip, the formats of dates and times, the date of the rows when no column
 * holds it, and the code type of the names.
 */
public abstract class FinestraImportazioneCSV extends FinestraImportazione {

    protected FinestraImportazioneCSV(TrenoBase tb, String nomeModulo) {
        super(tb, nomeModulo);
    }

    /**
     * Builds the fields of the file and its options; the browse button fills the field, then calls
     * leggiFile.
     */
    protected void creaCampiFile() {
        jTextFieldFile = new JTextField(30);
        jButtonSfoglia = new JButton("Select");
        jTextFieldSeparatore = new JTextField(";", 3);
        // One header row is skipped by default; the spinner allows 0 to 1000.
        jSpinnerSkipRighe = new JSpinner(new SpinnerNumberModel(1, 0, 1000, 1));
        jTextFieldFormatoDate = new JTextField("dd/MM/yyyy", 10);
        jTextFieldDataFissa = new JTextField(10);
        jTextFieldFormatoOre = new JTextField("HH:mm:ss", 8);
        // comboTipoCodice reads io, so this must run only after apri succeeded.
        jComboBoxTipoCodice = comboTipoCodice("TipoCodice", null);
        jButtonSfoglia.addActionListener(evt -> {
            if (scegliFile(jTextFieldFile, null)) {
                leggiFile();
            }
        });
        // Enter in the separator field reads the file again with the new separator.
        jTextFieldSeparatore.addActionListener(evt -> leggiFile());
    }

    /** Reads the first rows of the chosen file, to offer its columns. */
    protected abstract void leggiFile();

    /** A choice of a column of the file, none at first. */
    protected static JComboBox<String> comboColonna() {
        // Holds only NESSUNA until offriColonne fills it from a header row.
        return new JComboBox<>(new String[]{NESSUNA});
    }

    /** A grid of the options of the file followed by the given cells (labels and choices). */
    protected JPanel grigliaOpzioni(int colonne, Object... altreCelle) {
        // The six option pairs come first; with 4 columns they take three rows before the extra
        // cells.
        JPanel pannello = griglia(colonne, "Separator", jTextFieldSeparatore, "Rows to skip", jSpinnerSkipRighe, "Date format", jTextFieldFormatoDate,
                "Date (no date column)", jTextFieldDataFissa, "Time format", jTextFieldFormatoOre, "Type name", jComboBoxTipoCodice);
        for (Object cella : altreCelle) {
            pannello.add(cella instanceof String ? new JLabel((String) cella) : (Component) cella);
        }
        return pannello;
    }

    protected int idTipoCodice() {
        return ((IDatiTipoCodice) jComboBoxTipoCodice.getSelectedItem()).getID();
    }

    /**
     * A new format on every call, read from the field's current text; a SimpleDateFormat instance
     * is not shared between threads.
     */
    protected SimpleDateFormat formatoDate() {
        return new SimpleDateFormat(jTextFieldFormatoDate.getText());
    }

    protected MyTimeFormat formatoOre() {
        return new MyTimeFormat(jTextFieldFormatoOre.getText());
    }

    /** The date of every row, read from its field when no column holds dates. */
    protected Date dataFissa(Integer colonnaData) throws ParseException {
        // Only without a date column is the field parsed; text that does not match the format
        // throws ParseException.
        return colonnaData == null ? formatoDate().parse(jTextFieldDataFissa.getText()) : null;
    }

    @Override
    protected void salvaValori(Map<String, Object> valoriSalvati) {
        salvaTipoCodice(valoriSalvati, "TipoCodice", jComboBoxTipoCodice);
    }

    protected JButton jButtonSfoglia;
    protected JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    protected JSpinner jSpinnerSkipRighe;
    protected JTextField jTextFieldDataFissa;
    protected JTextField jTextFieldFile;
    protected JTextField jTextFieldFormatoDate;
    protected JTextField jTextFieldFormatoOre;
    protected JTextField jTextFieldSeparatore;
}
