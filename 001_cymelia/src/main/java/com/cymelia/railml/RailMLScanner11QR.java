package com.cymelia.railml;

import com.cymelia.motoreOrario.InterfacciaOrario;

import java.io.File;

/**
 * First pass over a Queensland Rail RailML 1.1 file. The file has the structure of RailML 1.0,
 * so it is scanned as RailMLScanner10 scans one.
 */
class RailMLScanner11QR {

    private RailMLScanner11QR() {
    }

    /**
     * Returns null when the file cannot be read or is not well-formed XML.
     */
    static RailMLImportQR.InformazioniScan11QR scan(InterfacciaOrario io, File file, boolean importaPeriodicita) {
        RailMLScanner10 scanner = RailMLScanner10.leggi(io, file, importaPeriodicita);
        if (scanner == null)
            return null;
        RailMLImportQR.InformazioniScan11QR is = new RailMLImportQR.InformazioniScan11QR();
        is.tipoCodice11QR = scanner.tipoCodice;
        is.numeroMatchPosID = scanner.numeroMatchPosID;
        is.timetablePeriods.putAll(scanner.timetablePeriods);
        return is;
    }
}
