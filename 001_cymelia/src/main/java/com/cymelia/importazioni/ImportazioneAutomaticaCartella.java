package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * The window of an automatic import of the files of a folder. Files imported once are not
 * imported again; with the automatic import enabled, the new files of the folder are imported
 * whenever the scenario is opened (TrenoBase builds the window with avvioAutomatico then).
 */
public abstract class ImportazioneAutomaticaCartella extends FinestraImportazione {

    private String titolo;

    protected ImportazioneAutomaticaCartella(TrenoBase tb, String nomeModulo) {
        super(tb, nomeModulo);
    }

    /**
     * Builds the window around the options, its texts read from the bundle under the prefix
     * (.titolo, .cartella, .sfoglia, .abilitato, .importa, .chiudi). With avvioAutomatico the files
     * of the saved folder not imported yet are imported at once; with none, the window closes
     * itself.
     */
    protected void componiCartella(ResourceBundle testi, String prefisso, JComponent opzioni, boolean avvioAutomatico) {
        // The title is also the message shown while the folder is imported.
        titolo = testi.getString(prefisso + ".titolo");
        setTitle(titolo);
        jTextFieldCartella = new JTextField(30);
        JButton jButtonSfoglia = new JButton(testi.getString(prefisso + ".sfoglia"));
        jCheckBoxAbilitato = new JCheckBox(testi.getString(prefisso + ".abilitato"));
        JButton jButtonImporta = new JButton(testi.getString(prefisso + ".importa"));
        JButton jButtonChiudi = new JButton(testi.getString(prefisso + ".chiudi"));
        jButtonSfoglia.addActionListener(evt -> {
            File[] scelti = scegliFile(JFileChooser.DIRECTORIES_ONLY, false, null);
            if (scelti != null) {
                // scegliFile also saves the dialog's folder under "Directory"; salvaValori
                // replaces it on close with the field's folder.
                jTextFieldCartella.setText(scelti[0].getAbsolutePath());
            }
        });
        jButtonImporta.addActionListener(evt -> importa());
        jButtonChiudi.addActionListener(evt -> close());
        Map<String, Object> valoriSalvati = valoriSalvati();
        if (valoriSalvati.get("Directory") != null) {
            jTextFieldCartella.setText(((File) valoriSalvati.get("Directory")).getAbsolutePath());
        }
        // A missing value counts as disabled.
        jCheckBoxAbilitato.setSelected(Boolean.TRUE.equals(valoriSalvati.get("enabled")));
        componi(pannelloFile(testi.getString(prefisso + ".cartella"), jTextFieldCartella, jButtonSfoglia), opzioni,
                jCheckBoxAbilitato, jButtonImporta, jButtonChiudi);
        if (avvioAutomatico) {
            File[] nuovi = nuoviFile(new File(jTextFieldCartella.getText().trim()));
            // Null when the path is no folder. The window goes without close(), so nothing is
            // saved.
            if (nuovi == null || nuovi.length == 0) {
                InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
                dispose();
                return;
            }
            importa();
        }
    }

    /** The files already imported, by path, kept with the window's saved values. */
    @SuppressWarnings("unchecked")
    protected Set<String> fileImportati() {
        // The set is stored in the saved values on first use, so the paths the import adds are
        // kept when the values are saved.
        return (Set<String>) valoriSalvati().computeIfAbsent("FileImportati", k -> new HashSet<String>());
    }

    /** The files of the folder not imported yet, or null when it is no folder. */
    protected File[] nuoviFile(File cartella) {
        // Matched by absolute path: the same file reached by another path counts as new.
        return cartella.listFiles(f -> f.isFile() && !fileImportati().contains(f.getAbsolutePath()));
    }

    /**
     * The import of the folder with the choices of the window, which it reads here, on the event
     * thread; it runs on the worker thread.
     */
    protected abstract Callable<?> importazione(File cartella);

    private void importa() {
        // No alTermine: the result is dropped and only the log reports.
        avvia(titolo, importazione(new File(jTextFieldCartella.getText().trim())), null);
    }

    @Override
    protected void salvaValori(Map<String, Object> valoriSalvati) {
        // An empty field leaves the saved folder as it was.
        if (!jTextFieldCartella.getText().isEmpty()) {
            valoriSalvati.put("Directory", new File(jTextFieldCartella.getText()));
        }
        valoriSalvati.put("enabled", jCheckBoxAbilitato.isSelected());
    }

    private JCheckBox jCheckBoxAbilitato;
    private JTextField jTextFieldCartella;
}
