package com.cymelia.scenari;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Esegue il confronto tra le reti fuori dal thread della grafica, mentre il dialog modale di
 * avanzamento resta aperto. Se il confronto fallisce il dialog viene chiuso e l'errore mostrato.
 */
class ThreadConfronto extends Thread {

    private final ConfrontoReti confrontoReti;
    private final JDialogConfrontoReti dialog;

    ThreadConfronto(ConfrontoReti confrontoReti, JDialogConfrontoReti dialog) {
        this.confrontoReti = confrontoReti;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            confrontoReti.confronta(dialog);
        } catch (Exception ex) {
            // Every failure is logged, including one that happens while the comparison is being
            // cancelled.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            // Un'interruzione chiesta dall'utente ha gia' chiuso il dialog: nessun messaggio.
            if (!isInterrupted()) {
                // The modal progress dialog is closed before the error message is shown, both on
                // the event dispatch thread.
                SwingUtilities.invokeLater(() -> {
                    dialog.chiudi();
                    TrenoOptionPane.showMessageDialog(confrontoReti, ex.toString(), "", 2);
                });
            }
        }
    }
}
