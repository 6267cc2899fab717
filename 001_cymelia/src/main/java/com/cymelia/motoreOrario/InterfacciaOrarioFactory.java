/*
 * Keeps a single shared timetable interface in a static field, built on the first
 * getInterfacciaOrario call after checking the text bundle, then filled by a background loading
 * thread while a loading dialog is shown. Every requester is registered as a listener and can
 * later be released. Undo, redo, reload from the database and the notification methods forward to
 * that instance and do nothing while it is null. Windows holding unsaved data are kept in a static
 * set. close asks the user about every pending change, saves on request, and only on success
 * closes the instance and clears the field so a later request builds a fresh one.
 */
package com.cymelia.motoreOrario;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ComponentWithDataToSave;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JDialog;

/**
 * Classe con il compito di interfacciare il resto del programma con quanto
 * presente da questo pacchetto, con la garanzia che tutti avranno una sola
 * istanza dell'interfaccia.
 *
 */
public class InterfacciaOrarioFactory {

    /**
     * Null until the first getInterfacciaOrario call, and null again after close returns true.
     */
    private static InterfacciaOrarioImpl interfacciaOrario = null;
    /**
     * Replaced on each caricaDati call, so it refers only to the latest load.
     */
    private static ThreadCaricamentoDati threadCaricamentoDati;

    /**
     * Filled through addComponentsWithDataToSave and walked by close. A HashSet, so registering
     * the same component twice keeps one entry.
     */
    private static final Set<ComponentWithDataToSave> componentsWithDataToSave = new HashSet<>();

    /**
     * Set once, when the instance is created; close and ricaricaDaDB read it only after checking
     * the instance exists.
     */
    private static ResourceBundle testi;

