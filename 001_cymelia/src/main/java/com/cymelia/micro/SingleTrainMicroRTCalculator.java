/*
 * Runs the micro running-time calculation for a single train and shows the result in the UI.
 * applica first needs the Trilogy manager running: if it is not, a management frame is opened with
 * this object as callback; otherwise the manager is started and useTrilogy follows directly.
 * calcola parses the train's normal and max performance data and starts a MultipleRTCalculator
 * held in mrtc. That field is shared with trilogyDone, which elaborates the watcher results and
 * either reports the errors or opens the minimum running-time editor.
 */
package com.cymelia.micro;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * classe che calcola i tempi di percorrenza di un singolo treno su disposizione grafica
 */
// TODO capire se mrtc può essere un campo o una variabile di applica
public class SingleTrainMicroRTCalculator implements TrilogyManagementCallback, TrilogyAwaiter {

    private Component parent;
    private InterfacciaOrario interfacciaOrario;
    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private IDatiTipoCodice tipoCodice;
    private IDTreno idTreno;
    private boolean editOrario;
    private MultipleRTCalculator mrtc;

    public SingleTrainMicroRTCalculator(Component parent, TrenoBase trenoBase,
            InterfacciaOrario io, IDatiTipoCodice tipoCodice, IDTreno idTreno, boolean editOrario) {
        this.parent = parent;
        this.trenoBase = trenoBase;
        this.tipoCodice = tipoCodice;
        this.idTreno = idTreno;
        this.editOrario = editOrario;

        interfacciaOrario = io;
        // If the text bundle is missing or its VersioneProgramma value differs from
        // TrenoMain.versioneProgramma, the process exits with status 0 before the object can be
        // used.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.micro.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
    }

    public void applica() {
        // While the frame is open, the parent stays disabled until useTrilogy or abortUsingTrilogy
        // re-enables it.
        if (!TrilogyManager.isRunning()) {
            TrilogyManagementFrame man = new TrilogyManagementFrame(trenoBase, this);
            man.setVisible(true);

            parent.setEnabled(false);
            return;
        }

        // A failure to start the manager is shown to the user, and no calculation runs.
        try {
            TrilogyManager.run(trenoBase);
        } catch (TrilogyException tex) {
            tex.printStackTrace(System.out);
            TrenoOptionPane.showMessageDialog(this.parent, tex.getMessage(),
                    testi.getString("CalcolatoreTempoPercorrenza.errore"),
                    2);
            return;
        }
        useTrilogy();
    }

    @Override
    public void abortUsingTrilogy() {
        parent.setEnabled(true);
    }

    private void calcola() {

        // The same data string of the train feeds both parses. A null string gives null normal
        // data but a default max instance, and a missing key such as Frenatura or FrenaturaMax
        // falls back to a default instance for that set only.
        DatiPrestazioneMicro datiPrestazione = ParserPrestazioniMicro
                .prestazioniDaString(interfacciaOrario.getTreni().getDatiCalcoloTDP(idTreno));
        DatiPrestazioneMicro datiPrestazioneMax = ParserPrestazioniMicro
                .prestazioniMaxDaString(interfacciaOrario.getTreni().getDatiCalcoloTDP(idTreno));

        // A one-element train list and an empty family list restrict the calculation to idTreno,
        // with this object passed as awaiter.
        mrtc = new MultipleRTCalculator(interfacciaOrario, tipoCodice, Collections.singletonList(idTreno),
                Collections.EMPTY_LIST, datiPrestazione, datiPrestazioneMax, true);
        try {
            mrtc.calcola(this);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            TrenoOptionPane
                    .showMessageDialog(
                            parent,
                            MessageFormat.format(testi.getString("CalcolatoreTempoPercorrenza.erroreRTCMicro"),
                                    ex.getMessage()),
                            testi.getString("CalcolatoreTempoPercorrenza.errore"),
                            2);
            // With mrtc cleared, trilogyDone ignores any results for this failed start.
            mrtc = null;
        }
    }

    @Override
    public void useTrilogy() {
        calcola();
        // Re-enabling happens right after calcola returns, in both the success path and the error
        // path.
        parent.setEnabled(true);
    }

    @Override
    public void trilogyDone(List<WatcherResult> watcherResult) {

        // Results are dropped while mrtc is null. Errors found by elaborate are printed and shown
        // in place of the editor.
        if (mrtc != null) {
            try {
                mrtc.elaborate(watcherResult);

                if (mrtc.hasErrori()) {
                    System.out.println(mrtc.getStringErrori());
                    TrenoOptionPane
                            .showMessageDialog(parent, MessageFormat.format(
                                    testi.getString("CalcolatoreTempoPercorrenza.erroreRTCMicro"),
                                    mrtc.getStringErrori()), testi
                                    .getString("CalcolatoreTempoPercorrenza.errore"),
                                    2);
                } else {
                    // One editor over the elaborated data is used for both calls, first
                    // getTempiDiPercorrenzaMinimiTreni and then getTempiDiPercorrenzaMinimi, in
                    // that order.
                    MultipleRunningTimeData mrtd = mrtc.getMultipleRunningTimeData();

                    MultipleMinRunningTimeEditor mmrte = new MultipleMinRunningTimeEditor(
                            interfacciaOrario, mrtd);

                    mmrte.getTempiDiPercorrenzaMinimiTreni(true, editOrario, null);

                    mmrte.getTempiDiPercorrenzaMinimi(true, editOrario, null);
                }
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
                TrenoOptionPane.showMessageDialog(parent, ex.getMessage(),
                        testi.getString("CalcolatoreTempoPercorrenza.errore"),
                        2);
                return;
            }
        }

    }

    @Override
    public void trilogyFailed(TrilogyException exception) {
        // A cancelled run is left silent; other failures show their message formatted into the
        // error text.
        if (exception.isCancelled()) {
            return;
        }
        TrenoOptionPane.showMessageDialog(parent, MessageFormat.format(
                testi.getString("CalcolatoreTempoPercorrenza.erroreRTCMicro"), exception.getMessage()),
                testi.getString("CalcolatoreTempoPercorrenza.errore"),
                2);
    }

}
