/*
 * Runs the save of common data and timetable and tells the user the outcome: auto-closing notices
 * for no changes and for success, message dialogs for empty values, data in use and every other
 * result. The enum lists the outcomes that save can report, which close in
 * InterfacciaOrarioFactory also reads.
 */
package com.cymelia.motoreOrario;

import com.cymelia.fondamentali.finestre.AutoClosingOptionPane;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;

import java.awt.Component;
import java.util.ResourceBundle;

public class PersistenzaHelper {

    /**
     * Salva i dati comuni e l'orario, mostrando all'utente l'esito. Ritorna
     * false solo se il salvataggio è andato a buon fine.
     */
    public static boolean salvaDatiComuniEOrario(InterfacciaOrario interfacciaOrario, Component parentComponent) {
        // Loaded on every call, with the same base name and TrenoMain.lingua as the factory.
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.motoreOrario.testi", TrenoMain.lingua);
        ErroreSalvataggioDatiComuniEnum err = interfacciaOrario.salvaDatiComuniEOrario();
        switch (err) {
            // Reports true even though nothing failed, so a false result always means changes were
            // actually written.
            case NESSUNA_MODIFICA:
                AutoClosingOptionPane acop = new AutoClosingOptionPane(parentComponent, testi.getString("InterfacciaOrario.nessunSalvataggioNecessario"), "");
                acop.show();
                return true;
            case OK:

                acop = new AutoClosingOptionPane(parentComponent, testi.getString("InterfacciaOrario.salvataggioCorretto"), "");
                acop.show();
                // The break leads to the false return below.
                break;
            case VALORI_VUOTI_NON_PERMESSI:
                TrenoOptionPane.showMessageDialog(parentComponent, testi.getString("InterfacciaOrario.valoriVuotiNonPermessi"), "", 2);
                return true;
            case ERRORE_DATI_IN_USO:
                TrenoOptionPane.showMessageDialog(parentComponent, testi.getString("InterfacciaOrario.datiInUso"), "", 4);
                return true;
            // SCENARIO_BLOCCATO, ERRORE_SALVATAGGIO_GENERICO and ERRORE_SALVATAGGIO_TRENI all land
            // here with the generic error message.
            default:
                TrenoOptionPane.showMessageDialog(parentComponent, testi.getString("InterfacciaOrario.erroreSalvataggioGenerico"), "", 2);
                return true;
        }
        return false;
    }

    public enum ErroreSalvataggioDatiComuniEnum {
        /**
         * close in InterfacciaOrarioFactory treats both OK and NESSUNA_MODIFICA as success before
         * saving the windows.
         */
        OK, SCENARIO_BLOCCATO, ERRORE_SALVATAGGIO_GENERICO, ERRORE_DATI_IN_USO, VALORI_VUOTI_NON_PERMESSI, ERRORE_SALVATAGGIO_TRENI, NESSUNA_MODIFICA
    }
}