    /**
     * A differenza del resto, si richiede esplicitamente un riferimento ad un
     * oggetto TimetableRefreshable, in modo tale da poterlo avvisare di
     * qualsiasi modifica nell'orario.
     */
    public static InterfacciaOrario getInterfacciaOrario(TrenoBase tb, TimetableRefreshable primoOggettoRichiedente) {
        if (interfacciaOrario == null) {
            try {
                testi = ResourceBundle.getBundle("com.cymelia.motoreOrario.testi", TrenoMain.lingua);
                // A bundle whose VersioneProgramma key does not match TrenoMain.versioneProgramma
                // ends the program before any instance is built.
                if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                    System.exit(0);
                }
            } catch (MissingResourceException e) {
                // getString throws MissingResourceException for a missing key as well, so a bundle
                // without VersioneProgramma also ends here.
                System.exit(0); // non è riuscito a carica bene i dati
            }

            interfacciaOrario = new InterfacciaOrarioImpl(tb, testi);
            // False because nothing can have been modified on a freshly built instance.
            caricaDati(false);
        }
        // Runs on every call, not only the first, so each requester is added as a listener to the
        // same instance.
        interfacciaOrario.aggiungiListener(primoOggettoRichiedente);
        return interfacciaOrario;
    }

    /**
     * @param resettaVariabili Indica se all'interno di InterfacciaOrario le
     * varie HashSet di modifiche fatte (vedi azioni) devono essere svuotate.
     */
    private static void caricaDati(boolean resettaVariabili) {
        // A new thread for each load; the flag tells it whether to clear the modification sets
        // once the data is loaded.
        threadCaricamentoDati = new ThreadCaricamentoDati(resettaVariabili);
        threadCaricamentoDati.dialogCaricamento = new DialogCaricamento(null, true);
        // The thread starts before the dialog is shown and closes the dialog itself when it ends,
        // whether loading succeeded or threw.
        threadCaricamentoDati.start();
        threadCaricamentoDati.dialogCaricamento.setVisible(true);

    }

    public static void undo() {
        if (interfacciaOrario == null) {
            return;
        }
        // While nothing is marked modified, undo is ignored.
        if (interfacciaOrario.isOrarioModificato()) {
            interfacciaOrario.azioniManager.undo();
        }
    }

    public static void redo() {
        if (interfacciaOrario == null) {
            return;
        }
        // No check on isOrarioModificato here: undoing back to the saved state leaves nothing
        // modified, and that is just when redo is needed.
        interfacciaOrario.azioniManager.redo();
    }

    public static void ricaricaDaDB() {
        if (interfacciaOrario == null) {
            return;
        }

        // The reload is offered only when the timetable is marked modified; otherwise the call
        // does nothing.
        if (interfacciaOrario.isOrarioModificato()) {
            int ret = TrenoOptionPane.showConfirmDialog(null, testi.getString("InterfacciaOrarioFactory.annullaModificheCorrenti"), "", 7, 5);
            // 11: conferma dell'utente
            if (ret == 11) {
                // Copies are taken before caricaDati(true) clears the modification sets, so the
                // ids touched before the reload can still be passed to orarioModificato
                // afterwards.
                HashSet<Integer> c = new HashSet<>(interfacciaOrario.collezioniModificate);
                HashSet<Integer> g = new HashSet<>(interfacciaOrario.gruppiCollezioniModificati);
                HashSet<Integer> p = new HashSet<>(interfacciaOrario.periodicitaModificate);
                HashSet<IDTreno> t = new HashSet<>(interfacciaOrario.treniModificati);
                HashSet<Integer> f = new HashSet<>(interfacciaOrario.famiglieModificate);
                HashSet<Integer> r = new HashSet<>(interfacciaOrario.rotabiliModificati);
                caricaDati(true);
                interfacciaOrario.orarioModificato(c, g, p, t, f, r);
            }
        }

    }

    /**
     * Rilascia il listener dall'interfaccia orario. Se non è possibile
     * rilasciare ritorna false.
     *
     * @param oggetto l'oggetto da rilasciare
     */
    public static boolean releaseInterfacciaOrario(TimetableRefreshable oggetto) {
        if (interfacciaOrario != null) {
            // Returns whatever rilasciaListener reports; with no instance there is nothing to
            // release, so the answer is true.
            return interfacciaOrario.rilasciaListener(oggetto);
        }
        return true;
    }

    public static void clearComponentsWithDataToSave() {
        componentsWithDataToSave.clear();
    }

    public static void addComponentsWithDataToSave(ComponentWithDataToSave w) {
        componentsWithDataToSave.add(w);
    }

    /**
     * Conferma di chiusura da parte dell'utente o meno.
     */
    protected static boolean close() {
        // Titles go into a set, so two components with the same title are listed once.
        Set<String> dataToSaveComponentNames = new HashSet<>(componentsWithDataToSave.stream().map(w -> w.getTitle()).collect(Collectors.toSet()));

        // With no instance, no question is asked and true is returned even if components are
        // registered.
        if (interfacciaOrario != null) {
            if (interfacciaOrario.isDatiComuniModificati()) {
                dataToSaveComponentNames.add(testi.getString("InterfacciaOrarioFactory.datiComuni"));
            }
            if (interfacciaOrario.isInfrastrutturaModificata()) {
                dataToSaveComponentNames.add(testi.getString("InterfacciaOrarioFactory.infrastruttura"));
            }
            if (interfacciaOrario.isOrarioModificato()) {
                dataToSaveComponentNames.add(testi.getString("InterfacciaOrarioFactory.orario"));
            }

            String componentList;
            int ret;
            // When nothing needs saving, the dialog is skipped and the instance is closed straight
            // away.
            if (!dataToSaveComponentNames.isEmpty()) {
                // Order follows the HashSet, so with a component titled "Turni" and a modified
                // timetable the list could read "Turni, " followed by the timetable label, or the
                // reverse.
                componentList = String.join(", ", dataToSaveComponentNames);
                ret = TrenoOptionPane.showConfirmDialog(null, MessageFormat.format(testi.getString("InterfacciaOrarioFactory.chiusuraConModificheMemoria"), componentList), "", 8, 5);

                // 13: chiusura annullata dall'utente
                if (ret == 13) {
                    // Components that still hold unsaved data are registered again as listeners,
                    // since the program stays open.
                    for (ComponentWithDataToSave dataToSaveContainerWindow : componentsWithDataToSave) {
                        if (dataToSaveContainerWindow.hasUnsavedData() && dataToSaveContainerWindow instanceof TimetableRefreshable) {
                            interfacciaOrario.aggiungiListener((TimetableRefreshable) dataToSaveContainerWindow);
                        }
                    }
                    return false;
                }

                // 11: salvataggio richiesto prima della chiusura
                if (ret == 11) {
                    // Common data and timetable are saved first; the windows are saved only if
                    // that returns OK or NESSUNA_MODIFICA, and any other result keeps the program
                    // open.
                    PersistenzaHelper.ErroreSalvataggioDatiComuniEnum salvaDatiComuniEOrarioResult = interfacciaOrario.salvaDatiComuniEOrario();
                    if (salvaDatiComuniEOrarioResult == PersistenzaHelper.ErroreSalvataggioDatiComuniEnum.OK || salvaDatiComuniEOrarioResult == PersistenzaHelper.ErroreSalvataggioDatiComuniEnum.NESSUNA_MODIFICA) {
                        boolean saveFailed = false;
                        // Every component is tried even after one fails; failing ones that are
                        // TimetableRefreshable are registered again, and a single failure makes
                        // close return false.
                        for (ComponentWithDataToSave dataToSaveContainerWindow : componentsWithDataToSave) {
                            if (!dataToSaveContainerWindow.saveDataAndClose()) {
                                if (dataToSaveContainerWindow instanceof TimetableRefreshable) {
                                    interfacciaOrario.aggiungiListener((TimetableRefreshable) dataToSaveContainerWindow);
                                }
                                saveFailed = true;
                            };
                        }
                        if (saveFailed) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }

            interfacciaOrario.close();
        }
        // Cleared so the next getInterfacciaOrario builds and loads a new instance.
        interfacciaOrario = null;
        return true;
    }

    public static void notificaDatiComuni(long timestampVersioneDatiComuni) {
        if (interfacciaOrario != null) {
            interfacciaOrario.notificaDatiComuni(timestampVersioneDatiComuni);
        }
    }

    public static void notificaInfrastruttura(long timestampVersioneInfrastruttura) {
        if (interfacciaOrario != null) {
            interfacciaOrario.notificaInfrastruttura(timestampVersioneInfrastruttura);
        }
    }

    public static void notificaCorridoi(Set<Integer> corridoiModificati) {
        // A null set is ignored, as is a call with no instance.
        if (interfacciaOrario != null && corridoiModificati != null) {
            interfacciaOrario.corridoiModificati(corridoiModificati);
        }
    }

    public static void notificaOrario() {
        if (interfacciaOrario != null) {
            interfacciaOrario.notificaOrario();
        }
    }

    protected static void notificaTreniInModificaRemota(Set<Integer> treni) {
        if (interfacciaOrario != null) {
            interfacciaOrario.notificaTreniInModificaRemota(treni);
        }
    }

    protected static void notificaFamiglieInModificaRemota(Set<Integer> famiglie) {
        if (interfacciaOrario != null) {
            interfacciaOrario.notificaFamiglieInModificaRemota(famiglie);
        }
    }

    /**
     * Reads the static field directly, so the instance must be assigned before start, as
     * getInterfacciaOrario does.
     */
    private static class ThreadCaricamentoDati extends Thread {

        private DialogCaricamento dialogCaricamento;
        private boolean resettaVariabili;

        ThreadCaricamentoDati(boolean resettaVariabili) {
            this.resettaVariabili = resettaVariabili;
        }

        @Override
        public void run() {
            // JDialog.setDefaultLookAndFeelDecorated is a global Swing setting; it is turned off
            // for the load and restored to its previous value at the end.
            boolean b = JDialog.isDefaultLookAndFeelDecorated();
            JDialog.setDefaultLookAndFeelDecorated(false);

            try {
                interfacciaOrario.caricaDati();
                // The action queue is emptied after each load, so undo cannot step back past the
                // loaded data.
                interfacciaOrario.azioniManager.svuotaCoda();
                if (resettaVariabili) {
                    interfacciaOrario.orarioModificatoPriv(null, null, null, null, null, null);
                }
            } catch (Exception ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            }

            dialogCaricamento.close();

            JDialog.setDefaultLookAndFeelDecorated(b);
        }

    }

}
