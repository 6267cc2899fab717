package com.cymelia.railml;

import com.cymelia.fondamentali.finestre.TrenoFrame;

/**
 * A RailML import window, as the readers see it: they write their messages to its log with
 * addEvent and their progress to its bar. RailMLReader22 serves the 2.x and the 2.4 NOR window,
 * RailMLReader11QR (and RailMLReader10 over it) the QR 1.1 and the 1.0 one.
 */
public abstract class FinestraImportazioneRailML extends TrenoFrame {

    protected abstract void addEvent(String tipoEvento, String messaggio);
}
