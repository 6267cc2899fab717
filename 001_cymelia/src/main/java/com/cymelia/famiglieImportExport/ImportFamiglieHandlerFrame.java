/*
 * Declares the callbacks a window must implement to receive the outcome of a families import:
 * counts of imported and updated families with messages, and sets of names grouped by kind, with
 * location names grouped per DatiLocalita.
 */
package com.cymelia.famiglieImportExport;

import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.strutture.DatiLocalita;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interfaccia della finestra da estendere per effettuare un importazione delle
 * famiglie.
 */
public abstract class ImportFamiglieHandlerFrame extends TrenoFrame {

    public abstract void importFamiglieCompleted(int famiglieImportate, int famiglieAggiornate, List<String> messaggi);

    public abstract void importFamiglieCorrispondenzeNomiMancanti(Set<String> nomiFamiglie,
            Set<String> nomiComposizioni, Set<String> nomiRanghi, Set<String> nomiBinari,
            Set<String> nomiPercorsi, Map<DatiLocalita, Set<String>> mappaLocalita,
            Set<String> nomiPerditempi);

}
