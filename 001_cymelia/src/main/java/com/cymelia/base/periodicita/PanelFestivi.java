package com.cymelia.base.periodicita;

import com.cymelia.strutture.DatiPeriodicitaCodice;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;

/**
 * Tab dell'editor del calendario con un codice settimanale valido nei giorni che seguono di
 * "offset" giorni una festività nazionale (0: il giorno festivo stesso, -1: il giorno prima).
 */
@SuppressWarnings("serial")
class PanelFestivi extends JPanel {

    /**
     * Scostamento in giorni dalla festività; è la chiave del codice nel servizio.
     */
    int offset;

    private final ResourceBundle testi;
    private final EditorCalendario editorCalendario;
    /**
     * Vero mentre i controlli vengono impostati da setDatiPeriodicitaCodice, per non segnalare
     * all'editor una modifica dell'utente.
     */
    private boolean aggiornando = false;
    /**
     * Copied from the code shown into the code returned, so an edit keeps the identity of the code
     * it came from.
     */
    private int progressivo;

    private JLabel jLabelOffset;
    private JSpinner jSpinnerOffset;
    private JCheckBox[] jCheckBoxGiorni;

    /**
     * @param testi testi dell'editor del calendario
     * @param editorCalendario l'editor a cui segnalare le modifiche
     */
    PanelFestivi(ResourceBundle testi, EditorCalendario editorCalendario) {
        this.testi = testi;
        this.editorCalendario = editorCalendario;
        // Matches the initial value of the spinner, so the field and the control agree before any
        // code is loaded.
        this.offset = 0;
        initComponents();
    }

    private void initComponents() {
        jLabelOffset = new JLabel(testi.getString("EditorPeriodicita.offsetFestivo"));
        // Offsets from one year before to one year after the holiday, in steps of one day.
        jSpinnerOffset = new JSpinner(new SpinnerNumberModel(0, -366, 366, 1));
        // Fires also when setDatiPeriodicitaCodice sets the value, which is why aggiornando
        // exists.
        jSpinnerOffset.addChangeListener(evt -> offsetModificato());

        String[] chiaviGiorni = {"EditorPeriodicita.lunedi", "EditorPeriodicita.martedi", "EditorPeriodicita.mercoledi",
            "EditorPeriodicita.giovedi", "EditorPeriodicita.venerdi", "EditorPeriodicita.sabato", "EditorPeriodicita.domenica"};
        // Index 0 is Monday, the same order as the values of the code.
        jCheckBoxGiorni = new JCheckBox[7];
        for (int x = 0; x < 7; x++) {
            jCheckBoxGiorni[x] = new JCheckBox(testi.getString(chiaviGiorni[x]));
            jCheckBoxGiorni[x].addActionListener(evt -> giornoModificato(evt));
        }

        // Monday to Thursday in the first column, Friday to Sunday in the second, as in the tab of
        // the normal days.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        GroupLayout.ParallelGroup colonna1 = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.ParallelGroup colonna2 = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup righe1 = layout.createSequentialGroup();
        GroupLayout.SequentialGroup righe2 = layout.createSequentialGroup();
        // Indexes 0 to 3, Monday to Thursday, go to the first column and the rest to the second.
        for (int x = 0; x < 7; x++) {
            (x < 4 ? colonna1 : colonna2).addComponent(jCheckBoxGiorni[x]);
            (x < 4 ? righe1 : righe2).addComponent(jCheckBoxGiorni[x]);
        }
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabelOffset)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jSpinnerOffset, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(colonna1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(colonna2)))
                .addContainerGap());
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelOffset)
                        .addComponent(jSpinnerOffset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(righe1)
                        .addGroup(righe2))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    }

    private void offsetModificato() {
        // Runs also while a code is being loaded, so the tab title always shows the current
        // offset.
        offset = (Integer) jSpinnerOffset.getValue();
        editorCalendario.setPaneTitle(this,
                MessageFormat.format(testi.getString("EditorPeriodicita.offsetFestivoTitolo"), offset));
        if (!aggiornando) {
            // An offset change passes no event; the day checkboxes pass theirs.
            editorCalendario.selezioneModificata(null);
        }
    }

    private void giornoModificato(ActionEvent evt) {
        if (!aggiornando) {
            editorCalendario.selezioneModificata(evt);
        }
    }

    /**
     * @return un nuovo codice con lo scostamento e i giorni impostati nel pannello
     */
    DatiPeriodicitaCodice getDatiPeriodicitaCodice() {
        // A fresh code on every call, so later changes to it do not reach the panel.
        DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(null);
        dpc.offsetPeriodicita = offset;
        dpc.progressivo = progressivo;
        for (int x = 0; x < 7; x++) {
            dpc.codice[x] = jCheckBoxGiorni[x].isSelected();
        }
        return dpc;
    }

    /**
     * Mostra nel pannello il codice indicato, senza segnalare modifiche all'editor.
     */
    void setDatiPeriodicitaCodice(IDatiPeriodicitaCodice dpc) {
        // Set before any control is touched, because every setter below fires a listener.
        aggiornando = true;
        progressivo = dpc.getProgressivo();
        // The base code, with a null offset, is shown as 0 and read back by
        // getDatiPeriodicitaCodice with offset 0.
        offset = dpc.getOffsetPeriodicita() == null ? 0 : dpc.getOffsetPeriodicita();
        jSpinnerOffset.setValue(offset);
        for (int x = 0; x < 7; x++) {
            // The code must hold at least seven values, Monday first.
            jCheckBoxGiorni[x].setSelected(dpc.getCodice()[x]);
        }
        aggiornando = false;
    }
}
